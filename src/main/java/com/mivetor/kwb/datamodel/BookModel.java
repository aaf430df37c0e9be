/*
 * Plain Serializable holder for one book's metadata, filled from the SDK's Book object by
 * copyFromSDK and printed for logs by toString.
 */
package com.mivetor.kwb.datamodel;

import com.mivetor.lead21.api.unity.Book;

import java.io.Serializable;

public class BookModel implements Serializable {
    private static final String TAG = "BookModel";

    public long mBookId;
    public int mBooksetId;
    public String mBookTitle;
    public String mBookTitleCn;//chinese name
    public String mFileId;// for download
    public int mGrade;
    public String mType;
    public int mUnit;
    public String mTheme;
    public int mSort;
    public String mLevel;

    public String mSrno;

    @Override
    public String toString() {
        // Only some fields are printed; mType, mUnit, mLevel and mSrno are left out.
        String bookId = mBookId + " ";
        String bookTitle = mBookTitle + " ";
        String booksetId = mBooksetId + " ";
        String bookTitleCn = mBookTitleCn + " ";
        String fileId = mFileId + " ";
        String grade = mGrade + " ";
        String sort = mSort + " ";
        String theme = mTheme + " ";
        String result = "mBookId = " + bookId + "mBookTitle = " + bookTitle + "mBooksetId = " + booksetId +
                "mBookTitleCn = " + bookTitleCn + "mFileId = " + fileId + "mGrade = " + grade + "mSort = " + sort +
                "mTheme = " + theme;
        return result;
    }

    /**
     * Copies field by field from the SDK Book, which must be non-null. mBooksetId is not set here
     * and stays 0 unless the caller assigns it.
     */
    public static BookModel copyFromSDK(Book book) {
        BookModel bookModel = new BookModel();
        bookModel.mBookId = book.bookId;
        bookModel.mBookTitle = book.title;
        bookModel.mBookTitleCn = book.cnTitle;
        bookModel.mFileId = book.fileId;
        bookModel.mGrade = book.grade;
        bookModel.mUnit = book.unit;
        bookModel.mTheme = book.theme;
        bookModel.mSort = book.sort;
        bookModel.mLevel = book.level;
        bookModel.mType = book.type;
        bookModel.mSrno = book.srNo;
        return bookModel;
    }
}
