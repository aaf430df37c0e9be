/*
 * Shows system and user notifications in a vertical list, with a placeholder view when there are
 * none. Each onResume opens a loading dialog and fetches messages through HttpHelper. A successful
 * fetch replaces the list, redraws the adapter, switches between list and placeholder, stores the
 * messages through NotificationDbAdapter and then closes the dialog; a failed fetch only closes
 * the dialog. mMessages is the one list that both the network callback and MessageAdapter read.
 */
package com.mivetor.kwb;

import android.app.Dialog;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.mivetor.kwb.datamodel.NotificationModel;
import com.mivetor.kwb.dbadapter.NotificationDbAdapter;
import com.mivetor.kwb.network.HttpHelper;
import com.mivetor.kwb.util.CommonUtils;
import com.mivetor.kwb.util.DateUtil;
import com.mikepenz.materialdrawer.view.BezelImageView;

import java.util.ArrayList;
import java.util.List;

public class SystemMessageActivity extends BaseActivity implements View.OnClickListener {
    private static final String TAG = SystemMessageActivity.class.getSimpleName();
    private List<NotificationModel> mMessages = new ArrayList<NotificationModel>();
    private RecyclerView mRecyclerView;
    /**
     * Refers to the same view as mRecyclerView and is used only to switch visibility against
     * mEmptyView.
     */
    private View mListView;
    private View mEmptyView;

    private RecyclerView.Adapter mAdapter;
    private RecyclerView.LayoutManager mLayoutManager;
    private Dialog mLoadingDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.system_message_activity);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        toolbar.setTitleTextColor(getResources().getColor(R.color.title_border));
        setSupportActionBar(toolbar);

        ImageView backView = (ImageView) findViewById(R.id.toolbar_left);
        backView.setBackgroundResource(R.drawable.ic_navi_selector);
        backView.setOnClickListener(this);

        mListView = findViewById(R.id.message_list);
        mEmptyView = findViewById(R.id.empty_view);

        getSupportActionBar().setDisplayHomeAsUpEnabled(false);
        getSupportActionBar().setHomeButtonEnabled(false);
        getSupportActionBar().setDisplayShowTitleEnabled(false);

        TextView titleView = (TextView) toolbar.findViewById(R.id.toolbar_title);
        titleView.setText(R.string.item_system_message);

        mRecyclerView = (RecyclerView) findViewById(R.id.message_list);
        // use this setting to improve performance if you know that changes
        // in content do not change the layout size of the RecyclerView
        mRecyclerView.setHasFixedSize(true);

        // use a linear layout manager
        mLayoutManager = new LinearLayoutManager(this);
        mRecyclerView.setLayoutManager(mLayoutManager);

        // specify an adapter
        mAdapter = new MessageAdapter();
        mRecyclerView.setAdapter(mAdapter);

        // The list is still empty at this point, so the placeholder shows until the first
        // successful fetch.
        updateContent();
    }

    @Override
    protected void onResume() {
        super.onResume();
        requestSystemMessages();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.toolbar_left:
                onBackPressed();
                break;
        }
    }

    /**
     * An empty list shows only the placeholder and a non-empty list shows only the list, so the
     * two views are never visible together.
     */
    private void updateContent() {
        if (mMessages.size() > 0) {
            mEmptyView.setVisibility(View.GONE);
            mListView.setVisibility(View.VISIBLE);
        } else {
            mEmptyView.setVisibility(View.VISIBLE);
            mListView.setVisibility(View.GONE);
        }
    }

    private void requestSystemMessages() {
        // Replaces any loading dialog left from an earlier resume before the new request starts.
        createLoadDialog();
        HttpHelper.requestMessage(this, 3333L, new HttpHelper.RequestMessageCallback() {

            @Override
            public void onSuccess(List<NotificationModel> messages) {
                // The fetched messages replace the old ones completely rather than being appended.
                mMessages.clear();
                mMessages.addAll(messages);
                if (mAdapter != null) {
                    mAdapter.notifyDataSetChanged();
                }
                updateContent();
                // Stored only after the screen has been updated.
                NotificationDbAdapter.getInstance(SystemMessageActivity.this).insertOrUpdateNotificationList(messages);
                dissmissLoadDialog();
            }

            @Override
            public void onFailed(String msg) {
                dissmissLoadDialog();
            }
        });

    }

    private class MessageAdapter extends RecyclerView.Adapter<SystemMessageActivity.ViewHolder> {
        @Override
        public SystemMessageActivity.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            // create a new view
            View v = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.message_list_item, parent, false);
            return new SystemMessageActivity.ViewHolder(v);
        }

        @Override
        public void onBindViewHolder(SystemMessageActivity.ViewHolder holder, int position) {
            NotificationModel msg = mMessages.get(position);
            holder.bodyView.setText(msg.mBody);
            // The stored time is treated as seconds and scaled to milliseconds, for example 1,500
            // becomes 1,500,000; the long literal keeps the product in long arithmetic.
            holder.timeView.setText(DateUtil.formatDateTimeSmart(msg.mCreatedTime * 1000L));
            // Only two icons exist: one for system messages and one for everything else.
            if (msg.isSystemMessage()) {
                holder.userIcon.setImageResource(R.drawable.system_msg_icon);
            } else {
                holder.userIcon.setImageResource(R.drawable.user_msg_icon);
            }
        }

        @Override
        public int getItemCount() {
            return mMessages.size();
        }

    }

    private class ViewHolder extends RecyclerView.ViewHolder {
        public TextView bodyView;
        public TextView timeView;
        public BezelImageView userIcon;

        public ViewHolder(View itemView) {
            super(itemView);
            bodyView = (TextView) itemView.findViewById(R.id.message_body);
            timeView = (TextView) itemView.findViewById(R.id.message_time);
            userIcon = (BezelImageView) itemView.findViewById(R.id.message_icon);
        }

    }

    private void createLoadDialog() {
        // Each call dismisses the earlier dialog, then builds and shows a new one and stores it in
        // mLoadingDialog.
        dissmissLoadDialog();
        mLoadingDialog = CommonUtils.createLoadDialog(this);
        mLoadingDialog.show();
    }

    /**
     * The field is not cleared, so a later call dismisses the same dialog again; the null check
     * covers a failure before any dialog was created.
     */
    private void dissmissLoadDialog() {
        if (mLoadingDialog != null) {
            mLoadingDialog.dismiss();
        }
    }
}
