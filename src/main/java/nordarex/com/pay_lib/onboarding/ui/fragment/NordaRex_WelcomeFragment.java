package nordarex.com.pay_lib.onboarding.ui.fragment;

import android.databinding.DataBindingUtil;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import nordarex.com.pay_lib.NordaRex_UserPersistence;
import nordarex.com.pay_lib.R;
import nordarex.com.pay_lib.databinding.NordarexWelcomeNewOnboardingBinding;
import nordarex.com.pay_lib.onboarding.ui.activity.NordaRex_OnBoardingActivity;
import nordarex.com.pay_lib.onboarding.viewmodels.NordaRex_WelcomeViewModel;

/**
 * Welcome screen that greets the active user by full name.
 */
public class NordaRex_WelcomeFragment extends Fragment {

    private NordarexWelcomeNewOnboardingBinding binding;

    /**
     * Use this factory method to create a new instance of
     * this fragment.
     *
     * @return A new instance of fragment NordaRex_WelcomeFragment.
     */
    public static NordaRex_WelcomeFragment newInstance() {
        // There are no arguments. The empty bundle only makes getArguments() return non-null.
        NordaRex_WelcomeFragment fragment = new NordaRex_WelcomeFragment();
        Bundle args = new Bundle();
        fragment.setArguments(args);
        return fragment;
    }

    public NordaRex_WelcomeFragment() {
        // Required empty public constructor
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        binding = DataBindingUtil.inflate(inflater, R.layout.nordarex_welcome_new_onboarding, container, false);

        NordaRex_WelcomeViewModel viewModel = new NordaRex_WelcomeViewModel(this);
        binding.setViewModel(viewModel);

        configureLayout();

        return binding.getRoot();
    }

    private void configureLayout() {
        // Requires an active user in NordaRex_UserPersistence. The host must be
        // NordaRex_OnBoardingActivity, or the cast below throws ClassCastException.
        binding.userName.setText("Bem-vindo(a), " + NordaRex_UserPersistence.getInstance().getActiveUser().getFullName() + "!");
        ((NordaRex_OnBoardingActivity)getActivity()).hideToolbar();
    }



}
