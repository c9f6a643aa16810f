package nordarex.com.pay_lib.prepaidAccount.custom;

import android.graphics.Canvas;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import org.zakariya.stickyheaders.SectioningAdapter;

/**
 * Vertical list for a {@link SectioningAdapter} whose top section header stays pinned while its
 * items scroll under it; the next section's header pushes it up as it arrives.
 */
public class StickyHeaderLayoutManager extends LinearLayoutManager {

    private final StickyHeaderDecoration decoration = new StickyHeaderDecoration();

    public StickyHeaderLayoutManager() {
        // LinearLayoutManager does not use the context.
        super(null);
    }

    @Override
    public void onAttachedToWindow(RecyclerView view) {
        super.onAttachedToWindow(view);
        view.addItemDecoration(decoration);
    }

    @Override
    public void onDetachedFromWindow(RecyclerView view, RecyclerView.Recycler recycler) {
        view.removeItemDecoration(decoration);
        super.onDetachedFromWindow(view, recycler);
    }

    private static class StickyHeaderDecoration extends RecyclerView.ItemDecoration {

        private SectioningAdapter.ViewHolder header;
        private SectioningAdapter headerAdapter;

        @Override
        public void onDrawOver(Canvas canvas, RecyclerView parent, RecyclerView.State state) {
            if (!(parent.getAdapter() instanceof SectioningAdapter) || parent.getChildCount() == 0) return;
            SectioningAdapter adapter = (SectioningAdapter) parent.getAdapter();

            int topPosition = parent.getChildAdapterPosition(parent.getChildAt(0));
            if (topPosition == RecyclerView.NO_POSITION) return;
            int section = adapter.getSectionForAdapterPosition(topPosition);
            int position = section < 0 ? -1 : adapter.getAdapterPositionForSectionHeader(section);
            if (position < 0) return;

            // One off-list header view per adapter, rebound on every frame so it always shows the
            // top section's current data, and laid out at the list's width.
            if (header == null || adapter != headerAdapter) {
                header = adapter.createViewHolder(parent, SectioningAdapter.TYPE_HEADER);
                headerAdapter = adapter;
            }
            adapter.bindViewHolder(header, position);
            View view = header.itemView;
            view.measure(View.MeasureSpec.makeMeasureSpec(parent.getWidth(), View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
            view.layout(0, 0, view.getMeasuredWidth(), view.getMeasuredHeight());

            // The first header row below the top one pushes the pinned header up.
            int offset = 0;
            for (int i = 1; i < parent.getChildCount(); i++) {
                View child = parent.getChildAt(i);
                int childPosition = parent.getChildAdapterPosition(child);
                if (childPosition != RecyclerView.NO_POSITION
                        && adapter.getItemViewType(childPosition) == SectioningAdapter.TYPE_HEADER) {
                    offset = Math.min(0, child.getTop() - view.getHeight());
                    break;
                }
            }

            canvas.save();
            canvas.translate(0, offset);
            view.draw(canvas);
            canvas.restore();
        }
    }
}
