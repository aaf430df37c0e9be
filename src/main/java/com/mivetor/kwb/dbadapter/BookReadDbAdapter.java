/*
 * Keeps reading records, keyed by book id, in step with BookReadModel objects through a
 * ContentResolver over DBTableBookRead.URI_BOOK_READ. getInstance hands out one shared adapter and
 * replaces its resolver on each call that passes a non-null context, so a context must have been
 * passed before reads or writes do anything. Writes build rows with setValues, and reads turn rows
 * back into models with parseToModel; the two must use the same column names. A single record is
 * upserted by looking up its book id first. A list is split into inserts and updates against all
 * stored rows and sent as one batch to the provider authority com.mivetor.kwb.userdata.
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

import com.mivetor.kwb.database.DBTableBookRead;
import com.mivetor.kwb.datamodel.BookReadModel;
import com.mivetor.kwb.util.CommonUtils;
import com.mivetor.kwb.util.KLog;

import java.util.ArrayList;
import java.util.List;

/**
 * the BookReadDbAdapter use to operate book read information table.
 */
public class BookReadDbAdapter {

    /**
     * Base table URI, fixed in the constructor. It is used for inserts, for updates with a where
     * clause and for the full-table query.
     */
    private Uri mBooksUri;

    private static final String TAG = "BookReadDbAdapter";

    private static BookReadDbAdapter sInstance = null;

    /**
     * Set only in getInstance. The query, insert and single-update methods skip their work when it
     * is null and return null or 0.
     */
    private ContentResolver mContentResolver;

    private BookReadDbAdapter() {
        mBooksUri = DBTableBookRead.URI_BOOK_READ;
    }

    /**
     * get the BookReadDbAdapter singleton instance. The content resolver is
     * taken from the application context of the given context.
     * 
     * @param context context used to get the content resolver.
     * @return BookReadDbAdapter This method never will be null.
     */
    public static synchronized BookReadDbAdapter getInstance(final Context context) {
        // The method is static and synchronized, so it runs under the class lock and concurrent
        // first calls share one instance.
        if (sInstance == null) {
            sInstance = new BookReadDbAdapter();
        }
        if (context != null) {
            // The resolver comes from the application context, so the stored reference does not
            // depend on the lifetime of the context passed in.
            sInstance.mContentResolver = context.getApplicationContext()
                    .getContentResolver();
        } else {
            // A null context leaves any earlier resolver in place. On the very first call the
            // resolver stays null, so later reads return null.
            KLog.e(TAG, "book db adapter context is null.");
        }
        return sInstance;
    }

    /**
     * insert or update a book information.if content is exist, then update it
     * else insert it.
     * 
     * @param bookModel book information.
     */
    public void insertOrUpdateBook(BookReadModel bookModel) {

        // Whether the record exists is decided by a lookup on the bookid/ path. If that lookup
        // throws or the resolver is null, it returns null and the insert branch runs.
        BookReadModel book = getBookReadByBookId(bookModel.mBookId);
        if (book != null) {
            // Updates match on the bookId column through a where clause, not through the bookid/
            // path used for the lookup.
            updateBook(bookModel);
        } else {
            insertBook(bookModel);
        }
    }

    /**
     * get book's information from database use book id.
     * 
     * @param bookId book id.
     * @return book's information. it will be null if there is not data in
     *         database.
     */
    public BookReadModel getBookReadByBookId(final long bookId) {
        BookReadModel bookModel = null;
        Cursor cursor = null;
        if (mContentResolver != null) {
            try {
                // withAppendedPath treats the text as already encoded, so the slash yields two
                // path segments; book id 42 gives .../bookid/42.
                Uri url = Uri.withAppendedPath(DBTableBookRead.URI_BOOK_READ,
                        "bookid/" + bookId);
                cursor = mContentResolver.query(url, null, null, null, null);
                // Only the first row is parsed, and later rows with the same id are ignored. An
                // exception is logged and yields null, the same result as no row.
                if (cursor != null && cursor.moveToFirst()) {
                    bookModel = parseToModel(cursor);
                }
            } catch (Exception e) {
                KLog.e(TAG, "executing method getBookByBookId", e);
            } finally {
                // Runs on every path, so the cursor is released even when the query or parsing
                // throws.
                CommonUtils.closeCursor(cursor);
            }
        }
        return bookModel;
    }

