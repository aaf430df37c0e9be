/*
 * Opens the accounts database through one shared instance and defines its schema. createTables
 * builds a profiles table with user, class, teacher and director details, and a book table whose
 * column names come from DBTableBook. None of the version hooks changes any table. Both CREATE
 * statements use IF NOT EXISTS, so running createTables on a file that already has the tables
 * leaves them and their rows as they are.
 */
package com.mivetor.kwb.database;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import com.mivetor.kwb.util.KLog;

/**
 * User account database helper.
 */
public class AccountDbHelper extends OpenDbHelper {

    private static final String TAG = "AccountDbHelper";

    /**
     * File name handed to SQLiteOpenHelper; the same name always opens the same file in the app's
     * database directory.
     */
    private static final String DATABASE_NAME = "accounts" + ".db";
    /**
     * SQLiteOpenHelper compares this with the version stored in the file, so a schema change only
     * reaches existing installs if this number is raised.
     */
    private static final int DATABASE_VERSION = 1;

    private static AccountDbHelper sInstance;

    private AccountDbHelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);

        KLog.d(TAG, "constructor...");
    }

    /**
     * Lazily creates the one shared instance, and synchronized keeps two threads from each
     * building one. The context passed on the first call is kept, and contexts passed later are
     * ignored.
     */
    public static synchronized AccountDbHelper getInstance(Context context) {
        if (sInstance == null) {
            sInstance = new AccountDbHelper(context);
        }
        return sInstance;
    }

    /**
     * The three data hooks are empty, so for any targetVer no rows are backed up, removed or
     * copied.
     */
    @Override
    protected void backupOldData(SQLiteDatabase db, int targetVer) {

    }

    @Override
    protected void deleteOldData(SQLiteDatabase db, int targetVer) {

    }

    @Override
    protected void copyOldData(SQLiteDatabase db, int targetVer) {

    }

    @Override
    protected void createTables(SQLiteDatabase db) {
        KLog.d(TAG, "createTables");

        // create profile table.
        createTableProfile(db);

        // create book table.
        createTableBook(db);
    }

    @Override
    protected void updateDatabase(SQLiteDatabase db, int targetVer) {
        // Only logs targetVer; no table is altered for any version.
        KLog.d(TAG, "updateDatabase targetVer= " + targetVer);
    }

    @Override
    public void onDowngrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        super.onDowngrade(db, oldVersion, newVersion);
    }

    private void createTableProfile(SQLiteDatabase db) {
        StringBuffer sqlBuffer = new StringBuffer();

        sqlBuffer.append("CREATE TABLE IF NOT EXISTS ");
        sqlBuffer.append("profiles");
        sqlBuffer.append(" ( ");
        sqlBuffer.append("_id").append(" INTEGER PRIMARY KEY AUTOINCREMENT,");
        // userId is NOT NULL UNIQUE, so inserting a second profile with the same userId fails with
        // a constraint error instead of adding a row.
        sqlBuffer.append("userId").append(" INTEGER NOT NULL UNIQUE,");
        sqlBuffer.append("phone").append(" TEXT, ");
        sqlBuffer.append("email").append(" TEXT, ");
        sqlBuffer.append("loginName").append(" TEXT, ");
        sqlBuffer.append("displayName").append(" TEXT,");
        sqlBuffer.append("token").append(" TEXT,");
        sqlBuffer.append("gender").append(" INTEGER,");
        sqlBuffer.append("age").append(" INTEGER,");
        sqlBuffer.append("credit").append(" INTEGER,");
        sqlBuffer.append("photo_path").append(" TEXT,");
        sqlBuffer.append("user_type").append(" TEXT,");
        sqlBuffer.append("is_active").append(" INTEGER,");
        sqlBuffer.append("class_id").append(" INTEGER,");
        sqlBuffer.append("bookset_id").append(" INTEGER,");
        sqlBuffer.append("class_name").append(" TEXT,");
        sqlBuffer.append("is_vip").append(" INTEGER,");
        sqlBuffer.append("vip_time").append(" INTEGER,");
        sqlBuffer.append("teacher_id").append(" INTEGER,");
        sqlBuffer.append("teacher_displayname").append(" TEXT,");
        sqlBuffer.append("teacher_name").append(" TEXT,");
        sqlBuffer.append("teacher_phone").append(" TEXT,");
        sqlBuffer.append("student_total").append(" INTEGER,");
        sqlBuffer.append("student_vip").append(" INTEGER,");
        sqlBuffer.append("director_id").append(" INTEGER,");
        sqlBuffer.append("director_displayname").append(" TEXT,");
        sqlBuffer.append("director_name").append(" TEXT,");
        sqlBuffer.append("director_phone").append(" TEXT,");
        // The columns data1 to data7 carry no fixed meaning in this schema; the first three are
        // INTEGER and the rest TEXT, the same split the book table uses.
        sqlBuffer.append("data1").append(" INTEGER,");
        sqlBuffer.append("data2").append(" INTEGER,");
        sqlBuffer.append("data3").append(" INTEGER,");
        sqlBuffer.append("data4").append(" TEXT,");
        sqlBuffer.append("data5").append(" TEXT,");
        sqlBuffer.append("data6").append(" TEXT,");
        // Only the last column closes the list with ");" and every earlier one ends in a comma, so
        // the commas must be kept when a column is added or moved.
        sqlBuffer.append("data7").append(" TEXT);");

        db.execSQL(sqlBuffer.toString());
    }

    private void createTableBook(SQLiteDatabase db) {
        StringBuffer sqlBuffer = new StringBuffer();

        sqlBuffer.append("CREATE TABLE IF NOT EXISTS ");
        // Names come from DBTableBook, so renaming a constant there changes the column name in
        // newly created databases, while existing files keep the old name.
        sqlBuffer.append(DBTableBook.TABLE_NAME);
        sqlBuffer.append(" ( ");
        sqlBuffer.append(DBTableBook._ID).append(" INTEGER PRIMARY KEY AUTOINCREMENT,");
        // bookId is unique across the whole table, so a book can appear at most once whatever its
        // book set, and a repeat insert fails.
        sqlBuffer.append(DBTableBook.COLUMNS_BOOK_ID).append(" INTEGER NOT NULL UNIQUE,");
        sqlBuffer.append(DBTableBook.COLUMNS_BOOKSET_ID).append(" INTEGER, ");
        sqlBuffer.append(DBTableBook.COLUMNS_FILE_ID).append(" TEXT, ");
        sqlBuffer.append(DBTableBook.COLUMNS_BOOK_TITLE).append(" TEXT, ");
        sqlBuffer.append(DBTableBook.COLUMNS_BOOK_TITLE_CN).append(" TEXT, ");
        sqlBuffer.append(DBTableBook.COLUMNS_BOOK_GRADE).append(" INTEGER, ");
        sqlBuffer.append(DBTableBook.COLUMNS_BOOK_UNIT).append(" INTEGER, ");
        sqlBuffer.append(DBTableBook.COLUMNS_BOOK_THEME).append(" TEXT, ");
        sqlBuffer.append(DBTableBook.COLUMNS_BOOK_SORT).append(" INTEGER, ");
        sqlBuffer.append(DBTableBook.COLUMNS_BOOK_LEVEL).append(" TEXT, ");
        sqlBuffer.append(DBTableBook.COLUMNS_BOOK_TYPE).append(" TEXT, ");
        sqlBuffer.append(DBTableBook.COLUMNS_BOOK_SRNO).append(" TEXT, ");
        sqlBuffer.append(DBTableBook.DATA1).append(" INTEGER,");
        sqlBuffer.append(DBTableBook.DATA2).append(" INTEGER,");
        sqlBuffer.append(DBTableBook.DATA3).append(" INTEGER,");
        sqlBuffer.append(DBTableBook.DATA4).append(" TEXT,");
        sqlBuffer.append(DBTableBook.DATA5).append(" TEXT,");
        sqlBuffer.append(DBTableBook.DATA6).append(" TEXT,");
        sqlBuffer.append(DBTableBook.DATA7).append(" TEXT);");

        db.execSQL(sqlBuffer.toString());
    }

}
