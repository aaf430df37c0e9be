/*
 * Shows whether the active profile has a teacher bound, and lets the user bind one by typing an id
 * or unbind one after confirming. refresh first paints the screen from the locally stored profile
 * via checkTeacher. It then asks the server for user info, saves the reply into the local profile
 * and, for user type 1, repaints from the reply. Bind and unbind requests go through HttpHelper
 * behind a loading dialog. On success for user type 1, the teacher name is written into the cached
 * profile off the UI thread and refresh then runs on the UI thread. The single bind button decides
 * what to do from the stored profile's mTeacherName, not from its current label.
 */
package com.mivetor.kwb;

import android.app.AlertDialog;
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
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.mivetor.kwb.datamodel.BookShelfModel;
import com.mivetor.kwb.datamodel.ProfileModel;
import com.mivetor.kwb.dbadapter.BookShelfDbAdapter;
import com.mivetor.kwb.dbadapter.ProfileDbAdapter;
import com.mivetor.kwb.network.HttpHelper;
import com.mivetor.kwb.util.CommonUtils;
import com.mivetor.kwb.util.KLog;
import com.mivetor.kwb.view.RoundImageView;

/**
 * Implements OnClickListener only for the toolbar back image; the bind button has its own
 * anonymous listener.
 */
public class MyTeacherActivity extends BaseActivity implements
        View.OnClickListener {
    private static final String TAG = MyTeacherActivity.class.getSimpleName();

    /**
     * mNoTeacherView and mTeacherIdEdit are visible while no teacher is bound; mTeacherInfoView
     * and the text fields below are visible once one is.
     */
    private View mNoTeacherView;
    private EditText mTeacherIdEdit;
    private RoundImageView mTeacherLogo;
    private View mTeacherInfoView;
    private TextView mTeacherId;
    private TextView mTeacherName;
    private TextView mClassName;
    private TextView mMyGrade;
    private Button mBindTeacherBtn;
    /**
     * Kept as a field so the dialog's own button listeners can dismiss it.
     */
    AlertDialog mDialog;
    /**
     * While this dialog is showing, doBindTeacher and doUnbindTeacher start no new request, so
     * repeated taps during a pending call are ignored.
     */
    protected Dialog mLoadDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.my_teacher_activity);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        toolbar.setTitleTextColor(getResources().getColor(R.color.title_border));
        setSupportActionBar(toolbar);

        mNoTeacherView = findViewById(R.id.no_teacher_layout);
        mTeacherLogo = (RoundImageView) findViewById(R.id.teacher_logo);
        mTeacherIdEdit = (EditText) findViewById(R.id.no_teacher);
        mTeacherInfoView = findViewById(R.id.teacher_info_container);
        mTeacherId = (TextView) findViewById(R.id.teacher_id);
        mTeacherName = (TextView) findViewById(R.id.teacher_name);
        mClassName = (TextView) findViewById(R.id.class_name);
        mMyGrade = (TextView) findViewById(R.id.my_grade);
        mBindTeacherBtn = (Button) findViewById(R.id.btn_bind_teacher);
        // The action is chosen at click time from the stored profile. With a non-empty
        // mTeacherName it asks to unbind; otherwise typed text is sent as the teacher id. For
        // example, a profile teacher name of "" and typed text "t123" leads to
        // doBindTeacher("t123"), and empty input only shows a toast.
        mBindTeacherBtn.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                ProfileModel user = ProfileDbAdapter.getInstance(MyTeacherActivity.this).getActiveProfile();
                if (user != null && !TextUtils.isEmpty(user.mTeacherName)) {
                    showUnbindDialog();
                } else if (!TextUtils.isEmpty(mTeacherIdEdit.getText())) {
                    // The id is sent exactly as typed, with no trimming or case change.
                    final String teacher = mTeacherIdEdit.getText().toString();
                    doBindTeacher(teacher);
                } else {
                    Toast.makeText(getApplicationContext(),
                            getString(R.string.input_invalid), Toast.LENGTH_SHORT).show();
                }
            }
        });

        // A custom back image stands in for the home-as-up arrow, and the action bar's own title
        // is hidden so that toolbar_title carries the screen name.
        ImageView backView = (ImageView) findViewById(R.id.toolbar_left);
        backView.setBackgroundResource(R.drawable.ic_navi_selector);
        backView.setOnClickListener(this);
        getSupportActionBar().setDisplayHomeAsUpEnabled(false);
        getSupportActionBar().setHomeButtonEnabled(false);
        getSupportActionBar().setDisplayShowTitleEnabled(false);
        TextView titleView = (TextView)toolbar.findViewById(R.id.toolbar_title);
        titleView.setText(R.string.item_my_teacher);

        // Cached data is shown at once; the network reply repaints afterwards.
        refresh();
    }

    /**
     * Runs the user-info request from an AsyncTask pool thread, stores whatever the server returns
     * in the local profile, then calls refresh from the callback.
     */
    private void updateInfo() {
        AsyncTask.execute(new Runnable() {
            @Override
            public void run() {
                HttpHelper.requestUserInfo(MyTeacherActivity.this, new HttpHelper.RequestUserInfoCallback() {
                    @Override
                    public void onSuccess(ContentValues contentValues) {
                        ProfileDbAdapter.getInstance(MyTeacherActivity.this)
                                .updateProfile(contentValues);
                        refresh();
                    }

                    @Override
                    public void onFailed(String errorStr, int errorCode) {
                    }
                });
            }
        });
    }

    /**
     * Paints only from the local database: a teacher counts as bound when the active profile
     * exists and its mTeacherName is non-empty. The teacher id, name and logo are not filled here;
     * onMyTeacherInfoUpdated sets those.
     */
    private void checkTeacher() {
        final ProfileModel user = ProfileDbAdapter.getInstance(this).getActiveProfile();
        if (user != null && !TextUtils.isEmpty(user.mTeacherName)) {
            mNoTeacherView.setVisibility(View.GONE);
            mTeacherInfoView.setVisibility(View.VISIBLE);
            mBindTeacherBtn.setText(R.string.unbind);
            mBindTeacherBtn.setBackgroundResource(R.drawable.cycle_corner_red);
            mClassName.setText(user.mClassName);
            // The subscribed bookshelf's bookset id wins over the profile's. With no shelf, a
            // profile mBooksetId of 3 shows "3" and 0 shows "UNKNOWN".
            final BookShelfModel bookShelfModel = BookShelfDbAdapter
                    .getInstance(this).getSubscribedBookShelf();
            if (bookShelfModel != null) {
                mMyGrade.setText(String.valueOf(bookShelfModel.mBooksetId));
            } else {
                mMyGrade.setText(user.mBooksetId > 0 ? (""+user.mBooksetId) : "UNKNOWN");
            }
        } else {
            mNoTeacherView.setVisibility(View.VISIBLE);
            mTeacherInfoView.setVisibility(View.GONE);
            mBindTeacherBtn.setText(R.string.action_bind_teacher);
            mBindTeacherBtn.setBackgroundResource(R.drawable.cycle_corner_green);
            // Clears the input so a previously typed id is not left in the box after unbinding.
            mTeacherIdEdit.setText("");

        }
    }

    /**
     * Every successful reply is saved to the local profile first, but the views are repainted only
     * when user_type is exactly 1. Integer.valueOf(1).equals(...) is false when the key is absent,
     * because getAsInteger then returns null.
     */
    private void requestMyProfile() {
        HttpHelper.requestUserInfo(this, new HttpHelper.RequestUserInfoCallback() {
            @Override
            public void onSuccess(ContentValues contentValues) {
                ProfileDbAdapter.getInstance(MyTeacherActivity.this).updateProfile(contentValues);
                if (Integer.valueOf(1).equals(contentValues.getAsInteger("user_type"))) {
                    mClassName.setText(contentValues.getAsString("class_name"));
                    // containsKey is tested first because getAsInteger returns null for an absent
                    // key, and unboxing null for the > 0 test would throw. A server bookset_id
                    // above 0 wins; otherwise the subscribed shelf is used, then "UNKNOWN".
                    if (contentValues.containsKey("bookset_id") && contentValues.getAsInteger("bookset_id") > 0) {
                        mMyGrade.setText(contentValues.getAsString("bookset_id"));
                    } else {
                        final BookShelfModel bookShelfModel = BookShelfDbAdapter.getInstance(MyTeacherActivity.this)
                                .getSubscribedBookShelf();
                        if (bookShelfModel != null) {
                            mMyGrade.setText(String.valueOf(bookShelfModel.mBooksetId));
                        } else {
                            mMyGrade.setText("UNKNOWN");
                        }
                    }
                    // The server's teacher_name value is passed as the id, which is upper-cased
                    // and used for the logo; teacher_displayname becomes the shown name.
                    onMyTeacherInfoUpdated(
                            contentValues.getAsString("teacher_name"),
                            contentValues.getAsString("teacher_displayname")
                    );
                }
            }

            @Override
            public void onFailed(String errorStr, int errorCode) {
                KLog.d("WelcomeActivity", "error str " + errorStr + "  errorCode " + errorCode);

                // A 401 opens the login screen. Any other error shows a toast and falls back to
                // repainting from the cached profile.
                if (errorCode == 401) {
                    openLogin();
                } else {
                    Toast.makeText(MyTeacherActivity.this, R.string.refresh_teacherinfo_failed, Toast.LENGTH_SHORT).show();
                    checkTeacher();
                }
            }
        });
    }

    /**
     * Bound state is decided by whether teacherId is empty. The id is shown upper-cased, so
     * "abc12" displays as "ABC12", and the logo is loaded by that id.
     */
    private void onMyTeacherInfoUpdated(String teacherId, String teacherName) {
        if (TextUtils.isEmpty(teacherId)) {
            mNoTeacherView.setVisibility(View.VISIBLE);
            mTeacherInfoView.setVisibility(View.GONE);
            mBindTeacherBtn.setText(R.string.action_bind_teacher);
            mBindTeacherBtn.setBackgroundResource(R.drawable.cycle_corner_green);
            mTeacherIdEdit.setText("");
        } else {
            mNoTeacherView.setVisibility(View.GONE);
            mTeacherInfoView.setVisibility(View.VISIBLE);
            mBindTeacherBtn.setText(R.string.unbind);
            mBindTeacherBtn.setBackgroundResource(R.drawable.cycle_corner_red);
            CommonUtils.setUserImage(this, mTeacherLogo, teacherId);
            mTeacherId.setText(teacherId.toUpperCase());
            mTeacherName.setText(teacherName);
        }
    }

    private void openLogin(){
        Intent intent = new Intent(this, LoginActivity.class);
        startActivity(intent);
    }

    /**
     * OK starts the unbind request and then dismisses the dialog; Cancel only dismisses it.
     */
    private void showUnbindDialog() {
        mDialog = CommonUtils.createDialog(this,
                R.string.unbind_teacher_confirm,
                R.string.unbind_teacher_title,
                R.string.OK,
                new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        doUnbindTeacher();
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

    /**
     * On success, only profiles with mUserType 1 get the new teacher written locally, so
     * checkTeacher shows the bound state before the server reply arrives. The write runs on a pool
     * thread, and refresh is posted back to the UI thread because it touches views.
     */
    private void doBindTeacher(final String teacher) {
        if (mLoadDialog == null || !mLoadDialog.isShowing()) {
            createLoadDialog();
            HttpHelper.bindTeacher(this, teacher, new HttpHelper.BindTeacherCallback() {
                @Override
                public void onSuccess() {
                    dissmissLoadDialog();
                    Toast.makeText(getApplicationContext(),
                            R.string.bind_teacher_success, Toast.LENGTH_SHORT)
                            .show();
                    final ProfileModel user = ProfileDbAdapter.getInstance(MyTeacherActivity.this).getActiveProfile();
                    if (user.mUserType == 1) {
                        AsyncTask.execute(new Runnable() {
                            @Override
                            public void run() {
                                user.mTeacherName = teacher;
                                ProfileDbAdapter.getInstance(MyTeacherActivity.this).updateProfile(user);
                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        refresh();
                                    }
                                });
                            }
                        });
                    }

                }

                @Override
                public void onFailed() {
                    // On failure the cached profile is left unchanged, so the screen still shows
                    // the unbound state.
                    dissmissLoadDialog();
                    Toast.makeText(getApplicationContext(),
                            R.string.bind_teacher_failed, Toast.LENGTH_SHORT)
                            .show();
                }
            });
        }
    }

    /**
     * Mirrors doBindTeacher; on success it sets mTeacherName to "", which checkTeacher reads as no
     * teacher.
     */
    private void doUnbindTeacher() {
        if (mLoadDialog == null || !mLoadDialog.isShowing()) {
            createLoadDialog();
            HttpHelper.unbindTeacher(this, new HttpHelper.BindTeacherCallback() {
                @Override
                public void onSuccess() {
                    dissmissLoadDialog();
                    Toast.makeText(getApplicationContext(),
                            R.string.unbind_teacher_success, Toast.LENGTH_SHORT)
                            .show();
                    final ProfileModel user = ProfileDbAdapter.getInstance(MyTeacherActivity.this).getActiveProfile();
                    if (user.mUserType == 1) {
                        AsyncTask.execute(new Runnable() {
                            @Override
                            public void run() {
                                user.mTeacherName = "";
                                ProfileDbAdapter.getInstance(MyTeacherActivity.this).updateProfile(user);
                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        refresh();
                                    }
                                });
                            }
                        });
                    }

                }

                @Override
                public void onFailed() {
                    dissmissLoadDialog();
                    Toast.makeText(getApplicationContext(),
                            R.string.unbind_teacher_failed, Toast.LENGTH_SHORT)
                            .show();
                }
            });
        }
    }

    /**
     * The local repaint comes first so the screen is filled at once; the server request can then
     * override it when user_type is 1.
     */
    private void refresh() {
        checkTeacher();
        requestMyProfile();
    }

    /**
     * Each call replaces mLoadDialog, and the isShowing guard in bind and unbind reads this latest
     * instance.
     */
    private void createLoadDialog() {
        mLoadDialog = CommonUtils.createLoadDialog(this);
        mLoadDialog.show();
    }

    /**
     * mLoadDialog stays null until createLoadDialog first runs.
     */
    private void dissmissLoadDialog() {
        if (mLoadDialog != null)
            mLoadDialog.dismiss();
    }

    /**
     * Only the toolbar back image is registered with this listener; any other id falls through to
     * the default case and does nothing.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.toolbar_left:
                onBackPressed();
                break;
            default:
                break;
        }
    }
}
