/*
 * Chooses the phone pattern on every text change: text starting "(11)" gets the longer Masks
 * pattern, anything else the default one.
 */
package com.github.dalraro.masks;

import android.widget.EditText;

public class BrazilPhoneMask extends InputMask {

    public BrazilPhoneMask(EditText text) {
        super(text, Masks.DEFAULT_BRAZIL_MASK);
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
        // The pattern is set before delegating, so the superclass formats with the one matching
        // the current prefix.
        if (s.toString().startsWith("(11)")) {
            mMask = Masks.DEFAULT_SAO_PAULO_MASK;
        } else {
            mMask = Masks.DEFAULT_BRAZIL_MASK;
        }
        super.onTextChanged(s, start, before, count);
    }
}
