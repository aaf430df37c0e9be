/*
 * Logs the user in with a username and password through HttpHelper, with a non-cancelable load
 * dialog shown during the request. On success with a positive userId, a background task stores the
 * returned profile, requests the full user info and updates the profile with it, then on the UI
 * thread opens MainActivity and finishes, whether or not the info request succeeded. The toolbar's
 * right text opens registration and the forgot-password link opens password recovery.
 */
package com.mivetor.kwb;

import android.app.Dialog;
import android.content.ContentValues;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.mivetor.kwb.dbadapter.ProfileDbAdapter;
import com.mivetor.kwb.network.HttpHelper;
import com.mivetor.kwb.util.KLog;

/**
 * Activity representing login
 */
public class LoginActivity extends BaseActivity implements View.OnClickListener {

    private EditText mUsername;
    private EditText mPassword;
    private Button mLogin;
    private TextView mForgot;
    /**
     * Null until the first login attempt; while it is showing, a login request is pending and
     * further clicks are ignored.
     */
    protected Dialog mLoadDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.login_activity);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        toolbar.setTitleTextColor(this.getResources().getColor(R.color.title_border));
        setSupportActionBar(toolbar);
        android.support.v7.app.ActionBar bar = getSupportActionBar();
        bar.setDisplayShowTitleEnabled(false);
        TextView titleView = (TextView) toolbar.findViewById(R.id.toolbar_title);
        titleView.setText(R.string.login_activity_label);
        mUsername = (EditText) findViewById(R.id.phone_num_edit);
        mPassword = (EditText) findViewById(R.id.password_edit);
        mLogin = (Button) findViewById(R.id.login_btn);
        mLogin.setOnClickListener(this);
        mForgot = (TextView) findViewById(R.id.forgot_password);
        mForgot.setOnClickListener(this);
        TextView register = (TextView) findViewById(R.id.toolbar_right);
        register.setText(R.string.action_register);
        register.setOnClickListener(this);
    }

    /**
     * setCancelable(false) keeps the back key from closing it, so only the login callbacks dismiss
     * it.
     */
    protected void createLoadDialog() {
        View view = getLayoutInflater().inflate(R.layout.load_dialog, null);
        mLoadDialog = new Dialog(this, R.style.load_dialog_style);
        mLoadDialog.setCancelable(false);
        mLoadDialog.setContentView(view);
        mLoadDialog.show();
    }

    private void openRegister() {
        Intent intent = new Intent(this, RegisterActivity.class);
        startActivity(intent);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.toolbar_right:
                openRegister();
                break;
            case R.id.forgot_password:
                openForgetPassword();
                break;
            case R.id.login_btn:
                doLogin();
                break;
            default:
                break;
        }
    }

    private void openForgetPassword() {
        Intent intent = new Intent(this, FindPasswordActivity.class);
        startActivity(intent);
    }

    private void doLogin() {
        final String username = mUsername.getText().toString();
        String password = mPassword.getText().toString();
        // Both fields must be non-empty, otherwise only an incomplete-info toast is shown.
        if (!TextUtils.isEmpty(username) && !TextUtils.isEmpty(password)) {
            // A showing dialog means a request is still pending, so the click is only logged.
            if (mLoadDialog != null && mLoadDialog.isShowing()) {
                KLog.d("LoginActivity", " loading dialog is shown, just return");
            } else {
                createLoadDialog();
                HttpHelper.login(this, username, password, new HttpHelper.LoginCallback() {
                    @Override
                    public void onSuccess(final ContentValues user) {
                        if (mLoadDialog != null) {
                            mLoadDialog.dismiss();
                        }
                        Long userId = user.getAsLong("userId");
                        // With a userId of 0 or less the dialog closes but nothing else happens:
                        // no toast, and the activity stays open.
                        if (userId > 0) {
                            // Profile writes and the user-info request run off the UI thread.
                            AsyncTask.execute(new Runnable() {

                                @Override
                                public void run() {
                                    // The login result is stored first, then updated with the
                                    // user-info result once that request succeeds.
                                    ProfileDbAdapter.getInstance(LoginActivity.this).insertOrUpdateProfile(user);
                                    HttpHelper.requestUserInfo(LoginActivity.this, new HttpHelper.RequestUserInfoCallback() {
                                        @Override
                                        public void onSuccess(final ContentValues user) {
                                            ProfileDbAdapter.getInstance(LoginActivity.this).updateProfile(user);
                                            // The toast and navigation must run on the UI thread,
                                            // so they are posted back from the background task.
                                            runOnUiThread(new Runnable() {

                                                @Override
                                                public void run() {
                                                    // The greeting uses loginName from the user-info
                                                    // result, upper-cased.
                                                    Toast.makeText(getApplicationContext(), getString(R.string.login_success, user.getAsString("loginName").toUpperCase()), Toast.LENGTH_SHORT).show();
                                                    openMainActivity();
                                                    finish();
                                                }
                                            });
                                        }

                                        @Override
                                        public void onFailed(String errorStr, int errorCode) {
                                            runOnUiThread(new Runnable() {

                                                @Override
                                                public void run() {
                                                    Toast.makeText(getApplicationContext(), R.string.get_user_info_failed, Toast.LENGTH_SHORT).show();
                                                    // A failed user-info request still opens the main
                                                    // screen; only the toast differs.
                                                    openMainActivity();
                                                    finish();
                                                }
                                            });
                                        }
                                    });

                                }
                            });

                        }

                    }

                    @Override
                    public void onFailed(String msg) {
                        KLog.d("Register", "onFailed: " + msg);
                        if (mLoadDialog != null) {
                            mLoadDialog.dismiss();
                        }
                        // The failure toast shows the entered username; the server message is only
                        // logged.
                        Toast.makeText(getApplicationContext(), getString(R.string.login_failed, username), Toast.LENGTH_SHORT).show();
                    }
                });
            }

        } else {
            Toast.makeText(getApplicationContext(), getString(R.string.error_incomplete_user_info), Toast.LENGTH_SHORT).show();

        }
    }


    /**
     * Callers finish this activity right after, so back from the main screen does not return to
     * login.
     */
    private void openMainActivity() {
        Intent mainIntent = new Intent(this, MainActivity.class);
        startActivity(mainIntent);
    }


}
