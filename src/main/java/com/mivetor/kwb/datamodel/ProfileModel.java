/*
 * Serializable holder for the signed-in user's profile: account and contact details, VIP state,
 * credit, and the director, teacher and class the user belongs to. The USER_* constants are the
 * values meant for mUserType.
 */
package com.mivetor.kwb.datamodel;

import java.io.Serializable;

public class ProfileModel implements Serializable {
    private static final String TAG = "ProfileModel";

    /**
     * Codes for mUserType; 0, the default int, matches none of them, so a model that was never
     * filled in has no user type.
     */
    public static final int USER_NORMAL = 1;// normal user
    public static final int USER_VIP = 2;// vip user
    public static final int USER_VIP_EXPIRED = 3;// vip expired

    // basic info
    public long mUserId;
    public boolean mIsActive;
    public String mLoginName;
    public String mDisplayName;
    public String mEmail;
    public int mBooksetId;
    public int mUserType;// user_normal is general user, user_vip is vip user
    public int mGender;
    public String mPhone;
    public int mAge;

    public String mToken;
    public String mPhotoPath;

    /**
     * A separate int flag from mUserType, so the two are read and set independently.
     */
    public int mIsVip;// user is vip or general user
    public long mVipTime;

    public int mCredit;

    public String mDirectorName;// director name
    public String mDirectorPhone;
    public String mDirectorDisplayName;
    public int mDirectorId;

    public String mTeacherName;// teacher name
    public String mTeacherPhone;
    public String mTeacherDisplayName;
    public int mTeacherId;

    public String mClassName;// class name
    public int mClassId;// class id

    public int mStudentTotal;
    public int mStudentVip;// vip student count

    @Override
    public String toString() {
        // Prints eight of the fields; contact, VIP, credit, director and teacher details are left
        // out.
        String userId = mUserId + " ";
        String loginName = mLoginName + " ";
        String displayName = mDisplayName + " ";
        String bookSetId = mBooksetId + " ";
        String userType = mUserType + " ";
        String className = mClassName + " ";
        String token = mToken + " ";
        String photoPath = mPhotoPath + " ";
        String result = "mUserId = " + userId + "mLoginName = " + loginName + "mDisplayName = " + displayName +
                "mBooksetId = " + bookSetId + "mUserType = " + userType + "mClassName = " + className +
                "mToken = " + token + "mPhotoPath = " + photoPath;
        return result;
    }
}
