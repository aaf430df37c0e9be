/*
 * A splash screen that waits one second and then routes the user. With no stored active profile it
 * goes to login. Otherwise it refreshes the user info from the server and stores it before opening
 * the main screen. On a failed refresh, only error code 401 sends the user to login; any other
 * failure still opens the main screen with the stored profile. On the first launch either route
 * goes through GuideActivity instead, with start_type 1 for the main path and 2 for the login
 * path, and the flag is then cleared.
 */
package com.mivetor.kwb;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;

import com.mivetor.kwb.datamodel.ProfileModel;
import com.mivetor.kwb.dbadapter.ProfileDbAdapter;
import com.mivetor.kwb.network.HttpHelper;
import com.mivetor.kwb.util.KLog;

public class WelcomeActivity extends BaseActivity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_welcome);
		// The 1000 ms delay keeps the welcome layout visible before the profile lookup and any
		// network call start.
		new Handler().postDelayed(new Runnable(){
			@Override
			public void run(){
				ProfileModel profileModel = ProfileDbAdapter.getInstance(WelcomeActivity.this).getActiveProfile();
				if(profileModel == null){
					openLogin();
				}else{
					HttpHelper.requestUserInfo(WelcomeActivity.this, new HttpHelper.RequestUserInfoCallback() {
						@Override
						public void onSuccess(ContentValues contentValues) {
							ProfileDbAdapter.getInstance(WelcomeActivity.this).updateProfile(contentValues);
							openMainActivity();
						}

						@Override
						public void onFailed(String errorStr, int errorCode) {
							KLog.d("WelcomeActivity", "error str " + errorStr + "  errorCode " + errorCode);
							// 401 is the HTTP unauthorized status, so stored credentials are
							// treated as unusable and a fresh login is required.
							if(errorCode == 401){
								openLogin();
							}else{
								openMainActivity();
							}
						}
					});
				}
			}
		}, 1000l);

	}
	private void openMainActivity(){
		SharedPreferences sharedPreferences = getSharedPreferences("com.mivetor.kwb.default", Context.MODE_PRIVATE);
		boolean first = sharedPreferences.getBoolean("first_launch", true);
		// first_launch defaults to true when it has never been written, so a fresh install always
		// sees the guide once.
		if(first){
			Intent intent = new Intent(this, GuideActivity.class);
			intent.putExtra("start_type", 1);
			startActivity(intent);
		}else{
			Intent intent = new Intent(this, MainActivity.class);
			startActivity(intent);
		}
		// Clearing the flag after the intent is started means every later launch goes straight to
		// MainActivity.
		sharedPreferences.edit().putBoolean("first_launch", false).commit();
		// finish is delayed 500 ms, after the next activity has been started.
		new Handler().postDelayed(new Runnable(){
			@Override
			public void run(){
				finish();
			}
		}, 500l);
	}
	private void openLogin(){
		SharedPreferences sharedPreferences = getSharedPreferences("com.mivetor.kwb.default", Context.MODE_PRIVATE);
		boolean first = sharedPreferences.getBoolean("first_launch", true);
		if(first){
			Intent intent = new Intent(this, GuideActivity.class);
			intent.putExtra("start_type", 2);
			startActivity(intent);
		}else{
			Intent intent = new Intent(this, LoginActivity.class);
			startActivity(intent);
		}
		new Handler().postDelayed(new Runnable(){
			@Override
			public void run(){
				finish();
			}
		}, 500l);
		sharedPreferences.edit().putBoolean("first_launch", false).commit();
	}
}
