/*
 * A wizard branch page with no visible content: it returns an empty TextView. When NordaRexPayment
 * reports a logged-in user, it answers the branch with "newCard" at once and passes control to the
 * base next-button handling. At creation it copies the branch page's option labels into mChoices.
 * Page lookup goes through callbacks taken from the host activity in onAttach and dropped in
 * onDetach.
 */
package nordarex.com.pay_lib.accountWizard.ui.fragments;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import nordarex.com.pay_lib.NordaRexPayment;
import nordarex.com.pay_lib.accountWizard.model.base.NordaRex_BranchPageCreditCard;
import nordarex.com.pay_lib.accountWizard.ui.NordaRex_PageFragmentCallbacks;
import nordarex.com.pay_lib.accountWizard.ui.fragments.base.NordaRex_FragmentBase;

import java.util.ArrayList;
import java.util.List;

public class NordaRex_GetCreditCardFragment extends NordaRex_FragmentBase {
    private static final String ARG_KEY = "key";

    private NordaRex_PageFragmentCallbacks mCallbacks;
    private List<String> mChoices;
    private NordaRex_BranchPageCreditCard mPage;

    public static NordaRex_GetCreditCardFragment create(String key) {
        Bundle args = new Bundle();
        args.putString(ARG_KEY, key);

        NordaRex_GetCreditCardFragment fragment = new NordaRex_GetCreditCardFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        Bundle args = getArguments();
        String key = args.getString(ARG_KEY);
        // mCallbacks is already set here because onAttach runs before onCreate.
        mPage = (NordaRex_BranchPageCreditCard) mCallbacks.onGetPage(key);

        mChoices = new ArrayList<String>();
        for (int i = 0; i < mPage.getOptionCount(); i++) {
            mChoices.add(mPage.getOptionAt(i));
        }

    }



    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        TextView view = new TextView(getActivity());

        // When no user is logged in, no choice is made and the page stays as an empty view.
        if (NordaRexPayment.isLogged()) {
            setChoice("newCard");
        }

        return view;

    }

    private void setChoice(String choice) {

        // The answer goes into the page's data Bundle under the key "_". The page model is
        // notified before the base class moves on.
        mPage.getData().putString("_", choice);
        mPage.notifyDataChanged();
        super.onClickNextButton();
    }

    @Override
    public void onAttach(Activity activity) {

        super.onAttach(activity);
        // Fails at attach time if the host cannot supply pages by key.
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
}
