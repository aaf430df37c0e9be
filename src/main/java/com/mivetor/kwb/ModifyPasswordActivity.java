/*
 * Lets the user change a password. onCreate wires the toolbar back icon and the submit button to
 * onClick, which either goes back or runs doChangePassword. doChangePassword reads the three
 * fields and stops with a toast at the first empty field or when the two new entries differ. Only
 * then does it send the old and new values through HttpHelper.changePassword. The callback either
 * reports success, sets RESULT_OK and closes the screen, or shows one of two failure toasts.
 */
package com.mivetor.kwb;

import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.mivetor.kwb.network.HttpHelper;

/**
 * 修改密码的activity
 * 
 *
 */
public class ModifyPasswordActivity extends BaseActivity implements View.OnClickListener {
	
	/**
	 * Old password input; its hint is set in code in onCreate rather than taken from the layout.
	 */
	private EditText mOldEdit;
	private EditText mNewEdit;
	/**
	 * Second entry of the new password, compared against mNewEdit before anything is sent.
	 */
	private EditText mNewEditAgain;
	private Button mSubmit;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.modify_password_activity);
		
		Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        toolbar.setTitleTextColor(getResources().getColor(R.color.title_border));
        setSupportActionBar(toolbar);
        ImageView backView = (ImageView) findViewById(R.id.toolbar_left);
        backView.setBackgroundResource(R.drawable.ic_navi_selector);
        backView.setOnClickListener(this);
        ActionBar actionBar = getSupportActionBar();
        // The default title and home affordance are turned off so that only the custom
        // toolbar_title text and the toolbar_left icon show.
        actionBar.setDisplayHomeAsUpEnabled(false);
        actionBar.setHomeButtonEnabled(false);
        actionBar.setDisplayShowTitleEnabled(false);
        TextView toolbarTitle = (TextView) toolbar.findViewById(R.id.toolbar_title);
        toolbarTitle.setText(R.string.modify_password);
		
		mOldEdit = (EditText) findViewById(R.id.old_password);
		mOldEdit.setHint(R.string.input_old_password);
		mNewEdit = (EditText) findViewById(R.id.new_password);
		mNewEditAgain = (EditText) findViewById(R.id.new_password_again);
		mSubmit = (Button) findViewById(R.id.change_password_btn);
		mSubmit.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		// Views whose ids match neither case are ignored.
		switch (v.getId()) {
        case R.id.toolbar_left:
            onBackPressed();
            break;
		case R.id.change_password_btn:
			doChangePassword();
			break;
		}
	}
	/**
	 * 修改密码，包括各种空字符串判断，两次输入新密码不一致
	 */
	private void doChangePassword() {
		// The checks run in field order and each one returns after a single toast, so only the
		// first problem is shown. For example, leaving both the old and new fields empty shows
		// only please_input_old.
		String oldPassword = mOldEdit.getText().toString();
		if(TextUtils.isEmpty(oldPassword)) {
			Toast.makeText(getApplicationContext(), R.string.please_input_old, Toast.LENGTH_SHORT).show();
			return;
		}
		String newPassword = mNewEdit.getText().toString();
		if(TextUtils.isEmpty(newPassword)) {
			Toast.makeText(getApplicationContext(), R.string.please_input_new, Toast.LENGTH_SHORT).show();
			return;
		}
		String confirmNew = mNewEditAgain.getText().toString();
		if(TextUtils.isEmpty(confirmNew)) {
			Toast.makeText(getApplicationContext(), R.string.please_input_new_again, Toast.LENGTH_SHORT).show();
			return;
		}
		// The comparison is exact and case-sensitive. Both values are already known to be
		// non-empty here.
		if(!newPassword.equals(confirmNew)) {
			Toast.makeText(getApplicationContext(), R.string.password_not_match, Toast.LENGTH_SHORT).show();
			return;
		}
		// 两次新密码输入一致，提交修改密码请求
		HttpHelper.changePassword(this, oldPassword, 
        		newPassword, new HttpHelper.changeCallback() {
					
					@Override
					public void onSuccess() {
						Toast.makeText(getApplicationContext(), R.string.modify_password_success, Toast.LENGTH_SHORT).show();
						// The result is set before finish so the calling screen receives
						// RESULT_OK.
						setResult(RESULT_OK);
						finish();
					}
					
					@Override
					public void onFailed(String eMsg) {
						// The failure text is searched for the substring "409", which maps to
						// old_password_notmatch. Any other text, for example one containing "500",
						// gets the generic change_password_failed toast.
						if(eMsg.contains("409")) {
							Toast.makeText(getApplicationContext(), R.string.old_password_notmatch, Toast.LENGTH_SHORT).show();
						} else {
							Toast.makeText(getApplicationContext(), R.string.change_password_failed, Toast.LENGTH_SHORT).show();
						}
					}
		});
	}
}
