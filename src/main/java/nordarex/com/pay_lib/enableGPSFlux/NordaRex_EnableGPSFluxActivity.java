/*
 * Walks the user to usable location by hosting one of three fragments in a single frame and moving
 * between them from their callbacks and the permission result. It opens on
 * NordaRex_EnableGPSFragment when asked to handle the permission, or on
 * NordaRex_EnablePhoneLocFragment when only a provider is needed. A granted permission with no
 * provider on swaps to the phone-location fragment, and a denial with no rationale swaps to
 * NordaRex_SetGPSInstructionsFragment. It finishes with RESULT_OK once both permissions are
 * granted and a provider is on. Leaving any other way gives the caller the default cancelled
 * result.
 */
package nordarex.com.pay_lib.enableGPSFlux;

import android.Manifest;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.TextView;

import nordarex.com.pay_lib.NordaRex_Lib4all;
import nordarex.com.pay_lib.R;
import nordarex.com.pay_lib.utils.NordaRex_Analytics;

public class NordaRex_EnableGPSFluxActivity extends AppCompatActivity implements NordaRex_EnableGPSFragment.OnEnablingUserGeoLoc,
        NordaRex_EnablePhoneLocFragment.OnPhoneLocFragmentInteraction,
        NordaRex_SetGPSInstructionsFragment.OnSetGPSConfigListener {

    /**
     * Boolean extra; when it is absent, onCreate treats it as true and shows the permission
     * fragment.
     */
    public static final String EXTRA_ASKS_PERMISSION = "aks_for_gps_permission";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_four_all__enable_gpsflux);
        if(getIntent().getBooleanExtra(EXTRA_ASKS_PERMISSION, true)){
            // Uses replace() rather than add(), so each transaction here swaps out whatever
            // fragment the frame held.
            getSupportFragmentManager().beginTransaction()
                    .replace(R.id.frameLayout_enableGPSFlux_fragmentFrame,
                            NordaRex_EnableGPSFragment.newInstance(false)).commit();
        }else{
            getSupportFragmentManager().beginTransaction()
                    .replace(R.id.frameLayout_enableGPSFlux_fragmentFrame,
                            new NordaRex_EnablePhoneLocFragment()).commit();
        }

        // The layout's return button behaves like system back, which finishes without setResult,
        // so the caller sees a cancel.
        findViewById(R.id.button_libmain_return).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
        ((TextView)findViewById(R.id.title)).setText(
                NordaRex_Lib4all.getInstance().getWizardAppName()
        );
    }

    /**
     * Runs the system prompt with request code 2, which onRequestPermissionsResult below matches.
     * When both permissions are already granted it does nothing.
     */
    private void asksForGPS() {
        // This asks when either permission is denied, since the callers need both.
        if (ContextCompat.checkSelfPermission(this, android.Manifest.permission.ACCESS_FINE_LOCATION)
                != PackageManager.PERMISSION_GRANTED
                || ContextCompat.checkSelfPermission(this,android.Manifest.permission.ACCESS_COARSE_LOCATION)
                != PackageManager.PERMISSION_GRANTED) {

            // Permission is not granted
            // Should we show an explanation?
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    android.Manifest.permission.ACCESS_COARSE_LOCATION)){
                // Show an explanation to the user *asynchronously* -- don't block
                // this thread waiting for the user's response! After the user
                // sees the explanation, try again to request the permission.
                new AlertDialog.Builder(this)
                        .setTitle("Solicitação de permissão")
                        .setMessage("Utilizamos a geolocalização para segurança de sua conta.")
                        .setPositiveButton(android.R.string.yes,
                                new DialogInterface.OnClickListener() {

                                    // Both permissions are requested only after the user accepts
                                    // the explanation. The dialog has no negative button, so
                                    // cancelling it any other way leaves the request unsent.
                                    public void onClick(DialogInterface dialog, int whichButton) {
                                        dialog.dismiss();
                                        //Prompt the user once explanation has been shown
                                        ActivityCompat.requestPermissions(
                                                NordaRex_EnableGPSFluxActivity.this,
                                                new String[] {
                                                        android.Manifest.permission.ACCESS_FINE_LOCATION,
                                                        android.Manifest.permission.ACCESS_COARSE_LOCATION
                                                },
                                                2);
                                    }
                                }).show();
            } else {
                // No explanation needed, we can request the permission.
                ActivityCompat.requestPermissions(this,
                        new String[] {
                                android.Manifest.permission.ACCESS_FINE_LOCATION,
                                android.Manifest.permission.ACCESS_COARSE_LOCATION
                        },
                        2);
            }
        }
    }

    /**
     * Treats location as on when either the GPS or the network provider is enabled; it returns
     * false only when both are off.
     */
    private boolean verifyIfEnabledGPS(){
        LocationManager locationManager = (LocationManager) getSystemService(
                Context.LOCATION_SERVICE);
        boolean isGPSON = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER) ||
                locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
        return isGPSON;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            // 2 is the code passed to every requestPermissions call in this class.
            case 2: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

                    // The allow event is sent on each grant, before the provider check.
                    new NordaRex_Analytics(NordaRex_EnableGPSFluxActivity.this).sendEvent(
                            "account","allow","allow access location"
                    );
                    // Started right after the grant and before the provider check, so it runs even
                    // when both providers are off.
                    NordaRex_Lib4all.getInstance().initLocationManager(
                            NordaRex_EnableGPSFluxActivity.this);
                    if(!verifyIfEnabledGPS()){
                        // Uses commitAllowingStateLoss because this callback can arrive after the
                        // activity's state was saved, where commit() would throw
                        // IllegalStateException.
                        getSupportFragmentManager().beginTransaction()
                                .replace(R.id.frameLayout_enableGPSFlux_fragmentFrame,
                                        new NordaRex_EnablePhoneLocFragment()).commitAllowingStateLoss();
                    }else {
                        // Both conditions now hold, so the flow ends with RESULT_OK for a caller
                        // that started it for a result.
                        setResult(RESULT_OK);
                        finish();
                    }

                } else if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                        Manifest.permission.ACCESS_COARSE_LOCATION)){

                    // Denied while the system still allows a rationale: the explanation dialog is
                    // shown again and, on confirm, the same request is retried.
                    new AlertDialog.Builder(this)
                            .setTitle("Solicitação de permissão")
                            .setMessage("Utilizamos a geolocalização para segurança de sua conta.")
                            .setPositiveButton(android.R.string.yes,
                                    new DialogInterface.OnClickListener() {

                                        public void onClick(DialogInterface dialog, int whichButton) {
                                            dialog.dismiss();
                                            //Prompt the user once explanation has been shown
                                            ActivityCompat.requestPermissions(
                                                    NordaRex_EnableGPSFluxActivity.this,
                                                    new String[] {
                                                            Manifest.permission.ACCESS_FINE_LOCATION,
                                                            Manifest.permission.ACCESS_COARSE_LOCATION
                                                    },
                                                    2);
                                        }
                                    }).show();
                }

                else {

                    // Permission denied for good: show how to enable it in the settings
                    getSupportFragmentManager().beginTransaction()
                            .replace(R.id.frameLayout_enableGPSFlux_fragmentFrame,
                                NordaRex_SetGPSInstructionsFragment.newInstance())
                                    .commitAllowingStateLoss();
                }
                return;
            }
        }
    }

    /**
     * Called when the user asks to enable geolocation.
     */
    @Override
    public void onAsksGPSEnabling() {
        // Relies on the check inside asksForGPS, so tapping when both permissions are already
        // granted has no visible effect.
        asksForGPS();
    }

    /**
     * Opens the location settings if no provider is enabled, otherwise finishes with success.
     */
    @Override
    public void onClickToEnableGPS() {
        // Settings is opened with startActivity, not for a result, so nothing rechecks on return.
        // The user has to trigger this callback again to reach the finish branch.
        if(!verifyIfEnabledGPS()){
            startActivity(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS));
        }else {
            // The activate event is logged only when a provider is already on at the time of the
            // tap.
            new NordaRex_Analytics(NordaRex_EnableGPSFluxActivity.this).sendEvent(
                    "account","activate","activate gps"
            );
            setResult(RESULT_OK);
            finish();
        }
    }

    /**
     * Opens the app settings when the permission is missing, otherwise continues the GPS flow.
     */
    @Override
    public void onGPSConfigScreenButton() {
        // If either permission is missing, this opens this app's details page in system settings,
        // where permissions are granted by hand.
        if (ContextCompat.checkSelfPermission(this, android.Manifest.permission.ACCESS_FINE_LOCATION)
                != PackageManager.PERMISSION_GRANTED
                || ContextCompat.checkSelfPermission(this,android.Manifest.permission.ACCESS_COARSE_LOCATION)
                != PackageManager.PERMISSION_GRANTED) {
            Intent intent = new Intent();
            intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
            // A package: URI with this app's own package name selects its details page.
            Uri uri = Uri.fromParts("package", getPackageName(), null);
            intent.setData(uri);
            startActivity(intent);
        }else if(!verifyIfEnabledGPS()){
            // The permission is granted but both providers are off, so the flow moves on to the
            // phone-location fragment.
            getSupportFragmentManager().beginTransaction()
                    .replace(R.id.frameLayout_enableGPSFlux_fragmentFrame,
                            new NordaRex_EnablePhoneLocFragment()).commitAllowingStateLoss();
        }else {
            // Both the permission and a provider are present, so the flow ends with success.
            setResult(RESULT_OK);
            finish();
        }
    }
}
