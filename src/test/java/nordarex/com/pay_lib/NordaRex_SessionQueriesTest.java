package nordarex.com.pay_lib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.google.gson.JsonObject;

import nordarex.com.pay_lib.core.NordaRex_ConsumerService;
import nordarex.com.pay_lib.core.NordaRex_ServiceCallback;
import nordarex.server.PaymentServerStub;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Consumer;

/** J2: the session and user queries after a sign-up and a password login made on the server. */
@RunWith(RobolectricTestRunner.class)
public class NordaRex_SessionQueriesTest {

    private static final String PHONE = "5551999990001", EMAIL = "ana@example.com", PASSWORD = "segredo1";

    private final PaymentServerStub server = new PaymentServerStub();
    private final Application app = RuntimeEnvironment.getApplication();

    @After
    public void stopServer() {
        server.stop();
        System.clearProperty("nordarex.server.url");
    }

    /** Runs the main looper, where the library delivers its replies, until the reply comes. */
    private static <T> T await(AtomicReference<T> reply) throws InterruptedException {
        for (long until = System.currentTimeMillis() + 10000; reply.get() == null && System.currentTimeMillis() < until; Thread.sleep(10)) {
            ShadowLooper.idleMainLooper();
        }
        return reply.get();
    }

    private static JsonObject call(Consumer<NordaRex_ServiceCallback> request) throws InterruptedException {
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

    @Test
    public void queriesTheUserLoggedInOnTheServer() throws Exception {
        System.setProperty("nordarex.server.url", server.start(0));
        assertFalse(NordaRexPayment.isLogged());
        assertEquals(0, NordaRexPayment.getPersistedUser().length());

        // Sign-up and login as the onboarding screens make them.
        NordaRex_ConsumerService service = new NordaRex_ConsumerService(null);
        String creationToken = call(cb -> service.startCustomerCreation(app, PHONE, EMAIL, null, true, cb)).get("creationToken").getAsString();
        call(cb -> service.completeCustomerCreation(creationToken, PHONE, EMAIL, null, "Ana Souza", null, server.lastCodeSentTo(PHONE), PASSWORD, cb, app));
        String loginToken = call(cb -> service.startLogin(app, EMAIL, cb)).get("loginToken").getAsString();
        JsonObject session = call(cb -> service.completeLoginWithPassword(PASSWORD, loginToken, cb, app));
        // ...and the session kept as NordaRex_OnBoardingActivity keeps it.
        NordaRex_SessionToken.setSessionToken(session.get("sessionToken").getAsString());
        NordaRex_UserPersistence.getInstance().setSessionId(session.get("sessionId").getAsString());

        assertTrue(NordaRexPayment.isLogged());
        NordaRexPayment.onStartApplication();
        for (long until = System.currentTimeMillis() + 10000; !NordaRexPayment.getPersistedUser().has("customerId") && System.currentTimeMillis() < until; Thread.sleep(10)) {
            ShadowLooper.idleMainLooper();
        }
        JSONObject persisted = NordaRexPayment.getPersistedUser();
        assertEquals(EMAIL, persisted.getString("email"));
        assertEquals("Ana Souza", persisted.getString("fullName"));
        assertEquals(session.get("sessionToken").getAsString(), persisted.getString("sessionToken"));

        AtomicReference<JsonObject> updated = new AtomicReference<>();
        NordaRexPayment.getUpdatedUser(new String[]{"fullName", "phoneNumber"}, updated::set, e -> {
            throw new AssertionError(e);
        });
        assertEquals(persisted.getString("customerId"), await(updated).get("customerId").getAsString());
        assertEquals(PHONE, updated.get().get("phoneNumber").getAsString());
    }
}
