/*
 * Shows a full-screen, read-only preview of a book's coach playlist. Each page joins two page
 * images side by side and plays that page's narration audio. While the audio plays, overlay items
 * appear and are dismissed in step with the playback position. onCreate takes the playlist id from
 * the intent and the shared preview data from Lead21. onResume builds the current page and loads
 * the effect sounds, and onPause releases the player and the sound pool. Prev/next buttons on a
 * control bar that hides itself move between pages.
 */
package com.mivetor.lead21.api.impl.activity;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.SoundPool;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.TranslateAnimation;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.mivetor.lead21.api.Lead21;
import com.mivetor.lead21.api.R;
import com.mivetor.lead21.api.impl.read.BookCoverView;
import com.mivetor.lead21.api.impl.read.BookPageCoach;
import com.mivetor.lead21.api.impl.read.BookPreviewCoach;
import com.mivetor.lead21.api.impl.read.CoachItem;
import com.mivetor.lead21.api.impl.read.GFile;
import com.mivetor.lead21.api.impl.read.XmlParserPlaylist;
import com.mivetor.lead21.api.impl.read.XmlParserScreenReader;
import com.mivetor.lead21.api.impl.utils.LeadUtils;
import com.mivetor.lead21.api.impl.utils.Logtag;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.apache.commons.io.IOUtils;

