/*
 * Shows the user's bill history in a RecyclerView, one row per bill. onCreate builds the toolbar,
 * empty-state view, list and adapter, collects free-book ids from every local bookshelf and loads
 * the active profile. onResume then calls initData, so the list is fetched again each time the
 * screen comes back to the foreground. initData shows a loading dialog, asks
 * HttpHelper.getBillHistory for bills, sorts them by id in descending order, hands them to
 * BillsAdapter and toggles the empty view. BillsAdapter keeps its own copy of the list and fills
 * each row's icon, subject, amounts, time and paid status from the bill's pay type and status.
 */
package com.mivetor.kwb;

import android.app.Dialog;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.android.volley.toolbox.ImageLoader;
import com.mivetor.kwb.auth.BillHistoryList;
import com.mivetor.kwb.datamodel.BookShelfModel;
import com.mivetor.kwb.datamodel.ProfileModel;
import com.mivetor.kwb.dbadapter.BookShelfDbAdapter;
import com.mivetor.kwb.dbadapter.ProfileDbAdapter;
import com.mivetor.kwb.network.HttpHelper;
import com.mivetor.kwb.network.MyVolley;
import com.mivetor.kwb.util.CommonUtils;
import com.mivetor.kwb.util.DateUtil;
import com.mivetor.kwb.util.KLog;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class MyBillsActivity extends BaseActivity implements View.OnClickListener {

    private static final String TAG = MyBillsActivity.class.getSimpleName();

    private RecyclerView mRecyclerView;
    private BillsAdapter mAdapter;
    private RecyclerView.LayoutManager mLayoutManager;

    /**
     * Latest successful result; a failed fetch leaves the previous value in place.
     */
    BillHistoryList mBillList;
    SimpleDateFormat mDateFormat;

    private ImageLoader mImageLoader;
    // empty
    private View mEmptyView;
    private ImageView mEmptyImage;
    private TextView mEmptyText;
    // loading dialog
    private Dialog mLoadingDialog;

    private ProfileModel mProfileModel;
    /**
     * Free-book ids gathered from all bookshelves; refilled by initFreeBooks.
     */
    private ArrayList<String> mFreeBookIds = new ArrayList<String>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.bills_activity);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        toolbar.setTitleTextColor(getResources().getColor(R.color.title_border));
        setSupportActionBar(toolbar);
        ImageView backView = (ImageView) findViewById(R.id.toolbar_left);
        backView.setBackgroundResource(R.drawable.ic_navi_selector);
        backView.setOnClickListener(this);
        ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayHomeAsUpEnabled(false);
        actionBar.setHomeButtonEnabled(false);
        actionBar.setDisplayShowTitleEnabled(false);
        TextView toolbarTitle = (TextView) toolbar.findViewById(R.id.toolbar_title);
        toolbarTitle.setText(R.string.bill_history);

        mEmptyView = findViewById(R.id.empty);
        mEmptyImage = (ImageView) findViewById(R.id.empty_logo);
        mEmptyText = (TextView) findViewById(R.id.empty_text);
        // The empty view is shown from the start and hidden only once a non-empty result arrives.
        mEmptyView.setVisibility(View.VISIBLE);

        mRecyclerView = (RecyclerView) findViewById(R.id.bills_list);

        // use this setting to improve performance if you know that changes
        // in content do not change the layout size of the RecyclerView
        mRecyclerView.setHasFixedSize(true);

        // use a linear layout manager
        mLayoutManager = new LinearLayoutManager(this);
        mRecyclerView.setLayoutManager(mLayoutManager);

        // specify an adapter
        mAdapter = new BillsAdapter();
        mRecyclerView.setAdapter(mAdapter);
        mDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm");
        getIntent();
        mImageLoader = MyVolley.getInstance(this).getImageLoader();
        initFreeBooks();
        mProfileModel = ProfileDbAdapter.getInstance(this).getActiveProfile();
    }

    private void initFreeBooks() {
        // Clearing first keeps repeated calls from duplicating ids. Shelves with a null array are
        // skipped, and duplicates across shelves are kept; for example, shelves [a, b] and [b]
        // give [a, b, b].
        mFreeBookIds.clear();
        List<BookShelfModel> bookShelfModels = BookShelfDbAdapter
                .getInstance(this).getAllBookShelfs();
        for (BookShelfModel bookShelfModel : bookShelfModels) {
            if (bookShelfModel.getFreeBooksArray() != null) {
                mFreeBookIds.addAll(Arrays.asList(bookShelfModel
                        .getFreeBooksArray()));
            }
        }
        KLog.d(TAG, "free books " + Arrays.toString(mFreeBookIds.toArray()));
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Runs on every resume with from 0 and count 0, so returning to the screen refetches the
        // whole list.
        initData(0, 0);
    }

    private void initData(long from, int count) {
        // A new fetch starts only when no loading dialog is showing, so a resume during an earlier
        // fetch does not send a second request.
        if (mLoadingDialog == null || !mLoadingDialog.isShowing()) {
            createLoadDialog();
            HttpHelper.getBillHistory(this, from, count,
                    new HttpHelper.GetBillHistoryCallBack() {

                        @Override
                        public void onSuccess(BillHistoryList billList) {
                            mBillList = billList;
                            // These visibility changes run before the sort; the same decision is
                            // repeated after the adapter is updated, through showEmptyView or
                            // hideEmptyView.
                            if (mBillList == null || mBillList.bills.size() <= 0) {
                                mEmptyView.setVisibility(View.VISIBLE);
                                mRecyclerView.setVisibility(View.GONE);
                            } else {
                                mEmptyView.setVisibility(View.GONE);
                                mRecyclerView.setVisibility(View.VISIBLE);
                            }
                            // The received list is sorted in place before it is copied into the
                            // adapter, so rows appear in id order.
                            Collections.sort(billList.bills,
                                    new Comparator<BillHistoryList.BillInfo>() {

                                        @Override
                                        public int compare(BillHistoryList.BillInfo lhs,
                                                BillHistoryList.BillInfo rhs) {
                                            // rhs is compared with lhs, which sorts ids in
                                            // descending order after each is cast to int. For
                                            // example, ids 3, 7, 5 become 7, 5, 3.
                                            return ((Integer) ((int) rhs.id))
                                                    .compareTo((int) lhs.id);
                                        }

                                    });
                            // setBills copies the elements, so the adapter does not hold this list
                            // object.
                            mAdapter.setBills(billList.bills);
                            dissmissLoadDialog();
                            // showEmptyView also sets the empty image and text, which the earlier
                            // visibility-only branch does not.
                            if (mBillList.bills.size() <= 0) {
                                showEmptyView();
                            } else {
                                hideEmptyView();
                            }
                        }

                        @Override
                        public void onFailed(String error) {
                            // An empty list replaces any rows from an earlier fetch, so stale
                            // bills disappear when a refresh fails.
                            mAdapter.setBills(new ArrayList<BillHistoryList.BillInfo>());
                            dissmissLoadDialog();
                            showEmptyView();
                        }
                    });
        }
    }

    private void hideEmptyView() {
        mEmptyView.setVisibility(View.GONE);
    }

    /**
     * The image and text are set on every call rather than once in onCreate.
     */
    private void showEmptyView() {
        mEmptyView.setVisibility(View.VISIBLE);
        mEmptyImage.setImageResource(R.drawable.homework_empty);
        mEmptyText.setText(R.string.vip_history_empty);
    }

    private void asExamination() {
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
     * Each call creates a new dialog and overwrites the field, so dissmissLoadDialog acts only on
     * the most recent one.
     */
    private void createLoadDialog() {
        mLoadingDialog = CommonUtils.createLoadDialog(this);
        mLoadingDialog.show();
    }

    private void dissmissLoadDialog() {
        // The null check covers the case where no dialog has been created yet.
        if (mLoadingDialog != null) {
            mLoadingDialog.dismiss();
        }
    }

    /**
     * Holds the five row views, looked up once when a row is inflated so binding does not search
     * the view tree again.
     */
    private class ViewHolder extends RecyclerView.ViewHolder {
        public ImageView billsIcon;
        public TextView billsSub;
        public TextView billsInfo;
        public TextView billsTime;
        public TextView billsStatus;
        
        public ViewHolder(View itemView) {
            super(itemView);
            billsIcon = (ImageView) itemView.findViewById(R.id.bills_icon);
            billsSub = (TextView) itemView.findViewById(R.id.bills_subject);
            billsInfo = (TextView) itemView.findViewById(R.id.bills_information);
            billsTime = (TextView) itemView.findViewById(R.id.bills_time);
            billsStatus = (TextView) itemView.findViewById(R.id.bills_status);
        }
    }

    private class BillsAdapter extends RecyclerView.Adapter<ViewHolder> {

        private List<BillHistoryList.BillInfo> bills = new ArrayList<BillHistoryList.BillInfo>();

        public BillsAdapter() {
        }

        /**
         * Clearing and then copying means later changes to the caller's list do not reach the
         * adapter; notifyDataSetChanged then redraws every row.
         */
        public void setBills(List<BillHistoryList.BillInfo> bills) {
            this.bills.clear();
            this.bills.addAll(bills);
            notifyDataSetChanged();
        }

        @Override
        public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            // The row is inflated with attachToRoot false because the RecyclerView attaches rows
            // itself.
            View v = LayoutInflater.from(parent.getContext()).inflate(
                    R.layout.bills_list_item, parent, false);
            return new ViewHolder(v);
        }
        
        @Override
        public void onBindViewHolder(ViewHolder holder, int position) {
            // - get element from your dataset at this position
            // - replace the contents of the view with that element
            BillHistoryList.BillInfo billInfo = bills.get(position);
            // createTime is treated as seconds and multiplied by 1000L to get milliseconds; the
            // long literal keeps the product in long arithmetic. For example, 86,400 becomes
            // 86,400,000.
            holder.billsTime.setText(DateUtil.formatDateTimeSmart(billInfo.createTime*1000L));
            // This default subject uses quantity; the VIP case below replaces it.
            holder.billsSub.setText(getString(R.string.bill_info_subject, billInfo.quantity));
            // Types 1 and 2 fill the info from price and totalPay and differ only in icon. Type 3
            // replaces both subject and info with fixed strings. Every other value shows totalPay
            // alone with the generic icon.
            switch(billInfo.payType) {
            case 1://支付宝
                String zfbText = getString(R.string.zfb_text);
                holder.billsIcon.setImageResource(R.drawable.pay_icon_alipay);
                String zfbInfo = getString(R.string.bill_info_text, billInfo.price, billInfo.totalPay);
                holder.billsInfo.setText(zfbInfo);
                break;
            case 2://微信
                String weixinText = getString(R.string.weixin_text);
                holder.billsIcon.setImageResource(R.drawable.pay_icon_wechatpay);
                String weixinInfo = getString(R.string.bill_info_text, billInfo.price, billInfo.totalPay);
                holder.billsInfo.setText(weixinInfo);
                break;
            case 3://VIP
                String vipText = getString(R.string.vip_text_pay);
                holder.billsSub.setText(getString(R.string.bill_vip_subject));
                holder.billsIcon.setImageResource(R.drawable.pay_icon_vip);
                vipText = getString(R.string.bill_vip_text);
                holder.billsInfo.setText(vipText);
                break;
            default://未知方式
                holder.billsIcon.setImageResource(R.drawable.pay_icon_normal);
                String otherInfo = getString(R.string.bill_other_text, billInfo.totalPay);
                holder.billsInfo.setText(otherInfo);
                break;
            }
            String statusText = "";
            // Only 0 counts as not paid; any other value, including negatives, shows has_paid.
            if(billInfo.payStatus == 0) {
                statusText = getString(R.string.not_paid);
            } else {
                statusText = getString(R.string.has_paid);
            }
            holder.billsStatus.setText(statusText);
        }

        @Override
        public int getItemCount() {
            // Counts the adapter's own copy, which is empty until the first setBills call.
            return bills.size();
        }

    }


}