    /**
     * get book's information from database use file id.
     * 
     * @param fileId file id.
     * @return book's information. it will be null if there is not data in
     *         database.
     */
    public BookReadModel getBookReadByFileId(final String fileId) {
        BookReadModel bookModel = null;
        Cursor cursor = null;
        if (mContentResolver != null) {
            try {
                // fileId is concatenated unescaped. A null fileId becomes the text "null", and a
                // '/' inside fileId splits it into extra path segments.
                Uri url = Uri.withAppendedPath(DBTableBookRead.URI_BOOK_READ,
                        "fileid/" + fileId);
                cursor = mContentResolver.query(url, null, null, null, null);
                if (cursor != null && cursor.moveToFirst()) {
                    bookModel = parseToModel(cursor);
                }
            } catch (Exception e) {
                KLog.e(TAG, "executing method getBookByBookId", e);
            } finally {
                CommonUtils.closeCursor(cursor);
            }
        }
        return bookModel;
    }

    /**
     * insert the book information into database.
     * 
     * @param bookModel data use to insert.
     */
    private void insertBook(BookReadModel bookModel) {
        // A null model throws here, while updateBook ignores a null model and returns 0.
        if (bookModel == null) {
            throw new IllegalArgumentException("Method insertBook: BookModel is null");
        }
        if (mContentResolver != null) {
            // The returned row URI is discarded. setValues supplies every mapped column, including
            // bookId.
            mContentResolver.insert(mBooksUri, setValues(bookModel));
        }
    }

    /**
     * update the book's information into database.
     * 
     * @param bookModel data use to update.
     */
    private int updateBook(final BookReadModel bookModel) {
        // Holds the affected row count, which stays 0 when the model or the resolver is null; a
        // value of 0 otherwise means no row had that bookId.
        int updateRow = 0;
        if (bookModel != null) {
            String whereString = "bookId =? ";
            // The id goes in as a selection argument bound to the ?, not concatenated into the
            // clause.
            String[] selectionArgs = new String[] {String
                    .valueOf(bookModel.mBookId)};
            if (mContentResolver != null) {
                updateRow = mContentResolver.update(mBooksUri,
                        setValues(bookModel), whereString, selectionArgs);
            }
        }
        return updateRow;
    }

    /**
     * get multiple book information to insert or update into database.
     * 
     * @param books book list information use to insert or update.
     */
    public void insertOrUpdateBookReadList(List<BookReadModel> books) {

        // Null or empty input returns before any query, so no empty batch is ever applied.
        if (books == null || books.isEmpty()) {
            KLog.w(TAG, "No books information need to be update.");
            return;
        }

        // One full-table read stands in for a lookup per book; matching is then done in memory by
        // mBookId.
        List<BookReadModel> storedBooks = getAllBookRead();
        List<BookReadModel> booksToUpdate = new ArrayList<BookReadModel>();
        List<BookReadModel> booksToInsert = new ArrayList<BookReadModel>();
        // Diff insert and update models.
        for (BookReadModel bookModel : books) {
            boolean contained = false;
            // The inner loop has no break. A model whose bookId matches two stored rows is queued
            // for update twice, and two copies of an unseen id in the input both become inserts.
            for (BookReadModel item : storedBooks) {
                if (item.mBookId == bookModel.mBookId) {
                    booksToUpdate.add(bookModel);
                    contained = true;
                }
            }
            if (!contained) {
                booksToInsert.add(bookModel);
            }
        }

        ArrayList<ContentProviderOperation> operations = new ArrayList<ContentProviderOperation>();

        // All inserts are added before any update, and applyBatch runs operations in list order.
        Uri insertUri = DBTableBookRead.URI_BOOK_READ;
        for (final BookReadModel book : booksToInsert) {
            ContentProviderOperation operation = ContentProviderOperation.newInsert(insertUri)
                    .withValues(setValues(book)).build();
            operations.add(operation);
        }

        for (final BookReadModel book : booksToUpdate) {
            // Each update targets bookid/<id> with no selection attached, so the row is chosen by
            // the path alone.
            ContentProviderOperation operation = ContentProviderOperation
                    .newUpdate(
                            Uri.withAppendedPath(DBTableBookRead.URI_BOOK_READ,
                                    "bookid/" + book.mBookId))
                            .withValues(setValues(book)).build();
            operations.add(operation);
        }

        try {
            // Sends the whole list to the provider registered under this authority.
            // RemoteException and OperationApplicationException are only logged, so the caller
            // gets no signal of failure.
            mContentResolver.applyBatch("com.mivetor.kwb.userdata", operations);
        } catch (final RemoteException e) {
            KLog.w(TAG, "Refresh friend's information failed: " + e);
        } catch (final OperationApplicationException e) {
            KLog.w(TAG, "Refresh friend's information failed: " + e);
        }
    }

