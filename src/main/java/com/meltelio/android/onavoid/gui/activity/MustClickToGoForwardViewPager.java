package com.meltelio.android.onavoid.gui.activity;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.meltelio.android.common.utils.Logger;

/**
 * A {@link android.support.v4.view.ViewPager} that does not listen to touch events to scroll the view,
 * so a scroll can only happen by the view programatically calling {@link #setCurrentItem(int)}
 * upon clicking the forward button.
 */
public class MustClickToGoForwardViewPager extends ViewPager {

    /**
     * The only constructor takes attributes, so this pager is meant to be inflated from a layout.
     */
    public MustClickToGoForwardViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Returning false from both touch handlers makes the pager ignore swipes. setCurrentItem is
     * then the only way to change pages.
     */
    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        Logger.d("called");
        return false;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        Logger.d("called");
        return false;
    }

    @Override
    protected boolean canScroll(View view, boolean horizontal, int dx, int x, int y) {
        // Reports that no child can scroll, so horizontal drags are never handed to child views
        // for scrolling.
        Logger.d("called");
        return false;
    }

    @Override
    public boolean canScrollHorizontally(int direction) {
        Logger.d("called");
        // Return false to prevent visual over-scroll indication
        return false;
    }
}
