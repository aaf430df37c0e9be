/*
 * Unlike the AOSP provider it ports, which matches each uri and adds a row id to the selection,
 * every call here ignores its uri and acts only on the selection, so Downloads.CONTENT_URI/5 alone
 * does not narrow a query, update or delete.
 */
package com.mozillaonline.providers.downloads;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;

import com.mozillaonline.providers.DownloadManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;

/**
 * Stands in for the mozillaonline DownloadProvider (a port of the AOSP download provider and
 * its download service): a SQLite table of downloads, each fetched over HTTP by a worker thread
 * of its own. Every change of a row is notified on that row's uri (Downloads.CONTENT_URI/id).
 * A row inserted, or set back to pending, starts its worker; set to paused or deleted, it stops
 * it. total_size is -1 until the response gives its length; a download is successful only
 * once its file is complete and closed.
 */
public class DownloadProvider extends ContentProvider {

    private static final String TABLE = "downloads";
    private static final long PROGRESS_INTERVAL_MS = 500;

    private SQLiteOpenHelper mOpenHelper;
    /** The running worker of each download. */
    private final Map<Long, Thread> mWorkers = new HashMap<Long, Thread>();

    @Override
    public boolean onCreate() {
        mOpenHelper = new SQLiteOpenHelper(getContext(), "downloads.db", null, 1) {
            @Override
            public void onCreate(SQLiteDatabase db) {
                db.execSQL("CREATE TABLE " + TABLE + " (" + DownloadManager.COLUMN_ID
                        + " INTEGER PRIMARY KEY AUTOINCREMENT, " + DownloadManager.COLUMN_URI
                        + " TEXT, " + Downloads._DATA + " TEXT, " + Downloads.COLUMN_HEADERS
                        + " TEXT, " + DownloadManager.COLUMN_STATUS + " INTEGER, "
                        + DownloadManager.COLUMN_TOTAL_SIZE_BYTES + " INTEGER, "
                        + DownloadManager.COLUMN_BYTES_DOWNLOADED_SO_FAR + " INTEGER)");
            }

            @Override
            public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            }
        };
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
                        String sortOrder) {
        return mOpenHelper.getReadableDatabase().query(TABLE, projection, selection, selectionArgs,
                null, null, sortOrder);
    }

    @Override
    public String getType(Uri uri) {
        // Null for every uri in this stub; the AOSP provider answers with a download list or item
        // MIME type.
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        // The caller's values are stored as given apart from these three; the AOSP provider copies
        // only the columns it allows and checks the request first.
        values.put(DownloadManager.COLUMN_STATUS, DownloadManager.STATUS_PENDING);
        values.put(DownloadManager.COLUMN_TOTAL_SIZE_BYTES, -1);
        values.put(DownloadManager.COLUMN_BYTES_DOWNLOADED_SO_FAR, 0);
        long id;
        synchronized (mWorkers) {
            id = mOpenHelper.getWritableDatabase().insert(TABLE, null, values);
            if (id < 0) {
                return null;
            }
            startWorker(id);
        }
        notifyChange(id);
        return ContentUris.withAppendedId(Downloads.CONTENT_URI, id);
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        long[] ids = ids(selection, selectionArgs);
        Integer status = values.getAsInteger(DownloadManager.COLUMN_STATUS);
        int count;
        synchronized (mWorkers) {
            count = mOpenHelper.getWritableDatabase().update(TABLE, values, selection,
                    selectionArgs);
            for (long id : ids) {
                if (status != null && status == DownloadManager.STATUS_PENDING) {
                    startWorker(id);
                } else if (status != null && status == DownloadManager.STATUS_PAUSED) {
                    mWorkers.remove(id);
                }
            }
        }
        for (long id : ids) {
            notifyChange(id);
        }
        return count;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        long[] ids = ids(selection, selectionArgs);
        int count;
        synchronized (mWorkers) {
            for (long id : ids) {
                mWorkers.remove(id);
                Cursor c = query(uri, new String[]{Downloads._DATA}, DownloadManager.COLUMN_ID
                        + "=?", new String[]{String.valueOf(id)}, null);
                if (c.moveToFirst()) {
                    new File(c.getString(0)).delete();
                }
                c.close();
            }
            count = mOpenHelper.getWritableDatabase().delete(TABLE, selection, selectionArgs);
        }
        for (long id : ids) {
            notifyChange(id);
        }
        return count;
    }

    private long[] ids(String selection, String[] selectionArgs) {
        Cursor c = query(null, new String[]{DownloadManager.COLUMN_ID}, selection, selectionArgs,
                null);
        long[] ids = new long[c.getCount()];
        for (int i = 0; c.moveToNext(); i++) {
            ids[i] = c.getLong(0);
        }
        c.close();
        return ids;
    }

    private void notifyChange(long id) {
        getContext().getContentResolver().notifyChange(
                ContentUris.withAppendedId(Downloads.CONTENT_URI, id), null);
    }

    private void startWorker(final long id) {
        Thread worker = new Thread("download-" + id) {
            @Override
            public void run() {
                download(id);
            }
        };
        mWorkers.put(id, worker);
        worker.start();
    }

    /**
     * Writes a worker's news to its row, unless the download was paused, restarted or removed
     * meanwhile; returns whether it was written.
     */
    private boolean report(long id, ContentValues values) {
        synchronized (mWorkers) {
            if (mWorkers.get(id) != Thread.currentThread()) {
                return false;
            }
            mOpenHelper.getWritableDatabase().update(TABLE, values,
                    DownloadManager.COLUMN_ID + "=?", new String[]{String.valueOf(id)});
            Integer status = values.getAsInteger(DownloadManager.COLUMN_STATUS);
            if (status == DownloadManager.STATUS_SUCCESSFUL
                    || status == DownloadManager.STATUS_FAILED) {
                mWorkers.remove(id);
            }
        }
        notifyChange(id);
        return true;
    }

    private void download(long id) {
        String url;
        String path;
        String headers;
        Cursor c = query(null, new String[]{DownloadManager.COLUMN_URI, Downloads._DATA,
                Downloads.COLUMN_HEADERS}, DownloadManager.COLUMN_ID + "=?",
                new String[]{String.valueOf(id)}, null);
        try {
            if (!c.moveToFirst()) {
                return;
            }
            url = c.getString(0);
            path = c.getString(1);
            headers = c.getString(2);
        } finally {
            c.close();
        }

        ContentValues values = new ContentValues();
        values.put(DownloadManager.COLUMN_STATUS, DownloadManager.STATUS_RUNNING);
        values.put(DownloadManager.COLUMN_TOTAL_SIZE_BYTES, -1);
        // Each run starts from byte 0 with no Range header, so a resumed download is fetched again
        // in full; the AOSP downloader continues a partial file where the server allows it.
        values.put(DownloadManager.COLUMN_BYTES_DOWNLOADED_SO_FAR, 0);
        HttpURLConnection conn = null;
        try {
            conn = (HttpURLConnection) new URL(url).openConnection();
            for (String line : headers.split("\n")) {
                int colon = line.indexOf(": ");
                if (colon > 0) {
                    conn.addRequestProperty(line.substring(0, colon), line.substring(colon + 2));
                }
            }
            int code = conn.getResponseCode();
            if (code != HttpURLConnection.HTTP_OK) {
                throw new IOException("HTTP " + code);
            }
            long total = conn.getContentLength();
            values.put(DownloadManager.COLUMN_TOTAL_SIZE_BYTES, total > 0 ? total : -1);
            if (!report(id, values)) {
                return;
            }

            File file = new File(path);
            file.getParentFile().mkdirs();
            InputStream in = conn.getInputStream();
            OutputStream out = new FileOutputStream(file);
            long bytes = 0;
            long reported = System.currentTimeMillis();
            try {
                byte[] buffer = new byte[8192];
                int n;
                while ((n = in.read(buffer)) != -1) {
                    out.write(buffer, 0, n);
                    bytes += n;
                    if (System.currentTimeMillis() - reported >= PROGRESS_INTERVAL_MS) {
                        reported = System.currentTimeMillis();
                        values.put(DownloadManager.COLUMN_BYTES_DOWNLOADED_SO_FAR, bytes);
                        if (!report(id, values)) {
                            return;
                        }
                    }
                }
            } finally {
                out.close();
                in.close();
            }
            values.put(DownloadManager.COLUMN_BYTES_DOWNLOADED_SO_FAR, bytes);
            values.put(DownloadManager.COLUMN_STATUS, DownloadManager.STATUS_SUCCESSFUL);
            report(id, values);
        } catch (IOException e) {
            // A failed request or read ends the download at once; the AOSP downloader waits and
            // retries after network errors before it gives up.
            values.put(DownloadManager.COLUMN_STATUS, DownloadManager.STATUS_FAILED);
            report(id, values);
        } finally {
            if (conn != null) {
                conn.disconnect();
            }
        }
    }
}
