package com.mozillaonline.providers;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;

import com.mozillaonline.providers.downloads.Downloads;

/**
 * Stands in for the mozillaonline DownloadManager (a port of the AOSP download manager), with
 * the members Lead21 calls. Requests go to the table of DownloadProvider, whose worker threads
 * download them; statuses are stored in the public form below.
 */
public class DownloadManager {

    public static final String COLUMN_ID = "_id";
    public static final String COLUMN_URI = "uri";
    public static final String COLUMN_STATUS = "status";
    public static final String COLUMN_TOTAL_SIZE_BYTES = "total_size";
    public static final String COLUMN_BYTES_DOWNLOADED_SO_FAR = "bytes_so_far";

    public static final int STATUS_PENDING = 1;
    public static final int STATUS_RUNNING = 2;
    public static final int STATUS_PAUSED = 4;
    public static final int STATUS_SUCCESSFUL = 8;
    public static final int STATUS_FAILED = 16;

    private ContentResolver mResolver;

    public DownloadManager(ContentResolver resolver, String packageName) {
        mResolver = resolver;
    }

    /**
     * Returns the id of the new download, or -1 when it could not be stored.
     */
    public long enqueue(Request request) {
        ContentValues values = new ContentValues();
        values.put(COLUMN_URI, request.mUri.toString());
        values.put(Downloads._DATA, request.mDestinationUri.getPath());
        values.put(Downloads.COLUMN_HEADERS, request.mHeaders.toString());
        Uri uri = mResolver.insert(Downloads.CONTENT_URI, values);
        return uri == null ? -1 : ContentUris.parseId(uri);
    }

    public Cursor query(Query query) {
        return mResolver.query(Downloads.CONTENT_URI, null, whereIds(query.mIds), args(query.mIds),
                null);
    }

    /**
     * Stops the downloads and deletes their rows and files.
     */
    public int remove(long... ids) {
        return mResolver.delete(Downloads.CONTENT_URI, whereIds(ids), args(ids));
    }

    public void pauseDownload(long... ids) {
        setStatus(ids, STATUS_PAUSED, STATUS_PENDING, STATUS_RUNNING);
    }

    /**
     * A resumed download starts again from the beginning.
     */
    public void resumeDownload(long... ids) {
        setStatus(ids, STATUS_PENDING, STATUS_PAUSED, STATUS_PAUSED);
    }

    private void setStatus(long[] ids, int status, int from1, int from2) {
        ContentValues values = new ContentValues();
        values.put(COLUMN_STATUS, status);
        String[] args = args(ids);
        String[] all = new String[args.length + 2];
        System.arraycopy(args, 0, all, 0, args.length);
        all[args.length] = String.valueOf(from1);
        all[args.length + 1] = String.valueOf(from2);
        mResolver.update(Downloads.CONTENT_URI, values,
                whereIds(ids) + " AND " + COLUMN_STATUS + " IN (?,?)", all);
    }

    private static String whereIds(long[] ids) {
        StringBuilder where = new StringBuilder(COLUMN_ID + " IN (");
        for (int i = 0; i < ids.length; i++) {
            where.append(i == 0 ? "?" : ",?");
        }
        return where.append(")").toString();
    }

    private static String[] args(long[] ids) {
        String[] args = new String[ids.length];
        for (int i = 0; i < ids.length; i++) {
            args[i] = String.valueOf(ids[i]);
        }
        return args;
    }

    public static class Request {
        private Uri mUri;
        private Uri mDestinationUri;
        private StringBuilder mHeaders = new StringBuilder();

        public Request(Uri uri) {
            mUri = uri;
        }

        /**
         * The file is written to this file:// uri.
         */
        public Request setDestinationUri(Uri uri) {
            mDestinationUri = uri;
            return this;
        }

        public Request addRequestHeader(String header, String value) {
            mHeaders.append(header).append(": ").append(value).append('\n');
            return this;
        }

        // The MIME type, title and visibility serve the downloads list and the notification,
        // which this stand-in does not have.

        public Request setMimeType(String mimeType) {
            return this;
        }

        public Request setTitle(CharSequence title) {
            return this;
        }

        public Request setVisibleInDownloadsUi(boolean isVisible) {
            return this;
        }

        public Request setShowRunningNotification(boolean show) {
            return this;
        }
    }

    public static class Query {
        private long[] mIds;

        public Query setFilterById(long... ids) {
            mIds = ids;
            return this;
        }
    }
}
