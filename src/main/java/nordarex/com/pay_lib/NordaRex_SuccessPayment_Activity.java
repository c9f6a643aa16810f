/*
 * Shows a payment-success screen. It reads the merchant name, amount, installment count and logo
 * URL from the launching intent, styles the action bar and status bar, and adds
 * NordaRex_SuccessPaymentFragment into its frame. The fragment's interaction callback closes the
 * activity, and the home button behaves like back.
 */
package nordarex.com.pay_lib;

import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.view.MenuItem;
import android.view.Window;
import android.view.WindowManager;

import nordarex.com.pay_lib.appToAppFlow.NordaRex_SuccessPaymentFragment;

import java.util.Calendar;
import java.util.Date;

public class NordaRex_SuccessPayment_Activity extends AppCompatActivity implements NordaRex_SuccessPaymentFragment.OnFragmentInteractionListener{

    public final static String EXTRA_URL_LOGO = "url_logo_extra";
    public final static String EXTRA_MERCHANT_NAME = "merchantName_extra";
    public final static String EXTRA_AMOUNT = "amount_extra";
    public final static String EXTRA_INSTALLMENT = "installment_extra";

    /**
     * Filled from intent extras in onCreate; a missing installment or amount extra defaults to 1.
     */
    int installmentNumber;
    private String merchantName;
    private int amount;
    private String url_logo;
    /**
     * Captured once in onCreate and handed to the fragment, so it reflects when this activity was
     * created, not any time carried in the intent.
     */
    private Date currentTime;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_four_all__success_payment_);
        installmentNumber = getIntent().getIntExtra(EXTRA_INSTALLMENT,1);
        merchantName =  getIntent().getStringExtra(EXTRA_MERCHANT_NAME);
        amount =  getIntent().getIntExtra(EXTRA_AMOUNT,1);
        url_logo = getIntent().getStringExtra(EXTRA_URL_LOGO);
        currentTime = Calendar.getInstance().getTime();

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeButtonEnabled(true);
        // The up icon is tinted black with SRC_ATOP, which recolours every visible pixel while
        // keeping the icon's transparency.
        Drawable drawable = getResources().getDrawable(R.drawable.nordarex_button_screenmanager_home);
        drawable.setColorFilter(getResources().getColor(android.R.color.black), PorterDuff.Mode.SRC_ATOP);
        getSupportActionBar().setHomeAsUpIndicator(drawable);
        getSupportActionBar().setBackgroundDrawable(getResources().getDrawable(R.drawable.nordarex_shape_gradiente));
        getSupportActionBar().setElevation(0);
        // Clearing translucent status and enabling system bar backgrounds lets setStatusBarColor
        // take effect; that method exists only from Lollipop on, hence the version check.
        Window window = this.getWindow();
        window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
           window.setStatusBarColor(ContextCompat.getColor(this, R.color.colorMeioTermoGrey));
        }
        // This white background replaces the gradient set a few lines above, since the last call
        // wins.
        getSupportActionBar().setBackgroundDrawable(getResources().getDrawable(R.drawable.nordarex_shape_white));
        getSupportActionBar().show();

        showSuccessFragment();
    }

    public void showSuccessFragment() {
        NordaRex_SuccessPaymentFragment fragment = NordaRex_SuccessPaymentFragment.newInstance(
                null,merchantName, currentTime,
                amount, installmentNumber,false,0, null, url_logo);

        FragmentManager fragMgr = getSupportFragmentManager();
        // Uses add, not replace, so the fragment goes on top of whatever the frame already holds;
        // the tag allows lookup with findFragmentByTag.
        fragMgr.beginTransaction().add(R.id.framelayout_paymentActivity_successFragFrame,fragment,"TRANSACTION SUCCESS FRAGMENT").commit();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        //Home button acts as back button
        if(item.getItemId() == android.R.id.home) {
            onBackPressed();
        }
        // Returns true for every item, so each selection counts as handled here.
        return true;
    }

    @Override
    public void onFragmentInteraction() {
        finish();
    }
}
