/*
 * Parses one exam's per-student results from JSON: the exam id and record id at the top level,
 * then one ExamInfo per "students" entry with the user, book, score, times and names.
 */
package com.mivetor.kwb.auth;

import android.text.TextUtils;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class TeacherExamList {
    public long id;
    public long examId;
    public String user;
    public ArrayList<ExamInfo> exams;

    public static class ExamInfo {
        public long userId;
        public long bookId;
        public String score;
        public long createdTime;
        public long modifiedTime;
        public String name;
        public String displayName;
    }

    public TeacherExamList() {
        exams = new ArrayList<ExamInfo>();
    }

    /**
     * A missing or empty "students" array gives an empty exams list, and the top-level ids default
     * to 0.
     */
    public static TeacherExamList fromJson(JSONObject obj) {
        TeacherExamList stat = new TeacherExamList();
        stat.user = obj.optString("teacher");
        stat.examId = obj.optLong("exam_id");
        stat.id = obj.optLong("id");

        JSONArray ary = obj.optJSONArray("students");
        if (ary != null && ary.length() > 0) {
            for (int i = 0; i < ary.length(); i++) {
                JSONObject jsonObj = ary.optJSONObject(i);
                ExamInfo examInfo = new ExamInfo();
                examInfo.userId = jsonObj.optLong("user_id");
                examInfo.bookId = jsonObj.optLong("book_id");
                // Missing, empty and literal "null" scores all become null, so callers test a
                // single case for "no score".
                examInfo.score = jsonObj.optString("score", null);
                if (TextUtils.isEmpty(examInfo.score)
                        || TextUtils.equals(examInfo.score, "null")) {
                    examInfo.score = null;
                }
                examInfo.createdTime = jsonObj.optLong("created_time");
                examInfo.modifiedTime = jsonObj.optLong("modified_time");
                // optString without a fallback gives "" for a missing name or display name.
                examInfo.name = jsonObj.optString("name");
                examInfo.displayName = jsonObj.optString("display_name");
                stat.exams.add(examInfo);
            }
        }
        return stat;
    }
}
