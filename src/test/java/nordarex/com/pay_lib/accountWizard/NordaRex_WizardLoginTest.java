/*
 * Drives the account wizard's login paths end to end with Robolectric. Each test calls
 * NordaRexPayment.login or signUp on a bare host activity, builds the wizard from the intent that
 * call started, types answers page by page and waits on the main looper until the wizard finishes.
 * Setup has already created the account for PHONE, EMAIL and PASSWORD on a payment server started
 * for each test instance, then cleared the local user. The wizard therefore meets a known account
 * with nobody logged in. Results are read from NordaRexPayment.isLogged, the persisted user, the
 * callback's email and what the server recorded.
 */
package nordarex.com.pay_lib.accountWizard;

import static nordarex.com.pay_lib.accountWizard.WizardScreens.answer;
import static nordarex.com.pay_lib.accountWizard.WizardScreens.awaitScreen;
import static nordarex.com.pay_lib.accountWizard.WizardScreens.awaitView;
import static nordarex.com.pay_lib.accountWizard.WizardScreens.dialogMessage;
import static nordarex.com.pay_lib.accountWizard.WizardScreens.page;
import static nordarex.com.pay_lib.accountWizard.WizardScreens.started;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.net.Uri;
import android.support.design.widget.TextInputLayout;
import android.widget.EditText;
import android.widget.TextView;

import com.google.gson.JsonObject;

import nordarex.com.pay_lib.LibraryTestSupport;
import nordarex.com.pay_lib.NordaRexPayment;
import nordarex.com.pay_lib.NordaRex_UserPersistence;
import nordarex.com.pay_lib.R;
import nordarex.com.pay_lib.accountWizard.core.NordaRex_AccountCore;
import nordarex.com.pay_lib.accountWizard.core.NordaRex_ConsumerService;
import nordarex.com.pay_lib.accountWizard.core.NordaRex_TempUser;
import nordarex.com.pay_lib.utils.NordaRex_SharedSessionUtil;
import nordarex.server.PaymentServerStub;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.concurrent.atomic.AtomicReference;

/** The account wizard's logins, on its screens against the server stand-in. */
@RunWith(RobolectricTestRunner.class)
public class NordaRex_WizardLoginTest {

    private static final String PHONE = "5551999990002", EMAIL = "bia@example.com", PASSWORD = "segredo1";

    private final Application app = RuntimeEnvironment.getApplication();
    private final PaymentServerStub server = LibraryTestSupport.startServer();
    /**
     * Filled by the callback handed to login or signUp, so a test can check which e-mail the
     * library reported back.
     */
    private final AtomicReference<String> loggedEmail = new AtomicReference<>();
    private Activity host;

    @Before
    public void customerSignedUpElsewhere() throws Exception {
        // The account is created and logged in through the library, then the local user is cleared
        // again. The server keeps the account while the device holds no session.
        NordaRex_UserPersistence.getInstance().clearUser();
        LibraryTestSupport.signUpAndLogIn(server, PHONE, EMAIL, PASSWORD);
        NordaRex_UserPersistence.getInstance().clearUser();
        // The wizard is never started directly: started(host, ...) reads the intent that login or
        // signUp fired from this activity, so that call has to come first.
        host = Robolectric.buildActivity(Activity.class).setup().get();
    }

    @After
    public void stopServer() {
        NordaRex_UserPersistence.getInstance().clearUser(); // the next test class may count on nobody logged in
        LibraryTestSupport.stopServer(server);
    }

    /**
     * Waits until the wizard finishes on its own and destroys it before checking the session and
     * the stored e-mail.
     */
    private void assertLoggedInWhenClosed(ActivityController<NordaRex_WizardAccount> wizard) throws InterruptedException {
        awaitScreen(() -> wizard.get().isFinishing());
        wizard.destroy();
        assertTrue(NordaRexPayment.isLogged());
        assertEquals(EMAIL, NordaRex_UserPersistence.getInstance().getUserEmail());
    }

