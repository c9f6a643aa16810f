/*
 * Runs the wizard page where the user chooses which kind of card to add. The choice then becomes a
 * numeric type code in NordaRex_TempCreditCard. The spinner lists only the types the library's
 * payment configuration allows, plus a placeholder and a combined debit/credit entry. Next checks
 * that a real type was chosen, stores its code, logs an analytics event and advances through the
 * base class. When OCR is enabled it also starts the card.io scanner first. A scan result fills
 * NordaRex_TempCreditCard with number and expiry for the number page to show, then advances again.
 */
package nordarex.com.pay_lib.accountWizard.ui.fragments;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Spinner;
import android.widget.TextView;

import com.google.firebase.analytics.FirebaseAnalytics;

import nordarex.com.pay_lib.FireBaseAnalytics;
import nordarex.com.pay_lib.NordaRex_Lib4all;
import nordarex.com.pay_lib.PAYTYPE;
import nordarex.com.pay_lib.R;
import nordarex.com.pay_lib.accountWizard.NordaRex_WizardAccount;
import nordarex.com.pay_lib.accountWizard.core.NordaRex_TempCreditCard;
import nordarex.com.pay_lib.accountWizard.model.pages.NordaRex_GetCreditCardType;
import nordarex.com.pay_lib.accountWizard.ui.NordaRex_PageFragmentCallbacks;
import nordarex.com.pay_lib.accountWizard.ui.fragments.base.NordaRex_FragmentBase;
import nordarex.com.pay_lib.utils.NordaRex_SystemUtils;

import io.card.payment.CardIOActivity;
import io.card.payment.CreditCard;

import java.util.ArrayList;

/**
 * A page asking for the type of card to add.
 */
public class NordaRex_GetCreditCardTypeFragment extends NordaRex_FragmentBase {
    /**
     * Argument key under which create stores the page key that onCreate looks up.
     */
    private static final String ARG_KEY = "key";
    private View rootView;
    private NordaRex_PageFragmentCallbacks mCallbacks;
    private NordaRex_GetCreditCardType mPage;
    private Spinner mSpinner;
    private FireBaseAnalytics firebaseAnalytics;

    /**
     * Passes the page key through the arguments so the system can rebuild the fragment with the
     * public no-argument constructor.
     */
    public static NordaRex_GetCreditCardTypeFragment create(String key) {
        Bundle args = new Bundle();
        args.putString(ARG_KEY, key);

        NordaRex_GetCreditCardTypeFragment fragment = new NordaRex_GetCreditCardTypeFragment();
        fragment.setArguments(args);
        return fragment;
    }

