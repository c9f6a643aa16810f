/*
 * Robolectric tests that drive the library's family screens against a PaymentServerStub, with two
 * customers: an owner who shares cards and a member who receives them. Each test signs both
 * customers up, puts the library in one customer's session with actAs, opens the family screen
 * through showUserScreen, and then clicks and types on whatever fragment sits in the
 * usermenu_manager container. Results are read back from the server with cardList and shareOf,
 * which return the first share entry of a card. Waits go through expect, which polls with
 * awaitUntil and then asserts. The library's singletons keep their data across tests, so logOut
 * runs before every actAs and after every test.
 */
package nordarex.com.pay_lib.familyProfileFlux;

import static nordarex.com.pay_lib.LibraryTestSupport.awaitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.GridView;
import android.widget.TextView;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;

import nordarex.com.pay_lib.LibraryTestSupport;
import nordarex.com.pay_lib.NordaRexPayment;
import nordarex.com.pay_lib.NordaRex_CardDetailsAdvancedPersistence;
import nordarex.com.pay_lib.NordaRex_ConfigManagerActivity;
import nordarex.com.pay_lib.NordaRex_CreditCardListManager;
import nordarex.com.pay_lib.NordaRex_CreditCardManager;
import nordarex.com.pay_lib.NordaRex_SessionToken;
import nordarex.com.pay_lib.NordaRex_UserPersistence;
import nordarex.com.pay_lib.R;
import nordarex.com.pay_lib.profileEnum.NordaRex_ProfileOptions;
import nordarex.server.PaymentServerStub;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BooleanSupplier;

import rx.Subscriber;
import rx.schedulers.Schedulers;

/** The family profile screens, started with showUserScreen(FAMILY), between two customers. */
@RunWith(RobolectricTestRunner.class)
public class NordaRex_FamilyProfileTest {

    /**
     * The member's number is typed on the add-member screen without its leading 55, as
     * "51988880002", while share addresses it in full.
     */
    static final String OWNER_PHONE = "5551988880001", MEMBER_PHONE = "5551988880002";

    /**
     * JUnit builds a new instance for each test method, so each test gets its own server, which
     * stopServer shuts down.
     */
    private final PaymentServerStub server = LibraryTestSupport.startServer();

    @After
    public void stopServer() {
        LibraryTestSupport.stopServer(server);
        logOut();
    }

    /** Leaves no session, shares nor share draft behind: the library's storage outlives a test here. */
    static void logOut() {
        NordaRex_UserPersistence.getInstance().clearUser();
        // The shared-card cache and the advanced-options store are singletons separate from the
        // user store, so each needs its own clear; anExpiryThatIsNoFullDateIsRefusedWhileSharing
        // reads the expiry from the latter.
        NordaRex_FamilyProfilePersistance.getInstance().clearSharedCards();
        NordaRex_CardDetailsAdvancedPersistence.getInstance().clear();
    }

    @Test
    public void memberAcceptsOneSharedCardAndRefusesTheOther() throws Exception {
        JsonObject member = LibraryTestSupport.signUpAndLogIn(server, MEMBER_PHONE, "bia@example.com", "segredo2");
        LibraryTestSupport.signUpAndLogIn(server, OWNER_PHONE, "ana@example.com", "segredo1");
        String accepted = LibraryTestSupport.addCard("4111111111111111", "123", 1);
        String refused = LibraryTestSupport.addCard("5555555555554444", "456", 1);
        // Limits are in cents: 5000 and 2000 become the "R$ 50" and "R$ 20" that the member's
        // dialogs are looked up by below.
        share(accepted, 5000, null, null);
        share(refused, 2000, null, null);

        // After the switch, the member's family screen shows each pending share as a dialog with
        // an accept and a refuse button.
        actAs(member);
        NordaRex_ConfigManagerActivity screen = openFamilyScreen();
        // dialogSaying searches every shown AlertDialog for a substring of its message, so the two
        // dialogs can be taken in either order.
        AlertDialog refuse = awaitDialog("R$ 20"), accept = awaitDialog("R$ 50");
        // Both answers are therefore in flight together, and the toasts and the loader check below
        // cover two overlapping replies.
        synchronized (server) { // both are answered before the first reply
            refuse.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
            accept.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        }
        expect(() -> ShadowToast.showedToast("Cartão recusado.") && ShadowToast.showedToast("Cartão aceito!"));
        // A null lookup of overlay_loading_logo in the decor view means no loader is left over
        // from either request.
        assertNull(screen.getWindow().getDecorView().findViewById(R.id.overlay_loading_logo));

        // Rows are matched by the end of the card text: 1111 for the accepted card and 4444 for
        // the refused one.
        assertNotNull(row(screen, "1111"));
        assertNull(row(screen, "4444"));
        JsonArray cards = cardList();
        assertEquals(1, cards.size());
        assertEquals(1, shareOf(cards, accepted).get("status").getAsInt());
    }

