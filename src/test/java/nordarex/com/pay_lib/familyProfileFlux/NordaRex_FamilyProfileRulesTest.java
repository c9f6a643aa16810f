/*
 * Covers the family profile's rules and error paths with Robolectric against a payment server
 * stub, using helpers statically imported from NordaRex_FamilyProfileTest. ownerWithACard creates
 * both accounts and leaves the owner acting with one card; tests then share cards and drive the
 * family screen through those helpers. memberAnswers switches the session token to the member for
 * one manager call and back. Several tests hold the server object's monitor so that, per their
 * comments, the stub's replies wait until the screen has been left. This checks that late replies
 * neither crash the app nor lose the owner's notice.
 */
package nordarex.com.pay_lib.familyProfileFlux;

import static nordarex.com.pay_lib.familyProfileFlux.NordaRex_FamilyProfileTest.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.support.v7.app.AlertDialog;
import android.widget.TextView;

import com.google.gson.JsonObject;

import nordarex.com.pay_lib.LibraryTestSupport;
import nordarex.com.pay_lib.NordaRexPayment;
import nordarex.com.pay_lib.NordaRex_ConfigManagerActivity;
import nordarex.com.pay_lib.NordaRex_SessionToken;
import nordarex.com.pay_lib.R;
import nordarex.com.pay_lib.profileEnum.NordaRex_ProfileOptions;
import nordarex.server.PaymentServerStub;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.util.concurrent.atomic.AtomicReference;

/** The family profile's rules and error paths: notices to the owner, phone numbers, refusals and failures. */
@RunWith(RobolectricTestRunner.class)
public class NordaRex_FamilyProfileRulesTest {

    /**
     * Started when the field is initialised; JUnit makes a new instance for each test method, so
     * each test gets its own stub.
     */
    private final PaymentServerStub server = LibraryTestSupport.startServer();
    /**
     * The member's sign-up reply; memberAnswers reads its sessionToken and customerId, and some
     * tests pass it to actAs.
     */
    private JsonObject member;

    @After
    public void stopServer() {
        LibraryTestSupport.stopServer(server);
        // The session is cleared after the stub stops, so the next test starts logged out.
        logOut();
    }

    /** The member and the owner have accounts; the owner is logged in here with one card. */
    private String ownerWithACard() throws Exception {
        // The member signs up first and the owner last, so the card added next belongs to the
        // owner's session.
        member = LibraryTestSupport.signUpAndLogIn(server, MEMBER_PHONE, "bia@example.com", "segredo2");
        actAs(LibraryTestSupport.signUpAndLogIn(server, OWNER_PHONE, "ana@example.com", "segredo1"));
        // The returned card id is what share and memberAnswers take; the card's last four digits,
        // 1111, are how rows are found.
        return LibraryTestSupport.addCard("4111111111111111", "123", 1);
    }

    @Test
    public void ownerIsToldWhenTheMemberAcceptsOrRefuses() throws Exception {
        String accepted = ownerWithACard();
        // A second owner card, found by 4444, which the member will refuse.
        String refused = LibraryTestSupport.addCard("5555555555554444", "456", 1);
        share(accepted, 5000, null, null);
        share(refused, 2000, null, null);
        NordaRex_ConfigManagerActivity screen = openFamilyScreen();
        expect(() -> row(screen, "1111") != null && row(screen, "4444") != null);

        memberAnswers(accepted, true);
        memberAnswers(refused, false);
        NordaRex_ConfigManagerActivity again = openFamilyScreen();
        // The shared limits 5000 and 2000 appear in the notices as R$ 50 and R$ 20.
        awaitDialog("Ana Souza aceitou receber o limite mensal de R$ 50");
        awaitDialog("Ana Souza recusou receber o limite mensal de R$ 20");
        // The refused card no longer has a row on the reopened screen.
        assertNull(row(again, "4444"));
    }

    @Test
    public void shareToANumberWithoutAccountIsRefusedWithTheServersMessage() throws Exception {
        ownerWithACard();
        NordaRex_ConfigManagerActivity screen = openFamilyScreen();
        click(screen, R.id.button_parentListFrag_addParent);

        // This number is refused with a toast, and no card picker is started.
        type(screen, R.id.edittext_addparent_insertphone_phone, "08001234567");
        click(screen, R.id.button_addparent_selectcc);
        assertEquals("Telefone em formato inválido", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(screen).getNextStartedActivity());

        type(screen, R.id.edittext_addparent_insertphone_phone, "5188880009"); // area code and eight digits: the 9 is added
        click(screen, R.id.button_addparent_selectcc);
        // on(screen) is the fragment currently shown; the field is reformatted in place.
        assertEquals("(51) 98888-0009", ((TextView) on(screen).getView().findViewById(R.id.edittext_addparent_insertphone_phone)).getText().toString());
        assertNotNull(shadowOf(screen).getNextStartedActivity());

        type(screen, R.id.edittext_addparent_insertphone_phone, "88880009"); // no area code: the owner's, and the 9
        click(screen, R.id.button_addparent_selectcc);
        assertEquals("(51) 98888-0009", ((TextView) on(screen).getView().findViewById(R.id.edittext_addparent_insertphone_phone)).getText().toString());
        // The owner's only card, picked by its last digits, leads to the limit step.
        pickCard(screen, "1111");
        expect(() -> on(screen) instanceof NordaRex_AddParentChooseLimitFragment);
        type(screen, R.id.edittext_addparent_insertlimit_limit, "10000");
        click(screen, R.id.button_addparent_showconfirmation);
        click(screen, R.id.layout_button_advanced_options);
        click(screen, R.id.layout_dayofweek); // days only, no expiry
        click(screen, R.id.layout_monday);
        save(screen);
        // Days of the week are set without an expiry before the share is confirmed.
        click(screen, R.id.ll_sharedetails_buttons);
        click(screen, R.id.button_addparent_confirm);
        // The formatted number has no account on the stub, so confirming ends in the server's
        // refusal dialog.
        awaitDialog("Este telefone não tem uma conta que possa receber o cartão.");
    }

