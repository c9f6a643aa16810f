/*
 * Hosts the new-password form with a password field and a confirmation field. It binds a view
 * model and offers paired methods for each field: one switches the text between masked and plain,
 * the other swaps the surrounding box between the red error background and the normal one.
 */
package nordarex.com.pay_lib.onboarding.ui.fragment;

import android.databinding.DataBindingUtil;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.method.PasswordTransformationMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import nordarex.com.pay_lib.R;
import nordarex.com.pay_lib.databinding.NordarexFragmentNewPasswordBinding;
import nordarex.com.pay_lib.onboarding.viewmodels.NordaRex_NewPasswordFragmentViewModel;

public class NordaRex_NewPasswordFragment extends Fragment {

    private NordarexFragmentNewPasswordBinding binding;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        binding = DataBindingUtil.inflate(inflater, R.layout.nordarex_fragment_new_password, container, false);

        NordaRex_NewPasswordFragmentViewModel viewModel = new NordaRex_NewPasswordFragmentViewModel(this);
        binding.setViewModel(viewModel);
        return binding.getRoot();
    }

    public void setPasswordVisible(boolean isVisible) {
        if (isVisible) {
            // A null transformation shows the raw characters, while PasswordTransformationMethod
            // masks them.
            binding.etPassword.setTransformationMethod(null);
        } else {
            binding.etPassword.setTransformationMethod(new PasswordTransformationMethod());
        }
        // Puts the caret after the last character once the transformation changes, e.g. text of
        // length 8 gets selection 8.
        binding.etPassword.setSelection(binding.etPassword.getText().toString().length());
    }

    public void setPasswordConfirmationVisible(boolean isVisible) {
        if (isVisible) {
            binding.etPasswordConfirmation.setTransformationMethod(null);
        } else {
            binding.etPasswordConfirmation.setTransformationMethod(new PasswordTransformationMethod());
        }
        // Same caret placement as for the password field, so toggling visibility keeps typing at
        // the end.
        binding.etPasswordConfirmation.setSelection(binding.etPasswordConfirmation.getText().toString().length());
    }

    public void setPasswordInputErrorEnabled(boolean enabled) {
        // True selects the red rounded background used as the error state, false the normal
        // rounded one; the confirmation field follows the same rule.
        if (enabled) {
            binding.passwordHint.setBackground(getResources().getDrawable(R.drawable.nordarex_form_accountform_rounded_red));
        } else {
            binding.passwordHint.setBackground(getResources().getDrawable(R.drawable.nordarex_form_accountform_rounded));
        }
    }

    public void setPasswordConfirmationInputErrorEnabled(boolean enabled) {
        if (enabled) {
            binding.passwordConfirmationHint.setBackground(getResources().getDrawable(R.drawable.nordarex_form_accountform_rounded_red));
        } else {
            binding.passwordConfirmationHint.setBackground(getResources().getDrawable(R.drawable.nordarex_form_accountform_rounded));
        }
    }

}