    @Test
    public void ownerSharesACardWithLimitsDaysHoursAndExpiry() throws Exception {
        JsonObject member = LibraryTestSupport.signUpAndLogIn(server, MEMBER_PHONE, "bia@example.com", "segredo2");
        actAs(LibraryTestSupport.signUpAndLogIn(server, OWNER_PHONE, "ana@example.com", "segredo1"));
        String cardId = LibraryTestSupport.addCard("4111111111111111", "123", 1);
        NordaRex_ConfigManagerActivity screen = openFamilyScreen();

        // This reaches the confirmation with 50000 typed as the monthly limit; the advanced
        // options opened next replace it, which is why the confirmation later shows R$ 129.95.
        shareToTheMemberUpToTheConfirmation(screen);
        click(screen, R.id.layout_button_advanced_options);
        // Traced through the asserts below: "12995" is stored as recurringBalance 12995 and shown
        // as R$ 129.95, "6499" as transactionPriceLimit, Monday and Friday as weekdays [1,5], the
        // morning as 6:01:00 to 12:00:59, and "31122030" (day, month, year) as 2030-12-31.
        setLimitsDaysHoursAndExpiry(screen, "12995", "6499", R.id.layout_monday, R.id.layout_friday, R.id.img_morning, "31122030");
        click(screen, R.id.layout_day_recurrence);
        GridView days = on(screen).getView().findViewById(R.id.gridViewDays);
        // Grid positions count from zero, so item 14 is saved as recurrenceDay 15.
        days.performItemClick(days.getAdapter().getView(14, null, days), 14, 14);
        save(screen);
        // ll_sharedetails_buttons leaves the advanced options for the confirmation screen, whose
        // limit text is read below.
        click(screen, R.id.ll_sharedetails_buttons);
        click(screen, R.id.layout_button_advanced_options); // looked over once more and saved as it is
        click(screen, R.id.ll_sharedetails_buttons);
        assertEquals("R$ 129.95", ((TextView) on(screen).getView().findViewById(R.id.text_addparent_confirmationlimit)).getText().toString());
        click(screen, R.id.button_addparent_confirm);
        awaitToast("Cartão compartilhado com sucesso");

        JsonObject share = shareOf(cardList(), cardId);
        assertEquals(member.get("customerId").getAsString(), share.get("customerId").getAsString());
        assertEquals(12995, share.get("recurringBalance").getAsInt());
        assertEquals(6499, share.get("transactionPriceLimit").getAsInt());
        assertEquals(15, share.get("recurrenceDay").getAsInt());
        assertEquals("[1,5]", share.get("weekdays").toString());
        assertEquals("[{\"start\":\"6:01:00\",\"end\":\"12:00:59\"}]", share.get("schedules").toString());
        assertEquals("2030-12-31", share.get("expirationDate").getAsString());
        assertEquals(2, share.get("intervalType").getAsInt());
    }

