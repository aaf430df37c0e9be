/*
 * Keeps user profile rows behind a ContentResolver and tracks which one is active through the
 * is_active column. A process-wide instance from getInstance holds the resolver, and the helpers
 * do nothing or return null, 0 or -1 when it is unset. Both insertOrUpdateProfile overloads first
 * clear is_active on every other user. They then flag the given user active and update or insert
 * its row, depending on whether getProfileByUserId finds one. The ContentValues overloads write
 * only the keys supplied, while the ProfileModel overloads write every column built by setValues,
 * which parseToModel reads back.
 */
package com.mivetor.kwb.dbadapter;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

import com.mivetor.kwb.database.DBTableProfile;
import com.mivetor.kwb.datamodel.ProfileModel;
import com.mivetor.kwb.util.CommonUtils;
import com.mivetor.kwb.util.KLog;

public class ProfileDbAdapter {

    private static final String TAG = "ProfileDbAdapter";
    private static ProfileDbAdapter sInstance;
    private Uri mProfilesUri;
    private ContentResolver mContentResolver;
    
    
    private ProfileDbAdapter() {
        mProfilesUri = DBTableProfile.URI_PROFILE;
    }

    /**
     * Creates the single instance on the first call. Each call with a non-null context replaces
     * the resolver with the one from the application context. With a null context the earlier
     * resolver, possibly none, is kept.
     */
    public synchronized static ProfileDbAdapter getInstance(Context context) {
        if (sInstance == null) {
            sInstance = new ProfileDbAdapter();
        }

        if (context != null) {
            
            sInstance.mContentResolver = context.getApplicationContext().getContentResolver();
        } else {
            
            KLog.e(TAG, "profile db adapter context is null.");
        }

        return sInstance;
    }

    /**
     * Queries the "active" path under the profile URI and parses only the first row, so any
     * further rows returned are ignored. Returns null when there is no resolver, no row, or the
     * query throws, and the cursor is closed in each case.
     */
    public ProfileModel getActiveProfile() {
        ProfileModel profile = null;
        Cursor c = null;

        try {
            if (mContentResolver != null) {
                Uri uri = Uri.withAppendedPath(mProfilesUri, "active");
                c = mContentResolver.query(uri, null, null, null, null);
                if (c != null && c.moveToFirst()) {
                    profile = parseToModel(c);
                }
            }
        } catch (Exception e) {
            KLog.e(TAG, "executing method getActiveProfile ", e);
        } finally {
            CommonUtils.closeCursor(c);
        }

        return profile;
    }

    /**
     * Requires a "userId" key, and without it nothing is written. Other users are deactivated
     * before the lookup, and is_active 1 is added to the caller's values, so an update also
     * reactivates an existing row. Example: with rows for users 5 and 7 and values for 7, row 5
     * gets is_active 0, then row 7 is updated with the given keys plus is_active 1.
     */
    public void insertOrUpdateProfile(ContentValues values) {

        Long userId = values.getAsLong("userId");

        if (userId == null) {
            KLog.e(TAG, "insertOrUpdateProfile failed by userid null");
            return;
        }

        setOtherProfilesInActive(userId.longValue());

        values.put("is_active", 1);

        if (null != getProfileByUserId(userId.longValue())) {
            updateProfile(values);
        } else {
            insertProfile(values);
        }
    }

    /**
     * Only the keys present in pValues are changed. If "userId" is absent, the active profile's id
     * is used and written into the caller's pValues. Returns the number of rows changed, or 0
     * without a resolver or, lacking "userId", without an active profile.
     */
    public int updateProfile(ContentValues pValues) {
        int nUpdateNumber = 0;
        if (pValues == null) {
            throw new IllegalArgumentException("Method updateProfile:values is null");
        }

        Long userId = pValues.getAsLong("userId");
        if (userId == null) {
            ProfileModel active = getActiveProfile();
            if (active == null) {
                return nUpdateNumber;
            }
            userId = active.mUserId;
            pValues.put("userId", userId);
        }

        String where = "userId =? ";
        String[] selectionArgs = { String.valueOf(userId) };

        if (mContentResolver != null) {
            nUpdateNumber = mContentResolver.update(mProfilesUri, pValues, where, selectionArgs);
        }

        return nUpdateNumber;
    }

    /**
     * Called from insertOrUpdateProfile, whose values already hold userId and is_active 1. It
     * writes nothing without a resolver.
     */
    private void insertProfile(ContentValues pValues) {

        if (pValues == null) {
            throw new IllegalArgumentException("Method insertProfile: values is null");
        }

        if (mContentResolver != null) {
            mContentResolver.insert(mProfilesUri, pValues);
        }
    }

