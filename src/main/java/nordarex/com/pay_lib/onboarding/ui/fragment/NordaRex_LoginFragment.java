/*
 * Shows the login screen: it binds its view model, keeps the soft keyboard hidden on entry,
 * formats the identifier field with a phone-or-email watcher, and applies the library's logo and
 * social-login settings; setIdentifierEditTextErrorEnabled swaps the identifier box between its
 * red and normal backgrounds.
 */
package nordarex.com.pay_lib.onboarding.ui.fragment;

import android.databinding.DataBindingUtil;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;

import nordarex.com.pay_lib.NordaRex_Lib4all;
import nordarex.com.pay_lib.NordaRex_TelefoneEmailTextWatcher;
import nordarex.com.pay_lib.R;
import nordarex.com.pay_lib.databinding.NordarexFragmentLoginBinding;
import nordarex.com.pay_lib.onboarding.viewmodels.NordaRex_LoginFragmentViewModel;

public class NordaRex_LoginFragment extends Fragment {

    NordarexFragmentLoginBinding binding;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        binding = DataBindingUtil.inflate(inflater, R.layout.nordarex_fragment_login, container, false);

        NordaRex_LoginFragmentViewModel viewModel = new NordaRex_LoginFragmentViewModel(this);
        binding.setViewmodel(viewModel);

        configureLayout();

        return binding.getRoot();
    }

    private void configureLayout() {
        // Applied to the whole activity window, so the keyboard does not open by itself when this
        // screen appears.
        getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
        binding.etIdentifier.addTextChangedListener(new NordaRex_TelefoneEmailTextWatcher(binding.etIdentifier));

        int logoResourceId = NordaRex_Lib4all.getInstance().getAppLogoResourceId();
        // Only a positive resource id replaces the image, so 0 keeps the layout's default logo.
        if (logoResourceId > 0) {
            binding.ivLogo.setImageResource(logoResourceId);
        }

        // GONE rather than INVISIBLE, so a disabled social login also frees its space in the
        // layout.
        binding.socialLoginView.setVisibility(NordaRex_Lib4all.getInstance().isSocialLoginEnabled() ? View.VISIBLE : View.GONE);
    }

    public void setIdentifierEditTextErrorEnabled(boolean enabled) {
        if (enabled) {
            binding.identifierHint.setBackground(getResources().getDrawable(R.drawable.nordarex_form_accountform_rounded_red));
        } else {
            binding.identifierHint.setBackground(getResources().getDrawable(R.drawable.nordarex_form_accountform_rounded));
        }
    }
}
