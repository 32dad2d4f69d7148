/*
 * Gives script callers a sandboxed file system inside the app's private storage. requestFileSystem
 * turns the request's "__source" URI into a per-origin directory, creates it and registers it in
 * an in-memory map under a new numeric id string. Each entry operation takes a JSON request with
 * that id and a sandbox-absolute path, checks through validate that the path exists inside the
 * sandbox, re-roots the canonical path under the sandbox directory and does the file work. Results
 * go back through SNEngine.invokeCallback with the request's success or failure callback id and a
 * JSON array argument. Ids live only in this process-wide singleton, so requestFileSystem must run
 * before any other call.
 */
package com.sencha.nimblekit.plugins;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;

import com.sencha.nimblekit.SNEngine;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.io.UnsupportedEncodingException;
import java.util.HashMap;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONStringer;

public class FileSystem extends SNW3CAction {

    private static final String TAG = FileSystem.class.getSimpleName();

    /**
     * JSON keys read from incoming requests or written into result objects; SUCCESS and FAILURE
     * name integer callback ids that are handed back to SNEngine unchanged.
     */
    private static final String SUCCESS = "success";
    private static final String FAILURE = "failure";
    private static final String FILE_SYSTEM_ID = "fileSystemId";
    private static final String DIRECTORY = "directory";
    private static final String PATH = "path";
    private static final String NEW_PATH = "newPath";
    private static final String CREATE = "create";
    private static final String EXCLUSIVE = "exclusive";
    private static final String PARENT_PATH = "parentPath";
    private static final String NEW_NAME = "newName";
    private static final String COPY = "copy";
    private static final String RECURSIVELY = "recursively";
    private static final String SIZE = "size";
    private static final String OFFSET = "offset";
    private static final String LENGTH = "length";
    private static final String DATA = "data";

    // Singleton

    private static FileSystem _instance = null;

    /**
     * Maps each issued id string to the sandbox root directory it stands for; the shown code adds
     * entries but never removes them, and two requests from the same origin get different ids for
     * the same directory.
     */
    private HashMap<String, File> _fileSystemsMap = null;
    /**
     * Last id handed out; it is pre-incremented before use, so the first id issued is "1".
     */
    private long _lastFileSystemUid = 0;

    private FileSystem() {
        _fileSystemsMap = new HashMap<String, File>();
        _lastFileSystemUid = 0;
    }

    /**
     * Lazily creates the single shared instance on first call and returns that same instance
     * afterwards, so every caller sees one id map.
     */
    public static FileSystem sharedInstance() {
        if (_instance == null) {
            _instance = new FileSystem();
        }
        return _instance;
    }

    /**
     * Creates or reuses the origin's sandbox directory and answers with a fresh id for it; an I/O
     * failure while creating the directory goes to the failure callback instead.
     */
    public void requestFileSystem(String rawRequest) {

        try {

            JSONObject request = new JSONObject(rawRequest);
            int success = request.getInt(SUCCESS);
            int failure = request.getInt(FAILURE);
            String source = request.optString("__source");

            Uri sourceUri = null;

            try {

                sourceUri = Uri.parse(source);
                String fileSystemName = String.format((java.util.Locale) null, "%s_%s_%d",
                        sourceUri.getScheme(),
                        sourceUri.getHost() != null ? sourceUri.getHost() : "",
                        sourceUri.getPort() != -1 ? sourceUri.getPort() : 0);

                File fileSystem = new File(fileSystemsDirectory(), fileSystemName);

                // Recursive creation makes any missing parent directories, and an already existing
                // directory is accepted, so repeat requests from one origin reach the same files.
                createDirectory(fileSystem, true);

                String fileSystemId = Long.toString(++_lastFileSystemUid);

                _fileSystemsMap.put(fileSystemId, fileSystem);

                JSONStringer arguments = new JSONStringer()
                        .array()
                        .value(fileSystemId)
                        .endArray();

                // The success argument is a one-element array holding the id, e.g. ["3"], which
                // the caller must pass as fileSystemId in later requests.
                SNEngine.sharedInstance().invokeCallback(success, arguments.toString(), source);

            } catch (IOException e) {

                String error = "Unable to get file system: " + e.getMessage();

                JSONStringer arguments = new JSONStringer()
                        .array()
                        .value(error)
                        .endArray();

                SNEngine.sharedInstance().invokeCallback(failure, arguments.toString(), source);

            }

        } catch (JSONException e) {
            // Malformed JSON or missing required keys only get logged here; no callback fires,
            // because the callback ids may not have been read.
            Log.e(TAG, e.toString());
        }

    }

