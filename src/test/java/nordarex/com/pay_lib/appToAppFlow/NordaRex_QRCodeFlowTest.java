/*
 * Runs the library's QR-code and link screens end to end under Robolectric against a local payment
 * server stub. Each test logs a customer in, creates a transaction on the stub and hands a code to
 * the library through handle. handle passes the code to NordaRex_QRCodeQueryUtil.handleQRCode with
 * finished::add as the host callback, then builds whatever activity the library started. pay
 * clicks the pay button and sets up the location-gate activity that the click starts. reply and
 * transaction turn the library's Subscriber-based calls into blocking results, so the stub's
 * stored record can be checked once awaitUntil sees a receipt. start and stop reset the static
 * customer, brand list and purchase handler between tests.
 */
package nordarex.com.pay_lib.appToAppFlow;

import static nordarex.com.pay_lib.LibraryTestSupport.await;
import static nordarex.com.pay_lib.LibraryTestSupport.awaitUntil;
import static nordarex.com.pay_lib.LibraryTestSupport.linedQRCode;
import static nordarex.com.pay_lib.LibraryTestSupport.logInWithCard;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.location.LocationManager;
import android.support.v7.app.AppCompatActivity;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.EncodeHintType;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;
import com.google.zxing.qrcode.QRCodeWriter;
import com.google.zxing.qrcode.decoder.ErrorCorrectionLevel;

import nordarex.com.pay_lib.LibraryTestSupport;
import nordarex.com.pay_lib.NordaRexPayment;
import nordarex.com.pay_lib.NordaRex_QrCodeActivity;
import nordarex.com.pay_lib.NordaRex_SuccessPayment_Activity;
import nordarex.com.pay_lib.NordaRex_TransactionManager;
import nordarex.com.pay_lib.NordaRex_UserPersistence;
import nordarex.com.pay_lib.PAYTYPE;
import nordarex.com.pay_lib.R;
import nordarex.com.pay_lib.enableGPSFlux.NordaRex_CheckGPSContinueActivity;
import nordarex.com.pay_lib.prepaidAccount.core.NordaRex_PrepaidAccountService;
import nordarex.com.pay_lib.utils.NordaRex_AESUtil;
import nordarex.com.pay_lib.utils.NordaRex_AcceptPaymentTypesUtil;
import nordarex.com.pay_lib.utils.NordaRex_QRCodeQueryUtil;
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

import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Consumer;

import rx.Subscriber;

/** Paying and cancelling from a merchant's QR code, the receipt, the offline QR code, a debit payment. */
@RunWith(RobolectricTestRunner.class)
public class NordaRex_QRCodeFlowTest {

    /**
     * Robolectric's application; its shadow queues the Intents the library starts, which handle,
     * pay and several tests pop in order with getNextStartedActivity.
     */
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * The Booleans the library reports to the host through handleQRCode, in arrival order. Tests
     * compare the whole list, so a flow must report exactly once: a payment gives [true], and a
     * failed payment followed by a failed cancel gives [false, false].
     */
    private final List<Boolean> finished = new ArrayList<>();
    /**
     * A fresh stub for each test, started in start and stopped in stop.
     */
    private PaymentServerStub server;

    @Before
    public void start() {
        // Drops any customer still persisted from an earlier test before the stub starts, so
        // logInWithCard begins with no session.
        NordaRex_UserPersistence.getInstance().clearUser();
        server = LibraryTestSupport.startServer();
        // Both location permissions are granted and the network provider is enabled up front, for
        // the location-gate activity that pay and the first test set up.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
    }

    @After
    public void stop() {
        // The stub goes first, then the static state that would otherwise carry into the next
        // test.
        LibraryTestSupport.stopServer(server);
        // What outlives a test in this JVM: the customer, the brands the screens' component kept for the app, the host's handler.
        NordaRex_UserPersistence.getInstance().clearUser();
        NordaRex_AcceptPaymentTypesUtil.getInstance().setBrandId(new ArrayList<>());
        NordaRexPayment.setPurchase(null);
    }

    /** The host hands the code to the library, which opens the screen for it. */
    private <T extends Activity> ActivityController<T> handle(String qrCode, Class<T> screen) {
        // A plain Activity, set up fresh for each call, is the host that handleQRCode launches the
        // library's screen from.
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        // finished::add receives the outcome the library reports back to the host for this code.
        NordaRex_QRCodeQueryUtil.handleQRCode(qrCode, host, finished::add);
        // Pops the Intent the library just started and builds the requested screen class with it
        // through setup, so the screen is created, started and resumed before the test reads its
        // views.
        return Robolectric.buildActivity(screen, shadowOf(app).getNextStartedActivity()).setup();
    }

