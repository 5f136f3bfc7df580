/*
 * Parses JDBC escape syntax through SqlCommand with an EscapeTranslator and checks the rewritten
 * SQL text. Call escapes become EXEC with their parameters, and convert targets inside fn escapes
 * are renamed, while other functions pass through unchanged.
 */
package dratalix.jdbc.sqlserver;

import static org.junit.jupiter.api.Assertions.*;

import java.sql.SQLException;

import org.junit.jupiter.api.Test;

import dratalix.jdbc.sqlserverbase.SqlCommand;

class EscapeTranslatorTest {

	private static SqlCommand parse(String sql) throws SQLException {
		return new SqlCommand(sql, 0, true, new EscapeTranslator(null), null);
	}

	@Test
	void callEscapesBecomeExec() throws SQLException {
		// The comma inside the quoted literal stays part of the string and does not split the
		// arguments.
		assertEquals("EXEC dbo.p ?, 'a,b'", parse("{call dbo.p(?, 'a,b')}").getSqlText());
		SqlCommand call = parse("{? = call p(?)}");
		assertEquals("EXEC ? = p ?", call.getSqlText());
		assertEquals(2, call.getParamCount());
		assertEquals("EXEC ", call.getParamModifier(0));
		assertEquals(2, call.getCommandKind());
	}

	@Test
	void convertTargetsGetTheOdbcTypeNames() throws SQLException {
		assertEquals("select {fn CONVERT(a, SQL_TYPE_DATE)}", parse("select {fn convert(a, SQL_DATE)}").getSqlText());
		assertEquals("select {fn CONVERT(a, SQL_INTEGER)}", parse("select {fn convert(a, INTEGER)}").getSqlText());
		// other functions are left to the server
		assertEquals("select {fn ucase(a)}", parse("select {fn ucase(a)}").getSqlText());
	}
}
