// Stand-in for io.github.kobakei.materialfabspeeddial.FabSpeedDial (material FAB speed-dial
// library, not served): a floating action button that, when tapped, opens a column of its menu's
// items (mini button plus label) above it; tapping an item closes the column and reports the item
// to the listeners.
package io.github.kobakei.materialfabspeeddial;

import android.content.Context;
import android.support.design.widget.FloatingActionButton;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MenuItem;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

public class FabSpeedDial extends LinearLayout {

    public interface OnMenuItemClickListener {
        void onMenuItemClick(FloatingActionButton fab, TextView textView, int itemId);
    }

    private final LinearLayout itemsColumn;
    private final FloatingActionButton mainFab;
    private final List<OnMenuItemClickListener> listeners = new ArrayList<>();
    private FabSpeedDialMenu menu;

    /**
     * The attribute set goes only to the LinearLayout superclass, so the library's own XML
     * attributes, such as the menu resource and the main button's drawable, are ignored in this
     * stub; the menu must be given through setMenu, and the main button always shows the
     * platform's add icon.
     */
    public FabSpeedDial(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
        setGravity(Gravity.END);

        itemsColumn = new LinearLayout(context);
        itemsColumn.setOrientation(VERTICAL);
        itemsColumn.setGravity(Gravity.END);
        itemsColumn.setVisibility(GONE);
        addView(itemsColumn, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));

        mainFab = new FloatingActionButton(context);
        mainFab.setImageResource(android.R.drawable.ic_input_add);
        mainFab.setContentDescription("Opções");
        mainFab.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (isMenuOpen()) closeMenu();
                else openMenu();
            }
        });
        addView(mainFab, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
    }

    public void setMenu(FabSpeedDialMenu menu) {
        this.menu = menu;
        itemsColumn.removeAllViews();
        int margin = Math.round(8 * getResources().getDisplayMetrics().density);

        for (int i = 0; i < menu.size(); i++) {
            final MenuItem item = menu.getItem(i);

            LinearLayout row = new LinearLayout(getContext());
            row.setOrientation(HORIZONTAL);
            row.setGravity(Gravity.CENTER_VERTICAL);

            final TextView label = new TextView(getContext());
            label.setText(item.getTitle());
            label.setBackgroundColor(0xFFFFFFFF);
            label.setTextColor(0xFF212121);
            label.setPadding(margin, margin / 2, margin, margin / 2);
            LayoutParams labelParams = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
            labelParams.rightMargin = margin;
            row.addView(label, labelParams);

            final FloatingActionButton fab = new FloatingActionButton(getContext());
            fab.setSize(FloatingActionButton.SIZE_MINI);
            fab.setImageDrawable(item.getIcon());
            fab.setContentDescription(item.getTitle());
            row.addView(fab, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));

            OnClickListener click = new OnClickListener() {
                @Override
                public void onClick(View v) {
                    closeMenu();
                    for (OnMenuItemClickListener listener : new ArrayList<>(listeners)) {
                        listener.onMenuItemClick(fab, label, item.getItemId());
                    }
                }
            };
            fab.setOnClickListener(click);
            label.setOnClickListener(click);

            LayoutParams rowParams = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
            rowParams.bottomMargin = margin;
            rowParams.rightMargin = margin / 2;
            itemsColumn.addView(row, rowParams);
        }
    }

    public void addOnMenuItemClickListener(OnMenuItemClickListener listener) {
        listeners.add(listener);
    }

    private boolean isMenuOpen() {
        return itemsColumn.getVisibility() == VISIBLE;
    }

    private void openMenu() {
        if (menu != null && menu.size() > 0) {
            itemsColumn.setVisibility(VISIBLE);
            mainFab.setRotation(45f);
        }
    }

    private void closeMenu() {
        itemsColumn.setVisibility(GONE);
        mainFab.setRotation(0f);
    }
}
