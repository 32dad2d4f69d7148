/*
 * Tests the FileSystem commands against a file system requested before each test. Every command is
 * sent synchronously with success callback 1 and failure callback 2, and the helpers assert that
 * exactly one of the two fired and return its first argument. The cases show how paths resolve,
 * how offsets in read, write, seek and truncate are clamped, and which message each failure
 * carries.
 */
package com.sencha.nimblekit.plugins;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.zenletix.m2mtakip.AppTest;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;

public class FileSystemTest extends AppTest {
	/**
	 * Id from the requestFileSystem success callback, sent with every later command.
	 */
	private String fileSystemId;

	@Before
	public void requestFileSystem() throws Exception {
		send("{\"command\":\"FileSystem#requestFileSystem\",\"success\":1,\"failure\":2}");
		fileSystemId = new JSONArray(callback(1)).getString(0);
		page.loads.clear();
	}

	/** Runs the method with the given keys as the page does, answering on the calling thread. */
	private void run(String method, String keys) {
		page.loads.clear();
		send("{\"command\":\"FileSystem#" + method + "\",\"sync\":true,\"success\":1,\"failure\":2,\"fileSystemId\":\"" + fileSystemId + "\"," + keys + "}");
	}

	/** Returns the success callback's first argument. */
	private Object succeeds(String method, String keys) throws Exception {
		run(method, keys);
		// The assertion message lists any failure answers, so an unexpected failure shows its
		// reason.
		assertEquals("failure " + callbacks(2), 1, callbacks(1).size());
		// A success with no arguments arrives as "null" and is returned as Java null; otherwise
		// the first argument is returned, which may be a string, number, object or array.
		return "null".equals(callbacks(1).get(0)) ? null : new JSONArray(callbacks(1).get(0)).get(0);
	}

	/** Returns the failure callback's message. */
	private String fails(String method, String keys) throws Exception {
		run(method, keys);
		assertEquals("success " + callbacks(1), 1, callbacks(2).size());
		return new JSONArray(callbacks(2).get(0)).getString(0);
	}

	@Test
	public void getEntryCreatesFilesAndDirectories() throws Exception {
		// newPath is resolved against path unless it starts with a slash, and the answer is the
		// entry's full path; without create, an existing entry is simply found.
		assertEquals("/notes.txt", succeeds("getEntry", "\"path\":\"/\",\"newPath\":\"notes.txt\",\"create\":true"));
		assertEquals("/logs", succeeds("getEntry", "\"path\":\"/\",\"newPath\":\"/logs\",\"create\":true,\"directory\":true"));
		assertEquals("/logs/a", succeeds("getEntry", "\"path\":\"/logs\",\"newPath\":\"a\",\"create\":true,\"directory\":true"));
		assertEquals("/notes.txt", succeeds("getEntry", "\"path\":\"/\",\"newPath\":\"notes.txt\""));
	}

	@Test
	public void getEntryErrors() throws Exception {
		succeeds("getEntry", "\"path\":\"/\",\"newPath\":\"notes.txt\",\"create\":true");
		// exclusive refuses an existing entry, and asking for a file as a directory is a type
		// mismatch. Creating inside a missing subdirectory fails with a message of its own, while
		// a missing base path is an invalid state.
		assertEquals("Could not get entry: path exists", fails("getEntry", "\"path\":\"/\",\"newPath\":\"notes.txt\",\"create\":true,\"exclusive\":true"));
		assertEquals("Could not get entry: not found", fails("getEntry", "\"path\":\"/\",\"newPath\":\"other.txt\""));
		assertEquals("Could not get entry: type mismatch", fails("getEntry", "\"path\":\"/\",\"newPath\":\"notes.txt\",\"directory\":true"));
		assertEquals("Could not get entry: No such file or directory", fails("getEntry", "\"path\":\"/\",\"newPath\":\"no/file.txt\",\"create\":true"));
		assertEquals("Could not get entry: invalid state", fails("getEntry", "\"path\":\"/missing\",\"newPath\":\"a\",\"create\":true"));
	}

	@Test
	public void writeReadSeekAndTruncateAtOffsets() throws Exception {
		succeeds("getEntry", "\"path\":\"/\",\"newPath\":\"notes.txt\",\"create\":true");
		String file = "\"path\":\"/notes.txt\",";
		// write answers with the position after the data: 0 plus 11 characters gives 11.
		assertEquals(11L, ((Number) succeeds("write", file + "\"offset\":0,\"data\":\"hello world\"")).longValue());
		// Reading from 6 returns the rest, "world", together with the offset after it, 11.
		JSONObject read = (JSONObject) succeeds("read", file + "\"offset\":6");
		assertEquals("world", read.getString("data"));
		assertEquals(11, read.getLong("offset"));
		assertEquals("wo", ((JSONObject) succeeds("read", file + "\"offset\":6,\"length\":2")).getString("data"));
		// seek counts a negative offset from the end (11 - 5 = 6) and clamps to the range 0 to the
		// size: 100 gives 11, -100 gives 0.
		assertEquals(6L, ((Number) succeeds("seek", file + "\"offset\":-5")).longValue());
		assertEquals(11L, ((Number) succeeds("seek", file + "\"offset\":100")).longValue());
		assertEquals(0L, ((Number) succeeds("seek", file + "\"offset\":-100")).longValue());
		// After the file is cut to 5 bytes, offset 11 is clamped to the new size, so 5 is
		// answered.
		assertEquals(5L, ((Number) succeeds("truncate", file + "\"offset\":11,\"size\":5")).longValue());
		// An offset past the end writes at the end: 5 plus 6 characters gives 11, and the file
		// then reads "hello there".
		assertEquals(11L, ((Number) succeeds("write", file + "\"offset\":99,\"data\":\" there\"")).longValue());
		assertEquals("hello there", ((JSONObject) succeeds("read", file + "\"offset\":0")).getString("data"));
		assertEquals("Could not read: invalid state", fails("read", "\"path\":\"/none.txt\",\"offset\":0"));
	}

