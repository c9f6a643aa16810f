/*
 * Screen that only relays between other screens. On creation it opens NordaRex_WizardAccount with
 * type 1 and extra_call_callback false, then waits for its result. An OK result for that request
 * closes this screen and starts a purchase through NordaRex_Lib4all. Any other result just closes
 * it.
 */
package nordarex.com.pay_lib;

import android.content.Context;
import android.content.Intent;
import android.location.LocationManager;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

import nordarex.com.pay_lib.accountWizard.NordaRex_WizardAccount;

public class Nordarex_AddCCandPayActivity extends AppCompatActivity {

    private static final int RESULT_ENABLEGPS_ADD_CC = 4;
    /**
     * Request code used to recognise the wizard's result in onActivityResult.
     */
    private static final int RESULT_ADD_CC = 5;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        LocationManager manager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);

        Intent intent = new Intent(this, NordaRex_WizardAccount.class);
        intent.putExtra("type", 1);
        intent.putExtra("extra_call_callback", false);
        startActivityForResult(intent, RESULT_ADD_CC);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if(requestCode == RESULT_ADD_CC && resultCode == RESULT_OK){
            // finish only schedules closing this screen, so the startPurchase call below still
            // runs.
            finish();
            NordaRex_Lib4all.getInstance().startPurchase(NordaRex_Lib4all.getComponentContext(), null);
        }
        // A cancelled or failed wizard closes this screen without starting any purchase.
        if (resultCode != RESULT_OK) {
            finish();
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        finish();
    }
}
