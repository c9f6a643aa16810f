package nordarex.com.pay_lib.accountWizard;

import static nordarex.com.pay_lib.LibraryTestSupport.awaitUntil;
import static nordarex.com.pay_lib.accountWizard.WizardScreens.answer;
import static nordarex.com.pay_lib.accountWizard.WizardScreens.awaitScreen;
import static nordarex.com.pay_lib.accountWizard.WizardScreens.awaitView;
import static nordarex.com.pay_lib.accountWizard.WizardScreens.page;
import static nordarex.com.pay_lib.accountWizard.WizardScreens.started;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.location.LocationManager;
import android.widget.EditText;
import android.widget.Spinner;

import nordarex.com.pay_lib.LibraryTestSupport;
import nordarex.com.pay_lib.NordaRexPayment;
import nordarex.com.pay_lib.NordaRex_CreditCardPersistence;
import nordarex.com.pay_lib.NordaRex_UserPersistence;
import nordarex.com.pay_lib.R;
import nordarex.server.PaymentServerStub;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import io.card.payment.CardIOActivity;

/** W5, W6, W7, W9: adding a card on the wizard's screens and paying through the location gate. */
@RunWith(RobolectricTestRunner.class)
public class NordaRex_WizardCardAndPayTest {

    private static final String PHONE = "5551999990004", EMAIL = "davi@example.com", PASSWORD = "segredo1";

    private final Application app = RuntimeEnvironment.getApplication();
    private final PaymentServerStub server = LibraryTestSupport.startServer();
    private Activity host;

    @Before
    public void customerLoggedIn() throws Exception {
        NordaRex_UserPersistence.getInstance().clearUser();
        LibraryTestSupport.signUpAndLogIn(server, PHONE, EMAIL, PASSWORD);
        NordaRexPayment.onStartApplication();
        awaitUntil(() -> NordaRexPayment.getPersistedUser().has("customerId"));
        host = Robolectric.buildActivity(Activity.class).setup().get();
    }

    @After
    public void stopServer() {
        LibraryTestSupport.stopServer(server);
    }

    private void locationOn(boolean gps) {
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        LocationManager locations = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(locations).setProviderEnabled(LocationManager.GPS_PROVIDER, gps);
        shadowOf(locations).setProviderEnabled(LocationManager.NETWORK_PROVIDER, false);
    }

    @Test
    public void addsACardAfterTheMissingDataAndOffersTheScanner() throws Exception {
        locationOn(true);
        NordaRexPayment.setCreditCardOcrEnabled(true);
        NordaRexPayment.openAddCardScreen(host);
        ActivityController<NordaRex_WizardAccount> controller = started(host, NordaRex_WizardAccount.class);
        NordaRex_WizardAccount wizard = controller.get();

        answer(wizard, R.id.ed_required_field, "52998224725");
        awaitScreen(() -> !wizard.loader.isLoading());
        answer(wizard, R.id.ed_required_field, "12041990");
        ((Spinner) awaitView(wizard, R.id.sp_answer)).setSelection(2); // Crédito
        page(wizard).findViewById(R.id.next_button).performClick();
        Intent scanner = shadowOf(wizard).getNextStartedActivity();
        assertEquals(CardIOActivity.class.getName(), scanner.getComponent().getClassName());
        assertTrue(scanner.getBooleanExtra(CardIOActivity.EXTRA_REQUIRE_EXPIRY, false));

        awaitView(wizard, R.id.tv_card_number);
        answer(wizard, R.id.ed_answer, "4111111111111111");
        answer(wizard, R.id.ed_answer, "DAVI COSTA");
        answer(wizard, R.id.ed_answer, "1230");
        answer(wizard, R.id.ed_answer, "123");
        awaitScreen(wizard::isFinishing);

        assertEquals(Activity.RESULT_OK, shadowOf(wizard).getResultCode());
        assertEquals("1111", NordaRex_CreditCardPersistence.getInstance().getCreditCardList().get(0).getCreditCardNumber());
        assertEquals("1990-04-12", NordaRexPayment.getPersistedUser().getString("birthdate"));
    }
}
