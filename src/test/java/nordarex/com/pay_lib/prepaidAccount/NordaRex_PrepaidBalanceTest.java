/*
 * Checks the prepaid account screens, the balance given to the host app and the monthly summary
 * against a payment server stub holding a known history. Before each test a logged-in user
 * receives R$ 50,00 by bank slip, which is R$ 46,50 after the R$ 3,50 fee, and then pays R$ 10,00
 * from that balance, leaving 3650 cents. Every expected figure below follows from those two
 * records. Screens are built from the intents the host records and are waited on with awaitUntil.
 * Private helpers create timed records, find the list of all records, page it to its end and open
 * the speed dial.
 */
package nordarex.com.pay_lib.prepaidAccount;

import static nordarex.com.pay_lib.LibraryTestSupport.awaitUntil;
import static nordarex.com.pay_lib.prepaidAccount.PrepaidTestSupport.find;
import static nordarex.com.pay_lib.prepaidAccount.PrepaidTestSupport.generateBankSlip;
import static nordarex.com.pay_lib.prepaidAccount.PrepaidTestSupport.plain;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import nordarex.com.pay_lib.LibraryTestSupport;
import nordarex.com.pay_lib.NordaRexPayment;
import nordarex.com.pay_lib.NordaRex_SessionToken;
import nordarex.com.pay_lib.NordaRex_UserPersistence;
import nordarex.com.pay_lib.PAYTYPE;
import nordarex.com.pay_lib.R;
import nordarex.com.pay_lib.prepaidAccount.custom.NordaRex_StatementListAdapter;
import nordarex.com.pay_lib.prepaidAccount.fragments.NordaRex_StatementListFragment;
import nordarex.com.pay_lib.prepaidAccount.fragments.Nordarex_fragment_details_intern;
import nordarex.com.pay_lib.prepaidAccount.model.NordaRex_CardCashInFees;
import nordarex.com.pay_lib.profileEnum.NordaRex_PrepaidOption;
import nordarex.server.PaymentServerStub;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

/** The prepaid balance, its statement with details, the balance for the host app, the monthly summary. */
@RunWith(RobolectricTestRunner.class)
public class NordaRex_PrepaidBalanceTest {

    /**
     * A new instance is built per test, so each test has a server of its own, stopped in
     * stopServer.
     */
    private final PaymentServerStub server = LibraryTestSupport.startServer();
    private Activity host;

    @Before
    public void logIn() throws Exception {
        // Stored user data would otherwise carry over from an earlier test into this sign-up.
        NordaRex_UserPersistence.getInstance().clearUser();
        NordaRexPayment.setPaymentType(new ArrayList<>(Arrays.asList(PAYTYPE.CREDIT, PAYTYPE.CHECKING_ACCOUNT)));
        LibraryTestSupport.signUpAndLogIn(server, "5551999990001", "ana@example.com", "segredo1");
        host = Robolectric.buildActivity(Activity.class).setup().get();
        // R$ 50,00 paid in by a bank slip: R$ 46,50 after the R$ 3,50 fee
        server.payBankSlip(generateBankSlip(5000).get("paymentCashInId").getAsString());
        // then R$ 10,00 paid from the balance at a merchant
        rx.observers.TestSubscriber<com.google.gson.JsonObject> paid = new rx.observers.TestSubscriber<>();
        nordarex.com.pay_lib.NordaRex_TransactionManager.getInstance().payCreditTransactionWithSubscriber(server.createTransaction("Padaria Central", 1000),
                "CHECKING_ACCOUNT", 1000, 1, PAYTYPE.CHECKING_ACCOUNT, null, paid, null);
        // Waiting for the single onNext makes sure the payment has completed before any test reads
        // the balance or the statement.
        awaitUntil(() -> paid.getOnNextEvents().size() == 1);
    }

    @After
    public void stopServer() {
        LibraryTestSupport.stopServer(server);
        NordaRex_UserPersistence.getInstance().clearUser(); // the library's storage outlives a test here
    }

