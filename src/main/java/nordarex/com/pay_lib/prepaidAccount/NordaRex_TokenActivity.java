/*
 * Displays the withdrawal code and keeps it current while the screen is visible. onResume reads
 * the totpKey persisted on the active user and starts the refresh loop, or first fetches the key
 * from the account data; onPause stops the loop. The refresh runnable runs on the main-thread
 * handler. Each second it derives the code from the key and the current epoch second with
 * NordaRex_Totp, and it sets the bar to the seconds left in the window.
 */
package nordarex.com.pay_lib.prepaidAccount;

import android.location.Location;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.AppCompatActivity;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import nordarex.com.pay_lib.NordaRexPayment;
import nordarex.com.pay_lib.NordaRex_Lib4all;
import nordarex.com.pay_lib.NordaRex_LoadingAnimation;
import nordarex.com.pay_lib.NordaRex_UserPersistence;
import nordarex.com.pay_lib.R;
import nordarex.com.pay_lib.prepaidAccount.Util.NordaRex_ServiceUtil;
import nordarex.com.pay_lib.prepaidAccount.Util.NordaRex_Totp;
import nordarex.com.pay_lib.prepaidAccount.core.NordaRex_PrepaidAccountService;
import nordarex.com.pay_lib.utils.NordaRex_SystemUtils;

import rx.Subscriber;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

/**
 * Withdrawal token screen: shows the current time-based code of the account's totpKey, renewed
 * every 30 seconds, with a bar of the time left in the current window. The key is fetched once
 * from the account data and persisted, as the withdrawal tab does.
 */
public class NordaRex_TokenActivity extends AppCompatActivity {

    /**
     * Same 30-second step as NordaRex_Totp, and also the bar's maximum.
     */
    private static final int WINDOW_SECONDS = 30;

    private TextView tvToken;
    private ProgressBar pbTokenTime;
    private NordaRex_LoadingAnimation loader;
    private String secret;
    /**
     * True between onResume and onPause, so a key that arrives after the screen was left does not
     * restart the loop.
     */
    private boolean resumed;
    /**
     * Created on the main thread, so refresh runs there and may change the views.
     */
    private final Handler handler = new Handler();

    /**
     * Recomputes the code and the bar once a second while the screen is in front.
     */
    private final Runnable refresh = new Runnable() {
        @Override
        public void run() {
            long epochSeconds = System.currentTimeMillis() / 1000;
            tvToken.setText(getFormattedToken(new NordaRex_Totp(secret).at(epochSeconds)));
            // Seconds left in the window: at epoch second 65, 65 % 30 is 5, so the bar shows 25;
            // the value runs from 30 down to 1.
            pbTokenTime.setProgress((int) (WINDOW_SECONDS - epochSeconds % WINDOW_SECONDS));
            // Re-posts itself every second; the loop stops only when onPause or startRefreshing
            // removes it.
            handler.postDelayed(this, 1000);
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.nordarex_activity_token);

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeButtonEnabled(true);
        getSupportActionBar().setBackgroundDrawable(getResources().getDrawable(R.drawable.nordarex_shape_gradiente));
        getSupportActionBar().setTitle("Token");

        tvToken = (TextView) findViewById(R.id.tv_token);
        pbTokenTime = (ProgressBar) findViewById(R.id.pb_token_time);
        pbTokenTime.setMax(WINDOW_SECONDS);

        NordaRex_SystemUtils.overrideFonts(this, getWindow().getDecorView());
    }

    @Override
    protected void onResume() {
        super.onResume();
        resumed = true;
        // Read on every resume, so a key saved by another screen is picked up without a request.
        secret = NordaRex_UserPersistence.getInstance().getActiveUser().getTotpKey();
        if (secret != null) {
            startRefreshing();
        } else {
            fetchTotpKey();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        resumed = false;
        // Removing the callback stops the loop while the screen is hidden.
        handler.removeCallbacks(refresh);
    }

    private void startRefreshing() {
        pbTokenTime.setVisibility(View.VISIBLE);
        // Removing before posting keeps a single loop running when this is called again.
        handler.removeCallbacks(refresh);
        handler.post(refresh);
    }

    /**
     * Asks the account data for the totpKey field only and stores it on the active user.
     */
    private void fetchTotpKey() {
        // A new loader is made for each fetch, over the decor view.
        loader = new NordaRex_LoadingAnimation(this, (ViewGroup) getWindow().getDecorView());
        loader.start();

        JsonObject postData = new JsonObject();
        postData.addProperty("sessionToken", NordaRexPayment.getUserSessionToken());
        JsonArray data = new JsonArray();
        // Only the totpKey field is requested from the account data.
        data.add("totpKey");
        postData.add("data", data);

        Location userLocation = NordaRex_Lib4all.getInstance().getSavedLocation();
        // Geolocation is added only when a saved location exists.
        if (userLocation != null) {
            JsonObject geolocation = new JsonObject();
            geolocation.addProperty("latitude", userLocation.getLatitude());
            geolocation.addProperty("longitude", userLocation.getLongitude());
            geolocation.addProperty("accuracy", userLocation.getAccuracy());
            postData.add("geolocation", geolocation);
        }

        NordaRex_PrepaidAccountService.getAccountRetrofit(NordaRexPayment.getUserSessionToken())
                .getAccountData(postData)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribeOn(Schedulers.io())
                .subscribe(new Subscriber<JsonObject>() {
                    @Override
                    public void onCompleted() {
                    }

                    @Override
                    public void onError(Throwable throwable) {
                        loader.stop();
                        NordaRex_ServiceUtil.showErrorMessage(NordaRex_TokenActivity.this, throwable);
                    }

                    @Override
                    public void onNext(JsonObject jsonObject) {
                        loader.stop();
                        // A missing or JSON null totpKey is treated as an error, and the server
                        // reply is shown.
                        if (jsonObject.has("totpKey") && !jsonObject.get("totpKey").isJsonNull()) {
                            secret = jsonObject.get("totpKey").getAsString();
                            // The key is persisted, so later resumes skip the request.
                            NordaRex_UserPersistence.getInstance().setTotpKey(secret);
                            if (resumed) startRefreshing();
                        } else {
                            NordaRex_ServiceUtil.showErrorMessage(NordaRex_TokenActivity.this, jsonObject);
                        }
                    }
                });
    }

    /**
     * "123456" is shown as "123 456".
     */
    private String getFormattedToken(String token) {
        // Relies on the six-digit, zero-padded text from NordaRex_Totp, so "005924" shows as "005
        // 924".
        return token.substring(0, 3) + " " + token.substring(3);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
