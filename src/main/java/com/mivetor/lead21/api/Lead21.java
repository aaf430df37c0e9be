/*
 * Fetches book metadata from a server, downloads each book's zip through a content-provider
 * download manager, unpacks it into the data folder, and keeps the local library in step with the
 * disk. init must run on the main thread before getInstance, whose singleton registers a content
 * observer on the downloads table. The URL built by composeDownloadUrl is the shared key:
 * mUrlBookMap maps it to the Book being fetched, and pause, resume and remove find download rows
 * by matching it. Observer callbacks are passed as messages to a lazily started background
 * HandlerThread, which reads each row's status and reports progress, completion or failure to the
 * listeners and the server.
 */
package com.mivetor.lead21.api;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.database.ContentObserver;
import android.database.Cursor;
import android.net.Uri;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;

import com.android.volley.AuthFailureError;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.mivetor.lead21.api.impl.activity.BookReaderActivity;
import com.mivetor.lead21.api.impl.http.LeadVolley;
import com.mivetor.lead21.api.impl.read.BookPageCoach;
import com.mivetor.lead21.api.impl.read.BookPreviewCoach;
import com.mivetor.lead21.api.impl.utils.LeadConfig;
import com.mivetor.lead21.api.impl.utils.LeadUtils;
import com.mivetor.lead21.api.impl.utils.Logtag;
import com.mivetor.lead21.api.provider.Lead21ORM;
import com.mivetor.lead21.api.unity.Book;
import com.mozillaonline.providers.DownloadManager;
import com.mozillaonline.providers.downloads.Downloads;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArraySet;

import org.apache.commons.io.FileUtils;
import org.json.JSONArray;
import org.json.JSONObject;

public final class Lead21 {

    private static final String TAG = Lead21.class.getSimpleName();

    public static final String ACTION_OPEN_BOOK = "com.mivetor.lead21.ACTION_OPEN_BOOK";
    public static final String ACTION_CLOSE_BOOK = "com.mivetor.lead21.ACTION_CLOSE_BOOK";
    public static final String ACTION_READ_PROGRESS = "com.mivetor.lead21.ACTION_READ_PROGRESS";

    public static final String EXTRA_BOOK_ID = "extra_book_id";
    public static final String EXTRA_BOOK_NAME = "extra_book_name";
    public static final String EXTRA_FILE_ID = "extra_file_id";
    public static final String EXTRA_TOTAL_PAGES = "extra_total_pages";
    public static final String EXTRA_READ_PAGES = "extra_read_pages";
    public static final String EXTRA_ERROR_STATUS = "extra_error_status";
    public static final String EXTRA_TIMESTAMP = "extra_timestamp";

    /**
     * Message codes for mDownloadHandler: code 1 carries the changed row's Uri in msg.obj, code 2
     * carries a download id as a Long.
     */
    private static final int MSG_CHECK_DOWNLOAD_TASK = 0;
    private static final int MSG_UPDATE_DOWNLOAD_PROGRESS = 1;
    private static final int MSG_UPDATE_DOWNLOAD_PROGRESS_LOOP = 2;

    /**
     * Set by init and read by the constructor, so getInstance would fail on it if init had not run
     * first.
     */
    private static Context sContext;
    private static Handler sHandler;

    /**
     * Base URL override; it stays null, and the built-in host is used, until setServerUrl accepts
     * a value.
     */
    private static String CUSTOMER_HOST_CONTENT = null;

    private static boolean sInited = false;
    private static Lead21 sInstance;

    public static final Uri CONTENT_URI = Uri.parse(
            "content://downloads/my_downloads");

    private BookPreviewCoach mBookPreviewCoach;
    private BookPageCoach mBookOnlineCoach;
    /**
     * Keyed by the full download URL, which is also the row's COLUMN_URI value, so a changed row
     * can be mapped back to its Book. It is concurrent because the caller's thread adds entries
     * and the download thread removes them.
     */
    private Map<String, Book> mUrlBookMap;
    /**
     * Copy-on-write lets the download thread iterate listeners while another thread adds or
     * removes one, without a ConcurrentModificationException.
     */
    private Set<OnDownloadBookListener> mOnDownloadBookListeners;