    /**
     * Blocks on a Subscriber-based call: await waits until onNext has stored a value, and a later
     * onNext would replace an earlier one. onCompleted does nothing, and onError rethrows as an
     * AssertionError on whichever thread delivers the error.
     */
    private static JsonObject reply(Consumer<Subscriber<JsonObject>> request) throws InterruptedException {
        AtomicReference<JsonObject> reply = new AtomicReference<>();
        request.accept(new Subscriber<JsonObject>() {
            @Override public void onCompleted() { }
            @Override public void onError(Throwable e) { throw new AssertionError(e); }
            @Override public void onNext(JsonObject o) { reply.set(o); }
        });
        return await(reply);
    }

    /** The component's pay button, then the location gate it opens, which starts the purchase. */
    private void pay(Activity screen) {
        // The button does not pay by itself; it starts the location-gate activity, so the purchase
        // runs only once the next line builds that activity.
        screen.findViewById(R.id.rl_component4all_buttonLayout).performClick();
        // The gate is built from the Intent the click started, so it carries whatever that Intent
        // holds.
        Robolectric.buildActivity(NordaRex_CheckGPSContinueActivity.class, shadowOf(app).getNextStartedActivity()).setup();
    }

    private static String text(Activity screen, int id) {
        // Casts the view to TextView, so the id must name a text view; an id missing from the
        // layout makes getText throw NullPointerException.
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    private static JsonObject transaction(String id) throws InterruptedException {
        // Reads the stub's stored record for the transaction through the library's manager, so
        // tests check what the server kept rather than what the screen shows.
        return reply(r -> NordaRex_TransactionManager.getInstance().getTransactionDetails(id, null, r));
    }

    private static boolean receiptShown(AppCompatActivity screen) {
        // The receipt is the fragment added under this tag; tests poll this through awaitUntil
        // because the payment's reply arrives asynchronously.
        return screen.getSupportFragmentManager().findFragmentByTag("TRANSACTION SUCCESS FRAGMENT") != null;
    }

    @Test
    public void paysAMerchantFromAQRCode() throws Exception {
        // The returned card id is what the stored transaction and the host handler are later
        // compared with.
        String card = logInWithCard(server, "11987654321", "ana@vallelio.example", "4111111111111111", 1);
        String tx = server.createTransaction("Padaria", 1250);
        List<String> hostPurchases = new ArrayList<>();
        // The handler records each card id it is asked to pay with. The final assertion expects
        // exactly one entry, produced by the gate built at the end, so the library screen's own
        // payment must not reach this handler.
        NordaRexPayment.setPurchase((token, cardId, email, phone, payType, cvv) -> {
            hostPurchases.add(cardId);
            return null;
        });

        // A lined PAY code for the stub's transaction, with amount 1250 and the merchant name the
        // screen is expected to show.
        ActivityController<NordaRex_PaymentActivity> controller = handle(linedQRCode("PAY", tx, 1250, "Padaria"), NordaRex_PaymentActivity.class);
        NordaRex_PaymentActivity screen = controller.get();
        assertEquals("Padaria", text(screen, R.id.textview_paydetails_merchantName));
        pay(screen);
        awaitUntil(() -> receiptShown(screen));

        JsonObject paid = transaction(tx);
        // Status, paid amount and card are read from the stub, not from the screen.
        assertEquals(3, paid.get("status").getAsInt());
        assertEquals(1250, paid.get("amountPaid").getAsInt());
        assertEquals(card, paid.get("cardId").getAsString());

        screen.findViewById(R.id.button_success_close).performClick(); // the receipt's close
        // Closing the receipt sets RESULT_OK and finishes the screen.
        assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());
        assertTrue(screen.isFinishing());
        // The host callback list is checked only after the screen is destroyed, so a report made
        // at any point up to destruction counts.
        controller.destroy();
        assertEquals(Collections.singletonList(true), finished); // the host learns it was paid

        // The screen closed, the host's own pay button (through its location gate) reaches the host's handler again.
        Robolectric.buildActivity(NordaRex_CheckGPSContinueActivity.class).setup();
        assertEquals(Collections.singletonList(card), hostPurchases);
    }

