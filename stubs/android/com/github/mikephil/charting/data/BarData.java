package com.github.mikephil.charting.data;

import java.util.List;

/**
 * Stands in for MPAndroidChart's (2.x) BarData: the x labels and the data sets of one bar chart.
 */
public class BarData {
    private final List<String> mXVals;
    private final List<BarDataSet> mDataSets;

    public BarData(List<String> xVals, List<BarDataSet> dataSets) {
        mXVals = xVals;
        mDataSets = dataSets;
    }

    public List<String> getXVals() {
        return mXVals;
    }

    public List<BarDataSet> getDataSets() {
        return mDataSets;
    }
}
