/*
 * Exercises sign-up through the wizard pages (name, phone, SMS code, e-mail, CPF, birthdate,
 * password and terms) against a payment server made per test, starting with nobody logged in. One
 * test walks the whole path and checks the password rules through the dialog messages they raise.
 * Another tears the activity down while the birthdate page is still animating in, with frames
 * under the test's control. The last first creates a social account without a password for the
 * phone, then checks that the wizard turns the sign-up into a code login that stores the new
 * password.
 */
package nordarex.com.pay_lib.accountWizard;

import static nordarex.com.pay_lib.accountWizard.WizardScreens.answer;
import static nordarex.com.pay_lib.accountWizard.WizardScreens.awaitScreen;
import static nordarex.com.pay_lib.accountWizard.WizardScreens.awaitView;
import static nordarex.com.pay_lib.accountWizard.WizardScreens.dialogMessage;
import static nordarex.com.pay_lib.accountWizard.WizardScreens.page;
import static nordarex.com.pay_lib.accountWizard.WizardScreens.started;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Application;
import android.content.DialogInterface;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;

import nordarex.com.pay_lib.LibraryTestSupport;
import nordarex.com.pay_lib.NordaRexPayment;
import nordarex.com.pay_lib.NordaRex_UserPersistence;
import nordarex.com.pay_lib.R;
import nordarex.com.pay_lib.core.NordaRex_ConsumerService;
import nordarex.server.PaymentServerStub;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

/** Signing up on the account wizard's screens against the server stand-in, and its password and terms rules. */
@RunWith(RobolectricTestRunner.class)
public class NordaRex_WizardSignUpTest {

    private static final String PHONE = "5551999990003", EMAIL = "carla@example.com";

    private final PaymentServerStub server = LibraryTestSupport.startServer();
    private Activity host;

    @Before
    public void nobodyLoggedIn() {
        NordaRex_UserPersistence.getInstance().clearUser();
        // signUp fires its intent from this activity, and started() reads it from there.
        host = Robolectric.buildActivity(Activity.class).setup().get();
    }

    @After
    public void stopServer() {
        NordaRex_UserPersistence.getInstance().clearUser(); // the next test class may count on nobody logged in
        LibraryTestSupport.stopServer(server);
    }

    @Test
    public void signsUpOnTheWizardScreensWithinThePasswordAndTermsRules() throws Exception {
        AtomicReference<String> loggedEmail = new AtomicReference<>();
        NordaRexPayment.signUp(host, (token, email, phone) -> loggedEmail.set(email));
        ActivityController<NordaRex_WizardAccount> controller = started(host, NordaRex_WizardAccount.class);
        NordaRex_WizardAccount wizard = controller.get();

        upToTheBirthdate(wizard);
        View window = wizard.getWindow().getDecorView();
        // Waits for any loading overlay to go before typing the birthdate.
        awaitScreen(() -> window.findViewById(R.id.overlay_loading_logo) == null);
        assertEquals(null, window.findViewById(R.id.overlay_loading_logo)); // no spinner covers the birthdate page
        answer(wizard, R.id.ed_answer, "12/04/1990");
        // "999990" appears in PHONE (5551999990003), so this password is refused with the
        // phone-digits message.
        answer(wizard, R.id.password, "Xk999990");
        assertEquals("Senha não pode conter dígitos do telefone", dialogMessage());
        // A valid first entry moves to the confirmation. "Tz8#kq40" differs from it, so the
        // confirmation fails and the entry is asked again.
        answer(wizard, R.id.password, "Tz8#kq41");
        answer(wizard, R.id.password, "Tz8#kq40");
        assertEquals(wizard.getString(R.string.newSignup_verifyInsertedPin), dialogMessage());
        // Matches the first entry, which passes the password step.
        answer(wizard, R.id.password, "Tz8#kq41");
        awaitView(wizard, R.id.action).performClick();
        // The terms checkbox starts unchecked, so the first tap on the action button only shows
        // this dialog.
        assertTrue(dialogMessage().startsWith("Você deve aceitar os termos de uso"));
        ((CheckBox) page(wizard).findViewById(R.id.checkbox)).setChecked(true);
        page(wizard).findViewById(R.id.action).performClick();
        awaitView(wizard, R.id.exit).performClick();
        assertTrue(wizard.isFinishing());
        controller.destroy();

        assertTrue(NordaRexPayment.isLogged());
        assertEquals(EMAIL, loggedEmail.get());
        // The persisted full name is the one typed on the first page of upToTheBirthdate.
        assertEquals("Carla Dias", NordaRexPayment.getPersistedUser().getString("fullName"));
    }