    @Test
    public void paysFromALinkInTheInstallmentsItNames() throws Exception {
        logInWithCard(server, "11987654321", "ana@vallelio.example", "4111111111111111", 1);
        String tx = server.createTransaction("Livraria", 6000);
        // In this link, g=3 is the installment count. The screen shows it as "Parcelado em 3x",
        // and the stub stores 3 installments with the payment.
        NordaRex_PaymentActivity screen = handle("a=FINTECH&b=1.0&c=PAY_ONLINE&d=" + tx + "&e=6000&f=Livraria&g=3&h=10000&i=1",
                NordaRex_PaymentActivity.class).get();
        assertEquals("Parcelado em 3x", text(screen, R.id.textview_paymentActivity_instalmentValue));
        pay(screen);
        awaitUntil(() -> receiptShown(screen));
        JsonObject paid = transaction(tx);
        assertEquals(3, paid.get("status").getAsInt());
        assertEquals(3, paid.get("installments").getAsInt());
    }

    @Test
    public void paysAPaymentTokenCodeWithACardOfNoInstallments() throws Exception {
        String card = logInWithCard(server, "11987654321", "ana@vallelio.example", "4111111111111111", 3);
        String tx = server.createTransaction("Padaria", 1250);
        // A PAYMENT_TOKEN code carries the transaction's token from the stub instead of its id,
        // and no merchant name. The merchant name is therefore awaited, because it only appears
        // once the screen has looked the token up.
        String token = transaction(tx).get("transactionToken").getAsString();
        NordaRex_PaymentActivity screen = handle("a=FINTECH&c=PAYMENT_TOKEN&d=" + token + "&e=1250", NordaRex_PaymentActivity.class).get();
        awaitUntil(() -> "Padaria".equals(text(screen, R.id.textview_paydetails_merchantName)));
        pay(screen);
        awaitUntil(() -> receiptShown(screen));
        assertEquals(card, transaction(tx).get("cardId").getAsString());
    }

    @Test
    public void paysAPaymentTokenCodeFromTheBalance() throws Exception {
        // Checking account is added to the accepted types alongside credit, which the balance
        // checkbox clicked below belongs to.
        NordaRexPayment.setPaymentType(new ArrayList<>(Arrays.asList(PAYTYPE.CREDIT, PAYTYPE.CHECKING_ACCOUNT)));
        logInWithCard(server, "11987654321", "ana@vallelio.example", "4111111111111111", 1);
        JsonObject slip = new JsonObject();
        slip.addProperty("amount", 5000);
        slip.addProperty("paymentMode", 3);
        AtomicReference<JsonObject> cashIn = new AtomicReference<>();
        // Funds the balance first: a bank-slip cash-in of 5000 is requested through the prepaid
        // service, and the stub marks that slip paid before the transaction is created.
        NordaRex_PrepaidAccountService.getPrepaidRetrofit(NordaRexPayment.getUserSessionToken()).paymentCashIn(slip).subscribe(cashIn::set);
        server.payBankSlip(await(cashIn).getAsJsonObject("paymentCashIn").get("paymentCashInId").getAsString());
        String tx = server.createTransaction("Padaria", 1250);
        String token = transaction(tx).get("transactionToken").getAsString();
        NordaRex_PaymentActivity screen = handle("a=FINTECH&c=PAYMENT_TOKEN&d=" + token + "&e=1250", NordaRex_PaymentActivity.class).get();
        // Switching to the balance before paying changes the payment mode the stub stores, which
        // the last line checks.
        screen.findViewById(R.id.checkbox_prepaidtype).performClick();
        pay(screen);
        awaitUntil(() -> receiptShown(screen));
        assertEquals(5, transaction(tx).get("paymentMode").getAsInt());
    }

    @Test
    public void paysAnOfflineMerchantsCodeAndShowsTheConfirmationCode() throws Exception {
        logInWithCard(server, "11987654321", "ana@vallelio.example", "4111111111111111", 1);
        // The PAY_OFFLINE link carries no transaction id. Its e amount and its k value come back
        // in the confirmation content as amount and transactionData.
        NordaRex_PaymentActivity screen = handle("a=FINTECH&b=1.0&c=PAY_OFFLINE&e=2000&f=Padaria&h=10000&i=1&k=blob64&l=key1",
                NordaRex_PaymentActivity.class).get();
        pay(screen);
        // No receipt is shown here: the payment screen finishes and starts the confirmation screen
        // instead.
        awaitUntil(screen::isFinishing);
        Intent confirmation = shadowOf(app).getNextStartedActivity();
        assertEquals(NordaRex_showQRCode.class.getName(), confirmation.getComponent().getClassName());
        // The confirmation content travels as a JSON string in the qrcode_content extra.
        JsonObject content = new JsonParser().parse(confirmation.getStringExtra("qrcode_content")).getAsJsonObject();
        assertEquals(2000, content.get("amount").getAsInt());
        assertEquals("blob64", content.get("transactionData").getAsString());
        NordaRex_showQRCode shown = Robolectric.buildActivity(NordaRex_showQRCode.class, confirmation).setup().get();
        // A non-null drawable shows the confirmation code was drawn from that content.
        assertNotNull(((ImageView) shown.findViewById(R.id.iv_qrcode_confirmation)).getDrawable());
    }

