/*
 * Collects the amount, an optional CPF and a message for a transfer to a receiver, then pushes a
 * confirmation fragment built from those values. newInstance packs the receiver's data into the
 * arguments, onCreate reads them back, and onCreateView builds the form, attaches the input masks
 * and wires the next button that validates the input. The entered value is turned into an int
 * number of cents. Whole multiples of ten go straight to proceedWithTransfer, and any other amount
 * first passes through a dialog that lets the user send it or re-enter it. The keyboard listener
 * registered in onCreateView is released in onDestroyView.
 */
package nordarex.com.pay_lib.prepaidAccount.fragments;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.SystemClock;
import android.support.design.widget.TextInputLayout;
import android.support.v4.app.Fragment;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import nordarex.com.pay_lib.NordaRexPayment;
import nordarex.com.pay_lib.MoneyMaskWithSpace;
import nordarex.com.pay_lib.R;
import nordarex.com.pay_lib.prepaidAccount.NordaRex_TransferActivity;
import nordarex.com.pay_lib.utils.NordaRex_CpfCnpjUtil;
import nordarex.com.pay_lib.utils.NordaRex_SystemUtils;

import java.math.BigDecimal;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.text.ParseException;
import java.util.Locale;

import net.yslibrary.android.keyboardvisibilityevent.KeyboardVisibilityEvent;
import net.yslibrary.android.keyboardvisibilityevent.KeyboardVisibilityEventListener;
import net.yslibrary.android.keyboardvisibilityevent.Unregistrar;

import org.json.JSONException;

public class NordaRex_TransferAdditionalInfo extends Fragment {

    private EditText inputValue, inputCpf, inputMsg;
    private TextInputLayout hintValue, hintCpf;
    /**
     * Used only for the send button label in the dialog; the pattern's '.' takes the default
     * locale's decimal symbol, so 5050 cents may show as "R$ 50.50" or "R$ 50,50".
     */
    private DecimalFormat df = new DecimalFormat("R$ 0.00");
    /**
     * Handle from the keyboard visibility registration, kept so onDestroyView can unregister the
     * listener when the view goes away.
     */
    private Unregistrar keyboardUnregistrar;

    // the fragment initialization parameters
    private static final String ARG_HAS_4ALL_ACCOUNT = "has4allAccount";
    /**
     * Bundle keys shared by newInstance (writer) and onCreate (reader); changing one side alone
     * breaks argument passing.
     */
    private static final String ARG_RECEIVER_NAME = "name";
    private static final String ARG_RECEIVER_PHONE = "phone";
    private String receiverName, receiverPhone;
    /**
     * Chooses the layout variant and whether a CPF is required and sent; it is read from the
     * arguments in onCreate.
     */
    private Boolean has4allAccount;

    /**
     * Fragments need a public no-arg constructor for recreation by the framework, which is why
     * data goes through newInstance's arguments instead.
     */
    public NordaRex_TransferAdditionalInfo() {
        // Required empty public constructor
    }

