package com.github.mikephil.charting.charts;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

import com.github.mikephil.charting.components.Legend;
import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.data.BarData;
import com.github.mikephil.charting.data.BarDataSet;
import com.github.mikephil.charting.data.BarEntry;

import java.util.List;

/**
 * Stands in for MPAndroidChart's (2.x) BarChart: a View that draws the bars of its BarData on a
 * Canvas, each with its value through the data set's formatter, the x labels under (or over) the
 * bars, the left/right value scales with grid lines, the legend and the description.
 * It takes no touches (no scaling, no highlight). Sizes given in dp, as in the library.
 */
public class BarChart extends View {
    private BarData mData;
    private final XAxis mXAxis = new XAxis();
    private final YAxis mAxisLeft = new YAxis();
    private final YAxis mAxisRight = new YAxis();
    private final Legend mLegend = new Legend();
    private boolean mDrawBarShadow = false;
    private boolean mDrawValueAboveBar = true;
    private boolean mDrawGridBackground = true;
    private String mDescription = "Description";
    private float mExtraTopOffset;
    private float mPhaseY = 1f;
    private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF mContent = new RectF();
    private final RectF mBar = new RectF();

    public BarChart(Context context) {
        super(context);
    }

    public BarChart(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setData(BarData data) {
        mData = data;
        invalidate();
    }

    public BarData getData() {
        return mData;
    }

    public XAxis getXAxis() {
        return mXAxis;
    }

    public YAxis getAxisLeft() {
        return mAxisLeft;
    }

    public YAxis getAxisRight() {
        return mAxisRight;
    }

    public Legend getLegend() {
        return mLegend;
    }

    public void setDrawBarShadow(boolean enabled) {
        mDrawBarShadow = enabled;
    }

    public void setDrawValueAboveBar(boolean enabled) {
        mDrawValueAboveBar = enabled;
    }

    public void setDrawGridBackground(boolean enabled) {
        mDrawGridBackground = enabled;
    }

    /** Drawn in the lower right corner; "" draws none. */
    public void setDescription(String desc) {
        mDescription = desc;
    }

    /** The stand-in takes no touches, so it never scales. */
    public void setScaleEnabled(boolean enabled) {
    }

    public void setExtraTopOffset(float dp) {
        mExtraTopOffset = dp;
    }

    /** Grows the bars from the base line over the given time. */
    public void animateY(int durationMillis) {
        ValueAnimator animator = ValueAnimator.ofFloat(0f, 1f);
        animator.setDuration(durationMillis);
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                mPhaseY = (Float) animation.getAnimatedValue();
                invalidate();
            }
        });
        animator.start();
    }

    private float dp(float value) {
        return value * getResources().getDisplayMetrics().density;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // With no data this stub returns before drawing anything, whereas MPAndroidChart's chart
        // writes its no-data text in the middle of the view.
        if (mData == null) {
            return;
        }
        List<String> xVals = mData.getXVals();
        List<BarDataSet> sets = mData.getDataSets();
        float dataMin = Float.MAX_VALUE, dataMax = -Float.MAX_VALUE;
        for (BarDataSet set : sets) {
            for (BarEntry e : set.getYVals()) {
                dataMin = Math.min(dataMin, e.getVal());
                dataMax = Math.max(dataMax, e.getVal());
            }
        }
        if (dataMin > dataMax) {
            dataMin = dataMax = 0f;
        }
        float pad = dp(10f);

        // room for the scales, the x labels and the legend around the content area
        mContent.set(pad, pad + dp(mExtraTopOffset), getWidth() - pad, getHeight() - pad);
        float[] leftRange = mAxisLeft.getRange(dataMin, dataMax);
        float[] rightRange = mAxisRight.getRange(dataMin, dataMax);
        mContent.left += scaleWidth(mAxisLeft, leftRange);
        mContent.right -= scaleWidth(mAxisRight, rightRange);
        mPaint.setTextSize(dp(mXAxis.getTextSize()));
        float xLabelHeight = mPaint.getFontSpacing() + dp(4f);
        if (mXAxis.isEnabled()) {
            if (mXAxis.getPosition() == XAxis.XAxisPosition.BOTTOM) {
                mContent.bottom -= xLabelHeight;
            } else {
                mContent.top += xLabelHeight;
            }
        }
        if (mLegend.isEnabled()) {
            mPaint.setTextSize(dp(mLegend.getTextSize()));
            mContent.bottom -= mPaint.getFontSpacing() + dp(4f);
        }
        if (mContent.width() <= 0 || mContent.height() <= 0) {
            return;
        }

        if (mDrawGridBackground) {
            mPaint.setStyle(Paint.Style.FILL);
            mPaint.setColor(Color.rgb(240, 240, 240));
            canvas.drawRect(mContent, mPaint);
        }
        drawScale(canvas, mAxisLeft, leftRange, true);
        drawScale(canvas, mAxisRight, rightRange, false);

        int slots = Math.max(1, xVals.size());
        float slot = mContent.width() / slots;
        float min = leftRange[0], max = leftRange[1];

        // the bars, side by side in each slot when there are several data sets
        canvas.save();
        canvas.clipRect(mContent);
        mPaint.setStyle(Paint.Style.FILL);
        for (int s = 0; s < sets.size(); s++) {
            BarDataSet set = sets.get(s);
            float space = slot * set.getBarSpacePercent() / 100f;
            float width = (slot - space) / sets.size();
            List<BarEntry> entries = set.getYVals();
            for (int i = 0; i < entries.size(); i++) {
                BarEntry e = entries.get(i);
                float left = mContent.left + e.getXIndex() * slot + space / 2 + s * width;
                if (mDrawBarShadow) {
                    mPaint.setColor(Color.rgb(215, 215, 215));
                    canvas.drawRect(left, mContent.top, left + width, mContent.bottom, mPaint);
                }
                float zero = yPos(Math.max(min, Math.min(max, 0f)), min, max);
                float top = zero + (yPos(e.getVal(), min, max) - zero) * mPhaseY;
                mBar.set(left, Math.min(zero, top), left + width, Math.max(zero, top));
                mPaint.setColor(set.getColor(i));
                canvas.drawRect(mBar, mPaint);
            }
        }
        canvas.restore();

        // each bar's value through the formatter; a bar whose top is off the scale shows none
        mPaint.setTextAlign(Paint.Align.CENTER);
        mPaint.setColor(Color.BLACK);
        for (int s = 0; s < sets.size(); s++) {
            BarDataSet set = sets.get(s);
            mPaint.setTextSize(dp(set.getValueTextSize()));
            float space = slot * set.getBarSpacePercent() / 100f;
            float width = (slot - space) / sets.size();
            float offset = dp(4.5f);
            for (BarEntry e : set.getYVals()) {
                float x = mContent.left + e.getXIndex() * slot + space / 2 + s * width + width / 2;
                float zero = yPos(Math.max(min, Math.min(max, 0f)), min, max);
                float top = zero + (yPos(e.getVal(), min, max) - zero) * mPhaseY;
                if (top < mContent.top - 0.5f || top > mContent.bottom + 0.5f) {
                    continue;
                }
                boolean up = e.getVal() >= 0 == mDrawValueAboveBar;
                float y = up ? top - offset : top + offset - mPaint.ascent();
                canvas.drawText(set.getFormattedValue(e.getVal()), x, y, mPaint);
            }
        }

        // the x labels, every n-th one when they would crowd
        if (mXAxis.isEnabled()) {
            mPaint.setTextSize(dp(mXAxis.getTextSize()));
            float widest = 0f;
            for (String label : xVals) {
                widest = Math.max(widest, mPaint.measureText(label));
            }
            float need = widest + mXAxis.getSpaceBetweenLabels() * mPaint.measureText("Q");
            int modulus = Math.max(1, (int) Math.ceil(need / slot));
            boolean bottom = mXAxis.getPosition() == XAxis.XAxisPosition.BOTTOM;
            float y = bottom ? mContent.bottom + dp(4f) - mPaint.ascent() : mContent.top - dp(4f) - mPaint.descent();
            for (int i = 0; i < xVals.size(); i += modulus) {
                float x = mContent.left + i * slot + slot / 2;
                canvas.drawText(xVals.get(i), x, y, mPaint);
                if (mXAxis.isDrawGridLinesEnabled()) {
                    mPaint.setColor(Color.GRAY);
                    canvas.drawLine(x, mContent.top, x, mContent.bottom, mPaint);
                    mPaint.setColor(Color.BLACK);
                }
            }
            float line = bottom ? mContent.bottom : mContent.top;
            canvas.drawLine(mContent.left, line, mContent.right, line, mPaint);
        }

        // the legend under everything, the description in the lower right corner
        mPaint.setTextAlign(Paint.Align.LEFT);
        if (mLegend.isEnabled()) {
            mPaint.setTextSize(dp(mLegend.getTextSize()));
            float x = mContent.left;
            float y = getHeight() - pad - mPaint.descent();
            float box = -mPaint.ascent();
            for (BarDataSet set : sets) {
                mPaint.setColor(set.getColor(0));
                canvas.drawRect(x, y - box, x + box, y, mPaint);
                mPaint.setColor(Color.BLACK);
                canvas.drawText(set.getLabel(), x + box + dp(4f), y, mPaint);
                x += box + dp(12f) + mPaint.measureText(set.getLabel());
            }
        }
        if (mDescription != null && mDescription.length() > 0) {
            mPaint.setTextSize(dp(9f));
            mPaint.setTextAlign(Paint.Align.RIGHT);
            canvas.drawText(mDescription, getWidth() - pad, getHeight() - pad - mPaint.descent(), mPaint);
        }
    }

    private float yPos(float value, float min, float max) {
        return mContent.bottom - (value - min) / (max - min) * mContent.height();
    }

    private static String label(float value) {
        return value == (int) value ? String.valueOf((int) value) : String.valueOf(value);
    }

    /** Room the scale takes beside the content area: its widest label when drawn outside. */
    private float scaleWidth(YAxis axis, float[] range) {
        if (!axis.isEnabled() || axis.getLabelPosition() != YAxis.YAxisLabelPosition.OUTSIDE_CHART) {
            return 0f;
        }
        mPaint.setTextSize(dp(axis.getTextSize()));
        float widest = 0f;
        for (float v : axis.getLabelValues(range[0], range[1])) {
            widest = Math.max(widest, mPaint.measureText(label(v)));
        }
        return widest + dp(5f);
    }

    /** A scale's labels and its horizontal grid lines. */
    private void drawScale(Canvas canvas, YAxis axis, float[] range, boolean left) {
        if (!axis.isEnabled()) {
            return;
        }
        boolean outside = axis.getLabelPosition() == YAxis.YAxisLabelPosition.OUTSIDE_CHART;
        mPaint.setTextSize(dp(axis.getTextSize()));
        mPaint.setTextAlign(left == outside ? Paint.Align.RIGHT : Paint.Align.LEFT);
        float x = (left ? mContent.left : mContent.right) + (left == outside ? -dp(5f) : dp(5f));
        for (float v : axis.getLabelValues(range[0], range[1])) {
            float y = yPos(v, range[0], range[1]);
            if (axis.isDrawGridLinesEnabled()) {
                mPaint.setColor(Color.GRAY);
                canvas.drawLine(mContent.left, y, mContent.right, y, mPaint);
            }
            mPaint.setColor(Color.BLACK);
            canvas.drawText(label(v), x, y - (mPaint.ascent() + mPaint.descent()) / 2, mPaint);
        }
        mPaint.setColor(Color.BLACK);
        float line = left ? mContent.left : mContent.right;
        canvas.drawLine(line, mContent.top, line, mContent.bottom, mPaint);
    }
}
