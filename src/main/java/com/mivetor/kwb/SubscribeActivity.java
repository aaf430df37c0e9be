/*
 * Lets the user pick one book set from a three-column grid and subscribe to it after a
 * confirmation dialog. Book sets are read from the local BookShelfDbAdapter cache when it has
 * rows, or else fetched through HttpHelper, and every fetched list is written back to that cache.
 * onResume reloads the sets and asks the server which set the user holds, refetching when that
 * differs from the set last drawn as subscribed. Tapping a cell and binding a row both work on
 * mSelectedPos: a tap stores the position and redraws every row, and binding clears the selection
 * when it falls on the subscribed row.
 */
package com.mivetor.kwb;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ContentValues;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.mivetor.kwb.datamodel.BookShelfModel;
import com.mivetor.kwb.datamodel.ProfileModel;
import com.mivetor.kwb.dbadapter.BookShelfDbAdapter;
import com.mivetor.kwb.dbadapter.ProfileDbAdapter;
import com.mivetor.kwb.network.HttpHelper;
import com.mivetor.kwb.util.CommonUtils;
import com.mivetor.kwb.util.KLog;

import java.util.ArrayList;
import java.util.List;

public class SubscribeActivity extends BaseActivity implements View.OnClickListener {
    private static final String TAG = SubscribeActivity.class.getSimpleName();

    private static final int[] GRADE_NUM_RES = new int[]{
            R.drawable.grade_1,
            R.drawable.grade_2,
            R.drawable.grade_3,
            R.drawable.grade_4,
            R.drawable.grade_5,
            R.drawable.grade_6,
            R.drawable.grade_7,
            R.drawable.grade_8,
            R.drawable.grade_9};

    /**
     * Backs the grid; it is always refilled in place with clear and addAll, so the adapter keeps
     * reading the same list object.
     */
    private List<BookShelfModel> mBookSets = new ArrayList<BookShelfModel>();
    private RecyclerView mRecyclerView;
    private RecyclerView.Adapter mAdapter;
    private RecyclerView.LayoutManager mLayoutManager;
    private Button mSubscribedBtn;
    private Dialog mLoadingDialog;
    private AlertDialog mRulesDialog;

    private BookShelfDbAdapter mBookShelfDbAdapter;
    /**
     * -1 means no cell is selected; the done button treats any negative value as no selection.
     */
    private int mSelectedPos = -1;
    private BookShelfModel mSelectedBookSet;

