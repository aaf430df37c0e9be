/*
 * Base SQLite helper for the app's databases. Subclasses supply table creation and four upgrade
 * steps for each version, and this class decides when and in what order those steps run. Creation
 * calls createTables once, and an upgrade walks every version after the old one up to the new one.
 * It also offers attachDatabase and detachDatabase, which bring another database file in under an
 * alias at the path CommonUtils.getDatabasePath gives, and then remove it.
 */
package com.mivetor.kwb.database;

import android.content.Context;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.text.TextUtils;

import com.mivetor.kwb.util.CommonUtils;
import com.mivetor.kwb.util.KLog;

public abstract class OpenDbHelper extends SQLiteOpenHelper {

    protected Context mContext;

    public OpenDbHelper(Context context, String dbName, SQLiteDatabase.CursorFactory cursorFactory, int version) {
        super(context.getApplicationContext(), dbName, cursorFactory, version);
        // Keeping the application context rather than the caller's means a long-lived helper holds
        // no reference to an Activity.
        mContext = context.getApplicationContext();
    }
    private static final String TAG = "BaseOpenDbHelper";

    @Override
    public void onCreate(SQLiteDatabase db) {

        KLog.d(TAG, "Create database ...");
        createTables(db);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        KLog.d(TAG, "Upgrade database ...");
        // backup old db --> update db --> copy old data --> delete old db
        for(int targetVer = oldVersion + 1;  targetVer <= newVersion;targetVer++){
            backupOldData(db, targetVer);
            updateDatabase(db, targetVer);
            copyOldData(db, targetVer);
            deleteOldData(db, targetVer);
        }
    }

    protected abstract void createTables(SQLiteDatabase db);

    protected abstract void backupOldData(SQLiteDatabase db, int targetVersion);

    protected abstract void updateDatabase(SQLiteDatabase db, int targetVersion);

    protected abstract void copyOldData(SQLiteDatabase db, int targetVersion);

    protected abstract void deleteOldData(SQLiteDatabase db, int targetVersion);
    
    /**
     * @param db
     * @param targetDbName
     * @param reference
     * @return if it is attached, return true
     */
    protected boolean attachDatabase(SQLiteDatabase db, String targetDbName, String reference) {
        boolean result = false;
        // Returns false without running any SQL when db is null or either name is empty, and also
        // returns false when SQLite rejects the statement.
        if (db != null && !TextUtils.isEmpty(targetDbName) && !TextUtils.isEmpty(reference)) {
            try {
                StringBuilder sqlCmd = new StringBuilder();
                // Builds ATTACH DATABASE '<path>' AS <reference>;. The path is quoted but the
                // alias is not, so reference must be a plain SQL identifier.
                sqlCmd.append("ATTACH DATABASE '").append(CommonUtils.getDatabasePath(mContext, targetDbName)).append("' AS ").append(reference).append(";");
                db.execSQL(sqlCmd.toString());
                result = true;
            } catch (SQLException e) {
                KLog.w(TAG, "Attach database failed.");
            }
        } else {
            KLog.w(TAG, "Attach database failed.");
        }
        return result;

    }
    
    protected boolean detachDatabase(SQLiteDatabase db, String reference) {
        // Returns true only when the DETACH statement ran without an SQLException. DETACH takes
        // the alias given to attachDatabase as reference, not the file path.
        boolean result = false;
        if (db != null && !TextUtils.isEmpty(reference)) {
            try {
                StringBuilder sqlCmd = new StringBuilder();
                sqlCmd.append("DETACH DATABASE ").append(reference).append(";");
                db.execSQL(sqlCmd.toString());
                result = true;
            } catch (SQLException e) {
                KLog.w(TAG, "Attach database failed.");
            }
        } else {
            KLog.w(TAG, "Detach database failed.");
        }
        return result;
    }
}