    @Test
    public void ownerChangesTheShareSwapsItsCardAndRemovesIt() throws Exception {
        JsonObject member = LibraryTestSupport.signUpAndLogIn(server, MEMBER_PHONE, "bia@example.com", "segredo2");
        actAs(LibraryTestSupport.signUpAndLogIn(server, OWNER_PHONE, "ana@example.com", "segredo1"));
        String first = LibraryTestSupport.addCard("4111111111111111", "123", 1);
        String second = LibraryTestSupport.addCard("5555555555554444", "456", 1);
        // share sets recurrence day 10; only the monthly limit is changed next, so the day must
        // survive as 10.
        share(first, 5000, null, null);
        NordaRex_ConfigManagerActivity screen = openFamilyScreen();

        openShare(screen, "1111");
        click(screen, R.id.button_sharedetails_changelimit);
        type(screen, R.id.edittext_addparent_insertlimit_limit, "80000");
        click(screen, R.id.button_addparent_showconfirmation);
        // The 80000 cents appear in the confirm dialog as "800,00", with a decimal comma, unlike
        // the dot in the share confirmation's "R$ 129.95".
        awaitDialog("800,00").getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        awaitToast("Limite alterado com sucesso");
        JsonObject changed = shareOf(cardList(), first);
        assertEquals(80000, changed.get("recurringBalance").getAsInt());
        assertEquals(10, changed.get("recurrenceDay").getAsInt());
        openShare(screen, "1111");
        click(screen, R.id.layout_button_advanced_options);
        assertEquals("10", ((TextView) on(screen).getView().findViewById(R.id.text_day_reestablish)).getText().toString());
        // When a share already exists, each save inside this helper waits for the server's reply
        // before the advanced options return, so these values are on the server before the card is
        // swapped.
        setLimitsDaysHoursAndExpiry(screen, "13295", "6599", R.id.layout_tuesday, R.id.layout_thursday, R.id.img_afternoon, "30062031");
        // linear_edit_card opens the card list activity; picking the card ending 4444 moves the
        // share to the second card.
        click(screen, R.id.linear_edit_card);
        pickCard(screen, "4444");
        awaitToast("Cartão alterado com sucesso");

        // After the swap the first card carries no share, and the second carries every edited
        // value plus the member and the original day: Tuesday and Thursday give [2,4], the
        // afternoon 12:01:00 to 18:00:59, and "30062031" 2031-06-30.
        JsonArray cards = cardList();
        assertNull(shareOf(cards, first));
        JsonObject share = shareOf(cards, second);
        assertEquals(member.get("customerId").getAsString(), share.get("customerId").getAsString());
        assertEquals(13295, share.get("recurringBalance").getAsInt());
        assertEquals(6599, share.get("transactionPriceLimit").getAsInt());
        assertEquals(10, share.get("recurrenceDay").getAsInt());
        assertEquals("[2,4]", share.get("weekdays").toString());
        assertEquals("[{\"start\":\"12:01:00\",\"end\":\"18:00:59\"}]", share.get("schedules").toString());
        assertEquals("2031-06-30", share.get("expirationDate").getAsString());

        // A new family screen is opened so the list shows the share under the card it now uses.
        NordaRex_ConfigManagerActivity again = openFamilyScreen();
        openShare(again, "4444");
        click(again, R.id.button_sharedetails_cancel);
        // Removal asks for confirmation in a dialog; after it, the second card has no share
        // either.
        awaitDialog("Realmente deseja excluir?").getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        awaitToast("Cartão removido com sucesso.");
        assertNull(shareOf(cardList(), second));
    }

