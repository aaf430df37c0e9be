package com.mivetor.lead21.api.impl.curl;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;

import com.mivetor.lead21.api.impl.read.BookCoverView;

/**
 * Shows the book's pages flat on a Canvas: one page (SHOW_ONE_PAGE) or two side by side
 * (SHOW_TWO_PAGES). The current index is always the front of the right page; in two-page mode
 * the left page is the back of the page before it. A horizontal swipe or goToNextPage /
 * goToPrePage turns one page and then calls the callback's showNext / showPre.
 */
public class CurlView extends View {

    public static final int SHOW_ONE_PAGE = 1;
    public static final int SHOW_TWO_PAGES = 2;

    private PageProvider mPageProvider;
    private SizeChangedObserver mSizeChangedObserver;
    private BookCoverView.Callback mCallback;
    private boolean mAllowLastPageCurl = true;
    private int mCurrentIndex = 0;
    private int mViewMode = SHOW_ONE_PAGE;
    private RectF mMargins = new RectF();

    private CurlPage mPageLeft;
    private CurlPage mPageRight;
    private RectF mRectLeft = new RectF();
    private RectF mRectRight = new RectF();

    private int mTouchSlop;
    private float mDownX;
    private float mDownY;

    public CurlView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mTouchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
    }

    public void setPageProvider(PageProvider pageProvider) {
        mPageProvider = pageProvider;
        updatePages();
    }

    public void setSizeChangedObserver(SizeChangedObserver observer) {
        mSizeChangedObserver = observer;
    }

    public void setAllowLastPageCurl(boolean allowLastPageCurl) {
        mAllowLastPageCurl = allowLastPageCurl;
    }

    public void setCallback(BookCoverView.Callback callback) {
        mCallback = callback;
    }

    public int getCurrentIndex() {
        return mCurrentIndex;
    }

    /**
     * Clamps the index to the provider's page count (the last page itself when the last page
     * may not be turned).
     */
    public void setCurrentIndex(int index) {
        mCurrentIndex = Math.max(0, Math.min(index, getMaxIndex()));
        updatePages();
    }

    /**
     * The margins are fractions of the view's width (left, right) and height (top, bottom).
     */
    public void setMargins(float left, float top, float right, float bottom) {
        mMargins.set(left, top, right, bottom);
    }

    public void setViewMode(int viewMode) {
        mViewMode = viewMode;
    }

    public void goToNextPage() {
        if (mCurrentIndex < getMaxIndex()) {
            mCurrentIndex++;
            updatePages();
            if (mCallback != null) {
                mCallback.showNext();
            }
        }
    }

    public void goToPrePage() {
        if (mCurrentIndex > 0) {
            mCurrentIndex--;
            updatePages();
            if (mCallback != null) {
                mCallback.showPre();
            }
        }
    }

    public void onPause() {
    }

    public void onResume() {
    }

    private int getMaxIndex() {
        if (mPageProvider == null) {
            return 0;
        }
        return mPageProvider.getPageCount() - (mAllowLastPageCurl ? 0 : 1);
    }

    /**
     * Works out the page rects from the size, margins and mode, and asks the provider for the
     * bitmaps of the pages shown.
     */
    private void updatePages() {
        int w = getWidth();
        int h = getHeight();
        if (mPageProvider == null || w == 0 || h == 0) {
            return;
        }
        float left = w * mMargins.left;
        float right = w - w * mMargins.right;
        float top = h * mMargins.top;
        float bottom = h - h * mMargins.bottom;
        if (mViewMode == SHOW_TWO_PAGES) {
            float middle = (left + right) / 2;
            mRectLeft.set(left, top, middle, bottom);
            mRectRight.set(middle, top, right, bottom);
        } else {
            mRectRight.set(left, top, right, bottom);
        }
        int pageWidth = (int) mRectRight.width();
        int pageHeight = (int) mRectRight.height();

        mPageLeft = null;
        if (mViewMode == SHOW_TWO_PAGES && mCurrentIndex > 0) {
            mPageLeft = new CurlPage();
            mPageProvider.updatePage(mPageLeft, pageWidth, pageHeight, mCurrentIndex - 1);
        }
        mPageRight = null;
        if (mCurrentIndex < mPageProvider.getPageCount()) {
            mPageRight = new CurlPage();
            mPageProvider.updatePage(mPageRight, pageWidth, pageHeight, mCurrentIndex);
        }
        invalidate();
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        if (mSizeChangedObserver != null) {
            mSizeChangedObserver.onSizeChanged(w, h);
        }
        updatePages();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (mPageRight != null && mPageRight.mTextureFront != null) {
            canvas.drawBitmap(mPageRight.mTextureFront, mRectRight.left, mRectRight.top, null);
        }
        if (mPageLeft != null && mPageLeft.mTextureBack != null) {
            // the back face is stored mirrored, so it is flipped again to be read on the left
            canvas.save();
            canvas.scale(-1, 1, mRectLeft.centerX(), mRectLeft.centerY());
            canvas.drawBitmap(mPageLeft.mTextureBack, mRectLeft.left, mRectLeft.top, null);
            canvas.restore();
        }
    }

    /**
     * A horizontal swipe turns the page (to the left: next); a tap shows the control bar.
     */
    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        float dx = ev.getX() - mDownX;
        float dy = ev.getY() - mDownY;
        boolean swipe = Math.abs(dx) > mTouchSlop && Math.abs(dx) > Math.abs(dy);
        switch (ev.getActionMasked()) {
        case MotionEvent.ACTION_DOWN:
            mDownX = ev.getX();
            mDownY = ev.getY();
            break;
        case MotionEvent.ACTION_MOVE:
            if (swipe && mCallback != null) {
                mCallback.clearDrawnMark();
            }
            break;
        case MotionEvent.ACTION_UP:
            if (swipe) {
                if (dx < 0) {
                    goToNextPage();
                } else {
                    goToPrePage();
                }
            } else if (Math.abs(dy) <= mTouchSlop && mCallback != null) {
                mCallback.showControlBar();
            }
            break;
        }
        return true;
    }

    public interface PageProvider {
        int getPageCount();

        /**
         * Fills the page's faces with bitmaps of width x height, the pixel size of one page area.
         */
        void updatePage(CurlPage page, int width, int height, int index);

        boolean isBlankFirstBook();
    }

    public interface SizeChangedObserver {
        void onSizeChanged(int width, int height);
    }
}
