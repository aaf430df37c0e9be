/*
 * Backs the provider with one SQLite file; its helper creates the books table the first time the
 * database is opened. Every operation goes to that table whatever the URI, and selection and
 * arguments are passed straight through. Callers such as Lead21ORM.BookData therefore supply their
 * own where clauses.
 */
package com.mivetor.lead21.api.provider;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;

/**
 * Serves the BookData table of Lead21ORM from a SQLite database.
 */
public class Lead21Provider extends ContentProvider {

    private static final String DB_NAME = "lead21.db";
    private static final int DB_VERSION = 1;

    private SQLiteOpenHelper mOpenHelper;

    private static class DatabaseHelper extends SQLiteOpenHelper {

        DatabaseHelper(Context context) {
            super(context, DB_NAME, null, DB_VERSION);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            db.execSQL(Lead21ORM.BookData.CREATE_TABLE);
        }

        /**
         * With DB_VERSION at 1 this is not reached; raising the version calls it with the old and
         * new numbers, and as written it leaves the existing table unchanged.
         */
        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        }
    }

    @Override
    public boolean onCreate() {
        // The helper opens the database only on the first getReadableDatabase or
        // getWritableDatabase call, so creating the provider does no disk work.
        mOpenHelper = new DatabaseHelper(getContext());
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
                        String sortOrder) {
        return mOpenHelper.getReadableDatabase().query(Lead21ORM.BookData.TABLE, projection,
                selection, selectionArgs, null, null, sortOrder);
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        long id = mOpenHelper.getWritableDatabase().insert(Lead21ORM.BookData.TABLE, null, values);
        // SQLiteDatabase.insert returns -1 on failure, which becomes a null URI; otherwise, for
        // example, id 7 gives the passed URI with "/7" appended.
        return id < 0 ? null : ContentUris.withAppendedId(uri, id);
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return mOpenHelper.getWritableDatabase().delete(Lead21ORM.BookData.TABLE, selection,
                selectionArgs);
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return mOpenHelper.getWritableDatabase().update(Lead21ORM.BookData.TABLE, values,
                selection, selectionArgs);
    }
}