    @Test
    public void unknownOrUnpaidTransactionShowsTheServersReason() throws Exception {
        logInWithCard(server, "11987654321", "ana@vallelio.example", "4111111111111111", 1);
        // T404 is never created on the stub, so paying fails and the dialog shows the server's
        // message instead of a receipt.
        ActivityController<NordaRex_PaymentActivity> payment = handle(linedQRCode("PAY", "T404", 1250, "Padaria"), NordaRex_PaymentActivity.class);
        assertEquals("Transação não encontrada.", dialogMessage(() -> pay(payment.get())));
        assertFalse(receiptShown(payment.get()));
        payment.destroy();

        String unpaid = server.createTransaction("Padaria", 1250);
        // The transaction exists but was never paid, so cancelling it is refused with the server's
        // message.
        ActivityController<NordaRex_CancelActivity> cancel = handle(linedQRCode("CNC", unpaid, 1250, "Padaria"), NordaRex_CancelActivity.class);
        assertEquals("Esta transação não pode ser estornada.", dialogMessage(() -> cancel.get().findViewById(R.id.rl_buttonLayout).performClick()));
        assertFalse(receiptShown(cancel.get()));
        cancel.destroy();
        assertEquals(Arrays.asList(false, false), finished); // the host learns nothing was paid or cancelled
    }

    /** The message of the dialog the action leads to. */
    private static String dialogMessage(Runnable action) throws InterruptedException {
        // The latest dialog is remembered before the action, so the wait ends only when a new
        // dialog appears, not on one left over from earlier. The message is read from
        // android.R.id.message, the view AlertDialog-style dialogs use.
        Dialog before = ShadowDialog.getLatestDialog();
        action.run();
        awaitUntil(() -> ShadowDialog.getLatestDialog() != before);
        return ((TextView) ShadowDialog.getLatestDialog().findViewById(android.R.id.message)).getText().toString();
    }

    @Test
    public void cancelsAPaymentFromACancelQRCode() throws Exception {
        String card = logInWithCard(server, "11987654321", "ana@vallelio.example", "4111111111111111", 1);
        String tx = server.createTransaction("Padaria", 1250);
        // Pays directly through the manager first, so the cancel code refers to a paid
        // transaction.
        reply(r -> NordaRex_TransactionManager.getInstance().payCreditTransactionWithSubscriber(tx, card, 1250, 1, PAYTYPE.CREDIT, null, r, null));

        ActivityController<NordaRex_CancelActivity> controller = handle(linedQRCode("CNC", tx, 1250, "Padaria"), NordaRex_CancelActivity.class);
        NordaRex_CancelActivity screen = controller.get();
        assertEquals("Padaria", text(screen, R.id.textview_paydetails_merchantName));
        screen.findViewById(R.id.rl_buttonLayout).performClick();
        awaitUntil(() -> receiptShown(screen));
        // After the cancel, the stub's status differs from the 3 it stores after a payment.
        assertEquals(7, transaction(tx).get("status").getAsInt());
        controller.destroy();
        assertEquals(Collections.singletonList(true), finished);
    }

