/*
 * Stand-in for SQLCipher for Android's net.sqlcipher.database.SQLiteStatement: the members
 * SQLite.java calls, handed on to Android's android.database.sqlite.SQLiteStatement.
 */
package net.sqlcipher.database;

public class SQLiteStatement {
    private final android.database.sqlite.SQLiteStatement _statement;

    SQLiteStatement(android.database.sqlite.SQLiteStatement statement) {
        _statement = statement;
    }

    public long simpleQueryForLong() {
        try {
            return _statement.simpleQueryForLong();
        } catch (android.database.sqlite.SQLiteException e) {
            throw new SQLiteException(e.getMessage());
        }
    }

    public void close() {
        _statement.close();
    }
}
