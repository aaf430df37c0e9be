/*
 * Settings screen that stores the Wi-Fi and English-name toggles through CommonUtils preferences,
 * opens the book, guide and about screens, and runs two server flows. Logout goes from a confirm
 * dialog through a loading dialog to HttpHelper.logout, then sets the logout result code and
 * closes the screen. The update check compares the installed versionCode with the server's value
 * and offers a download dialog. An AsyncTask then streams the APK into the Download folder and
 * opens the system installer only when the archive's package name and signatures match the running
 * app. Both flows share mLoadingDialog, and while it is showing neither flow starts again.
 */
package com.mivetor.kwb;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import com.mivetor.kwb.dbadapter.ProfileDbAdapter;
import com.mivetor.kwb.network.HttpHelper;
import com.mivetor.kwb.util.CommonUtils;
import com.mivetor.kwb.util.KLog;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.Arrays;

public class SettingsActivity extends BaseActivity implements View.OnClickListener {
	
	/**
	 * Passed to setResult when logout succeeds, just before finish, so it is the result the
	 * launching screen receives.
	 */
	public static final int ACTIVITY_RESULT_CODE_LOGOUT = 100;
    private ToggleButton mWifiToggle;
    private TextView mWifiSubtitle;
    private ToggleButton mEnglishNameToggle;
    /**
     * Download directory built from the external storage root when the activity is constructed;
     * the APK file name from the URL's last path segment is appended to it.
     */
    private String mDownloadPath = Environment.getExternalStorageDirectory() + "/Download/";
    /**
     * Shared by logout and update checks; while it is showing, doLogout and doCheck return without
     * sending a request.
     */
    private Dialog mLoadingDialog;
    AlertDialog mDialog;
    AlertDialog mUpgradeDialog;
    
