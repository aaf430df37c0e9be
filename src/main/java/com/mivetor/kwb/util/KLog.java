/*
 * Wraps Android Log so each message is prefixed with the calling source file and line.
 * DEFAULT_LEVEL is fixed from the build type when the class loads: production passes only ERROR
 * calls, and other builds pass every level.
 */
package com.mivetor.kwb.util;

import android.util.Log;

import com.mivetor.kwb.common.Constants;

/**
 * 
 * 通过Android自带的Log工具产生日志
 * 
 */
public final class KLog {

	private static final String TAG = "KLog";
	private static final int DEFAULT_LEVEL = Constants.getBuildType() == Constants.BuildType.PRODUCTION ?
	                                         Log.ERROR : Log.VERBOSE;
	private static KLog sInstance = null;
	
	public static synchronized KLog getInstance() {
		if (sInstance == null){
			sInstance = new KLog();
		}
		
		return sInstance;
	}
	
	/**
	 * Walks the current thread's stack from the top, skipping native frames, Thread frames such as
	 * getStackTrace, and KLog's own frames, so the first remaining frame is the caller. If no
	 * frame remains it returns null, which then prints as "null".
	 */
	private static String getCodeAddress(){
		StackTraceElement[] stes = Thread.currentThread().getStackTrace();
		if ( stes != null ) {
			for (StackTraceElement st : stes) {
				if (!st.isNativeMethod() 
						&& !st.getClassName().equals( Thread.class.getName()) 
						&& !st.getClassName().equals( KLog.getInstance().getClass().getName()) ) {
					return "[ " + st.getFileName() + ":" + st.getLineNumber() + " ]";
				}
			}
		}
		
		return null;
	}
	
	/**
	 * Logs only the caller's location, without a message.
	 */
	public static void v() {
		if ( DEFAULT_LEVEL <= Log.VERBOSE ) {
			Log.v(TAG, getCodeAddress());
		}
	}
	
	public static void v(String tag, String msg) {
		if ( DEFAULT_LEVEL <= Log.VERBOSE ) {
			Log.v(tag, getCodeAddress() + " - " + msg );
		}
	}
	
	public static void d(String tag, String msg) {
		if ( DEFAULT_LEVEL <= Log.DEBUG ) {
			Log.d(tag, getCodeAddress() + " - " + msg );
		}
	}
	
	public static void i(String tag, String msg) {
		if ( DEFAULT_LEVEL <= Log.INFO ) {
			Log.i(tag, getCodeAddress() + " - " + msg );
		}
	}
	
	public static void w(String tag, String msg) {
		if ( DEFAULT_LEVEL <= Log.WARN ) {
			Log.w(tag, getCodeAddress() + " - " + msg );
		}
	}
	
	public static void e(String tag, String msg) {
		if ( DEFAULT_LEVEL <= Log.ERROR ) {
			Log.e(tag, getCodeAddress() + " - " + msg );
		}
	}
	
	public static void e(String tag,String msg, Exception e) {
		if ( DEFAULT_LEVEL <= Log.ERROR ) {
			Log.e(tag, getCodeAddress() + " - " + msg, e );
		}
	}
}