    @Test
    public void showsBalanceAndStatementWithDetails() throws Exception {
        NordaRexPayment.openPrepaidScreen(NordaRex_PrepaidOption.PrepaidOptionBalance, host);
        Intent started = shadowOf(host).getNextStartedActivity();
        NordaRex_PrepaidAccountActivity screen = Robolectric.buildActivity(NordaRex_PrepaidAccountActivity.class, started).setup().get();
        TextView balance = screen.findViewById(R.id.tv_prepaid_balance);
        // The balance is read after the show/hide toggle is clicked and the server has answered:
        // 4650 − 1000 = 3650 cents, shown as R$ 36,50.
        screen.findViewById(R.id.img_hide_show_balance).performClick();
        awaitUntil(() -> balance.getText().toString().contains("36,50"));
        assertEquals("R$ 36,50", plain(balance));

        View root = screen.getWindow().getDecorView();
        awaitUntil(() -> find(root, "Padaria Central") != null);
        View payment = find(root, "Padaria Central");
        while (payment.getId() != R.id.linearLayout) payment = (View) payment.getParent();
        assertEquals("Pagamento efetuado", plain(payment.findViewById(R.id.tv_statement_status)));
        awaitUntil(() -> find(root, "Boleto bancário") != null);
        View row = find(root, "Boleto bancário");
        while (row.getId() != R.id.linearLayout) row = (View) row.getParent();
        row.performClick();
        awaitUntil(() -> screen.findViewById(R.id.textview_transactionDetails_value) != null);
        // The slip row's details show the slip value R$ 50,00, the credited R$ 46,50 and the R$
        // 3,50 fee.
        assertEquals("Valor do boleto R$ 50,00", plain(screen.findViewById(R.id.textview_transactionDetails_value)));
        assertEquals("Concluído", plain(screen.findViewById(R.id.textview_transactionDetails_status)));
        assertEquals("R$ 46,50", plain(screen.findViewById(R.id.answer1)));
        assertEquals("R$ 3,50", plain(screen.findViewById(R.id.answer2)));
        int details = 0;
        for (Fragment fragment : screen.getSupportFragmentManager().getFragments()) {
            if (fragment instanceof Nordarex_fragment_details_intern) details++;
        }
        // A single click must add exactly one details fragment; this count checks that no second
        // copy was stacked.
        assertEquals(1, details);
    }

    @Test
    public void statementPagesToItsEndWithoutTheEmptyMessageAlsoAfterLeavingAndComingBack() throws Exception {
        // Together with the slip and the payment made in setup, the 28 new records give 30, which
        // is one full page.
        for (int i = 0; i < 28; i++) newRecord(); // with the two before, one full page of thirty
        NordaRexPayment.openPrepaidScreen(NordaRex_PrepaidOption.PrepaidOptionBalance, host);
        ActivityController<NordaRex_PrepaidAccountActivity> controller = Robolectric.buildActivity(NordaRex_PrepaidAccountActivity.class, shadowOf(host).getNextStartedActivity()).setup();
        View all = statementOfAll(controller.get());
        NordaRex_StatementListAdapter records = (NordaRex_StatementListAdapter) ((RecyclerView) all.findViewById(R.id.recyclerView)).getAdapter();
        // The first page has loaded once it holds all 30 records.
        awaitUntil(() -> records.getStatement().size() == 30);

        scrollToTheEnd(all); // the older page is empty
        assertEquals(30, records.getStatement().size());
        // Paging into an empty older page must leave the count at 30 and must not show the
        // no-payments message.
        assertEquals(View.GONE, all.findViewById(R.id.ll_no_payments).getVisibility());

        newRecord();
        newRecord(); // the first page now leaves two older records
        // After restarting, the first page again holds the 30 newest records. The two oldest of
        // the 32 are left for the older page, so scrolling brings the list to 30 + 2 = 32.
        controller.pause().stop().restart().resume(); // away and back: the first page is loaded again
        SwipeRefreshLayout swipe = all.findViewById(R.id.swipe);
        // Scrolling waits until the refresh started by the resume has finished, so the older page
        // is requested after the new first page is in place.
        awaitUntil(() -> !swipe.isRefreshing());
        scrollToTheEnd(all);
        assertEquals(32, records.getStatement().size());
    }

    /** A bank slip generated a moment after the record before it, so each record has a time of its own to page by. */
    private static void newRecord() throws InterruptedException {
        Thread.sleep(2);
        generateBankSlip(1000);
    }

    /** The view of the list of every record (the TODOS tab). */
    private static View statementOfAll(AppCompatActivity screen) {
        for (Fragment fragment : screen.getSupportFragmentManager().getFragments()) {
            // Only the statement fragment whose list type argument is ALL matches; null is
            // returned when no such fragment is attached.
            if (fragment instanceof NordaRex_StatementListFragment && fragment.getArguments().getSerializable(NordaRex_StatementListFragment.STATEMENT_LIST_TYPE)
                    == NordaRex_StatementListFragment.StatementListType.ALL) return fragment.getView();
        }
        return null;
    }

    /** Scrolls the list to its last row, which asks for the older page, and waits for that page. */
    private static void scrollToTheEnd(View statement) throws InterruptedException {
        RecyclerView list = statement.findViewById(R.id.recyclerView);
        View more = statement.findViewById(R.id.endless_loading);
        list.scrollToPosition(list.getAdapter().getItemCount() - 1);
        // Waiting for the spinner to appear before waiting for it to hide keeps the check from
        // passing before the older-page request has even started.
        awaitUntil(() -> more.getVisibility() == View.VISIBLE);
        awaitUntil(() -> more.getVisibility() == View.GONE);
    }

