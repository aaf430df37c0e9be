/*
 * Shows a grade screen for a finished exercise. startArchievement packs the achieved value, the
 * maximum score and the label for the finish button into intent extras, and onCreate reads them
 * back. initArchivement then turns the ratio of the two values into one of four grades, each with
 * its own image and text. Both the toolbar's left icon and the finish button close the screen, the
 * first through onBackPressed and the second through finish.
 */
package com.mivetor.kwb;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

public class ArchivementActivity extends BaseActivity implements View.OnClickListener{
	private static final String TAG = ArchivementActivity.class.getSimpleName();

	private static final String EXTRA_SCORE = "score";
	private static final String EXTRA_ARCHIEVE = "archievement";
	private static final String EXTRA_FINISH = "finish";

	/**
	 * Grades from best to worst. initArchivement picks one, and its switch maps the grade to a
	 * logo and a description.
	 */
	private static final int STAGE_A_PLUS = 0;
	private static final int STAGE_A      = 1;
	private static final int STAGE_B      = 2;
	private static final int STAGE_C      = 3;
	
	private ImageView mLogo;
	private TextView mDesc;
	private TextView mFinish;

	/**
	 * The keys must match the ones onCreate reads. archivement is compared against score, which
	 * acts as the maximum.
	 */
	public static void startArchievement(Context context, int archivement, int score, String finishText) {
		Intent intent = new Intent(context, ArchivementActivity.class);
		intent.putExtra(EXTRA_SCORE, score);
		intent.putExtra(EXTRA_ARCHIEVE, archivement);
		intent.putExtra(EXTRA_FINISH, finishText);
		context.startActivity(intent);
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.archievement_activity);

		Toolbar toolbar = (Toolbar)findViewById(R.id.toolbar);
		toolbar.setTitleTextColor(getResources().getColor(R.color.title_border));
		setSupportActionBar(toolbar);
		
		ImageView backView = (ImageView) findViewById(R.id.toolbar_left);
		backView.setBackgroundResource(R.drawable.ic_navi_selector);
        backView.setOnClickListener(this);
		
		getSupportActionBar().setDisplayHomeAsUpEnabled(false);
		getSupportActionBar().setHomeButtonEnabled(false);
		getSupportActionBar().setDisplayShowTitleEnabled(false);
		
		TextView tvTitle = (TextView)toolbar.findViewById(R.id.toolbar_title);
		tvTitle.setText(R.string.show_archivement);
		
		mLogo = (ImageView)findViewById(R.id.archievement_logo);
		mDesc = (TextView)findViewById(R.id.archievement_desc);
		Intent intent = getIntent();
		int archivement = intent.getIntExtra(EXTRA_ARCHIEVE, 0);
		// With neither extra present, 0 is compared against 100 and the screen shows STAGE_C.
		int score = intent.getIntExtra(EXTRA_SCORE, 100);
		initArchivement(archivement, score);
		
		mFinish = (TextView)findViewById(R.id.finish_button);
		// When no finish text was passed, getStringExtra returns null and the button shows no
		// label.
		mFinish.setText(getIntent().getStringExtra(EXTRA_FINISH));
		mFinish.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View view) {
				finish();
			}
		});
	}

	/**
	 * Thresholds are truncated to int. For score 50, exactly 50 gives A+, 40 to 49 gives A, 30 to
	 * 39 gives B and anything lower gives C. For score 7, 0.8 * 7 = 5.6 truncates to 5, so 5
	 * already counts as A.
	 */
	private void initArchivement(int archivement, int score) {
		int stage;
		// Only an exact match earns A+. A value above score falls through to STAGE_A because it
		// passes the 80% check.
		if (archivement == score) {
			stage = STAGE_A_PLUS;
		} else if (archivement >= (int) (score * 0.8f)) {
			stage = STAGE_A;
		} else if (archivement >= (int) (score * 0.6f)) {
			stage = STAGE_B;
		} else {
			stage = STAGE_C;
		}
		int logo;
		int desc;
		switch (stage) {
			case STAGE_A_PLUS:
				logo = R.drawable.archievement_a_plus;
				desc = R.string.archieve_a_plus;
				break;
			case STAGE_A:
				logo = R.drawable.archievement_a;
				desc = R.string.archieve_a;
				break;
			case STAGE_B:
				logo = R.drawable.archievement_b;
				desc = R.string.archieve_b;
				break;
			case STAGE_C:
			// default cannot be reached with the four stages, but it keeps logo and desc
			// definitely assigned for the compiler.
			default:
				logo = R.drawable.archievement_c;
				desc = R.string.archieve_c;
				break;
		}
		mLogo.setImageResource(logo);
		mDesc.setText(desc);
	}

	@Override
	public void onClick(View v) {
		// Only the toolbar's left icon uses this listener; the finish button has its own.
		switch(v.getId()) {
			case R.id.toolbar_left:
                onBackPressed();
                break;
		}
	}
}