    public NordaRex_GetCreditCardTypeFragment() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle args = getArguments();
        mPage = (NordaRex_GetCreditCardType) mCallbacks.onGetPage(args.getString(ARG_KEY));
        // Adds this page to the activity's addedPages map once, using the map's size at that
        // moment as its position.
        if (!((NordaRex_WizardAccount) getActivity()).addedPages.containsKey(NordaRex_WizardAccount.PageAdded.GetCreditCardTypePage))
            ((NordaRex_WizardAccount) this.getActivity()).addedPages.put(NordaRex_WizardAccount.PageAdded.GetCreditCardTypePage, ((NordaRex_WizardAccount) getActivity()).addedPages.size());
    }

    @Override
    public View onCreateView(
            LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_four_all_get_credit_card_type, container, false);
        this.createBottomBar(rootView);
        ((AppCompatActivity) getActivity()).getSupportActionBar().setTitle("Cadastro");

        mSpinner = (Spinner) rootView.findViewById(R.id.sp_answer);
        // Needs both rootView and mPage. mPage is set in onCreate, which runs before onCreateView.
        updateContentView();

        // The first entry is a placeholder that onClickNextButton rejects, and "Débito e Crédito"
        // is always offered. The labels must match the strings compared in onClickNextButton
        // exactly.
        ArrayList<String> categories = new ArrayList<>();
        categories.add("Selecione");
        categories.add("Débito e Crédito");
        if (NordaRex_Lib4all.getPaymentType().contains(PAYTYPE.DEBIT))
            categories.add("Débito");
        if (NordaRex_Lib4all.getPaymentType().contains(PAYTYPE.CREDIT))
            categories.add("Crédito");
        if (NordaRex_Lib4all.getPaymentType().contains(PAYTYPE.PAT_REFEICAO))
            categories.add("PAT Refeição");
        if (NordaRex_Lib4all.getPaymentType().contains(PAYTYPE.PAT_ALIMENTACAO))
            categories.add("PAT Alimentação");
        ArrayAdapter<String> dataAdapter = new ArrayAdapter<String>(getActivity(), android.R.layout.simple_spinner_item, categories);
        dataAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        mSpinner.setAdapter(dataAdapter);

        return rootView;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        if (!(activity instanceof NordaRex_PageFragmentCallbacks)) {
            throw new ClassCastException("Activity must implement PageFragmentCallbacks");
        }

        mCallbacks = (NordaRex_PageFragmentCallbacks) activity;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mCallbacks = null;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        updateView();
    }

    @Override
    public void setMenuVisibility(boolean isVisibleToUser) {
        super.setMenuVisibility(isVisibleToUser);
        try {
            // Refreshes the title only when this page is the one on screen. Errors such as a
            // missing activity are printed and ignored.
            if (((NordaRex_WizardAccount) getActivity()).getCurrentFragment() instanceof NordaRex_GetCreditCardTypeFragment) {
                updateContentView();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onClickNextButton() {
        // With the placeholder still selected, a dialog is shown and the wizard stays on this
        // page.
        if (mSpinner.getSelectedItem().toString().equalsIgnoreCase("Selecione")) {
            ((NordaRex_WizardAccount) getActivity()).showCustomDialog("Atenção", "Você deve escolher o tipo de cartão que deseja adicionar.", "Ok", true);
        } else {
            // Maps labels to type codes: combined 3, debit 2, PAT Alimentação 5, PAT Refeição 4.
            // Any other label, in practice "Crédito", gets 1.
            if (mSpinner.getSelectedItem().toString().equalsIgnoreCase(("Débito e Crédito")))
                NordaRex_TempCreditCard.getInstance().setType(3);
            else if (mSpinner.getSelectedItem().toString().equalsIgnoreCase(("Débito")))
                NordaRex_TempCreditCard.getInstance().setType(2);
            else if (mSpinner.getSelectedItem().toString().equalsIgnoreCase(("PAT Alimentação")))
                NordaRex_TempCreditCard.getInstance().setType(5);
            else if (mSpinner.getSelectedItem().toString().equalsIgnoreCase(("PAT Refeição")))
                NordaRex_TempCreditCard.getInstance().setType(4);
                else
                NordaRex_TempCreditCard.getInstance().setType(1);
            // The scanner is started before the base class advances, and its result arrives later
            // in onActivityResult.
            if (NordaRex_Lib4all.getInstance().isCreditCardOcrEnabled())
                openCardScanner();
            // Analytics events are logged only when the library has an analytics wrapper set, and
            // they are sent without parameters.
            if (NordaRex_Lib4all.getFirebaseAnalytics() != null)
            {
                firebaseAnalytics = NordaRex_Lib4all.getFirebaseAnalytics();
                FirebaseAnalytics fa = firebaseAnalytics.getFirebaseAnalytics();
                firebaseAnalytics.setContext(getContext());
                Bundle params = null;
                fa.logEvent("cadastro_tipo_cartao", params);
            }
            super.onClickNextButton();
        }
    }

    /**
     * Scans the front of the card for number and expiry only. Confirmation and manual entry are
     * suppressed, so the result returns straight away. REQUEST_CODE_SCANNER must match onActivityResult.
     */
    private void openCardScanner() {
        Intent scanIntent = new Intent(getActivity(), CardIOActivity.class);
        scanIntent.putExtra(io.card.payment.CardIOActivity.EXTRA_REQUIRE_EXPIRY, true);
        scanIntent.putExtra(io.card.payment.CardIOActivity.EXTRA_REQUIRE_CVV, false);
        scanIntent.putExtra(io.card.payment.CardIOActivity.EXTRA_REQUIRE_POSTAL_CODE, false);
        scanIntent.putExtra(io.card.payment.CardIOActivity.EXTRA_USE_CARDIO_LOGO, true);
        scanIntent.putExtra("io.card.payment.intentSenderIsPayPal", false);
        scanIntent.putExtra(io.card.payment.CardIOActivity.EXTRA_HIDE_CARDIO_LOGO, true);
        scanIntent.putExtra(io.card.payment.CardIOActivity.EXTRA_SUPPRESS_CONFIRMATION, true);
        scanIntent.putExtra(io.card.payment.CardIOActivity.EXTRA_SUPPRESS_MANUAL_ENTRY, true);
        scanIntent.putExtra(io.card.payment.CardIOActivity.EXTRA_SCAN_EXPIRY, true);
        scanIntent.putExtra(io.card.payment.CardIOActivity.EXTRA_SCAN_INSTRUCTIONS, "Posicione a parte da frente\ndo seu cartão.");
        startActivityForResult(scanIntent, NordaRex_WizardAccount.REQUEST_CODE_SCANNER);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Handles only this page's scanner request and only when card.io returned a scan result. A
        // cancelled scan leaves NordaRex_TempCreditCard unchanged.
        if (requestCode == NordaRex_WizardAccount.REQUEST_CODE_SCANNER && data != null && data.hasExtra(io.card.payment.CardIOActivity.EXTRA_SCAN_RESULT)) {
            CreditCard result = data.getParcelableExtra(io.card.payment.CardIOActivity.EXTRA_SCAN_RESULT);
            // The number is stored twice, as the scanned value and as the current card number that
            // the number page loads in updateContentView.
            NordaRex_TempCreditCard.getInstance().setScannedNumber(result.cardNumber);
            NordaRex_TempCreditCard.getInstance().setCardNumber(result.cardNumber);

            if (NordaRex_Lib4all.getFirebaseAnalytics() != null)
            {
                firebaseAnalytics = NordaRex_Lib4all.getFirebaseAnalytics();
                FirebaseAnalytics fa = firebaseAnalytics.getFirebaseAnalytics();
                firebaseAnalytics.setContext(getContext());
                Bundle params = null;
                fa.logEvent("leitura_cartao_ocr", params);
            }

            // Expiry is stored as MMYY. For example, month 3 and year 2027 become "03" and "27",
            // giving "0327".
            if (result.isExpiryValid()) {
                String month = String.format("%02d", result.expiryMonth);
                String year = String.valueOf(result.expiryYear).length() > 0 ? String.valueOf(result.expiryYear).substring(2, 4) : String.valueOf(result.expiryYear);
                NordaRex_TempCreditCard.getInstance().setExpirationDate(month + year);
            }
            if (result.cvv != null) {
                NordaRex_TempCreditCard.getInstance().setCardCVV(result.cvv);
            }
            // Advances the wizard once the scanned data has been stored.
            super.onClickNextButton();
        }
    }

    /**
     * Title text comes from the page model and is passed through the wizard's string translation
     * before being rendered as HTML.
     */
    public void updateContentView() {
        NordaRex_SystemUtils.overrideFonts(getContext(), rootView);
        ((TextView) rootView.findViewById(android.R.id.title)).setText(Html.fromHtml(translateStringWizard(mPage.getTitle())));
    }

}
