/*
 * Drives the password step of onboarding. The fragment feeds each text change into
 * afterPasswordChanged, and the next button sends the stored password through one of two login
 * calls, chosen by whether the shared temporary user came from a social login. Both calls start
 * the shared loading overlay and stop it in either callback. A successful response goes to
 * handleCompleteLoginSuccess, which either finishes onboarding or opens a personal-data form for
 * the account fields the temporary user still lacks. Password recovery uses the same service and
 * overlay, and its dialog wording depends on whether the password was reported as blocked.
 */
package nordarex.com.pay_lib.onboarding.viewmodels;

import android.content.Context;
import android.support.v4.content.ContextCompat;
import android.text.Editable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import nordarex.com.pay_lib.NordaRex_Lib4all;
import nordarex.com.pay_lib.NordaRex_LoadingAnimation;
import nordarex.com.pay_lib.NordaRex_SessionToken;
import nordarex.com.pay_lib.NordaRex_UserPersistence;
import nordarex.com.pay_lib.R;
import nordarex.com.pay_lib.accountWizard.core.NordaRex_TempUser;
import nordarex.com.pay_lib.core.NordaRex_ConsumerService;
import nordarex.com.pay_lib.core.NordaRex_ServiceCallback;
import nordarex.com.pay_lib.onboarding.ui.activity.NordaRex_OnBoardingActivity;
import nordarex.com.pay_lib.onboarding.ui.fragment.NordaRex_PasswordFragment;
import nordarex.com.pay_lib.onboarding.ui.fragment.NordaRex_PersonalDataFragment;
import nordarex.com.pay_lib.prepaidAccount.Util.NordaRex_ServiceUtil;
import nordarex.com.pay_lib.utils.NordaRex_CustomDialogUtil;

import org.json.JSONObject;

import retrofit2.HttpException;

public class NordaRex_PasswordFragmentViewModel {
    /**
     * Created once per view model and used for both login variants and for password recovery.
     */
    private NordaRex_ConsumerService service;
    private NordaRex_PasswordFragment fragment;
    /**
     * Last text seen by afterPasswordChanged; it stays null until the user types, and whatever it
     * holds is what the next button sends.
     */
    private String password;
    /**
     * One overlay attached to the activity's decor view, started before each request and stopped
     * in both the success and failure callbacks.
     */
    private NordaRex_LoadingAnimation loader;
    /**
     * Mirrors whether the fragment currently shows the password in clear text; it starts hidden
     * and is flipped after each toggle.
     */
    private Boolean isPasswordVisible = false;

    public NordaRex_PasswordFragmentViewModel(NordaRex_PasswordFragment fragment) {
        this.service = new NordaRex_ConsumerService(null);
        this.fragment = fragment;
        this.isPasswordVisible = false;
        // getActivity() is dereferenced here, so the view model must be built while the fragment
        // is attached to its activity.
        this.loader = new NordaRex_LoadingAnimation(fragment.getActivity(),
                (ViewGroup) fragment.getActivity().getWindow().getDecorView());
    }

    public void afterPasswordChanged(Editable s) {
        this.password = s.toString();
    }

    public void onClickNextButton(View view) {
        // The social flag on the shared temporary user picks the request; the social variant also
        // sends the app name, social token and social type.
        if (NordaRex_TempUser.getInstance().isSocialLogin()) {
            this.completeSocialLogin(this.password, view.getContext());
        } else {
            this.completeLogin(this.password, view.getContext());
        }
    }

    public void onClickPasswordVisibility(View view) {
        // The icon and visibility set here are the state after the tap, so going from visible to
        // hidden sets the first drawable and hiding to visible sets the second.
        if (this.isPasswordVisible) {
            ((ImageView) view).setImageDrawable(ContextCompat.getDrawable(this.fragment.getContext(), R.drawable.nordarex_ic_eye));
            this.fragment.setPasswordVisible(false);
        } else {
            ((ImageView) view).setImageDrawable(ContextCompat.getDrawable(this.fragment.getContext(), R.drawable.nordarex_ic_n_eye));
            this.fragment.setPasswordVisible(true);
        }
        // Flipped last so the branch above reads the state from before the tap.
        this.isPasswordVisible = !this.isPasswordVisible;
    }

    public void onClickForgotPassword(View view) {
        // false selects the forgot-password dialog text rather than the blocked-password text.
        this.startPasswordRecovery(false);
    }

