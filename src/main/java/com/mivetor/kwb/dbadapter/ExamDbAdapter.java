/*
 * Stores and loads exam rows through a ContentResolver, converting between ExamModel and
 * ContentValues with setValues and parseToModel. One shared instance holds the resolver, and each
 * getInstance call with a non-null context sets it. Exams can be looked up by exam id or book id,
 * written one at a time after an existence check, or synced as a list in one applyBatch call.
 * During a list sync the isnew column is set per exam. checkIfNewExams then reports whether any
 * row has isnew set, and updateExamRead clears the flag on every row.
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

import com.mivetor.kwb.database.DBTableExam;
import com.mivetor.kwb.datamodel.ExamModel;
import com.mivetor.kwb.util.CommonUtils;
import com.mivetor.kwb.util.KLog;

import java.util.ArrayList;
import java.util.List;

public class ExamDbAdapter
{
    private final static String TAG = "ExamDbAdapter";
    /**
     * The one instance shared by all callers, created lazily inside the synchronized getInstance.
     */
    private static ExamDbAdapter sInstance = null;
    /**
     * Null until getInstance receives a non-null context; every such call replaces it with the
     * application context's resolver.
     */
    private ContentResolver mContentResolver = null;
    /**
     * Base URI for table-wide queries, inserts, the read-flag reset and the batch; lookups append
     * "examid/<id>" or "bookid/<id>".
     */
    private Uri mExamsUri = DBTableExam.URI_EXAM;
    /**
     * Synchronized, so two first calls cannot create two instances; a null context keeps any
     * earlier resolver and only logs.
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
     * Unlike the list sync, this path writes mIsNew exactly as the caller set it.
     */
    public void insertOrUpdateExam(ExamModel exam)
    {
        ExamModel oldExam = null;
        oldExam = getExamByExamId(exam.mExamId);
        if (null != oldExam)
        {
            updateExam(exam);
        }
        else
        {
            insertExam(exam);
        }
    }

    /**
     * For id 9 the query URI is the base plus "examid/9"; only the first row is parsed. Returns
     * null with no resolver, no row, or a query that throws (which is logged).
     */
    public ExamModel getExamByExamId(long examId)
    {
    	ExamModel exam = null;
        Cursor c = null;
        if (mContentResolver != null)
        {
            try
            {
                Uri uri = Uri.withAppendedPath(mExamsUri, "examid/" + examId);
                c = mContentResolver.query(uri, null, null, null, null);
                if (c != null && c.moveToFirst())
                {
                	exam = parseToModel(c);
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
        return exam;
    }
    /**
     * With a null selection the update applies to every row of the table, clearing isnew on all of
     * them; the row count is ignored.
     */
    public void updateExamRead()
    {
    	ContentValues contentValues = new ContentValues();
    	contentValues.put("isnew", 0);
    	mContentResolver.update(mExamsUri, contentValues, null, null);
    }
    /**
     * Scans the stored exams and stops at the first one with isnew equal to 1. An empty table
     * gives false.
     */
    public boolean checkIfNewExams()
    {
    	boolean isNew = false;
    	List<ExamModel> exams = getAllExams();
    	for (ExamModel exam : exams)
        {
    		if(exam.mIsNew == 1){
    			isNew = true;
    			break;
    		}
        }
    	KLog.d(TAG, "checkIfNewExams  " + isNew);
    	return isNew;
    }
    /**
     * Looks up by book id through the "bookid/<id>" path and returns only the first matching row,
     * or null.
     */
    public ExamModel getExamByBookId(int bookId)
    {
    	ExamModel exam = null;
        Cursor c = null;
        if (mContentResolver != null)
        {
            try
            {
                Uri uri = Uri.withAppendedPath(mExamsUri, "bookid/" + bookId);
                c = mContentResolver.query(uri, null, null, null, null);
                if (c != null && c.moveToFirst())
                {
                	exam = parseToModel(c);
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
        return exam;
    }
    /**
     * A null exam throws even without a resolver; with no resolver the insert is skipped silently.
     */
    private void insertExam(ExamModel exam)
    {
        if (exam == null)
        {
            throw new IllegalArgumentException("Method insertBook: BookModel is null");
        }
        else if (mContentResolver != null)
        {
            ContentValues values = setValues(exam);
            mContentResolver.insert(mExamsUri, values);
        }
    }

    /**
     * Matches by the examId column against the base URI; for mExamId 5 the argument is {"5"}.
     * Returns the provider's changed-row count, or 0.
     */
    private int updateExam(ExamModel exam)
    {
        int result = 0;
        if (null != exam)
        {
            String selectionClause = "examId =? ";
            String[] selectionArgs = new String[]
            { exam.mExamId + "" };
            if (mContentResolver != null)
            {
                result = mContentResolver.update(mExamsUri, setValues(exam), selectionClause,
                        selectionArgs);
            }
        }
        return result;
    }
    

    /**
     * Inserts new exams and updates existing ones in a single batch. New exams
     * are flagged as new unless the database was empty before.
     * 
     * @param exams
     */
    public void insertOrUpdateExams(List<ExamModel> exams)
    {
        // Get whole exist data from database.
        if (null != exams && !exams.isEmpty())
        {
            // All stored exams are loaded once and each incoming exam is compared against them in
            // memory.
            List<ExamModel> storedExams = getAllExams();
            List<ExamModel> existingExams = new ArrayList<ExamModel>();
            List<ExamModel> newExams = new ArrayList<ExamModel>();
            boolean exist = false;
            boolean needNotification = false;
            // Example: the first sync into an empty table inserts every exam with isnew 0, so
            // checkIfNewExams stays false. A later sync that brings one unseen id inserts it with
            // isnew 1.
            if(storedExams == null || storedExams.size() == 0){
            	needNotification = false;
            }else{
            	needNotification = true;
            }
            for (ExamModel exam : exams)
            {
                exist = false;
                // There is no break, so an examId stored in two rows adds the incoming exam to
                // existingExams twice.
                for (ExamModel storedExam : storedExams)
                {
                    if (storedExam.mExamId == exam.mExamId)
                    {
                    	// An exam that is already stored is written back with its stored isnew, so
                    	// syncing it again keeps it new until the exams are opened.
                    	exam.mIsNew = storedExam.mIsNew;
                        existingExams.add(exam);
                        exist = true;
                    }
                }
                if (!exist)
                {
                	// Overwrites whatever mIsNew the caller set, and the caller's model objects
                	// are changed in place.
                	exam.mIsNew = needNotification?1:0;
                    newExams.add(exam);
                }
            }

            // Bulk insert or update exams into database.
            ArrayList<ContentProviderOperation> operations = new ArrayList<ContentProviderOperation>();
            ContentProviderOperation op = null;
            // Inserts are queued before updates, and applyBatch runs operations in list order.
            for (ExamModel exam : newExams)
            {
                op = ContentProviderOperation.newInsert(mExamsUri).withValues(setValues(exam))
                        .build();
                operations.add(op);
            }

            for (ExamModel exam : existingExams)
            {
                // Each update targets the per-id URI with no selection, e.g. id 5 gives the base
                // plus "examid/5".
                Uri examUri = Uri.withAppendedPath(mExamsUri, "examid/" + exam.mExamId);
                op = ContentProviderOperation.newUpdate(examUri).withValues(setValues(exam))
                        .build();
                operations.add(op);
            }

            // Failures are only logged; nothing is returned or rethrown to the caller.
            try
            {
                // The authority routes the batch, so it has to name the provider that serves
                // mExamsUri.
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
        // Returns null only when no resolver is set. An empty result or a thrown query gives an
        // empty list, and an exception during iteration leaves the rows already read.
        List<ExamModel> exams = new ArrayList<ExamModel>();
        if (mContentResolver == null)
        {
            return null;
        }
        else
        {
        	Cursor c = null;
        	try
            {
        		c = mContentResolver.query(mExamsUri, null, null, null, null);
                if (c != null && c.moveToFirst())
                {
                	// The fresh list replaces the empty one only when at least one row exists; the
                	// result is the same either way.
                	exams = new ArrayList<ExamModel>();
                    while (!c.isAfterLast())
                    {
                        exams.add(parseToModel(c));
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
        return exams;
    }

  
    /**
     * Keys must match the names parseToModel reads. isnew is always included, so a batch update
     * writes back the flag copied from the stored row.
     */
    private ContentValues setValues(ExamModel exam)
    {
        if (exam == null)
        {
            KLog.w(TAG, "Method setValues: BookModel is null");
            return null;
        }
        else
        {
            ContentValues values = new ContentValues();
            values.put("examId", exam.mExamId);
            values.put("classId", exam.mClassId);
            values.put("booksetId", exam.mBooksetId);
            values.put("class_name", exam.mClassName);

            values.put("bookId", exam.mBookId);
            values.put("bookTitle", exam.mBookTitle);
            values.put("bookTitleCN", exam.mBookTitleCn);
            values.put("fileId", exam.mFileId);

            values.put("created_time", exam.mCreateTime);
            values.put("modified_time", exam.mModifyTime);
            values.put("userId", exam.mUserId);

            values.put("total_student", exam.mTotalStudent);
            values.put("submitted_student", exam.mSubmitStudent);
            values.put("teacherId", exam.mTeacherId);
            values.put("teacher_name", exam.mTeacherName);
            
            values.put("teacher_display_name", exam.mTeacherDisplayName);
            values.put("score", exam.mScore);
            values.put("isnew", exam.mIsNew);

            return values;
        }
    }

    /**
     * Reads the row at the cursor's current position without moving it, with columns found by name
     * from the null-projection queries. mExamId, classId, userId and the counts are read as int,
     * while bookId is read as long.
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
        	ExamModel exam = new ExamModel();
        	exam.mExamId = c.getInt(c
                    .getColumnIndex("examId"));
        	exam.mClassId = c.getInt(c
                    .getColumnIndex("classId"));
        	
        	exam.mBooksetId = c.getInt(c
                    .getColumnIndex("booksetId"));
        	exam.mClassName = c.getString(c
                    .getColumnIndex("class_name"));
            
        	
        	exam.mBookId = c.getLong(c
                    .getColumnIndex("bookId"));
        	exam.mBookTitle = c.getString(c
                    .getColumnIndex("bookTitle"));
        	exam.mBookTitleCn = c.getString(c
                    .getColumnIndex("bookTitleCN"));
            exam.mFileId = c.getString(c
                    .getColumnIndex("fileId"));
            
            exam.mCreateTime = c.getString(c
                    .getColumnIndex("created_time"));
            exam.mModifyTime = c.getString(c
                    .getColumnIndex("modified_time"));
            exam.mUserId = c.getInt(c
                    .getColumnIndex("userId"));
            
            exam.mTotalStudent = c.getInt(c
                    .getColumnIndex("total_student"));
            exam.mSubmitStudent = c.getInt(c
                    .getColumnIndex("submitted_student"));
            exam.mTeacherId = c.getInt(c
                    .getColumnIndex("teacherId"));
            exam.mTeacherName = c.getString(c
                    .getColumnIndex("teacher_name"));
            
            exam.mTeacherDisplayName = c.getString(c
                    .getColumnIndex("teacher_display_name"));
            exam.mScore = c.getString(c
                    .getColumnIndex("score"));
            // Kept as an int; checkIfNewExams treats only the value 1 as new.
            exam.mIsNew = c.getInt(c
                    .getColumnIndex("isnew"));
            return exam;
        }
    }
}
