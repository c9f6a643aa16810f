package nordarex.com.pay_lib.databinding;

import android.databinding.ObservableField;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.widget.TextView;

/**
 * The few binding adapters the onboarding bindings use: text set only when it changed (so a
 * rebind does not move the cursor or fire the watchers again), visibility from a condition, and
 * watchers for after-text-changed events and two-way text.
 */
public final class NordaRex_BindingAdapters {

    private NordaRex_BindingAdapters() {
    }

    public static void setText(TextView view, CharSequence text) {
        if (text == null) {
            text = "";
        }
        if (!TextUtils.equals(view.getText(), text)) {
            view.setText(text);
        }
    }

    public static void setVisible(View view, boolean visible) {
        view.setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    /**
     * Keeps the field in step with what is typed; the other direction is done by setText on
     * rebind. The view's current text is read, not the edited one: a watcher that rewrites the
     * text (a mask) leaves the view holding the final text while outer calls still see the old.
     */
    public static TextWatcher twoWay(final TextView view, final ObservableFieldSource source) {
        return new AfterTextChanged() {
            @Override
            public void afterTextChanged(Editable s) {
                ObservableField<String> field = source.field();
                String text = view.getText().toString();
                if (field != null && !TextUtils.equals(field.get(), text)) {
                    field.set(text);
                }
            }
        };
    }

    /**
     * Gives the field of the view model bound at the moment, or null when none is bound.
     */
    public interface ObservableFieldSource {
        ObservableField<String> field();
    }

    public abstract static class AfterTextChanged implements TextWatcher {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
        }
    }
}
