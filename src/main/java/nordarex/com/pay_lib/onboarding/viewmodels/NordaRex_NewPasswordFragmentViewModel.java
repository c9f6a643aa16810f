/*
 * Handles the password stage of onboarding both for a user in the login state and for a user
 * finishing sign-up. The fragment forwards edits and clicks here. Pressing next validates the
 * password and checks that the confirmation matches. A user in the login state then gets the new
 * password set; for anyone else, all the data gathered in the shared temporary user is submitted
 * with the password to create the account. Both paths take their session token from that temporary
 * user. They end by moving the hosting activity on: to a personal-data form, to the logged-in
 * state, to a welcome screen, or to the host's login callback.
 */
package nordarex.com.pay_lib.onboarding.viewmodels;

import android.support.v4.content.ContextCompat;
import android.text.Editable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import nordarex.com.pay_lib.NordaRexPayment;
import nordarex.com.pay_lib.NordaRex_Lib4all;
import nordarex.com.pay_lib.NordaRex_LoadingAnimation;
import nordarex.com.pay_lib.NordaRex_LoginCallback;
import nordarex.com.pay_lib.NordaRex_SessionToken;
import nordarex.com.pay_lib.NordaRex_UserPersistence;
import nordarex.com.pay_lib.R;
import nordarex.com.pay_lib.accountWizard.core.NordaRex_TempUser;
import nordarex.com.pay_lib.accountWizardAuxFlow.NordaRex_InputValidator;
import nordarex.com.pay_lib.core.NordaRex_ConsumerService;
import nordarex.com.pay_lib.core.NordaRex_ServiceCallback;
import nordarex.com.pay_lib.core.NordaRex_UserState;
import nordarex.com.pay_lib.onboarding.ui.activity.NordaRex_OnBoardingActivity;
import nordarex.com.pay_lib.onboarding.ui.fragment.NordaRex_NewPasswordFragment;
import nordarex.com.pay_lib.onboarding.ui.fragment.NordaRex_PersonalDataFragment;
import nordarex.com.pay_lib.prepaidAccount.Util.NordaRex_ServiceUtil;
import nordarex.com.pay_lib.utils.NordaRex_SystemUtils;

public class NordaRex_NewPasswordFragmentViewModel {

    private NordaRex_ConsumerService service;
    private NordaRex_NewPasswordFragment fragment;
    private NordaRex_LoadingAnimation loader;
    private String password, passwordConfirmation;
    /**
     * Track what each password field currently shows so the toggle handlers can swap the icon and
     * the visibility together.
     */
    private boolean isPasswordVisible, isPasswordConfirmationVisible;

    public NordaRex_NewPasswordFragmentViewModel(NordaRex_NewPasswordFragment fragment) {
        // Built without a token: setPassword sets one from the temporary user before its call, and
        // account creation passes its token as an argument.
        service = new NordaRex_ConsumerService(null);
        this.fragment = fragment;
        loader = new NordaRex_LoadingAnimation(fragment.getContext(), (ViewGroup) fragment.getActivity().getWindow().getDecorView());
        isPasswordVisible = false;
        isPasswordConfirmationVisible = false;
    }

    public void onClickNextButton(View v) {

        // isValidPassword has already shown its own snackbar and error state before returning
        // false.
        if (!isValidPassword(password)) {
            ((NordaRex_OnBoardingActivity)fragment.getActivity()).showSnackbar("Senha inválida", "Digite novamente");
            fragment.setPasswordInputErrorEnabled(true);
            return;
        }

        if (!password.equals(passwordConfirmation)) {
            ((NordaRex_OnBoardingActivity)fragment.getActivity()).showSnackbar("Senhas não conferem", "Digite novamente");
            fragment.setPasswordConfirmationInputErrorEnabled(true);
            return;
        }

        // The login state selects setPassword; every other state is treated as a new account and
        // goes through completeCustomerCreation.
        if (NordaRex_TempUser.getInstance().getUserState() == NordaRex_UserState.ON_LOGIN) {
            setPassword(password);
        }
        else if (NordaRex_TempUser.getInstance().getUserState() == NordaRex_UserState.ON_LOGIN) {
            setPassword(password);
        } else {
            // The keyboard is hidden so the loader and any later dialog are not covered.
            loader.start();
            NordaRex_SystemUtils.hideKeyboard(fragment.getActivity());
            completeCustomerCreation(password);
        }
    }