    /**
     * Answers with the parent of a sandbox path. The parent is computed on the sandbox-relative
     * path, so "/docs/a.txt" gives "/docs" and the root "/" is its own parent.
     */
    public void getParent(String rawRequest) {

        try {

            JSONObject request = new JSONObject(rawRequest);
            File path = new File(request.getString(PATH));
            String fileSystemId = request.getString(FILE_SYSTEM_ID);
            int success = request.getInt(SUCCESS);
            int failure = request.getInt(FAILURE);
            String source = request.optString("__source");

            // An unknown id leaves fileSystem null, and this method then returns without calling
            // either callback; the other entry operations follow the same rule.
            File fileSystem = _fileSystemsMap.get(fileSystemId);

            if (fileSystem != null) {

                String parentPath = null;
                String error = null;

                if (validate(path, fileSystem)) {

                    try {

                        // Canonicalizing collapses "." and ".." segments on the absolute relative
                        // path, so "/docs/sub/.." becomes "/docs" before its parent is taken.
                        path = path.getCanonicalFile();

                        // File.getParent on "/" would give null, so the root is mapped to itself
                        // here.
                        if (path.getPath().compareTo(File.separator) != 0) {
                            parentPath = path.getParent();
                        } else {
                            parentPath = File.separator;
                        }

                    } catch (IOException e) {
                        error = "Could not get parent: " + e.getMessage();
                    }

                } else {
                    error = "Could not get parent: invalid state";
                }

                if (error == null) {

                    JSONStringer arguments = new JSONStringer()
                            .array()
                            .value(parentPath)
                            .endArray();

                    SNEngine.sharedInstance().invokeCallback(success, arguments.toString(), source);

                } else {

                    JSONStringer arguments = new JSONStringer()
                            .array()
                            .value(error)
                            .endArray();

                    SNEngine.sharedInstance().invokeCallback(failure, arguments.toString(), source);

                }

            }

        } catch (JSONException e) {
            Log.e(TAG, e.toString());
        }

    }

    /**
     * Moves or copies an entry to parentPath under newName. Both the source and the destination
     * parent must already exist in the sandbox. On success it answers with the new
     * sandbox-relative path.
     */
    public void moveTo(String rawRequest) {

        try {

            JSONObject request = new JSONObject(rawRequest);
            File path = new File(request.getString(PATH));
            String fileSystemId = request.getString(FILE_SYSTEM_ID);
            File parentPath = new File(request.getString(PARENT_PATH));
            // An empty or missing newName keeps the source's own name, so moving "/a.txt" into
            // "/docs" gives "/docs/a.txt".
            String newName = request.optString(NEW_NAME);
            if (newName.length() <= 0) {
                newName = path.getName();
            }
            boolean copy = request.optBoolean(COPY);
            int success = request.getInt(SUCCESS);
            int failure = request.getInt(FAILURE);
            String source = request.optString("__source");

            File fileSystem = _fileSystemsMap.get(fileSystemId);

            if (fileSystem != null) {

                File newPath = null;
                String error = null;

                if (validate(path, fileSystem) &&
                        validate(parentPath, fileSystem)) {

                    // The name must be a single path component: "b.txt" passes, but "x/b.txt"
                    // fails because its getName is only "b.txt".
                    if (validate(newName)) {

                        try {

                            path = path.getCanonicalFile();
                            parentPath = parentPath.getCanonicalFile();

                            newPath = new File(parentPath, newName);

                            // Joining the sandbox root with the absolute relative path appends it
                            // below the root, e.g. root + "/docs/a.txt".
                            File fullPath = new File(fileSystem, path.getPath());
                            File fullNewPath = new File(fileSystem, newPath.getPath());

                            // Stops an entry from being moved or copied beneath itself: moving
                            // "/docs" into "/docs/sub" gives "/docs/sub/docs", which starts with
                            // "/docs/" and is refused.
                            if (!fullNewPath.getPath().startsWith(fullPath.getPath() + File.separator) ||
                                    fullNewPath.getPath().split(File.separator).length == fullPath.getPath().split(File.separator).length) {

                                // An existing target of the same kind at a different path is
                                // deleted first, but only if it is a file or an empty directory. A
                                // failed deletion is ignored, so the move or copy below meets the
                                // target that is still there.
                                if (fullNewPath.getPath().compareTo(fullPath.getPath()) != 0 &&
                                        fullNewPath.exists() &&
                                        fullPath.isDirectory() == fullNewPath.isDirectory() &&
                                        !(fullNewPath.isDirectory() && fullNewPath.list().length != 0)) {

                                    try {
                                        removeItem(fullNewPath);
                                    } catch (IOException e) {
                                        // Ignored.
                                    }

                                }

                                // The copy flag picks copying, which leaves the source in place;
                                // otherwise the source is moved.
                                if (!copy) {
                                    moveItem(fullPath, fullNewPath);
                                } else if (copy) {
                                    copyItem(fullPath, fullNewPath);
                                }

                            } else {
                                error = "Could not move entry: invalid modification";
                            }

                        } catch (IOException e) {
                            error = "Could not move entry: " + e.getMessage();
                        }

                    } else {
                        error = "Could not move entry: invalid name";
                    }

                } else {
                    error = "Could not move entry: invalid state";
                }

                if (error == null) {

                    // The success value is the sandbox-relative path, not the device path, so the
                    // caller can pass it straight into later requests.
                    JSONStringer arguments = new JSONStringer()
                            .array()
                            .value(newPath.getPath())
                            .endArray();

                    SNEngine.sharedInstance().invokeCallback(success, arguments.toString(), source);

                } else {

                    JSONStringer arguments = new JSONStringer()
                            .array()
                            .value(error)
                            .endArray();

                    SNEngine.sharedInstance().invokeCallback(failure, arguments.toString(), source);

                }

            }

        } catch (JSONException e) {
            Log.e(TAG, e.toString());
        }

    }

