/*
 * Shows how much entered and left the prepaid account in the current month. onCreate binds the
 * views, titles the screen with the month name and year from getMonthStart, and calls loadSummary.
 * loadSummary requests the totals from the month start onwards off the main thread, then fills the
 * three values or shows the error line. Tapping the error line runs loadSummary again, which
 * recomputes the month start each time.
 */
package nordarex.com.pay_lib.prepaidAccount;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.MenuItem;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.google.gson.JsonObject;

import nordarex.com.pay_lib.NordaRexPayment;
import nordarex.com.pay_lib.NordaRex_Lib4all;
import nordarex.com.pay_lib.R;
import nordarex.com.pay_lib.prepaidAccount.Util.NordaRex_ServiceUtil;
import nordarex.com.pay_lib.prepaidAccount.core.NordaRex_PrepaidAccountService;
import nordarex.com.pay_lib.utils.NordaRex_SystemUtils;

import java.text.NumberFormat;
import java.util.Calendar;
import java.util.Locale;

import rx.Subscriber;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

/**
 * Monthly summary of the prepaid account: what came in and what went out since the first day of
 * the current month, from customer/summary (reply: success, incoming and outgoing, in cents).
 */
public class NordaRex_PrepaidAccountSummaryActivity extends AppCompatActivity {

    /**
     * Indexed by Calendar.MONTH, which counts from 0, so January is MONTHS[0].
     */
    private static final String[] MONTHS = {"Janeiro", "Fevereiro", "Março", "Abril", "Maio", "Junho",
            "Julho", "Agosto", "Setembro", "Outubro", "Novembro", "Dezembro"};

    /**
     * Brazilian real format: dot for thousands and comma for decimals.
     */
    private final NumberFormat currency = NumberFormat.getCurrencyInstance(new Locale("pt", "BR"));

    private ProgressBar pbSummary;
    private TextView tvIncoming, tvOutgoing, tvResult, tvError;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.nordarex_activity_prepaid_summary);

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeButtonEnabled(true);
        getSupportActionBar().setBackgroundDrawable(getResources().getDrawable(R.drawable.nordarex_shape_gradiente));
        getSupportActionBar().setTitle("Resumo mensal");

        pbSummary = (ProgressBar) findViewById(R.id.pb_summary);
        tvIncoming = (TextView) findViewById(R.id.tv_summary_incoming);
        tvOutgoing = (TextView) findViewById(R.id.tv_summary_outgoing);
        tvResult = (TextView) findViewById(R.id.tv_summary_result);
        tvError = (TextView) findViewById(R.id.tv_summary_error);
        // The error line also works as a retry button.
        tvError.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                loadSummary();
            }
        });

        Calendar monthStart = getMonthStart();
        ((TextView) findViewById(R.id.tv_summary_month)).setText(MONTHS[monthStart.get(Calendar.MONTH)] + " de " + monthStart.get(Calendar.YEAR));

        NordaRex_SystemUtils.overrideFonts(this, getWindow().getDecorView());

        loadSummary();
    }

    private void loadSummary() {
        pbSummary.setVisibility(View.VISIBLE);
        tvError.setVisibility(View.GONE);

        Calendar monthStart = getMonthStart();

        // Location is optional; without a stored location, latitude, longitude and accuracy are
        // all sent as null.
        JsonObject location = NordaRex_SystemUtils.getLocation();
        String latitude = null, longitude = null, accuracy = null;
        if (location != null) {
            latitude = location.get("latitude").getAsString();
            longitude = location.get("longitude").getAsString();
            accuracy = location.get("accuracy").getAsString();
        }

        // As for the statement, the application name is the part of the id after the first "_".
        String[] splitAppId = NordaRex_Lib4all.getInstance().getApplicationId().split("_");

        // The request runs on the io scheduler and the callbacks come back on the main thread,
        // where the views are changed.
        NordaRex_PrepaidAccountService.getPrepaidRetrofit(NordaRexPayment.getUserSessionToken())
                .getSummary(monthStart.getTimeInMillis(), latitude, longitude, accuracy,
                        NordaRex_Lib4all.getInstance().getBalanceType(), splitAppId[1])
                .observeOn(AndroidSchedulers.mainThread())
                .subscribeOn(Schedulers.io())
                .subscribe(new Subscriber<JsonObject>() {
                    @Override
                    public void onCompleted() {
                    }

                    @Override
                    public void onError(Throwable e) {
                        // A network error only hides the progress bar and shows the retry line,
                        // with no message.
                        pbSummary.setVisibility(View.GONE);
                        tvError.setVisibility(View.VISIBLE);
                    }

                    @Override
                    public void onNext(JsonObject response) {
                        pbSummary.setVisibility(View.GONE);
                        // A reply with success false shows both the retry line and the server's
                        // message.
                        if (response.get("success").getAsBoolean()) {
                            // Outgoing may come negative; both totals are shown without sign.
                            int incoming = Math.abs(response.get("incoming").getAsInt());
                            int outgoing = Math.abs(response.get("outgoing").getAsInt());
                            tvIncoming.setText(format(incoming));
                            tvOutgoing.setText(format(outgoing));
                            // The result is incoming minus outgoing, with a leading minus when
                            // negative: incoming 150000 and outgoing -200000 show as 1.500,00 and
                            // 2.000,00, and the result as "- " before 500,00.
                            tvResult.setText((incoming < outgoing ? "- " : "") + format(Math.abs(incoming - outgoing)));
                        } else {
                            tvError.setVisibility(View.VISIBLE);
                            NordaRex_ServiceUtil.showErrorMessage(NordaRex_PrepaidAccountSummaryActivity.this, response);
                        }
                    }
                });
    }

    /**
     * Midnight of the first day of the current month, local time.
     */
    private Calendar getMonthStart() {
        // Calendar.getInstance returns a new instance on each call, so the title and each request
        // get their own copy.
        Calendar monthStart = Calendar.getInstance();
        monthStart.set(Calendar.DAY_OF_MONTH, 1);
        monthStart.set(Calendar.HOUR_OF_DAY, 0);
        monthStart.set(Calendar.MINUTE, 0);
        monthStart.set(Calendar.SECOND, 0);
        monthStart.set(Calendar.MILLISECOND, 0);
        return monthStart;
    }

    private String format(int cents) {
        // Cents are divided by 100.0 before formatting, so 123456 becomes 1.234,56, and a space is
        // put after the R$ symbol the format produces.
        return currency.format(cents / 100.0).replace("R$", "R$ ");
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