    @Test
    public void logsInWithIdentifierAndPassword() throws Exception {
        // Registers the callback and fires the wizard intent that the next line picks up from
        // host.
        NordaRexPayment.login(host, (token, email, phone) -> loggedEmail.set(email));
        ActivityController<NordaRex_WizardAccount> wizard = started(host, NordaRex_WizardAccount.class);

        answer(wizard.get(), R.id.ed_answer, EMAIL);
        answer(wizard.get(), R.id.password, PASSWORD);
        answer(wizard.get(), R.id.ed_required_field, "12041990"); // the birthdate the account lacks

        assertLoggedInWhenClosed(wizard);
        assertEquals(EMAIL, loggedEmail.get());
        // The shared session is stored as name, e-mail and phone joined by "|", the same three
        // parts that saveSharedSessionAccount takes in the last test.
        assertEquals("Ana Souza|" + EMAIL + "|" + PHONE, NordaRex_SharedSessionUtil.getSharedSessionAccountUser(app));
    }

    @Test
    public void refusesAWrongPasswordAndSendsAnUnknownIdentifierToSignUp() throws Exception {
        NordaRexPayment.login(host, (token, email, phone) -> loggedEmail.set(email));
        ActivityController<NordaRex_WizardAccount> wizard = started(host, NordaRex_WizardAccount.class);
        // "bia@example" has no dot after the @, so the identifier page keeps its error and stays
        // on screen, and the next answer goes to the same field.
        answer(wizard.get(), R.id.ed_answer, "bia@example");
        assertEquals("Celular ou e-mail inválido", ((TextInputLayout) page(wizard.get()).findViewById(R.id.input_layout_identifier)).getError().toString());
        answer(wizard.get(), R.id.ed_answer, EMAIL);
        answer(wizard.get(), R.id.password, "errada99");
        // The wrong password is only known after the server replies, so the test waits for the
        // dialog instead of reading it at once.
        awaitScreen(() -> dialogMessage() != null);
        assertEquals("Senha incorreta.", dialogMessage());
        assertFalse(NordaRexPayment.isLogged());
        // A refused password leaves the wizard open.
        assertFalse(wizard.get().isFinishing());

        // Called without a callback. The new wizard comes from a fresh intent on host, not from
        // the first wizard.
        NordaRexPayment.login(host);
        ActivityController<NordaRex_WizardAccount> unknown = started(host, NordaRex_WizardAccount.class);
        answer(unknown.get(), R.id.ed_answer, "novo@example.com");
        // An identifier the server doesn't know closes the wizard and opens another with type
        // WIZ_SIGNUP. The typed e-mail is carried over in NordaRex_TempUser.
        awaitScreen(() -> unknown.get().isFinishing());
        assertEquals(NordaRex_WizardAccount.WIZ_SIGNUP, shadowOf(unknown.get()).getNextStartedActivity().getIntExtra("type", 0));
        assertEquals("novo@example.com", NordaRex_TempUser.getInstance().getUserEmail());
    }

    @Test
    public void newDeviceConfirmsThePasswordLoginWithTheSmsCode() throws Exception {
        app.getSharedPreferences("nordarex_device", 0).edit().clear().commit(); // another installation
        NordaRexPayment.login(host, (token, email, phone) -> loggedEmail.set(email));
        ActivityController<NordaRex_WizardAccount> first = started(host, NordaRex_WizardAccount.class);
        // The number is typed formatted. The code has to reach the server as PHONE, because the
        // wait below checks lastCodeSentTo(PHONE).
        answer(first.get(), R.id.ed_answer, "(51) 99999-0002");
        answer(first.get(), R.id.password, PASSWORD);

        // With the device data cleared, a right password is not enough: the wizard closes, an SMS
        // code goes out and the session is not yet open.
        awaitScreen(() -> first.get().isFinishing() && server.lastCodeSentTo(PHONE) != null);
        assertFalse(NordaRexPayment.isLogged());
        // The challenge wizard is the one the first wizard started, so it is built before the
        // first is destroyed.
        ActivityController<NordaRex_WizardAccount> challenge = started(first.get(), NordaRex_WizardAccount.class);
        first.destroy();
        assertEquals("Insira o código que enviamos por SMS para confirmar as informações",
                ((TextView) awaitView(challenge.get(), android.R.id.title)).getText().toString());
        String code = server.lastCodeSentTo(PHONE);
        // Each box gets one character of the code, so the code must be at least six characters
        // long.
        int[] boxes = {R.id.challenge1, R.id.challenge2, R.id.challenge3, R.id.challenge4, R.id.challenge5, R.id.challenge6};
        for (int i = 0; i < 6; i++) {
            ((EditText) awaitView(challenge.get(), boxes[i])).setText(code.substring(i, i + 1));
        }

        assertLoggedInWhenClosed(challenge);
        assertEquals(EMAIL, loggedEmail.get());
    }

