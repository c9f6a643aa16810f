/*
 * Connects the bio onboarding fragment's views to its view model. The name and bio fields are
 * copied into the view model as they are typed and overwritten from it on each rebind; the counter
 * text is display only, and the continue button is forwarded. Each listener looks up the view
 * model when it fires, so a view model set later is used without adding the listeners again.
 */
package nordarex.com.pay_lib.databinding;

import android.databinding.DataBindingComponent;
import android.databinding.ObservableField;
import android.support.design.widget.TextInputLayout;
import android.support.v7.widget.AppCompatEditText;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import nordarex.com.pay_lib.BR;
import nordarex.com.pay_lib.R;
import nordarex.com.pay_lib.onboarding.viewmodels.NordaRex_BioFragmentViewModel;

/**
 * Binding of fragment_four_all_bio (class name kept as the code names it), variable "viewModel":
 * the username and bio fields are two-way bound to userName and userBio, the counter shows
 * helperCharacter and the continue button goes to onClick.
 */
public class FragmentNordaRexBioBinding extends NordaRex_BaseBinding {
    public final TextInputLayout usernameInput;
    public final AppCompatEditText etCompleteName;
    private final EditText etBio;
    private final TextView tvHelperCharacter;

    private NordaRex_BioFragmentViewModel mViewModel;

    public FragmentNordaRexBioBinding(DataBindingComponent bindingComponent, View root) {
        // 3 is the number of observed fields registered in applyBindings, ids 0 to 2. A new
        // observed field needs both a higher count and its own id.
        super(bindingComponent, root, 3);
        usernameInput = (TextInputLayout) root.findViewById(R.id.username_input);
        etCompleteName = (AppCompatEditText) root.findViewById(R.id.et_complete_name);
        etBio = (EditText) root.findViewById(R.id.et_bio);
        tvHelperCharacter = (TextView) root.findViewById(R.id.tv_helper_character);

        etCompleteName.addTextChangedListener(NordaRex_BindingAdapters.twoWay(etCompleteName, new NordaRex_BindingAdapters.ObservableFieldSource() {
            @Override
            public ObservableField<String> field() {
                // With no view model the source gives null, and twoWay then drops the typed text.
                return mViewModel == null ? null : mViewModel.userName;
            }
        }));
        etBio.addTextChangedListener(NordaRex_BindingAdapters.twoWay(etBio, new NordaRex_BindingAdapters.ObservableFieldSource() {
            @Override
            public ObservableField<String> field() {
                return mViewModel == null ? null : mViewModel.userBio;
            }
        }));
        root.findViewById(R.id.btn_bio_next).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mViewModel != null) mViewModel.onClick(v);
            }
        });

        setRootTag(root);
        invalidateAll();
    }

    public static FragmentNordaRexBioBinding bind(View view, DataBindingComponent bindingComponent) {
        return new FragmentNordaRexBioBinding(bindingComponent, view);
    }

    public void setViewModel(NordaRex_BioFragmentViewModel viewModel) {
        mViewModel = viewModel;
        variableChanged(BR.viewModel);
    }

    public NordaRex_BioFragmentViewModel getViewModel() {
        return mViewModel;
    }

    @Override
    public boolean setVariable(int variableId, Object variable) {
        // Any other variable id is refused with false, and the binding is left unchanged.
        if (variableId == BR.viewModel) {
            setViewModel((NordaRex_BioFragmentViewModel) variable);
            return true;
        }
        return false;
    }

    @Override
    protected void applyBindings() {
        NordaRex_BioFragmentViewModel viewModel = mViewModel;
        ObservableField<String> userName = viewModel == null ? null : viewModel.userName;
        ObservableField<String> userBio = viewModel == null ? null : viewModel.userBio;
        ObservableField<String> helperCharacter = viewModel == null ? null : viewModel.helperCharacter;
        // Registering again under the same id replaces the previous field's listener, and null
        // just drops it. So swapping or clearing the view model stops updates from the old one.
        updateRegistration(0, userName);
        updateRegistration(1, userBio);
        updateRegistration(2, helperCharacter);

        // Typing sets userName, which marks the binding dirty and rebinds. setText then finds the
        // same text and leaves the field alone, so the cursor stays put and no loop starts.
        // Without a view model all three views are cleared to empty text.
        NordaRex_BindingAdapters.setText(etCompleteName, userName == null ? null : userName.get());
        NordaRex_BindingAdapters.setText(etBio, userBio == null ? null : userBio.get());
        NordaRex_BindingAdapters.setText(tvHelperCharacter, helperCharacter == null ? null : helperCharacter.get());
    }
}
