/*
 * Shows one homework's per-student results. The exam id arrives as the "examId" extra,
 * HttpHelper.getExamDetailByExamId fetches a TeacherExamList, and ExamAdapter renders one row per
 * entry in its exams list. It reuses the homework list layout, hiding that layout's create button
 * and taking its title from the "bookTitle" extra. The loading dialog doubles as an in-flight
 * flag: initData starts no new request while it is showing. A failed request only closes the
 * dialog and leaves any rows already shown.
 */
package com.mivetor.kwb;

import android.app.Dialog;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.mivetor.kwb.auth.TeacherExamList;
import com.mivetor.kwb.network.HttpHelper;
import com.mivetor.kwb.util.CommonUtils;
import com.mivetor.kwb.util.DateUtil;
import com.mivetor.kwb.view.RoundImageView;

import java.text.SimpleDateFormat;

public class HomeworkDetailActivity extends BaseActivity implements View.OnClickListener {
	private final static String TAG = MainActivity.class.getSimpleName();

	private RecyclerView mRecyclerView;
	private RecyclerView.Adapter mAdapter;
	private RecyclerView.LayoutManager mLayoutManager;
    private Dialog mLoadDialog;
    SimpleDateFormat mDateFormat;

	@Override
	public void onClick(View v) {
		switch (v.getId())
		{
			case R.id.toolbar_left:{
				onBackPressed();
			}
			break;
		}
	}

	/**
	 * Starts as an empty object so ExamAdapter can be queried before the first response; its exams
	 * list may still be null, which getItemCount treats as zero rows.
	 */
	private TeacherExamList mTeacherExamList=new TeacherExamList();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_homework_list);
        Toolbar toolbar= (Toolbar) findViewById(R.id.toolbar);
        toolbar.setTitleTextColor(getResources().getColor(R.color.title_border));
        setSupportActionBar(toolbar);
        ImageView backView= (ImageView) findViewById(R.id.toolbar_left);
        backView.setBackgroundResource(R.drawable.ic_navi_selector);
        backView.setOnClickListener(this);
        getSupportActionBar().setDisplayHomeAsUpEnabled(false);
        getSupportActionBar().setHomeButtonEnabled(false);
        getSupportActionBar().setDisplayShowTitleEnabled(false);
        String title = getIntent().getStringExtra("bookTitle");
        // Falls back to the generic homework title when the opening screen passed no book title or
        // an empty one.
        if (TextUtils.isEmpty(title)) {
            title = getString(R.string.item_my_homework);
        }
        TextView titleView= (TextView) toolbar.findViewById(R.id.toolbar_title);
        titleView.setText(title);
        // The shared layout includes a create button that this screen does not use.
        findViewById(R.id.btn_create_homework).setVisibility(View.GONE);

		mRecyclerView = (RecyclerView) findViewById(R.id.classes_recycler_view);
		mRecyclerView.setHasFixedSize(true);

		// use a linear layout manager
		mLayoutManager = new LinearLayoutManager(this);
		mRecyclerView.setLayoutManager(mLayoutManager);

		// specify an adapter
		mAdapter = new ExamAdapter();
		mRecyclerView.setAdapter(mAdapter);
		mDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm");

		initData();

	}

    private void initData()
    {
        if(null == mLoadDialog || false == mLoadDialog.isShowing()){
            // A missing extra reads as 0, and only positive ids are requested, so without an id
            // nothing is fetched and no dialog appears.
            long examId = getIntent().getLongExtra("examId", 0);
            if (examId > 0) {
                createLoadDialog();
                HttpHelper.getExamDetailByExamId(this, examId, new HttpHelper.GetExamDetailByExamIDCallBack() {

                    @Override
                    public void onSuccess(TeacherExamList exams) {
                        // The whole response replaces the previous list before the adapter is told
                        // to redraw, so all rows always come from a single response.
                        mTeacherExamList=exams;
                        mAdapter.notifyDataSetChanged();
                        dissmissLoadDialog();

                    }

                    @Override
                    public void onFailed(String reason) {
                        dissmissLoadDialog();
                    }
                });
            }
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

	private class ViewHolder extends RecyclerView.ViewHolder {
		public View root;
		public RoundImageView mStudentIcon;
		public TextView examUpdateTime;
		public TextView stuName;
		public TextView examStatus;
		public TextView examScore;

		public ViewHolder(View itemView) {
			super(itemView);
			root=itemView;

			examUpdateTime = (TextView) itemView.findViewById(R.id.tv_update_time);
			stuName = (TextView) itemView.findViewById(R.id.student_name);
			examStatus = (TextView) itemView.findViewById(R.id.tv_status);
			examScore = (TextView) itemView.findViewById(R.id.tv_score);
			mStudentIcon = (RoundImageView) itemView.findViewById(R.id.ic_profile);
		}
	}

	private class ExamAdapter extends RecyclerView.Adapter<ViewHolder> {

		@Override
		public ViewHolder onCreateViewHolder(ViewGroup parent,
											 int viewType) {
			// create a new view
			View v = LayoutInflater.from(parent.getContext())
					.inflate(R.layout.teach_examdetail_list_item, parent, false);
			return new ViewHolder(v);
		}

		@Override
		public void onBindViewHolder(ViewHolder holder, int position) {
			// exams is indexed directly; this runs only for positions below getItemCount, which is
			// zero when exams is null.
			TeacherExamList.ExamInfo examInfo = mTeacherExamList.exams.get(position);
            // The avatar is chosen from the student's name, while the text label below prefers the
            // display name.
            CommonUtils.setUserImage(HomeworkDetailActivity.this,holder.mStudentIcon,examInfo.name);
            // A modified time of 0 or less shows as blank; setting "" explicitly also clears text
            // left over from a recycled row.
            if(examInfo.modifiedTime>0) {
                holder.examUpdateTime.setText(DateUtil.convertSmartTime(examInfo.modifiedTime));
            }
            else
            {
                holder.examUpdateTime.setText("");
            }

			// displayName wins whenever it is non-empty; an empty or null displayName falls back
			// to name.
			if(TextUtils.isEmpty(examInfo.displayName))
			{
				holder.stuName.setText(examInfo.name);
			}
			else
			{
				holder.stuName.setText(examInfo.displayName);
			}
            // A non-null score replaces the status label with the score; a null score hides the
            // score view and shows the status label, whose text is never set here and so comes
            // from the layout.
            if(examInfo.score!=null)
            {
                holder.examScore.setText(examInfo.score);
                holder.examScore.setVisibility(View.VISIBLE);
                holder.examStatus.setVisibility(View.GONE);
            }
            else
            {
                holder.examScore.setVisibility(View.GONE);
                holder.examStatus.setVisibility(View.VISIBLE);
            }
            holder.root.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                }
            });
		}

		@Override
		public int getItemCount() {
			// Guards against exams being null, including before the first response arrives.
			return mTeacherExamList.exams != null ? mTeacherExamList.exams.size() : 0;
		}
	}

	private static class ExamModel {
		public long bookId;
		public long examId;
		public String coverPath;
		public String bookName;
		public String teacherName;
		public String grade;
		public String status;
		public String fileId;
	}
}