    private void completeLogin(String password, Context context) {
        this.loader.start();

        // The token held on the shared temporary user is sent with the password.
        String tempToken = NordaRex_TempUser.getInstance().getTempToken();

        this.service.completeLoginWithPassword(password, tempToken, new NordaRex_ServiceCallback() {
            @Override
            public void onSuccess(JsonObject success) {
                NordaRex_PasswordFragmentViewModel.this.loader.stop();
                NordaRex_PasswordFragmentViewModel.this.handleCompleteLoginSuccess(success);
            }

            @Override
            public void onFailure(Throwable throwable) {
                NordaRex_PasswordFragmentViewModel.this.loader.stop();
                // Only HTTP errors have a response body to parse; any other throwable goes
                // straight to the generic error message.
                if (throwable instanceof HttpException) {
                    try {
                        // Any failure reading or parsing the body lands in the catch below, which
                        // prints the stack trace and shows the generic message.
                        JSONObject error = new JSONObject(((HttpException) throwable).response().errorBody().string());
                        // Branches on the error code: one code starts a recovery request in
                        // blocked mode, another shows the blocked dialog with the masked email
                        // without any request, and every other code, or a body with no error
                        // object, shows the server's error through showErrorMessage.
                        if (error.has("error")) {
                            if (error.getJSONObject("error").get("code").equals("4.36")) {
                                NordaRex_ServiceUtil.showErrorMessage(fragment.getActivity(), error);
                            } else if (error.getJSONObject("error").get("code").equals("4.33")) {
                                // Unlike the branch below, this makes a recovery request first and
                                // shows the blocked dialog only when that request succeeds.
                                NordaRex_PasswordFragmentViewModel.this.startPasswordRecovery(true);
                            } else if (error.getJSONObject("error").get("code").equals("4.45")) {
                                final String email = NordaRex_TempUser.getInstance().getMaskedEmail();
                                NordaRex_CustomDialogUtil.getInstance(fragment.getActivity()).show("Senha bloqueada", "Enviamos um email para o endereço cadastrado ("+ email +") para que você possa recuperá-la.", "Ok", false);
                            } else {
                                NordaRex_ServiceUtil.showErrorMessage(fragment.getActivity(), error);
                            }
                        } else {
                            NordaRex_ServiceUtil.showErrorMessage(fragment.getActivity(), error);
                        }
                    } catch (Exception ex) {
                        ex.printStackTrace();
                        NordaRex_ServiceUtil.showErrorMessage(fragment.getActivity(), throwable);
                    }

                } else {
                    NordaRex_ServiceUtil.showErrorMessage(fragment.getActivity(), throwable);
                }
            }
        }, context);
    }

    private void completeSocialLogin(String password, Context context) {
        this.loader.start();
        String tempToken = NordaRex_TempUser.getInstance().getTempToken();
        String applicationId = NordaRex_Lib4all.getInstance().getThirdPartyLoginAppName();
        String socialToken = NordaRex_TempUser.getInstance().getSocialToken();
        int socialType = NordaRex_TempUser.getInstance().getSocialType();
        // passwordRequired is always false here; together with the app name, social token and
        // social type it goes to the social overload of completeLoginWithPassword.
        Boolean passwordRequired = false;

        this.service.completeLoginWithPassword(password, tempToken, applicationId, socialToken, socialType, passwordRequired, new NordaRex_ServiceCallback() {
            @Override
            public void onSuccess(JsonObject success) {
                NordaRex_PasswordFragmentViewModel.this.loader.stop();
                NordaRex_PasswordFragmentViewModel.this.handleCompleteLoginSuccess(success);
            }

            @Override
            public void onFailure(Throwable throwable) {
                NordaRex_PasswordFragmentViewModel.this.loader.stop();
                // No error codes are inspected for social login; every failure gets the generic
                // message.
                NordaRex_ServiceUtil.showErrorMessage(fragment.getActivity(), throwable);
            }
        }, context);
    }

