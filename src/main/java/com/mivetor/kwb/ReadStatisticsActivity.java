/*
 * Shows weekly reading statistics for one class and lets the user step through weeks or switch
 * class. Every header action changes mTargetDate or mSelectedClass and then calls reloadData,
 * which chains three requests: read count, then read hours, then student rate. Each successful
 * callback stores its numbers in fields and starts the next request. The last callback computes
 * totals and averages from all stored fields and shows them. A failure at any step zeroes the
 * display, closes the loading dialog and shows a toast.
 */
package com.mivetor.kwb;

import android.app.Dialog;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.mivetor.kwb.network.HttpHelper;
import com.mivetor.kwb.util.CommonUtils;
import com.mivetor.kwb.util.DateUtil;
import com.mivetor.kwb.util.KLog;
import com.mivetor.kwb.view.StatisticsPopWindow;

import java.text.DecimalFormat;
import java.util.Date;

public class ReadStatisticsActivity extends BaseActivity implements
		View.OnClickListener {

	private static final String TAG = ReadStatisticsActivity.class
			.getSimpleName();

	private TextView mTotalCountText;
	private TextView mTotalHoursText;
	private TextView mAverCountText;
	private TextView mAverHoursText;
	private TextView mTotalHoursUnit;
	private TextView mAverHoursUnit;
	private TextView mFrequencyText;
	private TextView mReadStudentText;
	private TextView mTotalStudentText;
	
	private Dialog mLoadingDialog;

	private ImageView mPreviousWeek;
	private ImageView mNextWeek;
	private LinearLayout mGradeView;

	private TextView mCurrentWeek;
	private TextView mWeekDisplay;
	private TextView mGradeText;

	private StatisticsPopWindow mPopWindow;

	/**
	 * Class id sent with every request; it starts at 1 and changes only through the pop window's
	 * item listener.
	 */
	private int mSelectedClass = 1;

	/**
	 * Set once in defineHeadView; getAfterData and getCurrentData use it as the latest week the
	 * user may reach.
	 */
	private Date mCurrentDate;
	private Date mTargetDate;

	/**
	 * Filled in step by step by the chained request callbacks and read together in
	 * getStudentRate's success callback.
	 */
	private long mTotalCount = 0;
	private long mTotalSecond = 0;
	private long mReadStudent = 0;
	private long mTotalStudent = 0;
	private long mTotalBooks = 0;
	
	private ScrollView scrollView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.read_statistics_activity);
		Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
		toolbar.setTitleTextColor(getResources()
				.getColor(R.color.title_border));
		setSupportActionBar(toolbar);
		
		ImageView backView = (ImageView) findViewById(R.id.toolbar_left);
		backView.setBackgroundResource(R.drawable.ic_navi_selector);
		backView.setOnClickListener(this);
		
        scrollView = (ScrollView) findViewById(R.id.scroll_view);
		
		// The over-scroll effect is off while the view is scrolled 300 px or less from the top and
		// on beyond that; returning false lets the ScrollView still handle the touch itself.
		scrollView.setOnTouchListener(new View.OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				switch (event.getAction()) {
				case MotionEvent.ACTION_UP:
					break;
				case MotionEvent.ACTION_MOVE:
					if (v.getScrollY() <= 300) {
						scrollView.setOverScrollMode(View.OVER_SCROLL_NEVER);

					} else {
						scrollView.setOverScrollMode(View.OVER_SCROLL_ALWAYS);
					}
					break;
				default:
					break;
				}
				return false;
			}

		});

		// 不显示返回图标
		getSupportActionBar().setDisplayHomeAsUpEnabled(false);
		// 禁用 home 按钮
		getSupportActionBar().setHomeButtonEnabled(false);
		// 隐藏系统的标题
		getSupportActionBar().setDisplayShowTitleEnabled(false);

		((TextView) toolbar.findViewById(R.id.toolbar_title))
				.setText(R.string.main_bottom_read);
		mTotalCountText = (TextView) findViewById(R.id.reading_total_times);
		mTotalHoursText = (TextView) findViewById(R.id.reading_total_hours);
		mAverCountText = (TextView) findViewById(R.id.reading_average_times);
		mAverHoursText = (TextView) findViewById(R.id.reading_average_hours);
		mFrequencyText = (TextView) findViewById(R.id.read_average_frequency);
		mReadStudentText = (TextView) findViewById(R.id.read_student);
		mTotalStudentText = (TextView) findViewById(R.id.total_student);
		mTotalHoursUnit = (TextView) findViewById(R.id.reading_total_unit);
		mAverHoursUnit = (TextView) findViewById(R.id.reading_average_unit);

		// head view
		defineHeadView();
		initHeadView();

		reloadData(mTargetDate);
	}

	private void defineHeadView() {
		mPreviousWeek = (ImageView) findViewById(R.id.left_navi);
		mNextWeek = (ImageView) findViewById(R.id.right_navi);
		mWeekDisplay = (TextView) findViewById(R.id.week_number);
		mCurrentWeek = (TextView) findViewById(R.id.week_current);
		mGradeView = (LinearLayout) findViewById(R.id.grade_text_layout);
		mGradeText = (TextView) findViewById(R.id.grade_text);

		mCurrentDate = new Date();
		mTargetDate = mCurrentDate;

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
	 * If the shown week is earlier than the current date, jump back to the current date and
	 * reload; otherwise no request is sent and only the "latest" toast appears.
	 */
	private void getCurrentData() {
		if (mTargetDate.before(mCurrentDate)) {
			mTargetDate = mCurrentDate;
			mWeekDisplay.setText(DateUtil.dateToWeek(mTargetDate));
			reloadData(mTargetDate);
		} else {
			mTargetDate = mCurrentDate;
			Toast.makeText(getApplicationContext(), R.string.reach_to_latest,
					Toast.LENGTH_SHORT).show();
		}
	}

	/**
	 * Backward steps have no lower bound; each one moves mTargetDate a week earlier and reloads.
	 */
	private void getPreData(Date targetDate) {
		mTargetDate = DateUtil.getDateBeforeWeek(targetDate);
		mWeekDisplay.setText(DateUtil.dateToWeek(mTargetDate));
		reloadData(mTargetDate);
	}

	/**
	 * A forward step happens only while the shown date is earlier than mCurrentDate; otherwise the
	 * date is reset to mCurrentDate and only a toast is shown.
	 */
	private void getAfterData(Date targetDate) {
		if (targetDate.before(mCurrentDate)) {
			mTargetDate = DateUtil.getDateAfterWeek(targetDate);
			mWeekDisplay.setText(DateUtil.dateToWeek(mTargetDate));
			reloadData(mTargetDate);
		} else {
			mTargetDate = mCurrentDate;
			Toast.makeText(getApplicationContext(), R.string.reach_to_latest,
					Toast.LENGTH_SHORT).show();
		}
	}

	/**
	 * First link of the request chain; the week bounds are computed once here and passed down so
	 * all three requests cover the same range.
	 */
	private void reloadData(Date targetDate) {
		createLoadDialog();
		final long weekStart = DateUtil.getStartTimeofWeek(targetDate);
		final long weekEnd = DateUtil.getEndTimeofWeek(targetDate);
		HttpHelper.requestReadCount(this, mSelectedClass, weekStart, weekEnd,
				new HttpHelper.ReadCallback() {
					@Override
					public void onSuccess(long totalCount, long totalBooks) {
						mTotalCount = totalCount;
						mTotalBooks = totalBooks;
						// Read hours are requested only after the count request succeeds, so the
						// fields are filled in order.
						getReadHours(weekStart, weekEnd);
					}

					@Override
					public void onFailed(String code) {
						setEmptyData();
						dissmissLoadDialog();
						KLog.d(TAG, code);
						Toast.makeText(
								getApplicationContext(),
								"\u83b7\u53d6\u9605\u8bfb\u6570\u636e\u5931\u8d25",
								Toast.LENGTH_SHORT).show();
					}
				});
	}

	private void getReadHours(long weekStart, long weekEnd) {
		// Final copies that the anonymous callback captures and forwards to the student-rate
		// request.
		final long startTime = weekStart;
		final long endTime = weekEnd;
		HttpHelper.requestReadHour(this, mSelectedClass, weekStart, weekEnd,
				new HttpHelper.ReadCallback() {
					@Override
					public void onSuccess(long totalTime, long notUseful) {
						mTotalSecond = totalTime;
						getStudentRate(startTime, endTime);
					}

					@Override
					public void onFailed(String code) {
						setEmptyData();
						dissmissLoadDialog();
						KLog.d(TAG, code);
						Toast.makeText(
								getApplicationContext(),
								"\u83b7\u53d6\u9605\u8bfb\u6570\u636e\u5931\u8d25",
								Toast.LENGTH_SHORT).show();
					}
				});
	}

	private void setEmptyData() {
		mTotalCountText.setText("0");
		mTotalHoursText.setText("0");
		mAverCountText.setText("0");
		mAverHoursText.setText("0");
		mFrequencyText.setText("0");
		mReadStudentText.setText("0");
		mTotalStudentText.setText("0");
	}

	private void getStudentRate(long weekStart, long weekEnd) {
		HttpHelper.requestStudentRate(this, mSelectedClass, weekStart, weekEnd,
				new HttpHelper.ReadStudentCallback() {
					@Override
					public void onSuccess(int readStudent, int totalStudent) {
						// The loading dialog opened by reloadData is closed here at the end of a
						// successful chain.
						dissmissLoadDialog();
						mReadStudent = readStudent;
						mTotalStudent = totalStudent;
						
						// Any zero or negative total shows all zeros instead, which also keeps the
						// divisions by mReadStudent below from dividing by zero.
						if(mTotalCount <= 0 || mTotalSecond <= 0 || mReadStudent <=0 || mTotalStudent <= 0){
							setEmptyData();
							return;
						}
						
		            	long averMinute = 0;
			       
			            // Under one minute is rounded up to 1; otherwise the integer division
			            // drops the seconds, e.g. 150 s gives 2 minutes.
			            if(mTotalSecond < 60){
			            	averMinute = 1;
			            } else {
			            	averMinute = mTotalSecond/60;
			            }
			           
			            String[] hoursTotal = convertTimeToDisplay(averMinute);
			            String[] hoursAver;
		            	// Float division keeps the fraction, e.g. 125 minutes over 4 students
		            	// gives 31.25, which shows as "31.25" in the minute unit.
		            	hoursAver = convertTimeToDisplay((float) averMinute / mReadStudent);
		   
						mTotalCountText.setText(convertCountToDisplay(mTotalCount));
						
						mTotalHoursText.setText(hoursTotal[0]);
						mTotalHoursUnit.setText(hoursTotal[1]);
						
						// Integer division, so the average count per reading student is truncated,
						// e.g. 10 reads over 3 students gives 3.
						mAverCountText.setText(convertCountToDisplay(mTotalCount/mReadStudent));
						mAverHoursText.setText(hoursAver[0]);
						mAverHoursUnit.setText(hoursAver[1]);
						
						
						// The zero check keeps the division by mTotalBooks from running when no
						// books were reported.
						if(mTotalBooks == 0){
							mFrequencyText.setText(convertCountToDisplay(0));
						} else {
							mFrequencyText.setText(convertCountToDisplay(mTotalCount / mTotalBooks));
						}

						mReadStudentText.setText(convertCountToDisplay(mReadStudent));
						mTotalStudentText.setText(convertCountToDisplay(mTotalStudent));
						
					}

					@Override
					public void onFailed(String code) {
						setEmptyData();
						dissmissLoadDialog();
						KLog.d(TAG, code);
						Toast.makeText(
								getApplicationContext(),
								"\u83b7\u53d6\u9605\u8bfb\u6570\u636e\u5931\u8d25",
								Toast.LENGTH_SHORT).show();
					}
				});
	}

	/**
	 * Divides by 1000 while the quotient stays at least 100, with i counting the divisions. For
	 * example, 99999 gives quotient 99, so i=0 and the result is "99999". 250000 gives 250, then
	 * 0, so the result is "250K". 300000000 gives 300000, then 300, then 0, so i=2 and the result
	 * is "300M".
	 */
	public String convertCountToDisplay(long countSrc) {
		long countTmp = countSrc;
		String countDisplay = null;
		int i = 0;

		// i counts how many times the value was divided by 1000
		for (i = 0; i < 100; i++) {
			long next = countTmp / 1000;
			if (next < 100) {
				break;
			}
			countTmp = next;
		}
		switch (i) {
		case 0:
			countDisplay = String.valueOf(countTmp);
			break;
		case 1:
			countDisplay = countTmp + "K";
			break;
		case 2:
			countDisplay = countTmp + "M";
			break;
		}

		return countDisplay;
	}
	
	/**
	 * Picks a unit by size: up to 60 minutes stays in minutes, up to a day becomes hours, up to
	 * 365 days becomes days, and anything larger becomes years. The value is first formatted with
	 * two decimals.
	 */
	public String[] convertTimeToDisplay(float inminutes){
	
		float minutes = inminutes;
		DecimalFormat decimal = new DecimalFormat("0.00");
		String[] value = new String[2];

		if(minutes > 60 && minutes <= 60 * 24){
			value[0] = decimal.format(minutes/60);
			value[1] = getString(R.string.read_hours_unit);
		} else if(minutes > 60 * 24 && minutes <= 60 * 24 *365){
			value[0] = decimal.format(minutes/(60 * 24));
			value[1] = getString(R.string.read_day_unit);
		} else if(minutes > 60 * 24 * 365){
			value[0] = decimal.format(minutes / (60 * 24 * 365));
			value[1] = getString(R.string.read_year_unit);
		} else {
			value[0] = decimal.format(minutes);
			value[1] = getString(R.string.read_aver_unit);
		}
		
		// Trims the formatted number. A zero fraction or an integer part over 1000 keeps only the
		// integer, e.g. 120 min gives 2.00 and then "2". A fraction whose tenths hold it exactly
		// drops to one decimal, e.g. 90 min gives 1.50 and then "1.5". Anything else keeps two
		// decimals, e.g. "2.08".
		float f = Float.parseFloat(value[0]);
		if((f - (int)f) != 0 && (int)f <= 1000){
			if((f * 10 - (int)(f * 10)) == 0){
				decimal = new DecimalFormat("0.0");
				value[0] = decimal.format(f);
			}
		} else {
			value[0] = String.valueOf((int)f);
		}
		
		return value;
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	protected void onDestroy() {
		// Closes a loading dialog still showing when the screen goes away.
		dissmissLoadDialog();
		super.onDestroy();
	}

	@Override
	public void onClick(View v) {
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

	/**
	 * The pop window is built once and reused. Its listener stores the chosen class, then on the
	 * UI thread updates the label and reloads the same week for that class.
	 */
	private void showPopWindow(View view) {
		if (null == mPopWindow) {
			mPopWindow = new StatisticsPopWindow(view, mSelectedClass);
			mPopWindow
					.setOnPopMenuItemClickListener(new StatisticsPopWindow.OnPopMenuItemClickListener() {
						@Override
						public void onPopMenuItemClick(int classId) {
							mSelectedClass = classId;
							runOnUiThread(new Runnable() {

								@Override
								public void run() {
									mGradeText.setText(String
											.valueOf(mSelectedClass));
									reloadData(mTargetDate);
								}
							});
						}
					});
		}

		mPopWindow.togglePanel();
	}

	/**
	 * Each call builds a new dialog and overwrites the field, so dissmissLoadDialog reaches only
	 * the most recent one.
	 */
	private void createLoadDialog() {
		mLoadingDialog = CommonUtils.createLoadDialog(
				ReadStatisticsActivity.this);
		mLoadingDialog.show();
	}

	private void dissmissLoadDialog() {
		// The null check covers the case where no request has opened a dialog yet.
		if (null != mLoadingDialog) {
			mLoadingDialog.dismiss();
		}
	}
}
