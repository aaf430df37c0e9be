package com.github.mikephil.charting.components;

/**
 * Stands in for MPAndroidChart's (2.x) AxisBase: an axis that may draw grid lines.
 */
public abstract class AxisBase extends ComponentBase {
    protected boolean mDrawGridLines = true;

    public void setDrawGridLines(boolean enabled) {
        mDrawGridLines = enabled;
    }

    public boolean isDrawGridLinesEnabled() {
        return mDrawGridLines;
    }
}
