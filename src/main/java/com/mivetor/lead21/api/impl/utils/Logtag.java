/*
 * Logs under one shared tag. debug messages pass only while LeadConfig.DEBUG is true, checked on
 * each call; warn and error always log.
 */
package com.mivetor.lead21.api.impl.utils;

import android.util.Log;

public final class Logtag {

    private static final String TAG = "Lead21";

    public static void debug(String msg) {
        if (LeadConfig.DEBUG) {
            Log.d(TAG, msg);
        }
    }

    public static void warn(String msg) {
        Log.w(TAG, msg);
    }

    public static void error(String msg) {
        Log.e(TAG, msg);
    }
}
