/*
 * Keeps one SQLite helper per signed-in user, so each account reads and writes its own database
 * file. On every call, getInstance asks the profile content provider for the active user's userId
 * and turns it into a file name through connectDatabase. It then replaces the shared instance when
 * that name differs from the one the current helper was opened with. With no active user, the name
 * falls back to default.db. createTables builds four tables (bookread, bookshelf, exam,
 * notification), each with an autoincrement _id, one unique id column and the same generic data
 * columns at the end.
 */
package com.mivetor.kwb.database;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.text.TextUtils;

import com.mivetor.kwb.util.CommonUtils;
import com.mivetor.kwb.util.FileUtil;

import java.util.HashMap;
import java.util.Map;

public class UserDataDbHelper extends OpenDbHelper {
    private static final String TAG = "DatabaseHelper";

    private static final String DEFAULT_DATABASE_NAME = "default.db";
    // 数据库版本号要随着数据库文件更新而增加
    private static final int DATABASE_VERSION = 1;

    private static UserDataDbHelper sInstance;
    /**
     * Name this helper was opened with; getInstance compares it with the current user's name to
     * decide whether to swap helpers.
     */
    private String mDatabaseName;
    /**
     * Caches the derived file name per account so the hash is computed once per user; this class
     * only adds entries and never removes them.
     */
    private static Map<String, String> sNameMap;// userId is the key,db name is the value

    private UserDataDbHelper(Context context, String name) {
        super(context, name, null, DATABASE_VERSION);
        mDatabaseName = name;
    }

