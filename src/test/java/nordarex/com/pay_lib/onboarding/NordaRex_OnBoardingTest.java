package nordarex.com.pay_lib.onboarding;

import static nordarex.com.pay_lib.LibraryTestSupport.awaitUntil;
import static nordarex.com.pay_lib.LibraryTestSupport.call;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.TextView;

import nordarex.com.pay_lib.LibraryTestSupport;
import nordarex.com.pay_lib.NordaRexPayment;
import nordarex.com.pay_lib.NordaRex_UserPersistence;
import nordarex.com.pay_lib.R;
import nordarex.com.pay_lib.accountWizard.core.NordaRex_TempUser;
import nordarex.com.pay_lib.core.NordaRex_ConsumerService;
import nordarex.com.pay_lib.onboarding.ui.activity.NordaRex_OnBoardingActivity;
import nordarex.com.pay_lib.onboarding.ui.fragment.NordaRex_ChallengeFragment;
import nordarex.com.pay_lib.onboarding.ui.fragment.NordaRex_NewPasswordFragment;
import nordarex.com.pay_lib.onboarding.ui.fragment.NordaRex_PasswordFragment;
import nordarex.com.pay_lib.utils.NordaRex_SharedSessionUtil;
import nordarex.server.PaymentServerStub;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.concurrent.atomic.AtomicReference;

/** O1-O4: the onboarding screens (NordaRexPayment.newLogin) driven as a person uses them, against the server stand-in. */
@RunWith(RobolectricTestRunner.class)
public class NordaRex_OnBoardingTest {

    private static final String PHONE = "5551988887777", EMAIL = "bia@example.com", PASSWORD = "Bz7kq2wx";

    private final Application app = RuntimeEnvironment.getApplication();
    private final PaymentServerStub server = LibraryTestSupport.startServer();
    private final AtomicReference<String> loggedEmail = new AtomicReference<>();
    private NordaRex_OnBoardingActivity activity;

    @Before
    public void loggedOut() {
        NordaRex_UserPersistence.getInstance().clearUser(); // the library's storage outlives a test here
        NordaRex_SharedSessionUtil.removeSharedSessionAccount(app);
        NordaRex_TempUser.getInstance().clearUser();
    }

    @After
    public void stopServer() {
        LibraryTestSupport.stopServer(server);
    }

    @Test
    public void logsInByIdentifierThenPassword() throws Exception {
        createCustomer(PHONE, EMAIL, PASSWORD);
        openOnBoarding();

        type(R.id.et_identifier, EMAIL);
        click(R.id.btn_login_next);
        awaitScreen(NordaRex_PasswordFragment.class);
        type(R.id.et_password, PASSWORD);
        click(R.id.btn_password_next);

        awaitUntil(() -> loggedEmail.get() != null);
        assertEquals(EMAIL, loggedEmail.get());
        assertTrue(NordaRexPayment.isLogged());
        assertEquals(PHONE, NordaRex_UserPersistence.getInstance().getUserPhone());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void logsInBySmsCodeAndSetsAPasswordWhenTheAccountHasNone() throws Exception {
        createSocialCustomer(PHONE, EMAIL);
        openOnBoarding();

        type(R.id.et_identifier, "(51) 98888-7777");
        click(R.id.btn_login_next);
        awaitScreen(NordaRex_ChallengeFragment.class);
        typeCode(server.lastCodeSentTo(PHONE));
        awaitScreen(NordaRex_NewPasswordFragment.class);
        type(R.id.et_password, PASSWORD);
        type(R.id.et_password_confirmation, PASSWORD);
        click(R.id.btn_new_password_next);

        awaitUntil(() -> loggedEmail.get() != null);
        assertEquals(EMAIL, loggedEmail.get());
        assertTrue(NordaRexPayment.isLogged());
        String loginToken = call(cb -> new NordaRex_ConsumerService(null).startLogin(app, EMAIL, cb)).get("loginToken").getAsString();
        call(cb -> new NordaRex_ConsumerService(null).completeLoginWithPassword(PASSWORD, loginToken, cb, app));
    }

    // ---------------------------------------------------------------- the person's part

    /** A customer who signed up through a social login, so the account has no password. */
    private void createSocialCustomer(String phone, String email) throws InterruptedException {
        NordaRex_ConsumerService service = new NordaRex_ConsumerService(null);
        String creationToken = call(cb -> service.startCustomerCreation(app, phone, email, null, true, cb)).get("creationToken").getAsString();
        call(cb -> service.completeCustomerCreation(creationToken, null, null, phone, email, null, "Bia Lima", "1990-04-12",
                server.lastCodeSentTo(phone), null, "social-bia", 1, true, cb, app));
    }

    private void typeCode(String code) {
        int[] pins = {R.id.et_pin1, R.id.et_pin2, R.id.et_pin3, R.id.et_pin4, R.id.et_pin5, R.id.et_pin6};
        for (int i = 0; i < pins.length; i++) {
            type(pins[i], code.substring(i, i + 1));
        }
    }


    private void createCustomer(String phone, String email, String password) throws InterruptedException {
        NordaRex_ConsumerService service = new NordaRex_ConsumerService(null);
        String creationToken = call(cb -> service.startCustomerCreation(app, phone, email, null, true, cb)).get("creationToken").getAsString();
        call(cb -> service.completeCustomerCreation(creationToken, phone, email, null, "Bia Lima", "1990-04-12", server.lastCodeSentTo(phone), password, cb, app));
    }

    private void openOnBoarding() throws Exception {
        NordaRexPayment.newLogin(app, (token, email, phone) -> loggedEmail.set(email));
        Intent intent = shadowOf(app).getNextStartedActivity();
        assertEquals(NordaRex_OnBoardingActivity.class.getName(), intent.getComponent().getClassName());
        activity = Robolectric.buildActivity(NordaRex_OnBoardingActivity.class, intent).setup().get();
    }

    private Fragment top() {
        return activity.getSupportFragmentManager().findFragmentById(R.id.onboarding_content);
    }

    private View view(int id) {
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
        assertTrue(screen.getSimpleName(), screen.isInstance(top()));
    }
}
