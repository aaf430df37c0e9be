package com.mivetor.kwb.dbadapter;

import android.content.ContentProviderOperation;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.OperationApplicationException;
import android.database.Cursor;
import android.net.Uri;
import android.os.RemoteException;

import com.mivetor.kwb.database.DBTableExam;
import com.mivetor.kwb.datamodel.ExamModel;
import com.mivetor.kwb.util.CommonUtils;
import com.mivetor.kwb.util.KLog;

import java.util.ArrayList;
import java.util.List;

/**
 * Singleton access layer over the exam table. It follows the same resolver rules as the bookshelf
 * adapter.
 */
public class ExamDbAdapter
{
    private final static String TAG = "ExamDbAdapter";
    private static ExamDbAdapter sInstance = null;
    private ContentResolver mContentResolver = null;
    private Uri mBooksUri = DBTableExam.URI_EXAM;
    /**
     * Each non-null context replaces the resolver with the application context's one. A null
     * context keeps the earlier resolver, which on the first call is none.
     */
    public static synchronized ExamDbAdapter getInstance(Context context)
    {
        if (null == sInstance)
        {
            sInstance = new ExamDbAdapter();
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

    private ExamDbAdapter()
    {
    }

    /**
     * Looks up an existing exam by exam id, then updates or inserts. A null model throws
     * NullPointerException before any check.
     */
    public void insertOrUpdateExam(ExamModel bookModel)
    {
        ExamModel oldBookModel = null;
        oldBookModel = getExamByExamId(bookModel.mExamId);
        if (null != oldBookModel)
        {
            updateExam(bookModel);
        }
        else
        {
            insertExam(bookModel);
        }
    }

    /**
     * Queries the "examid/<id>" path, e.g. 42 becomes .../examid/42. Returns the first row, or
     * null on no match, no resolver or an exception.
     */
    public ExamModel getExamByExamId(long examId)
    {
    	ExamModel bookModel = null;
        Cursor c = null;
        if (mContentResolver != null)
        {
            try
            {
                Uri uri = Uri.withAppendedPath(mBooksUri, "examid/" + examId);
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
     * No selection is given, so the new flag is cleared on every exam row. Unlike the other
     * methods, this one does not check for a resolver.
     */
    public void updateExamRead()
    {
    	ContentValues contentValues = new ContentValues();
    	contentValues.put("isnew", 0);
    	mContentResolver.update(mBooksUri, contentValues, null, null);
    }
    /**
     * True as soon as any stored exam has isnew equal to 1. It iterates the result of getAllExams,
     * which is a list only while a resolver is set.
     */
    public boolean checkIfNewExams()
    {
    	boolean isNew = false;
    	List<ExamModel> notifications = getAllExams();
    	for (ExamModel notification : notifications)
        {
    		if(notification.mIsNew == 1){
    			isNew = true;
    			break;
    		}
        }
    	KLog.d(TAG, "checkIfNewExams  " + isNew);
    	return isNew;
    }
    /**
     * Returns the first exam found under the "bookid/<id>" path, or null. No order is given, so
     * when several exams share a book the choice is not fixed here.
     */
    public ExamModel getExamByBookId(int bookId)
    {
    	ExamModel bookModel = null;
        Cursor c = null;
        if (mContentResolver != null)
        {
            try
            {
                Uri uri = Uri.withAppendedPath(mBooksUri, "bookid/" + bookId);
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
     * A null model throws. Without a resolver the insert is skipped.
     */
    private void insertExam(ExamModel bookModel)
    {
        if (bookModel == null)
        {
            throw new IllegalArgumentException("Method insertBook: BookModel is null");
        }
        else if (mContentResolver != null)
        {
            ContentValues values = setValues(bookModel);
            mContentResolver.insert(mBooksUri, values);
        }
    }

    /**
     * Returns the rows updated, or 0 when the model or the resolver is null.
     */
    private int updateExam(ExamModel bookModel)
    {
        int result = 0;
        if (null != bookModel)
        {
            String mSelectionClause = "examId =? ";
            String[] selectionArgs = new String[]
            { bookModel.mExamId + "" };
            if (mContentResolver != null)
            {
                result = mContentResolver.update(mBooksUri, setValues(bookModel), mSelectionClause,
                        selectionArgs);
            }
        }
        return result;
    }
    

    /**
     * Inserts new exams and updates existing ones in a single batch. New exams
     * are flagged as new unless the database was empty before.
     * 
     * @param books
     */
    public void insertOrUpdateExams(List<ExamModel> books)
    {
        // Get whole exist data from database.
        if (null != books && !books.isEmpty())
        {
            // An empty table is treated as a first sync, so nothing inserted now is flagged new.
            // Once rows exist, every exam not yet stored is flagged. For example, an empty table
            // with 5 incoming gives five rows with isnew 0. With 3 stored and 2 unseen incoming,
            // those 2 get isnew 1.
            List<ExamModel> mDbFriendList = getAllExams();
            List<ExamModel> existFriendList = new ArrayList<ExamModel>();
            List<ExamModel> newFriendList = new ArrayList<ExamModel>();
            boolean exist = false;
            boolean needNotification = false;
            if(mDbFriendList == null || mDbFriendList.size() == 0){
            	needNotification = false;
            }else{
            	needNotification = true;
            }
            for (ExamModel mFriend : books)
            {
                exist = false;
                for (ExamModel mDbFriend : mDbFriendList)
                {
                    if (mDbFriend.mExamId == mFriend.mExamId)
                    {
                    	// An exam that is already stored is written back with its stored isnew, so
                    	// syncing it again keeps it new until the exams are opened.
                    	mFriend.mIsNew = mDbFriend.mIsNew;
                        existFriendList.add(mFriend);
                        exist = true;
                    }
                }
                if (!exist)
                {
                	mFriend.mIsNew = needNotification?1:0;
                    newFriendList.add(mFriend);
                }
            }

            // Bulk insert or update exams into database.
            ArrayList<ContentProviderOperation> operations = new ArrayList<ContentProviderOperation>();
            ContentProviderOperation op = null;
            // Inserts are queued before updates, and all are sent in a single applyBatch call.
            for (ExamModel mFriend : newFriendList)
            {
                op = ContentProviderOperation.newInsert(mBooksUri).withValues(setValues(mFriend))
                        .build();
                operations.add(op);
            }

            for (ExamModel mFriend : existFriendList)
            {
                // Updates address the per-exam path, and the provider resolves the row from it.
                Uri mUri = Uri.withAppendedPath(mBooksUri, "examid/" + mFriend.mExamId);
                op = ContentProviderOperation.newUpdate(mUri).withValues(setValues(mFriend))
                        .build();
                operations.add(op);
            }

            try
            {
                // The authority routes the batch, so it has to name the provider that serves
                // mBooksUri.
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
     * Retrieves all exams from the database.
     * 
     * @return the exams, or null if there is no content resolver
     */
    public List<ExamModel> getAllExams()
    {
        // Null only without a resolver. A failed or empty query returns an empty list.
        List<ExamModel> mBooks = new ArrayList<ExamModel>();
        if (mContentResolver == null)
        {
            return null;
        }
        else
        {
        	Cursor c = null;
        	try
            {
        		c = mContentResolver.query(mBooksUri, null, null, null, null);
                if (c != null && c.moveToFirst())
                {
                	mBooks = new ArrayList<ExamModel>();
                    while (!c.isAfterLast())
                    {
                        mBooks.add(parseToModel(c));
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
        return mBooks;
    }

  
    /**
     * mIsNew is written as it is, so the flag decided by the caller is what gets stored. The
     * column names must match parseToModel.
     */
    private ContentValues setValues(ExamModel bookModel)
    {
        if (bookModel == null)
        {
            KLog.w(TAG, "Method setValues: BookModel is null");
            return null;
        }
        else
        {
            ContentValues values = new ContentValues();
            values.put("examId", bookModel.mExamId);
            values.put("classId", bookModel.mClassId);
            values.put("booksetId", bookModel.mBooksetId);
            values.put("class_name", bookModel.mClassName);

            values.put("bookId", bookModel.mBookId);
            values.put("bookTitle", bookModel.mBookTitle);
            values.put("bookTitleCN", bookModel.mBookTitleCn);
            values.put("fileId", bookModel.mFileId);

            values.put("created_time", bookModel.mCreateTime);
            values.put("modified_time", bookModel.mModifyTime);
            values.put("userId", bookModel.mUserId);

            values.put("total_student", bookModel.mTotalStudent);
            values.put("submitted_student", bookModel.mSubmitStudent);
            values.put("teacherId", bookModel.mTeacherId);
            values.put("teacher_name", bookModel.mTeacherName);
            
            values.put("teacher_display_name", bookModel.mTeacherDisplayName);
            values.put("score", bookModel.mScore);
            values.put("isnew", bookModel.mIsNew);

            return values;
        }
    }

    /**
     * Reads the current row without moving the cursor. Each listed column must be present, or
     * getColumnIndex returns -1.
     */
    private ExamModel parseToModel(Cursor c)
    {
        if (c == null)
        {
            KLog.w(TAG, "Method parseToModel: Cursor is null");
            return null;
        }
        else
        {
        	ExamModel bookModel = new ExamModel();
        	bookModel.mExamId = c.getInt(c
                    .getColumnIndex("examId"));
        	bookModel.mClassId = c.getInt(c
                    .getColumnIndex("classId"));
        	
        	bookModel.mBooksetId = c.getInt(c
                    .getColumnIndex("booksetId"));
        	bookModel.mClassName = c.getString(c
                    .getColumnIndex("class_name"));
            
        	
        	bookModel.mBookId = c.getLong(c
                    .getColumnIndex("bookId"));
        	bookModel.mBookTitle = c.getString(c
                    .getColumnIndex("bookTitle"));
        	bookModel.mBookTitleCn = c.getString(c
                    .getColumnIndex("bookTitleCN"));
            bookModel.mFileId = c.getString(c
                    .getColumnIndex("fileId"));
            
            bookModel.mCreateTime = c.getString(c
                    .getColumnIndex("created_time"));
            bookModel.mModifyTime = c.getString(c
                    .getColumnIndex("modified_time"));
            bookModel.mUserId = c.getInt(c
                    .getColumnIndex("userId"));
            
            bookModel.mTotalStudent = c.getInt(c
                    .getColumnIndex("total_student"));
            bookModel.mSubmitStudent = c.getInt(c
                    .getColumnIndex("submitted_student"));
            bookModel.mTeacherId = c.getInt(c
                    .getColumnIndex("teacherId"));
            bookModel.mTeacherName = c.getString(c
                    .getColumnIndex("teacher_name"));
            
            bookModel.mTeacherDisplayName = c.getString(c
                    .getColumnIndex("teacher_display_name"));
            bookModel.mScore = c.getString(c
                    .getColumnIndex("score"));
            bookModel.mIsNew = c.getInt(c
                    .getColumnIndex("isnew"));
            return bookModel;
        }
    }
}
