/*
 * Changes the account phone number in two steps, reusing the name-editing layout with its
 * confirmation-code area made visible. requestConfirmCode checks the number format and asks
 * HttpHelper.requestSmsCode for an SMS code. On success it stores the returned code id and starts
 * a 60-second RequestTimer, which keeps the request control disabled and shows the seconds left.
 * doChangePhone sends the typed number, that stored code id and the typed code through
 * HttpHelper.submitPhone. On success it writes the new number into the active local profile, sets
 * RESULT_OK and finishes.
 */
package com.mivetor.kwb;

import android.os.Bundle;
import android.os.CountDownTimer;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.mivetor.kwb.datamodel.ProfileModel;
import com.mivetor.kwb.dbadapter.ProfileDbAdapter;
import com.mivetor.kwb.network.HttpHelper;
import com.mivetor.kwb.util.KLog;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * 修改手机号码的activity
 * 
 *
 */
public class ModifyPhoneActivity extends BaseActivity implements View.OnClickListener {
    /**
     * Bound to the name_edit view of the shared layout; here it holds the new phone number.
     */
    private EditText mPhoneEdit;
    private Button mSubmit;
    private EditText mConfirmCode;
    /**
     * Tappable text that requests a code; it also shows the countdown and is disabled while a
     * request or countdown is active.
     */
    private TextView mRequstCode;
    //倒计时的总时间
    private final static long MS_FUTURE = 60 * 1000;
    //倒计时的时间间隔
    private final static long MS_INTERVAL = 1 * 1000;
    //验证码Id，提交手机号码的时候需要
    private int mCodeId;
    /**
     * Number captured at the last request tap and used in the phone_existed message; doChangePhone
     * reads the field again instead of using this value.
     */
    private String mPhoneNum;
    
    /**
     * 请求验证码倒计时的定时器
     *
     */
    private class RequestTimer extends CountDownTimer {
        
        public RequestTimer(long millisInFuture, long countDownInterval) {
            super(millisInFuture, countDownInterval);
        }

        @Override
        public void onTick(long millisUntilFinished) {
            // Integer division drops the fraction. For example, 59,400 ms remaining shows as 59.
            mRequstCode.setText(getString(R.string.count_down_text, String.valueOf(millisUntilFinished/1000)));
        }
        
        @Override
        public void onFinish() {
            // Restores the control and clears mTimer, which lets the next tap in
            // requestConfirmCode pass its null check and send a new request.
            mRequstCode.setEnabled(true);
            mRequstCode.setText(R.string.get_confirm_code);
            if(mTimer != null) {
                mTimer.cancel();
                mTimer = null;
            }
        }
    }
    //请求验证码倒计时的定时器
    private RequestTimer mTimer;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Reuses the name-editing layout; the code area and its divider are made visible just
        // below.
        setContentView(R.layout.modify_name_activity);
        
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        toolbar.setTitleTextColor(getResources().getColor(R.color.title_border));
        setSupportActionBar(toolbar);
        ImageView backView = (ImageView) findViewById(R.id.toolbar_left);
        backView.setBackgroundResource(R.drawable.ic_navi_selector);
        backView.setOnClickListener(this);
        ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayHomeAsUpEnabled(false);
        actionBar.setHomeButtonEnabled(false);
        actionBar.setDisplayShowTitleEnabled(false);
        TextView toolbarTitle = (TextView) toolbar.findViewById(R.id.toolbar_title);
        toolbarTitle.setText(R.string.item_modify_phone);
        
        View confirmCode = findViewById(R.id.confirm_code_area);
        confirmCode.setVisibility(View.VISIBLE);
        View divider = findViewById(R.id.edit_divider);
        divider.setVisibility(View.VISIBLE);
        
