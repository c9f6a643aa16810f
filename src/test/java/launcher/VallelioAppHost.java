package launcher;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Intent;

import com.facebook.react.bridge.JavaOnlyMap;
import com.facebook.react.bridge.NativeModule;
import com.vallelio.AppModules;
import com.vallelio.MainActivity;
import com.vallelio.QRScannerModule;
import com.vallelio.nativemodules.LoginManager;
import com.vallelio.nativemodules.PermissionSMS;
import com.vallelio.nativemodules.UserManager;

import nordarex.com.pay_lib.LibraryTestSupport;
import nordarex.com.pay_lib.NordaRex_AcceptedCards;
import nordarex.com.pay_lib.NordaRex_Lib4all;
import nordarex.com.pay_lib.NordaRex_NordaRexURLS;
import nordarex.server.PaymentServerStub;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.util.Map;

/**
 * The Vallelio app's start with React Native's host part (README: "Start"): MainApplication (the
 * manifest's application) configures the payment library, MainActivity starts, and the modules of
 * the app's packages are called as the JS side would, each answer printed. The payment server
 * stand-in runs in-process; the library reads nordarex.server.url at each call.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp")
public class VallelioAppHost {

    /**
     * Each callback path first lets the AppModules.Answer base handle the reply, then prints the
     * label with the value reported by last(), whichever of invoke, resolve or reject the module
     * used.
     */
    private static AppModules.Answer call(String what) {
        return new AppModules.Answer() {
            @Override
            public void invoke(Object... args) {
                super.invoke(args);
                System.out.println(what + " -> " + last());
            }

            @Override
            public void resolve(Object value) {
                super.resolve(value);
                System.out.println(what + " -> " + last());
            }

            @Override
            public void reject(String code) {
                super.reject(code);
                System.out.println(what + " -> " + last());
            }
        };
    }

    @Test
    public void start() throws Exception {
        PaymentServerStub server = new PaymentServerStub();
        // A port of 0 lets the stub pick a free port. The property is set before any library call,
        // because the library reads it at each call.
        System.setProperty("nordarex.server.url", server.start(0));
        System.out.println("payment server stand-in: " + server.url());
        Application app = RuntimeEnvironment.getApplication();
        // Prints the payment library's configuration as the application left it: app id, server
        // environment, payment types and accepted card brands.
        System.out.println("payment library: app id " + NordaRex_Lib4all.getInstance().getApplicationId()
                + ", server " + NordaRex_NordaRexURLS.getNordaRexURLS().getEnviorment()
                + ", pay types " + NordaRex_Lib4all.getPaymentType()
                + ", card brands " + NordaRex_AcceptedCards.getInstance().getAcceptedCards());

        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        Launch.show(activity, "VallelioMainActivity");
        // The modules are keyed by the names the JS side uses, so each lookup below casts to the
        // class registered under that name. For example, PaymentManager is a QRScannerModule.
        Map<String, NativeModule> modules = AppModules.of(app, activity);
        System.out.println("native modules: " + modules.keySet());
        QRScannerModule payment = (QRScannerModule) modules.get("PaymentManager");
        LoginManager login = (LoginManager) modules.get("LoginManager");
        UserManager user = (UserManager) modules.get("UserManager");
        PermissionSMS sms = (PermissionSMS) modules.get("PermissionSMS");

        // These two queries run before any login, so their answers show the logged-out state to
        // compare with the answers after login and after logout.
        user.hasUserLogged(call("UserManager.hasUserLogged"));
        user.getLoggedUser(call("UserManager.getLoggedUser"));
        // JavaOnlyMap.of takes alternating keys and values, so these arguments build an
        // eight-entry map like the one JS would pass.
        login.loginUser(JavaOnlyMap.of("customerId", "C-7", "phoneNumber", "5511987654321",
                "emailAddress", "ana@vallelio.example", "fullName", "Ana Souza", "cpf", "52998224725",
                "birthdate", "1990-04-12", "sessionToken", "T-ana", "sessionId", "41"));
        System.out.println("LoginManager.loginUser(Ana Souza)");
        // The test waits on AppModules between the login and the next hasUserLogged, so that query
        // runs after the login is processed.
        AppModules.awaitLogged();
        user.hasUserLogged(call("UserManager.hasUserLogged"));
        login.updateUser(JavaOnlyMap.of("phoneNumber", "5511912345678", "emailAddress", "ana.souza@vallelio.example",
                "fullName", "Ana M. Souza", "cpf", "52998224725", "birthdate", "1990-04-12"));
        System.out.println("LoginManager.updateUser(Ana M. Souza)");
        user.getLoggedUser(call("UserManager.getLoggedUser"));

        // The transaction is created on the stub for an amount of 1250 under the merchant name.
        // The same id, amount and name are then put in a lined PAY code, so the code refers to a
        // transaction the server knows.
        String qr = LibraryTestSupport.linedQRCode("PAY", server.createTransaction("Padaria", 1250), 1250, "Padaria");
        payment.handleQR(qr, call("PaymentManager.handleQR(" + qr + ")"));
        // getNextStartedActivity returns null when handleQR started nothing, hence the guard
        // before the component and the QR extra are read.
        Intent screen = shadowOf(activity).getNextStartedActivity();
        System.out.println("  screen opened over MainActivity: " + (screen == null ? null
                : screen.getComponent().getClassName() + " " + screen.getStringExtra("the_qr_code_value_read")));
        // A plain web URL is not in the lined form, so this call shows how the module answers a
        // code that is not a payment.
        payment.handleQR("https://vallelio.example/promo", call("PaymentManager.handleQR(https://vallelio.example/promo)"));

        sms.getPermissionStatus(call("PermissionSMS.getPermissionStatus"));
        // The permission is granted between the two status queries, so the printed answers show
        // the state before and after the grant.
        shadowOf(app).grantPermissions(Manifest.permission.RECEIVE_SMS);
        System.out.println("(RECEIVE_SMS granted)");
        sms.getPermissionStatus(call("PermissionSMS.getPermissionStatus"));
        sms.canOpenSettings(call("PermissionSMS.canOpenSettings"));
        sms.openSettings();
        // openSettings started its intent through the application, so the intent is read from the
        // application's shadow, and its action and data URI are printed.
        Intent settings = shadowOf(app).getNextStartedActivity();
        System.out.println("PermissionSMS.openSettings -> " + settings.getAction() + " " + settings.getData());

        // After logout, the same two queries run again and should match the answers from before
        // login.
        user.logout();
        System.out.println("UserManager.logout");
        user.hasUserLogged(call("UserManager.hasUserLogged"));
        user.getLoggedUser(call("UserManager.getLoggedUser"));
        server.stop();
    }
}