    /**
     * Deletes an entry from the sandbox. The root cannot be removed, and a non-empty directory is
     * removed only when recursively is set. On success the callback gets no arguments.
     */
    public void remove(String rawRequest) {

        try {

            JSONObject request = new JSONObject(rawRequest);
            File path = new File(request.getString(PATH));
            String fileSystemId = request.getString(FILE_SYSTEM_ID);
            boolean recursively = request.optBoolean(RECURSIVELY);
            int success = request.getInt(SUCCESS);
            int failure = request.getInt(FAILURE);
            String source = request.optString("__source");

            File fileSystem = _fileSystemsMap.get(fileSystemId);

            if (fileSystem != null) {

                String error = null;

                if (validate(path, fileSystem)) {

                    try {

                        path = path.getCanonicalFile();

                        // After canonicalization "/x/.." also reads as "/", so it is refused as
                        // the root too.
                        if (path.getPath().compareTo(File.separator) != 0) {

                            File fullPath = new File(fileSystem, path.getPath());

                            // Files, empty directories and any entry when recursively is true pass
                            // to removeItem, whose forceDelete also removes a directory's whole
                            // contents.
                            if (!fullPath.isDirectory() ||
                                    recursively ||
                                    fullPath.list().length == 0) {

                                removeItem(fullPath);

                            } else {
                                error = "Could not remove entry: is not empty";
                            }

                        } else {
                            error = "Could not remove entry: is root directory";
                        }

                    } catch (IOException e) {
                        error = "Could not remove entry: " + e.getMessage();
                    }

                } else {
                    error = "Could not remove entry: invalid state";
                }

                if (error == null) {

                    // Success passes null arguments, since there is no value to report.
                    SNEngine.sharedInstance().invokeCallback(success, null, source);

                } else {

                    JSONStringer arguments = new JSONStringer()
                            .array()
                            .value(error)
                            .endArray();

                    SNEngine.sharedInstance().invokeCallback(failure, arguments.toString(), source);

                }

            }

        } catch (JSONException e) {
            Log.e(TAG, e.toString());
        }

    }

