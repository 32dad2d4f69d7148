/*
 * Stand-in for SQLCipher for Android's net.sqlcipher.database.SQLiteDatabase, whose native
 * libraries load only on Android devices. It has the members SQLite.java calls and hands the work
 * on to the host's own android.database.sqlite.SQLiteDatabase. The passphrase is taken and not
 * applied: the files are not encrypted. The host's SQLite exceptions, and the one a returned
 * cursor's getString throws on a BLOB, are thrown as net.sqlcipher.database.SQLiteException.
 */
package net.sqlcipher.database;

import android.content.Context;
import android.database.Cursor;
import android.database.CursorWrapper;
import android.database.sqlite.SQLiteDatabase.CursorFactory;

import java.io.File;

/**
 * Wraps one host database handle for its life; the two static open methods are the only way to get
 * one.
 */
public class SQLiteDatabase {
    public static final int OPEN_READWRITE = android.database.sqlite.SQLiteDatabase.OPEN_READWRITE;
    public static final int OPEN_READONLY = android.database.sqlite.SQLiteDatabase.OPEN_READONLY;

    private final android.database.sqlite.SQLiteDatabase _database;

    private SQLiteDatabase(android.database.sqlite.SQLiteDatabase database) {
        _database = database;
    }

    /** Nothing to load: the host's SQLite is there. */
    public static void loadLibs(Context context) {
    }

    /**
     * Any passphrase opens any file here, so a wrong one raises no error, unlike SQLCipher, which
     * throws when the key does not match the file's.
     */
    public static SQLiteDatabase openOrCreateDatabase(File file, String passphrase, CursorFactory factory) {
        try {
            return new SQLiteDatabase(android.database.sqlite.SQLiteDatabase.openOrCreateDatabase(file, factory));
        } catch (android.database.sqlite.SQLiteException e) {
            throw new SQLiteException(e.getMessage());
        }
    }

    public static SQLiteDatabase openDatabase(String path, String passphrase, CursorFactory factory, int flags) {
        try {
            return new SQLiteDatabase(android.database.sqlite.SQLiteDatabase.openDatabase(path, factory, flags));
        } catch (android.database.sqlite.SQLiteException e) {
            throw new SQLiteException(e.getMessage());
        }
    }

    public void execSQL(String sql) {
        try {
            _database.execSQL(sql);
        } catch (android.database.sqlite.SQLiteException e) {
            throw new SQLiteException(e.getMessage());
        }
    }

    public void execSQL(String sql, Object[] bindArgs) {
        try {
            _database.execSQL(sql, bindArgs);
        } catch (android.database.sqlite.SQLiteException e) {
            throw new SQLiteException(e.getMessage());
        }
    }

    public Cursor rawQuery(String sql, String[] selectionArgs) {
        try {
            return new CursorWrapper(_database.rawQuery(sql, selectionArgs)) {
                @Override
                public String getString(int columnIndex) {
                    try {
                        return super.getString(columnIndex);
                    } catch (android.database.sqlite.SQLiteException e) {
                        throw new SQLiteException(e.getMessage());
                    }
                }
            };
        } catch (android.database.sqlite.SQLiteException e) {
            throw new SQLiteException(e.getMessage());
        }
    }

    public SQLiteStatement compileStatement(String sql) {
        try {
            return new SQLiteStatement(_database.compileStatement(sql));
        } catch (android.database.sqlite.SQLiteException e) {
            throw new SQLiteException(e.getMessage());
        }
    }

    public void beginTransaction() {
        try {
            _database.beginTransaction();
        } catch (android.database.sqlite.SQLiteException e) {
            throw new SQLiteException(e.getMessage());
        }
    }

    public void setTransactionSuccessful() {
        try {
            _database.setTransactionSuccessful();
        } catch (android.database.sqlite.SQLiteException e) {
            throw new SQLiteException(e.getMessage());
        }
    }

    public void endTransaction() {
        try {
            _database.endTransaction();
        } catch (android.database.sqlite.SQLiteException e) {
            throw new SQLiteException(e.getMessage());
        }
    }

    public boolean inTransaction() {
        return _database.inTransaction();
    }

    public boolean isReadOnly() {
        return _database.isReadOnly();
    }

    public void close() {
        _database.close();
    }
}
