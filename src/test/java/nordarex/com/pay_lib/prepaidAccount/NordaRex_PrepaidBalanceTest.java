package nordarex.com.pay_lib.prepaidAccount;

import static nordarex.com.pay_lib.LibraryTestSupport.await;
import static nordarex.com.pay_lib.LibraryTestSupport.awaitUntil;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.support.v4.app.Fragment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.google.gson.JsonObject;

import nordarex.com.pay_lib.LibraryTestSupport;
import nordarex.com.pay_lib.NordaRexPayment;
import nordarex.com.pay_lib.NordaRex_UserPersistence;
import nordarex.com.pay_lib.PAYTYPE;
import nordarex.com.pay_lib.R;
import nordarex.com.pay_lib.prepaidAccount.core.NordaRex_PrepaidAccountService;
import nordarex.com.pay_lib.prepaidAccount.fragments.Nordarex_fragment_details_intern;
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
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;

/** P1, P2, P9: the prepaid balance, its statement with details, the balance for the host app, the monthly summary. */
@RunWith(RobolectricTestRunner.class)
public class NordaRex_PrepaidBalanceTest {

    private final PaymentServerStub server = LibraryTestSupport.startServer();
    private Activity host;

    @Before
    public void logIn() throws Exception {
        NordaRex_UserPersistence.getInstance().clearUser();
        NordaRexPayment.setPaymentType(new ArrayList<>(Arrays.asList(PAYTYPE.CREDIT, PAYTYPE.CHECKING_ACCOUNT)));
        LibraryTestSupport.signUpAndLogIn(server, "5551999990001", "ana@example.com", "segredo1");
        host = Robolectric.buildActivity(Activity.class).setup().get();
        // R$ 50,00 paid in by a bank slip: R$ 46,50 after the R$ 3,50 fee
        AtomicReference<JsonObject> slip = new AtomicReference<>();
        JsonObject body = new JsonObject();
        body.addProperty("amount", 5000);
        body.addProperty("paymentMode", 3);
        NordaRex_PrepaidAccountService.getPrepaidRetrofit(NordaRexPayment.getUserSessionToken()).paymentCashIn(body).subscribe(slip::set);
        server.payBankSlip(await(slip).getAsJsonObject("paymentCashIn").get("paymentCashInId").getAsString());
    }

    @After
    public void stopServer() {
        LibraryTestSupport.stopServer(server);
    }

    @Test
    public void showsBalanceAndStatementWithDetails() throws Exception {
        NordaRexPayment.openPrepaidScreen(NordaRex_PrepaidOption.PrepaidOptionBalance, host);
        Intent started = shadowOf(host).getNextStartedActivity();
        NordaRex_PrepaidAccountActivity screen = Robolectric.buildActivity(NordaRex_PrepaidAccountActivity.class, started).setup().get();
        TextView balance = screen.findViewById(R.id.tv_prepaid_balance);
        screen.findViewById(R.id.img_hide_show_balance).performClick();
        awaitUntil(() -> balance.getText().toString().contains("46,50"));
        assertEquals("R$ 46,50", plain(balance));

        View root = screen.getWindow().getDecorView();
        awaitUntil(() -> find(root, "Boleto bancário") != null);
        View row = find(root, "Boleto bancário");
        while (row.getId() != R.id.linearLayout) row = (View) row.getParent();
        row.performClick();
        awaitUntil(() -> screen.findViewById(R.id.textview_transactionDetails_value) != null);
        assertEquals("Valor do boleto R$ 50,00", plain(screen.findViewById(R.id.textview_transactionDetails_value)));
        assertEquals("Concluído", plain(screen.findViewById(R.id.textview_transactionDetails_status)));
        assertEquals("R$ 46,50", plain(screen.findViewById(R.id.answer1)));
        assertEquals("R$ 3,50", plain(screen.findViewById(R.id.answer2)));
        int details = 0;
        for (Fragment fragment : screen.getSupportFragmentManager().getFragments()) {
            if (fragment instanceof Nordarex_fragment_details_intern) details++;
        }
        assertEquals(1, details);
    }

    private static String plain(View view) {
        return ((TextView) view).getText().toString().replace('\u00a0', ' ').replaceAll(" +", " ");
    }

    /** The shown view whose text holds the given text. */
    private static TextView find(View view, String text) {
        if (view.getVisibility() != View.VISIBLE) return null;
        if (view instanceof TextView && ((TextView) view).getText().toString().contains(text)) return (TextView) view;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                TextView found = find(((ViewGroup) view).getChildAt(i), text);
                if (found != null) return found;
            }
        }
        return null;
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
        assertEquals("R$ 46,50", plain(incoming));
        assertEquals("R$ 0,00", plain(summary.findViewById(R.id.tv_summary_outgoing)));
        assertEquals("R$ 46,50", plain(summary.findViewById(R.id.tv_summary_result)));
    }

    @Test
    public void givesTheBalanceToTheHostApp() throws Exception {
        AtomicInteger cents = new AtomicInteger(Integer.MIN_VALUE);
        NordaRexPayment.getBalance(cents::set);
        awaitUntil(() -> cents.get() != Integer.MIN_VALUE);
        assertEquals(4650, cents.get());
    }
}
