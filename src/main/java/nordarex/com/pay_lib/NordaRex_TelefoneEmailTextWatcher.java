/*
 * Masks an EditText as a phone number while it holds only digits, parentheses and spaces. Any
 * other text, such as an email, only has its parentheses and spaces stripped. The watcher rewrites
 * the field itself from onTextChanged.
 */
package nordarex.com.pay_lib;

import android.text.Editable;
import android.text.TextWatcher;
import android.widget.EditText;

public class NordaRex_TelefoneEmailTextWatcher implements TextWatcher {

    private static final String mask11 = "(##) ##### ####";
    private final EditText mEditText;
    /**
     * Set before the watcher's own setText. The nested onTextChanged that this triggers only
     * stores the cleaned text in old and returns, which ends the recursion.
     */
    boolean isUpdating;
    String old = "";
    int teste;

    public NordaRex_TelefoneEmailTextWatcher(EditText editText) {
        mEditText = editText;
    }


    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
        String str = s.toString();
        teste = mEditText.getInputType();
        String mask;
        if (str.matches("[0-9() ]*")) {
            str = unmask(s.toString());
            mask = mask11;
        } else {
            str = str.replace("(", "").replace(")", "").replace(" ", "");
            mask = null;
        }

        if (isUpdating) {
            old = str;
            isUpdating = false;
            return;
        }

        if(mask != null) {
            int i = 0;
            String mascara = "";
            // Literals are inserted while the text grows; when it shrinks, a literal just past the
            // last digit is skipped so the trailing separator disappears. Trace: old 11 and typed
            // 119 gives (11) 9; deleting back to 11 gives (11.
            for (char m : mask.toCharArray()) {
                if (m != '#' && str.length() > old.length()
                        || m != '#' && str.length() < old.length()
                        && str.length() != i) {
                    mascara += m;
                    continue;
                }
                try {
                    mascara += str.charAt(i);
                    i++;
                } catch (Exception e) {
                    break;
                }
            }
            str = mascara;
        }

        isUpdating = true;

        mEditText.setText(str);
        mEditText.setSelection(str.length());

    }

    @Override
    public void afterTextChanged(Editable editable) {
    }

    /**
     * Drops every non-digit character.
     */
    public static String unmask(String s) {
        return s.replaceAll("[^0-9]*", "");
    }

    private static String getDefaultMask(String s) {
        return s.length() > 11? mask11 : null;
    }


}
