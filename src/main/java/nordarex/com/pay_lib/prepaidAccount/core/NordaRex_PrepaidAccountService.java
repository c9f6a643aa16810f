/*
 * Builds Retrofit clients for the prepaid API and the user account API, each pointed at its own
 * base URL taken from NordaRex_NordaRexURLS. Both public factories send the token as "sessionToken
 * <token>" and use a 30-second timeout, then hand off to requestRetrofit. requestRetrofit
 * assembles the OkHttp client, a Gson converter and the RxJava call adapter. A new OkHttp client
 * and Retrofit instance are created on every call; nothing is cached or shared between the
 * returned services.
 */
package nordarex.com.pay_lib.prepaidAccount.core;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import nordarex.com.pay_lib.NordaRex_NordaRexURLS;
import nordarex.com.pay_lib.NordaRex_UserAPI;

import java.io.IOException;
import java.util.concurrent.TimeUnit;

import okhttp3.Interceptor;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import retrofit2.Retrofit;
import retrofit2.adapter.rxjava.RxJavaCallAdapterFactory;
import retrofit2.converter.gson.GsonConverterFactory;

/**
 * Builds the Retrofit services used by the prepaid account
 */

public class NordaRex_PrepaidAccountService {

    /**
     * The returned interface methods produce Observables, because the RxJava call adapter is
     * registered below.
     */
    public static NordaRex_PrepaidAccountAPI getPrepaidRetrofit(String token) {
        Retrofit retrofit = requestRetrofit("sessionToken " + token, NordaRex_NordaRexURLS.getNordaRexURLS().getPrepaidURL(), 30);
        return retrofit.create(NordaRex_PrepaidAccountAPI.class);
    }

    public static NordaRex_UserAPI getAccountRetrofit(String token) {
        Retrofit retrofit = requestRetrofit("sessionToken " + token, NordaRex_NordaRexURLS.getNordaRexURLS().getServiceURL(), 30);
        return retrofit.create(NordaRex_UserAPI.class);
    }

    private static Retrofit requestRetrofit(final String authorization, String serverUrl, int time) {
        OkHttpClient.Builder clienteHttp = new OkHttpClient.Builder();

        // A time of zero or less skips both timeouts, so OkHttp keeps its own defaults.
        if (time > 0) {
            clienteHttp.readTimeout(time, TimeUnit.SECONDS).connectTimeout(time, TimeUnit.SECONDS);
        }
        // The Authorization header is added only when authorization is non-null. Both public
        // callers build it by string concatenation, so it is never null there.
        if (authorization != null) {
            clienteHttp.addInterceptor(new Interceptor() {
                @Override
                public Response intercept(Chain chain) throws IOException {
                    Request request = chain.request();
                    Request newRequest = request.newBuilder().addHeader("Authorization", authorization).build();
                    return chain.proceed(newRequest);
                }
            });
        }
        OkHttpClient client = clienteHttp.build();

        // serializeNulls makes null fields in request bodies go out as JSON null instead of being
        // omitted.
        Gson gson = new GsonBuilder()
                .serializeNulls()
                .create();

        return new Retrofit.Builder()
                .baseUrl(serverUrl)
                .addCallAdapterFactory(RxJavaCallAdapterFactory.create())
                .addConverterFactory(GsonConverterFactory.create(gson))
                .client(client)
                .build();

    }
}
