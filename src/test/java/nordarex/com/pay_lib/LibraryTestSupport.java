package nordarex.com.pay_lib;

import android.app.Application;

import com.google.gson.JsonObject;

import nordarex.com.pay_lib.core.NordaRex_ConsumerService;
import nordarex.com.pay_lib.core.NordaRex_ServiceCallback;
import nordarex.server.PaymentServerStub;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;

/** What the library's tests share: the server stand-in, waiting for replies, a customer logged in. */
public final class LibraryTestSupport {

    private LibraryTestSupport() {
    }

    /** Starts the server stand-in on a free loopback port and points the library at it. */
    public static PaymentServerStub startServer() {
        PaymentServerStub server = new PaymentServerStub();
        try {
            System.setProperty("nordarex.server.url", server.start(0));
        } catch (java.io.IOException e) {
            throw new IllegalStateException(e);
        }
        return server;
    }

    public static void stopServer(PaymentServerStub server) {
        server.stop();
        System.clearProperty("nordarex.server.url");
    }

    /** Runs the main looper, where the library delivers its replies, until the condition holds. */
    public static void awaitUntil(BooleanSupplier condition) throws InterruptedException {
        for (long until = System.currentTimeMillis() + 10000; !condition.getAsBoolean() && System.currentTimeMillis() < until; Thread.sleep(10)) {
            ShadowLooper.idleMainLooper();
        }
        ShadowLooper.idleMainLooper();
    }

    public static <T> T await(AtomicReference<T> reply) throws InterruptedException {
        awaitUntil(() -> reply.get() != null);
        return reply.get();
    }

    /** Calls a core service method and waits for its reply; a failure fails the test. */
    public static JsonObject call(Consumer<NordaRex_ServiceCallback> request) throws InterruptedException {
        AtomicReference<JsonObject> reply = new AtomicReference<>();
        request.accept(new NordaRex_ServiceCallback() {
            @Override
            public void onSuccess(JsonObject response) {
                reply.set(response);
            }

            @Override
            public void onFailure(Throwable throwable) {
                throw new AssertionError(throwable);
            }
        });
        return await(reply);
    }

    /**
     * Signs a customer up and logs them in by password as the onboarding screens do, and keeps the
     * session as NordaRex_OnBoardingActivity keeps it. Returns the login reply.
     */
    public static JsonObject signUpAndLogIn(PaymentServerStub server, String phone, String email, String password)
            throws InterruptedException {
        Application app = RuntimeEnvironment.getApplication();
        NordaRex_ConsumerService service = new NordaRex_ConsumerService(null);
        String creationToken = call(cb -> service.startCustomerCreation(app, phone, email, null, true, cb)).get("creationToken").getAsString();
        call(cb -> service.completeCustomerCreation(creationToken, phone, email, null, "Ana Souza", null, server.lastCodeSentTo(phone), password, cb, app));
        String loginToken = call(cb -> service.startLogin(app, email, cb)).get("loginToken").getAsString();
        JsonObject session = call(cb -> service.completeLoginWithPassword(password, loginToken, cb, app));
        NordaRex_SessionToken.setSessionToken(session.get("sessionToken").getAsString());
        NordaRex_UserPersistence.getInstance().setSessionId(session.get("sessionId").getAsString());
        return session;
    }
    /**
     * A customer logged in with CPF and birthdate kept as the onboarding screens keep them, and a card
     * (type 1 credit, 2 debit) added through the vault as the add-card screens add it. Returns the card id.
     */
    public static String logInWithCard(PaymentServerStub server, String phone, String email, String cardNumber, int type)
            throws InterruptedException {
        signUpAndLogIn(server, phone, email, "Senha123");
        NordaRex_UserPersistence persisted = NordaRex_UserPersistence.getInstance();
        persisted.setFullName("Ana Souza");
        persisted.setCPF("52998224725");
        persisted.setBirthdate("1990-04-12T00:00:00Z");
        String cardId = addCard(cardNumber, "123", type);
        NordaRex_Lib4all.setActiveCC(null); // the library's cached card belongs to the customer before
        return cardId;
    }
    /**
     * A merchant's QR code in the library's lined form (see NordaRex_QRCodeUnderlinedString): "X_PAY_" (or the
     * cancel kind "X_CNC_") + "transactionId_amount_merchantName_cnpj_CPN_campaignId" in Base64, with an 'X' put
     * in at index 3.
     */
    public static String linedQRCode(String kind, String transactionId, int amount, String merchantName) {
        String payload = "X_" + kind + "_" + transactionId + "_" + amount + "_" + merchantName + "_12345678000190_0_0";
        String encoded = java.util.Base64.getEncoder().encodeToString(payload.getBytes(java.nio.charset.StandardCharsets.UTF_8));
        return encoded.substring(0, 3) + "X" + encoded.substring(3);
    }

    /**
     * Adds a card (type 1 credit, 2 debit) for the logged-in customer through the vault as the
     * add-card screens do (vault key, prepareCard, addCard) and keeps it as the library keeps it.
     * Returns the card id.
     */
    public static String addCard(String number, String cvv, int type) throws InterruptedException {
        NordaRex_ConsumerService service = new NordaRex_ConsumerService(NordaRex_SessionToken.getSessionToken());
        String key = call(cb -> service.requestVaultKey(cb)).get("accessKey").getAsString();
        String nonce = call(cb -> service.prepareCard(key, type, number, "ANA SOUZA", "1230", cvv, cb)).get("cardNonce").getAsString();
        String cardId = call(cb -> service.addCard(nonce, true, false, cb)).get("cardId").getAsString();
        AtomicReference<Boolean> kept = new AtomicReference<>();
        NordaRex_CreditCardManager.getSharedInstance().addCardToPersistanceWithAction(cardId, () -> kept.set(true));
        await(kept);
        return cardId;
    }
}
