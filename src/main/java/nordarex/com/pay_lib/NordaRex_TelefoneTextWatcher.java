/*
 * Formats an EditText as (DD) DDDDD-DDDD while typing, keeping at most eleven digits and rewriting
 * the field from onTextChanged.
 */
package nordarex.com.pay_lib;

import android.text.Editable;
import android.text.TextWatcher;
import android.widget.EditText;

public class NordaRex_TelefoneTextWatcher implements TextWatcher {

    EditText mEditText;
    /**
     * Last text this watcher wrote; a change equal to it is the echo of its own setText and is
     * ignored.
     */
    private String current = "";

    public NordaRex_TelefoneTextWatcher(EditText editText) {
        mEditText = editText;
    }


    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
        if (!s.toString().equals(current)) {

            String phone = s.toString().replaceAll("\\D", "");
            // If the text got shorter but the digits did not change, only a separator was deleted, so the last digit is
            // removed to let backspace move on.
            if(s.length() < current.length() && phone.equals(current.replaceAll("\\D",""))) {
                if(!phone.equals("")) {
                    phone = phone.substring(0, phone.length() - 1);
                }
            }
            // Padding with spaces keeps the three substrings in range when there are fewer than
            // eleven digits; digits past the eleventh are dropped.
            phone = phone + "           ";

            String formated = String.format("(%s) %s-%s", phone.substring(0,2),phone.substring(2,7),phone.substring(7,11));
            // pos ends just after the last digit, which cuts off trailing separators and padding:
            // 5199 formats to (51) 99 plus padding and is cut to (51) 99, and no digits gives an
            // empty field.
            int pos = 0;
            for(int i = 0; i < formated.length();i++){
                if(Character.isDigit(formated.charAt(i))){
                    pos = i + 1;
                }
            }

            current = formated.substring(0,pos);
            mEditText.setText(current);
            mEditText.setSelection(pos);
        }
    }


    @Override
    public void afterTextChanged(Editable s) {

    }


}
