/*
 * Serves the bookshelf, bookread, exam and notification tables of the database UserDataDbHelper
 * supplies, under the user data authority. A static UriMatcher maps each URI to a code. Query, and
 * the base class's insert, update and delete hooks, switch on that code to choose a table. For
 * keyed routes, they fold the last path segment into the selection through appendWhereClause and
 * updateArgs, using one column per route: booksetId, bookId, fileId, examId or msgId. Cursors are
 * registered on the request URI, and writes that change rows report their URI to
 * addNotifyChangeUri.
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

/**
 * ContentProvider for AppKwb User Data: Bookshelf &amp; Notification ,exam.
 */
public class KwbUserDataProvider extends BaseContentProvider {
	private static final String TAG = "KwbUserDataProvider";
	/**
	 * A URI not added below matches NO_MATCH (-1) and reaches no case in any switch. That includes
	 * the raw_query path declared for this authority.
	 */
	private static final UriMatcher URI_MATCHER = new UriMatcher(
			UriMatcher.NO_MATCH);

	/**
	 * Each table owns a block of codes. The base code stands for the whole table, and the codes
	 * after it are keyed lookups on that table.
	 */
	private static final int BOOKSHELF = 3000;
	private static final int BOOKSHELF_BOOKSET_ID = 3001; // 按书架套号查询
	private static final int BOOKREAD = 4000;
	private static final int BOOKREAD_BOOK_ID = 4001; // 按书目查询bookread表
	private static final int BOOKREAD_FILE_ID = 4002; // 按fileid查询具体的电子书的阅读情况
	private static final int EXAM = 5000;
	private static final int EXAM_ID = 5001; // 按examid查询具体的考试信息
	private static final int EXAM_QUERY_BOOK_ID = 5002; // 获取书目全部考试信息
	private static final int NOTIFICATION = 6000;
	private static final int NOTIFICATION_MSG_ID = 6001; // Notification by msgid

	static {
		// bookshelf table
		URI_MATCHER.addURI(KwbDatabases.UserData.AUTHORITY,
				"bookshelf", BOOKSHELF); // Table bookshelf
		// The * wildcard accepts exactly one segment. So bookshelf/booksetid/ABC matches with ABC
		// as its last segment, while bookshelf/booksetid/A/B matches no route.
		URI_MATCHER.addURI(KwbDatabases.UserData.AUTHORITY,
				"bookshelf/booksetid/*",
				BOOKSHELF_BOOKSET_ID); // bookshelf by booksetid

		// bookread table
		URI_MATCHER.addURI(KwbDatabases.UserData.AUTHORITY,
				"bookread", BOOKREAD); // Table bookread
		URI_MATCHER.addURI(KwbDatabases.UserData.AUTHORITY,
				"bookread/bookid/*", BOOKREAD_BOOK_ID); // bookread 
																				// by
																				// bookid
		URI_MATCHER.addURI(KwbDatabases.UserData.AUTHORITY,
				"bookread/fileid/*", BOOKREAD_FILE_ID); // bookread
																				// by
																				// fileid

		// exam table
		URI_MATCHER.addURI(KwbDatabases.UserData.AUTHORITY,
				"exam", EXAM); // Table exam
		URI_MATCHER.addURI(KwbDatabases.UserData.AUTHORITY,
				"exam/examid/*", EXAM_ID); // exam by
																// examid
		URI_MATCHER.addURI(KwbDatabases.UserData.AUTHORITY,
				"exam/bookid/*", EXAM_QUERY_BOOK_ID); // exam by
																		// bookid

		// notification table
		URI_MATCHER.addURI(KwbDatabases.UserData.AUTHORITY,
				"notification", NOTIFICATION); // Table notification

		// Matches notification/msgid/<value>, whose last segment is used as the msgId value in
		// update and query.
		URI_MATCHER.addURI(KwbDatabases.UserData.AUTHORITY,
				"notification/msgid/*",
				NOTIFICATION_MSG_ID); // notification by msgid
	}