    private DownloadManager mDownloadManager;
    private HandlerThread mDownloadObserverThread;
    private Handler mDownloadHandler;

    private DownloadObserver mDownloadObserver;

    private boolean mObserverEnabled = false;
    /**
     * Download ids seen by removeDownloadTask; once it is empty, the observer thread is shut down.
     */
    private HashMap<Long, String> mDownloads;

    public static Context getContext() {
        return sContext;
    }

    /**
     * Reads sContext and sHandler, so it only works after init. The observer is given the
     * main-looper handler, so onChange runs on the UI thread, and notifyForDescendants is true so
     * that per-row URIs ending in an id are delivered.
     */
    private Lead21() {
        mUrlBookMap = new ConcurrentHashMap<String, Book>();
        mOnDownloadBookListeners = new CopyOnWriteArraySet<OnDownloadBookListener>();
        mDownloads = new HashMap<Long, String>();
        mDownloadManager = new DownloadManager(sContext.getContentResolver(), sContext.getPackageName());
        mDownloadObserver = new DownloadObserver(sHandler);
        sContext.getContentResolver().registerContentObserver(Downloads.CONTENT_URI, true, mDownloadObserver);
    }

    /**
     * The main-thread check keeps sHandler and the observer callbacks on the UI looper. A second
     * call replaces the context and app key, but an existing singleton keeps the resolver and
     * observer it was built with.
     */
    public static void init(Context context) {
        if (Looper.myLooper() != Looper.getMainLooper()) {
            throw new IllegalStateException("Lead21 MUST be initialized from UI thread");
        }
        sContext = context;
        sHandler = new Handler(Looper.getMainLooper());
        sInited = true;
        initAppKey(context);
    }

    public static void setServerUrl(String serverUrl) {
        if (!TextUtils.isEmpty(serverUrl) && (serverUrl.startsWith("http://") || serverUrl.startsWith("https://"))) {
            CUSTOMER_HOST_CONTENT = serverUrl;
        }
    }

    public static void setDebug(boolean enableDebug) {
        LeadConfig.DEBUG = enableDebug;
    }


    private static final String HOST_OLD = "http://teach.books-old.example:9080";
    private static final String HOST_CONTENT = "http://teach.books.example:9081";
    private static final String API_GET_BOOK_INFO = "/api/book";
    private static final String API_DOWNLOAD_BOOK = "/api/book/download";
    private static final String API_DOWNLOAD_NOTIFY = "/api/book/download/notify";

    private static String getServerAddress() {
        return !TextUtils.isEmpty(CUSTOMER_HOST_CONTENT) ? CUSTOMER_HOST_CONTENT : HOST_CONTENT;
    }

    private static String sAppKey;

