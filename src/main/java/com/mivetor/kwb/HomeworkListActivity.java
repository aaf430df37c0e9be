/*
 * Lists the homework sets created by the teacher, optionally narrowed to one class, and leads to
 * each set's detail screen or to creating a new one. initData shows a loading dialog, calls
 * HttpHelper.getHomeWorkListByTeacher, stores the resulting ExamStat in mExamStat, drops exams of
 * other classes when a "classid" extra was passed, and toggles between the list and an empty view.
 * HomeworkAdapter and the row click handler both index mExamStat.exams, so that list is the state
 * they share with the callback. mShowEnTitle, read once in onCreate, picks which book title field
 * is shown and passed on to HomeworkDetailActivity.
 */
package com.mivetor.kwb;

import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.NetworkImageView;
import com.mivetor.kwb.auth.ExamStat;
import com.mivetor.kwb.network.HttpHelper;
import com.mivetor.kwb.network.MyVolley;
import com.mivetor.kwb.util.CommonUtils;
import com.mivetor.kwb.util.DateUtil;

import java.text.SimpleDateFormat;

public class HomeworkListActivity extends BaseActivity implements
		View.OnClickListener {

    /**
     * Request code matched in onActivityResult to reload after the create screen closes.
     */
    private static final int ACTIVITY_REQUEST_CREATE_HOMEWORK=102;

	private static final String TAG = MainActivity.class.getSimpleName();

	private RecyclerView mRecyclerView;
	private RecyclerView.Adapter mAdapter;
	private RecyclerView.LayoutManager mLayoutManager;
    private Button mCreateHomework;

    private ImageLoader mImageLoader;
    private View mEmptyView;

	private Dialog mLoadDialog;
	SimpleDateFormat mDateFormat;

	ExamStat mExamStat;

    /**
     * true selects bookTitle and false selects bookTitleCn, both for row labels and for the title
     * handed to the detail screen; it is read only in onCreate, so a changed preference applies
     * when the screen is created again.
     */
    private boolean mShowEnTitle = true;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_homework_list);
        mShowEnTitle = CommonUtils.getLanguagePref(this);
        Toolbar toolbar= (Toolbar) findViewById(R.id.toolbar);
        toolbar.setTitleTextColor(getResources().getColor(R.color.title_border));
        setSupportActionBar(toolbar);
        ImageView backView= (ImageView) findViewById(R.id.toolbar_left);
        backView.setBackgroundResource(R.drawable.ic_navi_selector);
        backView.setOnClickListener(this);
        getSupportActionBar().setDisplayHomeAsUpEnabled(false);
        getSupportActionBar().setHomeButtonEnabled(false);
        getSupportActionBar().setDisplayShowTitleEnabled(false);
        TextView titleView= (TextView) toolbar.findViewById(R.id.toolbar_title);
        titleView.setText(R.string.item_my_homework);

		mRecyclerView = (RecyclerView) findViewById(R.id.classes_recycler_view);
		mEmptyView = findViewById(R.id.empty_view);
		mRecyclerView.setHasFixedSize(true);

		// use a linear layout manager
		mLayoutManager = new LinearLayoutManager(this);
		mRecyclerView.setLayoutManager(mLayoutManager);

		// specify an adapter
		mAdapter = new HomeworkAdapter();
		mRecyclerView.setAdapter(mAdapter);
		mDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm");

        mCreateHomework= (Button) findViewById(R.id.btn_create_homework);
        mCreateHomework.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                startCreateHomework();
            }
        });
        // The shared loader is fetched before initData so that rows bound after the first response
        // can load covers.
        mImageLoader = MyVolley.getInstance(this).getImageLoader();
		initData();

	}

	private void initData() {
        // Skips the request while the loading dialog is still showing, so repeated calls do not
        // stack requests.
        if(null == mLoadDialog || false == mLoadDialog.isShowing()){
            createLoadDialog();
            HttpHelper.getHomeWorkListByTeacher(this, 0, 25, new HttpHelper.GetHomeworkListCallbackByTeacher() {
                @Override
                public void onSuccess(ExamStat examStat) {
                    dissmissLoadDialog();
                    mExamStat = examStat;
                    // Opened for one class (HomeworkActivity passes "classid"), only that class's
                    // homework is listed.
                    long classId = getIntent().getLongExtra("classid", 0);
                    if (mExamStat != null && classId != 0) {
                        // Walks backwards so removing an item does not shift positions still to be
                        // checked; for class ids [5, 7, 5] and classid 5, index 2 stays, index 1
                        // is removed and index 0 stays, leaving two exams. A classid of 0 applies
                        // no filter.
                        for (int i = mExamStat.exams.size() - 1; i >= 0; i--) {
                            if (mExamStat.exams.get(i).classId != classId) {
                                mExamStat.exams.remove(i);
                            }
                        }
                    }
                    // A null result, or nothing left after filtering, shows the empty view instead
                    // of the list.
                    if (mExamStat != null && mExamStat.exams.size() > 0) {
                        mEmptyView.setVisibility(View.GONE);
                        mRecyclerView.setVisibility(View.VISIBLE);
                    } else {
                        mEmptyView.setVisibility(View.VISIBLE);
                        mRecyclerView.setVisibility(View.GONE);
                    }
                    mAdapter.notifyDataSetChanged();
                }

                @Override
                public void onFailed() {
                    dissmissLoadDialog();
                    // On failure mExamStat and the rows keep their previous state; only the dialog
                    // closes and a short toast appears.
                    Toast.makeText(getApplicationContext(), R.string.network_error, Toast.LENGTH_SHORT).show();
                }
            });
        }
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.toolbar_left: {
            onBackPressed();
		}
			break;
		}
	}


    private void createLoadDialog(){
        mLoadDialog = CommonUtils.createLoadDialog(this);
        mLoadDialog.show();
    }

    private void dissmissLoadDialog(){
        if(mLoadDialog!=null)
            mLoadDialog.dismiss();
    }

	/**
	 * Row holder whose click listener is set once and resolves the exam from the current adapter
	 * position at click time; NO_POSITION is returned while a row is being removed or not yet laid
	 * out, and such clicks are skipped so the list is never indexed with it.
	 */
	private class ViewHolder extends RecyclerView.ViewHolder {
		public View root;
		public TextView nameView;
		public TextView createTimeView;
		public TextView classNameView;
		public TextView countStudentView;
		public TextView countFinishedView;
		public NetworkImageView bookCover;

		public ViewHolder(View itemView) {
			super(itemView);
			root = itemView;
			nameView = (TextView) itemView.findViewById(R.id.name);
			createTimeView = (TextView) itemView
					.findViewById(R.id.homework_create_time);
			classNameView = (TextView) itemView.findViewById(R.id.class_name);
			countStudentView = (TextView) itemView.findViewById(R.id.count_stu);
			countFinishedView = (TextView) itemView
					.findViewById(R.id.count_finished);
			bookCover = (NetworkImageView) itemView
					.findViewById(R.id.book_cover);

			root.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					if (getAdapterPosition() == RecyclerView.NO_POSITION) {
						return;
					}
					ExamStat.ExamInfo exam = mExamStat.exams.get(getAdapterPosition());
					Intent intent = new Intent(HomeworkListActivity.this,
							HomeworkDetailActivity.class);
					// HomeworkDetailActivity reads "examId" to fetch results and "bookTitle" for
					// its toolbar title; a null or empty title there falls back to the generic
					// one.
					intent.putExtra("examId", exam.examId);

                    if (mShowEnTitle) {
                        intent.putExtra("bookTitle", exam.bookTitle);
                    } else {
                        intent.putExtra("bookTitle", exam.bookTitleCn);
                    }
					intent.putExtra("fileId", exam.fileId);
					startActivity(intent);
				}
			});
		}
	}

	private class HomeworkAdapter extends RecyclerView.Adapter<ViewHolder> {

		@Override
		public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
			// create a new view
			View v = LayoutInflater.from(parent.getContext()).inflate(
					R.layout.homework_list_item, parent, false);
			return new ViewHolder(v);
		}

		@Override
		public void onBindViewHolder(ViewHolder holder, int position) {
			ExamStat.ExamInfo exam = mExamStat.exams.get(position);
            if (mShowEnTitle) {
                holder.nameView.setText(exam.bookTitle);
            } else {
                holder.nameView.setText(exam.bookTitleCn);
            }
			// A creation time of 0 or less is blanked; setting "" explicitly clears text left in a
			// recycled row.
			if (exam.createdTime > 0) {
				holder.createTimeView.setText(DateUtil
						.convertSmartTime(exam.createdTime));
			} else {
				holder.createTimeView.setText("");
			}

			// An empty class name, or the literal string "null" from the response, is replaced by
			// a fixed placeholder label.
			holder.classNameView
					.setText((TextUtils.isEmpty(exam.className) || TextUtils
							.equals(exam.className, "null")) ? "（已删除）"
							: exam.className);
			// The submitted count and the total student count are shown as plain numbers taken
			// from the response.
			holder.countFinishedView.setText(String
					.valueOf(exam.submittedStudents));
			holder.countStudentView
					.setText(String.valueOf(exam.totalStudents));

			// The cover URL is built from the lower-cased file id plus ".jpg": file id "AB12"
			// becomes "ab12.jpg" before HttpHelper.generateImageUrl, and the view's tag is set to
			// the same URL.
			if (!TextUtils.isEmpty(exam.fileId)) {
				String imageUrl = HttpHelper
						.generateImageUrl(exam.fileId.toLowerCase()
								+ ".jpg");
				holder.bookCover.setTag(imageUrl);
				holder.bookCover.setImageUrl(imageUrl, mImageLoader);
			} else {
				// A null URL makes NetworkImageView drop any earlier request, so a recycled row
				// does not keep another book's cover.
				holder.bookCover.setTag(null);
				holder.bookCover.setImageUrl(null, mImageLoader);
			}
		}

		@Override
		public int getItemCount() {
			// mExamStat stays null until the first successful response, which gives zero rows.
			return mExamStat == null ? 0 : mExamStat.exams.size();
		}
	}

    private void startCreateHomework() {
        Intent intent = new Intent(this, CreateHomeworkActivity.class);
        startActivityForResult(intent, ACTIVITY_REQUEST_CREATE_HOMEWORK);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Any result code reloads the list, including a cancelled create.
        if (requestCode == ACTIVITY_REQUEST_CREATE_HOMEWORK) {
            initData();
        }
    }
}