    @Test
    public void offlineQRCodeCarriesTheCustomersPayment() throws Exception {
        String card = logInWithCard(server, "11987654321", "ana@vallelio.example", "4111111111111111", 1);
        AppCompatActivity host = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
        // Asks the library for the customer's offline code for transaction T77 and amount 1250;
        // the library starts NordaRex_QrCodeActivity to show it.
        NordaRexPayment.generateAndShowOfflineQrCode(host, "Padaria", "T77", 1250);
        NordaRex_QrCodeActivity screen = Robolectric.buildActivity(NordaRex_QrCodeActivity.class, shadowOf(app).getNextStartedActivity()).setup().get();

        Bitmap image = ((BitmapDrawable) ((ImageView) screen.findViewById(R.id.iv_qrcode)).getDrawable()).getBitmap();
        // The drawn bitmap is read back as ARGB pixels and decoded with ZXing. PURE_BARCODE tells
        // the reader that the image holds only the code, with no rotation or noise.
        int[] pixels = new int[image.getWidth() * image.getHeight()];
        image.getPixels(pixels, 0, image.getWidth(), 0, 0, image.getWidth(), image.getHeight());
        String read = new QRCodeReader().decode(new BinaryBitmap(new HybridBinarizer(
                new RGBLuminanceSource(image.getWidth(), image.getHeight(), pixels))),
                Collections.singletonMap(DecodeHintType.PURE_BARCODE, Boolean.TRUE)).getText();
        // Drawn as the standard encodes its text, not mirrored.
        BitMatrix code = new QRCodeWriter().encode(read, BarcodeFormat.QR_CODE, 400, 400,
                Collections.singletonMap(EncodeHintType.ERROR_CORRECTION, ErrorCorrectionLevel.H));
        // Every pixel is compared with a 400 by 400 matrix re-encoded from the decoded text at
        // error-correction level H, so the image must be exactly that size and pure black where
        // modules are set. Index i maps to x = i % width and y = i / width; for example, i = 401
        // is x = 1, y = 1.
        for (int i = 0; i < pixels.length; i++)
            assertEquals("pixel " + i, code.get(i % image.getWidth(), i / image.getWidth()), pixels[i] == Color.BLACK);

        String token = NordaRexPayment.getUserSessionToken();
        String sessionId = NordaRexPayment.getPersistedUser().getString("sessionId");
        // The code's text is A=sessionId&B=payload, where the payload is URL-encoded AES
        // ciphertext keyed with the session token.
        assertTrue(read, read.startsWith("A=" + sessionId + "&B="));
        // indexOf("&B=") + 3 skips the three marker characters. URL-decoding must come before
        // decrypt, because the ciphertext was URL-encoded into the text.
        String data = NordaRex_AESUtil.decrypt(URLDecoder.decode(read.substring(read.indexOf("&B=") + 3), "UTF-8"), token);
        // The plaintext holds the URL-encoded token, the card, the transaction and the amount.
        assertEquals("A=" + URLEncoder.encode(token, "UTF-8") + "&B=" + card + "&C=T77&E=1250", data);
    }

    @Test
    public void paysByDebitOnTheBanksPage() throws Exception {
        NordaRexPayment.setPaymentType(new ArrayList<>(Arrays.asList(PAYTYPE.CREDIT, PAYTYPE.DEBIT)));
        logInWithCard(server, "11987654321", "ana@vallelio.example", "5555555555554444", 2);
        String tx = server.createTransaction("Padaria", 1250);
        NordaRex_PaymentActivity screen = handle(linedQRCode("PAY", tx, 1250, "Padaria"), NordaRex_PaymentActivity.class).get();
        pay(screen);
        // The debit flow adds a fragment into android.R.id.content through the platform fragment
        // manager, not the support one the receipt uses.
        awaitUntil(() -> screen.getFragmentManager().findFragmentById(android.R.id.content) != null);

        // The bank's page opens in the fragment's WebView; the host has no web engine, so the test
        // loads it as the WebView would and hands the page the server redirected to back to the fragment.
        WebView web = (WebView) screen.findViewById(R.id.xwalkWebView);
        HttpURLConnection page = (HttpURLConnection) new URL(shadowOf(web).getLastLoadedUrl()).openConnection();
        // Redirects are not followed, so the 302's Location header can be handed to the
        // WebViewClient as the page that started; the receipt awaited below shows the fragment
        // completes the payment from it.
        page.setInstanceFollowRedirects(false);
        assertEquals(302, page.getResponseCode());
        shadowOf(web).getWebViewClient().onPageStarted(web, page.getHeaderField("Location"), null);

        awaitUntil(() -> receiptShown(screen));
        assertEquals(3, transaction(tx).get("status").getAsInt());
    }

    @Test
    public void successScreenShowsTheReceiptAndCloses() {
        // The amount 4500 is shown as "45.00", two decimal places of the integer, and the
        // installment count 3 is shown as "Parcelado em 3x".
        NordaRexPayment.showSuccessPaymentScreen(app, 4500, "Livraria", null, 3);
        NordaRex_SuccessPayment_Activity screen = Robolectric.buildActivity(NordaRex_SuccessPayment_Activity.class,
                shadowOf(app).getNextStartedActivity()).setup().get();
        assertEquals("Livraria", text(screen, R.id.tv_paydetails_merchantName));
        assertEquals("45.00", text(screen, R.id.textview_payDetails_amount_total));
        assertEquals("Parcelado em 3x", text(screen, R.id.textview_paymentActivity_instalmentValue));
        screen.findViewById(R.id.button_success_close).performClick();
        assertTrue(screen.isFinishing());
    }
}