        mPhoneEdit = (EditText) findViewById(R.id.name_edit);
        // The change_name_btn button submits the phone change on this screen.
        mSubmit = (Button) findViewById(R.id.change_name_btn);
        mSubmit.setOnClickListener(this);
        mConfirmCode = (EditText) findViewById(R.id.confirm_code);
        mRequstCode = (TextView) findViewById(R.id.btn_request_confirm_code);
        mRequstCode.setOnClickListener(this);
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
    public void onClick(View v) {
        switch (v.getId()) {
        case R.id.toolbar_left:
            onBackPressed();
            break;
        case R.id.btn_request_confirm_code:
            requestConfirmCode();
            break;
        case R.id.change_name_btn:
            doChangePhone();
            break;
        }
        
    }
   /**
    * 检测新手机号码的格式是否合法
    * @param phoneNum 新手机号码
    * @return true：格式合法；false：格式不合法
    */
   private boolean isPhoneNumberValid(String phoneNum) {  
        
       // The number must be exactly 11 digits: a 1, then one of 3, 4, 5 or 8, then nine more
       // digits. For example, 13812345678 matches, while 12812345678 and any 10-digit number fail.
       // An empty field also fails.
       Pattern p = Pattern.compile("^[1][3458][0-9]{9}$");  
        
       Matcher m = p.matcher(phoneNum);  
        
       return m.matches();  
   }
   /**
    * 请求短信验证码
    */
   private void requestConfirmCode() {
       mPhoneNum = mPhoneEdit.getText().toString();
       // The format is checked before anything else, so an invalid number never disables the
       // control or sends a request.
       if(!isPhoneNumberValid(mPhoneNum)) {
           Toast.makeText(getApplicationContext(), R.string.reg_info_no_phone, Toast.LENGTH_SHORT).show();
           return;
       }
       // mTimer is set only in onSuccess, and the button stays disabled from the tap until the
       // countdown ends or the request fails. So one request is sent per countdown.
       if(mTimer == null) {
           mRequstCode.setEnabled(false);
           HttpHelper.requestSmsCode(this, mPhoneNum, 
                   4, new HttpHelper.RequestSmsCodeCallback() {
               
               @Override
               public void onSuccess(String smsCode, int codeId) {
                   //验证码请求成功，开始60S倒计时
                   KLog.d("SmsCode", "code: "+codeId);
                   // Kept for doChangePhone, which sends it with the typed code.
                   mCodeId = codeId;
                   mTimer = new RequestTimer(MS_FUTURE, MS_INTERVAL);
                   mTimer.start();
               }
               
               @Override
               public void onFailed(int retCode) {
                   //验证码请求失败，号码已被占用时弹出错误提示文本
                   mRequstCode.setEnabled(true);
                   String msgStr = getString(R.string.phone_existed, mPhoneNum);
                   if(retCode == 488) {
                       Toast.makeText(getApplicationContext(), msgStr, Toast.LENGTH_SHORT).show();
                   }
                   KLog.d("SmsCode", "failed");
               }
           });
       }
       
   }
   
   /**
    * 提交手机号码信息到服务器
    */
   private void doChangePhone() {
       // Only emptiness is checked here. The format check from requestConfirmCode is not repeated,
       // and empty input returns silently without a toast.
       String phone = mPhoneEdit.getText().toString();
        if(TextUtils.isEmpty(phone)) {
            //手机号码为空，返回不继续提交
            return;
        }
        String code = mConfirmCode.getText().toString();
        if(TextUtils.isEmpty(code)) {
            //验证码为空，返回不继续提交
            return;
        }
        // The code id is sent as a string built by concatenation, for example 0 becomes "0".
        HttpHelper.submitPhone(this, phone, mCodeId + "", code, new HttpHelper.SubmitNameCallback() {
            
            @Override
            public void onSuccess(String user, String phone) {
                //提交成功，更新本地资料并退出该Activity
                Toast.makeText(getApplicationContext(), getString(R.string.change_phone_to, phone), Toast.LENGTH_SHORT).show();
                // The local profile is updated only when the callback supplies a non-null user,
                // and it is updated with the phone value returned by the server, not the typed
                // text.
                if(user != null) {
                    ProfileModel profileModel = ProfileDbAdapter.getInstance(ModifyPhoneActivity.this).getActiveProfile();
                    profileModel.mPhone = phone;
                    ProfileDbAdapter.getInstance(ModifyPhoneActivity.this).updateProfile(profileModel);
                }
                // The result is set before finish so the caller can tell that the phone changed.
                setResult(RESULT_OK);
                finish();
            }
            
            @Override
            public void onFailed() {
                //提交失败，弹出提示文本
                Toast.makeText(getApplicationContext(), R.string.change_name_failed, Toast.LENGTH_SHORT).show();
            }
        });
   }
}
