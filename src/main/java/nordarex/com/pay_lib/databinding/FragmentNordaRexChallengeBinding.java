/*
 * Connects the SMS code screen's views to its view model. Eight observed values flow one way into
 * the views on each rebind: the editing flag picks which phone view shows, phoneNumber fills the
 * read-only line, and pin1 to pin6 fill the six boxes. The other direction works by events: each
 * box and the phone field call their own after-change method, and the two links call
 * editPhoneNumber and onClickResendSMS. Every listener reads the view model when it fires, so none
 * of them act until one is set.
 */
package nordarex.com.pay_lib.databinding;

import android.databinding.DataBindingComponent;
import android.databinding.ObservableBoolean;
import android.databinding.ObservableField;
import android.text.Editable;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import nordarex.com.pay_lib.BR;
import nordarex.com.pay_lib.R;
import nordarex.com.pay_lib.onboarding.viewmodels.NordaRex_ChallengeFragmentViewModel;

/**
 * Binding of fragment_four_all_challenge (class name kept as the code names it), variable
 * "viewModel": the six PIN boxes show pin1..pin6 and report each change, the phone line shows
 * phoneNumber and turns into an editable field while isEditingPhone is set, and the "change" and
 * "resend SMS" links go to the view model.
 */
public class FragmentNordaRexChallengeBinding extends NordaRex_BaseBinding {
    public final EditText etPin1;
    public final EditText etPin2;
    public final EditText etPin3;
    public final EditText etPin4;
    public final EditText etPin5;
    public final EditText etPin6;
    public final EditText etPhoneNumber;
    private final LinearLayout llPhoneView;
    private final TextView tvPhoneNumber;

    private NordaRex_ChallengeFragmentViewModel mViewModel;

