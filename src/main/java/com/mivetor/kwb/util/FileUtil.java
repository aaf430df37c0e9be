/*
 * Provides the app's "lead/" cache directory: on external storage when it is mounted, otherwise in
 * the internal files directory. getDataPath builds on getTmpCachePath, and both create their
 * directories through tryMakePath. The class also escapes characters for file names and sums
 * directory sizes recursively.
 */
package com.mivetor.kwb.util;

import android.os.Environment;
import android.text.TextUtils;

import com.mivetor.kwb.XWBApplication;

import java.io.File;

public class FileUtil {
	
	private final static String TAG = FileUtil.class.getSimpleName();
	
	private final static String SDCARD_ROOT = Environment.getExternalStorageDirectory().getPath();
	/**
	 * This is built in a static initializer, so XWBApplication.getInstance() must already return
	 * the application when FileUtil is first loaded.
	 */
	private final static String LEAD_MEMORY_PATH = XWBApplication.getInstance().getFilesDir().getAbsolutePath() + "/lead/";
	private final static String LEAD_SDCARD_PATH = SDCARD_ROOT + "/lead/";
    
	public static String processFileName(String s) {
		if (TextUtils.isEmpty(s)) {
			return null;
		} else {
			// Each character becomes a token of letters and underscores that later replacements
			// never match, so "a-b?c" becomes "a_hp_b_q_c". Empty or null input gives null.
			return s.replaceAll("@", "_at_").replaceAll("\\?", "_q_")
					.replaceAll("-", "_hp_").replaceAll("\\\\", "_bs_")
					.replaceAll("/", "_s_").replaceAll("\\*", "_ar_")
					.replaceAll("'", "_sq_").replaceAll("\"", "_dq_");
		}
	}
	
	public static long dirSize(File dir) {
		long result = 0;
		if (dir != null && dir.length() > 0) {
			// listFiles returns null for an unreadable directory, which adds nothing to the total;
			// subdirectories are summed recursively.
			File[] fileList = dir.listFiles();
			if (fileList != null && fileList.length > 0) {
				for (int i = 0; i < fileList.length; i++) {
					if (fileList[i].isDirectory()) {
						result += dirSize(fileList[i]);
					} else {
						result += fileList[i].length();
					}
				}
			}
		}
		return result;
	}
    
  	public static String getTmpCachePath (){
		// lead root
		String cachePath = null;
		
		// Without mounted external storage, the app's internal files directory is used.
		if(!Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)){
			cachePath = LEAD_MEMORY_PATH;
		} else {
			cachePath = LEAD_SDCARD_PATH;
		}
		
		KLog.d(TAG, "cachePath = " + cachePath);
		
		tryMakePath(cachePath);
		return cachePath;
	}

  	public static String getDataPath () {
  		String path = getTmpCachePath() + "data/";
  		tryMakePath(path);
  		return path;
  	}
  	
	private static void tryMakePath(String pathName){
		// Only a missing path is created and chmod-ed. A chmod failure is just logged, and callers
		// still return the path.
		if(!(new File(pathName)).exists()){
			(new File(pathName)).mkdirs();
			try{
				Process p=Runtime.getRuntime().exec("chmod 777 " + pathName);
				// Blocks until the chmod process exits.
				int status = p.waitFor();
				if(status == 0){
					KLog.d(TAG, "tryMakePath, chmod succeed:" + pathName + ", status = " + status);
				} else{
					KLog.d(TAG, "tryMakePath, chmod failed:" + pathName + ", status = " + status);
				}
			}catch(Exception ex){
				KLog.d(TAG, "tryMakePath, chmod failed:" + pathName);
				ex.printStackTrace();
			}
		}
	}
}
