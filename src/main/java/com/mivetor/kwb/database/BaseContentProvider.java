/*
 * Base ContentProvider that runs every write inside a SQLite transaction with itself as the
 * listener and hands the real work to the subclass's insertInTransaction, updateInTransaction and
 * deleteInTransaction. Subclasses supply the helper through getHelper and queue URIs with
 * addNotifyChangeUri. When a transaction ends, observers of the queued URIs are notified if any
 * write changed something, and the queue is cleared either way. applyBatch marks the current
 * thread so the single-row calls its operations make join its transaction instead of opening their
 * own.
 */
package com.mivetor.kwb.database;

import android.content.ContentProvider;
import android.content.ContentProviderOperation;
import android.content.ContentProviderResult;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.OperationApplicationException;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteTransactionListener;
import android.net.Uri;
import android.text.TextUtils;

import com.mivetor.kwb.util.KLog;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;

/**
 * Implements the basic provider functions for all of the content providers.
 */

public abstract class BaseContentProvider extends ContentProvider implements
        SQLiteTransactionListener {

    private static final String TAG = "BaseContentProvider";

    protected SQLiteDatabase database;

    /**
     * Per-thread flag, so only the thread running applyBatch takes the batch path; every other
     * thread reads null and opens its own transaction.
     */
    private final ThreadLocal<Boolean> applyBatch = new ThreadLocal<Boolean>();
    /**
     * Set by any write that changed a row, and cleared only in onEndTransaction. It is volatile
     * because it is shared across threads and across the writes of one batch.
     */
    private volatile boolean notifyToChanged;
    /**
     * Stays null until addNotifyChangeUri first runs, and while it is null notifyChange does
     * nothing.
     */
    protected Set<Uri> notifyToChangedUri;

    protected SQLiteOpenHelper sqLiteOpenHelper;

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        Uri result = null;
        if (!checkDBHelperAvailable()) {
            return result;
        }

        // Handle all non-batch transactions within a transaction.
        boolean isBatch = applyingBatch();
        // Inside applyBatch the outer transaction is already open, so this call must not start
        // another.
        if (!isBatch) {
            database = sqLiteOpenHelper.getWritableDatabase();
            if (database == null || !database.isOpen()) {
                return result;
            }

            // Registers this provider as the listener, so its onBegin, onCommit and onRollback
            // run; all three are empty.
            database.beginTransactionWithListener(this);
            try {
                result = insertInTransaction(uri, values);
                if (result != null) {
                    notifyToChanged = true;
                }
                database.setTransactionSuccessful();
            } finally {
                // Commits only if setTransactionSuccessful was reached. If the subclass throws,
                // the work is rolled back and the exception escapes before onEndTransaction.
                database.endTransaction();
            }
            onEndTransaction();
        } else {
            // The batch path opens no transaction and sends no notification; applyBatch's finally
            // block does both once for the whole batch.
            result = insertInTransaction(uri, values);
            if (result != null) {
                notifyToChanged = true;
            }
        }
        return result;
    }

    @Override
    public int bulkInsert(Uri uri, ContentValues[] values) {
        int numValues = 0;
        if (!checkDBHelperAvailable()) {
            return numValues;
        }

        // The count returned is the array length, not the number of inserts that succeeded: three
        // values with one null result still return 3.
        numValues = values.length;
        database = sqLiteOpenHelper.getWritableDatabase();
        if (database == null || !database.isOpen()) {
            return 0;
        }

        database.beginTransactionWithListener(this);
        try {
            for (int i = 0; i < numValues; i++) {
                Uri result = insertInTransaction(uri, values[i]);
                if (result != null) {
                    notifyToChanged = true;
                }
                // yieldIfContendedSafely may commit the rows so far and start a new transaction to
                // let waiting threads in. Rows inserted before such a yield stay committed even if
                // a later row throws.
                database.yieldIfContendedSafely();
            }
            database.setTransactionSuccessful();
        } finally {
            database.endTransaction();
        }
        onEndTransaction();

        return numValues;
    }

    @Override
    public int update(Uri uri, ContentValues values, String where, String[] selectionArgs) {
        int number = 0;
        if (!checkDBHelperAvailable()) {
            return number;
        }

        // Handle all non-batch transactions within a transaction.
        boolean isBatch = applyingBatch();
        if (!isBatch) {
            database = sqLiteOpenHelper.getWritableDatabase();
            if (database == null || !database.isOpen()) {
                return number;
            }

            database.beginTransactionWithListener(this);
            try {
                number = updateInTransaction(uri, values, where, selectionArgs);
                if (number > 0) {
                    notifyToChanged = true;
                }
                database.setTransactionSuccessful();
            } finally {
                database.endTransaction();
            }
            onEndTransaction();
        } else {
            number = updateInTransaction(uri, values, where, selectionArgs);
            if (number > 0) {
                notifyToChanged = true;
            }
        }
        return number;
    }

    @Override
    public int delete(Uri uri, String where, String[] selectionArgs) {
        int number = 0;
        if (!checkDBHelperAvailable()) {
            return number;
        }

        // Handle all non-batch transactions within a transaction.
        boolean isBatch = applyingBatch();
        if (!isBatch) {
            database = sqLiteOpenHelper.getWritableDatabase();
            if (database == null || !database.isOpen()) {
                return number;
            }

            database.beginTransactionWithListener(this);
            try {
                number = deleteInTransaction(uri, where, selectionArgs);
                if (number > 0) {
                    notifyToChanged = true;
                }
                database.setTransactionSuccessful();
            } finally {
                database.endTransaction();
            }
            onEndTransaction();
        } else {
            number = deleteInTransaction(uri, where, selectionArgs);
            if (number > 0) {
                notifyToChanged = true;
            }
        }
        return number;
    }

    @Override
    public ContentProviderResult[] applyBatch(ArrayList<ContentProviderOperation> operations)
            throws OperationApplicationException {

        ContentProviderResult[] results = null;
        if (!checkDBHelperAvailable()) {
            return results;
        }

        database = sqLiteOpenHelper.getWritableDatabase();
        if (database == null || !database.isOpen()) {
            return results;
        }

        database.beginTransactionWithListener(this);
        try {
            // The flag is set inside try so that finally always clears it, even if an operation
            // throws.
            applyBatch.set(true);
            int numOperations = operations.size();
            results = new ContentProviderResult[numOperations];
            for (int i = 0; i < numOperations; i++) {
                ContentProviderOperation operation = operations.get(i);
                // Each operation calls back into this provider's insert, update or delete, which
                // see the flag and reuse this transaction. Passing results lets an operation refer
                // to the results of earlier ones.
                results[i] = operation.apply(this, results, i);
            }
            // Any exception skips this line, so the whole batch rolls back together.
            database.setTransactionSuccessful();
        } finally {
            // Reset to false instead of removed; applyingBatch treats false and null alike.
            applyBatch.set(false);
            database.endTransaction();
            // Placed in finally, so the URI queue is flushed or cleared even when the batch fails.
            onEndTransaction();
        }

        return results;
    }

    @Override
    public void onBegin() {
    }

    @Override
    public void onCommit() {
    }

    @Override
    public void onRollback() {
    }

    /**
     * Either branch ends in notifyChange, which empties the URI queue, so URIs queued by a
     * transaction that changed nothing are dropped instead of carried into the next one.
     */
    protected void onEndTransaction() {
        if (notifyToChanged) {
            notifyToChanged = false;
            notifyChange(true);
        } else {
            notifyChange(false);
        }
    }

    protected void notifyChange(boolean notifiable) {

        if (notifyToChangedUri == null) {
            return;
        }

        // Locking the set keeps addNotifyChangeUri from changing it while it is iterated and
        // cleared.
        synchronized (notifyToChangedUri) {
            ContentResolver conResolver = getContext().getContentResolver();
            for (Uri uri : notifyToChangedUri) {
                if (notifiable) {
                    conResolver.notifyChange(uri, null); // notify observers
                }
            }
            notifyToChangedUri.clear();
        }
    }

    /**
     * The set is a HashSet, so a URI added several times in one transaction is notified only once.
     */
    protected void addNotifyChangeUri(Uri uri) {
        if (notifyToChangedUri == null) {
            notifyToChangedUri = new HashSet<Uri>();
        }
        synchronized (notifyToChangedUri) {
            notifyToChangedUri.add(uri);
        }
    }

    private boolean applyingBatch() {
        // get() returns null on threads that never ran applyBatch, and the null check prevents
        // unboxing it.
        return applyBatch.get() != null && applyBatch.get();
    }

    protected abstract SQLiteOpenHelper getHelper();

    protected boolean checkDBHelperAvailable() {
        // The helper is fetched again on every write and cached in the field. If getHelper returns
        // null, insert returns null, update, delete and bulkInsert return 0, and a warning is
        // logged.
        sqLiteOpenHelper = getHelper();
        if (sqLiteOpenHelper == null) {
            KLog.w(TAG, "Initialize database failed.");
            return false;
        }
        return true;
    }

    /**
     * Appends "(column=value)" with AND. For example, where "(a=1)", column "name" and value
     * "O'Neil" give "(a=1) AND (name='O''Neil')", and the Integer 42 for column "id" gives
     * "(id=42)". A null value becomes the text "(column=null)". A null columnName returns null and
     * discards where.
     */
    protected String appendWhereClause(String where, String columnName, Object value) {

        if (columnName == null) {
            return null;
        }

        String valueString = "null";

        if (value == null) {
            valueString = "null";
        } else if (value instanceof String) {
            // quote and escape the literal so it cannot alter the statement
            valueString = DatabaseUtils.sqlEscapeString((String) value);
        } else {
            valueString = String.valueOf(value);
        }

        if (TextUtils.isEmpty(where)) {
            where = "(" + columnName + "=" + valueString + ")";
        } else {
            where = where + " AND " + "(" + columnName + "=" + valueString + ")";
        }

        return where;
    }

    /**
     * Appends a "(column=?)" placeholder, so the caller must supply a matching argument in the
     * same position, for example through updateArgs. An empty or null column returns null.
     */
    protected String appendWhereClause(String where, String columnName) {

        if (TextUtils.isEmpty(columnName)) {
            return null;
        }

        if (TextUtils.isEmpty(where)) {
            where = "(" + columnName + "=?)";
        } else {
            where = where + " AND " + "(" + columnName + "=?)";
        }

        return where;
    }

    /**
     * Concatenates selectionArgs before args, matching placeholders already in where ahead of
     * appended ones: ["5"] and ["7"] give ["5", "7"]. When only one array is non-null, that array
     * itself is returned, and when both are null the result is null.
     */
    protected String[] updateArgs(String[] selectionArgs, String args[]) {
        String[] returnArgs;
        if (selectionArgs != null && args != null) {
            int selectionLength = selectionArgs.length;
            int argsLength = args.length;
            int sumLength = selectionLength + argsLength;
            returnArgs = new String[sumLength];

            if (selectionLength > 0) {
                System.arraycopy(selectionArgs, 0, returnArgs, 0, selectionLength);
            }
            if (argsLength > 0) {
                System.arraycopy(args, 0, returnArgs, selectionLength, argsLength);
            }
        } else if (args != null) {
            returnArgs = args;
        } else if (selectionArgs != null) {
            returnArgs = selectionArgs;
        } else {
            returnArgs = null;
        }

        return returnArgs;
    }

    /**
     * Method for extending classes to implement their actual insert action. The
     * execution of this method happens within a {@link SQLiteDatabase} transaction.
     */

    protected abstract Uri insertInTransaction(Uri uri, ContentValues values);

    /**
     * Same as {@link #insertInTransaction(android.net.Uri, android.content.ContentValues)}, except
     * for an update action.
     */

    protected abstract int updateInTransaction(Uri uri, ContentValues values, String selection,
            String[] selectionArgs);

    /**
     * Same as {@link #insertInTransaction(android.net.Uri, android.content.ContentValues)}, except
     * for a delete action. returns number of records that were deleted.
     */

    protected abstract int deleteInTransaction(Uri uri, String selection, String[] selectionArgs);

}
