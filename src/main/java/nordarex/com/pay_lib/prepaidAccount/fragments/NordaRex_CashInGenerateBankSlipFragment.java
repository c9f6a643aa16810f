/*
 * Runs the boleto cash-in screen. The user either taps a preset amount tile or types a value, and
 * the generate button turns that choice into cents. Amounts under 500 cents are refused with a
 * dialog; accepted amounts go to the host NordaRex_CashInActivity, which shows the CPF step when
 * the active user has no CPF and the confirmation step otherwise. The fee in the warning text
 * comes from the activity when it already holds one; otherwise it is fetched from the balance
 * service and stored back on the activity along with the slip due-date days. The tiles, the text
 * mask and the button all share the selectedAmount state. The fragment must be hosted by
 * NordaRex_CashInActivity, because it casts getActivity() to that type.
 */
package nordarex.com.pay_lib.prepaidAccount.fragments;

import android.content.DialogInterface;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.design.widget.TextInputLayout;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.gson.JsonObject;

import nordarex.com.pay_lib.FireBaseAnalytics;
import nordarex.com.pay_lib.NordaRexPayment;
import nordarex.com.pay_lib.NordaRex_Lib4all;
import nordarex.com.pay_lib.NordaRex_UserPersistence;
import nordarex.com.pay_lib.MoneyMaskWithSpace;
import nordarex.com.pay_lib.R;
import nordarex.com.pay_lib.prepaidAccount.NordaRex_CashInActivity;
import nordarex.com.pay_lib.prepaidAccount.core.NordaRex_PrepaidAccountService;
import nordarex.com.pay_lib.utils.NordaRex_CustomDialogUtil;
import nordarex.com.pay_lib.utils.NordaRex_SystemUtils;

import java.text.NumberFormat;
import java.text.ParseException;
import java.util.Locale;

import rx.Observable;
import rx.Subscriber;
import rx.Subscription;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

public class NordaRex_CashInGenerateBankSlipFragment extends Fragment {

    private FireBaseAnalytics firebaseAnalytics;

    private EditText etValue;

    private TextInputLayout hint;
    private Button btnGenerateBankSlip;
    private TextView tv20, tv50, tv100, tv150, tv200, tv250;

    /**
     * Amount in cents chosen so far, or -1 when nothing is chosen. A tile sets it, any typing
     * resets it, and the button derives it from the text while it is still negative.
     */
    private int selectedAmount;

    private TextView tvFeeWarning;

    /**
     * Kept so onDestroyView can cancel the fee request, which stops its callbacks from touching
     * views and the activity after the view is gone.
     */
    private Subscription balanceSubscription;

    /**
     * Brazilian currency formatter that shows the fee, which arrives in cents, as reais.
     */
    private NumberFormat currency = NumberFormat.getCurrencyInstance(new Locale("pt", "BR"));

    public NordaRex_CashInGenerateBankSlipFragment() { }

