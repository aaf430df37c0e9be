/*
 * Plain holder for one assigned book entry, filled by HomeWork.fromJson.
 */
package com.mivetor.kwb.auth;

public class AssignBook {
    public int bookId;
    public String bookTitle;
    public int classId;
    public long createTime;
    public int examId;
}
