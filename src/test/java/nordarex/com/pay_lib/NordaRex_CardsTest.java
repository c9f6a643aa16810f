/*
 * Drives the card flows against a local server. It covers the component button that hands a
 * purchase to the host's callback, and the card list screen used to pick, set as default or delete
 * cards. It also covers the add-card wizard started when there is no card, and the refusal of
 * cards the app does not take. Cards are added through the same two steps the library uses: a
 * vault call, then an add-card call. Screens are reached by taking the next started `Intent` from
 * the shadow application and building that activity. After each test the server stops, and the
 * stored user and the component's brand list are reset.
 */
package nordarex.com.pay_lib;

import static nordarex.com.pay_lib.LibraryTestSupport.awaitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.support.v7.app.AppCompatActivity;

import com.google.gson.JsonObject;

import nordarex.com.pay_lib.enableGPSFlux.NordaRex_CheckGPSContinueActivity;
import nordarex.server.PaymentServerStub;

import android.support.v7.widget.RecyclerView;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

/** Paying with the component button, picking a card, managing the cards. */
@RunWith(RobolectricTestRunner.class)
public class NordaRex_CardsTest {

    private static final String PHONE = "5551999990002", EMAIL = "bia@example.com", PASSWORD = "segredo2";

    private final Application app = RuntimeEnvironment.getApplication();
    private final PaymentServerStub server = LibraryTestSupport.startServer();
    /**
     * Built after login, so the component and the pickers start from a logged-in state.
     */
    private AppCompatActivity host;

    @Before
    public void logIn() throws Exception {
        NordaRex_UserPersistence.getInstance().clearUser();
        // Clears the active card so a card from an earlier test is not shown as active.
        NordaRex_Lib4all.setActiveCC(null);
        LibraryTestSupport.signUpAndLogIn(server, PHONE, EMAIL, PASSWORD);
        host = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
    }

    @After
    public void stopServer() {
        LibraryTestSupport.stopServer(server);
        // the library's storage outlives a test: leave nobody logged in and no brand list of the component's
        NordaRex_UserPersistence.getInstance().clearUser();
        nordarex.com.pay_lib.utils.NordaRex_AcceptPaymentTypesUtil.getInstance().setBrandId(new java.util.ArrayList<>());
    }

    /** Adds a card as the library does: vault key, vault prepareCard, then customer/addCard. */
    private String addCard(Context context, String number, int type) throws InterruptedException {
        // The data sent to the vault. Most tests pass type 1; the debit case below passes 2.
        NordaRex_CreditCard card = new NordaRex_CreditCard();
        card.setCreditCardNumber(number);
        card.setCredicardExpirationDate("12/30");
        card.setCardHolderName("BIA LIMA");
        card.setCcType(type);
        NordaRex_CreditCardManager manager = NordaRex_CreditCardManager.getSharedInstance();
        AtomicReference<String> nonce = new AtomicReference<>();
        // First step: the vault's success callback reads the temporary vault token as the nonce. A
        // failure stores error, which then makes the add step fail its ok assertion.
        manager.sendCardToVaultWithAction(null, card, "123", () -> nonce.set(manager.getTempVaultToken()), () -> nonce.set("error"), context);
        LibraryTestSupport.await(nonce);
        AtomicReference<String> added = new AtomicReference<>();
        // Second step: registers the card on the server with the session token and the nonce.
        manager.addCreditCardWithAction(NordaRex_SessionToken.getSessionToken(), nonce.get(), false,
                () -> added.set("ok"), () -> added.set("error"));
        assertEquals("ok", LibraryTestSupport.await(added));
        // The new card's id is taken from the last entry of the user's card list, which relies on
        // that list keeping the order cards were added.
        ArrayList<NordaRex_CreditCard> cards = NordaRex_UserManager.getInstance().getUserCardList();
        return cards.get(cards.size() - 1).getCreditCardId();
    }

