/*
 * Robolectric tests that drive the prepaid-account screens against a payment server stub: the
 * withdrawal token shown inline or on its own screen, and person-to-person transfers from contact
 * pick through amount, confirmation, location check and password to success. Each test signs up
 * and logs in through the stub. twoCustomers adds a funded payer with profile data, a recipient in
 * a fake contacts provider, a key store provider and location access. The helpers openTransfer,
 * pickContact, confirmAmount and authorize each wait for the next fragment before returning, so
 * they only work when called in that order. The @After method resets library state that is static
 * and would carry into the next test.
 */
package nordarex.com.pay_lib.prepaidAccount;

import static nordarex.com.pay_lib.LibraryTestSupport.await;
import static nordarex.com.pay_lib.LibraryTestSupport.awaitUntil;
import static nordarex.com.pay_lib.prepaidAccount.PrepaidTestSupport.balanceOf;
import static nordarex.com.pay_lib.prepaidAccount.PrepaidTestSupport.find;
import static nordarex.com.pay_lib.prepaidAccount.PrepaidTestSupport.generateBankSlip;
import static nordarex.com.pay_lib.prepaidAccount.PrepaidTestSupport.plain;
import static nordarex.com.pay_lib.prepaidAccount.PrepaidTestSupport.shown;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Looper;
import android.provider.ContactsContract;
import android.support.design.widget.TextInputLayout;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.google.gson.JsonObject;

import nordarex.com.pay_lib.LibraryTestSupport;
import nordarex.com.pay_lib.NordaRexPayment;
import nordarex.com.pay_lib.NordaRex_Lib4all;
import nordarex.com.pay_lib.NordaRex_NordaRexComponent;
import nordarex.com.pay_lib.NordaRex_UserPersistence;
import nordarex.com.pay_lib.PAYTYPE;
import nordarex.com.pay_lib.R;
import nordarex.com.pay_lib.enableGPSFlux.NordaRex_CheckGPSContinueActivity;
import nordarex.com.pay_lib.utils.NordaRex_AcceptPaymentTypesUtil;
import nordarex.com.pay_lib.prepaidAccount.Util.NordaRex_Totp;
import nordarex.com.pay_lib.prepaidAccount.fragments.NordaRex_TransferAdditionalInfo;
import nordarex.com.pay_lib.prepaidAccount.fragments.NordaRex_TransferConfirm;
import nordarex.com.pay_lib.prepaidAccount.fragments.NordaRex_TransferContacts;
import nordarex.com.pay_lib.prepaidAccount.fragments.NordaRex_TransferPasswordFragment;
import nordarex.com.pay_lib.prepaidAccount.fragments.NordaRex_TransferSuccessFragment;
import nordarex.com.pay_lib.prepaidAccount.fragments.NordaRex_WithdrawalFragment;
import nordarex.com.pay_lib.profileEnum.NordaRex_PrepaidOption;
import nordarex.server.PaymentServerStub;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.security.Provider;
import java.security.Security;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

/** The withdrawal token, the token screen, a P2P transfer between two customers. */
@RunWith(RobolectricTestRunner.class)
public class NordaRex_TokenAndTransferTest {

    /**
     * JUnit makes one instance per test method, so each test gets its own stub; it is stopped in
     * stopServer.
     */
    private final PaymentServerStub server = LibraryTestSupport.startServer();
    /**
     * A plain activity acting as the host app; the library starts its screens from it, and the
     * tests read those intents from its shadow.
     */
    private Activity host;
    /**
     * Set only by openTransfer, so the transfer test can close the transfer activity before using
     * the host's pay button; otherwise it stays null.
     */
    private ActivityController<NordaRex_TransferActivity> transfer;

    @Before
    public void logIn() throws Exception {
        // Clears any user left from an earlier test before payment types and the host are set.
        NordaRex_UserPersistence.getInstance().clearUser();
        NordaRexPayment.setPaymentType(new ArrayList<>(Arrays.asList(PAYTYPE.CREDIT, PAYTYPE.CHECKING_ACCOUNT)));
        // setup() takes the host through create, start and resume, so it can start the library's
        // screens.
        host = Robolectric.buildActivity(Activity.class).setup().get();
    }

