/*
 * Shows the password step of onboarding: it inflates a data-bound layout, attaches a view model
 * built with this fragment, and fills the header with the balance type's friendly name and an
 * optional app logo. When it is created as blocked, it asks the view model to start
 * blocked-password recovery. A flag kept across state saves makes sure recovery starts only once.
 * setPasswordVisible switches the password field between masked and plain text.
 */
package nordarex.com.pay_lib.onboarding.ui.fragment;

import android.databinding.DataBindingUtil;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.method.PasswordTransformationMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import nordarex.com.pay_lib.NordaRex_Lib4all;
import nordarex.com.pay_lib.R;
import nordarex.com.pay_lib.databinding.NordarexFragmentPasswordBinding;
import nordarex.com.pay_lib.onboarding.viewmodels.NordaRex_PasswordFragmentViewModel;

public class NordaRex_PasswordFragment extends Fragment {

    private NordarexFragmentPasswordBinding binding;

    /**
     * Read from the "isPasswordBlocked" argument in onCreate and left false when there are no
     * arguments.
     */
    private boolean isPasswordBlocked;

    /**
     * Saved in onSaveInstanceState and restored in onCreate, so a recreated fragment knows
     * recovery has already been triggered.
     */
    private boolean isRecoveryStarted;

    /**
     * Use this factory method to create a new instance of
     * this fragment.
     *
     * @return A new instance of fragment PasswordFragment.
     */
    public static NordaRex_PasswordFragment newInstance(boolean isPasswordBlocked) {
        NordaRex_PasswordFragment fragment = new NordaRex_PasswordFragment();
        Bundle args = new Bundle();
        args.putBoolean("isPasswordBlocked", isPasswordBlocked);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            isPasswordBlocked = getArguments().getBoolean("isPasswordBlocked");
        }
        if (savedInstanceState != null) {
            isRecoveryStarted = savedInstanceState.getBoolean("isRecoveryStarted");
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putBoolean("isRecoveryStarted", isRecoveryStarted);
    }

    public NordaRex_PasswordFragment() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        binding = DataBindingUtil.inflate(inflater, R.layout.nordarex_fragment_password, container, false);

        NordaRex_PasswordFragmentViewModel viewModel = new NordaRex_PasswordFragmentViewModel(this);
        binding.setViewModel(viewModel);

        configureLayout();

        // A blocked fragment starts recovery only once, not again each time its view is rebuilt.
        if (isPasswordBlocked && !isRecoveryStarted) {
            isRecoveryStarted = true;
            viewModel.recoveryBlockedPassword();
        }

        return binding.getRoot();
    }

    private void configureLayout(){
        // The header string must hold a format placeholder that receives the balance type's
        // friendly name.
        String headerMessage = String.format(getResources().getString(R.string.onboarding_password_header), NordaRex_Lib4all.getInstance().getBalanceTypeFriendlyName());
        binding.etHeaderPassword.setText(headerMessage);

        int logoDrawable = NordaRex_Lib4all.getInstance().getAppLogoResourceId();
        // Only a positive resource id is applied; zero or a negative value keeps the layout's own
        // image.
        if (logoDrawable > 0)
            binding.ivLogo.setImageResource(logoDrawable);
    }

    /**
     * Depends on binding, which onCreateView sets, so call it only after the view exists.
     */
    public void setPasswordVisible(boolean isVisible) {
        if (isVisible) {
            // A null transformation shows the characters as typed.
            binding.etPassword.setTransformationMethod(null);
        } else {
            binding.etPassword.setTransformationMethod(new PasswordTransformationMethod());
        }

        // Keeps the cursor at the end of the text after changing the transformation.
        binding.etPassword.setSelection(binding.etPassword.getText().toString().length());
    }
}