	@Test
	public void readEntriesAndGetParent() throws Exception {
		succeeds("getEntry", "\"path\":\"/\",\"newPath\":\"notes.txt\",\"create\":true");
		succeeds("getEntry", "\"path\":\"/\",\"newPath\":\"logs\",\"create\":true,\"directory\":true");
		String entries = succeeds("readEntries", "\"path\":\"/\"").toString();
		// JSON output escapes the slash, hence \/ in the expected text; containment is used, so
		// the test does not rely on entry order.
		assertTrue(entries, entries.contains("{\"directory\":false,\"path\":\"\\/notes.txt\"}"));
		assertTrue(entries, entries.contains("{\"directory\":true,\"path\":\"\\/logs\"}"));
		assertEquals("[]", succeeds("readEntries", "\"path\":\"/logs\"").toString());
		// Listing a file fails, and getParent of the root answers the root itself.
		assertEquals("Could not read entries: unable to list files", fails("readEntries", "\"path\":\"/notes.txt\""));
		assertEquals("/", succeeds("getParent", "\"path\":\"/logs\""));
		assertEquals("/", succeeds("getParent", "\"path\":\"/\""));
	}

	@Test
	public void moveToMovesCopiesAndRenames() throws Exception {
		succeeds("getEntry", "\"path\":\"/\",\"newPath\":\"notes.txt\",\"create\":true");
		succeeds("write", "\"path\":\"/notes.txt\",\"offset\":0,\"data\":\"abc\"");
		succeeds("getEntry", "\"path\":\"/\",\"newPath\":\"logs\",\"create\":true,\"directory\":true");
		// copy leaves the source in place, a move without newName keeps the entry's name, and a
		// move within the same parent with newName renames it. Afterwards the original path no
		// longer exists.
		assertEquals("/logs/copy.txt", succeeds("moveTo", "\"path\":\"/notes.txt\",\"parentPath\":\"/logs\",\"newName\":\"copy.txt\",\"copy\":true"));
		assertEquals("/logs/notes.txt", succeeds("moveTo", "\"path\":\"/notes.txt\",\"parentPath\":\"/logs\""));
		assertEquals("/logs/renamed.txt", succeeds("moveTo", "\"path\":\"/logs/notes.txt\",\"parentPath\":\"/logs\",\"newName\":\"renamed.txt\""));
		assertEquals("abc", ((JSONObject) succeeds("read", "\"path\":\"/logs/copy.txt\",\"offset\":0")).getString("data"));
		assertEquals("abc", ((JSONObject) succeeds("read", "\"path\":\"/logs/renamed.txt\",\"offset\":0")).getString("data"));
		assertEquals("Could not get entry: not found", fails("getEntry", "\"path\":\"/\",\"newPath\":\"notes.txt\""));
		// A name containing a slash, moving a directory into itself, and a missing target parent
		// each fail with their own message.
		assertEquals("Could not move entry: invalid name", fails("moveTo", "\"path\":\"/logs/copy.txt\",\"parentPath\":\"/\",\"newName\":\"a/b\""));
		assertEquals("Could not move entry: invalid modification", fails("moveTo", "\"path\":\"/logs\",\"parentPath\":\"/logs\",\"newName\":\"inner\""));
		assertEquals("Could not move entry: invalid state", fails("moveTo", "\"path\":\"/logs\",\"parentPath\":\"/missing\""));
	}

	@Test
	public void removeEntries() throws Exception {
		succeeds("getEntry", "\"path\":\"/\",\"newPath\":\"logs\",\"create\":true,\"directory\":true");
		succeeds("getEntry", "\"path\":\"/logs\",\"newPath\":\"a.txt\",\"create\":true");
		// A non-empty directory needs recursively, the root can never be removed, and a successful
		// remove answers with no arguments.
		assertEquals("Could not remove entry: is not empty", fails("remove", "\"path\":\"/logs\""));
		assertEquals("Could not remove entry: is root directory", fails("remove", "\"path\":\"/\",\"recursively\":true"));
		assertEquals(null, succeeds("remove", "\"path\":\"/logs\",\"recursively\":true"));
		assertEquals("Could not get entry: not found", fails("getEntry", "\"path\":\"/\",\"newPath\":\"logs\",\"directory\":true"));
	}

	@Test
	public void unknownFileSystemIdAnswersNothing() throws Exception {
		fileSystemId = "99";
		// An unknown file system id produces neither callback.
		run("getEntry", "\"path\":\"/\",\"newPath\":\"a\",\"create\":true");
		assertTrue(page.loads.isEmpty());
	}
}