public class BookReaderPreviewCoachActivity extends Activity implements
		BookCoverView.Callback {

	private ImageView mImagePage;
	private RelativeLayout mControlBar;
	private BookPoCoachView mBookCoachView;

	private String mImagePathL;
	private String mImagePathR;
	private String mAudioPath;
	/**
	 * Kept across pause and resume, so onResume rebuilds the same page the user last saw.
	 */
	private int mCurrentPageIndex = 0;

	MediaPlayer mMediaPlayer;

	private ImageView mBtnPrev;
	private ImageView mBtnNext;
	private ImageView mBtnPlay;

	private BookPreviewCoach mBookPreviewCoach;
	private XmlParserPlaylist.Playlist mPlaylist;
	private List<GFile> mImageList = new ArrayList<GFile>();
	private HashMap<String, GFile> mImageMap = new HashMap<String, GFile>();
	BookPageCoach mPageCoach;

	private String mPlaylistId;
	private Activity mActivity;
	private final int MSG_HIDE_CONTROL_BAR = 0;

	/**
	 * Runs on the main thread; its only message slides the control bar out of view.
	 */
	private Handler mH = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case MSG_HIDE_CONTROL_BAR:
				hideControlBarAnimation();
				break;
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);
		setContentView(R.layout.activity_book_reader_preview_coach);

		mActivity = this;

		Intent intent = getIntent();
		if (intent != null) {
			mPlaylistId = intent
					.getStringExtra(Define.INTENT_EXTRA_KEY_PLAYLIST_ID);
		}

		// These lookups need Lead21's preview data to be filled in before this screen opens.
		mBookPreviewCoach = Lead21.getInstance().getBookPreviewCoach();
		mPlaylist = mBookPreviewCoach.previewCoachPlaylistXmlDataMap
				.get(mPlaylistId);
		mImageList = mBookPreviewCoach.imageList;
		mImageMap = mBookPreviewCoach.imageMap;

		mImagePage = (ImageView) findViewById(R.id.imageView1);
		mControlBar = (RelativeLayout) findViewById(R.id.control_bar);

		// init book coach view
		mBookCoachView = (BookPoCoachView) findViewById(R.id.coach_cover_view);
		// A tap on the coach view brings back the control bar, which hides itself again after the
		// delay.
		mBookCoachView.setCallback(this);
		mBookCoachView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showControlBarAnimation();
			}
		});

		mBtnPrev = (ImageView) findViewById(R.id.btn_prev);
		mBtnPrev.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Prev stops at index 0 and next stops at the last playlist entry, so taps past
				// either end do nothing.
				if (mCurrentPageIndex - 1 >= 0) {
					mCurrentPageIndex--;
					updatePage(mCurrentPageIndex);
				}
			}
		});
		mBtnNext = (ImageView) findViewById(R.id.btn_next);
		mBtnNext.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (mCurrentPageIndex + 1 < mPlaylist.files.size()) {
					mCurrentPageIndex++;
					updatePage(mCurrentPageIndex);
				}
			}
		});
		mBtnPlay = (ImageView) findViewById(R.id.btn_play);

		if (intent != null) {
			mPlaylistId = intent
					.getStringExtra(Define.INTENT_EXTRA_KEY_PLAYLIST_ID);

			float bookResWidth = intent.getFloatExtra("bookResWidth", 1);
			float bookResHeight = intent.getFloatExtra("bookResHeight", 1);

			DisplayMetrics dm = new DisplayMetrics();
			getWindowManager().getDefaultDisplay().getMetrics(dm);
			int screenWidth = dm.widthPixels;
			int screenHeight = dm.heightPixels;
			float density = dm.density;

			float defaultH = 630;
			// Worked example: a screen height of 1260 gives scale 630/1260 = 0.5; a 1:1 book on a
			// 2560-wide screen gives bookWScreen 1260 and paddingX 2560/2 - 1260 = 20.
			float scale = defaultH / screenHeight;
			float bookResWh = bookResWidth / bookResHeight;
			int bookWScreen = (int) (bookResWh * screenHeight);
			int paddingX = (screenWidth / 2 - bookWScreen);
			Logtag.debug("!!!!!!!! Preview scale:" + scale + ",padding:"
					+ paddingX + "," + (0));
			mBookCoachView.setPara(scale, paddingX, 0);
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		// The page is rebuilt on each resume because onPause released the player; the sound pool
		// is recreated after it.
		updatePage(mCurrentPageIndex);
		loadSounds();
	}

	@Override
	protected void onPause() {
		super.onPause();

		// Stopping and releasing here lets the next playAudio build a fresh player with its
		// listeners. The sound counters are reset so a later loadSounds counts its loads from zero
		// again.
		if (mMediaPlayer != null) {
			mMediaPlayer.stop();
			mMediaPlayer.release();
			mMediaPlayer = null;
		}

        // release mSoundPool
        if (mSoundPool != null) {
            mSoundPool.release();
            mSoundPool = null;

    		mLoadedCount = 0;
    		mLoadedSound = false;
        }
	}

	
	private void showControlBarAnimation() {
		// A bar that is already visible returns early, so repeated taps do not restart the slide
		// or the hide timer.
		if (mControlBar == null
				|| mControlBar.getVisibility() == View.VISIBLE) {
			return;
		}

		Animation trans = new TranslateAnimation(0, 0,
				mControlBar.getMeasuredHeight(), 0);
		trans.setDuration(600);
		trans.setInterpolator(AnimationUtils.loadInterpolator(mActivity,
				android.R.anim.decelerate_interpolator));
		trans.setAnimationListener(new Animation.AnimationListener() {
			@Override
			public void onAnimationEnd(Animation animation) {
				// Any pending hide is removed first, so each reveal restarts the full 3000 ms
				// countdown rather than hiding early.
				if (mH.hasMessages(MSG_HIDE_CONTROL_BAR)) {
					mH.removeMessages(MSG_HIDE_CONTROL_BAR);
				}
				mH.sendEmptyMessageDelayed(MSG_HIDE_CONTROL_BAR, 3000);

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
		mControlBar.startAnimation(trans);
		mControlBar.setVisibility(View.VISIBLE);
	}

	private void hideControlBarAnimation() {
		if (mControlBar != null) {
			// Slides the bar down by its own measured height over 600 ms, and only turns it
			// invisible once the slide ends.
			Animation trans = new TranslateAnimation(0, 0, 0,
					mControlBar.getMeasuredHeight());
			trans.setDuration(600);
			trans.setInterpolator(AnimationUtils.loadInterpolator(mActivity,
					android.R.anim.decelerate_interpolator));
			trans.setAnimationListener(new Animation.AnimationListener() {
				@Override
				public void onAnimationEnd(Animation animation) {
					if (mControlBar != null) {
						mControlBar.setVisibility(View.INVISIBLE);
					}
				}

				@Override
				public void onAnimationRepeat(Animation animation) {
				}

				@Override
				public void onAnimationStart(Animation animation) {
				}
			});
			mControlBar.startAnimation(trans);
		}
	}

	private void updatePage(int pageIndex) {
		// Out-of-range indexes are ignored, so an empty playlist shows nothing and plays nothing.
		if (pageIndex < 0 || pageIndex > mPlaylist.files.size() - 1) {
			return;
		}
		String xmlName = mPlaylist.files.get(pageIndex);
		adaptImagePath(xmlName);
		mImagePage.setImageBitmap(loadBitmap());
		Logtag.debug(" 2 image view w,h:" + mImagePage.getWidth() + ","
				+ mImagePage.getHeight());

		DisplayMetrics dm = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(dm);
		int screenWidth = dm.widthPixels;
		int screenHeight = dm.heightPixels;
		float density = dm.density;
		Logtag.debug(" 3 window w,h:" + screenWidth + "," + screenHeight
				+ ",dsity:" + density);

		// auto play audio
		playAudioOnUiThread("");

		// clear book coach view items
		mBookCoachView.clearItems();
	}

	/**
	 * Sets mPageCoach, both image paths and mAudioPath from the page XML's entry, and updatePage
	 * reads all of them afterwards.
	 */
	private void adaptImagePath(String xmlName) {
		BookPageCoach bookPageCoach = mBookPreviewCoach.previewCoachXmlDataMap
				.get(xmlName);
		mPageCoach = bookPageCoach;
		String pages = bookPageCoach.pages;
		// Splits at the last comma, so a pages value of "p4,p5" gives images "p4.jpg" and
		// "p5.jpg". The value must contain a comma, or the substring call throws.
		String leftName = pages.substring(0, pages.lastIndexOf(','));
		String rightName = pages
				.substring(pages.lastIndexOf(',') + 1, pages.length());
		mImagePathL = mImageMap.get(leftName + ".jpg").path;
		mImagePathR = mImageMap.get(rightName + ".jpg").path;

		// The audio name swaps the XML extension for .mp3, so "page01.xml" looks up "page01.mp3".
		String audioName = xmlName.substring(0, xmlName.lastIndexOf('.'));
		audioName += ".mp3";
		mAudioPath = mBookPreviewCoach.previewCoachAudioDataMap.get(audioName);
	}

	/**
	 * Merges the left and right page images side by side, with each image file passed through
	 * LeadUtils.decrypt before decoding. Returns null when either path is empty or neither page
	 * can be read.
	 */
	private Bitmap loadBitmap() {
		Bitmap merged = null;
		if (!TextUtils.isEmpty(mImagePathL)
				&& !TextUtils.isEmpty(mImagePathR)) {
			// These first two decodes only read the page sizes; the sizes set the width and height
			// of the merged bitmap.
			BitmapFactory.Options optA = new BitmapFactory.Options();
			optA.inSampleSize = 2;
			optA.inJustDecodeBounds = true;
			Bitmap bit = null;
			try {
				FileInputStream in = new FileInputStream(mImagePathL);
				ByteArrayOutputStream bout = new ByteArrayOutputStream();
				IOUtils.copy(in, bout);
				in.close();
				byte[] encC = bout.toByteArray();
				bout.close();
				byte[] filec = LeadUtils.decrypt(encC,
						LeadUtils.getProcessKey());
				bit = BitmapFactory.decodeByteArray(filec, 0, filec.length,
						optA);
			} catch (Exception e) {
			}

			BitmapFactory.Options optB = new BitmapFactory.Options();
			optB.inSampleSize = 2;
			optB.inJustDecodeBounds = true;
			Bitmap bit1 = null;
			try {
				FileInputStream in1 = new FileInputStream(mImagePathR);
				ByteArrayOutputStream bout1 = new ByteArrayOutputStream();
				IOUtils.copy(in1, bout1);
				in1.close();
				byte[] encC1 = bout1.toByteArray();
				bout1.close();
				byte[] filec1 = LeadUtils.decrypt(encC1,
						LeadUtils.getProcessKey());
				bit1 = BitmapFactory.decodeByteArray(filec1, 0, filec1.length,
						optB);
			} catch (Exception e) {
			}
			// The merged width is the sum of both page widths, and the height is the taller page.
			// Worked example: pages of 500x700 and 520x680 give 1020x700.
			int w = optA.outWidth + optB.outWidth;
			int h = optA.outHeight > optB.outHeight ? optA.outHeight
					: optB.outHeight;
			Logtag.debug("&&&& preview bitmap w,h:" + w + "," + h);
			// Neither page could be read.
			if (w <= 0 || h <= 0) {
				return null;
			}

			BitmapFactory.Options optC = new BitmapFactory.Options();
			optC.inSampleSize = 2;
			Bitmap left = null;
			try {
				FileInputStream in = new FileInputStream(mImagePathL);
				ByteArrayOutputStream out = new ByteArrayOutputStream();
				IOUtils.copy(in, out);
				in.close();
				byte[] enc = out.toByteArray();
				out.close();
				byte[] file = LeadUtils.decrypt(enc, LeadUtils.getProcessKey());
				left = BitmapFactory.decodeByteArray(file, 0, file.length, optC);
			} catch (Exception e) {

			}
			merged = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
			merged.eraseColor(0x00ff00);
			Canvas canvas = new Canvas(merged);
			// The left page is stretched to the full height h. It is recycled before the right
			// page is decoded, so only one page bitmap exists beside the merged one at any time. A
			// page that could not be read leaves its half transparent.
			if (left != null) {
				canvas.drawBitmap(left,
						new Rect(0, 0, optA.outWidth, optA.outHeight),
						new Rect(0, 0, optA.outWidth, h), null);
				left.recycle();
			}
			System.gc();

			optC = new BitmapFactory.Options();
			optC.inSampleSize = 2;
			Bitmap right = null;
			try {
				FileInputStream in = new FileInputStream(mImagePathR);
				ByteArrayOutputStream out = new ByteArrayOutputStream();
				IOUtils.copy(in, out);
				in.close();
				byte[] enc = out.toByteArray();
				out.close();
				byte[] file = LeadUtils.decrypt(enc, LeadUtils.getProcessKey());
				right = BitmapFactory.decodeByteArray(file, 0, file.length,
						optC);
			} catch (Exception e) {
			}
			if (right != null) {
				// The right page is drawn from x = optA.outWidth to the full width w, stretched to
				// height h.
				canvas.drawBitmap(right,
						new Rect(0, 0, optB.outWidth, optB.outHeight),
						new Rect(optA.outWidth, 0, w, h), null);
				right.recycle();
			}
			System.gc();
		}
		return merged;
	}

    /**
     * The xmlName argument is not read; the posted task plays whatever mAudioPath holds at run
     * time.
     */
    private void playAudioOnUiThread(final String xmlName) {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				playAudio(mAudioPath);
			}
		});
	}
    
	private MediaPlayer.OnPreparedListener mOnPreparedListener = new MediaPlayer.OnPreparedListener() {
		@Override
		public void onPrepared(MediaPlayer mp) {
			Logtag.debug("1 plaing:" + mp.isPlaying());
			// Playback starts here once prepare completes, and the overlay polling starts with it.
			mp.start();
			mHandler.post(mUpdateRunnable);
			Logtag.debug("2 plaing:" + mp.isPlaying());
		}
	};
	private MediaPlayer.OnCompletionListener mOnCompletionListener = new MediaPlayer.OnCompletionListener() {
		@Override
		public void onCompletion(MediaPlayer mp) {
			Logtag.debug("*** complete:" + mp.isPlaying());
			mp.stop();
			// Stops the polling so no overlay changes after the audio ends.
			mHandler.removeCallbacks(mUpdateRunnable);
		}
	};
	Handler mHandler = new Handler();
	/**
	 * Polls every 100 ms while the player is playing and re-posts itself only in that case, so the
	 * loop ends once playback stops.
	 */
	Runnable mUpdateRunnable = new Runnable() {
		@Override
		public void run() {
			if (mMediaPlayer == null) {
				return;
			}

			if (mMediaPlayer.isPlaying()) {
				if (mPageCoach != null) {
					List<CoachItem> coachItems = mPageCoach.coachItems;
					for (int i = 0; i < coachItems.size(); i++) {
						final CoachItem item = coachItems.get(i);
						// Both bounds are strict. Worked example: an item with start 1000 and end
						// 2500 is played once at position 1200 and dismissed at 2600. The
						// getPlayItems check keeps it from being played again on each tick.
						if (item != null && mMediaPlayer.getCurrentPosition() > item.start
								&& mMediaPlayer.getCurrentPosition() < item.end) {
							if (!mBookCoachView.getPlayItems().containsKey(item)) {
								mBookCoachView.playItem(item);
							}
						} else {
							if (mBookCoachView.getPlayItems().containsKey(item)) {
								mBookCoachView.dismissItem(item);
							}
						}
					}
				}
				mHandler.postDelayed(mUpdateRunnable, 100);
			}
		}
	};


	private void playAudio(String path) {
		try {
			if (mMediaPlayer == null) {
				mMediaPlayer = new MediaPlayer();
				mMediaPlayer.setOnPreparedListener(mOnPreparedListener);
				mMediaPlayer.setOnCompletionListener(mOnCompletionListener);
			} else {
				// reset returns an existing player to its idle state, which setDataSource requires
				// before a new source is set.
				mMediaPlayer.reset();
			}
			File file = new File(path);
			FileInputStream fis = new FileInputStream(file);
			ByteArrayOutputStream bout = new ByteArrayOutputStream();
			IOUtils.copy(fis, bout);
			fis.close();
			byte[] encByte = bout.toByteArray();
			bout.close();
			// The file is read whole into memory, passed through LeadUtils.decrypt, and written
			// out as a plain copy that MediaPlayer can open by file descriptor.
			byte[] data = LeadUtils.decrypt(encByte, LeadUtils.getProcessKey());

			File dir = new File(getFilesDir(), ".lead/");
			if (!dir.exists()) {
				dir.mkdirs();
			}
			// An empty .nomedia file in the folder tells the Android media scanner to skip the
			// decrypted copies.
			File nomedia = new File(dir, ".nomedia");
			if (!nomedia.exists()) {
				nomedia.createNewFile();
			}
			// The copy keeps the source file's name, so a later page with the same name overwrites
			// it.
			File destFile = new File(dir, file.getName());
			FileOutputStream fout = new FileOutputStream(destFile);
			fout.write(data);
			fout.flush();
			fout.close();

			FileInputStream fisTmp = new FileInputStream(destFile);
			mMediaPlayer.setDataSource(fisTmp.getFD());
			fisTmp.close();
			// prepare is synchronous, so mOnPreparedListener fires and starts playback as part of
			// this call. Any failure is only printed, and nothing plays for that page.
			mMediaPlayer.prepare();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private SoundPool mSoundPool;
	HashMap<String, Integer> mSoundMap = new HashMap<String, Integer>();
	/**
	 * Counts finished sample loads; once it equals mSoundMap.size(), six after loadSounds,
	 * mLoadedSound becomes true.
	 */
	int mLoadedCount = 0;
	private boolean mLoadedSound = false;

	private void loadSounds() {
		mSoundPool = new SoundPool(6, AudioManager.STREAM_MUSIC, 0);
		// The listener goes on before the loads, so no completion is missed.
		mSoundPool
				.setOnLoadCompleteListener(new SoundPool.OnLoadCompleteListener() {
					public void onLoadComplete(SoundPool soundPool, int sampleId,
							int status) {
						// when load sound complete
						mLoadedCount++;
						if (mLoadedCount == mSoundMap.size()) {
							mLoadedSound = true;
						}
						Logtag.debug(" ^^^^^^ mLoadedCount:" + mLoadedCount
								+ ",mLoadedSound:" + mLoadedSound);
					}
				});
		// Each Define sound name maps to the pool id it got from load; playSounds looks ids up by
		// these names.
		int iSoundId = mSoundPool.load(this, R.raw.star, 1);
		mSoundMap.put(Define.SOUND_STAR, iSoundId);
		iSoundId = mSoundPool.load(this, R.raw.question_mark, 1);
		mSoundMap.put(Define.SOUND_QUESTION_MARK, iSoundId);
		iSoundId = mSoundPool.load(this, R.raw.flying_arrow, 1);
		mSoundMap.put(Define.SOUND_FLYING_ARROW, iSoundId);
		iSoundId = mSoundPool.load(this, R.raw.drawn_oval, 1);
		mSoundMap.put(Define.SOUND_DRAWN_OVAL, iSoundId);
		iSoundId = mSoundPool.load(this, R.raw.block_arrow, 1);
		mSoundMap.put(Define.SOUND_BLOCK_ARROW, iSoundId);
		iSoundId = mSoundPool.load(this, R.raw.block_arrow_series, 1);
		mSoundMap.put(Define.SOUND_BLOCK_ARROW_SERIES, iSoundId);
	}

	/**
	 * Of the BookCoverView callbacks, only playSounds has a body here; the rest leave preview
	 * events unhandled.
	 */
	@Override
	public void onPageScale() {
	}

	@Override
	public void playWord(int pageFlowIdx, int blockIdx,
			XmlParserScreenReader.Flow flow, XmlParserScreenReader.Block block,
			XmlParserScreenReader.Word word) {
	}

	@Override
	public void playSounds(List<String> soundIds) {
        // Requests that arrive before all six samples have loaded, or after onPause, are dropped
        // rather than queued.
        if (null == mSoundPool || !mLoadedSound) {
            return; // when sound db is not ready
        }
		for (String soundId : soundIds) {
			// Each id must be one of the Define sound names put in mSoundMap; an unknown name
			// yields null, and unboxing it throws.
			int poolSoundId = mSoundMap.get(soundId);
			Logtag.debug("---> PLAY soundId:" + poolSoundId);
			// Plays once with no loop, at full left volume, half right volume and normal rate.
			mSoundPool.play(poolSoundId, 1f, 0.5f, 1, 0, 1f);
		}
	}

	private void finishSelf() {
		finish();
	}

	@Override
	public void showControlBar() {
	}

	@Override
	public void showPre() {
	}

	@Override
	public void showNext() {
	}

	@Override
	public void showIconPageFlow() {
	}

	@Override
	public void clearDrawnMark() {
	}

}