    @Test
    public void leavingTheConfirmationBeforeTheShareIsDoneDoesNotCrash() throws Exception {
        LibraryTestSupport.signUpAndLogIn(server, MEMBER_PHONE, "bia@example.com", "segredo2");
        actAs(LibraryTestSupport.signUpAndLogIn(server, OWNER_PHONE, "ana@example.com", "segredo1"));
        String cardId = LibraryTestSupport.addCard("4111111111111111", "123", 1);
        NordaRex_ConfigManagerActivity screen = openFamilyScreen();
        shareToTheMemberUpToTheConfirmation(screen);

        // The handler records any throwable that reaches the test thread's uncaught handler, so a
        // crash ends the wait below at once; the previous handler is put back in finally.
        AtomicReference<Throwable> crash = new AtomicReference<>();
        Thread.UncaughtExceptionHandler before = Thread.currentThread().getUncaughtExceptionHandler();
        Thread.currentThread().setUncaughtExceptionHandler((thread, e) -> crash.set(e));
        try {
            // performClick is called without idling the main looper, unlike click, so the back
            // press lands before any queued work of the confirm runs.
            on(screen).getView().findViewById(R.id.button_addparent_confirm).performClick();
            screen.onBackPressed(); // before the server's reply
            // The wait ends either on a crash or once the loader has been removed after the late
            // reply.
            expect(() -> crash.get() != null || screen.getWindow().getDecorView().findViewById(R.id.overlay_loading_logo) == null);
        } finally {
            Thread.currentThread().setUncaughtExceptionHandler(before);
        }
        assertNull(crash.get());
        // Leaving the screen does not stop the request: the share still reaches the server.
        assertNotNull(shareOf(cardList(), cardId));
    }

    @Test
    public void leavingAnEditOfAShareBeforeTheServerRepliesDoesNotCrash() throws Exception {
        LibraryTestSupport.signUpAndLogIn(server, MEMBER_PHONE, "bia@example.com", "segredo2");
        actAs(LibraryTestSupport.signUpAndLogIn(server, OWNER_PHONE, "ana@example.com", "segredo1"));
        String cardId = LibraryTestSupport.addCard("4111111111111111", "123", 1);
        share(cardId, 5000, null, null);
        NordaRex_ConfigManagerActivity screen = openFamilyScreen();
        openShare(screen, "1111");

        AtomicReference<Throwable> crash = new AtomicReference<>();
        Thread.UncaughtExceptionHandler before = Thread.currentThread().getUncaughtExceptionHandler();
        Thread.currentThread().setUncaughtExceptionHandler((thread, e) -> crash.set(e));
        try {
            // Each edit below is saved and then left at once, before its reply; the next edit
            // starts only after that reply has removed the loader.
            click(screen, R.id.button_sharedetails_changelimit);
            type(screen, R.id.edittext_addparent_insertlimit_limit, "80000");
            click(screen, R.id.button_addparent_showconfirmation);
            awaitDialog("800,00").getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            // This back press leaves the limit screen while the limit change is still in flight.
            screen.onBackPressed(); // before the server's reply, which the saves below wait past
            click(screen, R.id.layout_button_advanced_options);
            click(screen, R.id.layout_link_off);
            type(screen, R.id.edittext_addparent_insert_date, "31122030");
            saveAndLeaveBeforeTheReply(screen, crash);
            click(screen, R.id.layout_day_recurrence);
            GridView days = on(screen).getView().findViewById(R.id.gridViewDays);
            // Position 19 is saved as recurrenceDay 20.
            days.performItemClick(days.getAdapter().getView(19, null, days), 19, 19);
            saveAndLeaveBeforeTheReply(screen, crash);
            click(screen, R.id.layout_for_transaction);
            type(screen, R.id.edittext_addparent_insertlimit_limit, "6499");
            saveAndLeaveBeforeTheReply(screen, crash);
            // Checked midway: the 80000 from the first change is still the balance after three
            // later saves of other fields.
            assertEquals(80000, shareOf(cardList(), cardId).get("recurringBalance").getAsInt());
            click(screen, R.id.linear_limit_Month);
            type(screen, R.id.edittext_addparent_insertlimit_limit, "90000");
            saveAndLeaveBeforeTheReply(screen, crash);
            click(screen, R.id.layout_max_transaction);
            // layout_max_transaction edits the totalTransactionsLimit asserted below as 7.
            type(screen, R.id.edittext_addparent_insertlimit_limit, "7");
            saveAndLeaveBeforeTheReply(screen, crash);
            click(screen, R.id.layout_dayofweek);
            click(screen, R.id.layout_monday);
            saveAndLeaveBeforeTheReply(screen, crash);
            click(screen, R.id.layout_hour);
            click(screen, R.id.img_morning);
            saveAndLeaveBeforeTheReply(screen, crash);
        } finally {
            Thread.currentThread().setUncaughtExceptionHandler(before);
        }
        // Each edit reached the server, although every screen was left before its reply.
        assertNull(crash.get());
        JsonObject share = shareOf(cardList(), cardId);
        assertEquals("2030-12-31", share.get("expirationDate").getAsString());
        assertEquals(20, share.get("recurrenceDay").getAsInt());
        assertEquals(6499, share.get("transactionPriceLimit").getAsInt());
        assertEquals(90000, share.get("recurringBalance").getAsInt());
        assertEquals(7, share.get("totalTransactionsLimit").getAsInt());
        assertEquals("[1]", share.get("weekdays").toString());
        assertEquals("[{\"start\":\"6:01:00\",\"end\":\"12:00:59\"}]", share.get("schedules").toString());
    }

