package com.github.mikephil.charting.components;

/**
 * Stands in for MPAndroidChart's (2.x) YAxis: the value scale on one side of the chart.
 */
public class YAxis extends AxisBase {

    public enum YAxisLabelPosition {
        OUTSIDE_CHART, INSIDE_CHART
    }

    private YAxisLabelPosition mPosition = YAxisLabelPosition.OUTSIDE_CHART;
    private int mLabelCount = 6;
    private boolean mForceLabels = false;
    private float mCustomMax = Float.NaN;
    private float mCustomMin = Float.NaN;
    private float mSpaceTop = 10f;

    public void setPosition(YAxisLabelPosition pos) {
        mPosition = pos;
    }

    public YAxisLabelPosition getLabelPosition() {
        return mPosition;
    }

    /** force: exactly count labels evenly over the range, else at most count on round steps. */
    public void setLabelCount(int count, boolean force) {
        mLabelCount = count;
        mForceLabels = force;
    }

    public void setAxisMaxValue(float max) {
        mCustomMax = max;
    }

    public void setAxisMinValue(float min) {
        mCustomMin = min;
    }

    /** Room above the highest value, in percent of the range, when no maximum is set. */
    public void setSpaceTop(float percent) {
        mSpaceTop = percent;
    }

    /** The axis range {min, max} for data from dataMin to dataMax; bars start at zero. */
    public float[] getRange(float dataMin, float dataMax) {
        float min = Float.isNaN(mCustomMin) ? Math.min(0f, dataMin) : mCustomMin;
        float max = Float.isNaN(mCustomMax) ? Math.max(0f, dataMax) : mCustomMax;
        if (Float.isNaN(mCustomMax)) {
            max += (max - min) * mSpaceTop / 100f;
        }
        if (max <= min) {
            max = min + 1f;
        }
        return new float[]{min, max};
    }

    /** The values that get a label (and a grid line) over the range min..max. */
    public float[] getLabelValues(float min, float max) {
        int count = Math.max(2, mLabelCount);
        if (mForceLabels) {
            float[] values = new float[count];
            for (int i = 0; i < count; i++) {
                values[i] = min + (max - min) * i / (count - 1);
            }
            return values;
        }
        // a round step: 1, 2, 5 or 10 times a power of ten
        double raw = (max - min) / (count - 1);
        double magnitude = Math.pow(10, Math.floor(Math.log10(raw)));
        double step = raw / magnitude > 5 ? 10 : raw / magnitude > 2 ? 5 : raw / magnitude > 1 ? 2 : 1;
        step *= magnitude;
        double first = Math.ceil(min / step) * step;
        int n = (int) Math.floor((max - first) / step) + 1;
        float[] values = new float[n];
        for (int i = 0; i < n; i++) {
            values[i] = (float) (first + i * step);
        }
        return values;
    }
}
