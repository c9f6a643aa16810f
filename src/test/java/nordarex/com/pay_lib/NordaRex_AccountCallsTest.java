/*
 * Exercises the library's account calls against a local payment server: addresses, log out, promo
 * codes, a phone change, the TEF blob and a Payly-session payment. Each test signs up and logs in
 * a fresh customer. It ends by clearing the Payly session and the stored user, then stopping the
 * server. The library answers through callbacks or Rx subscribers. The tests put each answer in an
 * `AtomicReference` and read it back through the support class's `await`, so every call reads as a
 * blocking step.
 */
package nordarex.com.pay_lib;

import static nordarex.com.pay_lib.LibraryTestSupport.await;
import static nordarex.com.pay_lib.LibraryTestSupport.awaitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.google.gson.JsonObject;

import nordarex.com.pay_lib.core.NordaRex_ConsumerService;
import nordarex.com.pay_lib.core.NordaRex_ServiceCallback;
import nordarex.com.pay_lib.prepaidAccount.core.NordaRex_PrepaidAccountService;
import nordarex.server.PaymentServerStub;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Base64;
import java.util.concurrent.atomic.AtomicReference;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import retrofit2.adapter.rxjava.HttpException;
import rx.Subscriber;

/** Addresses, log out, promo code check, TEF blob and Payly session, on the server stand-in. */
@RunWith(RobolectricTestRunner.class)
public class NordaRex_AccountCallsTest {

    private static final String PHONE = "5551999990002", EMAIL = "bia@example.com", PASSWORD = "segredo2";

    /**
     * JUnit builds a new instance for each test method, so each test gets its own server, stopped
     * in `clear()`.
     */
    private final PaymentServerStub server = LibraryTestSupport.startServer();
    /**
     * Kept from the login so tests can read the session id and session token the server issued.
     */
    private JsonObject session;

    @Before
    public void logIn() throws Exception {
        // The stored user survives between tests, so it is cleared before this test's customer
        // logs in.
        NordaRex_UserPersistence.getInstance().clearUser();
        session = LibraryTestSupport.signUpAndLogIn(server, PHONE, EMAIL, PASSWORD);
    }

    @After
    public void clear() {
        // Resets the shared library state the tests change, so the next test starts with no Payly
        // session and nobody logged in.
        NordaRex_PaylySession.clearSession();
        NordaRex_UserPersistence.getInstance().clearUser();
        LibraryTestSupport.stopServer(server);
    }

    /**
     * Adds an address with a fixed number, complement, neighbourhood, state, zip, country and
     * reference. It returns the new id, or the text failed when the callback reports no success,
     * through `await`.
     */
    private static String addAddress(String label, String street, String city) throws InterruptedException {
        AtomicReference<String> id = new AtomicReference<>();
        NordaRexPayment.addAccountAddress(street, "100", "apto 2", "Centro", city, "RS", "90010-000", "BR", label, "Perto da praça",
                (success, addressId) -> id.set(success ? addressId : "failed"));
        return await(id);
    }

    private static ArrayList<NordaRex_UserAddress> listAddresses() throws InterruptedException {
        AtomicReference<ArrayList<NordaRex_UserAddress>> list = new AtomicReference<>();
        // The listing callback has to return a value, hence the null after storing the list.
        NordaRexPayment.getListOfUserAddress(addresses -> {
            list.set(addresses);
            return null;
        });
        return await(list);
    }

    @Test
    public void addsListsSetsDefaultAndDeletesAddresses() throws Exception {
        String home = addAddress("Casa", "Rua das Flores", "Porto Alegre");
        String work = addAddress("Trabalho", "Av. Ipiranga", "Canoas");

        // The list is expected in the order the addresses were added, and the first address added
        // comes back as the default.
        NordaRex_UserAddress first = listAddresses().get(0);
        assertEquals(home, first.getId());
        assertEquals("Casa", first.getName());
        assertEquals("Rua das Flores", first.getStreet());
        assertEquals("Centro", first.getNeighborhood());
        assertEquals("Perto da praça", first.getReference());
        assertEquals("Porto Alegre", first.getCity());
        assertEquals("90010-000", first.getZip());
        assertEquals("RS", first.getProvince());
        assertEquals("BR", first.getCountry());
        assertTrue(first.isDefault());

        AtomicReference<Boolean> setDefault = new AtomicReference<>(), deleted = new AtomicReference<>();
        // The work address is made default before the home address is deleted, and the single
        // address left is then expected to be the default.
        NordaRexPayment.setDefaultAddress(work, setDefault::set);
        assertTrue(await(setDefault));
        NordaRexPayment.deleteAccountAddress(home, deleted::set);
        assertTrue(await(deleted));

        ArrayList<NordaRex_UserAddress> left = listAddresses();
        assertEquals(1, left.size());
        assertEquals(work, left.get(0).getId());
        assertTrue(left.get(0).isDefault());
    }