    @Test
    public void anExpiryThatIsNoFullDateIsRefusedWhileSharing() throws Exception {
        LibraryTestSupport.signUpAndLogIn(server, MEMBER_PHONE, "bia@example.com", "segredo2");
        actAs(LibraryTestSupport.signUpAndLogIn(server, OWNER_PHONE, "ana@example.com", "segredo1"));
        LibraryTestSupport.addCard("4111111111111111", "123", 1);
        NordaRex_ConfigManagerActivity screen = openFamilyScreen();
        shareToTheMemberUpToTheConfirmation(screen);
        click(screen, R.id.layout_button_advanced_options);
        click(screen, R.id.layout_link_off);
        // The store's expiry before any input; no refused entry may change it.
        String none = NordaRex_CardDetailsAdvancedPersistence.getInstance().getExpirationDate();

        // The three entries are too few digits, a day that February lacks, and a two-digit year.
        for (String expiry : new String[]{"3112", "31022030", "311230"}) {
            // The reset makes the check read this round's toast, not the previous one.
            ShadowToast.reset();
            type(screen, R.id.edittext_addparent_insert_date, expiry);
            click(screen, R.id.button_sharedetails_salvar);
            assertEquals(expiry, "Data Inválida.", ShadowToast.getTextOfLatestToast());
            assertTrue(on(screen) instanceof NordaRex_EditLinktoDate);
            assertEquals(none, NordaRex_CardDetailsAdvancedPersistence.getInstance().getExpirationDate());
        }
    }

    @Test
    public void anExpiryWithATwoDigitYearIsNotSentForAShare() throws Exception {
        LibraryTestSupport.signUpAndLogIn(server, MEMBER_PHONE, "bia@example.com", "segredo2");
        actAs(LibraryTestSupport.signUpAndLogIn(server, OWNER_PHONE, "ana@example.com", "segredo1"));
        String cardId = LibraryTestSupport.addCard("4111111111111111", "123", 1);
        // share passes no expiry, so the server holds JSON null for it until a valid date is
        // saved.
        share(cardId, 5000, null, null);
        NordaRex_ConfigManagerActivity screen = openFamilyScreen();
        openShare(screen, "1111");
        click(screen, R.id.layout_button_advanced_options);
        click(screen, R.id.layout_link_off);

        // "311230" is day, month and a two-digit year; it must be refused before any request,
        // leaving the server's value null.
        type(screen, R.id.edittext_addparent_insert_date, "311230");
        click(screen, R.id.button_sharedetails_salvar);
        awaitToast("Data Inválida.");
        assertEquals(JsonNull.INSTANCE, shareOf(cardList(), cardId).get("expirationDate"));
    }

