package com.mivetor.kwb.view;

import com.github.mikephil.charting.utils.ValueFormatter;

/**
 * Labels a bar with its whole percentage; the negative placeholder bars get no label.
 */
public class MyValueFormater implements ValueFormatter {

    @Override
    public String getFormattedValue(float value) {
        return value < 0 ? "" : (int) value + "%";
    }
}
