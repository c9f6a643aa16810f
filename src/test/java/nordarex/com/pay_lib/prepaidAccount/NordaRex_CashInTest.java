/*
 * Drives the cash-in screens of the library under Robolectric against a local payment server stub,
 * each test starting from a freshly signed-up, logged-in user and a bare host activity. A test
 * opens a prepaid screen through NordaRexPayment, builds the activity the host was asked to start
 * from its recorded intent, and then clicks through that activity's fragments. It waits with
 * awaitUntil for the asynchronous server replies before asserting on the text shown. Helpers from
 * PrepaidTestSupport find a fragment's view, read a view's plain text and create bank slips
 * directly on the server. The stub is stopped and the stored user cleared after every test.
 */
package nordarex.com.pay_lib.prepaidAccount;

import static nordarex.com.pay_lib.LibraryTestSupport.awaitUntil;
import static nordarex.com.pay_lib.prepaidAccount.PrepaidTestSupport.balanceOf;
import static nordarex.com.pay_lib.prepaidAccount.PrepaidTestSupport.generateBankSlip;
import static nordarex.com.pay_lib.prepaidAccount.PrepaidTestSupport.last;
import static nordarex.com.pay_lib.prepaidAccount.PrepaidTestSupport.plain;
import static nordarex.com.pay_lib.prepaidAccount.PrepaidTestSupport.shown;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Looper;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import nordarex.com.pay_lib.LibraryTestSupport;
import nordarex.com.pay_lib.NordaRexPayment;
import nordarex.com.pay_lib.NordaRex_Lib4all;
import nordarex.com.pay_lib.NordaRex_UserPersistence;
import nordarex.com.pay_lib.PAYTYPE;
import nordarex.com.pay_lib.R;
import nordarex.com.pay_lib.prepaidAccount.fragments.NordaRex_CashInBankSlipGeneratedSuccessfully;
import nordarex.com.pay_lib.prepaidAccount.fragments.NordaRex_CashInConfirmBankSlipFragment;
import nordarex.com.pay_lib.prepaidAccount.fragments.NordaRex_CashInGenerateBankSlipFragment;
import nordarex.com.pay_lib.prepaidAccount.fragments.NordaRex_CashInYourPaymentSlipsFragment;
import nordarex.com.pay_lib.prepaidAccount.fragments.NordaRex_PrepaidCpfFragment;
import nordarex.com.pay_lib.prepaidAccount.fragments.NordaRex_TransactionsPrepaidDetailsFragment;
import nordarex.com.pay_lib.prepaidAccount.fragments.Nordarex_fragment_details_intern;
import nordarex.com.pay_lib.prepaidAccount.model.NordaRex_Statement_PaymentCashIn;
import nordarex.com.pay_lib.profileEnum.NordaRex_PrepaidOption;
import nordarex.server.PaymentServerStub;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPackageManager;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.concurrent.atomic.AtomicReference;

/** A cash-in bank slip generated and paid, the list of my bank slips, the deposit options. */
@RunWith(RobolectricTestRunner.class)
public class NordaRex_CashInTest {

    /**
     * JUnit builds a new instance for each test method, so each test gets a server of its own,
     * which stopServer shuts down.
     */
    private final PaymentServerStub server = LibraryTestSupport.startServer();
    private Activity host;

    @Before
    public void logIn() throws Exception {
        // Clearing first means a user persisted by an earlier test cannot leak into the sign-up
        // that follows.
        NordaRex_UserPersistence.getInstance().clearUser();
        // Credit and checking account are the payment types configured for every test in this
        // class.
        NordaRexPayment.setPaymentType(new ArrayList<>(Arrays.asList(PAYTYPE.CREDIT, PAYTYPE.CHECKING_ACCOUNT)));
        LibraryTestSupport.signUpAndLogIn(server, "5551999990001", "ana@example.com", "segredo1");
        // A plain activity whose only role is to launch library screens; its shadow records the
        // intents the library starts from it.
        host = Robolectric.buildActivity(Activity.class).setup().get();
    }

