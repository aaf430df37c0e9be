package com.github.mikephil.charting.components;

/**
 * Stands in for MPAndroidChart's (2.x) XAxis: the bar labels, drawn under or over the bars.
 */
public class XAxis extends AxisBase {

    public enum XAxisPosition {
        TOP, BOTTOM
    }

    private XAxisPosition mPosition = XAxisPosition.TOP;
    private int mSpaceBetweenLabels = 4;

    public void setPosition(XAxisPosition pos) {
        mPosition = pos;
    }

    public XAxisPosition getPosition() {
        return mPosition;
    }

    /** Least room between two labels, in characters; labels that would crowd are skipped. */
    public void setSpaceBetweenLabels(int characters) {
        mSpaceBetweenLabels = characters;
    }

    public int getSpaceBetweenLabels() {
        return mSpaceBetweenLabels;
    }
}