    @After
    public void stopServer() {
        LibraryTestSupport.stopServer(server);
        NordaRex_UserPersistence.getInstance().clearUser(); // the library's storage outlives a test here
        NordaRex_AcceptPaymentTypesUtil.getInstance().setBrandId(new ArrayList<Integer>()); // stored by the pay component
        // Removes the key store provider that twoCustomers adds; removing a name that is not
        // installed does nothing, so tests that never added it are unaffected.
        Security.removeProvider("AndroidKeyStore");
        NordaRexPayment.setPurchase(null); // the host's hooks and component, and those of a transfer left open
        NordaRexPayment.setPreCall(null);
        NordaRexPayment.setNordaRexComponent(null, null);
        NordaRexPayment.setEnableTransferWithCreditCard(false); // and the card transfer's switch and cached card
        NordaRex_Lib4all.setActiveCC(null);
    }

    @Test
    public void withdrawalShowsTheTokenInline() throws Exception {
        // One customer is enough here, because the token needs only a logged-in session.
        LibraryTestSupport.signUpAndLogIn(server, "5551999990001", "ana@example.com", "segredo1");
        // Only the first two flags differ from tokenOptionOpensTheTokenScreen, where the same
        // button opens a separate token activity instead of showing the code inline.
        NordaRexPayment.setPrepaidFabOptionsEnabled(true, false, true, false, true);
        NordaRexPayment.openPrepaidScreen(NordaRex_PrepaidOption.PrepaidOptionWithdrawal, host);
        // Robolectric records started activities without launching them, so the intent is taken
        // from the host's shadow and built into a real activity.
        ActivityController<NordaRex_PrepaidAccountActivity> controller = Robolectric.buildActivity(NordaRex_PrepaidAccountActivity.class, shadowOf(host).getNextStartedActivity()).setup();
        View withdrawal = shown(controller.get(), NordaRex_WithdrawalFragment.class);
        withdrawal.findViewById(R.id.btn_token).performClick();
        TextView token = withdrawal.findViewById(R.id.tv_token);
        // Waits until the view holds a formatted code of two groups of three digits, such as "123
        // 456", before comparing it with the server's key.
        awaitUntil(() -> token.getText().toString().matches("\\d{3} \\d{3}"));
        assertShowsCurrentCode(token);
        AtomicReference<String> otherTask = new AtomicReference<>(); // the app's other background work still runs
        // AsyncTask.execute runs on a serial executor by default, so this task would never run
        // while a long-running task held that executor.
        new android.os.AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... nothing) {
                otherTask.set("ran");
                return null;
            }
        }.execute();
        awaitUntil(() -> otherTask.get() != null);
        assertEquals("ran", otherTask.get());
        controller.pause().stop().destroy(); // ends the token's refresh loop
    }

    @Test
    public void tokenOptionOpensTheTokenScreen() throws Exception {
        LibraryTestSupport.signUpAndLogIn(server, "5551999990001", "ana@example.com", "segredo1");
        NordaRexPayment.setPrepaidFabOptionsEnabled(false, true, true, false, true);
        NordaRexPayment.openPrepaidScreen(NordaRex_PrepaidOption.PrepaidOptionWithdrawal, host);
        NordaRex_PrepaidAccountActivity account = Robolectric.buildActivity(NordaRex_PrepaidAccountActivity.class, shadowOf(host).getNextStartedActivity()).setup().get();
        shown(account, NordaRex_WithdrawalFragment.class).findViewById(R.id.btn_token).performClick();
        // The token button starts the token activity from the account activity, so its intent
        // comes from the account's shadow, not the host's.
        ActivityController<NordaRex_TokenActivity> controller = Robolectric.buildActivity(NordaRex_TokenActivity.class, shadowOf(account).getNextStartedActivity()).setup();
        TextView token = controller.get().findViewById(R.id.tv_token);
        awaitUntil(() -> token.getText().toString().matches("\\d{3} \\d{3}"));
        assertShowsCurrentCode(token);
        controller.pause().stop().destroy();
    }

    @Test
    public void transfersToAnotherCustomerFoundByPhone() throws Exception {
        // The returned recipient session is used only to read the recipient's balance afterward.
        String bruno = twoCustomers();
        List<PAYTYPE> purchases = new ArrayList<>();
        // Records the payType of every purchase that reaches the host's hook. It is used at the
        // end to check which type the host's own payment used.
        NordaRexPayment.setPurchase((token, cardId, email, phone, payType, cvv) -> {
            purchases.add(payType);
            return null;
        });
        NordaRex_TransferActivity screen = openTransfer();
        pickContact(screen, "Bruno Lima");
        View confirm = confirmAmount(screen, "2000");
        assertEquals("Bruno Lima", plain(confirm.findViewById(R.id.txtName)));
        View password = authorize(screen, confirm);
        ((EditText) password.findViewById(R.id.password)).setText("segredo1");
        password.findViewById(R.id.next_button).performClick();

        awaitUntil(() -> shown(screen, NordaRex_TransferSuccessFragment.class) != null);
        // The payer starts at 4650 cents, as twoCustomers documents, and sends 2000, leaving 4650
        // - 2000 = 2650; the recipient goes from 0 to 2000.
        assertEquals(2650, balanceOf(NordaRexPayment.getUserSessionToken()));
        assertEquals(2000, balanceOf(bruno));

        // The transfer screens closed, the host's PAGAR for a merchant reaches the host's handler again.
        transfer.pause().stop().destroy();
        // A new component for the host, registered and resumed the way a host app would do it
        // after the transfer screens are gone.
        NordaRex_NordaRexComponent component = new NordaRex_NordaRexComponent(host, null);
        NordaRexPayment.setNordaRexComponent(component, host);
        NordaRexPayment.onResumeComponent();
        TextView pay = component.findViewById(R.id.textview_component4all_buttontext);
        // Waits until the button leaves its loading text, meaning the component has finished
        // loading before it is tapped.
        awaitUntil(() -> !pay.getText().toString().startsWith("Carregando"));
        // Drops earlier recorded starts, so the next started activity is the one this click
        // causes.
        shadowOf(host).clearNextStartedActivities();
        component.findViewById(R.id.rl_component4all_buttonLayout).performClick();
        Intent next = shadowOf(host).getNextStartedActivity();
        assertEquals(NordaRex_CheckGPSContinueActivity.class.getName(), next.getComponent().getClassName());
        // Building the location check activity lets the payment go on to the purchase hook.
        Robolectric.buildActivity(NordaRex_CheckGPSContinueActivity.class, next).setup();
        awaitUntil(() -> !purchases.isEmpty());
        // Exactly one purchase reached the hook, and it used the checking account type.
        assertEquals(Arrays.asList(PAYTYPE.CHECKING_ACCOUNT), purchases);
    }

    @Test
    public void transferByCreditCardShowsItsFeeInTheStatement() throws Exception {
        twoCustomers();
        NordaRexPayment.setEnableTransferWithCreditCard(true);
        LibraryTestSupport.addCard("4111111111111111", "123", 1);
        NordaRex_Lib4all.setActiveCC(null); // the library's cached card belongs to the customer before
        NordaRex_TransferActivity screen = openTransfer();
        pickContact(screen, "Bruno Lima");
        View password = authorize(screen, confirmAmount(screen, "2000"));
        ((EditText) password.findViewById(R.id.password)).setText("segredo1");
        password.findViewById(R.id.next_button).performClick();
        awaitUntil(() -> shown(screen, NordaRex_TransferSuccessFragment.class) != null);

        // Opens the statement after the card transfer to check that the card fee appears in the
        // transfer's details.
        NordaRexPayment.openPrepaidScreen(NordaRex_PrepaidOption.PrepaidOptionBalance, host);
        NordaRex_PrepaidAccountActivity account = Robolectric.buildActivity(NordaRex_PrepaidAccountActivity.class, shadowOf(host).getNextStartedActivity()).setup().get();
        View root = account.getWindow().getDecorView();
        // Waits both for the card cash-in fees to load and for the sent-transfer row, since the
        // fee detail needs both.
        awaitUntil(() -> account.getCardCashInFees() != null && find(root, "Transferência enviada") != null);
        View row = find(root, "Transferência enviada");
        while (row.getId() != R.id.linearLayout) row = (View) row.getParent();
        row.performClick();
        awaitUntil(() -> account.findViewById(R.id.answer3) != null);
        assertEquals("Taxa", plain(account.findViewById(R.id.title3)));
        // plain turns the no-break space after R$ into a normal space, so the text compares equal
        // to "R$ 2,50".
        assertEquals("R$ 2,50", plain(account.findViewById(R.id.answer3)));
    }

    @Test
    public void transferAsksTheCpfOfAnUnknownRecipientAndRefusesAWrongPasswordAndAShortBalance() throws Exception {
        String bruno = twoCustomers();
        NordaRex_TransferActivity screen = openTransfer();
        View contacts = shown(screen, NordaRex_TransferContacts.class);
        ((EditText) contacts.findViewById(R.id.et_search_contact)).setText("ninguem@example.com");
        contacts.findViewById(R.id.btn_transfer_typed_number).performClick();
        awaitUntil(() -> shown(screen, NordaRex_TransferAdditionalInfo.class) != null);
        View info = shown(screen, NordaRex_TransferAdditionalInfo.class);
        // For an unknown recipient the extra-info screen shows a CPF field. Leaving it empty makes
        // next set an error and keeps the flow from reaching the confirm screen.
        assertEquals(View.VISIBLE, info.findViewById(R.id.userCpfView).getVisibility());
        ((EditText) info.findViewById(R.id.inputValue)).setText("2000");
        info.findViewById(R.id.next_button).performClick();
        assertEquals("Preencha o CPF para transferir", ((TextInputLayout) info.findViewById(R.id.hint_cpf)).getError().toString());
        assertNull(shown(screen, NordaRex_TransferConfirm.class));

        screen.onBackPressed();
        awaitUntil(() -> shown(screen, NordaRex_TransferContacts.class) != null);
        ((EditText) shown(screen, NordaRex_TransferContacts.class).findViewById(R.id.et_search_contact)).setText("");
        pickContact(screen, "Bruno Lima");
        // 10000 cents is more than the payer's 4650, so the correct password still ends in a
        // refusal.
        View password = authorize(screen, confirmAmount(screen, "10000"));
        ((EditText) password.findViewById(R.id.password)).setText("errada");
        password.findViewById(R.id.next_button).performClick();
        assertEquals("Senha incorreta.", dialogMessage());
        // Dismissing matters: dialogMessage waits for a dialog that is showing, so the next call
        // sees the new dialog, not this one.
        ShadowDialog.getLatestDialog().dismiss();
        ((EditText) password.findViewById(R.id.password)).setText("segredo1");
        password.findViewById(R.id.next_button).performClick();
        assertEquals("Saldo insuficiente.", dialogMessage());
        // Neither refusal moved any money, so both balances stay at their starting values.
        assertEquals(4650, balanceOf(NordaRexPayment.getUserSessionToken()));
        assertEquals(0, balanceOf(bruno));
    }

    @Test
    public void leavingTheConfirmationBeforeTheStatusCheckIsDoneNeitherCrashesNorLeavesTheLoader() throws Exception {
        twoCustomers();
        NordaRex_TransferActivity screen = openTransfer();
        pickContact(screen, "Bruno Lima");
        View confirm = confirmAmount(screen, "2000");

        // Captures anything thrown on the test thread, where Robolectric runs the main looper, so
        // the test can assert that nothing crashed instead of dying mid-flow. The old handler is
        // restored in finally.
        AtomicReference<Throwable> crash = new AtomicReference<>();
        Thread.UncaughtExceptionHandler before = Thread.currentThread().getUncaughtExceptionHandler();
        Thread.currentThread().setUncaughtExceptionHandler((thread, e) -> crash.set(e));
        try {
            synchronized (server) { // the server answers once the person has gone back
                // Inside the block: tap pay, run the location check, go back, and drain the main
                // looper so the back press is fully handled.
                confirm.findViewById(R.id.rl_component4all_buttonLayout).performClick();
                Robolectric.buildActivity(NordaRex_CheckGPSContinueActivity.class, shadowOf(screen).getNextStartedActivity()).setup();
                screen.onBackPressed();
                shadowOf(Looper.getMainLooper()).idle();
            }
            // Ends as soon as either a crash is recorded or the loading overlay has been removed.
            awaitUntil(() -> crash.get() != null || screen.getWindow().getDecorView().findViewById(R.id.overlay_loading_logo) == null);
        } finally {
            Thread.currentThread().setUncaughtExceptionHandler(before);
        }
        assertNull(crash.get());
        assertNull(screen.getWindow().getDecorView().findViewById(R.id.overlay_loading_logo));
        // Going back must also stop the flow from moving on to the password screen.
        assertNull(shown(screen, NordaRex_TransferPasswordFragment.class));
    }

    /** The message of the library's dialog once it shows. */
    private static String dialogMessage() throws InterruptedException {
        // Waits for a dialog that is showing and has its message view, so an old dismissed dialog
        // is not read.
        awaitUntil(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing()
                && ShadowDialog.getLatestDialog().findViewById(R.id.message) != null);
        return plain(ShadowDialog.getLatestDialog().findViewById(R.id.message));
    }

    /**
     * Bruno, and Ana logged in with R$ 46,50 and the data a payment asks for; Bruno is in the
     * phone's contacts. Returns Bruno's session.
     */
    private String twoCustomers() throws Exception {
        // The recipient signs up first and the payer second, so the payer's login is the session
        // left active.
        String bruno = LibraryTestSupport.signUpAndLogIn(server, "5551999990002", "bruno@example.com", "segredo2").get("sessionToken").getAsString();
        LibraryTestSupport.signUpAndLogIn(server, "5551999990001", "ana@example.com", "segredo1");
        // A 5000-cent cash-in slip is generated for the payer and paid on the server, which funds
        // the payer's balance.
        server.payBankSlip(generateBankSlip(5000).get("paymentCashInId").getAsString());
        HashMap<String, String> data = new HashMap<>();
        // The CPF and birthdate a payment requires. An update failure is rethrown as an
        // AssertionError from the error callback.
        data.put("cpf", "52998224725");
        data.put("birthdate", "1990-04-12");
        AtomicReference<JsonObject> updated = new AtomicReference<>();
        NordaRexPayment.updateUserData(data, updated::set, e -> {
            throw new AssertionError(e);
        });
        await(updated);
        // Refreshes the persisted user, then waits until the new birthdate shows up in it.
        NordaRexPayment.onStartApplication();
        awaitUntil(() -> NordaRexPayment.getPersistedUser().has("birthdate"));
        // Registers Contacts under the system contacts authority, so the contacts screen reads its
        // single row.
        Robolectric.setupContentProvider(Contacts.class, ContactsContract.AUTHORITY);
        // The device's key store, which the host lacks; the confirm screen takes it on creation.
        Security.addProvider(new Provider("AndroidKeyStore", "1.0", "device key store") {
            {
                // Registers, under the AndroidKeyStore name, a key store and an AES key generator
                // backed by BouncyCastle classes.
                put("KeyStore.AndroidKeyStore", "org.bouncycastle.jcajce.provider.keystore.bc.BcKeyStoreSpi$Std");
                put("KeyGenerator.AES", "org.bouncycastle.jcajce.provider.symmetric.AES$KeyGen");
            }
        });
        // the component's payment checks the location first
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        // Turns on the network location provider so the location check finds a provider along with
        // the granted permissions.
        shadowOf((LocationManager) host.getSystemService(Context.LOCATION_SERVICE)).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
        return bruno;
    }

    private NordaRex_TransferActivity openTransfer() throws InterruptedException {
        NordaRexPayment.openPrepaidScreen(NordaRex_PrepaidOption.PrepaidOptionTransfer, host);
        transfer = Robolectric.buildActivity(NordaRex_TransferActivity.class, shadowOf(host).getNextStartedActivity()).setup();
        NordaRex_TransferActivity screen = transfer.get();
        // Reports READ_CONTACTS as granted, as if the person accepted the request, so the contacts
        // list loads.
        screen.onRequestPermissionsResult(200, new String[]{Manifest.permission.READ_CONTACTS}, new int[]{PackageManager.PERMISSION_GRANTED});
        awaitUntil(() -> shown(screen, NordaRex_TransferContacts.class) != null);
        return screen;
    }

    private static void pickContact(NordaRex_TransferActivity screen, String name) throws InterruptedException {
        // Waits for both the contacts fragment and a visible row holding the name, since contacts
        // load after the fragment is shown.
        awaitUntil(() -> shown(screen, NordaRex_TransferContacts.class) != null && find(shown(screen, NordaRex_TransferContacts.class), name) != null);
        View row = find(shown(screen, NordaRex_TransferContacts.class), name);
        while (!(row.getParent() instanceof RecyclerView)) row = (View) row.getParent();
        row.performClick();
        awaitUntil(() -> shown(screen, NordaRex_TransferAdditionalInfo.class) != null);
    }

    /** Types the amount (digits, in cents) and goes on to the confirm screen. */
    private static View confirmAmount(NordaRex_TransferActivity screen, String cents) throws InterruptedException {
        View info = shown(screen, NordaRex_TransferAdditionalInfo.class);
        ((EditText) info.findViewById(R.id.inputValue)).setText(cents);
        ((EditText) info.findViewById(R.id.inputMessage)).setText("Almoço");
        // Next moves to the confirm screen only after an amount is entered; the helper returns
        // that screen's view.
        info.findViewById(R.id.next_button).performClick();
        awaitUntil(() -> shown(screen, NordaRex_TransferConfirm.class) != null);
        return shown(screen, NordaRex_TransferConfirm.class);
    }

    /** Taps the component's pay button, as the person does, up to the password screen. */
    private static View authorize(NordaRex_TransferActivity screen, View confirm) throws InterruptedException {
        confirm.findViewById(R.id.rl_component4all_buttonLayout).performClick();
        // The pay button starts the location check from the transfer activity; building it lets
        // the flow reach the password screen.
        Robolectric.buildActivity(NordaRex_CheckGPSContinueActivity.class, shadowOf(screen).getNextStartedActivity()).setup();
        awaitUntil(() -> shown(screen, NordaRex_TransferPasswordFragment.class) != null);
        return shown(screen, NordaRex_TransferPasswordFragment.class);
    }

    /** The code of the server's totpKey for now, or for the window that just ended. */
    private static void assertShowsCurrentCode(TextView token) throws InterruptedException {
        AtomicReference<JsonObject> account = new AtomicReference<>();
        NordaRexPayment.getUpdatedUser(new String[]{"totpKey"}, account::set, e -> {
            throw new AssertionError(e);
        });
        // A TOTP generator built from the key the server holds for this customer; at(seconds)
        // gives the code for that moment.
        NordaRex_Totp totp = new NordaRex_Totp(await(account).get("totpKey").getAsString());
        long now = System.currentTimeMillis() / 1000;
        // Removes the display space, so "123 456" becomes "123456" to match the generator's
        // output.
        String shown = token.getText().toString().replace(" ", "");
        // Also accepts the previous 30-second window, because the code may have been made just
        // before a boundary. For example, a code shown at second 59 and checked at second 61
        // matches at(61 - 30), which falls in the earlier window.
        assertTrue(shown, shown.equals(totp.at(now)) || shown.equals(totp.at(now - 30)));
    }

    /** The phone's contacts: one person. */
    public static class Contacts extends ContentProvider {
        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
            // The row fills the columns in the order the projection asks for, which fits a
            // projection of id, display name and number.
            MatrixCursor cursor = new MatrixCursor(projection);
            cursor.addRow(new Object[]{1, "Bruno Lima", "(51) 99999-0002"});
            return cursor;
        }

        @Override
        public String getType(Uri uri) {
            // The provider is read-only: type, insert, delete and update report nothing and change
            // nothing.
            return null;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] selectionArgs) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
            return 0;
        }
    }
}
