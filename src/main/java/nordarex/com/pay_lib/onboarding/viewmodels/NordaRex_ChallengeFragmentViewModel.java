/*
 * Runs the SMS-code step of onboarding. The fragment's six pin fields feed afterPin1Changed to
 * afterPin6Changed: each one stores its digit and moves focus on, and the sixth joins the digits
 * and passes the code to handleChallenge. handleChallenge chooses social login, plain login or
 * registration from NordaRex_TempUser. Every step reads its temp token from NordaRex_TempUser and
 * writes new tokens, masked data and session ids back to it. changePhoneNumber restarts login or
 * customer creation with the number captured by afterPhoneChanged, then sends a fresh SMS.
 * Navigation casts the fragment's activity to NordaRex_OnBoardingActivity, so the fragment must be
 * attached to that activity when any callback runs.
 */
package nordarex.com.pay_lib.onboarding.viewmodels;

import android.content.Context;
import android.databinding.ObservableBoolean;
import android.databinding.ObservableField;
import android.text.Editable;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import nordarex.com.pay_lib.NordaRex_CreditCardManager;
import nordarex.com.pay_lib.NordaRex_Lib4all;
import nordarex.com.pay_lib.NordaRex_LoadingAnimation;
import nordarex.com.pay_lib.NordaRex_TelefoneEmailTextWatcher;
import nordarex.com.pay_lib.accountWizard.core.NordaRex_TempUser;
import nordarex.com.pay_lib.core.NordaRex_ConsumerService;
import nordarex.com.pay_lib.core.NordaRex_ServiceCallback;
import nordarex.com.pay_lib.core.NordaRex_UserState;
import nordarex.com.pay_lib.onboarding.ui.activity.NordaRex_OnBoardingActivity;
import nordarex.com.pay_lib.onboarding.ui.fragment.NordaRex_ChallengeFragment;
import nordarex.com.pay_lib.onboarding.ui.fragment.NordaRex_NewPasswordFragment;
import nordarex.com.pay_lib.onboarding.ui.fragment.NordaRex_PasswordFragment;
import nordarex.com.pay_lib.onboarding.ui.fragment.NordaRex_PersonalDataFragment;
import nordarex.com.pay_lib.prepaidAccount.Util.NordaRex_ServiceUtil;
import nordarex.com.pay_lib.utils.NordaRex_CustomDialogUtil;
import nordarex.com.pay_lib.utils.NordaRex_SystemUtils;

/**
 * View model behind the six-digit SMS challenge screen. It edits and resends the phone number and
 * submits the code along the social-login, login or registration path, using the shared
 * NordaRex_TempUser state.
 */
public class NordaRex_ChallengeFragmentViewModel {

    /**
     * Overlay on the activity's decor view. It is started before a challenge is submitted and
     * before a phone change, and every callback of those calls stops it on success or failure.
     */
    private NordaRex_LoadingAnimation loader;
    /**
     * Host fragment that supplies the context and activity and moves focus between the pin fields.
     */
    private NordaRex_ChallengeFragment fragment;
    private NordaRex_ConsumerService service;
    /**
     * Last joined six-digit code, built in afterPin6Changed.
     */
    private String challenge;

    /**
     * Set to true by editPhoneNumber and back to false only after a phone change succeeds without
     * the password screen being pushed.
     */
    public ObservableBoolean isEditingPhone = new ObservableBoolean(false);
    /**
     * Raw text of the phone field. It stays null until afterPhoneChanged runs, so
     * changePhoneNumber relies on the field having been edited first.
     */
    private String editedPhone;

    /**
     * Starts as the masked phone held in NordaRex_TempUser and is replaced by editedPhone after a
     * successful phone change.
     */
    public ObservableField<String> phoneNumber = new ObservableField<>();

    /**
     * Each pin field holds the single digit last typed into its box. All six are cleared only when
     * a registration challenge fails.
     */
    public ObservableField<String> pin1 = new ObservableField<>();
    public ObservableField<String> pin2= new ObservableField<>();
    public ObservableField<String> pin3= new ObservableField<>();
    public ObservableField<String> pin4= new ObservableField<>();
    public ObservableField<String> pin5= new ObservableField<>();
    public ObservableField<String> pin6= new ObservableField<>();

    /**
     * Must run after the fragment is attached, because it reads the activity's window to build the
     * loader.
     */
    public NordaRex_ChallengeFragmentViewModel(NordaRex_ChallengeFragment fragment) {
        this.fragment = fragment;
        phoneNumber.set(NordaRex_TempUser.getInstance().getMaskedPhone());
        service = new NordaRex_ConsumerService(null);
        loader = new NordaRex_LoadingAnimation(fragment.getContext(), (ViewGroup) fragment.getActivity().getWindow().getDecorView());
    }

