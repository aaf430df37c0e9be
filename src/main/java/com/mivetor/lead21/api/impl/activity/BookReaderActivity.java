/*
 * Displays an encrypted book stored in a folder under LeadUtils.getDataPath(). loadFromSdcard
 * walks the folder through checkFile and sorts the files by name, then parses the screen-reader,
 * preview-coach and online-coach XML into maps keyed by file name; pagelist.txt supplies the
 * reading-order playlist. PageProvider decrypts page images for the CurlView, one page per curl
 * index in portrait and a two-page spread in landscape. SizeChangedObserver sets the mode from the
 * view's shape and calls updatePageData, which maps the curl index to a playlist index, loads the
 * shown page's flows and coach data, and posts MSG_UPDATE_PAGE_DATA_IN_UI to refresh the buttons
 * and broadcast progress. Narration clips are decrypted to a private file and played by one
 * MediaPlayer: mAudioUpdateRunnable highlights the block under the playback position every 100 ms,
 * and onCompletion advances through the page's flows.
 */
package com.mivetor.lead21.api.impl.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.Bitmap.Config;
import android.graphics.BitmapFactory;
import android.graphics.BitmapFactory.Options;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.media.MediaPlayer;
import android.media.MediaPlayer.OnCompletionListener;
import android.media.MediaPlayer.OnPreparedListener;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.Animation.AnimationListener;
import android.view.animation.AnimationUtils;
import android.view.animation.TranslateAnimation;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.mivetor.lead21.api.Lead21;
import com.mivetor.lead21.api.R;
import com.mivetor.lead21.api.impl.curl.CurlPage;
import com.mivetor.lead21.api.impl.curl.CurlView;
import com.mivetor.lead21.api.impl.read.BookCoverView;
import com.mivetor.lead21.api.impl.read.BookPageCoach;
import com.mivetor.lead21.api.impl.read.BookPreviewCoach;
import com.mivetor.lead21.api.impl.read.GFile;
import com.mivetor.lead21.api.impl.read.XmlParserCoach;
import com.mivetor.lead21.api.impl.read.XmlParserPlaylist;
import com.mivetor.lead21.api.impl.read.XmlParserPlaylist.Playlist;
import com.mivetor.lead21.api.impl.read.XmlParserScreenReader;
import com.mivetor.lead21.api.impl.read.XmlParserScreenReader.Block;
import com.mivetor.lead21.api.impl.read.XmlParserScreenReader.Flow;
import com.mivetor.lead21.api.impl.read.XmlParserScreenReader.Page;
import com.mivetor.lead21.api.impl.read.XmlParserScreenReader.Word;
import com.mivetor.lead21.api.impl.utils.LeadUtils;
import com.mivetor.lead21.api.impl.utils.Logtag;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.commons.io.IOUtils;
import org.apache.http.util.EncodingUtils;

/**
 * The activity is passed to both the cover view and the curl view as their callback, so word taps,
 * page-turn refreshes, control-bar taps and mark clearing reach playWord, showNext, showPre,
 * showControlBar and clearDrawnMark.
 */
public class BookReaderActivity extends Activity implements BookCoverView.Callback {
    private static final String TAG = BookReaderActivity.class.getSimpleName();
    /**
     * These actions are sent only through LocalBroadcastManager, so a receiver must register with
     * the local manager in this process to see open, progress and close events.
     */
    public static final String ACTION_OPEN_BOOK = "com.mivetor.lead21.ACTION_OPEN_BOOK";
    public static final String ACTION_READ_PROGRESS = "com.mivetor.lead21.ACTION_READ_PROGRESS";
    public static final String ACTION_CLOSE_BOOK = "com.mivetor.lead21.ACTION_CLOSE_BOOK";
    public static final String EXTRA_BOOK_ID = "extra_book_id";
    public static final String EXTRA_BOOK_NAME = "extra_book_name";
    public static final String EXTRA_FILE_ID = "extra_file_id";
    public static final String EXTRA_READ_PAGES = "extra_read_pages";
    public static final String EXTRA_TOTAL_PAGES = "extra_total_pages";
    public static final String EXTRA_TIMESTAMP = "extra_timestamp";
    /**
     * Only notifyOpenBookError sets this, always to -100; ordinary open broadcasts leave it out,
     * and that is how a receiver tells a failed open from a normal one.
     */
    public static final String EXTRA_ERROR_STATUS = "extra_error_status";
    /**
     * Pads the playlist and fills the missing half of a spread. loadBitmap looks it up as
     * "blank.jpg", so that slot gets no bitmap unless such an image exists. When the playlist
     * starts with this name, the book is treated as blank-first and indices shift by one.
     */
    private final static String BLANK_PAGE_NAME = "blank";
    private CurlView mCurlView;
    private BookCoverView mCoverView;
    private RelativeLayout mActionBar;
    private LinearLayout mControlBar;
    private ImageButton mBtnPreviewCoach;
    private ImageButton mBtnOnlineCoach;
    private ImageButton mBtnGlossary;
    private ImageButton mBtnAutoPlay;
    private ImageView mBtnOrientation;
    private ImageView mBtnResetSize;
    private ImageView mBtnPrev;
    private ImageView mBtnNext;
    private AnimationDrawable mAutoPlayingAnim;
    private Dialog mTimeDialog;
    private TextView mTextPageIndex;
    private Activity mActivity;
    private TextView mActionBarTitle;

    /**
     * Word-tap state. playWord stores the tapped block index, block and word here, so
     * seekToWordAndPlay can use them after the clip finishes preparing.
     */
    private Block mBlock;
    private Word mWord;
    private int mBlockIndex;
    private String mTicket;
    private long mBookId;
    private String mBookName;
    private String mBookFolderName;
    /**
     * Curl page count, rewritten each time PageProvider.getPageCount runs; in landscape it counts
     * spreads, not single pages.
     */
    private int mPageCount;

    private String[] mPicPaths = null;
    /**
     * Page names from pagelist.txt in reading order, without extension; ".jpg" is appended when
     * loading. readTxtSdcardFile pads the list to an even length.
     */
    private List<String> mImagePlaylist = new ArrayList<String>();
    /**
     * checkFile fills this with each image outside the highlight and icon folders, and
     * loadFromSdcard sorts it by name. mImageMap indexes the same files by full file name, for
     * example "p0001.jpg".
     */
    private List<GFile> mImageList = new ArrayList<GFile>();
    private HashMap<String, GFile> mImageMap = new HashMap<String, GFile>();
    /**
     * Parsed screen-reader data for the shown page. In landscape mCurrentPage is the left page and
     * mCurrentPage2 the right; either is null when no XML matches.
     */
    private XmlParserScreenReader.Page mCurrentPage;
    private XmlParserScreenReader.Page mCurrentPage2;

    private String mCurrentPageName;
    private String mCurrentPageName2;
    /**
     * The flow whose clip is loaded in the player. onCompletion steps through mCurrnetFlowList,
     * which holds the non-null flows of the shown page or spread in order, left page first.
     */
    private XmlParserScreenReader.Flow mCurrentFlow;
    private List<XmlParserScreenReader.Flow> mCurrnetFlowList = new ArrayList<Flow>();

    private List<GFile> mAudioList = new ArrayList<GFile>();
    private List<GFile> mScreenReaderXmlList = new ArrayList<GFile>();
    private List<GFile> mPreviewCoachPlaylistXmlList = new ArrayList<GFile>();
    private List<GFile> mPreviewCoachXmlList = new ArrayList<GFile>();
    private List<GFile> mOnlineCoachPlaylistXmlList = new ArrayList<GFile>();
    private List<GFile> mOnlineCoachXmlList = new ArrayList<GFile>();

    /**
     * Every map here is keyed by file name with extension, so lookups must rebuild the full name,
     * for example "p0005.xml"; flow clip names must likewise equal the audio file names.
     */
    private HashMap<String, XmlParserScreenReader.Page> mScreenReaderXmlDataMap = new HashMap<String, XmlParserScreenReader.Page>();
    private HashMap<String, Playlist> mPreviewCoachPlaylistXmlDataMap = new HashMap<String, XmlParserPlaylist.Playlist>();
    private HashMap<String, BookPageCoach> mPreviewCoachXmlDataMap = new HashMap<String, BookPageCoach>();
    private HashMap<String, BookPageCoach> mOnlineCoachXmlDataMap = new HashMap<String, BookPageCoach>();

    private HashMap<String, String> mScreenReaderAudioDataMap = new HashMap<String, String>();
    private HashMap<String, String> mPreviewCoachAudioDataMap = new HashMap<String, String>();
    private HashMap<String, String> mOnlineCoachAudioDataMap = new HashMap<String, String>();

    /**
     * updatePageData sets these to the matching preview-coach playlist key and online-coach file
     * name for the current page, or to null. MSG_UPDATE_PAGE_DATA_IN_UI enables the two coach
     * buttons from them.
     */
    private String mPreviewCoachPlaylistName;
    private String mOnlineCoachName;
    private BookPageCoach mCurrentPreviewCoach;
    private BookPageCoach mCurrentOnlineCoach;

    /**
     * Playlist index of the shown page, or of the left page in landscape. It starts from the
     * intent's reading progress or the retained curl index, and updatePageData then recomputes it
     * from the curl index.
     */
    private int mCurrentImageIndex = 0;
    /**
     * Highest percentage reached so far. updatePageData raises it, never lowers it, and clamps it
     * to 0..100.
     */
    private int mReadingProgress;
    /**
     * Margins as a fraction of screen width or height. adaptPaddingByScreenOrientation computes
     * them and SizeChangedObserver applies them to the curl view.
     */
    float mMarginX = 0;
    float mMarginY = 0;

