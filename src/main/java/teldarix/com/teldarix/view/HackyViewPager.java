/*
 * Catches the exception from ViewPager's touch interception and reports the event as not
 * intercepted, so the child page keeps the gesture and the pager goes on working.
 */
package teldarix.com.teldarix.view;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;

/**
 * A ViewPager that tolerates PhotoView's pinch zoom, during which ViewPager's touch interception
 * can throw IllegalArgumentException (pointer index out of range).
 */
public class HackyViewPager extends ViewPager {

    public HackyViewPager(Context context) {
        super(context);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        try {
            return super.onInterceptTouchEvent(ev);
        } catch (IllegalArgumentException e) {
            return false;
        }
    }
}
