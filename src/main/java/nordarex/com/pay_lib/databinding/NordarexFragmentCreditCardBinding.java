/*
 * Connects the card entry fragment's views to its view model. On each rebind the stage value picks
 * which one of the four inputs is visible and the title is copied into the header. The two
 * included card face bindings then run their own pending bindings in the same pass. Typing in any
 * input and pressing continue only call the view model's methods; no input text is set from it
 * here. The two frame layouts are exposed to callers without any binding.
 */
package nordarex.com.pay_lib.databinding;

import android.databinding.DataBindingComponent;
import android.databinding.ObservableField;
import android.databinding.ObservableInt;
import android.support.design.widget.TextInputLayout;
import android.text.Editable;
import android.text.Spanned;
import android.view.View;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.TextView;

import nordarex.com.pay_lib.BR;
import nordarex.com.pay_lib.R;
import nordarex.com.pay_lib.onboarding.viewmodels.NordaRex_CreditCardViewModel;

/**
 * Binding of nordarex_fragment_credit_card, variable "viewModel": the stage shows one input at a
 * time (1 number, 2 name, 3 expiry, 4 security code), the title follows the view model, each input
 * reports its changes and the continue button goes to onClick. The card preview faces are the
 * included bindings cardFrontView and cardBackView.
 */
public class NordarexFragmentCreditCardBinding extends NordaRex_BaseBinding {
    public final FrameLayout cardFront;
    public final FrameLayout cardBack;
    public final NordarexOnboardingCardFrontBinding cardFrontView;
    public final NordarexOnboardingCardBackBinding cardBackView;
    public final TextInputLayout cardNumberInput;
    public final TextInputLayout cardNameInput;
    public final TextInputLayout cardDateInput;
    public final TextInputLayout cardCvvInput;
    public final EditText etCardNumber;
    public final EditText etCardName;
    public final EditText etCardDate;
    public final EditText etCardCvv;
    private final TextView tvCardTitle;

    private NordaRex_CreditCardViewModel mViewModel;

    public NordarexFragmentCreditCardBinding(DataBindingComponent bindingComponent, View root) {
        // 2 is the count of observed fields: stage at id 0 and title at id 1.
        super(bindingComponent, root, 2);
        cardFront = (FrameLayout) root.findViewById(R.id.card_front);
        cardBack = (FrameLayout) root.findViewById(R.id.card_back);
        // The faces are bound from the included views. setContainedBinding makes this binding
        // their container, so a rebind they request goes through this one, which then runs them
        // with executeBindingsOn.
        cardFrontView = NordarexOnboardingCardFrontBinding.bind(root.findViewById(R.id.card_front_view), bindingComponent);
        cardBackView = NordarexOnboardingCardBackBinding.bind(root.findViewById(R.id.card_back_view), bindingComponent);
        setContainedBinding(cardFrontView);
        setContainedBinding(cardBackView);
        cardNumberInput = (TextInputLayout) root.findViewById(R.id.card_number_input);
        cardNameInput = (TextInputLayout) root.findViewById(R.id.card_name_input);
        cardDateInput = (TextInputLayout) root.findViewById(R.id.card_date_input);
        cardCvvInput = (TextInputLayout) root.findViewById(R.id.card_cvv_input);
        etCardNumber = (EditText) root.findViewById(R.id.et_card_number);
        etCardName = (EditText) root.findViewById(R.id.et_card_name);
        etCardDate = (EditText) root.findViewById(R.id.et_card_date);
        etCardCvv = (EditText) root.findViewById(R.id.et_card_cvv);
        tvCardTitle = (TextView) root.findViewById(R.id.tv_card_title);

        // Input changes reach the view model only through these calls with the Editable; what gets
        // stored is up to the view model.
        etCardNumber.addTextChangedListener(new NordaRex_BindingAdapters.AfterTextChanged() {
            @Override
            public void afterTextChanged(Editable s) {
                if (mViewModel != null) mViewModel.afterCardNumberTextChanged(s);
            }
        });
        etCardName.addTextChangedListener(new NordaRex_BindingAdapters.AfterTextChanged() {
            @Override
            public void afterTextChanged(Editable s) {
                if (mViewModel != null) mViewModel.afterCardNameTextChanged(s);
            }
        });
        etCardDate.addTextChangedListener(new NordaRex_BindingAdapters.AfterTextChanged() {
            @Override
            public void afterTextChanged(Editable s) {
                if (mViewModel != null) mViewModel.afterCardDateTextChanged(s);
            }
        });
        etCardCvv.addTextChangedListener(new NordaRex_BindingAdapters.AfterTextChanged() {
            @Override
            public void afterTextChanged(Editable s) {
                if (mViewModel != null) mViewModel.afterCardCvvTextChanged(s);
            }
        });
        root.findViewById(R.id.btn_card_next).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mViewModel != null) mViewModel.onClick(v);
            }
        });

        setRootTag(root);
        // invalidateAll marks the binding dirty and requests a rebind, so the first pass fills the
        // views even before any field changes.
        invalidateAll();
    }

    public static NordarexFragmentCreditCardBinding bind(View view, DataBindingComponent bindingComponent) {
        return new NordarexFragmentCreditCardBinding(bindingComponent, view);
    }

    public void setViewModel(NordaRex_CreditCardViewModel viewModel) {
        mViewModel = viewModel;
        variableChanged(BR.viewModel);
    }

    public NordaRex_CreditCardViewModel getViewModel() {
        return mViewModel;
    }

    @Override
    public boolean setVariable(int variableId, Object variable) {
        if (variableId == BR.viewModel) {
            setViewModel((NordaRex_CreditCardViewModel) variable);
            return true;
        }
        return false;
    }

    @Override
    protected void applyBindings() {
        NordaRex_CreditCardViewModel viewModel = mViewModel;

        ObservableInt stage = viewModel == null ? null : viewModel.stage;
        updateRegistration(0, stage);
        // A missing view model or stage counts as stage 1, the card number input. For example,
        // stage 3 shows only the expiry input and sets the other three GONE; any value outside 1
        // to 4 hides all four.
        int currentStage = stage == null ? 1 : stage.get();
        NordaRex_BindingAdapters.setVisible(cardNumberInput, currentStage == 1);
        NordaRex_BindingAdapters.setVisible(cardNameInput, currentStage == 2);
        NordaRex_BindingAdapters.setVisible(cardDateInput, currentStage == 3);
        NordaRex_BindingAdapters.setVisible(cardCvvInput, currentStage == 4);

        ObservableField<Spanned> title = viewModel == null ? null : viewModel.title;
        updateRegistration(1, title);
        // setText compares characters only, so a new title with the same text but other spans is
        // not applied. A null title clears the header.
        NordaRex_BindingAdapters.setText(tvCardTitle, title == null ? null : title.get());

        // Runs the faces' pending bindings inside this pass, so a rebind of this layout also
        // refreshes both faces.
        executeBindingsOn(cardFrontView);
        executeBindingsOn(cardBackView);
    }
}
