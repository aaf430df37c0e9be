package com.github.mikephil.charting.utils;

/**
 * Stands in for MPAndroidChart's (2.0.x) ValueFormatter: turns a bar's value into the text drawn with it.
 */
public interface ValueFormatter {
    String getFormattedValue(float value);
}
