/*
 * Renders the withdrawal tab of NordaRex_PrepaidAccountActivity. It fills in HTML tip texts when
 * the view is created, and tapping the token card either opens NordaRex_TokenActivity or shows a
 * code inline. For the inline path, activateTokenClick uses the active user's stored totpKey, or
 * first fetches that key from the account service and persists it; activateToken then computes a
 * code and starts TokenProgress. That background task shares the secret, token, seconds and
 * referenceSeconds fields with the UI thread, refreshing them every second until onDestroy clears
 * isActive. The activity's floating button is hidden while this fragment is attached and shown
 * again on detach.
 */
package nordarex.com.pay_lib.prepaidAccount.fragments;

import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.CardView;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import nordarex.com.pay_lib.FireBaseAnalytics;
import nordarex.com.pay_lib.NordaRexPayment;
import nordarex.com.pay_lib.NordaRex_Lib4all;
import nordarex.com.pay_lib.NordaRex_LoadingAnimation;
import nordarex.com.pay_lib.NordaRex_UserPersistence;
import nordarex.com.pay_lib.R;
import nordarex.com.pay_lib.prepaidAccount.NordaRex_PrepaidAccountActivity;
import nordarex.com.pay_lib.prepaidAccount.NordaRex_TokenActivity;
import nordarex.com.pay_lib.prepaidAccount.Util.NordaRex_PrepaidConfiguration;
import nordarex.com.pay_lib.prepaidAccount.Util.NordaRex_ServiceUtil;
import nordarex.com.pay_lib.prepaidAccount.Util.NordaRex_Totp;
import nordarex.com.pay_lib.prepaidAccount.core.NordaRex_PrepaidAccountService;
import nordarex.com.pay_lib.utils.NordaRex_SystemUtils;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import rx.Observable;
import rx.Subscriber;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

/**
 * Fragmento que contém conteúdo da aba Sacar na {@link NordaRex_PrepaidAccountActivity}.
 */
public class NordaRex_WithdrawalFragment extends Fragment {

    private NordaRex_LoadingAnimation loader;
    private CardView btnToken;
    private FireBaseAnalytics firebaseAnalytics;

    /**
     * Set true by activateToken and false in onDestroy. It keeps TokenProgress looping, and it
     * stops a repeated tap from starting a second loop while one is running.
     */
    private boolean isActive;

    private TextView tvToken;
    /**
     * seconds holds the wall-clock second (0–59). referenceSeconds folds it into 0–29, for example
     * 47 becomes 17, and drives the progress of pbTokenTime.
     */
    private int seconds = 0;
    private int referenceSeconds;

    private ProgressBar pbTokenTime;
    /**
     * secret is the totpKey read when the token is activated, and token is the latest code. Both
     * are written by TokenProgress on a background thread and read in onProgressUpdate.
     */
    private String secret;
    private String token;


