/*
 * Shows the account wizard's sign-up success step, which offers to add a first credit card or to
 * leave. The next button logs an analytics event and switches the wizard to the credit-card flow.
 * The exit button finishes the activity. When the wizard is in login-with-payment mode, exiting
 * first asks for confirmation, since leaving means the payment is not made, and both button labels
 * change to match that mode. When this fragment is both current and the last page, updateContent
 * replaces the default texts with the page model's title and info.
 */
package nordarex.com.pay_lib.accountWizard.ui.fragments;

import android.app.Activity;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import nordarex.com.pay_lib.NordaRex_Lib4all;
import nordarex.com.pay_lib.R;
import nordarex.com.pay_lib.accountWizard.NordaRex_WizardAccount;
import nordarex.com.pay_lib.accountWizard.core.NordaRex_ConsumerService;
import nordarex.com.pay_lib.accountWizard.model.pages.NordaRex_SuccessSignUp;
import nordarex.com.pay_lib.accountWizard.ui.NordaRex_PageFragmentCallbacks;
import nordarex.com.pay_lib.accountWizard.ui.fragments.base.NordaRex_FragmentBase;
import nordarex.com.pay_lib.utils.NordaRex_Analytics;
import nordarex.com.pay_lib.utils.NordaRex_SystemUtils;

public class NordaRex_SignUpSuccessFragment extends NordaRex_FragmentBase implements NordaRex_ConsumerService.OnTaskCompleted {

    /**
     * Bundle key holding the page key that onCreate resolves through mCallbacks.
     */
    private static final String ARG_KEY = "key";
    /**
     * Assigned in onAttach, before onCreate uses it, and cleared in onDetach.
     */
    private NordaRex_PageFragmentCallbacks mCallbacks;
    private ImageView appLogo;
    private NordaRex_SuccessSignUp mPage;
    private Button next;
    private TextView exit;
    private TextView tvWelcome;
    private View rootView;

    public static NordaRex_SignUpSuccessFragment create(String key) {
        Bundle args = new Bundle();
        args.putString(ARG_KEY, key);

        NordaRex_SignUpSuccessFragment fragment = new NordaRex_SignUpSuccessFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle args = getArguments();
        // The cast requires the key to map to a success page; any other page type throws
        // ClassCastException.
        mPage = (NordaRex_SuccessSignUp) mCallbacks.onGetPage(args.getString(ARG_KEY));

    }

    private void setChoice(String choice) {
        mPage.getData().putString("_", choice);
        mPage.notifyDataChanged();
        super.onClickNextButton();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_four_all_sign_up_success, container, false);
        ((AppCompatActivity) getActivity()).getSupportActionBar().setTitle("Cadastro");

        appLogo = (ImageView) rootView.findViewById(R.id.iv_logo);

        // Only a positive resource id replaces the layout's default logo.
        int idLogo = NordaRex_Lib4all.getInstance().getAppLogoResourceId();
        if (idLogo > 0) {
            appLogo.setImageResource(idLogo);
        }
        next = (Button) rootView.findViewById(R.id.next);
        next.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                NordaRex_Analytics analytics = new NordaRex_Analytics(getActivity());
                // After logging, control moves to the wizard's credit-card flow and this fragment
                // takes no further part.
                analytics.sendEvent("account", "add card", "welcome add first card");

                ((NordaRex_WizardAccount) getActivity()).changeToCreditCardFlow();
            }
        });
        exit = (TextView) rootView.findViewById(R.id.exit);
        exit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Only login-with-payment mode asks for confirmation; otherwise the event is
                // logged and the activity finishes at once. Neither path sets an activity result.
                if (((NordaRex_WizardAccount) getActivity()).isLoginWithPayment()) {
                    new AlertDialog.Builder(getActivity())
                            .setTitle("Atenção")
                            .setMessage("Se você sair agora o pagamento não será realizado, deseja sair?")
                            .setPositiveButton("Sim", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    NordaRex_Analytics analytics = new NordaRex_Analytics(getActivity());
                                    analytics.sendEvent("account", "start", "start using app");
                                    dialog.dismiss();
                                    getActivity().finish();
                                }
                            })
                            .setNegativeButton("Não", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                }
                            }).setIcon(R.drawable.nordarex_logo_4all).show();
                } else {
                    NordaRex_Analytics analytics = new NordaRex_Analytics(getActivity());
                    analytics.sendEvent("account", "start", "start using app");
                    getActivity().finish();
                }
            }
        });

        String appName = NordaRex_Lib4all.getInstance().getWizardAppName();
        tvWelcome = (TextView) rootView.findViewById(android.R.id.title);
        // Placeholder text that updateContent later overwrites, since it writes the page title
        // into this same title view.
        tvWelcome.setText("Você ainda não possui saldo, cadastre um cartão de crédito para realizar pagamentos.");

        // Labels follow the same mode check as the exit handler, so "Cancelar" always leads to the
        // confirmation dialog.
        if (((NordaRex_WizardAccount) getActivity()).isLoginWithPayment()) {
            next.setText("Continuar");
            exit.setText("Cancelar");
        } else {
            next.setText("Cadastrar um cartão");
            exit.setText("Começar a usar o aplicativo " + appName);
        }
        return rootView;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // Rejects a host without the page callbacks at attach time, before onCreate would call
        // them.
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
    public void onSuccess(Object object, int status, int tag) {
        switch (NordaRex_ConsumerService.TAG.getType(tag)) {
        }
    }

    @Override
    public void onFailure(Throwable t, int tag) {
    }

    @Override
    public void setMenuVisibility(boolean menuVisible) {
        super.setMenuVisibility(menuVisible);
        // The null check covers calls made before attach. Content is refreshed only when this
        // fragment is the wizard's current fragment and the wizard reports it as the last page.
        if (getActivity() != null) {
            if (((NordaRex_WizardAccount) getActivity()).getCurrentFragment() instanceof NordaRex_SignUpSuccessFragment) {
                if (((NordaRex_WizardAccount) getActivity()).lastFragment()) {
                    updateContent();
                }
            }
        }
    }

    /**
     * Applies fonts and renders the page's title and info as HTML after translateStringWizard. It
     * needs rootView and mPage, so it only works once the view has been created.
     */
    private void updateContent() {

        NordaRex_SystemUtils.overrideFonts(getContext(), rootView);
        TextView tvDesc = (TextView) rootView.findViewById(android.R.id.title);
        tvDesc.setText(Html.fromHtml(translateStringWizard(mPage.getTitle())));

        TextView tvAsk = (TextView) rootView.findViewById(R.id.tv_info);
        tvAsk.setText(Html.fromHtml(translateStringWizard(mPage.getInfo())));
    }
}
