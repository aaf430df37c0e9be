/*
 * Serializable holder for one exam, whose fields mirror the exam table's columns (exam, bookset,
 * class, book, times, teacher, score and student counts); toString prints only a subset for
 * logging.
 */
package com.mivetor.kwb.datamodel;

import java.io.Serializable;

public class ExamModel implements Serializable {
    private static final String TAG = "ExamModel";

    public int mExamId;
    public String mFileId;// for download
    public int mClassId;
    public String mClassName;
    /**
     * A long, unlike the int bookset and class ids, matching BookModel's mBookId.
     */
    public long mBookId;
    public String mBookTitle;
    public int mBooksetId;
    public String mBookTitleCn;// chinese name
    public String mCreateTime;
    public String mModifyTime;
    public int mUserId;
    public String mScore;
    public int mTotalStudent;
    public int mSubmitStudent;
    /**
     * Kept as an int, as in the isnew INTEGER column.
     */
    public int mIsNew;
    public int mTeacherId;// teacher Id
    public String mTeacherName;
    public String mTeacherDisplayName;

    @Override
    public String toString() {
        String examId = mExamId + " ";
        String className = mClassName + " ";
        String bookTitle = mBookTitle + " ";
        String booksetId = mBooksetId + " ";
        String fileId = mFileId + " ";
        String createTime = mCreateTime + " ";
        String teacherName = mTeacherName + " ";
        String userId = mUserId + " ";

        String result = "ExamModel mExamId = " + examId + "mClassName = " + className + "mBookTitle = " + bookTitle +
                "mBooksetId = " + booksetId + "mFileId = " + fileId + "mCreateTime = " + createTime +
                "mTeacherName = " + teacherName + "mUserId = " + userId;
        return result;
    }
}