    /**
     * Creates the fragment with the receiver's data.
     *
     * @return A new instance of fragment NordaRex_TransferAdditionalInfo.
     */
    public static NordaRex_TransferAdditionalInfo newInstance(Boolean has4allAccount, String name, String phone) {
        NordaRex_TransferAdditionalInfo fragment = new NordaRex_TransferAdditionalInfo();
        Bundle args = new Bundle();
        args.putBoolean(ARG_HAS_4ALL_ACCOUNT, has4allAccount);
        args.putString(ARG_RECEIVER_NAME, name);
        args.putString(ARG_RECEIVER_PHONE, phone);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Arguments are only present when the fragment was built with newInstance.
        if (getArguments() != null) {
            receiverName = getArguments().getString(ARG_RECEIVER_NAME);
            receiverPhone = getArguments().getString(ARG_RECEIVER_PHONE);
            has4allAccount = getArguments().getBoolean(ARG_HAS_4ALL_ACCOUNT);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_four_all__transfer_additional_info, container, false);

        // The bottom button bar is hidden while the soft keyboard is open and shown again when it
        // closes.
        final LinearLayout buttonView = (LinearLayout) view.findViewById(R.id.ll_component);

        keyboardUnregistrar = KeyboardVisibilityEvent.registerEventListener(
                getActivity(),
                new KeyboardVisibilityEventListener() {

                    @Override
                    public void onVisibilityChanged(boolean isOpen) {
                        //hide button
                        if(isOpen)
                            buttonView.setVisibility(View.GONE);
                            //make button visible
                        else
                            buttonView.setVisibility(View.VISIBLE);
                    }
                });

        TextView nameView = (TextView) view.findViewById(R.id.txtName);
        TextView nameViewInitials = (TextView) view.findViewById(R.id.initialName);
        TextView phoneView = (TextView) view.findViewById(R.id.txtPhone);
        EditText inputPhone = (EditText) view.findViewById(R.id.inputPhoneNumber);
        inputValue = (EditText) view.findViewById(R.id.inputValue);
        inputCpf = (EditText) view.findViewById(R.id.inputCpf);
        inputMsg = (EditText) view.findViewById(R.id.inputMessage);
        hintValue = (TextInputLayout) view.findViewById(R.id.hint_value);
        hintCpf = (TextInputLayout) view.findViewById(R.id.hint_cpf);
        final Button nextButton = (Button) view.findViewById(R.id.next_button);

        // Reformats the CPF as the user types. Setting the text from inside onTextChanged fires
        // the watcher again, so isUpdating makes that nested call only record the new unmasked
        // digits in old and return.
        inputCpf.addTextChangedListener(new TextWatcher() {
            boolean isUpdating;
            String old = "";

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                String str = NordaRex_CpfCnpjUtil.unmask(s.toString());
                String mask;

                if(isUpdating){
                    old = str;
                    isUpdating = false;
                    return;
                }

                // The mask is applied only when the digit count grew; on deletion the text is kept
                // as typed so the user can erase separators.
                if(str.length() > old.length()){
                    mask = NordaRex_CpfCnpjUtil.setMask(str,"###.###.###-##");
                } else {
                    mask = s.toString();
                }

                isUpdating = true;

                // Fourteen is the length of the "###.###.###-##" pattern, so anything longer is
                // cut.
                if(mask.length() > 14){
                    mask = mask.substring(0,14);
                }

                inputCpf.setText(mask);
                // Puts the cursor at the end, since setText would otherwise leave it at the start.
                inputCpf.setSelection(mask.length());
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

        // Splits the digits as 2-2-5-rest; for example "5511987654321" becomes "+55 (11) 98765 -
        // 4321". A phone that does not match is left unchanged.
        String phoneFormated = receiverPhone.replaceFirst("(\\d{2})(\\d{2})(\\d{5})(\\d+)","+$1 ($2) $3 - $4");

        setViewForUserType(view, has4allAccount);

        // Account holders see the receiver's name, initials and phone as labels; other receivers
        // get the phone in a disabled input plus the CPF field.
        if (has4allAccount) {
            nameView.setText(receiverName);
            nameViewInitials.setText(getNameInitialsLetters(nameView));
            phoneView.setText(phoneFormated);
        } else {
            inputPhone.setText(phoneFormated);
            inputPhone.setEnabled(false);
        }

        inputValue.addTextChangedListener(new MoneyMaskWithSpace(inputValue,new Locale("pt","BR"),null));
        inputValue.setImeOptions(EditorInfo.IME_ACTION_NEXT);

        nextButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                NordaRex_SystemUtils.hideKeyboard(getActivity());

                // Dots (thousand separators) and the currency symbol are stripped before parsing.
                // For example "R$ 1.234,56" becomes " 1234,56", parseAmount yields 1234.56, and
                // rounding 1234.56 * 100 gives 123456 cents.
                String removePonto = inputValue.getText().toString();
                String amountStr = removePonto.replace(".","").replace("R$","");

                int amount = 0;
                try {
                    // amount in cents
                    amount = (int) Math.round(Double.parseDouble(String.valueOf(parseAmount(amountStr,new Locale("pt","BR")))) * 100);
                } catch (Exception e) {
                    Log.v("Teste","Exception: " + e.toString());
                }

                String msg = inputMsg.getText().toString();
                String cpf = null;

                // The CPF is sent only for receivers without an account; for account holders it
                // stays null.
                if(!has4allAccount)
                    cpf = NordaRex_CpfCnpjUtil.unmask(inputCpf.getText().toString());

                // Previous errors are cleared first so only the current failing field shows one.
                hintValue.setErrorEnabled(false);
                hintCpf.setErrorEnabled(false);

                // Checks run in order, and only the first failure is shown: empty value, zero
                // amount, then a missing CPF for receivers without an account.
                if (inputValue.getText().toString().trim().isEmpty()) {
                    hintValue.setError("Preencha um valor para transferir");
                    hintValue.setErrorEnabled(true);
                } else if (amount == 0) {
                    hintValue.setError("Preencha um valor para transferir");
                    hintValue.setErrorEnabled(true);
                } else if (!has4allAccount && inputCpf.getText().toString().trim().isEmpty()) {
                    hintCpf.setError("Preencha o CPF para transferir");
                    hintCpf.setErrorEnabled(true);
                } else {
                    // Amounts that are whole multiples of ten skip the dialog; others must be
                    // confirmed there first.
                    if (amountIsMultipleOfTen(amount)) {
                        proceedWithTransfer(amount, msg, cpf);
                    } else {
                        showAlertDialog(amount, msg, cpf);
                    }
                }
            }
        });

