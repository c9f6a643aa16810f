/*
 * Binds the sign-up form to a personal-data view model in both directions. Six text fields each
 * get a watcher built by twoWay that writes into the matching ObservableField, and the terms check
 * box writes termsAccepted. applyBindings goes the other way: it registers the seven observables
 * and copies their values into the views. Each source callback and listener looks up mViewModel
 * when it runs, so swapping the view model needs no new listeners. Without a view model the text
 * fields are given null and the check box is cleared.
 */
package nordarex.com.pay_lib.databinding;

import android.databinding.DataBindingComponent;
import android.databinding.ObservableBoolean;
import android.databinding.ObservableField;
import android.support.design.widget.TextInputLayout;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import nordarex.com.pay_lib.BR;
import nordarex.com.pay_lib.R;
import nordarex.com.pay_lib.onboarding.viewmodels.NordaRex_PersonalDateViewModel;

/**
 * Binding of nordarex_fragment_personal_data, variable "viewModel": each field is two-way bound
 * to the view model's value of the same name, the terms check box to termsAccepted, and the
 * continue button and chat link go to the view model.
 */
public class NordarexFragmentPersonalDataBinding extends NordaRex_BaseBinding {
    public final TextInputLayout completeNameInput;
    public final EditText etCompleteName;
    public final TextInputLayout emailInput;
    public final EditText etEmail;
    public final TextInputLayout phoneInput;
    public final EditText etPhone;
    public final TextInputLayout birthdateInput;
    public final EditText etBirthdate;
    public final TextInputLayout cpfInput;
    public final EditText etCpf;
    public final TextInputLayout usernameInput;
    public final EditText etUsername;
    public final LinearLayout llCheckbox;
    public final LinearLayout chatLayout;
    public final TextView tvTerms;
    public final TextView txtHeaderRegister;
    /**
     * Unlike the other views this one is private, so code outside this class can change the box
     * only through termsAccepted.
     */
    private final CheckBox cbTerms;

    private NordaRex_PersonalDateViewModel mViewModel;

