/*
 * Registers an account by phone number in two steps. First the user requests an SMS code; then
 * they submit the phone, the code and two matching passwords. requestConfirmCode stores the
 * returned code id through CommonUtils.setLastInfo(0, ...) and starts a 60-second RequestTimer.
 * The register button reads that id back with getLastInfo(0) and passes it to doRegister, which
 * closes the screen on success. mTimer is non-null exactly while a countdown runs, and that blocks
 * new code requests.
 */
package com.mivetor.kwb;

import android.app.Dialog;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.mivetor.kwb.network.HttpHelper;
import com.mivetor.kwb.util.CommonUtils;
import com.mivetor.kwb.util.KLog;

public class RegisterActivity extends BaseActivity implements View.OnClickListener {
	
	private static final String TAG = RegisterActivity.class.getSimpleName();
	
	/**
	 * The countdown lasts 60 s and ticks once per second.
	 */
	private static final long MS_FUTURE = 60 * 1000L;
	private static final long MS_INTERVAL = 1000L;
	
	private Button mRegister;
	private TextView mRequstCode;
	private EditText mPassEdit;
	private EditText mPassConfirmEdit;
	
	private EditText mPhoneNumEdit;
	private EditText mConfirmCode;
	
	private String mPhoneNum;
	private String mSmsCode;
	
