/*
 * Holds one bookset row whose book lists are comma-separated id strings, and splits them into
 * arrays on demand. A shelf counts as subscribed only when both subscription flags are set.
 */
package com.mivetor.kwb.datamodel;

import android.text.TextUtils;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashSet;

public class BookShelfModel implements Serializable {// bookSetId book list
    private static final String TAG = "BookShelfModel";

    public int mBooksetId;
    public int mTotal;
    public String mBooks;// like 1,2,3,4,5
    public String mDescription;
    public boolean mSubStatus;
    public boolean mSubscribed;
    public String mName;// bookset name
    public String mFreeBooks;
    public String mAssignedBooks;

    /**
     * Returns null, not an empty array, when mFreeBooks is null or empty; otherwise "4,7" gives
     * ["4","7"]. String.split drops trailing empty pieces, so "4,7," also gives two items.
     */
    public String[] getFreeBooksArray() {
        String[] bookArray = null;
        if (!TextUtils.isEmpty(mFreeBooks)) {
            bookArray = mFreeBooks.split(",");
        }
        return bookArray;
    }

    /**
     * Same rules as getFreeBooksArray, applied to mAssignedBooks.
     */
    public String[] getAssignedBooksArray() {
        String[] bookArray = null;
        if (!TextUtils.isEmpty(mAssignedBooks)) {
            bookArray = mAssignedBooks.split(",");
        }
        return bookArray;
    }

    /**
     * Joins the full list with the assigned list and drops repeats through LinkedHashSet, which
     * keeps first-seen order. Example: mBooks "1,2,3" and mAssignedBooks "3,4" give "1,2,3,3,4",
     * then ["1","2","3","4"].
     */
    public String[] getAllBooksArray() {
        String[] bookArray = null;
        String allBooks = mBooks + "," + mAssignedBooks;
        if (!TextUtils.isEmpty(allBooks)) {
            String[] bookTmpArray = allBooks.split(",");
            // remove the same book item
            ArrayList<String> arraybooks = new ArrayList<String>(new LinkedHashSet<String>(Arrays.asList(bookTmpArray)));
            bookArray = arraybooks.toArray(new String[arraybooks.size()]);
        }
        return bookArray;
    }

    /**
     * True only when mSubscribed and mSubStatus are both true.
     */
    public boolean isSubscribed() {
        return mSubscribed && mSubStatus;
    }

    @Override
    public String toString() {
        String booksetId = mBooksetId + " ";
        String total = mTotal + " ";
        String books = mBooks + " ";
        String subStatus = mSubStatus + " ";
        String subscribed = mSubscribed + " ";
        String freeBooks = mFreeBooks + " ";
        String assignedBooks = mAssignedBooks + " ";
        String result = "mBooksetId = " + booksetId + "mTotal = " + total + "mBooks = " + books + "mSubStatus = " + subStatus +
                "mSubscribed = " + subscribed + "mFreeBooks = " + freeBooks + "mAssignedBooks = " + assignedBooks;
        return result;
    }
}