    @After
    public void stopServer() {
        LibraryTestSupport.stopServer(server);
        NordaRex_UserPersistence.getInstance().clearUser(); // the library's storage outlives a test here
    }

    @Test
    public void generatesABankSlipThatMovesTheBalanceWhenPaid() throws Exception {
        NordaRexPayment.openPrepaidScreen(NordaRex_PrepaidOption.PrepaidOptionPaymentSlip, host);
        // Robolectric does not launch started activities by itself, so the cash-in activity is
        // built by hand from the intent the host recorded.
        AppCompatActivity screen = Robolectric.buildActivity(NordaRex_CashInActivity.class, shadowOf(host).getNextStartedActivity()).setup().get();
        View generate = shown(screen, NordaRex_CashInGenerateBankSlipFragment.class);
        TextView fee = generate.findViewById(R.id.tv_bank_slip_warning);
        // The fee text only fills in after the server answers; waiting for it makes sure the fee
        // is known before an amount is chosen, since the confirm screen subtracts it.
        awaitUntil(() -> fee.getText().toString().contains("3,50"));

        // The preset button for R$ 50,00, which is 5000 cents.
        generate.findViewById(R.id.tv_50).performClick();
        generate.findViewById(R.id.btn_generate_bank_slip).performClick();
        awaitUntil(() -> shown(screen, NordaRex_PrepaidCpfFragment.class) != null);
        View cpf = shown(screen, NordaRex_PrepaidCpfFragment.class);
        ((EditText) cpf.findViewById(R.id.et_cpf)).setText("52998224725");
        cpf.findViewById(R.id.next_button).performClick();

        awaitUntil(() -> shown(screen, NordaRex_CashInConfirmBankSlipFragment.class) != null);
        View confirm = shown(screen, NordaRex_CashInConfirmBankSlipFragment.class);
        // Credited value: R$ 50,00 minus the R$ 3,50 fee gives R$ 46,50.
        assertEquals("R$ 46,50", plain(confirm.findViewById(R.id.tv_credit_value)));
        confirm.findViewById(R.id.btn_confirm_bank_slip).performClick();

        awaitUntil(() -> shown(screen, NordaRex_CashInBankSlipGeneratedSuccessfully.class) != null);
        View slip = shown(screen, NordaRex_CashInBankSlipGeneratedSuccessfully.class);
        assertEquals("R$ 50,00", plain(slip.findViewById(R.id.tv_bank_slip_value)));
        String line = plain(slip.findViewById(R.id.tv_barcode));
        // The generated slip reaches the success fragment as a parcelable argument, so the barcode
        // line on screen can be checked against the data it was built from.
        NordaRex_Statement_PaymentCashIn generated = last(screen, NordaRex_CashInBankSlipGeneratedSuccessfully.class).getArguments().getParcelable("payment_slip_data");
        assertEquals(line, generated.getPayment().getPaymentSlipData().getTypeable_line());

        server.payBankSlip(generated.getPaymentCashInId());
        // Paying the 5000-cent slip on the server credits 5000 − 350 = 4650 cents to the session's
        // balance.
        assertEquals(4650, balanceOf(NordaRexPayment.getUserSessionToken()));
    }

