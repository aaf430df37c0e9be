/*
 * Builds a class record from JSON, including assigned book ids that arrive as one comma-separated
 * string.
 */
package com.mivetor.kwb.auth;

import android.text.TextUtils;

import java.util.Arrays;
import java.util.List;

import org.json.JSONObject;

public class ClassInfo {
    public long classId;
    public String name;
    public long bookSetId;
    public long creatorId;
    public long createTimeStamp;
    public List<String> assignHomeworkList;

    public static ClassInfo fromJson(JSONObject json) {
        ClassInfo classInfo = new ClassInfo();
        classInfo.classId = json.optLong("id");
        classInfo.name = json.optString("name");
        classInfo.bookSetId = json.optLong("bookset_id");
        classInfo.creatorId = json.optLong("created_by");
        classInfo.createTimeStamp = json.optLong("created_time", 0);

        // The null fallback marks a missing key; the literal "null" check covers a JSON null read
        // back as text.
        String assignedBooks = json.optString("assigned_books", null);
        if (!TextUtils.isEmpty(assignedBooks)
                && !TextUtils.equals(assignedBooks, "null")) {
            // For example "3,7" gives ["3","7"]; spaces are kept, so "3, 7" gives " 7".
            // Arrays.asList returns a fixed-size list, and assignHomeworkList stays null when
            // there are no ids.
            String[] ids = assignedBooks.split(",");
            classInfo.assignHomeworkList = Arrays.asList(ids);
        }
        return classInfo;
    }
}
