/*
 * Names the books table and its columns once, for both the provider that creates the table and the
 * callers that read and write rows. BookData converts between a Cursor row and a Book. save
 * performs an upsert through the ContentResolver: it updates rows whose file_id matches ignoring
 * case, and inserts only when none matched. delete removes rows by the same case-insensitive
 * match, so file_id, not _id, serves as a book's identity.
 */
package com.mivetor.lead21.api.provider;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

import com.mivetor.lead21.api.unity.Book;

/**
 * Tables of the Lead21 provider (authority com.mivetor.kwb.lead21).
 */
public final class Lead21ORM {

    public static final String AUTHORITY = "com.mivetor.kwb.lead21";

    /**
     * One row per downloaded and unpacked book, keyed by its folder name (file_id, any case).
     */
    public static final class BookData {

        public static final String TABLE = "books";
        /**
         * Lead21Provider ignores the URI path when routing, so this single URI serves every
         * operation; an insert appends the new row id to it.
         */
        public static final Uri CONTENT_URI = Uri.parse("content://" + AUTHORITY + "/" + TABLE);

        public static final String BOOK_ID = "book_id";
        public static final String TITLE = "title";
        public static final String CN_TITLE = "cn_title";
        public static final String FILE_ID = "file_id";
        public static final String GRADE = "grade";
        public static final String UNIT = "unit";
        public static final String THEME = "theme";
        public static final String SORT = "sort";
        public static final String LEVEL = "level";
        public static final String TYPE = "type";
        public static final String SR_NO = "sr_no";

        /**
         * Lists every column except _id; recoverBookByCursor looks each one up by name, so the
         * order of the columns in a query does not matter.
         */
        public static final String[] BOOK_PROJECTION = {BOOK_ID, TITLE, CN_TITLE, FILE_ID, GRADE,
                UNIT, THEME, SORT, LEVEL, TYPE, SR_NO};

        /**
         * No unique constraint is declared on file_id, so keeping one row per book relies on
         * writes going through save.
         */
        static final String CREATE_TABLE = "CREATE TABLE " + TABLE + " (_id INTEGER PRIMARY KEY AUTOINCREMENT, "
                + BOOK_ID + " INTEGER, " + TITLE + " TEXT, " + CN_TITLE + " TEXT, " + FILE_ID + " TEXT, "
                + GRADE + " INTEGER, " + UNIT + " INTEGER, " + THEME + " TEXT, " + SORT + " INTEGER, "
                + LEVEL + " TEXT, " + TYPE + " TEXT, " + SR_NO + " TEXT)";

        /**
         * COLLATE NOCASE lets "ABC" match a stored "abc", so a later save with different letter
         * case updates the existing row instead of adding a second one.
         */
        private static final String WHERE_FILE_ID = FILE_ID + "=? COLLATE NOCASE";

        /**
         * The cursor must hold the columns of BOOK_PROJECTION.
         */
        public static Book recoverBookByCursor(Cursor cursor) {
            if (cursor == null) {
                return null;
            }
            Book book = new Book();
            // Reads the row the cursor is currently on, so the caller must first move it to a
            // valid row. getColumnIndexOrThrow throws IllegalArgumentException for any column the
            // cursor lacks.
            book.bookId = cursor.getLong(cursor.getColumnIndexOrThrow(BOOK_ID));
            book.title = cursor.getString(cursor.getColumnIndexOrThrow(TITLE));
            book.cnTitle = cursor.getString(cursor.getColumnIndexOrThrow(CN_TITLE));
            book.fileId = cursor.getString(cursor.getColumnIndexOrThrow(FILE_ID));
            book.grade = cursor.getInt(cursor.getColumnIndexOrThrow(GRADE));
            book.unit = cursor.getInt(cursor.getColumnIndexOrThrow(UNIT));
            book.theme = cursor.getString(cursor.getColumnIndexOrThrow(THEME));
            book.sort = cursor.getInt(cursor.getColumnIndexOrThrow(SORT));
            book.level = cursor.getString(cursor.getColumnIndexOrThrow(LEVEL));
            book.type = cursor.getString(cursor.getColumnIndexOrThrow(TYPE));
            book.srNo = cursor.getString(cursor.getColumnIndexOrThrow(SR_NO));
            return book;
        }

        public static void save(Context context, Book book) {
            ContentValues values = new ContentValues();
            values.put(BOOK_ID, book.bookId);
            values.put(TITLE, book.title);
            values.put(CN_TITLE, book.cnTitle);
            values.put(FILE_ID, book.fileId);
            values.put(GRADE, book.grade);
            values.put(UNIT, book.unit);
            values.put(THEME, book.theme);
            values.put(SORT, book.sort);
            values.put(LEVEL, book.level);
            values.put(TYPE, book.type);
            values.put(SR_NO, book.srNo);
            ContentResolver cr = context.getContentResolver();
            // update returns how many rows matched, and only a count of zero leads to the insert.
            // The first save of a book inserts a row; later saves overwrite every column of the
            // matching rows, book_id included.
            if (cr.update(CONTENT_URI, values, WHERE_FILE_ID, new String[]{book.fileId}) == 0) {
                cr.insert(CONTENT_URI, values);
            }
        }

        public static void delete(Context context, Book book) {
            context.getContentResolver().delete(CONTENT_URI, WHERE_FILE_ID, new String[]{book.fileId});
        }
    }
}
