/*
 * Stores and loads bookshelf rows through a ContentResolver, converting between BookShelfModel and
 * ContentValues with setValues and parseToModel. One shared instance holds the resolver, and each
 * getInstance call with a non-null context sets it. The single-record and query methods skip their
 * work when no resolver is set. A single shelf is written by first looking up its booksetId and
 * then inserting or updating it. A list of shelves is sorted against all stored rows, and the
 * inserts and updates go to the provider in one applyBatch call.
 */
package com.mivetor.kwb.dbadapter;

import android.content.ContentProviderOperation;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.OperationApplicationException;
import android.database.Cursor;
import android.net.Uri;
import android.os.RemoteException;

import com.mivetor.kwb.database.DBTableBookShelf;
import com.mivetor.kwb.datamodel.BookShelfModel;
import com.mivetor.kwb.util.CommonUtils;
import com.mivetor.kwb.util.KLog;

import java.util.ArrayList;
import java.util.List;

public class BookShelfDbAdapter
{
    private final static String TAG = "BookShelfAdapter";
    /**
     * The one instance shared by all callers, created lazily inside the synchronized getInstance.
     */
    private static BookShelfDbAdapter sInstance = null;
    /**
     * Null until getInstance receives a non-null context; every such call replaces it with the
     * application context's resolver rather than one tied to the caller's context.
     */
    private ContentResolver mContentResolver = null;
    /**
     * Base URI for table-wide queries, inserts and the batch; single-row lookups and batch updates
     * append "booksetid/<id>" to it.
     */
    private Uri mShelvesUri = DBTableBookShelf.URI_BOOK_SHELF;

    /**
     * Synchronized, so two first calls cannot create two instances; a null context leaves any
     * earlier resolver in place and only logs.
     */
    public static synchronized BookShelfDbAdapter getInstance(Context context)
    {
        if (null == sInstance)
        {
            sInstance = new BookShelfDbAdapter();
        }
        if (context != null)
        {
            sInstance.mContentResolver = context.getApplicationContext().getContentResolver();
        }
        else
        {
            KLog.e(TAG, "book db adapter context is null.");
        }
        return sInstance;
    }

    private BookShelfDbAdapter()
    {
    }

    /**
     * Existence is decided by a provider query on the same booksetId; with no resolver that lookup
     * returns null and the insert branch then does nothing.
     */
    public void insertOrUpdateBook(BookShelfModel bookModel)
    {
        BookShelfModel oldBookModel = null;
        oldBookModel = getBookSetByBookSetId(bookModel.mBooksetId);
        if (null != oldBookModel)
        {
            updateBookshelf(bookModel);
        }
        else
        {
            insertBookshelf(bookModel);
        }
    }

    /**
     * A null model throws even when no resolver is set; with a model but no resolver the insert is
     * skipped silently.
     */
    private void insertBookshelf(BookShelfModel bookModel)
    {
        if (bookModel == null)
        {
            throw new IllegalArgumentException("Method insertBook: BookModel is null");
        }
        else if (mContentResolver != null)
        {
            ContentValues values = setValues(bookModel);
            mContentResolver.insert(mShelvesUri, values);
        }
    }

    /**
     * Matches rows by the booksetId column against the base URI, not the per-id URI the batch
     * uses; for mBooksetId 42 the argument is {"42"}. Returns the provider's count of changed
     * rows, or 0 when the model or resolver is null.
     */
    private int updateBookshelf(BookShelfModel bookModel)
    {
        int result = 0;
        if (null != bookModel)
        {
            String selectionClause = "booksetId =? ";
            String[] selectionArgs = new String[]
            { bookModel.mBooksetId + "" };
            if (mContentResolver != null)
            {
                result = mContentResolver.update(mShelvesUri, setValues(bookModel), selectionClause,
                        selectionArgs);
            }
        }
        return result;
    }

