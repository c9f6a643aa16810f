/*
 * Robolectric tests of the onboarding screens opened by newLogin or callLoginWithPayment, run
 * against a PaymentServerStub. They cover log-in by password, by SMS code and by a code e-mailed
 * for a forgotten password, as well as sign-up, adding a card and the refusal of bad input.
 * Customers needed beforehand are created straight through NordaRex_ConsumerService, and every
 * code a screen asks for is read from the server with lastCodeSentTo. The tests type into and
 * click views of the fragment in onboarding_content and wait for the next screen with awaitScreen
 * or awaitUntil. A finished log-in shows up through the newLogin callback, which stores the e-mail
 * in loggedEmail.
 */
package nordarex.com.pay_lib.onboarding;

import static nordarex.com.pay_lib.LibraryTestSupport.awaitUntil;
import static nordarex.com.pay_lib.LibraryTestSupport.call;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.TextView;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import nordarex.com.pay_lib.LibraryTestSupport;
import nordarex.com.pay_lib.NordaRexPayment;
import nordarex.com.pay_lib.NordaRex_Lib4all;
import nordarex.com.pay_lib.NordaRex_UserPersistence;
import nordarex.com.pay_lib.R;
import nordarex.com.pay_lib.accountWizard.core.NordaRex_TempUser;
import nordarex.com.pay_lib.accountWizardAuxFlow.NordaRex_SignInPayFluxActivity;
import nordarex.com.pay_lib.core.NordaRex_ConsumerService;
import nordarex.com.pay_lib.onboarding.ui.activity.NordaRex_OnBoardingActivity;
import nordarex.com.pay_lib.onboarding.ui.fragment.NordaRex_ChallengeFragment;
import nordarex.com.pay_lib.onboarding.ui.fragment.NordaRex_CreditCardFragment;
import nordarex.com.pay_lib.onboarding.ui.fragment.NordaRex_LoginFragment;
import nordarex.com.pay_lib.onboarding.ui.fragment.NordaRex_NewPasswordFragment;
import nordarex.com.pay_lib.onboarding.ui.fragment.NordaRex_PasswordFragment;
import nordarex.com.pay_lib.onboarding.ui.fragment.NordaRex_PersonalDataFragment;
import nordarex.com.pay_lib.onboarding.ui.fragment.NordaRex_WelcomeFragment;
import nordarex.com.pay_lib.utils.NordaRex_SharedSessionUtil;
import nordarex.server.PaymentServerStub;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.concurrent.atomic.AtomicReference;

/**
 * The onboarding screens (NordaRexPayment.newLogin, callLoginWithPayment) driven as a person uses them,
 * against the server stand-in; then the checks and error replies those screens rest on.
 */
@RunWith(RobolectricTestRunner.class)
public class NordaRex_OnBoardingTest {

    /**
     * Stored phones carry a leading 55, while the screens get the local form, such as "(51)
     * 98888-7777" for PHONE.
     */
    private static final String PHONE = "5551988887777", EMAIL = "bia@example.com", PASSWORD = "Bz7kq2wx";
    private static final String NEW_PHONE = "5551977776666", NEW_EMAIL = "caio@example.com";

    /**
     * newLogin starts the onboarding from this application, so its shadow holds the started
     * intent.
     */
    private final Application app = RuntimeEnvironment.getApplication();
    private final PaymentServerStub server = LibraryTestSupport.startServer();
    /**
     * This stays null until the newLogin callback fires, which tests wait on as the sign that the
     * log-in is done.
     */
    private final AtomicReference<String> loggedEmail = new AtomicReference<>();
    /**
     * Set by open; every view lookup goes through this activity's fragment container.
     */
    private NordaRex_OnBoardingActivity activity;

