/*
 * Lists the teachers bound to the director and lets each one be unbound after a confirmation.
 * initData shows a load dialog, fetches the list through HttpHelper, replaces mTeachers and
 * attaches a new TeacherAdapter on success. A swipe refresh posts RELOAD_TEACHER_INFO to mHandler,
 * which removes each listed teacher's cached image, calls MyVolley.newInstance and reloads.
 * Unbinding runs from the row link through showUnbindDialog to unBindTeacher, and a successful
 * server call ends in initData. mDialog and mLoadDialog are shared fields, and each new dialog
 * overwrites them.
 */
package com.mivetor.kwb;

import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.mivetor.kwb.auth.Teacher;
import com.mivetor.kwb.network.HttpHelper;
import com.mivetor.kwb.network.MyVolley;
import com.mivetor.kwb.util.CommonUtils;
import com.mivetor.kwb.util.DateUtil;
import com.mivetor.kwb.view.MySwipeRefreshLayout;
import com.mivetor.kwb.view.RoundImageView;

import java.util.ArrayList;
import java.util.List;

public class DirectorActivity extends BaseActivity implements View.OnClickListener {
	private static final String TAG = DirectorActivity.class.getSimpleName();
	private static final int RELOAD_TEACHER_INFO = 1;
	private AlertDialog mDialog;
	private ListView mListView;
	private MySwipeRefreshLayout mSwipeRefreshLayout;
	private TeacherAdapter mAdapter;
	private List<Teacher> mTeachers = new ArrayList<Teacher>();
	protected Dialog mLoadDialog;
	private View mEmptyView;
	/**
	 * A Handler created without a Looper binds to the thread that builds the activity, so the
	 * reload runs on that thread.
	 */
	private Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case RELOAD_TEACHER_INFO:				
				// Removes old avatars before the reload so icons are fetched again; the key is
				// loginName plus .png, so loginName t01 gives t01.png.
				for(int i = 0;i<mTeachers.size();i++)
				{
					final String picName = mTeachers.get(i).loginName+".png";
					CommonUtils.removeImageCache(DirectorActivity.this, picName);
				}
				MyVolley.newInstance(DirectorActivity.this);
				initData();
			}
		}
	};
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.director_main_layout );		
		Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
		toolbar.setTitleTextColor(getResources().getColor(R.color.title_border));
		setSupportActionBar(toolbar);

		ImageView backView = (ImageView) findViewById(R.id.toolbar_left);
		backView.setBackgroundResource(R.drawable.ic_navi_selector);
		backView.setOnClickListener(this);

		// The toolbar_left image acts as back button, so the built-in up arrow and title are
		// switched off and toolbar_title carries the text.
		getSupportActionBar().setDisplayHomeAsUpEnabled(false);
		getSupportActionBar().setHomeButtonEnabled(false);
		getSupportActionBar().setDisplayShowTitleEnabled(false);

		((TextView) toolbar.findViewById(R.id.toolbar_title))
				.setText(R.string.item_teacher_mgmt);
		
		mEmptyView = findViewById(R.id.empty_view);
		mListView = (ListView) findViewById(R.id.listview);
		
			// swipe
		mSwipeRefreshLayout = (MySwipeRefreshLayout) findViewById(R.id.swipe_refresh_widget);
		mSwipeRefreshLayout.setSize(0);
		mSwipeRefreshLayout.setOnRefreshListener(new MySwipeRefreshLayout.OnRefreshListener(){

			@Override
			public void onRefresh() {
				// The spinner stops at once; the load dialog from initData shows progress instead.
				mSwipeRefreshLayout.setRefreshing(false);
				Message msg = mHandler.obtainMessage(RELOAD_TEACHER_INFO);
				msg.arg1 = 1;
				msg.sendToTarget();
			}	
		});
		
		// First load; later loads come from a refresh or a successful unbind.
		initData();
		
	}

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
	
	/**
	 * The listeners read the mDialog field when clicked, so they dismiss the dialog most recently
	 * stored there.
	 */
	private void showUnbindDialog(final String teacherId) {
		
		mDialog = CommonUtils.createDialog(this, R.string.director_unbind_teacher_confirm,
				R.string.unbind_teacher_title, R.string.OK,
				new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						unBindTeacher(teacherId);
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
	 * Shows a load dialog that both callbacks dismiss; on success initData reloads the list and
	 * opens its own load dialog.
	 */
	private void unBindTeacher(String teacherId) {
		createLoadDialog();
		HttpHelper.directorUnbindTeacher(this, teacherId,
				new HttpHelper.DirectorUnbindTeacherCallback() {

					@Override
					public void onSuccess() {
						dissmissLoadDialog();
						Toast.makeText(getApplicationContext(),
								R.string.unbind_teacher_success,
								Toast.LENGTH_SHORT).show();
						initData();
					}

					@Override
					public void onFailed(final String error) {
						dissmissLoadDialog();
						Toast.makeText(getApplicationContext(),
								R.string.unbind_teacher_failed,
								Toast.LENGTH_SHORT).show();
					}
				});
	}
	
	/**
	 * Each call creates a new dialog and replaces the field, so dissmissLoadDialog reaches only
	 * the latest one.
	 */
	private void createLoadDialog() {
		mLoadDialog = CommonUtils.createLoadDialog(this);
		mLoadDialog.show();
	}
	
	private void dissmissLoadDialog() {
		// Guards against a callback arriving before any load dialog has been created.
		if (mLoadDialog != null) {
			mLoadDialog.dismiss();
		}
	}
	private void initData(){
		
		createLoadDialog();
		HttpHelper.getTeacherLists(this, new HttpHelper.RequestTeachersCallback() {
			
			@Override
			public void onSuccess(List<Teacher> teacherList) {
				mTeachers.clear();
				mTeachers = teacherList;
				// A null or empty list hides the ListView and shows the empty view.
				if(mTeachers!=null && mTeachers.size() > 0){
					mListView.setVisibility(View.VISIBLE);
					mEmptyView.setVisibility(View.GONE);
				}else{
					mListView.setVisibility(View.GONE);
					mEmptyView.setVisibility(View.VISIBLE);
				}
				// A new adapter is built on every successful load rather than reused.
				mAdapter = null;
				mAdapter = new TeacherAdapter();
				mListView.setAdapter(mAdapter);
				mAdapter.setData(mTeachers);
				dissmissLoadDialog();
			}
			
			@Override
			public void onFailed(String error) {
				dissmissLoadDialog();
				Toast.makeText(getApplicationContext(), getText(R.string.get_teacherlist_failed), Toast.LENGTH_SHORT).show();
			}
		});
		
	}

	/**
	 * setData keeps the list it is given rather than a copy, so it shares that list with
	 * mTeachers.
	 */
	private class TeacherAdapter extends BaseAdapter{
		
		private List<Teacher> mDatas = new ArrayList<Teacher>();
		@Override
		public int getCount() {
			return mDatas.size();
		}

		@Override
		public Object getItem(int position) {
			return mDatas.get(position);
		}

		@Override
		public long getItemId(int position) {
			// The row position serves as the id, so ids are not stable across reloads.
			return position;
		}
		public void setData(List<Teacher> datas) {
			mDatas = datas;
			notifyDataSetChanged();
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// Recycled rows are reused; every field and the unbind listener below are set again on
			// each call, so nothing from a previous teacher is left behind.
			if (convertView == null) {
				convertView = LayoutInflater.from(DirectorActivity.this).inflate(R.layout.teacher_list_item, parent, false);				
			}
			final Teacher teacher = mDatas.get(position);
			RoundImageView iconView = (RoundImageView) convertView.findViewById(R.id.teacher_icon);
			CommonUtils.setUserImage(DirectorActivity.this, iconView, teacher.loginName);
			
			TextView nameView = (TextView) convertView.findViewById(R.id.name);
			// Falls back to loginName when displayName is null or empty.
			nameView.setText(TextUtils.isEmpty(teacher.displayName) ? teacher.loginName : teacher.displayName);
			
			
			TextView dateView = (TextView) convertView.findViewById(R.id.bind_time);
			dateView.setText(DateUtil.formatDate(teacher.associateTime));
			
			TextView statView = (TextView) convertView.findViewById(R.id.student_total);
			TextView vipView = (TextView) convertView.findViewById(R.id.student_vip);
			
			// The total and VIP counts fill the placeholders of their format strings.
			statView.setText(getString(R.string.teacher_total_student, teacher.studentStat.total));
			vipView.setText(getString(R.string.teacher_vip_student, teacher.studentStat.vip));
			TextView unbindText = (TextView) convertView.findViewById(R.id.unbind);

			// Each bind installs a new listener that captures this row's teacher, so a recycled
			// row unbinds the teacher it currently shows.
			unbindText.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					showUnbindDialog(teacher.teacherId);
				}
			});
			
			return convertView;
		}
		
	}
	

}
