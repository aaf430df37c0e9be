/*
 * Resets a forgotten password using a phone number, an SMS confirmation code and a new password
 * typed twice. Requesting a code validates the phone and calls HttpHelper.requestSmsCode behind a
 * loading dialog. On success it stores the returned code id through CommonUtils.setLastInfo slot 1
 * and starts a 60-second RequestTimer, and new requests are blocked while mTimer is set.
 * Submitting validates every field, reads the code id back from slot 1 and sends everything to
 * HttpHelper.forgetPassword. Success finishes the screen and failure shows a toast, so the submit
 * step relies on the id saved by the request step.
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

public class FindPasswordActivity extends BaseActivity implements View.OnClickListener {

    private EditText mPhoneNumEdit;
    private EditText mConfirmCode;
    private Button mRegister;

    private EditText mPassEdit;
    private EditText mPassConfirmEdit;
    private TextView mRequstCode;
    /**
     * Set while a countdown runs, and requestConfirmCode returns early in that state;
     * RequestTimer.onFinish sets it back to null.
     */
    private RequestTimer mTimer;

    private String mPhoneNum;
    private String mSmsCode;
    private Dialog mLoadingDialog;

    private static final String TAG = FindPasswordActivity.class.getSimpleName();
    /**
     * The countdown lasts 60000 ms in 1000 ms ticks, so the label steps through roughly sixty
     * values.
     */
    private static final long MS_FUTURE = 60000;
    private static final long MS_INTERVAL = 1000;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.findpassword_activity);


        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        toolbar.setTitleTextColor(getResources().getColor(R.color.title_border));
        setSupportActionBar(toolbar);
        ImageView backView = (ImageView) findViewById(R.id.toolbar_left);
        backView.setBackgroundResource(R.drawable.ic_navi_selector);
        backView.setOnClickListener(this);

        getSupportActionBar().setDisplayHomeAsUpEnabled(false);
        getSupportActionBar().setHomeButtonEnabled(false);
        getSupportActionBar().setDisplayShowTitleEnabled(false);

        TextView titleView = (TextView) toolbar.findViewById(R.id.toolbar_title);
        titleView.setText(R.string.find_password);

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

                // Failing any one of the four checks stops the submit; the branches below then
                // choose a single message.
                if (!isPhoneNumberValid((mPhoneNumEdit.getText()).toString()) || TextUtils.isEmpty(mConfirmCode.getText().toString())
                        || TextUtils.isEmpty(password) || TextUtils.isEmpty(passwordConfirm)) {
                    if (!isPhoneNumberValid((mPhoneNumEdit.getText()).toString())) {
                        Toast.makeText(getApplicationContext(), R.string.reg_info_no_phone, Toast.LENGTH_SHORT).show();
                    } else if (isPasswordAvailable(password) && isPasswordAvailable(passwordConfirm)) {
                        Toast.makeText(getApplicationContext(), R.string.reg_info_no_verify, Toast.LENGTH_SHORT).show();
                    } else {
                        Toast.makeText(getApplicationContext(), R.string.need_password, Toast.LENGTH_SHORT).show();
                    }
                    return;
                }
                mPhoneNum = (mPhoneNumEdit.getText()).toString();
                mSmsCode = (mConfirmCode.getText()).toString();
                // Slot 1 holds the id saved by the last code request, or 0 after a failed one; it
                // is parsed to int here and sent as text later.
                String codeId = CommonUtils.getLastInfo(1);
                // Matching is checked only after the emptiness checks, so two equal non-empty
                // strings are needed; for example "abc" and "abd" show password_not_match and send
                // nothing.
                if (password.equals(passwordConfirm)) {
                    KLog.d("SmsCode update", mSmsCode);
                    changePassword(mPhoneNum, password, mSmsCode, Integer.parseInt(codeId));
                } else {
                    Toast.makeText(getApplicationContext(), R.string.password_not_match, Toast.LENGTH_SHORT).show();
                }
                break;
        }
    }

    private boolean isPhoneNumberValid(String phoneNum) {
        // TextUtils.isDigitsOnly returns true for an empty string, which is why isEmpty is checked
        // first; CommonUtils.isMobileNum then applies its own format rule.
        return !TextUtils.isEmpty(phoneNum) && TextUtils.isDigitsOnly(phoneNum) && CommonUtils.isMobileNum(phoneNum);
    }

    private void requestConfirmCode() {
        // While a countdown runs, repeat taps do nothing until onFinish clears mTimer.
        if (mTimer != null) {
            return;
        }
        mPhoneNum = mPhoneNumEdit.getText().toString();
        if (!isPhoneNumberValid(mPhoneNum)) {
            Toast.makeText(getApplicationContext(), R.string.reg_info_no_phone, Toast.LENGTH_SHORT).show();
            return;
        }

        createLoadDialog();
        HttpHelper.requestSmsCode(this, mPhoneNum, 3, new HttpHelper.RequestSmsCodeCallback() {

            @Override
            public void onSuccess(String smsCode, int codeId) {
                KLog.d("SmsCode","code: "+ codeId);
                // Saves the code id so the register branch in onClick can read it back later.
                CommonUtils.setLastInfo(1,codeId);
                dissmissLoadDialog();
                // The timer starts only after a successful send, so after a failed request the
                // user can try again at once.
                mTimer = new RequestTimer(MS_FUTURE, MS_INTERVAL);
                mTimer.start();
            }

            @Override
            public void onFailed(int statusCode) {
                dissmissLoadDialog();
                // Resetting slot 1 to 0 drops any id left from an earlier request.
                CommonUtils.setLastInfo(1,0);
                // Status 404 gets the phone_not_match message with the entered number filled in;
                // any other status gets the generic sms_failed toast.
                if (statusCode == 404) {
                    String msg = getString(R.string.phone_not_match, mPhoneNum);
                    Toast.makeText(getApplicationContext(), msg, Toast.LENGTH_SHORT).show();
                    return;
                }
                KLog.d("SmsCode", "failed");
                Toast.makeText(getApplicationContext(), R.string.sms_failed, Toast.LENGTH_SHORT).show();
            }
        });
    }

    private boolean isPasswordAvailable(String password) {
        return !TextUtils.isEmpty(password);
    }

    private void changePassword(String phone, String password, String smsCode, int codeId) {
        createLoadDialog();
        // The code id is sent as a string, followed by the SMS code the user typed.
        HttpHelper.forgetPassword(this, phone, password, String.valueOf(codeId), smsCode, new HttpHelper.changeCallback() {
            @Override
            public void onSuccess() {

                KLog.d("ChangePassword", "onSuccess");
                dissmissLoadDialog();
                Toast.makeText(getApplicationContext(), R.string.change_password_success, Toast.LENGTH_SHORT).show();
                // Closing on success returns the user to the screen that opened this one.
                finish();
            }

            @Override
            public void onFailed(String msg) {
                dissmissLoadDialog();
                KLog.d("ChangePassword", "onFailed: " + msg);
                Toast.makeText(getApplicationContext(), R.string.change_password_failed, Toast.LENGTH_SHORT).show();
            }
        });
    }

    /**
     * Each call builds a new dialog and overwrites the field, so dissmissLoadDialog only reaches
     * the most recent one.
     */
    private void createLoadDialog() {
        mLoadingDialog = CommonUtils.createLoadDialog(this);
        mLoadingDialog.show();
    }

    private void dissmissLoadDialog() {
        if (mLoadingDialog != null) {
            mLoadingDialog.dismiss();
        }
    }

    private class RequestTimer extends CountDownTimer {

        public RequestTimer(long millisInFuture, long countDownInterval) {
            super(millisInFuture, countDownInterval);
        }

        @Override
        public void onTick(long millisUntilFinished) {
            // The label shows whole seconds left, using integer division; for example 59400 ms
            // shows 59.
            mRequstCode.setText(getString(R.string.count_down_text, String.valueOf(millisUntilFinished / 1000)));
        }

        @Override
        public void onFinish() {
            // Restores the button label, and clearing mTimer afterwards lets requestConfirmCode
            // run again.
            mRequstCode.setEnabled(true);
            mRequstCode.setText(R.string.get_confirm_code);
            if (mTimer != null) {
                mTimer.cancel();
                mTimer = null;
            }
        }
    }
}
