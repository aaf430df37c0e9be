package com.mivetor.kwb.util;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.graphics.BitmapFactory;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.mivetor.kwb.R;
import com.mivetor.kwb.XWBApplication;
import com.mivetor.kwb.network.HttpHelper;
import com.mivetor.lead21.api.impl.utils.LeadUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.math.BigInteger;
import java.security.MessageDigest;
import java.util.regex.Pattern;

public class CommonUtils {

	private final static String TAG = CommonUtils.class.getSimpleName();

	private static SharedPreferences getPrefs(Context context) {
		return context.getSharedPreferences("com.mivetor.kwb.default", Context.MODE_PRIVATE);
	}

	/**
	 * Not cancelable and not shown yet: the caller shows it and dismisses it when its request ends.
	 */
	public static Dialog createLoadDialog(Context context) {
		View view = LayoutInflater.from(context).inflate(R.layout.load_dialog, null);
		Dialog dialog = new Dialog(context, R.style.load_dialog_style);
		dialog.setCancelable(false);
		dialog.setContentView(view);
		return dialog;
	}

	/**
	 * Builds, without showing, a dialog with a message, a title and two buttons. The listeners
	 * dismiss the dialog themselves.
	 */
	public static AlertDialog createDialog(Context context, int msgRes, int titleRes, int okRes,
			View.OnClickListener okListener, int cancelRes, View.OnClickListener cancelListener) {
		View dialogContent = LayoutInflater.from(context).inflate(R.layout.custom_dialog_layout, null);
		((TextView) dialogContent.findViewById(R.id.dialog_title)).setText(titleRes);
		((TextView) dialogContent.findViewById(R.id.dialog_content)).setText(msgRes);
		Button ok = (Button) dialogContent.findViewById(R.id.btn_confirm);
		ok.setText(okRes);
		ok.setOnClickListener(okListener);
		Button cancel = (Button) dialogContent.findViewById(R.id.btn_cancel);
		cancel.setText(cancelRes);
		cancel.setOnClickListener(cancelListener);
		return new AlertDialog.Builder(context).setView(dialogContent).create();
	}

	/**
	 * Eleven digits: a 1, then 3, 4, 5 or 8, then nine more digits.
	 */
	public static boolean isMobileNum(String phoneNum) {
		return Pattern.compile("^[1][3458][0-9]{9}$").matcher(phoneNum).matches();
	}

	/**
	 * The SMS code id last stored in the slot (0 register, 1 find password), "0" when none.
	 */
	public static String getLastInfo(int slot) {
		return String.valueOf(getPrefs(XWBApplication.getInstance()).getInt("last_info_" + slot, 0));
	}

	public static void setLastInfo(int slot, int codeId) {
		getPrefs(XWBApplication.getInstance()).edit().putInt("last_info_" + slot, codeId).commit();
	}

	/**
	 * true: books are downloaded on Wi-Fi only.
	 */
	public static boolean getWifiPref(Context context) {
		return getPrefs(context).getBoolean("wifi_only", true);
	}

	public static void setWifiPref(Context context, boolean on) {
		getPrefs(context).edit().putBoolean("wifi_only", on).commit();
	}

	/**
	 * true: English titles, false: Chinese titles.
	 */
	public static boolean getLanguagePref(Context context) {
		return getPrefs(context).getBoolean("english_title", false);
	}

	public static void setLanguagePref(Context context, boolean on) {
		getPrefs(context).edit().putBoolean("english_title", on).commit();
	}

	public static boolean isNetworkConnected(Context context) {
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = cm.getActiveNetworkInfo();
		return info != null && info.isConnected();
	}

	public static boolean connectedToWifi(Context context) {
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = cm.getActiveNetworkInfo();
		return info != null && info.isConnected() && info.getType() == ConnectivityManager.TYPE_WIFI;
	}

