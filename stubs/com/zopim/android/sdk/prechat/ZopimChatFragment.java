// Stands in for ZopimChatFragment of the Zopim Chat SDK (not served): starts a chat with the session configuration and asks the pre-chat fields the visitor info lacks.
package com.zopim.android.sdk.prechat;

import android.os.Bundle;
import android.text.InputType;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import com.zopim.android.sdk.api.ZopimChat;
import com.zopim.android.sdk.chatlog.ZopimChatLogFragment;
import com.zopim.android.sdk.model.VisitorInfo;

public class ZopimChatFragment extends ZopimChatLogFragment {

    private static final String ARG_DEPARTMENT = "department";
    private static final String ARG_NAME = "prechat_name";
    private static final String ARG_EMAIL = "prechat_email";
    private static final String ARG_PHONE = "prechat_phone";

    private EditText nameInput;
    private EditText emailInput;
    private EditText phoneInput;

    public static ZopimChatFragment newInstance(ZopimChat.SessionConfig config) {
        Bundle args = new Bundle();
        args.putString(ARG_DEPARTMENT, config.getDepartment());
        PreChatForm form = config.getPreChatForm();
        if (form != null) {
            args.putBoolean(ARG_NAME, form.getName() == PreChatForm.Field.REQUIRED);
            args.putBoolean(ARG_EMAIL, form.getEmail() == PreChatForm.Field.REQUIRED);
            args.putBoolean(ARG_PHONE, form.getPhoneNumber() == PreChatForm.Field.REQUIRED);
        }
        ZopimChatFragment fragment = new ZopimChatFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getChat().hasEnded()) {
            ZopimChat.startChat((ZopimChat.SessionConfig) new ZopimChat.SessionConfig()
                    .department(getArguments().getString(ARG_DEPARTMENT)));
            if (getActivity() instanceof ChatListener) {
                ((ChatListener) getActivity()).onChatInitialized();
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = super.onCreateView(inflater, container, savedInstanceState);
        VisitorInfo visitor = getChat().getVisitorInfo();
        if (getArguments().getBoolean(ARG_NAME) && visitor.getName() == null) {
            nameInput = addField("Nome", InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PERSON_NAME);
        }
        if (getArguments().getBoolean(ARG_EMAIL) && visitor.getEmail() == null) {
            emailInput = addField("E-mail", InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
        }
        if (getArguments().getBoolean(ARG_PHONE) && visitor.getPhoneNumber() == null) {
            phoneInput = addField("Telefone", InputType.TYPE_CLASS_PHONE);
        }
        return view;
    }

    private EditText addField(String hint, int inputType) {
        EditText field = new EditText(getContext());
        field.setHint(hint);
        field.setInputType(inputType);
        formContainer.addView(field);
        return field;
    }

    /**
     * The required fields must be filled before the first message; they complete the visitor.
     */
    @Override
    protected boolean beforeSend(String message) {
        if (!super.beforeSend(message)) {
            return false;
        }
        VisitorInfo visitor = getChat().getVisitorInfo();
        String name = valueOf(nameInput, visitor.getName());
        String email = valueOf(emailInput, visitor.getEmail());
        String phone = valueOf(phoneInput, visitor.getPhoneNumber());
        if ((nameInput != null && name == null) || (emailInput != null && email == null) || (phoneInput != null && phone == null)) {
            return false;
        }
        if (nameInput != null || emailInput != null || phoneInput != null) {
            ZopimChat.setVisitorInfo(new VisitorInfo.Builder().name(name).email(email).phoneNumber(phone).build());
            formContainer.removeAllViews();
            nameInput = emailInput = phoneInput = null;
        }
        return true;
    }

    private String valueOf(EditText field, String current) {
        if (field == null) {
            return current;
        }
        String value = field.getText().toString().trim();
        if (value.isEmpty()) {
            field.setError("Obrigatório");
            return null;
        }
        return value;
    }
}