    @Test
    public void addressCallsReportFailures() throws Exception {
        String home = addAddress("Casa", "Rua das Flores", "Porto Alegre");
        AtomicReference<Boolean> deleted = new AtomicReference<>(), setDefault = new AtomicReference<>();
        // An id the server does not know makes both delete and set-default report false through
        // the callback rather than throwing.
        NordaRexPayment.deleteAccountAddress("A-unknown", deleted::set);
        assertFalse(await(deleted));
        NordaRexPayment.setDefaultAddress("A-unknown", setDefault::set);
        assertFalse(await(setDefault));

        // An invalid token makes the server refuse the add, so the helper returns its failed
        // marker instead of an id.
        NordaRex_SessionToken.setSessionToken("expired");
        assertEquals("failed", addAddress("Trabalho", "Av. Ipiranga", "Canoas"));
        ArrayList<NordaRex_UserAddress> stored = listAddresses(); // the server refuses: the stored list
        assertEquals(1, stored.size());
        assertEquals(home, stored.get(0).getId());
    }

    @Test
    public void logoutClosesTheSessionOnTheServerAndClearsTheUser() throws Exception {
        // `logout` needs an `Activity`, so Robolectric builds one through its full lifecycle.
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        AtomicReference<Boolean> loggedOut = new AtomicReference<>();
        NordaRexPayment.logout(host, () -> loggedOut.set(true));
        assertTrue(await(loggedOut));
        assertFalse(NordaRexPayment.isLogged());
        // After logout the persisted user is an object with no keys.
        assertEquals(0, NordaRexPayment.getPersistedUser().length());

        // The old token is put back locally to prove the server closed the session. A call with it
        // must fail with HTTP 401, and its success callback must never run.
        NordaRex_SessionToken.setSessionToken(session.get("sessionToken").getAsString());
        AtomicReference<Throwable> refused = new AtomicReference<>();
        NordaRexPayment.getUpdatedUser(new String[]{"fullName"}, user -> {
            throw new AssertionError("the session is still open");
        }, refused::set);
        assertEquals(401, ((HttpException) await(refused)).code());
    }

    @Test
    public void logoutClearsTheUserWhenTheServerRefuses() throws Exception {
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        // With an expired token the server refuses the logout. The callback still runs, and the
        // local user is still cleared.
        NordaRex_SessionToken.setSessionToken("expired");
        AtomicReference<Boolean> loggedOut = new AtomicReference<>();
        NordaRexPayment.logout(host, () -> loggedOut.set(true));
        assertTrue(await(loggedOut));
        assertFalse(NordaRexPayment.isLogged());
        assertEquals(0, NordaRexPayment.getPersistedUser().length());
    }

    /**
     * Holds the five values the promo-code callback passes, so the assertions can read them after
     * `await`.
     */
    private static final class Answer {
        boolean claimed;
        Integer newAmount, discountAmount;
        JsonObject coupon;
        String message;
    }

    /**
     * Validates a code against either a transaction id or a merchant id for an amount, and returns
     * the callback's values as one `Answer`.
     */
    private static Answer validate(String transactionId, String code, String merchantId, int amount) throws InterruptedException {
        AtomicReference<Answer> reply = new AtomicReference<>();
        NordaRexPayment.validatePromocode(transactionId, code, merchantId, amount, (claimed, newAmount, discountAmount, coupon, message) -> {
            Answer answer = new Answer();
            answer.claimed = claimed;
            answer.newAmount = newAmount;
            answer.discountAmount = discountAmount;
            answer.coupon = coupon;
            answer.message = message;
            reply.set(answer);
        });
        return await(reply);
    }

    @Test
    public void validatesAPromoCodeForATransaction() throws Exception {
        // A promo value of 10 on a 2000 transaction: the expected discount of 200 is ten percent
        // of 2000, leaving 1800.
        server.addPromoCode("BEMVINDO", 10);
        String transactionId = server.createTransaction("Padaria Central", 2000);

        // The code is sent in lower case, yet the coupon comes back with the code as it was
        // stored, in upper case.
        Answer answer = validate(transactionId, "bemvindo", null, 2000);
        assertTrue(answer.claimed);
        assertEquals(Integer.valueOf(1800), answer.newAmount);
        assertEquals(Integer.valueOf(200), answer.discountAmount);
        assertEquals("BEMVINDO", answer.coupon.get("code").getAsString());
        assertEquals(2, answer.coupon.get("version").getAsInt());
        assertEquals("Código válido", answer.message);
    }

    @Test
    public void promoCodeAnswersForUnknownCodesErrorsAndMissingIds() throws Exception {
        // An unknown code checked by merchant id is not claimed, and its new amount and coupon are
        // null.
        Answer unknown = validate(null, "NAOEXISTE", "M-1", 2000);
        assertFalse(unknown.claimed);
        assertNull(unknown.newAmount);
        assertNull(unknown.coupon);
        assertEquals("Código inválido", unknown.message);

        // An expired session gives a not-claimed answer carrying the server's session message, not
        // an exception.
        NordaRex_SessionToken.setSessionToken("expired");
        Answer refused = validate(null, "BEMVINDO", "M-1", 2000);
        assertFalse(refused.claimed);
        assertEquals("Sessão inválida ou expirada. Entre novamente.", refused.message);

        // With neither a transaction id nor a merchant id the call throws a `RuntimeException`, so
        // `validate` never returns a value.
        try {
            validate(null, "BEMVINDO", null, 2000);
            throw new AssertionError("no transaction nor merchant: accepted");
        } catch (RuntimeException expected) {
            assertTrue(expected.getMessage().contains("MerchantId ou TransactionId"));
        }

        server.stop(); // the device is offline: no HTTP answer
        Answer offline = validate(null, "BEMVINDO", "M-1", 2000);
        assertFalse(offline.claimed);
        assertEquals("", offline.message);
    }

