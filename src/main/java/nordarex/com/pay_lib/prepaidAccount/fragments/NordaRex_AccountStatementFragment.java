/*
 * Builds the statement screen. onCreateView inflates the layout and fills a ViewPager with a
 * FragmentPagerAdapter that creates one list fragment per tab type. It then binds the sliding tab
 * strip to that pager. onViewCreated applies the custom fonts to the whole view tree.
 */
package nordarex.com.pay_lib.prepaidAccount.fragments;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import nordarex.com.pay_lib.R;
import nordarex.com.pay_lib.prepaidAccount.custom.NordaRex_SlidingTabLayout;
import nordarex.com.pay_lib.utils.NordaRex_SystemUtils;

/**
 * Statement of the prepaid account: three tabs with every entry, money in and money out, each a
 * {@link NordaRex_StatementListFragment}. The page shown gets menu visibility, which is what makes
 * that list log its event and reload.
 */
public class NordaRex_AccountStatementFragment extends Fragment {

    /**
     * Empty public constructor, which the framework needs to recreate the fragment.
     */
    public NordaRex_AccountStatementFragment() {}

    public static NordaRex_AccountStatementFragment newInstance() {
        NordaRex_AccountStatementFragment fragment = new NordaRex_AccountStatementFragment();
        // An empty bundle, so the arguments are never missing for this fragment.
        fragment.setArguments(new Bundle());
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.nordarex_fragment_account_statement, container, false);

        // The lists use the activity's fragment manager, as the details they open are added to
        // the activity and popped by the lists through the same manager.
        FragmentPagerAdapter pagerAdapter = new FragmentPagerAdapter(getFragmentManager()) {

            @Override
            public Fragment getItem(int position) {
                // Position 0, and any other unmatched position, shows the full list; 1 is money in
                // and 2 is money out, matching the page titles below.
                switch (position) {
                    case 1:
                        return NordaRex_StatementListFragment.newInstance(NordaRex_StatementListFragment.StatementListType.IN);
                    case 2:
                        return NordaRex_StatementListFragment.newInstance(NordaRex_StatementListFragment.StatementListType.OUT);
                }
                return NordaRex_StatementListFragment.newInstance(NordaRex_StatementListFragment.StatementListType.ALL);
            }

            @Override
            public int getCount() {
                // Three tabs; both the pager and the tab strip read this count.
                return 3;
            }

            @Override
            public CharSequence getPageTitle(int position) {
                switch (position) {
                    case 1:
                        return "ENTRADAS";
                    case 2:
                        return "SAÍDAS";
                }
                return "TODOS";
            }
        };

        ViewPager viewPager = (ViewPager) rootView.findViewById(R.id.pager);
        viewPager.setAdapter(pagerAdapter);
        // Keeping as many off-screen pages as there are tabs keeps all three lists alive, so
        // switching tabs does not rebuild them.
        viewPager.setOffscreenPageLimit(pagerAdapter.getCount());

        NordaRex_SlidingTabLayout tabStrip = (NordaRex_SlidingTabLayout) rootView.findViewById(R.id.tabStrip);
        // Tabs share the width equally, and the indicator always uses the primary colour.
        tabStrip.setDistributeEvenly(true);
        tabStrip.setCustomTabColorizer(new NordaRex_SlidingTabLayout.TabColorizer() {
            @Override
            public int getIndicatorColor(int position) {
                return ContextCompat.getColor(getActivity(), R.color.nordaRexPrimaryColor);
            }
        });
        tabStrip.setViewPager(viewPager);

        return rootView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        NordaRex_SystemUtils.overrideFonts(getActivity(), view);
    }
}
