/*
 * Shows the active profile read from ProfileDbAdapter and lets the user change the name, phone,
 * password or avatar. onCreate and onResume both call initContent, which fills the text views and
 * calls setUserImage. setUserImage shows a cached PNG named after the login name, and it downloads
 * a fresh one through getImage when the file is missing or older than a day. An avatar change runs
 * as a chain of activity results: the pick dialog starts the gallery or the camera,
 * onActivityResult sends the image to a crop activity, and getImageToView and updateImage save and
 * upload the cropped bitmap. The three edit screens report back with request codes 0 to 2, and a
 * RESULT_OK reloads the content.
 */
package com.mivetor.kwb;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.provider.MediaStore;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.mivetor.kwb.datamodel.ProfileModel;
import com.mivetor.kwb.dbadapter.ProfileDbAdapter;
import com.mivetor.kwb.network.HttpHelper;
import com.mivetor.kwb.util.CommonUtils;
import com.mivetor.kwb.util.DateUtil;
import com.mivetor.kwb.view.ProfileImageView;
import com.mivetor.lead21.api.impl.utils.LeadUtils;

import java.io.File;

public class ProfileActivity extends BaseActivity implements View.OnClickListener {
	private ProfileImageView mUserLogo;
	private TextView mLoginName;
	private TextView mDisplayName;
	private TextView mUserPhone;
	private TextView mUserValidTime;
	private View mNameItemView;
	private View mPhoneItemView;
	private View mPasswordItemView;
	private TextView mUserIdentify;
	private Dialog mLoadingDialog;

	/**
	 * Request codes 0 to 2 belong to the edit screens, and onActivityResult treats them as one
	 * group that reloads the content on RESULT_OK.
	 */
	private static final int REQUEST_CODE_NAME = 0;
	private static final int REQUEST_CODE_PHONE = 1;
	private static final int REQUEST_CODE_PASSWORD = 2;
	
	/**
	 * Codes 3 to 5 form the avatar chain: a gallery or camera result goes to the crop activity,
	 * and the crop result carries the bitmap.
	 */
	private static final int IMAGE_REQUEST_CODE = 3;
	private static final int CAMERA_REQUEST_CODE = 4;
	private static final int RESULT_REQUEST_CODE = 5;
	/**
	 * This is the camera's temporary output in the cache directory, and getImageToView deletes it
	 * once the cropped bitmap arrives.
	 */
	private static final String IMAGE_FILE_NAME = "faceImage.png";
	
	public static final int ACTIVITY_RESULT_CODE_LOGOUT = 100;

	/**
	 * The order of these dialog entries must match the which cases in showPickDialog, where 0
	 * opens the gallery and 1 opens the camera.
	 */
	private String[] items = new String[] { "选择本地图片", "拍照" };
	/**
	 * The handler is created while the activity is built, so runnables that getImage posts from
	 * its worker thread run on that thread.
	 */
	private Handler mUiHandler = new Handler();

