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
}
