/*
 * Detects a repeated action within two seconds, using a pending message on the main-looper Handler
 * purely as a timer. Each check() call reposts that message, so a call reports a repeat only when
 * the previous call was under 2000 ms earlier.
 */
package com.mivetor.kwb.util;

import android.content.Context;
import android.os.Handler;

public class DoubleChecker extends Handler {
	
	private static final int MSG_FLAG = 1;
	
	private DoubleChecker(Context context) {
		super(context.getMainLooper());
	}
	
	private  static final long DOUBLE_CHECKER_INTERVAL = 2000;
	
	private static DoubleChecker sInstance;
	
	private long mMaxInterval = DOUBLE_CHECKER_INTERVAL;
	
	/**
	 * The Context is used only on the first call, to take its main looper.
	 */
	public static DoubleChecker getInstance(Context context) {
		synchronized (DoubleChecker.class) {
			if (sInstance == null) {
				sInstance = new DoubleChecker(context);
			}
		}
		return sInstance;
	}
	
	/**
	 * Check state.
	 * @return true means it's a duplicated state, false means new state.
	 */
	public boolean check() {
		boolean ret = false;
		if (hasMessages(MSG_FLAG)) {			
			removeMessages(MSG_FLAG);
			ret = true;
			sendEmptyMessageDelayed(MSG_FLAG, mMaxInterval);
		} else {
			sendEmptyMessageDelayed(MSG_FLAG, mMaxInterval);
		}
		return ret;
	}
}