    int paddingY = 0;
    int paddingX = 0;
    float scale = 1;
    float mBookResScale = 0.725f;
    /**
     * Fallback page-image size, used when the first image cannot be decoded;
     * adaptPaddingByScreenOrientation overwrites both from the decoded bounds.
     */
    float mBookResWidth = 993;
    float mBookResHeight = 1200;
    /**
     * adaptPaddingByScreenOrientation replaces these with the real display size. updatePage
     * compares a page's height with mScreenHeight to detect a full-screen landscape render.
     */
    int mScreenWidth = 720;
    int mScreenHeight = 1280;

    private final int MSG_HIDE_CONTROL_BAR = 0;
    private final int MSG_CLEAR_DRAWING_MARK = 1;
    private final int MSG_UPDATE_PAGE_DATA_IN_UI = 2;
    /**
     * A Handler built without a Looper uses the creating thread's looper, here the main thread, so
     * each message below runs where the views live.
     */
    private Handler mH = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
            // Clearing the drawing mark also pauses narration, so the highlight and the audio stop
            // together.
            case MSG_CLEAR_DRAWING_MARK:
                if (mCoverView != null) {
                    mCoverView.clearDrawingMark();
                }
                if (mMediaPlayer != null) {
                    mMediaPlayer.pause();
                }
                break;
            // The bars auto-hide only in landscape; in portrait they stay shown.
            case MSG_HIDE_CONTROL_BAR:
                if (mViewMode == VIEW_MODE_LANDSCAPE) {
                    hideActionBarAnimation();
                    hideControlBarAnimation();
                }
                break;
            // These names were set by updatePageData just before it posted this message; a null or
            // empty name disables the matching coach button.
            case MSG_UPDATE_PAGE_DATA_IN_UI:
                if (!TextUtils.isEmpty(mPreviewCoachPlaylistName)) {
                    mBtnPreviewCoach.setEnabled(true);
                } else {
                    mBtnPreviewCoach.setEnabled(false);
                }

                if (!TextUtils.isEmpty(mOnlineCoachName)) {
                    mBtnOnlineCoach.setEnabled(true);
                } else {
                    mBtnOnlineCoach.setEnabled(false);
                }

                // The landscape label builds a range with int addition before joining strings.
                // Index 3 gives 3+1=4, then "4 - ", then 3+1+1=5, so "4 - 5". For a blank-first
                // book, index 0 shows "1" and index mPageCount - 1 shows mPageCount alone.
                if (mViewMode == VIEW_MODE_LANDSCAPE && mTextPageIndex != null) {
                    if (mIsBlankFirstBook) {
                        if (mCurrentImageIndex == 0) {
                            mTextPageIndex.setText("1");
                        } else if (mCurrentImageIndex == mPageCount - 1) {
                            mTextPageIndex.setText(mPageCount + "");
                        } else {
                            mTextPageIndex.setText(mCurrentImageIndex + 1 + " - "
                                    + (mCurrentImageIndex + 1 + 1));
                        }
                    } else {
                        mTextPageIndex.setText(mCurrentImageIndex + 1 + " - "
                                + (mCurrentImageIndex + 1 + 1));
                    }

                } else {
                    if (mTextPageIndex != null) {
                        mTextPageIndex.setText("" + (mCurrentImageIndex + 1));
                    }
                }

                // The progress broadcast reports the curl index plus one as read pages, so in
                // landscape it counts spreads; total pages is the current mPageCount.
                Intent intent = new Intent(ACTION_READ_PROGRESS);
                intent.putExtra(EXTRA_READ_PAGES, mCurlView.getCurrentIndex() + 1);
                intent.putExtra(EXTRA_TOTAL_PAGES, mPageCount);
                intent.putExtra(EXTRA_BOOK_ID, mBookId);
                intent.putExtra(EXTRA_FILE_ID, mBookFolderName);
                intent.putExtra(EXTRA_BOOK_NAME, mBookName);
                LocalBroadcastManager.getInstance(BookReaderActivity.this).sendBroadcast(intent);

