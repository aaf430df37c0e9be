/*
 * Shows a two-entry screen under a toolbar whose left icon goes back. Tapping the exam entry or
 * the homework entry opens ExaminationListActivity in the matching mode through its static
 * helpers.
 */
package com.mivetor.kwb;

import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

public class MyExamsActivity extends BaseActivity implements
		View.OnClickListener {
	private static final String TAG = MyExamsActivity.class.getSimpleName();
	
	private View mExamItem;
	private View mHomeworkItem;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.exam_and_homework_activity);

		Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
		toolbar.setTitleTextColor(getResources().getColor(R.color.title_border));
		setSupportActionBar(toolbar);
		ImageView backView = (ImageView) findViewById(R.id.toolbar_left);
		backView.setBackgroundResource(R.drawable.ic_navi_selector);
		backView.setOnClickListener(this);
		getSupportActionBar().setDisplayHomeAsUpEnabled(false);
		getSupportActionBar().setHomeButtonEnabled(false);
		getSupportActionBar().setDisplayShowTitleEnabled(false);
		((TextView) toolbar.findViewById(R.id.toolbar_title)).setText(R.string.test_label);
		
		mExamItem = findViewById(R.id.exam_item_container);
		mExamItem.setOnClickListener(this);
		
		mHomeworkItem = findViewById(R.id.homework_item_container);
		mHomeworkItem.setOnClickListener(this);
	}

	/**
	 * Dispatches by view id; the toolbar back icon and both entry containers share this one
	 * listener, which is registered in onCreate.
	 */
	@Override
	public void onClick(View view) {
		switch (view.getId()) {
		case R.id.toolbar_left:
			onBackPressed();
			break;
		case R.id.exam_item_container:
			ExaminationListActivity.actionOpenExaminationList(this);
			break;
		case R.id.homework_item_container:
			ExaminationListActivity.actionOpenHomeworkList(this);
			break;
		}
	}
}
