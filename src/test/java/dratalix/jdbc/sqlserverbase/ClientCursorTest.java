/*
 * Exercises a client-side cursor over an in-memory list of three table types, and the LIKE-style
 * matcher used to filter metadata names. The cursor is moved forward, backward, absolutely and
 * relatively, with its position checked after each move.
 */
package dratalix.jdbc.sqlserverbase;

import static org.junit.jupiter.api.Assertions.*;

import java.sql.SQLException;

import org.junit.jupiter.api.Test;

class ClientCursorTest {

	@Test
	void inMemoryRowsScrollBothWays() throws SQLException {
		TableTypeList types = new TableTypeList();
		types.add("TABLE");
		types.add("VIEW");
		types.add("SYSTEM TABLE");
		ArraySourceMeta cursor = new ArraySourceMeta(types);
		cursor.markOpen();
		assertTrue(cursor.isBeforeFirst());
		// A negative absolute position counts from the end, so -1 over three rows lands on row 3.
		assertTrue(cursor.absolute(-1));
		assertEquals(3, cursor.getRowNumber());
		assertTrue(cursor.isLast());
		assertFalse(cursor.next());
		assertTrue(cursor.isAfterLast());
		assertTrue(cursor.previous());
		assertEquals(3, cursor.getRowNumber());
		assertTrue(cursor.relative(-2));
		assertTrue(cursor.isFirst());
		// Asking for row 4 of 3 returns false and leaves the row number at 0.
		assertFalse(cursor.absolute(4));
		assertEquals(0, cursor.getRowNumber());
	}

	@Test
	void filterPatternsFollowLike() {
		// The backslash makes the underscore a literal '_', which is why "TABX1" fails on the next
		// line.
		assertTrue(OptionsColumnMeta.matches("TAB_1", "TAB\\_%", true));
		assertFalse(OptionsColumnMeta.matches("TABX1", "TAB\\_%", true));
		assertTrue(OptionsColumnMeta.matches("abc", "%b%", true));
		// '_' stands for exactly one character, so the two-character pattern "a_" cannot match the
		// three-letter "abc".
		assertFalse(OptionsColumnMeta.matches("abc", "a_", true));
		assertFalse(OptionsColumnMeta.matches("a%", "a_", false));
		// The array form passes when one entry matches; here "view" is accepted against "VIEW"
		// although the case differs.
		assertTrue(OptionsColumnMeta.matches("view", new String[] { "TABLE", "VIEW" }, false));
	}
}
