/*
 * Tests the SQLite commands, all sent synchronously so the answer comes back from send as a JSON
 * string, with several commands answering an empty string. A database is opened by name and
 * version. A transaction is then created through a callback, begun, fed statements, and committed
 * or rolled back.
 */
package com.sencha.nimblekit.plugins;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.zenletix.m2mtakip.AppTest;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;

public class SQLiteTest extends AppTest {
	private String sync(String method, String keys) {
		return send("{\"command\":\"SQLite#" + method + "\",\"sync\":true," + keys + "}");
	}

	private String open(String version, String more) {
		// displayName and estimatedSize are required: without them openDatabase answers with an
		// empty string.
		return sync("openDatabase", "\"name\":\"m2m\",\"version\":\"" + version + "\",\"displayName\":\"M2M\",\"estimatedSize\":1024" + more);
	}

	private String transaction(String databaseId, boolean readOnly) throws Exception {
		page.loads.clear();
		sync("createTransaction", "\"databaseId\":\"" + databaseId + "\",\"readOnly\":" + readOnly + ",\"success\":1,\"failure\":2");
		// The new transaction's id comes through success callback 1, not through the synchronous
		// answer.
		String transactionId = new JSONArray(callbacks(1).get(0)).getString(0);
		// Each transaction is begun before any statement is executed on it.
		assertEquals("", sync("beginTransaction", "\"transactionId\":\"" + transactionId + "\""));
		return transactionId;
	}

	private JSONObject execute(String transactionId, String databaseId, String sql, String arguments) throws Exception {
		return new JSONObject(sync("executeStatement", "\"transactionId\":\"" + transactionId + "\",\"databaseId\":\"" + databaseId
				+ "\",\"version\":\"\",\"sqlStatement\":\"" + sql + "\",\"arguments\":" + arguments));
	}

	@Test
	public void openDatabaseKeepsOneIdPerNameAndVersion() throws Exception {
		JSONObject opened = new JSONObject(open("1.0", ""));
		String id = opened.getString("id");
		assertEquals("1.0", opened.getString("version"));
		// The same name and version, or an empty version, reuse the open database's id; a
		// different version fails.
		assertEquals(id, new JSONObject(open("1.0", "")).getString("id"));
		assertEquals(id, new JSONObject(open("", "")).getString("id"));
		assertEquals("{\"error\":\"Unable to open database: version mismatch\"}", open("2.0", ""));
		assertEquals("", sync("openDatabase", "\"name\":\"m2m\",\"version\":\"1.0\""));
	}

	@Test
	public void creationCallbackStoresAnEmptyVersion() throws Exception {
		JSONObject opened = new JSONObject(open("1.0", ",\"creationCallback\":5"));
		// With a creation callback, the database starts with an empty version and the callback is
		// called with no arguments; setVersion then changes the version. Unknown ids answer
		// nothing.
		assertEquals("", opened.getString("version"));
		assertEquals("null", callback(5));
		String databaseId = "\"databaseId\":\"" + opened.getString("id") + "\"";
		assertEquals("\"\"", sync("getVersion", databaseId));
		assertEquals("true", sync("setVersion", databaseId + ",\"version\":\"2.0\""));
		assertEquals("\"2.0\"", sync("getVersion", databaseId));
		assertEquals("", sync("getVersion", "\"databaseId\":\"42\""));
		assertEquals("", sync("setVersion", "\"databaseId\":\"42\",\"version\":\"3.0\""));
	}

	@Test
	public void transactionsCommitAndRollBack() throws Exception {
		String db = new JSONObject(open("1.0", "")).getString("id");
		String first = transaction(db, false);
		execute(first, db, "CREATE TABLE t (id INTEGER PRIMARY KEY, name TEXT, data BLOB)", "[]");
		JSONObject insert = execute(first, db, "INSERT INTO t (name) VALUES (?)", "[\"a\"]");
		assertEquals(1, insert.getLong("insertId"));
		assertEquals(1, insert.getInt("rowsAffected"));
		assertEquals(2, execute(first, db, "INSERT INTO t (name, data) VALUES (NULL, X'0AFF')", "[]").getLong("insertId"));
		JSONObject select = execute(first, db, "SELECT id, name, data FROM t ORDER BY id", "[]");
		assertEquals("[\"id\",\"name\",\"data\"]", select.getJSONArray("names").toString());
		// Rows are arrays of strings in column order; NULL becomes null, and a blob becomes its
		// lowercase hex text.
		assertEquals("[[\"1\",\"a\",null],[\"2\",null,\"0aff\"]]", select.getJSONArray("rows").toString());
		assertEquals("", sync("commitTransaction", "\"transactionId\":\"" + first + "\""));

		String second = transaction(db, false);
		execute(second, db, "INSERT INTO t (name) VALUES ('b')", "[]");
		// The rolled-back insert is gone: the later count is 2, not 3.
		assertEquals("", sync("rollbackTransaction", "\"transactionId\":\"" + second + "\""));
		// Ending a transaction that was created but never begun still answers with an empty
		// string.
		for (String end : new String[] { "commitTransaction", "rollbackTransaction" }) {
			page.loads.clear();
			sync("createTransaction", "\"databaseId\":\"" + db + "\",\"success\":1,\"failure\":2");
			String notBegun = new JSONArray(callbacks(1).get(0)).getString(0);
			assertEquals(end, "", sync(end, "\"transactionId\":\"" + notBegun + "\""));
		}

		// A read-only transaction can still read.
		String readOnly = transaction(db, true);
		assertEquals("[[\"2\"]]", execute(readOnly, db, "SELECT count(*) FROM t", "[]").getJSONArray("rows").toString());
		assertEquals("", sync("commitTransaction", "\"transactionId\":\"" + readOnly + "\""));
	}

	@Test
	public void statementErrors() throws Exception {
		String db = new JSONObject(open("1.0", "")).getString("id");
		String transactionId = transaction(db, false);
		// Transaction control statements are refused regardless of case or a leading space.
		for (String control : new String[] { "BEGIN", " commit", "END", "ROLLBACK" }) {
			assertEquals("Could not execute statement: not authorized", execute(transactionId, db, control, "[]").getString("error"));
		}
		JSONObject mismatch = new JSONObject(sync("executeStatement", "\"transactionId\":\"" + transactionId + "\",\"databaseId\":\"" + db
				+ "\",\"version\":\"9\",\"sqlStatement\":\"SELECT 1\""));
		// A statement version that differs from the database's, 9 against 1.0, fails.
		assertEquals("Could not execute statement: version mismatch", mismatch.getString("error"));
		String error = execute(transactionId, db, "SELEC nothing", "[]").getString("error");
		// SQLite's own error text follows the fixed prefix.
		assertTrue(error, error.startsWith("Could not execute statement: ") && error.contains("syntax error"));
		page.loads.clear();
		// A transaction on an unknown database answers no callback.
		sync("createTransaction", "\"databaseId\":\"42\",\"success\":1,\"failure\":2");
		assertTrue(page.loads.isEmpty());
	}
}
