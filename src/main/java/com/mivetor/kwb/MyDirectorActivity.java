/*
 * Lets the user see, bind or unbind their director. Each resume refreshes the user's profile into
 * the local profile database. checkTeacher then reads the stored profile. A positive director id
 * shows that director's card and an unbind button; otherwise the list of available directors is
 * fetched and shown with a bind button. Bind and unbind write the director fields back to the
 * profile database and call checkTeacher again, so the stored profile decides which view appears.
 * All requests share one loading dialog field, which also blocks a bind or unbind from starting
 * while one is in progress. SingleView and SingleAdapter build the checkable rows of the list.
 */
package com.mivetor.kwb;

import android.app.Dialog;
import android.content.ContentValues;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.Checkable;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.mivetor.kwb.datamodel.ProfileModel;
import com.mivetor.kwb.dbadapter.ProfileDbAdapter;
import com.mivetor.kwb.network.HttpHelper;
import com.mivetor.kwb.util.CommonUtils;
import com.mivetor.kwb.util.KLog;
import com.mivetor.kwb.view.RoundImageView;
import com.mivetor.lead21.api.impl.utils.LeadUtils;

import java.util.ArrayList;

public class MyDirectorActivity extends BaseActivity implements View.OnClickListener {
    private static final String TAG = MyDirectorActivity.class.getSimpleName();
    /**
     * Set only by checkTeacher. It decides whether the button unbinds or binds.
     */
    private boolean mDirectorAssociated = false;
    private Button mBindDirectorBtn;
    private View mDirectorInfoView;
    private RoundImageView mDirectorLogo;
    private TextView mDirectorId;
    private TextView mDirectorName;
    private ListView mDirectorListView;
    private SingleAdapter mListAdapter;
    /**
     * Filled by requestDirectors. Positions match the list rows, so the checked row position
     * indexes straight into this list.
     */
    private ArrayList<HttpHelper.RequestDirectorsCallback.Director> mAvailableDirectors = new ArrayList<HttpHelper.RequestDirectorsCallback.Director>();
    /**
     * One dialog is shared by every request. createLoadDialog dismisses the old one before it
     * creates a new one.
     */
    protected Dialog mLoadDialog;
    private static final int MSG_BIND_DIRECTOR_SUCCESS      = 1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.my_director_activity);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        toolbar.setTitleTextColor(getResources().getColor(R.color.title_border));
        setSupportActionBar(toolbar);

        mDirectorInfoView = findViewById(R.id.director_info_container);
        mDirectorLogo = (RoundImageView) findViewById(R.id.director_logo);
        mDirectorId = (TextView) findViewById(R.id.director_id);
        mDirectorName = (TextView) findViewById(R.id.director_name);
        mDirectorListView = (ListView) findViewById(R.id.director_list);
        mBindDirectorBtn = (Button) findViewById(R.id.btn_bind_director);
        mBindDirectorBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (mDirectorAssociated) {
                    // 解除绑定
                    doUnbindDirector();
                } else {
                    // 绑定班主任
                    int pos = mDirectorListView.getCheckedItemPosition();
                    // In single-choice mode, getCheckedItemPosition returns -1 when no row is
                    // checked.
                    if (pos < 0) {
                        Toast.makeText(getApplicationContext(), R.string.bind_select_director, Toast.LENGTH_SHORT)
                                .show();
                    } else {
                        // The chosen entry's mName is sent as the director to bind, and a null
                        // name is treated the same as no selection.
                        String uid = mAvailableDirectors.get(pos).mName;
                        if (uid == null) {
                            Toast.makeText(getApplicationContext(), R.string.bind_select_director, Toast.LENGTH_SHORT)
                                    .show();
                        } else {
                            doBindDirector(uid);
                        }
                    }
                }
            }
        });

        // In single-choice mode the ListView tracks one checked position and pushes it to rows
        // that implement Checkable, which SingleView does.
        mDirectorListView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
        mListAdapter= new SingleAdapter();
        mDirectorListView.setAdapter(mListAdapter);
        mDirectorListView
                .setOnItemClickListener(new ListView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> parent,
                                            View view, int position, long id) {
                        if(mLastClickedPosition!=-1){
                            CheckBox temCheck = (CheckBox) view.findViewById(R.id.select_to_join);
                            temCheck.setChecked(false);
                        }
                        CheckBox ck = (CheckBox) view.findViewById(R.id.select_to_join);
                        mLastClickedPosition=position;
                        ck.setChecked(true);
                    }
                });

        ImageView backView = (ImageView)findViewById(R.id.toolbar_left);
        backView.setBackgroundResource(R.drawable.ic_navi_selector);
        backView.setOnClickListener(this);
        getSupportActionBar().setDisplayHomeAsUpEnabled(false);
        getSupportActionBar().setHomeButtonEnabled(false);
        getSupportActionBar().setDisplayShowTitleEnabled(false);
        TextView titleView = (TextView)toolbar.findViewById(R.id.toolbar_title);
        titleView.setText(R.string.item_my_director);
    }

    /**
     * -1 means no row has been clicked yet. The item click listener updates it.
     */
    private int mLastClickedPosition = -1;

    @Override
    protected void onResume() {
        super.onResume();
        // Refreshing the profile on each resume lets a binding changed elsewhere show up when the
        // user returns.
        requestMyProfile();
    }

    @Override
    protected void onDestroy() {
        dissmissLoadDialog();
        super.onDestroy();
    }

    private void requestMyProfile() {
        createLoadDialog();
        HttpHelper.requestUserInfo(this, new HttpHelper.RequestUserInfoCallback() {
            @Override
            public void onSuccess(ContentValues contentValues) {
                // The server values are stored before checkTeacher reads the profile back from the
                // database.
                ProfileDbAdapter.getInstance(MyDirectorActivity.this).updateProfile(contentValues);
                dissmissLoadDialog();
                checkTeacher();
            }

            @Override
            public void onFailed(String errorStr, int ErrorCode) {
                dissmissLoadDialog();
                KLog.d("WelcomeActivity", "error str " + errorStr + "  errorCode " + ErrorCode);
                Toast.makeText(getApplicationContext(), R.string.update_director_failed, Toast.LENGTH_SHORT).show();
                // Even on failure the view is still built, using whatever profile is already
                // stored locally.
                checkTeacher();
            }
        });
    }

    private void checkTeacher() {
        ProfileModel profileModel = ProfileDbAdapter.getInstance(this).getActiveProfile();
        // Only a director id above zero counts as bound. Unbinding stores -1, which leads to the
        // list branch.
        if (profileModel.mDirectorId > 0) {
            // 已绑定班主任，显示班主任信息
            mDirectorAssociated = true;
            mDirectorListView.setVisibility(View.GONE);
            mDirectorInfoView.setVisibility(View.VISIBLE);
            // The first line shows the director name in upper case. The second shows the display
            // name, or the name when the display name is empty.
            mDirectorId.setText(profileModel.mDirectorName.toUpperCase());
            if (TextUtils.isEmpty(profileModel.mDirectorDisplayName)) {
                mDirectorName.setText(profileModel.mDirectorName);
            } else {
                mDirectorName.setText(profileModel.mDirectorDisplayName);
            }
            mBindDirectorBtn.setText(R.string.unbind);
            mBindDirectorBtn.setBackgroundResource(R.drawable.cycle_corner_red);
            CommonUtils.setUserImage(this, mDirectorLogo, profileModel.mDirectorName);
            // The file name is the director name plus ".png". It is used both to request the image
            // and to save it.
            final String picName=profileModel.mDirectorName + ".png";
            mDirectorLogo.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    createLoadDialog();
                    // Tapping the logo downloads the picture, saves it under picName, and then
                    // loads the drawable from the temporary cache directory under the same name.
                    HttpHelper.getImage(MyDirectorActivity.this, picName, new HttpHelper.GetImageCallback() {
                        @Override
                        public void onSucess(Bitmap bitmap) {
                            Toast.makeText(getApplicationContext(), R.string.get_image_success, Toast.LENGTH_SHORT).show();
                            CommonUtils.saveBitmap(bitmap, picName);
                            mDirectorLogo.setImageDrawable(Drawable.createFromPath(LeadUtils.getTmpCachePath() + "/" + picName));
                            dissmissLoadDialog();
                        }

                        @Override
                        public void onFailed(String Error) {
                            Toast.makeText(getApplicationContext(), R.string.get_image_failed, Toast.LENGTH_SHORT).show();
                            dissmissLoadDialog();
                        }
                    });
                }
            });
        } else {
            mDirectorAssociated = false;
            // 尚未绑定班主任，显示班主任列表供用户选择绑定
            mDirectorListView.setVisibility(View.VISIBLE);
            mDirectorInfoView.setVisibility(View.GONE);
            // The card texts are cleared so that a later bound state starts from empty fields.
            mDirectorId.setText("");
            mDirectorName.setText("");
            mBindDirectorBtn.setText(R.string.action_bind_director);
            mBindDirectorBtn.setBackgroundResource(R.drawable.cycle_corner_green);
            // The list of directors is fetched only in the unbound state.
            requestDirectors();
        }
    }

    private void doBindDirector(String director) {
        // No request starts while the loading dialog is showing, so repeated taps do not send
        // duplicate binds.
        if (mLoadDialog == null || !mLoadDialog.isShowing()) {
            createLoadDialog();
            HttpHelper.bindDirector(this, director, new HttpHelper.BindDirectorCallback() {
                @Override
                public void onSuccess(int id, String name, String displayName) {
                    ContentValues contentValues = new ContentValues();
                    // These keys are the profile columns that checkTeacher reads, so the new
                    // positive id switches the screen to the director card.
                    contentValues.put("director_id", id);
                    contentValues.put("director_name", name);
                    contentValues.put("director_displayname", displayName);
                    ProfileDbAdapter.getInstance(MyDirectorActivity.this).updateProfile(contentValues);
                    checkTeacher();
                    Toast.makeText(getApplicationContext(), R.string.bind_teacher_success, Toast.LENGTH_SHORT).show();
                    dissmissLoadDialog();
                }

                @Override
                public void onFailed() {
                    dissmissLoadDialog();
                    Toast.makeText(getApplicationContext(), R.string.bind_director_failed, Toast.LENGTH_SHORT).show();
                }
            });
        }
    }

    private void doUnbindDirector() {
        if (mLoadDialog == null || !mLoadDialog.isShowing()) {
            createLoadDialog();
            HttpHelper.unbindDirector(this, new HttpHelper.BindDirectorCallback() {
                @Override
                public void onSuccess(int id, String name, String displayName) {
                    dissmissLoadDialog();
                    Toast.makeText(getApplicationContext(), R.string.unbind_teacher_success, Toast.LENGTH_SHORT).show();
                    ContentValues contentValues = new ContentValues();
                    // The id is stored as -1 whatever id the server returns, so checkTeacher's
                    // test for a value above zero fails and the list is requested again.
                    contentValues.put("director_id", -1);
                    contentValues.put("director_name", name);
                    contentValues.put("director_displayname", displayName);
                    ProfileDbAdapter.getInstance(MyDirectorActivity.this).updateProfile(contentValues);
                    checkTeacher();
                }

                @Override
                public void onFailed() {
                    dissmissLoadDialog();
                    Toast.makeText(getApplicationContext(), R.string.unbind_teacher_failed, Toast.LENGTH_SHORT).show();
                }
            });
        }
    }

    private void requestDirectors() {
        // The old entries and the checked position are cleared before the request, so an earlier
        // check does not carry over onto the new entries.
        mAvailableDirectors.clear();
        mListAdapter.notifyDataSetChanged();
        int pos = mDirectorListView.getCheckedItemPosition();
        if (pos >= 0) {
            mDirectorListView.setItemChecked(pos, false);
        }

        HttpHelper.requestDirectors(this, new HttpHelper.RequestDirectorsCallback() {
            @Override
            public void onSuccess(ArrayList<Director> directors) {
                for (Director director : directors) {
                    mAvailableDirectors.add(director);
                    // The adapter is notified after each added entry, so the list grows one row at
                    // a time.
                    mListAdapter.notifyDataSetChanged();
                }
            }

            @Override
            public void onFailed() {
                // On failure the list stays empty, and binding then shows the select-a-director
                // message.
                Toast.makeText(getApplicationContext(), R.string.get_directors_failed, Toast.LENGTH_SHORT).show();
            }
        });
    }

    private void createLoadDialog() {
        // Dismissing first means that overlapping requests, such as a logo tap during another
        // load, do not leave an open dialog that nothing references.
        dissmissLoadDialog();
        mLoadDialog = CommonUtils.createLoadDialog(this);
        mLoadDialog.show();
    }

    private void dissmissLoadDialog() {
        // The null check covers onDestroy before any dialog has been created.
        if (mLoadDialog != null) {
            mLoadDialog.dismiss();
        }
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.toolbar_left:
                onBackPressed();
                break;
        }
    }

    /**
     * A list row whose checked state is its checkbox, so the ListView's single-choice state
     * appears on the checkbox.
     */
    class SingleView extends LinearLayout implements Checkable {
        public CheckBox mCheckBox;
        private TextView mTitle;
        private TextView mSubTitle;
        private RoundImageView mIcon;

        public SingleView(Context context, AttributeSet attrs, int defStyle) {
            super(context, attrs, defStyle);
            initView(context);
        }

        public SingleView(Context context, AttributeSet attrs) {
            super(context, attrs);
            initView(context);
        }

        public SingleView(Context context) {
            super(context);
            initView(context);
        }

        private void initView(Context context) {
            // Inflating with attachToRoot set to true adds the layout as children of this
            // LinearLayout, and the returned view is this row.
            View v = LayoutInflater.from(context).inflate(R.layout.director_list_item, this, true);
            mIcon = (RoundImageView) v.findViewById(R.id.director_icon);
            mTitle = (TextView) v.findViewById(R.id.director_id);
            mSubTitle = (TextView) v.findViewById(R.id.director_name);
            mCheckBox = (CheckBox) v.findViewById(R.id.select_to_join);
        }

        @Override
        public void setChecked(boolean checked) {
            mCheckBox.setChecked(checked);
        }

        @Override
        public boolean isChecked() {
            return mCheckBox.isChecked();
        }

        @Override
        public void toggle() {
            mCheckBox.toggle();
        }

        public void setTitle(String title) {
            mTitle.setText(title);
        }

        public void setSubTitle(String subTitle) {
            mSubTitle.setText(subTitle);
        }
    }

    private class SingleAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            return mAvailableDirectors.size();
        }

        @Override
        public Object getItem(int position) {
            return mAvailableDirectors.get(position);
        }

        @Override
        public long getItemId(int position) {
            // The row position doubles as the item id.
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Each call builds a new row and ignores convertView. The checkbox state then comes
            // from the ListView calling setChecked on the Checkable row.
            SingleView sView = new SingleView(MyDirectorActivity.this);
            // The same name and display-name fallback as the bound-director card, with the name
            // shown in upper case.
            sView.setTitle(mAvailableDirectors.get(position).mName.toUpperCase());
            if (TextUtils.isEmpty(mAvailableDirectors.get(position).mDisplayName)) {
                sView.setSubTitle(mAvailableDirectors.get(position).mName);
            } else {
                sView.setSubTitle(mAvailableDirectors.get(position).mDisplayName);
            }
            CommonUtils.setUserImage(MyDirectorActivity.this, sView.mIcon, mAvailableDirectors.get(position).mName);
            return sView;
        }
    }
}
