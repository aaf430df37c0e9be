/*
 * Shows a scrollable list of either examinations or homework, chosen by an int extra that the two
 * static launchers put on the Intent. onCreate builds the toolbar, the empty-state view and a
 * RecyclerView backed by ExamAdapter, then reads the type. onResume reloads the list each time the
 * screen comes back. Examinations come from the local ExamDbAdapter on an AsyncTask. Homework is
 * built by asking HttpHelper for the book sets, collecting their assigned book ids, fetching book
 * details through Lead21 and merging in any stored test per book. Both paths replace the adapter's
 * rows and toggle the empty view, and tapping a row opens ExaminationActivity for it.
 */
package com.mivetor.kwb;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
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

import com.mivetor.kwb.datamodel.BookShelfModel;
import com.mivetor.kwb.datamodel.ExamModel;
import com.mivetor.kwb.dbadapter.ExamDbAdapter;
import com.mivetor.kwb.network.HttpHelper;
import com.mivetor.lead21.api.Lead21;
import com.mivetor.lead21.api.unity.Book;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.List;

public class ExaminationListActivity extends BaseActivity implements View.OnClickListener {

    /**
     * Intent extra key that carries TYPE_EXAMINATION or TYPE_HOMEWORK; onCreate reads it back with
     * -1 as the default.
     */
    private static final String EXTRA_EXAM_TYPE = "exam_type";
    private static final int TYPE_EXAMINATION = 0;
    private static final int TYPE_HOMEWORK = 1;
    private static final String TAG = ExaminationListActivity.class.getSimpleName();
    private RecyclerView mRecyclerView;
    private RecyclerView.LayoutManager mLayoutManager;
    private ExamAdapter mAdapter;
    /**
     * Screen mode taken from the Intent: 0 is examination, 1 is homework, and -1 means the extra
     * was absent; onResume loads nothing for any value other than 0 and 1.
     */
    private int mType;
    private View mEmptyView;
    private ImageView mEmptyImage;
    private TextView mEmptyText;

    public static void actionOpenExaminationList(Context context) {
        actionOpenExamList(context, TYPE_EXAMINATION);
    }

    public static void actionOpenHomeworkList(Context context) {
        actionOpenExamList(context, TYPE_HOMEWORK);
    }

    /**
     * Shared launcher: both public entry points start this activity through here, differing only
     * in the mode stored under EXTRA_EXAM_TYPE.
     */
    private static void actionOpenExamList(Context context, int type) {
        Intent intent = new Intent(context, ExaminationListActivity.class);
        intent.putExtra(EXTRA_EXAM_TYPE, type);
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.test_activity);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        toolbar.setTitleTextColor(getResources().getColor(R.color.title_border));
        setSupportActionBar(toolbar);
        ImageView backView = (ImageView) findViewById(R.id.toolbar_left);
        backView.setBackgroundResource(R.drawable.ic_navi_selector);
        backView.setOnClickListener(this);

        // The built-in title and home button are switched off because the toolbar's own back image
        // and title TextView take their place.
        getSupportActionBar().setDisplayHomeAsUpEnabled(false);
        getSupportActionBar().setHomeButtonEnabled(false);
        getSupportActionBar().setDisplayShowTitleEnabled(false);

        TextView titleView = (TextView) toolbar.findViewById(R.id.toolbar_title);
        mEmptyView = findViewById(R.id.empty);
        mEmptyImage = (ImageView) findViewById(R.id.empty_logo);
        mEmptyText = (TextView) findViewById(R.id.empty_text);
        mEmptyView.setVisibility(View.GONE);

