/*
 * Confirmation screen that asks whether to pay with the default card. It shows a payment component
 * loaded with the active card and creates a card-picker sub-fragment whose callback makes another
 * card the default, both locally and on the server. The yes and no buttons forward the choice to
 * the host through OnPayWithDefault. The host must implement that interface, or onAttach throws.
 * onStart performs the setup each time the fragment becomes visible.
 */
package nordarex.com.pay_lib.accountWizardAuxFlow;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;

import nordarex.com.pay_lib.NordaRexPayment;
import nordarex.com.pay_lib.NordaRex_CreditCard;
import nordarex.com.pay_lib.NordaRex_CreditCardSubFragment;
import nordarex.com.pay_lib.NordaRex_NordaRexComponent;
import nordarex.com.pay_lib.NordaRex_Lib4all;
import nordarex.com.pay_lib.NordaRex_LoadingAnimation;
import nordarex.com.pay_lib.NordaRex_PickCardCallback;
import nordarex.com.pay_lib.NordaRex_UserManager;
import nordarex.com.pay_lib.NordaRex_UserPersistence;
import nordarex.com.pay_lib.R;
import nordarex.com.pay_lib.utils.NordaRex_Analytics;
import nordarex.com.pay_lib.utils.NordaRex_SystemUtils;

import rx.functions.Action0;
import rx.functions.Action1;

/**
 * A simple {@link Fragment} subclass.
 * Activities that contain this fragment must implement the
 * {@link NordaRex_PayWithThisFragment.OnPayWithDefault} interface
 * to handle interaction events.
 */
public class NordaRex_PayWithThisFragment extends Fragment {

    /**
     * Static, so one card is shared by every instance. It is filled on first use from the user's
     * default card and is not reassigned elsewhere in this class.
     */
    private static NordaRex_CreditCard activeCC = null;

    private FrameLayout ccLayout;
    private NordaRex_NordaRexComponent btnPagarConfigurado;
    private Button noButton;
    private Button yesButton;
    private OnPayWithDefault mListener;

    public NordaRex_PayWithThisFragment(){
        super();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.nordarex_fragment_pay_with_this, container, false);
        return rootView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        btnPagarConfigurado = view.findViewById(R.id.nordarex_component2);
        // Hides the component's own button area; this screen uses its own yes and no buttons.
        view.findViewById(R.id.rl_component4all_buttonLayout).setVisibility(View.GONE);
        noButton = view.findViewById(R.id.button_paywiththis_noButton);
        yesButton = view.findViewById(R.id.button_paywiththis_yesButton);

        NordaRex_SystemUtils.overrideFonts(getContext(), view);

    }

    /**
     * Loads the default card only while the cache is null, so a null result is retried on the next
     * call.
     */
    public static NordaRex_CreditCard getActiveCC() {
        if(activeCC == null)
            activeCC = NordaRex_UserManager.getInstance().getDefaultUserCC();
        return activeCC;
    }

    /**
     * Gives the component the active card first, then initializes it and refreshes the user data
     * and prepaid balance.
     */
    public void onResumeComponent(){
        btnPagarConfigurado.setActiveCard(getActiveCC());
        btnPagarConfigurado.initiateObject();
        btnPagarConfigurado.updateUserData();
        btnPagarConfigurado.updatePrepaidBalance();
    }

    @Override
    public void onStart() {
        super.onStart();

        NordaRex_Analytics analytic = new NordaRex_Analytics(getActivity());
        analytic.sendDataScreen("confirmacao_pagamento");

        onResumeComponent();

        // The payment type starts as the default card's id. NordaRexPayment.getDefaultCC() must
        // return a card here.
        NordaRex_Lib4all.getInstance().setPaymentTypeId(NordaRexPayment.getDefaultCC().getCreditCardId());
        final NordaRex_CreditCardSubFragment nordaRex_creditCardSubFragment = NordaRex_CreditCardSubFragment.newInstance(NordaRexPayment.getDefaultCC().getCreditCardId(), true);

        nordaRex_creditCardSubFragment.setCallback(new NordaRex_PickCardCallback() {
            @Override
            public void callBack(String cc_id) {
                NordaRex_CreditCard sCC = null;

                // Linear search of the active user's cards for the id chosen in the picker.
                for (NordaRex_CreditCard card: NordaRex_UserPersistence.getInstance().getActiveUser().getCcList()) {

                    if(card.getCreditCardId().equals(cc_id)){
                        sCC = card;
                        break;
                    }
                }
                // Nothing to select when the id matches no card of the active user
                if (sCC == null) {
                    return;
                }
                // Updates the picker's selection, the library's active card, the stored default
                // and the payment type id, then asks the server to make the card the default.
                nordaRex_creditCardSubFragment.setCc_id(cc_id);
                NordaRex_Lib4all.setActiveCC(sCC);
                NordaRex_UserPersistence.getInstance().setDefaultCC(sCC);
                NordaRex_Lib4all.getInstance().setPaymentTypeId(cc_id);

                final NordaRex_LoadingAnimation load =
                        new NordaRex_LoadingAnimation(getContext(), (ViewGroup) getActivity().getWindow().getDecorView());
                load.start();

                // Success and failure log the same analytics event and stop the overlay. The local
                // changes above are kept either way.
                NordaRex_Lib4all.getInstance().setDefaultCreditCard(sCC, new Action0() {
                    @Override
                    public void call() {

                        NordaRex_Analytics analytic = new NordaRex_Analytics(getActivity());
                        analytic.sendEvent("payment", "select", "select another card before paying");
                        load.stop();
                    }
                }, new Action1<Throwable>() {
                    @Override
                    public void call(Throwable t) {
                        NordaRex_Analytics analytic = new NordaRex_Analytics(getActivity());
                        analytic.sendEvent("payment", "select", "select another card before paying");
                        load.stop();
                    }
                });
            }
        });
        yesButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onButtonPressed(true);
            }
        });

        noButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onButtonPressed(false);
            }
        });

    }

    /**
     * Does nothing once the host has detached.
     */
    public void onButtonPressed(boolean payWithDefault) {
        if (mListener != null) {
            mListener.onShouldPayWithDefault(payWithDefault);
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (context instanceof OnPayWithDefault) {
            mListener = (OnPayWithDefault) context;
        } else {
            throw new RuntimeException(context.toString()
                    + " must implement OnSetGPSConfigListener");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mListener = null;
    }

    /**
     * Receives true for yes (pay with the default card) and false for no.
     */
    public interface OnPayWithDefault {
        void onShouldPayWithDefault(boolean payWithDefault);
    }
}
