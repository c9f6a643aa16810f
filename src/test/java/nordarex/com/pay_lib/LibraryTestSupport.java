package nordarex.com.pay_lib;

import android.app.Application;

import com.google.gson.JsonObject;

import nordarex.com.pay_lib.accountWizard.core.NordaRex_AccountCore;
import nordarex.com.pay_lib.accountWizard.core.NordaRex_TempCreditCard;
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
     * Adds a card for the logged-in customer as the wizard's card screen does (vault key, the
     * vault's prepareCard, addCard) and keeps it as the library keeps it. Returns the card id.
     */
    public static String addCard(String number, String cvv) throws InterruptedException {
        NordaRex_TempCreditCard card = NordaRex_TempCreditCard.getInstance();
        card.clear();
        card.setType(1);
        card.setCardName("ANA SOUZA");
        card.setCardNumber(number);
        card.setExpirationDate("12/30");
        card.setCardCVV(cvv);
        String key = task(l -> NordaRex_AccountCore.getNetwork().requestVaultKey(l)).get("accessKey").getAsString();
        String nonce = task(l -> NordaRex_AccountCore.getNetwork().prepareCard(key, card, l)).get("cardNonce").getAsString();
        String cardId = task(l -> NordaRex_AccountCore.getNetwork().addCard(nonce, true, l)).get("cardId").getAsString();
        AtomicReference<Boolean> kept = new AtomicReference<>();
        NordaRex_CreditCardManager.getSharedInstance().addCardToPersistanceWithAction(cardId, () -> kept.set(true));
        await(kept);
        return cardId;
    }

    /** Calls a wizard network method and waits for its reply; a failure fails the test. */
    private static JsonObject task(Consumer<nordarex.com.pay_lib.accountWizard.core.NordaRex_ConsumerService.OnTaskCompleted<Object>> request) throws InterruptedException {
        AtomicReference<JsonObject> reply = new AtomicReference<>();
        request.accept(new nordarex.com.pay_lib.accountWizard.core.NordaRex_ConsumerService.OnTaskCompleted<Object>() {
            @Override
            public void onSuccess(Object response, int statusCode, int requestCode) {
                reply.set((JsonObject) response);
            }

            @Override
            public void onFailure(Throwable error, int requestCode) {
                throw new AssertionError(error);
            }
        });
        return await(reply);
    }
}
