/*
 * Stores and reads notification rows through a ContentResolver, converting between
 * NotificationModel and column values with setValues and parseToModel, which use the same column
 * names. A process-wide instance from getInstance holds the resolver, and the query, insert and
 * update helpers do nothing or return null or 0 when it is unset. Single notifications are
 * upserted by msgId. A list is merged in one batch that marks only unseen messages as new.
 * updateNotificaiotnsRead clears the isnew flag.
 */
package com.mivetor.kwb.dbadapter;

import android.content.ContentProviderOperation;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.OperationApplicationException;
import android.database.Cursor;
import android.net.Uri;
import android.os.RemoteException;

import com.mivetor.kwb.database.DBTableNotification;
import com.mivetor.kwb.datamodel.NotificationModel;
import com.mivetor.kwb.util.CommonUtils;
import com.mivetor.kwb.util.KLog;

import java.util.ArrayList;
import java.util.List;

public class NotificationDbAdapter {
	private static final String TAG = "NotificationDbAdapter";
	private static NotificationDbAdapter sInstance;
	private Uri mNotificationsUri;
	private ContentResolver mContentResolver;

	private NotificationDbAdapter() {
		mNotificationsUri = DBTableNotification.URI_NOTIFICATION;
	}

	/**
	 * Creates the single instance on the first call. Each call with a non-null context replaces
	 * the resolver with the one from the application context rather than the caller's context.
	 * With a null context the earlier resolver, possibly none, stays in place.
	 */
	public synchronized static NotificationDbAdapter getInstance(Context context) {
		if (sInstance == null) {
			sInstance = new NotificationDbAdapter();
		}

		if (context != null) {
			sInstance.mContentResolver = context.getApplicationContext()
					.getContentResolver();
		} else {
			KLog.e(TAG, "book db adapter context is null.");
		}

		return sInstance;
	}

	
	/**
	 * Looks the message up by msgId first, then either overwrites the stored row through
	 * updateNotification or inserts a new one. The model's own mIsNew is written unchanged in both
	 * cases.
	 */
	public void insertOrUpdateNotification(NotificationModel model){
		NotificationModel storedModel = getNotificationByMsgId(model.mMsgId);
		
		if (storedModel != null) {
			updateNotification(model);
		} else {
			insertNotification(model);
		}
	}
	
	/**
	 * Sets isnew to 0 on all rows, since the update has no selection.
	 */
	public void updateNotificaiotnsRead(){
		ContentValues values = new ContentValues();
		values.put("isnew", 0);
		mContentResolver.update(mNotificationsUri, values, null,null);
	}
	
	/**
	 * Reads every row and stops at the first one whose mIsNew equals 1, so an empty table gives
	 * false.
	 */
	public boolean checkIfNewNotifcations(){
		List<NotificationModel> models = getAllNotifications();
		boolean isNew = false;
		
		for(NotificationModel model : models){
			if(model.mIsNew == 1){
				isNew = true;
				break;
			}
		}
		
		KLog.d(TAG, "checkIfNewNotifcations  "+ isNew );
		return isNew;
	}
	
	/**
	 * Queries the notification URI plus "msgid/<id>" (for example msgid/42) and parses only the
	 * first row. Returns null when there is no resolver, no row, or the query throws, and the
	 * cursor is closed in each case.
	 */
	public NotificationModel getNotificationByMsgId(long pMsgId){
		Cursor c = null;
		NotificationModel model = null;
		try {
			if (mContentResolver != null) {
				Uri uri = Uri
						.withAppendedPath(mNotificationsUri, "msgid/" + pMsgId);

				c = mContentResolver.query(uri, null, null, null, null);

				if (c != null && c.moveToFirst()) {
					model = parseToModel(c);
				}
			}
		} catch (Exception e) {
			KLog.e(TAG, "executing method getBookByBookId", e);
		} finally {
			CommonUtils.closeCursor(c);
		}
		return model;
	}
	
	private void insertNotification(NotificationModel pNotificationModel) {
		if (pNotificationModel == null) {
			throw new IllegalArgumentException(
					"Method insertBook: NotificationModel is null");
		}

		if (mContentResolver != null) {
			mContentResolver.insert(mNotificationsUri, setValues(pNotificationModel));
		}
	}

	/**
	 * Matches rows by the msgId column and returns how many were changed: 0 for a null model or
	 * without a resolver.
	 */
	private int updateNotification(NotificationModel pNotificationModel) {
		int update = 0;

		if (pNotificationModel != null) {
			String where = "msgId =? ";
			String[] selectionArgs = { String.valueOf(pNotificationModel.mMsgId) };

			if (mContentResolver != null) {
				update = mContentResolver.update(mNotificationsUri, setValues(pNotificationModel),
						where, selectionArgs);
			}
		}

		return update;
	}
	
