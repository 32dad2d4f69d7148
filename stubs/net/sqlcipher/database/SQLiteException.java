/*
 * Stand-in for SQLCipher for Android's net.sqlcipher.database.SQLiteException (SQLCipher's native
 * libraries load only on Android devices). SQLiteDatabase, SQLiteStatement and the cursors they
 * return throw it in place of the host SQLite's android.database.sqlite.SQLiteException.
 */
package net.sqlcipher.database;

import android.database.SQLException;

public class SQLiteException extends SQLException {
    public SQLiteException(String error) {
        super(error);
    }
}
