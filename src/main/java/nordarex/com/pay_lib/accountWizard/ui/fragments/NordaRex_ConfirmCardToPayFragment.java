/*
 * Offers to pay with the user's default card during the account wizard. When the wizard shows this
 * fragment, setMenuVisibility starts the loader and requests the user's card list. onSuccess or
 * onFailure stops the loader, and a failed default-card request also shows a toast. onStart builds
 * a card sub-fragment for the default card. Picking a card in it sets that card as active and
 * default, both locally and through a server call, with an overlay shown until the call ends. The
 * Next button records the choice "newCard" and moves the wizard on.
 */
package nordarex.com.pay_lib.accountWizard.ui.fragments;

import android.app.Activity;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.Toast;

import nordarex.com.pay_lib.NordaRexPayment;
import nordarex.com.pay_lib.NordaRex_CreditCard;
import nordarex.com.pay_lib.NordaRex_CreditCardSubFragment;
import nordarex.com.pay_lib.NordaRex_Lib4all;
import nordarex.com.pay_lib.NordaRex_LoadingAnimation;
import nordarex.com.pay_lib.NordaRex_PickCardCallback;
import nordarex.com.pay_lib.NordaRex_UserPersistence;
import nordarex.com.pay_lib.R;
import nordarex.com.pay_lib.accountWizard.NordaRex_WizardAccount;
import nordarex.com.pay_lib.accountWizard.core.NordaRex_AccountCore;
import nordarex.com.pay_lib.accountWizard.core.NordaRex_ConsumerService;
import nordarex.com.pay_lib.accountWizard.model.base.NordaRex_BranchPageCreditCard;
import nordarex.com.pay_lib.accountWizard.ui.NordaRex_PageFragmentCallbacks;
import nordarex.com.pay_lib.accountWizard.ui.fragments.base.NordaRex_FragmentBase;
import nordarex.com.pay_lib.utils.NordaRex_SystemUtils;

import java.util.ArrayList;
import java.util.List;

import rx.functions.Action0;
import rx.functions.Action1;

/**
 * Wizard step that offers to pay with the user's default card. Its page must be a
 * NordaRex_BranchPageCreditCard.
 */
public class NordaRex_ConfirmCardToPayFragment extends NordaRex_FragmentBase {
    /**
     * The argument key for the page key this fragment represents.
     */
    private static final String ARG_KEY = "key";
    /**
     * Host activity, set in onAttach and cleared in onDetach.
     */
    public NordaRex_PageFragmentCallbacks mCallbacks;
    private AlertDialog alertDialog;
    private View rootView;
    private Button yesButton, noButton;
    private ListView listView;
    private FrameLayout ccLayout;
    /**
     * The page this fragment is representing.
     */
    private NordaRex_BranchPageCreditCard mPage;
    private List<String> mChoices;

    /**
     * Factory method for this fragment class. Constructs a new fragment for the
     * given page key.
     */
    public static NordaRex_ConfirmCardToPayFragment create(String key) {
        Bundle args = new Bundle();
        args.putString(ARG_KEY, key);

        NordaRex_ConfirmCardToPayFragment fragment = new NordaRex_ConfirmCardToPayFragment();
        fragment.setArguments(args);
        return fragment;
    }

    public NordaRex_ConfirmCardToPayFragment() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Bundle args = getArguments();
        String mKey = args.getString(ARG_KEY);
        // Throws ClassCastException if the page for this key isn't a
        // NordaRex_BranchPageCreditCard.
        mPage = (NordaRex_BranchPageCreditCard) mCallbacks.onGetPage(mKey);
        NordaRex_BranchPageCreditCard branchPage = mPage;
        mChoices = new ArrayList<>();
        for (int i = 0; i < branchPage.getOptionCount(); i++) {
            mChoices.add(branchPage.getOptionAt(i));
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager adds the returned view itself.
        rootView = inflater.inflate(R.layout.nordarex_fragment_pay_with_this,
                container, false);
        return rootView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Looked up here because onStart, which runs after the view is created, attaches the
        // listener.
        noButton = (Button) view.findViewById(R.id.button_paywiththis_noButton);
        NordaRex_SystemUtils.overrideFonts(getContext(),view);
    }

