/*
 * Backs the personal-data form through data binding: the fields hold what the user types, and
 * onClickNextButton picks a path from the fragment's register flag. Both paths check fields in a
 * fixed order through checkField and stop at the first invalid one. They then send the data
 * through NordaRex_ConsumerService while the shared loader runs. Register fills the
 * NordaRex_TempUser singleton before calling startCustomerCreation; on success it stores the
 * creation token and opens the challenge fragment. Complete-account sends only the shown fields
 * with the temp token and copies them into the temp user once the server accepts them. The host
 * activity must be NordaRex_OnBoardingActivity, since results and messages go through casts to it.
 */
package nordarex.com.pay_lib.onboarding.viewmodels;

import android.databinding.ObservableBoolean;
import android.databinding.ObservableField;
import android.util.Patterns;
import android.view.View;
import android.view.ViewGroup;

import com.google.gson.JsonObject;

import nordarex.com.pay_lib.NordaRexPayment;
import nordarex.com.pay_lib.NordaRex_CreditCardManager;
import nordarex.com.pay_lib.NordaRex_Lib4all;
import nordarex.com.pay_lib.NordaRex_LoadingAnimation;
import nordarex.com.pay_lib.accountWizard.core.NordaRex_TempUser;
import nordarex.com.pay_lib.core.NordaRex_ConsumerService;
import nordarex.com.pay_lib.core.NordaRex_ServiceCallback;
import nordarex.com.pay_lib.core.NordaRex_UserState;
import nordarex.com.pay_lib.onboarding.ui.activity.NordaRex_OnBoardingActivity;
import nordarex.com.pay_lib.onboarding.ui.fragment.NordaRex_ChallengeFragment;
import nordarex.com.pay_lib.onboarding.ui.fragment.NordaRex_PersonalDataFragment;
import nordarex.com.pay_lib.prepaidAccount.Util.NordaRex_ServiceUtil;
import nordarex.com.pay_lib.utils.NordaRex_CpfCnpjUtil;
import nordarex.com.pay_lib.utils.NordaRex_SystemUtils;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;

/**
 * State and checks of the personal-data form. In register mode the data goes to
 * startCustomerCreation and the SMS challenge follows. In complete-account mode the missing
 * fields go to setAccountData and the login is finished.
 */
public class NordaRex_PersonalDateViewModel {

    /**
     * Two-way bound form fields; value() reads them trimmed, so text made only of spaces counts as
     * empty.
     */
    public ObservableField<String> completeName = new ObservableField<>("");
    public ObservableField<String> email = new ObservableField<>("");
    public ObservableField<String> phone = new ObservableField<>("");
    public ObservableField<String> birthdate = new ObservableField<>("");
    public ObservableField<String> cpf = new ObservableField<>("");
    public ObservableField<String> username = new ObservableField<>("");
    /**
     * Starts unticked, so register will not go on until the user ticks the terms box.
     */
    public ObservableBoolean termsAccepted = new ObservableBoolean(false);

    private NordaRex_PersonalDataFragment fragment;
    /**
     * One loader shared by both paths; each request starts it and both of its callbacks stop it.
     */
    private NordaRex_LoadingAnimation loader;

    public NordaRex_PersonalDateViewModel(NordaRex_PersonalDataFragment fragment) {
        this.fragment = fragment;
        // Built over the activity's decor view, so the fragment must already be attached to its
        // activity when this view model is created.
        this.loader = new NordaRex_LoadingAnimation(fragment.getActivity(),
                (ViewGroup) fragment.getActivity().getWindow().getDecorView());
    }

    public void onClickNextButton(View view) {
        // The keyboard is hidden before either path runs, whether or not the checks then pass.
        NordaRex_SystemUtils.hideKeyboard(fragment.getActivity());

        // A static flag on the fragment class chooses the mode: register creates a new customer,
        // otherwise the missing data of the logging user is completed.
        if (NordaRex_PersonalDataFragment.isIsRegisterInstance()) {
            register(view);
        } else {
            completeAccount();
        }
    }

    public void onClickChat(View view) {
        NordaRexPayment.showInAppHelpChat(view.getContext());
    }

