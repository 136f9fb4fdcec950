package com.zenderen.voicerecorder.gabriels.utils;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;

/**
 * The pager of the player and permission guide screens, inflated from XML as R.id.pager.
 */
public class ViewPagerPlayer extends ViewPager {

    public ViewPagerPlayer(Context context) {
        super(context);
    }

    /**
     * The (Context, AttributeSet) constructor is the one XML inflation calls.
     */
    public ViewPagerPlayer(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
