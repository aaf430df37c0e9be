/*
 * Lists the teacher's classes returned by HttpHelper.requestClasses and lets the user pick one or
 * start creating homework. onCreate wires the toolbar, list and create button, then calls
 * initData. initData shows a loading dialog, requests the classes and copies the result into
 * mClasses, the single list that ClassAdapter reads for its count and rows. Tapping a row opens
 * HomeworkListActivity with that class's id and book set id. Returning from CreateHomeworkActivity
 * runs initData again, so the class list is fetched afresh.
 */
package com.mivetor.kwb;

import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.mivetor.kwb.auth.ClassInfo;
import com.mivetor.kwb.network.HttpHelper;
import com.mivetor.kwb.util.CommonUtils;

import java.util.ArrayList;
import java.util.List;

public class HomeworkActivity extends BaseActivity implements View.OnClickListener {

    /**
     * Request code that ties the CreateHomeworkActivity launch in startCreateHomework to the
     * reload in onActivityResult.
     */
    private static final int ACTIVITY_REQUEST_CREATE_HOMEWORK=102;

    private RecyclerView mRecyclerView;
    private RecyclerView.Adapter mAdapter;
    private RecyclerView.LayoutManager mLayoutManager;
    private Button mCreateHomework;
    private View mEmptyView;
    private Dialog mLoadDialog;
    /**
     * Backing data for ClassAdapter; it is cleared and refilled in place rather than replaced, so
     * the adapter always reads the same list object.
     */
    private List<ClassInfo> mClasses = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_homework_main);
        Toolbar toolbar= (Toolbar) findViewById(R.id.toolbar);
        toolbar.setTitleTextColor(getResources().getColor(R.color.title_border));
        setSupportActionBar(toolbar);
        ImageView backView= (ImageView) findViewById(R.id.toolbar_left);
        backView.setBackgroundResource(R.drawable.ic_navi_selector);
        backView.setOnClickListener(this);
        // Back navigation goes through the toolbar's own ImageView, so the action bar's built-in
        // home/up button and title are turned off and the title goes into the toolbar_title view
        // instead.
        getSupportActionBar().setDisplayHomeAsUpEnabled(false);
        getSupportActionBar().setHomeButtonEnabled(false);
        getSupportActionBar().setDisplayShowTitleEnabled(false);
        TextView titleView= (TextView) toolbar.findViewById(R.id.toolbar_title);
        titleView.setText(R.string.item_my_homework);
        mEmptyView = findViewById(R.id.empty_view);

        mRecyclerView = (RecyclerView) findViewById(R.id.classes_recycler_view);
        mRecyclerView.setHasFixedSize(true);

        // use a linear layout manager
        mLayoutManager = new LinearLayoutManager(this);
        mRecyclerView.setLayoutManager(mLayoutManager);

        // specify an adapter
        mAdapter = new ClassAdapter();
        mRecyclerView.setAdapter(mAdapter);
        mCreateHomework = (Button) findViewById(R.id.btn_create_homework);
        mCreateHomework.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                startCreateHomework();
            }
        });
        // First load of the class list; the views and adapter above must exist before this call
        // because the callbacks touch mEmptyView, mRecyclerView and mAdapter.
        initData();
    }

    private void startCreateHomework() {
        Intent intent = new Intent(this, CreateHomeworkActivity.class);
        startActivityForResult(intent, ACTIVITY_REQUEST_CREATE_HOMEWORK);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Any result code triggers a reload, so cancelling the create screen also refetches the
        // classes.
        if (requestCode == ACTIVITY_REQUEST_CREATE_HOMEWORK) {
            initData();
        }
    }

    private void initData(){
        // A dialog that is still showing means a request is in flight, so a second call is skipped
        // instead of starting an overlapping request.
        if(mLoadDialog==null||!mLoadDialog.isShowing()){
            createLoadDialog();
            HttpHelper.requestClasses(this, new HttpHelper.RequestClassesCallback() {
                @Override
                public void onSuccess(List<ClassInfo> classes) {
                    dissmissLoadDialog();
                    // Contents are replaced, not merged: for 3 classes the list is shown and the
                    // empty view hidden; for 0 classes the empty view is shown instead.
                    mClasses.clear();
                    mClasses.addAll(classes);
                    if (mClasses.size() > 0) {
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
                    // On failure the previously shown classes are dropped, so the list redraws
                    // with no rows.
                    mClasses.clear();
                    mAdapter.notifyDataSetChanged();
                }
            });
        }
    }

    @Override
    public void onClick(View view) {
        switch(view.getId()) {
            case R.id.toolbar_left:
                onBackPressed();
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
     * Binds mClasses to rows that show only each class's name; the row count comes straight from
     * mClasses.size().
     */
    private class ClassAdapter extends RecyclerView.Adapter<ViewHolder> {

        @Override
        public ViewHolder onCreateViewHolder(ViewGroup parent,
                                             int viewType) {
            // create a new view
            View v = LayoutInflater
                    .from(parent.getContext())
                    .inflate(R.layout.homework_class_list_item, parent, false);
            return new ViewHolder(v);
        }

        @Override
        public void onBindViewHolder(ViewHolder holder, int position) {
            holder.nameView.setText(mClasses.get(position).name);
        }

        @Override
        public int getItemCount() {
            return mClasses.size();
        }
    }

    /**
     * The click listener is set once per holder, so the class is looked up by the holder's current
     * adapter position at click time rather than by a position captured when bound.
     */
    private class ViewHolder extends RecyclerView.ViewHolder {
        public View root;
        public TextView nameView;
        public ViewHolder(View itemView) {
            super(itemView);
            root = itemView;
            nameView = (TextView) itemView.findViewById(R.id.name);
            root.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    HomeworkActivity.this.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // NO_POSITION is reported while the row is being removed or the
                            // adapter change is not yet laid out; indexing mClasses with it would
                            // throw, so the click is ignored.
                            if (getAdapterPosition() == RecyclerView.NO_POSITION) {
                                return;
                            }
                            ClassInfo classInfo  = mClasses.get(getAdapterPosition());
                            Intent intent = new Intent(HomeworkActivity.this, HomeworkListActivity.class);
                            // These keys must match what HomeworkListActivity reads; it uses
                            // "classid" to keep only that class's homework.
                            intent.putExtra("classid", classInfo.classId);
                            intent.putExtra("booksetid", classInfo.bookSetId);
                            startActivity(intent);
                        }
                    });
                }
            });
        }

    }
}
