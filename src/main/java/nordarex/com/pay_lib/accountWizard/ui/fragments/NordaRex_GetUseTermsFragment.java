/*
 * Shows the terms-of-use step of the account wizard. Ticking the checkbox and pressing the action
 * button sends a complete-customer-creation request through the account network layer, with this
 * fragment as the listener for the result. On success it fetches account data and then either
 * finishes the activity with RESULT_OK or moves the wizard on. On failure it shows the server's
 * error message or a generic one. The page model comes from the host activity's callbacks and
 * supplies the title and question texts that updateContentView renders. The host activity must be
 * a NordaRex_WizardAccount that also implements the page callbacks.
 */
package nordarex.com.pay_lib.accountWizard.ui.fragments;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import nordarex.com.pay_lib.NordaRex_Lib4all;
import nordarex.com.pay_lib.R;
import nordarex.com.pay_lib.accountWizard.NordaRex_WizardAccount;
import nordarex.com.pay_lib.accountWizard.core.NordaRex_AccountCore;
import nordarex.com.pay_lib.accountWizard.core.NordaRex_ConsumerService;
import nordarex.com.pay_lib.accountWizard.core.NordaRex_TempUser;
import nordarex.com.pay_lib.accountWizard.model.pages.NordaRex_GetUseTerms;
import nordarex.com.pay_lib.accountWizard.ui.NordaRex_PageFragmentCallbacks;
import nordarex.com.pay_lib.accountWizard.ui.fragments.base.NordaRex_FragmentBase;
import nordarex.com.pay_lib.utils.NordaRex_Analytics;
import nordarex.com.pay_lib.utils.NordaRex_SystemUtils;

import org.json.JSONObject;

import retrofit2.adapter.rxjava.HttpException;

public class NordaRex_GetUseTermsFragment extends NordaRex_FragmentBase {

    /**
     * Bundle key under which create stores the page key that onCreate later uses to look up the
     * page model.
     */
    private static final String ARG_KEY = "key";
    /**
     * Set in onAttach and cleared in onDetach; onCreate depends on it already being set, which the
     * fragment lifecycle guarantees because onAttach runs first.
     */
    private NordaRex_PageFragmentCallbacks mCallbacks;
    private ImageView appLogo;
    private NordaRex_GetUseTerms mPage;
    private TextView tvTerms;
    private CheckBox cbTerms;
    private Button accept;
    private TextView notAccept;
    private View rootView;

