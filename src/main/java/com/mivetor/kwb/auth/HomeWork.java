/*
 * Parses a class's homework JSON into the user, class and book-set ids plus one AssignBook per
 * entry of "assigned_books". Missing keys fall back to 0 or an empty string.
 */
package com.mivetor.kwb.auth;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class HomeWork {
    public String user;
    public long classId;
    public long bookset_Id;
    public ArrayList<AssignBook> assignBooks;

    public static HomeWork fromJson(JSONObject obj) {
        HomeWork homeWork = new HomeWork();

        homeWork.user = obj.optString("user");
        homeWork.classId = obj.optLong("class_id");
        homeWork.bookset_Id = obj.optLong("bookset_id");
        // Created before the array check, so the list is empty rather than null when nothing is
        // assigned.
        homeWork.assignBooks = new ArrayList<AssignBook>();

        // Here "assigned_books" is read as an array of objects; optJSONArray returns null for any
        // other value, which leaves the list empty.
        JSONArray ary = obj.optJSONArray("assigned_books");
        if (ary != null && ary.length() > 0) {
            for (int i = 0; i < ary.length(); i++) {
                JSONObject data = ary.optJSONObject(i);
                AssignBook assignBook = new AssignBook();
                assignBook.bookId = data.optInt("book_id");
                assignBook.classId = data.optInt("class_id");
                assignBook.bookTitle = data.optString("book_title");
                assignBook.createTime = data.optLong("created_time");
                assignBook.examId = data.optInt("exam_id");
                homeWork.assignBooks.add(assignBook);
            }
        }
        return homeWork;
    }   
}
