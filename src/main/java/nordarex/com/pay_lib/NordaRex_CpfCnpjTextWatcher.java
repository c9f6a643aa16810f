/*
 * Reformats the digits of an EditText on every text change: up to 11 digits use the mask
 * ###.###.###-## and more use ##.###.###/####-##. onTextChanged sets isUpdating just before its
 * own setText, so the nested callback that setText fires only stores the bare digits in
 * mOldString. The next edit compares its digits with mOldString to tell typing from deleting.
 */
package nordarex.com.pay_lib;

import android.text.Editable;
import android.text.TextWatcher;
import android.widget.EditText;

import nordarex.com.pay_lib.accountWizardAuxFlow.NordaRex_InsertedAdditionalData;

public class NordaRex_CpfCnpjTextWatcher
        implements TextWatcher,
        NordaRex_InsertedAdditionalData.AdditionalDataTextWatcher {
    private EditText mEditText;
    protected String mOldString = "";
    protected String mMask;
    protected boolean isUpdating;

    public NordaRex_CpfCnpjTextWatcher(EditText txt) {
        mEditText = txt;
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
        String str = s.toString().replaceAll("[^\\d]", "");
        StringBuilder mask = new StringBuilder();
        if (isUpdating) {
            mOldString = str;
            isUpdating = false;
            return;
        }
        if (str.length() > 11) {
            mMask = "##.###.###/####-##";
        } else {
            mMask = "###.###.###-##";
        }
        int index = 0;
        for (char m : mMask.toCharArray()) {
            // Separators are added only while the digit count grows, so typing 4 after 123 gives
            // "123.4" and typing 3 after 12 gives "123." with a trailing dot; when deleting,
            // separator slots take digits too, leaving bare digits.
            if (m != '#' && str.length() > mOldString.length()) {
                mask.append(m);
                continue;
            }
            // charAt past the last digit throws, which ends the loop; digits beyond the mask's
            // length are dropped.
            try {
                mask.append(str.charAt(index));
                index++;
            } catch (Exception e) {
                break;
            }
        }
        try {
            isUpdating = true;
            mEditText.setText(mask.toString());
            mEditText.setSelection(mask.length());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

    }

    @Override
    public void afterTextChanged(Editable s) {

    }

    @Override
    public void setWatcherView(EditText editText) {
        this.mEditText = editText;
    }
}
