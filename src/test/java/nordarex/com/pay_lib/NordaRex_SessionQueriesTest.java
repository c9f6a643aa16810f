/*
 * Runs one Robolectric test against a local payment server stub. Before any login, the library
 * must report no login and an empty persisted user. After a sign-up and login made on the server,
 * isLogged turns true. onStartApplication then fills the persisted user with the server's session
 * data. Finally, getUpdatedUser returns the same customer with the fields it was asked for.
 */
package nordarex.com.pay_lib;

import static nordarex.com.pay_lib.LibraryTestSupport.await;
import static nordarex.com.pay_lib.LibraryTestSupport.awaitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.google.gson.JsonObject;

import nordarex.server.PaymentServerStub;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.concurrent.atomic.AtomicReference;

/** The session and user queries after a sign-up and a password login made on the server. */
@RunWith(RobolectricTestRunner.class)
public class NordaRex_SessionQueriesTest {

    private static final String PHONE = "5551999990001", EMAIL = "ana@example.com", PASSWORD = "segredo1";

    /**
     * JUnit builds a new instance for each test method, so each test gets its own stub, and
     * stopServer stops it afterwards.
     */
    private final PaymentServerStub server = LibraryTestSupport.startServer();

    @After
    public void stopServer() {
        LibraryTestSupport.stopServer(server);
    }

    @Test
    public void queriesTheUserLoggedInOnTheServer() throws Exception {
        // The logged-out starting state is checked first, so the true result below can only come
        // from the sign-up in this test.
        assertFalse(NordaRexPayment.isLogged());
        assertEquals(0, NordaRexPayment.getPersistedUser().length());

        JsonObject session = LibraryTestSupport.signUpAndLogIn(server, PHONE, EMAIL, PASSWORD);

        assertTrue(NordaRexPayment.isLogged());
        NordaRexPayment.onStartApplication();
        // The persisted user is filled in the background, so the test polls until customerId is
        // present before it reads the other fields.
        awaitUntil(() -> NordaRexPayment.getPersistedUser().has("customerId"));
        JSONObject persisted = NordaRexPayment.getPersistedUser();
        assertEquals(EMAIL, persisted.getString("email"));
        assertEquals("Ana Souza", persisted.getString("fullName"));
        assertEquals(session.get("sessionToken").getAsString(), persisted.getString("sessionToken"));

        AtomicReference<JsonObject> updated = new AtomicReference<>();
        // The success callback sets the reference that await waits on, and the failure callback
        // fails the test. The customer id must match the persisted copy, and the phone must match
        // the sign-up value.
        NordaRexPayment.getUpdatedUser(new String[]{"fullName", "phoneNumber"}, updated::set, e -> {
            throw new AssertionError(e);
        });
        assertEquals(persisted.getString("customerId"), await(updated).get("customerId").getAsString());
        assertEquals(PHONE, updated.get().get("phoneNumber").getAsString());
    }
}
