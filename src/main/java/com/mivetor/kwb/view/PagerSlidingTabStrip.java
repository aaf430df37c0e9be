package com.mivetor.kwb.view;

import android.content.Context;
import android.util.AttributeSet;

/**
 * The tab strip of the ranking and homework statistics pagers.
 */
public class PagerSlidingTabStrip extends com.astuetz.PagerSlidingTabStrip {

    public PagerSlidingTabStrip(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
