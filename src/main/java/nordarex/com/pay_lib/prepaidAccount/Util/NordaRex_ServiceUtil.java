/*
 * Turns failed service responses into a titled dialog, or a generic connection error when no
 * message can be found. Three showErrorMessage overloads accept a Gson JsonObject, a Throwable or
 * an org.json JSONObject. getErrorMessageFromJson only extracts the text without showing anything.
 */
package nordarex.com.pay_lib.prepaidAccount.Util;

import android.app.Activity;

import com.google.gson.JsonObject;

import nordarex.com.pay_lib.utils.NordaRex_CustomDialogUtil;

import org.json.JSONObject;

import retrofit2.HttpException;

public class NordaRex_ServiceUtil {

    public static void showErrorMessage(Activity context, JsonObject json) {
        // Reads the "errorMessage" key. If it is missing or JSON null, the connection error is
        // shown instead.
        if (json.has("errorMessage") && !json.get("errorMessage").isJsonNull()) {
            NordaRex_CustomDialogUtil.getInstance(context).show("Atenção", json.get("errorMessage").getAsString(), "Entendi", true);
        } else {
            NordaRex_CustomDialogUtil.getInstance(context).showConnectionError();
        }
    }

    public static void showErrorMessage(Activity context, Throwable throwable) {
        throwable.printStackTrace();

        // Any failure while reading or parsing the body, such as non-JSON text or no message key,
        // ends in the catch and the connection error.
        try {
            // Only HTTP error responses carry a body to parse. Other throwables go straight to the
            // connection error.
            if (throwable instanceof HttpException) {
                HttpException exception = (HttpException) throwable;
                JSONObject errorJson = new JSONObject(exception.response().errorBody().string());

                String errorMessage;
                // A nested form like {"error":{"message":"x"}} is preferred. Otherwise the
                // top-level "message" is used.
                if (errorJson.has("error") && !errorJson.isNull("error")) {
                    errorMessage = errorJson.getJSONObject("error").getString("message");
                } else {
                    errorMessage = errorJson.getString("message");
                }

                NordaRex_CustomDialogUtil.getInstance(context).show("Atenção", errorMessage, "Entendi", true);
            } else {
                NordaRex_CustomDialogUtil.getInstance(context).showConnectionError();
            }
        } catch (Exception e) {
            e.printStackTrace();
            NordaRex_CustomDialogUtil.getInstance(context).showConnectionError();
        }
    }

    public static void showErrorMessage(Activity context, JSONObject json) {
        try {
            String errorMessage;
            // Same lookup order as the Throwable overload. A missing message throws and falls back
            // to the connection error.
            if (json.has("error") && !json.isNull("error")) {
                errorMessage = json.getJSONObject("error").getString("message");
            } else {
                errorMessage = json.getString("message");
            }

            NordaRex_CustomDialogUtil.getInstance(context).show("Atenção", errorMessage, "Entendi", true);
        } catch (Exception exception) {
            exception.printStackTrace();
            NordaRex_CustomDialogUtil.getInstance(context).showConnectionError();
        }
    }

    public static String getErrorMessageFromJson(JsonObject json) {
        String message = null;

        // e.g. {"error":{"code":1}} returns null. The "reasonMessage" branch is not checked when
        // "error" is present.
        if (json.has("error") && !json.get("error").isJsonNull()) {
            if (json.get("error").getAsJsonObject().has("message")) {
                message = json.get("error").getAsJsonObject().get("message").getAsString();
            }
        } else if (json.has("reasonMessage")) {
            message = json.get("reasonMessage").getAsString();
        }

        return message;
    }
}