    private static final String TAG = SettingsActivity.class.getSimpleName();
    /**
     * Result markers returned by doInBackground and compared by value in onPostExecute.
     */
    private static final String DOWNLOAD_OK = "SUCCESS";
    private static final String DOWNLOAD_FAIL = "FAILED";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.settings_activity);
        final Toolbar toolbar = (Toolbar)findViewById(R.id.toolbar);
        toolbar.setTitleTextColor(getResources().getColor(R.color.title_border));
        setSupportActionBar(toolbar);
        ImageView backView = (ImageView)findViewById(R.id.toolbar_left);
        backView.setBackgroundResource(R.drawable.ic_navi_selector);
        backView.setOnClickListener(this);
        getSupportActionBar().setDisplayHomeAsUpEnabled(false);
        getSupportActionBar().setHomeButtonEnabled(false);
        getSupportActionBar().setDisplayShowTitleEnabled(false);
        ((TextView)toolbar.findViewById(R.id.toolbar_title)).setText(R.string.item_settings);

        mWifiToggle = (ToggleButton)findViewById(R.id.wifi_toggle);
        // Restores the saved preference before the subtitle is synced from it on the next lines.
        mWifiToggle.setChecked(CommonUtils.getWifiPref(this));
        // Setting the checked state can refresh a ToggleButton's on/off label, so the text is
        // cleared afterwards to leave only the button's background.
        mWifiToggle.setText("");
        mWifiSubtitle = (TextView)findViewById(R.id.wifi_subtitle);
        setWifiOn(mWifiToggle.isChecked());
        mEnglishNameToggle = (ToggleButton)findViewById(R.id.language_toggle);
        mEnglishNameToggle.setChecked(CommonUtils.getLanguagePref(this));
        mEnglishNameToggle.setText("");
        
        // The row itself takes no clicks, so Wi-Fi changes arrive only through the toggle's own
        // handler.
        findViewById(R.id.wifi_container).setClickable(false);
        findViewById(R.id.book_management_container).setOnClickListener(this);
        findViewById(R.id.check_update_container).setOnClickListener(this);
        findViewById(R.id.welcome_container).setOnClickListener(this);
        findViewById(R.id.about_container).setOnClickListener(this);
        findViewById(R.id.logout_btn).setOnClickListener(this);
    }

    /**
     * The null check lets this run before the subtitle view has been looked up; the text shown
     * depends only on the flag passed in.
     */
    private void setWifiOn(boolean on) {
            if (mWifiSubtitle != null) {
                if (on) {
                    mWifiSubtitle.setText(R.string.wifi_subtitle_on);
                } else {
                    mWifiSubtitle.setText(R.string.wifi_subtitle_off);
                }
            }
    }
    
    /**
     * Saves the toggle's new checked state as the Wi-Fi preference, clears the label that the
     * state change refreshed, and updates the subtitle to match.
     */
    public void onToggleClicked(View view) {
        boolean on = ((ToggleButton) view).isChecked();
        if (on) {
            CommonUtils.setWifiPref(this, true);
        } else {
            CommonUtils.setWifiPref(this, false);
        }
        mWifiToggle.setText("");
        setWifiOn(on);
    }

	@Override
	public void onClick(View v) {
		switch(v.getId()) {
		case R.id.toolbar_left:
			onBackPressed();
			break;
		case R.id.book_management_container:
			showMyBooks(this);
			break;
		case R.id.check_update_container:
			upgrade();
			break;
		case R.id.welcome_container:
			showWelcome(this);
			break;
		case R.id.about_container:
			showAbout(this);
			break;
		case R.id.logout_btn:
			showLogoutDialog();
			break;
			
		}

	}
	private void showMyBooks(Context context) {
        Intent intent = new Intent(context, LocalBooksActivity.class);
        context.startActivity(intent);
    }
	
	/**
	 * When there is no network, a toast is shown and the server is never contacted.
	 */
	private void upgrade() {
		if (!CommonUtils.isNetworkConnected(getApplicationContext())) {
			CommonUtils.showNetworkErrorToast();
		} else {
			doCheck();
		}
	}
	  
	private void showWelcome(Context context) {
        Intent intent = new Intent(context, GuideActivity.class);
        context.startActivity(intent);
    }
	private void showAbout(Context context) {
        Intent intent = new Intent(context, AboutActivity.class);
        context.startActivity(intent);
    }
	
	/**
	 * The dialog is kept in mDialog so that both button listeners can dismiss it; OK runs doLogout
	 * before the dismiss.
	 */
	private void showLogoutDialog() {
		mDialog = CommonUtils.createDialog(this, R.string.action_logout_confirm,
				R.string.action_profile_logout, R.string.OK, new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				doLogout();
				mDialog.dismiss();
			}
		}, R.string.cancel, new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				mDialog.dismiss();
			}
		});

		mDialog.show();
	}
	private void doLogout() {
		// A loading dialog that is already showing means a request is in flight, so repeated taps
		// do not send a second logout.
		if (mLoadingDialog == null || !mLoadingDialog.isShowing()) {
			createLoadDialog();
			HttpHelper.logout(
					this,
					new HttpHelper.LogoutCallback() {
						@Override
						public void onSuccess() {
							dissmissLoadDialog();
							// The result must be set before finish below, otherwise the caller
							// would not get ACTIVITY_RESULT_CODE_LOGOUT.
							setResult(ACTIVITY_RESULT_CODE_LOGOUT);
							// Marks the current local profile as inactive in the profile database.
							ProfileDbAdapter.getInstance(SettingsActivity.this).setCurrentProfileActiveStatus(false);
							runOnUiThread(new Runnable() {
								@Override
								public void run() {
									final SharedPreferences sharedPreferences = getSharedPreferences(
											"com.mivetor.kwb.default",
											Context.MODE_PRIVATE);
									// Resets the stored selected_class value to 1; commit writes
									// synchronously rather than in the background.
									sharedPreferences.edit()
											.putInt("selected_class", 1)
											.commit();
								}
							});
							finish();
						}

						@Override
						public void onFailed(String msg) {
							// On failure the screen stays open and the loading dialog is removed,
							// so the user can try again.
							dissmissLoadDialog();
							KLog.d("ProfileActivity",
									"logout failed : " + msg);
							runOnUiThread(new Runnable() {
								@Override
								public void run() {
									Toast.makeText(getApplicationContext(),
											"登出失败",
											Toast.LENGTH_SHORT).show();
								}
							});
						}
					});
		}
	}
	
	private void createLoadDialog() {
		mLoadingDialog = CommonUtils.createLoadDialog(this);
		mLoadingDialog.show();
	}
	
	private void dissmissLoadDialog() {
		if (mLoadingDialog != null) {
			mLoadingDialog.dismiss();
		}
	}
	
	/**
	 * Only saves the language preference; nothing else on this screen changes.
	 */
	public void onLanguageToggleClicked(View view) {
		boolean on = ((ToggleButton) view).isChecked();
		mEnglishNameToggle.setText("");
		if (on) {
			CommonUtils.setLanguagePref(this, true);
		} else {
			CommonUtils.setLanguagePref(this, false);
		}
	}
    @Override
    protected void onDestroy() {
        super.onDestroy();
    }
	
    /**
     * Sends the installed versionCode as a string for the "android" platform. If the server's
     * latest version cannot be parsed it stays -1, which counts as up to date. Examples: installed
     * 12 with server "13" gives 13 > 12, so the prompt is shown; server "abc" gives -1 <= 12, so
     * the up-to-date toast is shown.
     */
    public void doCheck() {
		if (mLoadingDialog == null || !mLoadingDialog.isShowing()) {
			createLoadDialog();
			// Read before the request so the callback can compare against it.
			final int currentVersion = getCurrentVersion();
			HttpHelper.checkUpdate(this, "android",
					Integer.toString(currentVersion),
					new HttpHelper.CheckUpdateCallback() {
						@Override
						public void onSuccess(String latestVersion,
								final String versionName, final String url) {
							dissmissLoadDialog();
							int newVersion = -1;
							try {
								newVersion = Integer.parseInt(latestVersion);
							} catch (Exception e) {
							}

							if (newVersion <= currentVersion) {
								Toast.makeText(getApplicationContext(),
										R.string.sys_upgrade_up_to_date,
										Toast.LENGTH_SHORT).show();
							} else {
								// The prompt inflates views and shows a dialog, so it is posted to
								// the UI thread.
								runOnUiThread(new Runnable() {
									@Override
									public void run() {
										promptDownload(versionName, url);
									}
								});
							}
						}

						@Override
						public void onFailed(String errorMessage) {
							dissmissLoadDialog();
							KLog.w(TAG, "Failed to get latest version: "
									+ errorMessage);
							Toast.makeText(getApplicationContext(),
									R.string.sys_upgrade_check_fail,
									Toast.LENGTH_SHORT).show();
						}
					});
		}
    }
    
    /**
     * Returns this package's versionCode, or 0 if the package lookup throws.
     */
    public int getCurrentVersion() {
        int version = 0;
        PackageInfo pi = null;
        try {
            pi = getPackageManager().getPackageInfo(getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        if (pi != null) {
        	version = pi.versionCode;
        } 
        return version;
    }

    /**
     * The dialog is built on the first call and reused afterwards. The OK listener keeps the url
     * captured when the dialog was built, and later calls only show the dialog again if it is not
     * already showing.
     */
    private void promptDownload(String displayName, final String url) {
    	if (mUpgradeDialog == null) {
	        View dialogContent = LayoutInflater.from(this).inflate(R.layout.custom_dialog_layout, null);
	        TextView textView = (TextView)dialogContent.findViewById(R.id.dialog_title);
	        textView.setText(R.string.sys_upgrade_prompt_title);
	        TextView messageView = (TextView)dialogContent.findViewById(R.id.dialog_content);
	        messageView.setText(getString(R.string.sys_upgrade_check_prompt, displayName));
	        AlertDialog.Builder builder = new AlertDialog.Builder(this);
	        mUpgradeDialog = builder.setView(dialogContent).create();
	        Button okButton = (Button)dialogContent.findViewById(R.id.btn_confirm);
	        okButton.setText(R.string.OK);
	        okButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
			        downloadIfNeeded(url); 
			        mUpgradeDialog.dismiss();
				}
			});
	        Button cancelButton = (Button)dialogContent.findViewById(R.id.btn_cancel);
	        cancelButton.setText(R.string.cancel);
	        cancelButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					mUpgradeDialog.dismiss();
				}
			});	
    	}
    	if (!mUpgradeDialog.isShowing()) {
    		mUpgradeDialog.show();
    	}
    }
    
    /**
     * Each call starts a new AsyncTask, since a single AsyncTask instance can be executed only
     * once.
     */
    private void downloadIfNeeded(String url) {
    	new DownloadFileFromURL().execute(url,"");
    }
    
    /**
     * Reads the signatures of both the downloaded archive and the installed package. It returns
     * false when the archive cannot be parsed, when either signature array is null or empty, or
     * when any exception occurs. It returns true only when the package names match and the
     * signature arrays are equal element by element, in the same order.
     */
    private boolean isSignedAsThisApp(String apkPath) {
        PackageManager pm = getPackageManager();
        try {
            PackageInfo archive = pm.getPackageArchiveInfo(apkPath, PackageManager.GET_SIGNATURES);
            PackageInfo installed = pm.getPackageInfo(getPackageName(), PackageManager.GET_SIGNATURES);
            if (archive == null || archive.signatures == null || archive.signatures.length == 0
                    || installed.signatures == null || installed.signatures.length == 0) {
                return false;
            }
            return getPackageName().equals(archive.packageName)
                    && Arrays.equals(archive.signatures, installed.signatures);
        } catch (Exception e) {
            KLog.e(TAG, "Failed to read apk signatures");
            return false;
        }
    }

    /**
     * Hands the file to the system package installer through ACTION_VIEW with the APK MIME type;
     * the NEW_TASK flag starts it as a separate task.
     */
    private void installApk(String apkPath) {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setDataAndType(Uri.fromFile(new File(apkPath)), "application/vnd.android.package-archive");
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(intent);
    }
    
    /**
     * Takes the URL as its first parameter, reports progress as percentage strings, and returns
     * DOWNLOAD_OK or DOWNLOAD_FAIL.
     */
    private class DownloadFileFromURL extends AsyncTask<String, String, String> {
    	private  ProgressDialog  mProgressDialog;
		private  String          mFileName;
		/**
		 * Set when the progress dialog is dismissed, and read by the download loop before each
		 * chunk.
		 */
		private  boolean         isCancel;
		@Override
        protected void onPreExecute() {
            super.onPreExecute();
            mProgressDialog = new ProgressDialog(SettingsActivity.this);
            mProgressDialog.setMessage(getString(R.string.sys_upgrade_downloading));
            mProgressDialog.setIndeterminate(false);
            mProgressDialog.setMax(100);
            mProgressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
            // Because the dialog is cancelable, a back press dismisses it; the dismiss listener
            // then sets isCancel and the loop stops at its next chunk.
            mProgressDialog.setCancelable(true);
            mProgressDialog.show();
            mProgressDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
				@Override
				public void onDismiss(DialogInterface dialog) {
					isCancel = true;
				}
			});
        }
        @Override
        protected String doInBackground(String... urls) {

            int count;
            try {
            	String subUrl = urls[0];
            	// Spaces are escaped only for the request; the file name is cut from the unescaped
            	// urls[0]. For ".../app v2.apk" the request goes to ".../app%20v2.apk" and the
            	// file is saved as "app v2.apk".
            	if (subUrl.contains(" ")){
            		subUrl = subUrl.replace(" ", "%20");
            	}
                URL url = new URL(subUrl);
                mFileName = urls[0].substring(urls[0].lastIndexOf("/") + 1);
                URLConnection connection = url.openConnection();
                // getting file length
                connection.connect();
                // The reported length is the denominator for the progress percentage.
                int fileLength = connection.getContentLength();

                // The body is read through url.openStream(), which opens its own connection to the
                // same URL, with an 8 KB buffer.
                InputStream input = new BufferedInputStream(url.openStream(),8192);
                File file = new File(mDownloadPath);
                // Creates the download directory and any missing parents when it does not exist.
                if(!(file.exists() || file.isDirectory())){
                	file.mkdirs();
                }
                OutputStream output = new FileOutputStream(mDownloadPath + mFileName);

                byte data[] = new byte[1024];

                long total = 0;

                // Reads 1 KB chunks until end of stream. Progress is total * 100 / length; for
                // example, 512000 of 1024000 bytes gives 50.
                while ((count = input.read(data)) != -1) {
                    if (isCancel) {
                        break;
                    }
                    total += count;
                    // publishing the progress....
                    // After this onProgressUpdate will be called
                    publishProgress("" + (int) ((total * 100) / fileLength));

                    // writing data to file
                    output.write(data, 0, count);
                }

                // flushing output
                output.flush();

                // closing streams
                output.close();
                input.close();
                // A cancelled download still closes both streams first, then reports failure so
                // that nothing is installed.
                if (isCancel) {
                    return DOWNLOAD_FAIL;
                }
            } catch (Exception e) {
                // Any exception, such as a bad URL, an I/O error or a missing directory, turns
                // into the failure marker.
                KLog.e("Error: ", e.getMessage());
                return DOWNLOAD_FAIL;
            }
            return DOWNLOAD_OK;
        }

        @Override
        protected void onProgressUpdate(String... progress) {
            // Runs on the UI thread and converts the published percentage string back to an int
            // for the bar.
            mProgressDialog.setProgress(Integer.parseInt(progress[0]));
        }
        @Override
        protected void onPostExecute(String result) {
        	// A downloaded file is installed only if it passes the package and signature match;
        	// otherwise it is left in place and the mismatch is logged.
        	if (result.equals(DOWNLOAD_OK)) {
        		if (isSignedAsThisApp(mDownloadPath + mFileName)) {
        			installApk(mDownloadPath + mFileName);
        		} else {
        			KLog.e(TAG, "Downloaded apk does not match this app's package or signature");
        		}
        	} else if (result.equals(DOWNLOAD_FAIL)) {
        		KLog.e(TAG, "Failed to download apk");
        	}
            mProgressDialog.dismiss();
        }
    }
}