    @Test
    public void showsTheMonthlySummary() throws Exception {
        NordaRexPayment.openPrepaidScreen(NordaRex_PrepaidOption.PrepaidOptionBalance, host);
        Activity screen = Robolectric.buildActivity(NordaRex_PrepaidAccountActivity.class, shadowOf(host).getNextStartedActivity()).setup().get();
        screen.findViewById(R.id.img_monthly_summary).performClick();
        Intent started = shadowOf(screen).getNextStartedActivity();
        Activity summary = Robolectric.buildActivity(NordaRex_PrepaidAccountSummaryActivity.class, started).setup().get();
        TextView incoming = summary.findViewById(R.id.tv_summary_incoming);
        awaitUntil(() -> incoming.getText().length() > 0);
        // The summary shows money in as R$ 46,50, money out as R$ 10,00, and their difference, R$
        // 36,50, as the result.
        assertEquals("R$ 46,50", plain(incoming));
        assertEquals("R$ 10,00", plain(summary.findViewById(R.id.tv_summary_outgoing)));
        assertEquals("R$ 36,50", plain(summary.findViewById(R.id.tv_summary_result)));
    }

    @Test
    public void givesTheBalanceToTheHostApp() throws Exception {
        // MIN_VALUE marks that the callback has not run yet, because both 0 and −1 are possible
        // answers.
        AtomicInteger cents = new AtomicInteger(Integer.MIN_VALUE);
        NordaRexPayment.getBalance(cents::set);
        awaitUntil(() -> cents.get() != Integer.MIN_VALUE);
        assertEquals(3650, cents.get());
    }

    @Test
    public void speedDialOffersTheConfiguredOptionsWithTheLoadedFees() throws Exception {
        // With these flags set, the speed dial must list a withdraw entry and no token entry.
        NordaRexPayment.setPrepaidFabOptionsEnabled(true, false, false, true, true);
        NordaRexPayment.openPrepaidScreen(NordaRex_PrepaidOption.PrepaidOptionBalance, host);
        NordaRex_PrepaidAccountActivity screen = Robolectric.buildActivity(NordaRex_PrepaidAccountActivity.class, shadowOf(host).getNextStartedActivity()).setup().get();
        View root = screen.getWindow().getDecorView();
        // The speed dial is opened only after the fees have loaded, so the cash-in intent can
        // carry them.
        awaitUntil(() -> screen.getCardCashInFees() != null);
        openSpeedDial(root);
        assertNull(find(root, "Token"));
        assertNotNull(find(root, "Sacar"));

        find(root, "Adicionar dinheiro").performClick();
        Intent cashIn = shadowOf(screen).getNextStartedActivity();
        assertEquals(NordaRex_CashInActivity.class.getName(), cashIn.getComponent().getClassName());
        // The slip fee of 350 cents and the 3 due days travel as extras; the −1 default would show
        // that an extra was missing.
        assertEquals(350, cashIn.getIntExtra(NordaRex_CashInActivity.EXTRA_PAYMENT_SLIP_PAYMENT_CASH_IN_FEE, -1));
        assertEquals(3, cashIn.getIntExtra(NordaRex_CashInActivity.EXTRA_PAYMENT_SLIP_PAYMENT_CASH_IN_DUE_DAYS, -1));

        // The speed dial is opened again before the second entry is chosen.
        openSpeedDial(root);
        find(root, "Transferir").performClick();
        Intent transfer = shadowOf(screen).getNextStartedActivity();
        assertEquals(NordaRex_TransferActivity.class.getName(), transfer.getComponent().getClassName());
        List<?> fees = (List<?>) transfer.getSerializableExtra("cardCashInFees");
        // The transfer screen receives the list of card fees, whose first entry is 250 cents.
        assertEquals(250, ((NordaRex_CardCashInFees) fees.get(0)).getFee());
    }

    private static void openSpeedDial(View root) {
        ArrayList<View> buttons = new ArrayList<>();
        root.findViewsWithText(buttons, "Opções", View.FIND_VIEWS_WITH_CONTENT_DESCRIPTION);
        // Clicks the first view whose content description matches; get(0) throws if no such view
        // is found.
        buttons.get(0).performClick();
    }

    @Test
    public void balanceForTheHostAppNeedsASessionAndReportsAFailure() throws Exception {
        NordaRex_SessionToken.setSessionToken("expired-session");
        AtomicInteger cents = new AtomicInteger(Integer.MIN_VALUE);
        NordaRexPayment.getBalance(cents::set);
        awaitUntil(() -> cents.get() != Integer.MIN_VALUE);
        // A session token the server does not accept makes the callback receive −1.
        assertEquals(-1, cents.get());

        NordaRex_SessionToken.clearToken();
        try {
            NordaRexPayment.getBalance(cents::set);
            // With no token at all, getBalance must throw instead of calling back; reaching fail
            // means no exception was raised.
            fail("balance asked with nobody logged in");
        } catch (Exception expected) {
            assertEquals("Usuário precisa estar logado", expected.getMessage());
        }
    }
}