    @Test
    public void aLimitPerPurchaseWithoutDigitsLeavesTheShareScreenUsable() throws Exception {
        LibraryTestSupport.signUpAndLogIn(server, MEMBER_PHONE, "bia@example.com", "segredo2");
        actAs(LibraryTestSupport.signUpAndLogIn(server, OWNER_PHONE, "ana@example.com", "segredo1"));
        share(LibraryTestSupport.addCard("4111111111111111", "123", 1), 5000, null, null);
        NordaRex_ConfigManagerActivity screen = openFamilyScreen();
        openShare(screen, "1111");
        click(screen, R.id.layout_button_advanced_options);
        click(screen, R.id.layout_for_transaction);

        // With letters only, the limit screen stays on top and no loader is left, so the person
        // can still correct the value.
        type(screen, R.id.edittext_addparent_insertlimit_limit, "abc");
        click(screen, R.id.button_sharedetails_salvar);
        assertTrue(on(screen) instanceof NordaRex_EditLimitForTransactionFragment);
        assertNull(screen.getWindow().getDecorView().findViewById(R.id.overlay_loading_logo));
    }

    /** On the advanced options: the monthly limit, the limit per purchase, two week days, one period of the day and the expiry, each saved. */
    static void setLimitsDaysHoursAndExpiry(NordaRex_ConfigManagerActivity screen, String monthly, String perPurchase, int day1, int day2, int period,
            String expiry) throws InterruptedException {
        // Each option opens its own edit screen from the advanced options, and save waits for them
        // to come back, so every step must follow open, type, save in this order.
        click(screen, R.id.linear_limit_Month);
        type(screen, R.id.edittext_addparent_insertlimit_limit, monthly);
        save(screen);
        click(screen, R.id.layout_for_transaction);
        type(screen, R.id.edittext_addparent_insertlimit_limit, perPurchase);
        save(screen);
        click(screen, R.id.layout_dayofweek);
        // day1, day2 and period are view ids clicked on the edit screen, not values.
        click(screen, day1);
        click(screen, day2);
        save(screen);
        click(screen, R.id.layout_hour);
        click(screen, period);
        save(screen);
        click(screen, R.id.layout_link_off);
        type(screen, R.id.edittext_addparent_insert_date, expiry);
        save(screen);
    }

    /** Saves an edit screen and waits until the advanced options are back (at once when adding, after the server's reply when changing). */
    static void save(NordaRex_ConfigManagerActivity screen) throws InterruptedException {
        // click idles the main looper once; the wait below keeps the screens running until the
        // advanced options fragment is back in the container.
        click(screen, R.id.button_sharedetails_salvar);
        expect(() -> on(screen) instanceof Nordarex_SharedCardDetailsAdvancedFragment);
    }

    /** Saves an edit screen of a share, leaves it before the server's reply and waits until its loader is gone. */
    static void saveAndLeaveBeforeTheReply(NordaRex_ConfigManagerActivity screen, AtomicReference<Throwable> crash) throws InterruptedException {
        // Unlike click, performClick here does not idle the main looper, so the back press comes
        // before the reply and before any work the save posted.
        on(screen).getView().findViewById(R.id.button_sharedetails_salvar).performClick();
        screen.onBackPressed();
        expect(() -> crash.get() != null || screen.getWindow().getDecorView().findViewById(R.id.overlay_loading_logo) == null);
    }

    /** Shares a card with the member as the confirmation screen does, renewed on day 10. */
    public static void share(String cardId, int monthlyLimit, Integer perPurchase, String expiry) throws InterruptedException {
        AtomicReference<Object> reply = new AtomicReference<>();
        // Arguments as the tests trace them: the member's phone, the per-purchase limit
        // (transactionPriceLimit), the card id, the monthly limit in cents (recurringBalance),
        // recurrence day 10, the expiry (null is stored as JSON null), the month interval and the
        // subscriber; no check here rests on the arguments passed as null.
        NordaRex_FamilyProfileManager.getSharedInstance().addSharedCard(MEMBER_PHONE, null, null, perPurchase, null, cardId, monthlyLimit, 10, expiry,
                NordaRex_FamilyProfileManager.IntervalType.MONTHS, 1, new Subscriber<Object>() {
                    @Override
                    public void onCompleted() {
                    }

                    @Override
                    public void onError(Throwable e) {
                        throw new AssertionError(e);
                    }

                    @Override
                    public void onNext(Object o) {
                        reply.set(o);
                    }
                }, null, null);
        // await blocks until onNext has stored the reply, so the share exists on the server when
        // this method returns.
        LibraryTestSupport.await(reply);
    }

