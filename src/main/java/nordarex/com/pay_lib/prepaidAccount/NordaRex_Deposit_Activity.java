/*
 * Offers the ways to add money. One row opens the cash-in activity, logging an analytics event
 * first when the library has an analytics wrapper, and the other opens the map activity. For
 * application ids containing a given fragment, the second row loses its forward icon and its click
 * listener. When the main layout is gone, back pops the fragment stack and shows that layout again
 * instead of leaving, and the home button goes through the same path.
 */
package nordarex.com.pay_lib.prepaidAccount;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.app.AppCompatActivity;
import android.text.Html;
import android.view.MenuItem;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.firebase.analytics.FirebaseAnalytics;

import nordarex.com.pay_lib.FireBaseAnalytics;
import nordarex.com.pay_lib.NordaRex_Lib4all;
import nordarex.com.pay_lib.R;

public class NordaRex_Deposit_Activity extends AppCompatActivity {

        private TextView txt_deposito;
        private LinearLayout ll_boleto;
        private LinearLayout ll_deposito;
        private LinearLayout ll_main;
        private FrameLayout fl_container;
        private FireBaseAnalytics firebaseAnalytics;

        @Override
        protected void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);

            setContentView(R.layout.nordarex_activity_deposit);
            this.getSupportActionBar().setHomeButtonEnabled(true);
            this.getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            this.getSupportActionBar().setBackgroundDrawable(getResources().getDrawable(R.drawable.nordarex_shape_gradiente));
            this.getSupportActionBar().show();
            getSupportActionBar().setTitle("Adicionar Dinheiro");
            String balanceTypeFriendlyName = NordaRex_Lib4all.getInstance().getBalanceTypeFriendlyName();
            TextView addMoneyText = (TextView) findViewById(R.id.tv_add_money);
            // The balance type name from the library is inserted into the prompt sentence.
            addMoneyText.setText("Escolha uma forma para adicionar dinheiro à sua Conta " + balanceTypeFriendlyName + ".");

            ll_main = (LinearLayout) findViewById(R.id.ll_main);
            fl_container = (FrameLayout) findViewById(R.id.content_frame);
            ll_boleto = (LinearLayout) findViewById(R.id.rl_boleto);
            // Kept as the activity for the listener below, which hands it to the analytics
            // wrapper.
            final Context mContext = this;
            ll_boleto.setOnClickListener(
                    new View.OnClickListener() {
                        @Override

                        public void onClick(View view) {
                            // Analytics is optional: with no wrapper the event is skipped and the
                            // cash-in activity still opens. The wrapper field is refreshed on each
                            // click and given this activity as context before the event is logged
                            // with no parameters.
                            if (NordaRex_Lib4all.getFirebaseAnalytics() != null) {
                                firebaseAnalytics = NordaRex_Lib4all.getFirebaseAnalytics();
                                // This local FirebaseAnalytics shadows the wrapper field of the
                                // same name, so the field is reached through the activity prefix.
                                FirebaseAnalytics firebaseAnalytics = NordaRex_Deposit_Activity.this.firebaseAnalytics.getFirebaseAnalytics();
                                NordaRex_Deposit_Activity.this.firebaseAnalytics.setContext(mContext);
                                firebaseAnalytics.logEvent("cashIn_boleto", null);
                            }
                            Intent intent = new Intent(NordaRex_Deposit_Activity.this, NordaRex_CashInActivity.class);
                            startActivity(intent);
                        }
                    });

            ll_deposito = (LinearLayout) findViewById(R.id.rl_deposito);
            ll_deposito.setOnClickListener(
                    new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            Intent intent = new Intent(NordaRex_Deposit_Activity.this, NordaRex_MapsActivity.class);
                            startActivity(intent);

                        }
                    });
            // Lower-cased so the contains check matches the id in any case; a match hides the icon
            // while keeping its space and removes the listener set above, so this must run after
            // it.
            String appId = NordaRex_Lib4all.getInstance().getApplicationId().toLowerCase();
            if (appId.contains("saqueepague")) {
                findViewById(R.id.depositIconForward).setVisibility(View.INVISIBLE);
                ll_deposito.setOnClickListener(null);
            }

            txt_deposito = (TextView)findViewById(R.id.txt_deposito);
            // Html.fromHtml renders the bold tag in the text.
            txt_deposito.setText(Html.fromHtml("Você também pode adicionar dinheiro em um dos caixas eletrônicos da <b>Saque e Pague</b>."));
        }

        @Override
        public void onBackPressed() {
            // A GONE main layout means a fragment is showing in content_frame, so back pops the
            // stack and restores the main layout instead of closing the activity.
            if (ll_main.getVisibility() == View.GONE) {
                this.getSupportFragmentManager().popBackStack();
                ll_main.setVisibility(View.VISIBLE);
            } else {
                super.onBackPressed();
            }
        }

        /**
         * Adds the fragment to content_frame with no animation and no back-stack entry.
         */
        public void addFragmentWithSlide(Fragment fragment) {
            this.getSupportFragmentManager().beginTransaction().add(R.id.content_frame, fragment).commit();
        }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Home goes through the same back logic, and returning true marks every menu item as
        // handled.
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
        }
        return true;
    }
}
