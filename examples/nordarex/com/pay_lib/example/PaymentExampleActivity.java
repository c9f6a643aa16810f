/*
 * Sets up the payment library's global state once in onCreate, before any button can use it, then
 * builds a vertical layout in code with a status line and one button per library entry point. Each
 * button runs its action through addButton, which turns any thrown exception into a toast. The
 * status line is filled at start and, after that, only from the direct login's callback.
 */
package nordarex.com.pay_lib.example;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import nordarex.com.pay_lib.NordaRexPayment;
import nordarex.com.pay_lib.NordaRex_AcceptedCards;
import nordarex.com.pay_lib.NordaRex_NordaRexURLS;
import nordarex.com.pay_lib.PAYTYPE;
import nordarex.com.pay_lib.profileEnum.NordaRex_PrepaidOption;

import java.util.ArrayList;
import java.util.Arrays;

/**
 * The payment library's example: the host app's part. It configures the library as an app does
 * at start and opens the library's screens through NordaRexPayment. The server is the one named by
 * -Dnordarex.server.url (the library's built-in URLs otherwise).
 */
public class PaymentExampleActivity extends AppCompatActivity {

    private TextView status;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        NordaRex_AcceptedCards.setup().acceptsVisa().acceptsMasterCard().acceptsElo().acceptsHyperCard().define();
        NordaRexPayment.initLib(getBaseContext());
        NordaRexPayment.setAnalyticsTrackingId("UA-00000000-0");
        NordaRexPayment.setApplicationId("Android_PaymentExample_1.0");
        NordaRexPayment.setServerType(NordaRex_NordaRexURLS.URLType.TEST);
        NordaRexPayment.setPaymentType(new ArrayList<>(Arrays.asList(PAYTYPE.CREDIT, PAYTYPE.CHECKING_ACCOUNT)));

        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        status = new TextView(this);
        layout.addView(status);
        // Only this login reports back, so after the other screens the status text stays as it was
        // until the activity is created again. The callback ignores its token, email and phone and
        // reads the status from the library instead.
        addButton(layout, "Entrar", () -> NordaRexPayment.newLogin(this, (token, email, phone) -> showStatus()));
        addButton(layout, "Entrar pelo assistente", () -> NordaRexPayment.login(this));
        addButton(layout, "Criar conta", () -> NordaRexPayment.signUp(this));
        addButton(layout, "Meu perfil", () -> NordaRexPayment.showUserScreen(this));
        addButton(layout, "Conta pré-paga", () -> NordaRexPayment.openPrepaidScreen(NordaRex_PrepaidOption.PrepaidOptionBalance, this));
        setContentView(layout);
        showStatus();
    }

    /**
     * Lets a button action throw checked exceptions, which Runnable does not allow.
     */
    private interface Call {
        void run() throws Exception;
    }

    private void addButton(LinearLayout layout, String text, Call call) {
        Button button = new Button(this);
        button.setText(text);
        button.setOnClickListener(v -> {
            try {
                call.run();
            } catch (Exception e) {
                // A failing call leaves the screen usable and shows the exception's message in a
                // long toast.
                Toast.makeText(this, e.getMessage(), Toast.LENGTH_LONG).show();
            }
        });
        layout.addView(button);
    }

    private void showStatus() {
        // optString gives an empty string, instead of throwing, when the persisted user has no
        // email.
        status.setText(NordaRexPayment.isLogged() ? "Conectado: " + NordaRexPayment.getPersistedUser().optString("email") : "Ninguém conectado");
    }
}