    /** Name, phone, the code sent to it, e-mail and CPF, up to the birthdate page. */
    private void upToTheBirthdate(NordaRex_WizardAccount wizard) throws InterruptedException {
        answer(wizard, R.id.ed_answer, "Carla Dias");
        // Each awaitView blocks until the next page shows a view with that id, so the answer after
        // it types into the right page.
        awaitView(wizard, R.id.input_layout_phone);
        answer(wizard, R.id.ed_answer, "(51) 99999-0003");
        int[] boxes = {R.id.challenge1, R.id.challenge2, R.id.challenge3, R.id.challenge4, R.id.challenge5, R.id.challenge6};
        for (int i = 0; i < 6; i++) {
            ((EditText) awaitView(wizard, boxes[i])).setText(server.lastCodeSentTo(PHONE).substring(i, i + 1));
        }
        awaitView(wizard, R.id.input_layout_email);
        answer(wizard, R.id.ed_answer, EMAIL);
        awaitView(wizard, R.id.input_layout_name);
        answer(wizard, R.id.ed_answer, "529.982.247-25");
        awaitView(wizard, R.id.input_layout_phone);
    }

    @Test
    public void leavingAsTheBirthdatePageSlidesInDoesNotCrash() throws Exception {
        NordaRexPayment.signUp(host);
        ActivityController<NordaRex_WizardAccount> controller = started(host, NordaRex_WizardAccount.class);
        ShadowChoreographer.setPaused(true); // frames only as the test's clock moves, so the page's first 350 ms can be caught
        try {
            upToTheBirthdate(controller.get());
            controller.pause().stop().destroy(); // the person leaves (or turns the phone) as the page slides in
            ShadowLooper.idleMainLooper(350, TimeUnit.MILLISECONDS); // the page asks for the keyboard again: a crash would end the test here
        } finally {
            // Paused frames are global to Robolectric, so they are resumed in finally even when
            // the test fails.
            ShadowChoreographer.setPaused(false);
        }
    }

    @Test
    public void aPhoneWithAnAccountWithoutPasswordLogsInByCodeAndKeepsTheNewPassword() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        NordaRex_ConsumerService service = new NordaRex_ConsumerService(null);
        // The creation token from the first call ties the second call to this phone and e-mail.
        String creationToken = LibraryTestSupport.call(cb -> service.startCustomerCreation(app, PHONE, EMAIL, null, true, cb)).get("creationToken").getAsString();
        // The account is finished with the code sent to PHONE and a social identity, leaving it
        // with no password.
        LibraryTestSupport.call(cb -> service.completeCustomerCreation(creationToken, null, null, PHONE, EMAIL, null, "Carla Dias", "1990-04-12",
                server.lastCodeSentTo(PHONE), null, "social-carla", 1, true, cb, app)); // a social account: no password
        NordaRexPayment.signUp(host);
        ActivityController<NordaRex_WizardAccount> controller = started(host, NordaRex_WizardAccount.class);
        NordaRex_WizardAccount wizard = controller.get();

        answer(wizard, R.id.ed_answer, "Carla Dias");
        awaitView(wizard, R.id.input_layout_phone);
        answer(wizard, R.id.ed_answer, "(51) 99999-0003");
        // Typing a phone that already has an account makes the wizard offer a login instead of
        // going on with the sign-up.
        awaitScreen(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog); // "já possui uma conta, deseja fazer login?"
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Accepting sends a fresh code and opens the code page, so the test waits for both.
        awaitScreen(() -> server.lastCodeSentTo(PHONE) != null && page(wizard).findViewById(R.id.challenge1) != null);
        int[] boxes = {R.id.challenge1, R.id.challenge2, R.id.challenge3, R.id.challenge4, R.id.challenge5, R.id.challenge6};
        for (int i = 0; i < 6; i++) {
            ((EditText) awaitView(wizard, boxes[i])).setText(server.lastCodeSentTo(PHONE).substring(i, i + 1));
        }
        // The first entry sets the new password and the second confirms it.
        answer(wizard, R.id.password, "Tz8#kq41");
        answer(wizard, R.id.password, "Tz8#kq41");
        awaitScreen(wizard::isFinishing);
        controller.destroy();

        assertTrue(NordaRexPayment.isLogged());
        // startLogin reports hasPassword, which was false before this test set a password.
        assertTrue(LibraryTestSupport.call(cb -> service.startLogin(app, PHONE, cb)).get("hasPassword").getAsBoolean()); // the new password was set
    }
}