    public NordarexFragmentPersonalDataBinding(DataBindingComponent bindingComponent, View root) {
        // Passes 7 where the other bindings pass 0. applyBindings below registers exactly seven
        // observables, with ids 0 to 6.
        super(bindingComponent, root, 7);
        completeNameInput = (TextInputLayout) root.findViewById(R.id.complete_name_input);
        etCompleteName = (EditText) root.findViewById(R.id.et_complete_name);
        emailInput = (TextInputLayout) root.findViewById(R.id.email_input);
        etEmail = (EditText) root.findViewById(R.id.et_email);
        phoneInput = (TextInputLayout) root.findViewById(R.id.phone_input);
        etPhone = (EditText) root.findViewById(R.id.et_phone);
        birthdateInput = (TextInputLayout) root.findViewById(R.id.birthdate_input);
        etBirthdate = (EditText) root.findViewById(R.id.et_birthdate);
        cpfInput = (TextInputLayout) root.findViewById(R.id.cpf_input);
        etCpf = (EditText) root.findViewById(R.id.et_cpf);
        usernameInput = (TextInputLayout) root.findViewById(R.id.username_input);
        etUsername = (EditText) root.findViewById(R.id.et_username);
        llCheckbox = (LinearLayout) root.findViewById(R.id.ll_checkbox);
        chatLayout = (LinearLayout) root.findViewById(R.id.chat_layout);
        tvTerms = (TextView) root.findViewById(R.id.tv_terms);
        txtHeaderRegister = (TextView) root.findViewById(R.id.txt_header_register);
        cbTerms = (CheckBox) root.findViewById(R.id.cb_terms);

        // The source is asked for its field on every edit instead of capturing one once. The text
        // therefore goes to whichever view model is set at that time, or is not stored when
        // field() returns null.
        etCompleteName.addTextChangedListener(NordaRex_BindingAdapters.twoWay(etCompleteName, new NordaRex_BindingAdapters.ObservableFieldSource() {
            @Override
            public ObservableField<String> field() {
                return mViewModel == null ? null : mViewModel.completeName;
            }
        }));
        etEmail.addTextChangedListener(NordaRex_BindingAdapters.twoWay(etEmail, new NordaRex_BindingAdapters.ObservableFieldSource() {
            @Override
            public ObservableField<String> field() {
                return mViewModel == null ? null : mViewModel.email;
            }
        }));
        etPhone.addTextChangedListener(NordaRex_BindingAdapters.twoWay(etPhone, new NordaRex_BindingAdapters.ObservableFieldSource() {
            @Override
            public ObservableField<String> field() {
                return mViewModel == null ? null : mViewModel.phone;
            }
        }));
        etBirthdate.addTextChangedListener(NordaRex_BindingAdapters.twoWay(etBirthdate, new NordaRex_BindingAdapters.ObservableFieldSource() {
            @Override
            public ObservableField<String> field() {
                return mViewModel == null ? null : mViewModel.birthdate;
            }
        }));
        etCpf.addTextChangedListener(NordaRex_BindingAdapters.twoWay(etCpf, new NordaRex_BindingAdapters.ObservableFieldSource() {
            @Override
            public ObservableField<String> field() {
                return mViewModel == null ? null : mViewModel.cpf;
            }
        }));
        etUsername.addTextChangedListener(NordaRex_BindingAdapters.twoWay(etUsername, new NordaRex_BindingAdapters.ObservableFieldSource() {
            @Override
            public ObservableField<String> field() {
                return mViewModel == null ? null : mViewModel.username;
            }
        }));
        // Writes the new state into termsAccepted. With no view model the box still toggles, but
        // nothing is recorded.
        cbTerms.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (mViewModel != null) mViewModel.termsAccepted.set(isChecked);
            }
        });
        // The continue button and the chat link are not kept in fields; they are found by id only
        // to attach listeners.
        root.findViewById(R.id.btn_personal_data_next).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mViewModel != null) mViewModel.onClickNextButton(v);
            }
        });
        root.findViewById(R.id.tv_personal_data_chat).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mViewModel != null) mViewModel.onClickChat(v);
            }
        });

        setRootTag(root);
        invalidateAll();
    }

    public static NordarexFragmentPersonalDataBinding bind(View view, DataBindingComponent bindingComponent) {
        return new NordarexFragmentPersonalDataBinding(bindingComponent, view);
    }

    public void setViewModel(NordaRex_PersonalDateViewModel viewModel) {
        mViewModel = viewModel;
        variableChanged(BR.viewModel);
    }

    public NordaRex_PersonalDateViewModel getViewModel() {
        return mViewModel;
    }

    @Override
    public boolean setVariable(int variableId, Object variable) {
        if (variableId == BR.viewModel) {
            setViewModel((NordaRex_PersonalDateViewModel) variable);
            return true;
        }
        return false;
    }

    @Override
    protected void applyBindings() {
        // The view model is read once, so all seven registrations and values below come from the
        // same instance.
        NordaRex_PersonalDateViewModel viewModel = mViewModel;

        ObservableField<String> completeName = viewModel == null ? null : viewModel.completeName;
        // Ids 0 to 5 go to the six text fields in this order and id 6 goes to termsAccepted. Null
        // is registered when there is no view model.
        updateRegistration(0, completeName);
        // Passes the field's current value, or null when either the view model or the field is
        // null.
        NordaRex_BindingAdapters.setText(etCompleteName, completeName == null ? null : completeName.get());
        ObservableField<String> email = viewModel == null ? null : viewModel.email;
        updateRegistration(1, email);
        NordaRex_BindingAdapters.setText(etEmail, email == null ? null : email.get());
        ObservableField<String> phone = viewModel == null ? null : viewModel.phone;
        updateRegistration(2, phone);
        NordaRex_BindingAdapters.setText(etPhone, phone == null ? null : phone.get());
        ObservableField<String> birthdate = viewModel == null ? null : viewModel.birthdate;
        updateRegistration(3, birthdate);
        NordaRex_BindingAdapters.setText(etBirthdate, birthdate == null ? null : birthdate.get());
        ObservableField<String> cpf = viewModel == null ? null : viewModel.cpf;
        updateRegistration(4, cpf);
        NordaRex_BindingAdapters.setText(etCpf, cpf == null ? null : cpf.get());
        ObservableField<String> username = viewModel == null ? null : viewModel.username;
        updateRegistration(5, username);
        NordaRex_BindingAdapters.setText(etUsername, username == null ? null : username.get());

        ObservableBoolean termsAccepted = viewModel == null ? null : viewModel.termsAccepted;
        updateRegistration(6, termsAccepted);
        // A missing view model or field counts as not accepted, so in that case the box ends up
        // unchecked.
        boolean accepted = termsAccepted != null && termsAccepted.get();
        // The box is set only when its state differs. When it does change, the change listener
        // above runs and writes the same value back into termsAccepted.
        if (cbTerms.isChecked() != accepted) {
            cbTerms.setChecked(accepted);
        }
    }
}