    @Test
    public void emptiedLimitAndExpiryAreClearedAndAWrongDateIsRefused() throws Exception {
        String cardId = ownerWithACard();
        // The share starts with a monthly amount, a per-transaction limit and an expiry, so both
        // clearable fields hold values.
        share(cardId, 5000, 10000, "2031-06-30");
        NordaRex_ConfigManagerActivity screen = openFamilyScreen();
        openShare(screen, "1111");
        click(screen, R.id.layout_button_advanced_options);

        click(screen, R.id.layout_for_transaction);
        // Emptying the per-transaction field and saving clears that limit on the server.
        type(screen, R.id.edittext_addparent_insertlimit_limit, "");
        save(screen);
        click(screen, R.id.layout_link_off);
        type(screen, R.id.edittext_addparent_insert_date, "31022031");
        click(screen, R.id.button_sharedetails_salvar);
        // The save is refused by the date check before anything is sent.
        assertEquals("Data Inválida.", ShadowToast.getTextOfLatestToast());
        type(screen, R.id.edittext_addparent_insert_date, "");
        save(screen);

        JsonObject share = shareOf(cardList(), cardId);
        // Emptied fields are stored as JSON null, while the untouched monthly amount stays 5000.
        assertTrue(share.get("transactionPriceLimit").isJsonNull());
        assertTrue(share.get("expirationDate").isJsonNull());
        assertEquals(5000, share.get("recurringBalance").getAsInt());
    }

    @Test
    public void changingAShareTheMemberLeftShowsTheFailure() throws Exception {
        String cardId = ownerWithACard();
        share(cardId, 5000, null, null);
        NordaRex_ConfigManagerActivity screen = openFamilyScreen();
        openShare(screen, "1111");
        // The member refuses while the owner has the details open, so the change below targets a
        // share that is gone.
        memberAnswers(cardId, false);

        click(screen, R.id.button_sharedetails_changelimit);
        type(screen, R.id.edittext_addparent_insertlimit_limit, "9000");
        click(screen, R.id.button_addparent_showconfirmation);
        // A limit typed as 9000 appears as 90,00 in the confirmation dialog; its positive button
        // sends the change.
        awaitDialog("90,00").getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        awaitToast("Ocorreu um problema ao alterar o limite.");
        // On failure the screen stays on the limit step instead of moving on.
        assertTrue(on(screen) instanceof NordaRex_AddParentChooseLimitFragment);
    }

    @Test
    public void leavingTheFamilyScreenBeforeTheListArrivesKeepsTheRefusalNoticeForLater() throws Exception {
        String cardId = ownerWithACard();
        share(cardId, 5000, null, null);
        NordaRex_ConfigManagerActivity first = openFamilyScreen();
        expect(() -> row(first, "1111") != null);
        memberAnswers(cardId, false);

        synchronized (server) { // the stub answers under its own lock: only once the screen is gone
            // The screen is paused, stopped and destroyed while the stub's reply is held back.
            familyScreen().pause().stop().destroy();
        }
        cardList(); // by then the left screen has had its reply
        openFamilyScreen();
        // The refusal notice still appears on the next opening, so the left screen did not use it
        // up.
        awaitDialog("Ana Souza recusou receber o limite mensal de R$ 50");
    }

