package com.mivetor.kwb.exam.model;

import org.json.JSONObject;

/**
 * The exam of a book: its id and the address of its question archive.
 */
public class Examination {
    private long examId;
    private String url;

    public static Examination fromJson(JSONObject json) {
        Examination examination = new Examination();
        examination.examId = json.optLong("exam_id");
        examination.url = json.optString("url");
        return examination;
    }

    public long getExamId() {
        return examId;
    }

    public String getUrl() {
        return url;
    }
}