    /**
     * Synchronized because it reads and replaces the static sInstance and, through
     * connectDatabase, fills the plain HashMap sNameMap; connectDatabase is only called from here,
     * so both stay under the class lock. Returns null if there is no helper yet and the derived
     * name is empty.
     */
    public static synchronized UserDataDbHelper getInstance(Context context) {
        // Runs a content provider query each time, so every call pays for a lookup even when the
        // user has not changed.
        String databaseName = connectDatabase(context);// On every call, check to see if user changed
        if (sInstance == null) {// If no database helper exists, create one now
            if (!TextUtils.isEmpty(databaseName)) {
                sInstance = new UserDataDbHelper(context, databaseName);
            }
        } else {
            String oldDatabaseNameString = sInstance.mDatabaseName;
            // An empty name on either side leaves the current helper in place rather than
            // switching.
            if (!TextUtils.isEmpty(databaseName) && !TextUtils.isEmpty(oldDatabaseNameString)) {
                if (!databaseName.equals(oldDatabaseNameString)) {// check if need to update database name
                    // When user A's helper is open and user B becomes active, the old helper is
                    // closed before B's is built, so callers still holding A's instance must call
                    // getInstance again.
                    sInstance.close();
                    sInstance = new UserDataDbHelper(context, databaseName);
                }
            }
        }

        return sInstance;
    }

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
        // Every statement uses CREATE TABLE IF NOT EXISTS, so running this again on an existing
        // file leaves tables and rows untouched.
        createTableBookRead(db);
        createTableBookShelf(db);
        createTableExam(db);
        createTableNotification(db);
    }

    @Override
    protected void updateDatabase(SQLiteDatabase db, int targetVer) {

    }

    /**
     * Returns default.db when the provider gives no cursor, no row or an empty userId; otherwise
     * it returns the hashed account name, looked up first in sNameMap. For example, the first call
     * for account "alice" computes CommonUtils.getMD5("alice") and stores it under "alice", and
     * later calls reuse the stored value.
     */
    private static String connectDatabase(Context context) {
        String databaseName = DEFAULT_DATABASE_NAME;
        if (sNameMap == null) {
            sNameMap = new HashMap<>();
        }

        String account = null;
        // Queries the provider's "active" path and reads only the userId column of the first row;
        // any further rows are ignored.
        Uri profileUri = Uri.withAppendedPath(DBTableProfile.URI_PROFILE, "active");
        String[] selectColumn = new String []{"userId"};
        Cursor cursor = context.getContentResolver().query(profileUri, selectColumn, null, null, null);
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                int userIdIndex = cursor.getColumnIndex("userId");
                account = cursor.getString(userIdIndex);
            }
            // Closed whether or not a row was found, so the cursor is released on both paths.
            cursor.close();
        }

        if (!TextUtils.isEmpty(account)) {
            String name = sNameMap.get(account);
            if (TextUtils.isEmpty(name)) {
                if (account != null) {// hash the account for the database file name
                    // The hashed result is used as the file name as is, with no .db suffix, unlike
                    // the default name.
                    name = CommonUtils.getMD5(account);
                    if (TextUtils.isEmpty(name)) {
                        name = FileUtil.processFileName(account);// getMD5 fail, use login name(account)
                    }
                    sNameMap.put(account, name);
                }
            }

            databaseName = name;
        }
        return databaseName;
    }

    @Override
    public void onOpen(SQLiteDatabase db) {
        super.onOpen(db);
    }

    /**
     * Each create method builds one CREATE TABLE statement, and the column names written here are
     * the ones queries must use. The NOT NULL UNIQUE id column makes a second insert with the same
     * id fail unless the caller picks a conflict strategy such as replace.
     */
    private void createTableBookRead(SQLiteDatabase db) {
        StringBuffer sqlBuffer = new StringBuffer();
        sqlBuffer.append("CREATE TABLE IF NOT EXISTS ").append("bookread").append(" ( ");
        sqlBuffer.append("_id").append(" INTEGER PRIMARY KEY AUTOINCREMENT,");
        // Unique bookId means bookread holds at most one row per book.
        sqlBuffer.append("bookId").append(" INTEGER NOT NULL UNIQUE,");
        sqlBuffer.append("booksetId").append(" INTEGER, ");
        sqlBuffer.append("fileId").append(" TEXT, ");
        sqlBuffer.append("bookTitle").append(" TEXT, ");
        sqlBuffer.append("bookTitleCN").append(" TEXT, ");
        sqlBuffer.append("grade").append(" INTEGER, ");
        sqlBuffer.append("modified_time").append(" TEXT, ");
        sqlBuffer.append("fromTime").append(" TEXT, ");
        sqlBuffer.append("endTime").append(" TEXT, ");
        sqlBuffer.append("progress").append(" INTEGER, ");
        sqlBuffer.append("startpage").append(" INTEGER, ");
        sqlBuffer.append("endpage").append(" INTEGER, ");
        sqlBuffer.append("totalPage").append(" INTEGER, ");
        // data1 to data7 are generically named columns, three INTEGER then four TEXT; every table
        // here ends with the same set.
        sqlBuffer.append("data1").append(" INTEGER,");
        sqlBuffer.append("data2").append(" INTEGER,");
        sqlBuffer.append("data3").append(" INTEGER,");
        sqlBuffer.append("data4").append(" TEXT,");
        sqlBuffer.append("data5").append(" TEXT,");
        sqlBuffer.append("data6").append(" TEXT,");
        sqlBuffer.append("data7").append(" TEXT);");

        db.execSQL(sqlBuffer.toString());
    }

    private void createTableBookShelf(SQLiteDatabase db) {
        StringBuffer sqlBuffer = new StringBuffer();
        sqlBuffer.append("CREATE TABLE IF NOT EXISTS ").append("bookshelf").append(" ( ");
        sqlBuffer.append("_id").append(" INTEGER PRIMARY KEY AUTOINCREMENT,");
        // One row per bookset; books, free_books and assigned_books are TEXT, the form
        // BookShelfModel splits on commas.
        sqlBuffer.append("booksetId").append(" INTEGER NOT NULL UNIQUE,");
        sqlBuffer.append("total").append(" INTEGER, ");
        sqlBuffer.append("books").append(" TEXT,");
        sqlBuffer.append("description").append(" TEXT,");
        sqlBuffer.append("sub_status").append(" TEXT,");
        sqlBuffer.append("name").append(" TEXT,");
        sqlBuffer.append("free_books").append(" TEXT,");
        sqlBuffer.append("assigned_books").append(" TEXT,");
        sqlBuffer.append("subscribed").append(" INTEGER, ");
        sqlBuffer.append("data1").append(" INTEGER,");
        sqlBuffer.append("data2").append(" INTEGER,");
        sqlBuffer.append("data3").append(" INTEGER,");
        sqlBuffer.append("data4").append(" TEXT,");
        sqlBuffer.append("data5").append(" TEXT,");
        sqlBuffer.append("data6").append(" TEXT,");
        sqlBuffer.append("data7").append(" TEXT);");

        db.execSQL(sqlBuffer.toString());
    }

    private void createTableExam(SQLiteDatabase db) {
        StringBuffer sqlBuffer = new StringBuffer();
        sqlBuffer.append("CREATE TABLE IF NOT EXISTS ").append("exam").append(" ( ");
        sqlBuffer.append("_id").append(" INTEGER PRIMARY KEY AUTOINCREMENT,");
        // Only examId is unique; bookId and booksetId are plain columns, so many exams can point
        // at one book.
        sqlBuffer.append("examId").append(" INTEGER NOT NULL UNIQUE,");
        sqlBuffer.append("booksetId").append(" INTEGER, ");
        sqlBuffer.append("classId").append(" INTEGER,");
        sqlBuffer.append("class_name").append(" TEXT,");
        sqlBuffer.append("bookId").append(" INTEGER,");
        sqlBuffer.append("bookTitle").append(" TEXT,");
        sqlBuffer.append("bookTitleCN").append(" TEXT,");
        sqlBuffer.append("fileId").append(" TEXT,");
        sqlBuffer.append("created_time").append(" TEXT,");
        sqlBuffer.append("modified_time").append(" TEXT,");
        sqlBuffer.append("userId").append(" INTEGER,");
        sqlBuffer.append("total_student").append(" INTEGER,");
        sqlBuffer.append("submitted_student").append(" INTEGER,");
        sqlBuffer.append("teacherId").append(" INTEGER,");
        sqlBuffer.append("teacher_name").append(" TEXT,");
        sqlBuffer.append("teacher_display_name").append(" TEXT,");
        sqlBuffer.append("score").append(" TEXT,");
        sqlBuffer.append("isnew").append(" INTEGER,");
        sqlBuffer.append("data1").append(" INTEGER,");
        sqlBuffer.append("data2").append(" INTEGER,");
        sqlBuffer.append("data3").append(" INTEGER,");
        sqlBuffer.append("data4").append(" TEXT,");
        sqlBuffer.append("data5").append(" TEXT,");
        sqlBuffer.append("data6").append(" TEXT,");
        sqlBuffer.append("data7").append(" TEXT);");

        db.execSQL(sqlBuffer.toString());
    }

    private void createTableNotification(SQLiteDatabase db) {
        StringBuffer sqlBuffer = new StringBuffer();
        sqlBuffer.append("CREATE TABLE IF NOT EXISTS ").append("notification").append(" ( ");
        sqlBuffer.append("_id").append(" INTEGER PRIMARY KEY AUTOINCREMENT,");
        // The user column here is spelled userID with a capital D, unlike userId in the exam
        // table.
        sqlBuffer.append("msgId").append(" INTEGER NOT NULL UNIQUE,");
        sqlBuffer.append("userID").append(" INTEGER,");
        sqlBuffer.append("type").append(" INTEGER,");
        sqlBuffer.append("subject").append(" TEXT,");
        sqlBuffer.append("body").append(" TEXT,");
        sqlBuffer.append("created_time").append(" TEXT,");
        sqlBuffer.append("phone").append(" TEXT,");
        sqlBuffer.append("isnew").append(" INTEGER,");
        sqlBuffer.append("data1").append(" INTEGER,");
        sqlBuffer.append("data2").append(" INTEGER,");
        sqlBuffer.append("data3").append(" INTEGER,");
        sqlBuffer.append("data4").append(" TEXT,");
        sqlBuffer.append("data5").append(" TEXT,");
        sqlBuffer.append("data6").append(" TEXT,");
        sqlBuffer.append("data7").append(" TEXT);");

        db.execSQL(sqlBuffer.toString());
    }
}
