/*
 * Collects personal data in one of two modes: registration, which can show or hide email and
 * phone, and account completion, which can show or hide name, email, birthdate and CPF. onCreate
 * picks the mode from the arguments and falls back to a static flag when there are none.
 * configureLayout hides the unwanted inputs and adds masks for CPF, birthdate and phone. In
 * registration mode it also rebuilds the forward-focus chain so that it skips hidden inputs. The
 * view model gets this fragment and can call changeColor, which outlines a field as valid or
 * invalid and shows a snackbar when it is invalid.
 */
package nordarex.com.pay_lib.onboarding.ui.fragment;

import android.databinding.DataBindingUtil;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.text.Editable;
import android.text.Html;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;

import com.github.dalraro.masks.InputMask;

import nordarex.com.pay_lib.NordaRex_CpfTextWatcher;
import nordarex.com.pay_lib.R;
import nordarex.com.pay_lib.databinding.NordarexFragmentPersonalDataBinding;
import nordarex.com.pay_lib.onboarding.util.NordaRex_OnBoardingUtils;
import nordarex.com.pay_lib.onboarding.viewmodels.NordaRex_PersonalDateViewModel;
import nordarex.com.pay_lib.utils.NordaRex_CpfCnpjUtil;

public class NordaRex_PersonalDataFragment extends Fragment {

    /**
     * Element codes for changeColor; each one selects an input container to recolor and the error
     * message to show.
     */
    public static final int NAME = 0;
    public static final int EMAIL = 1;
    public static final int BIRTHDATE = 2;
    public static final int CPF = 3;
    public static final int PHONENUMBER = 4;
    public static final int USERNAME = 5;

    /**
     * Holds the fragment's arguments; it is set only when arguments exist.
     */
    private Bundle bundle;

    /**
     * This flag is static, so every instance shares it. Each factory method sets it, and onCreate
     * sets it again from the fragment's own arguments. Each fragment keeps its mode in mIsRegister.
     */
    private static boolean isRegisterInstance;

    /**
     * Per-instance mode: true for registration. It is decided once in onCreate and read by
     * configureLayout.
     */
    private boolean mIsRegister;

    private static final String IDENTIFIER = "identifier";
    private static final String ISEMAIL = "isEmail";
    private static final String SHOWNAME = "showName";
    private static final String SHOWEMAIL = "showEmail";
    private static final String SHOWBIRTHDATE = "showBirthdate";
    private static final String SHOWCPF = "showCpf";
    private static final String SHOWPHONE = "showPhone";

    /**
     * All flags default to true, and each mode reads only its own keys, so for example a
     * registration fragment keeps name, birthdate and CPF as true.
     */
    private boolean mshowName = true;
    private boolean mShowEmail = true;
    private boolean mShowBirthdate = true;
    private boolean mShowCpf = true;
    private boolean mShowPhone = true;

    NordarexFragmentPersonalDataBinding binding;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Only registerInstance writes the showPhone key, so its presence means registration mode;
        // a completeAccountInstance bundle lacks it and gives false. With null arguments the
        // static flag decides.
        mIsRegister = getArguments() != null ? getArguments().containsKey(SHOWPHONE) : isRegisterInstance;
        // Stores this fragment's mode back into the shared flag, so it matches the fragment
        // created most recently.
        isRegisterInstance = mIsRegister;
        if (getArguments() != null) {
            bundle = getArguments();
            if (mIsRegister) {
                mShowEmail = bundle.getBoolean(SHOWEMAIL);
                mShowPhone = bundle.getBoolean(SHOWPHONE);
            } else {
                mshowName = bundle.getBoolean(SHOWNAME);
                mShowEmail = bundle.getBoolean(SHOWEMAIL);
                mShowBirthdate = bundle.getBoolean(SHOWBIRTHDATE);
                mShowCpf = bundle.getBoolean(SHOWCPF);
            }
        }

