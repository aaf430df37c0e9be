/*
 * Message record parsed from JSON, with a test that marks system messages by user id.
 */
package com.mivetor.kwb.auth;

import org.json.JSONObject;

public class Message {
    public long id;
    public long userId;
    public String phone;
    public String body;
    public String subject;
    public long createdTime;
    public int type;

    public boolean isSystemMessage() {
        // Any userId of zero or below counts as a system message.
        return userId <= 0l;
    }

    /**
     * Reads id, body, subject, created_time and type; userId and phone keep their defaults of 0
     * and null.
     */
    public static Message fromJson(JSONObject data) {
        Message message = new Message();
        message.id = data.optLong("id");
        message.body = data.optString("body");
        message.subject = data.optString("subject");
        message.createdTime = data.optLong("created_time");
        message.type = data.optInt("type");
        return message;
    }
}