    /**
     * For id 7 the query URI is the base plus "booksetid/7"; only the first row is parsed. Returns
     * null with no resolver, no matching row, or a query that throws (which is logged).
     */
    public BookShelfModel getBookSetByBookSetId(int bookSetId)
    {
        BookShelfModel bookModel = null;
        Cursor c = null;
        if (mContentResolver != null)
        {
            try
            {
                Uri uri = Uri.withAppendedPath(DBTableBookShelf.URI_BOOK_SHELF,
                        "booksetid/" + bookSetId);
                c = mContentResolver.query(uri, null, null, null, null);
                if (c != null && c.moveToFirst())
                {
                    bookModel = parseToModel(c);
                }
            }
            catch (Exception e)
            {
                KLog.e(TAG, "executing method getBookByBookId", e);
            }
            finally
            {
                CommonUtils.closeCursor(c);
            }
        }
        return bookModel;
    }

    /**
     * Inserts new bookshelves and updates existing ones in a single batch.
     * 
     * @param shelves
     */
    public void insertOrUpdateBookShelfs(List<BookShelfModel> shelves)
    {
        // Get whole exist data from database.
        if (null != shelves && !shelves.isEmpty())
        {
            // All stored rows are loaded once and every incoming shelf is compared against them in
            // memory.
            List<BookShelfModel> storedShelves = getAllBookShelfs();
            List<BookShelfModel> existingShelves = new ArrayList<BookShelfModel>();
            List<BookShelfModel> newShelves = new ArrayList<BookShelfModel>();
            boolean exist = false;
            for (BookShelfModel shelf : shelves)
            {
                exist = false;
                // The inner loop does not stop at a match, so a booksetId stored in two rows puts
                // the incoming shelf into existingShelves twice. Two incoming shelves that share a
                // new id both become inserts.
                for (BookShelfModel storedShelf : storedShelves)
                {
                    if (storedShelf.mBooksetId == shelf.mBooksetId)
                    {
                        existingShelves.add(shelf);
                        exist = true;
                    }
                }
                if (!exist)
                {
                    newShelves.add(shelf);
                }
            }

            // Bulk insert or update bookshelves into database.
            ArrayList<ContentProviderOperation> operations = new ArrayList<ContentProviderOperation>();
            ContentProviderOperation op = null;
            // Inserts are queued before updates, and applyBatch runs operations in list order.
            for (BookShelfModel shelf : newShelves)
            {
                op = ContentProviderOperation.newInsert(mShelvesUri).withValues(setValues(shelf))
                        .build();
                operations.add(op);
            }

            for (BookShelfModel shelf : existingShelves)
            {
                // Each update targets the per-id URI with no selection, e.g. id 12 gives the base
                // plus "booksetid/12".
                Uri shelfUri = Uri.withAppendedPath(mShelvesUri, "booksetid/" + shelf.mBooksetId);
                op = ContentProviderOperation.newUpdate(shelfUri).withValues(setValues(shelf))
                        .build();
                operations.add(op);
            }

            // Batch failures are only logged; the caller gets no result or exception.
            try
            {
                // The batch is routed to the provider registered under this authority, so it has
                // to be the provider that serves mShelvesUri.
                mContentResolver.applyBatch("com.mivetor.kwb.userdata", operations);
            }
            catch (RemoteException e)
            {
                KLog.w(TAG, "Refresh friend's information failed: " + e);
            }
            catch (OperationApplicationException e)
            {
                KLog.w(TAG, "Refresh friend's information failed: " + e);
            }
        }
        else
        {
            KLog.w(TAG, "No friend's information need to be update.");
        }
    }
    /**
     * Both flags are stored as 1 or 0 by setValues, so a row matches only if both were true. No
     * sort order is given, so which matching row comes first is up to the provider.
     */
    public BookShelfModel getSubscribedBookShelf()
    {
        BookShelfModel bookModel = null;
        Cursor c = null;
        if (mContentResolver != null)
        {
            try
            {
            	String selectionClause = "sub_status =? AND subscribed =?";
            	String[] selectionArgs = new String[]{String.valueOf(1), String.valueOf(1)};
            	c = mContentResolver.query(mShelvesUri, null, selectionClause, selectionArgs, null);
                if (c != null && c.moveToFirst())
                {
                    bookModel = parseToModel(c);
                }
            }
            catch (Exception e)
            {
                KLog.e(TAG, "executing method getBookByBookId", e);
            }
            finally
            {
                CommonUtils.closeCursor(c);
            }
        }
        return bookModel;
    }

