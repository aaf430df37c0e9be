/*
 * Checks the server for a newer app build and asks the user through a dialog. It then downloads
 * the package to external storage on a background task, and starts the system installer only if
 * the package name and signing certificates match the running app. doCheck starts the flow, and
 * its callback leads to promptDownload. The dialog's OK button starts DownloadFileFromURL, whose
 * onPostExecute runs the signature check and the install. The version code read in the constructor
 * and the single lazily built dialog are shared across checks.
 */
package com.mivetor.kwb.network;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Environment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.mivetor.kwb.R;
import com.mivetor.kwb.util.KLog;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.Arrays;
import java.util.HashSet;

public class UpgradeManager {

    private static final String TAG = "UpgradeManager";
    private final Context mContext;
    private final int mCurrentVersion;
    AlertDialog mDialog;
    
    /**
     * Downloads go to this directory. The file name is appended directly, so the trailing slash is
     * required.
     */
    private String mDownloadPath = Environment.getExternalStorageDirectory() + "/Download/";

    public UpgradeManager(Context context) {
        mContext = context;
        PackageInfo pInfo = null;
        try {
            pInfo = mContext.getPackageManager().getPackageInfo(mContext.getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        // If the package lookup fails the current version is 0, so any positive server version
        // leads to a prompt.
        mCurrentVersion = pInfo != null ? pInfo.versionCode : 0;
    }

    public int getCurrentVersion() {
        return mCurrentVersion;
    }

    /**
     *
     * @param silentCheck A boolean Flag indicating whether show prompt Toast for up-to-date
     */
    public void doCheck(final boolean silentCheck) {
        // A visible upgrade dialog skips the new check, so repeated calls do not stack requests or
        // dialogs.
        if (mDialog == null || !mDialog.isShowing()) {
            HttpHelper.checkUpdate(mContext, "android", Integer.toString(mCurrentVersion),
                    new HttpHelper.CheckUpdateCallback() {
                        @Override
                        public void onSuccess(String latestVersion, String versionName, String url) {
                            // An unparsable latest version stays -1 and is treated as up to date.
                            // For example, with a current version of 12, "13" prompts, while "12"
                            // or "abc" only shows the up-to-date toast, and only when the check is
                            // not silent.
                            int version = -1;
                            try {
                                version = Integer.parseInt(latestVersion);
                            } catch (Exception e) {
                            }
                            if (version <= mCurrentVersion) {
                                if (!silentCheck) {
                                    Toast.makeText(mContext.getApplicationContext(),
                                            R.string.sys_upgrade_up_to_date, Toast.LENGTH_SHORT)
                                            .show();
                                }
                            } else {
                                promptDownload(versionName, url);
                            }
                        }

                        @Override
                        public void onFailed(String errorMessage) {
                            KLog.w(TAG, "Failed to get latest version: " + errorMessage);
                            // Failures are always logged but shown to the user only when the check
                            // is not silent.
                            if (!silentCheck) {
                                Toast.makeText(mContext.getApplicationContext(),
                                        R.string.sys_upgrade_check_fail, Toast.LENGTH_SHORT)
                                        .show();
                            }
                        }
                    });
        }
    }
    
    private void promptDownload(final String version, final String url) {
        // The dialog and its button listeners are built once, so the version text and url captured
        // here come from the first call that reaches this line. Later calls only show that same
        // dialog again.
        if (mDialog == null) {
            View customDialog = LayoutInflater.from(mContext).inflate(R.layout.custom_dialog_layout, null);
            TextView title = (TextView) customDialog.findViewById(R.id.dialog_title);
            title.setText(R.string.sys_upgrade_prompt_title);
            TextView message = (TextView) customDialog.findViewById(R.id.dialog_content);
            message.setText(mContext.getString(R.string.sys_upgrade_check_prompt,version));
            AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
            mDialog = builder.setView(customDialog).create();
            Button okButton = (Button) customDialog.findViewById(R.id.btn_confirm);
            okButton.setText(R.string.OK);
            okButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The download starts before this dialog closes, and the task shows its own
                    // progress dialog.
                    downloadIfNeeded(url);
                    mDialog.dismiss();
                }
            });
            Button cancelButton = (Button) customDialog.findViewById(R.id.btn_cancel);
            cancelButton.setText(R.string.cancel);
            cancelButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    mDialog.dismiss();
                }
            });
        }
        if (!mDialog.isShowing()) {
            // The window type is set before each show so the dialog can appear above other
            // windows, which needs the system-alert window permission.
            mDialog.getWindow().setType(WindowManager.LayoutParams.TYPE_SYSTEM_ALERT);
            mDialog.show();
        }
    }
    
    private void downloadIfNeeded(String url) {
        // doInBackground reads only the first argument; the empty second string is ignored.
        new DownloadFileFromURL().execute(url,"");
    }
    
    private class DownloadFileFromURL extends AsyncTask<String, String, String> {
        private ProgressDialog mProgressDialog;
        /**
         * Set on the UI thread when the progress dialog is dismissed, and polled by the download
         * loop, which stops at its next chunk.
         */
        private boolean isCancel;
        /**
         * Set in doInBackground and read in onPostExecute to build the path of the saved file.
         */
        private String mFileName;

        
        /**
         * Before starting background thread
         * Show Progress Bar Dialog
         * */
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            mProgressDialog = new ProgressDialog(mContext);
            mProgressDialog.setMessage(mContext.getString(R.string.sys_upgrade_downloading));
            mProgressDialog.setIndeterminate(false);
            // The maximum of 100 matches the percentage values that doInBackground publishes.
            mProgressDialog.setMax(100);
            mProgressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
            mProgressDialog.setCancelable(true);
            mProgressDialog.getWindow().setType(WindowManager.LayoutParams.TYPE_SYSTEM_ALERT);
            mProgressDialog.show();
            // Since the dialog is cancelable, dismissing it by back press sets isCancel and so
            // requests cancellation of the download.
            mProgressDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialog) {
                    isCancel = true;
                }
            });
        }

        /**
         * Downloading file in background thread
         * */
        @Override
        protected String doInBackground(String... urls) {
            try {
                String url = urls[0];
                // Spaces are escaped for the request, but the file name below is cut from the
                // unescaped url. A url ending in "/app v2.apk" is therefore fetched as
                // app%20v2.apk and saved as "app v2.apk".
                if (url.contains(" ")) {
                    url = url.replace(" ", "%20");
                }
                URL fileUrl = new URL(url);
                mFileName = urls[0].substring(urls[0].lastIndexOf("/") + 1);
                URLConnection connection = fileUrl.openConnection();
                // This connection only supplies the content length. The bytes are read from a
                // second stream opened by openStream.
                connection.connect();
                // this will be useful so that you can show a tipical 0-100%
                // progress bar
                int fileLength = connection.getContentLength();
    
                // download the file
                InputStream input = new BufferedInputStream(fileUrl.openStream(), 8192);
                File directory = new File(mDownloadPath);
                // Missing download directories are created before the output file is opened.
                if (!directory.exists() && !directory.isDirectory()) {
                    directory.mkdirs();
                }
                // Output stream
                OutputStream output = new FileOutputStream(mDownloadPath
                        + mFileName);
    
                byte data[] = new byte[1024];
    
                long total = 0;
    
                int count;
                while ((count = input.read(data)) != -1) {
                    // A cancel stops the copy at the next 1024-byte chunk. The partial file stays
                    // on disk and the task reports failure.
                    if(isCancel){
                        break;
                    }
                    total += count;
                    // publishing the progress....
                    // After this onProgressUpdate will be called
                    if (fileLength > 0) {
                        // Progress is published only when the server sent a length. total is a
                        // long, so total * 100 cannot overflow. For example, 512000 of 1024000
                        // bytes publishes "50".
                        publishProgress("" + (int) ((total * 100) / fileLength));
                    }
    
                    // writing data to file
                    output.write(data, 0, count);
                }
    
                // flushing output
                output.flush();
    
                // closing streams
                output.close();
                input.close();
                
                return isCancel ? DOWNLOAD_FAIL : DOWNLOAD_OK;
    
            } catch (Exception e) {
                // Any failure, such as a malformed url or an I/O error, is logged and ends in
                // DOWNLOAD_FAIL.
                KLog.e("Error: ", e.getMessage());
            }
            return DOWNLOAD_FAIL;
        }
    
        /**
         * Updating progress bar
         * */
        @Override
        protected void onProgressUpdate(String... progress) {
            // setting progress percentage
            mProgressDialog.setProgress(Integer.parseInt(progress[0]));
        }
        
        /**
         * After completing background task
         * Install the downloaded apk
         * **/
        @Override
        protected void onPostExecute(String result) {
            if(result.equals(DOWNLOAD_OK)){
                String filePath = mDownloadPath + mFileName;
                // The downloaded file is handed to the installer only if it passes the package and
                // signature check.
                if (matchesInstalledPackage(filePath)) {
                    installApk(filePath);
                } else {
                    KLog.e(TAG, "Downloaded apk does not match the installed package");
                }
            }else if(result.equals(DOWNLOAD_FAIL)){
                KLog.e(TAG, "Failed to download apk");
            }
            // Dismissing here also fires the dismiss listener, which sets isCancel after the work
            // has already finished.
            mProgressDialog.dismiss();
        }
    }
    
    private boolean matchesInstalledPackage(String filePath) {
        try {
            PackageManager pm = mContext.getPackageManager();
            PackageInfo archive = pm.getPackageArchiveInfo(filePath, PackageManager.GET_SIGNATURES);
            // An archive that cannot be read, or one that belongs to a different package, is
            // rejected.
            if (archive == null || !mContext.getPackageName().equals(archive.packageName)) {
                return false;
            }
            PackageInfo installed = pm.getPackageInfo(mContext.getPackageName(),
                    PackageManager.GET_SIGNATURES);
            Signature[] archiveSigs = archive.signatures;
            Signature[] installedSigs = installed.signatures;
            // A missing or empty signature list on either side counts as a mismatch, not as two
            // equal empty sets.
            if (archiveSigs == null || installedSigs == null
                    || archiveSigs.length == 0 || installedSigs.length == 0) {
                return false;
            }
            // Signatures are compared as sets, so their order does not matter, but the archive
            // must carry exactly the installed set of certificates.
            return new HashSet<Signature>(Arrays.asList(archiveSigs))
                    .equals(new HashSet<Signature>(Arrays.asList(installedSigs)));
        } catch (Exception e) {
            KLog.e(TAG, "Failed to read apk signatures", e);
            return false;
        }
    }

    private void installApk(String filePath) {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setDataAndType(Uri.fromFile(new File(filePath)), "application/vnd.android.package-archive");
        // FLAG_ACTIVITY_NEW_TASK is needed because mContext may not be an Activity.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);    
        mContext.startActivity(intent);
    }
    
    
    
    /**
     * These result strings pass from doInBackground to onPostExecute and are compared there with
     * equals.
     */
    private static final String DOWNLOAD_OK = "SUCCESS";
    private static final String DOWNLOAD_FAIL = "FAILED";
    
}