    private void register(View view) {
        NordaRex_TempUser tempUser = NordaRex_TempUser.getInstance();

        // Each check returns at the first invalid field, so only that field is marked invalid;
        // earlier fields have just been marked valid and later ones keep their previous colour.
        if (!checkField(NordaRex_PersonalDataFragment.NAME, isValidName(value(completeName)))) return;
        // The identifier typed on the login screen is already in the temp user; the form asks only
        // for the other one.
        if (fragment.ismShowEmail() && !checkField(NordaRex_PersonalDataFragment.EMAIL, isValidEmail(value(email)))) return;
        // The phone is asked for and saved only when the temp user has none yet.
        boolean askPhone = tempUser.getPhoneWithoutMask() == null;
        String phoneDigits = NordaRex_CpfCnpjUtil.unmask(value(phone));
        // After unmask, 10 or 11 digits are accepted: a phone that unmasks to 51999998888 has 11
        // digits and passes, while 9 digits fail.
        if (askPhone && !checkField(NordaRex_PersonalDataFragment.PHONENUMBER, phoneDigits.length() == 10 || phoneDigits.length() == 11)) return;
        if (!checkField(NordaRex_PersonalDataFragment.BIRTHDATE, isValidBirthdate(value(birthdate)))) return;
        String cpfDigits = NordaRex_CpfCnpjUtil.unmask(value(cpf));
        // Whether an empty CPF is allowed here comes from NordaRex_Lib4all.isNeedsCpf(); a
        // non-empty one must pass the CPF check either way.
        if (!checkField(NordaRex_PersonalDataFragment.CPF, isValidCpf(cpfDigits, NordaRex_Lib4all.isNeedsCpf()))) return;

        // Terms are checked only after every field has passed, so a form with a bad field never
        // reaches this snackbar.
        if (!termsAccepted.get()) {
            ((NordaRex_OnBoardingActivity) fragment.getActivity()).showSnackbar("Aceite os termos de uso", "para continuar.");
            return;
        }

        // The temp user is filled before the request; if the request fails these values stay, and
        // the next attempt overwrites them.
        tempUser.setFullName(value(completeName));
        if (fragment.ismShowEmail()) {
            tempUser.setUserEmail(value(email));
        }
        if (askPhone) {
            // Both stored phone forms get 55 in front of the unmasked digits, so 51999998888 is
            // saved as 5551999998888; the masked text is kept as typed.
            tempUser.setUserPhone("55" + phoneDigits);
            tempUser.setPhoneWithoutMask("55" + phoneDigits);
            tempUser.setMaskedPhone(value(phone));
        }
        tempUser.setUserBirthDate(value(birthdate));
        // The typed dd/MM/yyyy text is kept alongside the yyyy-MM-dd form made by toServerDate.
        tempUser.setFormattedBirthdate(toServerDate(value(birthdate)));
        // An empty CPF, which gets here only when not required, is stored as null rather than as
        // an empty string.
        tempUser.setUserCPF(cpfDigits.isEmpty() ? null : cpfDigits);
        // Username is optional; a blank field leaves whatever the temp user already holds.
        if (!value(username).isEmpty()) {
            tempUser.setUsername(value(username));
        }
        tempUser.setUserState(NordaRex_UserState.ON_CREATION);

        loader.start();
        // Phone, e-mail and username are read back from the temp user, so values set before this
        // screen are sent even when the form did not ask for them.
        new NordaRex_ConsumerService(null).startCustomerCreation(view.getContext(), tempUser.getPhoneWithoutMask(),
                tempUser.getUserEmail(), tempUser.getUsername(), true, new NordaRex_ServiceCallback() {
                    @Override
                    public void onSuccess(JsonObject json) {
                        loader.stop();
                        // The creationToken becomes the temp token used by the next onboarding
                        // steps.
                        NordaRex_TempUser.getInstance().setTempToken(json.get("creationToken").getAsString());
                        // accessKey is optional in the reply and stored as the card vault token
                        // only when present.
                        if (json.has("accessKey")) {
                            NordaRex_CreditCardManager.getSharedInstance().setTempVaultToken(json.get("accessKey").getAsString());
                        }
                        ((NordaRex_OnBoardingActivity) fragment.getActivity()).addFragmentOnTop(new NordaRex_ChallengeFragment(), "challenge", "register");
                    }

                    @Override
                    public void onFailure(Throwable throwable) {
                        loader.stop();
                        // On failure the form keeps its contents, so the user can correct them and
                        // tap next again.
                        NordaRex_ServiceUtil.showErrorMessage(fragment.getActivity(), throwable);
                    }
                });
    }

