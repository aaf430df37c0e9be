/*
 * This activity shows a two-page book spread built from two encrypted image files and plays an
 * encrypted narration track, showing coach items on a coach view while the audio position is
 * inside each item's time window. onCreate takes the page coach data from the Lead21 singleton and
 * gives the view a scale and padding. onResume loads the sound effects, composes the spread
 * bitmap, then starts the audio. When the player is prepared it starts playing and begins a 100 ms
 * polling loop that shows or hides items; completion ends the loop and closes the activity.
 * onPause releases the player and sound pool, so each resume rebuilds them.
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
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;

import com.mivetor.lead21.api.Lead21;
import com.mivetor.lead21.api.R;
import com.mivetor.lead21.api.impl.read.BookCoverView;
import com.mivetor.lead21.api.impl.read.BookPageCoach;
import com.mivetor.lead21.api.impl.read.CoachItem;
import com.mivetor.lead21.api.impl.read.XmlParserScreenReader;
import com.mivetor.lead21.api.impl.utils.LeadUtils;
import com.mivetor.lead21.api.impl.utils.Logtag;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.HashMap;
import java.util.List;

import org.apache.commons.io.IOUtils;

/**
 * 联网浏览电子书
 */
public class BookReaderOnlineCoachActivity extends Activity implements BookCoverView.Callback {

	/**
	 * Hosts the coach items: it gets its scale and padding in onCreate, and play and dismiss calls
	 * from mUpdateRunnable.
	 */
	private BookPoCoachView mBookCoachView;

	
	/**
	 * [L 电子书相关数据
	 */
	String mImagePathL;
	/**
	 * These paths point to encrypted files, which are decrypted with LeadUtils.getProcessKey()
	 * before use.
	 */
	String mImagePathR;
	String mAudioPath;
	/**
	 * 电子书相关数据 L]
	 */

