/*
 * Highlights the words of one block on one page, or on two facing pages side by side, and places
 * an animated icon at the start of each text flow. Page coordinates become view pixels by dividing
 * by mScale and adding the padding, plus mPageWidth for the right page. hitTest turns a tap into a
 * Callback.playWord call and records which page is highlighted; pinch steps are reported through
 * onPageScale. Callers set scale, padding, page width and callback first, then page data, then
 * move the highlight with drawCurrentBlock and remove it with clearDrawingMark or new page data.
 */
package com.mivetor.lead21.api.impl.read;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.drawable.BitmapDrawable;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.view.animation.AnimationSet;
import android.view.animation.AnimationUtils;
import android.view.animation.ScaleAnimation;
import android.widget.AbsoluteLayout;
import android.widget.ImageView;

import com.mivetor.lead21.api.R;
import com.mivetor.lead21.api.impl.utils.Logtag;

import java.util.ArrayList;
import java.util.List;

public class BookCoverView extends AbsoluteLayout {
	private XmlParserScreenReader.Page mPage;
	private Callback mCallback;
	/**
	 * Divisor from page coordinates to view pixels; drawing, icon placement and hitTest all divide
	 * by it, so setScale must give a non-zero value before any of them runs.
	 */
	private float mScale;
	/**
	 * Pixel offsets added after scaling, so the page origin can sit inside the view rather than at
	 * its corner.
	 */
	private int mPaddingY = 0;
	private int mPaddingX = 0;
	/**
	 * The same values as the side numbers 1 and 2 that hitTest passes to playWord.
	 */
	public static final int TWO_PAGE_LEFT = 1, TWO_PAGE_RIGHT = 2;
	private int mHighlightSide = TWO_PAGE_LEFT;

	/**
	 * Icons added by drawIconPageFlow; kept so the next call or clearDrawingMark can hide them.
	 */
	private List<View> mFlowIcons = new ArrayList<View>();
	private Context mContext;
	XmlParserScreenReader.Block mCurrentBlock;
	/**
	 * Index into mCurrentFlow.blocks; only drawCurrentBlock sets it to a real block, always
	 * together with mCurrentFlow.
	 */
	int mCurrentBlockIndex = -1;
	private GestureDetector mGestureDetector;
	private ScaleGestureDetector mScaleGestureDetector;
	/**
	 * Set by onScroll and reset on each ACTION_DOWN; here it is only logged.
	 */
	boolean isScroll = false;
	/**
	 * Dereferenced by onDraw whenever mCurrentBlockIndex is not negative, which is why both are
	 * set together.
	 */
	private XmlParserScreenReader.Flow mCurrentFlow;
	private XmlParserScreenReader.Page mPageTwo;
	/**
	 * Horizontal offset of the right page; added to every right-page x position for drawing, icons
	 * and hit boxes.
	 */
	private float mPageWidth;

	public BookCoverView(Context context) {
		super(context);
		init(context);
	}

