/*
 * Lists the student's exams fetched from the server and opens one when its row is tapped, unless
 * the profile calls for a VIP prompt. Each onResume runs initData, which shows a loading dialog,
 * requests the list through HttpHelper and saves it through ExamDbAdapter. It then maps each
 * ExamModel to a MyExamModel, hands the rows to ExamAdapter and shows or hides the empty view. A
 * row click checks the book against mFreeBookIds and the profile's mIsVip code, both loaded once
 * in onCreate. It then either posts a message to mHandler for a dialog or calls doExamination.
 */
package com.mivetor.kwb;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.NetworkImageView;
import com.mivetor.kwb.datamodel.BookShelfModel;
import com.mivetor.kwb.datamodel.ExamModel;
import com.mivetor.kwb.datamodel.ProfileModel;
import com.mivetor.kwb.dbadapter.BookShelfDbAdapter;
import com.mivetor.kwb.dbadapter.ExamDbAdapter;
import com.mivetor.kwb.dbadapter.ProfileDbAdapter;
import com.mivetor.kwb.exam.view.IQuestionListView;
import com.mivetor.kwb.network.HttpHelper;
import com.mivetor.kwb.network.MyVolley;
import com.mivetor.kwb.util.CommonUtils;
import com.mivetor.kwb.util.DateUtil;
import com.mivetor.kwb.util.KLog;
import com.mivetor.kwb.util.ScoreUtil;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class MyExamListActivity extends BaseActivity implements
		View.OnClickListener {
	private static final String TAG = MyExamListActivity.class.getSimpleName();
	
	/**
	 * Message codes for mHandler; each one selects which VIP prompt text showVipDialog shows.
	 */
	private static final int MSG_USER_NORMAL = 3;
	private static final int MSG_USER_VIP_EXPIRED = 4;

	private RecyclerView mRecyclerView;

	private ExamAdapter mAdapter;
	
	/**
	 * Set to TYPE_HOMEWORK in onCreate and passed unchanged to ExaminationActivity for every exam
	 * opened here.
	 */
	private int mType;
	private RecyclerView.LayoutManager mLayoutManager;
	
	private View mEmptyView;
	private ImageView mEmptyImage;
	private TextView mEmptyText;
    private ImageLoader mImageLoader;
    private Dialog mLoadingDialog;
	SimpleDateFormat mDateFormat;

	/**
	 * Read once in onCreate from the language preference. True shows bookName and false shows
	 * bookNameCn, both in the rows and in the title passed when an exam opens.
	 */
	private boolean mShowEnTitle = true;
	private AlertDialog mVipAlertDialog;
	private ProfileModel mProfileModel;
	/**
	 * Book ids, as strings, from every bookshelf's free-book array; an exam whose book id appears
	 * here opens without the VIP check.
	 */
	private ArrayList<String> mFreeBookIds = new ArrayList<>();
	
    /**
     * The no-argument Handler binds to the looper of the thread that creates the activity, so the
     * dialog is shown from a later message rather than inside the click handler that posts it.
     */
    private Handler mHandler = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case MSG_USER_NORMAL:
				showVipDialog(R.string.no_vip_exam);
				break;
			case MSG_USER_VIP_EXPIRED:
				showVipDialog(R.string.vip_expire_exam);
				break;
			}
		}
	};
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.test_activity);

		Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
		toolbar.setTitleTextColor(getResources().getColor(R.color.title_border));
		setSupportActionBar(toolbar);
		mShowEnTitle = CommonUtils.getLanguagePref(this);
		ImageView backView = (ImageView) findViewById(R.id.toolbar_left);
		backView.setBackgroundResource(R.drawable.ic_navi_selector);
		backView.setOnClickListener(this);
		getSupportActionBar().setDisplayHomeAsUpEnabled(false);
		getSupportActionBar().setHomeButtonEnabled(false);
		getSupportActionBar().setDisplayShowTitleEnabled(false);
		((TextView) toolbar.findViewById(R.id.toolbar_title)).setText(R.string.item_my_test);
		
		mEmptyView = findViewById(R.id.empty);
		mEmptyImage = (ImageView) findViewById(R.id.empty_logo);
		mEmptyText = (TextView) findViewById(R.id.empty_text);
		mEmptyView.setVisibility(View.GONE);
		
		mRecyclerView = (RecyclerView) findViewById(R.id.exam_list);
		mRecyclerView.setHasFixedSize(true);

		// use a linear layout manager
		mLayoutManager = new LinearLayoutManager(this);
		mRecyclerView.setLayoutManager(mLayoutManager);

		// specify mAdapter
		mAdapter = new ExamAdapter();
		mRecyclerView.setAdapter(mAdapter);
		
		mDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm");
		mType = IQuestionListView.TYPE_HOMEWORK;
		getIntent();
		mImageLoader = MyVolley.getInstance(this).getImageLoader();
		
        initFreeBooks();
        mProfileModel = ProfileDbAdapter.getInstance(this).getActiveProfile();
	}

	/**
	 * Rebuilds mFreeBookIds from the local bookshelf table. Clearing it first keeps ids from being
	 * added twice if this runs again, and a shelf with a null array adds nothing.
	 */
	private void initFreeBooks() {
		mFreeBookIds.clear();
		List<BookShelfModel> bookShelfModels =  BookShelfDbAdapter.getInstance(this).getAllBookShelfs();
		for (BookShelfModel bookShelfModel : bookShelfModels) {
			if (bookShelfModel.getFreeBooksArray() != null) {
				mFreeBookIds.addAll(Arrays.asList(bookShelfModel.getFreeBooksArray()));
			}
		}
		KLog.d(TAG, "free books " + Arrays.toString(mFreeBookIds.toArray()));
	}

	@Override
	protected void onResume() {
		super.onResume();

		// Runs on every return to this screen, including coming back from an exam, so the list is
		// fetched again each time; the values 0 and 0 go straight into the request.
		initData(0, 0);
	}

	/**
	 * Lowercases the file id, so a fileId "AB12" yields a path ending in "/ab12.jpg". A null
	 * fileId gives null.
	 */
	private String composeCoverUrl(String fileId) {
		if (fileId == null) return null;
		return "http://books.example:9083/bookImgStorage/" + fileId.toLowerCase() + ".jpg";
	}

	private void initData(long from, int count) {

		// A loading dialog that is still showing means a request is already in flight, so this
		// call is skipped. A new request starts only when no dialog exists or the last one was
		// dismissed.
		if (mLoadingDialog == null || !mLoadingDialog.isShowing()) {
			createLoadDialog();
			HttpHelper.getExamListByStudent(this, from, count,
					new HttpHelper.GetExamListCallbackByStudent() {

						@Override
						public void onSuccess(List<ExamModel> examList) {
							ExamDbAdapter.getInstance(MyExamListActivity.this)
									.insertOrUpdateExams(examList);
							MyExamModel exam;
							List<MyExamModel> exams = new ArrayList<MyExamModel>();
							for (ExamModel examModel : examList) {
								exam = new MyExamModel();
								exam.examId = examModel.mExamId;
								exam.bookId = examModel.mBookId;
								exam.bookName = examModel.mBookTitle;
								exam.bookNameCn = examModel.mBookTitleCn;
								exam.fileId = examModel.mFileId;
								// The display name is used when present; a null or empty one falls
								// back to mTeacherName.
								exam.teacherName = TextUtils.isEmpty(examModel.mTeacherDisplayName)?examModel.mTeacherName:examModel.mTeacherDisplayName;
								exam.coverPath = composeCoverUrl(exam.fileId);
								// Both fields take the raw score string. status only separates
								// null (not submitted) from non-null, while grade is parsed for
								// the letter grade when a row is bound.
								exam.status = examModel.mScore;
								exam.grade = examModel.mScore;
								// Times arrive as numeric strings; Long.parseLong throws
								// NumberFormatException on anything else.
								exam.createdTime = Long.parseLong(examModel.mCreateTime);
								exam.modifiedTime = Long.parseLong(examModel.mModifyTime);
								exams.add(exam);
							}

							mAdapter.setExams(exams);
							dissmissLoadDialog();
							if(exams.size()<=0){
								showEmptyView();
							}else{
								hideEmptyView();
							}
						}

						@Override
						public void onFailed(String error) {
							// A failed request clears the list so earlier rows are not left
							// behind, then shows the same empty view as an empty result.
							mAdapter.setExams(new ArrayList<MyExamModel>());
							dissmissLoadDialog();
							showEmptyView();
						}
					});
		}
	}
	
	private void hideEmptyView() {
		mEmptyView.setVisibility(View.GONE);
	}

	private void showEmptyView() {
		mEmptyView.setVisibility(View.VISIBLE);
		mEmptyImage.setImageResource(R.drawable.homework_empty);
		mEmptyText.setText(R.string.homework_empty);
	}

	private void asExamination() {

	}

	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.toolbar_left:
			onBackPressed();
			break;
		}
	}

	private class ViewHolder extends RecyclerView.ViewHolder {
		public TextView tvTime;
		public TextView tvTeacher;
		public TextView tvGrade;
		public NetworkImageView ivCover;
		public TextView tvBookName;
		public TextView tvStatus;
		public View root;

		public ViewHolder(View itemView) {
			super(itemView);
			root = itemView;
			tvTime = (TextView) itemView.findViewById(R.id.tv_homework_time);
			tvTeacher = (TextView) itemView.findViewById(R.id.tv_teacher_name);
			tvGrade = (TextView) itemView.findViewById(R.id.tv_grade);
			ivCover = (NetworkImageView) itemView.findViewById(R.id.iv_cover);
			tvBookName = (TextView) itemView.findViewById(R.id.tv_book_name);
			tvStatus = (TextView) itemView.findViewById(R.id.tv_status);
		}
	}

	private class ExamAdapter extends RecyclerView.Adapter<ViewHolder> {
		 private List<MyExamModel> exams = new ArrayList<MyExamModel>();

		 public ExamAdapter() {

		 }

		/**
		 * Copies into the adapter's own list, so later changes to the caller's list do not reach
		 * the rows until setExams is called again.
		 */
		public void setExams(List<MyExamModel> exams) {
			this.exams.clear();
			this.exams.addAll(exams);
			notifyDataSetChanged();
		}

		@Override
		public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
			View v = LayoutInflater.from(parent.getContext()).inflate(
					R.layout.exam_list_item, parent, false);
			return new ViewHolder(v);
		}

		@Override
		public void onBindViewHolder(ViewHolder holder, int position) {
			final MyExamModel exam = exams.get(position);
			if(mShowEnTitle){
				holder.tvBookName.setText(exam.bookName);
			}else{
				holder.tvBookName.setText(exam.bookNameCn);
			}
			
			// A null score means the exam was not submitted, so the grade is blanked. Otherwise
			// the status line shows the last modified time instead.
			if(exam.status==null){
				holder.tvStatus.setText(R.string.score_unsubmited);
				holder.tvGrade.setText("");
			}else{
				holder.tvStatus.setText(DateUtil.convertSmartTime(exam.modifiedTime));
				int score = 0;
				// A grade that is not an integer, such as an empty string, leaves score at 0 for
				// ScoreUtil.toAbcFormat; "85" is passed on as 85.
				try{
					score = Integer.parseInt(exam.grade);
				}catch(Exception e){
				}
				holder.tvGrade.setText(ScoreUtil.toAbcFormat(score));
			}
			
			holder.tvTime.setText(DateUtil.convertSmartTime(exam.createdTime));
			
			holder.tvTeacher.setText(exam.teacherName);
			
			holder.root.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					// Book ids are longs but the free list holds strings, so bookId 42 matches the
					// entry "42". A free book skips the profile check.
					if(!mFreeBookIds.contains(String.valueOf(exam.bookId))) {
						// mIsVip values 1 and 3 each stop the click and queue a prompt; any other
						// code opens the exam.
						if (mProfileModel.mIsVip == 1) {
							// not a VIP
							mHandler.sendEmptyMessage(MSG_USER_NORMAL);
							return;
						}else if (mProfileModel.mIsVip == 3) {
							// VIP expired
							mHandler.sendEmptyMessage(MSG_USER_VIP_EXPIRED);
							return;
						}
					}
					doExamination(exam);
				}
			});

			if (!TextUtils.isEmpty(exam.fileId)) {
				String url = HttpHelper.generateImageUrl(exam.fileId.toLowerCase() + ".jpg");
				holder.ivCover.setTag(url);
				holder.ivCover.setImageUrl(url, mImageLoader);
			} else {
				// a recycled row drops the cover of the exam it showed before
				holder.ivCover.setTag(null);
				holder.ivCover.setImageUrl(null, mImageLoader);
			}
		}

		@Override
		public int getItemCount() {
			return exams.size();
		}
	}

	/**
	 * Data for one row, built from an ExamModel in initData; status and grade both carry the score
	 * string.
	 */
	private static class MyExamModel {
		public long examId;
		public long bookId;
		public String bookName;
		public String bookNameCn;
        public String fileId;
		public String coverPath;
		public String teacherName;
		public String grade;
		public String status;
		public long createdTime;
		public long modifiedTime;
	}
	
	/**
	 * Opens the exam with the title in the chosen language. The file id is lowercased here; an
	 * exam without one has no questions to open.
	 */
	private void doExamination(MyExamModel model){
		if (model.fileId == null) return;
		String title = mShowEnTitle?model.bookName:model.bookNameCn;
		ExaminationActivity.startExamination(this,model.examId, model.bookId, model.fileId.toLowerCase(),title,mType,model.status);
	}
	
	/**
	 * Each call creates a new dialog and stores it in mLoadingDialog, which the guard in initData
	 * checks.
	 */
	private void createLoadDialog(){
		mLoadingDialog = CommonUtils.createLoadDialog(this);
		mLoadingDialog.show();
	}
	
	private void dissmissLoadDialog(){
		if(mLoadingDialog!=null)
			mLoadingDialog.dismiss();
	}
	
	/**
	 * The field is overwritten on every call, and both button listeners dismiss through it, so
	 * they act on the latest dialog. The buy button opens PayActivity before it dismisses.
	 */
	private void showVipDialog(int resID){
		mVipAlertDialog = CommonUtils.createDialog(this, resID, 
				R.string.vip_title, R.string.btn_buy_vip, new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						Intent intent = new Intent(MyExamListActivity.this,PayActivity.class);
						startActivity(intent);
						mVipAlertDialog.dismiss();
					}
				}, R.string.btn_cancel, new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						mVipAlertDialog.dismiss();
					}
				});
		mVipAlertDialog.show();
	}
}