    @Override
    public void onStart() {

        super.onStart();

        // NordaRexPayment.getDefaultCC() must return a card here; a null result would throw
        // NullPointerException.
        final NordaRex_CreditCardSubFragment nordaRex_creditCardSubFragment = NordaRex_CreditCardSubFragment
                .newInstance(NordaRexPayment.getDefaultCC().getCreditCardId(), true);
        nordaRex_creditCardSubFragment
                .setCallback(new NordaRex_PickCardCallback() {
                    @Override
                    public void callBack(String cc_id) {
                        // Searches the active user's cards by id; if none matches, nothing changes
                        // and no request is sent.
                        for (NordaRex_CreditCard nordaRex_creditCard : NordaRex_UserPersistence
                                .getInstance().getActiveUser().getCcList()) {
                            if (nordaRex_creditCard.getCreditCardId().equals(
                                    cc_id)) {

                                nordaRex_creditCardSubFragment.setCc_id(cc_id);
                                // Active and default card are set locally before the server call,
                                // and neither error path resets them.
                                NordaRex_Lib4all
                                        .setActiveCC(nordaRex_creditCard);
                                NordaRex_UserPersistence.getInstance()
                                        .setDefaultCC(nordaRex_creditCard);

                                // The overlay is attached to the window's decor view, so it covers
                                // the whole screen rather than just this fragment.
                                final NordaRex_LoadingAnimation load = new NordaRex_LoadingAnimation(getContext(), (ViewGroup) getActivity().getWindow().getDecorView());
                                load.start();

                                // Both the success and the error action stop the overlay, so it is
                                // removed whichever way the request ends.
                                NordaRex_Lib4all.getInstance().setDefaultCreditCard(nordaRex_creditCard, new Action0() {
                                    @Override
                                    public void call() {
                                        load.stop();
                                    }
                                }, new Action1<Throwable>() {
                                    @Override
                                    public void call(Throwable throwable) {
                                        load.stop();
                                    }
                                });

                                // Stops at the first card whose id matches.
                                break;
                            }
                        }
                    }
                });
        noButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
            }
        });


    }

    @Override
    public void onClickNextButton() {

        // "newCard" is the recorded choice that the page receives through its data.
        setChoice("newCard");
    }

    private void setChoice(String newChoice) {
        // Stored under the same "_" key the branch pages use, and the page is notified before the
        // wizard moves on.
        mPage.getData().putString("_", newChoice);
        mPage.notifyDataChanged();

        super.onClickNextButton();
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        if (!(activity instanceof NordaRex_PageFragmentCallbacks)) {
            throw new ClassCastException(
                    "Activity must implement PageFragmentCallbacks");
        }

        mCallbacks = (NordaRex_PageFragmentCallbacks) activity;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mCallbacks = null;
    }

    /**
     * Any successful request only stops the loader started in setMenuVisibility; the host must be
     * a NordaRex_WizardAccount.
     */
    @Override
    public void onSuccess(Object restClient, int requestType, int statusCode) {

        ((NordaRex_WizardAccount)getActivity()).stopLoader();


    }

    @Override
    public void onFailure(Throwable err, int requestType) {

        ((NordaRex_WizardAccount)getActivity()).stopLoader();
        // Only a failed default-card request shows a message; every other failure just stops the
        // loader.
        switch(NordaRex_ConsumerService.TAG.getType(requestType)){
            case SETTTING_DEFAULT_CARD:

                Toast.makeText(getActivity(),"Houve um erro inexperado na comunicação com o servidor",Toast.LENGTH_LONG).show();

                break;

        }

    }

    @Override
    public void setMenuVisibility(boolean menuVisible) {
        // Runs on every visibility change, whether shown or hidden, but requests the card list
        // only when this fragment is the wizard's current one; this fragment receives the result.
        super.setMenuVisibility(menuVisible);

        // Errors such as a missing or different host activity are caught and only printed.
        try {
            if(((NordaRex_WizardAccount) getActivity()).getCurrentFragment() instanceof NordaRex_ConfirmCardToPayFragment){
                ((NordaRex_WizardAccount) getActivity()).startLoader();
                NordaRex_AccountCore.getNetwork().getUserCardList(getContext(), this);
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
