package nordarex.com.pay_lib;

import android.text.Editable;
import android.text.TextWatcher;
import android.widget.EditText;

import nordarex.com.pay_lib.accountWizardAuxFlow.NordaRex_InsertedAdditionalData;

/**
 * Formats typed digits as dd/mm/yyyy while typing, for example "1203199" becomes "12/03/199".
 */
public class NordaRex_DataNascTextWatcher implements TextWatcher, NordaRex_InsertedAdditionalData.AdditionalDataTextWatcher {

    private	String	current = "";
    EditText mEditText;
    EditText mNextFocus;

    public NordaRex_DataNascTextWatcher(EditText editText, EditText nextFocus) {
        mEditText = editText;
        mNextFocus = nextFocus;
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
        // setText below calls back here with current, which this check skips.
        if (!s.toString().equals(current)) {
            String clean	= s.toString().replaceAll( "\\D", "" );
            // Shorter text with unchanged digits means a slash was deleted, so the last digit is dropped instead. For
            // example, "12/03" with its slash removed becomes "12/0".
            boolean	isDeleted	= s.length() < current.length() && clean.equals( current.replaceAll( "\\D", "" ) );
            if( isDeleted && ! clean.equals( "" ) ){
                clean = clean.substring( 0, clean.length() - 1 );
            }
            // Padding keeps the substrings below in range. Digits past the eighth are dropped.
            clean = clean + "                ";
            String  finalString = String.format("%s/%s/%s", clean.substring(0, 2),
                    clean.substring(2, 4), clean.substring(4, 8));

            int     lastPos = 0;
            for( int i = 0 ; i < finalString.length() ; i++ ){
                if ( Character.isDigit( finalString.charAt( i ) )  ) {
                    lastPos = i + 1;
                }
            }

            // Cuts after the last digit, so "12" shows as "12" rather than "12/  /".
            current = finalString.substring(0, lastPos);
            mEditText.setText(current);
            mEditText.setSelection(lastPos);
        }

    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        return;
    }

    @Override
    public void afterTextChanged(Editable s) {
        try {
            // Focus moves on when the formatted text is exactly 10 characters, such as "12/03/1990". Any
            // exception, including a null mNextFocus, is ignored.
            if(s.length() == 10)
                mNextFocus.requestFocus();
        }catch ( Exception e) {

        }
    }

    @Override
    public void setWatcherView(EditText view) {
        mEditText = view;
    }
}
