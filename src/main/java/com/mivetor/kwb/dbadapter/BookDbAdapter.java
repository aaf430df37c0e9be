package com.mivetor.kwb.dbadapter;

import android.content.ContentProviderOperation;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.OperationApplicationException;
import android.database.Cursor;
import android.net.Uri;
import android.os.RemoteException;

import com.mivetor.kwb.database.DBTableBook;
import com.mivetor.kwb.datamodel.BookModel;
import com.mivetor.kwb.util.CommonUtils;
import com.mivetor.kwb.util.KLog;

import java.util.ArrayList;
import java.util.List;

/**
 * the BookDbAdapter use to operate book information table.
 */
public class BookDbAdapter {

    private Uri mBooksUri;

    private static final String TAG = "BookDbAdapter";

    private static BookDbAdapter sInstance = null;

    private ContentResolver mContentResolver;

    private BookDbAdapter() {
        mBooksUri = DBTableBook.URI_BOOK;
    }

    /**
     * get the BookDbAdapter singleton instance. The content resolver is taken
     * from the application context of the given context.
     *
     * @param context context used to get the content resolver.
     * @return BookDbAdapter This method never will be null.
     */
    public static synchronized BookDbAdapter getInstance(final Context context) {
        // Created once; the method is synchronized so concurrent first calls share one instance.
        if (sInstance == null) {
            sInstance = new BookDbAdapter();
        }
        // The resolver is replaced on every call with the latest caller's, taken from the
        // application context so no Activity stays referenced. A null context keeps the previous
        // resolver. On the first call that resolver is null, and single-row reads and writes then
        // do nothing.
        if (context != null) {
            sInstance.mContentResolver = context.getApplicationContext()
                    .getContentResolver();
        } else {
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
    public void insertOrUpdateBook(BookModel bookModel) {

        // bookModel must not be null: its id is read here before insertBook checks it. Existence
        // is decided by a separate query, so the check and the write are two provider calls.
        BookModel book = getBookByBookId(bookModel.mBookId);
        if (book != null) {
            updateBook(bookModel);
        } else {
            insertBook(bookModel);
        }
    }

    /**
     * insert the book information into database.
     *
     * @param bookModel data use to insert.
     */
    private void insertBook(BookModel bookModel) {
        if (bookModel == null) {
            throw new IllegalArgumentException("Method insertBook: BookModel is null");
        }
        if (mContentResolver != null) {
            mContentResolver.insert(mBooksUri, setValues(bookModel));
        }
    }

    /**
     * update the book's information into database.
     *
     * @param bookModel data use to update.
     */
    private int updateBook(final BookModel bookModel) {
        int updateRow = 0;
        if (bookModel != null) {
            // The column name must match the "bookId" key written by setValues. The method returns
            // the number of rows changed, or 0 when there is no resolver.
            String whereString = "bookId =? ";
            String[] selectionArgs = new String[]{String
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
    public void insertOrUpdateBooks(List<BookModel> books) {

        if (books == null || books.isEmpty()) {
            KLog.w(TAG, "No friend's information need to be update.");
            return;
        }

        // All stored books are loaded once and matched in memory by mBookId. This needs a
        // resolver, since getAllBooks returns null without one.
        List<BookModel> storedBooks = getAllBooks();
        List<BookModel> booksToUpdate = new ArrayList<BookModel>();
        List<BookModel> booksToInsert = new ArrayList<BookModel>();
        // Diff insert and update models.
        for (BookModel bookModel : books) {
            boolean contained = false;
            for (BookModel item : storedBooks) {
                if (item.mBookId == bookModel.mBookId) {
                    booksToUpdate.add(bookModel);
                    contained = true;
                }
            }
            if (!contained) {
                booksToInsert.add(bookModel);
            }
        }

        // Inserts are queued before updates, and the batch applies them in list order.
        ArrayList<ContentProviderOperation> operations = new ArrayList<ContentProviderOperation>();

        Uri insertUri = DBTableBook.URI_BOOK;
        for (final BookModel book : booksToInsert) {
            ContentProviderOperation operation = ContentProviderOperation.newInsert(insertUri)
                    .withValues(setValues(book)).build();
            operations.add(operation);
        }

        // Updates address each row by the "bookid/<id>" path, the same form getBookByBookId
        // queries, not by a where clause.
        for (final BookModel book : booksToUpdate) {
            ContentProviderOperation operation = ContentProviderOperation
                    .newUpdate(
                            Uri.withAppendedPath(DBTableBook.URI_BOOK,
                                    "bookid/" + book.mBookId))
                    .withValues(setValues(book)).build();
            operations.add(operation);
        }

        try {
            // Every operation goes to the provider for this authority in one call. Failures are
            // only logged, and the caller gets no result.
            mContentResolver.applyBatch("com.mivetor.kwb.accounts", operations);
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
    public List<BookModel> getAllBooks() {
        List<BookModel> bookModels;
        if (mContentResolver == null) {
            bookModels = null;
        } else {
            bookModels = new ArrayList<BookModel>();
            Cursor cursor = null;
            try {
                cursor = mContentResolver.query(mBooksUri, null,
                        null, null, null);
                // moveToFirst is false for an empty result, which leaves the list empty.
                if (cursor != null && cursor.moveToFirst()) {
                    while (!cursor.isAfterLast()) {
                        BookModel model = parseToModel(cursor);
                        bookModels.add(model);
                        cursor.moveToNext();
                    }
                }
            } catch (Exception e) {
                // A failure midway keeps the books parsed so far. The result is null only when
                // there is no resolver; otherwise it is an empty or partial list.
                KLog.e(TAG,
                        "An error occured while executing queryProfileList",
                        e);
            } finally {
                // Runs on every path, including when the query throws.
                CommonUtils.closeCursor(cursor);
            }
        }
        return bookModels;
    }

    /**
     * get book's information from database use book id.
     *
     * @param bookId book id.
     * @return book's information. it will be null if there is not data in
     * database.
     */
    public BookModel getBookByBookId(final long bookId) {
        BookModel bookModel = null;
        Cursor cursor = null;
        if (mContentResolver != null) {
            try {
                Uri url = Uri.withAppendedPath(DBTableBook.URI_BOOK,
                        "bookid/" + bookId);
                cursor = mContentResolver.query(url, null, null, null, null);
                // Only the first matching row is used.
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
     * get book's information from database use file id.
     *
     * @param fileId file id.
     * @return book's information. it will be null if there is not data in
     * database.
     */
    public BookModel getBookByFileId(final String fileId) {
        BookModel bookModel = null;
        Cursor cursor = null;
        if (mContentResolver != null) {
            try {
                Uri url = Uri.withAppendedPath(DBTableBook.URI_BOOK,
                        "fileid/" + fileId);
                cursor = mContentResolver.query(url, null, null, null, null);
                if (cursor != null && cursor.moveToFirst()) {
                    bookModel = parseToModel(cursor);
                }
            } catch (Exception e) {
                KLog.e(TAG, "executing method getBookByFileId ", e);
            } finally {
                CommonUtils.closeCursor(cursor);
            }
        }
        return bookModel;
    }

    /**
     * get ContentValues object use to insert or update.
     *
     * @param bookModel object use to get value.
     * @return content value.
     */
    private ContentValues setValues(final BookModel bookModel) {
        // Returns null for a null model. Keys must match the column names parseToModel reads back.
        ContentValues bookValues = null;
        if (bookModel == null) {
            KLog.w(TAG, "Method setValues: BookModel is null");
        } else {
            bookValues = new ContentValues();
            bookValues.put("bookId", bookModel.mBookId);
            // Unlike putStringToValues, null strings are written as null, so an update clears
            // those columns.
            bookValues.put("fileId", bookModel.mFileId);
            bookValues.put("booksetId",
                    bookModel.mBooksetId);
            bookValues.put("bookTitle",
                    bookModel.mBookTitle);
            bookValues.put("bookTitleCN",
                    bookModel.mBookTitleCn);
            bookValues.put("grade", bookModel.mGrade);
            bookValues.put("unit", bookModel.mUnit);
            bookValues.put("theme", bookModel.mTheme);
            bookValues.put("sort", bookModel.mSort);
            bookValues.put("level",
                    bookModel.mLevel);
            bookValues.put("type",
                    bookModel.mType);
            bookValues.put("srno",
                    bookModel.mSrno);
        }

        return bookValues;
    }

    /**
     * transfer data from cursor to BookModel.
     *
     * @param cursor data use to parse.
     * @return book's information.
     */
    private BookModel parseToModel(final Cursor cursor) {
        BookModel bookModel;

        if (cursor == null) {
            KLog.w(TAG, "Method parseToModel: Cursor is null");
            bookModel = null;
        } else {
            bookModel = new BookModel();
            // Every column must exist in the cursor, because getColumnIndex returns -1 otherwise.
            // Callers query with a null projection, so all columns are returned, and they catch
            // any exception thrown here.
            bookModel.mBookId = cursor.getLong(cursor
                    .getColumnIndex("bookId"));
            bookModel.mFileId = cursor.getString(cursor
                    .getColumnIndex("fileId"));
            bookModel.mBooksetId = cursor.getInt(cursor
                    .getColumnIndex("booksetId"));
            bookModel.mBookTitle = cursor.getString(cursor
                    .getColumnIndex("bookTitle"));
            bookModel.mBookTitleCn = cursor.getString(cursor
                    .getColumnIndex("bookTitleCN"));
            bookModel.mGrade = cursor.getInt(cursor
                    .getColumnIndex("grade"));
            bookModel.mUnit = cursor.getInt(cursor
                    .getColumnIndex("unit"));
            bookModel.mTheme = cursor.getString(cursor
                    .getColumnIndex("theme"));
            bookModel.mSort = cursor.getInt(cursor
                    .getColumnIndex("sort"));
            bookModel.mLevel = cursor.getString(cursor
                    .getColumnIndex("level"));
            bookModel.mType = cursor.getString(cursor
                    .getColumnIndex("type"));
            bookModel.mSrno = cursor.getString(cursor
                    .getColumnIndex("srno"));
        }
        return bookModel;
    }
}
