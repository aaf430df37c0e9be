/*
 * Runs the main bookshelf screen: a side drawer whose items depend on the active profile's user
 * type (1, 10 or 20), a three-column grid of the selected book set, and a class picker that
 * switches sets. Loading starts with MSG_RELOAD_DATA on mHandler, which calls reloadServerData for
 * exams and notifications and requestBookSets, then setupCurrentBookSet, requestBookInfo and
 * finally loadReadInfo, which rebinds the grid. BooksAdapter reads the shared state mBooks,
 * mReads, mFreeBooks, mUser and mProgressViews, and Lead21 download callbacks update the mapped
 * ProgressView rows. mSelectedClass is a 1-based index into mBookSets, kept in shared preferences
 * under "selected_class".
 */
package com.mivetor.kwb;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.NetworkImageView;
import com.mivetor.kwb.datamodel.BookModel;
import com.mivetor.kwb.datamodel.BookReadModel;
import com.mivetor.kwb.datamodel.BookShelfModel;
import com.mivetor.kwb.datamodel.ExamModel;
import com.mivetor.kwb.datamodel.NotificationModel;
import com.mivetor.kwb.datamodel.ProfileModel;
import com.mivetor.kwb.dbadapter.BookDbAdapter;
import com.mivetor.kwb.dbadapter.BookReadDbAdapter;
import com.mivetor.kwb.dbadapter.BookShelfDbAdapter;
import com.mivetor.kwb.dbadapter.ExamDbAdapter;
import com.mivetor.kwb.dbadapter.NotificationDbAdapter;
import com.mivetor.kwb.dbadapter.ProfileDbAdapter;
import com.mivetor.kwb.network.HttpHelper;
import com.mivetor.kwb.network.MyVolley;
import com.mivetor.kwb.service.UpgradeService;
import com.mivetor.kwb.util.CommonUtils;
import com.mivetor.kwb.util.DoubleChecker;
import com.mivetor.kwb.util.KLog;
import com.mivetor.kwb.view.DrawerItem;
import com.mivetor.kwb.view.MainMenuPopWindow;
import com.mivetor.kwb.view.MySwipeRefreshLayout;
import com.mivetor.kwb.view.ProgressView;
import com.mivetor.lead21.api.Lead21;
import com.mivetor.lead21.api.impl.utils.LeadUtils;
import com.mivetor.lead21.api.unity.Book;
import com.mikepenz.materialdrawer.Drawer;
import com.mikepenz.materialdrawer.DrawerBuilder;
import com.mikepenz.materialdrawer.accountswitcher.AccountHeader;
import com.mikepenz.materialdrawer.accountswitcher.AccountHeaderBuilder;
import com.mikepenz.materialdrawer.model.ProfileDrawerItem;
import com.mikepenz.materialdrawer.model.interfaces.IDrawerItem;
import com.mikepenz.materialdrawer.model.interfaces.IProfile;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class MainActivity extends BaseActivity implements OnClickListener {

    private static final String TAG = MainActivity.class.getSimpleName();
    /**
     * Book id of the placeholder entries appended to mBooks to fill grid rows; onBindViewHolder
     * hides every item view for such entries and makes the row non-clickable.
     */
    private static final long EMPTY_BOOK_ID = -1;
    /**
     * Column count of the GridLayoutManager, and the unit used when padding mBooks with
     * placeholders in requestBookInfo.
     */
    private static final int BOOKS_PER_LINE = 3;
    /**
     * Constant true, so onCreate always runs initBookListView and mAdapter is set before the first
     * reload message is handled.
     */
    private static final boolean SHOW_BOOKLIST = true;
    /**
     * What codes for mHandler. For MSG_RELOAD_DATA, arg1 == 1 forces the server requests. For the
     * two VIP messages, arg1 carries a CLICK_* value that picks the dialog text.
     */
    private static final int MSG_RELOAD_DATA = 1;
    private static final int MSG_SYNC_READPROGRESS_WITH_SERVER = 2;
    private static final int MSG_USER_NORMAL = 3;
    private static final int MSG_USER_VIP_EXPIRED = 4;
    /**
     * Drawer item identifiers. They are set on the DrawerItem fields below and switched on in
     * mOnDrawerItemClickListener.
     */
    private static final int IDENTIFIER_MY_TEACHER = 1;
    private static final int IDENTIFIER_MY_TEST = 2;
    private static final int IDENTIFIER_MY_CLASS = 3;
    private static final int IDENTIFIER_PAY = 4;
    private static final int IDENTIFIER_SYSTEM_MESSAGE = 5;
    private static final int IDENTIFIER_SETTINGS = 6;
    private static final int IDENTIFIER_CUSTOMER_SERVICE = 7;
    private static final int IDENTIFIER_DIRECTOR = 8;
    private static final int IDENTIFIER_MY_DIRECTOR = 9;
    private static final int IDENTIFIER_SUBSCRIBE = 10;
    private static final int IDENTIFIER_MY_HOMEWORK = 11;
    private static final int IDENTIFIER_MY_WEEK_HOMEWORK = 12;
    /**
     * Request codes passed to startActivityForResult and matched in onActivityResult.
     */
    private static final int ACTIVITY_REQUEST_REG_LOGIN = 0;
    private static final int ACTIVITY_REQUEST_CODE_PROFILE = 1;
    private static final int ACTIVITY_REQUEST_SETTING = 2;
    private static final int ACTIVITY_REQUEST_SUBSCRIBE = 3;
    private static final int ACTIVITY_REQUEST_MYEXAMLIST = 4;
    /**
     * Values put in arg1 of MSG_USER_NORMAL and MSG_USER_VIP_EXPIRED: 1 when the user tried to
     * download or read a book, 2 when the user tried to open its exam.
     */
    private static final int CLICK_DOWNLOAD_BOOK = 1;
    private static final int CLICK_OPEN_EXAM = 2;

    private Drawer mDrawer = null;
    private AccountHeader mAccountHeader = null;
    private ImageLoader mImageLoader;
    private DoubleChecker mDoubleChecker;
    /**
     * Book sets from the server or the database. Entry mSelectedClass - 1 is the current set, so
     * class 1 is index 0.
     */
    private List<BookShelfModel> mBookSets = new ArrayList<BookShelfModel>();
    private BookShelfModel mBookSet;
    /**
     * Data of the grid adapter: the books returned for mBookIds, followed by EMPTY_BOOK_ID
     * placeholders so every row is full.
     */
    private ArrayList<Book> mBooks = new ArrayList<Book>();
    /**
     * Default id list, used until setupCurrentBookSet replaces it with the current set's
     * getAllBooksArray.
     */
    private String[] mBookIds = {"1", "2", "3", "4", "5"};
    private Dialog mLoadingDialog;
    /**
     * Selected class, 1-based. initMenuClassText loads -1 when nothing is stored, and any value of
     * 0 or less makes getDefaultBookSet pick the first subscribed set.
     */
    private int mSelectedClass = 1;
    private RecyclerView.LayoutManager mLayoutManager;
    private RecyclerView.Adapter mAdapter;
    /**
     * Ids of the current set's free books, held as strings, so lookups use String.valueOf(bookId).
     * Books not in this set show the VIP indicator and pass the VIP checks on click.
     */
    private Set<String> mFreeBooks = new HashSet<String>();

    /**
     * Toggles the drawer from the custom menu view. It does nothing if initDrawerWithAccount
     * finished early without building mDrawer.
     */
    private void showMenu() {
        if (mDrawer != null) {
            if (mDrawer.isDrawerOpen()) {
                mDrawer.closeDrawer();
            } else {
                mDrawer.openDrawer();
            }
        }
    }

    /**
     * Debounces read-progress broadcasts. Any pending reload is dropped and a new one is posted
     * 100 ms later, so a burst of updates gives one non-forced reload.
     */
    private BroadcastReceiver mReadReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivetor.kwb.ACTION_BOOK_READ_UPDATE".equals(action)) {
                if (mHandler.hasMessages(MSG_RELOAD_DATA)) {
                    mHandler.removeMessages(MSG_RELOAD_DATA);
                }
                mHandler.sendEmptyMessageDelayed(MSG_RELOAD_DATA, 100);
            }
        }
    };
    /**
     * Set in onPause. A reload more than 30 minutes after it forces the book-set request. Because
     * it starts at construction time, the first reload compares against when the activity was
     * created.
     */
    private long mPauseTimeStamp = System.currentTimeMillis();
    /**
     * Created on the thread that builds the activity, so every message, and the runnables posted
     * from getImage, run on the UI thread.
     */
    private Handler mHandler = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case MSG_RELOAD_DATA:
                    // The profile is re-read on each reload, so a changed user type or VIP state
                    // applies to the branch below and to later clicks.
                    mUser = ProfileDbAdapter.getInstance(MainActivity.this).getActiveProfile();
                    if (mUser != null) {
                        // 手动强制刷新
                        boolean force = msg.arg1 == 1;
                        // For a non-forced reload, users whose type is not 1 and who already have
                        // book sets only rebind read progress from the database, with no network
                        // calls. Type-1 users always go on to the requests.
                        if (!force && mUser.mUserType != 1 && mBookSets.size() != 0) {
                            loadReadInfo();
                            break;
                        }
                        reloadServerData();
                        // 30 * 60 * 1000 = 1,800,000 ms. After a longer pause the set list is
                        // fetched again, even when it is already cached and the message was not
                        // forced.
                        if (System.currentTimeMillis() - mPauseTimeStamp > 30 * 60 * 1000) {
                            force = true;
                        }
                        requestBookSets(force);
                    }
                    break;
                case MSG_SYNC_READPROGRESS_WITH_SERVER:
                    // Fetches read progress for the selected class, stores it in the database,
                    // then rebinds the grid through loadReadInfo. A failure is only logged and the
                    // grid keeps its current data.
                    HttpHelper.getBooksetReadProgress(MainActivity.this, mSelectedClass, new HttpHelper.GetBooksetReadProgressCallBack() {
                        @Override
                        public void onSuccess(List<BookReadModel> bookReadStatuses) {
                            KLog.d(TAG, "getBooksetReadProgress success " + bookReadStatuses.size());
                            mBookReadDbAdapter.insertOrUpdateBookReadList(bookReadStatuses);
                            loadReadInfo();
                        }

                        @Override
                        public void onFailed(String msg) {
                            KLog.d(TAG, "getBooksetReadProgress failed " + msg);
                        }
                    });
                    break;
                // arg1 picks the dialog text: CLICK_DOWNLOAD_BOOK (1) gives the download text,
                // CLICK_OPEN_EXAM (2) the exam text. Any other value shows nothing.
                case MSG_USER_NORMAL:
                    if (msg.arg1 == 1) {
                        showVipDialog(R.string.no_vip_download);
                    } else if (msg.arg1 == 2) {
                        showVipDialog(R.string.no_vip_exam);
                    }
                    break;
                case MSG_USER_VIP_EXPIRED:
                    if (msg.arg1 == 1) {
                        showVipDialog(R.string.vip_expire_download);
                    } else if (msg.arg1 == 2) {
                        showVipDialog(R.string.vip_expire_exam);
                    }
                    break;
                default:
                    break;
            }
        }
    };
    /**
     * Maps a book id to its read record. loadReadInfo rebuilds it from the database, and binding
     * uses it for the progress bar, the status text and the page to resume from.
     */
    private HashMap<Long, BookReadModel> mReads = new HashMap<Long, BookReadModel>();
    private TextView mClassTextView;
    private View mClassLayout;
    private MySwipeRefreshLayout mSwipeRefreshLayout;
    /**
     * Each drawer item is built once per activity. The same instance can appear in several arrays
     * below (mSystemMessageItem is in all three), so setHintVisibility on it changes whichever
     * drawer is shown.
     */
    private DrawerItem mTeacherItem = (DrawerItem) new DrawerItem().withName(R.string.item_my_teacher).withCheckable(false)
            .withIdentifier(IDENTIFIER_MY_TEACHER).withTextColorRes(R.color.black).withIcon(R.drawable.ic_my_teacher);
    private DrawerItem mTestItem = (DrawerItem) new DrawerItem().withName(R.string.item_my_test).withCheckable(false)
            .withIdentifier(IDENTIFIER_MY_TEST).withTextColorRes(R.color.black).withIcon(R.drawable.ic_test_homework);
    private DrawerItem mPaymentItem = (DrawerItem) new DrawerItem().withName(R.string.item_pay).withCheckable(false)
            .withIdentifier(IDENTIFIER_PAY).withTextColorRes(R.color.black).withIcon(R.drawable.ic_payment);
    private DrawerItem mSystemMessageItem = (DrawerItem) new DrawerItem().withName(R.string.item_system_message).withCheckable(false)
            .withIdentifier(IDENTIFIER_SYSTEM_MESSAGE).withTextColorRes(R.color.black).withIcon(R.drawable.ic_system_msg);
    private DrawerItem mSettingsItem = (DrawerItem) new DrawerItem().withName(R.string.item_settings).withCheckable(false)
            .withIdentifier(IDENTIFIER_SETTINGS).withTextColorRes(R.color.black).withIcon(R.drawable.ic_settings);
    private DrawerItem mCustomerServiceItem = (DrawerItem) new DrawerItem().withName(R.string.item_customer_service).withCheckable(false)
            .withIdentifier(IDENTIFIER_CUSTOMER_SERVICE).withTextColorRes(R.color.black).withIcon(R.drawable.ic_customer_service);
    private DrawerItem mClassItem = (DrawerItem) new DrawerItem().withName(R.string.item_my_class).withCheckable(false)
            .withIdentifier(IDENTIFIER_MY_CLASS).withTextColorRes(R.color.black).withIcon(R.drawable.ic_my_student);
    private DrawerItem mDirectorItem = (DrawerItem) new DrawerItem().withName(R.string.item_teacher_mgmt).withCheckable(false)
            .withIdentifier(IDENTIFIER_DIRECTOR).withTextColorRes(R.color.black).withIcon(R.drawable.ic_teacher_manage);
    private DrawerItem mMyDirectorItem = (DrawerItem) new DrawerItem().withName(R.string.item_my_director).withCheckable(false)
            .withIdentifier(IDENTIFIER_MY_DIRECTOR).withTextColorRes(R.color.black).withIcon(R.drawable.ic_my_director);
    private DrawerItem mSubscribeItem = (DrawerItem) new DrawerItem().withName(R.string.item_subscribe).withCheckable(false)
            .withIdentifier(IDENTIFIER_SUBSCRIBE).withTextColorRes(R.color.black).withIcon(R.drawable.ic_subscribe);
    private DrawerItem mHomeworkItem = (DrawerItem) new DrawerItem().withName(R.string.item_my_homework).withCheckable(false)
            .withIdentifier(IDENTIFIER_MY_HOMEWORK).withTextColorRes(R.color.black).withIcon(R.drawable.ic_homework_manage);

    private DrawerItem mWeekHomeworkItem = (DrawerItem) new DrawerItem().withName(R.string.item_my_week_homework).withCheckable(false)
            .withIdentifier(IDENTIFIER_MY_WEEK_HOMEWORK).withTextColorRes(R.color.black).withIcon(R.drawable.ic_homework_manage);

    /**
     * Java runs field initializers in textual order, so these arrays must stay below the item
     * fields; an item declared later would still be null here. The student set is used for type 1,
     * the teacher set for type 10 and the director set for type 20.
     */
    private DrawerItem[] STUDENT_ITEMS = {mTeacherItem, mSubscribeItem,
            mTestItem, mPaymentItem, mSystemMessageItem, mCustomerServiceItem, mSettingsItem};
    private DrawerItem[] TEACHER_ITEMS = {mClassItem, mHomeworkItem, mMyDirectorItem, mSystemMessageItem, mCustomerServiceItem, mSettingsItem};

    private DrawerItem[] DIRECTOR_ITEMS = {mDirectorItem, mWeekHomeworkItem, mSystemMessageItem, mCustomerServiceItem, mSettingsItem};
    private BookShelfDbAdapter mBookShelfDbAdapter;
    private BookReadDbAdapter mBookReadDbAdapter;
    private ImageView mMenuNewMsgImg;
    private ProfileDbAdapter mProfileDbAdapter;

    private AlertDialog mVipAlertDialog;

    private ProfileModel mUser;
    private View mMenuImg;
    private ImageView mBottomImg;
    private LinearLayout mBottomMenu;
    private LinearLayout mBottomRead;
    private LinearLayout mBottomRanking;
    private LinearLayout mBottomHomeWork;
    /**
     * The single profile shown in the drawer header. To show a new name or icon, onResume,
     * updateForLogin and getImage remove the header's profile and add this one again.
     */
    IProfile mProfile;
    private RecyclerView mRecyclerView;
    private MainMenuPopWindow mPopWindow;

    /**
     * Order in onCreate matters: the bottom views are looked up before initDrawerWithAccount,
     * which shows mBottomImg for types 10 and 20, and the grid adapter exists before the first
     * reload is posted. The reload is delayed, so it runs after onCreate and onResume finish.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        XWBApplication.getInstance().addActivities(this);
        mBookShelfDbAdapter = BookShelfDbAdapter.getInstance(this);
        mBookReadDbAdapter = BookReadDbAdapter.getInstance(this);
        mProfileDbAdapter = ProfileDbAdapter.getInstance(this);
        // init view
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        toolbar.setTitleTextColor(getResources().getColor(R.color.title_border));
        setSupportActionBar(toolbar);

        mBottomImg = (ImageView) findViewById(R.id.popmenu_open_view);
        mBottomMenu = (LinearLayout) findViewById(R.id.popmenu_view_layout);

        mBottomRead = (LinearLayout) findViewById(R.id.popmenu_read);
        mBottomRead.setOnClickListener(this);
        mBottomRanking = (LinearLayout) findViewById(R.id.popmenu_ranking);
        mBottomRanking.setOnClickListener(this);
        mBottomHomeWork = (LinearLayout) findViewById(R.id.popmenu_homework);
        mBottomHomeWork.setOnClickListener(this);

        mMenuImg = findViewById(R.id.navi_ly);
        mMenuNewMsgImg = (ImageView) findViewById(R.id.navi_menu_newmsg);
        mSwipeRefreshLayout = (MySwipeRefreshLayout) findViewById(R.id.swipe_refresh_widget);
        mDoubleChecker = DoubleChecker.getInstance(this);

        mSwipeRefreshLayout.setSize(0);
        mSwipeRefreshLayout.setOnRefreshListener(new MySwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // The pull indicator is hidden at once; the loading dialog from requestBookSets
                // shows the load instead. Only users of neither type 20 nor type 10 trigger a
                // forced reload (arg1 = 1).
                mSwipeRefreshLayout.setRefreshing(false);
                if (mUser.mUserType != 20
                        && mUser.mUserType != 10) {
                    Message msg = mHandler.obtainMessage(MSG_RELOAD_DATA);
                    msg.arg1 = 1;
                    msg.sendToTarget();
                }
            }
        });

        mMenuImg.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                showMenu();
            }
        });
        // If there is no active profile, this starts the login screen and finishes. The rest of
        // onCreate still runs, because finish only schedules the close.
        initDrawerWithAccount(toolbar, savedInstanceState);
        // Removes the navigation icon that the drawer puts on the toolbar; mMenuImg opens the
        // drawer instead.
        toolbar.setNavigationIcon(null);
        getSupportActionBar().setDisplayShowTitleEnabled(false);

        if (SHOW_BOOKLIST) {
            initBookListView();
        }
        mClassLayout = findViewById(R.id.menu_class_layout);
        mClassLayout.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                showPopWindow(mClassLayout);
            }
        });
        mClassTextView = (TextView) findViewById(R.id.menu_class_textview);
        // Must come before the first reload, which reads mSelectedClass to choose the book set.
        initMenuClassText();
        mHandler.sendEmptyMessageDelayed(MSG_RELOAD_DATA, 100);

        // Read here so that handlers running before onResume, such as the refresh listener, see
        // the profile. The reload message reads it again.
        mUser = mProfileDbAdapter.getActiveProfile();

        // register receiver
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("com.mivetor.kwb.ACTION_BOOK_READ_UPDATE");
        // Registered with LocalBroadcastManager, so only in-app broadcasts arrive. onDestroy
        // unregisters it.
        LocalBroadcastManager.getInstance(this).registerReceiver(mReadReceiver, intentFilter);
        //check update
        Intent intent = new Intent(this, UpgradeService.class);
        // Asks UpgradeService to check for an upgrade each time this activity is created.
        intent.setAction("com.mivetor.kwb.check_upgrade");
        startService(intent);
    }

    /**
     * Loads the stored class, or -1 if none. The label shows "1" for values of 0 or less, but
     * mSelectedClass stays -1 so that getDefaultBookSet can pick the first subscribed set.
     */
    private void initMenuClassText() {
        SharedPreferences sharedPref = getSharedPreferences("com.mivetor.kwb.default", MODE_PRIVATE);
        mSelectedClass = sharedPref.getInt("selected_class", -1);
        mClassTextView.setText("" + (mSelectedClass > 0 ? "" + mSelectedClass : "1")
        );
    }

    /**
     * Clamps the class to at least 1, stores it with commit (a synchronous write) and updates the
     * label. After the clamp the label always shows mSelectedClass itself.
     */
    private void updateClassView() {
        if (mSelectedClass <= 0)
            mSelectedClass = 1;
        SharedPreferences sharedPref = getSharedPreferences("com.mivetor.kwb.default", MODE_PRIVATE);
        sharedPref.edit().putInt("selected_class", mSelectedClass).commit();
        mClassTextView.setText("" + (mSelectedClass > 0 ? "" + mSelectedClass : "1"));
    }

    /**
     * Builds the three-column grid and registers mDownloadListener with Lead21. onDestroy removes
     * the listener, so callbacks stop once the activity is gone.
     */
    private void initBookListView() {
        mImageLoader = MyVolley.getInstance(this).getImageLoader();
        mRecyclerView = (RecyclerView) findViewById(R.id.user_detail_recycler_view);
        mRecyclerView.setHasFixedSize(true);
        mLayoutManager = new GridLayoutManager(this, BOOKS_PER_LINE);
        mRecyclerView.setLayoutManager(mLayoutManager);
        mAdapter = new BooksAdapter();
        mRecyclerView.setAdapter(mAdapter);
        Lead21.getInstance().addOnDownloadBookListeners(mDownloadListener);
    }


    /**
     * Runs on each return to the screen. Without an active profile it goes to login and finishes.
     * Otherwise it refreshes the avatar, the header name and, for type-1 users, the VIP tag:
     * mIsVip 2 is active, 1 is normal and 3 is expired. Any other value leaves the tag as it was.
     */
    @Override
    protected void onResume() {
        super.onResume();
        mUser = mProfileDbAdapter.getActiveProfile();
        if (mUser == null) {
            // jump to Login Activity
            Intent intent = new Intent(this, LoginActivity.class);
            startActivity(intent);
            finish();
        } else {
            setUserImage(mUser.mLoginName);
            mProfile.setName(mUser.mDisplayName);
            // The header holds one profile, so index 0 is removed and mProfile added again to show
            // the updated name.
            mAccountHeader.removeProfile(0);
            mAccountHeader.addProfiles(mProfile);
            TextView userIdentity = (TextView) mDrawer.getHeader().findViewById(R.id.account_type_icon_text);
            if (mUser.mUserType == 1) {
                if (mUser.mIsVip == 2) {
                    userIdentity.setText(getString(R.string.user_vip_active));
                    userIdentity.setBackgroundResource(R.drawable.tag_user_vip);
                } else if (mUser.mIsVip == 1) {
                    userIdentity.setText(getString(R.string.user_normal));
                    userIdentity.setBackgroundResource(R.drawable.tag_user_normal);
                } else if (mUser.mIsVip == 3) {
                    userIdentity.setText(getString(R.string.user_vip_expired));
                    userIdentity.setBackgroundResource(R.drawable.tag_user_vip_over);
                }
            }
        }
    }

    /**
     * Without forcing, cached sets are reused with no network call. Otherwise the server request
     * runs only when no loading dialog is showing. That dialog marks a load in progress, so a
     * second reload during a fetch does nothing.
     */
    private void requestBookSets(boolean forceRequest) {
        if (!forceRequest && mBookSets.size() > 0) {
            setupCurrentBookSet();
            requestBookInfo(mBookIds);
        } else if (mLoadingDialog == null || !mLoadingDialog.isShowing()) {
            createLoadDialog();
            HttpHelper.requestBookSet(this, new HttpHelper.RequestBookSetCallback() {
                @Override
                public void onSuccess(List<BookShelfModel> bookSets) {
                    mBookSets.clear();
                    mBookSets.addAll(bookSets);
                    // Sets are saved so that onActivityResult for the subscribe screen can read
                    // them back with getAllBookShelfs.
                    mBookShelfDbAdapter.insertOrUpdateBookShelfs(mBookSets);
                    setupCurrentBookSet();
                    // Progress sync is posted 1 s later, after setupCurrentBookSet has fixed
                    // mSelectedClass, because the sync asks for that class.
                    mHandler.sendEmptyMessageDelayed(MSG_SYNC_READPROGRESS_WITH_SERVER, 1000);
                    requestBookInfo(mBookIds);
                }

                @Override
                public void onFailed(String error) {
                    dissmissLoadDialog();
                    Toast.makeText(getApplicationContext(), R.string.load_book_failed, Toast.LENGTH_SHORT).show();
                    // On failure mBooks keeps its old contents, but the free set is emptied, so
                    // every shown book is then treated as non-free by the click checks and the VIP
                    // indicator.
                    mFreeBooks.clear();
                }
            });

        }

    }

    /**
     * Needs a non-empty mBookSets. It picks the current set, stores the class, then replaces
     * mFreeBooks and mBookIds. It must run before requestBookInfo, which is given mBookIds.
     */
    private void setupCurrentBookSet() {
        mBookSet = getDefaultBookSet();
        updateClassView();
        mFreeBooks.clear();
        mFreeBooks.addAll(Arrays.asList(mBookSet.getFreeBooksArray()));
        mBookIds = mBookSet.getAllBooksArray();
    }

    /**
     * A null id list does nothing. The loading dialog is created only when none is showing, so a
     * dialog opened by requestBookSets is reused and dismissed here.
     */
    private void requestBookInfo(String[] bs) {
        if (bs != null) {
            if (mLoadingDialog == null || !mLoadingDialog.isShowing()) {
                createLoadDialog();
            }
            Lead21.getInstance().requestBookInfo(Arrays.asList(bs), new Lead21.RequestBookInfoListener() {
                @Override
                public void onSuccess(List<Book> books) {
                    // The result replaces mBooks, and each book is also saved to the database as a
                    // BookModel before padding is added.
                    mBooks.clear();
                    mBooks.addAll(books);
                    List<BookModel> bookModels = new ArrayList<BookModel>();
                    for (Book book : books) {
                        BookModel bookModel = BookModel.copyFromSDK(book);
                        bookModels.add(bookModel);
                    }
                    BookDbAdapter.getInstance(MainActivity.this).insertOrUpdateBooks(bookModels);
                    // Fills the last row with placeholders, then adds one more empty row when at
                    // most six entries remain. For example, 7 books leave remainder 1, so 2
                    // placeholders make 9, and 9 > 6 adds nothing. 4 books become 6, then 9. 0
                    // books leave remainder 0 and get 3.
                    int remainder = mBooks.size() % BOOKS_PER_LINE;
                    if (remainder > 0 && remainder < BOOKS_PER_LINE) {
                        for (int i = 0; i < BOOKS_PER_LINE - remainder; i++) {
                            Book dummy = new Book();
                            dummy.bookId = EMPTY_BOOK_ID;
                            mBooks.add(dummy);
                        }
                    }
                    if (mBooks.size() <= BOOKS_PER_LINE * 2) {
                        for (int i = 0; i < BOOKS_PER_LINE; i++) {
                            Book dummy = new Book();
                            dummy.bookId = EMPTY_BOOK_ID;
                            mBooks.add(dummy);
                        }
                    }
                    dissmissLoadDialog();
                    // loadReadInfo calls notifyDataSetChanged, so this is the step that shows the
                    // new books.
                    loadReadInfo();
                }

                @Override
                public void onFailed(Lead21.RequestError error) {
                    // A failed lookup empties the grid, placeholders included.
                    mBooks.clear();
                    mAdapter.notifyDataSetChanged();
                    dissmissLoadDialog();
                }
            });
        }
    }

    /**
     * Binds mBooks into grid rows. Each row's look and click actions depend on download state,
     * read progress in mReads, free status in mFreeBooks and the user's type and VIP state.
     */
    private class BooksAdapter extends RecyclerView.Adapter<BookViewHolder> {

        @Override
        public BookViewHolder onCreateViewHolder(ViewGroup parent,
                                                 int viewType) {
            View v = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.book_list_item, parent, false);
            return new BookViewHolder(v);
        }


        @Override
        public void onBindViewHolder(final BookViewHolder holder,
                                     final int position) {
            // Placeholder entries (EMPTY_BOOK_ID) go to the final else branch and are hidden.
            final Book book = mBooks.get(position);
            if (book.bookId != EMPTY_BOOK_ID) {
                holder.mCoverView.setVisibility(View.VISIBLE); /* required because of reused view */
                holder.mStateView.setVisibility(View.VISIBLE);
                holder.mNameView.setVisibility(View.VISIBLE);
                holder.mReadProgress.setVisibility(View.VISIBLE);
                holder.mRootView.setClickable(true);
                // The language preference picks the title: true shows book.title, false shows
                // book.cnTitle.
                if (CommonUtils.getLanguagePref(MainActivity.this)) {
                    holder.mNameView.setText(book.title); //book.BookTitleEn
                } else {
                    holder.mNameView.setText(book.cnTitle); //book.BookTitleCn
                }
                BookReadModel bookProgress = null;
                holder.mShadowView.setVisibility(View.VISIBLE);
                // Books without a read record show 0% and resume from page 0.
                if (mReads.containsKey(book.bookId)) {
                    bookProgress = mReads.get(book.bookId);
                }
                holder.mReadProgress.setProgress(bookProgress == null ? 0 : bookProgress.mProgress);
                holder.mStateView.setText(getString(R.string.read_progress, bookProgress == null ? 0 : bookProgress.mProgress));
                // The cover URL is built from the lowercased fileId plus ".jpg". It is also set as
                // the view's tag.
                String url = HttpHelper.generateImageUrl(book.fileId.toLowerCase() + ".jpg");
                holder.mBookCover.setTag(url);
                holder.mBookCover.setImageUrl(url, mImageLoader);

                holder.mProgressView.setVisibility(View.GONE);

                // When scrolling RecyclerView, the previously saved ProgressView should be replaced with the newly
                // displayed ProgressView. If the data associated with this view is downloading, the latest added progress
                // view is the correct one that needs progress updates;
                long previous = 0;
                // Finds the book this reused ProgressView was last bound to. previous stays 0 when
                // none is found, so ids ≤ 0 are never unmapped here. A rebind of the same book
                // keeps its mapping, and so its progress.
                for (Map.Entry<Long, ProgressView> entry : mProgressViews.entrySet()) {
                    if (entry.getValue() == holder.mProgressView) {
                        previous = entry.getKey();
                        break;
                    }
                }
                // Unmaps the book this view showed before, so the map never points two books at
                // one reused view. A previous id of 0 or less is never removed here.
                if (previous > 0 && previous != book.bookId) {
                    mProgressViews.remove(previous);
                }
                // When the book already had a mapped view, its progress is copied so that a
                // scrolled-back row keeps showing an active download's progress.
                int currProgress = 0;
                if (!mProgressViews.containsKey(book.bookId)) {
                    mProgressViews.put(book.bookId, holder.mProgressView);
                } else {
                    ProgressView progressView = mProgressViews.get(book.bookId);
                    // Restore the current progress
                    currProgress = progressView.getProgress();

                    if (progressView != holder.mProgressView) {
                        // The view corresponding to this book is not the newly displayed one, remove the old one,
                        // use the latest one to display progress update
                        mProgressViews.remove(book.bookId);
                        mProgressViews.put(book.bookId, holder.mProgressView);
                    }
                }
                KLog.d("Progress", "views: " + Arrays.toString(mProgressViews.keySet().toArray()));

                // Free books show the shelf label; all others show the VIP indicator.
                if (mFreeBooks.contains(String.valueOf(book.bookId))) {
                    holder.mFreeIndicator.setImageResource(R.drawable.bookshelf_book_label);
                } else {
                    holder.mFreeIndicator.setImageResource(R.drawable.vip_indicator);
                }

                // Status button logic: while downloading, show progress and a "downloading" label.
                // Once downloaded, types 10 and 20 always get the test button; other users get it
                // only at progress of at least 100 with an exam stored locally, and otherwise see
                // read progress. A book not downloaded gets the download button.
                if (Lead21.getInstance().isBookDownloading(book)) {
                    holder.mProgressView.setVisibility(View.VISIBLE);
                    holder.mProgressView.setProgress(currProgress);
                    holder.mLocationView.setImageResource(R.drawable.ic_in_cloud);
                    holder.mBookStatusView.setBackgroundResource(R.drawable.bookshelf_btn_test);
                    holder.mBookStatusView.setText(R.string.bookshelf_downloading);
                    holder.mBookStatusView.setVisibility(View.VISIBLE);
                    holder.mProgressLayout.setVisibility(View.GONE);
                } else if (Lead21.getInstance().isBookDownloaded(book)) {

                    if (mUser != null && (mUser.mUserType == 10 || mUser.mUserType == 20)) {
                        holder.mBookStatusView.setBackgroundResource(R.drawable.bookshelf_btn_test);
                        holder.mBookStatusView.setText(R.string.bookshelf_test);
                        holder.mBookStatusView.setVisibility(View.VISIBLE);
                        holder.mProgressLayout.setVisibility(View.GONE);
                    } else if (bookProgress != null && bookProgress.mProgress >= 100) {
                        ExamModel examModel = ExamDbAdapter.getInstance(MainActivity.this).getExamByBookId((int) book.bookId);
                        if (examModel != null) {
                            holder.mBookStatusView.setBackgroundResource(R.drawable.bookshelf_btn_test);
                            holder.mBookStatusView.setText(R.string.bookshelf_test);
                            holder.mBookStatusView.setVisibility(View.VISIBLE);
                            holder.mProgressLayout.setVisibility(View.GONE);
                        } else {
                            holder.mBookStatusView.setVisibility(View.GONE);
                            holder.mProgressLayout.setVisibility(View.VISIBLE);
                        }
                    } else {
                        holder.mBookStatusView.setVisibility(View.GONE);
                        holder.mProgressLayout.setVisibility(View.VISIBLE);
                    }
                } else {
                    holder.mLocationView.setImageResource(R.drawable.ic_in_cloud);
                    holder.mBookStatusView.setBackgroundResource(R.drawable.bookshelf_btn_download);
                    holder.mBookStatusView.setText(R.string.bookshelf_download);
                    holder.mBookStatusView.setVisibility(View.VISIBLE);
                    holder.mProgressLayout.setVisibility(View.GONE);
                }

                //If not read history,then current pos is 0; if read fininshed,then current pos is 0;
                // others current pos = mEndPage - 1.
                int readfrom = 0;
                if (bookProgress == null) {
                    // book not read
                    readfrom = 0;
                } else {
                    // Example: mEndPage 5 of mTotalPage 20 resumes at index 4; 20 of 20 starts
                    // again at 0.
                    if (bookProgress.mEndPage == bookProgress.mTotalPage) {
                        // book read finished
                        readfrom = 0;
                    } else {
                        // book in progress
                        readfrom = bookProgress.mEndPage - 1;
                    }
                }

                // Copied to a final local because the listeners created below, on every bind,
                // capture it.
                final int jumpTo = readfrom;
                // Cover click: a non-free book stops with a dialog for mIsVip 1 (normal) or 3
                // (expired). A downloaded book is opened at jumpTo. A downloading book is ignored.
                // Any other book is downloaded, unless the Wi-Fi-only preference is on and the
                // device is not on Wi-Fi, in which case the Wi-Fi dialog is shown.
                holder.mCoverView.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View view) {

                        // Check if user is normal or expired
                        if (!mFreeBooks.contains(String.valueOf(book.bookId))) {
                            if (mUser.mIsVip == 1) {
                                Message msg = mHandler.obtainMessage(MSG_USER_NORMAL);
                                msg.arg1 = CLICK_DOWNLOAD_BOOK;
                                msg.sendToTarget();
                                return;
                            }
                            if (mUser.mIsVip == 3) {
                                Message msg = mHandler.obtainMessage(MSG_USER_VIP_EXPIRED);
                                msg.arg1 = CLICK_DOWNLOAD_BOOK;
                                msg.sendToTarget();
                                return;
                            }
                        }

                        if (Lead21.getInstance().isBookDownloaded(book)) {
                            BookReadDbAdapter bookReadDbAdapter = BookReadDbAdapter.getInstance(getApplicationContext());
                            BookReadModel bookReadModel = bookReadDbAdapter.getBookReadByBookId(book.bookId);
                            // A read record is created only when none exists, so an existing
                            // record's progress is never reset. It starts with an empty end time
                            // and the current class as its set id.
                            if (bookReadModel == null) {
                                // user begin to read the book, record the book info
                                bookReadModel = new BookReadModel();
                                bookReadModel.mEndTime = "";
                                bookReadModel.mBookId = book.bookId;
                                bookReadModel.mBookTitle = book.title;
                                bookReadModel.mBookSetId = mSelectedClass;
                                BookReadDbAdapter.getInstance(getApplicationContext())
                                        .insertOrUpdateBook(bookReadModel);

                                KLog.d(TAG, "insert bookReadModel " + book.bookId);
                            }
                            Lead21.getInstance().readBook(MainActivity.this, book, jumpTo);
                        } else if (Lead21.getInstance().isBookDownloading(book)) {
                            //Nothing to do
                        } else {
                            // Check if 仅wifi下载
                            if (CommonUtils.getWifiPref(getApplicationContext()) &&
                                    !CommonUtils.connectedToWifi(getApplicationContext())) {
                                showWifiNotifyDialog();
                            } else {
                                Lead21.getInstance().startDownloadBook(book);
                            }
                        }
                    }
                });
                // Status-button click: a downloaded book runs the VIP check and then opens its
                // exam. A book not yet downloaded checks the Wi-Fi preference before the VIP
                // check, then starts the download.
                holder.mBookStatusView.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View view) {

                        if (Lead21.getInstance().isBookDownloaded(book)) {
                            // Check if user is normal or expired
                            if (!mFreeBooks.contains(String.valueOf(book.bookId))) {
                                if (mUser.mIsVip == 1) {
                                    Message msg = mHandler.obtainMessage(MSG_USER_NORMAL);
                                    msg.arg1 = CLICK_OPEN_EXAM;
                                    msg.sendToTarget();
                                    return;
                                }
                                if (mUser.mIsVip == 3) {
                                    Message msg = mHandler.obtainMessage(MSG_USER_VIP_EXPIRED);
                                    msg.arg1 = CLICK_OPEN_EXAM;
                                    msg.sendToTarget();
                                    return;
                                }
                            }

                            ExamModel examModel = ExamDbAdapter.getInstance(MainActivity.this).getExamByBookId((int) book.bookId);
                            if (examModel == null) {
                                examModel = new ExamModel();
                                examModel.mExamId = 0;
                                examModel.mFileId = book.fileId;
                                examModel.mBookId = book.bookId;
                                examModel.mBookTitle = book.title;
                                examModel.mBookTitleCn = book.cnTitle;
                                examModel.mScore = null;
                            }
                            startExamination(examModel);
                        } else if (Lead21.getInstance().isBookDownloading(book)) {
                            //Nothing to do
                        } else {
                            // Check if 仅wifi下载
                            if (CommonUtils.getWifiPref(getApplicationContext()) &&
                                    !CommonUtils.connectedToWifi(getApplicationContext())) {
                                showWifiNotifyDialog();
                            } else {
                                //Check if user is normal or disabled
                                if (!mFreeBooks.contains(String.valueOf(book.bookId))) {
                                    if (mUser.mIsVip == 1) {
                                        Message msg = mHandler.obtainMessage(MSG_USER_NORMAL);
                                        msg.arg1 = CLICK_DOWNLOAD_BOOK;
                                        msg.sendToTarget();
                                        return;
                                    }
                                    if (mUser.mIsVip == 3) {
                                        Message msg = mHandler.obtainMessage(MSG_USER_VIP_EXPIRED);
                                        msg.arg1 = CLICK_DOWNLOAD_BOOK;
                                        msg.sendToTarget();
                                        return;
                                    }
                                }
                                Lead21.getInstance().startDownloadBook(book);
                            }
                        }
                    }
                });
            } else {
                // INVISIBLE rather than GONE keeps the cell's space, so rows stay aligned. The
                // root is made non-clickable and its listener cleared.
                holder.mCoverView.setVisibility(View.INVISIBLE);
                holder.mStateView.setVisibility(View.INVISIBLE);
                holder.mNameView.setVisibility(View.INVISIBLE);
                holder.mReadProgress.setVisibility(View.INVISIBLE);
                holder.mBookStatusView.setVisibility(View.INVISIBLE);
                holder.mShadowView.setVisibility(View.INVISIBLE);
                holder.mRootView.setClickable(false);
                holder.mRootView.setOnClickListener(null);
            }
        }

        @Override
        public int getItemCount() {
            // The count includes the placeholder entries, so it is always a multiple of
            // BOOKS_PER_LINE after a successful lookup.
            return mBooks.size();
        }
    }

    /**
     * Provide a reference to the views for each data item
     * Complex data items may need more than one view per item, and
     * you provide access to all the views for a data item in a view holder
     */
    private class BookViewHolder extends RecyclerView.ViewHolder {
        public View mRootView;
        public View mCoverView;
        public TextView mStateView;
        public TextView mNameView;
        public NetworkImageView mBookCover;
        public ProgressView mProgressView;
        public ImageView mLocationView;
        public ImageView mFreeIndicator;
        public ProgressBar mReadProgress;

        private ImageView mShadowView;
        private TextView mBookStatusView;
        private View mProgressLayout;

        /**
         * Looks up every child view once per holder, so binding only sets values.
         */
        public BookViewHolder(View v) {
            super(v);
            mRootView = v;
            mRootView.setVisibility(View.VISIBLE);
            mCoverView = mRootView.findViewById(R.id.book_cover_container);
            mStateView = (TextView) mRootView.findViewById(R.id.book_state);
            mNameView = (TextView) mRootView.findViewById(R.id.book_name);
            mBookCover = (NetworkImageView) mRootView.findViewById(R.id.book_cover);
            mProgressView = (ProgressView) mRootView.findViewById(R.id.book_dl_progress);
            mLocationView = (ImageView) mRootView.findViewById(R.id.icon_status);
            mFreeIndicator = (ImageView) mRootView.findViewById(R.id.icon_indicator);
            mReadProgress = (ProgressBar) mRootView.findViewById(R.id.read_progress);
            mProgressLayout = mRootView.findViewById(R.id.readprogress_ly);
            mBookStatusView = (TextView) mRootView.findViewById(R.id.book_status_view);
            mShadowView = (ImageView) mRootView.findViewById(R.id.divider_down);
        }
    }

    /**
     * Provide a reference to the views for each data item
     * Complex data items may need more than one view per item, and
     * you provide access to all the views for a data item in a view holder
     */
    private class ViewHolder extends RecyclerView.ViewHolder {
        public View container;
        public ImageView gradeBg;
        public TextView gradeNum;
        public ImageView flag;
        public TextView subscribedText;

        public ViewHolder(View v) {
            super(v);
            container = v.findViewById(R.id.main_container);
            gradeBg = (ImageView) v.findViewById(R.id.grade_bg);
            gradeNum = (TextView) v.findViewById(R.id.grade_num);
            flag = (ImageView) v.findViewById(R.id.grade_indicator_flag);
            subscribedText = (TextView) v.findViewById(R.id.subscribed_indicator);
        }
    }

    private class BookProgress {
        public int progress;
        public int currentPage;

        public BookProgress(int progress, int currentPage) {
            this.progress = progress;
            this.currentPage = currentPage;
        }
    }

    /**
     * Picks the drawer items and identity text from the user type. Types 10 and 20 also show the
     * bottom popup button. Any other type throws IllegalArgumentException. An empty login name
     * becomes "no user", which the header listener checks to open login instead of the profile.
     */
    private void initDrawerWithAccount(Toolbar toolbar, Bundle savedInstanceState) {
        if (mUser == null) {
            mUser = mProfileDbAdapter.getActiveProfile();
        }
        if (mUser == null) {
            // jump to Login Activity
            Intent intent = new Intent(this, LoginActivity.class);
            startActivity(intent);
            finish();
        } else {
            String identity = "";
            DrawerItem[] menuItems = null;
            if (mUser.mUserType == 1) {
                menuItems = STUDENT_ITEMS;
                identity = getString(R.string.user_normal);
            } else if (mUser.mUserType == 10) {
                menuItems = TEACHER_ITEMS;
                identity = getString(R.string.item_teacher);
                mBottomImg.setVisibility(View.VISIBLE);
                mBottomImg.setOnClickListener(this);
            } else if (mUser.mUserType == 20) {
                menuItems = DIRECTOR_ITEMS;
                identity = getString(R.string.item_director);
                mBottomImg.setVisibility(View.VISIBLE);
                mBottomImg.setOnClickListener(this);
            }
            if (menuItems == null) {
                throw new IllegalArgumentException("wrong user type");
            }
            if (TextUtils.isEmpty(mUser.mLoginName)) {
                mUser.mLoginName = "no user";
            }
            Bitmap backgroundBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.drawer_bg);
            BitmapDrawable background = new BitmapDrawable(getResources(), backgroundBitmap);
            View footView = getLayoutInflater().inflate(R.layout.setting_footer_layout, null);
            // The footer opens the dialer with a fixed number filled in; ACTION_DIAL does not
            // place the call itself.
            footView.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View view) {
                    Uri uri = Uri.parse("tel:400-000-0000");
                    Intent dialIntent = new Intent(Intent.ACTION_DIAL, uri);
                    startActivity(dialIntent);
                }
            });
            // The header shows the display name, with the login name in upper case on the second
            // line.
            mProfile = new ProfileDrawerItem().withName(mUser.mDisplayName).withEmail(mUser.mLoginName.toUpperCase())
                    .withIcon(getResources().getDrawable(R.drawable.ic_profile_default));
            // withSavedInstance restores header state that onSaveInstanceState wrote into the
            // bundle.
            mAccountHeader = new AccountHeaderBuilder().withActivity(this).withHeightDp(150)
                    .withTranslucentStatusBar(false).withAccountHeader(R.layout.drawer_header)
                    .addProfiles(mProfile)
                    .withOnAccountHeaderSelectionViewClickListener(mOnAccountHeaderSelectionViewClickListener)
                    .withSavedInstance(savedInstanceState).withTextColorRes(R.color.black)
                    .withAlternativeProfileHeaderSwitching(false).build();

            // create the drawer and remember the `Drawer` result object
            mDrawer = new DrawerBuilder().withActivity(this).withDrawerWidthDp(276)
                    .withToolbar(toolbar).withAccountHeader(mAccountHeader)
                    .withTranslucentStatusBar(false).withSliderBackgroundDrawable(background)
                    .addDrawerItems(menuItems).withOnDrawerItemClickListener(mOnDrawerItemClickListener)
                    .withSavedInstance(savedInstanceState).build();

            // Starts with the type label, then overwrites it for type-1 users with their VIP
            // state, in the same way as onResume.
            TextView userIdentity = (TextView) mDrawer.getHeader().findViewById(R.id.account_type_icon_text);
            setUserImage(mUser.mLoginName);
            userIdentity.setText(identity);
            if (mUser.mUserType == 1) { //一般用户
                if (mUser.mIsVip == 2) {
                    userIdentity.setText(getString(R.string.user_vip_active));
                    userIdentity.setBackgroundResource(R.drawable.tag_user_vip);
                } else if (mUser.mIsVip == 1) {
                    userIdentity.setText(getString(R.string.user_normal));
                    userIdentity.setBackgroundResource(R.drawable.tag_user_normal);
                } else if (mUser.mIsVip == 3) {
                    userIdentity.setText(getString(R.string.user_vip_expired));
                    userIdentity.setBackgroundResource(R.drawable.tag_user_vip_over);
                }
            }

            View accountHeader = mDrawer.getHeader();
            accountHeader.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View view) {
                    openProfileActivity();
                }
            });

            // No item uses identifier 0 (the identifiers run from 1 to 12), so a fresh start
            // leaves nothing selected.
            if (savedInstanceState == null) {
                // set the selection to the item with the identifier 0
                mDrawer.setSelectionByIdentifier(0, false);
            }
        }
    }

    /**
     * Clicking the header selection view opens login for the "no user" placeholder and the profile
     * screen otherwise. It always closes the drawer and returns true.
     */
    private AccountHeader.OnAccountHeaderSelectionViewClickListener mOnAccountHeaderSelectionViewClickListener =
            new AccountHeader.OnAccountHeaderSelectionViewClickListener() {
                @Override
                public boolean onClick(View view, IProfile profile) {
                    if ("no user".equals(profile.getName())) {
                        openRegisterLoginActivity();
                    } else {
                        openProfileActivity();
                    }
                    closeDrawer();
                    return true;
                }
            };

    /**
     * Maps drawer identifiers to screens. The test and system-message entries first mark their
     * records read, hide the item's hint, refresh the drawer and update the menu dot. Returning
     * false reports the click as not consumed.
     */
    private Drawer.OnDrawerItemClickListener mOnDrawerItemClickListener = new Drawer.OnDrawerItemClickListener() {
        @Override
        public boolean onItemClick(AdapterView<?> parent, View view,
                                   int position, long id, IDrawerItem drawerItem) {
            KLog.d("Header", "onItemClick");
            switch (drawerItem.getIdentifier()) {
                case IDENTIFIER_MY_TEACHER:
                    Intent intent = new Intent(MainActivity.this, MyTeacherActivity.class);
                    startActivity(intent);
                    break;
                case IDENTIFIER_PAY:
                    Intent payIntent = new Intent(MainActivity.this, PayActivity.class);
                    startActivity(payIntent);
                    break;
                case IDENTIFIER_MY_TEST:
                    ExamDbAdapter examDbAdapter = ExamDbAdapter.getInstance(MainActivity.this);
                    // 更新为已读
                    examDbAdapter.updateExamRead();
                    // The hint goes off only after the database update, so the following
                    // updateMenuNewIcon sees the new state.
                    mTestItem.setHintVisibility(false);
                    // 更新头布局显示
                    mDrawer.getAdapter().notifyDataSetChanged();
                    updateMenuNewIcon();
                    Intent examListIntent = new Intent(MainActivity.this, MyExamListActivity.class);
                    startActivityForResult(examListIntent, ACTIVITY_REQUEST_MYEXAMLIST);
                    break;
                case IDENTIFIER_SYSTEM_MESSAGE:
                    NotificationDbAdapter notificationDbAdapter = NotificationDbAdapter.getInstance(MainActivity.this);
                    // 更新为已读
                    notificationDbAdapter.updateNotificaiotnsRead();
                    mSystemMessageItem.setHintVisibility(false);
                    // 更新头布局显示
                    mDrawer.getAdapter().notifyDataSetChanged();
                    updateMenuNewIcon();
                    Intent systemMsgIntent = new Intent(MainActivity.this, SystemMessageActivity.class);
                    startActivity(systemMsgIntent);
                    break;
                case IDENTIFIER_SETTINGS:
                    Intent settingsIntent = new Intent(MainActivity.this, SettingsActivity.class);
                    startActivityForResult(settingsIntent, ACTIVITY_REQUEST_SETTING);
                    break;
                case IDENTIFIER_MY_CLASS:
                    Intent classIntent = new Intent(MainActivity.this, MyClassActivity.class);
                    startActivity(classIntent);
                    break;
                case IDENTIFIER_DIRECTOR:
                    Intent directorIntent = new Intent(MainActivity.this, DirectorActivity.class);
                    startActivity(directorIntent);
                    break;
                case IDENTIFIER_MY_DIRECTOR:
                    Intent mydirectorIntent = new Intent(MainActivity.this, MyDirectorActivity.class);
                    startActivity(mydirectorIntent);
                    break;
                case IDENTIFIER_SUBSCRIBE:
                    Intent subscribeIntent = new Intent(MainActivity.this, SubscribeActivity.class);
                    startActivityForResult(subscribeIntent, ACTIVITY_REQUEST_SUBSCRIBE);
                    break;
                case IDENTIFIER_MY_HOMEWORK:
                    Intent homeworkIntent = new Intent(MainActivity.this, HomeworkListActivity.class);
                    startActivity(homeworkIntent);
                    break;
                case IDENTIFIER_MY_WEEK_HOMEWORK:
                    Intent weekHomeworkIntent = new Intent(MainActivity.this, WeekHomeworkActivity.class);
                    startActivity(weekHomeworkIntent);
                    break;
                case IDENTIFIER_CUSTOMER_SERVICE:
                    Uri uri = Uri.parse("tel:400-000-0000");
                    Intent dialIntent = new Intent(Intent.ACTION_DIAL, uri);
                    startActivity(dialIntent);
                default:
                    break;
            }
            return false;
        }
    };


    private void openProfileActivity() {
        Intent intent = new Intent(this, ProfileActivity.class);
        startActivityForResult(intent, ACTIVITY_REQUEST_CODE_PROFILE);
    }

    private void openRegisterLoginActivity() {
        Intent intent = new Intent(this, LoginActivity.class);
        startActivityForResult(intent, ACTIVITY_REQUEST_REG_LOGIN);
    }

    private void closeDrawer() {
        if (mDrawer != null && mDrawer.isDrawerOpen()) {
            mDrawer.closeDrawer();
        }
    }

    /**
     * Exam-list return posts a debounced, non-forced reload. Settings return rebinds the grid,
     * since binding reads the language preference for titles.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // ACTIVITY_RESULT_CODE_LOGOUT from the settings screen means logout. This activity closes
        // and the app restarts.
        if (requestCode == ACTIVITY_REQUEST_REG_LOGIN && resultCode == RESULT_OK) {
            updateForLogin();
        } else if (requestCode == ACTIVITY_REQUEST_SETTING && resultCode == SettingsActivity.ACTIVITY_RESULT_CODE_LOGOUT) {
            // logged out in the settings screen
            finish();
            XWBApplication.getInstance().restartApp(false);
        } else if (requestCode == ACTIVITY_REQUEST_SUBSCRIBE) {
            // Sets are reloaded from the database because subscriptions may have changed. mBookSet
            // is recomputed only when the list is non-empty, but the class is always clamped and
            // stored.
            mBookSets = mBookShelfDbAdapter.getAllBookShelfs();
            if (mBookSets.size() > 0) {
                mBookSet = getDefaultBookSet();
            }
            updateClassView();
        } else if (requestCode == ACTIVITY_REQUEST_MYEXAMLIST) {
            if (mHandler.hasMessages(MSG_RELOAD_DATA)) {
                mHandler.removeMessages(MSG_RELOAD_DATA);
            }
            mHandler.sendEmptyMessageDelayed(MSG_RELOAD_DATA, 100);
        } else if (requestCode == ACTIVITY_REQUEST_SETTING) {
            if (mAdapter != null) {
                mAdapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * After login the header profile is replaced by one named with the login name, and the drawer
     * is opened so the change is visible.
     */
    private void updateForLogin() {
        ProfileModel currProfile = mProfileDbAdapter.getActiveProfile();
        if (currProfile != null) {
            mAccountHeader.removeProfile(mProfile);
            mProfile = new ProfileDrawerItem().withName(currProfile.mLoginName
            ).withIcon(getResources().getDrawable(R.drawable.ic_profile_default));
            mAccountHeader.addProfiles(mProfile);
        }
        if (mDrawer != null && !mDrawer.isDrawerOpen()) {
            mDrawer.openDrawer();
        }
    }


    /**
     * Drawer state, then header state, are written into the bundle before super saves it;
     * initDrawerWithAccount reads them back through withSavedInstance.
     */
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        //add the values which need to be saved from the mDrawer to the bundle
        Bundle savedInstanceState = mDrawer.saveInstanceState(outState);

        //add the values which need to be saved from the accountHeader to the bundle
        savedInstanceState = mAccountHeader.saveInstanceState(savedInstanceState);
        super.onSaveInstanceState(savedInstanceState);
    }

    /**
     * An open class popup is closed, but handling goes on. An open drawer then takes the press.
     * Otherwise DoubleChecker decides whether to exit, and a press it rejects shows the exit
     * notice.
     */
    @Override
    public void onBackPressed() {
        if (mPopWindow != null && mPopWindow.isMenuShowing()) {
            mPopWindow.togglePanel();
        }
        //handle the back press :D close the drawer first and if the drawer is closed close the activity
        if (mDrawer != null && mDrawer.isDrawerOpen()) {
            mDrawer.closeDrawer();
        } else {
            if (mDoubleChecker.check()) {
                super.onBackPressed();
            } else {
                Toast.makeText(getApplicationContext(), getString(R.string.exit_notice), Toast.LENGTH_SHORT).show();
            }
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // While the bottom menu is visible, back only hides it. super.onKeyDown is skipped, so the
        // key is not passed on.
        if (keyCode == KeyEvent.KEYCODE_BACK && mBottomMenu.getVisibility() == View.VISIBLE) {
            mBottomMenu.setVisibility(View.GONE);
            return false;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Stored for the 30-minute check in the reload handler.
        mPauseTimeStamp = System.currentTimeMillis();
        if (mPopWindow != null && mPopWindow.isMenuShowing()) {
            mPopWindow.togglePanel();
        }
    }

    /**
     * Undoes what onCreate and initBookListView registered, so no broadcast or download callback
     * reaches this activity once it is destroyed.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        XWBApplication.getInstance().removeActivities(this);
        if (mPopWindow != null && mPopWindow.isMenuShowing()) {
            mPopWindow.togglePanel();
        }
        mSwipeRefreshLayout.setOnRefreshListener(null);
        LocalBroadcastManager.getInstance(this).unregisterReceiver(mReadReceiver);
        Lead21.getInstance().removeOnDownloadBookListeners(mDownloadListener);
    }

    /**
     * Rebuilds mReads from every stored read record, then rebinds the whole grid. If two records
     * share a book id, the later one wins.
     */
    private void loadReadInfo() {
        mReads.clear();
        List<BookReadModel> readModels = mBookReadDbAdapter.getAllBookRead();
        for (BookReadModel readModel : readModels) {
            mReads.put(readModel.mBookId, readModel);
        }
        mAdapter.notifyDataSetChanged();
    }

    /**
     * With no class chosen, picks the first set that has both mSubStatus and mSubscribed and sets
     * mSelectedClass to its index + 1. For example, a match at index 1 gives class 2. With no
     * match it returns set 0 and leaves the class unchanged for updateClassView to clamp.
     * Otherwise class n returns index n - 1.
     */
    private BookShelfModel getDefaultBookSet() {
        BookShelfModel model;
        if (mSelectedClass <= 0) {
            int size = mBookSets.size();
            for (int i = 0; i < size; i++) {
                model = mBookSets.get(i);
                if (model.mSubStatus && model.mSubscribed) {
                    mSelectedClass = i + 1;
                    return model;
                }
            }
            model = mBookSets.get(0);
        } else {
            model = mBookSets.get(mSelectedClass - 1);
        }
        return model;
    }

    /**
     * Opens the list screen for a set, passing it as the "book_set" extra. A null model does
     * nothing.
     */
    private void openBookSet(BookShelfModel model) {
        if (model != null) {
            Intent intent = new Intent(this, BookListActivity.class);
            intent.putExtra("book_set", model);
            startActivity(intent);
        }
    }

    /**
     * The title follows the language preference. The exam type is 1 for type-1 users and 0
     * otherwise. The file id is lowercased to match how cover URLs are built.
     */
    private void startExamination(ExamModel examModel) {
        String bookTitle = CommonUtils.getLanguagePref(this) ? examModel.mBookTitle : examModel.mBookTitleCn;
        int examType = mUser.mUserType == 1 ? 1 : 0;
        ExaminationActivity.startExamination(this, examModel.mExamId, examModel.mBookId, examModel.mFileId.toLowerCase(), bookTitle, examType, examModel.mScore);
    }

    /**
     * Lead21 download callbacks. Each posts its work with runOnUiThread and finds the row through
     * mProgressViews by book id. A book with no mapped view only gets the full rebind, where that
     * callback does one.
     */
    private Lead21.OnDownloadBookListener mDownloadListener = new Lead21.OnDownloadBookListener() {
        @Override
        public void onDownloadStarted(final Book book) {
            KLog.d(TAG, "onDownloadStarted: " + book.bookId);
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    ProgressView pv = mProgressViews.get(book.bookId);
                    if (pv != null) {
                        pv.setVisibility(View.VISIBLE);
                        pv.setProgress(0);
                    }
                    mAdapter.notifyDataSetChanged();
                }
            });
        }

        @Override
        public void onProgress(final Book book, final int progress, final String speed) {
            // Progress updates touch only the mapped view, without notifyDataSetChanged, so
            // frequent ticks do not rebind the grid.
            KLog.d(TAG, "onProgress: " + progress);
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    ProgressView pv = mProgressViews.get(book.bookId);
                    if (pv != null) {
                        pv.setVisibility(View.VISIBLE);
                        pv.setProgress(progress);
                    }
                }
            });
        }

        @Override
        public void onDownloadFinished(final Book book) {
            // On finish, the view is hidden and reset, and the rebind switches the row from its
            // download state to its downloaded state.
            KLog.d(TAG, "onDownloadFinished");
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    ProgressView pv = mProgressViews.get(book.bookId);
                    if (pv != null) {
                        pv.setVisibility(View.GONE);
                        pv.setProgress(0);
                    }
                    mAdapter.notifyDataSetChanged();
                }
            });
        }

        @Override
        public void onDownloadFailed(final Book book) {
            // On failure the view is reset, the row rebound and a toast shown with the book's
            // title.
            KLog.d(TAG, "onDownloadFailed");
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    ProgressView pv = mProgressViews.get(book.bookId);
                    if (pv != null) {
                        pv.setVisibility(View.GONE);
                        pv.setProgress(0);
                    }
                    mAdapter.notifyDataSetChanged();
                    notifyDownloadFailed(book);
                }
            });
        }

        @Override
        public void onDownloadPaused(final Book book) {
            // A pause is handled the same way as a failure, including the failure toast.
            KLog.d(TAG, "onDownloadFailed");
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    ProgressView pv = mProgressViews.get(book.bookId);
                    if (pv != null) {
                        pv.setVisibility(View.GONE);
                        pv.setProgress(0);
                    }
                    mAdapter.notifyDataSetChanged();
                    notifyDownloadFailed(book);
                }
            });
        }

        @Override
        public void onDownloadRemoved(Book book) {
        }
    };

    /**
     * key: bookId
     * value: the corresponding view of the book item in the RecyclerView
     */
    private HashMap<Long, ProgressView> mProgressViews = new HashMap<Long, ProgressView>();

    /**
     * The toast uses the book's cnTitle whatever the language preference. A null book shows
     * nothing.
     */
    private void notifyDownloadFailed(Book book) {
        if (book != null) {
            Toast.makeText(getApplicationContext(), getString(R.string.download_failed_message, book.cnTitle), Toast
                    .LENGTH_SHORT).show();
        }
    }

    /**
     * The popup is built once, with the class selected at that moment. Later calls only toggle it.
     */
    private void showPopWindow(View anchorView) {
        if (mPopWindow == null) {
            mPopWindow = new MainMenuPopWindow(anchorView, mSelectedClass);
            mPopWindow.setOnPopMenuItemClickListener(new MainMenuPopWindow.OnPopMenuItemClickListener() {
                @Override
                public void onPopMenuItemClick(int classId) {
                    // classId is used directly as the new 1-based class. The forced reload then
                    // saves it and loads that set.
                    mSelectedClass = classId;
                    // Posts a forced reload (arg1 = 1) through mHandler, which runs it on the UI
                    // thread.
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            Message msg = mHandler.obtainMessage(MSG_RELOAD_DATA);
                            msg.arg1 = 1;
                            msg.sendToTarget();
                        }
                    });
                }
            });
        }
        mPopWindow.togglePanel();
    }

    /**
     * The last Wi-Fi dialog. Its button handlers dismiss it through this field.
     */
    AlertDialog mDialog;

    /**
     * Offers to open Wi-Fi settings when a download needs Wi-Fi under the user's preference.
     */
    private void showWifiNotifyDialog() {
        mDialog = CommonUtils.createDialog(this, R.string.wifi_notify_dialog_msg, R.string.wifi_notify_dialog_title,
                R.string.item_settings, new OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        openWifiSetting();
                        mDialog.dismiss();
                    }
                }, R.string.cancel, new OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        mDialog.dismiss();
                    }
                });
        mDialog.show();
    }

    private void openWifiSetting() {
        // SDK levels above 10 open the Wi-Fi settings screen; older ones open the general wireless
        // settings.
        if (Build.VERSION.SDK_INT > 10) {
            startActivity(new Intent(android.provider.Settings.ACTION_WIFI_SETTINGS));
        } else {
            startActivity(new Intent(android.provider.Settings.ACTION_WIRELESS_SETTINGS));
        }
    }

    /**
     * Skipped while the activity is finishing. Each call replaces the mLoadingDialog reference
     * that the isShowing guards check.
     */
    private void createLoadDialog() {
        if (!isFinishing()) {
            mLoadingDialog = CommonUtils.createLoadDialog(this);
            mLoadingDialog.show();
        }
    }

    private void dissmissLoadDialog() {
        if (mLoadingDialog != null && mLoadingDialog.isShowing()) {
            mLoadingDialog.dismiss();
        }
    }

    /**
     * Only for users of neither type 10 nor type 20. Fetches exams and notifications, stores them,
     * turns on the matching drawer hint when the database reports new entries, and refreshes the
     * menu dot.
     */
    private void reloadServerData() {
        if (mUser.mUserType != 10
                && mUser.mUserType != 20) {

            HttpHelper.getExamListByStudent(this, 0, 0, new HttpHelper.GetExamListCallbackByStudent() {
                @Override
                public void onSuccess(List<ExamModel> exams) {
                    ExamDbAdapter examDbAdapter = ExamDbAdapter.getInstance(MainActivity.this);
                    examDbAdapter.insertOrUpdateExams(exams);
                    if (examDbAdapter.checkIfNewExams()) {
                        mTestItem.setHintVisibility(true);
                        // 更新头布局显示
                        mDrawer.getAdapter().notifyDataSetChanged();
                    }
                    updateMenuNewIcon();
                }

                @Override
                public void onFailed(String error) {
                    KLog.d(TAG, "getExamListByStudent  error " + error);
                }
            });

            // get notifications
            HttpHelper.requestMessage(this, 0, new HttpHelper.RequestMessageCallback() {
                @Override
                public void onSuccess(List<NotificationModel> messages) {
                    NotificationDbAdapter notificationDbAdapter = NotificationDbAdapter.getInstance(MainActivity.this);
                    notificationDbAdapter.insertOrUpdateNotificationList(messages);
                    if (notificationDbAdapter.checkIfNewNotifcations()) {
                        mSystemMessageItem.setHintVisibility(true);
                        // 更新头布局显示
                        mDrawer.getAdapter().notifyDataSetChanged();
                    }
                    updateMenuNewIcon();
                }

                @Override
                public void onFailed(String msg) {

                }
            });
        } else {
            KLog.d(TAG, "user is teacher or director ");
        }
    }

    /**
     * The dot over the menu shows while either the test hint or the system-message hint is on.
     */
    private void updateMenuNewIcon() {
        if (mSystemMessageItem.getHintVisibility() || mTestItem.getHintVisibility()) {
            mMenuNewMsgImg.setVisibility(View.VISIBLE);
        } else {
            mMenuNewMsgImg.setVisibility(View.GONE);
        }
    }

    /**
     * Builds and shows a dialog with the given message, whose buy button opens the payment screen.
     * The field keeps it so the click handlers can dismiss it.
     */
    private void showVipDialog(int resId) {
        mVipAlertDialog = CommonUtils.createDialog(this, resId, R.string.vip_title,
                R.string.btn_buy_vip, new OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        Intent intent = new Intent(MainActivity.this, PayActivity.class);
                        startActivity(intent);
                        mVipAlertDialog.dismiss();
                    }
                }, R.string.btn_cancel, new OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        mVipAlertDialog.dismiss();
                    }
                });
        mVipAlertDialog.show();
    }

    /**
     * The avatar is cached as loginName + ".png" under the temporary cache path. A cached copy is
     * shown at once, and a download starts only when it is stale or missing.
     */
    private void setUserImage(String loginName) {
        String imgPath = loginName + ".png";
        if (CommonUtils.isLocalImageExist(imgPath)) {
            File oldFile = new File(LeadUtils.getTmpCachePath() + "/" + imgPath);
            mProfile.withIcon(Uri.fromFile(oldFile));
            // refresh the cached image once it is older than a day
            if (System.currentTimeMillis() - oldFile.lastModified() > 24 * 60 * 60 * 1000) {
                getImage(imgPath);
            }
        } else {
            getImage(imgPath);
        }
    }

    /**
     * Saves the downloaded bitmap on a new thread, then posts the header update to mHandler so the
     * views change on the UI thread. A failed download leaves the current icon.
     */
    public void getImage(final String imgPath) {
        HttpHelper.getImage(this, imgPath, new HttpHelper.GetImageCallback() {
            @Override
            public void onSucess(final Bitmap bitmap) {
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        CommonUtils.saveBitmap(bitmap, imgPath);
                        mHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                mProfile.withIcon(Drawable.createFromPath(LeadUtils.getTmpCachePath() + "/" + imgPath));
                                mAccountHeader.removeProfile(0);
                                mAccountHeader.addProfiles(mProfile);
                            }
                        });
                    }
                }).start();

            }

            @Override
            public void onFailed(String error) {
            }
        });
    }


    /**
     * The three bottom entries open their statistics screens. The open view toggles the bottom
     * menu's visibility, then reaches default, which only breaks.
     */
    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.popmenu_read:
                openActivity(R.id.popmenu_read);
                break;
            case R.id.popmenu_ranking:
                openActivity(R.id.popmenu_ranking);
                break;
            case R.id.popmenu_homework:
                openActivity(R.id.popmenu_homework);
                break;
            case R.id.popmenu_open_view:
                if (mBottomMenu.getVisibility() == View.VISIBLE) {
                    mBottomMenu.setVisibility(View.GONE);
                } else {
                    mBottomMenu.setVisibility(View.VISIBLE);
                }
            default:
                break;
        }
    }

    /**
     * Opens the screen for a bottom-menu id; any other id does nothing.
     */
    private void openActivity(int resId) {
        switch (resId) {
            case R.id.popmenu_read:
                Intent readIntent = new Intent(this, ReadStatisticsActivity.class);
                startActivity(readIntent);
                break;
            case R.id.popmenu_ranking:
                Intent rankingIntent = new Intent(this, RankingActivity.class);
                startActivity(rankingIntent);
                break;
            case R.id.popmenu_homework:
                Intent homeworkIntent = new Intent(this, HomeworkStatisticsActivity.class);
                startActivity(homeworkIntent);
                break;
        }
    }

}