    /**
     * The arguments bundle is empty; nothing in this fragment reads arguments.
     */
    public static NordaRex_WithdrawalFragment newInstance() {

        NordaRex_WithdrawalFragment fragment = new NordaRex_WithdrawalFragment();
        Bundle args = new Bundle();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onAttach(Context context) {
        // getActivity() is cast to NordaRex_PrepaidAccountActivity here and in onDetach and
        // onCreateView, so the fragment must be hosted by that activity or the cast throws
        // ClassCastException.
        super.onAttach(context);
        ((NordaRex_PrepaidAccountActivity) getActivity()).hideFab();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Clearing the flag ends the TokenProgress loop when it next checks the condition, which
        // is at most about one sleep of a second later.
        isActive = false;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        ((NordaRex_PrepaidAccountActivity) getActivity()).showFab();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View rootView = inflater.inflate(R.layout.fragment_four_all_withdrawal, container, false);

        manageTexts(rootView);

        loader = new NordaRex_LoadingAnimation(this.getActivity(), container);
        tvToken = (TextView) rootView.findViewById(R.id.tv_token);
        btnToken = (CardView) rootView.findViewById(R.id.btn_token);
        btnToken.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // The tap is logged only when an analytics wrapper has been set on
                // NordaRex_Lib4all; otherwise the click goes straight to token handling.
                if (NordaRex_Lib4all.getFirebaseAnalytics() != null) {
                    firebaseAnalytics = NordaRex_Lib4all.getFirebaseAnalytics();

                    FirebaseAnalytics eventAnalytics = firebaseAnalytics.getFirebaseAnalytics();

                    firebaseAnalytics.setContext(getContext());

                    eventAnalytics.logEvent("gerar_token_saque", null);
                }

                // With the token option enabled the token is shown in NordaRex_TokenActivity
                // instead of inline in this tab.
                if (NordaRex_PrepaidConfiguration.getInstance().getFabTokenOptionEnabled()) {
                    Intent intent = new Intent(getActivity(), NordaRex_TokenActivity.class);
                    startActivity(intent);

                } else {
                    // While a countdown is already running, further taps do nothing.
                    if (!isActive) {
                        pbTokenTime.setVisibility(View.VISIBLE);
                        activateTokenClick();
                    }
                }
            }
        });

        if(((NordaRex_PrepaidAccountActivity)getActivity()).getSupportActionBar() != null){
            ((NordaRex_PrepaidAccountActivity)getActivity()).getSupportActionBar().setTitle("Sacar");
        }

        // pbTokenTime is assigned after the listener is registered, but before the returned view
        // is shown, so it is set before any tap can reach the listener.
        pbTokenTime = (ProgressBar) rootView.findViewById(R.id.pb_token_time);

        return rootView;
    }

    private void activateTokenClick() {
        // A cached key skips the network call. Otherwise the key is requested by listing "totpKey"
        // in the data array of the account-data request. The request also carries the session
        // token and, when a saved location exists, its latitude, longitude and accuracy.
        if (NordaRex_UserPersistence.getInstance().getActiveUser().getTotpKey() != null) {
            activateToken();
        } else {
            loader.start();
            JsonObject postData = new JsonObject();
            postData.addProperty("sessionToken", NordaRexPayment.getUserSessionToken());

            JsonArray data = new JsonArray();
            data.add("totpKey");
            postData.add("data", data);

            Location userLocation = NordaRex_Lib4all.getInstance().getSavedLocation();

            if (userLocation != null) {
                JsonObject geolocation = new JsonObject();
                geolocation.addProperty("latitude", userLocation.getLatitude());
                geolocation.addProperty("longitude", userLocation.getLongitude());
                geolocation.addProperty("accuracy", userLocation.getAccuracy());

                postData.add("geolocation", geolocation);
            }

            final Observable<JsonObject> accountObservable = NordaRex_PrepaidAccountService.getAccountRetrofit(NordaRexPayment.getUserSessionToken()).getAccountData(postData);
            // The request runs on the io scheduler and its result is delivered on the main thread,
            // so the loader, persistence and UI calls in the callbacks run on the UI thread.
            accountObservable.observeOn(AndroidSchedulers.mainThread()).subscribeOn(Schedulers.io()).subscribe(new Subscriber<JsonObject>() {
                @Override
                public void onCompleted() {

                }

                @Override
                public void onError(Throwable throwable) {
                    loader.stop();
                    NordaRex_ServiceUtil.showErrorMessage(getActivity(), throwable);
                }

                @Override
                public void onNext(JsonObject jsonObject) {
                    loader.stop();
                    // A missing or JSON-null totpKey is treated as an error response and passed to
                    // showErrorMessage. A present key is stored first, and activateToken then
                    // reads the key from the active user.
                    if (jsonObject.has("totpKey") && !jsonObject.get("totpKey").isJsonNull()) {

                        NordaRex_UserPersistence.getInstance().setTotpKey(jsonObject.get("totpKey").getAsString());

                        activateToken();

                    } else {
                        NordaRex_ServiceUtil.showErrorMessage(getActivity(), jsonObject);
                    }
                }
            });
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        NordaRex_SystemUtils.overrideFonts(getActivity(), view);
    }

    private void manageTexts(View rootView){

        TextView tvMoneyValue = (TextView) rootView.findViewById(R.id.tv_withdrawal_title);
        // Each string resource is parsed as HTML and its trailing whitespace is trimmed before
        // display.
        tvMoneyValue.setText(NordaRex_SystemUtils.trimTrailingWhitespace(Html.fromHtml(getString(R.string.nordarex_withdrawal_title))));

        tvMoneyValue = (TextView) rootView.findViewById(R.id.tv_tip_1);
        tvMoneyValue.setText(NordaRex_SystemUtils.trimTrailingWhitespace(Html.fromHtml(getString(R.string.nordarex_token_tips_1))));
        tvMoneyValue = (TextView) rootView.findViewById(R.id.tv_tip_2);
        tvMoneyValue.setText(NordaRex_SystemUtils.trimTrailingWhitespace(Html.fromHtml(getString(R.string.nordarex_token_tips_2))));
        tvMoneyValue = (TextView) rootView.findViewById(R.id.tv_tip_3);
        tvMoneyValue.setText(NordaRex_SystemUtils.trimTrailingWhitespace(Html.fromHtml(getString(R.string.nordarex_token_tips_3))));
        tvMoneyValue = (TextView) rootView.findViewById(R.id.tv_tip_4);
        tvMoneyValue.setText(NordaRex_SystemUtils.trimTrailingWhitespace(Html.fromHtml(getString(R.string.nordarex_token_tips_4))));
        tvMoneyValue = (TextView) rootView.findViewById(R.id.tv_tip_5);
        tvMoneyValue.setText(NordaRex_SystemUtils.trimTrailingWhitespace(Html.fromHtml(getString(R.string.nordarex_token_tips_5))));

    }

    private void activateToken() {

        // The first code and progress value are computed here on the UI thread, so the view
        // updates at once, before TokenProgress posts its first update.
        secret = NordaRex_UserPersistence.getInstance().getActiveUser().getTotpKey();

        final NordaRex_Totp totp = new NordaRex_Totp(secret);
        token = totp.now();

        Date date = new Date(System.currentTimeMillis());
        // Only the seconds field of the current time is read; for example, 12:04:47 yields 47.
        SimpleDateFormat format = new SimpleDateFormat("ss", Locale.getDefault());
        seconds = Integer.valueOf(format.format(date));

        referenceSeconds = seconds;

        // Position within the current 30-second TOTP window
        if (referenceSeconds >= 30) {
            referenceSeconds = referenceSeconds-30;
        }

        isActive = true;

        pbTokenTime.setProgress(referenceSeconds);

        tvToken.setText(getFormattedToken(token));
        // THREAD_POOL_EXECUTOR lets this long-running loop run in parallel instead of occupying
        // AsyncTask's default serial executor.
        new TokenProgress().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Inserts a space after the third character, so "123456" becomes "123 456". A null token, or
     * one shorter than three characters, throws inside the try and is returned unchanged.
     */
    private String getFormattedToken(String token){
        try{
            String firstTokenPart = token.substring(0, 3);
            String secondTokenPart = token.substring(3);

            token = firstTokenPart+" "+secondTokenPart;
        }catch (Exception e){

        }

        return token;
    }

    /**
     * Loops while isActive is true, recomputing the code and the window position once per second.
     * The background thread only writes the fields, and publishProgress hands the view update to
     * onProgressUpdate on the main thread.
     */
    private class TokenProgress extends AsyncTask<String, Void, String> {
        @Override
        protected String doInBackground(String... strings) {
            while (isActive) {
                Date date = new Date(System.currentTimeMillis());
                SimpleDateFormat format = new SimpleDateFormat("ss", Locale.getDefault());
                seconds = Integer.valueOf(format.format(date));

                // A new NordaRex_Totp is built from secret on every tick, so the displayed code
                // follows the current time without the task tracking window boundaries itself.
                NordaRex_Totp totp = new NordaRex_Totp(secret);
                token = totp.now();

                referenceSeconds = seconds;

                if (referenceSeconds >= 30) {
                    referenceSeconds = referenceSeconds-30;
                }

                publishProgress();

                try {
                    // An interrupt is only printed, and the loop keeps running as long as isActive
                    // stays true.
                    Thread.sleep(1000);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
            return "Executed";
        }

        @Override
        protected void onPreExecute() {
        }
        @Override
        protected void onPostExecute(String result) {
        }
        @Override
        protected void onProgressUpdate(Void... values) {
            // Shows the values most recently written by doInBackground.
            pbTokenTime.setProgress(referenceSeconds);
            tvToken.setText(getFormattedToken(token));
        }
    }
}