    /**
     * Only the fields the form shows are checked and sent; all of them are required here.
     */
    private void completeAccount() {
        // Collects only the checked values, keyed by the names the server expects.
        HashMap<String, String> data = new HashMap<>();
        final NordaRex_TempUser tempUser = NordaRex_TempUser.getInstance();

        if (fragment.isMshowName()) {
            if (!checkField(NordaRex_PersonalDataFragment.NAME, isValidName(value(completeName)))) return;
            data.put("fullName", value(completeName));
        }
        if (fragment.ismShowEmail()) {
            if (!checkField(NordaRex_PersonalDataFragment.EMAIL, isValidEmail(value(email)))) return;
            data.put("emailAddress", value(email));
        }
        if (fragment.ismShowBirthdate()) {
            if (!checkField(NordaRex_PersonalDataFragment.BIRTHDATE, isValidBirthdate(value(birthdate)))) return;
            data.put("birthdate", toServerDate(value(birthdate)));
        }
        if (fragment.ismShowCpf()) {
            String cpfDigits = NordaRex_CpfCnpjUtil.unmask(value(cpf));
            // CPF is required whenever its field is shown, unlike in register, where the library
            // setting decides.
            if (!checkField(NordaRex_PersonalDataFragment.CPF, isValidCpf(cpfDigits, true))) return;
            data.put("cpf", cpfDigits);
        }

        final NordaRex_OnBoardingActivity activity = (NordaRex_OnBoardingActivity) fragment.getActivity();
        // When the form shows none of the four fields there is nothing to send, and the login is
        // finished without a request.
        if (data.isEmpty()) {
            activity.onUserLogged();
            return;
        }

        loader.start();
        // The request is authenticated with the temp token left by the login.
        new NordaRex_ConsumerService(tempUser.getTempToken()).setAccountData(data, new NordaRex_ServiceCallback() {
            @Override
            public void onSuccess(JsonObject json) {
                loader.stop();
                // The temp user is updated only after success and only for the shown fields; the
                // birthdate is kept here only in server form, while register also keeps the typed
                // text.
                if (fragment.isMshowName()) tempUser.setFullName(value(completeName));
                if (fragment.ismShowEmail()) tempUser.setUserEmail(value(email));
                if (fragment.ismShowBirthdate()) tempUser.setFormattedBirthdate(toServerDate(value(birthdate)));
                if (fragment.ismShowCpf()) tempUser.setUserCPF(NordaRex_CpfCnpjUtil.unmask(value(cpf)));
                activity.onUserLogged();
            }

            @Override
            public void onFailure(Throwable throwable) {
                loader.stop();
                NordaRex_ServiceUtil.showErrorMessage(activity, throwable);
            }
        });
    }

    /**
     * Marks the field as valid or not on the form, which also shows the field's message.
     */
    private boolean checkField(int element, boolean valid) {
        fragment.changeColor(element, valid);
        return valid;
    }

    private static String value(ObservableField<String> field) {
        // Null reads as empty, and surrounding spaces are trimmed before any check or send.
        return field.get() == null ? "" : field.get().trim();
    }

    /**
     * At least a first and a last name, letters only.
     */
    private static boolean isValidName(String name) {
        // Letters of any script and spaces only; since the text is trimmed, splitting on runs of
        // spaces counts words, so "Ana Souza" passes while "Ana" or "Ana2 Souza" fail.
        return name.matches("^[\\p{L} ]+$") && name.split(" +").length > 1;
    }

    private static boolean isValidEmail(String email) {
        // Uses the platform's Patterns.EMAIL_ADDRESS, and the whole text must match it.
        return Patterns.EMAIL_ADDRESS.matcher(email).matches();
    }

    /**
     * An empty CPF passes when it is not required.
     */
    private static boolean isValidCpf(String cpfDigits, boolean required) {
        if (cpfDigits.isEmpty()) {
            return !required;
        }
        return NordaRex_CpfCnpjUtil.isValidCPF(cpfDigits);
    }

    /**
     * dd/MM/yyyy from 1900-01-01 up to today.
     */
    private static boolean isValidBirthdate(String typed) {
        try {
            SimpleDateFormat format = new SimpleDateFormat("dd/MM/yyyy", Locale.US);
            // Non-lenient parsing rejects impossible days such as 31/02/1990 instead of rolling
            // them into March.
            format.setLenient(false);
            Date birth = format.parse(typed);
            // Both bounds are inclusive, so 01/01/1900 and today pass; a two-digit year such as
            // 01/01/85 parses literally as year 85 and fails the lower bound.
            return !birth.after(new Date()) && !birth.before(format.parse("01/01/1900"));
        } catch (ParseException e) {
            return false;
        }
    }

    /**
     * "31/01/1985" becomes "1985-01-31"; text that is not a full date is returned as it is.
     */
    private static String toServerDate(String typed) {
        String[] parts = typed.split("/");
        if (parts.length != 3) {
            return typed;
        }
        return parts[2] + "-" + parts[1] + "-" + parts[0];
    }
}
