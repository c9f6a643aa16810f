package nordarex.com.pay_lib.prepaidAccount.core;

import com.google.gson.JsonObject;

import retrofit2.http.Body;
import retrofit2.http.GET;
import retrofit2.http.Headers;
import retrofit2.http.POST;
import retrofit2.http.Path;
import retrofit2.http.Query;

import rx.Observable;

/**
 * Api de métodos para prepaid
 */
public interface NordaRex_PrepaidAccountAPI {

    /**
     * Serviço que retorna os saldos da conta
     */
    @GET("customer/balance")
    @Headers("Content-Type:application/json")
    Observable<JsonObject> getBalance(@Query("latitude") String latitude,
                                      @Query("longitude") String longitude,
                                      @Query("accuracy") String accuracy,
                                      @Query("balanceType") String balanceType);

    /**
     * Serviço que retorna as depositos de boleto
     */
    @GET("customer/paymentCashIn")
    @Headers("Content-Type:application/json")
    Observable<JsonObject> getPaymentCashIn(
            @Query("itemCount") int itemCount,
            @Query("paymentMode") int paymentMode,
            @Query("lastCreatedAt") Long lastCreatedAt,
            @Query("latitude") String latitude,
            @Query("longitude") String longitude,
            @Query("accuracy") String accuracy,
            @Query("balanceType") String balanceType
    );

    /**
     * Serviço que retorna os extratos da conta pré-paga
     */
    @GET("customer/statement")
    @Headers("Content-Type:application/json")
    Observable<JsonObject> getStatements(
            @Query("itemCount") int itemCount,
            @Query("onlyIncoming") String onlyIncoming,
            @Query("onlyOutgoing") String onlyOutgoing,
            @Query("subscriptionId") String subscriptionId,
            @Query("lastCreatedAt") Long lastCreatedAt,
            @Query("latitude") String latitude,
            @Query("longitude") String longitude,
            @Query("accuracy") String accuracy,
            @Query("balanceType") String balanceType,
            @Query("applicationName") String applicationName
    );

    /**
     * Serviço que retorna o resumo do extrato da conta pré-paga
     */
    @GET("customer/summary")
    @Headers("Content-Type:application/json")
    Observable<JsonObject> getSummary(
            @Query("after") Long after,
            @Query("latitude") String latitude,
            @Query("longitude") String longitude,
            @Query("accuracy") String accuracy,
            @Query("balanceType") String balanceType,
            @Query("applicationName") String applicationName
    );
    /**
     * Serviço que cria um deposito de boleto
     */
    @POST("customer/paymentCashIn")
    @Headers("Content-Type:application/json")
    Observable<JsonObject> paymentCashIn(@Body JsonObject jsonObject);

    /**
     * Serviço que solicita o envio do boleto de um pagamento por e-mail
     */
    @POST("customer/payment/{paymentId}/paymentSlipEmail")
    @Headers("Content-Type:application/json")
    Observable<JsonObject> paymentSlipEmail(@Path("paymentId") int paymentId);

    /**
     * Serviço que realiza uma transferência P2P
     */
    @POST("customer/p2pTransfer")
    @Headers("Content-Type:application/json")
    Observable<JsonObject> p2pTransfer(@Body JsonObject jsonObject);

}
