/*
 * Gates a purchase on location access. When started, it checks that both location permissions are
 * granted and that the GPS or network provider is on, and it starts the NordaRex_Lib4all purchase
 * only when both hold. Otherwise it launches NordaRex_EnableGPSFluxActivity for a result, telling
 * it whether to ask for the permission, and on RESULT_OK runs the same check again. The flow can
 * therefore pass through that activity twice: once for the permission and once for the provider.
 */
package nordarex.com.pay_lib.enableGPSFlux;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;

import nordarex.com.pay_lib.NordaRex_AcceptedCards;
import nordarex.com.pay_lib.NordaRex_Lib4all;

import java.util.ArrayList;

public class NordaRex_CheckGPSContinueActivity extends AppCompatActivity {

    /**
     * Read once in onCreate and passed unchanged to whichever startPurchase overload runs; it is
     * null if the extra was absent.
     */
    private String cvv;
    public static final String EXTRA_CARD_CVV = "extra_card_cvv";

    /**
     * Request codes for the two launches of NordaRex_EnableGPSFluxActivity; onActivityResult does
     * not branch on them.
     */
    public static final int REQUEST_LOCATION_PERMISSION = 1;
    public static final int REQUEST_GPS_PERMISSION = 2;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        cvv = getIntent().getStringExtra(EXTRA_CARD_CVV);
        checkPermissions();
    }

    private void checkPermissions(){
        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.ACCESS_FINE_LOCATION)
                == PackageManager.PERMISSION_GRANTED &&
                ContextCompat.checkSelfPermission(this,
                        Manifest.permission.ACCESS_COARSE_LOCATION)
                        == PackageManager.PERMISSION_GRANTED){
            // If the permission is granted
            NordaRex_Lib4all.getInstance().initLocationManager(this);

            LocationManager locationManager = (LocationManager) getSystemService(
                    Context.LOCATION_SERVICE);
            // Location counts as disabled only when both providers are off; either one being on is
            // enough to pay.
            if(!locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER) &&
                    !locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)){
                Intent enableIntent = new Intent(this, NordaRex_EnableGPSFluxActivity.class);
                // With false, the launched activity opens on NordaRex_EnablePhoneLocFragment
                // instead of the permission fragment.
                enableIntent.putExtra(NordaRex_EnableGPSFluxActivity.EXTRA_ASKS_PERMISSION, false);
                startActivityForResult(enableIntent, REQUEST_GPS_PERMISSION);
            }else{
                payAndFinish();
            }
        }else{
            Intent enableIntent = new Intent(this, NordaRex_EnableGPSFluxActivity.class);
            enableIntent.putExtra(NordaRex_EnableGPSFluxActivity.EXTRA_ASKS_PERMISSION, true);
            startActivityForResult(enableIntent, REQUEST_LOCATION_PERMISSION);
        }
    }

    private void payAndFinish() {
        // finish() only marks the activity to close after this method returns, so reading the
        // intent and starting the purchase below still work.
        finish();
        Intent intent = getIntent();
        if (intent.hasExtra("cardList_to_check_payment") && intent
                .hasExtra("accepted_paytypes_to_check_payment")) {
            ArrayList<Integer> cardList = intent
                    .getIntegerArrayListExtra("cardList_to_check_payment");
            NordaRex_AcceptedCards.NordaRex_AcceptedCardsBuilder builder = NordaRex_AcceptedCards.setup();
            // Codes 1 to 12 each switch on one brand. For example, a list of [1, 4] calls only
            // acceptsVisa and acceptsElo, and codes outside that range are ignored.
            if (cardList.contains(1)) {
                builder.acceptsVisa();
            }
            if (cardList.contains(2)) {
                builder.acceptsMasterCard();
            }
            if (cardList.contains(3)) {
                builder.acceptsDiners();
            }
            if (cardList.contains(4)) {
                builder.acceptsElo();
            }
            if (cardList.contains(5)) {
                builder.acceptsAmericanExpress();
            }
            if (cardList.contains(6)) {
                builder.acceptsDiscover();
            }
            if (cardList.contains(7)) {
                builder.acceptsAura();
            }
            if (cardList.contains(8)) {
                builder.acceptsJCB();
            }
            if (cardList.contains(9)) {
                builder.acceptsHyperCard();
            }
            if (cardList.contains(10)) {
                builder.acceptsMaestro();
            }
            if (cardList.contains(11)) {
                builder.acceptsNordaRex();
            }
            if (cardList.contains(12)) {
                builder.acceptsTicket();
            }
            int paytypesAccept = intent
                    .getIntExtra("accepted_paytypes_to_check_payment", 3);

            final NordaRex_AcceptedCards acceptedCardList = builder
                    .create();

            NordaRex_Lib4all.getInstance().startPurchase(NordaRex_Lib4all.getComponentContext(),
                    acceptedCardList, paytypesAccept,cvv);
        } else {
            // Taken when either extra is missing, including when only one of the two is present.
            NordaRex_Lib4all.getInstance().startPurchase(NordaRex_Lib4all.getComponentContext(),cvv);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Any result other than RESULT_OK, including the user backing out, ends this activity
        // without a purchase.
        if(resultCode == RESULT_OK){
            checkPermissions();
        }else{
            finish();
        }
    }
}