    /**
     * Reads the LEAD21_APPKEY meta-data entry from the app's manifest. If the package lookup
     * fails, sAppKey keeps its earlier value (null at first), which String.format later writes
     * into download URLs as the text "null".
     */
    private static void initAppKey(Context ctx) {
        PackageManager pm = ctx.getPackageManager();
        try {
            ApplicationInfo appInfo = pm.getApplicationInfo(ctx.getPackageName(), PackageManager.GET_META_DATA);
            sAppKey = appInfo.metaData.getString("LEAD21_APPKEY");
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
    }

    /**
     * Synchronized so that two threads cannot each build an instance and register two observers.
     */
    public synchronized static Lead21 getInstance() {
        if (!sInited) {
            throw new IllegalStateException("Lead21 need to be inited before use");
        }
        if (sInstance == null) {
            sInstance = new Lead21();
        }
        return sInstance;
    }

    public void setBookPreviewCoach(BookPreviewCoach prevCoach) {
        mBookPreviewCoach = prevCoach;
    }

    public BookPreviewCoach getBookPreviewCoach(){
        return mBookPreviewCoach;
    }

    public void setOnlineCoach(BookPageCoach coach) {
        mBookOnlineCoach = coach;
    }

    public BookPageCoach getOnlineCoach() {
        return mBookOnlineCoach;
    }


    /**
     * Posts the ids as one comma-joined string together with the app key, and calls the listener
     * exactly once, on success or on failure. An empty list sends an empty ids value.
     */
    public void requestBookInfo(List<String> bookIds, final RequestBookInfoListener listener) {
        StringBuilder join = new StringBuilder();
        boolean hasPrevious = false;
        // A comma goes before every id except the first: ["12", "40", "7"] becomes "12,40,7".
        for (int i = 0; i < bookIds.size(); i++) {
            if (hasPrevious) {
                join.append(",");
            } else {
                hasPrevious = true;
            }
            join.append(bookIds.get(i));
        }

        HashMap<String, String> params = new HashMap<String, String>();
        params.put("ids", join.toString());
        params.put("app_key", sAppKey);
        JSONObject content = new JSONObject(params);

        JsonObjectRequest objRequest = new PostRequest(getServerAddress() + API_GET_BOOK_INFO,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        List<Book> books = new ArrayList<Book>();
                        // A response without a books array yields an empty list. Entries that are
                        // not objects, or that Book.fromJson turns into null, are skipped instead
                        // of failing the whole request.
                        JSONArray array = response.optJSONArray("books");
                        if (array != null) {
                            JSONObject bookJson;
                            for (int i = 0; i < array.length(); i++) {
                                bookJson = array.optJSONObject(i);
                                if (bookJson == null) {
                                    continue;
                                }
                                Book book = Book.fromJson(bookJson);
                                if (book != null) {
                                    books.add(book);
                                }
                            }
                        }
                        if (listener != null) {
                            listener.onSuccess(books);
                        }
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        // A null error still produces a RequestError with a generic message.
                        String msg = error == null ? "request failed" : error.getMessage();
                        if (listener != null) {
                            listener.onFailed(new RequestError(msg));
                        }
                    }
                }, content);
        LeadVolley.getInstance(sContext).addToRequestQueue(objRequest);
    }

    /**
     * Sends the JSON body by POST and replaces Volley's default headers with a single header
     * carrying the package name.
     */
    private static class PostRequest extends JsonObjectRequest {

        public PostRequest(String url, Response.Listener<JSONObject> listener,
                           Response.ErrorListener errorListener, JSONObject jsonRequest) {
            super(Method.POST, url, jsonRequest, listener, errorListener);
        }

        @Override
        public Map<String, String> getHeaders() throws AuthFailureError {
            Map<String, String> headers = new HashMap<String, String>();
            headers.put("x-Requested-By", sContext.getPackageName());
            return headers;
        }
    }

    /**
     * The three %s slots are filled in order with book id, file id and app key by
     * composeDownloadUrl.
     */
    private static final String DOWNLOAD_URL_FORMAT = "/api/book/download?book_id=%s&file_id=%s&app_key=%s";

    public void startDownloadBook(Book book) {
        downloadByDM(sContext, book);
    }

    /**
     * Finds every download row whose uri equals the book's composed URL and pauses all of them; if
     * no row matches, nothing happens.
     */
    public void pauseDownloadBook(Book book) {
        String bookUrl = composeDownloadUrl(book);
        ContentResolver cr = sContext.getContentResolver();
        String selection = "uri=?";
        long[] ids = null;
        Cursor cursor = cr.query(Downloads.CONTENT_URI, new String[]{"_id"}, selection, new String[]{bookUrl}, null);
        if (cursor != null) {
            try {
                // The array is sized from getCount and then filled in cursor order.
                ids = new long[cursor.getCount()];
                int index = 0;
                while (cursor.moveToNext()) {
                    ids[index++] = cursor.getLong(0);
                }
            } finally {
                cursor.close();
            }
        }
        if (ids != null && ids.length > 0) {
            mDownloadManager.pauseDownload(ids);
        }
    }

    /**
     * Same row lookup as pauseDownloadBook, but resumes the matched rows.
     */
    public void resumeDownloadBook(Book book) {
        String url = composeDownloadUrl(book);
        ContentResolver cr = sContext.getContentResolver();
        String selection = "uri=?";
        long[] ids = null;
        Cursor cursor = cr.query(Downloads.CONTENT_URI, new String[]{"_id"}, selection, new String[]{url}, null);
        if (cursor != null) {
            try {
                ids = new long[cursor.getCount()];
                int index = 0;
                while (cursor.moveToNext()) {
                    ids[index++] = cursor.getLong(0);
                }
            } finally {
                cursor.close();
            }
        }
        if (ids != null && ids.length > 0) {
            mDownloadManager.resumeDownload(ids);
        }
    }

    /**
     * Cancels the matched rows, stops tracking the URL, deletes the zip and the unpacked folder
     * and record, then calls onDownloadRemoved on every listener, even when no row matched.
     */
    public void removeDownload(Book book) {
        String url = composeDownloadUrl(book);
        ContentResolver cr = sContext.getContentResolver();
        String selection = "uri=?";
        long[] ids = null;
        Cursor cursor = cr.query(Downloads.CONTENT_URI, new String[]{"_id"}, selection, new String[]{url}, null);
        if (cursor != null) {
            try {
                ids = new long[cursor.getCount()];
                int index = 0;
                while (cursor.moveToNext()) {
                    ids[index++] = cursor.getLong(0);
                }
            } finally {
                cursor.close();
            }
        }
        if (ids != null && ids.length > 0) {
            mDownloadManager.remove(ids);
            // Each id also goes through removeDownloadTask, which stops the observer thread once
            // no tracked ids remain.
            for (Long id:ids) {
                removeDownloadTask(id);
            }
        }
        mUrlBookMap.remove(url);

        // The zip is deleted only if its canonical path lies inside the data folder.
        File bookZip = new File(LeadUtils.getDataPath(), book.fileId + ".zip");
        if(isInsideDataPath(bookZip) && bookZip.exists()){
            bookZip.delete();
        }
        deleteLocalBooks(Arrays.asList(book));
        for (OnDownloadBookListener listener : mOnDownloadBookListeners) {
            listener.onDownloadRemoved(book);
        }
    }

    /**
     * Null and already-registered listeners are ignored.
     */
    public void addOnDownloadBookListeners(OnDownloadBookListener onDownloadBookListener) {
        if (onDownloadBookListener != null && !mOnDownloadBookListeners.contains(onDownloadBookListener)) {
            mOnDownloadBookListeners.add(onDownloadBookListener);
        }
    }

    public void removeOnDownloadBookListeners(OnDownloadBookListener onDownloadBookListener) {
        if (onDownloadBookListener != null && mOnDownloadBookListeners.contains(onDownloadBookListener)) {
            mOnDownloadBookListeners.remove(onDownloadBookListener);
        }
    }

    /**
     * Returns the enqueued row id, -1 when the book is null or the data folder is missing or
     * outside bounds, and 0 when nothing is enqueued. For fileId "abc" the target is
     * dataPath/abc.zip, and any existing copy is deleted first so the download starts fresh.
     */
    private long downloadByDM(Context ctx, Book book) {
        String bookZipName;
        String zipFolder;
        File bookZip = null;
        // Used as the notification title when the book has no title, and in the failure log for a
        // null book.
        String name = ctx.getString(R.string.download_book_name_default);
        if (book != null) {
            if (!TextUtils.isEmpty(book.fileId)) {
                bookZipName = book.fileId + ".zip";
                zipFolder = LeadUtils.getDataPath();
                if (zipFolder == null) {
                    for (OnDownloadBookListener listener : mOnDownloadBookListeners) {
                        listener.onDownloadFailed(book);
                    }
                    return -1;
                }
                bookZip = new File(zipFolder, bookZipName);
                if (!isInsideDataPath(bookZip)) {
                    for (OnDownloadBookListener listener : mOnDownloadBookListeners) {
                        listener.onDownloadFailed(book);
                    }
                    return -1;
                }
                if (bookZip.exists()) {
                    bookZip.delete();
                }
            }
            if (!TextUtils.isEmpty(book.title)) {
                name = book.title;
            }

            String downloadUrl = composeDownloadUrl(book);
            Logtag.warn(" Download book url " + downloadUrl);
            long downloadId = 0;
            // Both conditions are needed; a book with an empty fileId leaves bookZip null, so it
            // returns 0 without calling any listener.
            if (!TextUtils.isEmpty(downloadUrl) && bookZip != null) {
                DownloadManager.Request req = new DownloadManager.Request(Uri.parse(downloadUrl));
                req.setMimeType("application/zip");
                req.setTitle(ctx.getString(R.string.download_book_name, name));
                req.setVisibleInDownloadsUi(true);
                req.setShowRunningNotification(true);
                req.setDestinationUri(Uri.fromFile(bookZip));
                req.addRequestHeader("X-Requested-By", sContext.getPackageName());
                downloadId = mDownloadManager.enqueue(req);
                // Only a positive id records the URL-to-book mapping that doUpdateDownloadProgress
                // relies on, and only then is onDownloadStarted sent.
                if (downloadId > 0) {
                    mUrlBookMap.put(downloadUrl, book);
                    for (OnDownloadBookListener listener : mOnDownloadBookListeners) {
                        listener.onDownloadStarted(book);
                    }
                }
            }
            return downloadId;
        }

        for (OnDownloadBookListener listener : mOnDownloadBookListeners) {
            listener.onDownloadFailed(book);
        }

        Logtag.warn(" Download failed book is " + name);

        return -1;
    }

    /**
     * Values are inserted as given, without URL encoding: bookId 42, fileId "f9" and key K give
     * the server address plus "/api/book/download?book_id=42&file_id=f9&app_key=K".
     */
    private static String composeDownloadUrl(Book book) {
        String fmt = getServerAddress() + DOWNLOAD_URL_FORMAT;
        return String.format(fmt,
                String.valueOf(book.bookId),
                book.fileId,
                sAppKey);
    }

    /**
     * Matches on bookId against the books in mUrlBookMap, so it is true from enqueue until the
     * success, failure or removal path drops the URL. A paused download still counts.
     */
    public boolean isBookDownloading(Book book) {
        if (book != null) {
            for (Book b : mUrlBookMap.values()) {
                if (b.bookId == book.bookId) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * A book counts as downloaded only when its unpacked folder dataPath/fileId exists as a
     * directory; a zip by itself does not count.
     */
    public boolean isBookDownloaded(Book book) {
        return isBookInFolder(book);
    }

    /**
     * Passes the id, file id, title and fileTag straight to the reader activity.
     */
    public void readBook(Activity act, Book book, int fileTag) {
        BookReaderActivity.openBook(act, book.bookId, book.fileId, book.title, fileTag);
    }


    /**
     * Lists stored books sorted by grade, then title, and returns only those whose folder is on
     * disk. Records without a folder are collected, then deleted once the cursor is closed, so
     * later calls no longer return them.
     */
    public List<Book> getLocalBooks() {
        List<Book> localBooks = new ArrayList<Book>();
        ContentResolver cr = sContext.getContentResolver();
        Set<Book> invalidBooks = new HashSet<Book>();
        String sortOrder = "grade, title";
        Cursor cursor = cr.query(Lead21ORM.BookData.CONTENT_URI,
                Lead21ORM.BookData.BOOK_PROJECTION, null, null,
                sortOrder);
        if (cursor != null) {
            try {
                while (cursor.moveToNext()) {
                    Book book = Lead21ORM.BookData.recoverBookByCursor(cursor);
                    if (book != null) {
                        if (!isBookInFolder(book)) {
                            invalidBooks.add(book);
                            continue;
                        }
                        localBooks.add(book);
                    }
                }
            } finally {
                cursor.close();
            }
        }

        if (invalidBooks.size() > 0) {
            for (Book b : invalidBooks) {
                Lead21ORM.BookData.delete(sContext, b);
            }
        }

        Log.d(TAG, "getLocalBooks: "+localBooks.size());

        return localBooks;
    }

    /**
     * Removes the database record, then recursively deletes dataPath/fileId if it exists inside
     * the data folder. A null or empty list is a no-op.
     */
    public void deleteLocalBooks(List<Book> books) {
        if (books != null && books.size() > 0) {
            File bookPath;
            for (Book book : books) {
                Lead21ORM.BookData.delete(sContext, book);
                bookPath = new File(LeadUtils.getDataPath(), book.fileId);
                if (bookPath != null && isInsideDataPath(bookPath) && bookPath.exists()) {
                    LeadUtils.deleteFolder(bookPath);
                }
            }
        }
    }

    private boolean isBookInFolder(Book book) {
        File bookFolder = new File(LeadUtils.getDataPath(),
                book.fileId);

        return (bookFolder != null && isInsideDataPath(bookFolder) && bookFolder.exists() && bookFolder.isDirectory());
    }

    /**
     * Canonical paths resolve ".." and symlinks before comparing. The trailing separator stops a
     * sibling like base "/d/books" accepting "/d/books2/x". The base folder itself is rejected,
     * and any IOException also returns false.
     */
    private static boolean isInsideDataPath(File file) {
        String dataPath = LeadUtils.getDataPath();
        try {
            String base = new File(dataPath == null ? "" : dataPath).getCanonicalPath();
            String target = file.getCanonicalPath();
            String prefix = base.endsWith(File.separator) ? base : base + File.separator;
            return target.startsWith(prefix);
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * Progress, finish, pause and unpack-failure callbacks arrive on the download thread. Start,
     * removal and early failures arrive on the thread that called the public method.
     */
    public static interface OnDownloadBookListener {
        public void onProgress(Book book, int percentage, String extra);

        public void onDownloadStarted(Book book);

        public void onDownloadPaused(Book book);

        public void onDownloadRemoved(Book book);

        public void onDownloadFinished(Book book);

        public void onDownloadFailed(Book book);
    }

    /**
     * Runs on the main looper and hands each changed row URI to the background thread, so cursor
     * queries and unzipping stay off the UI thread; a null uri is dropped.
     */
    private class DownloadObserver extends ContentObserver {

        public DownloadObserver(Handler handler) {
            super(handler);
        }

        @Override
        public void onChange(boolean selfChange, Uri uri) {
            Log.d(TAG, "onChange: "+uri);
            // Called on every change because removeDownloadTask may have stopped the thread; this
            // recreates it on demand.
            Handler handler = startDownloadObserverThread();
            if (uri != null) {
                Message msg = new Message();
                msg.what = MSG_UPDATE_DOWNLOAD_PROGRESS;
                msg.obj = uri;
                handler.sendMessage(msg);

                if (!mObserverEnabled) {
                    mObserverEnabled = true;
                }
            }
        }
    }

    /**
     * Synchronized with removeDownloadTask so that creating and tearing down the thread cannot
     * interleave. Returns the current handler, or null if creating the thread threw.
     */
    private synchronized Handler startDownloadObserverThread() {
        if (mDownloadObserverThread == null) {
            try {
                mDownloadObserverThread = new HandlerThread("download");
                mDownloadObserverThread.start();
                mDownloadHandler = new Handler(mDownloadObserverThread.getLooper()) {
                    @Override
                    public void handleMessage(Message msg) {
                        switch (msg.what) {
                            case MSG_CHECK_DOWNLOAD_TASK:
                                break;
                            case MSG_UPDATE_DOWNLOAD_PROGRESS:
                                final Uri uri = (Uri) msg.obj;
                                updateDownloadProgress(uri);
                                break;
                            case MSG_UPDATE_DOWNLOAD_PROGRESS_LOOP:
                                final long id = (Long) msg.obj;
                                updateDownloadProgressLoop(id);
                                break;
                        }
                    }
                };

            } catch (Exception e) {
                Logtag.error("lead error:" + e);
                e.printStackTrace();
            }
        }
        return mDownloadHandler;
    }

    /**
     * ContentUris.parseId reads the last path segment; if it is not a number, the exception is
     * swallowed and the id stays 0.
     */
    private void updateDownloadProgress(Uri uri) {
        Logtag.debug("Downloading updated: " + uri);
        if (uri != null) {
            long id = 0;
            try {
                id = ContentUris.parseId(uri);
            } catch (Exception ignore) {}
            doUpdateDownloadProgress(id);
        }
    }


    /**
     * Reports the state of the given download to the listeners.
     * Returns true while the download is still in progress.
     */
    private boolean doUpdateDownloadProgress(long id) {
        DownloadManager.Query downloadQuery = new DownloadManager.Query();
        downloadQuery.setFilterById(id);

        boolean ret = false;
        Cursor cursor = mDownloadManager.query(downloadQuery);
        if (cursor != null) {
            try {
                if (cursor.moveToFirst()) {
                    // The status decides which branch below reports to listeners; the URI column
                    // is the same string stored as the mUrlBookMap key.
                    int status = cursor.getInt(cursor.getColumnIndexOrThrow(DownloadManager.COLUMN_STATUS));
                    String uri = cursor.getString(cursor.getColumnIndexOrThrow(DownloadManager.COLUMN_URI));

                    long currentBytes = cursor.getLong(cursor.getColumnIndexOrThrow("bytes_so_far"));
                    long totalBytes = cursor.getLong(cursor.getColumnIndexOrThrow(DownloadManager.COLUMN_TOTAL_SIZE_BYTES));
                    // Rows not started through downloadByDM, or already handled, have no entry
                    // here and are ignored.
                    Book downloadingBook = mUrlBookMap.get(uri);
                    if (downloadingBook == null) {
                        return false;
                    }
                    // Same dataPath/fileId.zip path that downloadByDM set as the destination.
                    File file = new File(LeadUtils.getDataPath(),
                            downloadingBook.fileId + ".zip");
                    // the download itself counts for 95%, unzipping completes it
                    if (status == DownloadManager.STATUS_SUCCESSFUL) {
                        for (OnDownloadBookListener listener : mOnDownloadBookListeners) {
                            listener.onProgress(downloadingBook, (int) (currentBytes * 95 / totalBytes), "");
                        }

                        try {
                            String dataPath = LeadUtils.getDataPath();
                            // Creates the data folder if it is missing. The .nomedia marker keeps
                            // Android's media scanner from indexing the extracted files.
                            FileUtils.forceMkdir(new File(dataPath));
                            File nomedia = new File(dataPath, ".nomedia");
                            if (!nomedia.exists()) {
                                nomedia.createNewFile();
                            }
                            // isBookInFolder later looks for dataPath/fileId, so the book counts
                            // as downloaded only if the archive unpacks into that folder.
                            LeadUtils.unZipToFolder(file.getAbsolutePath(), dataPath);
                            // Dropped before the listeners run, so isBookDownloading already
                            // returns false inside onDownloadFinished.
                            mUrlBookMap.remove(uri);
                            for (OnDownloadBookListener listener : mOnDownloadBookListeners) {
                                listener.onProgress(downloadingBook, 100, "");
                                listener.onDownloadFinished(downloadingBook);
                            }
                            reportDownloadStatus(downloadingBook, true);
                            file.delete();
                            // Saving the record is what makes getLocalBooks list the book.
                            Lead21ORM.BookData.save(sContext, downloadingBook);
                            if (mUrlBookMap.containsKey(uri)) {
                                mUrlBookMap.remove(uri);
                            }
                        } catch (IOException e) {
                            e.printStackTrace();
                            // a half unpacked book must not pass for a downloaded one
                            deleteLocalBooks(Arrays.asList(downloadingBook));
                            mUrlBookMap.remove(uri);
                            for (OnDownloadBookListener listener : mOnDownloadBookListeners) {
                                listener.onDownloadFailed(downloadingBook);
                            }
                            reportDownloadStatus(downloadingBook, false);
                        }
                        // Returning false here and in the other terminal branches ends any polling
                        // loop for this id.
                        return false;
                    } else if (status == DownloadManager.STATUS_FAILED) {
                        if (file.exists()) {
                            file.delete();
                        }

                        // The partial zip is gone, so the row is removed too; it may also stop the
                        // observer thread.
                        removeDownloadTask(id);

                        for (OnDownloadBookListener listener : mOnDownloadBookListeners) {
                            listener.onDownloadFailed(downloadingBook);
                        }
                        reportDownloadStatus(downloadingBook, false);

                        if (mUrlBookMap.containsKey(uri)) {
                            mUrlBookMap.remove(uri);
                        }
                        return false;
                    } else if (status == DownloadManager.STATUS_PAUSED) {
                        // the partial file, the task and the book stay for resumeDownloadBook
                        for (OnDownloadBookListener listener : mOnDownloadBookListeners) {
                            listener.onDownloadPaused(downloadingBook);
                        }
                        return false;
                    } else {
                        // Pending or running: true keeps the polling loop going. At 3,000,000 of
                        // 4,000,000 bytes, 3,000,000 * 95 / 4,000,000 gives 71.
                        ret = true;
                        for (OnDownloadBookListener listener : mOnDownloadBookListeners) {
                            listener.onProgress(downloadingBook, (int) (currentBytes * 95 / totalBytes), "");
                        }
                    }
                }
            } finally {
                cursor.close();
            }
            return ret;
        }
        return ret;
    }

    /**
     * Ids of zero or below are ignored. Quitting the looper and nulling both fields makes the next
     * onChange start a fresh thread.
     */
    private synchronized void removeDownloadTask(long id) {
        if (id > 0) {
            mDownloadManager.remove(id);
            mDownloads.remove(id);
            if (mDownloads.isEmpty() && mDownloadObserverThread != null) {
                mDownloadObserverThread.getLooper().quit();
                mDownloadObserverThread = null;
                mDownloadHandler = null;
            }
        }
    }

    /**
     * Polls the row every 500 ms for as long as doUpdateDownloadProgress reports it still in
     * progress.
     */
    private void updateDownloadProgressLoop(long id) {
        if (id > 0) {
            boolean continuous = doUpdateDownloadProgress(id);
            if (continuous) {
                Message msg = new Message();
                msg.what = MSG_UPDATE_DOWNLOAD_PROGRESS_LOOP;
                msg.obj = id;
                mDownloadHandler.sendMessageDelayed(msg, 500);
            }
        }
    }

    /**
     * Sends the outcome once, as status "1" or "0" with the file id and app key. The response or
     * error is only logged and nothing is retried.
     */
    private void reportDownloadStatus(Book book, boolean success) {
        HashMap<String, String> params = new HashMap<String, String>();
        params.put("status", success ? "1" : "0");
        params.put("file_id", book.fileId);
        params.put("app_key", sAppKey);
        JSONObject content = new JSONObject(params);

        JsonObjectRequest objRequest = new PostRequest(getServerAddress() + API_DOWNLOAD_NOTIFY,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        Logtag.warn(" reportDownloadStatus success " + response);
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        String msg = error == null ? "request failed" : error.getMessage();
                        Logtag.warn(" reportDownloadStatus failed " + msg);
                    }
                }, content);
        LeadVolley.getInstance(sContext).addToRequestQueue(objRequest);
    }


    /**
     * Each requestBookInfo call ends in exactly one of these callbacks.
     */
    public static interface RequestBookInfoListener {
        public void onFailed(RequestError error);

        public void onSuccess(List<Book> books);
    }

    public static class RequestError extends Exception {
        public RequestError(String msg) {
            super(msg);
        }
    }
}
