/*
 * Configures the library as a host app would, then reads each setting back: accepted brands,
 * analytics id, application id, server type, payment types, provider, loader colour and component
 * colour. It also checks that invalid values throw and leave the earlier setting in place. The
 * server URL comes from a system property set before `initLib`. The property is cleared after the
 * test, together with both colours.
 */
package nordarex.com.pay_lib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.app.Activity;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.view.ViewGroup;
import android.widget.ImageView;

import nordarex.com.pay_lib.utils.NordaRex_AcceptPaymentTypesUtil;
import nordarex.server.PaymentServerStub;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;

/** The host app configures the library, and the library's own checks reject a bad setup. */
@RunWith(RobolectricTestRunner.class)
public class NordaRex_ConfigureLibraryTest {

    /**
     * Created without starting; `start(0)` in the test returns the URL written into the system
     * property.
     */
    private final PaymentServerStub server = new PaymentServerStub();

    @After
    public void stopServer() {
        NordaRexPayment.setLoaderColor(-1); // unset
        NordaRexPayment.setNordarexComponentsColor(-1);
        server.stop();
        System.clearProperty("nordarex.server.url");
    }

    @Test
    public void configuresAndRejectsABadSetup() throws Exception {
        // The URL is set before `initLib`, and the service URL read later equals `server.url()`.
        System.setProperty("nordarex.server.url", server.start(0));
        NordaRex_AcceptedCards.setup().acceptsVisa().acceptsMasterCard().acceptsHyperCard().define();
        NordaRexPayment.initLib(RuntimeEnvironment.getApplication());
        NordaRexPayment.setAnalyticsTrackingId("UA-12345678-1");
        NordaRexPayment.setApplicationId("Android_Loja_2.1");
        NordaRexPayment.setServerType(NordaRex_NordaRexURLS.URLType.HOMOLOGATION);
        NordaRexPayment.setPaymentType(new ArrayList<>(Arrays.asList(PAYTYPE.CREDIT, PAYTYPE.CHECKING_ACCOUNT)));
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        NordaRexPayment.setProvider(activity); // no Play services here: logged, and the app goes on
        NordaRexPayment.setLoaderColor("#224466");
        // Starting the loading animation gives the logo a `SRC_ATOP` filter of the loader colour,
        // made opaque as 0xFF224466.
        new NordaRex_LoadingAnimation(activity, (ViewGroup) activity.findViewById(android.R.id.content)).start();
        assertEquals(new PorterDuffColorFilter(0xFF224466, PorterDuff.Mode.SRC_ATOP),
                ((ImageView) activity.findViewById(R.id.overlay_loading_logo)).getColorFilter());
        NordaRexPayment.setNordarexComponentsColor("#224466");
        NordaRexPayment.onResumeComponent(); // nobody logged in: the library resets, the host's colour stays
        // A component built afterwards gets the components colour on its button background with
        // `SRC` mode.
        assertEquals(new PorterDuffColorFilter(0xFF224466, PorterDuff.Mode.SRC), new NordaRex_NordaRexComponent(activity, null)
                .findViewById(R.id.rl_component4all_buttonLayout).getBackground().getColorFilter());

        NordaRex_Lib4all lib = NordaRex_Lib4all.getInstance();
        assertEquals(Arrays.asList(1, 2, 9), NordaRex_AcceptPaymentTypesUtil.getInstance().getBrandIds());
        // Both fraud rules read true after this setup.
        assertTrue(NordaRex_Lib4all.isCpfFraudRule() && NordaRex_Lib4all.isBirthdateFraudRule());
        assertEquals("UA-12345678-1", lib.getAnalyticsTrackingId());
        assertEquals("Android_Loja_2.1", lib.getApplicationId());
        assertEquals(NordaRex_NordaRexURLS.URLType.HOMOLOGATION, NordaRex_NordaRexURLS.getNordaRexURLS().getEnviorment());
        assertEquals(server.url(), NordaRex_NordaRexURLS.getNordaRexURLS().getServiceURL());
        assertEquals(Arrays.asList(PAYTYPE.CREDIT, PAYTYPE.CHECKING_ACCOUNT), NordaRex_AcceptPaymentTypesUtil.getInstance().getPaytypes());

        // None of these three ids fits the accepted form, so each one throws and
        // `getApplicationId` keeps the earlier valid value.
        for (String bad : new String[]{"Android_Minha_Loja_2.1", "iOS_Loja_2.1", "Loja"}) {
            try {
                NordaRexPayment.setApplicationId(bad);
                fail("accepted " + bad);
            } catch (RuntimeException expected) {
                assertEquals("Android_Loja_2.1", lib.getApplicationId());
            }
        }
        // With no analytics id, `setServerType` throws, and the environment stays at homologation.
        NordaRexPayment.setAnalyticsTrackingId(null);
        try {
            NordaRexPayment.setServerType(NordaRex_NordaRexURLS.URLType.PRODUCTION);
            fail("server type set without an analytics id");
        } catch (RuntimeException expected) {
            assertEquals(NordaRex_NordaRexURLS.URLType.HOMOLOGATION, NordaRex_NordaRexURLS.getNordaRexURLS().getEnviorment());
        }
    }
}
