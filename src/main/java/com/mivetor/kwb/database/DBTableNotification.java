package com.mivetor.kwb.database;

import android.net.Uri;
import android.provider.BaseColumns;

public interface DBTableNotification extends BaseColumns {
    public static final String TABLE_NAME = "notification";

    /**
     * Uses the UserData authority. Single messages are under notification/msgid/<id>.
     */
    public static final Uri URI_NOTIFICATION = Uri
            .withAppendedPath(KwbDatabases.UserData.AUTHORITY_URI, TABLE_NAME);

    public static final String COLUMNS_MSG_ID = "msgId";
    /**
     * Spelled userID, unlike userId in the exam table.
     */
    public static final String COLUMNS_USER_ID = "userID";
    public static final String COLUMNS_TYPE = "type";
    public static final String COLUMNS_SUBJECT = "subject";
    public static final String COLUMNS_BODY = "body";
    public static final String COLUMNS_CREATED_TIME = "created_time";
    public static final String COLUMNS_PHONE = "phone";
    public static final String COLUMNS_IS_NEW = "isnew";

    public static final String DATA1 = "data1";
    public static final String DATA2 = "data2";
    public static final String DATA3 = "data3";
    public static final String DATA4 = "data4";
    public static final String DATA5 = "data5";
    public static final String DATA6 = "data6";
    public static final String DATA7 = "data7";
}
