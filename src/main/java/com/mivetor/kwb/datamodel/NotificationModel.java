/*
 * Serializable holder for one message; isSystemMessage tells system notices from user messages by
 * the sign of mUserId.
 */
package com.mivetor.kwb.datamodel;

import java.io.Serializable;

public class NotificationModel implements Serializable {// notification
    private static final String TAG = "MessageModel";

    public long mMsgId;// message id
    public String mPhone;// send message phone number
    public long mUserId;// user id, if userId <= 0 the message is a system notification
    public int mType;
    public String mSubject;
    public String mBody;// message body
    /**
     * Kept as a long here, while the notification table's created_time column is TEXT.
     */
    public long mCreatedTime;
    public int mIsNew;

    /**
     * Zero and negative ids both count as system messages; mUserId 0 returns true and 15 returns
     * false.
     */
    public boolean isSystemMessage() {
        return mUserId <= 0;
    }

    @Override
    public String toString() {
        String msgId = mMsgId + " ";
        String userId = mUserId + " ";
        String type = mType + " ";
        String subject = mSubject + " ";
        String body = mBody + " ";
        String createdTime = mCreatedTime + " ";
        String result = "mMsgId = " + msgId + "mUserId = " + userId + "mType = " + type +
                "mSubject = " + subject + "mBody = " + body + "mCreatedTime = " + createdTime;
        return result;
    }
}
