package com.github.mikephil.charting.data;

import android.graphics.Color;

import com.github.mikephil.charting.utils.ValueFormatter;

import java.util.List;

/**
 * Stands in for MPAndroidChart's (2.x) BarDataSet: the bars of one series and how they are drawn.
 * Text sizes are in dp, as in the library.
 */
public class BarDataSet {
    private final List<BarEntry> mYVals;
    private final String mLabel;
    private int[] mColors = {Color.rgb(140, 234, 255)};
    private float mValueTextSize = 17f;
    private float mBarSpacePercent = 15f;
    private ValueFormatter mValueFormatter;

    public BarDataSet(List<BarEntry> yVals, String label) {
        mYVals = yVals;
        mLabel = label;
    }

    public List<BarEntry> getYVals() {
        return mYVals;
    }

    public String getLabel() {
        return mLabel;
    }

    public void setColors(int[] colors) {
        mColors = colors;
    }

    public int getColor(int index) {
        return mColors[index % mColors.length];
    }

    public void setValueTextSize(float size) {
        mValueTextSize = size;
    }

    public float getValueTextSize() {
        return mValueTextSize;
    }

    /** Share of each bar's slot left empty, in percent. */
    public void setBarSpacePercent(float percent) {
        mBarSpacePercent = percent;
    }

    public float getBarSpacePercent() {
        return mBarSpacePercent;
    }

    public void setValueFormatter(ValueFormatter formatter) {
        mValueFormatter = formatter;
    }

    public String getFormattedValue(float value) {
        return mValueFormatter == null ? String.valueOf(value) : mValueFormatter.getFormattedValue(value);
    }

    /** The stand-in chart takes no touches, so no bar is ever highlighted. */
    public void setHighlightEnabled(boolean enabled) {
    }
}
