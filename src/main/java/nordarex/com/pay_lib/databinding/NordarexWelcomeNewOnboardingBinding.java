/*
 * Binds the welcome layout to a welcome view model. A single click listener is shared by the close
 * icon and the register-card view and passes the clicked View to the view model's onClick. The
 * user name text view is exposed as a field, and nothing here writes to it. Clicks before
 * setViewModel, or while it is null, are ignored.
 */
package nordarex.com.pay_lib.databinding;

import android.databinding.DataBindingComponent;
import android.view.View;
import android.widget.TextView;

import nordarex.com.pay_lib.BR;
import nordarex.com.pay_lib.R;
import nordarex.com.pay_lib.onboarding.viewmodels.NordaRex_WelcomeViewModel;

/**
 * Binding of nordarex_welcome_new_onboarding, variable "viewModel": the close and register-card
 * views go to onClick, which tells them apart by id.
 */
public class NordarexWelcomeNewOnboardingBinding extends NordaRex_BaseBinding {
    public final TextView userName;

    private NordaRex_WelcomeViewModel mViewModel;

    public NordarexWelcomeNewOnboardingBinding(DataBindingComponent bindingComponent, View root) {
        super(bindingComponent, root, 0);
        userName = (TextView) root.findViewById(R.id.user_name);

        // One listener instance serves both views. It reads mViewModel at click time, so a view
        // model set after construction still receives the clicks.
        View.OnClickListener onClick = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mViewModel != null) mViewModel.onClick(v);
            }
        };
        root.findViewById(R.id.iv_close_alert).setOnClickListener(onClick);
        root.findViewById(R.id.register_card).setOnClickListener(onClick);

        setRootTag(root);
        invalidateAll();
    }

    public static NordarexWelcomeNewOnboardingBinding bind(View view, DataBindingComponent bindingComponent) {
        return new NordarexWelcomeNewOnboardingBinding(bindingComponent, view);
    }

    public void setViewModel(NordaRex_WelcomeViewModel viewModel) {
        mViewModel = viewModel;
        variableChanged(BR.viewModel);
    }

    public NordaRex_WelcomeViewModel getViewModel() {
        return mViewModel;
    }

    @Override
    public boolean setVariable(int variableId, Object variable) {
        // Only BR.viewModel is accepted and other ids return false. Null clears the view model.
        if (variableId == BR.viewModel) {
            setViewModel((NordaRex_WelcomeViewModel) variable);
            return true;
        }
        return false;
    }
}
