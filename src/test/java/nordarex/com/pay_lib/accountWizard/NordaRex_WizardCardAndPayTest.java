/*
 * Drives the payment library's account wizard and pay flows in Robolectric against a server stub.
 * Before each test a customer is signed up and logged in, and after it the library's static
 * settings are reset. Helpers put a card on file through the same network calls the card pages
 * use, store CPF and birthdate data, and set location permissions and providers on the shadowed
 * system services. The tests then walk the screens: card entry with validation errors, the
 * location gate in front of a purchase, paying right after signing in, type and brand filtering,
 * and the missing-data form. The host's purchase callback records each purchase in purchases,
 * which most tests check at the end.
 */
package nordarex.com.pay_lib.accountWizard;

import static nordarex.com.pay_lib.LibraryTestSupport.await;
import static nordarex.com.pay_lib.LibraryTestSupport.awaitUntil;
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

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.provider.Settings;
import android.support.design.widget.TextInputLayout;
import android.view.View;
import android.widget.TextView;
import android.widget.EditText;
import android.widget.Spinner;

import nordarex.com.pay_lib.LibraryTestSupport;
import nordarex.com.pay_lib.NordaRexPayment;
import com.google.gson.JsonObject;

import nordarex.com.pay_lib.NordaRex_AdditionalDataActivity;
import nordarex.com.pay_lib.NordaRex_CreditCardPersistence;
import nordarex.com.pay_lib.NordaRex_Lib4all;
import nordarex.com.pay_lib.NordaRex_NordaRexComponent;
import nordarex.com.pay_lib.PAYTYPE;
import nordarex.com.pay_lib.NordaRex_UserPersistence;
import nordarex.com.pay_lib.R;
import nordarex.com.pay_lib.accountWizard.core.NordaRex_AccountCore;
import nordarex.com.pay_lib.accountWizard.core.NordaRex_ConsumerService;
import nordarex.com.pay_lib.accountWizard.core.NordaRex_TempCreditCard;
import nordarex.com.pay_lib.accountWizardAuxFlow.NordaRex_SignInPayFluxActivity;
import nordarex.com.pay_lib.enableGPSFlux.NordaRex_CheckGPSContinueActivity;
import nordarex.com.pay_lib.enableGPSFlux.NordaRex_EnableGPSFluxActivity;
import nordarex.com.pay_lib.utils.NordaRex_AcceptPaymentTypesUtil;
import nordarex.server.PaymentServerStub;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import io.card.payment.CardIOActivity;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

/** Adding a card on the wizard's screens and paying through the location gate. */
@RunWith(RobolectricTestRunner.class)
public class NordaRex_WizardCardAndPayTest {

    private static final String PHONE = "5551999990004", EMAIL = "davi@example.com", PASSWORD = "segredo1";

    private final Application app = RuntimeEnvironment.getApplication();
    private final PaymentServerStub server = LibraryTestSupport.startServer();
    private Activity host;

    /**
     * Each entry is the card id and pay type joined by a space. An empty list means the library
     * never asked the host to charge.
     */
    private final List<String> purchases = new ArrayList<>();

    @Before
    public void customerLoggedIn() throws Exception {
        // Clears any persisted user so the sign-up below starts from a logged-out library.
        NordaRex_UserPersistence.getInstance().clearUser();
        NordaRex_Lib4all.setActiveCC(null); // the library's memory outlives a test here
        LibraryTestSupport.signUpAndLogIn(server, PHONE, EMAIL, PASSWORD);
        NordaRexPayment.onStartApplication();
        // Waits until onStartApplication has stored the customer, as in the session test, before
        // any card or data call runs.
        awaitUntil(() -> NordaRexPayment.getPersistedUser().has("customerId"));
        // A plain Activity built through setup() acts as the host that starts the library's
        // screens and receives their results.
        host = Robolectric.buildActivity(Activity.class).setup().get();
        // The host shows the library's pay component and takes the purchase it asks for.
        NordaRexPayment.setNordaRexComponent(new NordaRex_NordaRexComponent(host, null), host);
        // The lambda only records the call and returns null, which lets tests assert whether a
        // purchase was made and with which card and type.
        NordaRexPayment.setPurchase((token, cardId, email, phone, payType, cvv) -> {
            purchases.add(cardId + " " + payType);
            return null;
        });
    }

