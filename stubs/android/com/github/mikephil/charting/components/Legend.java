package com.github.mikephil.charting.components;

/**
 * Stands in for MPAndroidChart's (2.x) Legend: the colour key of the data sets under the chart.
 */
public class Legend extends ComponentBase {
}