    /**
     * Lists a directory's children as objects holding a directory flag and a sandbox-relative
     * path. The order is whatever listFiles returns.
     */
    public void readEntries(String rawRequest) {

        try {

            JSONObject request = new JSONObject(rawRequest);
            File path = new File(request.getString(PATH));
            String fileSystemId = request.getString(FILE_SYSTEM_ID);
            int success = request.getInt(SUCCESS);
            int failure = request.getInt(FAILURE);
            String source = request.optString("__source");

            File fileSystem = _fileSystemsMap.get(fileSystemId);

            if (fileSystem != null) {

                String error = null;
                JSONArray entryInfos = null;

                if (validate(path, fileSystem)) {

                    try {

                        path = path.getCanonicalFile();

                        File fullPath = new File(fileSystem, path.getPath());

                        File[] files = fullPath.listFiles();

                        // listFiles returns null when fullPath is not a directory or cannot be
                        // read, which is reported as a failure.
                        if (files != null) {

                            entryInfos = new JSONArray();

                            for (File file : files) {

                                JSONObject entryInfo = new JSONObject();
                                entryInfo.put(DIRECTORY, file.isDirectory());
                                // Child paths are built from the canonical relative path, so
                                // "/docs" with child "a.txt" gives "/docs/a.txt" and the device
                                // location is never exposed.
                                entryInfo.put(PATH, new File(path, file.getName()).getPath());
                                entryInfos.put(entryInfo);

                            }

                        } else {
                            error = "Could not read entries: unable to list files";
                        }

                    } catch (IOException e) {
                        error = "Could not read entries: " + e.getMessage();
                    }

                } else {
                    error = "Could not read entries: invalid state";
                }

                if (error == null) {

                    JSONStringer arguments = new JSONStringer()
                            .array()
                            .value(entryInfos)
                            .endArray();

                    SNEngine.sharedInstance().invokeCallback(success, arguments.toString(), source);

                } else {

                    JSONStringer arguments = new JSONStringer()
                            .array()
                            .value(error)
                            .endArray();

                    SNEngine.sharedInstance().invokeCallback(failure, arguments.toString(), source);

                }

            }

        } catch (JSONException e) {
            Log.e(TAG, e.toString());
        }

    }

    /**
     * Looks up, and if asked creates, a file or directory at newPath, resolved against the
     * directory path. The directory and exclusive flags follow the create-or-open rules checked
     * below. On success it answers with the entry's canonical sandbox path.
     */
    public void getEntry(String rawRequest) {

        try {

            JSONObject request = new JSONObject(rawRequest);
            File path = new File(request.getString(PATH));
            String fileSystemId = request.getString(FILE_SYSTEM_ID);
            File newPath = new File(request.optString(NEW_PATH));
            boolean directory = request.optBoolean(DIRECTORY);
            boolean create = request.optBoolean(CREATE);
            boolean exclusive = request.optBoolean(EXCLUSIVE);
            int success = request.getInt(SUCCESS);
            int failure = request.getInt(FAILURE);
            String source = request.optString("__source");

            File fileSystem = _fileSystemsMap.get(fileSystemId);

            if (fileSystem != null) {

                String error = null;

                if (validate(path, fileSystem)) {

                    try {

                        // A relative newPath is resolved against path, e.g. path "/docs" with
                        // "notes/a.txt" gives "/docs/notes/a.txt"; an absolute newPath ignores
                        // path.
                        if (!newPath.isAbsolute()) {
                            newPath = new File(path, newPath.getPath());
                        }

                        // Canonicalizing after joining folds ".." segments, so "/docs" with "../b"
                        // becomes "/b".
                        newPath = newPath.getCanonicalFile();

                        File fullNewPath = new File(fileSystem, newPath.getPath());

                        // For an existing entry, its kind must match the requested directory flag.
                        // Asking for create and exclusive together on it fails, while create alone
                        // just opens it.
                        if (fullNewPath.exists()) {

                            if (directory != fullNewPath.isDirectory()) {
                                error = "Could not get entry: type mismatch";
                            } else if (create && exclusive) {
                                error = "Could not get entry: path exists";
                            }

                        } else {

                            // Creation is not recursive for files or directories, so the parent
                            // directory must already exist or an IOException reports the failure.
                            if (create) {

                                if (!directory) {
                                    createFile(fullNewPath);
                                } else if (directory) {
                                    createDirectory(fullNewPath, false);
                                }

                            } else {
                                error = "Could not get entry: not found";
                            }

                        }

                    } catch (IOException e) {
                        error = "Could not get entry: " + e.getMessage();
                    }

                } else {
                    error = "Could not get entry: invalid state";
                }

                if (error == null) {

                    JSONStringer arguments = new JSONStringer()
                            .array()
                            .value(newPath.getPath())
                            .endArray();

                    SNEngine.sharedInstance().invokeCallback(success, arguments.toString(), source);

                } else {

                    JSONStringer arguments = new JSONStringer()
                            .array()
                            .value(error)
                            .endArray();

                    SNEngine.sharedInstance().invokeCallback(failure, arguments.toString(), source);

                }

            }

        } catch (JSONException e) {
            Log.e(TAG, e.toString());
        }

    }