    /**
     * Only records the text; no request is made until changePhoneNumber.
     */
    public void afterPhoneChanged(Editable editable) {
        editedPhone = editable.toString();
    }

    /**
     * The edited text is unmasked and prefixed with "55", so an unmasked value X is sent as "55X".
     * A user in ON_LOGIN restarts login with that number; anyone else restarts customer creation
     * with the stored email and CPF.
     */
    public void changePhoneNumber(){
        String slicedPhone = NordaRex_TelefoneEmailTextWatcher.unmask(editedPhone);
        String phone = "55" + slicedPhone;

        loader.start();

        // getUserState is dereferenced here through equals, so it must be set before this method
        // runs.
        if (NordaRex_TempUser.getInstance().getUserState().equals(NordaRex_UserState.ON_LOGIN)) {
            service.startLogin(fragment.getContext(), phone, new NordaRex_ServiceCallback() {
                @Override
                public void onSuccess(JsonObject json) {
                    // loginToken, hasPassword, isPasswordBlocked, maskedEmailAddress and
                    // maskedPhone are read without has checks, so the response must contain all of
                    // them.
                    String loginToken = json.get("loginToken").getAsString();
                    boolean hasPassword = json.get("hasPassword").getAsBoolean();
                    boolean isPasswordBlocked = json.get("isPasswordBlocked").getAsBoolean();
                    NordaRex_TempUser.getInstance().setTempToken(loginToken);
                    NordaRex_TempUser.getInstance().setMaskedEmail(json.get("maskedEmailAddress").getAsString());
                    NordaRex_TempUser.getInstance().setMaskedPhone(json.get("maskedPhone").getAsString());
                    NordaRex_TempUser.getInstance().setLoginHasPassword(hasPassword);
                    NordaRex_TempUser.getInstance().setLoginIsPasswordBlocked(isPasswordBlocked);
                    NordaRex_TempUser.getInstance().setIsSocialLogin(false);
                    // The lacking data is only replaced when the response carries it. Otherwise
                    // any earlier value stays in NordaRex_TempUser.
                    if (json.has("lackingAccountData")) {
                        JsonArray lackingDataJson = json.get("lackingAccountData").getAsJsonArray();
                        NordaRex_TempUser.getInstance().setLackingAccountData(lackingDataJson);
                    }
                    loader.stop();
                    // With a password, the password screen is pushed and the edit state is left
                    // unchanged. Without one, an SMS is sent with the new login token and the
                    // screen shows the edited number.
                    if (hasPassword) {
                        ((NordaRex_OnBoardingActivity) fragment.getActivity()).addFragmentOnTop(new NordaRex_PasswordFragment(), "password", "login");
                    } else {
                        sendLoginSms(loginToken, true);
                        phoneNumber.set(editedPhone);
                        isEditingPhone.set(false);
                    }
                }

                @Override
                public void onFailure(Throwable throwable) {
                    loader.stop();
                    NordaRex_ServiceUtil.showErrorMessage(fragment.getActivity(), throwable);
                }
            });
        } else {

            String email = NordaRex_TempUser.getInstance().getUserEmail();
            String cpf = NordaRex_TempUser.getInstance().getUserCPF();

            service.startCustomerCreation(fragment.getContext(), phone, email, cpf, false, new NordaRex_ServiceCallback() {
                @Override
                public void onSuccess(JsonObject json) {
                    Log.v("Teste", "OnSuccess StartCustomerCreation");
                    String creationToken = json.get("creationToken").getAsString();
                    NordaRex_TempUser.getInstance().setTempToken(creationToken);
                    // accessKey is optional. When present, it becomes the credit card manager's
                    // temp vault token.
                    if (json.has("accessKey")) {
                        NordaRex_CreditCardManager.getSharedInstance().setTempVaultToken(json.get("accessKey").getAsString());
                    }
                    // The masked phone and the user phone both receive the full "55"-prefixed
                    // number, and the unmasked copy is derived from it.
                    NordaRex_TempUser.getInstance().setMaskedPhone(phone);
                    NordaRex_TempUser.getInstance().setUserPhone(phone);
                    NordaRex_TempUser.getInstance().setPhoneWithoutMask(NordaRex_TelefoneEmailTextWatcher.unmask(phone));
                    // The loader stops right after the SMS request is sent. sendLoginSms reports
                    // a failure itself, so nothing waits for it.
                    sendLoginSms(creationToken, false);
                    phoneNumber.set(editedPhone);
                    isEditingPhone.set(false);
                    loader.stop();
                }

                @Override
                public void onFailure(Throwable throwable) {
                    loader.stop();
                    NordaRex_ServiceUtil.showErrorMessage(fragment.getActivity(), throwable);
                }
            });
        }
    }

