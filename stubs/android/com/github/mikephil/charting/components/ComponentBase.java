package com.github.mikephil.charting.components;

/**
 * Stands in for MPAndroidChart's (2.x) ComponentBase: a chart part that can be hidden, with its
 * text size in dp.
 */
public abstract class ComponentBase {
    protected boolean mEnabled = true;
    protected float mTextSize = 10f;

    public void setEnabled(boolean enabled) {
        mEnabled = enabled;
    }

    public boolean isEnabled() {
        return mEnabled;
    }

    public void setTextSize(float size) {
        mTextSize = size;
    }

    public float getTextSize() {
        return mTextSize;
    }
}