	@Override
	protected Uri insertInTransaction(Uri uri, ContentValues values) {
		// Only the four whole-table codes insert. Keyed URIs such as exam/examid/9 return null
		// without writing.
		if (values == null) {
			KLog.w(TAG, "Nothing to be inserted.");
			return null;
		}
		Uri resultUri = null;
		String tableName = null;
		int match_code = URI_MATCHER.match(uri);
		long row_id;
		switch (match_code) {
		case BOOKSHELF:
			tableName = "bookshelf";

			row_id = database.insert(tableName, null, values);

			// insert returns -1 on failure. A positive id gives a result URI like bookshelf/12,
			// which is also handed to addNotifyChangeUri.
			if (row_id > 0) {
				resultUri = ContentUris.withAppendedId(uri, row_id);
				addNotifyChangeUri(resultUri);
			}
			break;
		case BOOKREAD:
			tableName = "bookread";

			row_id = database.insert(tableName, null, values);

			if (row_id > 0) {
				resultUri = ContentUris.withAppendedId(uri, row_id);
				addNotifyChangeUri(resultUri);
			}
			break;

		case EXAM:
			tableName = "exam";

			row_id = database.insert(tableName, null, values);

			if (row_id > 0) {
				resultUri = ContentUris.withAppendedId(uri, row_id);
				addNotifyChangeUri(resultUri);
			}
			break;
		case NOTIFICATION:
			tableName = "notification";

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
		case BOOKSHELF:
			tableName = "bookshelf";
			break;
		// Every keyed route can be used for an update here, unlike delete, which accepts only
		// whole-table URIs.
		case BOOKSHELF_BOOKSET_ID:
			tableName = "bookshelf";
			// For bookshelf/booksetid/S1, the column booksetId and the value S1 go to
			// appendWhereClause and updateArgs. Their results replace the caller's selection and
			// arguments before update runs.
			String booksetid = uri.getLastPathSegment();
			selection = appendWhereClause(selection,
					"booksetId");
			selectionArgs = updateArgs(selectionArgs,
					new String[] { booksetid });
			break;
		case BOOKREAD:
			tableName = "bookread";
			break;
		case BOOKREAD_BOOK_ID:
			tableName = "bookread";
			String bookid = uri.getLastPathSegment();
			selection = appendWhereClause(selection,
					"bookId");
			selectionArgs = updateArgs(selectionArgs, new String[] { bookid });
			break;
		case BOOKREAD_FILE_ID:
			tableName = "bookread";
			String fileId = uri.getLastPathSegment();
			selection = appendWhereClause(selection,
					"fileId");
			selectionArgs = updateArgs(selectionArgs, new String[] { fileId });
			break;
		case EXAM:
			tableName = "exam";
			break;
		case EXAM_ID:
			tableName = "exam";
			String examid = uri.getLastPathSegment();
			selection = appendWhereClause(selection,
					"examId");
			selectionArgs = updateArgs(selectionArgs, new String[] { examid });
			break;
		case EXAM_QUERY_BOOK_ID:
			tableName = "exam";
			String exam_bookid = uri.getLastPathSegment();
			selection = appendWhereClause(selection,
					"bookId");
			selectionArgs = updateArgs(selectionArgs,
					new String[] { exam_bookid });
			break;
		case NOTIFICATION:
			tableName = "notification";
			break;
		case NOTIFICATION_MSG_ID:
			tableName = "notification";
			String msgid = uri.getLastPathSegment();
			selection = appendWhereClause(selection,
					"msgId");
			selectionArgs = updateArgs(selectionArgs, new String[] { msgid });
			break;
		default:
			break;
		}

		// An unmatched URI leaves tableName null and returns 0 with no write.
		if (tableName == null)
			return 0;

		update_count = database.update(tableName, values, selection,
				selectionArgs);

		if (update_count > 0) {
			// Notifies on the request URI once, however many rows changed.
			addNotifyChangeUri(uri);
		}

		return update_count;
	}

