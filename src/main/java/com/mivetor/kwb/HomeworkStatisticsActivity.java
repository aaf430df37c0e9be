/*
 * Shows weekly homework statistics for one class as two pages of bar charts, one for knowledge
 * points and one for ability points. A week navigator in the header moves mTargetDate back or
 * forward a week, or returns it to the current week. Each such change, and each class chosen in
 * the popup, calls reloadData. reloadData requests knowledge data and then ability data for the
 * same week range. Only after the second reply does it hand both lists, already cut into groups of
 * four, to the two HomeworkStatisticsFragment instances. The loading dialog also acts as the guard
 * that stops a second load from starting while one is running.
 */
package com.mivetor.kwb;

import android.app.Dialog;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.mivetor.kwb.auth.ClassInfo;
import com.mivetor.kwb.network.HttpHelper;
import com.mivetor.kwb.util.CommonUtils;
import com.mivetor.kwb.util.DateUtil;
import com.mivetor.kwb.view.PagerSlidingTabStrip;
import com.mivetor.kwb.view.StatisticsPopWindow;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class HomeworkStatisticsActivity extends BaseActivity implements ClassesFragment.Callback, OnClickListener {

	private static final int              REQUEST_CODE    = 0;
	private static final String           TAG             = HomeworkStatisticsActivity.class.getSimpleName();
	/**
	 * Indexed by pager position, so entry 0 titles mFragments[0] (knowledge) and entry 1 titles
	 * mFragments[1] (ability); both arrays must keep the same length and order.
	 */
	private static final int[]            PAGER_TITLES    = { R.string.knowledge_point, R.string.ability_point };

	private PagerSlidingTabStrip          mTabs;
	private ViewPager                     mPager;
	private LinearLayout                  mGradeView;
	private TextView                      mGradeText;
	private MyPagerAdapter                mAdapter;
	private Fragment[]                    mFragments      = new Fragment[2];
	/**
	 * Each inner list is one chart's group of at most four records, as produced by splitList; the
	 * fragments receive these lists directly.
	 */
	private List<List<DataCollect>>       mKnowledge      = new ArrayList<List<DataCollect>>();
	private List<List<DataCollect>>       mAbility        = new ArrayList<List<DataCollect>>();

	private HomeworkStatisticsFragment    mKnowledgeFragment;
	private HomeworkStatisticsFragment    mAbilityFragment;
	private ImageView                     mPreviousWeek;
	private ImageView                     mNextWeek;
	private TextView                      mWeekDisplay;
	private TextView                      mCurrentWeek;
	private StatisticsPopWindow           mPopWindow;
	/**
	 * Week currently displayed and requested; starts at mCurrentDate and is moved a week at a time
	 * by the header arrows.
	 */
	private Date                          mTargetDate;
	/**
	 * Time at which the header was set up, used as the upper bound for forward navigation; it is
	 * not refreshed while the activity lives.
	 */
	private Date                          mCurrentDate;

	private Dialog                        mLoadingDialog ;
	/**
	 * Class id sent with both statistics requests and shown in the grade label; starts at 1 and is
	 * replaced by the popup's selection.
	 */
	private int                           mSelectedClass  = 1;

	@Override
	protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		setContentView(R.layout.homework_statistics_activity);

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
		title.setText(R.string.main_bottom_homework);

		// After a recreation the pager shows the fragments the manager restored under its tags,
		// without asking getItem, so those are the ones to fill.
		Fragment knowledge = getSupportFragmentManager().findFragmentByTag("android:switcher:" + R.id.pager + ":0");
		Fragment ability = getSupportFragmentManager().findFragmentByTag("android:switcher:" + R.id.pager + ":1");
		mKnowledgeFragment = knowledge != null ? (HomeworkStatisticsFragment) knowledge : new HomeworkStatisticsFragment();
		mAbilityFragment = ability != null ? (HomeworkStatisticsFragment) ability : new HomeworkStatisticsFragment();

		// This order fixes which data each page gets: position 0 receives mKnowledge and position
		// 1 receives mAbility.
		mFragments[0] = mKnowledgeFragment;
		mFragments[1] = mAbilityFragment;

		mPager = (ViewPager) findViewById(R.id.pager);
		mTabs = (PagerSlidingTabStrip) findViewById(R.id.tab_bar);
		mAdapter = new MyPagerAdapter(getSupportFragmentManager());
		mPager.setAdapter(mAdapter);
		mTabs.setViewPager(mPager);

		// defineHeadView must run before initHeadView and reloadData because it sets mTargetDate
		// and the header views they use.
		defineHeadView();
		initHeadView();
		reloadData(mTargetDate);
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	protected void onDestroy() {
		// Dismisses a loading dialog that is still showing, so it is not left attached to the
		// destroyed window.
		dissmissLoadDialog();
		super.onDestroy();
	}

	@Override
	public void onDataSetChanged() {

	}

	private void defineHeadView() {
		mPreviousWeek       = (ImageView) findViewById(R.id.left_navi);
		mNextWeek           = (ImageView) findViewById(R.id.right_navi);
		mWeekDisplay        = (TextView)  findViewById(R.id.week_number);
		mCurrentWeek        = (TextView)  findViewById(R.id.week_current);
		mGradeView          = (LinearLayout) findViewById(R.id.grade_text_layout);
		mGradeText          = (TextView)  findViewById(R.id.grade_text);

		mCurrentDate        = new Date();
		mTargetDate         = mCurrentDate;

		mPreviousWeek.setOnClickListener(this);
		mNextWeek.setOnClickListener(this);
		mCurrentWeek.setOnClickListener(this);
		mGradeView.setOnClickListener(this);
		Log.d(TAG, DateUtil.dateToWeek(mTargetDate));

	}

	private void initHeadView() {
		mWeekDisplay.setText(DateUtil.dateToWeek(mTargetDate));
		mGradeText.setText(String.valueOf(mSelectedClass));
	}

	/**
	 * Jumps back to the current week. If the shown week is earlier than now, it reloads. Otherwise
	 * the user is already at the latest week, so mTargetDate is reset and only a toast is shown,
	 * with no request.
	 */
	private void getCurrentData() {
		if (mTargetDate.before(mCurrentDate)) {
			mTargetDate = mCurrentDate;
			mWeekDisplay.setText(DateUtil.dateToWeek(mTargetDate));
			reloadData(mTargetDate);
		} else {
			mTargetDate = mCurrentDate;
			Toast.makeText(getApplicationContext(), R.string.reach_to_latest, Toast.LENGTH_SHORT).show() ;
		}
	}

	private void getPreData(Date targetDate) {
		// There is no lower bound: each press subtracts another week and reloads.
		mTargetDate = DateUtil.getDateBeforeWeek(targetDate);
		mWeekDisplay.setText(DateUtil.dateToWeek(mTargetDate));
		reloadData(mTargetDate);
	}

	/**
	 * Moves forward one week only while the shown date is before mCurrentDate. At or past that
	 * date, mTargetDate is snapped to mCurrentDate and a toast says there is nothing newer.
	 */
	private void getAfterData(Date targetDate) {
		if (targetDate.before(mCurrentDate)) {
			mTargetDate = DateUtil.getDateAfterWeek(targetDate);
			mWeekDisplay.setText(DateUtil.dateToWeek(mTargetDate));
			reloadData(mTargetDate);
		} else {
			mTargetDate = mCurrentDate;
			Toast.makeText(getApplicationContext(), R.string.reach_to_latest, Toast.LENGTH_SHORT).show() ;
		}
	}

	/**
	 * Fetches the week containing targetDate as a start/end pair of longs from DateUtil. The
	 * knowledge request is chained into getAbility, so the fragments are updated once with both
	 * results.
	 */
	public void reloadData(Date targetDate) {
		// Skip while a previous load is still in progress
		if (mLoadingDialog == null || !mLoadingDialog.isShowing()) {
			// The dialog is shown before the request, so the check above rejects further calls
			// until getAbility dismisses it.
			createLoadDialog();
			final long weekStart = DateUtil.getStartTimeofWeek(targetDate);
			final long weekEnd = DateUtil.getEndTimeofWeek(targetDate);

			HttpHelper.requestKnowledge(this, mSelectedClass, weekStart, weekEnd, new HttpHelper.HomeworkStatCallback() {
				public void onSuccess(List<DataCollect> dataCollectlist) {
					HomeworkStatisticsActivity.this.mKnowledge.clear();
					// Each group of four becomes one bar chart; for example, 10 records become 3
					// groups of 4, 4 and 2.
					HomeworkStatisticsActivity.this.mKnowledge.addAll(splitList(dataCollectlist, 4));

					getAbility(weekStart, weekEnd);
				}

				// A failed knowledge request still goes on to the ability request, leaving the
				// knowledge page empty.
				public void onFailed(String errorString) {
					HomeworkStatisticsActivity.this.mKnowledge.clear();
					getAbility(weekStart, weekEnd);
				}
			});
		}
	}

	/**
	 * Second half of the load started by reloadData. It is where a load's dialog is dismissed and
	 * where the fragments receive their data.
	 */
	private void getAbility(long weekStart, long weekEnd) {
		HttpHelper.requestAbility(this, mSelectedClass, weekStart, weekEnd, new HttpHelper.HomeworkStatCallback() {
			public void onSuccess(List<DataCollect> dataCollectlist) {
				HomeworkStatisticsActivity.this.mAbility.clear();
				HomeworkStatisticsActivity.this.mAbility.addAll(splitList(dataCollectlist, 4));
				dissmissLoadDialog();

				mKnowledgeFragment.setDatas(mKnowledge);
				mAbilityFragment.setDatas(mAbility);
			}

			public void onFailed(String errorString) {
				mAbility.clear();
				dissmissLoadDialog();

				// On failure both pages are cleared, including knowledge data that may have
				// loaded, and fresh empty lists are passed so both fragments switch to their empty
				// state.
				mKnowledgeFragment.setDatas(new ArrayList<List<DataCollect>>());
				mAbilityFragment.setDatas(new ArrayList<List<DataCollect>>());
			}
		});
	}

	/**
	 * Linear search that returns the first class whose classId matches, or null when none matches
	 * or the list is empty.
	 */
	private static ClassInfo findClassById(List<ClassInfo> classes, long classId) {
		ClassInfo result = null;
		for (ClassInfo classInfo : classes) {
			if(classInfo.classId == classId) {
				result = classInfo;
				break;
			}
		}
		return result;
	}

	/**
	 * Serves the prebuilt fragments from mFragments instead of creating new ones, so the instances
	 * reloadData fills are the ones on screen.
	 */
	private class MyPagerAdapter extends FragmentPagerAdapter {

		public MyPagerAdapter(FragmentManager fm) {
			super(fm);
		}

		@Override
		public CharSequence getPageTitle(int position) {
			return getString(PAGER_TITLES[position]);
		}

		@Override
		public Fragment getItem(int position) {
			return mFragments[position];
		}

		@Override
		public int getCount() {
			return mFragments.length;
		}
	}

	/**
	 * One statistics record: mCorrect out of mTotal answers for a point labelled mTag; the
	 * fragment turns each record into a percentage bar.
	 */
	public static class DataCollect {
		public int    mTypeId ;
		public int    mTotal ;
		public int    mCorrect ;
		public String mTag ;

		@Override
		public String toString() {
			String typeStr       = mTypeId + " " ;
			String totalstr      = mTotal  + " " ;
			String correctStr   = mCorrect + " " ;
			String tagStr       = mTag + " " ;
			return "mTypeId = " + typeStr + "mTotal = " + totalstr
					+ "mCorrect = " + correctStr + "mTag = " + tagStr;
		}
	}

	@Override
	public void onClick(View v) {
		// The activity is the click listener for the toolbar back view and all four header views,
		// so every one of them is dispatched here by id.
		switch (v.getId()) {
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

		case R.id.grade_text_layout:
			showPopWindow(mGradeView);
			break;
		}
	}

	private void showPopWindow(View view) {
		// The popup is built once, with the class selected at that moment, and then reused; later
		// clicks only toggle it.
		if (mPopWindow == null) {
			mPopWindow = new StatisticsPopWindow(view, mSelectedClass);
			mPopWindow.setOnPopMenuItemClickListener(new StatisticsPopWindow.OnPopMenuItemClickListener() {
				@Override
				public void onPopMenuItemClick(int classId) {
					mSelectedClass = classId;

					// The label update and reload are posted to the UI thread. reloadData does
					// nothing if an earlier load's dialog is still showing, so a class picked
					// during a load is not fetched.
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							mGradeText.setText(String.valueOf(mSelectedClass));
							reloadData(mTargetDate);
						}
					});
				}
			});
		}

		mPopWindow.togglePanel();
	}

	/**
	 * Splits list into consecutive pages of pageSize items. The page count is the ceiling of
	 * listSize / pageSize, and item j goes to page ceil((j + 1) / pageSize). For example, 10 items
	 * with size 4 give 3 pages: items 0–3, 4–7 and 8–9. An empty list gives an empty result.
	 */
	public <T> List<List<T>> splitList(List<T> list, int pageSize) {
		int listSize = list.size();
		int page = (listSize + (pageSize - 1)) / pageSize;
		List<List<T>> listArray = new ArrayList<List<T>>();
		for (int i = 0; i < page; i++) {
			List<T> subList = new ArrayList<T>();
			for (int j = 0; j < listSize; j++) {
				int pageIndex = ((j + 1) + (pageSize - 1)) / pageSize;
				if (pageIndex == (i + 1)) {
					subList.add(list.get(j));
				}
				if ((j + 1) == ((j + 1) * pageSize)) {
					break;
				}
			}
			listArray.add(subList);
		}
		return listArray;
	}

	private void createLoadDialog() {
		// Replaces the reference with a new dialog on each call; reloadData only calls this when
		// the previous dialog is not showing.
		mLoadingDialog = CommonUtils.createLoadDialog(this);
		mLoadingDialog.show();
	}

	private void dissmissLoadDialog() {
		if (mLoadingDialog != null)
			mLoadingDialog.dismiss();
	}
}
