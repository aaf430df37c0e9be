/*
 * Parses a teacher's exam summary JSON into ExamInfo records, one per entry of "exams". The
 * "class", "book" and "stat" sub-objects of each entry are read in separate try blocks. When one
 * of them is missing or malformed, it is logged and only its fields stay at their defaults, while
 * the entry itself is still added.
 */
package com.mivetor.kwb.auth;

import com.mivetor.kwb.util.KLog;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class ExamStat {
    public String user;
    public ArrayList<ExamInfo> exams;

    public static class ExamInfo {
        public long examId;
        public long classId;
        public String className;
        public long bookId;
        public String bookTitle;
        public String bookTitleCn;
        public String fileId;
        public long totalStudents;
        public long submittedStudents;
        public long createdTime;
    }

    public ExamStat() {
        exams = new ArrayList<ExamInfo>();
    }

    /**
     * Returns an empty list when "exams" is missing or empty; a missing "teacher" gives an empty
     * user string.
     */
    public static ExamStat fromJson(JSONObject obj) {
        ExamStat examStat = new ExamStat();

        examStat.user = obj.optString("teacher");
        JSONArray ary = obj.optJSONArray("exams");
        if (ary != null && ary.length() > 0) {
            for (int i = 0; i < ary.length(); i++) {
                JSONObject jsonObj = ary.optJSONObject(i);
                ExamInfo examInfo = new ExamInfo();
                examInfo.examId = jsonObj.optInt("exam_id");

                try {
                    // getJSONObject throws when "class" is absent or not an object, and the catch
                    // only logs; classId is then 0 and className null, while the "" fallback
                    // applies only when the object exists without "name".
                    JSONObject classObj = jsonObj.getJSONObject("class");
                    examInfo.classId = classObj.optInt("id", 0);
                    examInfo.className = classObj.optString("name", "");
                } catch (Exception e) {
                    KLog.e("ExamStat", "ExamStat: Failed to parse class info", e);
                }

                try {
                    // Same pattern for "book": without the object, the titles and fileId stay null
                    // instead of "".
                    JSONObject bookObj = jsonObj.getJSONObject("book");
                    examInfo.bookId = bookObj.optInt("id", 0);
                    examInfo.bookTitle = bookObj.optString("book_title", "");
                    examInfo.bookTitleCn = bookObj.optString("book_title_cn", "");
                    examInfo.fileId = bookObj.optString("file_id", "");
                } catch (Exception e) {
                    KLog.e("ExamStat", "ExamStat: Failed to parse book info", e);
                }

                try {
                    // Without "stat", both student counts stay 0.
                    JSONObject statObj = jsonObj.getJSONObject("stat");
                    examInfo.totalStudents = statObj.optInt("total", 0);
                    examInfo.submittedStudents = statObj.optInt("submitted",
                            0);
                } catch (Exception e) {
                    KLog.e("ExamStat", "ExamStat: Failed to parse stat info", e);
                }

                // Read outside the try blocks, so it is set whether or not the sub-objects parsed.
                examInfo.createdTime = jsonObj.optLong("created_time");
                examStat.exams.add(examInfo);
            }
        }
        return examStat;
    }
}
