/*
 * Lets the user edit one account field and sends the change to the server through
 * NordaRex_UserManager. The key from the arguments picks the keyboard, the validation and the
 * request saveField makes. A phone change opens a confirmation screen with the returned token, an
 * e-mail change reports success or the server's message, and any other key goes through
 * updateUserInfoWithAction and is written to NordaRex_UserPersistence when it is known there.
 * Input is checked locally before the loading overlay starts, and every request failure stops the
 * overlay and shows the error.
 */
package nordarex.com.pay_lib;

import android.content.DialogInterface;
import android.os.Bundle;
import android.support.design.widget.TextInputEditText;
import android.support.design.widget.TextInputLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v7.app.AlertDialog;
import android.text.InputType;
import android.util.Patterns;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.google.gson.JsonObject;

import nordarex.com.pay_lib.utils.NordaRex_CpfCnpjUtil;
import nordarex.com.pay_lib.utils.NordaRex_SystemUtils;

import java.util.HashMap;

import org.json.JSONObject;

import retrofit2.Response;

import rx.functions.Action1;

/**
 * Edits one account field, named by its server key: phoneNumber (confirmed afterwards by an SMS
 * code in NordaRex_ConfirmPhoneFragment), emailAddress, or a plain field such as fullName,
 * employer or jobPosition. It closes itself once the change is accepted.
 */
public class NordaRex_ChangeUserDataFragment extends Fragment {

    /**
     * Bundle keys: the title is the visible label, the key is the server field name, and the value
     * is an optional starting text.
     */
    private static final String ARG_TITLE = "title";
    private static final String ARG_KEY = "key";
    private static final String ARG_VALUE = "value";
    private static final String ARG_EXPORTED = "isExport";

    /**
     * Set by newInstance and handed on to the confirmation screen. It may be null, which
     * showMessageAndClose allows for.
     */
    private NordaRex_DataChangeCallback callback;
    /**
     * Read from the arguments in onViewCreated. getStoredValue, saveField and storeField all
     * depend on it, so none of them may run before that.
     */
    private String key;
    private TextInputLayout inputLayout;
    private TextInputEditText inputField;

    public NordaRex_ChangeUserDataFragment() {
        // Required empty public constructor
    }

    /**
     * The current value is read from the stored user. The callback, which may be null, is told
     * after each accepted change.
     */
    public static NordaRex_ChangeUserDataFragment newInstance(String title, String key, NordaRex_DataChangeCallback callback, Boolean exported) {
        NordaRex_ChangeUserDataFragment fragment = new NordaRex_ChangeUserDataFragment();
        Bundle args = new Bundle();
        args.putString(ARG_TITLE, title);
        args.putString(ARG_KEY, key);
        // A null exported flag is stored as false.
        args.putBoolean(ARG_EXPORTED, exported != null && exported);
        fragment.setArguments(args);
        fragment.callback = callback;
        return fragment;
    }

    /**
     * @param field server key of the field to change
     * @param value its current value
     */
    public static NordaRex_ChangeUserDataFragment newInstance(String field, String value) {
        // The title is the Portuguese label from getFieldLabel, or the key itself for an unknown
        // key, and no callback is set.
        NordaRex_ChangeUserDataFragment fragment = newInstance(getFieldLabel(field), field, null, false);
        // Added after the other newInstance has set the arguments. A null value still leads
        // onViewCreated to the stored value, because Bundle.getString with a default also falls
        // back when the stored entry is null.
        fragment.getArguments().putString(ARG_VALUE, value);
        return fragment;
    }