    /** What a log-in of another customer leaves in the library: their session and data, no shares of the one before. */
    static void actAs(JsonObject session) throws InterruptedException {
        // Clearing first leaves the library with only the new session, and no shares cached for
        // the previous customer.
        logOut();
        NordaRex_SessionToken.setSessionToken(session.get("sessionToken").getAsString());
        NordaRex_UserPersistence.getInstance().setSessionId(session.get("sessionId").getAsString());
        // onStartApplication loads the customer behind the session without blocking; the wait
        // below ends once the persisted user carries the session's customerId.
        NordaRexPayment.onStartApplication();
        expect(() -> session.get("customerId").getAsString().equals(NordaRexPayment.getPersistedUser().optString("customerId")));
    }

    static NordaRex_ConfigManagerActivity openFamilyScreen() throws Exception {
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        NordaRexPayment.showUserScreen(host, NordaRex_ProfileOptions.FAMILY);
        // Robolectric records the started intent but starts nothing, so the test builds the
        // activity from that intent itself.
        Intent started = shadowOf(host).getNextStartedActivity();
        assertNotNull(started);
        return Robolectric.buildActivity(NordaRex_ConfigManagerActivity.class, started).setup().get();
    }

    static Fragment on(NordaRex_ConfigManagerActivity screen) {
        // Every helper reads views through this fragment, so after a navigation they act on the
        // new top screen.
        return screen.getSupportFragmentManager().findFragmentById(R.id.usermenu_manager);
    }

    /** Clicks a view of the screen on top, as a person would, and lets the screen answer. */
    static void click(NordaRex_ConfigManagerActivity screen, int id) {
        View view = on(screen).getView().findViewById(id);
        // The message names the id's resource entry and the fragment shown, telling which screen
        // lacked the view.
        assertNotNull(screen.getResources().getResourceEntryName(id) + " on " + on(screen), view);
        view.performClick();
        // Running the main looper's queued work lets fragment transactions and posted updates
        // finish before the next step.
        ShadowLooper.idleMainLooper();
    }

    /** From the family screen, shares the card ending 1111 with the member up to the confirmation. */
    static void shareToTheMemberUpToTheConfirmation(NordaRex_ConfigManagerActivity screen) throws Exception {
        click(screen, R.id.button_parentListFrag_addParent);
        type(screen, R.id.edittext_addparent_insertphone_phone, "51988880002");
        // This starts the card list activity, which pickCard builds from the screen's next started
        // intent.
        click(screen, R.id.button_addparent_selectcc);
        pickCard(screen, "1111");
        expect(() -> on(screen) instanceof NordaRex_AddParentChooseLimitFragment);
        type(screen, R.id.edittext_addparent_insertlimit_limit, "50000");
        click(screen, R.id.button_addparent_showconfirmation);
    }

    static void type(NordaRex_ConfigManagerActivity screen, int id, String text) {
        ((TextView) on(screen).getView().findViewById(id)).setText(text);
        ShadowLooper.idleMainLooper();
    }

    /** Picks a card, by its last digits, in the card list the library opened. */
    static void pickCard(Activity from, String lastDigits) throws InterruptedException {
        // Only the next started activity is examined, so nothing else may be started between
        // opening the list and picking.
        Intent started = shadowOf(from).getNextStartedActivity();
        assertEquals(NordaRex_CreditCardListManager.class.getName(), started.getComponent().getClassName());
        Activity picker = Robolectric.buildActivity(NordaRex_CreditCardListManager.class, started).setup().get();
        // Cards arrive from the server after the list opens, so the row is searched again on every
        // poll.
        expect(() -> rowEndingWith(picker.findViewById(R.id.recyclerView_cardList_cards), R.id.textview_ccItemList_mask, lastDigits) != null);
        rowEndingWith(picker.findViewById(R.id.recyclerView_cardList_cards), R.id.textview_ccItemList_mask, lastDigits).performClick();
        ShadowLooper.idleMainLooper();
    }

