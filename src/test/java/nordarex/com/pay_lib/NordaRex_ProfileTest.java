/*
 * Drives the profile screens against a local server. It covers the profile hub activity and its
 * fragments, the profile and settings fragments a host embeds, the help chat, the about and
 * payment-method screens, and the error paths of profile edits. Each test logs a customer in, runs
 * `onStartApplication` and waits until the stored user has a full name. The helpers find and click
 * views by their text, idle the main looper so fragment transactions and dialog clicks run, and
 * confirm the latest support dialog. After each test the server stops, and the stored user, family
 * shares, push callbacks and brand list are reset.
 */
package nordarex.com.pay_lib;

import static nordarex.com.pay_lib.LibraryTestSupport.await;
import static nordarex.com.pay_lib.LibraryTestSupport.awaitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.google.gson.JsonObject;

import nordarex.com.pay_lib.accountWizard.core.NordaRex_AccountCore;
import nordarex.com.pay_lib.accountWizard.core.NordaRex_ConsumerService;
import nordarex.com.pay_lib.familyProfileFlux.NordaRex_FamilyProfilePersistance;
import nordarex.com.pay_lib.familyProfileFlux.NordaRex_FamilyProfileTest;
import nordarex.com.pay_lib.profileEnum.NordaRex_ProfileOptions;
import nordarex.server.PaymentServerStub;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.atomic.AtomicReference;

/** The profile hub and the screens it opens, and the profile screens a host app embeds. */
@RunWith(RobolectricTestRunner.class)
public class NordaRex_ProfileTest {

    private static final String PHONE = "5551999990003", EMAIL = "caio@example.com", PASSWORD = "segredo3";

    private final Application app = RuntimeEnvironment.getApplication();
    private final PaymentServerStub server = LibraryTestSupport.startServer();
    private AppCompatActivity host;

    @Before
    public void logIn() throws Exception {
        NordaRex_UserPersistence.getInstance().clearUser();
        NordaRex_Lib4all.setActiveCC(null);
        LibraryTestSupport.signUpAndLogIn(server, PHONE, EMAIL, PASSWORD);
        NordaRexPayment.onStartApplication(); // as the host app does at start
        // The stored user gets a `fullName` only once the user fetch has finished, so the wait
        // covers that fetch.
        awaitUntil(() -> NordaRexPayment.getPersistedUser().has("fullName"));
        host = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
    }

    @After
    public void stopServer() {
        LibraryTestSupport.stopServer(server);
        // the library's storage outlives a test: leave nobody logged in and no brand list of the component's
        NordaRex_UserPersistence.getInstance().clearUser();
        // Family shares and push callbacks are global library state that some tests set, so they
        // are cleared too.
        NordaRex_FamilyProfilePersistance.getInstance().clearSharedCards();
        NordaRexPayment.setPushNotificationCall(null);
        NordaRexPayment.setUpdateStatePushNotificationCall(null);
        nordarex.com.pay_lib.utils.NordaRex_AcceptPaymentTypesUtil.getInstance().setBrandId(new java.util.ArrayList<>());
    }

    /**
     * Fails the test when the last started activity is not of the expected type, then builds it
     * from its `Intent`.
     */
    private <T extends Activity> T startNext(Class<T> type) {
        Intent next = shadowOf(app).getNextStartedActivity();
        assertEquals(type.getName(), next.getComponent().getClassName());
        return Robolectric.buildActivity(type, next).setup().get();
    }

    /**
     * Idles the main looper so pending fragment transactions commit, then returns the fragment in
     * the container.
     */
    private static Fragment shown(AppCompatActivity screen, int container) {
        ShadowLooper.idleMainLooper();
        return screen.getSupportFragmentManager().findFragmentById(container);
    }

    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    /** Clicks the view showing this text, as a person does. */
    private static void click(View root, String label) {
        // The first `TextView` whose text equals the label is clicked, and the looper is idled so
        // the click's work runs.
        View found = find(root, label);
        if (found == null) throw new AssertionError("nothing shows " + label);
        found.performClick();
        ShadowLooper.idleMainLooper();
    }

