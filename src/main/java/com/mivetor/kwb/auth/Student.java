/*
 * User subclass for students; fromJson fills identity, class and membership fields from JSON.
 */
package com.mivetor.kwb.auth;

import org.json.JSONObject;

public class Student extends User {

    public String phone;
    public ClassInfo classInfo;
    public long classId;
    public Teacher teacher;
    public long grade;
    public String teacherId;
    public int isVip;
    public long vipTime;

    /**
     * The one name given becomes both the phone and the login name.
     */
    public Student(String name) {
        phone = name;
        loginName = name;
        type = STUDENT;
    }

    public static Student fromJson(JSONObject data) {
        String name = data.optString("name");
        Student stu = new Student(name);
        stu.id = data.optLong("id");
        stu.displayName = data.optString("display_name");
        stu.classId = data.optLong("class_id");
        // vip_time is read with optInt and widened to long.
        stu.vipTime = data.optInt("vip_time");
        // isVip takes the raw "account_status" integer.
        stu.isVip = data.optInt("account_status");
        if (stu.vipTime < System.currentTimeMillis() / 1000)

        ;
        return stu;
    }
}
