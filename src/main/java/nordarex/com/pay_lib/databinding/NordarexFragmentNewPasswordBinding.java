/*
 * Binds the new-password layout to a new-password view model. Two text watchers send each field's
 * text after every change. Four click listeners send the two eye icons, the chat link and the
 * continue button. Every listener reads mViewModel when it fires, so events before setViewModel,
 * or while it is null, are ignored.
 */
package nordarex.com.pay_lib.databinding;

import android.databinding.DataBindingComponent;
import android.text.Editable;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;

import nordarex.com.pay_lib.BR;
import nordarex.com.pay_lib.R;
import nordarex.com.pay_lib.onboarding.viewmodels.NordaRex_NewPasswordFragmentViewModel;

/**
 * Binding of nordarex_fragment_new_password, variable "viewModel": both password fields, their
 * eye icons, the chat link and the continue button go to the view model.
 */
public class NordarexFragmentNewPasswordBinding extends NordaRex_BaseBinding {
    public final EditText etPassword;
    public final EditText etPasswordConfirmation;
    public final LinearLayout passwordHint;
    public final LinearLayout passwordConfirmationHint;

    private NordaRex_NewPasswordFragmentViewModel mViewModel;

    /**
     * If a view is missing from the layout, findViewById returns null and the following
     * addTextChangedListener or setOnClickListener throws NullPointerException during
     * construction.
     */
    public NordarexFragmentNewPasswordBinding(DataBindingComponent bindingComponent, View root) {
        super(bindingComponent, root, 0);
        etPassword = (EditText) root.findViewById(R.id.et_password);
        etPasswordConfirmation = (EditText) root.findViewById(R.id.et_password_confirmation);
        passwordHint = (LinearLayout) root.findViewById(R.id.password_hint);
        passwordConfirmationHint = (LinearLayout) root.findViewById(R.id.password_confirmation_hint);

        // The two fields have separate watchers and separate view-model methods, so the password
        // and its confirmation reach the view model as distinct values and are never combined
        // here.
        etPassword.addTextChangedListener(new NordaRex_BindingAdapters.AfterTextChanged() {
            @Override
            public void afterTextChanged(Editable s) {
                if (mViewModel != null) mViewModel.afterPasswordChanged(s);
            }
        });
        etPasswordConfirmation.addTextChangedListener(new NordaRex_BindingAdapters.AfterTextChanged() {
            @Override
            public void afterTextChanged(Editable s) {
                if (mViewModel != null) mViewModel.afterPasswordConfirmationChanged(s);
            }
        });
        // Each eye icon has its own handler, so a tap reaches only the method for that field. The
        // icons are found by id and not stored.
        root.findViewById(R.id.iv_password_visibility).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mViewModel != null) mViewModel.onClickPasswordVisibility(v);
            }
        });
        root.findViewById(R.id.iv_password_confirmation_visibility).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mViewModel != null) mViewModel.onClickPasswordConfirmationVisibility(v);
            }
        });
        root.findViewById(R.id.tv_chat).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mViewModel != null) mViewModel.onClickChat(v);
            }
        });
        root.findViewById(R.id.btn_new_password_next).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mViewModel != null) mViewModel.onClickNextButton(v);
            }
        });

        setRootTag(root);
        invalidateAll();
    }

    public static NordarexFragmentNewPasswordBinding bind(View view, DataBindingComponent bindingComponent) {
        return new NordarexFragmentNewPasswordBinding(bindingComponent, view);
    }

    public void setViewModel(NordaRex_NewPasswordFragmentViewModel viewModel) {
        mViewModel = viewModel;
        variableChanged(BR.viewModel);
    }

    public NordaRex_NewPasswordFragmentViewModel getViewModel() {
        return mViewModel;
    }

    @Override
    public boolean setVariable(int variableId, Object variable) {
        // Accepts only BR.viewModel and returns false for other ids, so the caller can tell the
        // variable is not part of this layout. Null clears the view model.
        if (variableId == BR.viewModel) {
            setViewModel((NordaRex_NewPasswordFragmentViewModel) variable);
            return true;
        }
        return false;
    }
}
