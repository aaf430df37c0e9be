/*
 * A LinearLayout subclass whose four standard view constructors each forward unchanged to the
 * superclass, so it measures and lays out its children exactly as LinearLayout does.
 */
package com.mivetor.kwb.view;

import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;

import java.util.List;

public class MatchingLayout extends LinearLayout {

    private List<View> leftViews;
    

    public MatchingLayout(Context context) {
        super(context);
    }

    public MatchingLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public MatchingLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /**
     * The four-argument superclass constructor exists only from API 21, so this constructor may be
     * called only on Lollipop or later.
     */
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public MatchingLayout(Context context, AttributeSet attrs, int defStyleAttr,
            int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }
    
    
}
