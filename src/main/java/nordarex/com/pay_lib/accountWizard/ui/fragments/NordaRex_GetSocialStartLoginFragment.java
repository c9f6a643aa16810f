/*
 * Decides how an existing account should sign in as soon as its view is built, and moves the
 * wizard on without waiting for input. updateContentView reads the password flags of the temporary
 * user and passes loginPasswordBlocked, loginWithPassword or loginWithChallenge to setChoice.
 * setChoice writes that value into the page data under the key "_", copies the identifier to the
 * activity and calls the base class's next action. For the challenge choice an SMS login request
 * is sent first, with this fragment as its callback.
 */
package nordarex.com.pay_lib.accountWizard.ui.fragments;

import android.app.Activity;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import nordarex.com.pay_lib.NordaRex_Lib4all;
import nordarex.com.pay_lib.R;
import nordarex.com.pay_lib.accountWizard.NordaRex_WizardAccount;
import nordarex.com.pay_lib.accountWizard.core.NordaRex_AccountCore;
import nordarex.com.pay_lib.accountWizard.core.NordaRex_TempUser;
import nordarex.com.pay_lib.accountWizard.model.base.NordaRex_BranchSocialStartLogin;
import nordarex.com.pay_lib.accountWizard.ui.NordaRex_PageFragmentCallbacks;
import nordarex.com.pay_lib.accountWizard.ui.fragments.base.NordaRex_FragmentBase;
import nordarex.com.pay_lib.utils.NordaRex_SystemUtils;

import net.yslibrary.android.keyboardvisibilityevent.KeyboardVisibilityEvent;
import net.yslibrary.android.keyboardvisibilityevent.KeyboardVisibilityEventListener;

/**
 * Has no input of its own: its onClickNextButton only hides the keyboard, and moving on happens
 * through setChoice.
 */
public class NordaRex_GetSocialStartLoginFragment extends NordaRex_FragmentBase {
    private static final String ARG_KEY = "key";
    private NordaRex_BranchSocialStartLogin mPage;
    private NordaRex_PageFragmentCallbacks mCallbacks;
    private View rootView;
    /**
     * Starts as null and is copied to the activity by setChoice.
     */
    private String identifier = null;



    public static NordaRex_GetSocialStartLoginFragment create(String key) {
        Bundle args = new Bundle();
        args.putString(ARG_KEY, key);

        NordaRex_GetSocialStartLoginFragment fragment = new NordaRex_GetSocialStartLoginFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        String key = getArguments().getString(ARG_KEY);
        // mCallbacks comes from onAttach, which runs before onCreate.
        mPage = (NordaRex_BranchSocialStartLogin)mCallbacks.onGetPage(key);

        // Registers this page only once under GetPreSignInPage, at a position equal to the map's
        // size at that moment.
        if (!((NordaRex_WizardAccount)getActivity()).addedPages.containsKey(NordaRex_WizardAccount.PageAdded.GetPreSignInPage)) {
            ((NordaRex_WizardAccount)getActivity()).addedPages.put(NordaRex_WizardAccount.PageAdded.GetPreSignInPage,((NordaRex_WizardAccount)getActivity()).addedPages.size());
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_four_all_get_pre_sing_in, container , false);
        createBottomBar(rootView);
        ((AppCompatActivity)getActivity()).getSupportActionBar().setTitle("Entrar");
        // Called before the listener and title below, so setChoice and the base class's next
        // action already run while the view is being built.
        updateContentView();

        KeyboardVisibilityEvent.setEventListener(
                getActivity(),
                new KeyboardVisibilityEventListener() {
                    @Override
                    public void onVisibilityChanged(boolean isOpen) {
                        // When the keyboard opens, push the title down and scroll to the next button
                        if(isOpen){
                            LinearLayout.LayoutParams newParam = new LinearLayout.LayoutParams(
                                    LinearLayout.LayoutParams.MATCH_PARENT,
                                    LinearLayout.LayoutParams.WRAP_CONTENT);
                            // The 52 dp margin moves the title down, and the scroll target is 30
                            // pixels below the bottom of the next button.
                            newParam.setMargins(0, NordaRex_SystemUtils.getPixelValueFromDp(getActivity(),52), 0, 0);
                            rootView.findViewById(R.id.ll_title).setLayoutParams(newParam);
                            rootView.findViewById(R.id.mScrool).scrollTo(0,rootView.findViewById(R.id.next_button).getBottom()+30);
                        }else{
                            // Closing the keyboard puts back default layout params with no margin.
                            LinearLayout.LayoutParams newParam = new LinearLayout.LayoutParams(
                                    LinearLayout.LayoutParams.MATCH_PARENT,
                                    LinearLayout.LayoutParams.WRAP_CONTENT);
                            rootView.findViewById(R.id.ll_title).setLayoutParams(newParam);
                        }
                    }
                });


        String appName = NordaRex_Lib4all.getInstance().getWizardAppName();

        ((TextView)rootView.findViewById(android.R.id.title)).setText("Se você já tem uma conta "+appName+" informe o seu celular ou e-mail");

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
    public void setMenuVisibility(boolean visible) {
        super.setMenuVisibility(visible);
        try {
            // Refreshes only when the current fragment is a NordaRex_GetPreSingInFragment; any
            // exception is printed and ignored.
            if (((NordaRex_WizardAccount)getActivity()).getCurrentFragment() instanceof  NordaRex_GetPreSingInFragment){
                updateContentView();
            }
        } catch (Exception e) {e.printStackTrace();}
    }

    @Override
    public void onClickNextButton() {
        NordaRex_SystemUtils.hideKeyboard(getActivity());
    }

    public void setChoice(String choice) {
        // The choice is the page's single answer, stored under the key "_", and the page is then
        // notified.
        mPage.getData().putString("_", choice);
        mPage.notifyDataChanged();

        ((NordaRex_WizardAccount)getActivity()).identifier = identifier;

        // The base class's next action runs here, not in this class's onClickNextButton.
        super.onClickNextButton();
    }

    public void updateContentView() {
        NordaRex_SystemUtils.overrideFonts(getContext(),rootView);

        ((TextView)rootView.findViewById(android.R.id.title)).setText(Html.fromHtml(translateStringWizard(mPage.getTitle())));


        // A blocked password takes priority over password login; with no password, an SMS
        // challenge is requested before the choice is set.
        if (NordaRex_TempUser.getInstance().isLoginHasPassword()) {
            if (NordaRex_TempUser.getInstance().isLoginIsPasswordBlocked()) {
                setChoice("loginPasswordBlocked");
            } else {
                setChoice("loginWithPassword");
            }
        } else {
            // The request goes out with this fragment as its callback, but the choice is set right
            // away without waiting for a reply.
            NordaRex_AccountCore.getNetwork().sendLoginSms(true,this);
            setChoice("loginWithChallenge");
        }
    }
}
