package nordarex.com.pay_lib.onboarding.viewmodels;

import android.text.Editable;
import android.util.Patterns;
import android.view.View;
import android.view.ViewGroup;

import com.google.gson.JsonObject;

import nordarex.com.pay_lib.NordaRex_LoadingAnimation;
import nordarex.com.pay_lib.NordaRex_TelefoneEmailTextWatcher;
import nordarex.com.pay_lib.accountWizard.core.NordaRex_TempUser;
import nordarex.com.pay_lib.core.NordaRex_ConsumerService;
import nordarex.com.pay_lib.core.NordaRex_ServiceCallback;
import nordarex.com.pay_lib.core.NordaRex_UserState;
import nordarex.com.pay_lib.onboarding.ui.activity.NordaRex_OnBoardingActivity;
import nordarex.com.pay_lib.onboarding.ui.fragment.NordaRex_ChallengeFragment;
import nordarex.com.pay_lib.onboarding.ui.fragment.NordaRex_LoginFragment;
import nordarex.com.pay_lib.onboarding.ui.fragment.NordaRex_PasswordFragment;
import nordarex.com.pay_lib.onboarding.ui.fragment.NordaRex_PersonalDataFragment;
import nordarex.com.pay_lib.prepaidAccount.Util.NordaRex_ServiceUtil;
import nordarex.com.pay_lib.utils.NordaRex_SystemUtils;

import org.json.JSONObject;

import retrofit2.HttpException;

/**
 * Identifier step of the onboarding login. The phone or e-mail starts the login; an account with
 * a password goes to the password screen, one without goes to the SMS challenge, and an
 * identifier with no account (error 3.25) opens the sign-up form with it filled in.
 */
public class NordaRex_LoginFragmentViewModel {

    private static final String ERROR_IDENTIFIER_NOT_FOUND = "3.25";

    private NordaRex_ConsumerService service;
    private NordaRex_LoginFragment fragment;
    private NordaRex_LoadingAnimation loader;
    private String identifier = "";

    public NordaRex_LoginFragmentViewModel(NordaRex_LoginFragment fragment) {
        this.service = new NordaRex_ConsumerService(null);
        this.fragment = fragment;
        this.loader = new NordaRex_LoadingAnimation(fragment.getActivity(),
                (ViewGroup) fragment.getActivity().getWindow().getDecorView());
    }

    /**
     * Keeps the typed text, masked as shown, and clears the error outline.
     */
    public void afterIdentifierChanged(Editable s) {
        this.identifier = s.toString().trim();
        this.fragment.setIdentifierEditTextErrorEnabled(false);
    }

    public void onClickNextButton(View view) {
        final boolean isEmail = identifier.contains("@");
        final String digits = NordaRex_TelefoneEmailTextWatcher.unmask(identifier);
        final String loginIdentifier;

        // An e-mail is sent as typed; a phone as its 10 or 11 digits with the country code 55.
        if (isEmail && Patterns.EMAIL_ADDRESS.matcher(identifier).matches()) {
            loginIdentifier = identifier;
        } else if (!isEmail && (digits.length() == 10 || digits.length() == 11)) {
            loginIdentifier = "55" + digits;
        } else {
            fragment.setIdentifierEditTextErrorEnabled(true);
            ((NordaRex_OnBoardingActivity) fragment.getActivity()).showSnackbar("Celular ou e-mail inválido", "Digite novamente");
            return;
        }

        NordaRex_SystemUtils.hideKeyboard(fragment.getActivity());
        loader.start();

        service.startLogin(view.getContext(), loginIdentifier, new NordaRex_ServiceCallback() {
            @Override
            public void onSuccess(JsonObject json) {
                handleStartLoginSuccess(json, loginIdentifier);
            }

            @Override
            public void onFailure(Throwable throwable) {
                loader.stop();
                JSONObject error = readError(throwable);
                if (error == null) {
                    NordaRex_ServiceUtil.showErrorMessage(fragment.getActivity(), throwable);
                } else if (error.optJSONObject("error") != null && ERROR_IDENTIFIER_NOT_FOUND.equals(error.optJSONObject("error").optString("code"))) {
                    openSignUp(isEmail, loginIdentifier);
                } else {
                    NordaRex_ServiceUtil.showErrorMessage(fragment.getActivity(), error);
                }
            }
        });
    }

    private void handleStartLoginSuccess(JsonObject json, String loginIdentifier) {
        String loginToken = json.get("loginToken").getAsString();
        boolean hasPassword = json.get("hasPassword").getAsBoolean();
        boolean isPasswordBlocked = json.get("isPasswordBlocked").getAsBoolean();

        NordaRex_TempUser tempUser = NordaRex_TempUser.getInstance();
        tempUser.setTempToken(loginToken);
        tempUser.setMaskedEmail(json.get("maskedEmailAddress").getAsString());
        tempUser.setMaskedPhone(json.get("maskedPhone").getAsString());
        tempUser.setLoginHasPassword(hasPassword);
        tempUser.setLoginIsPasswordBlocked(isPasswordBlocked);
        tempUser.setIsSocialLogin(false);
        tempUser.setLoginIdentifier(loginIdentifier);
        tempUser.setUserState(NordaRex_UserState.ON_LOGIN);
        if (json.has("lackingAccountData")) {
            tempUser.setLackingAccountData(json.get("lackingAccountData").getAsJsonArray());
        }

        final NordaRex_OnBoardingActivity activity = (NordaRex_OnBoardingActivity) fragment.getActivity();
        if (hasPassword) {
            loader.stop();
            activity.addFragmentOnTop(NordaRex_PasswordFragment.newInstance(isPasswordBlocked), "password", "login");
            return;
        }

        // Without a password the login is completed with the code sent by SMS.
        service.sendLoginSms(loginToken, true, new NordaRex_ServiceCallback() {
            @Override
            public void onSuccess(JsonObject result) {
                loader.stop();
                activity.addFragmentOnTop(new NordaRex_ChallengeFragment(), "challenge", "login");
            }

            @Override
            public void onFailure(Throwable throwable) {
                loader.stop();
                NordaRex_ServiceUtil.showErrorMessage(activity, throwable);
            }
        });
    }

    /**
     * The typed identifier is kept, and the form asks only for the other one: the phone when an
     * e-mail was typed, the e-mail when a phone was typed.
     */
    private void openSignUp(boolean isEmail, String loginIdentifier) {
        NordaRex_TempUser tempUser = NordaRex_TempUser.getInstance();
        tempUser.setUserState(NordaRex_UserState.ON_CREATION);
        tempUser.setIsSocialLogin(false);
        tempUser.setLoginIdentifier(loginIdentifier);
        if (isEmail) {
            tempUser.setUserEmail(loginIdentifier);
        } else {
            tempUser.setUserPhone(loginIdentifier);
            tempUser.setPhoneWithoutMask(loginIdentifier);
            tempUser.setMaskedPhone(identifier);
        }

        NordaRex_PersonalDataFragment personalDataFragment = NordaRex_PersonalDataFragment.registerInstance(!isEmail, isEmail);
        ((NordaRex_OnBoardingActivity) fragment.getActivity()).addFragmentOnTop(personalDataFragment, "register", "register");
    }

    /**
     * The error body of an HTTP failure, or null for other failures. The body can be read only
     * once, so it is parsed here and passed on.
     */
    private JSONObject readError(Throwable throwable) {
        if (!(throwable instanceof HttpException)) {
            return null;
        }
        try {
            return new JSONObject(((HttpException) throwable).response().errorBody().string());
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }
}
