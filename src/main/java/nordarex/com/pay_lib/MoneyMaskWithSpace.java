/*
 * Formats an EditText as a currency amount while the user types digits: every change is reduced to
 * its digits, read as cents, formatted by the locale's currency NumberFormat and written back with
 * a space after the first two characters. The cursor is pinned to the end before and after each
 * edit, and mIsUpdating stops the setText call from reformatting its own output.
 */
package nordarex.com.pay_lib;

import android.text.Editable;
import android.text.TextWatcher;
import android.widget.EditText;

import java.text.NumberFormat;
import java.util.Locale;

public final class MoneyMaskWithSpace implements TextWatcher {
    private  final NumberFormat         mFormatter;
    private  final EditText             mText;
    private final MoneyMaskWithSpace.OnKeyListener mListener;
    /**
     * True while onTextChanged is writing text, so the re-entrant call that setText triggers
     * returns at once.
     */
    private        boolean                                mIsUpdating;


    public MoneyMaskWithSpace(final EditText editText, final Locale locale,final OnKeyListener listener) {
        mText = editText;
        mFormatter = NumberFormat.getCurrencyInstance(locale);
        mListener = listener;
    }

    @Override
    public void beforeTextChanged(final CharSequence s, final int start, final int count, final int after) {
        mText.setSelection(mText.getText().length());
    }

    @Override
    public void onTextChanged(final CharSequence s, final int start, final int before, final int count) {
        if(mListener != null)
            mListener.onKeyListener();

        if (mIsUpdating) {
            mIsUpdating = false;
            return;
        }

        mIsUpdating = true;
        // Keeps only digits, so 12,34 becomes 1234 and is formatted as 12.34; with no digits left,
        // parseDouble of the empty string throws and the catch leaves the text unchanged.
        final String rawText = s.toString().replaceAll("[^\\d]", "");

        try {
            final String formattedText = mFormatter.format(Double.parseDouble(rawText) / 100);
            if (!mText.getText().toString().equals(formattedText)) {
                // Put a space between the currency symbol and the amount
                StringBuilder sb = new StringBuilder(String.valueOf(formattedText));
                String part1 = sb.substring(0, 2);
                String part2 = sb.substring(2, sb.length());
                mText.setText(part1 + " " + part2);
            }
        } catch (final NumberFormatException ignored) {}
        mIsUpdating = false;

        mText.setSelection(mText.getText().length());
    }

    @Override
    public void afterTextChanged(final Editable s) {}

    public interface OnKeyListener {
        void onKeyListener();
    }
}