    @Before
    public void loggedOut() {
        NordaRex_UserPersistence.getInstance().clearUser(); // the library's storage outlives a test here
        // The shared session account is removed too, because
        // addsACardInThePayFlowAndOpensThePayScreenOnce waits for one to appear.
        NordaRex_SharedSessionUtil.removeSharedSessionAccount(app);
        NordaRex_TempUser.getInstance().clearUser();
    }

    @After
    public void stopServer() {
        // The flag is static library state, so without this reset a later test would start with
        // the pay flow's value.
        NordaRex_Lib4all.setAddCCAndPay(false); // set by callLoginWithPayment
        LibraryTestSupport.stopServer(server);
    }

    @Test
    public void logsInByIdentifierThenPassword() throws Exception {
        createCustomer(PHONE, EMAIL, PASSWORD);
        openOnBoarding();

        type(R.id.et_identifier, EMAIL);
        click(R.id.btn_login_next);
        // A known identifier leads to the password screen.
        awaitScreen(NordaRex_PasswordFragment.class);
        type(R.id.et_password, PASSWORD);
        click(R.id.btn_password_next);

        awaitUntil(() -> loggedEmail.get() != null);
        assertEquals(EMAIL, loggedEmail.get());
        assertTrue(NordaRexPayment.isLogged());
        // The phone is stored from the account that createCustomer made, although only the e-mail
        // was typed.
        assertEquals(PHONE, NordaRex_UserPersistence.getInstance().getUserPhone());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void logsInBySmsCodeFromTheComponentAndGoesOnToPay() throws Exception {
        createSocialCustomer(PHONE, EMAIL); // no password
        Activity host = Robolectric.buildActivity(Activity.class).setup().get(); // the screen with the pay button
        NordaRexPayment.callLoginWithPayment(host);
        open(shadowOf(host).getNextStartedActivity());

        // The account has no password, so this identifier leads to the code screen and then to a
        // new-password screen.
        type(R.id.et_identifier, "(51) 98888-7777");
        click(R.id.btn_login_next);
        awaitScreen(NordaRex_ChallengeFragment.class);
        typeCode(server.lastCodeSentTo(PHONE));
        awaitScreen(NordaRex_NewPasswordFragment.class);
        type(R.id.et_password, PASSWORD);
        type(R.id.et_password_confirmation, PASSWORD);
        click(R.id.btn_new_password_next);

        // In the pay flow, the onboarding activity finishes and starts SignInPayFluxActivity.
        awaitUntil(activity::isFinishing);
        Intent pay = shadowOf(activity).getNextStartedActivity();
        assertEquals(NordaRex_SignInPayFluxActivity.class.getName(), pay.getComponent().getClassName());
        assertTrue(NordaRexPayment.isLogged());
        assertEquals(EMAIL, NordaRex_UserPersistence.getInstance().getUserEmail());
        // Logging in again through the service with the new password, outside the screens, shows
        // that the server stored it.
        String loginToken = call(cb -> new NordaRex_ConsumerService(null).startLogin(app, EMAIL, cb)).get("loginToken").getAsString();
        call(cb -> new NordaRex_ConsumerService(null).completeLoginWithPassword(PASSWORD, loginToken, cb, app)); // the password was set
    }

    @Test
    public void signsUpAnUnknownIdentifier() throws Exception {
        openOnBoarding();
        signUpOnScreens();

        // Closing the welcome alert ends sign-up without a card, and the callback receives
        // NEW_EMAIL.
        click(R.id.iv_close_alert);

        assertEquals(NEW_EMAIL, loggedEmail.get());
        // Traced: "(51) 97777-6666" becomes 5551977776666, and "25/08/1991" becomes 1991-08-25.
        JsonObject account = call(cb -> new NordaRex_ConsumerService(NordaRexPayment.getUserSessionToken()).getAccountData(cb));
        assertEquals("Caio Prado", account.get("fullName").getAsString());
        assertEquals(NEW_PHONE, account.get("phoneNumber").getAsString());
        assertEquals("1991-08-25", account.get("birthdate").getAsString());
    }

    @Test
    public void signUpKeepsThePhoneChangedOnTheCodeScreen() throws Exception {
        openOnBoarding();
        personalDataOnScreens();

        click(R.id.tv_edit_phone); // a typo in the phone
        type(R.id.et_phone_number, "(51) 96666-5555");
        ((TextView) view(R.id.et_phone_number)).onEditorAction(EditorInfo.IME_ACTION_DONE);
        awaitUntil(() -> server.lastCodeSentTo("5551966665555") != null);
        typeCode(server.lastCodeSentTo("5551966665555"));
        awaitScreen(NordaRex_NewPasswordFragment.class);
        type(R.id.et_password, PASSWORD);
        type(R.id.et_password_confirmation, PASSWORD);
        click(R.id.btn_new_password_next);
        awaitScreen(NordaRex_WelcomeFragment.class);

        // Both the phone stored locally and the phone on the account are the corrected number, not
        // NEW_PHONE.
        assertEquals("5551966665555", NordaRex_UserPersistence.getInstance().getUserPhone()); // the phone the callback gets
        assertEquals("5551966665555", call(cb -> new NordaRex_ConsumerService(NordaRexPayment.getUserSessionToken()).getAccountData(cb)).get("phoneNumber").getAsString());
    }

    @Test
    public void addsACardAfterSigningUp() throws Exception {
        openOnBoarding();
        signUpOnScreens();

        addCardOnScreens();

        awaitUntil(() -> loggedEmail.get() != null);
        // Adding a card ends the activity with RESULT_OK.
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        JsonArray cards = call(cb -> new NordaRex_ConsumerService(NordaRexPayment.getUserSessionToken()).getUserCardList(app, cb)).getAsJsonArray("cardList");
        assertEquals(1, cards.size());
        assertEquals("1111", cards.get(0).getAsJsonObject().get("lastDigits").getAsString());
        // The card just added becomes the library's active card.
        assertEquals(cards.get(0).getAsJsonObject().get("cardId").getAsString(), NordaRex_Lib4all.getInstance().getActiveCC().getCreditCardId());
    }

    @Test
    public void addsACardInThePayFlowAndOpensThePayScreenOnce() throws Exception {
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        NordaRexPayment.callLoginWithPayment(host);
        open(shadowOf(host).getNextStartedActivity());
        signUpOnScreens();
        addCardOnScreens();

        awaitUntil(() -> NordaRex_SharedSessionUtil.getSharedSessionAccountUser(app) != null); // the login is finalised
        Intent pay = shadowOf(activity).getNextStartedActivity();
        // A second started intent would mean the pay screen was opened twice.
        assertNull(shadowOf(activity).getNextStartedActivity()); // one pay screen
        assertTrue(pay.getBooleanExtra(NordaRex_SignInPayFluxActivity.EXTRA_JUST_PAY, false));
    }

    @Test
    public void recoversThePasswordByEmail() throws Exception {
        createCustomer(PHONE, EMAIL, PASSWORD);
        openOnBoarding();

        type(R.id.et_identifier, EMAIL);
        click(R.id.btn_login_next);
        awaitScreen(NordaRex_PasswordFragment.class);
        // Forgetting the password sends a code to the e-mail and opens a dialog titled "Esqueceu
        // sua senha?".
        click(R.id.tv_forgot_password);
        awaitUntil(() -> server.lastCodeSentTo(EMAIL) != null && ShadowDialog.getLatestDialog() != null);
        assertEquals("Esqueceu sua senha?", dialogText(R.id.title));
        ShadowDialog.getLatestDialog().dismiss();

        // The e-mailed code is typed in the password field and accepted as the password.
        type(R.id.et_password, server.lastCodeSentTo(EMAIL));
        click(R.id.btn_password_next);
        awaitUntil(() -> loggedEmail.get() != null);
        assertEquals(EMAIL, loggedEmail.get());
        assertTrue(NordaRexPayment.isLogged());
    }

    // ---------------------------------------------------------------- rules and error paths

    @Test
    public void aWrongPasswordShowsTheErrorAndThreeBlockTheAccount() throws Exception {
        createCustomer(PHONE, EMAIL, PASSWORD);
        openOnBoarding();
        type(R.id.et_identifier, EMAIL);
        click(R.id.btn_login_next);
        awaitScreen(NordaRex_PasswordFragment.class);

        type(R.id.et_password, "Outra123");
        click(R.id.btn_password_next);
        awaitUntil(() -> ShadowDialog.getLatestDialog() != null);
        assertEquals("Senha incorreta.", dialogText(R.id.message));
        assertFalse(NordaRexPayment.isLogged());

        // The field still holds "Outra123", so these clicks make the second and third wrong tries,
        // and the third blocks the account.
        click(R.id.btn_password_next);
        click(R.id.btn_password_next);
        awaitUntil(() -> "Senha bloqueada".equals(dialogText(R.id.title)));
        assertEquals("Senha bloqueada", dialogText(R.id.title));
        assertNotNull(server.lastCodeSentTo(EMAIL)); // the provisional password
        assertFalse(NordaRexPayment.isLogged());
        // A blocked account keeps the onboarding open.
        assertFalse(activity.isFinishing());
    }

    @Test
    public void signUpRefusesInvalidDataAndAWrongCode() throws Exception {
        openOnBoarding();
        // An e-mail with nothing after the @ is refused on the screen, with no screen change.
        type(R.id.et_identifier, "caio@");
        click(R.id.btn_login_next);
        assertSnackbar("Celular ou e-mail inválido");
        assertTrue(top() instanceof NordaRex_LoginFragment);

        type(R.id.et_identifier, NEW_EMAIL);
        click(R.id.btn_login_next);
        awaitScreen(NordaRex_PersonalDataFragment.class);
        // A single word in the name field is refused; the terms check comes after the name check.
        type(R.id.et_complete_name, "Caio");
        type(R.id.et_phone, "(51) 97777-6666");
        type(R.id.et_birthdate, "25/08/1991");
        click(R.id.btn_personal_data_next);
        assertSnackbar("Nome Inválido");
        type(R.id.et_complete_name, "Caio Prado");
        click(R.id.btn_personal_data_next);
        assertSnackbar("Aceite os termos de uso");
        assertTrue(top() instanceof NordaRex_PersonalDataFragment);
        view(R.id.cb_terms).performClick();
        click(R.id.btn_personal_data_next);

        awaitScreen(NordaRex_ChallengeFragment.class);
        String code = server.lastCodeSentTo(NEW_PHONE);
        // This picks any six-digit code but the real one: "000000", or "111111" when the real code
        // is "000000".
        typeCode(code.equals("000000") ? "111111" : "000000");
        awaitUntil(() -> ShadowDialog.getLatestDialog() != null);
        assertEquals("Código inválido.", dialogText(R.id.message));
        // A wrong code empties the pin boxes, and the code screen stays on top.
        assertEquals("", ((TextView) view(R.id.et_pin6)).getText().toString());
        assertTrue(top() instanceof NordaRex_ChallengeFragment);
        typeCode(code);

        awaitScreen(NordaRex_NewPasswordFragment.class);
        // The refused candidates are three characters long, one with the phone's last nine digits,
        // and a lowercase word from the name field followed by digits; each gets the same
        // snackbar.
        for (String weak : new String[]{"Ab1", "x977776666", "caio1957"}) {
            type(R.id.et_password, weak);
            type(R.id.et_password_confirmation, weak);
            click(R.id.btn_new_password_next);
            assertSnackbar("Senha inválida");
        }
        type(R.id.et_password, PASSWORD);
        // The confirmation differs from the password by one trailing character.
        type(R.id.et_password_confirmation, PASSWORD + "x");
        click(R.id.btn_new_password_next);
        assertSnackbar("Senhas não conferem");
        assertTrue(top() instanceof NordaRex_NewPasswordFragment);
        assertFalse(NordaRexPayment.isLogged());
    }

    @Test
    public void theCardFormSendsThePersonBackToAWrongField() throws Exception {
        openOnBoarding();
        signUpOnScreens();
        click(R.id.register_card);
        awaitScreen(NordaRex_CreditCardFragment.class);

        // This number differs only in its last digit from the one addCardOnScreens gets accepted;
        // the form takes it at first.
        type(R.id.et_card_number, "4111111111111112");
        click(R.id.btn_card_next);
        type(R.id.et_card_name, "CAIO");
        click(R.id.btn_card_next);
        // The name field stays shown, so the person fixes it before going on.
        assertSnackbar("Nome inválido");
        assertEquals(View.VISIBLE, view(R.id.card_name_input).getVisibility());
        type(R.id.et_card_name, "CAIO PRADO");
        click(R.id.btn_card_next);
        // "0120" is refused as the expiry.
        type(R.id.et_card_date, "0120");
        click(R.id.btn_card_next);
        assertSnackbar("Data inválida");
        type(R.id.et_card_date, "");
        type(R.id.et_card_date, "1230");
        click(R.id.btn_card_next);
        type(R.id.et_card_cvv, "123");
        click(R.id.btn_card_next);

        // After the CVV, the form goes back to the number field and hides the CVV; no card is
        // saved and the activity stays open.
        awaitUntil(() -> view(R.id.card_number_input).getVisibility() == View.VISIBLE);
        assertEquals(View.VISIBLE, view(R.id.card_number_input).getVisibility());
        assertEquals(View.GONE, view(R.id.card_cvv_input).getVisibility());
        assertFalse(activity.isFinishing());
        assertEquals(0, call(cb -> new NordaRex_ConsumerService(NordaRexPayment.getUserSessionToken()).getUserCardList(app, cb)).getAsJsonArray("cardList").size());
    }

    // ---------------------------------------------------------------- the person's part

    private void createCustomer(String phone, String email, String password) throws InterruptedException {
        NordaRex_ConsumerService service = new NordaRex_ConsumerService(null);
        // Starting the creation sends a code to the phone and returns a creation token; the
        // completion needs both, so this order is fixed.
        String creationToken = call(cb -> service.startCustomerCreation(app, phone, email, null, true, cb)).get("creationToken").getAsString();
        call(cb -> service.completeCustomerCreation(creationToken, phone, email, null, "Bia Lima", "1990-04-12", server.lastCodeSentTo(phone), password, cb, app));
    }

    /** A customer who signed up through a social login, so the account has no password. */
    private void createSocialCustomer(String phone, String email) throws InterruptedException {
        NordaRex_ConsumerService service = new NordaRex_ConsumerService(null);
        String creationToken = call(cb -> service.startCustomerCreation(app, phone, email, null, true, cb)).get("creationToken").getAsString();
        // This longer overload carries a social identifier instead of a password.
        call(cb -> service.completeCustomerCreation(creationToken, null, null, phone, email, null, "Bia Lima", "1990-04-12",
                server.lastCodeSentTo(phone), null, "social-bia", 1, true, cb, app));
    }

    private void openOnBoarding() throws Exception {
        // The callback receives a token, an e-mail and a phone; only the e-mail is kept.
        NordaRexPayment.newLogin(app, (token, email, phone) -> loggedEmail.set(email));
        open(shadowOf(app).getNextStartedActivity());
    }

    private void open(Intent intent) {
        assertEquals(NordaRex_OnBoardingActivity.class.getName(), intent.getComponent().getClassName());
        activity = Robolectric.buildActivity(NordaRex_OnBoardingActivity.class, intent).setup().get();
    }

    /** From the login screen to the welcome screen: an unknown e-mail, personal data, the SMS code, a password. */
    private void signUpOnScreens() throws InterruptedException {
        personalDataOnScreens();
        typeCode(server.lastCodeSentTo(NEW_PHONE));
        awaitScreen(NordaRex_NewPasswordFragment.class);
        type(R.id.et_password, PASSWORD);
        type(R.id.et_password_confirmation, PASSWORD);
        click(R.id.btn_new_password_next);
        awaitScreen(NordaRex_WelcomeFragment.class);
    }

    /** From the login screen to the SMS-code screen: an unknown e-mail and personal data. */
    private void personalDataOnScreens() throws InterruptedException {
        type(R.id.et_identifier, NEW_EMAIL);
        click(R.id.btn_login_next);
        awaitScreen(NordaRex_PersonalDataFragment.class);
        type(R.id.et_complete_name, "Caio Prado");
        type(R.id.et_phone, "(51) 97777-6666");
        type(R.id.et_birthdate, "25/08/1991");
        view(R.id.cb_terms).performClick();
        click(R.id.btn_personal_data_next);
        awaitScreen(NordaRex_ChallengeFragment.class);
    }

    private void addCardOnScreens() throws InterruptedException {
        // register_card on the welcome screen opens the card form.
        click(R.id.register_card);
        awaitScreen(NordaRex_CreditCardFragment.class);
        type(R.id.et_card_number, "4111111111111111");
        // The form asks for one field at a time, and each btn_card_next moves to the next field,
        // so every click must follow its typing.
        click(R.id.btn_card_next);
        type(R.id.et_card_name, "CAIO PRADO");
        click(R.id.btn_card_next);
        type(R.id.et_card_date, "1230");
        click(R.id.btn_card_next);
        type(R.id.et_card_cvv, "123");
        click(R.id.btn_card_next);
    }

    private void typeCode(String code) {
        int[] pins = {R.id.et_pin1, R.id.et_pin2, R.id.et_pin3, R.id.et_pin4, R.id.et_pin5, R.id.et_pin6};
        for (int i = 0; i < pins.length; i++) {
            // One character goes into each pin box; a code shorter than six characters makes
            // substring throw.
            type(pins[i], code.substring(i, i + 1));
        }
    }

    /** The screen on top of the activity's container. */
    private Fragment top() {
        return activity.getSupportFragmentManager().findFragmentById(R.id.onboarding_content);
    }

    private View view(int id) {
        // Views are looked up afresh on each call, so after a screen change they come from the new
        // fragment.
        return top().getView().findViewById(id);
    }

    private void type(int id, String text) {
        ((TextView) view(id)).setText(text);
    }

    private void click(int id) {
        view(id).performClick();
    }

    private void awaitScreen(Class<? extends Fragment> screen) throws InterruptedException {
        awaitUntil(() -> screen.isInstance(top()));
        // The assertion message names the screen that was expected.
        assertTrue(screen.getSimpleName(), screen.isInstance(top()));
    }

    /** The snackbar the screens show their checks in (nordarex_fragment_snackbar). */
    private void assertSnackbar(String text) {
        // 300 ms of main-looper time lets the snackbar appear before the view tree is searched.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        assertTrue(text, shows(activity.getWindow().getDecorView(), text));
        // A snackbar still on screen with the same text could otherwise satisfy a later check.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5)); // it goes away before the next
    }

    private static boolean shows(View view, String text) {
        // This walks the tree depth first and matches only a shown textView1 whose text is exactly
        // the given one.
        if (view.getId() == R.id.textView1 && view.isShown() && text.equals(((TextView) view).getText().toString())) {
            return true;
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            if (shows(((ViewGroup) view).getChildAt(i), text)) {
                return true;
            }
        }
        return false;
    }

    private static String dialogText(int id) {
        // Only the most recent dialog is read.
        return ((TextView) ShadowDialog.getLatestDialog().findViewById(id)).getText().toString();
    }
}