    @Test
    public void phoneChangeReportsARefusedNumber() throws Exception {
        AtomicReference<Throwable> refused = new AtomicReference<>();
        // Calls the consumer service directly with a six-digit number. The server refuses it, and
        // the failure reaches `onFailure` as an `HttpException`.
        new NordaRex_ConsumerService(NordaRex_SessionToken.getSessionToken()).setPhoneNumber("519888", null, new NordaRex_ServiceCallback() {
            @Override
            public void onSuccess(JsonObject response) {
                throw new AssertionError("a short number was accepted");
            }

            @Override
            public void onFailure(Throwable throwable) {
                refused.set(throwable);
            }
        });
        assertTrue(await(refused) instanceof HttpException);
    }

    /**
     * Pays an amount of a transaction from the checking account through the transaction manager's
     * Rx subscriber. Any error fails the test, and the `onNext` value is returned.
     */
    private static JsonObject payFromBalance(String transactionId, int amount) throws InterruptedException {
        AtomicReference<JsonObject> reply = new AtomicReference<>();
        NordaRex_TransactionManager.getInstance().payCreditTransactionWithSubscriber(transactionId, "CHECKING_ACCOUNT", amount, 1,
                PAYTYPE.CHECKING_ACCOUNT, null, new Subscriber<JsonObject>() {
                    @Override
                    public void onCompleted() {
                    }

                    @Override
                    public void onError(Throwable e) {
                        throw new AssertionError(e);
                    }

                    @Override
                    public void onNext(JsonObject jsonObject) {
                        reply.set(jsonObject);
                    }
                }, null);
        return await(reply);
    }

    @Test
    public void tefBlobAndPaylySession() throws Exception {
        // The blob is three parts joined by ampersands: `a=` the session id, `b=` an encrypted
        // header, and `c=` the amount.
        String blob = NordaRexPayment.getBlobForTefPayment("T-42", "1500");
        String[] parts = blob.split("&");
        assertEquals("a=" + session.get("sessionId").getAsString(), parts[0]);
        assertEquals("c=1500", parts[2]);
        // The header is decrypted with AES/CBC/PKCS5Padding, using the session token
        // Base64-decoded as the key and a sixteen-byte zero IV.
        Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
        cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(Base64.getMimeDecoder().decode(session.get("sessionToken").getAsString()), "AES"),
                new IvParameterSpec(new byte[16]));
        // `substring(2)` drops the `b=` prefix. The value is then URL-decoded, Base64-decoded,
        // decrypted and read as UTF-8.
        String header = new String(cipher.doFinal(Base64.getDecoder().decode(URLDecoder.decode(parts[1].substring(2), "UTF-8"))), "UTF-8");
        // The plain header must be `a=` followed by digits, then `b=` with the transaction id that
        // was passed in.
        assertTrue(header, header.matches("a=\\d+&b=T-42"));

        // A Payly customer with a balance: checking-account payments are made in the Payly session
        String ownToken = NordaRex_SessionToken.getSessionToken();
        // The library's token is restored once the Payly customer's sign-up and cash-in are done,
        // so it acts again as the first customer.
        JsonObject payly = LibraryTestSupport.signUpAndLogIn(server, "5551999990003", "payly@example.com", "segredo3");
        JsonObject slip = new JsonObject();
        slip.addProperty("amount", 5000);
        slip.addProperty("paymentMode", 3);
        // Creates a cash-in of 5000 with payment mode 3 on the Payly customer's prepaid account.
        // The server then pays that bank slip, which gives the customer a balance.
        server.payBankSlip(NordaRex_PrepaidAccountService.getPrepaidRetrofit(payly.get("sessionToken").getAsString()).paymentCashIn(slip)
                .toBlocking().first().getAsJsonObject("paymentCashIn").get("paymentCashInId").getAsString());
        NordaRex_SessionToken.setSessionToken(ownToken);

        // The test polls until the stored Payly token equals the one given before it pays.
        NordaRexPayment.setPaylySession(payly.get("sessionToken").getAsString(), "DUNS-123456789");
        awaitUntil(() -> payly.get("sessionToken").getAsString().equals(NordaRex_PaylySession.getSessionToken()));
        JsonObject paid = payFromBalance(server.createTransaction("Posto Central", 1500), 1500);
        // The payment comes back with status 3 and the Payly customer's id, not the logged-in
        // customer's.
        assertEquals(3, paid.get("status").getAsInt());
        assertEquals(payly.get("customerId").getAsString(), paid.get("customerId").getAsString());
    }
}
