package com.mivetor.kwb.view;

import android.content.Context;
import android.util.AttributeSet;

/**
 * The round avatar of the profile screen.
 */
public class ProfileImageView extends RoundImageView {

    public ProfileImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
