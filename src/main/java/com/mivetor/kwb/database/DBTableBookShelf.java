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
}