    @Test
    public void socialLoginThroughTheWebTunnelJoinsTheAccountWithTheSameEmail() throws Exception {
        NordaRexPayment.signUp(host, (token, email, phone) -> loggedEmail.set(email));
        ActivityController<NordaRex_WizardAccount> wizard = started(host, NordaRex_WizardAccount.class);
        // The social button opens a web page whose URI carries the tunnelToken the server needs to
        // finish the social login.
        awaitView(wizard.get(), R.id.btn_social_login).performClick();
        awaitScreen(() -> shadowOf(wizard.get()).peekNextStartedActivity() != null);
        Uri webPage = shadowOf(wizard.get()).getNextStartedActivity().getData();
        // Pausing and stopping the wizard matches leaving it in the background while the browser
        // shows the page.
        wizard.pause().stop(); // the web page is on screen

        // The server completes the tunnel for "fb-bia" with EMAIL, the e-mail of the account made
        // in setup.
        server.completeSocialLogin(webPage.getQueryParameter("tunnelToken"), "fb-bia", "Bia Lima", EMAIL);
        awaitScreen(() -> shadowOf(wizard.get()).peekNextStartedActivity() != null);
        Intent back = shadowOf(wizard.get()).getNextStartedActivity();
        // The wizard comes back to the front as the same instance, which holds the social login.
        assertEquals(NordaRex_WizardAccount.class.getName(), back.getComponent().getClassName());
        assertTrue((back.getFlags() & Intent.FLAG_ACTIVITY_SINGLE_TOP) != 0);
        // newIntent delivers the return intent to the same controller, then restart, start and
        // resume bring it back to the front.
        wizard.newIntent(back).restart().start().resume();

        // The social e-mail matches an account that has a password, so the wizard closes and opens
        // a password page for that account.
        awaitScreen(() -> wizard.get().isFinishing());
        ActivityController<NordaRex_WizardAccount> password = started(wizard.get(), NordaRex_WizardAccount.class);
        wizard.destroy();
        // Asking for a new password makes the server send a code to EMAIL, and that code is
        // accepted as the password.
        awaitView(password.get(), R.id.forgot_password).performClick(); // "Esqueci minha senha"
        awaitScreen(() -> server.lastCodeSentTo(EMAIL) != null);
        answer(password.get(), R.id.password, server.lastCodeSentTo(EMAIL)); // the provisional password
        assertLoggedInWhenClosed(password);
        assertEquals(EMAIL, loggedEmail.get());

        AtomicReference<JsonObject> again = new AtomicReference<>(); // the next Facebook (type 1) login finds the account
        // Type 1 and "fb-bia" are the same social identity used above. A failure throws inside the
        // callback instead of returning.
        NordaRex_AccountCore.getNetwork().thirdPartyLogin(app, "fb-bia", 1, false, new NordaRex_ConsumerService.OnTaskCompleted() {
            @Override
            public void onSuccess(Object result, int code, int tag) {
                again.set((JsonObject) result);
            }

            @Override
            public void onFailure(Throwable e, int tag) {
                throw new AssertionError(e);
            }
        });
        // hasAccount true shows the social identity now belongs to the account with EMAIL.
        assertTrue(LibraryTestSupport.await(again).get("hasAccount").getAsBoolean());
    }

    @Test
    public void sharedSessionLogsInWithTheAccountSavedOnTheDevice() throws Exception {
        // With an account saved on the device, login opens NordaRex_SharedSessionActivity instead
        // of the wizard and greets it by the saved name.
        NordaRex_SharedSessionUtil.saveSharedSessionAccount(app, "Ana Souza", EMAIL, PHONE);
        NordaRexPayment.login(host);
        NordaRex_SharedSessionActivity shared = started(host, NordaRex_SharedSessionActivity.class).get();
        assertEquals("Bem vindo, Ana Souza", ((TextView) shared.findViewById(R.id.tv_title)).getText().toString());

        // Using the same account closes this screen and opens a wizard that starts at the
        // password, with no identifier page.
        shared.findViewById(R.id.use_same_account).performClick();
        awaitScreen(shared::isFinishing);
        ActivityController<NordaRex_WizardAccount> wizard = started(shared, NordaRex_WizardAccount.class);
        answer(wizard.get(), R.id.password, PASSWORD);
        answer(wizard.get(), R.id.ed_required_field, "12041990"); // the birthdate the account lacks

        assertLoggedInWhenClosed(wizard);
    }
}