    /**
     * Follows the same order as the ContentValues overload, but sets mIsActive on the caller's
     * model and writes every column from setValues. Any field the model leaves at its default
     * therefore replaces the stored value.
     */
    public void insertOrUpdateProfile(ProfileModel pProfile) {

        setOtherProfilesInActive(pProfile.mUserId);

        pProfile.mIsActive = true;

        if (null != getProfileByUserId(pProfile.mUserId)) {
            updateProfile(pProfile);
        } else {
            insertProfile(pProfile);
        }
    }

    /**
     * Rewrites every mapped column of the row whose userId equals the model's, including is_active
     * taken from mIsActive. Returns the number of rows changed, or 0 without a resolver.
     */
    public int updateProfile(ProfileModel pProfile) {
        int nUpdateNumber = 0;

        if (pProfile == null) {
            throw new IllegalArgumentException("Method updateProfile:ProfileModel is null");
        }

        String where = "userId =? ";
        String[] selectionArgs = { String.valueOf(pProfile.mUserId) };

        if (mContentResolver != null) {
            nUpdateNumber = mContentResolver.update(mProfilesUri, setValues(pProfile), where,
                    selectionArgs);
        }

        return nUpdateNumber;
    }

    /**
     * Throws on a null model, and without a resolver it writes nothing and reports nothing.
     */
    private void insertProfile(ProfileModel pProfile) {

        if (pProfile == null) {
            throw new IllegalArgumentException("Method insertProfile: ProfileModel is null");
        }

        if (mContentResolver != null) {
            mContentResolver.insert(mProfilesUri, setValues(pProfile));
        }
    }

    /**
     * Selects by userId and parses the first row. A query exception is logged and reported as
     * null, which makes the insertOrUpdateProfile callers insert a new row.
     */
    private ProfileModel getProfileByUserId(long userId) {
        ProfileModel profile = null;
        Cursor c = null;

        String where = "userId =? ";
        String[] selectionArgs = { String.valueOf(userId) };
        try {
            if (mContentResolver != null) {
                c = mContentResolver.query(mProfilesUri, null, where, selectionArgs, null);
                if (c != null && c.moveToFirst()) {
                    profile = parseToModel(c);
                }
            }
        } catch (Exception e) {
            KLog.e(TAG, "An error occured while executing method getProfileByUserId: ", e);
        } finally {
            CommonUtils.closeCursor(c);
        }

        return profile;
    }

    /**
     * Clears is_active on every row whose userId differs from the argument and returns the count.
     * Example: with rows 5, 7 and 9 and argument 7, rows 5 and 9 are set to 0 and 2 is returned.
     * Row 7 keeps whatever flag it had.
     */
    private int setOtherProfilesInActive(long userId) {

        int affectedRows = 0;

        ContentValues values = new ContentValues();
        values.put("is_active", 0);

        if (mContentResolver != null) {
            String where = "userId !=? ";
            String[] selectionArgs = { String.valueOf(userId) };

            affectedRows = mContentResolver.update(mProfilesUri, values, where, selectionArgs);
        }

        return affectedRows;
    }

    /**
     * Finds the active profile and rewrites only its is_active flag. Returns -1 when there is no
     * active profile or no resolver, and the updated row count otherwise. Passing true cannot
     * activate another profile, since only the row already found active is targeted.
     */
    public int setCurrentProfileActiveStatus(boolean active) {
        ProfileModel currentActive = getActiveProfile();

        if (currentActive == null) {
            return -1;
        } else {
            ContentValues values = new ContentValues();
            values.put("is_active", active ? 1 : 0);

            if (mContentResolver == null) {
                return -1;
            }

            String where = "userId =? ";
            String[] selectionArgs = { String.valueOf(currentActive.mUserId) };

            return mContentResolver.update(mProfilesUri, values, where, selectionArgs);
        }
    }

