/*
 * Hosts the cash-in screen as two swipeable tabs: one generates a boleto and the other lists the
 * user's boletos. A sliding tab strip is bound to the pager. The adapter creates each page
 * fragment under the child fragment manager, both pages are kept alive at once, and switching
 * pages hides the keyboard.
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

public class NordaRex_CashInMainFragment extends Fragment {

    private FragmentPagerAdapter mSectionsPagerAdapter;

    public ViewPager viewPager;

    private NordaRex_SlidingTabLayout tabStrip;

    public NordaRex_CashInMainFragment() {}

    public static NordaRex_CashInMainFragment newInstance() {
        NordaRex_CashInMainFragment fragment = new NordaRex_CashInMainFragment();
        Bundle args = new Bundle();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView( LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {

        final View rootView = inflater.inflate(R.layout.fragment_four_all_cash_in_main, container, false);

        // The child fragment manager ties the page fragments to this fragment's lifecycle rather
        // than to the activity's.
        mSectionsPagerAdapter = new FragmentPagerAdapter(getChildFragmentManager()) {

            @Override
            public Fragment getItem(int position) {

                switch (position) {

                    case 0:

                        return NordaRex_CashInGenerateBankSlipFragment.newInstance();

                    case 1:

                        return NordaRex_CashInYourPaymentSlipsFragment.newInstance();

                }
                // Any position other than 0 or 1 falls back to the generate page, although
                // getCount limits positions to those two.
                return NordaRex_CashInGenerateBankSlipFragment.newInstance();
            }

            @Override
            public int getCount() {

                return 2;
            }

            @Override
            public CharSequence getPageTitle(int position) {

                switch (position) {

                    case 0:
                        return "GERAR BOLETO";

                    case 1:
                        return "MEUS BOLETOS";
                }
                // Positions other than 0 and 1 have no title.
                return null;
            }
        };

        viewPager = (ViewPager) rootView.findViewById(R.id.pager);
        viewPager.setAdapter(mSectionsPagerAdapter);
        // The limit equals the page count, so neither page is destroyed while the other is shown
        // and the generate page keeps what was entered.
        viewPager.setOffscreenPageLimit(viewPager.getAdapter().getCount());

        viewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {

            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            }

            @Override
            public void onPageSelected(int position) {
                // Hides any keyboard left open by the amount field when the user swipes or taps to
                // the other tab.
                NordaRex_SystemUtils.hideKeyboard(getActivity());
            }

            @Override
            public void onPageScrollStateChanged(int state) {
            }
        });

        tabStrip = (NordaRex_SlidingTabLayout) rootView.findViewById(R.id.tabStrip);

        tabStrip.setDistributeEvenly(true);

        tabStrip.setCustomTabColorizer(new NordaRex_SlidingTabLayout.TabColorizer() {

            @Override
            public int getIndicatorColor(int position) {
                // The indicator uses the same color for every tab position.
                return ContextCompat.getColor(getActivity(), R.color.nordaRexPrepaidTabStripColor);
            }
        });
        tabStrip.setBackgroundColor(getResources().getColor(R.color.colorHeaderGrey));
        tabStrip.setViewPager(viewPager);

        return rootView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        NordaRex_SystemUtils.overrideFonts(getActivity(), view);
    }
}