    /**
     * An empty edit, such as a deletion, is ignored, so clearing a box neither clears pin1 nor
     * moves focus. Pins 1 to 5 each move focus to the next index, from 2 to 6.
     */
    public void afterPin1Changed(Editable editable) {
        if(editable.toString().length()>0){
            pin1.set(editable.toString());
            fragment.requestPinFocus(2);
        }
    }

    public void afterPin2Changed(Editable editable) {
        if(editable.toString().length()>0){
            pin2.set(editable.toString());
            fragment.requestPinFocus(3);
        }
    }

    public void afterPin3Changed(Editable editable) {
        if(editable.toString().length()>0){
            pin3.set(editable.toString());
            fragment.requestPinFocus(4);
        }
    }

    public void afterPin4Changed(Editable editable) {
        if(editable.toString().length()>0){
            pin4.set(editable.toString());
            fragment.requestPinFocus(5);
        }
    }

    public void afterPin5Changed(Editable editable) {
        if(editable.toString().length()>0){
            pin5.set(editable.toString());
            fragment.requestPinFocus(6);
        }
    }

    /**
     * Only a non-empty sixth digit submits the code. The keyboard is hidden and the six fields are
     * joined in order, so digits 1, 2, 3, 4, 5, 6 give "123456".
     */
    public void afterPin6Changed(Editable editable) {
        if(editable.toString().length()>0){
            NordaRex_SystemUtils.hideKeyboard(fragment.getActivity());
            pin6.set(editable.toString());
            challenge = pin1.get() + pin2.get() + pin3.get() + pin4.get() + pin5.get() + pin6.get();
            handleChallenge(challenge, fragment.getContext());
        }
    }

    /**
     * Only sets the flag; the actual change happens when changePhoneNumber is called.
     */
    public void editPhoneNumber(View view) {
        isEditingPhone.set(true);
    }

    /**
     * Unlike a challenge submit, a resend runs without the loader.
     */
    public void onClickResendSMS(View view) {
        resendSMS();
    }

    /**
     * Order matters: the social-login flag is checked first, so a social user whose state is
     * ON_LOGIN still goes through completeSocialLogin.
     */
    private void handleChallenge(String challenge, Context context){
        loader.start();
        if (NordaRex_TempUser.getInstance().isSocialLogin()) {
            completeSocialLogin(challenge, context);
        } else if (NordaRex_TempUser.getInstance().getUserState() == NordaRex_UserState.ON_LOGIN) {
            completeLogin(challenge, context);
        } else {
            validateSmsOrEmailChallenge(challenge, context);
        }
    }

    /**
     * Registration path: the code is checked against the creation token stored by customer
     * creation.
     */
    private void validateSmsOrEmailChallenge(final String challenge, Context context){
        String tempToken = NordaRex_TempUser.getInstance().getTempToken();
        service.validateSmsOrEmailChallenge(tempToken, challenge, new NordaRex_ServiceCallback() {
            @Override
            public void onSuccess(JsonObject json) {
                loader.stop();
                Log.v("Teste", "onSuccess Challenge");
                // The accepted code is kept in NordaRex_TempUser for the new-password step that
                // follows.
                NordaRex_TempUser.getInstance().setChallenge(challenge);
                ((NordaRex_OnBoardingActivity) fragment.getActivity()).addFragmentOnTop(new NordaRex_NewPasswordFragment(), "password", "register");
            }

            @Override
            public void onFailure(Throwable throwable) {
                loader.stop();
                NordaRex_ServiceUtil.showErrorMessage(fragment.getActivity(), throwable);
                // All six pins are cleared and focus returns to the first box so the user can type
                // the code again. The login paths keep the digits on failure.
                pin1.set("");
                pin2.set("");
                pin3.set("");
                pin4.set("");
                pin5.set("");
                pin6.set("");
                fragment.requestPinFocus(1);
            }
        }, context);
    }

    /**
     * isLogin is true only when the state is ON_LOGIN. A success shows a confirmation dialog, and
     * a failure shows the service error.
     */
    private void resendSMS(){
        String tempToken = NordaRex_TempUser.getInstance().getTempToken();
        Boolean isLogin = NordaRex_TempUser.getInstance().getUserState() == NordaRex_UserState.ON_LOGIN? true:false;
        service.sendLoginSms(tempToken, isLogin, new NordaRex_ServiceCallback() {
            @Override
            public void onSuccess(JsonObject json) {
                NordaRex_CustomDialogUtil.getInstance(fragment.getActivity()).show("Reenvio de SMS", "SMS enviado com sucesso", "Ok", false);
            }

            @Override
            public void onFailure(Throwable throwable) {
                NordaRex_ServiceUtil.showErrorMessage(fragment.getActivity(), throwable);
            }
        });
    }