    /**
     * Stores mIsActive as 1 or 0 and every other field as it is, with column names that must stay
     * in step with parseToModel. Returns null for a null model.
     */
    private ContentValues setValues(ProfileModel pProfile) {
        if (pProfile == null) {
            KLog.w(TAG, "Method setValues: ProfileModel is null");
            return null;
        }
        ContentValues values = new ContentValues();
        values.put("userId", pProfile.mUserId);
        values.put("email", pProfile.mEmail);
        values.put("phone", pProfile.mPhone);
        values.put("loginName", pProfile.mLoginName);
        values.put("displayName", pProfile.mDisplayName);
        values.put("token", pProfile.mToken);
        values.put("gender", pProfile.mGender);
        values.put("age", pProfile.mAge);
        values.put("credit", pProfile.mCredit);
        values.put("is_active", pProfile.mIsActive ? 1 : 0);
        values.put("photo_path", pProfile.mPhotoPath);
        values.put("user_type", pProfile.mUserType);
        values.put("class_id", pProfile.mClassId);
        values.put("bookset_id", pProfile.mBooksetId);
        values.put("class_name", pProfile.mClassName);
        values.put("is_vip", pProfile.mIsVip);
        values.put("vip_time", pProfile.mVipTime);
        values.put("teacher_id", pProfile.mTeacherId);
        values.put("teacher_displayname", pProfile.mTeacherDisplayName);
        values.put("teacher_name", pProfile.mTeacherName);
        values.put("teacher_phone", pProfile.mTeacherPhone);
        values.put("student_total", pProfile.mStudentTotal);
        values.put("student_vip", pProfile.mStudentVip);
        values.put("director_id", pProfile.mDirectorId);
        values.put("director_displayname", pProfile.mDirectorDisplayName);
        values.put("director_name", pProfile.mDirectorName);
        values.put("director_phone", pProfile.mDirectorPhone);
        
        return values;
    }

    /**
     * Reads the current row without moving the cursor. is_active becomes true only for the value
     * 1, so any other stored number reads as inactive.
     */
    private ProfileModel parseToModel(Cursor pCursor) {
        if (pCursor == null) {
            KLog.w(TAG, "Method parseToModel: Cursor is null");
            return null;
        }

        ProfileModel profile = new ProfileModel();

        profile.mUserId = pCursor.getLong(pCursor.getColumnIndex("userId"));
        profile.mEmail = pCursor.getString(pCursor.getColumnIndex("email"));
        profile.mPhone = pCursor.getString(pCursor.getColumnIndex("phone"));
        profile.mLoginName = pCursor.getString(pCursor.getColumnIndex("loginName"));
        profile.mDisplayName = pCursor.getString(pCursor.getColumnIndex("displayName"));
        profile.mToken = pCursor.getString(pCursor.getColumnIndex("token"));
        profile.mGender = pCursor.getInt(pCursor.getColumnIndex("gender"));
        profile.mAge = pCursor.getInt(pCursor.getColumnIndex("age"));
        profile.mCredit = pCursor.getInt(pCursor.getColumnIndex("credit"));
        profile.mIsActive = pCursor.getInt(pCursor.getColumnIndex("is_active")) == 1;
        profile.mPhotoPath = pCursor.getString(pCursor.getColumnIndex("photo_path"));
        profile.mUserType = pCursor.getInt(pCursor.getColumnIndex("user_type"));
        profile.mClassId = pCursor.getInt(pCursor.getColumnIndex("class_id"));
        profile.mBooksetId = pCursor.getInt(pCursor.getColumnIndex("bookset_id"));
        profile.mClassName = pCursor.getString(pCursor.getColumnIndex("class_name"));
        profile.mIsVip = pCursor.getInt(pCursor.getColumnIndex("is_vip"));
        profile.mVipTime = pCursor.getLong(pCursor.getColumnIndex("vip_time"));
        profile.mTeacherId = pCursor.getInt(pCursor.getColumnIndex("teacher_id"));
        profile.mTeacherDisplayName = pCursor.getString(pCursor.getColumnIndex("teacher_displayname"));
        profile.mTeacherName = pCursor.getString(pCursor.getColumnIndex("teacher_name"));
        profile.mTeacherPhone = pCursor.getString(pCursor.getColumnIndex("teacher_phone"));
        profile.mStudentTotal = pCursor.getInt(pCursor.getColumnIndex("student_total"));
        profile.mStudentVip = pCursor.getInt(pCursor.getColumnIndex("student_vip"));
        profile.mDirectorId = pCursor.getInt(pCursor.getColumnIndex("director_id"));
        profile.mDirectorDisplayName = pCursor.getString(pCursor.getColumnIndex("director_displayname"));
        profile.mDirectorName = pCursor.getString(pCursor.getColumnIndex("director_name"));
        profile.mDirectorPhone = pCursor.getString(pCursor.getColumnIndex("director_phone"));
        
        
        return profile;
    }
}