        inputMsg.setImeOptions(EditorInfo.IME_ACTION_DONE);
        inputMsg.setRawInputType(InputType.TYPE_CLASS_TEXT);
        // Pressing done on the message field acts like tapping the next button. Returning false
        // lets the default done handling still run.
        inputMsg.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    nextButton.callOnClick();
                }
                return false;
            }
        });

        return view;
    }

    @Override
    public void onDestroyView() {
        if (keyboardUnregistrar != null) {
            keyboardUnregistrar.unregister();
            keyboardUnregistrar = null;
        }
        super.onDestroyView();
    }

    /**
     * Shows a full-screen dialog addressing the logged-in user by first name, with one button to
     * send the amount as is and one to clear the field and type it again.
     */
    private void showAlertDialog(final int amountParam, final String message, final String cpf) {
        String userNameStr;
        try {
            // If fullName is missing from the persisted user, the greeting falls back to an empty
            // name.
            userNameStr = NordaRexPayment.getPersistedUser().getString("fullName");
        } catch (JSONException e) {
            e.printStackTrace();
            userNameStr = "";
        }

        // Keeps only the first word; "Ana Maria" becomes "Ana".
        userNameStr = userNameStr.contains(" ") ? userNameStr.split(" ")[0] : userNameStr;

        final Dialog dialog = new Dialog(getActivity(), android.R.style.Theme_Light);

        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.nordarex_transfer_custom_dialog);
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

        TextView userName = (TextView) dialog.findViewById(R.id.userName);
        Button adjustAmountButton = (Button) dialog.findViewById(R.id.adjustAmountButton);
        Button sendAmountButton = (Button) dialog.findViewById(R.id.sendButton);

        userName.setText(userNameStr + ",");
        sendAmountButton.setText("Enviar " + df.format((double) amountParam/100));

        adjustAmountButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                inputValue.setText("");
                inputValue.requestFocus();

                // After 100 ms a synthetic touch down and up at (0,0) is sent to the value field
                // so it takes focus as if tapped, alongside the explicit request to show the soft
                // keyboard.
                Handler handler = new Handler();
                Runnable runnable = new Runnable() {
                    public void run() {
                        inputValue.dispatchTouchEvent(MotionEvent.obtain(SystemClock.uptimeMillis(), SystemClock.uptimeMillis(), MotionEvent.ACTION_DOWN, 0, 0, 0));
                        inputValue.dispatchTouchEvent(MotionEvent.obtain(SystemClock.uptimeMillis(), SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, 0, 0, 0));
                    }
                };
                handler.postDelayed(runnable, 100);
                InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.showSoftInput(inputValue, InputMethodManager.SHOW_IMPLICIT);
                dialog.dismiss();
            }
        });

        sendAmountButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                proceedWithTransfer(amountParam, message, cpf);
                dialog.dismiss();
            }
        });

        dialog.show();
    }

    /**
     * Converts cents to currency units and tests for a whole multiple of ten. 5000 gives 50.0, and
     * 50.0 % 10 is 0, so it returns true; 5050 gives 50.5, remainder 0.5, so it returns false.
     */
    private boolean amountIsMultipleOfTen(int amount) {
        double newVal = (double)amount/100;

        return (newVal % 10 == 0);
    }

    /**
     * Builds the confirmation fragment from the receiver and form values and stacks it with the
     * tag "transfer". The host activity must be a NordaRex_TransferActivity for the cast to work.
     */
    private void proceedWithTransfer(int amountParam, String message, String cpf) {
        NordaRex_TransferConfirm fragment = NordaRex_TransferConfirm.newInstance(receiverName, receiverPhone, message, amountParam, cpf);
        ((NordaRex_TransferActivity)getActivity()).addFragmentOnTop(fragment, "transfer");
    }

    /**
     * Parses a localized number to an exact BigDecimal. With pt-BR, ',' is the decimal separator,
     * so "1234,56" gives 1234.56.
     */
    public static BigDecimal parseAmount(String amountString, Locale locale) throws ParseException {
        NumberFormat format = NumberFormat.getNumberInstance(locale);
        // setParseBigDecimal makes parse return a BigDecimal rather than a Long or Double.
        if (format instanceof DecimalFormat) {
            ((DecimalFormat) format).setParseBigDecimal(true);
        }

        // Every character except digits, '.' and ',' is removed first, so spaces and currency text
        // are ignored. Input with no digits makes parse throw ParseException.
        return (BigDecimal) format.parse(amountString.replaceAll("[^\\d.,]",""));
    }

    /**
     * Account holders see the identifier block; others see the phone and CPF blocks instead.
     */
    private void setViewForUserType(View view, Boolean has4allAccount) {
        view.findViewById(R.id.userIdentifierView).setVisibility(has4allAccount?View.VISIBLE:View.GONE);
        view.findViewById(R.id.userPhoneView).setVisibility(has4allAccount?View.GONE:View.VISIBLE);
        view.findViewById(R.id.userCpfView).setVisibility(has4allAccount?View.GONE:View.VISIBLE);
    }

    /**
     * Takes the first character of receiverName and the character after the first space in the
     * shown name, stopping at two. "Ana Maria Silva" gives "AM", and a single word gives one
     * letter.
     */
    private String getNameInitialsLetters(TextView nameView) {
        String initials = "";
        if (nameView.length() > 0) {
            initials += receiverName.charAt(0);
            // The loop stops one short of the end so that charAt(i+1) stays in range.
            for (int i = 0; i < nameView.length()-1; i++) {
                if (nameView.getText().toString().charAt(i) == ' ' && initials.length() < 2) {
                    initials += nameView.getText().toString().charAt(i+1);
                }
                if (initials.length() == 2) break;
            }
        }

        return initials;
    }
}