	@Override
	protected int deleteInTransaction(Uri uri, String selection,
			String[] selectionArgs) {
		// Delete accepts only whole-table URIs. Keyed routes fall out of the switch and return 0,
		// so callers must narrow a delete through the selection instead.
		String tableName = null;
		int delete_count = 0;
		int match_code = URI_MATCHER.match(uri);

		switch (match_code) {
		case BOOKSHELF:
			tableName = "bookshelf";
			break;
		case BOOKREAD:
			tableName = "bookread";
			break;
		case EXAM:
			tableName = "exam";
			break;
		case NOTIFICATION:
			tableName = "notification";
			break;
		}

		if (tableName == null)
			return 0;

		// A null selection on a whole-table URI removes every row of that table.
		delete_count = database.delete(tableName, selection,
				selectionArgs);

		if (delete_count > 0) {
			addNotifyChangeUri(uri);
		}

		return delete_count;
	}

	@Override
	protected SQLiteOpenHelper getHelper() {
		// Supplies the helper whose database the base class and query use.
		return UserDataDbHelper.getInstance(getContext());
	}

	@Override
	public boolean onCreate() {
		KLog.d(TAG, "onCreate()");
		return true;
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection,
			String[] selectionArgs, String sortOrder) {
		// Returns null without opening a database when checkDBHelperAvailable reports false.
		if (!checkDBHelperAvailable())
			return null;

		SQLiteQueryBuilder builder = new SQLiteQueryBuilder();
		// Reads take a readable database from the helper, while the write hooks use the inherited
		// database field.
		final SQLiteDatabase database = sqLiteOpenHelper.getReadableDatabase();
		if (database == null || !database.isOpen())
			return null;
		String tableName = null;
		Cursor cursor = null;
		int match_code = URI_MATCHER.match(uri);
		switch (match_code) {
		case BOOKSHELF:
			tableName = "bookshelf";
			builder.setTables(tableName);
			break;
		case BOOKSHELF_BOOKSET_ID:
			tableName = "bookshelf";
			builder.setTables(tableName);
			String booksetid = uri.getLastPathSegment();
			selection = appendWhereClause(selection,
					"booksetId");
			selectionArgs = updateArgs(selectionArgs,
					new String[] { booksetid });
			break;
		case BOOKREAD:
			tableName = "bookread";
			builder.setTables(tableName);
			break;
		case BOOKREAD_BOOK_ID:
			tableName = "bookread";
			builder.setTables(tableName);
			String bookid = uri.getLastPathSegment();
			selection = appendWhereClause(selection,
					"bookId");
			selectionArgs = updateArgs(selectionArgs, new String[] { bookid });
			break;
		case BOOKREAD_FILE_ID:
			tableName = "bookread";
			builder.setTables(tableName);
			String fileId = uri.getLastPathSegment();
			selection = appendWhereClause(selection,
					"fileId");
			selectionArgs = updateArgs(selectionArgs, new String[] { fileId });
			break;
		case EXAM:
			tableName = "exam";
			builder.setTables(tableName);
			break;
		case EXAM_ID:
			tableName = "exam";
			builder.setTables(tableName);
			String examid = uri.getLastPathSegment();
			selection = appendWhereClause(selection,
					"examId");
			selectionArgs = updateArgs(selectionArgs, new String[] { examid });
			break;
		case EXAM_QUERY_BOOK_ID:
			tableName = "exam";
			builder.setTables(tableName);
			String exam_bookid = uri.getLastPathSegment();
			selection = appendWhereClause(selection,
					"bookId");
			selectionArgs = updateArgs(selectionArgs,
					new String[] { exam_bookid });
			break;
		case NOTIFICATION:
			tableName = "notification";
			builder.setTables(tableName);
			break;
		case NOTIFICATION_MSG_ID:
			tableName = "notification";
			builder.setTables(tableName);
			String msgid = uri.getLastPathSegment();
			selection = appendWhereClause(selection,
					"msgId");
			selectionArgs = updateArgs(selectionArgs, new String[] { msgid });
			break;
		default:
			break;
		}
		// groupBy, having and limit are always null, so only the projection, selection, arguments
		// and sort order come from the caller.
		cursor = builder.query(database, projection, selection, selectionArgs,
				null, null, sortOrder, null);
		if (cursor != null) {
			// Registers the request URI on the cursor. A later notification on it, or on a URI
			// beneath it such as the row URIs from insert, makes observers requery.
			cursor.setNotificationUri(getContext().getContentResolver(), uri);
		}
		return cursor;
	}

	@Override
	public String getType(Uri uri) {
		return null;
	}

}
