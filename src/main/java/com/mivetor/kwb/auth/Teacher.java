/*
 * User subclass for teachers, parsed from JSON together with counts of their students.
 */
package com.mivetor.kwb.auth;

import org.json.JSONObject;

public class Teacher extends User {

    /**
     * Counts start at 0 and stay there when "student_stat" is missing.
     */
    public static class StudentStat {
        public int total = 0;
        public int vip = 0;
    }

    public String teacherId;
    public StudentStat studentStat = new StudentStat();
    public long associateTime;

    public Teacher(String name) {
        // The one name given fills both teacherId and loginName.
        this.teacherId = name;
        loginName = name;
        type = TEACHER;
    }

    public static Teacher fromJson(JSONObject data) {
        String name = data.optString("name");
        Teacher teacher = new Teacher(name);
        teacher.id = data.optLong("id");
        teacher.displayName = data.optString("display_name");
        // Overwrites the TEACHER type set by the constructor with the JSON "type", which becomes 0
        // when the key is missing.
        teacher.type = data.optInt("type");
        // Scaled by 1000, e.g. 1500 becomes 1500000; a missing value gives 0.
        teacher.associateTime = data.optLong("associate_time", 0l) * 1000;
        // getJSONObject throws when "student_stat" is missing or not an object; the empty catch
        // swallows that, and the counts stay 0.
        try {
            JSONObject stat = data.getJSONObject("student_stat");
            if (stat != null) {
                teacher.studentStat.total = stat.optInt("total");
                teacher.studentStat.vip = stat.optInt("vip");
            }
        } catch (Exception e) {

        }
        return teacher;
    }

    @Override
    public String toString() {
        // Lists only loginName, type and displayName.
        return " loginName = " + loginName + " type = " + type
                + " displayName = " + displayName;
    }
}
