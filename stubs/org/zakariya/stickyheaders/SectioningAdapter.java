// Stand-in for org.zakariya.stickyheaders.SectioningAdapter (sticky-headers library, not served):
// a RecyclerView.Adapter whose rows are the sections of a subclass, each an optional header row
// followed by its item rows. Only the members the project's adapters and its
// StickyHeaderLayoutManager use.
package org.zakariya.stickyheaders;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;

public abstract class SectioningAdapter extends RecyclerView.Adapter<SectioningAdapter.ViewHolder> {

    /** Row kinds, used as the RecyclerView view types. */
    public static final int TYPE_HEADER = 0;
    public static final int TYPE_ITEM = 1;

    public static class ViewHolder extends RecyclerView.ViewHolder {
        public ViewHolder(View itemView) {
            super(itemView);
        }
    }

    public static class ItemViewHolder extends ViewHolder {
        public ItemViewHolder(View itemView) {
            super(itemView);
        }
    }

    public static class HeaderViewHolder extends ViewHolder {
        public HeaderViewHolder(View itemView) {
            super(itemView);
        }
    }

    public static class GhostHeaderViewHolder extends ViewHolder {
        public GhostHeaderViewHolder(View itemView) {
            super(itemView);
        }
    }

    public abstract int getNumberOfSections();

    public abstract int getNumberOfItemsInSection(int sectionIndex);

    public abstract boolean doesSectionHaveHeader(int sectionIndex);

    /** Footers are not drawn by this stand-in; the project's adapters have none. */
    public boolean doesSectionHaveFooter(int sectionIndex) {
        return false;
    }

    public abstract ItemViewHolder onCreateItemViewHolder(ViewGroup parent, int itemType);

    public abstract HeaderViewHolder onCreateHeaderViewHolder(ViewGroup parent, int headerType);

    /** The sticky header here is drawn over the list, so no ghost row takes its place. */
    public GhostHeaderViewHolder onCreateGhostHeaderViewHolder(ViewGroup parent) {
        return new GhostHeaderViewHolder(new View(parent.getContext()));
    }

    public abstract void onBindItemViewHolder(ItemViewHolder viewHolder, int sectionIndex, int itemIndex, int itemType);

    public abstract void onBindHeaderViewHolder(HeaderViewHolder viewHolder, int sectionIndex, int headerType);

    /** Call after the sections changed: every row is rebuilt. */
    public void notifyAllSectionsDataSetChanged() {
        notifyDataSetChanged();
    }

    private int rowsInSection(int sectionIndex) {
        return (doesSectionHaveHeader(sectionIndex) ? 1 : 0) + getNumberOfItemsInSection(sectionIndex);
    }

    private int getFirstRowOfSection(int sectionIndex) {
        int first = 0;
        for (int s = 0; s < sectionIndex; s++) {
            first += rowsInSection(s);
        }
        return first;
    }

    /** Section holding the row at this adapter position, or -1 past the end. */
    public int getSectionForAdapterPosition(int adapterPosition) {
        int first = 0;
        for (int s = 0; s < getNumberOfSections(); s++) {
            first += rowsInSection(s);
            if (adapterPosition < first) return s;
        }
        return -1;
    }

    /** Adapter position of the section's header row, or -1 when it has none. */
    public int getAdapterPositionForSectionHeader(int sectionIndex) {
        return doesSectionHaveHeader(sectionIndex) ? getFirstRowOfSection(sectionIndex) : -1;
    }

    @Override
    public int getItemCount() {
        return getFirstRowOfSection(getNumberOfSections());
    }

    @Override
    public int getItemViewType(int position) {
        return position == getAdapterPositionForSectionHeader(getSectionForAdapterPosition(position)) ? TYPE_HEADER : TYPE_ITEM;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        if (viewType == TYPE_HEADER) return onCreateHeaderViewHolder(parent, 0);
        return onCreateItemViewHolder(parent, 0);
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        int section = getSectionForAdapterPosition(position);
        int first = getFirstRowOfSection(section);
        if (doesSectionHaveHeader(section)) {
            if (position == first) {
                onBindHeaderViewHolder((HeaderViewHolder) holder, section, 0);
                return;
            }
            first++;
        }
        onBindItemViewHolder((ItemViewHolder) holder, section, position - first, 0);
    }
}
