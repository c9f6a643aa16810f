package nordarex.com.pay_lib.utils;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.location.Location;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.support.v7.app.AlertDialog;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.TextView;

import com.google.gson.GsonBuilder;
import com.google.gson.JsonObject;

import nordarex.com.pay_lib.NordaRex_Lib4all;
import nordarex.com.pay_lib.NordaRex_NordaRexURLS;
import nordarex.com.pay_lib.R;

import java.io.IOException;
import java.util.HashMap;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

import okhttp3.Interceptor;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONObject;

import retrofit2.HttpException;
import retrofit2.Retrofit;
import retrofit2.adapter.rxjava.RxJavaCallAdapterFactory;
import retrofit2.converter.gson.GsonConverterFactory;

/**
 * Helpers shared by the whole library: the Retrofit clients of the account and vault servers,
 * the saved location as request JSON, fonts, keyboard, dialogs and device data.
 */
public class NordaRex_SystemUtils {

    private static final int TIMEOUT_SECONDS = 30;
    private static final int LONG_TIMEOUT_SECONDS = 90;

    private static final HashMap<String, Typeface> typefaces = new HashMap<>();

    /**
     * Account server (customer/*) client.
     */
    public static Retrofit requestRetrofit() {
        return buildRetrofit(NordaRex_NordaRexURLS.getNordaRexURLS().getServiceURL(), TIMEOUT_SECONDS);
    }

    /**
     * Vault server client, where card data is prepared.
     */
    public static Retrofit requestVaultRetrofit() {
        return buildRetrofit(NordaRex_NordaRexURLS.getNordaRexURLS().getVaultURL(), TIMEOUT_SECONDS);
    }

    /**
     * Account server client for the slow calls, with longer timeouts.
     */
    public static Retrofit requestTimeoutRetrofit() {
        return buildRetrofit(NordaRex_NordaRexURLS.getNordaRexURLS().getServiceURL(), LONG_TIMEOUT_SECONDS);
    }

    /**
     * Null properties of the request bodies are sent as JSON null. The platform set through
     * NordaRexPayment.setPlataform goes with every request as the "plataformId" header.
     */
    private static Retrofit buildRetrofit(String baseUrl, int timeoutSeconds) {
        OkHttpClient client = new OkHttpClient.Builder()
                .connectTimeout(timeoutSeconds, TimeUnit.SECONDS)
                .readTimeout(timeoutSeconds, TimeUnit.SECONDS)
                .writeTimeout(timeoutSeconds, TimeUnit.SECONDS)
                .addInterceptor(new Interceptor() {
                    @Override
                    public Response intercept(Chain chain) throws IOException {
                        Request request = chain.request();
                        if (RetrofitUtil.plataformId != null) {
                            request = request.newBuilder().header("plataformId", RetrofitUtil.plataformId).build();
                        }
                        return chain.proceed(request);
                    }
                })
                .build();

        return new Retrofit.Builder()
                .baseUrl(baseUrl)
                .client(client)
                .addCallAdapterFactory(RxJavaCallAdapterFactory.create())
                .addConverterFactory(GsonConverterFactory.create(new GsonBuilder().serializeNulls().create()))
                .build();
    }

    /**
     * The last saved location as {latitude, longitude, accuracy}, or null while none is known.
     */
    public static JsonObject getLocation() {
        Location location = NordaRex_Lib4all.getInstance().getSavedLocation();
        if (location == null) {
            return null;
        }
        JsonObject jsonLocation = new JsonObject();
        jsonLocation.addProperty("latitude", location.getLatitude());
        jsonLocation.addProperty("longitude", location.getLongitude());
        jsonLocation.addProperty("accuracy", location.getAccuracy());
        return jsonLocation;
    }

    /**
     * Gives every TextView under view (the view itself included) the library's font: the bold one
     * where the text is bold, the regular one otherwise.
     */
    public static void overrideFonts(Context context, View view) {
        if (context == null || view == null) {
            return;
        }
        try {
            if (view instanceof ViewGroup) {
                ViewGroup group = (ViewGroup) view;
                for (int i = 0; i < group.getChildCount(); i++) {
                    overrideFonts(context, group.getChildAt(i));
                }
            } else if (view instanceof TextView) {
                TextView textView = (TextView) view;
                boolean bold = textView.getTypeface() != null && textView.getTypeface().isBold();
                textView.setTypeface(getTypeface(context, bold ? NordaRex_Lib4all.getFontBold() : NordaRex_Lib4all.getFontRegular()));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private static Typeface getTypeface(Context context, String assetPath) {
        Typeface typeface = typefaces.get(assetPath);
        if (typeface == null) {
            typeface = Typeface.createFromAsset(context.getAssets(), assetPath);
            typefaces.put(assetPath, typeface);
        }
        return typeface;
    }

    public static void hideKeyboard(Activity activity) {
        if (activity == null) {
            return;
        }
        View view = activity.getCurrentFocus();
        if (view == null) {
            view = activity.getWindow().getDecorView();
        }
        InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
    }

    public static String getLibVersion(Context context) {
        return context.getString(R.string.nordarex_lib_version);
    }

    /**
     * A random id made on the first call and kept in the app's preferences, so it stays the same
     * for this installation.
     */
    public static String getDeviceUUID(Context context) {
        SharedPreferences preferences = context.getSharedPreferences("nordarex_device", Context.MODE_PRIVATE);
        String uuid = preferences.getString("uuid", null);
        if (uuid == null) {
            uuid = UUID.randomUUID().toString();
            preferences.edit().putString("uuid", uuid).apply();
        }
        return uuid;
    }

    /**
     * A builder holding only the message and the library icon; callers add their buttons.
     */
    public static AlertDialog.Builder createAlertDialog(String message, Context context) {
        return new AlertDialog.Builder(context)
                .setMessage(message)
                .setIcon(R.drawable.nordarex_logo_4all);
    }

    /**
     * Shows the server's error.message for an HTTP error, or a connection message otherwise.
     */
    public static void showThrowableMessage(Throwable throwable, Context context) {
        throwable.printStackTrace();
        String title = "Erro de comunicação";
        String message = "Verifique sua conexão e tente novamente.";

        if (throwable instanceof HttpException) {
            title = "Atenção";
            message = "Não foi possível concluir a operação. Tente novamente mais tarde.";
            try {
                JSONObject errorBody = new JSONObject(((HttpException) throwable).response().errorBody().string());
                message = errorBody.getJSONObject("error").getString("message");
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        new AlertDialog.Builder(context)
                .setTitle(title)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                })
                .setIcon(R.drawable.nordarex_logo_4all)
                .show();
    }

    public static boolean isNetworkAvailable(Context context) {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = manager.getActiveNetworkInfo();
        return networkInfo != null && networkInfo.isConnected();
    }

    /**
     * Drops the trailing whitespace, such as the line breaks Html.fromHtml leaves at the end.
     */
    public static CharSequence trimTrailingWhitespace(CharSequence source) {
        if (source == null) {
            return "";
        }
        int end = source.length();
        while (end > 0 && Character.isWhitespace(source.charAt(end - 1))) {
            end--;
        }
        return source.subSequence(0, end);
    }

    public static int getPixelValueFromDp(Context context, int dp) {
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, context.getResources().getDisplayMetrics());
    }

    /**
     * Asks the runtime to collect garbage, used after screens that held large bitmaps.
     */
    public static void freeMemory() {
        System.runFinalization();
        Runtime.getRuntime().gc();
        System.gc();
    }
}