	private Dialog mLoadingDialog;
	private RequestTimer mTimer;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.register_activity);
		Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
		toolbar.setTitleTextColor(getResources().getColor(R.color.title_border));
		setSupportActionBar(toolbar);
		
		ImageView backView = (ImageView) findViewById(R.id.toolbar_left);
        backView.setBackgroundResource(R.drawable.ic_navi_selector);
        backView.setOnClickListener(this);

		getSupportActionBar().setDisplayHomeAsUpEnabled(false);
		getSupportActionBar().setHomeButtonEnabled(false);
		getSupportActionBar().setDisplayShowTitleEnabled(false);

		((TextView) toolbar.findViewById(R.id.toolbar_title)).setText(R.string.register_activity_label);
		
		mPhoneNumEdit = (EditText) findViewById(R.id.phone_num_edit);
		mConfirmCode = (EditText) findViewById(R.id.confirm_code);
		mRegister = (Button) findViewById(R.id.register_btn);
		mRegister.setOnClickListener(this);
		mRequstCode = (TextView) findViewById(R.id.btn_request_confirm_code);
		mRequstCode.setOnClickListener(this);
		mPassEdit = (EditText) findViewById(R.id.password_input);
		mPassConfirmEdit = (EditText) findViewById(R.id.password_confirm_input);
	}

	@Override
	protected void onDestroy() {
		// A countdown still running stops with the screen.
		if (mTimer != null) {
			mTimer.cancel();
		}
		super.onDestroy();
	}

	@Override
	public void onClick(View view) {
		switch (view.getId()) {
        case R.id.toolbar_left:
        	onBackPressed();
            break;
        case R.id.btn_request_confirm_code:
        	requestConfirmCode();
			break;
        case R.id.register_btn:
        	String password = mPassEdit.getText().toString();
        	String passwordConfirm = mPassConfirmEdit.getText().toString();
        	
        	// The phone must be valid and all three other fields non-empty before the passwords
        	// are even compared.
        	if (isPhoneNumberValid(mPhoneNumEdit.getText().toString())
        			&& !TextUtils.isEmpty(mConfirmCode.getText().toString())
        			&& !TextUtils.isEmpty(password)
        			&& !TextUtils.isEmpty(passwordConfirm)) {
        		mPhoneNum = mPhoneNumEdit.getText().toString();
        		mSmsCode = mConfirmCode.getText().toString();
				// Slot 0 holds the code id saved by the last SMS request; a failed request stores
				// 0 there.
				String codeId = CommonUtils.getLastInfo(0);

				if (!password.equals(passwordConfirm)) {
					Toast.makeText(getApplicationContext(), R.string.password_not_match,
							Toast.LENGTH_SHORT).show();
					return;
				}
        		doRegister(mPhoneNum, password, mSmsCode, Integer.parseInt(codeId));
			} else {
				// The message names the first problem found in this order: phone, then passwords,
				// else the missing verification code.
				if (!isPhoneNumberValid(mPhoneNumEdit.getText().toString())) {
					Toast.makeText(getApplicationContext(), R.string.reg_info_no_phone, Toast.LENGTH_SHORT).show();
				} else if (!isPasswordAvailable(password) || !isPasswordAvailable(passwordConfirm)) {
					Toast.makeText(getApplicationContext(), R.string.need_password, Toast.LENGTH_SHORT).show();
				} else {
					Toast.makeText(getApplicationContext(), R.string.reg_info_no_verify, Toast.LENGTH_SHORT).show();
				}
			}
        	break;
		}
	}// onClick
	
	/**
	 * A number counts as valid only if it is non-empty, all digits, and accepted by
	 * CommonUtils.isMobileNum.
	 */
	private boolean isPhoneNumberValid(String phoneNum) {
		return !TextUtils.isEmpty(phoneNum) && TextUtils.isDigitsOnly(phoneNum)
				&& CommonUtils.isMobileNum(phoneNum);
	}
	
	private void requestConfirmCode() {
		// While a countdown runs, taps on the request button are ignored.
		if (mTimer == null) {
			mPhoneNum = mPhoneNumEdit.getText().toString();
			if (isPhoneNumberValid(mPhoneNum)) {
				createLoadDialog();
				HttpHelper.requestSmsCode(this, mPhoneNum, 1, 
						new HttpHelper.RequestSmsCodeCallback() {
							
					@Override
					public void onSuccess(String code, int codeId) {
						KLog.d("SmsCode", "code: " + codeId);
						// The id is saved so the later register step can send it with the typed
						// code.
						CommonUtils.setLastInfo(0, codeId);
						
						dissmissLoadDialog();
						mTimer = new RequestTimer(MS_FUTURE, MS_INTERVAL);
						mTimer.start();
					}

					@Override
					public void onFailed(int code) {
						dissmissLoadDialog();
						CommonUtils.setLastInfo(0, 0);

						// Server code 488 shows the phone_existed message with the number filled
						// in; any other code shows the generic sms_failed message.
						if (code == 488) {
							String msg = getString(R.string.phone_existed,
									mPhoneNum);
							Toast.makeText(getApplicationContext(), msg,
									Toast.LENGTH_SHORT).show();
						} else {
							KLog.d("SmsCode", "failed");
							Toast.makeText(getApplicationContext(),
									R.string.sms_failed, Toast.LENGTH_SHORT)
									.show();
						}
					}
				});
			} else {
				Toast.makeText(getApplicationContext(), R.string.reg_info_no_phone,
						Toast.LENGTH_SHORT).show();
			}
		}
	}
	
	private class RequestTimer extends CountDownTimer {

		public RequestTimer(long millisInFuture, long countDownInterval) {
			super(millisInFuture, countDownInterval);
		}

		@Override
		public void onTick(long millisUntilFinished) {
			// Shows the remaining whole seconds, e.g. 59500 ms displays "59".
			mRequstCode.setText(getString(
					R.string.count_down_text, String.valueOf(millisUntilFinished / 1000)));
		}

		@Override
		public void onFinish() {
			// Restores the button text and clears mTimer so requestConfirmCode accepts a new
			// request.
			mRequstCode.setEnabled(true);
			mRequstCode.setText(R.string.get_confirm_code);
			if (mTimer != null) {
				mTimer.cancel();
				mTimer = null;
			}
		}
	}
	
	private boolean isPasswordAvailable(String password) {
		return !TextUtils.isEmpty(password);
	}
	
	/**
	 * On success the screen finishes after a toast; on failure it stays open with the inputs
	 * intact so the user can retry.
	 */
	private void doRegister(String phone, String password, String code, int codeId) {
		createLoadDialog();
		HttpHelper.register(this, phone, password, 1, code, codeId, 
				new HttpHelper.RegisterCallback() {
			
			@Override
			public void onSucess() {
				KLog.d("Register", "onSuccess");
				dissmissLoadDialog();
				Toast.makeText(getApplicationContext(), R.string.register_success, Toast.LENGTH_SHORT).show();
				finish();
			}
			
			@Override
			public void onFailed(String error) {
				KLog.d("Register", "onFailed: " + error);
				dissmissLoadDialog();
				Toast.makeText(getApplicationContext(), R.string.register_failed, Toast.LENGTH_SHORT).show();
			}
		});
	}
	
	/**
	 * Each call creates a new dialog and overwrites the field; dissmissLoadDialog closes only the
	 * latest one.
	 */
	private void createLoadDialog() {
		mLoadingDialog = CommonUtils.createLoadDialog(RegisterActivity.this);
		mLoadingDialog.show();
	}

	private void dissmissLoadDialog() {
		if (null != mLoadingDialog) {
			mLoadingDialog.dismiss();
		}
	}
}// RegisterActivity