    private static String getFieldLabel(String field) {
        // The field must not be null, since a switch on a null String throws NullPointerException.
        switch (field) {
            case "fullName":
                return "Nome";
            case "emailAddress":
                return "E-mail";
            case "phoneNumber":
                return "Telefone";
            case "employer":
                return "Empregador";
            case "jobPosition":
                return "Cargo";
            default:
                return field;
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.nordarex_fragment_change_user_data, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Read first because getStoredValue and the type checks below depend on it.
        key = getArguments().getString(ARG_KEY);

        ((TextView) view.findViewById(R.id.textview_changedata_title))
                .setText(getString(R.string.nordarex_changedata_title, getArguments().getString(ARG_TITLE)));
        inputLayout = (TextInputLayout) view.findViewById(R.id.inputlayout_changedata_field);
        inputField = (TextInputEditText) view.findViewById(R.id.inputtext_changedata_field);
        inputLayout.setHint(getArguments().getString(ARG_TITLE));

        // An explicit value from the arguments wins, and the stored user is the fallback when none
        // or null was given.
        String value = getArguments().getString(ARG_VALUE, getStoredValue());
        if ("phoneNumber".equals(key)) {
            inputField.setInputType(InputType.TYPE_CLASS_PHONE);
            // The watcher formats the number as it is typed, and saveField unmasks it again before
            // checking.
            inputField.addTextChangedListener(new NordaRex_TelefoneTextWatcher(inputField));
            // Stored with the country code 55, shown without it.
            if (value != null && value.startsWith("55") && value.length() > 11) {
                // saveField stores 10 or 11 digits behind "55", giving 12 or 13 characters. For
                // example, a 13-character value starting with 55 shows as 11 digits. The length
                // check leaves an 11-digit number that merely begins with 55 untouched.
                value = value.substring(2);
            }
        } else if ("emailAddress".equals(key)) {
            inputField.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
        } else {
            inputField.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_WORDS);
        }
        if (value != null) {
            inputField.setText(value);
        }

        view.findViewById(R.id.button_changedata_save).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                NordaRex_SystemUtils.hideKeyboard(getActivity());
                // Trimmed here, so input made only of spaces counts as empty in saveField.
                saveField(inputField.getText().toString().trim());
            }
        });

        NordaRex_SystemUtils.overrideFonts(getContext(), view);
    }

    private String getStoredValue() {
        // Maps the two server keys whose stored user JSON keys differ: phoneNumber is read from
        // "phone" and emailAddress from "email". Any other key is looked up under its own name,
        // the same pairs NordaRex_UserConfigurationsFragment uses.
        String jsonKey = key;
        if ("phoneNumber".equals(key)) {
            jsonKey = "phone";
        } else if ("emailAddress".equals(key)) {
            jsonKey = "email";
        }
        // optString with a null default returns null for an absent key, which leaves the input
        // empty.
        return NordaRexPayment.getPersistedUser().optString(jsonKey, null);
    }

    private void saveField(final String value) {
        // Clears the error from a previous attempt before validating again.
        inputLayout.setErrorEnabled(false);
        if (value.isEmpty()) {
            showFieldError("Campo obrigatório");
            return;
        }

        // Laid over the activity's decor view so it covers the whole window. It starts only after
        // local validation passes, so rejected input never shows it.
        final NordaRex_LoadingAnimation load = new NordaRex_LoadingAnimation(getContext(), (ViewGroup) getActivity().getWindow().getDecorView());
        // Shared by all three requests. It stops the overlay and leaves the screen open with the
        // input as typed.
        final Action1<Throwable> onError = new Action1<Throwable>() {
            @Override
            public void call(Throwable throwable) {
                load.stop();
                NordaRex_SystemUtils.showThrowableMessage(throwable, getActivity());
            }
        };

        if ("phoneNumber".equals(key)) {
            String digits = NordaRex_CpfCnpjUtil.unmask(value);
            // Only 10 or 11 digits pass. Eleven digits become a 13-character value with the 55
            // prefix, the form onViewCreated strips again; 9 or 12 digits are rejected before any
            // request.
            if (digits.length() < 10 || digits.length() > 11) {
                showFieldError("Telefone inválido");
                return;
            }
            final String newPhone = "55" + digits;
            load.start();
            NordaRex_UserManager.getInstance().changePhoneWithAction(newPhone, null, new Action1<JsonObject>() {
                @Override
                public void call(JsonObject response) {
                    load.stop();
                    // The response must carry phoneChangeToken. The new number is not stored here,
                    // only handed to the confirmation screen together with the token.
                    showPhoneConfirmation(response.get("phoneChangeToken").getAsString(), newPhone);
                }
            }, onError);
        } else if ("emailAddress".equals(key)) {
            // Checked with Android's built-in e-mail pattern before any request is made.
            if (!Patterns.EMAIL_ADDRESS.matcher(value).matches()) {
                showFieldError("E-mail inválido");
                return;
            }
            load.start();
            NordaRex_UserManager.getInstance().changeEmailAddress(value, null, new Action1<Response<Void>>() {
                @Override
                public void call(Response<Void> response) {
                    load.stop();
                    // Responses with a status outside 200–299 arrive here rather than in onError,
                    // so the server's message is shown and the screen stays open for another try.
                    if (response.isSuccessful()) {
                        // The stored user is not updated here; the message only tells the user a
                        // confirmation was sent.
                        showMessageAndClose("E-mail alterado", "Enviamos uma mensagem de confirmação para " + value + ".");
                    } else {
                        showMessage("Erro ao alterar e-mail", getErrorMessage(response));
                    }
                }
            }, onError);
        } else {
            // Sends a single-entry map keyed by the server field name, for example {"employer":
            // value}.
            HashMap<String, String> data = new HashMap<>();
            data.put(key, value);
            load.start();
            NordaRex_UserManager.getInstance().updateUserInfoWithAction(data, new Action1<JsonObject>() {
                @Override
                public void call(JsonObject response) {
                    load.stop();
                    // The local copy is updated only after the server accepted the change, so a
                    // failed request leaves the stored user as it was.
                    storeField(value);
                    showMessageAndClose("Dados alterados", "Seus dados foram alterados com sucesso.");
                }
            }, onError);
        }
    }

    private void storeField(String value) {
        // Only these three keys have a local setter. Any other key reaching this branch is saved
        // on the server only.
        switch (key) {
            case "fullName":
                NordaRex_UserPersistence.getInstance().setFullName(value);
                break;
            case "employer":
                NordaRex_UserPersistence.getInstance().setEmployer(value);
                break;
            case "jobPosition":
                NordaRex_UserPersistence.getInstance().setJobPosition(value);
                break;
            default:
                break;
        }
    }

    /**
     * This screen gives way to the SMS code screen, which goes back to the screen below when the
     * new phone is confirmed.
     */
    private void showPhoneConfirmation(String phoneChangeToken, String newPhone) {
        NordaRex_ConfirmPhoneFragment confirmPhoneFragment = new NordaRex_ConfirmPhoneFragment();
        confirmPhoneFragment.setPhoneChangeToken(phoneChangeToken);
        confirmPhoneFragment.setNewPhone(newPhone);
        // Hands the same callback, possibly null, to the confirmation screen.
        confirmPhoneFragment.callback = callback;

        FragmentManager fm = getFragmentManager();
        // The confirmation screen goes into the container this fragment occupies. The id is read
        // before popBackStack, which removes this fragment's entry asynchronously, and the new
        // fragment then takes its place with a back stack entry of its own.
        int containerId = getId();
        fm.popBackStack();
        fm.beginTransaction().add(containerId, confirmPhoneFragment).addToBackStack(null).commit();
    }

    private String getErrorMessage(Response<Void> response) {
        try {
            // Expects an error body shaped like {"error": {"message": "..."}}. A missing body, an
            // unreadable stream or any other shape falls back to the generic text.
            return new JSONObject(response.errorBody().string()).getJSONObject("error").getString("message");
        } catch (Exception e) {
            e.printStackTrace();
            return "Tente novamente mais tarde.";
        }
    }

    private void showFieldError(String error) {
        inputLayout.setError(error);
        inputLayout.setErrorEnabled(true);
    }

    private void showMessage(String title, String message) {
        // Only dismisses the dialog, so the screen stays open for correction.
        new AlertDialog.Builder(getContext())
                .setTitle(title)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                })
                .setIcon(R.drawable.nordarex_logo_4all)
                .show();
    }

    private void showMessageAndClose(String title, String message) {
        // The callback is told before the dialog appears, not when the user closes it.
        if (callback != null) {
            callback.onDataChange();
        }
        // Not cancelable, so OK is the only way out, and OK also pops this screen off the back
        // stack.
        new AlertDialog.Builder(getContext())
                .setTitle(title)
                .setMessage(message)
                .setCancelable(false)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        getFragmentManager().popBackStack();
                    }
                })
                .setIcon(R.drawable.nordarex_logo_4all)
                .show();
    }
}