    /**
     * Walks the tree depth-first and returns the first `TextView` whose text equals the label
     * exactly, or null; only `ViewGroup`s are searched into.
     */
    private static View find(View view, String label) {
        if (view instanceof TextView && label.equals(((TextView) view).getText().toString())) return view;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = find(((ViewGroup) view).getChildAt(i), label);
                if (found != null) return found;
            }
        }
        return null;
    }

    private static void confirmDialog() throws InterruptedException {
        // Waits for a showing dialog, casts it to a support `AlertDialog` and clicks its positive
        // button.
        awaitUntil(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void profileHubOpensThePersonalData() throws Exception {
        // `showUserScreen` starts the hub activity, which opens on the main menu fragment.
        NordaRexPayment.showUserScreen(host);
        NordaRex_ConfigManagerActivity hub = startNext(NordaRex_ConfigManagerActivity.class);
        assertTrue(shown(hub, R.id.usermenu_manager) instanceof NordaRex_MainMenuFragment);

        hub.findViewById(R.id.rl_mainmenufrag_dados).performClick();

        Fragment data = shown(hub, R.id.usermenu_manager);
        assertTrue(data instanceof NordaRex_MyDataFragment);
        // The data fragment shows the full name and e-mail the server holds for this customer.
        assertEquals("Ana Souza", text(data.getView(), R.id.textview_datafrag_username));
        assertEquals(EMAIL, text(data.getView(), R.id.textview_datafrag_usermail));
    }

    @Test
    public void profileHubSignsOutAndForgetsTheFamilyShares() throws Exception {
        String token = NordaRex_SessionToken.getSessionToken();
        LibraryTestSupport.signUpAndLogIn(server, "5551988880002", "bia@example.com", "segredo2"); // the family tests' member
        NordaRex_SessionToken.setSessionToken(token);
        // Adds a card and shares it with an amount of 5000 through the family test's helper.
        NordaRex_FamilyProfileTest.share(LibraryTestSupport.addCard("4111111111111111", "123", 1), 5000, null, null);
        NordaRexPayment.showUserScreen(host);
        NordaRex_ConfigManagerActivity hub = startNext(NordaRex_ConfigManagerActivity.class);
        hub.findViewById(R.id.rl_mainmenufrag_familyProfile).performClick();
        // Opening the family screen loads the shares into the family persistence.
        awaitUntil(() -> !NordaRex_FamilyProfilePersistance.getInstance().getSharedCards().isEmpty());

        hub.findViewById(R.id.rl_mainmenufrag_quit).performClick();
        confirmDialog(); // "Quer mesmo sair?"
        awaitUntil(hub::isFinishing);
        assertEquals(false, NordaRexPayment.isLogged());
        // the next customer's family screen shows none of these shares, nor that they were refused
        assertTrue(NordaRex_FamilyProfilePersistance.getInstance().getSharedCards().isEmpty());
    }

    @Test
    public void embeddedProfileChangesNameAndPhoneAndPhoto() throws Exception {
        // The profile fragment goes straight into the host's content container, and its edit
        // screens replace that same container.
        Fragment profile = NordaRexPayment.getProfileFragment();
        host.getSupportFragmentManager().beginTransaction().add(android.R.id.content, profile).commitNow();

        // Tapping the name row shows the change-data fragment. Saving ends in a dialog, and the
        // profile then shows the new name.
        profile.getView().findViewById(R.id.rl_mydata_name).performClick();
        Fragment change = shown(host, android.R.id.content);
        ((TextView) change.getView().findViewById(R.id.inputtext_changedata_field)).setText("Ana Souza Lima");
        change.getView().findViewById(R.id.button_changedata_save).performClick();
        confirmDialog(); // "Dados alterados"
        awaitUntil(() -> text(profile.getView(), R.id.textview_datafrag_username).equals("Ana Souza Lima"));
        assertEquals("Ana Souza Lima", text(profile.getView(), R.id.textview_datafrag_username));

        // The eleven digits typed here reach the server with the 55 prefix, as the number the code
        // went to shows. The profile then formats the number as +55 (51) 98888 - 7777.
        profile.getView().findViewById(R.id.rl_mydata_phonenumber).performClick();
        change = shown(host, android.R.id.content);
        ((TextView) change.getView().findViewById(R.id.inputtext_changedata_field)).setText("51988887777");
        change.getView().findViewById(R.id.button_changedata_save).performClick();
        awaitUntil(() -> shown(host, android.R.id.content) instanceof NordaRex_ConfirmPhoneFragment);
        ((TextView) shown(host, android.R.id.content).getView().findViewById(R.id.inputtext_confirmphone_challenge))
                .setText(server.lastCodeSentTo("5551988887777"));
        confirmDialog(); // "Telefone alterado com sucesso"
        awaitUntil(() -> text(profile.getView(), R.id.textview_datafrag_userphone).equals("+55 (51) 98888 - 7777"));
        assertEquals("+55 (51) 98888 - 7777", text(profile.getView(), R.id.textview_datafrag_userphone));
        AtomicReference<JsonObject> account = new AtomicReference<>();
        // The server's account data and the stored phone both show that the name and phone edits
        // were saved.
        NordaRexPayment.getUpdatedUser(new String[]{"phoneNumber", "fullName"}, account::set, e -> { throw new AssertionError(e); });
        assertEquals("5551988887777", await(account).get("phoneNumber").getAsString());
        assertEquals("Ana Souza Lima", account.get().get("fullName").getAsString());
        assertEquals("5551988887777", NordaRex_UserPersistence.getInstance().getUserPhone());

        // With the camera permission granted, the photo row opens a dialog whose camera entry
        // starts an image-capture `Intent`.
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
        profile.getView().findViewById(R.id.rl_profile_photo).performClick();
        ShadowLooper.idleMainLooper();
        click(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "Câmera");
        Intent camera = shadowOf(host).getNextStartedActivity();
        assertEquals(android.provider.MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
        Bitmap picture = Bitmap.createBitmap(320, 240, Bitmap.Config.ARGB_8888);
        // A 320 by 240 bitmap comes back in the data extra, as from a camera app, and the test
        // waits until the library stores a profile photo.
        shadowOf(host).receiveResult(camera, Activity.RESULT_OK, new Intent().putExtra("data", picture));
        awaitUntil(() -> NordaRex_UserPersistence.getInstance().getProfilePhoto() != null);
        AtomicReference<Object> photo = new AtomicReference<>();
        NordaRex_AccountCore.getNetwork().getAccountPhoto(new NordaRex_ConsumerService.OnTaskCompleted() {
            @Override
            public void onSuccess(Object response, int statusCode, int requestCode) {
                photo.set(response);
            }

            @Override
            public void onFailure(Throwable error, int requestCode) {
                photo.set(error);
            }
        }, host);
        // The photo data the server returns equals the stored photo.
        assertEquals(NordaRex_UserPersistence.getInstance().getProfilePhoto(), ((JsonObject) await(photo)).get("photoData").getAsString());
    }

    @Test
    public void subscriptionListOpensTheSubscriptionDetails() throws Exception {
        addCard();
        server.createSubscription(PHONE, "Academia Forte", 9990, 2, 1);
        // `SUBSCRIPTIONS` opens the hub straight on the subscription list.
        NordaRexPayment.showUserScreen(host, NordaRex_ProfileOptions.SUBSCRIPTIONS);
        NordaRex_ConfigManagerActivity hub = startNext(NordaRex_ConfigManagerActivity.class);
        android.support.v7.widget.RecyclerView rows = hub.findViewById(R.id.recyclerview_subscriptionLists_list);
        awaitUntil(() -> rows.getChildCount() == 1);
        assertEquals("Academia Forte", text(rows.getChildAt(0), R.id.textview_bankstatement_merchant));

        rows.getChildAt(0).performClick();

        Fragment details = shown(hub, R.id.usermenu_manager);
        assertTrue(details instanceof NordaRex_TransactionDetailsFragment);
        View values = details.getView().findViewById(R.id.linearLayout_transactionDetails_subscriptionValues);
        // The subscription values become visible only later, so the test waits for them.
        awaitUntil(() -> values.getVisibility() == View.VISIBLE);
        // The expected text is built with the default locale's formatter, so 9990 becomes 99.90
        // with that locale's separator.
        String amount = new java.text.DecimalFormat("####0.00").format(99.90);
        assertEquals(amount, text(details.getView(), R.id.textview_transactionDetail_nextPayValue));
        assertEquals(amount, text(details.getView(), R.id.textview_transactionDetail_historyValue1));
        assertEquals("Pagamento em dia", text(details.getView(), R.id.textiview_transactionDetails_statusSubscription));
    }

    /** A card, added as the library adds one (the subscription is charged on it). */
    private void addCard() throws InterruptedException {
        NordaRex_CreditCard card = new NordaRex_CreditCard();
        card.setCreditCardNumber("4111 1111 1111 1111");
        card.setCredicardExpirationDate("12/30");
        card.setCardHolderName("CAIO MOTA");
        card.setCcType(1);
        NordaRex_CreditCardManager manager = NordaRex_CreditCardManager.getSharedInstance();
        AtomicReference<String> added = new AtomicReference<>();
        // The add-card step runs inside the vault's success callback, using the temporary vault
        // token.
        manager.sendCardToVaultWithAction(null, card, "123", () -> manager.addCreditCardWithAction(NordaRex_SessionToken.getSessionToken(),
                manager.getTempVaultToken(), false, () -> added.set("ok"), () -> added.set("error")), () -> added.set("error"), host);
        assertEquals("ok", await(added));
    }

    @Test
    public void embeddedSettingsChangeTheReceiptsPreferenceAndSignOut() throws Exception {
        NordaRexPayment.setPushNotificationCall(() -> true); // the host sets its push callbacks once, at start
        AtomicReference<Boolean> pushOn = new AtomicReference<>(), signedOut = new AtomicReference<>();
        NordaRexPayment.setUpdateStatePushNotificationCall(pushOn::set);
        NordaRexPayment.logout(host, () -> signedOut.set(true)); // then a customer logs out and another logs in
        await(signedOut);
        LibraryTestSupport.signUpAndLogIn(server, "5551999990005", "eva@example.com", "segredo5");
        ((org.robolectric.shadows.ShadowFingerprintManager) org.robolectric.shadow.api.Shadow.extract(
                app.getSystemService(android.hardware.fingerprint.FingerprintManager.class))).setIsHardwareDetected(true);
        Fragment settings = NordaRexPayment.getSettingsFragment(true);
        host.getSupportFragmentManager().beginTransaction().add(android.R.id.content, settings).commitNow();
        android.support.v7.widget.SwitchCompat receipts = settings.getView().findViewById(R.id.switch_notifications_receive);
        awaitUntil(receipts::isChecked); // the server's preference: e-mail receipts on

        // Turning receipts off updates the stored user, and the server's `receivePaymentEmails`
        // preference then reads false.
        receipts.performClick();
        awaitUntil(() -> !NordaRex_UserPersistence.getInstance().getActiveUser().isGetEmailExtracts());
        AtomicReference<JsonObject> preferences = new AtomicReference<>();
        NordaRex_UserManager.getInstance().getUserPreferences(new String[]{"receivePaymentEmails"}, preferences::set, e -> { throw new AssertionError(e); });
        assertEquals(false, await(preferences).get("receivePaymentEmails").getAsBoolean());

        // With the push calls set, the push row is visible. Flipping its switch, which the push
        // call reports as on, sends false to the update callback.
        assertEquals(View.VISIBLE, settings.getView().findViewById(R.id.rl_push_notification).getVisibility());
        settings.getView().findViewById(R.id.switch_push_notification).performClick();
        assertEquals(false, await(pushOn));

        android.support.v7.widget.SwitchCompat touchId = settings.getView().findViewById(R.id.switch_touchid);
        // Turning on touch ID asks for the password. A wrong one shows an error and leaves both
        // the switch and the stored flag off.
        touchId.performClick();
        ShadowLooper.idleMainLooper();
        ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.password)).setText("errada");
        confirmDialog();
        awaitUntil(() -> find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "Senha incorreta.") != null);
        assertEquals("Senha incorreta.", dialogMessage());
        assertEquals(false, touchId.isChecked());
        assertEquals(false, NordaRex_UserPersistence.getInstance().getUseTouchId());

        // The token is kept to show afterwards that the server ended this session.
        String token = NordaRex_SessionToken.getSessionToken();
        AtomicReference<Boolean> loggedOut = new AtomicReference<>();
        NordaRexPayment.setLogoutCallback(() -> loggedOut.set(true));
        // Sign-out from the embedded settings logs out at once without finishing the host, then
        // the logout callback runs.
        settings.getView().findViewById(R.id.rl_sign_out).performClick();
        assertEquals(false, NordaRexPayment.isLogged());
        assertEquals(false, host.isFinishing());
        await(loggedOut);
        AtomicReference<Object> reply = new AtomicReference<>();
        // An update sent with the old token must fail with an `HttpException`.
        NordaRex_UserManager.getInstance().updateUserInfoWithAction(new java.util.HashMap<>(), token, reply::set, reply::set);
        assertTrue(await(reply) instanceof retrofit2.adapter.rxjava.HttpException); // the session ended on the server
    }

    @Test
    public void helpChatOpensWithTheVisitorAndTheDepartment() throws Exception {
        // The chat department is global library state, so the finally block clears it.
        NordaRex_Lib4all.getInstance().setChatDepartament("Pagamentos");
        try {
            NordaRexPayment.showInAppHelpChat(host);
            Activity chat = startNext(com.zopim.android.sdk.prechat.ZopimChatActivity.class);
            // The chat pre-fill shows the department, then the logged customer's name, e-mail and
            // phone.
            View header = find(chat.getWindow().getDecorView(), "Departamento: Pagamentos\nVisitante: Ana Souza\nE-mail: " + EMAIL + "\nTelefone: " + PHONE);
            assertTrue(header != null);

            // Opening the hub with `HELP` starts the chat and finishes the hub.
            NordaRexPayment.showUserScreen(host, NordaRex_ProfileOptions.HELP);
            NordaRex_ConfigManagerActivity hub = startNext(NordaRex_ConfigManagerActivity.class);
            startNext(com.zopim.android.sdk.prechat.ZopimChatActivity.class);
            assertTrue(hub.isFinishing()); // no empty profile screen left behind the chat
        } finally {
            NordaRex_Lib4all.getInstance().setChatDepartament(null);
        }
    }

    @Test
    public void aboutAndPaymentMethodScreens() throws Exception {
        // The terms row later opens this configured URL as the data of the next started activity.
        NordaRexPayment.setURLTerms("https://loja.example/termos");
        NordaRexPayment.showUserScreen(host, NordaRex_ProfileOptions.ABOUT);
        NordaRex_ConfigManagerActivity hub = startNext(NordaRex_ConfigManagerActivity.class);
        Fragment about = shown(hub, R.id.usermenu_manager);
        assertTrue(about instanceof NordaRex_AboutFragment);
        // The version text is built from the library's version string resource.
        assertEquals("Versão " + hub.getString(R.string.nordarex_lib_version), text(about.getView(), R.id.textview_about_version));
        about.getView().findViewById(R.id.textview_about_terms).performClick();
        assertEquals("https://loja.example/termos", shadowOf(app).getNextStartedActivity().getDataString());

        addCard();
        // `PAYMENTMETHODS` makes the hub start the payment form activity, which lists the card and
        // the add row.
        NordaRexPayment.showUserScreen(host, NordaRex_ProfileOptions.PAYMENTMETHODS);
        startNext(NordaRex_ConfigManagerActivity.class);
        Activity methods = startNext(nordarex.com.pay_lib.appToAppFlow.NordaRex_PaymentForm_Activity.class);
        android.support.v7.widget.RecyclerView cards = methods.findViewById(R.id.recyclerView_cardList_cards);
        awaitUntil(() -> cards.getChildCount() == 2); // the card and the add-card row
        assertTrue(text(cards.getChildAt(0), R.id.textview_ccItemList_mask).endsWith("1111"));
    }

    private static String dialogMessage() {
        // Reads the text of the platform message view in the latest dialog.
        return text(ShadowDialog.getLatestDialog().getWindow().getDecorView(), android.R.id.message);
    }

    private Fragment changeField(Fragment profile, int row, String value) throws InterruptedException {
        // Opens the change screen for a profile row, types the value and saves. The change
        // fragment is returned so its field error can be read.
        profile.getView().findViewById(row).performClick();
        Fragment change = shown(host, android.R.id.content);
        ((TextView) change.getView().findViewById(R.id.inputtext_changedata_field)).setText(value);
        change.getView().findViewById(R.id.button_changedata_save).performClick();
        ShadowLooper.idleMainLooper();
        return change;
    }

    @Test
    public void profileEditsRefuseWhatTheServerOrTheRulesRefuse() throws Exception {
        // A second customer is logged in, so the first customer's e-mail is already taken by
        // another account.
        NordaRex_UserPersistence.getInstance().clearUser();
        LibraryTestSupport.signUpAndLogIn(server, "5551999990004", "dora@example.com", "segredo4"); // a second customer
        NordaRexPayment.onStartApplication();
        awaitUntil(() -> "dora@example.com".equals(NordaRexPayment.getPersistedUser().optString("email")));
        Fragment profile = NordaRexPayment.getProfileFragment();
        host.getSupportFragmentManager().beginTransaction().add(android.R.id.content, profile).commitNow();

        // A six-digit phone gets a field error on the change screen, and no dialog is showing.
        Fragment change = changeField(profile, R.id.rl_mydata_phonenumber, "519888");
        assertEquals("Telefone inválido", ((android.support.design.widget.TextInputLayout) change.getView().findViewById(R.id.inputlayout_changedata_field)).getError().toString());
        assertTrue(ShadowDialog.getLatestDialog() == null || !ShadowDialog.getLatestDialog().isShowing());
        host.getSupportFragmentManager().popBackStackImmediate();

        // Using an e-mail that another account holds is refused with an error dialog.
        changeField(profile, R.id.rl_mydata_email, EMAIL); // the first customer's e-mail
        awaitUntil(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
        assertEquals("Erro ao alterar e-mail", ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.alertTitle)).getText().toString());
        confirmDialog();
        host.getSupportFragmentManager().popBackStackImmediate();

        changeField(profile, R.id.rl_mydata_phonenumber, "51988886666");
        awaitUntil(() -> shown(host, android.R.id.content) instanceof NordaRex_ConfirmPhoneFragment);
        ((TextView) shown(host, android.R.id.content).getView().findViewById(R.id.inputtext_confirmphone_challenge)).setText("000000");
        awaitUntil(() -> ShadowDialog.getLatestDialog().isShowing() && ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE) != null
                && find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "Erro ao alterar telefone") != null);
        assertEquals("Código inválido.", dialogMessage());
        assertEquals("5551999990004", NordaRex_UserPersistence.getInstance().getUserPhone());

        // With no stored user, `showUserScreen` throws instead of opening the hub.
        NordaRex_UserPersistence.getInstance().clearUser();
        try {
            NordaRexPayment.showUserScreen(host);
            throw new AssertionError("opened the profile with nobody logged in");
        } catch (Exception expected) {
            assertEquals("no logged user in system", expected.getMessage());
        }
    }
}