    /**
     * get all book from book's database.
     * 
     * @return all book list information.
     */
    public List<BookReadModel> getAllBookRead() {
        List<BookReadModel> bookModels;
        // A null resolver yields null, while an empty table yields an empty list; callers must
        // tell the two apart.
        if (mContentResolver == null) {
            bookModels = null;
        } else {
            bookModels = new ArrayList<BookReadModel>();
            Cursor cursor = null;
            try {
                cursor = mContentResolver.query(mBooksUri, null,
                        null, null, null);
                // moveToFirst returns false when there are no rows, which leaves the list empty.
                if (cursor != null && cursor.moveToFirst()) {
                    while (!cursor.isAfterLast()) {
                        BookReadModel model = parseToModel(cursor);
                        bookModels.add(model);
                        cursor.moveToNext();
                    }
                }
            } catch (Exception e) {
                // After an exception, the rows parsed before it are kept and returned.
                KLog.e(TAG,
                        "An error occured while executing queryProfileList",
                        e);
            } finally {
                CommonUtils.closeCursor(cursor);
            }
        }
        return bookModels;
    }

    /**
     * get ContentValues object use to insert or update.
     * 
     * @param bookModel object use to get value.
     * @return content value.
     */
    private ContentValues setValues(final BookReadModel bookModel) {
        ContentValues bookValues = null;
        // A null model logs a warning and returns null instead of a ContentValues.
        if (bookModel == null) {
            KLog.w(TAG, "Method setValues: BookModel is null");
        } else {
            bookValues = new ContentValues();
            bookValues.put("bookId", bookModel.mBookId);
            bookValues.put("fileId", bookModel.mFileId);
            bookValues.put("booksetId",
                    bookModel.mBookSetId);
            bookValues.put("bookTitle",
                    bookModel.mBookTitle);
            bookValues.put("bookTitleCN",
                    bookModel.mBookTitleCn);
            bookValues.put("grade", bookModel.mGrade);
            // Some column names differ from the field names, such as modified_time for mModifyTime
            // and lowercase startpage and endpage. parseToModel reads back exactly these keys.
            bookValues.put("modified_time", bookModel.mModifyTime);
            bookValues.put("fromTime", bookModel.mFromTime);
            bookValues.put("endTime", bookModel.mEndTime);
            bookValues.put("progress", bookModel.mProgress);
            bookValues.put("startpage", bookModel.mStartPage);
            bookValues.put("endpage", bookModel.mEndPage);
            bookValues.put("totalPage", bookModel.mTotalPage);
        }

        return bookValues;
    }

    /**
     * transfer data from cursor to BookReadModel.
     * 
     * @param cursor data use to parse.
     * @return book's information.
     */
    private BookReadModel parseToModel(final Cursor cursor) {
        BookReadModel bookModel;

        // Parses whatever row the cursor currently points at. Callers position it first with
        // moveToFirst or moveToNext.
        if (cursor == null) {
            KLog.w(TAG, "Method parseToModel: Cursor is null");
            bookModel = null;
        } else {
            bookModel = new BookReadModel();
            bookModel.mBookId = cursor.getLong(cursor
                    .getColumnIndex("bookId"));
            bookModel.mFileId = cursor.getString(cursor
                    .getColumnIndex("fileId"));
            bookModel.mBookSetId = cursor.getInt(cursor
                    .getColumnIndex("booksetId"));
            bookModel.mBookTitle = cursor.getString(cursor
                    .getColumnIndex("bookTitle"));
            bookModel.mBookTitleCn = cursor.getString(cursor
                    .getColumnIndex("bookTitleCN"));
            bookModel.mGrade = cursor.getInt(cursor
                    .getColumnIndex("grade"));
            // The three time values are stored and read back as text, while progress and the page
            // numbers are read as int.
            bookModel.mModifyTime = cursor.getString(cursor
                    .getColumnIndex("modified_time"));
            bookModel.mFromTime = cursor.getString(cursor
                    .getColumnIndex("fromTime"));
            bookModel.mEndTime = cursor.getString(cursor
                    .getColumnIndex("endTime"));
            bookModel.mProgress = cursor.getInt(cursor
                    .getColumnIndex("progress"));
            bookModel.mStartPage = cursor.getInt(cursor
                    .getColumnIndex("startpage"));
            bookModel.mEndPage = cursor.getInt(cursor
                    .getColumnIndex("endpage"));
            bookModel.mTotalPage = cursor.getInt(cursor
                    .getColumnIndex("totalPage"));
        }
        return bookModel;
    }
}