    /**
     * Recorded while binding the subscribed row and compared by peekMyBookSet with the server's
     * answer; stays 0 until such a row has been bound.
     */
    private int mSubscibedBookSetId = 0;
    private boolean mIsLandingPage = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_subscribe);

        if (mIsLandingPage) {
            // kill the process
            System.exit(-1);
        }

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        toolbar.setTitleTextColor(getResources().getColor(R.color.title_border));
        setSupportActionBar(toolbar);

        ImageView backView = (ImageView) findViewById(R.id.toolbar_left);
        backView.setBackgroundResource(R.drawable.ic_navi_selector);
        backView.setOnClickListener(this);

        getSupportActionBar().setDisplayHomeAsUpEnabled(false);
        getSupportActionBar().setHomeButtonEnabled(false);
        getSupportActionBar().setDisplayShowTitleEnabled(false);

        TextView titleView = (TextView) toolbar.findViewById(R.id.toolbar_title);
        titleView.setText(R.string.item_subscribe);

        // Must be set here because onResume calls requestBookSets, which reads the cache through
        // this adapter.
        mBookShelfDbAdapter = BookShelfDbAdapter.getInstance(this);

        mSubscribedBtn = (Button) findViewById(R.id.subscribe_done);
        mSubscribedBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mSelectedPos < 0) {
                    Toast.makeText(getApplicationContext(), getString(R.string.error_no_class_select), Toast.LENGTH_SHORT).show();
                } else {
                    ProfileModel model = ProfileDbAdapter.getInstance(SubscribeActivity.this)
                            .getActiveProfile();
                    // A class id above zero marks the profile as bound to a class, and in that
                    // case the user may not choose a set here.
                    if (model.mClassId > 0) {
                        Toast.makeText(getApplicationContext(), getString(R.string.error_bind_by_teacher), Toast.LENGTH_SHORT).show();
                    } else {
                        // mSelectedPos indexes mBookSets directly; binding resets it to -1 when it
                        // lands on the subscribed row, and doSubscribe checks again, so an already
                        // subscribed set only gets a toast.
                        promptSubscribe(mBookSets.get(mSelectedPos));
                    }
                }
            }
        });

        findViewById(R.id.help_info).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showRulesDialog();
            }
        });

        mRecyclerView = (RecyclerView) findViewById(R.id.set_grid);
        // use this setting to improve performance if you know that changes
        // in content do not change the layout size of the RecyclerView
        mRecyclerView.setHasFixedSize(true);

        // use a grid layout manager
        mLayoutManager = new GridLayoutManager(this, 3);
        mRecyclerView.setLayoutManager(mLayoutManager);

        // specify an adapter
        mAdapter = new SetAdapter();
        mRecyclerView.setAdapter(mAdapter);
        registerForContextMenu(mRecyclerView);

        // Refreshes the stored profile in the background so the class-id check on the done button
        // sees current data.
        updateInfo();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // With this flag false the cached sets are shown first and the network is asked only when
        // the cache is empty.
        requestBookSets(mIsLandingPage);
        // Runs after the cache load and may trigger a second, forced fetch if the server reports a
        // different subscribed set.
        peekMyBookSet();
    }

    private void updateInfo() {
        // The request is started from a background thread; a success overwrites the active profile
        // in the database and a failure is ignored.
        AsyncTask.execute(new Runnable() {
            @Override
            public void run() {
                HttpHelper.requestUserInfo(SubscribeActivity.this, new HttpHelper.RequestUserInfoCallback() {
                    @Override
                    public void onSuccess(ContentValues user) {
                        ProfileDbAdapter.getInstance(SubscribeActivity.this).updateProfile(user);
                    }

                    @Override
                    public void onFailed(String errorStr, int errorCode) {
                    }
                });
            }
        });
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.toolbar_left:
                onBackPressed();
                break;
        }
    }

    private class SetAdapter extends RecyclerView.Adapter<ViewHolder> {
        @Override
        public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            // create a new view
            View v = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.set_grid_item, parent, false);
            return new ViewHolder(v);
        }

        @Override
        public void onBindViewHolder(ViewHolder holder, int position) {
            BookShelfModel bookSet = mBookSets.get(position);
            // The cell shows its position plus one, so position 0 shows "1" and position 4 shows
            // "5".
            int gradeIndex = position;
            if (gradeIndex < 0) {
                gradeIndex = 0;
            }
            // Reset first because holders are reused; without it a recycled cell would keep the
            // highlight of the row it showed before.
            holder.gradeBg.setImageResource(R.drawable.unsubscrib_bg);
            holder.gradeNum.setText(String.valueOf(gradeIndex + 1));

            KLog.d(TAG, "select pos = " + mSelectedPos);

            // A subscribed row always gets the current-subscription background, cannot stay
            // selected, and updates the id used by peekMyBookSet.
            if (bookSet.isSubscribed()) {
                if (mSelectedPos == position) {
                    mSelectedPos = -1;
                }
                holder.gradeBg.setImageResource(R.drawable.subscribing_current);
                mSubscibedBookSetId = bookSet.mBooksetId;
            } else {
                // An unsubscribed cell is highlighted only when it is the selected one; every
                // other cell keeps the plain background set above.
                if (mSelectedPos >= 0) {
                    if (mSelectedPos == position) {
                        holder.gradeBg.setImageResource(R.drawable.subscribed_target);
                    }
                }
            }
        }


        @Override
        public int getItemCount() {
            return mBookSets.size();
        }
    }

    private class ViewHolder extends RecyclerView.ViewHolder {
        public View container;
        public ImageView gradeBg;
        public TextView gradeNum;
        public ImageView flag;
        public TextView subscribedText;

        public ViewHolder(View view) {
            super(view);
            container = view.findViewById(R.id.main_container);
            gradeBg = (ImageView) view.findViewById(R.id.grade_bg);
            gradeNum = (TextView) view.findViewById(R.id.grade_num);
            flag = (ImageView) view.findViewById(R.id.grade_indicator_flag);
            subscribedText = (TextView) view.findViewById(R.id.subscribed_indicator);

            container.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // getAdapterPosition returns -1 when the holder is not bound, which the done
                    // button treats as no selection; redrawing every row clears the old highlight
                    // and applies the new one.
                    mSelectedPos = getAdapterPosition();
                    mRecyclerView.getAdapter().notifyDataSetChanged();
                }
            });
        }
    }

    /**
     * Held in a field so both button listeners can dismiss the dialog they belong to; each prompt
     * replaces it.
     */
    AlertDialog mDialog;

    /**
     * A null set shows nothing; OK starts the subscription before closing the dialog, Cancel only
     * closes it.
     */
    private void promptSubscribe(final BookShelfModel bookSet) {
        if (null != bookSet) {
            mDialog = CommonUtils.createDialog(this, R.string.subscribe_prompt_msg, R.string.subscribe_prompt_title,
                    R.string.OK, new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            doSubscribe(bookSet);
                            mDialog.dismiss();
                        }
                    }, R.string.cancel, new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            mDialog.dismiss();
                        }
                    });
            mDialog.show();
        }
    }

    private void openBookSet(BookShelfModel bookSet) {
        if (null != bookSet) {
            Intent intent = new Intent(this, BookListActivity.class);
            intent.putExtra("book_set", bookSet);
            startActivity(intent);
        }
    }

    /**
     * A loading dialog that is still showing means a request is in flight, so a second tap sends
     * nothing; a 403 reply gets its own "not allowed" message and any other failure a general one.
     */
    private void doSubscribe(final BookShelfModel bookSet) {
        if (!bookSet.isSubscribed()) {
            if (null != mLoadingDialog && mLoadingDialog.isShowing()) {
                KLog.d(TAG, "loading dialog is showing");
            } else {
                mLoadingDialog = CommonUtils.createLoadDialog(this);
                mLoadingDialog.show();
                HttpHelper.subscribe(this, bookSet, 4, new HttpHelper.SubcribeCallback() {
                    @Override
                    public void onSuccess() {
                        Toast.makeText(getApplicationContext(), R.string.subscribe_success, Toast.LENGTH_SHORT).show();
                        // The loading dialog is left open here; the forced fetch dismisses it in
                        // either of its callbacks once the refreshed list arrives.
                        requestBookSets(true);
                    }

                    @Override
                    public void onFailed(int statusCode) {
                        if (null != mLoadingDialog && mLoadingDialog.isShowing()) {
                            mLoadingDialog.dismiss();
                        }
                        if (statusCode == 403) {
                            Toast.makeText(getApplicationContext(), R.string.book_set_subscribe_not_allowed, Toast.LENGTH_SHORT).show();
                        } else {
                            Toast.makeText(getApplicationContext(), R.string.book_set_subscribe_failed, Toast.LENGTH_SHORT).show();
                        }
                    }
                });
            }
        } else {
            Toast.makeText(getApplicationContext(), R.string.book_set_has_subscribed, Toast.LENGTH_SHORT).show();
        }
    }


    /**
     * Without forcing, a cache holding 5 sets fills the grid and returns, while an empty cache
     * falls through to the network; forcing skips the cache entirely.
     */
    private void requestBookSets(boolean forceFromNetwork) {
        if (!forceFromNetwork) {
            mBookSets.clear();
            mBookSets.addAll(mBookShelfDbAdapter.getAllBookShelfs());
            mAdapter.notifyDataSetChanged();

            if (mBookSets.size() > 0) {
                return;
            }
        }
        HttpHelper.requestBookSet(this, new HttpHelper.RequestBookSetCallback() {
            @Override
            public void onSuccess(List<BookShelfModel> bookSets) {
                if (null != mLoadingDialog && mLoadingDialog.isShowing()) {
                    mLoadingDialog.dismiss();
                }
                mBookSets.clear();
                mBookSets.addAll(bookSets);
                // Writes the fetched list back so the next unforced load finds it in the cache.
                mBookShelfDbAdapter.insertOrUpdateBookShelfs(mBookSets);
                mAdapter.notifyDataSetChanged();
            }

            @Override
            public void onFailed(String error) {
                if (null != mLoadingDialog && mLoadingDialog.isShowing()) {
                    mLoadingDialog.dismiss();
                }
            }
        });
    }

    private void peekMyBookSet() {
        HttpHelper.requestMyBookSet(this, new HttpHelper.RequestMyBookSetCallback() {
            @Override
            public void onSuccess(int id, String name) {

                // For example, if the server reports set 7 while the grid last drew set 3 as
                // subscribed, the sets are refetched; an id of 0 or below never triggers a
                // refetch.
                if (id > 0 && id != mSubscibedBookSetId) {
                    //update page then
                    requestBookSets(true);
                }
            }

            @Override
            public void onFailed(String error) {
            }
        });
    }

    /**
     * The four rule texts are rendered from HTML strings; the done button closes the dialog
     * through mRulesDialog, which builder.show assigns before the user can tap it, and outside
     * taps do not close it.
     */
    private void showRulesDialog() {
        View view = getLayoutInflater().inflate(R.layout.subscribe_dialog_layout, null);
        //html texts
        ((TextView) view.findViewById(R.id.rule_textview_1)).setText(Html.fromHtml(getString(R.string.rule_text_1)));
        ((TextView) view.findViewById(R.id.rule_textview_2)).setText(Html.fromHtml(getString(R.string.rule_text_2)));
        ((TextView) view.findViewById(R.id.rule_textview_3)).setText(Html.fromHtml(getString(R.string.rule_text_3)));
        ((TextView) view.findViewById(R.id.rule_textview_4)).setText(Html.fromHtml(getString(R.string.rule_text_4)));

        view.findViewById(R.id.rule_done).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (null != mRulesDialog && mRulesDialog.isShowing()) {
                    mRulesDialog.dismiss();
                }
            }
        });

        AlertDialog.Builder builder = new AlertDialog.Builder(this).setView(view);
        mRulesDialog = builder.show();
        mRulesDialog.setCanceledOnTouchOutside(false);
    }
}
