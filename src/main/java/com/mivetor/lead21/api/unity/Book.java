/*
 * Holds one book record built from a JSON object by fromJson, which copies upper-case keys into
 * public fields, and prints all eleven fields back out through toString; being Serializable,
 * instances can be passed along as serialized objects.
 */
package com.mivetor.lead21.api.unity;

import java.io.Serializable;

import org.json.JSONObject;

public class Book implements Serializable {

    public long bookId;
    public String title;
    public String cnTitle;

    public String fileId;
    public int grade;
    public int unit;
    public String theme;
    public int sort;
    public String level;
    public String type;
    public String srNo;

    /**
     * Absent or unconvertible keys never throw: numeric fields fall back to 0 and text fields to
     * optString's default, so {"BOOK_TITLE":"Cat"} yields bookId 0, grade 0 and title Cat.
     */
    public static Book fromJson(JSONObject object) {
        Book book = new Book();
        book.bookId = object.optLong("ID");
        book.title = object.optString("BOOK_TITLE");
        book.cnTitle = object.optString("BOOK_TITLE_CN");

        book.fileId = object.optString("FILE_ID");
        book.grade = object.optInt("GRADE", 0);
        book.unit = object.optInt("UNIT", 0);
        book.theme = object.optString("THEME");
        book.sort = object.optInt("BOOK_SORT", 0);
        book.level = object.optString("BOOK_LEVEL");
        book.type = object.optString("BOOK_TYPE");
        book.srNo = object.optString("BOOK_SRNO");
        return book;
    }

    @Override
    public String toString() {
        // Text fields are wrapped in single quotes while numbers are left bare.
        return "Book{" +
                "bookId=" + bookId +
                ", title='" + title + '\'' +
                ", cnTitle='" + cnTitle + '\'' +
                ", fileId='" + fileId + '\'' +
                ", grade=" + grade +
                ", unit=" + unit +
                ", theme='" + theme + '\'' +
                ", sort=" + sort +
                ", level='" + level + '\'' +
                ", type='" + type + '\'' +
                ", srNo='" + srNo + '\'' +
                '}';
    }
}