    /**
     * Converts a requested offset into a valid position in the file and reports it; the file is
     * opened only to read its length, and no position is stored.
     */
    public void seek(String rawRequest) {

        try {

            JSONObject request = new JSONObject(rawRequest);
            File path = new File(request.getString(PATH));
            String fileSystemId = request.getString(FILE_SYSTEM_ID);
            long offset = request.getLong(OFFSET);
            int success = request.getInt(SUCCESS);
            int failure = request.getInt(FAILURE);
            String source = request.optString("__source");

            File fileSystem = _fileSystemsMap.get(fileSystemId);

            if (fileSystem != null) {

                String error = null;

                if (validate(path, fileSystem)) {

                    try {

                        path = path.getCanonicalFile();

                        File fullPath = new File(fileSystem, path.getPath());

                        // Opening read-only fails for a missing path or a directory, which reaches
                        // the failure callback.
                        RandomAccessFile randomAccessFile = new RandomAccessFile(fullPath, "r");

                        long fileSize = randomAccessFile.length();

                        // Non-negative offsets are capped at the size and negative ones count back
                        // from the end, floored at 0. With a 100-byte file, 150 gives 100, -30
                        // gives 70 and -150 gives 0.
                        if (offset >= 0) {
                            offset = Math.min(offset, fileSize);
                        } else {
                            offset = Math.max(fileSize + offset, 0);
                        }

                        randomAccessFile.close();

                    } catch (IOException e) {
                        error = "Could not seek: " + e.getMessage();
                    }

                } else {
                    error = "Could not seek: invalid state";
                }

                if (error == null) {

                    JSONStringer arguments = new JSONStringer()
                            .array()
                            .value(offset)
                            .endArray();

                    SNEngine.sharedInstance().invokeCallback(success, arguments.toString(), source);

                } else {

                    JSONStringer arguments = new JSONStringer()
                            .array()
                            .value(error)
                            .endArray();

                    SNEngine.sharedInstance().invokeCallback(failure, arguments.toString(), source);

                }

            }

        } catch (JSONException e) {
            Log.e(TAG, e.toString());
        }

    }

    /**
     * Reads bytes from offset and answers with the new offset and the bytes decoded as UTF-8. A
     * length of zero or less reads to the end of the file.
     */
    public void read(String rawRequest) {

        try {

            JSONObject request = new JSONObject(rawRequest);
            File path = new File(request.getString(PATH));
            String fileSystemId = request.getString(FILE_SYSTEM_ID);
            long offset = request.getLong(OFFSET);
            long length = request.optLong(LENGTH);
            int success = request.getInt(SUCCESS);
            int failure = request.getInt(FAILURE);
            String source = request.optString("__source");

            File fileSystem = _fileSystemsMap.get(fileSystemId);

            if (fileSystem != null) {

                String error = null;
                byte[] data = null;

                if (validate(path, fileSystem)) {

                    RandomAccessFile randomAccessFile = null;
                    try {

                        path = path.getCanonicalFile();

                        File fullPath = new File(fileSystem, path.getPath());

                        randomAccessFile = new RandomAccessFile(fullPath, "r");

                        long fileSize = randomAccessFile.length();

                        // The start is capped at the file size, so reading past the end yields no
                        // data; a negative offset makes seek throw and reach the failure path.
                        randomAccessFile.seek(Math.min(offset, fileSize));

                        long remaining = fileSize - randomAccessFile.getFilePointer();

                        // Length is cut to what remains: with a 100-byte file and offset 40,
                        // length 0 or 80 both read 60 bytes, while length 20 reads 20.
                        if (length <= 0 || length > remaining) {
                            length = remaining;
                        }

                        data = new byte[(int) length];

                        randomAccessFile.read(data);

                        // The reported offset is the file pointer after the read, so the caller
                        // can pass it back to continue reading.
                        offset = randomAccessFile.getFilePointer();

                        randomAccessFile.close();

                    } catch (IOException e) {
                        IOUtils.closeQuietly(randomAccessFile);
                        error = "Could not read: " + e.getMessage();
                    }

                } else {
                    error = "Could not read: invalid state";
                }

                if (error == null) {

                    String dataString = null;

                    try {
                        // Bytes are decoded as UTF-8. If the encoding is unsupported, dataString
                        // stays null and an empty string is sent instead.
                        dataString = new String(data, "UTF8");
                    } catch (UnsupportedEncodingException e) {
                        // Falls back to an empty string below.
                    }

                    // The success argument is a one-element array holding an object, e.g.
                    // [{"offset":60,"data":"..."}].
                    JSONStringer arguments = new JSONStringer()
                            .array()
                            .object()
                            .key(OFFSET)
                            .value(offset)
                            .key(DATA)
                            .value(dataString != null ? dataString : "")
                            .endObject()
                            .endArray();

                    SNEngine.sharedInstance().invokeCallback(success, arguments.toString(), source);

                } else {

                    JSONStringer arguments = new JSONStringer()
                            .array()
                            .value(error)
                            .endArray();

                    SNEngine.sharedInstance().invokeCallback(failure, arguments.toString(), source);

                }

            }

        } catch (JSONException e) {
            Log.e(TAG, e.toString());
        }

    }