                // The flow icons are redrawn only when the page has a screen-reader flow.
                if (mCoverView != null && null != mCurrentFlow) {
                    mCoverView.drawIconPageFlow();
                }
                break;
            }
        }
    };

    /**
     * Kept separate from mH; it only schedules mAudioUpdateRunnable and cancels it on completion.
     */
    Handler mHandler = new Handler();
    /**
     * Highlight loop. Every 100 ms while the player plays, each block of the current flow is drawn
     * as current when its first word's start and end, in ms and strictly, surround the playback
     * position. A first word at 1200–1800 is drawn at 1500 but not at 1200. Once the player pauses
     * or stops, the loop stops reposting itself, so each play path posts it again.
     */
    Runnable mAudioUpdateRunnable = new Runnable() {

        @Override
        public void run() {
            if (mMediaPlayer != null && mMediaPlayer.isPlaying()) {
                if (mCurrentFlow != null) {
                    List<Block> blocks = mCurrentFlow.blocks;
                    Block block;
                    for (int i = 0; i < blocks.size(); i++) {
                        block = blocks.get(i);
                        List<Word> words = block.words;
                        if (words.size() > 0) {
                            Word word = block.words.get(0);
                            if (word != null && mMediaPlayer.getCurrentPosition() > word.start
                                    && mMediaPlayer.getCurrentPosition() < word.end) {
                                mCoverView.drawCurrentBlock(mCurrentFlow, i);
                            }
                        }
                    }
                }
                mHandler.postDelayed(mAudioUpdateRunnable, 100);
            }
        }
    };

    /**
     * playWord sets this when a tap has to wait for a clip to prepare. onPrepared sees it and
     * calls seekToWordAndPlay, which clears it.
     */
    private boolean mPlayingWord = false;
    MediaPlayer mMediaPlayer;
    /**
     * Set to true in onPrepared and to false only when onPause releases the player; both play
     * methods do nothing while it is false.
     */
    boolean mIsAudioPrepared = false;
    boolean mIsAutoPlay = false;
    private String mCurrentAudioPath;
    /**
     * Playback and the highlight loop start here only in auto-play mode; a pending word tap seeks
     * and plays either way.
     */
    private OnPreparedListener mOnPreparedListener = new OnPreparedListener() {

        @Override
        public void onPrepared(MediaPlayer mp) {
            Logtag.debug("1 audio playing:" + mp.isPlaying());
            mIsAudioPrepared = true;
            if (mIsAutoPlay) {
                mp.start();
                mHandler.post(mAudioUpdateRunnable);
            }
            if (mPlayingWord) {
                seekToWordAndPlay();
            }
            Logtag.debug("2 audio playing:" + mp.isPlaying());
        }
    };
    String aliterTxt;
    String playTxt;
    /**
     * Moves to the next flow of the page. With flows [A, B, C] and B current, index 1 becomes 2
     * and C's clip is prepared. After C, index 3 is past the end, so playback stops and the
     * highlight loop is cancelled. A current flow that is not in the list gives -1, which becomes
     * 0 and restarts at A. Starting the next clip is left to mOnPreparedListener.
     */
    private OnCompletionListener mOnCompletionListener = new OnCompletionListener() {

        @Override
        public void onCompletion(MediaPlayer mp) {
            Logtag.debug("*** complete is playing:" + mp.isPlaying());
            int index = -1;
            if (mCurrnetFlowList.contains(mCurrentFlow)) {
                index = mCurrnetFlowList.indexOf(mCurrentFlow);
            }
            index++;
            if (index >= 0 && index <= mCurrnetFlowList.size() - 1) {
                mCurrentFlow = mCurrnetFlowList.get(index);
                prepareAudioByPath(mScreenReaderAudioDataMap.get(mCurrentFlow.clipName));
            } else {
                if (mp != null && mp.isPlaying()) {
                    mp.stop();
                }
                mHandler.removeCallbacks(mAudioUpdateRunnable);
            }
        }
    };


    /**
     * checkFile compares extensions by position: 0 to 3 are images, 4 is XML, 5 is MP3 and 6 is
     * text. The match is exact and case-sensitive, so ".JPG" is ignored.
     */
    private String[] mFileExt = { ".jpg", ".png", ".gif", ".bmp", // image
            ".xml", // xml
            ".mp3",// audio
            ".txt",
    };

    private static final int VIEW_MODE_PORTRAIT = 1;
    private static final int VIEW_MODE_LANDSCAPE = 2;
    boolean mIsBlankFirstBook = false;
    /**
     * SizeChangedObserver switches this from the view's size, and changeScreenOrientation sets
     * portrait directly; PageProvider and updatePageData branch on it.
     */
    int mViewMode = VIEW_MODE_PORTRAIT;

    /**
     * The extras use the Define keys that onCreate reads back; progress becomes the starting
     * mCurrentImageIndex.
     */
    public static void openBook(Activity activity, long bookId, String storageName, String bookName, int progress) {
        Intent intent = new Intent(activity, BookReaderActivity.class);
        intent.putExtra(Define.INTENT_EXTRA_KEY_BOOK_ID, bookId);
        intent.putExtra(Define.INTENT_EXTRA_KEY_BOOK_FOLDER_NAME, storageName);
        intent.putExtra(Define.INTENT_EXTRA_KEY_BOOK_NAME, bookName);
        intent.putExtra(Define.INTENT_EXTRA_KEY_READING_PROGRESS, progress);
        activity.startActivity(intent);
    }

    /**
     * The order matters. Window flags come before setContentView, files are loaded before
     * adaptPaddingByScreenOrientation reads the first image, and the curl view gets its start
     * index only after both. The page count taken here comes from getPageCount while mImageList is
     * still empty, so it stays 0 until getPageCount runs again.
     */
    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Android throws if requestWindowFeature is called after content has been set, so it must
        // stay before setContentView.
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);

        dumpWindowInfoForDevice();

        setContentView(R.layout.activity_book_reader);
        mActivity = this;
        mCurlView = (CurlView) findViewById(R.id.curl);
        PageProvider pageProvider = new PageProvider();
        mPageCount = pageProvider.getPageCount();
        mCurlView.setPageProvider(pageProvider);
        mCurlView.setSizeChangedObserver(new SizeChangedObserver());

        mCurlView.setAllowLastPageCurl(false);
        mCurlView.setBackgroundColor(0xFF05455B);
        mCurlView.setCallback(this);

        mCoverView = (BookCoverView) findViewById(R.id.cover_view);
        mCoverView.setCallback(this);

        mActionBar = (RelativeLayout) findViewById(R.id.custom_action_bar);
        mControlBar = (LinearLayout) findViewById(R.id.control_bar);
        mTextPageIndex = (TextView) findViewById(R.id.control_bar_cover);

        mBtnPrev = (ImageView) findViewById(R.id.btn_prev);
        mBtnPrev.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                mCurlView.goToPrePage();
            }
        });

        mBtnNext = (ImageView) findViewById(R.id.btn_next);
        mBtnNext.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                mCurlView.goToNextPage();
            }
        });

        mBtnPreviewCoach = (ImageButton) findViewById(R.id.btn_preview_coach);
        mBtnPreviewCoach.setEnabled(false);
        mBtnPreviewCoach.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                startPreviewCoach();
            }
        });

        mBtnOnlineCoach = (ImageButton) findViewById(R.id.btn_online_coach);
        mBtnOnlineCoach.setEnabled(false);
        mBtnOnlineCoach.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                startOnlineCoach();
            }
        });
        // Frame animation shown on the auto-play button while auto-play is on; changeAutoPlayBtn
        // starts and stops it.
        mAutoPlayingAnim = (AnimationDrawable) getResources()
                .getDrawable(R.anim.btn_auto_playing);

        mBtnAutoPlay = (ImageButton) findViewById(R.id.btn_auto_play);
        mBtnAutoPlay.setEnabled(true);
        // Toggles auto-play. Turning it on restarts the loaded flow from 0 and lets later prepared
        // clips start by themselves; turning it off pauses the player, which also ends the
        // highlight loop.
        mBtnAutoPlay.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mIsAutoPlay) {
                    mIsAutoPlay = false;
                    pauseAudio();
                    changeAutoPlayBtn(false);
                } else {
                    mIsAutoPlay = true;
                    playScreenReader();
                    changeAutoPlayBtn(true);
                }
            }
        });

        ImageView btn_back = (ImageView) findViewById(R.id.btn_back);
        btn_back.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });

        // The glossary button only re-runs updatePageData through showNext.
        ImageView btn_glossary = (ImageView) findViewById(R.id.btn_glossary);
        btn_glossary.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                showNext();
            }
        });

        mBtnOrientation = (ImageView) findViewById(R.id.btn_orientation);
        mBtnOrientation.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                changeScreenOrientation();
            }
        });

        // The reset-size button opens the online coach, exactly like mBtnOnlineCoach.
        mBtnResetSize = (ImageView) findViewById(R.id.btn_reset_size);
        mBtnResetSize.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                startOnlineCoach();
            }
        });
        // When an extra is missing, the book id stays 0, the folder and name stay null, and the
        // start index stays 0.
        Intent intent = getIntent();
        if (intent != null) {
            mBookId = intent.getLongExtra(Define.INTENT_EXTRA_KEY_BOOK_ID, 0);
            mBookFolderName = intent.getStringExtra(Define.INTENT_EXTRA_KEY_BOOK_FOLDER_NAME);
            mBookName = intent.getStringExtra(Define.INTENT_EXTRA_KEY_BOOK_NAME);
            mCurrentImageIndex = intent.getIntExtra(Define.INTENT_EXTRA_KEY_READING_PROGRESS, 0);
        }
        // After a configuration change, the retained curl index replaces the intent's progress.
        if (getLastNonConfigurationInstance() != null) {
            mCurrentImageIndex = (Integer) getLastNonConfigurationInstance();
        }

        mActionBarTitle = (TextView) findViewById(R.id.action_bar_title);
        if (mActionBarTitle != null) {
            if (!TextUtils.isEmpty(mBookName)) {
                mActionBarTitle.setText(mBookName);
            } else {
                mActionBarTitle.setText(R.string.reader_action_bar_default_title);
            }
        }

        // Any failure while scanning or parsing, an empty image folder included, is sent as an
        // error broadcast and the activity stays open.
        try {
            loadFromSdcard();
        } catch (Exception e) {
            notifyOpenBookError();
        }
        adaptPaddingByScreenOrientation();
        mCurlView.setCurrentIndex(mCurrentImageIndex);

        // The coach receives references to the same list and maps, not copies, so it sees exactly
        // the files loaded above; it is then stored on the Lead21 singleton.
        BookPreviewCoach bookPreviewCoach = new BookPreviewCoach();
        bookPreviewCoach.imageList = mImageList;
        bookPreviewCoach.imageMap = mImageMap;
        bookPreviewCoach.previewCoachPlaylistXmlDataMap = mPreviewCoachPlaylistXmlDataMap;
        bookPreviewCoach.previewCoachXmlDataMap = mPreviewCoachXmlDataMap;
        bookPreviewCoach.previewCoachAudioDataMap = mPreviewCoachAudioDataMap;
        Lead21.getInstance().setBookPreviewCoach(bookPreviewCoach);

        mStartTime = System.currentTimeMillis();
        notifyOpenBook();
    }

    /**
     * The open event reports the zero-based playlist index as read pages, while the progress
     * broadcast sends the curl index plus one.
     */
    private void notifyOpenBook() {
        Intent intent = new Intent(ACTION_OPEN_BOOK);
        intent.putExtra(EXTRA_BOOK_ID, mBookId);
        intent.putExtra(EXTRA_FILE_ID, mBookFolderName);
        intent.putExtra(EXTRA_BOOK_NAME, mBookName);
        intent.putExtra(EXTRA_TIMESTAMP, System.currentTimeMillis());
        intent.putExtra(EXTRA_READ_PAGES, mCurrentImageIndex);
        intent.putExtra(EXTRA_TOTAL_PAGES, mPageCount);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    /**
     * Sent from onDestroy with the same book identifiers as the open event, but without page
     * counts.
     */
    private void notifyCloseBook() {
        Intent intent = new Intent(ACTION_CLOSE_BOOK);
        intent.putExtra(EXTRA_BOOK_ID, mBookId);
        intent.putExtra(EXTRA_FILE_ID, mBookFolderName);
        intent.putExtra(EXTRA_BOOK_NAME, mBookName);
        intent.putExtra(EXTRA_TIMESTAMP, System.currentTimeMillis());
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    /**
     * Swaps the button image between the running frame animation and the static icon.
     */
    private void changeAutoPlayBtn(boolean auto) {
        if (auto) {
            mBtnAutoPlay.setImageDrawable(mAutoPlayingAnim);
            mAutoPlayingAnim.start();
        } else {
            mAutoPlayingAnim.stop();
            mBtnAutoPlay.setImageResource(R.drawable.autoplay_icon);
        }
    }

    long mStartTime;

    /**
     * When the page has no preview playlist, the button is disabled and nothing opens; otherwise
     * the playlist key and the decoded page size go to the preview-coach screen.
     */
    private void startPreviewCoach() {
        if (TextUtils.isEmpty(mPreviewCoachPlaylistName)) {
            mBtnPreviewCoach.setEnabled(false);
        } else {
            Intent intent = new Intent(this, BookReaderPreviewCoachActivity.class);
            intent.putExtra(Define.INTENT_EXTRA_KEY_PLAYLIST_ID, mPreviewCoachPlaylistName);
            intent.putExtra("bookResWidth", mBookResWidth);
            intent.putExtra("bookResHeight", mBookResHeight);
            startActivity(intent);
        }
    }

    /**
     * The coach object is passed through the Lead21 singleton rather than the intent; only the
     * page size goes in extras.
     */
    private void startOnlineCoach() {
        if (mCurrentOnlineCoach == null) {
            mBtnOnlineCoach.setEnabled(false);
        } else {
            Lead21.getInstance().setOnlineCoach(mCurrentOnlineCoach);
            Intent intent = new Intent(this, BookReaderOnlineCoachActivity.class);
            intent.putExtra("bookResWidth", mBookResWidth);
            intent.putExtra("bookResHeight", mBookResHeight);
            startActivity(intent);
        }
    }

    @Override
    protected void onDestroy() {
        notifyCloseBook();
        super.onDestroy();
    }

    /**
     * Only logs. The smallest width in dp is the shorter side divided by density: 720x1280 at
     * density 2.0 gives 360.
     */
    private void dumpWindowInfoForDevice() {
        DisplayMetrics dm = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(dm);
        int width = dm.widthPixels;
        int height = dm.heightPixels;
        float density = dm.density;
        int mini = dm.widthPixels < dm.heightPixels ? dm.widthPixels : dm.heightPixels;
        float dpWidth = mini / dm.density;
        Logtag.debug(" [Gold Log] device w,h:" + dm.widthPixels + "," + dm.heightPixels
                + ",density:" + dm.density + "|densityDpi:" + dm.densityDpi
                + ",smallestWidthDp: " + dpWidth);
    }

    /**
     * Flips orientation from the current display shape and converts the curl index between single
     * pages and spreads. Going to landscape, blank-first uses (cur+1)/2, so 5 becomes 3; otherwise
     * (cur+2)/2, so 4 becomes 3. Going to portrait, blank-first uses cur*2-1, so 3 becomes 5;
     * otherwise cur*2-2, so 3 becomes 4. A square display matches neither branch and nothing
     * changes.
     */
    private void changeScreenOrientation() {
        DisplayMetrics dm = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(dm);
        int width = dm.widthPixels;
        int height = dm.heightPixels;
        float density = dm.density;
        dumpWindowInfoForDevice();
        if (dm.widthPixels < dm.heightPixels) {
            mActionBar.setVisibility(View.INVISIBLE);
            mControlBar.setVisibility(View.INVISIBLE);
            int cur = mCurlView.getCurrentIndex();
            if (mIsBlankFirstBook) {
                mCurlView.setCurrentIndex((cur + 1) / 2);
            } else {
                mCurlView.setCurrentIndex((cur + 2) / 2);
            }
            // mViewMode is not changed here; SizeChangedObserver sets landscape once the view is
            // resized.
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
            mBtnOrientation.setImageResource(R.drawable.orientation_port);
        } else if (dm.widthPixels > dm.heightPixels) {
            mActionBar.setVisibility(View.VISIBLE);
            mControlBar.setVisibility(View.VISIBLE);
            mViewMode = VIEW_MODE_PORTRAIT;
            int cur = mCurlView.getCurrentIndex();
            if (mIsBlankFirstBook) {
                mCurlView.setCurrentIndex((cur * 2) - 1);
            } else {
                mCurlView.setCurrentIndex((cur * 2) - 2);
            }
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
            mBtnOrientation.setImageResource(R.drawable.orientation_land);
        }
        dumpWindowInfoForDevice();
        adaptPaddingByScreenOrientation();
    }

    /**
     * Decrypts the first image's bytes and reads only its bounds (inJustDecodeBounds) to get the
     * book's page size, then derives the cover view's scale and padding. Failures are swallowed
     * and the previous size is kept.
     */
    private void adaptPaddingByScreenOrientation() {
        DisplayMetrics dm = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(dm);
        int width = dm.widthPixels;
        int height = dm.heightPixels;
        float density = dm.density;
        mScreenWidth = dm.widthPixels;
        mScreenHeight = dm.heightPixels;
        if (mImageList != null && !mImageList.isEmpty()) {
            GFile imageFile = mImageList.get(0);
            InputStream in = null;
            ByteArrayOutputStream bout = null;
            Options options = new Options();
            options.inJustDecodeBounds = true;
            try {
                in = new FileInputStream(imageFile.path);
                bout = new ByteArrayOutputStream();
                IOUtils.copy(in, bout);
                in.close();
                byte[] encByte = bout.toByteArray();
                bout.close();
                byte[] data = LeadUtils.decrypt(encByte, LeadUtils.getProcessKey());
                BitmapFactory.decodeByteArray(data, 0, data.length, options);
                mBookResWidth = options.outWidth;
                mBookResHeight = options.outHeight;
                Logtag.debug(" ***>>>>>  options w,h" + options.outWidth + "," + options.outHeight);
            } catch (Exception e) {
            }
        } else {
            Logtag.debug("image load faild!");
        }
        float bookResWh = mBookResWidth / mBookResHeight;
        float dpWidth = (dm.widthPixels < dm.heightPixels ? dm.widthPixels : dm.heightPixels)
                / dm.density;
        mMarginX = 0;
        mMarginY = 0;
        paddingX = 0;
        paddingY = 0;
        scale = 1;
        // Landscape: scale is 630 divided by screen height, and one page's width is height times
        // the image's width-to-height ratio; the padding is what remains of half the screen. For
        // 1280x720 with a 993x1200 image, the ratio is 0.8275, page width 595, paddingX
        // 640-595=45, mMarginX 45/1280≈0.035 and scale 0.875.
        if (dm.widthPixels > dm.heightPixels) {

            float defaultH = 630;
            scale = defaultH / height;
            int bookW = (int) (height * bookResWh);
            paddingX = width / 2 - bookW;
            mMarginX = (float) paddingX / width;
            Logtag.debug("==> landscape mMarginX:" + mMarginX);
        } else {
            float defaultWidth = 522;
            scale = defaultWidth / width;
            int bookH = (int) (width / bookResWh);
            paddingY = (height - bookH) / 2;
            mMarginY = (float) paddingY / height;
        }
        Logtag.debug("*** Coor scale:" + scale + ",padding:" + paddingX + "," + paddingY);
        // Only the cover view gets scale and padding here; the curl view's margins are applied
        // later in onSizeChanged.
        mCoverView.setScale(scale);
        mCoverView.setPadding(paddingX, paddingY);
    }

    /**
     * Slides the control bar down by its measured height over 600 ms. At the end it turns
     * invisible only if the screen is still landscape; otherwise it is left visible.
     */
    private void hideControlBarAnimation() {
        if (mControlBar != null) {
            Animation t1 = new TranslateAnimation(0, 0, 0, mControlBar.getMeasuredHeight());
            t1.setDuration(600);
            t1.setInterpolator(AnimationUtils.loadInterpolator(mActivity,
                    android.R.anim.decelerate_interpolator));
            t1.setAnimationListener(new AnimationListener() {
                @Override
                public void onAnimationEnd(Animation animation) {
                    if (mControlBar != null) {
                        if (mViewMode == VIEW_MODE_LANDSCAPE) {
                            mControlBar.setVisibility(View.INVISIBLE);
                        } else {
                            mControlBar.setVisibility(View.VISIBLE);
                        }
                    }
                }

                @Override
                public void onAnimationRepeat(Animation animation) {
                }

                @Override
                public void onAnimationStart(Animation animation) {
                }
            });
            mControlBar.startAnimation(t1);
        }
    }

    /**
     * Runs only when the bar is not visible. After sliding in, in landscape, it restarts the
     * 3-second hide timer, dropping any pending hide first so repeated taps extend the delay; that
     * one message hides both bars.
     */
    private void showControlBarAnimation() {
        if (mControlBar != null && mControlBar.getVisibility() != View.VISIBLE) {
            Animation t1 = new TranslateAnimation(0, 0, mControlBar.getMeasuredHeight(), 0);
            t1.setDuration(600);
            t1.setInterpolator(AnimationUtils.loadInterpolator(mActivity,
                    android.R.anim.decelerate_interpolator));
            t1.setAnimationListener(new AnimationListener() {
                @Override
                public void onAnimationEnd(Animation animation) {
                    if (mViewMode == VIEW_MODE_LANDSCAPE) {
                        if (mH.hasMessages(MSG_HIDE_CONTROL_BAR)) {
                            mH.removeMessages(MSG_HIDE_CONTROL_BAR);
                        }
                        mH.sendEmptyMessageDelayed(MSG_HIDE_CONTROL_BAR, 3000);
                    }

                }

                @Override
                public void onAnimationRepeat(Animation animation) {
                }

                @Override
                public void onAnimationStart(Animation animation) {
                    if (mControlBar != null) {
                        mControlBar.setVisibility(View.VISIBLE);
                    }
                }
            });
            mControlBar.startAnimation(t1);
            mControlBar.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Same as hideControlBarAnimation, but it slides upward by the negative of the action bar's
     * height.
     */
    private void hideActionBarAnimation() {
        if (mActionBar != null) {
            Animation t1 = new TranslateAnimation(0, 0, 0, -mActionBar.getMeasuredHeight());
            t1.setDuration(600);
            t1.setInterpolator(AnimationUtils.loadInterpolator(mActivity,
                    android.R.anim.decelerate_interpolator));
            t1.setAnimationListener(new AnimationListener() {
                @Override
                public void onAnimationEnd(Animation animation) {
                    if (mActionBar != null) {
                        if (mViewMode == VIEW_MODE_LANDSCAPE) {
                            mActionBar.setVisibility(View.INVISIBLE);
                        } else {
                            mActionBar.setVisibility(View.VISIBLE);
                        }
                    }
                }

                @Override
                public void onAnimationRepeat(Animation animation) {
                }

                @Override
                public void onAnimationStart(Animation animation) {
                }
            });
            mActionBar.startAnimation(t1);
        }
    }

    /**
     * Mirror of showControlBarAnimation for the action bar. Both schedule the same
     * MSG_HIDE_CONTROL_BAR, so whichever finishes last sets the timer.
     */
    private void showActionBarAnimation() {
        if (mActionBar != null && mActionBar.getVisibility() != View.VISIBLE) {
            Animation t1 = new TranslateAnimation(0, 0, -mActionBar.getMeasuredHeight(), 0);
            t1.setDuration(600);
            t1.setInterpolator(AnimationUtils.loadInterpolator(mActivity,
                    android.R.anim.decelerate_interpolator));
            t1.setAnimationListener(new AnimationListener() {
                @Override
                public void onAnimationEnd(Animation animation) {
                    if (mViewMode == VIEW_MODE_LANDSCAPE) {
                        if (mH.hasMessages(MSG_HIDE_CONTROL_BAR)) {
                            mH.removeMessages(MSG_HIDE_CONTROL_BAR);
                        }
                        mH.sendEmptyMessageDelayed(MSG_HIDE_CONTROL_BAR, 3000);
                    }
                }

                @Override
                public void onAnimationRepeat(Animation animation) {
                }

                @Override
                public void onAnimationStart(Animation animation) {
                    if (mActionBar != null) {
                        mActionBar.setVisibility(View.VISIBLE);
                    }
                }
            });
            mActionBar.startAnimation(t1);
            mActionBar.setVisibility(View.VISIBLE);
        }
    }

    /**
     * The player is released on each pause, so audio state starts over. onResume's updatePageData
     * prepares the current page's clip again.
     */
    @Override
    protected void onPause() {
        super.onPause();
        mCurlView.onPause();
        if (mMediaPlayer != null) {
            mMediaPlayer.stop();
            mMediaPlayer.release();
            mMediaPlayer = null;
            mIsAudioPrepared = false;
        }
    }

    /**
     * Pauses without releasing, so playback can resume from the same position; the highlight loop
     * stops because isPlaying turns false.
     */
    private void pauseAudio() {
        if (mMediaPlayer != null) {
            mMediaPlayer.pause();
        }
    }

    /**
     * Page data is refreshed on each resume, and any exception becomes an error broadcast.
     */
    @Override
    protected void onResume() {
        super.onResume();
        mCurlView.onResume();
        try {
            updatePageData();
        } catch (Exception e) {
            notifyOpenBookError();
        }
    }

    /**
     * Builds the lists and maps from the book folder, then sorts the collected lists by file name
     * before reordering images and parsing XML.
     */
    private void loadFromSdcard() {
        File book = new File(LeadUtils.getDataPath() + mBookFolderName);
        Logtag.debug(" --> load book path:" + book.getPath());
        checkFile(book);
        Logtag.debug("" + mImageList.size());
        Comparator comparator = new ComparatorPic();
        Collections.sort(mImageList, comparator);
        Collections.sort(mAudioList, comparator);
        Collections.sort(mScreenReaderXmlList, comparator);
        Collections.sort(mPreviewCoachPlaylistXmlList, comparator);
        Collections.sort(mPreviewCoachXmlList, comparator);
        Collections.sort(mOnlineCoachXmlList, comparator);

        // If the first sorted image's name contains "0000", it moves to the end and the last image
        // moves to the front: [p0000, p0001, ..., p0020] becomes [p0020, p0001, ..., p0019,
        // p0000]. An empty list throws here, and onCreate reports it.
        if (mImageList.get(0).name.contains("0000")) {
            GFile img0000 = mImageList.get(0);
            GFile imgCover = mImageList.get(mImageList.size() - 1);
            mImageList.remove(0);
            mImageList.remove(mImageList.size() - 1);
            mImageList.add(mImageList.size(), img0000);
            mImageList.add(0, imgCover);
        }

        // Parse results are keyed by XML file name; a null result adds no entry, so later lookups
        // find no key for that file.
        for (GFile file : mScreenReaderXmlList) {
            if (!TextUtils.isEmpty(file.path)) {
                XmlParserScreenReader xml = new XmlParserScreenReader(file.path);
                XmlParserScreenReader.Page page = xml.parser();
                if (page != null) {
                    mScreenReaderXmlDataMap.put(file.name, page);
                }

            }
        }

        for (GFile file : mPreviewCoachPlaylistXmlList) {
            XmlParserPlaylist xml = new XmlParserPlaylist(file.path);
            Playlist playlist = xml.parser();
            if (playlist != null) {
                mPreviewCoachPlaylistXmlDataMap.put(file.name, playlist);
            }
        }

        for (GFile file : mPreviewCoachXmlList) {
            XmlParserCoach xml = new XmlParserCoach(file.path);
            BookPageCoach pageCoach = xml.parser();
            if (pageCoach != null) {
                mPreviewCoachXmlDataMap.put(file.name, pageCoach);
            }
        }
        for (GFile file : mOnlineCoachXmlList) {
            XmlParserCoach xml = new XmlParserCoach(file.path);
            BookPageCoach pageCoach = xml.parser();
            if (pageCoach != null) {
                mOnlineCoachXmlDataMap.put(file.name, pageCoach);
            }
        }
    }

    /**
     * True only on the last curl page, which in landscape is the last spread.
     */
    public boolean isFinishedRead() {
        return mCurlView.getCurrentIndex() + 1 == mPageCount;
    }

    /**
     * Audio files are stored encrypted. Each clip is read whole, decrypted, and written to
     * ".lead/" under the app's private files dir, with a ".nomedia" marker so media scanners skip
     * it, then played from there. The copy keeps the source file name and is overwritten each
     * time. The player is reused through reset. Any failure, a null path included, is printed and
     * swallowed, and mCurrentAudioPath stays unchanged.
     */
    private void prepareAudioByPath(String path) {
        try {
            if (mMediaPlayer == null) {
                mMediaPlayer = new MediaPlayer();
                mMediaPlayer.setOnPreparedListener(mOnPreparedListener);
                mMediaPlayer.setOnCompletionListener(mOnCompletionListener);
            } else {
                mMediaPlayer.reset();
            }
            File file = new File(path);

            FileInputStream fis = new FileInputStream(file);
            ByteArrayOutputStream bout = new ByteArrayOutputStream();
            IOUtils.copy(fis, bout);
            fis.close();
            byte[] encByte = bout.toByteArray();
            bout.close();

            byte[] data = LeadUtils.decrypt(encByte, LeadUtils.getProcessKey());

            File dir = new File(getFilesDir(), ".lead/");
            if (!dir.exists()) {
                dir.mkdirs();
            }
            File nomedia = new File(dir, ".nomedia");
            if (!nomedia.exists()) {
                nomedia.createNewFile();
            }

            File destFile = new File(dir, file.getName());
            FileOutputStream fout = new FileOutputStream(destFile);
            fout.write(data);
            fout.flush();
            fout.close();

            // The descriptor's stream can be closed once setDataSource returns; prepare() then
            // blocks until the clip is ready.
            FileInputStream fisTmp = new FileInputStream(destFile);
            mMediaPlayer.setDataSource(fisTmp.getFD());
            fisTmp.close();
            mMediaPlayer.prepare();

            mCurrentAudioPath = path;
            Logtag.debug(" play audioPath:" + mCurrentAudioPath);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Handles a tapped word and ignores flows without screen-reader audio. If the flow's clip is
     * already loaded, it seeks at once; otherwise it loads the clip and leaves the seek to
     * onPrepared through mPlayingWord.
     */
    @Override
    public void playWord(int left, int blockIndex, Flow flow, Block block, Word word) {
        if (flow == null || !mScreenReaderAudioDataMap.containsKey(flow.clipName)
                || TextUtils.isEmpty(mScreenReaderAudioDataMap.get(flow.clipName))) {
            return;
        }
        mPlayingWord = true;
        mBlockIndex = blockIndex;
        mCurrentFlow = flow;
        mBlock = block;
        mWord = word;
        if (!TextUtils.isEmpty(mCurrentAudioPath)) {
            if (!mCurrentAudioPath.equals(mScreenReaderAudioDataMap.get(mCurrentFlow.clipName))) {
                prepareAudioByPath(mScreenReaderAudioDataMap.get(mCurrentFlow.clipName));
            } else {
                seekToWordAndPlay();
            }
        } else {
            prepareAudioByPath(mScreenReaderAudioDataMap.get(mCurrentFlow.clipName));
        }
    }

    /**
     * Clears the pending flag first, starts the player if needed, jumps to the word's start in
     * milliseconds, highlights its block and restarts the highlight loop. Nothing happens until
     * the player is prepared.
     */
    private void seekToWordAndPlay() {
        mPlayingWord = false;
        if (mMediaPlayer != null && mIsAudioPrepared) {
            if (!mMediaPlayer.isPlaying()) {
                mMediaPlayer.start();
            }
            mMediaPlayer.seekTo((int) mWord.start);
            mCoverView.drawCurrentBlock(mCurrentFlow, mBlockIndex);
            mHandler.post(mAudioUpdateRunnable);
        }
    }

    /**
     * Plays the loaded flow from the beginning; called when auto-play is switched on.
     */
    public void playScreenReader() {
        if (mMediaPlayer != null && mIsAudioPrepared) {
            if (!mMediaPlayer.isPlaying()) {
                mMediaPlayer.start();
            }
            mMediaPlayer.seekTo(0);
            mHandler.post(mAudioUpdateRunnable);
        }
    }

    /**
     * Walks the folder depth-first and sorts each file into a list or map by extension and by
     * which Define path marker its path contains. The extension starts at the last dot, so
     * "p.01.jpg" gives ".jpg", and names without a dot are skipped. A null listFiles result, such
     * as from an unreadable directory, is skipped.
     */
    private void checkFile(File file) {
        Logtag.debug("check file: " + file.getAbsolutePath() + ", existed: " + file.exists());
        if (file.isDirectory()) {
            File[] files = file.listFiles();
            if (files != null) {
                for (int i = 0; i < files.length; i++) {
                    checkFile(files[i]);
                }
            }
        } else if (file.isFile()) {
            int dot = file.getName().lastIndexOf(".");
            if (dot > -1 && (dot < (file.getName().length()))) {
                String extriName = file.getName().substring(dot, file.getName().length());
                if (extriName.equals(mFileExt[0]) || extriName.equals(mFileExt[1])
                        || extriName.equals(mFileExt[2]) || extriName.equals(mFileExt[3])) {
                    // Images under the highlight or icon paths are kept out of the page list and
                    // map.
                    if (!file.getPath().contains(Define.PATH_IMAGE_HIGHLIGHTS)
                            && !file.getPath().contains(Define.PATH_IMAGE_ICONS)) {
                        GFile pic = new GFile();
                        pic.name = file.getName();
                        pic.path = file.getPath();
                        mImageList.add(pic);
                        mImageMap.put(pic.name, pic);
                    }
                } else if (extriName.equals(mFileExt[4])) {
                    GFile xml = new GFile();
                    xml.name = file.getName();
                    xml.path = file.getPath();
                    Logtag.debug("path:" + file.getPath());
                    // The online-coach path is tested first, so a path matching several markers
                    // lands in the online-coach lists; XML in no known folder is dropped.
                    if (file.getPath().contains(Define.PATH_XML_ONLINE_COACH)) {
                        Logtag.debug("--> xml/oc:" + file.getPath());
                        Logtag.debug("--> file.getName():" + file.getName());
                        if (file.getName().contains(Define.FILE_NAME_PLAYLIST_XML_OC_PR_COACH)) {
                            mOnlineCoachPlaylistXmlList.add(xml);
                        } else {
                            mOnlineCoachXmlList.add(xml);
                        }
                    } else if (file.getPath().contains(Define.PATH_XML_PREVIEW_COACH)) {
                        if (file.getName().contains(Define.FILE_NAME_PLAYLIST_XML_OC_PR_COACH)) {
                            mPreviewCoachPlaylistXmlList.add(xml);
                        } else {
                            mPreviewCoachXmlList.add(xml);
                        }
                    } else if (file.getPath().contains(Define.PATH_XML_SCREEN_READER)) {
                        mScreenReaderXmlList.add(xml);
                    }
                } else if (extriName.equals(mFileExt[5])) {
                    GFile audio = new GFile();
                    audio.name = file.getName();
                    audio.path = file.getPath();
                    // Only screen-reader audio also goes into mAudioList; coach audio is kept only
                    // in its name-to-path map.
                    if (file.getPath().contains(Define.PATH_AUDIO_ONLINE_COACH)) {
                        mOnlineCoachAudioDataMap.put(file.getName(), file.getPath());
                    } else if (file.getPath().contains(Define.PATH_AUDIO_PREVIEW_COACH)) {
                        mPreviewCoachAudioDataMap.put(file.getName(), file.getPath());
                    } else if (file.getPath().contains(Define.PATH_AUDIO_SCREEN_READER)) {
                        mAudioList.add(audio);
                        mScreenReaderAudioDataMap.put(file.getName(), file.getPath());
                    }
                } else if (extriName.equals(mFileExt[6])) {
                    GFile txt = new GFile();
                    txt.name = file.getName();
                    txt.path = file.getPath();
                    {
                        Logtag.debug("--> file.getName():" + file.getName());
                        Logtag.debug("    file.getPath():" + file.getPath());
                        // The return value is discarded. What matters is that reading the page
                        // list fills mImagePlaylist and sets mIsBlankFirstBook.
                        if (file.getPath().contains(Define.PATH_TXT_PAGELIST)) {
                            playTxt = file.getPath();
                            readTxtSdcardFile(playTxt);
                        } else if (file.getPath().contains(Define.PATH_TXT_ALTERNATES)) {
                            aliterTxt = file.getPath();
                            readTxtSdcardFile(aliterTxt);
                        }
                    }
                }
            }
        }

    }

    private void analyseTxt(String path) {
    }

    /**
     * Decrypts a text file and decodes it as UTF-8. For a path ending in "pagelist.txt" it splits
     * lines on CRLF: each name runs up to the first CR, and parsing resumes after the first LF.
     * "a\r\nb\r\nc" gives a, b, then the leftover c, and the odd count appends "blank" to make [a,
     * b, c, blank]. A trailing CRLF leaves nothing over. The list is not cleared first, so a
     * second page list appends.
     */
    public String readTxtSdcardFile(String path) {
        String res = "";
        try {
            FileInputStream fin = new FileInputStream(path);
            ByteArrayOutputStream bout = new ByteArrayOutputStream();
            IOUtils.copy(fin, bout);
            fin.close();
            byte[] encByte = bout.toByteArray();
            bout.close();

            byte[] data = LeadUtils.decrypt(encByte, LeadUtils.getProcessKey());
            res = EncodingUtils.getString(data, "UTF-8");
        } catch (Exception e) {
            e.printStackTrace();
        }
        Logtag.debug(">>:" + res);

        if (path.endsWith("pagelist.txt")) {
            while (res.contains("\r\n")) {
                String fileName = res.substring(0, res.indexOf(13));
                res = res.substring(res.indexOf(10) + 1);
                mImagePlaylist.add(fileName);
            }
            if (!TextUtils.isEmpty(res)) {
                mImagePlaylist.add(res);
                res = "";
            }

            if (mImagePlaylist.size() % 2 == 1) {
                mImagePlaylist.add(BLANK_PAGE_NAME);
            }
        }

        // Runs for every text file read, not just the page list; it only checks whether the
        // playlist already begins with the blank page.
        if (mImagePlaylist != null && !mImagePlaylist.isEmpty()
                && mImagePlaylist.get(0).equals(BLANK_PAGE_NAME)) {
            mIsBlankFirstBook = true;
        }
        return res;
    }

    /**
     * Passes the curl index across a configuration change; onCreate puts it into
     * mCurrentImageIndex.
     */
    @Override
    public Object onRetainNonConfigurationInstance() {
        return mCurlView.getCurrentIndex();
    }

    /**
     * Loads one page's screen-reader data on the UI thread, replacing the page name's extension,
     * if any, with ".xml": "p0005.jpg" and "p0005" both give "p0005.xml". With flows, it shows the
     * page, prepares the first flow's clip and rebuilds the flow list. Without flows, it clears
     * the page, flow, list and mCurrentAudioPath, so the next tap loads audio afresh.
     * runOnUiThread runs at once when already on that thread.
     */
    private void checkAndPrepareScreenReaderOnUiThread(final String name) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                final String xmlName = name.contains(".") ? name
                        .substring(0, name.lastIndexOf(".")) + ".xml" : name + ".xml";
                if (mScreenReaderXmlDataMap.containsKey(xmlName)
                        && mScreenReaderXmlDataMap.get(xmlName) != null
                        && !mScreenReaderXmlDataMap.get(xmlName).flows.isEmpty()) {
                    Page page = mScreenReaderXmlDataMap.get(xmlName);
                    mCurrentPage = page;
                    mCoverView.setPageData(mCurrentPage);
                    mCurrentFlow = page.flows.get(0);
                    String audioName = mCurrentFlow.clipName;
                    if (mScreenReaderAudioDataMap.containsKey(audioName)
                            && mScreenReaderAudioDataMap.get(audioName) != null) {
                        prepareAudioByPath(mScreenReaderAudioDataMap.get(audioName));
                    }
                    mCurrnetFlowList.clear();
                    for (Flow flow : page.flows) {
                        if (flow != null) {
                            mCurrnetFlowList.add(flow);
                        }
                    }
                } else {
                    mCurrentPage = null;
                    mCoverView.setPageData(mCurrentPage);
                    mCurrentFlow = null;
                    mCurrentAudioPath = null;
                    mCurrnetFlowList.clear();
                }
            }
        });
    }

    /**
     * Two-page version. The left page's flows, then the right page's, go into one list, so
     * completion plays through the left page before the right. The clip prepared is the left
     * page's first flow, or the right page's if the left has none; with neither, the flow and
     * audio path are cleared.
     */
    private void checkAndPrepareScreenReaderOnUiThreadTwo(final String name, final String name2) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // check left page
                final String xmlName = name.contains(".") ? name
                        .substring(0, name.lastIndexOf(".")) + ".xml" : name + ".xml";

                Page pageL = null;
                Page pageR = null;

                // The list is cleared before either page is checked, so a spread with no data
                // leaves it empty.
                mCurrnetFlowList.clear();
                if (mScreenReaderXmlDataMap.containsKey(xmlName)
                        && mScreenReaderXmlDataMap.get(xmlName) != null
                        && !mScreenReaderXmlDataMap.get(xmlName).flows.isEmpty()) {
                    pageL = mScreenReaderXmlDataMap.get(xmlName);
                    for (Flow flow : pageL.flows) {
                        if (flow != null) {
                            mCurrnetFlowList.add(flow);
                        }
                    }
                }

                // check right page
                final String xmlName2 = name2.contains(".") ? name2.substring(0,
                        name2.lastIndexOf(".")) + ".xml" : name2 + ".xml";
                if (mScreenReaderXmlDataMap.containsKey(xmlName2)
                        && mScreenReaderXmlDataMap.get(xmlName2) != null
                        && !mScreenReaderXmlDataMap.get(xmlName2).flows.isEmpty()) {
                    pageR = mScreenReaderXmlDataMap.get(xmlName2);
                    for (Flow flow : pageR.flows) {
                        if (flow != null) {
                            mCurrnetFlowList.add(flow);
                        }
                    }
                }

                // play left
                if (pageL != null) {
                    mCurrentFlow = pageL.flows.get(0);
                    String audioName = mCurrentFlow.clipName;
                    if (mScreenReaderAudioDataMap.containsKey(audioName)
                            && mScreenReaderAudioDataMap.get(audioName) != null) {
                        prepareAudioByPath(mScreenReaderAudioDataMap.get(audioName));
                    }
                } else if (pageR != null) { // play right
                    mCurrentFlow = pageR.flows.get(0);
                    String audioName = mCurrentFlow.clipName;
                    if (mScreenReaderAudioDataMap.containsKey(audioName)
                            && mScreenReaderAudioDataMap.get(audioName) != null) {
                        prepareAudioByPath(mScreenReaderAudioDataMap.get(audioName));
                    }
                } else { // do not play
                    mCurrentFlow = null;
                    mCurrentAudioPath = null;
                }

                mCurrentPage = pageL;
                mCurrentPage2 = pageR;
                mCoverView.setPageDataTwo(mCurrentPage, mCurrentPage2);
            }
        });
    }
    
    /**
     * Landscape gate: updatePageData skips the UI message until updatePage has rendered a page at
     * full screen height. onSizeChanged resets it when returning to portrait.
     */
    boolean isUpdated;
    private boolean isTwoPagesMode() {
        return mViewMode == VIEW_MODE_LANDSCAPE;
    }

    /**
     * Maps the curl index to a playlist index, updates reading progress, resolves the shown page
     * names and their screen-reader data, finds coach data for the page, then posts one UI
     * refresh. Callers wrap it in try/catch because bad names or indices throw here.
     */
    private void updatePageData() {
        if (mCoverView == null || mImagePlaylist.isEmpty()) {
            return;
        }
        // Landscape, blank-first: curl 3 gives 3*2-1 = 5; otherwise 3*2-2 = 4. Portrait uses the
        // curl index as is.
        if (isTwoPagesMode()) {
            if (mIsBlankFirstBook) {
                mCurrentImageIndex = (mCurlView.getCurrentIndex() * 2) - 1;
            } else {
                mCurrentImageIndex = mCurlView.getCurrentIndex() * 2 - 2;
            }
        } else {
            mCurrentImageIndex = mCurlView.getCurrentIndex();
        }
        // Float math: index 4 of 20 pages gives 5/20*100 = 25. A page count of 0 divides to
        // Infinity; the int cast turns that into Integer.MAX_VALUE and the clamp cuts it to 100.
        float current = (mCurrentImageIndex + 1);
        float progress = (current / (mPageCount)) * 100;
        if (mReadingProgress < progress) {
            mReadingProgress = (int) progress;
        }
        Logtag.debug("progress -->" + progress + ",mReadingProgress ----> " + mReadingProgress);
        if (mReadingProgress < 0) {
            mReadingProgress = 0;
        } else if (mReadingProgress > 100) {
            mReadingProgress = 100;
        }

        // Clamps the index so list lookups stay in range. In landscape, index+1 must stay inside
        // the playlist: with size 10, index 9 drops to 8.
        if (mCurrentImageIndex < 0) {
            mCurrentImageIndex = 0;
        }

        if (isTwoPagesMode()) {
            if (mCurrentImageIndex + 1 > mImagePlaylist.size() - 1) {
                mCurrentImageIndex = mImagePlaylist.size() - 2;
            }
        } else {
            if (mCurrentImageIndex > mImagePlaylist.size() - 1) {
                mCurrentImageIndex = mImagePlaylist.size() - 1;
            }
        }

        if (isTwoPagesMode()) {
            // A blank-first spread uses entries index+1 and index+2, each falling back to "blank"
            // past the end. At index 0 the left page is forced blank and the right is entry 1.
            if (mIsBlankFirstBook) {
                if (mCurrentImageIndex + 1 >= 0
                        && mCurrentImageIndex + 1 <= mImagePlaylist.size() - 1) {
                    mCurrentPageName = mImagePlaylist.get(mCurrentImageIndex + 1);
                } else {
                    mCurrentPageName = BLANK_PAGE_NAME;
                }

                if (mCurrentImageIndex + 2 >= 0
                        && mCurrentImageIndex + 2 <= mImagePlaylist.size() - 1) {
                    mCurrentPageName2 = mImagePlaylist.get(mCurrentImageIndex + 2);
                } else {
                    mCurrentPageName2 = BLANK_PAGE_NAME;
                }

                if (mCurrentImageIndex == 0) {
                    mCurrentPageName = BLANK_PAGE_NAME;
                    mCurrentPageName2 = mImagePlaylist.get(mCurrentImageIndex + 1);
                }
            } else {
                // Otherwise the left page is entry index and the right is entry index+1, or
                // "blank" past the end.
                mCurrentPageName = mImagePlaylist.get(mCurrentImageIndex);
                if (mCurrentImageIndex + 1 >= 0
                        && mCurrentImageIndex + 1 <= mImagePlaylist.size() - 1) {
                    mCurrentPageName2 = mImagePlaylist.get(mCurrentImageIndex + 1);
                } else {
                    mCurrentPageName2 = BLANK_PAGE_NAME;
                }
            }

            checkAndPrepareScreenReaderOnUiThreadTwo(mCurrentPageName, mCurrentPageName2);
        } else {
            // In portrait, a blank-first book skips the leading blank entry by reading index+1.
            if (mIsBlankFirstBook) {
                if (mCurrentImageIndex + 1 >= 0
                        && mCurrentImageIndex + 1 <= mImagePlaylist.size() - 1) {
                    mCurrentPageName = mImagePlaylist.get(mCurrentImageIndex + 1);
                } else {
                    mCurrentPageName = BLANK_PAGE_NAME;
                }
            } else {
                mCurrentPageName = mImagePlaylist.get(mCurrentImageIndex);
            }

            checkAndPrepareScreenReaderOnUiThread(mCurrentPageName);
        }
            
        Logtag.debug(" < !!! udpate page index: " + mCurrentImageIndex + " >");
        // Reset here so that a page without coach data leaves both names null and the buttons
        // disabled.
        mPreviewCoachPlaylistName = null;
        mOnlineCoachName = null;

        // Coach lookups use the sorted image file list, not the playlist, at the same index. The
        // name loses its extension and its last four characters become the id: "p0012.jpg" gives
        // "p0012" and "0012". A name shorter than four characters throws.
        String name = mImageList.get(mCurrentImageIndex).name;
        name = name.substring(0, name.lastIndexOf('.'));

        Iterator<Map.Entry<String, Playlist>> iterator2 = mPreviewCoachPlaylistXmlDataMap.entrySet()
                .iterator();
        // The first preview playlist whose id contains those four characters wins. HashMap
        // iteration order is unspecified, so with several matches the choice is arbitrary.
        while (iterator2.hasNext()) {
            Map.Entry<String, Playlist> entry = iterator2.next();
            String id = name.substring(name.length() - 4, name.length());
            Log.d("Coach", name + ", " + id);
            if (entry.getValue().id.contains(id)) {
                mPreviewCoachPlaylistName = entry.getKey();
                break;
            }
        }

        // Takes the first online-coach file name that contains the page name, again in HashMap
        // order.
        Iterator<String> iterator = mOnlineCoachXmlDataMap.keySet().iterator();
        while (iterator.hasNext()) {
            String coachName = iterator.next();
            if (coachName.contains(name)) {
                mOnlineCoachName = coachName;
                break;
            }
        }

        // The coach's pages field is split at its last comma into left and right names, for
        // example "p0012,p0013"; each name plus ".jpg" is looked up for a path, and a missing
        // image throws. The coach's audio is its own file name with ".mp3" in place of the
        // extension.
        if (!TextUtils.isEmpty(mOnlineCoachName)) {
            mCurrentOnlineCoach = mOnlineCoachXmlDataMap.get(mOnlineCoachName);

            String pages = mCurrentOnlineCoach.pages;
            String leftName = pages.substring(0, pages.lastIndexOf(','));
            String rightName = pages.substring(pages.lastIndexOf(',') + 1, pages.length());
            mCurrentOnlineCoach.imagePathLeft = mImageMap.get(leftName + ".jpg").path;
            mCurrentOnlineCoach.imagePathRight = mImageMap.get(rightName + ".jpg").path;

            String audio = mOnlineCoachName.substring(0, mOnlineCoachName.lastIndexOf('.'));
            audio += ".mp3";
            mCurrentOnlineCoach.audioPath = mOnlineCoachAudioDataMap.get(audio);
        }

        // In landscape the refresh waits for isUpdated; updatePage posts it itself the first time.
        if (isTwoPagesMode()) {
            if (!isUpdated) {
                return;
            }
        }
        
        // Dropping a queued refresh before sending keeps at most one pending.
        if (mH.hasMessages(MSG_UPDATE_PAGE_DATA_IN_UI)) {
            mH.removeMessages(MSG_UPDATE_PAGE_DATA_IN_UI);
        }
        mH.sendEmptyMessage(MSG_UPDATE_PAGE_DATA_IN_UI);
    }

    private void showSetTimeDialog() {
    }

    @Override
    public void onPageScale() {

    }

    /**
     * Refreshes all page data; any exception becomes an error broadcast instead of escaping the
     * callback.
     */
    @Override
    public void showNext() {
        try {
            updatePageData();
        } catch (Exception e) {
            notifyOpenBookError();
        }
    }

    /**
     * Reuses the open action and adds EXTRA_ERROR_STATUS -100, so receivers must check for that
     * extra to tell a failure from a normal open.
     */
    private void notifyOpenBookError() {
        Intent intent = new Intent(ACTION_OPEN_BOOK);
        intent.putExtra(EXTRA_BOOK_ID, mBookId);
        intent.putExtra(EXTRA_FILE_ID, mBookFolderName);
        intent.putExtra(EXTRA_BOOK_NAME, mBookName);
        intent.putExtra(EXTRA_TIMESTAMP, System.currentTimeMillis());
        intent.putExtra(EXTRA_READ_PAGES, mCurrentImageIndex);
        intent.putExtra(EXTRA_TOTAL_PAGES, mPageCount);
        intent.putExtra(EXTRA_ERROR_STATUS, -100);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    @Override
    public void showPre() {
        try {
            updatePageData();
        } catch (Exception e) {
            notifyOpenBookError();
        }
    }

    @Override
    public void playSounds(List<String> ids) {

    }

    /**
     * In portrait the bars are already visible, so only landscape slides them in.
     */
    @Override
    public void showControlBar() {

        if (mViewMode == VIEW_MODE_LANDSCAPE) {
            showActionBarAnimation();
            showControlBarAnimation();
        }
    }

    @Override
    public void showIconPageFlow() {
        try {
            updatePageData();
        } catch (Exception e) {
            notifyOpenBookError();
        }
    }

    /**
     * Coalesces requests: a queued clear is dropped, so one message clears the mark and pauses
     * audio.
     */
    @Override
    public void clearDrawnMark() {
        if (mH.hasMessages(MSG_CLEAR_DRAWING_MARK)) {
            mH.removeMessages(MSG_CLEAR_DRAWING_MARK);
        }
        mH.sendEmptyMessage(MSG_CLEAR_DRAWING_MARK);
    }

    class PageTwo {
        String leftPageName;
        String rightPageName;
    }

    /**
     * Supplies curl pages from decrypted page images; its counts and texture mapping depend on
     * mViewMode and mIsBlankFirstBook.
     */
    private class PageProvider implements CurlView.PageProvider {

        /**
         * Portrait gives one curl page per image, one fewer for a blank-first book. Landscape
         * gives ceil(n/2)+1 spreads, minus one for blank-first: 21 images give 11+1 = 12, or 11
         * blank-first, and 20 images give 11. The result is also written to mPageCount.
         */
        @Override
        public int getPageCount() {
            int count = 0;
            switch (mViewMode) {
            case VIEW_MODE_PORTRAIT:
                if (mImageList != null) {
                    count = mImageList.size();
                    if (mIsBlankFirstBook) {
                        count--;
                    }
                }
                break;
            case VIEW_MODE_LANDSCAPE:
                if (mImageList != null) {
                    if (mImageList.size() % 2 > 0) {
                        count = (mImageList.size() / 2 + 1);
                    } else {
                        count = mImageList.size() / 2;
                    }
                    count += 1;
                }
                if (mIsBlankFirstBook) {
                    count--;
                }
                break;
            default:
                break;
            }
            mPageCount = count;
            return count;
        }

        /**
         * Renders curl page index at the given size. The first landscape render at full screen
         * height also triggers the deferred UI refresh.
         */
        @Override
        public void updatePage(CurlPage page, int width, int height, int index) {
            Logtag.debug(" ***     1 ++> w,h:" + width + "," + height + ", page index:" + index);
            Logtag.debug(" ***!!!! 1 ++> mViewMode:" + mViewMode + ",mScreenHeight:" + mScreenHeight);
            mCoverView.setPageSize(width);
            
            if(isTwoPagesMode() && !isUpdated  && height == mScreenHeight) {
                if (mH.hasMessages(MSG_UPDATE_PAGE_DATA_IN_UI)) {
                    mH.removeMessages(MSG_UPDATE_PAGE_DATA_IN_UI);
                }
                mH.sendEmptyMessage(MSG_UPDATE_PAGE_DATA_IN_UI);
                isUpdated = true;
            }

            // The index is checked against the image count, not the playlist, before any mode
            // shift.
            if (mImageList == null || mImageList.isEmpty() || index < 0
                    || index > mImageList.size() - 1) {
                return;
            }

            Bitmap front = null;
            Bitmap back = null;
            // texture sides: 1 front, 2 back, 3 both
            switch (mViewMode) {
            // Portrait: a blank-first book skips the blank entry by reading index+1. The same
            // image textures both sides, and the back is tinted half-transparent white.
            case VIEW_MODE_PORTRAIT:
                if (mIsBlankFirstBook) {
                    index += 1;
                }
                if (index < mImagePlaylist.size()) {
                    front = loadBitmap(width, height, mImagePlaylist.get(index) + ".jpg", CurlPage.SIDE_FRONT);
                    if (front != null) {
                        page.setTexture(front, 3);
                        page.setColor(Color.argb(127, 255, 255, 255), CurlPage.SIDE_BACK);
                    }
                }
                break;
            // Landscape curl page k shows entry 2k-1 on the front and 2k on the back, after adding
            // one for a blank-first book; entries out of range stay "blank". k=0 gives a blank
            // front and entry 0 on the back; k=3 gives entries 5 and 6.
            case VIEW_MODE_LANDSCAPE:
                String frontImg = BLANK_PAGE_NAME;
                String backImg = BLANK_PAGE_NAME;

                if (mIsBlankFirstBook) {
                    index = index + 1;
                }

                if ((index * 2 - 1 >= 0) && (index * 2 - 1 <= mImagePlaylist.size() - 1)) {
                    frontImg = mImagePlaylist.get(index * 2 - 1);
                }

                if ((index * 2 >= 0) && (index * 2 <= mImagePlaylist.size() - 1)) {
                    backImg = mImagePlaylist.get(index * 2);
                }
                Logtag.debug("====>" + index + ",frontImg:" + frontImg);
                Logtag.debug("====>backImg:" + backImg);
                front = loadBitmap(width, height, frontImg + ".jpg", CurlPage.SIDE_FRONT);
                back = loadBitmap(width, height, backImg + ".jpg", CurlPage.SIDE_BACK);
                page.setTexture(front, CurlPage.SIDE_FRONT);
                page.setTexture(back, CurlPage.SIDE_BACK);
                break;
            }

        }

        /**
         * Returns null when the name is not in mImageMap or decoding fails. inSampleSize 2 decodes
         * at half width and half height. The image is scaled to fit width x height with its aspect
         * kept and centred on a transparent bitmap.
         */
        private Bitmap loadBitmap(int width, int height, String imgName, int side) {
            Bitmap bitmap = null;
            if (!TextUtils.isEmpty(imgName) && mImageMap != null && !mImageMap.isEmpty()
                    && mImageMap.containsKey(imgName)) {
                GFile imageFile = mImageMap.get(imgName);
                if (imageFile == null) {
                    return bitmap;
                }
                InputStream in = null;
                ByteArrayOutputStream bout = null;
                Bitmap bmp;
                Options options = new Options();
                options.inSampleSize = 2;
                try {
                    in = new FileInputStream(imageFile.path);
                    bout = new ByteArrayOutputStream();
                    IOUtils.copy(in, bout);
                    in.close();
                    byte[] encByte = bout.toByteArray();
                    bout.close();

                    byte[] data = LeadUtils.decrypt(encByte, LeadUtils.getProcessKey());
                    bmp = BitmapFactory.decodeByteArray(data, 0, data.length, options);
                } catch (Exception e) {
                    return bitmap;
                }
                // the back side is drawn mirrored
                if (CurlPage.SIDE_BACK == side) {
                    Matrix matrix = new Matrix();
                    // postScale(-1, 1) flips horizontally; the flipped copy replaces the decoded
                    // bitmap, which is recycled.
                    matrix.postScale(-1, 1);
                    Bitmap backBmp = Bitmap.createBitmap(bmp, 0, 0, bmp.getWidth(),
                            bmp.getHeight(), matrix, true);
                    bmp.recycle();
                    System.gc();
                    bmp = backBmp;
                }

                bitmap = Bitmap.createBitmap(width, height, Config.ARGB_8888);
                // Alpha is 0, so everything outside the image stays transparent.
                bitmap.eraseColor(0x0000FF00);
                Canvas c = new Canvas(bitmap);
                Drawable d = new BitmapDrawable(bmp);
                int margin = 0;
                int border = 0;
                Rect r = new Rect(margin, margin, width - margin, height - margin);

                // Fit: start from the full width; if the height that keeps the aspect is too tall,
                // fit to the height instead. For a 600x800 target and a 500x600 drawable, the
                // width is 600 and the height 600*600/500 = 720, which fits; centring puts the top
                // at 40, giving 0,40 to 600,760.
                int imageWidth = r.width() + 0;
                int imageHeight = imageWidth * d.getIntrinsicHeight() / d.getIntrinsicWidth();
                if (imageHeight > r.height() + 0) {
                    imageHeight = r.height() + 0;
                    imageWidth = imageHeight * d.getIntrinsicWidth() / d.getIntrinsicHeight();
                }

                r.left += ((r.width() - imageWidth) / 2) - border;
                r.right = r.left + imageWidth + border + border;
                r.top += ((r.height() - imageHeight) / 2) - border;
                r.bottom = r.top + imageHeight + border + border;

                // With border 0 the red rectangle has exactly the image's bounds, so the image
                // covers it wherever the image is opaque.
                Paint p = new Paint();
                p.setColor(0xFFFF0000);
                c.drawRect(r, p);
                r.left += border;
                r.right -= border;
                r.top += border;
                r.bottom -= border;

                d.setBounds(r);
                d.draw(c);
                // The source bitmap is recycled once drawn; only the composed bitmap is returned.
                if (null != bmp) {
                    bmp.recycle();
                }
                System.gc();
            }

            return bitmap;
        }

        @Override
        public boolean isBlankFirstBook() {
            return mIsBlankFirstBook;
        }
    }

    /**
     * The curl view's size decides the mode. Wider than tall shows two pages with horizontal
     * margins and hides the bars; otherwise it shows one page with vertical margins, shows the
     * bars and resets isUpdated. Page data is then reloaded.
     */
    private class SizeChangedObserver implements CurlView.SizeChangedObserver {
        @Override
        public void onSizeChanged(int w, int h) {
            Logtag.debug("onSizeChanged --> mMarginX:" + mMarginX + "|mMarginY:" + mMarginY);
            if (w > h) {
                mViewMode = VIEW_MODE_LANDSCAPE;
                mCurlView.setViewMode(CurlView.SHOW_TWO_PAGES);
                mCurlView.setMargins(mMarginX, 0, mMarginX, 0);
                mActionBar.setVisibility(View.INVISIBLE);
                mControlBar.setVisibility(View.INVISIBLE);
            } else {
                mViewMode = VIEW_MODE_PORTRAIT;
                mCurlView.setViewMode(CurlView.SHOW_ONE_PAGE);
                mCurlView.setMargins(0, mMarginY, 0, mMarginY);
                mActionBar.setVisibility(View.VISIBLE);
                mControlBar.setVisibility(View.VISIBLE);
                isUpdated = false;
            }
            
            try {
                updatePageData();
            } catch (Exception e) {
                notifyOpenBookError();
            }
        }
    }

    /**
     * Back leaves at once only on the last curl page; otherwise a dialog asks for confirmation.
     */
    @Override
    public void onBackPressed() {
        if (isFinishedRead()) {
            super.onBackPressed();
        } else {
            showAlertIfNotFinish();
        }
    }

    /**
     * Confirming finishes the activity; the other button only closes the dialog.
     */
    private void showAlertIfNotFinish() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.warning).setMessage(R.string.read_not_finished)
        .setPositiveButton(R.string.confirm_exit_read, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                BookReaderActivity.this.finish();
            }
        })
        .setNegativeButton(R.string.back_to_read, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        })
        ;
        AlertDialog dialog = builder.create();
        dialog.show();
    }

    /** Orders files by name. */
    public class ComparatorPic implements Comparator {
        @Override
        public int compare(Object lhs, Object rhs) {
            GFile leftFile = (GFile) lhs;
            GFile rightFile = (GFile) rhs;
            // String.compareTo is case-sensitive and compares character by character, so "p10.jpg"
            // sorts before "p2.jpg"; numeric order needs zero-padded names.
            return leftFile.name.compareTo(rightFile.name);
        }
    }
}