        // The flags are all set before super.onCreate, so they are ready before any view is built.
        super.onCreate(savedInstanceState);
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        binding = DataBindingUtil.inflate(inflater, R.layout.nordarex_fragment_personal_data, container, false);
        configureLayout();
        binding.setViewModel(new NordaRex_PersonalDateViewModel(this));
        return binding.getRoot();
    }


    /**
     * Registration factory: stores the email and phone visibility flags and sets the shared flag
     * to true.
     */
    public static NordaRex_PersonalDataFragment registerInstance(boolean showEmail, boolean showPhone) {
        NordaRex_PersonalDataFragment fragment = new NordaRex_PersonalDataFragment();
        Bundle args = new Bundle();
        fragment.setArguments(args);
        args.putBoolean(SHOWEMAIL, showEmail);
        args.putBoolean(SHOWPHONE, showPhone);
        fragment.setArguments(args);
        isRegisterInstance = true;
        return fragment;
    }

    /**
     * Completion factory: stores four visibility flags and no showPhone key, and sets the shared
     * flag to false.
     */
    public static NordaRex_PersonalDataFragment completeAccountInstance(boolean showName, boolean showEmail, boolean showBirthdate, boolean showCpf) {
        NordaRex_PersonalDataFragment fragment = new NordaRex_PersonalDataFragment();
        Bundle args = new Bundle();
        args.putBoolean(SHOWNAME, showName);
        args.putBoolean(SHOWEMAIL, showEmail);
        args.putBoolean(SHOWBIRTHDATE, showBirthdate);
        args.putBoolean(SHOWCPF, showCpf);
        fragment.setArguments(args);
        isRegisterInstance = false;
        return fragment;
    }




    private void configureLayout() {

        // Masking with 0xffffff drops the alpha byte, and %06x pads the result to six hex digits;
        // for example the color 0xFF1A2B3C becomes "#1a2b3c".
        String hexStringColor = "#" + String.format("%06x", ContextCompat.getColor(getActivity(), R.color.nordaRexPrimaryColor) & 0xffffff);
        // Puts the primary color in place of the "#hexacolor#" token in the terms HTML before it
        // is rendered.
        binding.tvTerms.setText(Html.fromHtml(getString(R.string.nordarex_accept_terms).replace("#hexacolor#", hexStringColor)));

        binding.etCpf.addTextChangedListener(new NordaRex_CpfTextWatcher(binding.etCpf));
        binding.etBirthdate.addTextChangedListener(new InputMask(binding.etBirthdate, "##/##/####"));

        binding.etPhone.addTextChangedListener(new TextWatcher() {

            // setText inside onTextChanged calls this watcher again. isUpdating marks that nested
            // call, which only records the unmasked text in old and returns. old holds the
            // unmasked digits from the previous edit.
            boolean isUpdating;
            String old = "";
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Compares the unmasked digits with old to tell typing apart from deleting; for
                // example, going from 4 stored digits to 5 counts as typing.
                String str = NordaRex_CpfCnpjUtil.unmask(s.toString());
                String mask = "";
                if(isUpdating){
                    old = str;
                    isUpdating = false;
                    return;
                }
                // Only apply the mask while typing; keep the text as is when deleting
                if(str.length() > old.length()){
                    mask = NordaRex_CpfCnpjUtil.setMask(str, "(##) #####-####");
                }else{
                    mask = s.toString();
                }

                isUpdating = true;

                // 15 is the length of "(##) #####-####", so any extra characters are cut off.
                if(mask.length() > 15) {
                    mask = mask.substring(0, 15);
                }
                binding.etPhone.setText(mask);
                // Moves the cursor to the end, because replacing the text would otherwise leave it
                // out of place.
                binding.etPhone.setSelection(mask.length());
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

        // Completion mode: it hides the inputs that are switched off, the checkbox and the chat
        // layout, and sets Done as the keyboard action on the name, email and birthdate inputs.
        if (!mIsRegister) {
            binding.txtHeaderRegister.setText("Precisamos completar o seu cadastro, por favor, nos informe as informações abaixo.");

            if (!mshowName)
                binding.completeNameInput.setVisibility(View.GONE);

            if (!mShowEmail)
                binding.emailInput.setVisibility(View.GONE);

            if (!mShowBirthdate)
                binding.birthdateInput.setVisibility(View.GONE);

            if (!mShowCpf)
                binding.cpfInput.setVisibility(View.GONE);

            binding.llCheckbox.setVisibility(View.GONE);

            binding.chatLayout.setVisibility(View.GONE);

            binding.etCompleteName.setImeOptions(EditorInfo.IME_ACTION_DONE);
            binding.etCompleteName.setInputType(InputType.TYPE_CLASS_TEXT);

            binding.etEmail.setImeOptions(EditorInfo.IME_ACTION_DONE);

            binding.etBirthdate.setImeOptions(EditorInfo.IME_ACTION_DONE);

        } else {

            if(!mShowEmail)
                binding.emailInput.setVisibility(View.GONE);

            if(!mShowPhone)
                binding.phoneInput.setVisibility(View.GONE);

            // id holds the first visible input after the name field. The username step below
            // reuses it to link username to that input.
            int id = -1;

            // Each branch links only visible inputs. For example, with email hidden and phone
            // shown, focus goes name to phone to birthdate, then to CPF.
            if(mShowEmail && mShowPhone) {
                id = binding.etEmail.getId();
                binding.etCompleteName.setNextFocusForwardId(id);
                binding.etEmail.setNextFocusForwardId(binding.etPhone.getId());
                binding.etPhone.setNextFocusForwardId(binding.etBirthdate.getId());
            } else if(mShowEmail) {
                id = binding.etEmail.getId();
                binding.etCompleteName.setNextFocusForwardId(id);
                binding.etEmail.setNextFocusForwardId(binding.etBirthdate.getId());
            } else if(mShowPhone){
                id = binding.etPhone.getId();
                binding.etCompleteName.setNextFocusForwardId(binding.etPhone.getId());
                binding.etPhone.setNextFocusForwardId(binding.etBirthdate.getId());
            } else {
                id = binding.etBirthdate.getId();
                binding.etCompleteName.setNextFocusForwardId(id);
            }

            binding.etBirthdate.setNextFocusForwardId(binding.etCpf.getId());

            // When username is visible it is placed right after name: name to username to id.
            if(binding.usernameInput.getVisibility() == View.VISIBLE){
                binding.etUsername.setNextFocusForwardId(id);
                binding.etCompleteName.setNextFocusForwardId(binding.etUsername.getId());
            }
        }
    }

    /**
     * A valid field gets the normal rounded background and an invalid one the red one. The message
     * is used only when valid is false.
     */
    public void changeColor(int element, boolean valid){
        int color = R.drawable.nordarex_form_accountform_rounded;
        if(!valid) color = R.drawable.nordarex_form_accountform_rounded_red;

        String message = "";
        switch(element){
            case NAME:
                binding.completeNameInput.setBackground(getContext().getResources().getDrawable(color));
                message = "Nome Inválido";
                break;
            case EMAIL:
                binding.emailInput.setBackground(getContext().getResources().getDrawable(color));
                message = "Email Inválido";
                break;
            case CPF:
                binding.cpfInput.setBackground(getContext().getResources().getDrawable(color));
                message = "CPF Inexistente";
                break;
            case BIRTHDATE:
                binding.birthdateInput.setBackground(getContext().getResources().getDrawable(color));
                message = "Data inválida";
                break;
            case PHONENUMBER:
                binding.phoneInput.setBackground(getContext().getResources().getDrawable(color));
                message = "Telefone inválido";
                break;
            case USERNAME:
                binding.usernameInput.setBackground(getContext().getResources().getDrawable(color));
                message= "Username inválido";
            default:
                break;
        }

        // An unknown element code changes no background, but when invalid it still shows a
        // snackbar with an empty message.
        if(!valid) {
            NordaRex_OnBoardingUtils.generateSnackBar(getActivity(), binding.getRoot(),message, "Digite novamente.", R.color.nordaRexPrimaryColor);
        }
    }

    /**
     * Returns the shared flag, which reflects the fragment created or configured most recently,
     * not necessarily this one.
     */
    public static boolean isIsRegisterInstance() { return isRegisterInstance; }

    /**
     * These getters return the visibility flags read from the arguments in onCreate, or their
     * default of true.
     */
    public boolean isMshowName() {
        return mshowName;
    }

    public boolean ismShowEmail() {
        return mShowEmail;
    }

    public boolean ismShowBirthdate() {
        return mShowBirthdate;
    }

    public boolean ismShowCpf() {
        return mShowCpf;
    }

}
