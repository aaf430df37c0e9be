/*
 * Base user record with the three type codes; Student, Teacher and Director set their type in
 * their constructors.
 */
package com.mivetor.kwb.auth;

import android.content.ContentValues;
import android.database.Cursor;

import org.json.JSONObject;

public class User {

    /**
     * Type codes; fromJson accepts only these three.
     */
    public static final int STUDENT = 1;
    public static final int TEACHER = 10;
    public static final int DIRECTOR = 20;

    public long id;
    public String phone;
    public String loginName;
    public String token;
    public String displayName;
    public int type;

    public int active;
    public int gender;
    public Director myDirector;

    /**
     * Fills id, loginName and displayName, then throws IllegalArgumentException for any type other
     * than the three codes, e.g. type 5, so no user is returned for a bad type.
     */
    public static User fromJson(JSONObject data, int type) {
        User user = new User();
        user.id = data.optLong("id");
        user.loginName = data.optString("name");
        user.displayName = data.optString("display_name");
        if (type != STUDENT && type != TEACHER && type != DIRECTOR) {
            throw new IllegalArgumentException("Wrong user type");
        }
        user.type = type;
        return user;
    }

    public ContentValues toContentValues() {
        ContentValues values = new ContentValues();
        return values;
    }

    public static User recoveryFromCursor(Cursor cursor) {
        User user = new User();
        return user;
    }

}
