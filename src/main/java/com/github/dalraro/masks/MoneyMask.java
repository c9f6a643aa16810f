/*
 * Reformats an EditText as currency on every change: it strips non-digits, reads the rest as
 * cents, formats the result with the locale's currency format and writes it back. The mIsUpdating
 * flag absorbs the nested onTextChanged that setText fires, and the cursor is kept at the end.
 */
package com.github.dalraro.masks;

import android.text.Editable;
import android.text.TextWatcher;
import android.widget.EditText;

import java.text.NumberFormat;
import java.util.Locale;

public final class MoneyMask implements TextWatcher {

    private final EditText mText;
    private final NumberFormat mFormatter;
    private boolean mIsUpdating;

    public MoneyMask(EditText text, Locale locale) {
        mText = text;
        mFormatter = NumberFormat.getCurrencyInstance(locale);
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        // The caret is forced to the end before each edit, so typed digits always append.
        mText.setSelection(mText.getText().length());
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
        if (mIsUpdating) {
            mIsUpdating = false;
            return;
        }
        mIsUpdating = true;
        // For example, "1,234" becomes "1234", which formats as 12.34. An empty string makes
        // parseDouble throw, which is caught, and the text is left unchanged.
        String str = s.toString().replaceAll("[^\\d]", "");
        try {
            String formatted = mFormatter.format(Double.parseDouble(str) / 100);
            if (!mText.getText().toString().equals(formatted)) {
                mText.setText(formatted);
            }
        } catch (NumberFormatException ignored) {
        }
        mIsUpdating = false;
        mText.setSelection(mText.getText().length());
    }

    @Override
    public void afterTextChanged(Editable editable) {
    }
}