    /**
     * Routes a successful login: with no lacking account data the login is finished, otherwise a
     * form for the missing fields is added.
     */
    private void handleCompleteLoginSuccess(JsonObject success) {
        // Copied onto the temporary user when present, so it carries the new session values into
        // whichever branch follows.
        if (success.has("sessionToken")) NordaRex_TempUser.getInstance().setTempToken(success.get("sessionToken").getAsString());
        if (success.has("sessionId")) NordaRex_TempUser.getInstance().setSessionId(success.get("sessionId").getAsString());

        JsonArray lackingAccountDataArray = NordaRex_TempUser.getInstance().getLackingAccountData();

        // A null list and an empty list both mean nothing is missing: the activity is told the
        // user logged in, the token and id become the persisted session, and the activity closes.
        if (lackingAccountDataArray == null || lackingAccountDataArray.size() <= 0) {
            ((NordaRex_OnBoardingActivity) this.fragment.getActivity()).onUserLogged();
            // Unlike the reads above, these are not guarded by has(), so this path expects both
            // keys in the response.
            String sessionToken = success.get("sessionToken").getAsString();
            String sessionId = success.get("sessionId").getAsString();
            NordaRex_SessionToken.setSessionToken(sessionToken);
            NordaRex_UserPersistence.getInstance().setSessionId(sessionId);

            // The return keeps the form below from being added to an activity that is finishing.
            this.fragment.getActivity().finish();
            return;
        }

        boolean isFullNameRequired = false;
        boolean isEmailRequired = false;
        boolean needsBirthdate = false;
        boolean needsCpf = false;

        // Each entry is compared case-insensitively and unknown entries are ignored. Example:
        // ["Email", "cpf"] sets isEmailRequired, and sets needsCpf only when the library-wide CPF
        // setting is on.
        for (int i = 0; i < lackingAccountDataArray.size(); i++) {
            if (lackingAccountDataArray.get(i).getAsString().equalsIgnoreCase("fullName")) {
                isFullNameRequired = true;
            }

            if (lackingAccountDataArray.get(i).getAsString().equalsIgnoreCase("email")) {
                isEmailRequired = true;
            }

            if (lackingAccountDataArray.get(i).getAsString().equalsIgnoreCase("birthdate")) {
                needsBirthdate = true;
            }

            if (lackingAccountDataArray.get(i).getAsString().equalsIgnoreCase("cpf") && NordaRex_Lib4all.isNeedsCpf()) {
                needsCpf = true;
            }
        }

        // The form is added, not replaced, over the onboarding container with the tag "login", and
        // no back-stack entry is recorded.
        NordaRex_PersonalDataFragment personalDataFragment = NordaRex_PersonalDataFragment.completeAccountInstance(isFullNameRequired, isEmailRequired, needsBirthdate, needsCpf);
        this.fragment.getActivity().getSupportFragmentManager().beginTransaction()
                .add(R.id.onboarding_content, personalDataFragment, "login").commit();
    }

    /**
     * Public entry point that runs recovery in its blocked-password variant.
     */
    public void recoveryBlockedPassword() {
        this.startPasswordRecovery(true);
    }

    /**
     * Sends a recovery request for the temporary user's login identifier; isPasswordBlocked only
     * changes the title and text of the dialog shown on success.
     */
    private void startPasswordRecovery(final boolean isPasswordBlocked) {
        this.loader.start();
        // Read before the request, so both dialogs show the masked address held at call time.
        final String email = NordaRex_TempUser.getInstance().getMaskedEmail();
        String loginIdentifier = NordaRex_TempUser.getInstance().getLoginIdentifier();
        // Unlike the login calls, no Context is passed to this request.
        this.service.recoveryPassword(loginIdentifier, new NordaRex_ServiceCallback() {
            @Override
            public void onSuccess(JsonObject success) {
                NordaRex_PasswordFragmentViewModel.this.loader.stop();
                if (isPasswordBlocked) {
                    NordaRex_CustomDialogUtil.getInstance(fragment.getActivity()).show("Senha bloqueada", "Enviamos um email para o endereço cadastrado ("+ email +") para que você possa recuperá-la.", "Ok", false);
                } else {
                    NordaRex_CustomDialogUtil.getInstance(fragment.getActivity()).show("Esqueceu sua senha?", "Enviamos um email para o endereço cadastrado ("+ email +") com um link para redefinir sua senha.", "Ok", false);
                }
            }

            @Override
            public void onFailure(Throwable throwable) {
                NordaRex_PasswordFragmentViewModel.this.loader.stop();
                NordaRex_ServiceUtil.showErrorMessage(fragment.getActivity(), throwable);
            }
        });
    }
}