    /**
     * A returned sessionToken replaces the temp token and a sessionId is stored, each only when
     * present. The new-password screen is then pushed under the "login" tag.
     */
    private void completeLogin(final String challenge, Context context){
        String tempToken = NordaRex_TempUser.getInstance().getTempToken();
        service.completeLoginWithChallenge(challenge, tempToken, new NordaRex_ServiceCallback() {
            @Override
            public void onSuccess(JsonObject json) {
                loader.stop();
                if (json.has("sessionToken")) {
                    NordaRex_TempUser.getInstance().setTempToken(json.get("sessionToken").getAsString());
                }

                if (json.has("sessionId")) {
                    NordaRex_TempUser.getInstance().setSessionId(json.get("sessionId").getAsString());
                }
                ((NordaRex_OnBoardingActivity) fragment.getActivity()).addFragmentOnTop(new NordaRex_NewPasswordFragment(), "password", "login");
            }

            @Override
            public void onFailure(Throwable throwable) {
                loader.stop();
                NordaRex_ServiceUtil.showErrorMessage(fragment.getActivity(), throwable);
            }
        }, context);

    }

    /**
     * Besides the code and temp token, this sends the third-party app name, the social token and
     * type, and persistAccount as false.
     */
    private void completeSocialLogin(final String challenge, Context context) {
        String tempToken = NordaRex_TempUser.getInstance().getTempToken();
        String thirdPartyLoginAppName = NordaRex_Lib4all.getInstance().getThirdPartyLoginAppName();
        String socialToken = NordaRex_TempUser.getInstance().getSocialToken();
        int socialType = NordaRex_TempUser.getInstance().getSocialType();
        Boolean persistAccount = false;
        service.completeLoginWithChallenge(challenge, tempToken, thirdPartyLoginAppName, socialToken, socialType, persistAccount, new NordaRex_ServiceCallback() {
            @Override
            public void onSuccess(JsonObject json) {
                loader.stop();

                if (json.has("sessionToken")) {
                    NordaRex_TempUser.getInstance().setTempToken(json.get("sessionToken").getAsString());
                }

                if (json.has("sessionId")) {
                    NordaRex_TempUser.getInstance().setSessionId(json.get("sessionId").getAsString());
                }

                // When CPF is required, a personal-data screen is pushed once for each
                // lacking-data entry equal to "cpf", ignoring case. onUserLogged is called when
                // CPF is not required or no lacking-data entry asks for it.
                if (NordaRex_Lib4all.isNeedsCpf()) {
                    // Example: with CPF required and lacking data ["email", "CPF"], one
                    // personal-data screen is pushed and onUserLogged is not called. With null or
                    // empty lacking data, onUserLogged is called.
                    boolean cpfLacking = false;
                    JsonArray lackingDataJson = NordaRex_TempUser.getInstance().getLackingAccountData();
                    if (lackingDataJson != null && lackingDataJson.size() > 0){
                        for (int i = 0; i < lackingDataJson.size(); i++){
                            if (lackingDataJson.get(i).getAsString().equalsIgnoreCase("cpf")){
                                cpfLacking = true;
                                NordaRex_PersonalDataFragment personalDataFragment = NordaRex_PersonalDataFragment.completeAccountInstance(false, false, false, true);
                                ((NordaRex_OnBoardingActivity) fragment.getActivity()).addFragmentOnTop(personalDataFragment, "completeData", "login");
                            }
                        }
                    }
                    if (!cpfLacking) {
                        ((NordaRex_OnBoardingActivity) fragment.getActivity()).onUserLogged();
                    }
                } else {
                    ((NordaRex_OnBoardingActivity) fragment.getActivity()).onUserLogged();
                }

            }

            @Override
            public void onFailure(Throwable throwable) {
                loader.stop();
                NordaRex_ServiceUtil.showErrorMessage(fragment.getActivity(), throwable);
            }
        }, context);
    }

    /**
     * The request is sent, success is ignored and a failure is shown as an error message. Callers
     * update the UI without waiting for it.
     */
    private void sendLoginSms(String token, boolean isLogin) {
        // Shared by both branches of changePhoneNumber, which pass true for login and false for
        // customer creation.
        service.sendLoginSms(token, isLogin, new NordaRex_ServiceCallback() {
            @Override
            public void onSuccess(JsonObject json) {

            }

            @Override
            public void onFailure(Throwable throwable) {
                NordaRex_ServiceUtil.showErrorMessage(fragment.getActivity(), throwable);
            }
        });
    }
}