    @Test
    public void componentButtonHandsThePurchaseToTheHostApp() throws Exception {
        // The card is added, then the CPF and birth date are updated on the server.
        // `onStartApplication` reloads the user, and the test waits until the stored user has a
        // birth date.
        String cardId = addCard(host, "4111 1111 1111 1111", 1);
        HashMap<String, String> data = new HashMap<>();
        data.put("cpf", "529.982.247-25");
        data.put("birthdate", "1990-04-12T00:00:00Z");
        AtomicReference<JsonObject> updated = new AtomicReference<>();
        NordaRexPayment.updateUserData(data, updated::set, e -> { throw new AssertionError(e); });
        LibraryTestSupport.await(updated);
        NordaRexPayment.onStartApplication();
        awaitUntil(() -> NordaRex_UserPersistence.getInstance().getActiveUser().getUserBirthDate() != null);

        List<Object> purchase = new ArrayList<>();
        // The purchase callback takes six values. All are recorded and compared below with the
        // token, card id, e-mail, phone, pay type and a null.
        NordaRexPayment.setPurchase((a, b, c, d, payType, f) -> {
            purchase.addAll(Arrays.asList(a, b, c, d, payType, f));
            return null;
        });
        // The component is built in code with an empty attribute set and set as the host's
        // content, so its views exist before it is registered.
        NordaRex_NordaRexComponent component = new NordaRex_NordaRexComponent(host, Robolectric.buildAttributeSet().build());
        host.setContentView(component);
        NordaRexPayment.setNordaRexComponent(component, host);
        // `onResumeComponent` loads the active card; the last four digits appearing show that the
        // load finished.
        NordaRexPayment.onResumeComponent();
        TextView digits = component.findViewById(R.id.textView_component4all_ccFinalDigit);
        awaitUntil(() -> digits.getText().toString().endsWith("1111"));

        // With location permissions granted, the button click is expected to start the GPS check
        // activity, which is read from the shadow application.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        component.findViewById(R.id.rl_component4all_buttonLayout).performClick();
        Intent next = shadowOf(app).getNextStartedActivity();
        assertEquals(NordaRex_CheckGPSContinueActivity.class.getName(), next.getComponent().getClassName());
        // Building the GPS check activity runs its flow, which ends in the purchase callback.
        Robolectric.buildActivity(NordaRex_CheckGPSContinueActivity.class, next).setup();
        awaitUntil(() -> !purchase.isEmpty());

        // The card id is the one just added, and the pay type is `CREDIT`.
        assertEquals(Arrays.asList(NordaRex_SessionToken.getSessionToken(), cardId, EMAIL, PHONE, PAYTYPE.CREDIT, null), purchase);
    }

    private static final String VISA = "4111 1111 1111 1111", MASTER = "5555 5555 5555 4444";

    /** Builds the activity the last action started, as the system would. */
    private <T extends android.app.Activity> T startNext(Class<T> type) {
        // Fails the test when the last started activity is not of the expected type, then builds
        // that activity from its `Intent`.
        Intent next = shadowOf(app).getNextStartedActivity();
        assertEquals(type.getName(), next.getComponent().getClassName());
        return Robolectric.buildActivity(type, next).setup().get();
    }

    /** The card rows once the list has its cards from the server (plus the add-card row). */
    private static RecyclerView cardRows(android.app.Activity screen, int cards) throws InterruptedException {
        // Idles the main looper so posted work runs, then polls. The list has one extra row for
        // adding a card, so both the adapter count and the laid-out children must reach cards + 1.
        ShadowLooper.idleMainLooper();
        RecyclerView rows = screen.findViewById(R.id.recyclerView_cardList_cards);
        awaitUntil(() -> rows.getAdapter().getItemCount() == cards + 1 && rows.getChildCount() == cards + 1);
        assertEquals(cards + 1, rows.getChildCount());
        return rows;
    }