    /** A card on the server and in the library, added through the calls the wizard's card pages make. */
    private String cardOnFile() throws InterruptedException {
        AtomicReference<JsonObject> reply = new AtomicReference<>();
        // One callback serves all four calls. A null success result becomes an empty JsonObject so
        // await still sees a value, and any failure fails the test.
        NordaRex_ConsumerService.OnTaskCompleted answer = new NordaRex_ConsumerService.OnTaskCompleted() {
            @Override
            public void onSuccess(Object result, int code, int tag) {
                reply.set(result == null ? new JsonObject() : (JsonObject) result);
            }

            @Override
            public void onFailure(Throwable e, int tag) {
                throw new AssertionError(e);
            }
        };
        NordaRex_ConsumerService network = NordaRex_AccountCore.getNetwork();
        NordaRex_TempCreditCard card = NordaRex_TempCreditCard.getInstance();
        card.setType(1);
        card.setCardName("DAVI COSTA");
        card.setCardNumber("5555666677778884");
        card.setExpirationDate("1230");
        card.setCardCVV("321");
        // The calls are chained: the vault key from the first call goes into prepareCard, and the
        // card nonce it returns goes into addCard.
        network.requestVaultKey(answer);
        String vaultKey = await(reply).get("accessKey").getAsString();
        // The reference is reset after each reply so the next await waits for a new answer instead
        // of returning the previous one.
        reply.set(null);
        network.prepareCard(vaultKey, card, answer);
        String nonce = await(reply).get("cardNonce").getAsString();
        reply.set(null);
        network.addCard(nonce, true, answer);
        String cardId = await(reply).get("cardId").getAsString();
        reply.set(null);
        // The card list reply is awaited only for completion; its content is not read.
        network.getUserCardList(app, answer);
        await(reply);
        // getInstance returns a shared card object, so it is cleared to leave no typed values for
        // the wizard screens a test opens next.
        card.clear();
        return cardId;
    }

    /** The CPF and birthdate a purchase needs, set on the server and read back as the app does at start. */
    private void dataOnFile() throws InterruptedException {
        AtomicReference<JsonObject> reply = new AtomicReference<>();
        // The birthdate is sent as year-month-day, the same form getUpdatedUser returns it in
        // within completesTheMissingDataThenPays.
        HashMap<String, String> data = new HashMap<>();
        data.put("cpf", "52998224725");
        data.put("birthdate", "1990-04-12");
        NordaRexPayment.updateUserData(data, reply::set, e -> {
            throw new AssertionError(e);
        });
        await(reply);
        // Polling on birthdate, not on customerId, waits until the persisted copy carries the new
        // data rather than the copy stored during setup.
        NordaRexPayment.onStartApplication();
        awaitUntil(() -> NordaRexPayment.getPersistedUser().has("birthdate"));
    }

    @After
    public void leaveTheLibraryAsFound() {
        // Resets every library setting a test may change, so one test's customer data, OCR flag,
        // component or brand list does not reach the next.
        NordaRexPayment.setCustomerData(null);
        NordaRexPayment.setCreditCardOcrEnabled(false);
        NordaRexPayment.setNordaRexComponent(null, null);
        NordaRex_AcceptPaymentTypesUtil.getInstance().setBrandId(new ArrayList<Integer>()); // the component stored them
        NordaRex_UserPersistence.getInstance().clearUser();
        LibraryTestSupport.stopServer(server);
    }

    /**
     * Both location permissions are granted, and only the GPS provider follows the argument. The
     * network provider is always off, so locationOn(false) leaves no provider enabled.
     */
    private void locationOn(boolean gps) {
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        LocationManager locations = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(locations).setProviderEnabled(LocationManager.GPS_PROVIDER, gps);
        shadowOf(locations).setProviderEnabled(LocationManager.NETWORK_PROVIDER, false);
    }