	public static void showNetworkErrorToast() {
		Toast.makeText(XWBApplication.getInstance(), R.string.network_error, Toast.LENGTH_SHORT).show();
	}

	public static void closeCursor(Cursor cursor) {
		if (cursor != null && !cursor.isClosed()) {
			cursor.close();
		}
	}

	public static String getDatabasePath(Context context, String dbName) {
		return context.getDatabasePath(dbName).getPath();
	}

	/**
	 * Lower-case hex MD5 of the string, null on failure.
	 */
	public static String getMD5(String s) {
		try {
			byte[] digest = MessageDigest.getInstance("MD5").digest(s.getBytes("UTF-8"));
			return String.format("%032x", new BigInteger(1, digest));
		} catch (Exception e) {
			KLog.e(TAG, "getMD5 failed", e);
			return null;
		}
	}

	public static int dip2px(Context context, float dp) {
		return (int) (dp * context.getResources().getDisplayMetrics().density + 0.5f);
	}

	/**
	 * Images live in the temp cache path under their file name, e.g. avatars as loginName + ".png".
	 */
	public static boolean isLocalImageExist(String fileName) {
		return new File(LeadUtils.getTmpCachePath() + "/" + fileName).exists();
	}

	public static void deleteImageFile(String fileName) {
		new File(LeadUtils.getTmpCachePath() + "/" + fileName).delete();
	}

	/**
	 * Drops the cached avatar so the next setUserImage downloads it again.
	 */
	public static void removeImageCache(Context context, String fileName) {
		deleteImageFile(fileName);
	}

	/**
	 * Writes the bitmap as PNG into the temp cache path. Also called from worker threads.
	 */
	public static void saveBitmap(Bitmap bitmap, String fileName) {
		FileOutputStream out = null;
		// Written aside and then renamed, so a reader of the cache never sees a half-written image.
		File part = new File(LeadUtils.getTmpCachePath() + "/" + fileName + ".part" + Thread.currentThread().getId());
		try {
			out = new FileOutputStream(part);
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
			out.close();
			part.renameTo(new File(LeadUtils.getTmpCachePath() + "/" + fileName));
		} catch (IOException e) {
			KLog.e(TAG, "saveBitmap failed", e);
		} finally {
			if (out != null) {
				try {
					out.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
	}

	/**
	 * Scales the bitmap down so it takes no more than maxSize MB, or returns it as it is.
	 */
	public static Bitmap revitionImageSize(Bitmap bitmap, double maxSize) {
		double ratio = bitmap.getByteCount() / (maxSize * 1024 * 1024);
		if (ratio <= 1) {
			return bitmap;
		}
		double scale = Math.sqrt(ratio);
		return Bitmap.createScaledBitmap(bitmap, (int) (bitmap.getWidth() / scale),
				(int) (bitmap.getHeight() / scale), true);
	}

	/**
	 * Shows the avatar loginName + ".png" from the cache and downloads it when it is missing or
	 * older than a day. The view's tag keeps the name, so a recycled row never gets another
	 * user's image.
	 */
	public static void setUserImage(Context context, final ImageView view, String loginName) {
		final String picName = loginName + ".png";
		view.setTag(picName);
		File picFile = new File(LeadUtils.getTmpCachePath() + "/" + picName);
		if (picFile.exists()) {
			view.setImageBitmap(BitmapFactory.decodeFile(picFile.getPath()));
			if (System.currentTimeMillis() - picFile.lastModified() <= 24 * 3600 * 1000) {
				return;
			}
		}
		HttpHelper.getImage(context, picName, new HttpHelper.GetImageCallback() {

			@Override
			public void onSucess(final Bitmap bitmap) {
				if (picName.equals(view.getTag())) {
					view.setImageBitmap(bitmap);
				}
				new Thread(new Runnable() {

					@Override
					public void run() {
						saveBitmap(bitmap, picName);
					}
				}).start();
			}

			@Override
			public void onFailed(String errMsg) {
			}
		});
	}
}
