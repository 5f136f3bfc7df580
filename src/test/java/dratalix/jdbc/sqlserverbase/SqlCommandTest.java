/*
 * Tests the SQL text parser: tokens that give back the input exactly, counting '?' markers,
 * classifying statements, picking apart INSERT and single-table SELECT clauses, and handling JDBC
 * escape braces.
 */
package dratalix.jdbc.sqlserverbase;

import static org.junit.jupiter.api.Assertions.*;

import java.sql.SQLException;

import org.junit.jupiter.api.Test;

class SqlCommandTest {

	@Test
	void tokensGiveBackTheTextAndMarkersCountOnlyOutsideStringsAndComments() throws SQLException {
		String sql = "select 'a?''b', [c?] /* ? */ -- ?\n from t where x = ? and y = N'?' and z = ?";
		SqlTokenizer tokenizer = new SqlTokenizer();
		tokenizer.setInput(sql, '\'', '"');
		StringBuilder text = new StringBuilder();
		// Token type 6 ends the stream; joining every token's text must reproduce the input.
		for (SqlToken t = tokenizer.nextToken(); t.type != 6; t = tokenizer.nextToken())
			text.append(t.text);
		assertEquals(sql, text.toString());
		// Of the seven '?' in sql, those inside quoted strings, brackets and block or line
		// comments are skipped; only the ones after "x =" and "z =" count.
		assertEquals(2, new SqlCommand(sql, 0, true, new EscapeTranslator(), null).getParamCount());
	}

	@Test
	void statementKinds() throws SQLException {
		// Kind codes as asserted: 1 for a query (including one led by WITH), 2 for exec, 3 for
		// DDL, 4 for insert, 5 for update, 6 for delete.
		assertEquals(1, kind("SELECT a FROM t"));
		assertEquals(1, kind("with x as (select 1 a) select a from x"));
		assertEquals(4, kind("insert into t values (1)"));
		assertEquals(5, kind("UPDATE t SET a = 1"));
		assertEquals(6, kind("delete from t"));
		assertEquals(2, kind("exec dbo.p 1"));
		assertEquals(3, kind("create table t (a int)"));
		// The trailing ';' adds no empty third statement.
		assertEquals(2, new SqlCommand("select 1; select 2;", 0, false, null, null).getStatementCount());
	}

	private static int kind(String sql) throws SQLException {
		return new SqlCommand(sql, 0, false, null, null).getCommandKind();
	}

	@Test
	void insertClausesAreFound() throws SQLException {
		SqlCommand insert = new SqlCommand("INSERT INTO dbo.t (a, b) VALUES (?, 'x')", 0, false, null, null);
		assertEquals("dbo.t", insert.getTableName());
		assertEquals("a, b", insert.getColumnList());
		assertEquals(2, insert.getValueCount());
		// Values are numbered from 1, so value 2 is the literal 'x'.
		assertEquals("'x'", insert.getParamText(2));
		assertEquals("(?, 'x')", insert.getRowSql());
	}

	@Test
	void singleTableSelectIsUpdatableAndTakesTheRowIdColumn() throws SQLException {
		SqlCommand select = new SqlCommand("select a, b from dbo.t x where a = ?", 0, false, null, null);
		assertTrue(select.isUpdatableSelect());
		assertEquals("dbo.t x", select.getTableReference(true, null));
		assertEquals("a, b", select.getColumnsClause());
		select.setRowIdColumn("id");
		// setRowIdColumn replaces the select list with the given column and keeps FROM and WHERE
		// as written.
		assertEquals("select id from dbo.t x where a = ?", select.getSqlText());
		// Grouping and joins each make a select not updatable.
		assertFalse(new SqlCommand("select a, count(*) from t group by a", 0, false, null, null).isUpdatableSelect());
		assertFalse(new SqlCommand("select a from t join u on t.k = u.k", 0, false, null, null).isUpdatableSelect());
	}

	@Test
	void escapesTheTranslatorLeavesStayAsWrittenAndBadLiteralsFail() throws SQLException {
		String sql = "select {fn ucase(a)}, {d '2020-01-02'} from {oj t left outer join u on t.k = u.k}"
				+ " where b > {ts '2020-01-02 03:04:05.123'}";
		assertEquals(sql, new SqlCommand(sql, 0, true, new EscapeTranslator(), null).getSqlText());
		// A month with a non-digit, and a ts literal with no time part, are refused when the
		// command is built.
		assertThrows(SQLException.class, () -> new SqlCommand("select {d '2020-1x-02'}", 0, true, new EscapeTranslator(), null));
		assertThrows(SQLException.class, () -> new SqlCommand("select {ts '2020-01-02'}", 0, true, new EscapeTranslator(), null));
	}
}
