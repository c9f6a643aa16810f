/*
 * Formats up to 11 digits in an EditText as ###.###.###-## on each change, cutting the text after
 * the last digit and setting it back with the cursor at the end. current holds the last text
 * written, so the nested onTextChanged fired by setText sees equal text and returns at once.
 */
package nordarex.com.pay_lib;

import android.text.Editable;
import android.text.TextWatcher;
import android.widget.EditText;

public class NordaRex_CpfTextWatcher implements TextWatcher {

    private String current = "";
    EditText mEditText;

    public NordaRex_CpfTextWatcher(EditText editText) {
        this.mEditText = editText;
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }


    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
        if (!s.toString().equals(current)) {
            String cleanC = s.toString().replaceAll("\\D", "");

            String inputNoSpaces = cleanC;
            // same digits as before means a separator was deleted, so drop the last digit instead
            if(inputNoSpaces.equals(current.replaceAll("\\D", "")) && !inputNoSpaces.equals("")){
                inputNoSpaces = inputNoSpaces.substring(0, inputNoSpaces.length() - 1);
            }

            // The 16 spaces let the fixed substrings reach index 11 on short input: "1234" becomes
            // "123.4  .   -  " and is cut to "123.4"; digits past the eleventh are ignored, and
            // empty input yields empty text.
            String padRaw = inputNoSpaces  + "                ";
            String formatted = String.format("%s.%s.%s-%s", padRaw.substring(0, 3),
                    padRaw.substring(3, 6),
                    padRaw.substring(6, 9),
                    padRaw.substring(9, 11));

            int sel = 0;
            for(int i=0 ; i < formatted.length() ; i++) {
                if (Character.isDigit(formatted.charAt(i))){
                    sel = i + 1;
                }
            }
            current = formatted.substring(0, sel);
            mEditText.setText(current);
            mEditText.setSelection(sel);
        }
    }

    @Override
    public void afterTextChanged(Editable s) {
    }
}
