/*
 * ViewPager whose swipe handling is gated by one flag that starts true; setPagingEnabled can be
 * called at any time and takes effect from the next touch event.
 */
package nordarex.com.pay_lib.accountWizard.ui.custom;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;

/**
 * ViewPager whose swiping can be switched off. With paging disabled, pages change only through
 * setCurrentItem.
 */
public class NordaRex_CustomViewPager extends ViewPager {
    private boolean pagingEnabled = true;

    public NordaRex_CustomViewPager(Context context) {
        super(context);
    }

    public NordaRex_CustomViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setPagingEnabled(boolean enabled) {
        this.pagingEnabled = enabled;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        // The && short-circuits, so with paging off the ViewPager never sees the gesture and
        // neither intercepts its children's touches nor starts a drag.
        return pagingEnabled && super.onInterceptTouchEvent(event);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        return pagingEnabled && super.onTouchEvent(event);
    }
}
