/*
 * Shows a ViewPager's page titles as a horizontally scrolling row of tabs, with a coloured bar
 * under the current one. setViewPager registers a page-change listener and builds one TextView per
 * adapter page. The listener passes the position and scroll offset to the inner TabStrip, which
 * redraws the bar between two tabs, and it scrolls the row so the current tab stays in view.
 * setDistributeEvenly affects only tabs built afterwards, so it must be called before
 * setViewPager.
 */
package nordarex.com.pay_lib.prepaidAccount.custom;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * Tab strip for a ViewPager: one tab per page title, a tap selects the page, and an indicator bar
 * under the tabs follows the pager as it scrolls.
 */
public class NordaRex_SlidingTabLayout extends HorizontalScrollView {

    /**
     * Lets the host pick the bar colour for each page position; without a colorizer a fixed colour
     * is used.
     */
    public interface TabColorizer {
        int getIndicatorColor(int position);
    }

    private final TabStrip tabStrip;
    private boolean distributeEvenly;
    private ViewPager viewPager;
    private ViewPager.OnPageChangeListener pageChangeListener;

    public NordaRex_SlidingTabLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        setHorizontalScrollBarEnabled(false);
        // Fill viewport stretches the strip to the full width, which the equal weights of
        // distributeEvenly need.
        setFillViewport(true);
        tabStrip = new TabStrip(context);
        addView(tabStrip, LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
    }

    /**
     * Tabs share the width equally instead of taking the width of their titles.
     */
    public void setDistributeEvenly(boolean distributeEvenly) {
        this.distributeEvenly = distributeEvenly;
    }

    public void setCustomTabColorizer(TabColorizer tabColorizer) {
        tabStrip.colorizer = tabColorizer;
        tabStrip.invalidate();
    }

    public void setViewPager(ViewPager viewPager) {
        // The old pager's listener is removed so a replaced pager no longer moves the bar.
        if (this.viewPager != null && pageChangeListener != null) {
            this.viewPager.removeOnPageChangeListener(pageChangeListener);
        }
        this.viewPager = viewPager;
        tabStrip.removeAllViews();
        // Passing null clears the tabs and leaves no pager attached.
        if (viewPager == null) return;

        pageChangeListener = new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
                tabStrip.onPagerScrolled(position, positionOffset);
                View tab = tabStrip.getChildAt(position);
                if (tab != null) {
                    // Scrolls to the current tab's left edge plus the part already swiped: a tab
                    // at 200 px with width 120 and offset 0.5 puts the row at 260.
                    smoothScrollTo(tab.getLeft() + Math.round(positionOffset * tab.getWidth()), 0);
                }
            }

            @Override
            public void onPageSelected(int position) {
                // Selection resets the offset so the bar rests fully under the chosen tab.
                tabStrip.onPagerScrolled(position, 0f);
                updateSelectedTab(position);
            }

            @Override
            public void onPageScrollStateChanged(int state) {
            }
        };
        viewPager.addOnPageChangeListener(pageChangeListener);
        populateTabStrip();
    }

    private void populateTabStrip() {
        // The pager must already have its adapter, since the tabs are built from its count and
        // titles.
        PagerAdapter adapter = viewPager.getAdapter();
        int padding = Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 16, getResources().getDisplayMetrics()));

        for (int i = 0; i < adapter.getCount(); i++) {
            TextView tab = new TextView(getContext());
            tab.setGravity(Gravity.CENTER);
            tab.setText(adapter.getPageTitle(i));
            tab.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
            tab.setPadding(padding, padding, padding, padding);

            LinearLayout.LayoutParams params = distributeEvenly
                    ? new LinearLayout.LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f)
                    : new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);

            final int position = i;
            tab.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Tapping a tab moves the pager, and the pager's listener then updates the bar
                    // and the selected tab.
                    viewPager.setCurrentItem(position);
                }
            });
            tabStrip.addView(tab, params);
        }
        // Marks the pager's current page at once, without waiting for a scroll event.
        tabStrip.onPagerScrolled(viewPager.getCurrentItem(), 0f);
        updateSelectedTab(viewPager.getCurrentItem());
    }

    private void updateSelectedTab(int position) {
        for (int i = 0; i < tabStrip.getChildCount(); i++) {
            tabStrip.getChildAt(i).setSelected(i == position);
            // Unselected tabs are dimmed to 60% opacity.
            tabStrip.getChildAt(i).setAlpha(i == position ? 1f : 0.6f);
        }
    }

    /**
     * Row of tabs that draws the indicator under the selected one, sliding between tabs.
     */
    private static class TabStrip extends LinearLayout {
        private final Paint indicatorPaint = new Paint();
        private final int indicatorHeight;
        private TabColorizer colorizer;
        private int selectedPosition;
        private float selectionOffset;

        TabStrip(Context context) {
            super(context);
            // LinearLayout skips onDraw by default, and this flag is what makes the indicator get
            // drawn.
            setWillNotDraw(false);
            indicatorHeight = Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 3, getResources().getDisplayMetrics()));
        }

        void onPagerScrolled(int position, float positionOffset) {
            selectedPosition = position;
            selectionOffset = positionOffset;
            invalidate();
        }

        @Override
        protected void onDraw(Canvas canvas) {
            super.onDraw(canvas);
            View selected = getChildAt(selectedPosition);
            if (selected == null) return;

            int left = selected.getLeft();
            int right = selected.getRight();
            View next = getChildAt(selectedPosition + 1);
            // The last tab has no next tab, so its bar does not slide.
            if (selectionOffset > 0f && next != null) {
                // During a swipe both edges move linearly towards the next tab: current 0–100,
                // next 100–250 and offset 0.25 give 25 to 138.
                left = Math.round(selectionOffset * next.getLeft() + (1f - selectionOffset) * left);
                right = Math.round(selectionOffset * next.getRight() + (1f - selectionOffset) * right);
            }

            indicatorPaint.setColor(colorizer != null ? colorizer.getIndicatorColor(selectedPosition) : 0xFF1565C0);
            // Drawn along the strip's bottom edge, indicatorHeight pixels (3 dp) tall.
            canvas.drawRect(left, getHeight() - indicatorHeight, right, getHeight(), indicatorPaint);
        }
    }
}