        mRecyclerView = (RecyclerView) findViewById(R.id.exam_list);
        mRecyclerView.setHasFixedSize(true);
        mLayoutManager = new LinearLayoutManager(this);
        mRecyclerView.setLayoutManager(mLayoutManager);
        mAdapter = new ExamAdapter();
        mRecyclerView.setAdapter(mAdapter);
        // Must exist before any row is bound, because ExamAdapter.onBindViewHolder formats the
        // time column with it; the pattern is year-month-day hour:minute.
        mDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm");
        mType = -1;
        Intent intent = getIntent();
        if (intent != null) {
            // Any value other than 0 gets the homework title here, including the -1 default,
            // although onResume only loads data for 0 and 1.
            mType = intent.getIntExtra(EXTRA_EXAM_TYPE, -1);
            if (mType == TYPE_EXAMINATION) {
                titleView.setText(R.string.examination_list_label);
            } else {
                titleView.setText(R.string.homework_list_label);
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Loading happens in onResume rather than onCreate, so the list is fetched again whenever
        // the user returns to this screen, for example after backing out of a started exam.
        if (mType == TYPE_EXAMINATION) {
            asExamination();
        } else if (mType == TYPE_HOMEWORK) {
            asHomework();
        }
    }

    SimpleDateFormat mDateFormat;

    /**
     * Makes two chained async requests, and the book-info call is made only after the book-set
     * call succeeds. A failure at either stage clears the list and shows the homework empty view.
     */
    private void asHomework() {
        HttpHelper.requestBookSet(this, new HttpHelper.RequestBookSetCallback() {
            @Override
            public void onSuccess(List<BookShelfModel> bookSets) {
                // The HashSet drops a book assigned in several sets, and null arrays and empty ids
                // are skipped. For example, sets [a, b] and [b, ""] yield {a, b}.
                HashSet<String> assignedBooks = new HashSet<>();
                for (BookShelfModel bs : bookSets) {
                    if (bs.getAssignedBooksArray() != null) {
                        for (String bookId : bs.getAssignedBooksArray()) {
                            if (!TextUtils.isEmpty(bookId)) {
                                assignedBooks.add(bookId);
                            }
                        }
                    }
                }
                List<String> bookIds = new ArrayList<>(assignedBooks);
                // Sorting gives the requested ids a stable order across calls, since HashSet
                // iteration order is not defined.
                Collections.sort(bookIds);
                Lead21.getInstance().requestBookInfo(bookIds, new Lead21.RequestBookInfoListener() {
                    @Override
                    public void onSuccess(List<Book> books) {

                        // One row is built per returned Book, so the list holds only the books
                        // that the Lead21 reply contains.
                        List<ExamModel> exams = new ArrayList<>();
                        for (Book book : books) {
                            ExamModel exam = new ExamModel();
                            exam.mBookId = book.bookId;
                            exam.mBookTitle = book.title;
                            exam.mBookTitleCn = book.cnTitle;
                            exam.mFileId = book.fileId;
                            // The student's stored test for the book gives the exam id, teacher and
                            // score (null until handed in); without one the row keeps exam id 0.
                            ExamModel stored = ExamDbAdapter.getInstance(ExaminationListActivity.this)
                                    .getExamByBookId((int) book.bookId);
                            if (stored != null) {
                                exam.mExamId = stored.mExamId;
                                exam.mTeacherName = stored.mTeacherName;
                                exam.mScore = stored.mScore;
                            }
                            exams.add(exam);
                        }
                        // setExams copies these rows into the adapter's own list, so this local
                        // list is not kept afterwards.
                        mAdapter.setExams(exams);

                        // An empty reply is treated like a failure for display and shows the
                        // homework empty picture and text.
                        if (exams.size() <= 0) {
                            showEmptyView(TYPE_HOMEWORK);
                        } else {
                            hideEmptyView();
                        }
                    }

                    @Override
                    public void onFailed(Lead21.RequestError requestError) {
                        // Passing an empty list clears rows left over from an earlier resume
                        // before the empty view appears.
                        mAdapter.setExams(new ArrayList<ExamModel>());
                        showEmptyView(TYPE_HOMEWORK);
                    }
                });
            }

            @Override
            public void onFailed(String error) {
                mAdapter.setExams(new ArrayList<ExamModel>());
                showEmptyView(TYPE_HOMEWORK);
            }
        });
    }

    private void hideEmptyView() {
        mEmptyView.setVisibility(View.GONE);
    }

    /**
     * Both branches make the empty view visible and differ only in picture and text; any type
     * other than TYPE_EXAMINATION gets the homework ones.
     */
    private void showEmptyView(int type) {
        if (type == TYPE_EXAMINATION) {
            mEmptyView.setVisibility(View.VISIBLE);
            mEmptyImage.setImageResource(R.drawable.exam_empty);
            mEmptyText.setText(R.string.exam_empty);
        } else {
            mEmptyView.setVisibility(View.VISIBLE);
            mEmptyImage.setImageResource(R.drawable.homework_empty);
            mEmptyText.setText(R.string.homework_empty);
        }
    }

    private void asExamination() {
        // A fresh task is created on each call because an AsyncTask instance can be executed only
        // once.
        new LoadExamsTask().execute();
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
     * The file id is lower-cased before hand-off, and mType tells ExaminationActivity whether the
     * row came from the examination or the homework list.
     */
    private void doExamination(ExamModel model) {
        ExaminationActivity.startExamination(this, model.mExamId, model.mBookId, model.mFileId.toLowerCase(),
                model.mBookTitle, mType, model.mScore);
    }

    /**
     * Reads every stored exam off the main thread, then applies the result on the main thread in
     * onPostExecute.
     */
    private class LoadExamsTask extends AsyncTask<Void, Void, List<ExamModel>> {
        @Override
        protected List<ExamModel> doInBackground(Void... voids) {
            return ExamDbAdapter.getInstance(ExaminationListActivity.this).getAllExams();
        }

        @Override
        protected void onPostExecute(List<ExamModel> results) {

            // getAllExams is expected to return a list, empty when nothing is stored, because
            // size() is called on the result right after.
            mAdapter.setExams(results);

            if (results.size() <= 0) {
                showEmptyView(TYPE_EXAMINATION);
            } else {
                hideEmptyView();
            }
        }
    }

    private class ExamAdapter extends RecyclerView.Adapter<ViewHolder> {

        /**
         * The adapter owns this list: setExams replaces its contents in place and never swaps the
         * reference.
         */
        private List<ExamModel> exams;

        public ExamAdapter() {
            exams = new ArrayList<>();
        }

        /**
         * Clears and then copies, so later changes to the caller's list do not affect the rows;
         * notifyDataSetChanged then redraws every row.
         */
        public void setExams(List<ExamModel> exams) {
            this.exams.clear();
            this.exams.addAll(exams);
            notifyDataSetChanged();
        }

        @Override
        public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.exam_list_item, parent, false);
            return new ViewHolder(v);
        }

        @Override
        public void onBindViewHolder(ViewHolder holder, final int position) {
            holder.tvBookName.setText(exams.get(position).mBookTitle);
            holder.tvStatus.setText(exams.get(position).mScore);
            holder.tvGrade.setText(String.valueOf(exams.get(position).mClassId));
            // The time column shows the moment of binding, formatted with mDateFormat, not a value
            // taken from the exam.
            holder.tvTime.setText(mDateFormat.format(new Date()));
            holder.tvTeacher.setText(exams.get(position).mTeacherName);

            // A new listener is set on every bind, so a recycled row opens the exam at the
            // position it currently shows; position is final so the closure can capture it.
            holder.root.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    doExamination(exams.get(position));
                }
            });
        }

        @Override
        public int getItemCount() {
            return exams.size();
        }
    }

    /**
     * Looks up the row's child views once when the holder is created, so onBindViewHolder can skip
     * repeated findViewById calls.
     */
    private class ViewHolder extends RecyclerView.ViewHolder {

        public View root;
        public TextView tvTime;
        public TextView tvTeacher;
        public TextView tvGrade;
        public ImageView ivCover;
        public TextView tvBookName;
        public TextView tvStatus;

        public ViewHolder(View itemView) {
            super(itemView);
            root = itemView;
            tvTime = (TextView) itemView.findViewById(R.id.tv_homework_time);
            tvTeacher = (TextView) itemView.findViewById(R.id.tv_teacher_name);
            tvGrade = (TextView) itemView.findViewById(R.id.tv_grade);
            ivCover = (ImageView) itemView.findViewById(R.id.iv_cover);
            tvBookName = (TextView) itemView.findViewById(R.id.tv_book_name);
            tvStatus = (TextView) itemView.findViewById(R.id.tv_status);
        }
    }
}
