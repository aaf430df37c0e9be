/*
 * Routes content URIs under the accounts authority to the profiles, book and exam tables of the
 * database AccountDbHelper supplies. A static UriMatcher turns each URI into an integer code.
 * Query, and the insert, update and delete hooks the base class calls, switch on that code to pick
 * a table. For routes ending in an id, they also add a condition built from the last path segment.
 * Reads register the request URI on the returned cursor, and writes that change rows pass the
 * affected URI to addNotifyChangeUri.
 */
package com.mivetor.kwb.database;

import android.content.ContentUris;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;

import com.mivetor.kwb.util.KLog;

public class KwbAccountsProvider extends BaseContentProvider {

	private static final String TAG = "AccountsProvider";

	/**
	 * Built once when the class loads. With NO_MATCH, match() returns -1 for any URI not added in
	 * the static block, so it falls to each switch's default branch.
	 */
	private static final UriMatcher URI_MATCHER = new UriMatcher(
			UriMatcher.NO_MATCH);

	/**
	 * The code values themselves carry no meaning, but they must stay distinct across all routes
	 * because every switch below dispatches on them.
	 */
	private static final int PROFILE = 1000;
	private static final int PROFILE_LIST = 1002; //获取用户列表
	private static final int PROFILE_ID = 1003; //获取用户的URI
	private static final int PROFILE_UID = 1004; // Profile by uid
	private static final int PROFILE_ACTIVE = 1005; // Active user
	
	private static final int BOOK = 2000;
	private static final int BOOK_BOOK_LIST = 2001;
	private static final int BOOK_BOOK_ID = 2002;
	private static final int BOOK_BOOK_FILE_ID = 2003;
	private static final int EXAM_BOOK_ID = 2004; // 获取书目全部考试信息
	

	static {
		URI_MATCHER.addURI(KwbDatabases.Accounts.AUTHORITY,
				DBTableProfile.TABLE_NAME, PROFILE);
		URI_MATCHER.addURI(KwbDatabases.Accounts.AUTHORITY,
				DBTableProfile.TABLE_NAME + "/list",
				PROFILE_LIST);
		// In UriMatcher, # matches only a numeric segment, so profiles/list reaches PROFILE_LIST
		// rather than PROFILE_ID. The * wildcard matches any single segment, so profiles/uid/abc
		// gives abc as its last segment.
		URI_MATCHER.addURI(KwbDatabases.Accounts.AUTHORITY,
				DBTableProfile.TABLE_NAME + "/#", PROFILE_ID);
		URI_MATCHER.addURI(KwbDatabases.Accounts.AUTHORITY,
				DBTableProfile.TABLE_NAME + "/uid/*",
				PROFILE_UID);
		URI_MATCHER.addURI(KwbDatabases.Accounts.AUTHORITY,
				DBTableProfile.TABLE_NAME + "/active",
				PROFILE_ACTIVE);
		
		URI_MATCHER.addURI(KwbDatabases.Accounts.AUTHORITY,
				"book", 
				BOOK);
		URI_MATCHER.addURI(KwbDatabases.Accounts.AUTHORITY,
				"book/list",
				BOOK_BOOK_LIST); // BOOK_LIST
		URI_MATCHER.addURI(KwbDatabases.Accounts.AUTHORITY,
				"book/bookid/*",
				BOOK_BOOK_ID);
		URI_MATCHER.addURI(KwbDatabases.Accounts.AUTHORITY,
				"book/fileid/*",
				BOOK_BOOK_FILE_ID);

		// Only query handles this route: insert returns null for it, and update and delete return
		// 0.
		URI_MATCHER.addURI(KwbDatabases.Accounts.AUTHORITY,
				"exam/bookid/*",
				EXAM_BOOK_ID);
	}

	@Override
	public boolean onCreate() {
		KLog.d(TAG, "KwbAccountsProvider onCreate()");
		return true;
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection,
			String[] selectionArgs, String sortOrder) {
		// Returns null without touching sqLiteOpenHelper when checkDBHelperAvailable reports
		// false.
		if (!checkDBHelperAvailable())
			return null;

		SQLiteQueryBuilder builder = new SQLiteQueryBuilder();
		final SQLiteDatabase database = sqLiteOpenHelper.getReadableDatabase();
		if (database == null || !database.isOpen())
			return null;
		String where = null;
		String tableName = null;
		Cursor cursor = null;
		int match_code = URI_MATCHER.match(uri);
		switch (match_code) {
		case PROFILE:
		case PROFILE_LIST:
			tableName = DBTableProfile.TABLE_NAME;
			builder.setTables(tableName);
			break;
		case PROFILE_ID:
			tableName = DBTableProfile.TABLE_NAME;
			builder.setTables(tableName);
			// For example, profiles/42 passes _ID and "42" to appendWhereClause and updateArgs,
			// and their results replace the caller's selection and arguments before the query
			// runs.
			selection = appendWhereClause(selection, DBTableProfile._ID);
			selectionArgs = updateArgs(selectionArgs, new String[] { uri.getLastPathSegment() });
			break;
		case PROFILE_UID:
			tableName = DBTableProfile.TABLE_NAME;
			builder.setTables(tableName);
			selection = appendWhereClause(selection, DBTableProfile.COLUMNS_USER_ID);
			selectionArgs = updateArgs(selectionArgs, new String[] { uri.getLastPathSegment() });
			break;
		case PROFILE_ACTIVE:
			tableName = DBTableProfile.TABLE_NAME;
			builder.setTables(tableName);
			where = DBTableProfile.COLUMNS_IS_ACTIVE + "=1";
			builder.appendWhere(where);
			break;
		case BOOK:
		case BOOK_BOOK_LIST:
			tableName = "book";
			builder.setTables(tableName);
			break;
		case BOOK_BOOK_ID:
			tableName = "book";
			builder.setTables(tableName);
			String bookid = uri.getLastPathSegment();
			selection = appendWhereClause(selection, "bookId");
			selectionArgs = updateArgs(selectionArgs, new String[] { bookid });
			break;
		case BOOK_BOOK_FILE_ID:
			tableName = "book";
			builder.setTables(tableName);
			String fileId = uri.getLastPathSegment();
			selection = appendWhereClause(selection, "fileId");
			selectionArgs = updateArgs(selectionArgs, new String[] { fileId });
			break;
		case EXAM_BOOK_ID:
			tableName = "exam";
			builder.setTables(tableName);
			String eBookid = uri.getLastPathSegment();
			selection = appendWhereClause(selection, "bookId");
			selectionArgs = updateArgs(selectionArgs, new String[] { eBookid });
			break;
		default:
			break;
		}
		// groupBy, having and limit are always null here, so callers control only the projection,
		// selection, arguments and sort order.
		cursor = builder.query(database, projection, selection, selectionArgs,
				null, null, sortOrder, null);
		if (cursor != null) {
			// SQLite cursors register for descendants of this URI, so a notification on profiles/7
			// also tells observers of a profiles cursor to requery.
			cursor.setNotificationUri(getContext().getContentResolver(), uri);
		}
		return cursor;
	}

