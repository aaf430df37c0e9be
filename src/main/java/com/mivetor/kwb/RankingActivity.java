/*
 * Shows two lists of RankBook entries in a tabbed ViewPager, one for the user and one
 * country-wide, for a class number picked from a pop-up. initData runs on every resume, after a
 * class change and on the ClassesFragment callback. It shows a loading dialog and fetches the user
 * ranking, then chains to the country ranking whether or not the first request succeeded. Only
 * when that second request ends does it hand both lists to the two fragments. mSelectedClass is
 * the shared state that both requests and the grade label read.
 */
package com.mivetor.kwb;

import android.app.Dialog;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.mivetor.kwb.network.HttpHelper;
import com.mivetor.kwb.util.CommonUtils;
import com.mivetor.kwb.view.PagerSlidingTabStrip;
import com.mivetor.kwb.view.StatisticsPopWindow;

import java.util.ArrayList;
import java.util.List;

public class RankingActivity extends BaseActivity implements ClassesFragment.Callback, View.OnClickListener{

	private static final String TAG = RankingActivity.class.getSimpleName();
	
	private static final int REQUEST_CODE = 0;
	
	/**
	 * initData and requestCountryRank pass these as the ranking kind to HttpHelper.requestRanking.
	 */
	public static int MY_RANKING = 0;
	
	public static int COUNTRY_RANKING = 1;
	
	/**
	 * Tab titles are indexed by pager position, so their order must match mFragments.
	 */
	private static final int[] PAGER_TITLES = new int[]{
		R.string.my_ranking_status,
		R.string.country_ranking_status
	};
	
	private ImageView mPreviousWeek;
	
	private ImageView mNextWeek;
	
	private TextView mWeekDisplay;
	
	private TextView mCurrentWeek;
	
	private LinearLayout mGradeView;
	
	private TextView mGradeText;
	
	private StatisticsPopWindow mPopWindow;
	
	private Dialog mLoadingDialog;
	
	private PagerSlidingTabStrip mTabs;
	
	private MyPagerAdapter mAdapter;
	
	private ViewPager mPager;
	
	/**
	 * Both pages use MyRankingFragment: slot 0 gets the user list and slot 1 gets the country
	 * list.
	 */
	private Fragment[] mFragments = new Fragment[2];
	
	private MyRankingFragment mMyRankFragment;
	
	private MyRankingFragment mCountryFragment;
	
	/**
	 * Holds the user result until the country request completes, because both lists are pushed to
	 * the fragments together.
	 */
	private List<RankBook> mMyBooks = new ArrayList<RankBook>();
	
	private List<RankBook> mCountryBooks = new ArrayList<RankBook>();
	
