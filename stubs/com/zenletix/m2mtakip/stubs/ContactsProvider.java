/*
 * Stand-in for the device's contacts provider (authority com.android.contacts), which the host
 * does not have. It keeps ContactsContract data rows (contact id, mimetype, data1..data15) in an
 * in-memory SQLite table and answers the queries Contacts.java makes, with their selections run
 * for real: the contacts list, data rows, the phone and email lists and a contact's photo.
 * insert() on the data URI adds rows. Register it with
 * Robolectric.setupContentProvider(ContactsProvider.class, ContactsContract.AUTHORITY).
 */
package com.zenletix.m2mtakip.stubs;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Email;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.CommonDataKinds.Photo;
import android.provider.ContactsContract.Data;

/**
 * Serves the contacts URIs from one in-memory data table, where MATCHER picks each query's shape
 * and insert() is how rows get in.
 */
public class ContactsProvider extends ContentProvider {
    private static final int CONTACTS = 1;
    private static final int CONTACT_PHOTO = 2;
    private static final int DATA = 3;
    private static final int PHONES = 4;
    private static final int EMAILS = 5;

    private static final UriMatcher MATCHER = new UriMatcher(UriMatcher.NO_MATCH);
    static {
        MATCHER.addURI(ContactsContract.AUTHORITY, "contacts", CONTACTS);
        MATCHER.addURI(ContactsContract.AUTHORITY, "contacts/#/photo", CONTACT_PHOTO);
        MATCHER.addURI(ContactsContract.AUTHORITY, "data", DATA);
        MATCHER.addURI(ContactsContract.AUTHORITY, "data/phones", PHONES);
        MATCHER.addURI(ContactsContract.AUTHORITY, "data/emails", EMAILS);
    }

    private SQLiteDatabase _database;

    @Override
    public boolean onCreate() {
        _database = SQLiteDatabase.create(null);
        StringBuilder columns = new StringBuilder("_id INTEGER PRIMARY KEY, contact_id INTEGER, mimetype TEXT");
        for (int i = 1; i <= 14; i++) {
            columns.append(", data").append(i).append(" TEXT");
        }
        _database.execSQL("CREATE TABLE data (" + columns + ", data15 BLOB)");
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        switch (MATCHER.match(uri)) {
            case CONTACTS:
                // Ignores the projection and gives only distinct contact ids as _id, unlike the
                // platform's contacts table, which also has display name and other columns.
                return _database.query(true, "data", new String[] { "contact_id AS _id" }, selection, selectionArgs, null, null, sortOrder, null);
            case CONTACT_PHOTO:
                return _database.query("data", new String[] { Photo.PHOTO }, "contact_id = ? AND mimetype = ?",
                        new String[] { uri.getPathSegments().get(1), Photo.CONTENT_ITEM_TYPE },
                        null, null, null);
            case DATA:
                return _database.query("data", projection, selection, selectionArgs, null, null, sortOrder);
            case PHONES:
                return ofKind(Phone.CONTENT_ITEM_TYPE, projection, selection, selectionArgs, sortOrder);
            case EMAILS:
                return ofKind(Email.CONTENT_ITEM_TYPE, projection, selection, selectionArgs, sortOrder);
            default:
                throw new IllegalArgumentException("Unknown URI " + uri);
        }
    }

    private Cursor ofKind(String mimetype, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        String[] args = new String[selectionArgs == null ? 1 : selectionArgs.length + 1];
        if (selectionArgs != null) {
            System.arraycopy(selectionArgs, 0, args, 0, selectionArgs.length);
        }
        args[args.length - 1] = mimetype;
        String where = (selection == null ? "" : "(" + selection + ") AND ") + Data.MIMETYPE + " = ?";
        return _database.query("data", projection, where, args, null, null, sortOrder);
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        if (MATCHER.match(uri) != DATA) {
            throw new IllegalArgumentException("Unknown URI " + uri);
        }
        return ContentUris.withAppendedId(uri, _database.insert("data", null, values));
    }

    @Override
    public String getType(Uri uri) {
        // Null for every URI, unlike the platform provider, which gives each URI's MIME type.
        return null;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        // Changes no row and reports 0, unlike the platform provider, which updates matching rows;
        // delete below is the same.
        return 0;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return 0;
    }
}
