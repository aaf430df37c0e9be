/*
 * Names the book table, its content URI under the accounts authority and its columns.
 * AccountDbHelper builds the table from these constants, so each value here is the real column
 * name in the database.
 */
package com.mivetor.kwb.database;

import android.net.Uri;
import android.provider.BaseColumns;

/**
 * Extending BaseColumns supplies _ID ("_id"), which AccountDbHelper makes the autoincrement
 * primary key.
 */
public interface DBTableBook extends BaseColumns {
    public static final String TABLE_NAME = "book";

    /**
     * The accounts authority URI with "book" appended as the last path segment.
     */
    public static final Uri URI_BOOK = Uri.withAppendedPath(KwbDatabases.Accounts.AUTHORITY_URI,
            TABLE_NAME);

    public static final String COLUMNS_BOOK_ID = "bookId";
    public static final String COLUMNS_BOOKSET_ID = "booksetId";
    public static final String COLUMNS_FILE_ID = "fileId";
    public static final String COLUMNS_BOOK_TITLE = "bookTitle";
    public static final String COLUMNS_BOOK_TITLE_CN = "bookTitleCN";
    public static final String COLUMNS_BOOK_GRADE = "grade";
    public static final String COLUMNS_BOOK_UNIT = "unit";
    public static final String COLUMNS_BOOK_THEME = "theme";
    public static final String COLUMNS_BOOK_SORT = "sort";
    public static final String COLUMNS_BOOK_LEVEL = "level";
    public static final String COLUMNS_BOOK_TYPE = "type";
    public static final String COLUMNS_BOOK_SRNO = "srno";

    public static final String DATA1 = "data1";
    public static final String DATA2 = "data2";
    public static final String DATA3 = "data3";
    public static final String DATA4 = "data4";
    public static final String DATA5 = "data5";
    public static final String DATA6 = "data6";
    public static final String DATA7 = "data7";
}