    @Test
    public void leavingTheFamilyScreenBeforeARefusalIsDoneDoesNotCrash() throws Exception {
        String cardId = ownerWithACard();
        share(cardId, 5000, null, null);
        // Acting as the member, the family screen shows the invitation for the R$ 50 share.
        actAs(member);
        ActivityController<NordaRex_ConfigManagerActivity> screen = familyScreen();
        AlertDialog invitation = awaitDialog("R$ 50");

        AtomicReference<Throwable> crash = new AtomicReference<>();
        Thread.UncaughtExceptionHandler before = Thread.currentThread().getUncaughtExceptionHandler();
        // The handler is swapped so an exception on this thread is recorded and asserted null
        // afterwards, instead of escaping the test.
        Thread.currentThread().setUncaughtExceptionHandler((thread, e) -> crash.set(e));
        try {
            synchronized (server) { // the server answers once the screen is gone
                invitation.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
                // Idling the main looper lets the click send its request before the screen is torn
                // down.
                ShadowLooper.idleMainLooper();
                screen.pause().stop().destroy();
            }
            // The wait ends either on a crash or once the loading overlay is gone, so it cannot
            // hang when the reply crashes the screen.
            expect(() -> crash.get() != null || screen.get().getWindow().getDecorView().findViewById(R.id.overlay_loading_logo) == null);
        } finally {
            Thread.currentThread().setUncaughtExceptionHandler(before);
        }
        assertNull(crash.get());
        // The refusal still reached the stub: the card list is empty afterwards.
        assertEquals(0, cardList().size());
    }

    @Test
    public void aShareWhoseCardThisPhoneDoesNotHoldYetOpensItsDetails() throws Exception {
        String cardId = ownerWithACard();
        share(cardId, 5000, null, null);
        memberAnswers(cardId, true); // on another phone: this one keeps no copy of the card
        actAs(member);
        NordaRex_ConfigManagerActivity first = openFamilyScreen();
        expect(() -> row(first, "1111") != null);

        NordaRex_ConfigManagerActivity screen;
        synchronized (server) { // the share is tapped before the card list arrives
            screen = openFamilyScreen();
            // Finds the row whose nickname view reads Ana Souza and taps it while the card list is
            // still held back.
            rowEndingWith(on(screen).getView().findViewById(R.id.recyclerView_familyProdifle_parents), R.id.textview_familyItemList_parentNickname,
                    "Ana Souza").performClick();
        }
        expect(() -> on(screen) instanceof NordaRex_SharedCardDetailsFragment);
        // The details open with the provider's name even though this phone has no copy of the
        // card.
        assertEquals("Ana Souza", ((TextView) on(screen).getView().findViewById(R.id.text_sharedetails_providername)).getText().toString());
    }

    @Test
    public void leavingTheDetailsBeforeTheRemovalIsDoneDoesNotCrash() throws Exception {
        String cardId = ownerWithACard();
        share(cardId, 5000, null, null);
        NordaRex_ConfigManagerActivity screen = openFamilyScreen();
        openShare(screen, "1111");
        click(screen, R.id.button_sharedetails_cancel);
        AlertDialog ask = awaitDialog("Realmente deseja excluir?");

        AtomicReference<Throwable> crash = new AtomicReference<>();
        Thread.UncaughtExceptionHandler before = Thread.currentThread().getUncaughtExceptionHandler();
        Thread.currentThread().setUncaughtExceptionHandler((thread, e) -> crash.set(e));
        try {
            synchronized (server) { // the server answers once the screen is gone
                // The positive button confirms the removal, and the back press leaves the details
                // before the stub answers.
                ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
                ShadowLooper.idleMainLooper();
                screen.onBackPressed();
            }
            expect(() -> crash.get() != null || screen.getWindow().getDecorView().findViewById(R.id.overlay_loading_logo) == null);
        } finally {
            Thread.currentThread().setUncaughtExceptionHandler(before);
        }
        assertNull(crash.get());
        // The removal was still applied on the stub.
        assertNull(shareOf(cardList(), cardId));
    }

    /** The family screen as openFamilyScreen opens it, with its controller to leave it. */
    private static ActivityController<NordaRex_ConfigManagerActivity> familyScreen() throws Exception {
        // A fresh plain Activity is the host; unlike handle in the QR tests, the started Intent is
        // popped from this host's shadow.
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        NordaRexPayment.showUserScreen(host, NordaRex_ProfileOptions.FAMILY);
        return Robolectric.buildActivity(NordaRex_ConfigManagerActivity.class, shadowOf(host).getNextStartedActivity()).setup();
    }

    /** The member, on their own phone, accepts or refuses (deletes) a card shared with them, as their family screen does. */
    private void memberAnswers(String cardId, boolean accept) throws InterruptedException {
        String ownerToken = NordaRex_SessionToken.getSessionToken();
        // Only this one call runs under the member's token.
        NordaRex_SessionToken.setSessionToken(member.get("sessionToken").getAsString());
        AtomicReference<Boolean> done = new AtomicReference<>();
        if (accept) {
            NordaRex_FamilyProfileManager.getSharedInstance().acceptSharedCard(cardId, () -> done.set(true), () -> done.set(false));
        } else {
            NordaRex_FamilyProfileManager.getSharedInstance().deleteSharedCard(member.get("customerId").getAsString(), cardId,
                    response -> done.set(true), error -> done.set(false));
        }
        // The owner's token is restored right after the call and before the wait, so the reply
        // arrives with the owner's session active again.
        NordaRex_SessionToken.setSessionToken(ownerToken);
        // Either callback sets done; the test fails if the error callback ran.
        assertTrue(LibraryTestSupport.await(done));
    }
}