    /**
     * Writes the string's UTF-8 bytes over the file from offset and answers with the position just
     * after the written bytes. The file must already exist, because validate checks that first.
     */
    public void write(String rawRequest) {

        try {

            JSONObject request = new JSONObject(rawRequest);
            File path = new File(request.getString(PATH));
            String fileSystemId = request.getString(FILE_SYSTEM_ID);
            long offset = request.getLong(OFFSET);
            String data = request.getString(DATA);
            int success = request.getInt(SUCCESS);
            int failure = request.getInt(FAILURE);
            String source = request.optString("__source");

            File fileSystem = _fileSystemsMap.get(fileSystemId);

            if (fileSystem != null) {

                String error = null;

                if (validate(path, fileSystem)) {

                    RandomAccessFile randomAccessFile = null;
                    try {

                        path = path.getCanonicalFile();

                        File fullPath = new File(fileSystem, path.getPath());

                        randomAccessFile = new RandomAccessFile(fullPath, "rw");

                        // Offsets past the end are capped at the current length, so writing at 50
                        // into a 10-byte file appends at 10 without leaving a gap.
                        randomAccessFile.seek(Math.min(offset, randomAccessFile.length()));

                        try {
                            // The byte count can exceed the character count: "é" takes two bytes,
                            // so the returned offset moves by 2.
                            byte[] newData = data.getBytes("UTF8");
                            randomAccessFile.write(newData);
                        } catch (UnsupportedEncodingException e) {
                            // Nothing is written.
                        }

                        offset = randomAccessFile.getFilePointer();

                        randomAccessFile.close();

                    } catch (IOException e) {
                        IOUtils.closeQuietly(randomAccessFile);
                        error = "Could not write: " + e.getMessage();
                    }

                } else {
                    error = "Could not write: invalid state";
                }

                if (error == null) {

                    JSONStringer arguments = new JSONStringer()
                            .array()
                            .value(offset)
                            .endArray();

                    SNEngine.sharedInstance().invokeCallback(success, arguments.toString(), source);

                } else {

                    JSONStringer arguments = new JSONStringer()
                            .array()
                            .value(error)
                            .endArray();

                    SNEngine.sharedInstance().invokeCallback(failure, arguments.toString(), source);

                }

            }

        } catch (JSONException e) {
            Log.e(TAG, e.toString());
        }

    }