	public BookCoverView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	public BookCoverView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init(context);
	}

	/**
	 * mPage is assigned before init, which does not touch it, so the page is ready for the first
	 * draw.
	 */
	public BookCoverView(Context context, XmlParserScreenReader.Page page) {
		super(context);
		this.mPage = page;
		init(context);
	}

	private void init(Context context) {
		// A ViewGroup skips onDraw by default; without this the highlight would never appear.
		setWillNotDraw(false);

		this.mContext = context;
		// Both detectors are fed from onTouchEvent; their listeners are the inner classes below.
		mGestureDetector = new GestureDetector(context, new CoverViewGestureListener());
		mScaleGestureDetector = new ScaleGestureDetector(context, new CoverViewScaleGestureListener());
	}

	@Override
	protected void onDraw(Canvas canvas) {
		if (mHighlightSide == TWO_PAGE_LEFT) {
			if (mPage != null) {
				// -1 is the "nothing highlighted" state set at first and by setPageData and
				// clearDrawingMark.
				if (mCurrentBlockIndex < 0) {
					return;
				}
				if (mCurrentBlockIndex > mCurrentFlow.blocks.size()) {
					return;
				}
				canvas.save();
				Paint paint = new Paint();

				// Cached in mCurrentBlock on every draw, so it always matches the block last
				// painted.
				mCurrentBlock = mCurrentFlow.blocks.get(mCurrentBlockIndex);
				List<XmlParserScreenReader.Word> words = mCurrentBlock.words;
				for (XmlParserScreenReader.Word word : words) {
					// For a word with xMin 200 and xMax 300 at mScale 2, the tint is 50 pixels
					// wide.
					int w = (int) ((word.xMax - word.xMin) / mScale);
					int h = (int) ((word.yMax - word.yMin) / mScale);
					// An ALPHA_8 bitmap stores only alpha, so drawing it with the paint applies
					// the paint colour as a translucent tint over the word.
					Bitmap tintBmp = Bitmap.createBitmap(w, h,
							Bitmap.Config.ALPHA_8);
					paint.setColor(0xA8EDDF00);
					Canvas canvas2 = new Canvas(tintBmp);
					canvas2.drawRect(0, 0, w, h, paint);
					// With mScale 2 and mPaddingX 10, a word at xMin 200 is tinted from x 110.
					canvas.drawBitmap(tintBmp, word.xMin / mScale + mPaddingX,
							word.yMin / mScale + mPaddingY, paint);
				}
				canvas.restore();
			}
		} else if (mHighlightSide == TWO_PAGE_RIGHT) {
			// The right-page branch repeats the left one; the only difference is the mPageWidth
			// shift.
			if (mPageTwo != null) {
				if (mCurrentBlockIndex < 0) {
					return;
				}
				if (mCurrentBlockIndex > mCurrentFlow.blocks.size()) {
					return;
				}
				canvas.save();
				Paint paint = new Paint();

				mCurrentBlock = mCurrentFlow.blocks.get(mCurrentBlockIndex);
				List<XmlParserScreenReader.Word> words = mCurrentBlock.words;
				for (XmlParserScreenReader.Word word : words) {
					int w = (int) ((word.xMax - word.xMin) / mScale);
					int h = (int) ((word.yMax - word.yMin) / mScale);
					Bitmap tintBmp = Bitmap.createBitmap(w, h,
							Bitmap.Config.ALPHA_8);
					paint.setColor(0xA8EDDF00);
					Canvas canvas2 = new Canvas(tintBmp);
					canvas2.drawRect(0, 0, w, h, paint);
					canvas.drawBitmap(tintBmp, word.xMin / mScale + mPaddingX
							+ mPageWidth, word.yMin / mScale + mPaddingY, paint);
				}
				canvas.restore();
			}
		}
	}

	public void setCallback(Callback callback) {
		this.mCallback = callback;

	}

	public void setPageData(XmlParserScreenReader.Page data) {
		Logtag.debug("  ++> setPageData:"
				+ (data != null ? data.flows.get(0).clipName : "null"));
		mPage = data;
		// Clears the highlight so a flow from the old page is not drawn over the new one.
		mCurrentBlockIndex = -1;
		invalidate();
	}

	public void setPageDataTwo(XmlParserScreenReader.Page first, XmlParserScreenReader.Page second) {
		Logtag.debug("  ++> setPageData:"
				+ (first != null ? first.flows.get(0).clipName : "null"));
		mPage = first;
		mPageTwo = second;
		// second may be null; onDraw, drawIconPageFlow and hitTest then skip the right page.
		mCurrentBlockIndex = -1;
		invalidate();
	}

	public void clearDrawingMark() {
		Logtag.debug("  -- clearDrawingMark");
		mCurrentBlockIndex = -1;
		// Icons are hidden with GONE and dropped from the list, so a later drawIconPageFlow starts
		// empty.
		if (!mFlowIcons.isEmpty()) {
			for (View v : mFlowIcons) {
				v.setVisibility(View.GONE);
			}
			mFlowIcons.clear();
		}
		invalidate();
	}

	public void setScale(float scale) {
		this.mScale = scale;
	}

	public void setPadding(int paddingX, int paddingY) {
		mPaddingX = paddingX;
		mPaddingY = paddingY;
	}

	public void setPageSize(float pageWidth) {
		this.mPageWidth = pageWidth;
	}

	/**
	 * Out-of-range indices are ignored and the current highlight stays. If the flow is on neither
	 * page, mHighlightSide keeps its previous side.
	 */
	public void drawCurrentBlock(XmlParserScreenReader.Flow flow, int blockIndex) {
		// For a flow of 3 blocks, only indices 0 to 2 get past this check.
		if (blockIndex < 0 || blockIndex > flow.blocks.size() - 1) {
			return;
		}
		// The left page is checked first, so a flow object present on both pages is highlighted on
		// the left.
		if (mPage != null && mPage.flows != null && !mPage.flows.isEmpty()
				&& mPage.flows.contains(flow)) {
			mHighlightSide = TWO_PAGE_LEFT;
		} else if (mPageTwo != null && mPageTwo.flows != null
				&& !mPageTwo.flows.isEmpty() && mPageTwo.flows.contains(flow)) {
			mHighlightSide = TWO_PAGE_RIGHT;
		}
		mCurrentFlow = flow;
		mCurrentBlockIndex = blockIndex;
		invalidate();
	}

	// Keeps the flow icon at least 40 units left of the first word
	public float adjustXposition(float flowX, float wordX) {
		float x = flowX;
		float padding = 40;
		// flowX 100 and wordX 120 give 80; wordX 30 gives 0; wordX 200 keeps 100; wordX exactly 40
		// matches neither branch and keeps flowX.
		if (wordX > padding && wordX - flowX < padding) {
			x = wordX - padding;
		} else if (wordX < padding) {
			x = 0;
		}
		return x;
	}

	public void drawIconPageFlow() {
		// Icons from a previous call are hidden first so repeated calls do not stack them.
		if (!mFlowIcons.isEmpty()) {
			for (View v : mFlowIcons) {
				v.setVisibility(View.GONE);
			}
			mFlowIcons.clear();
		}
		// Records whether any left-page icon was added; the right-page pass uses it to decide
		// whether to clear the list.
		boolean left = false;
		if (mPage != null) {
			for (XmlParserScreenReader.Flow flow : mPage.flows) {
				BitmapDrawable bitmapdrawable = (BitmapDrawable) getResources()
						.getDrawable(R.drawable.sprite_20001);

				Bitmap bm = bitmapdrawable.getBitmap();
				DisplayMetrics displayMetrics = new DisplayMetrics();
				displayMetrics = getResources().getDisplayMetrics();
				final float scale = 0.73f;
				// A 146-pixel bitmap at density 2 gives 73, and dividing by 0.73 gives 100; at
				// mScale 1 that is w = h = 100.
				float iconSize = (bm.getWidth() / displayMetrics.density) / scale;
				int w, h;
				w = h = (int) (iconSize / mScale);
				Logtag.debug("res bitmap w,h:" + bm.getWidth() + ","
						+ bm.getHeight());
				Logtag.debug("screen w,h:" + w + "," + h);
				int w2, h2;
				// With w 100, w2 is 62; the icon is laid out at this smaller size and the
				// animation starts 1.6 times larger.
				w2 = (int) (w / 1.6f);
				h2 = (int) (h / 1.6f);
				Logtag.debug("screen 2 w,h:" + w2 + "," + h2);
				XmlParserScreenReader.Block block = flow.blocks.get(0);
				List<XmlParserScreenReader.Word> words = block.words;
				// Each flow needs at least one block holding at least one word, or these get calls
				// throw.
				XmlParserScreenReader.Word firstWord = words.get(0);
				float xPos = adjustXposition(flow.x, firstWord.xMin);
				int flowX = (int) (xPos / mScale);
				int flowY = 0;
				// The icon sits 10 units above the flow, clamped at 0: flow.y 5 gives 0, and
				// flow.y 110 at mScale 2 gives 50.
				if (flow.y - 10 > 0) {
					flowY = (int) ((flow.y - 10) / mScale);
				}
				ImageView iconView = new ImageView(mContext);
				iconView.setImageBitmap(bm);
				iconView.setScaleType(ImageView.ScaleType.FIT_CENTER);
				AbsoluteLayout.LayoutParams layoutParameters = new AbsoluteLayout.LayoutParams(
						w2, h2, mPaddingX + flowX, mPaddingY + flowY);
				iconView.setLayoutParams(layoutParameters);
				addView(iconView);
				// anim
				float s = 1.6f;
				// Without pivot arguments ScaleAnimation scales about the view's top-left corner,
				// so the icon shrinks from 1.6 times its size toward that corner over 500 ms.
				final ScaleAnimation animation = new ScaleAnimation(s, 1, s, 1);
				animation.setDuration(500);// 1000 is one second
				animation.setInterpolator(AnimationUtils.loadInterpolator(
						mContext,
						android.R.anim.accelerate_decelerate_interpolator));
				final AnimationSet animationSet = new AnimationSet(false);
				// add the animation to the animationset
				animationSet.addAnimation(animation);
				// Set the animation on the custom view
				iconView.startAnimation(animationSet);
				mFlowIcons.add(iconView);
				left = true;
			}
		}
		if (mPageTwo != null) {
			// Runs only when the left pass added nothing, emptying the list before right-page
			// icons are added.
			if (!left && !mFlowIcons.isEmpty()) {
				for (View v : mFlowIcons) {
					v.setVisibility(View.GONE);
				}
				mFlowIcons.clear();
			}
			for (XmlParserScreenReader.Flow flow : mPageTwo.flows) {
				BitmapDrawable bitmapdrawable = (BitmapDrawable) getResources()
						.getDrawable(R.drawable.sprite_20001);

				Bitmap bm = bitmapdrawable.getBitmap();
				DisplayMetrics displayMetrics = new DisplayMetrics();
				displayMetrics = getResources().getDisplayMetrics();
				final float scale = 0.73f;
				float iconSize = (bm.getWidth() / displayMetrics.density) / scale;
				int w, h;
				w = h = (int) (iconSize / mScale);
				Logtag.debug("res bitmap w,h:" + bm.getWidth() + ","
						+ bm.getHeight());
				Logtag.debug("screen w,h:" + w + "," + h);
				int w2, h2;
				w2 = (int) (w / 1.6f);
				h2 = (int) (h / 1.6f);
				Logtag.debug("screen 2 w,h:" + w2 + "," + h2);
				XmlParserScreenReader.Block block = flow.blocks.get(0);
				List<XmlParserScreenReader.Word> words = block.words;
				XmlParserScreenReader.Word firstWord = words.get(0);
				float xPos = adjustXposition(flow.x, firstWord.xMin);
				int flowX = (int) (xPos / mScale);
				int flowY = (int) (((flow.y - 10 > 0) ? (flow.y - 10) : 0) / mScale);
				ImageView iconView = new ImageView(mContext);
				iconView.setImageBitmap(bm);
				iconView.setScaleType(ImageView.ScaleType.FIT_CENTER);
				AbsoluteLayout.LayoutParams layoutParameters = new AbsoluteLayout.LayoutParams(
						w2, h2, mPaddingX + flowX + (int) mPageWidth, mPaddingY
								+ flowY);
				iconView.setLayoutParams(layoutParameters);
				addView(iconView);
				// anim
				float s = 1.6f;
				final ScaleAnimation animation = new ScaleAnimation(s, 1, s, 1);
				animation.setDuration(500);// 1000 is one second

				animation.setInterpolator(AnimationUtils.loadInterpolator(
						mContext,
						android.R.anim.accelerate_decelerate_interpolator));
				final AnimationSet animationSet = new AnimationSet(false);
				// add the animation to the animationset
				animationSet.addAnimation(animation);
				// Set the animation on the custom view
				iconView.startAnimation(animationSet);
				mFlowIcons.add(iconView);
			}
		}
	}

	/**
	 * Checks flow icons before words, and the left page before the right. The first match wins, so
	 * overlapping targets resolve in that order. A hit also sets mHighlightSide so the highlight is drawn
	 * on the tapped page.
	 */
	public boolean hitTest(float x, float y) {
		if (mPage != null) {
			// Look for a tap on a flow icon
			for (XmlParserScreenReader.Flow flow : mPage.flows) {
				if (flow != null) {

					float xMin = 0, xMax = 0, yMin, yMax;
					// A flow icon is hit-tested as a 50 by 50 box at the flow's scaled origin,
					// widened by 5 on each side to 60 by 60.
					float fSize = 50;
					xMin = flow.x / mScale + mPaddingX;
					xMax = xMin + fSize;
					yMin = flow.y / mScale + mPaddingY;
					yMax = yMin + fSize;
					// The 5-pixel margin gives a tap some leeway around the target;
					// boundsContainsPoint counts the edges as inside.
					if (boundsContainsPoint(xMin - 5, xMax + 5, yMin - 5,
							yMax + 5, x, y)) {
						XmlParserScreenReader.Block block = flow.blocks.get(0);
						List<XmlParserScreenReader.Word> words = block.words;
						XmlParserScreenReader.Word firstWord = words.get(0);
						// mCallback must be set before a tap can hit, since it is used without a
						// null check; an icon tap plays from block 0 and its first word.
						mCallback.playWord(1, 0, flow, block, firstWord);
						Logtag.debug("==> hitTest true x,y:" + x + "," + y);
						mHighlightSide = TWO_PAGE_LEFT;
						return true;
					}
				}
			}
			// Look for tap on a word
			for (XmlParserScreenReader.Flow flow : mPage.flows) {
				List<XmlParserScreenReader.Block> blocks = flow.blocks;
				// The index loop exists so the block's position can be passed to playWord as
				// blockIndex.
				for (int i = 0; i < blocks.size(); i++) {
					XmlParserScreenReader.Block block = blocks.get(i);
					List<XmlParserScreenReader.Word> words = block.words;
					for (XmlParserScreenReader.Word word : words) {
						float xMin, xMax, yMin, yMax;
						xMin = word.xMin / mScale + mPaddingX;
						xMax = word.xMax / mScale + mPaddingX;
						yMin = word.yMin / mScale + mPaddingY;
						yMax = word.yMax / mScale + mPaddingY;
						// A word at 200 to 300 with mScale 2 and padding 10 is hit for x from 105
						// to 165.
						if (boundsContainsPoint(xMin - 5, xMax + 5, yMin - 5,
								yMax + 5, x, y)) {
							mCallback.playWord(1, i, flow, block, word);
							Logtag.debug("==> hitTest true x,y:" + x + "," + y);
							mHighlightSide = TWO_PAGE_LEFT;
							return true;
						}
					}
				}
			}
		}
		if (mPageTwo != null) {
			// Look for a tap on a flow icon
			for (XmlParserScreenReader.Flow flow : mPageTwo.flows) {
				if (flow != null) {

					float xMin = 0, xMax = 0, yMin, yMax;
					float fSize = 50;
					// Right-page icon boxes are shifted by mPageWidth, the same offset
					// drawIconPageFlow adds.
					xMin = flow.x / mScale + mPaddingX + mPageWidth;
					xMax = xMin + fSize;
					yMin = flow.y / mScale + mPaddingY;
					yMax = yMin + fSize;
					if (boundsContainsPoint(xMin - 5, xMax + 5, yMin - 5,
							yMax + 5, x, y)) {
						XmlParserScreenReader.Block block = flow.blocks.get(0);
						List<XmlParserScreenReader.Word> words = block.words;
						XmlParserScreenReader.Word firstWord = words.get(0);
						mCallback.playWord(2, 0, flow, block, firstWord);
						Logtag.debug("==> hitTest true x,y:" + x + "," + y);
						mHighlightSide = TWO_PAGE_RIGHT;
						return true;
					}
				}
			}
			// Look for tap on a word
			for (XmlParserScreenReader.Flow flow : mPageTwo.flows) {
				List<XmlParserScreenReader.Block> blocks = flow.blocks;
				for (int i = 0; i < blocks.size(); i++) {
					XmlParserScreenReader.Block block = blocks.get(i);
					List<XmlParserScreenReader.Word> words = block.words;
					for (XmlParserScreenReader.Word word : words) {
						float xMin, xMax, yMin, yMax;
						xMin = word.xMin / mScale + mPaddingX + mPageWidth;
						xMax = word.xMax / mScale + mPaddingX + mPageWidth;
						yMin = word.yMin / mScale + mPaddingY;
						yMax = word.yMax / mScale + mPaddingY;
						if (boundsContainsPoint(xMin - 5, xMax + 5, yMin - 5,
								yMax + 5, x, y)) {
							mCallback.playWord(2, i, flow, block, word);
							Logtag.debug("==> hitTest true x,y:" + x + "," + y);
							mHighlightSide = TWO_PAGE_RIGHT;
							return true;
						}
					}
				}
			}
		}
		Logtag.debug("==> hitTest false x,y:" + x + "," + y);
		return false;
	}

	public boolean boundsContainsPoint(float aMinX, float aMaxX, float aMinY,
			float aMaxY, float aX, float aY) {
		// Edges count as inside: a point exactly at aMaxX or aMinY returns true.
		return !((aX < aMinX) || (aX > aMaxX) || (aY < aMinY) || (aY > aMaxY));
	}

	/**
	 * In this class only onPageScale and playWord are called; the other methods are for the
	 * implementer's own use.
	 */
	public interface Callback {
		public abstract void onPageScale();

		public abstract void playSounds(List<String> soundNames);

		public abstract void playWord(int side, int blockIndex,
				XmlParserScreenReader.Flow flow, XmlParserScreenReader.Block block,
				XmlParserScreenReader.Word word);

		public abstract void clearDrawnMark();

		public abstract void showControlBar();

		public abstract void showPre();

		public abstract void showNext();

		public abstract void showIconPageFlow();

	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		Logtag.debug("-- C --onTouchEvent- a:" + ev.getAction());
		boolean ret = false;
		final int action = ev.getAction();
		switch (action) {
		case MotionEvent.ACTION_DOWN: {
			// Both detectors see every down so they can start tracking a tap, scroll or pinch.
			mGestureDetector.onTouchEvent(ev);
			mScaleGestureDetector.onTouchEvent(ev);
			isScroll = false;
			// Returning true claims the gesture, so under Android's touch rules the later moves
			// and the up of this gesture come back here.
			if (hitTest(ev.getX(), ev.getY())) {
				ret = true;
				break;
			}
		}
		// A down with no hit has no break and also runs this case's handling, leaving ret false.
		case MotionEvent.ACTION_MOVE: {
			mGestureDetector.onTouchEvent(ev);
			mScaleGestureDetector.onTouchEvent(ev);
			break;
		}
		case MotionEvent.ACTION_UP: {
			boolean result = mGestureDetector.onTouchEvent(ev);
			mScaleGestureDetector.onTouchEvent(ev);
			Logtag.debug("-- C --result:" + result + "|" + isScroll);
			break;
		}
		case MotionEvent.ACTION_CANCEL: {
			boolean result = mGestureDetector.onTouchEvent(ev);
			mScaleGestureDetector.onTouchEvent(ev);
			Logtag.debug("-- C --result:" + result);
			break;
		}
		default:
			// Other actions, such as extra pointers going down, go to the default handling and are
			// not passed to the detectors.
			ret = super.onTouchEvent(ev);
			break;
		}
		return ret;
	}

	class CoverViewScaleGestureListener extends
			ScaleGestureDetector.SimpleOnScaleGestureListener {

		@Override
		public boolean onScale(ScaleGestureDetector detector) {
			Logtag.debug("onScale 11111");
			// Fires on every scale step of a pinch, not once per gesture.
			mCallback.onPageScale();
			return super.onScale(detector);
		}

		@Override
		public boolean onScaleBegin(ScaleGestureDetector detector) {
			return super.onScaleBegin(detector);
		}

		@Override
		public void onScaleEnd(ScaleGestureDetector detector) {
			super.onScaleEnd(detector);
		}
	}

	class CoverViewGestureListener extends
			GestureDetector.SimpleOnGestureListener {

		@Override
		public boolean onSingleTapConfirmed(MotionEvent e) {
			return true;
		}

		@Override
		public boolean onDown(MotionEvent e) {
			// Returning true here lets GestureDetector go on to report taps and scrolls for this
			// gesture.
			return true;
		}

		@Override
		public void onShowPress(MotionEvent e) {
			super.onShowPress(e);
		}

		@Override
		public boolean onSingleTapUp(MotionEvent e) {
			return super.onSingleTapUp(e);
		}

		@Override
		public boolean onScroll(MotionEvent e1, MotionEvent e2,
				float distanceX, float distanceY) {
			Logtag.debug("onScroll:" + distanceX + "," + distanceY);
			boolean ret = false;
			isScroll = true;
			// distanceX 15 and distanceY 3 return false; distanceX 8 returns true, since the
			// horizontal threshold is above 10.
			if (Math.abs(distanceX) > Math.abs(distanceY)
					&& Math.abs(distanceX) > 10) {
				Logtag.debug("onScroll:" + false);
				ret = false;
			} else {
				Logtag.debug("onScroll:" + true);
				ret = true;
			}
			return ret;
		}

		@Override
		public boolean onFling(MotionEvent e1, MotionEvent e2,
				float velocityX, float velocityY) {
			Logtag.debug("onFling");
			// Flings are not handled; onTouchEvent ignores the detectors' results apart from
			// logging.
			return false;
		}
	}

}