    @Test
    public void cardTheVaultRefusesGoesBackToItsNumber() throws Exception {
        // With data on file the wizard starts at the card type spinner. In
        // addsACardAfterTheMissingDataAndOffersTheScanner the required fields come first instead.
        dataOnFile();
        locationOn(true);
        NordaRexPayment.openAddCardScreen(host);
        NordaRex_WizardAccount wizard = started(host, NordaRex_WizardAccount.class).get();
        ((Spinner) awaitView(wizard, R.id.sp_answer)).setSelection(2); // Crédito
        // Confirming the type moves on to the card number page.
        page(wizard).findViewById(R.id.next_button).performClick();
        answer(wizard, R.id.ed_answer, "4111111111111112"); // fails the check digit
        answer(wizard, R.id.ed_answer, "DAVI COSTA");
        answer(wizard, R.id.ed_answer, "1330"); // a month that does not exist stays on the due date
        assertEquals("Data de vencimento inválida", String.valueOf(((TextInputLayout) page(wizard).findViewById(R.id.hint_ed_answer)).getError()));
        ((EditText) page(wizard).findViewById(R.id.ed_answer)).setText("");
        answer(wizard, R.id.ed_answer, "1230");
        answer(wizard, R.id.ed_answer, "123");
        // The bad number passed each page. The refusal comes only after the last answer, shown as
        // a dialog that the test waits for.
        awaitScreen(() -> dialogMessage() != null);
        assertTrue(dialogMessage().startsWith("Algumas informações do seu cartão são inválidas"));
        // Closing the dialog sends the wizard back to the number page with an empty field, while
        // the other answers are kept.
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_close_modal).performClick();

