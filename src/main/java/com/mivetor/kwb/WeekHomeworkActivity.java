/*
 * Shows a per-teacher list of homework counts for one week at a time and lets the user step
 * backward and forward between weeks. The header buttons move mTargetDate and relabel the week,
 * then reloadData asks HttpHelper for that week's start and end times and refills
 * mTeacherInfoList. TeacherHomeworkAdapter reads the same mTeacherInfoList to draw each row. The
 * empty view appears whenever the result is empty or the request fails. mCurrentDate is the date
 * the screen opened on, and it caps forward navigation.
 */
package com.mivetor.kwb;

import android.app.Dialog;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.mivetor.kwb.network.HttpHelper;
import com.mivetor.kwb.util.CommonUtils;
import com.mivetor.kwb.util.DateUtil;
import com.mivetor.kwb.util.KLog;
import com.mivetor.kwb.view.RoundImageView;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class WeekHomeworkActivity extends AppCompatActivity implements  View.OnClickListener{
	private static final String TAG = MainActivity.class.getSimpleName();
	private RecyclerView mRecyclerView;
	private RecyclerView.Adapter mAdapter;
	private RecyclerView.LayoutManager mLayoutManager;
	private LinearLayout mEmptyView;
	private ImageView mEmptyImage;
	private TextView  mEmptyText;

	private ImageView mPreviousWeek;
	private ImageView mNextWeek;
	private TextView  mWeekDisplay;

	private Dialog mLoadDialog;

	/**
	 * Both dates are set in initHeadView, and mCurrentDate is never changed afterwards, so "latest
	 * week" means the week that was current when the screen opened.
	 */
	private Date mCurrentDate;
	private Date mTargetDate;
	SimpleDateFormat mDateFormat;
	private TextView mCurrentWeek;
	private LinearLayout mGradeView;
	private TextView mGradeText;


	/**
	 * This one list instance is owned by the activity and read directly by the adapter, so it is
	 * refilled in place and never replaced.
	 */
	private List<TeacherHomeworkInfo> mTeacherInfoList = new ArrayList<>();
	@Override
	public void onClick(View v) {
		switch (v.getId()){
			case R.id.toolbar_left:
				onBackPressed();
				break;
			case R.id.left_navi:
				getPreData(mTargetDate);
				break;
			case R.id.right_navi:
				getAfterData(mTargetDate);
				break;
			case R.id.week_current:
				getCurrentData();
				break;
			default:
				break;

		}
	}
	/**
	 * This jumps back to the opening week. It only reloads when the user is viewing an earlier
	 * week; otherwise the target is reset and a "latest" toast is shown without a request.
	 */
	private void getCurrentData() {
		if(mTargetDate.before(mCurrentDate)){
			mTargetDate = mCurrentDate;
			mWeekDisplay.setText(DateUtil.dateToWeek(mTargetDate));
			reloadData(mTargetDate);
		}else{
			mTargetDate = mCurrentDate;
			Toast.makeText(getApplicationContext(), R.string.reach_to_latest, Toast.LENGTH_SHORT).show();
		}
	}

	/**
	 * There is no lower bound: each tap moves the target one step back through DateUtil and
	 * triggers a reload.
	 */
	private void getPreData(Date targetDate) {
		mTargetDate = DateUtil.getDateBeforeWeek(targetDate);
		mWeekDisplay.setText(DateUtil.dateToWeek(mTargetDate));
		reloadData(mTargetDate);
	}

	private void getAfterData(Date targetDate) {
		// The target only advances while it is still before mCurrentDate. When the current week is
		// showing, mTargetDate equals mCurrentDate, before() is false, and the user just gets the
		// toast.
		if(targetDate.before(mCurrentDate)){
			mTargetDate = DateUtil.getDateAfterWeek(targetDate);
			mWeekDisplay.setText(DateUtil.dateToWeek(mTargetDate));
			reloadData(mTargetDate);
		}else{
			mTargetDate = mCurrentDate;
			Toast.makeText(getApplicationContext(), R.string.reach_to_latest, Toast.LENGTH_SHORT).show();
		}
	}

	public void reloadData(Date targetDate) {
		// A request starts only when no loading dialog is showing, so taps made while a load is in
		// progress do not issue overlapping requests.
		if (mLoadDialog == null || !mLoadDialog.isShowing()) {
			createLoadDialog();
			// The week is sent as two long bounds computed by DateUtil from whatever date lies
			// inside it.
			long weekStart = DateUtil.getStartTimeofWeek(targetDate);
			long weekEnd = DateUtil.getEndTimeofWeek(targetDate);
			HttpHelper.requestWeekHomework(this, weekStart, weekEnd, new HttpHelper.WeekTeacherHomeworkCallback() {
				@Override
				public void onSuccess(List<TeacherHomeworkInfo> infoList) {
					dissmissLoadDialog();
					// The list is cleared and refilled rather than reassigned, because the adapter
					// holds the same reference.
					mTeacherInfoList.clear();
					mTeacherInfoList.addAll(infoList);
					mAdapter.notifyDataSetChanged();
					if(mTeacherInfoList.size()>0){
						hideEmptyView();
					}else {
						showEmptyView();
					}
				}

				// The old rows are left in place on failure; only the empty view is shown over
				// them.
				@Override
				public void onFailed(String Error) {
					showEmptyView();
					dissmissLoadDialog();
					KLog.d(TAG, Error);
					Toast.makeText(getApplicationContext(), "获取作业数据失败", Toast.LENGTH_SHORT).show();
				}
			});
		}
	}
	private void hideEmptyView(){
		mEmptyView.setVisibility(View.GONE);
	}

	private void showEmptyView(){
		mEmptyView.setVisibility(View.VISIBLE);
		mEmptyImage.setImageResource(R.drawable.homework_empty);
		mEmptyText.setText(R.string.homework_empty);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_week_homework);

		Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
		toolbar.setTitleTextColor(getResources().getColor(R.color.title_border));
		setSupportActionBar(toolbar);
		ImageView backView = (ImageView) findViewById(R.id.toolbar_left);
		backView.setBackgroundResource(R.drawable.ic_navi_selector);
		backView.setOnClickListener(this);

		getSupportActionBar().setDisplayHomeAsUpEnabled(false);
		getSupportActionBar().setHomeButtonEnabled(false);
		getSupportActionBar().setDisplayShowTitleEnabled(false);
		//toolbar titleview
		TextView titleText = (TextView) toolbar.findViewById(R.id.toolbar_title);
		titleText.setText(getString(R.string.item_my_week_homework));
		mEmptyView = (LinearLayout) findViewById(R.id.empty_view);
		mEmptyImage = (ImageView) findViewById(R.id.empty_logo);
		mEmptyText  = (TextView)findViewById(R.id.empty_text);
		// The empty view stays hidden until the first response decides whether there is anything
		// to show.
		mEmptyView.setVisibility(View.GONE);

		mRecyclerView = (RecyclerView) findViewById(R.id.classes_recycler_view);
		// use this setting to improve performance if you know that changes
		// in content do not change the layout size of the RecyclerView
		mRecyclerView.setHasFixedSize(true);

		// use a linear layout manager
		mLayoutManager = new LinearLayoutManager(this);
		mRecyclerView.setLayoutManager(mLayoutManager);

		// specify an adapter
		mAdapter = new TeacherHomeworkAdapter();
		mRecyclerView.setAdapter(mAdapter);
		mDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm");


		// initHeadView must run before reloadData, because it is what sets mTargetDate; the
		// adapter is also attached first so notifyDataSetChanged has a target.
		initHeadView();

		reloadData(mTargetDate);

	}

	private void initHeadView(){

		mPreviousWeek = (ImageView) findViewById(R.id.left_navi);
		mNextWeek = (ImageView) findViewById(R.id.right_navi);
		mWeekDisplay = (TextView) findViewById(R.id.week_number);
		mCurrentWeek = (TextView) findViewById(R.id.week_current);
		mGradeView = (LinearLayout) findViewById(R.id.grade_text_layout);
		mGradeText = (TextView) findViewById(R.id.grade_text);
		mGradeText.setVisibility(View.GONE);
		mGradeView.setVisibility(View.GONE);

		mCurrentDate = new Date();
		mTargetDate = mCurrentDate;
		mPreviousWeek.setOnClickListener(this);
		mNextWeek.setOnClickListener(this);
		mCurrentWeek.setOnClickListener(this);

		mWeekDisplay.setText(DateUtil.dateToWeek(mTargetDate));
	}


	private void createLoadDialog() {
		mLoadDialog = CommonUtils.createLoadDialog(this);
		mLoadDialog.show();
	}
	private void dissmissLoadDialog(){
		if(mLoadDialog!=null){
			mLoadDialog.dismiss();
		}
	}

	/**
	 * Plain row data handed over in onSuccess: mName is the fallback label and the avatar key, and
	 * mTotal and mSubmit are the counts shown on the row.
	 */
	public static class TeacherHomeworkInfo{
		public String mName;
		public String mDispayName;
		public int mTotal;
		public int mSubmit;
	}

	/**
	 * Binds rows straight from the activity's mTeacherInfoList by position.
	 */
	private class TeacherHomeworkAdapter extends RecyclerView.Adapter<ViewHolder> {

		// Create new views (invoked by the layout manager)
		@Override
		public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
			View v = LayoutInflater.from(parent.getContext())
					.inflate(R.layout.week_teacher_exam_item, parent, false);
			return new ViewHolder(v);
		}
		@Override
		public void onBindViewHolder(ViewHolder holder, final int position) {
			TeacherHomeworkInfo teachInfo = mTeacherInfoList.get(position);
			CommonUtils.setUserImage(WeekHomeworkActivity.this,holder.mTeacherIcon, teachInfo.mName);
			// TextUtils.isEmpty treats both null and "" as missing, so either one falls back to
			// mName.
			if(TextUtils.isEmpty(teachInfo.mDispayName)){
				holder.mTeacherName.setText(teachInfo.mName);
			}else{
				holder.mTeacherName.setText(teachInfo.mDispayName);
			}
			// Both branches set both visibilities, because recycled holders keep the state of
			// their previous row. For example, mSubmit 3 and mTotal 5 show "3" and "5", while a
			// total of 0 shows only the no-homework label.
			if(teachInfo.mTotal==0){
				holder.mCountLinear.setVisibility(View.GONE);
				holder.mEmptyHomework.setVisibility(View.VISIBLE);
			}else{
				holder.mCountLinear.setVisibility(View.VISIBLE);
				holder.mEmptyHomework.setVisibility(View.GONE);
				holder.mSubmitCount.setText(String.valueOf(teachInfo.mSubmit));
				holder.mTotalCount.setText(String.valueOf(teachInfo.mTotal));
			}

		}
		// Return the size of your dataset (invoked by the layout manager)
		@Override
		public int getItemCount() {
			return mTeacherInfoList!=null?mTeacherInfoList.size():0;
		}
	}

	/**
	 * Looks up each row's child views once, so binding does not repeat findViewById.
	 */
	private class ViewHolder extends RecyclerView.ViewHolder {

		public View root;
		public TextView mTeacherName;
		public TextView mEmptyHomework;
		public RoundImageView mTeacherIcon;
		public LinearLayout mCountLinear;
		public TextView mTotalCount;
		public TextView mSubmitCount;

		public ViewHolder(View itemView) {
			super(itemView);
			root = itemView;
			mTeacherName = (TextView)itemView.findViewById(R.id.teacher_name);
			mEmptyHomework = (TextView)itemView.findViewById(R.id.teacher_no_homework);
			mTeacherIcon = (RoundImageView)itemView.findViewById(R.id.ic_profile);
			mCountLinear = (LinearLayout) itemView.findViewById(R.id.finish_rate_linear);
			mSubmitCount = (TextView) itemView.findViewById(R.id.count_finished_num);
			mTotalCount = (TextView) itemView.findViewById(R.id.count_total_num);
		}
	}
}
