/*
 * Holds one book's reading record and is serializable so it can be passed whole. fromJson fills
 * only the id, progress and modification time, and leaves the page and time fields at zero until
 * they are set directly.
 */
package com.mivetor.kwb.book;

import java.io.Serializable;

import org.json.JSONObject;

/**
 * Class for book reading status.
 */

public class BookReadStatus implements Serializable {

    public long bookId;
    public long fileId;
    public int totalPage;
    public long fromTime;
    public long endTime;
    public int startPage;
    public int endPage;

    public int progress;

    public String modified_time;

    /**
     * optLong and optInt return 0 for a missing or non-numeric key, so input without these keys
     * gives bookId 0 and progress 0 instead of throwing.
     */
    public static BookReadStatus fromJson(JSONObject object) {
        BookReadStatus ret = new BookReadStatus();
        ret.bookId = object.optLong("id");
        ret.progress = object.optInt("progress");
        ret.modified_time = object.optString("modified_time");
        return ret;
    }

    @Override
    public String toString() {
        return "BookSet{" +
                "bookId='" + bookId + '\'' +
                ", progress='" + progress + '\'' +
                ", modified_time=" + modified_time +
                '}';
    }
}