    /**
     * Passing the key through arguments, not a constructor, lets it survive the framework
     * re-creating the fragment.
     */
    public static NordaRex_GetUseTermsFragment create(String key) {
        Bundle args = new Bundle();
        args.putString(ARG_KEY, key);

        NordaRex_GetUseTermsFragment fragment = new NordaRex_GetUseTermsFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Bundle args = getArguments();
        // The returned page is cast to the terms page type, so a key that maps to another page
        // kind throws ClassCastException here.
        mPage = (NordaRex_GetUseTerms) mCallbacks.onGetPage(args.getString(ARG_KEY));
        // Records this page's position in the activity's addedPages map only the first time. The
        // value is the map size before insertion, so with two pages already recorded this one gets
        // index 2, and a later re-creation keeps that index.
        if(!((NordaRex_WizardAccount) getActivity()).addedPages.containsKey(NordaRex_WizardAccount.PageAdded.GetUseTermsPage)) {
            ((NordaRex_WizardAccount) getActivity()).addedPages.put(NordaRex_WizardAccount.PageAdded.GetUseTermsPage, ((NordaRex_WizardAccount) getActivity()).addedPages.size());
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_four_all_get_use_terms, container, false);
        createBottomBar(rootView);
        ((AppCompatActivity) getActivity()).getSupportActionBar().setTitle("Cadastro");
        appLogo = (ImageView) rootView.findViewById(R.id.iv_logo);

        // Only a positive resource id is applied; zero or a negative id leaves the layout's
        // default image.
        int idLogo = NordaRex_Lib4all.getInstance().getAppLogoResourceId();
        if (idLogo > 0) {
            appLogo.setImageResource(idLogo);
        }

        cbTerms = (CheckBox) rootView.findViewById(R.id.checkbox);
        accept = (Button) rootView.findViewById(R.id.action);
        notAccept = (TextView) rootView.findViewById(R.id.action_not_accept);
        accept.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Without the checkbox ticked, no request is made; a dialog names the wizard app
                // and asks the user to accept the terms.
                if (cbTerms.isChecked()) {
                    NordaRex_Analytics analytics = new NordaRex_Analytics(getActivity());
                    analytics.sendEvent("account", "agree", "read and agreed with terms");
                    ((NordaRex_WizardAccount) getActivity()).startLoader();
                    String socialToken = null;
                    int socialType = -1;
                    // Social login data is sent only when the temporary user holds a token;
                    // otherwise the request gets a null token and type -1.
                    if (NordaRex_TempUser.getInstance().getSocialToken() != null) {
                        socialToken = NordaRex_TempUser.getInstance().getSocialToken();
                        socialType = NordaRex_TempUser.getInstance().getSocialType();
                    }
                    boolean isMarketplaceApp = getActivity().getApplicationContext().getPackageName()
                            .equals("com.nordarex.marketplace");
                    // This fragment is passed as the callback target, so the outcome is handled by
                    // the COMPLETE_CUSTOMER_CREATION cases in onSuccess and onFailure below.
                    NordaRex_AccountCore.getNetwork()
                            .completeCustomerCreation(socialToken,
                                    socialType,
                                    isMarketplaceApp,
                                    NordaRex_GetUseTermsFragment.this,
                                    NordaRex_GetUseTermsFragment.this.getContext());
                } else {
                    ((NordaRex_WizardAccount) getActivity()).showCustomDialog("Atenção", "Você deve aceitar os termos de uso para criar sua conta " + NordaRex_Lib4all.getInstance().getWizardAppName() + ".", "Ok", true);
                }
            }
        });
        notAccept.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Leaving needs confirmation. "Sim" logs the disagreement and finishes the
                // activity without setting a result, while "Não" only closes the dialog.
                new AlertDialog.Builder(getActivity())
                        .setTitle("Atenção")
                        .setMessage("Você não criou sua conta ainda, deseja realmente sair?")
                        .setPositiveButton("Sim", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                NordaRex_Analytics analytics = new NordaRex_Analytics(getActivity());
                                analytics.sendEvent("account", "desagree", "do not agreed with terms");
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
            }
        });


        // Primary color as #rrggbb, injected into the HTML terms text
        String hexColor = String.format("#%06x", ContextCompat.getColor(getActivity(), R.color.nordaRexPrimaryColor) & 0x00ffffff);
        tvTerms = (TextView) rootView.findViewById(R.id.tv_terms);
        // The placeholder is replaced before HTML parsing so the colour ends up in the markup. The
        // mask drops the alpha byte, and %06x zero-pads: 0xFF3F51B5 gives "#3f51b5" and 0xFF0000FF
        // gives "#0000ff".
        tvTerms.setText(Html.fromHtml(getString(R.string.nordarex_accept_terms).replace("#hexacolor#", hexColor)));
        tvTerms.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The whole terms text is one click target that opens the terms address with
                // ACTION_VIEW; startActivity throws ActivityNotFoundException if no app can handle
                // it.
                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setData(Uri.parse("http://company.example/termosdeuso"));
                startActivity(intent);
            }
        });

        ((AppCompatActivity) getActivity()).getSupportActionBar().setTitle("Cadastro");
        // Must run after rootView is assigned above, because updateContentView looks up its views
        // inside rootView.
        updateContentView();
        return rootView;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        // Fails fast at attach time, since onCreate calls mCallbacks without a null check.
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
    public void setMenuVisibility(boolean menuVisible) {
        super.setMenuVisibility(menuVisible);

        // setMenuVisibility can run before the fragment is attached or before its view is
        // inflated. Any exception from that, such as a null activity or null rootView, is printed
        // and ignored.
        try {
            if (((NordaRex_WizardAccount) getActivity()).getCurrentFragment() instanceof NordaRex_GetUseTermsFragment) {
                updateContentView();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onSuccess(Object object, int i, int tag) {
        switch (NordaRex_ConsumerService.TAG.getType(tag)) {
            case COMPLETE_CUSTOMER_CREATION:
                // The account-data request also reports to this fragment, but its result only does
                // anything if its tag is COMPLETE_CUSTOMER_CREATION; any other tag falls through
                // the switch.
                NordaRex_AccountCore.getNetwork().getAccountData(this);
                ((NordaRex_WizardAccount) getActivity()).stopLoader();
                // In register-without-card mode the wizard ends here with RESULT_OK; otherwise it
                // advances to the next page.
                if (NordaRex_Lib4all.isRegisterWithoutCardAddition()) {
                    getActivity().setResult(Activity.RESULT_OK);
                    getActivity().finish();
                } else {
                    ((NordaRex_WizardAccount) getActivity()).next();
                }
                break;
        }
    }

    @Override
    public void onFailure(Throwable t, int tag) {
        switch (NordaRex_ConsumerService.TAG.getType(tag)) {
          case COMPLETE_CUSTOMER_CREATION:
                ((NordaRex_WizardAccount) getActivity()).stopLoader();
                // For HTTP errors the body is parsed as JSON and the text at error.message is
                // shown. A body that cannot be read, is not JSON or lacks that field falls back to
                // the generic message, as do non-HTTP failures.
                if (t instanceof HttpException) {
                    try {
                        JSONObject object = new JSONObject((((HttpException) t)).response().errorBody().string());
                        ((NordaRex_WizardAccount) getActivity()).showCustomDialog("Atenção", object.getJSONObject("error").getString("message"), "Ok", true);
                    } catch (Exception e) {
                        e.printStackTrace();
                        ((NordaRex_WizardAccount) getActivity()).showCustomDialog("Atenção", "Erro ao se comunicar com o servidor.", "Ok", true);
                    }
                } else {
                    ((NordaRex_WizardAccount) getActivity()).showCustomDialog("Atenção", "Erro ao se comunicar com o servidor.", "Ok", true);
                }
                break;
        }
    }

    /**
     * Refreshes fonts and renders the page's title and question as HTML after passing them through
     * translateStringWizard. It requires rootView and mPage to be set, so it must not run before
     * onCreateView.
     */
    public void updateContentView() {
        NordaRex_SystemUtils.overrideFonts(getContext(), rootView);
        TextView tvDesc = (TextView) rootView.findViewById(android.R.id.title);
        tvDesc.setText(Html.fromHtml(translateStringWizard(mPage.getTitle())));

        TextView tvAsk = (TextView) rootView.findViewById(R.id.tv_ask);
        tvAsk.setText(Html.fromHtml(translateStringWizard(mPage.getAsk())));
    }
}