	/** Called when the activity is first created. */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.profile_activity);

		mUserLogo = (ProfileImageView) findViewById(R.id.user_logo);
		mLoginName = (TextView) findViewById(R.id.user_login_name);
		mDisplayName = (TextView) findViewById(R.id.user_display_name);
		mUserPhone = (TextView) findViewById(R.id.user_phone);
		mNameItemView = findViewById(R.id.name_item);
		mNameItemView.setOnClickListener(this);
		mPhoneItemView = findViewById(R.id.phone_item);
		mPhoneItemView.setOnClickListener(this);
		mPasswordItemView = findViewById(R.id.password_item);
		mPasswordItemView.setOnClickListener(this);
		mUserIdentify = (TextView) findViewById(R.id.user_identify);
		mUserValidTime = (TextView) findViewById(R.id.user_valid_time);

		mUserLogo.setOnClickListener(this);
		// initContent runs here and again in onResume, and each run can start a download through
		// setUserImage.
		initContent();
		Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
		toolbar.setTitleTextColor(getResources().getColor(R.color.title_border));
		setSupportActionBar(toolbar);
		
		ImageView backView = (ImageView) findViewById(R.id.toolbar_left);
		backView.setBackgroundResource(R.drawable.ic_navi_selector);
		backView.setOnClickListener(this);
		
		getSupportActionBar().setDisplayHomeAsUpEnabled(false);
		getSupportActionBar().setHomeButtonEnabled(false);
		getSupportActionBar().setDisplayShowTitleEnabled(false);
		TextView title = (TextView) toolbar.findViewById(R.id.toolbar_title);
		title.setText(R.string.profile_label);
	}

	@Override
	protected void onResume() {
		super.onResume();
		initContent();
	}

	private void initContent() {
		// The profile is read anew on every call, so values stored since the last call appear on
		// screen.
		ProfileModel user = ProfileDbAdapter.getInstance(this)
				.getActiveProfile();
		setUserImage(user.mLoginName);
		
		// A phone stored as the text "null" is treated like an empty value and shows the not-set
		// label.
		mUserPhone.setText(!TextUtils.isEmpty(user.mPhone)&&!user.mPhone.equals("null")?user.mPhone:getString(R.string.has_not_set));
		// Only user type 1 shows VIP status: mIsVip 2 means active with an expiry date, 3 means
		// expired, and other values leave the tag as the layout set it. Types 10 and 20 set a role
		// label, and any other type sets none of the name or role views.
		if (user.mUserType == 1) {
			mLoginName.setText(user.mLoginName.toUpperCase());
			mDisplayName.setText(!TextUtils.isEmpty(user.mDisplayName)?user.mDisplayName:getString(R.string.has_not_set));
			if (user.mIsVip == 2) {
				mUserIdentify.setText(R.string.user_vip_active);
				mUserIdentify.setBackgroundResource(R.drawable.tag_user_vip);
				mUserValidTime.setVisibility(View.VISIBLE);
				// mVipTime is in seconds, and multiplying by 1000L uses long arithmetic, so
				// 1500000000 becomes 1500000000000 ms without int overflow.
				mUserValidTime.setText(getString(
						R.string.vip_valid_time, DateUtil.timeStampToSimpleStr(user.mVipTime * 1000L)));
			} else if (user.mIsVip == 3) {
				mUserIdentify.setText(R.string.user_vip_expired);
				mUserIdentify.setBackgroundResource(R.drawable.tag_user_vip_over);
			}
		} else if (user.mUserType == 10) {
			mLoginName.setText(user.mLoginName.toUpperCase());
			mDisplayName.setText(!TextUtils.isEmpty(user.mDisplayName)?user.mDisplayName:getString(R.string.has_not_set));
			mUserIdentify.setText(R.string.item_teacher);
		}else if(user.mUserType == 20){
			mLoginName.setText(user.mLoginName.toUpperCase());
			mDisplayName.setText(!TextUtils.isEmpty(user.mDisplayName)?user.mDisplayName:getString(R.string.has_not_set));
			mUserIdentify.setText(R.string.item_director);
		}
	}
	
	private void setUserImage(String loginName){
		// The cache name is the login name plus .png, the same name that getImageToView saves
		// under and updateImage uploads.
		final String picName = loginName + ".png";
		if (CommonUtils.isLocalImageExist(picName)) {
			File picFile = new File(LeadUtils.getTmpCachePath() + "/" + picName);
			mUserLogo.setImageURI(Uri.fromFile(picFile));
			long now = System.currentTimeMillis();
			long modified = picFile.lastModified();
			// 24*3600*1000 is 86,400,000 ms, one day. An older file is shown first and then
			// replaced when the download finishes.
			if (now - modified > 24 * 3600 * 1000) {
				getImage(picName);
			}
		}else {
			getImage(picName);
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.toolbar_left:
			onBackPressed();
			break;
		case R.id.user_logo:
			showPickDialog();
			break;
		case R.id.name_item:
			editName();
			break;
		case R.id.phone_item:
			editPhone();
			break;
		case R.id.password_item:
			editPassword();
			break;

		default:
			break;
		}
	}
	
	private void showPickDialog() {
		new AlertDialog.Builder(ProfileActivity.this)
				.setTitle(R.string.head_image_setting)
				.setItems(items, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						switch (which) {
						case 0:
							// ACTION_GET_CONTENT returns a content URI in the result data, and
							// onActivityResult passes it straight to the cropper.
							Intent intentFromGallery = new Intent();
							intentFromGallery.setType("image/*"); // 设置文件类型
							intentFromGallery
									.setAction(Intent.ACTION_GET_CONTENT);
							startActivityForResult(intentFromGallery, IMAGE_REQUEST_CODE);
							break;
						case 1:
							Intent intentFromCapture = new Intent(
									MediaStore.ACTION_IMAGE_CAPTURE);
							// With EXTRA_OUTPUT the camera writes to this file, so
							// onActivityResult rebuilds the same path instead of reading the
							// result data.
							intentFromCapture.putExtra(
									MediaStore.EXTRA_OUTPUT,
									Uri.fromFile(new File(LeadUtils
											.getTmpCachePath(), IMAGE_FILE_NAME)));
							startActivityForResult(intentFromCapture,
									CAMERA_REQUEST_CODE);
							break;
						default:
							break;
						}
					}
				})
				.setNegativeButton("取消",
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int which) {
								dialog.dismiss();
							}
						}).show();
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// An edit screen returns early only on RESULT_OK. Any other result falls through to the
		// switch, where codes 0 to 2 match no case.
		if (requestCode == REQUEST_CODE_NAME
				|| requestCode == REQUEST_CODE_PHONE
				|| requestCode == REQUEST_CODE_PASSWORD) {
			if (resultCode == Activity.RESULT_OK) {
				initContent();
				return;
			}
		}
		
		switch (requestCode) {
		case IMAGE_REQUEST_CODE:
			// A null data intent, as on cancel, skips the crop.
			if (data != null) {
				startPhotoZoom(data.getData());
			}
			break;
		case CAMERA_REQUEST_CODE:
			if (resultCode == Activity.RESULT_OK) {
				File tempFile = new File(LeadUtils.getTmpCachePath() + "/"
						+ IMAGE_FILE_NAME);
				startPhotoZoom(Uri.fromFile(tempFile));
			}
			break;
		case RESULT_REQUEST_CODE:
			if (data != null) {
				getImageToView(data);//返回截取后的图片
			}
			break;
		}
		super.onActivityResult(requestCode, resultCode, data);
	}
	
	private void getImageToView(Intent data) {
		// Because startPhotoZoom sets return-data, the crop activity puts the bitmap under the
		// "data" extra.
		Bundle extras = data.getExtras();
		String picName = ProfileDbAdapter.getInstance(this)
				.getActiveProfile().mLoginName + ".png";
		if (extras != null) {
			Bitmap photo = extras.getParcelable("data");
			Bitmap tarphoto = CommonUtils.revitionImageSize(photo, 1.5);
			File tempFile = new File(LeadUtils.getTmpCachePath() + "/"
					+ IMAGE_FILE_NAME);
			if (tempFile.exists()) {
				tempFile.delete();//删除临时图片文件
			}
			// The current avatar is first moved aside to tmp.png, so that updateImage can put it
			// back if the upload fails.
			if(CommonUtils.isLocalImageExist(picName)){
				File userPic = new File(LeadUtils.getTmpCachePath() + "/"+ picName);
				File tmpPic = new File(LeadUtils.getTmpCachePath() + "/tmp.png");
				userPic.renameTo(tmpPic);
			}
			CommonUtils.saveBitmap(tarphoto,picName);
			updateImage(picName);	
		}
	}
	
	/**
	 * Uploads the file at picPath while a loading dialog shows. On success it shows the new image
	 * and deletes the tmp.png backup. On failure it deletes the new file, renames tmp.png back to
	 * the avatar name and shows whatever is then at that path.
	 */
	public void updateImage(final String picName) {
		createLoadDialog();
		final String picPath = LeadUtils.getTmpCachePath() + "/" + picName;
		final String picTmp = LeadUtils.getTmpCachePath() + "/" + "tmp.png";
		HttpHelper.updateImage(this, picPath, new HttpHelper.UpdateImageCallback() {
			
			@Override
			public void onSucess() {
				dissmissLoadDialog();
				Toast.makeText(getApplicationContext(), R.string.head_image_success, Toast.LENGTH_SHORT).show();
				mUserLogo.setImageDrawable(Drawable.createFromPath(picPath));
				CommonUtils.deleteImageFile("tmp.png");
			}
			
			@Override
			public void onFailed(String errMsg) {
				dissmissLoadDialog();
				CommonUtils.deleteImageFile(picName);
				File tmpPic = new File(picTmp);
				File userPic = new File(picPath);
				tmpPic.renameTo(userPic);
				Toast.makeText(getApplicationContext(), R.string.head_image_failed, Toast.LENGTH_SHORT).show();
				mUserLogo.setImageDrawable(Drawable.createFromPath(picPath));
			}
		});
	
	}
	
	/**
	 * Saving runs on a worker thread, and the view update is posted through mUiHandler so the
	 * ImageView is only touched on the thread that built the activity. On failure nothing happens
	 * and any cached image stays as it is.
	 */
	public void getImage (final String picName){
		HttpHelper.getImage(this, picName, new HttpHelper.GetImageCallback() {
			
			@Override
			public void onSucess(final Bitmap bitmap) {
				new Thread(new Runnable() {
					
					@Override
					public void run() {
						CommonUtils.saveBitmap(bitmap,picName);
						mUiHandler.post(new Runnable() {
							
							@Override
							public void run() {
								mUserLogo.setImageDrawable(Drawable.createFromPath(LeadUtils.getTmpCachePath() + "/" + picName));
							}
						});
					}
				}).start();
			}
			
			@Override
			public void onFailed(String errMsg) {
				
			}
		});
	}

	private void startPhotoZoom(Uri uri) {
		// Asks a crop activity for a square selection scaled to 320x320 pixels, and the result
		// comes back under RESULT_REQUEST_CODE.
		Intent intent = new Intent("com.android.camera.action.CROP");
		intent.setDataAndType(uri, "image/*");
		// 设置裁剪
		intent.putExtra("crop", "true");
		// aspectX aspectY 是宽高的比例
		intent.putExtra("aspectX", 1);
		intent.putExtra("aspectY", 1);
		// outputX,outputY 是剪裁图片的宽高
		intent.putExtra("outputX", 320);
		intent.putExtra("outputY", 320);
		intent.putExtra("return-data", true);
		startActivityForResult(intent, RESULT_REQUEST_CODE);
	}

	private void editName() {
		Intent intent = new Intent(this, ModifyNameActivity.class);
		startActivityForResult(intent, REQUEST_CODE_NAME);
	}

	private void editPhone() {
		Intent intent = new Intent(this, ModifyPhoneActivity.class);
		startActivityForResult(intent, REQUEST_CODE_PHONE);
	}

	private void editPassword() {
		Intent intent = new Intent(this, ModifyPasswordActivity.class);
		startActivityForResult(intent, REQUEST_CODE_PASSWORD);
	}

	AlertDialog mDialog;
	
	/**
	 * Each call builds a new dialog and replaces the field, so dissmissLoadDialog can only dismiss
	 * the latest one.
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
}