    public FragmentNordaRexChallengeBinding(DataBindingComponent bindingComponent, View root) {
        // 8 matches the observed fields in applyBindings, local ids 0 to 7: the editing flag, the
        // phone number and the six pins.
        super(bindingComponent, root, 8);
        etPin1 = (EditText) root.findViewById(R.id.et_pin1);
        etPin2 = (EditText) root.findViewById(R.id.et_pin2);
        etPin3 = (EditText) root.findViewById(R.id.et_pin3);
        etPin4 = (EditText) root.findViewById(R.id.et_pin4);
        etPin5 = (EditText) root.findViewById(R.id.et_pin5);
        etPin6 = (EditText) root.findViewById(R.id.et_pin6);
        etPhoneNumber = (EditText) root.findViewById(R.id.et_phone_number);
        llPhoneView = (LinearLayout) root.findViewById(R.id.ll_phone_view);
        tvPhoneNumber = (TextView) root.findViewById(R.id.tv_phone_number);

        // The boxes are not two-way. The view model gets the Editable and decides what to store,
        // and the pin value returns to the box only through applyBindings.
        etPin1.addTextChangedListener(new NordaRex_BindingAdapters.AfterTextChanged() {
            @Override
            public void afterTextChanged(Editable s) {
                // A keystroke in a box made before a view model is set is lost, since nothing
                // records it.
                if (mViewModel != null) mViewModel.afterPin1Changed(s);
            }
        });
        etPin2.addTextChangedListener(new NordaRex_BindingAdapters.AfterTextChanged() {
            @Override
            public void afterTextChanged(Editable s) {
                if (mViewModel != null) mViewModel.afterPin2Changed(s);
            }
        });
        etPin3.addTextChangedListener(new NordaRex_BindingAdapters.AfterTextChanged() {
            @Override
            public void afterTextChanged(Editable s) {
                if (mViewModel != null) mViewModel.afterPin3Changed(s);
            }
        });
        etPin4.addTextChangedListener(new NordaRex_BindingAdapters.AfterTextChanged() {
            @Override
            public void afterTextChanged(Editable s) {
                if (mViewModel != null) mViewModel.afterPin4Changed(s);
            }
        });
        etPin5.addTextChangedListener(new NordaRex_BindingAdapters.AfterTextChanged() {
            @Override
            public void afterTextChanged(Editable s) {
                if (mViewModel != null) mViewModel.afterPin5Changed(s);
            }
        });
        etPin6.addTextChangedListener(new NordaRex_BindingAdapters.AfterTextChanged() {
            @Override
            public void afterTextChanged(Editable s) {
                if (mViewModel != null) mViewModel.afterPin6Changed(s);
            }
        });
        // etPhoneNumber's text is never set from phoneNumber here; the field only reports what is
        // typed while it is showing.
        etPhoneNumber.addTextChangedListener(new NordaRex_BindingAdapters.AfterTextChanged() {
            @Override
            public void afterTextChanged(Editable s) {
                if (mViewModel != null) mViewModel.afterPhoneChanged(s);
            }
        });
        // The two links are looked up only to attach handlers; no field keeps them.
        root.findViewById(R.id.tv_edit_phone).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mViewModel != null) mViewModel.editPhoneNumber(v);
            }
        });
        root.findViewById(R.id.tv_resend_sms).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mViewModel != null) mViewModel.onClickResendSMS(v);
            }
        });

        setRootTag(root);
        invalidateAll();
    }

    public static FragmentNordaRexChallengeBinding bind(View view, DataBindingComponent bindingComponent) {
        return new FragmentNordaRexChallengeBinding(bindingComponent, view);
    }

    public void setViewModel(NordaRex_ChallengeFragmentViewModel viewModel) {
        mViewModel = viewModel;
        variableChanged(BR.viewModel);
    }

    public NordaRex_ChallengeFragmentViewModel getViewModel() {
        return mViewModel;
    }

    @Override
    public boolean setVariable(int variableId, Object variable) {
        // Other ids return false, so a caller can tell that the variable was not taken.
        if (variableId == BR.viewModel) {
            setViewModel((NordaRex_ChallengeFragmentViewModel) variable);
            return true;
        }
        return false;
    }

    @Override
    protected void applyBindings() {
        NordaRex_ChallengeFragmentViewModel viewModel = mViewModel;

        ObservableBoolean isEditingPhone = viewModel == null ? null : viewModel.isEditingPhone;
        // Id 0 is fixed to this flag; reusing the id for another field would replace this
        // registration.
        updateRegistration(0, isEditingPhone);
        // A missing view model or flag counts as not editing, so the phone line shows and the edit
        // field is gone. For example, true gives the edit field VISIBLE and the line GONE, and
        // false gives the reverse.
        boolean editing = isEditingPhone != null && isEditingPhone.get();
        NordaRex_BindingAdapters.setVisible(etPhoneNumber, editing);
        NordaRex_BindingAdapters.setVisible(llPhoneView, !editing);

        ObservableField<String> phoneNumber = viewModel == null ? null : viewModel.phoneNumber;
        updateRegistration(1, phoneNumber);
        NordaRex_BindingAdapters.setText(tvPhoneNumber, phoneNumber == null ? null : phoneNumber.get());

        // Each pin is registered before it is read, so a later change to that field marks the
        // binding dirty and triggers the next rebind. setText skips any box whose text already
        // matches, so a box updated by typing is not rewritten.
        ObservableField<String> pin1 = viewModel == null ? null : viewModel.pin1;
        updateRegistration(2, pin1);
        NordaRex_BindingAdapters.setText(etPin1, pin1 == null ? null : pin1.get());
        ObservableField<String> pin2 = viewModel == null ? null : viewModel.pin2;
        updateRegistration(3, pin2);
        NordaRex_BindingAdapters.setText(etPin2, pin2 == null ? null : pin2.get());
        ObservableField<String> pin3 = viewModel == null ? null : viewModel.pin3;
        updateRegistration(4, pin3);
        NordaRex_BindingAdapters.setText(etPin3, pin3 == null ? null : pin3.get());
        ObservableField<String> pin4 = viewModel == null ? null : viewModel.pin4;
        updateRegistration(5, pin4);
        NordaRex_BindingAdapters.setText(etPin4, pin4 == null ? null : pin4.get());
        ObservableField<String> pin5 = viewModel == null ? null : viewModel.pin5;
        updateRegistration(6, pin5);
        NordaRex_BindingAdapters.setText(etPin5, pin5 == null ? null : pin5.get());
        ObservableField<String> pin6 = viewModel == null ? null : viewModel.pin6;
        updateRegistration(7, pin6);
        // With no view model all six boxes and the phone line are cleared to empty text, since
        // setText treats null as empty.
        NordaRex_BindingAdapters.setText(etPin6, pin6 == null ? null : pin6.get());
    }
}
