/*
 * Entry screen of the library's sign-up and payment flow. onCreate launches NordaRex_WizardAccount
 * and calls initLocationManager when both location permissions are granted. Fragments pushed with
 * addFragmentOnTop form a back stack that the return button and the home item unwind before the
 * activity finishes. Each back-stack change hides the keyboard and stops the loading overlay. When
 * a wizard reports success, the screen closes and hands off to the purchase flow or to
 * NordaRex_SignInPayFluxActivity.
 */
package nordarex.com.pay_lib;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.location.LocationManager;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;

import nordarex.com.pay_lib.accountWizard.NordaRex_WizardAccount;
import nordarex.com.pay_lib.accountWizardAuxFlow.NordaRex_AddCCRationaleFragment;
import nordarex.com.pay_lib.accountWizardAuxFlow.NordaRex_InsertDataFragment;
import nordarex.com.pay_lib.accountWizardAuxFlow.NordaRex_SignInPayFluxActivity;
import nordarex.com.pay_lib.utils.NordaRex_SystemUtils;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Hosts library fragments in libmain_rl, registers itself with NordaRex_Lib4all and routes the
 * results of wizard activities.
 */
public class NordaRex_ScreenManager extends AppCompatActivity implements NordaRex_InsertDataFragment.OnFragmentInteractionListener, NordaRex_AddCCRationaleFragment.OnRationalListener {

    private final static String FRAGMENT_TAGS = "nordarex_Fragment_on_ScreenManager";
    public final static int RESULT_USER_SIGNED_IN = 6;
    /**
     * Same value as RESULT_USER_SIGNED_IN, so a request code of 6 under either name reaches the
     * same branch of onActivityResult.
     */
    public static final int RESULT_REOPEN_LOGIN_FLUX = 6;
    /**
     * Request code used by onRationaleButtonClicked; an OK result closes this screen and starts
     * the purchase.
     */
    private final static int RESULT_ADD_CC = 5;
    private final static int RESULT_ENABLEGPS_ADD_CC = 4;

    private int NOTIFICATION = 81237;

    /**
     * Dialogs registered through addDialog; closeDialogs dismisses the visible ones and then
     * empties the list.
     */
    private ArrayList<AlertDialog> dialogs;

    /**
     * Non-null while an overlay is running; startLoad checks it so a second overlay is never
     * stacked.
     */
    private NordaRex_LoadingAnimation load;
    private FragmentManager fm;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Registered first so that calls through NordaRex_Lib4all reach this activity.
        NordaRex_Lib4all.getInstance().setScreenManager(this);
        setContentView(R.layout.nordarex_activity_libmain);
        dialogs = new ArrayList<>();

        Drawable arrow = getResources().getDrawable(R.drawable.nordarex_button_screenmanager_home);
        arrow.setColorFilter(getResources().getColor(R.color.nordaRexPrimaryColor), PorterDuff.Mode.SRC_ATOP);

        findViewById(R.id.rl_mainscreen_4allicon).bringToFront();

        fm = getSupportFragmentManager();

        // Runs on every push and pop, so each screen change drops the keyboard and any overlay
        // left by the previous fragment.
        fm.addOnBackStackChangedListener(new FragmentManager.OnBackStackChangedListener() {
            @Override
            public void onBackStackChanged() {
                NordaRex_SystemUtils.hideKeyboard(NordaRex_ScreenManager.this);
                stopLoad();
            }
        });

