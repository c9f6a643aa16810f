/*
 * Binds the password layout to a password view model. A text watcher passes the password after
 * every change. Three click listeners send the eye icon, the forgot-password link and the continue
 * button. The header text view and the logo are only looked up and exposed, and nothing here
 * writes to them. Events that arrive before setViewModel, or while it is null, are dropped.
 */
package nordarex.com.pay_lib.databinding;

import android.databinding.DataBindingComponent;
import android.text.Editable;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import nordarex.com.pay_lib.BR;
import nordarex.com.pay_lib.R;
import nordarex.com.pay_lib.onboarding.viewmodels.NordaRex_PasswordFragmentViewModel;

/**
 * Binding of nordarex_fragment_password, variable "viewModel": password changes, the eye icon,
 * "forgot password" and the continue button go to the view model.
 */
public class NordarexFragmentPasswordBinding extends NordaRex_BaseBinding {
    /**
     * Typed as TextView. The cast in the constructor must match the widget in the layout, or
     * construction throws ClassCastException.
     */
    public final TextView etHeaderPassword;
    public final EditText etPassword;
    public final ImageView ivLogo;

    private NordaRex_PasswordFragmentViewModel mViewModel;

    public NordarexFragmentPasswordBinding(DataBindingComponent bindingComponent, View root) {
        super(bindingComponent, root, 0);
        etHeaderPassword = (TextView) root.findViewById(R.id.et_header_password);
        etPassword = (EditText) root.findViewById(R.id.et_password);
        ivLogo = (ImageView) root.findViewById(R.id.iv_logo);

        // Sends the text after each change, typed or set by code, so the view model always gets
        // the field's current content.
        etPassword.addTextChangedListener(new NordaRex_BindingAdapters.AfterTextChanged() {
            @Override
            public void afterTextChanged(Editable s) {
                if (mViewModel != null) mViewModel.afterPasswordChanged(s);
            }
        });
        root.findViewById(R.id.iv_password_visibility).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mViewModel != null) mViewModel.onClickPasswordVisibility(v);
            }
        });
        root.findViewById(R.id.tv_forgot_password).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mViewModel != null) mViewModel.onClickForgotPassword(v);
            }
        });
        root.findViewById(R.id.btn_password_next).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mViewModel != null) mViewModel.onClickNextButton(v);
            }
        });

        setRootTag(root);
        invalidateAll();
    }

    public static NordarexFragmentPasswordBinding bind(View view, DataBindingComponent bindingComponent) {
        return new NordarexFragmentPasswordBinding(bindingComponent, view);
    }

    /**
     * Stores the view model that all four listeners read at event time, then reports BR.viewModel
     * as changed.
     */
    public void setViewModel(NordaRex_PasswordFragmentViewModel viewModel) {
        mViewModel = viewModel;
        variableChanged(BR.viewModel);
    }

    public NordaRex_PasswordFragmentViewModel getViewModel() {
        return mViewModel;
    }

    @Override
    public boolean setVariable(int variableId, Object variable) {
        if (variableId == BR.viewModel) {
            setViewModel((NordaRex_PasswordFragmentViewModel) variable);
            return true;
        }
        return false;
    }
}
