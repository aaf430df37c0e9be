package com.github.mikephil.charting.data;

/**
 * Stands in for MPAndroidChart's (2.x) BarEntry: one bar's value at an x index.
 */
public class BarEntry {
    private final float mVal;
    private final int mXIndex;

    public BarEntry(float val, int xIndex) {
        mVal = val;
        mXIndex = xIndex;
    }

    public float getVal() {
        return mVal;
    }

    public int getXIndex() {
        return mXIndex;
    }
}