	/**
	 * Sorts each incoming model against the table, which is read once up front. Example: with
	 * stored msgIds {1, 2} and incoming {2, 3}, 2 becomes an update with mIsNew 0 and 3 an insert
	 * with mIsNew 1. With an empty table, 3 would be inserted with mIsNew 0. Incoming models are
	 * changed in place.
	 */
	public void insertOrUpdateNotificationList(
			List<NotificationModel> pNotificationModels) {
		if (pNotificationModels != null && !pNotificationModels.isEmpty()) {
			boolean isDbEmpty;

			List<NotificationModel> storedModels = getAllNotifications();
			if (storedModels == null || storedModels.size() == 0) {
				isDbEmpty = true;
			} else {
				isDbEmpty = false;
			}

			List<NotificationModel> updateModels = new ArrayList<NotificationModel>();
			List<NotificationModel> insertModels = new ArrayList<NotificationModel>();

			for (NotificationModel nModel : pNotificationModels) {
				boolean exist = false;
				for (NotificationModel dbModel : storedModels) {
					if (dbModel.mMsgId == nModel.mMsgId) {
						exist = true;
						nModel.mIsNew = 0;
						updateModels.add(nModel);
					}
				}

				if (!exist) {
					// nothing is marked as new when the table was empty before
					if (isDbEmpty) {
						nModel.mIsNew = 0;
					} else {
						nModel.mIsNew = 1;
					}

					insertModels.add(nModel);
				}
			}

			// Inserts are queued before updates, and updates address each row through the
			// msgid/<id> path instead of a selection.
			ArrayList<ContentProviderOperation> ops = new ArrayList<ContentProviderOperation>();

			ContentProviderOperation operation;
			for (NotificationModel model : insertModels) {
				operation = ContentProviderOperation.newInsert(mNotificationsUri)
						.withValues(setValues(model)).build();
				ops.add(operation);

			}

			for (NotificationModel model : updateModels) {
				operation = ContentProviderOperation
						.newUpdate(Uri.withAppendedPath(mNotificationsUri, "msgid/" + model.mMsgId))
						.withValues(setValues(model)).build();
				ops.add(operation);

			}

			// Batch exceptions are only logged and are not passed on to the caller.
			try {
				// send this operation to content provider for updating
				mContentResolver.applyBatch(
						"com.mivetor.kwb.userdata", ops);
			} catch (RemoteException e) {
				KLog.w(TAG, "Refresh friend's information failed: " + e);
			} catch (OperationApplicationException e) {
				KLog.w(TAG, "Refresh friend's information failed: " + e);
			}

		} else {
			KLog.w(TAG, "No friend's information need to be update.");
		}
	}

	/**
	 * Walks the cursor from the first to the last row, parsing each one into a model. Returns null
	 * without a resolver and an empty list when there are no rows. If the query or parsing throws,
	 * it returns the rows read so far.
	 */
	public List<NotificationModel> getAllNotifications() {
		Cursor c = null;

		List<NotificationModel> models = new ArrayList<NotificationModel>();
		if (mContentResolver == null) {
			models = null;
		} else {
			try {
				c = mContentResolver.query(mNotificationsUri, null, null, null, null);

				if (c != null && c.moveToFirst()) {
					while (!c.isAfterLast()) {
						NotificationModel model = parseToModel(c);
						models.add(model);
						c.moveToNext();
					}
				}

			} catch (Exception e) {
				KLog.e(TAG, "An error occured while executing queryProfileList",
						e);
			} finally {
				CommonUtils.closeCursor(c);
			}
		}

		return models;
	}
	
	/**
	 * Maps every model field to its column, with names that must match those parseToModel reads.
	 * Returns null for a null model.
	 */
	private ContentValues setValues(NotificationModel pModel) {
		if (pModel == null) {
			KLog.w(TAG, "Method setValues: NotificationModel is null");
			return null;
		}
		ContentValues values = new ContentValues();
		values.put("msgId", pModel.mMsgId);
		values.put("userID", pModel.mUserId);
		values.put("type", pModel.mType);
		values.put("subject", pModel.mSubject);
		values.put("body", pModel.mBody);
		values.put("created_time", pModel.mCreatedTime);
		values.put("phone", pModel.mPhone);
		values.put("isnew", pModel.mIsNew);
		
		return values;
	}

	/**
	 * Reads the cursor's current row without moving it, so the caller positions and advances the
	 * cursor.
	 */
	private NotificationModel parseToModel(Cursor pCursor) {
		
		if (pCursor == null) {
			KLog.w(TAG, "Method parseToModel: Cursor is null");
			return null;
		}

		NotificationModel model = new NotificationModel();

		model.mMsgId = pCursor.getLong(pCursor
				.getColumnIndex("msgId"));
		model.mUserId = pCursor.getLong(pCursor
				.getColumnIndex("userID"));
		model.mType = pCursor.getInt(pCursor
				.getColumnIndex("type"));
		model.mSubject = pCursor.getString(pCursor
				.getColumnIndex("subject"));
		model.mBody = pCursor.getString(pCursor
				.getColumnIndex("body"));
		model.mCreatedTime = pCursor.getLong(pCursor
				.getColumnIndex("created_time"));
		model.mPhone = pCursor.getString(pCursor
				.getColumnIndex("phone"));
		model.mIsNew = pCursor.getInt(pCursor.getColumnIndex("isnew"));

		return model;
	}
}
