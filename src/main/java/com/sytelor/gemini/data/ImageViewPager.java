/*
 * A ViewPager whose swiping can be switched off. One flag, set through setPagerEnabled, gates both
 * touch entry points, so while it is false the pager neither takes gestures from its children nor
 * pages on its own touches.
 */
package com.sytelor.gemini.data;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;

public class ImageViewPager extends ViewPager {
    private boolean mPagerEnabled = true;

    public ImageViewPager(Context context) {
        super(context);
    }

    public ImageViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setPagerEnabled(boolean enabled) {
        mPagerEnabled = enabled;
    }

    public boolean isPageEnabled() {
        return mPagerEnabled;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        // When disabled, returning false leaves the whole gesture with the child views.
        if (mPagerEnabled) {
            return super.onInterceptTouchEvent(ev);
        }
        return false;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        // A touch no child takes reaches the pager itself, which pages only when enabled.
        return mPagerEnabled && super.onTouchEvent(ev);
    }
}