    @Test
    public void listsMyBankSlipsWithDetails() throws Exception {
        // The slip is created on the server before the screen opens, so the list shows it on its
        // first load; its typeable line is kept to compare with the details view.
        String line = generateBankSlip(2550).getAsJsonObject("payment").getAsJsonObject("paymentSlipData").get("typeable_line").getAsString();

        NordaRexPayment.openPrepaidScreen(NordaRex_PrepaidOption.PrepaidOptionPaymentSlip, host);
        AppCompatActivity screen = Robolectric.buildActivity(NordaRex_CashInActivity.class, shadowOf(host).getNextStartedActivity()).setup().get();
        View slips = last(screen, NordaRex_CashInYourPaymentSlipsFragment.class).getView();
        // The rows appear only after the server's list returns, so the test waits for the value
        // view to exist.
        awaitUntil(() -> slips.findViewById(R.id.tv_payment_slip_value) != null);
        // The 2550-cent slip is shown as R$ 25,50, and because it is unpaid its status is pending.
        assertEquals("R$ 25,50", plain(slips.findViewById(R.id.tv_payment_slip_value)));
        assertEquals("Pendente", plain(slips.findViewById(R.id.tv_payment_slip_status)));

        // Clicking the row opens the slip details, where answer4 holds the typeable line.
        slips.findViewById(R.id.linearLayout).performClick();
        awaitUntil(() -> shown(screen, Nordarex_fragment_details_intern.class) != null);
        assertEquals(line, plain(shown(screen, Nordarex_fragment_details_intern.class).findViewById(R.id.answer4)));
    }

    @Test
    public void closingTheSlipDetailsBeforeTheEmailIsSentDoesNotCrash() throws Exception {
        generateBankSlip(2550);
        NordaRexPayment.openPrepaidScreen(NordaRex_PrepaidOption.PrepaidOptionPaymentSlip, host);
        AppCompatActivity screen = Robolectric.buildActivity(NordaRex_CashInActivity.class, shadowOf(host).getNextStartedActivity()).setup().get();
        View slips = last(screen, NordaRex_CashInYourPaymentSlipsFragment.class).getView();
        awaitUntil(() -> slips.findViewById(R.id.linearLayout) != null);
        slips.findViewById(R.id.linearLayout).performClick();
        awaitUntil(() -> shown(screen, NordaRex_TransactionsPrepaidDetailsFragment.class) != null);
        View details = shown(screen, NordaRex_TransactionsPrepaidDetailsFragment.class);

        AtomicReference<Throwable> crash = new AtomicReference<>();
        Thread.UncaughtExceptionHandler before = Thread.currentThread().getUncaughtExceptionHandler();
        // A crash raised on this thread while the details close is recorded here instead of ending
        // the test, so it can be asserted on afterwards.
        Thread.currentThread().setUncaughtExceptionHandler((thread, e) -> crash.set(e));
        try {
            synchronized (server) { // the server answers once the screen has slid out
                // The order matters. The email is requested first and the details are closed
                // second, so the reply can only land after the fragment is gone.
                details.findViewById(R.id.btn_send_email).performClick();
                details.findViewById(R.id.imageview_transactionDetails_close).performClick();
                // Running the main looper for a second lets the close and its slide-out complete
                // while the reply is still held back.
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
            }
            // The wait ends as soon as either a crash is recorded or the loading overlay has left
            // the window; both conditions are then asserted.
            awaitUntil(() -> crash.get() != null || screen.getWindow().getDecorView().findViewById(R.id.overlay_loading_logo) == null);
        } finally {
            // Restored in finally so that later tests run with the handler they had before.
            Thread.currentThread().setUncaughtExceptionHandler(before);
        }
        assertNull(crash.get());
        assertNull(screen.getWindow().getDecorView().findViewById(R.id.overlay_loading_logo));
    }