	/**
	 * The class number is sent with both requests and shown in the grade label. It starts at 1.
	 */
	private int mSelectedClass = 1;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.ranking_activity);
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
		title.setText(R.string.main_bottom_rank);
		// After a recreation the pager shows the fragments the manager restored under its tags,
		// without asking getItem, so those are the ones to fill.
		Fragment mine = getSupportFragmentManager().findFragmentByTag("android:switcher:" + R.id.pager + ":0");
		Fragment country = getSupportFragmentManager().findFragmentByTag("android:switcher:" + R.id.pager + ":1");
		mMyRankFragment = mine != null ? (MyRankingFragment) mine : new MyRankingFragment();
		mCountryFragment = country != null ? (MyRankingFragment) country : new MyRankingFragment();
		mFragments[0] = mMyRankFragment;
		mFragments[1] = mCountryFragment;
		defineHeadView();
		mPager = (ViewPager) findViewById(R.id.pager);
		mTabs = (PagerSlidingTabStrip) findViewById(R.id.tab_bar);
		mAdapter = new MyPagerAdapter(getSupportFragmentManager());
		mPager.setAdapter(mAdapter);
		mTabs.setViewPager(mPager);
	}

	@Override
	protected void onResume() {
		super.onResume();
		initData();
	}

	@Override
	protected void onDestroy() {
		dissmissLoadDialog();
		super.onDestroy();
	}
	
	private void defineHeadView() {
		mPreviousWeek = (ImageView) findViewById(R.id.left_navi);
		mNextWeek = (ImageView) findViewById(R.id.right_navi);
		mWeekDisplay = (TextView) findViewById(R.id.week_number);
		mCurrentWeek = (TextView) findViewById(R.id.week_current);
		mGradeView = (LinearLayout) findViewById(R.id.grade_text_layout);
		mGradeText = (TextView) findViewById(R.id.grade_text);
		// The week navigation in the header is hidden, so only the grade selector works on this
		// screen.
		mPreviousWeek.setVisibility(View.INVISIBLE);
		mNextWeek.setVisibility(View.INVISIBLE);
		mWeekDisplay.setVisibility(View.INVISIBLE);
		mCurrentWeek.setVisibility(View.INVISIBLE);
		mGradeText.setText(String.valueOf(mSelectedClass));
		mGradeView.setOnClickListener(this);
	}
	

	public void initData() {
		// A showing loading dialog means a request chain is running, so this call returns without
		// fetching. A class chosen meanwhile is fetched only on a later call.
		if(mLoadingDialog!=null && mLoadingDialog.isShowing()){
			return;
		}
		
		createLoadDialog();
		HttpHelper.requestRanking(this, MY_RANKING, mSelectedClass, new HttpHelper.RequestRankingCallback() {
			
			@Override
			public void onSuccess(List<RankBook> rankList) {
				mMyBooks.clear();
				mMyBooks.addAll(rankList);
				requestCountryRank();
			}
			
			@Override
			public void onFailed(String errMsg) {
				// A failed user request still continues with an empty user list, so the country
				// step closes the dialog.
				mMyBooks.clear();
				requestCountryRank();
			}
		});
	}
	
	private void requestCountryRank() {
		HttpHelper.requestRanking(this, COUNTRY_RANKING, mSelectedClass, new HttpHelper.RequestRankingCallback() {
			
			@Override
			public void onSuccess(List<RankBook> rankList) {
				mCountryBooks.clear();
				mCountryBooks.addAll(rankList);
				dissmissLoadDialog();
				// The activity's own list objects are passed, and the next initData clears and
				// refills those same objects.
				mMyRankFragment.setRankBooks(mMyBooks);
				mCountryFragment.setRankBooks(mCountryBooks);
			}
			
			@Override
			public void onFailed(String errMsg) {
				// When the country request fails, both fragments get fresh empty lists, which
				// discards even a successful user result.
				dissmissLoadDialog();
				mMyRankFragment.setRankBooks(new ArrayList<RankBook>());
				mCountryFragment.setRankBooks(new ArrayList<RankBook>());
			}
		});
	}

	@Override
	public void onDataSetChanged() {
		initData();
	}
	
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
			// Returns the prebuilt instances. The manager asks only for positions it has no
			// fragment for, which is why onCreate reuses the tagged ones.
			return mFragments[position];
		}
		@Override
		public int getCount() {
			return mFragments.length;
		}
	}
	
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.toolbar_left:
			onBackPressed();
			break;
		case R.id.grade_text_layout:
			showPopWindow(mGradeView);
			break;
		}
	}
	
	private void showPopWindow(View view) {
		// The pop-up is built once with the class selected at that moment, and later opens reuse
		// it.
		if (mPopWindow == null) {
			mPopWindow = new StatisticsPopWindow(view, mSelectedClass);
			mPopWindow.setOnPopMenuItemClickListener(new StatisticsPopWindow.OnPopMenuItemClickListener() {

				@Override
				public void onPopMenuItemClick(int classId) {
					mSelectedClass = classId;
					// The label update and the reload are posted to the UI thread instead of
					// running on whatever thread calls the listener.
					runOnUiThread(new Runnable() {
						
						@Override
						public void run() {
							mGradeText.setText(String.valueOf(mSelectedClass));
							initData();
						}
					});
				}
			});
		}
		mPopWindow.togglePanel();
	}
	
	private void createLoadDialog() {
		mLoadingDialog = CommonUtils.createLoadDialog(this);
		mLoadingDialog.show();
	}

	private void dissmissLoadDialog() {
		if (mLoadingDialog != null) {
			mLoadingDialog.dismiss();
		}
	}
	
	
	/**
	 * Holds the data for one ranked book. toString prints every field except fileId.
	 */
	public static class RankBook {
		public String title;
		public String titleCn;
		public int id;
		public String fileId;
		public int count;
		
		public String toString(){
			StringBuilder s = new StringBuilder();
			s.append("title = ");
			s.append(title + " ");
			
			s.append("titleCn = ");
			s.append(titleCn + " ");
			
			s.append("id = ");
			s.append(id + " ");
			
			s.append("count = ");
			s.append(count + " ");
			
			return s.toString();
		}
	}
	

}
