/*
 * Robolectric tests of the app's start and of its native modules. Each test first clears the
 * library's stored user, builds MainActivity and gathers the modules through AppModules with that
 * activity as current. The tests then call the modules as JavaScript would and check the payment
 * library's state. Logging in goes through LoginManager followed by AppModules.awaitLogged,
 * because the session is stored in the background. One test also starts a local payment server
 * stub and points the library at it.
 */
package com.vallelio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.provider.Settings;

import com.facebook.react.bridge.JavaOnlyMap;
import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.ReadableMap;
import com.vallelio.nativemodules.LoginManager;
import com.vallelio.nativemodules.PermissionSMS;
import com.vallelio.nativemodules.UserManager;

import nordarex.com.pay_lib.NordaRexPayment;
import nordarex.com.pay_lib.NordaRex_AcceptedCards;
import nordarex.com.pay_lib.LibraryTestSupport;
import nordarex.com.pay_lib.NordaRex_Lib4all;
import nordarex.com.pay_lib.NordaRex_NordaRexURLS;
import nordarex.com.pay_lib.NordaRex_UserPersistence;
import nordarex.com.pay_lib.PAYTYPE;
import nordarex.com.pay_lib.accountWizard.NordaRex_WizardAccount;
import nordarex.com.pay_lib.appToAppFlow.NordaRex_PaymentActivity;
import nordarex.server.PaymentServerStub;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;
import java.util.Collections;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class VallelioAppTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private MainActivity activity;
    /**
     * Keyed by the name JavaScript uses to reach each module.
     */
    private Map<String, NativeModule> modules;

    /**
     * Login fixture: phone with country code, CPF in digits only, and the session token and id the
     * library must keep.
     */
    private static ReadableMap ana() {
        return JavaOnlyMap.of("customerId", "C-7", "phoneNumber", "5511987654321", "emailAddress", "ana@vallelio.example",
                "fullName", "Ana Souza", "cpf", "52998224725", "birthdate", "1990-04-12", "sessionToken", "T-ana", "sessionId", "41");
    }

    @Before
    public void startApp() throws Exception {
        NordaRex_UserPersistence.getInstance().clearUser(); // the library's storage outlives a test here
        // setup takes the activity through create, start and resume, so the start-up configuration
        // is done before each test.
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Built with the activity as current, which the QR and permission modules need.
        modules = AppModules.of(app, activity);
    }

    /**
     * awaitLogged polls at most 100 times, 50 ms apart, about 5 s; if login is still pending after
     * that, the following assertions fail.
     */
    private void login() throws Exception {
        ((LoginManager) modules.get("LoginManager")).loginUser(ana());
        AppModules.awaitLogged();
    }

    @Test
    public void startConfiguresThePaymentLibrary() {
        // MainActivity keeps a static reference to the running activity.
        assertSame(activity, MainActivity.getActivity());
        assertEquals("Android_Internacional_1.0", NordaRex_Lib4all.getInstance().getApplicationId());
        assertEquals("UA-XXXXXXXX-X", NordaRex_Lib4all.getInstance().getAnalyticsTrackingId());
        assertEquals(NordaRex_NordaRexURLS.URLType.PRODUCTION, NordaRex_NordaRexURLS.getNordaRexURLS().getEnviorment());
        assertEquals(Collections.singletonList(PAYTYPE.CREDIT), NordaRex_Lib4all.getPaymentType());
        // List equality checks order as well as the brand ids.
        assertEquals(Arrays.asList(1, 2, 9, 4), NordaRex_AcceptedCards.getInstance().getAcceptedCards());
    }

    @Test
    public void paymentManagerHandsLibraryQRCodesOver() throws Exception {
        // start(0) returns the stub's URL; it is published through a system property and cleared
        // in finally so later tests do not see it.
        PaymentServerStub server = new PaymentServerStub();
        System.setProperty("nordarex.server.url", server.start(0));
        try {
            // The module registered as "PaymentManager" is a QRScannerModule.
            QRScannerModule payment = (QRScannerModule) modules.get("PaymentManager");
            // A library QR code for a transaction of 1250 created on the stub.
            String qr = LibraryTestSupport.linedQRCode("PAY", server.createTransaction("Padaria", 1250), 1250, "Padaria");
            AppModules.Answer answer = new AppModules.Answer();

            payment.handleQR(qr, answer); // nobody logged in: the library's login comes first
            // true means the library accepted the code, even though it sent the user to log in
            // first.
            assertEquals(true, answer.last());
            assertEquals(NordaRex_WizardAccount.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());

            login();
            // Once logged in, the same code opens the payment screen.
            payment.handleQR(qr, answer);
            assertEquals(true, answer.last());
            Intent screen = shadowOf(activity).getNextStartedActivity();
            assertEquals(NordaRex_PaymentActivity.class.getName(), screen.getComponent().getClassName());
            // The scanned code reaches the payment screen unchanged in this extra.
            assertEquals(qr, screen.getStringExtra("the_qr_code_value_read"));

            // A link that is not a library code is refused.
            payment.handleQR("https://vallelio.example/promo", answer);
            assertEquals(false, answer.last());
            // getNextStartedActivity removes what it returns, so null here means this call started
            // nothing new.
            assertNull(shadowOf(activity).getNextStartedActivity());
        } finally {
            server.stop();
            System.clearProperty("nordarex.server.url");
        }
    }

    @Test
    public void loginManagerPutsTheUserIntoTheLibrary() throws Exception {
        login();
        // The persisted user keeps the session fields given at login.
        JSONObject user = NordaRexPayment.getPersistedUser();
        assertEquals("C-7", user.getString("customerId"));
        assertEquals("T-ana", user.getString("sessionToken"));
        assertEquals("41", user.getString("sessionId"));
        assertEquals("Ana Souza", user.getString("fullName"));

        ((LoginManager) modules.get("LoginManager")).updateUser(JavaOnlyMap.of("phoneNumber", "5511912345678",
                "emailAddress", "ana.souza@vallelio.example", "fullName", "Ana M. Souza", "cpf", "529.982.247-25", "birthdate", "1990-04-13"));
        // updateUser stores under the library's keys: phoneNumber becomes "phone" and emailAddress
        // becomes "email".
        user = NordaRexPayment.getPersistedUser();
        assertEquals("5511912345678", user.getString("phone"));
        assertEquals("ana.souza@vallelio.example", user.getString("email"));
        assertEquals("Ana M. Souza", user.getString("fullName"));
        // The masked CPF "529.982.247-25" is stored as digits only.
        assertEquals("52998224725", user.getString("cpf"));
        assertEquals("1990-04-13", user.getString("birthdate"));
        // customerId survives from the login, since the update map carried none.
        assertEquals("C-7", user.getString("customerId"));
    }

    @Test
    public void userManagerAnswersWhoIsLoggedAndLogsOut() throws Exception {
        UserManager users = (UserManager) modules.get("UserManager");
        AppModules.Answer answer = new AppModules.Answer();
        users.hasUserLogged(answer);
        // With nobody logged in, getLoggedUser answers null.
        assertEquals(false, answer.last());
        users.getLoggedUser(answer);
        assertNull(answer.last());

        login();
        users.hasUserLogged(answer);
        assertEquals(true, answer.last());
        users.getLoggedUser(answer);
        // The module answers with its own keys: the session token comes back as "token" and the
        // e-mail as "email".
        ReadableMap user = (ReadableMap) answer.last();
        assertEquals("Ana Souza", user.getString("fullName"));
        assertEquals("T-ana", user.getString("token"));
        assertEquals("ana@vallelio.example", user.getString("email"));
        assertEquals("52998224725", user.getString("cpf"));
        assertEquals("C-7", user.getString("customerId"));
        assertEquals("1990-04-12", user.getString("birthdate"));
        assertEquals("5511987654321", user.getString("phoneNumber"));

        // logout clears the module's answer and the library's isLogged alike.
        users.logout();
        users.hasUserLogged(answer);
        assertEquals(false, answer.last());
        assertFalse(NordaRexPayment.isLogged());
    }

    @Test
    public void permissionSmsReportsTheStatusAndOpensSettings() throws Exception {
        PermissionSMS sms = (PermissionSMS) modules.get("PermissionSMS");
        AppModules.Answer answer = new AppModules.Answer();
        ((PermissionSMS) AppModules.of(app, null).get("PermissionSMS")).getPermissionStatus(answer);
        assertEquals("denied", answer.last()); // no activity to ask whether it was refused before
        // With the activity present and the permission not yet granted, the answer is
        // "undetermined".
        sms.getPermissionStatus(answer);
        assertEquals("undetermined", answer.last());
        shadowOf(app).grantPermissions(Manifest.permission.RECEIVE_SMS);
        sms.getPermissionStatus(answer);
        assertEquals("authorized", answer.last());

        sms.canOpenSettings(answer);
        assertEquals(true, answer.last());
        // Opens the app's details page in the system settings.
        sms.openSettings();
        Intent settings = shadowOf(app).getNextStartedActivity();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.getAction());
        assertEquals("package:com.vallelio", settings.getDataString());
        // Masking tests only the NEW_TASK bit, so other flags on the intent do not fail the test.
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK, settings.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK);
    }
}