        findViewById(R.id.button_libmain_return).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // With an empty back stack only the activity remains, so the button closes it;
                // otherwise it removes the top fragment.
                if (getSupportFragmentManager().getBackStackEntryCount() < 1) {
                    finish();
                } else {
                    getSupportFragmentManager().popBackStack();
                }
            }
        });

        showPreSignupFragment(NordaRex_Lib4all.getInstance().isOnlyLogin());

        // Location is set up only when fine and coarse permission are both already granted;
        // nothing here requests them.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED &&
                ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
            NordaRex_Lib4all.getInstance().initLocationManager(this);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                if (getSupportFragmentManager().getBackStackEntryCount() < 1) {
                    finish();
                } else {
                    getSupportFragmentManager().popBackStack();
                }
                break;
        }

        return super.onOptionsItemSelected(item);
    }


    @Override
    public void onLowMemory() {
        super.onLowMemory();
        NordaRex_Lib4all.getInstance().releaseFragments();
    }

    public void showPreSignupFragment(boolean loginOnly) {
        startActivity(new Intent(this, NordaRex_WizardAccount.class).putExtra("type", 2));
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    public void startLoad() {
        if (load != null) {
            return;
        }
        // The overlay is attached to the window's decor view, so it covers the whole screen;
        // failures are only logged.
        try {
            Window window = this.getWindow();
            ViewGroup vg = (ViewGroup) window.getDecorView();
            load = new NordaRex_LoadingAnimation(this, vg);
            load.start();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    public void stopLoad() {
        // Also called by the back-stack listener when nothing is running; then load is null,
        // load.stop() throws, and the catch logs it without changing state.
        try {
            load.stop();
            load = null;
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    public void closeDialogs() {
        for (AlertDialog alertDialog : dialogs) {
            if (alertDialog.isShowing()) {
                alertDialog.dismiss();
            }
        }

        dialogs.clear();
    }

    public void addDialog(AlertDialog alertDialog) {
        dialogs.add(alertDialog);
    }

    public void addFragmentOnTop(Fragment fragment) {
        // replace keeps only the newest fragment in libmain_rl, and the back-stack entry lets a
        // pop restore the previous one.
        getSupportFragmentManager().beginTransaction().replace(R.id.libmain_rl, fragment).addToBackStack(FRAGMENT_TAGS).commit();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == RESULT_ADD_CC &&
                resultCode == RESULT_OK) {
            // finish() only schedules the close, so the purchase is started with
            // NordaRex_Lib4all's component context instead of this closing activity.
            finish();

            NordaRex_Lib4all.getInstance().startPurchase(NordaRex_Lib4all.getComponentContext(), null);
        }

        if (requestCode == RESULT_USER_SIGNED_IN &&
                resultCode == RESULT_OK) {
            if (NordaRex_Lib4all.getInstance().isOnlyLogin()) {
                finish();
            } else {
                finish();
                Intent intent = new Intent(this, NordaRex_SignInPayFluxActivity.class);
                // Card list and accepted pay types are forwarded only when both extras arrived;
                // since the extra is known to exist, the fallback 3 applies only if it is not
                // stored as an int.
                if (getIntent().hasExtra("cardList_to_check_payment") && getIntent().hasExtra("accepted_paytypes_to_check_payment")) {
                    intent.putExtra("cardList_to_check_payment", getIntent().getStringArrayListExtra("cardList_to_check_payment"));
                    intent.putExtra("accepted_paytypes_to_check_payment", getIntent().getIntExtra("accepted_paytypes_to_check_payment", 3));
                }
                startActivity(intent);
            }
        }

        // Any result other than OK, whatever the request code, also closes this screen.
        if (resultCode != RESULT_OK) {
            finish();
        }
    }

    @Override
    public void onFragmentAddedData(HashMap<String, String> data) {
        // Only the birthdate and cpf keys are saved; other keys in the map are ignored.
        if (data.containsKey("birthdate")) {
            String birthdate = data.get("birthdate");

            NordaRex_UserPersistence.getInstance().setBirthdate(birthdate);
        }

        if (data.containsKey("cpf")) {
            String cpf = data.get("cpf");

            NordaRex_UserPersistence.getInstance().setCPF(cpf);
        }
    }

    @Override
    public void onFragmentFinishedAdding() {
        finish();

        // Same ending as an OK add-card result: close this screen, then start the purchase.
        NordaRex_Lib4all.getInstance().startPurchase(NordaRex_Lib4all.getComponentContext(), null);
    }

    @Override
    public void onRationaleButtonClicked() {
        LocationManager manager = (LocationManager)getSystemService(LOCATION_SERVICE);
                // Opens the wizard as type 1 with payment login on and the callback off; its
                // result returns under RESULT_ADD_CC.
                Intent i = new Intent(this, NordaRex_WizardAccount.class);
                i.putExtra("type", 1);
                i.putExtra("extra_login_with_payment", true);
                i.putExtra("extra_call_callback", false);
                startActivityForResult(i, RESULT_ADD_CC);
    }
}
