/*
 * Draws the wizard's progress strip and maps taps back to steps. The host pushes the page count
 * and current page through the two setters, each of which invalidates so onDraw repaints. onDraw
 * splits the padded width into equal bars with a fixed gap, and onTouchEvent divides the tap
 * position by the same bar-plus-gap stride, so drawing and hit testing agree.
 */
package nordarex.com.pay_lib.accountWizard.ui.custom;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.support.v4.content.ContextCompat;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import nordarex.com.pay_lib.R;

/**
 * Row of bars, one per wizard step. Steps already passed and the current one are drawn in the
 * primary colour, the others in grey. A tap on a bar reports that step to the listener.
 */
public class NordaRex_StepPagerStrip extends View {
    private int mPageCount;
    private int mCurrentPage;

    private float mTabHeight;
    private float mTabGap;

    private Paint mPrevTabPaint;
    private Paint mSelectedTabPaint;
    private Paint mNextTabPaint;

    private RectF mTempRectF = new RectF();

    private OnPageSelectedListener mOnPageSelectedListener;

    public interface OnPageSelectedListener {
        void onPageStripSelected(int position);
    }

    public NordaRex_StepPagerStrip(Context context) {
        this(context, null);
    }

    public NordaRex_StepPagerStrip(Context context, AttributeSet attrs) {
        super(context, attrs);

        float density = getResources().getDisplayMetrics().density;
        // 4dp in pixels; at density 2.0 each bar is 8px high with 8px between bars.
        mTabHeight = 4 * density;
        mTabGap = 4 * density;

        mPrevTabPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        mPrevTabPaint.setColor(ContextCompat.getColor(context, R.color.nordaRexPrimaryColor));
        // Passed steps use the primary colour at alpha 128 of 255, so they look lighter than the
        // current one.
        mPrevTabPaint.setAlpha(128);

        mSelectedTabPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        mSelectedTabPaint.setColor(ContextCompat.getColor(context, R.color.nordaRexPrimaryColor));

        mNextTabPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        mNextTabPaint.setColor(ContextCompat.getColor(context, R.color.colorLightGrey));
    }

    public void setOnPageSelectedListener(OnPageSelectedListener onPageSelectedListener) {
        mOnPageSelectedListener = onPageSelectedListener;
    }

    public void setPageCount(int count) {
        mPageCount = count;
        invalidate();
    }

    public void setCurrentPage(int currentPage) {
        mCurrentPage = currentPage;
        invalidate();
    }

    private float getTabWidth() {
        float width = getWidth() - getPaddingLeft() - getPaddingRight();
        // There is one gap fewer than there are bars. Example: 300px of content width, 5 pages and
        // 8px gaps give (300 - 32) / 5 = 53.6px per bar. Both callers run it only when mPageCount
        // is above zero.
        return (width - (mPageCount - 1) * mTabGap) / mPageCount;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        if (mPageCount == 0) {
            return;
        }

        float tabWidth = getTabWidth();
        float top = (getHeight() - mTabHeight) / 2;

        mTempRectF.top = top;
        mTempRectF.bottom = top + mTabHeight;

        for (int i = 0; i < mPageCount; i++) {
            mTempRectF.left = getPaddingLeft() + i * (tabWidth + mTabGap);
            mTempRectF.right = mTempRectF.left + tabWidth;
            canvas.drawRect(mTempRectF, i < mCurrentPage ? mPrevTabPaint
                    : (i > mCurrentPage ? mNextTabPaint : mSelectedTabPaint));
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        setMeasuredDimension(
                View.resolveSize(getSuggestedMinimumWidth(), widthMeasureSpec),
                View.resolveSize((int) mTabHeight + getPaddingTop() + getPaddingBottom(), heightMeasureSpec));
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (mOnPageSelectedListener != null && mPageCount > 0) {
            switch (event.getActionMasked()) {
                case MotionEvent.ACTION_DOWN:
                case MotionEvent.ACTION_MOVE:
                    // Down and move are consumed so that the view goes on receiving the gesture up
                    // to its ACTION_UP.
                    return true;
                case MotionEvent.ACTION_UP:
                    float x = event.getX() - getPaddingLeft();
                    // A tap in the gap after a bar counts as that bar. With 53.6px bars and 8px
                    // gaps, x = 130 gives 130 / 61.6 = 2.1, so step 2; the clamp keeps taps in the
                    // padding or past the last bar within 0 to count - 1.
                    int position = (int) (x / (getTabWidth() + mTabGap));
                    position = Math.max(0, Math.min(mPageCount - 1, position));
                    mOnPageSelectedListener.onPageStripSelected(position);
                    return true;
            }
        }
        return super.onTouchEvent(event);
    }
}