    @Test
    public void offersBankSlipOrCashMachinesOnAMap() {
        NordaRexPayment.openPrepaidScreen(NordaRex_PrepaidOption.PrepaidOptionDeposit, host);
        Activity options = Robolectric.buildActivity(NordaRex_Deposit_Activity.class, shadowOf(host).getNextStartedActivity()).setup().get();
        options.findViewById(R.id.rl_boleto).performClick();
        // Choosing the bank slip among the deposit options starts the cash-in activity.
        assertEquals(NordaRex_CashInActivity.class.getName(), shadowOf(options).getNextStartedActivity().getComponent().getClassName());

        ComponentName mapsApp = new ComponentName("com.example.maps", "com.example.maps.MapActivity");
        ShadowPackageManager packages = shadowOf(options.getPackageManager());
        // Registers an activity that answers ACTION_VIEW intents with a geo URI, so that the map
        // intent started below has a handler to resolve to.
        packages.addActivityIfNotPresent(mapsApp);
        IntentFilter geo = new IntentFilter(Intent.ACTION_VIEW);
        geo.addCategory(Intent.CATEGORY_DEFAULT);
        geo.addDataScheme("geo");
        packages.addIntentFilterForActivity(mapsApp, geo);

        options.findViewById(R.id.rl_deposito).performClick();
        Activity maps = Robolectric.buildActivity(NordaRex_MapsActivity.class, shadowOf(options).getNextStartedActivity()).setup().get();
        Intent map = shadowOf(maps).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, map.getAction());
        // The data string is URI-encoded, so it is decoded before being compared with the search
        // query.
        assertEquals("geo:0,0?q=Saque e Pague", Uri.decode(map.getDataString()));
        // The maps activity hands off to the map app and then finishes itself.
        assertTrue(maps.isFinishing());
    }

    @Test
    public void takesATypedSlipFromTheMinimumOnAndNoDepositInSaqueEPague() throws Exception {
        NordaRexPayment.openPrepaidScreen(NordaRex_PrepaidOption.PrepaidOptionPaymentSlip, host);
        AppCompatActivity screen = Robolectric.buildActivity(NordaRex_CashInActivity.class, shadowOf(host).getNextStartedActivity()).setup().get();
        View generate = shown(screen, NordaRex_CashInGenerateBankSlipFragment.class);
        awaitUntil(() -> plain(generate.findViewById(R.id.tv_bank_slip_warning)).contains("3,50"));
        ((EditText) generate.findViewById(R.id.et_value)).setText("499");
        generate.findViewById(R.id.btn_generate_bank_slip).performClick();
        // 499 cents is R$ 4,99, below the R$ 5,00 minimum, so a dialog explains the rule and no
        // CPF fragment is added.
        assertEquals("O valor do boleto deve ser maior que \nR$ 5,00", plain(ShadowDialog.getLatestDialog().findViewById(R.id.message)));
        assertNull(last(screen, NordaRex_PrepaidCpfFragment.class));
        ((EditText) generate.findViewById(R.id.et_value)).setText("500");
        generate.findViewById(R.id.btn_generate_bank_slip).performClick();
        awaitUntil(() -> last(screen, NordaRex_PrepaidCpfFragment.class) != null);
        // Exactly 500 cents passes the minimum, and that amount reaches the CPF fragment as its
        // bank_slip_amount argument.
        assertEquals(500, last(screen, NordaRex_PrepaidCpfFragment.class).getArguments().getInt("bank_slip_amount"));
        // Going back returns to the generate fragment, which the test uses again for the next
        // amount.
        screen.onBackPressed();
        View again = shown(screen, NordaRex_CashInGenerateBankSlipFragment.class);
        ((EditText) again.findViewById(R.id.et_value)).setText("1999"); // R$ 19,99, whose double times 100 is a hair under 1999
        again.findViewById(R.id.btn_generate_bank_slip).performClick();
        awaitUntil(() -> last(screen, NordaRex_PrepaidCpfFragment.class) != null);
        // The amount must arrive as 1999 cents; truncating the product computed as a double would
        // give 1998.
        assertEquals(1999, last(screen, NordaRex_PrepaidCpfFragment.class).getArguments().getInt("bank_slip_amount"));

        // The library's application id is shared by every test, so it is saved here and put back
        // in finally.
        String appId = NordaRex_Lib4all.getInstance().getApplicationId();
        NordaRexPayment.setApplicationId("Android_SaqueEPague_1.0");
        try {
            Activity options = Robolectric.buildActivity(NordaRex_Deposit_Activity.class).setup().get();
            options.findViewById(R.id.rl_deposito).performClick();
            // Under that application id, choosing deposit starts no activity at all.
            assertNull(shadowOf(options).getNextStartedActivity());
        } finally {
            NordaRexPayment.setApplicationId(appId);
        }
    }
}
