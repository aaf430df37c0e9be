package com.mivetor.kwb.datamodel;

import java.io.Serializable;

/**
 * In-memory form of a bookread row. mStartPage carries the page at which reading resumes.
 */
public class BookReadModel implements Serializable {// book has read
    private static final String TAG = "BookReadModel";

    public long mBookId;
    public int mBookSetId;
    public String mFileId;// for download
    public String mBookTitle;
    public String mBookTitleCn;//chinese name
    public int mGrade;
    public String mModifyTime;
    public String mFromTime;// begin read book time
    public String mEndTime;// end read book time
    public int mProgress;
    public int mStartPage;//book reader need start page for user last read page
    public int mEndPage;
    public int mTotalPage;

    @Override
    public String toString() {
        String bookId = mBookId + " ";
        String fileId = mFileId + " ";
        String bookSetId = mBookSetId + " ";
        String bookTitle = mBookTitle + " ";
        String bookTitleCn = mBookTitleCn + " ";
        String progress = mProgress + " ";
        String totalPage = mTotalPage + " ";
        String fromTime = mFromTime + " ";
        String result = "mBookId = " + bookId + "mFileId = " + fileId + "mBookSetId = " + bookSetId + "mBookTitle = " + bookTitle +
                "mBookTitleCn = " + bookTitleCn + "mProgress = " + progress + "mTotalPage = " + totalPage + "mFromTime = " + fromTime;
        return result;
    }
}
