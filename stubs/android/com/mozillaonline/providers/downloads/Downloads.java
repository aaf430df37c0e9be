package com.mozillaonline.providers.downloads;

import android.net.Uri;

/**
 * Stands in for the Downloads contract of the mozillaonline download provider (a port of the
 * AOSP download manager): the table that DownloadProvider serves. Besides the public columns of
 * DownloadManager it keeps the destination file and the request headers.
 */
public final class Downloads {

    public static final String AUTHORITY = "com.mivetor.kwb.downloads";
    public static final Uri CONTENT_URI = Uri.parse("content://" + AUTHORITY + "/my_downloads");

    /** Destination file path. */
    public static final String _DATA = "_data";
    /** Request headers, one "name: value" a line. */
    public static final String COLUMN_HEADERS = "headers";
}