	@Override
	public String getType(Uri uri) {
		return null;
	}

	@Override
	protected SQLiteOpenHelper getHelper() {
		return AccountDbHelper.getInstance(getContext());
	}

	@Override
	protected Uri insertInTransaction(Uri uri, ContentValues values) {
		// A null ContentValues is rejected before matching. Only the PROFILE and BOOK codes
		// insert; every other code, profiles/42 included, returns null.
		if (values == null) {
			KLog.w(TAG, "Nothing to be inserted.");
			return null;
		}
		Uri resultUri = null;
		String tableName = null;
		int match_code = URI_MATCHER.match(uri);
		long row_id;
		switch (match_code) {
		case PROFILE:
			tableName = DBTableProfile.TABLE_NAME;

			row_id = database.insert(tableName, null, values);

			// SQLiteDatabase.insert returns -1 on failure, so only a real row id yields a result
			// URI such as profiles/7 and a notification.
			if (row_id > 0) {
				resultUri = ContentUris.withAppendedId(uri, row_id);
				addNotifyChangeUri(resultUri);
			}
			break;
		case BOOK:
			tableName = "book";

			row_id = database.insert(tableName, null, values);

			if (row_id > 0) {
				resultUri = ContentUris.withAppendedId(uri, row_id);
				addNotifyChangeUri(resultUri);
			}
			break;
		}// End of switch

		return resultUri;
	}

	@Override
	protected int updateInTransaction(Uri uri, ContentValues values,
			String selection, String[] selectionArgs) {

		if (values == null) {
			KLog.w(TAG, "Nothing to be updated.");
			return 0;
		}

		String tableName = null;
		int update_count = 0;
		int match_code = URI_MATCHER.match(uri);

		switch (match_code) {
		case PROFILE:
			tableName = DBTableProfile.TABLE_NAME;
			break;
		case PROFILE_ID:
			tableName = DBTableProfile.TABLE_NAME;
			String id = uri.getLastPathSegment();
			selection = appendWhereClause(selection, DBTableProfile._ID);
			selectionArgs = updateArgs(selectionArgs, new String[] { id });
			break;
		case BOOK:
			tableName = "book";
			break;
		case BOOK_BOOK_ID:
			tableName = "book";
			String bookid = uri.getLastPathSegment();
			selection = appendWhereClause(selection, "bookId");
			selectionArgs = updateArgs(selectionArgs, new String[] { bookid });
			break;
		case BOOK_BOOK_FILE_ID:
			tableName = "book";
			String fileId = uri.getLastPathSegment();
			selection = appendWhereClause(selection, "fileId");
			selectionArgs = updateArgs(selectionArgs, new String[] { fileId });
			break;
		default:
			break;
		}

		// Codes with no case here, such as profiles/uid/... or -1, leave tableName null and return
		// 0 without touching the database.
		if (tableName == null)
			return 0;

		update_count = database.update(tableName, values, selection,
				selectionArgs);

		if (update_count > 0) {
			// The notified URI is the request URI as given, not one URI per changed row.
			addNotifyChangeUri(uri);
		}

		return update_count;
	}

	@Override
	protected int deleteInTransaction(Uri uri, String selection,
			String[] selectionArgs) {
		String tableName = null;
		int delete_count = 0;
		int match_code = URI_MATCHER.match(uri);

		switch (match_code) {
		case PROFILE:
			tableName = DBTableProfile.TABLE_NAME;
			break;
		case PROFILE_ID:
			tableName = DBTableProfile.TABLE_NAME;
			String id = uri.getLastPathSegment();
			selection = appendWhereClause(selection, DBTableProfile._ID);
			selectionArgs = updateArgs(selectionArgs, new String[] { id });
			break;
		case BOOK :
			tableName = "book";
			break;
		case BOOK_BOOK_ID :
			tableName = "book";
			String bookid = uri.getLastPathSegment();
			selection = appendWhereClause(selection, "bookId");
			selectionArgs = updateArgs(selectionArgs, new String[] { bookid });
			break;
		default:
			break;
		}

		if (tableName == null)
			return 0;

		// For PROFILE or BOOK with a null selection, SQLiteDatabase.delete removes every row of
		// the table.
		delete_count = database.delete(tableName, selection,
				selectionArgs);

		if (delete_count > 0) {
			addNotifyChangeUri(uri);
		}

		return delete_count;
	}

}