    private static void choose(String menuItem) {
        // Clicks the item with exactly this text in the latest dialog, a platform `AlertDialog`
        // with a list, and fails when no item matches.
        ListView items = ((android.app.AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        for (int i = 0; i < items.getCount(); i++) {
            if (menuItem.equals(items.getItemAtPosition(i).toString())) {
                items.performItemClick(null, i, i);
                return;
            }
        }
        throw new AssertionError("no menu item " + menuItem);
    }

    private static void confirm() {
        ((android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper(); // the dialog hands the click to its listener through the looper
    }

    @Test
    public void pickCreditCardGivesThePickedCardToTheCallback() throws Exception {
        addCard(host, VISA, 1);
        // Two cards are added; the list keeps their order, so row 1 is the second card added.
        String master = addCard(host, MASTER, 1);
        AtomicReference<String> picked = new AtomicReference<>();
        // Clicking a row is expected to give that card's id to the callback and close the screen,
        // as the assertions below check.
        NordaRexPayment.pickCreditCard(host, true, false, picked::set);
        NordaRex_CreditCardListManager screen = startNext(NordaRex_CreditCardListManager.class);

        cardRows(screen, 2).getChildAt(1).performClick();

        assertEquals(master, picked.get());
        assertTrue(screen.isFinishing());
    }

    @Test
    public void cardScreenSetsTheDefaultAndMovesSubscriptionsBeforeDeleting() throws Exception {
        String visa = addCard(host, VISA, 1);
        String master = addCard(host, MASTER, 1);
        // A subscription for the customer makes deleting a card ask to move the subscription to
        // another card.
        String subscription = server.createSubscription(PHONE, "Academia", 9990, 2, 1);
        Intent change = new Intent(host, NordaRex_CreditCardListManager.class) // as the component's "trocar"
                .putExtra("pickCard_extra", false).putExtra("default_extra", true).putExtra("show_default_card", true);

        NordaRex_CreditCardListManager screen = Robolectric.buildActivity(NordaRex_CreditCardListManager.class, change).setup().get();
        // Long-clicking row 0, the first card, opens a menu. Picking the default item makes it the
        // active card and closes the screen.
        cardRows(screen, 2).getChildAt(0).performLongClick();
        choose("Definir como cartão padrão");
        awaitUntil(screen::isFinishing);
        assertEquals(visa, NordaRex_Lib4all.getActiveCC().getCreditCardId());

        // A new screen is built because the first one finished.
        screen = Robolectric.buildActivity(NordaRex_CreditCardListManager.class, change).setup().get();
        // Deleting row 1 first asks for confirmation. Because the subscription is charged on that
        // card, a second dialog then asks to transfer it, which opens a picker holding the
        // remaining card.
        cardRows(screen, 2).getChildAt(1).performLongClick();
        choose("Deletar cartão");
        confirm(); // "Confirma a exclusão...?"
        // The second dialog shows up after a server answer, so the test waits for a showing
        // support dialog before confirming it.
        awaitUntil(() -> ShadowDialog.getLatestDialog() instanceof android.support.v7.app.AlertDialog && ShadowDialog.getLatestDialog().isShowing());
        confirm(); // "...assinatura(s)... transferir?"
        NordaRex_CreditCardListManager picker = startNext(NordaRex_CreditCardListManager.class);
        // Picking the remaining card moves the subscription, and a completion dialog follows.
        cardRows(picker, 1).getChildAt(0).performClick();
        awaitUntil(() -> ShadowDialog.getLatestDialog().isShowing());
        confirm(); // "Migração ... concluída"
        NordaRex_CreditCardListManager shown = screen;
        // When the delete finishes, the list holds one card plus the add row, so the item count is
        // 2.
        awaitUntil(() -> shown.<RecyclerView>findViewById(R.id.recyclerView_cardList_cards).getAdapter().getItemCount() == 2);

        // Reads the server's card list over Rx. The anonymous subclass subscribes in its
        // initializer and stores the reply in itself, and `await` returns it.
        JsonObject cards = LibraryTestSupport.await(new AtomicReference<JsonObject>() {{
            NordaRex_CreditCardManager.getSharedInstance().getCreditCardList().subscribe(this::set);
        }});
        // Only the first card added is left on the server.
        assertEquals(1, cards.getAsJsonArray("cardList").size());
        assertEquals(visa, cards.getAsJsonArray("cardList").get(0).getAsJsonObject().get("cardId").getAsString());
    }

    private static String dialogMessage() {
        // Reads the text of the platform message view in the latest dialog.
        return ((TextView) ShadowDialog.getLatestDialog().findViewById(android.R.id.message)).getText().toString();
    }

    @Test
    public void pickingWithNoCardAddsOneFirst() throws Exception {
        // With no cards, opening the picker at once starts the account wizard for a result and
        // keeps the picker open.
        AtomicReference<String> picked = new AtomicReference<>();
        NordaRexPayment.pickCreditCard(host, true, false, picked::set);
        NordaRex_CreditCardListManager screen = startNext(NordaRex_CreditCardListManager.class);
        Intent wizard = shadowOf(screen).getNextStartedActivityForResult().intent;
        assertEquals(nordarex.com.pay_lib.accountWizard.NordaRex_WizardAccount.class.getName(), wizard.getComponent().getClassName());
        assertFalse(screen.isFinishing());

        String visa = addCard(host, VISA, 1); // what the wizard does
        // A `RESULT_OK` from the wizard makes the picker show the one card just added.
        shadowOf(screen).receiveResult(wizard, android.app.Activity.RESULT_OK, null);
        cardRows(screen, 1).getChildAt(0).performClick();
        assertEquals(visa, picked.get());

        // Clearing the stored card list makes the next picker start the wizard again.
        NordaRex_UserPersistence.getInstance().clearCardList();
        NordaRexPayment.pickCreditCard(host, true, false, picked::set);
        screen = startNext(NordaRex_CreditCardListManager.class);
        shadowOf(screen).receiveResult(shadowOf(screen).getNextStartedActivityForResult().intent, android.app.Activity.RESULT_CANCELED, null);
        assertTrue(screen.isFinishing()); // a cancelled wizard closes the picker
    }

    @Test
    public void cardsTheAppDoesNotAcceptAreRefused() throws Exception {
        NordaRex_CreditCard amex = new NordaRex_CreditCard();
        amex.setCreditCardNumber("3782 822463 10005");
        amex.setCredicardExpirationDate("12/30");
        amex.setCardHolderName("BIA LIMA");
        AtomicReference<String> nonce = new AtomicReference<>();
        // The refusal happens within the call: the error dialog is already showing when it
        // returns.
        NordaRex_CreditCardManager.getSharedInstance().sendCardToVaultWithAction(null, amex, "1234", () -> nonce.set("sent"), () -> nonce.set("error"), host);
        assertEquals("Cartão não suportado para essa transação", dialogMessage());

        addCard(host, MASTER, 2); // a debit card, while the app takes credit only
        assertNull(nonce.get()); // the Amex never went to the vault
        List<Object> purchase = new ArrayList<>();
        NordaRexPayment.setPurchase((a, b, c, d, payType, f) -> {
            purchase.add(b);
            return null;
        });
        NordaRex_NordaRexComponent component = new NordaRex_NordaRexComponent(host, Robolectric.buildAttributeSet().build());
        host.setContentView(component);
        NordaRexPayment.setNordaRexComponent(component, host);
        NordaRexPayment.onResumeComponent();
        TextView digits = component.findViewById(R.id.textView_component4all_ccFinalDigit);
        // The active card is the debit card just added.
        awaitUntil(() -> digits.getText().toString().endsWith("4444"));
        component.findViewById(R.id.rl_component4all_buttonLayout).performClick();

        // With a debit active card and a credit-only payment type, the click stops at an error
        // dialog. No activity starts, the button stays enabled and no purchase is made.
        assertEquals("Tipo de cartão ativo não é compatível com o tipo de pagamento a ser realizado.", dialogMessage());
        assertNull(shadowOf(app).getNextStartedActivity());
        assertTrue(component.findViewById(R.id.rl_component4all_buttonLayout).isEnabled());
        assertTrue(purchase.isEmpty());
    }
}