    /**
     * Sets the file's length to size, which can shrink or extend it, and answers with an offset
     * adjusted to the new length.
     */
    public void truncate(String rawRequest) {

        try {

            JSONObject request = new JSONObject(rawRequest);
            File path = new File(request.getString(PATH));
            String fileSystemId = request.getString(FILE_SYSTEM_ID);
            long offset = request.getLong(OFFSET);
            long size = request.getLong(SIZE);
            int success = request.getInt(SUCCESS);
            int failure = request.getInt(FAILURE);
            String source = request.optString("__source");

            File fileSystem = _fileSystemsMap.get(fileSystemId);

            if (fileSystem != null) {

                String error = null;

                if (validate(path, fileSystem)) {

                    RandomAccessFile randomAccessFile = null;
                    try {

                        path = path.getCanonicalFile();

                        File fullPath = new File(fileSystem, path.getPath());

                        randomAccessFile = new RandomAccessFile(fullPath, "rw");

                        randomAccessFile.seek(Math.min(offset, randomAccessFile.length()));

                        // Shrinking below the file pointer moves the pointer to the new length;
                        // extending leaves it where it was.
                        randomAccessFile.setLength(size);

                        // With a 100-byte file: offset 80 and size 50 give 50; offset 20 and size
                        // 50 give 20; offset 200 and size 150 give 100, because the seek was
                        // capped at the old length.
                        offset = Math.min(offset, randomAccessFile.getFilePointer());

                        randomAccessFile.close();

                    } catch (IOException e) {
                        IOUtils.closeQuietly(randomAccessFile);
                        // Any IOException, including a missing file or a negative size, is
                        // reported with this one message rather than the exception text.
                        error = "Could not truncate: not writable";
                    }

                } else {
                    error = "Could not truncate: invalid state";
                }

                if (error == null) {

                    JSONStringer arguments = new JSONStringer()
                            .array()
                            .value(offset)
                            .endArray();

                    SNEngine.sharedInstance().invokeCallback(success, arguments.toString(), source);

                } else {

                    JSONStringer arguments = new JSONStringer()
                            .array()
                            .value(error)
                            .endArray();

                    SNEngine.sharedInstance().invokeCallback(failure, arguments.toString(), source);

                }

            }

        } catch (JSONException e) {
            Log.e(TAG, e.toString());
        }

    }

    // Utils

    private File fileSystemsDirectory() {
        // Context.getDir returns the app-private directory of this name, creating it if needed;
        // every sandbox lives below it.
        return SNEngine.sharedInstance().getRootActivity().getDir("file_systems", Context.MODE_PRIVATE);
    }

    /**
     * Accepts only a non-empty single path component: "a.txt" equals its own getName and passes,
     * but "a/b" does not.
     */
    private boolean validate(String path) {
        return (path.length() > 0 && path.compareTo(new File(path).getName()) == 0);
    }

    /**
     * Accepts only absolute sandbox paths that exist once re-rooted; relative paths such as
     * "a.txt" return false. Canonicalizing before joining makes "/docs/../a.txt" check root +
     * "/a.txt", and canonical resolution errors also return false.
     */
    private boolean validate(File path, File fileSystem) {

        if (path.isAbsolute()) {

            try {
                File fullPath = new File(fileSystem, path.getCanonicalPath());
                return fullPath.exists();
            } catch (IOException e) {
            }

        }

        return false;

    }

    /**
     * Creates an empty file, requiring the parent directory to exist so that creation never makes
     * intermediate directories.
     */
    private void createFile(File path) throws IOException {
        if (!path.getParentFile().exists())
            throw new IOException("No such file or directory");
        FileUtils.writeStringToFile(path, "");
    }

    /**
     * Requires an existing parent unless recursively is set; forceMkdir then creates the directory
     * and any missing parents, and accepts one that already exists.
     */
    private void createDirectory(File path, boolean recursively) throws IOException {
        if (!(recursively || path.getParentFile().exists()))
            throw new IOException("No such file or directory");
        FileUtils.forceMkdir(path);
    }

    /**
     * forceDelete removes a file, or a directory together with its contents, and throws if
     * deletion fails.
     */
    private void removeItem(File path) throws IOException {
        FileUtils.forceDelete(path);
    }

    /**
     * Picks the file or directory move by the source's kind; a source that is neither is left
     * alone without an error.
     */
    private void moveItem(File srcPath, File dstPath) throws IOException {

        if (srcPath.isFile()) {
            FileUtils.moveFile(srcPath, dstPath);
        } else if (srcPath.isDirectory()) {
            FileUtils.moveDirectory(srcPath, dstPath);
        }

    }

    /**
     * Copies a file or directory tree but refuses to replace an existing target of the same kind
     * unless it is the same path. moveTo deletes eligible targets beforehand, so this refusal
     * covers non-empty directories and targets whose deletion failed.
     */
    private void copyItem(File srcPath, File dstPath) throws IOException {

        if (srcPath.isFile()) {

            if (!dstPath.isFile() || srcPath.compareTo(dstPath) == 0) {
                FileUtils.copyFile(srcPath, dstPath);
            } else {
                throw new IOException("File already exists");
            }

        } else if (srcPath.isDirectory()) {

            if (!dstPath.isDirectory() || srcPath.compareTo(dstPath) == 0) {
                FileUtils.copyDirectory(srcPath, dstPath);
            } else {
                throw new IOException("Directory already exists");
            }

        }

    }

    // SNW3CAction interface

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
    }

}
