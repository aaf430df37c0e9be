/*
 * Names the book-reading table, its content URI and its columns. Several names match
 * BookReadStatus fields, such as bookId, totalPage and modified_time, while the page columns are
 * the lower-case startpage and endpage rather than startPage and endPage.
 */
package com.mivetor.kwb.database;

import android.net.Uri;
import android.provider.BaseColumns;

public interface DBTableBookRead extends BaseColumns {
    public static final String TABLE_NAME = "bookread";

    /**
     * Built under the UserData authority, unlike DBTableBook's URI under Accounts, with "bookread"
     * as the last path segment.
     */
    public static final Uri URI_BOOK_READ = Uri.withAppendedPath(
            KwbDatabases.UserData.AUTHORITY_URI, TABLE_NAME);

    public static final String COLUMNS_BOOK_ID = "bookId";
    public static final String COLUMNS_BOOKSET_ID = "booksetId";
    public static final String COLUMNS_FILE_ID = "fileId";
    public static final String COLUMNS_BOOK_TOTALPAGE = "totalPage";
    public static final String COLUMNS_BOOK_FROM_TIME = "fromTime";
    public static final String COLUMNS_BOOK_END_TIME = "endTime";
    public static final String COLUMNS_BOOK_STARTPAGE = "startpage";
    public static final String COLUMNS_BOOK_ENDPAGE = "endpage";
    public static final String COLUMNS_BOOK_PROGRESS = "progress";
    public static final String COLUMNS_BOOK_MODIFY_TIME = "modified_time";

    public static final String COLUMNS_BOOK_TITLE = "bookTitle";
    public static final String COLUMNS_BOOK_TITLE_CN = "bookTitleCN";
    public static final String COLUMNS_BOOK_GRADE = "grade";

    /**
     * These data1 to data7 names are the same as DBTableBook's, so an SQL query joining the two
     * tables must qualify them with the table name.
     */
    public static final String DATA1 = "data1";
    public static final String DATA2 = "data2";
    public static final String DATA3 = "data3";
    public static final String DATA4 = "data4";
    public static final String DATA5 = "data5";
    public static final String DATA6 = "data6";
    public static final String DATA7 = "data7";
}