    private void setPassword(String password) {
        loader.start();
        // The temporary token from the earlier login step authorizes the password change.
        service.setSessionToken(NordaRex_TempUser.getInstance().getTempToken());
        service.setNewPassword(null, password, new NordaRex_ServiceCallback() {
            @Override
            public void onSuccess(JsonObject jsonObject) {
                loader.stop();

                // Fields the server reported as missing for this account, held by the temporary
                // user.
                JsonArray mLackingInformation = NordaRex_TempUser.getInstance().getLackingAccountData();

                boolean needCompleteAccount = false;
                boolean cpf = false;
                boolean fullName = false;
                boolean birthdate = false;

                // Names in the lacking-data list are compared case-insensitively. Any of cpf,
                // fullName or birthdate sends the user to the personal-data form with only those
                // fields requested. Other names are ignored; a complete account is logged in.
                if (mLackingInformation!= null && mLackingInformation.size() > 0) {
                    for (int i = 0; i < mLackingInformation.size(); i++) {
                        if (mLackingInformation.get(i).getAsString().equalsIgnoreCase("cpf")) {
                            needCompleteAccount = true;
                            cpf = true;
                        }

                        if (mLackingInformation.get(i).getAsString().equalsIgnoreCase("fullName")) {
                            needCompleteAccount = true;
                            fullName = true;
                        }

                        if (mLackingInformation.get(i).getAsString().equalsIgnoreCase("birthdate")) {
                            needCompleteAccount = true;
                            birthdate = true;
                        }

                    }

                    if (needCompleteAccount) {
                        // Only the flagged fields are requested, and the second flag is always
                        // false here. The form is pushed on top with the tags userData and login.
                        NordaRex_PersonalDataFragment mPersonalDataFragment = NordaRex_PersonalDataFragment.completeAccountInstance(fullName, false, birthdate, cpf);
                        ((NordaRex_OnBoardingActivity)fragment.getActivity()).addFragmentOnTop(mPersonalDataFragment, "userData", "login");
                    }
                }
                if (!needCompleteAccount) ((NordaRex_OnBoardingActivity)fragment.getActivity()).onUserLogged();
            }

            @Override
            public void onFailure(Throwable t) {
                loader.stop();
                NordaRex_ServiceUtil.showErrorMessage(fragment.getActivity(), t);
            }
        });
    }

    private void completeCustomerCreation(String password) {

        // All account data is read from the temporary user filled in by the earlier onboarding
        // stages.
        String sessionToken = NordaRex_TempUser.getInstance().getTempToken();
        String phoneNumber = NordaRex_TempUser.getInstance().getPhoneWithoutMask();
        String email = NordaRex_TempUser.getInstance().getUserEmail();
        String cpf = NordaRex_TempUser.getInstance().getUserCPF();
        String birthdate = NordaRex_TempUser.getInstance().getFormattedBirthdate();
        String currentUserName = NordaRex_TempUser.getInstance().getFullName();
        String challenge = NordaRex_TempUser.getInstance().getChallenge();
        String userName = NordaRex_TempUser.getInstance().getUsername();
        String bioDescription = NordaRex_TempUser.getInstance().getBioDescription();

        NordaRex_ServiceCallback serviceCallback = new NordaRex_ServiceCallback() {
            @Override
            public void onSuccess(JsonObject jsonObject) {

                loader.stop();

                // The new session token is written to the service, the temporary user and the
                // global session holder, so later requests and the login callback in
                // choiceNextPage see it.
                service.setSessionToken(jsonObject.get("sessionToken").getAsString());
                NordaRex_TempUser.getInstance().setTempToken(jsonObject.get("sessionToken").getAsString());
                // Gson reads the numeric id as an int turned into text here and directly as text
                // for persistence, so 42 gives "42" in both places.
                NordaRex_TempUser.getInstance().setSessionId(String.valueOf(jsonObject.get("sessionId").getAsInt()));
                NordaRex_SessionToken.setSessionToken(jsonObject.get("sessionToken").getAsString());
                NordaRex_UserPersistence
                        .getInstance()
                        .setSessionId(jsonObject.get("sessionId").getAsString());
                NordaRex_UserPersistence
                        .getInstance()
                        .setFullName(NordaRex_TempUser.getInstance().getFullName());
                NordaRex_UserPersistence
                        .getInstance()
                        .setUserEmail(NordaRex_TempUser.getInstance().getUserEmail());
                NordaRex_UserPersistence
                        .getInstance()
                        .setUserPhone(NordaRex_TempUser.getInstance().getUserPhone());
                NordaRex_UserPersistence
                        .getInstance()
                        .setUserName(NordaRex_TempUser.getInstance().getUsername());
                NordaRex_UserPersistence
                        .getInstance()
                        .setBioDescription(NordaRex_TempUser.getInstance().getBioDescription());

                // CPF and birthdate are optional, so they are persisted only when the temporary
                // user has them.
                if (NordaRex_TempUser.getInstance().getUserCPF() != null)
                    NordaRex_UserPersistence
                            .getInstance()
                            .setCPF(NordaRex_TempUser.getInstance().getUserCPF());

                if (NordaRex_TempUser.getInstance().getFormattedBirthdate() != null)
                    NordaRex_UserPersistence
                            .getInstance()
                            .setBirthdate(NordaRex_TempUser.getInstance().getFormattedBirthdate());

                ((NordaRex_OnBoardingActivity)fragment.getActivity()).clearFragments();

                // Runs after the onboarding back stack is cleared, so the user cannot return to
                // the sign-up forms.
                choiceNextPage();

            }
            @Override
            public void onFailure(Throwable t) {
                loader.stop();
                NordaRex_ServiceUtil.showErrorMessage(fragment.getActivity(), t);

            }

        };

        // The context goes with the request along with every collected field and the chosen
        // password.
        service.completeCustomerCreation(sessionToken, userName, bioDescription, phoneNumber, email, cpf, currentUserName,
                birthdate, challenge, password,
                serviceCallback, fragment.getContext());
    }

