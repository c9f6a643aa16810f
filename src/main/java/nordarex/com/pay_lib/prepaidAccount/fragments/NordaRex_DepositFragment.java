/*
 * Shows static deposit instructions: a title and four tips built from HTML string resources with
 * trailing whitespace trimmed. When created with hideFab true, it hides the host activity's
 * floating button in onCreate and shows it again in onDetach, so the button returns when the
 * fragment goes away. The host must be a NordaRex_PrepaidAccountActivity for those casts to hold.
 */
package nordarex.com.pay_lib.prepaidAccount.fragments;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import nordarex.com.pay_lib.R;
import nordarex.com.pay_lib.prepaidAccount.NordaRex_PrepaidAccountActivity;
import nordarex.com.pay_lib.utils.NordaRex_SystemUtils;

public class NordaRex_DepositFragment extends Fragment {
    private static final String HIDE_FAB = "HIDE_FAB";

    /**
     * Read from the arguments; false when the flag is missing.
     */
    private boolean hideFab;

    public NordaRex_DepositFragment() {
        // Required empty public constructor
    }

    public static NordaRex_DepositFragment newInstance(boolean hideFab) {
        NordaRex_DepositFragment fragment = new NordaRex_DepositFragment();
        Bundle args = new Bundle();
        args.putBoolean(HIDE_FAB, hideFab);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            hideFab = getArguments().getBoolean(HIDE_FAB, false);
        }
        // Runs in onCreate, so the button is hidden before the view is built.
        if (hideFab) {
            ((NordaRex_PrepaidAccountActivity) getActivity()).hideFab();
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Pairs with the hide in onCreate, using the same flag so a fragment that did not hide the
        // button leaves it alone.
        if (hideFab) {
            ((NordaRex_PrepaidAccountActivity) getActivity()).showFab();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_four_all_deposit, container, false);

        manageTexts(v);

        return v;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        NordaRex_SystemUtils.overrideFonts(getActivity(), view);
    }

    /**
     * Each string resource is parsed as HTML and then trimmed, since the parsed text can end in
     * whitespace such as line breaks that would pad the text view.
     */
    private void manageTexts(View v) {
        ((TextView) v.findViewById(R.id.tv_deposit_title)).setText(NordaRex_SystemUtils.trimTrailingWhitespace(Html.fromHtml(getString(R.string.nordarex_deposit_title))));
        ((TextView) v.findViewById(R.id.tv_tip_1)).setText(NordaRex_SystemUtils.trimTrailingWhitespace(Html.fromHtml(getString(R.string.nordarex_deposit_tips_1))));
        ((TextView) v.findViewById(R.id.tv_tip_2)).setText(NordaRex_SystemUtils.trimTrailingWhitespace(Html.fromHtml(getString(R.string.nordarex_deposit_tips_2))));
        ((TextView) v.findViewById(R.id.tv_tip_3)).setText(NordaRex_SystemUtils.trimTrailingWhitespace(Html.fromHtml(getString(R.string.nordarex_deposit_tips_3))));
        ((TextView) v.findViewById(R.id.tv_tip_4)).setText(NordaRex_SystemUtils.trimTrailingWhitespace(Html.fromHtml(getString(R.string.nordarex_deposit_tips_4))));
    }
}
