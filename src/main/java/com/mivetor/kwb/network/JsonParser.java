/*
 * Converts org.json objects from server responses into the app's data models, and the user profile
 * into a ContentValues map keyed by column names. Each method is static and stateless. Each reads
 * one object, or for exams an array inside one object, and returns a fresh result. Missing fields
 * fall back to org.json's opt defaults of 0, false or the empty string, except where a method
 * passes its own fallback.
 */
package com.mivetor.kwb.network;

import android.content.ContentValues;
import android.text.TextUtils;

import com.mivetor.kwb.auth.User;
import com.mivetor.kwb.datamodel.BookReadModel;
import com.mivetor.kwb.datamodel.BookShelfModel;
import com.mivetor.kwb.datamodel.ExamModel;
import com.mivetor.kwb.datamodel.NotificationModel;
import com.mivetor.kwb.util.KLog;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class JsonParser {
    
    /**
     * The books, free books and assigned books values are kept as the raw strings received;
     * nothing here splits them into separate ids.
     */
    public static BookShelfModel parserBookShelf(JSONObject bookShelfJo){
        BookShelfModel model = new BookShelfModel();
        model.mBooksetId = bookShelfJo.optInt("id");
        model.mName = bookShelfJo.optString("name");
        model.mDescription = bookShelfJo.optString("description");
        model.mBooks = bookShelfJo.optString("books");
        model.mFreeBooks = bookShelfJo.optString("free_books");
        model.mAssignedBooks = bookShelfJo.optString("assigned_books");
        model.mSubscribed = bookShelfJo.optBoolean("subscribed");
        model.mSubStatus = bookShelfJo.optBoolean("sub_status");
        return model;
    }
    
    /**
     * The shelf id comes from the caller, not from the JSON, so every record parsed for one shelf
     * gets the same id.
     */
    public static BookReadModel parserBookRead(int bookshelfId, JSONObject bookReadJo){
        BookReadModel model = new BookReadModel();
        model.mBookSetId = bookshelfId;
        model.mBookId = bookReadJo.optLong("id");
        model.mProgress = bookReadJo.optInt("progress");
        model.mModifyTime = bookReadJo.optString("modified_time");
        return model;
    }
    
    /**
     * Top-level keys are copied only when present, so an absent key leaves its column out of the
     * result instead of writing a default. The nested teacher and director blocks always write
     * their columns. The class block writes its columns only when class is present or the user is
     * a student.
     */
    public static ContentValues parseProfile(final JSONObject userJo) {
        ContentValues values = new ContentValues();
        if (userJo.has("id"))
            values.put("userId", userJo.optLong("id"));
        if (userJo.has("type"))
            values.put("user_type", userJo.optInt("type"));
        if (userJo.has("name"))
            values.put("loginName", userJo.optString("name"));
        if (userJo.has("token"))
            values.put("token", userJo.optString("token"));
        if (userJo.has("phone"))
            values.put("phone", userJo.optString("phone"));
    
        if (userJo.has("display_name"))
            values.put("displayName",
                    userJo.optString("display_name"));
        if (userJo.has("vip_time"))
            values.put("vip_time", userJo.optLong("vip_time"));
        // The server's account_status value is stored under the is_vip column.
        if (userJo.has("account_status"))
            values.put("is_vip", userJo.optInt("account_status"));
        // When class is absent and the type is not User.STUDENT, no class columns are written at
        // all. A missing type reads as 0 through optInt before this comparison.
        JSONObject classJo = userJo.optJSONObject("class");
        if (classJo != null) {
            values.put("class_id", classJo.optInt("id"));
            values.put("class_name", classJo.optString("name"));
            values.put("bookset_id", classJo.optInt("bookset_id"));
        } else if (userJo.optInt("type") == User.STUDENT) {
            // a user of type 1 without a class gets the class fields cleared
            values.put("class_id", 0);
            values.put("class_name", "");
            values.put("bookset_id", 0);
        }
    
        JSONObject teacherJo = userJo.optJSONObject("teacher");
        if (teacherJo != null) {
            values.put("teacher_id", teacherJo.optInt("id"));
            values.put("teacher_name", teacherJo.optString("name"));
            values.put("teacher_displayname",
                    teacherJo.optString("display_name"));
        } else {
            // Without a teacher object the teacher columns are set to 0 and empty strings, so the
            // result always carries these three columns.
            values.put("teacher_id", 0);
            values.put("teacher_name", "");
            values.put("teacher_displayname", "");
        }
    
        JSONObject directorJo = userJo.optJSONObject("director");
        if (directorJo != null) {
            values.put("director_id", directorJo.optInt("id"));
            values.put("director_name", directorJo.optString("name"));
            values.put("director_displayname",
                    directorJo.optString("display_name"));
            values.put("director_phone", directorJo.optString("phone"));
        } else {
            // A missing director resets all four director columns in the same way as a missing
            // teacher.
            values.put("director_id", 0);
            values.put("director_name", "");
            values.put("director_displayname", "");
            values.put("director_phone", "");
        }
    
        return values;
    }
    
    /**
     * Every exam in the list gets the same user id, read once from the top-level student field.
     */
    public static List<ExamModel> parserExam(JSONObject examsInfo) {
        List<ExamModel> examList = new ArrayList<>();
        int userId = examsInfo.optInt("student");
        JSONArray exams = examsInfo.optJSONArray("exams");
        // A missing or empty exams array yields an empty list, never null.
        if(exams==null || exams.length()<=0){
            return examList;
        }
        for(int i=0;i<exams.length();i++){
            ExamModel item = new ExamModel();
            item.mUserId = userId;
    
            JSONObject jo = exams.optJSONObject(i);
            item.mExamId = jo.optInt("exam_id");
            JSONObject classJo;
            // getJSONObject throws when class is missing or is not an object. The catch logs this
            // and leaves the class fields as ExamModel set them. The book and teacher blocks are
            // still parsed independently, each in its own try.
            try {
                classJo = jo.getJSONObject("class");
                item.mClassId = classJo.optInt("id", 0);
                item.mClassName = classJo.optString("name", "");
            } catch (Exception e) {
                KLog.e("StudentExamList", "StudentExamList: Failed to parse class info", e);
            }
            JSONObject bookJo;
            try {
                bookJo = jo.getJSONObject("book");
                item.mBookId = bookJo.optLong("id", 0);
                item.mBookTitle = bookJo.optString("book_title", "");
                item.mBookTitleCn = bookJo.optString("book_title_cn", "");
                item.mFileId = bookJo.optString("file_id", "");
            } catch (Exception e) {
                KLog.e("StudentExamList", "StudentExamList: Failed to parse book info", e);
            }
            JSONObject teacherJo;
            try {
                teacherJo = jo.getJSONObject("teacher");
                item.mTeacherId = teacherJo.optInt("id", 0);
                item.mTeacherName = teacherJo.optString("name", "");
                item.mTeacherDisplayName = teacherJo.optString("display_name", "");
            } catch (Exception e) {
                KLog.e("StudentExamList", "StudentExamList: Failed to parse teacher info", e);
            }
            // org.json turns a JSON null into the string "null", so that value, an empty value and
            // a missing value all become null. For example, {"score": null} gives null and
            // {"score": "85"} keeps "85".
            item.mScore = jo.optString("score", null);
            if(TextUtils.isEmpty(item.mScore) || TextUtils.equals(item.mScore, "null")){
                item.mScore = null;
            }
            item.mCreateTime = jo.optString("created_time");
            item.mModifyTime = jo.optString("modified_time");
            examList.add(item);
        }
        return examList;
    }
    
    public static NotificationModel parseNotification(JSONObject msgInfo){
        NotificationModel msg = new NotificationModel();
        // created_time is read here as a long, while the book and exam times are kept as strings.
        msg.mMsgId = msgInfo.optLong("id");
        msg.mBody = msgInfo.optString("body");
        msg.mSubject = msgInfo.optString("subject");
        msg.mCreatedTime = msgInfo.optLong("created_time");
        msg.mType = msgInfo.optInt("type");
        msg.mUserId = msgInfo.optInt("user_id");
        return msg;
    }
    
}