    /** Waits for the family list to show the share of a card and opens its details. */
    static void openShare(NordaRex_ConfigManagerActivity screen, String lastDigits) throws InterruptedException {
        expect(() -> on(screen) instanceof NordaRex_FamilyProfileFragment && row(screen, lastDigits) != null);
        row(screen, lastDigits).performClick();
        expect(() -> on(screen) instanceof NordaRex_SharedCardDetailsFragment);
    }

    /** The family list's row of a card, by its last digits, or null. */
    static View row(NordaRex_ConfigManagerActivity screen, String lastDigits) {
        return rowEndingWith(on(screen).getView().findViewById(R.id.recyclerView_familyProdifle_parents), R.id.textview_familyItemList_parentCard, lastDigits);
    }

    /** Lays a list out on a phone-sized screen and finds the row whose text view ends with the text. */
    static View rowEndingWith(RecyclerView list, int textId, String end) {
        if (list == null) return null;
        // A RecyclerView creates its rows only when laid out, so the list is measured and laid out
        // at 1080 by 1920 pixels first; rows that would fall below that height are not found.
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 1920);
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView text = list.getChildAt(i).findViewById(textId);
            // endsWith lets the last digits match the row's text whatever comes before them.
            if (text != null && text.getText().toString().endsWith(end)) return list.getChildAt(i);
        }
        return null;
    }

    /** The customer's cards as the library asks the server for them, shares waiting for an answer included. */
    static JsonArray cardList() throws InterruptedException {
        AtomicReference<JsonObject> reply = new AtomicReference<>();
        // subscribeOn moves the request to the io scheduler, off the test thread that await
        // blocks; an error fails the test.
        NordaRex_CreditCardManager.getSharedInstance().getCreditCardList().subscribeOn(Schedulers.io()).subscribe(reply::set, e -> {
            throw new AssertionError(e);
        });
        return LibraryTestSupport.await(reply).getAsJsonArray("cardList");
    }

    /** The first share of a card in a card list, or null. */
    static JsonObject shareOf(JsonArray cards, String cardId) {
        for (JsonElement card : cards) {
            // Cards without a sharedDetails key are skipped, so null means no card with that id
            // has a share; only element 0 is read.
            if (cardId.equals(card.getAsJsonObject().get("cardId").getAsString()) && card.getAsJsonObject().has("sharedDetails")) {
                return card.getAsJsonObject().getAsJsonArray("sharedDetails").get(0).getAsJsonObject();
            }
        }
        return null;
    }

    /** Runs the screens until the condition holds; fails when it never does. */
    static void expect(BooleanSupplier condition) throws InterruptedException {
        awaitUntil(condition);
        // The second check turns a wait that ended without the condition into a failed assertion.
        assertTrue(condition.getAsBoolean());
    }

    static void awaitToast(String text) throws InterruptedException {
        // Only the latest toast is compared, so a later toast with other text hides an earlier
        // match.
        expect(() -> text.equals(ShadowToast.getTextOfLatestToast()));
    }

    static AlertDialog awaitDialog(String text) throws InterruptedException {
        expect(() -> dialogSaying(text) != null);
        // The dialog is looked up again after the wait, and the first match is returned.
        return dialogSaying(text);
    }

    static AlertDialog dialogSaying(String text) {
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            TextView message = dialog.findViewById(android.R.id.message);
            // Dialogs that were shown and then dismissed are still listed by ShadowDialog, so
            // isShowing keeps them out; the message check is a substring match.
            if (dialog.isShowing() && dialog instanceof AlertDialog && message != null && message.getText().toString().contains(text)) {
                return (AlertDialog) dialog;
            }
        }
        return null;
    }
}
