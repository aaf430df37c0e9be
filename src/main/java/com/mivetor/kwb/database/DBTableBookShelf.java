package com.mivetor.kwb.database;

import android.net.Uri;
import android.provider.BaseColumns;

public interface DBTableBookShelf extends BaseColumns {
    public static final String TABLE_NAME = "bookshelf";

    /**
     * Uses the UserData authority. Rows of one book set are under bookshelf/booksetid/<id>.
     */
    public static final Uri URI_BOOK_SHELF = Uri
            .withAppendedPath(KwbDatabases.UserData.AUTHORITY_URI, TABLE_NAME);

    public static final String COLUMNS_BOOKSET_ID = "booksetId";
    public static final String COLUMNS_TOTAL = "total";
    public static final String COLUMNS_BOOKS = "books";
    public static final String COLUMNS_DESCRIPTION = "description";
    public static final String COLUMNS_SUB_STATUS = "sub_status";
    public static final String COLUMNS_NAME = "name";
    public static final String COLUMNS_FREE_BOOKS = "free_books";
    public static final String COLUMNS_ASSIGNED_BOOKS = "assigned_books";
    public static final String COLUMNS_SUBSCRIBED = "subscribed";

    public static final String DATA1 = "data1";
    public static final String DATA2 = "data2";
    public static final String DATA3 = "data3";
    public static final String DATA4 = "data4";
    public static final String DATA5 = "data5";
    public static final String DATA6 = "data6";
    public static final String DATA7 = "data7";
}