        awaitView(wizard, R.id.tv_card_number);
        assertEquals("", ((EditText) page(wizard).findViewById(R.id.ed_answer)).getText().toString());
        answer(wizard, R.id.ed_answer, "4111111111111111");
        for (int kept = 0; kept < 3; kept++) { // name, due date and CVV are still filled in
            page(wizard).findViewById(R.id.next_button).performClick();
        }
        // The wizard finishes with RESULT_OK. The saved card keeps only the last four digits, so
        // the number entered above is stored as 1111.
        awaitScreen(wizard::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(wizard).getResultCode());
        assertEquals("1111", NordaRex_CreditCardPersistence.getInstance().getCreditCardList().get(0).getCreditCardNumber());
    }

    @Test
    public void locationGateAsksWhileLocationIsOffThenPays() throws Exception {
        String cardId = cardOnFile();
        dataOnFile();
        // No provider is on, while permissions are granted, so the gate must ask the person to
        // turn location on but not to grant permission.
        locationOn(false);

        NordaRexPayment.callLoginWithPayment(host);
        NordaRex_CheckGPSContinueActivity gate = started(host, NordaRex_CheckGPSContinueActivity.class).get();
        // peek reads the request without taking it off the shadow's queue. The Intent is kept so
        // the result can be delivered back to the gate later.
        Intent asked = shadowOf(gate).peekNextStartedActivityForResult().intent;
        NordaRex_EnableGPSFluxActivity enable = started(gate, NordaRex_EnableGPSFluxActivity.class).get();
        // The default is true, so the check also fails if the extra is missing.
        assertFalse(asked.getBooleanExtra(NordaRex_EnableGPSFluxActivity.EXTRA_ASKS_PERMISSION, true));
        // While location is off, the button opens the system location settings, and the screen
        // stays open; nothing has been bought yet.
        enable.findViewById(R.id.button_enablePhoneLoc_enableGPS).performClick();
        assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, shadowOf(enable).getNextStartedActivity().getAction());
        assertFalse(enable.isFinishing());
        assertTrue(purchases.isEmpty());

        locationOn(true); // the person turns location on in the settings
        // Pressed again with GPS on, the button finishes the screen with RESULT_OK instead of
        // opening settings.
        enable.findViewById(R.id.button_enablePhoneLoc_enableGPS).performClick();
        assertEquals(Activity.RESULT_OK, shadowOf(enable).getResultCode());
        // The result is handed to the gate by hand. The gate then finishes and buys with the card
        // on file as CREDIT.
        shadowOf(gate).receiveResult(asked, Activity.RESULT_OK, null);

        assertTrue(gate.isFinishing());
        assertEquals(Collections.singletonList(cardId + " CREDIT"), purchases);
    }

    @Test
    public void locationGateAsksForTheMissingPermissionAndDoesNotPayWhenRefused() throws Exception {
        cardOnFile();
        dataOnFile();
        locationOn(true);
        shadowOf(app).denyPermissions(Manifest.permission.ACCESS_FINE_LOCATION); // approximate location only

        NordaRexPayment.callLoginWithPayment(host);
        NordaRex_CheckGPSContinueActivity gate = started(host, NordaRex_CheckGPSContinueActivity.class).get();
        Intent asked = shadowOf(gate).peekNextStartedActivityForResult().intent;
        NordaRex_EnableGPSFluxActivity enable = started(gate, NordaRex_EnableGPSFluxActivity.class).get();
        // The ask button requests both location permissions in the order asserted next.
        enable.findViewById(R.id.button_enableGPSFrag_showAskWindow).performClick();
        ShadowActivity.PermissionsRequest request = shadowOf(enable).getLastRequestedPermission();
        assertEquals(Arrays.asList(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION), Arrays.asList(request.requestedPermissions));

        // The grant result is fed in directly: fine location denied, coarse location granted.
        enable.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[]{PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_GRANTED});
        // Runs the work the result handler posted to the main thread before the test looks for the
        // next view.
        ShadowLooper.idleMainLooper();
        awaitView(enable, R.id.button_gpsConfig_habilitate);
        // Backing out gives RESULT_CANCELED. Passed to the gate, it makes the gate finish without
        // calling the purchase.
        enable.onBackPressed();
        assertEquals(Activity.RESULT_CANCELED, shadowOf(enable).getResultCode());
        shadowOf(gate).receiveResult(asked, Activity.RESULT_CANCELED, null);

        assertTrue(gate.isFinishing());
        assertTrue(purchases.isEmpty());
    }

    @Test
    public void paysRightAfterSigningIn() throws Exception {
        String cardId = cardOnFile();
        dataOnFile();
        // The persisted user and active card are cleared after the card and data were stored, so
        // paying has to go through the wizard's login. The server still holds both.
        NordaRex_UserPersistence.getInstance().clearUser();
        NordaRex_Lib4all.setActiveCC(null);
        locationOn(true);

        // Accepts only CREDIT and brand id 2, which the card from cardOnFile passes, as the
        // successful purchase below shows.
        NordaRexPayment.callLoginWithPayment(host, new ArrayList<>(Collections.singletonList(PAYTYPE.CREDIT)), new ArrayList<>(Collections.singletonList(2)));
        NordaRex_WizardAccount wizard = started(host, NordaRex_WizardAccount.class).get();
        answer(wizard, R.id.ed_answer, EMAIL);
        answer(wizard, R.id.password, PASSWORD);
        // Logging in finishes the wizard, and the wizard starts the pay screen offering the card
        // from the server.
        awaitScreen(wizard::isFinishing);

        NordaRex_SignInPayFluxActivity pay = started(wizard, NordaRex_SignInPayFluxActivity.class).get();
        // Choosing yes finishes the pay screen and passes through the location gate. Location is
        // already on, so the purchase happens with no further screens.
        awaitView(pay, R.id.button_paywiththis_yesButton).performClick();
        assertTrue(pay.isFinishing());
        started(pay, NordaRex_CheckGPSContinueActivity.class);

        assertEquals(Collections.singletonList(cardId + " CREDIT"), purchases);
    }

    @Test
    public void payingKeepsToTheTypesAndBrandsTheCallAccepts() throws Exception {
        cardOnFile(); // a Mastercard credit card
        dataOnFile();
        locationOn(true);

        // A DEBIT-only call with a credit card on file shows an alert and starts no activity, so
        // the type check runs before the gate.
        NordaRexPayment.callLoginWithPayment(host, new ArrayList<>(Collections.singletonList(PAYTYPE.DEBIT)), new ArrayList<>(Collections.singletonList(2)));
        assertEquals("Tipo de cartão ativo não é compatível com o tipo de pagamento a ser realizado.", alertMessage());
        assertEquals(null, shadowOf(host).getNextStartedActivity());

        NordaRexPayment.callLoginWithPayment(host, new ArrayList<>(Collections.singletonList(PAYTYPE.CREDIT)), new ArrayList<>(Collections.singletonList(1))); // Visa only
        // This time the type matches, so the gate starts, and the brand mismatch is then reported
        // as an alert; nothing is bought.
        started(host, NordaRex_CheckGPSContinueActivity.class);
        assertEquals("Marca do cartão ativo não é aceito por este aplicativo.", alertMessage());
        assertTrue(purchases.isEmpty());
    }

    /**
     * android.R.id.message is the view an AlertDialog uses for its text, so this reads the latest
     * alert's message.
     */
    private static String alertMessage() {
        return ((TextView) ShadowDialog.getLatestDialog().findViewById(android.R.id.message)).getText().toString();
    }

    @Test
    public void aDefaultCardThatCannotBeSavedLeavesThePayScreenUsable() throws Exception {
        String cardId = cardOnFile();
        dataOnFile();
        // The pay screen is built directly rather than reached through a pay call.
        NordaRex_SignInPayFluxActivity pay = Robolectric.buildActivity(NordaRex_SignInPayFluxActivity.class).setup().get();
        awaitView(pay, R.id.button_paywiththis_noButton).performClick(); // another card
        LibraryTestSupport.stopServer(server); // the connection drops
        // The card id is handed to the library's callback as a pick from the card list would be.
        // Saving it as default then fails because the server is gone.
        NordaRex_Lib4all.getInstance().getCallback().callBack(cardId); // as the card list answers
        View window = pay.getWindow().getDecorView();
        // Waits for the loading overlay to be removed, which the failure path must do for the
        // screen to stay usable.
        awaitScreen(() -> window.findViewById(R.id.overlay_loading_logo) == null);
        // The callback is library state that outlives this test, so it is cleared here.
        NordaRex_Lib4all.getInstance().setCallback(null);

        assertEquals(null, window.findViewById(R.id.overlay_loading_logo)); // the spinner no longer covers the screen
        assertFalse(pay.isFinishing());
        assertTrue(purchases.isEmpty());
    }

    @Test
    public void leavingTheMissingDataFormWhileItSavesDoesNotCrash() throws Exception {
        // No dataOnFile here, so after the gate the pay call opens the missing-data form.
        cardOnFile();
        locationOn(true);
        NordaRexPayment.callLoginWithPayment(host);
        started(host, NordaRex_CheckGPSContinueActivity.class);
        // The controller is kept so the test can drive the form's lifecycle to destroy.
        ActivityController<NordaRex_AdditionalDataActivity> controller = started(host, NordaRex_AdditionalDataActivity.class);
        NordaRex_AdditionalDataActivity form = controller.get();
        AtomicReference<Throwable> crash = new AtomicReference<>();
        Thread.UncaughtExceptionHandler before = Thread.currentThread().getUncaughtExceptionHandler();
        Thread.currentThread().setUncaughtExceptionHandler((thread, e) -> crash.set(e)); // where the app would die
        try {
            // Submitting the CPF starts a save on the server.
            fill(form, "52998224725");
            form.onBackPressed(); // the person leaves before the reply
            // The form is destroyed while the reply is still pending, so the reply reaches a
            // finished activity.
            controller.pause().stop().destroy();
            View window = form.getWindow().getDecorView();
            awaitScreen(() -> window.findViewById(R.id.overlay_loading_logo) == null); // the reply came
            assertEquals(null, window.findViewById(R.id.overlay_loading_logo));
        } finally {
            Thread.currentThread().setUncaughtExceptionHandler(before);
        }

        // Any uncaught exception thrown on this thread while the late reply was handled would have
        // been stored in crash.
        assertEquals(null, crash.get());
        assertTrue(purchases.isEmpty());
    }

    /**
     * awaitView waits for the field first, because the form's page may not be showing yet when the
     * helper is called.
     */
    private static void fill(NordaRex_AdditionalDataActivity form, String typed) throws InterruptedException {
        ((EditText) awaitView(form, R.id.input_insertDataFrag_dataField)).setText(typed);
        page(form).findViewById(R.id.button_insertDataFrag_continue).performClick();
    }

    @Test
    public void completesTheMissingDataThenPays() throws Exception {
        String cardId = cardOnFile();
        locationOn(true);
        // The host supplies the birthdate as day-month-year digits, and the form offers it
        // prefilled after the CPF page.
        NordaRexPayment.setCustomerData(new HashMap<>(Collections.singletonMap("birthdate", "12041990")));

        NordaRexPayment.callLoginWithPayment(host);
        started(host, NordaRex_CheckGPSContinueActivity.class);
        NordaRex_AdditionalDataActivity form = started(host, NordaRex_AdditionalDataActivity.class).get();
        assertTrue(purchases.isEmpty());
        fill(form, "52998224725");
        // The second page is recognised by the text of its header.
        awaitScreen(() -> ((TextView) form.findViewById(R.id.textview_insertDataFrag_header)).getText().toString().contains("nascimento"));
        // The prefilled value is the host's digits with slashes added.
        assertEquals("12/04/1990", ((EditText) form.findViewById(R.id.input_insertDataFrag_dataField)).getText().toString());
        page(form).findViewById(R.id.button_insertDataFrag_continue).performClick();
        awaitScreen(form::isFinishing);

        assertEquals(Collections.singletonList(cardId + " CREDIT"), purchases);
        // The typed CPF is kept in the persisted user, and the server holds the birthdate
        // converted to year-month-day.
        assertEquals("52998224725", NordaRexPayment.getPersistedUser().getString("cpf"));
        AtomicReference<JsonObject> onServer = new AtomicReference<>();
        NordaRexPayment.getUpdatedUser(new String[]{"birthdate"}, onServer::set, e -> {
            throw new AssertionError(e);
        });
        assertEquals("1990-04-12", await(onServer).get("birthdate").getAsString());
    }

    @Test
    public void addsACardAfterTheMissingDataAndOffersTheScanner() throws Exception {
        locationOn(true);
        // With OCR enabled, choosing the card type makes the wizard open the card scanner.
        NordaRexPayment.setCreditCardOcrEnabled(true);
        NordaRexPayment.openAddCardScreen(host);
        ActivityController<NordaRex_WizardAccount> controller = started(host, NordaRex_WizardAccount.class);
        NordaRex_WizardAccount wizard = controller.get();

        // Without data on file the wizard asks for the required fields first: the CPF, then, once
        // that save is done, the birthdate.
        answer(wizard, R.id.ed_required_field, "52998224725");
        // Waits for the loader so the birthdate is not typed into a page that is still saving.
        awaitScreen(() -> !wizard.loader.isLoading());
        answer(wizard, R.id.ed_required_field, "12041990");
        ((Spinner) awaitView(wizard, R.id.sp_answer)).setSelection(2); // Crédito
        page(wizard).findViewById(R.id.next_button).performClick();
        // Robolectric only records the scanner's start and does not run it, so the wizard is then
        // expected to show the manual number page.
        Intent scanner = shadowOf(wizard).getNextStartedActivity();
        assertEquals(CardIOActivity.class.getName(), scanner.getComponent().getClassName());
        // The default is false, so the test passes only if the extra is set to true.
        assertTrue(scanner.getBooleanExtra(CardIOActivity.EXTRA_REQUIRE_EXPIRY, false));

        awaitView(wizard, R.id.tv_card_number);
        answer(wizard, R.id.ed_answer, "4111111111111111");
        answer(wizard, R.id.ed_answer, "DAVI COSTA");
        answer(wizard, R.id.ed_answer, "1230");
        answer(wizard, R.id.ed_answer, "123");
        awaitScreen(wizard::isFinishing);

        assertEquals(Activity.RESULT_OK, shadowOf(wizard).getResultCode());
        assertEquals("1111", NordaRex_CreditCardPersistence.getInstance().getCreditCardList().get(0).getCreditCardNumber());
        // The birthdate typed as digits on the required-field page ends up stored as
        // year-month-day.
        assertEquals("1990-04-12", NordaRexPayment.getPersistedUser().getString("birthdate"));
    }
}
