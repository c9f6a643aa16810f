/*
 * Shows one branch step of the account wizard. onAttach must run first, because onCreate uses the
 * host activity's callbacks to look up the page by the key passed to create. onCreate then copies
 * the page's options into mChoices. onCreateView renders the page's title, tip and question as
 * HTML. setChoice stores a chosen option in the page data, notifies the page, and moves the wizard
 * to its next step.
 */
package nordarex.com.pay_lib.accountWizard.ui.fragments;

import android.app.Activity;
import android.os.Bundle;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import nordarex.com.pay_lib.R;
import nordarex.com.pay_lib.accountWizard.NordaRex_WizardAccount;
import nordarex.com.pay_lib.accountWizard.model.base.NordaRex_BranchPage;
import nordarex.com.pay_lib.accountWizard.model.base.NordaRex_Page;
import nordarex.com.pay_lib.accountWizard.model.pages.NordaRex_WizardBranchPage;
import nordarex.com.pay_lib.accountWizard.ui.NordaRex_PageFragmentCallbacks;
import nordarex.com.pay_lib.accountWizard.ui.fragments.base.NordaRex_FragmentBase;
import nordarex.com.pay_lib.utils.NordaRex_SystemUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * Wizard step that shows a branch page's title, tip and question. Its page must be a
 * NordaRex_WizardBranchPage.
 */
public class NordaRex_BranchWizardFragment extends NordaRex_FragmentBase {

    /**
     * Bundle key under which create stores the page key and onCreate reads it back.
     */
    private static final String ARG_KEY = "key";

    private NordaRex_Page mPage ;
    private String mKey;
    private List<String> mChoices;
    private NordaRex_PageFragmentCallbacks mCallbacks;

    /**
     * The key travels in the arguments Bundle, which the framework keeps when it recreates the
     * fragment.
     */
    public static NordaRex_BranchWizardFragment create(String key) {
        Bundle args = new Bundle();
        args.putString(ARG_KEY, key);

        NordaRex_BranchWizardFragment fragment = new NordaRex_BranchWizardFragment();
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * No-argument constructor that the framework needs to recreate the fragment; all state comes
     * from the arguments instead.
     */
    public NordaRex_BranchWizardFragment() {
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Bundle args = getArguments();
        
        // Assumes the fragment was built through create; otherwise getArguments returns null and
        // this line throws.
        mKey = args.getString(ARG_KEY);

        // mCallbacks was set in onAttach, which runs before onCreate.
        mPage = mCallbacks.onGetPage(mKey);

        // Throws ClassCastException if the page for this key is any other type.
        NordaRex_WizardBranchPage branchPage = (NordaRex_WizardBranchPage) mPage;
        mChoices = new ArrayList<>();
        // Options are copied in order, so mChoices index 0 is the page's first option.
        for (int i = 0; i < branchPage.getOptionCount(); i++) {
            mChoices.add(branchPage.getOptionAt(i));
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager adds the returned view itself.
        View rootView = inflater.inflate(R.layout.fragment_four_all_branch_wizard, container, false);

        createBottomBar(rootView);
        NordaRex_SystemUtils.overrideFonts(getContext(),rootView);
        ((TextView) rootView.findViewById(android.R.id.title)).setText(Html.fromHtml(mPage.getTitle()));
        ((TextView) rootView.findViewById(R.id.tv_tips)).setText(Html.fromHtml(translateStringWizard(((NordaRex_BranchPage)mPage).getTip())));
        ((TextView) rootView.findViewById(R.id.tv_ask)).setText(Html.fromHtml(translateStringWizard(((NordaRex_BranchPage)mPage).getAsk())));
        // Title text is parsed as HTML directly, while tip and question first go through
        // translateStringWizard; both casts require a NordaRex_BranchPage.
        return rootView;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // Fails as soon as the fragment is attached to a host that can't supply pages, rather than
        // later in onCreate.
        if (!(activity instanceof NordaRex_PageFragmentCallbacks)) {
            throw new ClassCastException("Activity must implement PageFragmentCallbacks");
        }

        mCallbacks = (NordaRex_PageFragmentCallbacks) activity;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Drops the reference so the fragment doesn't keep the detached activity.
        mCallbacks = null;
    }

    @Override
    public void setMenuVisibility(boolean menuVisible) {
        super.setMenuVisibility(menuVisible);
    }

    /**
     * The choice is stored under the "_" key, and the host must be a NordaRex_WizardAccount for
     * next() to be called.
     */
    private void setChoice(String newChoice) {
        mPage.getData().putString("_", newChoice);
        mPage.notifyDataChanged();
        ((NordaRex_WizardAccount)getActivity()).next();
    }

    @Override
    public void onClickPrevButtom() {
        // Reads the first option; with no options this throws IndexOutOfBoundsException.
        mChoices.get(0);
    }

    @Override
    public void onClickNextButton() {
        // Reads the second option; with fewer than two options this throws
        // IndexOutOfBoundsException.
        mChoices.get(1);
    }

}
