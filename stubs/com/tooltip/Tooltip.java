// Stand-in for com.tooltip.Tooltip (tooltip library, not served): a rounded text bubble shown in a
// popup next to an anchor view, built with Tooltip.Builder; cancelable bubbles close on a touch.
package com.tooltip;

import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;
import android.widget.TextView;

public class Tooltip {

    private final PopupWindow popup;

    private Tooltip(Builder builder) {
        View anchor = builder.anchor;

        TextView text = new TextView(anchor.getContext());
        text.setText(builder.text);
        text.setTextColor(builder.textColor);
        int padding = Math.round(builder.padding);
        text.setPadding(padding, padding, padding, padding);
        // The library's bubble also has an arrow pointing at the anchor, while this stub draws
        // only the rounded rectangle.
        GradientDrawable background = new GradientDrawable();
        background.setColor(builder.backgroundColor);
        background.setCornerRadius(builder.cornerRadius);
        text.setBackground(background);

        popup = new PopupWindow(text, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        popup.setBackgroundDrawable(new ColorDrawable(0));
        popup.setOutsideTouchable(builder.cancelable);
        if (builder.cancelable) {
            text.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dismiss();
                }
            });
        }

        text.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);
        int[] location = new int[2];
        anchor.getLocationInWindow(location);
        int x = location[0];
        int y = location[1];
        // Centred over (Gravity.TOP) or under (any other gravity) the anchor.
        x += (anchor.getWidth() - text.getMeasuredWidth()) / 2;
        // The library also places the bubble beside the anchor for START and END gravity, but in
        // this stub those land below it.
        y += builder.gravity == Gravity.TOP ? -text.getMeasuredHeight() : anchor.getHeight();
        popup.showAtLocation(anchor, Gravity.NO_GRAVITY, x, y);
    }

    public void dismiss() {
        popup.dismiss();
    }

    public static class Builder {
        private final View anchor;
        private CharSequence text = "";
        private int gravity = Gravity.BOTTOM;
        private boolean cancelable;
        private int backgroundColor = 0xFF616161;
        private int textColor = 0xFFFFFFFF;
        private float padding;
        private float cornerRadius;

        public Builder(View anchor) {
            this.anchor = anchor;
        }

        public Builder setText(CharSequence text) {
            this.text = text;
            return this;
        }

        public Builder setGravity(int gravity) {
            this.gravity = gravity;
            return this;
        }

        public Builder setCancelable(boolean cancelable) {
            this.cancelable = cancelable;
            return this;
        }

        public Builder setBackgroundColor(int color) {
            this.backgroundColor = color;
            return this;
        }

        public Builder setTextColor(int color) {
            this.textColor = color;
            return this;
        }

        public Builder setPadding(float padding) {
            this.padding = padding;
            return this;
        }

        public Builder setCornerRadius(float radius) {
            this.cornerRadius = radius;
            return this;
        }

        public Tooltip show() {
            return new Tooltip(this);
        }
    }
}