    public static NordaRex_CashInGenerateBankSlipFragment newInstance() {
        NordaRex_CashInGenerateBankSlipFragment fragment = new NordaRex_CashInGenerateBankSlipFragment();
        Bundle args = new Bundle();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {
        final View rootView = inflater.inflate(R.layout.fragment_four_all_generate_bank_slip, container, false);

        // Resets the choice each time the view is built, so a tile picked before the view was
        // recreated is not carried over while the tiles are drawn unhighlighted.
        selectedAmount = -1;

        hint = (TextInputLayout) rootView.findViewById(R.id.text_input_layout);

        etValue = (EditText) rootView.findViewById(R.id.et_value);

        etValue.addTextChangedListener(new MoneyMaskWithSpace(etValue, new Locale("pt", "BR"), new MoneyMaskWithSpace.OnKeyListener() {
            @Override
            public void onKeyListener() {
                // Any keystroke in the amount field drops the preset choice and unhighlights the
                // tiles, so the button reads the typed text instead.
                selectedAmount = -1;
                clearValueOptions();
            }
        }));

        etValue.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // A hardware Enter key or the keyboard's Done action submits through the same
                // click handler as the button. Returning false leaves the default editor handling
                // in place.
                if ((event != null && (KeyEvent.KEYCODE_ENTER == event.getKeyCode())) || (actionId == EditorInfo.IME_ACTION_DONE)) {
                    btnGenerateBankSlip.callOnClick();
                }
                return false;
            }
        });

        etValue.setOnFocusChangeListener(new View.OnFocusChangeListener() {

            @Override
            public void onFocusChange(View view, boolean hasFocus) {
                if(hasFocus){
                    hint.setHint("Informe o valor");
                }else{
                    // The R$ 0,00 placeholder shows only when the field is both empty and
                    // unfocused; in every other case the label asks for a value.
                    if(etValue.getText().toString().isEmpty()){
                        hint.setHint("R$ 0,00");
                    }else{
                        hint.setHint("Informe o valor");
                    }
                }

            }
        });

        tvFeeWarning = (TextView) rootView.findViewById(R.id.tv_bank_slip_warning);

        // The activity caches the fee in cents, and a negative value means it has not been loaded
        // yet.
        int paymentSlipPaymentCashInFee = ((NordaRex_CashInActivity) getActivity()).getPaymentSlipPaymentCashInFee();

        if (paymentSlipPaymentCashInFee < 0) {

            ((NordaRex_CashInActivity) getActivity()).startLoader();
            // The activity's loader stays on until the request ends, and both the success and
            // error callbacks stop it.
            loadPaymentSlipPaymentCashInFee();

        } else {
            // Cents are divided by 100 before formatting, and a space is forced after the symbol.
            // For example, a fee of 250 becomes 2.5 and reads as 2,50 reais with an "R$ " prefix.
            tvFeeWarning.setText(getString(R.string.nordarex_bank_slip_fee_warning).replace("#fee", currency.format(Double.parseDouble(String.valueOf(paymentSlipPaymentCashInFee)) / 100).replace("R$", "R$ ")));
        }

        tv20 = (TextView) rootView.findViewById(R.id.tv_20);
        tv50 = (TextView) rootView.findViewById(R.id.tv_50);
        tv100 = (TextView) rootView.findViewById(R.id.tv_100);
        tv150 = (TextView) rootView.findViewById(R.id.tv_150);
        tv200 = (TextView) rootView.findViewById(R.id.tv_200);
        tv250 = (TextView) rootView.findViewById(R.id.tv_250);

        // Each tile gets its own listener instance, but every listener runs the same logic and
        // takes the amount from the tile's hint.
        tv20.setOnClickListener(onClickValueOption());
        tv50.setOnClickListener(onClickValueOption());
        tv100.setOnClickListener(onClickValueOption());
        tv150.setOnClickListener(onClickValueOption());
        tv200.setOnClickListener(onClickValueOption());
        tv250.setOnClickListener(onClickValueOption());

        btnGenerateBankSlip = (Button) rootView.findViewById(R.id.btn_generate_bank_slip);

        btnGenerateBankSlip.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                NordaRex_SystemUtils.hideKeyboard(getActivity());

                // Clearing focus fires the focus listener, which brings back the R$ 0,00
                // placeholder when nothing was typed.
                etValue.clearFocus();

                if (selectedAmount < 0) {

                    // With no tile chosen and an empty field, the click does nothing at all, not
                    // even the minimum-amount dialog.
                    if (etValue.getText().toString().isEmpty()) {


                        return;

                    } else {
                        //FIREBASE LOG EVENT
                        if (NordaRex_Lib4all.getFirebaseAnalytics() != null) {
                            firebaseAnalytics = NordaRex_Lib4all.getFirebaseAnalytics();
                            FirebaseAnalytics mFirebaseAnalytics = firebaseAnalytics.getFirebaseAnalytics();
                            firebaseAnalytics.setContext(getContext());
                            mFirebaseAnalytics.logEvent("cashIn_boleto_digitacao_valor", null);
                        }

                        try {

                            // Strips the mask's "R$ " prefix (and the no-break space some
                            // currency formats put after the symbol), then parses with
                            // Brazilian separators, so "1.234,56" becomes 1234.56.
                            double amount = NumberFormat.getInstance(new Locale("pt", "BR")).parse(etValue.getText().toString().replaceAll("[^\\d.,]", "")).doubleValue();

                            // Converts to cents by rounding, so 19.99 becomes 1999.
                            selectedAmount = (int) Math.round(amount * 100);

                        } catch (ParseException e) {
                            // If parsing fails, selectedAmount stays -1, so the check below shows
                            // the minimum-amount dialog.
                            e.printStackTrace();
                        }
                    }
                }

                // 500 cents is 5 reais. A typed 4,99 gives 499 and is refused, while 5,00 gives
                // 500 and is accepted.
                if (selectedAmount >= 500) {

                    // Users with no CPF on record go to the CPF step first. Either way, the amount
                    // in cents is passed to the step that is shown.
                    if (NordaRex_UserPersistence.getInstance().getActiveUser().getUserCPF() == null) {
                        ((NordaRex_CashInActivity) getActivity()).showCpfFragment(selectedAmount);
                    } else {
                        ((NordaRex_CashInActivity) getActivity()).showConfirmBankSlipFragment(selectedAmount);
                    }

                } else {
                    NordaRex_CustomDialogUtil.getInstance(getActivity()).show("Atenção", "O valor do boleto deve ser maior que \nR$ 5,00", "Ok", false, true);
                }
            }
        });

        // The friendly balance type name from the library instance is spliced into the screen
        // title.
        String balanceTypeFriendlyName = NordaRex_Lib4all.getInstance().getBalanceTypeFriendlyName();

        ((TextView) rootView.findViewById(R.id.tv_generate_bank_slip_title)).setText("Você pode recarregar a sua Conta " + balanceTypeFriendlyName + " através do pagamento de um boleto bancário");

        return rootView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        NordaRex_SystemUtils.overrideFonts(getActivity(), view);
    }

    @Override
    public void onDestroyView() {
        // Null when the fee was already cached and no request was made.
        if (balanceSubscription != null) {
            balanceSubscription.unsubscribe();
        }
        super.onDestroyView();
    }

    /**
     * Requests the balance in order to read the cash-in fee and the due-date days. Latitude,
     * longitude and accuracy are all sent as null when no location is available.
     */
    private void loadPaymentSlipPaymentCashInFee() {

        JsonObject location = NordaRex_SystemUtils.getLocation();

        String latitude = null, longitude = null, accuracy = null;

        if (location != null) {
            latitude = location.get("latitude").getAsString();
            longitude = location.get("longitude").getAsString();
            accuracy = location.get("accuracy").getAsString();
        }

        String balanceType = NordaRex_Lib4all.getInstance().getBalanceType();

        Observable<JsonObject> observable = NordaRex_PrepaidAccountService.getPrepaidRetrofit(NordaRexPayment.getUserSessionToken()).getBalance(latitude, longitude, accuracy, balanceType);

        // The request runs on the io scheduler and its results arrive on the main thread, so the
        // callbacks can update views directly.
        balanceSubscription = observable.observeOn(AndroidSchedulers.mainThread()).subscribeOn(Schedulers.io()).subscribe(new Subscriber<JsonObject>() {

            @Override
            public void onCompleted() {
            }

            @Override
            public void onError(Throwable e) {

                ((NordaRex_CashInActivity) getActivity()).stopLoader();

                // The dialog's only button dismisses it and triggers the activity's back
                // navigation, so the screen is not left open without a fee.
                new AlertDialog.Builder(getContext()).setTitle("Atenção").setMessage("Erro ao carregar as informações! Verifique sua conexão.")

                        .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {

                                dialog.dismiss();
                                getActivity().onBackPressed();
                            }
                        }).setIcon(R.drawable.nordarex_logo_4all).show();
            }

            @Override
            public void onNext(JsonObject result) {

                // A response with success false is handled like an error.
                if (result.get("success").getAsBoolean()) {

                    ((NordaRex_CashInActivity)getActivity()).stopLoader();

                    // The fee is cached on the activity, so a later rebuild of this view skips the
                    // request and uses the same cents-to-reais display as the cached path.
                    int paymentSlipPaymentCashInFee = result.get("paymentSlipPaymentCashInFee").getAsInt();

                    ((NordaRex_CashInActivity) getActivity()).setPaymentSlipPaymentCashInFee(paymentSlipPaymentCashInFee);

                    tvFeeWarning.setText(getString(R.string.nordarex_bank_slip_fee_warning).replace("#fee", currency.format(Double.parseDouble(String.valueOf(paymentSlipPaymentCashInFee)) / 100).replace("R$", "R$ ")));

                    int paymentSlipPaymentCashInDueDateDays = result.get("paymentSlipPaymentCashInDueDateDays").getAsInt();

                    ((NordaRex_CashInActivity) getActivity()).setPaymentSlipPaymentCashInDueDays(paymentSlipPaymentCashInDueDateDays);

                } else {
                    onError(new IllegalStateException());
                }
            }
        });
    }

    private View.OnClickListener onClickValueOption() {

        return new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                TextView item = (TextView) view;

                //FIREBASE LOG EVENT
                if (NordaRex_Lib4all.getFirebaseAnalytics() != null) {
                    firebaseAnalytics = NordaRex_Lib4all.getFirebaseAnalytics();
                    FirebaseAnalytics mFirebaseAnalytics = firebaseAnalytics.getFirebaseAnalytics();
                    firebaseAnalytics.setContext(getContext());
                    mFirebaseAnalytics.logEvent("cashIn_boleto_valor_pre_definido", null);
                }

                NordaRex_SystemUtils.hideKeyboard(getActivity());

                // The typed text is cleared and every tile is unhighlighted before the tapped one
                // is tinted, so only one tile appears selected. selectedAmount is set last, so any
                // reset to -1 during the clear cannot override the tile's amount.
                etValue.getText().clear();
                etValue.clearFocus();

                clearValueOptions();

                // A fresh drawable is tinted with the selected box color in MULTIPLY mode, which
                // multiplies the shape's own colors by the tint.
                Drawable d = ContextCompat.getDrawable(getActivity(), R.drawable.nordarex_cashin_values_shape_corners);
                d.setColorFilter(new PorterDuffColorFilter(ContextCompat.getColor(getActivity(), R.color.nordaRexPrepaidCashInSelectedValueBoxColor), PorterDuff.Mode.MULTIPLY));

                item.setBackground(d);
                item.setTextColor(getResources().getColor(R.color.nordaRexPrepaidCashInSelectedValueColor));

                // The tile's hint holds its value in whole reais, so a hint of 50 gives 5000
                // cents. A hint that is not a number throws NumberFormatException.
                selectedAmount = Integer.valueOf(item.getHint().toString()) * 100;
            }
        };
    }

    /**
     * Returns all six tiles to the unselected look, with every tile sharing one tinted drawable
     * instance.
     */
    private void clearValueOptions() {

        Drawable d = ContextCompat.getDrawable(getActivity(), R.drawable.nordarex_cashin_values_shape_corners);
        d.setColorFilter(new PorterDuffColorFilter(ContextCompat.getColor(getActivity(), R.color.nordaRexPrepaidCashInValueBoxColor), PorterDuff.Mode.MULTIPLY));

        tv20.setTextColor(getResources().getColor(R.color.nordaRexPrepaidCashInValueColor));
        tv20.setBackground(d);

        tv50.setTextColor(getResources().getColor(R.color.nordaRexPrepaidCashInValueColor));
        tv50.setBackground(d);

        tv100.setTextColor(getResources().getColor(R.color.nordaRexPrepaidCashInValueColor));
        tv100.setBackground(d);

        tv150.setTextColor(getResources().getColor(R.color.nordaRexPrepaidCashInValueColor));
        tv150.setBackground(d);

        tv200.setTextColor(getResources().getColor(R.color.nordaRexPrepaidCashInValueColor));
        tv200.setBackground(d);

        tv250.setTextColor(getResources().getColor(R.color.nordaRexPrepaidCashInValueColor));
        tv250.setBackground(d);
    }
}
