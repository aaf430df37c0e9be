/*
 * Parses a student's exam list JSON into ExamInfo records, one per "exams" entry, each with class,
 * book and teacher details and a score. The class, book and teacher sub-objects are each read in
 * their own try block. When one is missing or not an object, it is logged and only its fields stay
 * at defaults. Scores are normalized so that a missing score is null.
 */
package com.mivetor.kwb.auth;

import android.text.TextUtils;

import com.mivetor.kwb.util.KLog;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class StudentExamList {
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
        public long teacherId;
        public String teacherName;
        public String teacherDisplayName;
        public String score;
        public long createdTime;
        public long modifiedTime;
    }

    public StudentExamList() {
        exams = new ArrayList<ExamInfo>();
    }

    public static StudentExamList fromJson(JSONObject obj) {
        StudentExamList studentExamList = new StudentExamList();
        // A missing "student" gives an empty user string.
        studentExamList.user = obj.optString("student");

        JSONArray ary = obj.optJSONArray("exams");
        if (ary != null && ary.length() > 0) {
            for (int i = 0; i < ary.length(); i++) {
                JSONObject jsonObj = ary.optJSONObject(i);
                ExamInfo examInfo = new ExamInfo();
                // exam_id is read with optInt, so a missing value gives 0.
                examInfo.examId = jsonObj.optInt("exam_id");

                try {
                    // getJSONObject throws when "class" is absent; then classId stays 0 and
                    // className null, while an object without "name" gives "".
                    JSONObject classObj = jsonObj.getJSONObject("class");
                    examInfo.classId = classObj.optLong("id", 0);
                    examInfo.className = classObj.optString("name", "");
                } catch (Exception e) {
                    KLog.e("StudentExamList",
                            "StudentExamList: Failed to parse class info", e);
                }

                try {
                    // Same pattern for "book"; without it the titles and fileId stay null.
                    JSONObject bookObj = jsonObj.getJSONObject("book");
                    examInfo.bookId = bookObj.optLong("id", 0);
                    examInfo.bookTitle = bookObj.optString("book_title", "");
                    examInfo.bookTitleCn = bookObj
                            .optString("book_title_cn", "");
                    examInfo.fileId = bookObj.optString("file_id", "");
                } catch (Exception e) {
                    KLog.e("StudentExamList",
                            "StudentExamList: Failed to parse book info", e);
                }

                try {
                    // Without "teacher", teacherId stays 0 and both names stay null.
                    JSONObject teacherObj = jsonObj.getJSONObject("teacher");
                    examInfo.teacherId = teacherObj.optLong("id", 0);
                    examInfo.teacherName = teacherObj.optString("name", "");
                    examInfo.teacherDisplayName = teacherObj.optString(
                            "display_name", "");
                } catch (Exception e) {
                    KLog.e("StudentExamList",
                            "StudentExamList: Failed to parse teacher info", e);
                }

                // The null fallback keeps a missing score null, and the check also maps empty text
                // and the literal "null" to null, e.g. "88" stays "88" and "" becomes null.
                examInfo.score = jsonObj.optString("score", null);
                if (TextUtils.isEmpty(examInfo.score)
                        || TextUtils.equals(examInfo.score, "null")) {
                    examInfo.score = null;
                }
                // Missing created or modified times give 0.
                examInfo.createdTime = jsonObj.optLong("created_time");
                examInfo.modifiedTime = jsonObj.optLong("modified_time");
                studentExamList.exams.add(examInfo);
            }
        }
        return studentExamList;
    }
}
