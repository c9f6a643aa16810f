package com.github.dalraro.masks;

import android.text.Editable;
import android.text.TextWatcher;
import android.widget.EditText;

public class InputMask implements TextWatcher {

    private final EditText mText;
    /** Each '#' takes one typed digit; any other character is written as it stands. */
    protected String mMask;
    private String mOldDigits = "";
    private boolean mIsUpdating;

    public InputMask(EditText text, String mask) {
        mText = text;
        mMask = mask;
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
        // setText below re-enters this method; the flag makes that nested call return at once.
        if (mIsUpdating) {
            mIsUpdating = false;
            return;
        }
        String digits = s.toString().replaceAll("[^\\d]", "");
        boolean growing = digits.length() > mOldDigits.length();
        mOldDigits = digits;
        String formatted = format(digits, growing);
        if (!formatted.equals(s.toString())) {
            mIsUpdating = true;
            mText.setText(formatted);
        }
        mText.setSelection(mText.getText().length());
    }

    /**
     * Lays the digits on the mask. Literals stand before each digit they precede; while typing
     * forward, the literals that follow the last digit are written too, so "(21" becomes "(21) ".
     */
    private String format(String digits, boolean growing) {
        StringBuilder out = new StringBuilder();
        int i = 0;
        for (char m : mMask.toCharArray()) {
            if (m == '#') {
                if (i >= digits.length()) {
                    break;
                }
                out.append(digits.charAt(i++));
            } else if (i < digits.length() || growing) {
                out.append(m);
            } else {
                break;
            }
        }
        return out.toString();
    }

    @Override
    public void afterTextChanged(Editable editable) {
    }
}