    /**
     * Retrieves all bookshelves from the database.
     * 
     * @return the bookshelves, or null if there is no content resolver
     */
    public List<BookShelfModel> getAllBookShelfs()
    {
        // Returns null only when no resolver is set. An empty query result or a thrown query gives
        // an empty list, and an exception during iteration leaves whatever rows were already
        // added.
        List<BookShelfModel> shelves = new ArrayList<BookShelfModel>();
        if (mContentResolver == null)
        {
            return null;
        }
        else
        {
            Cursor c = null;
            try
            {
                c = mContentResolver.query(mShelvesUri, null, null, null, null);
                if (c != null && c.moveToFirst())
                {
                    // Walks from the first row until past the last, parsing each row in turn.
                    while (!c.isAfterLast())
                    {
                        shelves.add(parseToModel(c));
                        c.moveToNext();
                    }
                }
            }
            catch (Exception e)
            {
                KLog.e(TAG, "An error occured while executing queryProfileList", e);
            }
            finally
            {
                CommonUtils.closeCursor(c);
            }
        }
        return shelves;
    }

  
    /**
     * Keys must match the column names parseToModel reads. Booleans become 1 or 0, and booksetId
     * is included, so an update rewrites the key with the same value.
     */
    private ContentValues setValues(BookShelfModel bookModel)
    {
        if (bookModel == null)
        {
            KLog.w(TAG, "Method setValues: BookModel is null");
            return null;
        }
        else
        {
            ContentValues values = new ContentValues();
            values.put("booksetId", bookModel.mBooksetId);
            values.put("total", bookModel.mTotal);
            values.put("books", bookModel.mBooks);
            values.put("description", bookModel.mDescription);
            values.put("sub_status", bookModel.mSubStatus? 1:0);
            values.put("name", bookModel.mName);
            values.put("free_books", bookModel.mFreeBooks);
            values.put("assigned_books", bookModel.mAssignedBooks);
            values.put("subscribed", bookModel.mSubscribed?  1:0);
            
            return values;
        }
    }

    /**
     * Reads the row at the cursor's current position without moving the cursor. Columns are found
     * by name, and callers query with a null projection so that every column is present.
     */
    private BookShelfModel parseToModel(Cursor c)
    {
        if (c == null)
        {
            KLog.w(TAG, "Method parseToModel: Cursor is null");
            return null;
        }
        else
        {
            BookShelfModel bookModel = new BookShelfModel();
            bookModel.mBooksetId = c.getInt(c
                    .getColumnIndex("booksetId"));
            bookModel.mTotal = c.getInt(c
                    .getColumnIndex("total"));
            bookModel.mBooks = c.getString(c
                    .getColumnIndex("books"));
            bookModel.mDescription = c.getString(c
                    .getColumnIndex("description"));
            // Any stored value other than 1 reads back as false.
            bookModel.mSubStatus = (c.getInt(c
                    .getColumnIndex("sub_status")) == 1);    
            bookModel.mName = c.getString(c
                    .getColumnIndex("name"));
            bookModel.mFreeBooks = c.getString(c
                    .getColumnIndex("free_books"));
            bookModel.mAssignedBooks = c.getString(c
                    .getColumnIndex("assigned_books"));
            bookModel.mSubscribed = (c.getInt(c
                    .getColumnIndex("subscribed")) == 1);
            return bookModel;
        }
    }
}
