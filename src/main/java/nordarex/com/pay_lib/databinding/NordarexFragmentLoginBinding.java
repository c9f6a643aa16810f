/*
 * Binds the login layout's views to a login view model. The constructor looks up four views,
 * attaches a text watcher to the identifier field and a click listener to the continue button, and
 * both pass the event to whichever view model is set when it fires. setViewmodel or setVariable
 * can be called at any time after construction. Until then, or after null is set, typing and
 * clicks are dropped.
 */
package nordarex.com.pay_lib.databinding;

import android.databinding.DataBindingComponent;
import android.support.design.widget.TextInputLayout;
import android.text.Editable;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;

import nordarex.com.pay_lib.BR;
import nordarex.com.pay_lib.R;
import nordarex.com.pay_lib.onboarding.viewmodels.NordaRex_LoginFragmentViewModel;

/**
 * Binding of nordarex_fragment_login, variable "viewmodel": the identifier's changes go to
 * afterIdentifierChanged and the continue button to onClickNextButton.
 */
public class NordarexFragmentLoginBinding extends NordaRex_BaseBinding {
    public final EditText etIdentifier;
    public final TextInputLayout identifierHint;
    public final ImageView ivLogo;
    public final LinearLayout socialLoginView;

    private NordaRex_LoginFragmentViewModel mViewmodel;

    public NordarexFragmentLoginBinding(DataBindingComponent bindingComponent, View root) {
        super(bindingComponent, root, 0);
        etIdentifier = (EditText) root.findViewById(R.id.et_identifier);
        identifierHint = (TextInputLayout) root.findViewById(R.id.identifier_hint);
        ivLogo = (ImageView) root.findViewById(R.id.iv_logo);
        socialLoginView = (LinearLayout) root.findViewById(R.id.social_login_view);

        // Runs after every change to the text, whether typed or set from code. mViewmodel is read
        // at that moment, so replacing the view model needs no new watcher.
        etIdentifier.addTextChangedListener(new NordaRex_BindingAdapters.AfterTextChanged() {
            @Override
            public void afterTextChanged(Editable s) {
                if (mViewmodel != null) mViewmodel.afterIdentifierChanged(s);
            }
        });
        // The continue button is not kept in a field; it is looked up only to attach this
        // listener.
        root.findViewById(R.id.btn_login_next).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mViewmodel != null) mViewmodel.onClickNextButton(v);
            }
        });

        setRootTag(root);
        invalidateAll();
    }

    public static NordarexFragmentLoginBinding bind(View view, DataBindingComponent bindingComponent) {
        return new NordarexFragmentLoginBinding(bindingComponent, view);
    }

    public void setViewmodel(NordaRex_LoginFragmentViewModel viewmodel) {
        mViewmodel = viewmodel;
        variableChanged(BR.viewmodel);
    }

    public NordaRex_LoginFragmentViewModel getViewmodel() {
        return mViewmodel;
    }

    @Override
    public boolean setVariable(int variableId, Object variable) {
        // Only the id BR.viewmodel, spelled with a lower-case m, is accepted, and any other id
        // returns false. A value of another type throws ClassCastException, while null is accepted
        // and detaches the view model.
        if (variableId == BR.viewmodel) {
            setViewmodel((NordaRex_LoginFragmentViewModel) variable);
            return true;
        }
        return false;
    }
}