    private void choiceNextPage() {

        // When registration skips adding a card, the activity closes and the host learns of the
        // login through its callback. Otherwise the welcome screen follows.
        if (NordaRex_Lib4all.isRegisterWithoutCardAddition()) {

            fragment.getActivity().finish();
            NordaRex_LoginCallback loginCallback = NordaRex_Lib4all.getInstance().getLoginCallback();

            // A host may register no callback, in which case finishing the activity is the only
            // effect.
            if (loginCallback != null) {
                loginCallback.onLogin(NordaRex_SessionToken.getSessionToken(),
                        NordaRex_UserPersistence.getInstance().getUserEmail(),
                        NordaRex_UserPersistence.getInstance().getUserPhone()
                );
            }
        } else {
            ((NordaRex_OnBoardingActivity)fragment.getActivity()).showWelcomeScreen();
        }
    }

    private boolean isValidPassword(String candidate) {

        // Checks run in order: length, then embedded email address, CPF sequence and phone
        // sequence. Each failure shows the same snackbar and marks the field.
        NordaRex_InputValidator validator = NordaRex_InputValidator.newInstance(candidate);

        if (validator.isValidLength()) {

            if (validator.containsEmailAddress()) {
                ((NordaRex_OnBoardingActivity)fragment.getActivity()).showSnackbar("Senha inválida", "Digite novamente");
                fragment.setPasswordInputErrorEnabled(true);
                return false;
            }

            if (validator.containsCpfSequence()) {
                ((NordaRex_OnBoardingActivity)fragment.getActivity()).showSnackbar("Senha inválida", "Digite novamente");
                fragment.setPasswordInputErrorEnabled(true);
                return false;
            }

            if (validator.containsPhoneSequence()) {
                ((NordaRex_OnBoardingActivity)fragment.getActivity()).showSnackbar("Senha inválida", "Digite novamente");
                fragment.setPasswordInputErrorEnabled(true);
                return false;
            }

            return true;

        } else {
            ((NordaRex_OnBoardingActivity)fragment.getActivity()).showSnackbar("Senha inválida", "Digite novamente");
            fragment.setPasswordInputErrorEnabled(true);
            return false;
        }
    }

    public void afterPasswordChanged(Editable s) {
        // Any edit clears the error state, so the red mark stays only until the user types again.
        fragment.setPasswordInputErrorEnabled(false);
        password = s.toString();
    }

    public void afterPasswordConfirmationChanged(Editable s) {
        fragment.setPasswordConfirmationInputErrorEnabled(false);
        passwordConfirmation = s.toString();
    }

    public void onClickPasswordVisibility(View v) {

        // The icon shows the action the next tap performs: while the text is visible the open-eye
        // icon is set and the text hidden, and the reverse otherwise.
        if (isPasswordVisible) {
            ((ImageView)v).setImageDrawable(ContextCompat.getDrawable(fragment.getContext(), R.drawable.nordarex_ic_eye));
            fragment.setPasswordVisible(false);
        } else {
            ((ImageView)v).setImageDrawable(ContextCompat.getDrawable(fragment.getContext(), R.drawable.nordarex_ic_n_eye));
            fragment.setPasswordVisible(true);
        }

        // The flag is toggled only after the view is updated, so it always describes what the
        // field shows now.
        isPasswordVisible = !isPasswordVisible;
    }

    public void onClickPasswordConfirmationVisibility(View v) {

        if (isPasswordConfirmationVisible) {
            ((ImageView)v).setImageDrawable(ContextCompat.getDrawable(fragment.getContext(), R.drawable.nordarex_ic_eye));
            fragment.setPasswordConfirmationVisible(false);
        } else {
            ((ImageView)v).setImageDrawable(ContextCompat.getDrawable(fragment.getContext(), R.drawable.nordarex_ic_n_eye));
            fragment.setPasswordConfirmationVisible(true);
        }

        // The confirmation field toggles on its own, independent of the password field.
        isPasswordConfirmationVisible = !isPasswordConfirmationVisible;
    }

    public void onClickChat(View v) {
        // Opens the in-app help chat from this stage without changing the form state.
        NordaRexPayment.showInAppHelpChat(fragment.getContext());
    }
}