	BookPageCoach mPageCoach;
	/**
	 * Created when the activity is built, so its posts run on the main thread together with the
	 * view calls in mUpdateRunnable.
	 */
	Handler mHandler = new Handler();
	/**
	 * Polling loop: it stops rescheduling itself once the player is null or not playing, so
	 * releasing the player in onPause ends it, and only onPrepared starts it again.
	 */
	Runnable mUpdateRunnable = new Runnable() {
		@Override
		public void run() {
			if (mMediaPlayer == null) {
				return;
			}

			if (!mMediaPlayer.isPlaying()) {
				return;
			}

			if (mPageCoach != null) {
				List<CoachItem> coachItems = mPageCoach.coachItems;
				// An item is active only while the position is strictly between start and end.
				// Example: start 1000, end 3000; at 1500 it is played once, and the containsKey
				// check stops a replay on each tick; at exactly 1000 or at 3050 it is dismissed if
				// shown.
				for (int i = 0; i < coachItems.size(); i++) {
					CoachItem item = coachItems.get(i);
					if (item != null
							&& mMediaPlayer.getCurrentPosition() > item.start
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
			// Re-checks every 100 ms, so items appear and disappear within about one tick of their
			// boundaries.
			mHandler.postDelayed(mUpdateRunnable, 100);
		}
	};
	MediaPlayer mMediaPlayer;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);

		setContentView(R.layout.activity_book_reader_coach);
		mBookCoachView = (BookPoCoachView) findViewById(R.id.coach_cover_view);
		mBookCoachView.setCallback(this);

		Intent intent = getIntent();
		if (intent != null) {
			// The intent only gates this block: the coach data comes from the singleton, and the
			// extras give only the book's resolution.
			mPageCoach = Lead21.getInstance().getOnlineCoach();
			
			mImagePathL = mPageCoach.imagePathLeft;
			mImagePathR = mPageCoach.imagePathRight;
			mAudioPath = mPageCoach.audioPath;

			// A missing extra defaults to 1, which gives a width/height ratio of 1.
			float bookResWidth = intent.getFloatExtra("bookResWidth", 1);
			float bookResHeight = intent.getFloatExtra("bookResHeight", 1);

			DisplayMetrics dm = new DisplayMetrics();
			getWindowManager().getDefaultDisplay().getMetrics(dm);

			int screenWidth = dm.widthPixels;
			int screenHeight = dm.heightPixels;
			float density = dm.density;

			// coach coordinates are laid out for a 630-high page
			float realHeight = 630f;
			// Converts screen pixels to coach units, e.g. a 720-pixel-high screen gives 630/720 =
			// 0.875.
			float xRatio = realHeight/screenHeight;

			float bookRatio = bookResWidth/bookResHeight;
			int bookWScreen = (int) (screenHeight * bookRatio);
			int half = screenWidth / 2;
			// Places a page of screen height so that it ends at the screen centre. Example: a
			// 600x800 book gives a ratio of 0.75; on a 1280x720 screen the page is 540 wide, half
			// is 640, so paddingX is 100.
			int paddingX = half - bookWScreen;
			int paddingY = 0;
			Logtag.debug("!!!!!!!! scale:" + xRatio + ",padding:" + paddingX
					+ "," + paddingY);
			mBookCoachView.setPara(xRatio, paddingX, paddingY);
		}

	}

	@Override
	protected void onPause() {
		super.onPause();
		// Nulling the player also stops mUpdateRunnable at its next tick.
		if (mMediaPlayer != null) {
			mMediaPlayer.stop();
			mMediaPlayer.release();
			mMediaPlayer = null;
		}
		
		if (mSoundPool != null) {
			mSoundPool.release();
			mSoundPool = null;
			// Resets the load state so the next loadSounds counts from zero; loadSounds puts the
			// same six keys again, so the map size stays six.
			mLoadedCount = 0;
			mLoadedSound = false;
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Order: effects, then the spread image, then the narration.
		loadSounds();

		ImageView image = (ImageView) findViewById(R.id.imageView1);
		
		// May be null, which leaves the ImageView empty.
		Bitmap bitmap = loadBitmap();

		image.setImageBitmap(bitmap);

		// Posts playAudio(mAudioPath) to the UI thread.
		playAudioOnUiThread("");
	}
	

	/**
	 * Decrypts each page twice: a bounds-only pass on both pages to size the spread, then a full
	 * decode of each page in turn, drawn and recycled before the next one. Returns null when
	 * either path is empty or the combined size is not positive.
	 */
	private Bitmap loadBitmap(){		
		if (!TextUtils.isEmpty(mImagePathL) && !TextUtils.isEmpty(mImagePathR)) {
			Bitmap bitmap = null;

			BitmapFactory.Options options = new BitmapFactory.Options();
			options.inSampleSize = 2;
			// A bounds-only decode fills outWidth and outHeight and returns no pixels, so bmp
			// stays null here.
			options.inJustDecodeBounds = true;
			Bitmap bmp = null;
			try {
				FileInputStream in = new FileInputStream(mImagePathL);
				ByteArrayOutputStream bout = new ByteArrayOutputStream();
				IOUtils.copy(in, bout);
				in.close();
				byte[] encByte = bout.toByteArray();
				bout.close();
				byte[] data = LeadUtils.decrypt(encByte,
						LeadUtils.getProcessKey());
				bmp = BitmapFactory.decodeByteArray(data, 0, data.length,
						options);
			} catch (Exception e) {
			}

			BitmapFactory.Options options2 = new BitmapFactory.Options();
			options2.inSampleSize = 2;
			options2.inJustDecodeBounds = true;
			Bitmap bmp2 = null;
			try {
				FileInputStream in = new FileInputStream(mImagePathR);
				ByteArrayOutputStream bout = new ByteArrayOutputStream();
				IOUtils.copy(in, bout);
				in.close();
				byte[] encByte = bout.toByteArray();
				bout.close();
				byte[] data = LeadUtils.decrypt(encByte,
						LeadUtils.getProcessKey());
				bmp2 = BitmapFactory
						.decodeByteArray(data, 0, data.length, options2);
			} catch (Exception e) {
			}

			int width = 0;
			int height = 0;
			// The spread is the pages side by side: for a 500x700 left page and a 480x720 right
			// page it is 980 wide and 720 high.
			width = options.outWidth + options2.outWidth;

			if (options.outHeight > options2.outHeight) {
				height = options.outHeight;
			} else {
				height = options2.outHeight;
			}

			Logtag.debug("&&&& preview bitmap w,h:" + width + "," + height);
			// Neither page could be read.
			if (width <= 0 || height <= 0) {
				return null;
			}

			// This pass decodes real pixels; options still holds the left page's size for the
			// source rectangle.
			BitmapFactory.Options options3 = new BitmapFactory.Options();
			options3.inSampleSize = 2;
			try {
				FileInputStream in = new FileInputStream(mImagePathL);
				ByteArrayOutputStream bout = new ByteArrayOutputStream();
				IOUtils.copy(in, bout);
				in.close();
				byte[] encByte = bout.toByteArray();
				bout.close();
				byte[] data = LeadUtils.decrypt(encByte,
						LeadUtils.getProcessKey());
				bmp = BitmapFactory.decodeByteArray(data, 0, data.length,
						options3);
			} catch (Exception e) {
			}

			// ARGB_8888 keeps an alpha channel, so the erase gives a transparent background.
			bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
			bitmap.eraseColor(0x0000FF00);

			Canvas c = new Canvas(bitmap);
			// The left page is drawn to the full spread height, so a shorter page is stretched
			// vertically. A page that could not be read leaves its half transparent.
			if (bmp != null) {
				c.drawBitmap(bmp, new Rect(0, 0, options.outWidth,
						options.outHeight), // src
						new Rect(0, 0, options.outWidth, height), null);

				bmp.recycle();
			}
			// Freeing the left page before decoding the right one keeps only one page in memory
			// next to the canvas.
			bmp = null;
			System.gc();

			BitmapFactory.Options options4 = new BitmapFactory.Options();
			options4.inSampleSize = 2;

			try {
				FileInputStream in = new FileInputStream(mImagePathR);
				ByteArrayOutputStream bout = new ByteArrayOutputStream();
				IOUtils.copy(in, bout);
				in.close();
				byte[] encByte = bout.toByteArray();
				bout.close();
				byte[] data = LeadUtils.decrypt(encByte,
						LeadUtils.getProcessKey());
				bmp2 = BitmapFactory
						.decodeByteArray(data, 0, data.length, options4);
			} catch (Exception e) {
			}

			if (bmp2 != null) {
				// The right page's target starts at the left page's width and runs to the spread's
				// right edge, stretched to the full height.
				c.drawBitmap(bmp2, new Rect(0, 0, options2.outWidth,
						options2.outHeight), // src
						new Rect(options.outWidth, 0, width, height), null);

				bmp2.recycle();
			}
			bmp2 = null;
			System.gc();
			return bitmap;
		}
		return null;
	}

	private void playAudioOnUiThread(final String name) {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				playAudio(mAudioPath);
			}
		});
	}

	/**
	 * Decrypts the track into a file named after the source under the app's private .lead
	 * directory, overwriting any earlier copy, and prepares the player synchronously. This method
	 * never calls start; playback starts in mOnPreparedListener.
	 */
	private void playAudio(final String path) {
		try {
			if (mMediaPlayer == null) {
				mMediaPlayer = new MediaPlayer();
				mMediaPlayer.setOnPreparedListener(mOnPreparedListener);
				mMediaPlayer.setOnCompletionListener(mOnCompletionListener);
			} else {
				// Reusing the player needs a reset to return it to the idle state before
				// setDataSource.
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

			// A .nomedia file keeps media scanners from listing the decrypted audio.
			File nomedia = new File(dir, ".nomedia");
			if (!nomedia.exists()) {
				nomedia.createNewFile();
			}

			File destFile = new File(dir, file.getName());
			FileOutputStream fout = new FileOutputStream(destFile);
			fout.write(data);
			fout.flush();
			fout.close();

			FileInputStream fisTmp = new FileInputStream(destFile);
			mMediaPlayer.setDataSource(fisTmp.getFD());
			// After setDataSource returns, the player holds its own reference, so the stream can
			// be closed before prepare.
			fisTmp.close();

			mMediaPlayer.prepare();

		} catch (Exception e) {
			// On any failure the player stays unprepared, so neither audio nor item polling
			// starts.
			e.printStackTrace();
		}
	}

	private MediaPlayer.OnPreparedListener mOnPreparedListener = new MediaPlayer.OnPreparedListener() {
		@Override
		public void onPrepared(MediaPlayer mp) {
			Logtag.debug("1 plaing:" + mp.isPlaying());
			mp.start();
			// Starting the loop only after start() makes its first isPlaying check pass.
			mHandler.post(mUpdateRunnable);
			Logtag.debug("2 plaing:" + mp.isPlaying());
		}
	};
	private MediaPlayer.OnCompletionListener mOnCompletionListener = new MediaPlayer.OnCompletionListener() {
		@Override
		public void onCompletion(MediaPlayer mp) {
			Logtag.debug("*** complete" + mp.isPlaying());
			mp.stop();
			// The end of the narration stops polling and closes the reader.
			mHandler.removeCallbacks(mUpdateRunnable);
			finishSelf();
		}
	};

	private void finishSelf() {
		finish();
	}

	/**
	 * Page scaling, page turning, word playback and control bar callbacks have no effect in this
	 * coach view.
	 */
	@Override
	public void onPageScale() {
	}

	@Override
	public void showNext() {
	}

	@Override
	public void showPre() {
	}

	@Override
	public void playWord(int left, int blockIndex, XmlParserScreenReader.Flow flow,
			XmlParserScreenReader.Block block, XmlParserScreenReader.Word word) {
	}

	@Override
	public void showControlBar() {
	}

	@Override
	public void showIconPageFlow() {
	}

	@Override
	public void clearDrawnMark() {
	}
	
	private SoundPool mSoundPool;
	private boolean mLoadedSound = false;

	@Override
	public void playSounds(List<String> soundResNames) {
		// Calls are dropped until the pool exists and all of its loads have reported.
		if (mSoundPool == null || !mLoadedSound) {
			return;
		}
		
		for (String idName : soundResNames) {
			// Each name must be one of the keys that loadSounds puts in the map.
			int soundId = mSoundMap.get(idName);
			Logtag.debug("---> PLAY soundId:" + soundId);
			// Left volume 1, right volume 0.5, priority 1, no loop, normal rate.
			mSoundPool.play(soundId, 1, 0.5f, 1, 0, 1);
		}
	}
	
	HashMap<String, Integer> mSoundMap = new HashMap<String, Integer>();
	int mLoadedCount = 0;
	private void loadSounds(){
		// Six concurrent streams, one for each effect loaded below.
		mSoundPool = new SoundPool(6, AudioManager.STREAM_MUSIC, 0);
		// The listener goes on before the loads, so no completion is missed.
		mSoundPool.setOnLoadCompleteListener(new SoundPool.OnLoadCompleteListener() {
			
			@Override
			public void onLoadComplete(SoundPool soundPool, int sampleId, int status) {
				++mLoadedCount;
				// Every completion callback counts toward the total, so the sixth one enables
				// playSounds.
				if (mLoadedCount == mSoundMap.size()) {
					mLoadedSound = true;
				}
				Logtag.debug(" ^^^^^^ mLoadedCount:" + mLoadedCount + ",mLoadedSound:" + mLoadedSound);
			}
		});
		int soundId = mSoundPool.load(this, R.raw.star, 1);
		mSoundMap.put(Define.SOUND_STAR, soundId);
		
		soundId = mSoundPool.load(this, R.raw.question_mark, 1);
		mSoundMap.put(Define.SOUND_QUESTION_MARK, soundId);
		
		soundId = mSoundPool.load(this, R.raw.flying_arrow, 1);
		mSoundMap.put(Define.SOUND_FLYING_ARROW, soundId);
		
		soundId = mSoundPool.load(this, R.raw.drawn_oval, 1);
		mSoundMap.put(Define.SOUND_DRAWN_OVAL, soundId);
		
		soundId = mSoundPool.load(this, R.raw.block_arrow, 1);
		mSoundMap.put(Define.SOUND_BLOCK_ARROW, soundId);
		
		soundId = mSoundPool.load(this, R.raw.block_arrow_series, 1);
		mSoundMap.put(Define.SOUND_BLOCK_ARROW_SERIES, soundId);
	}
	
}
