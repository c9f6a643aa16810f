/*
 * Builds a Gson that reads every Date field of a reply as a count of milliseconds since the epoch,
 * while other types keep Gson's default handling; a new instance is built on each call.
 */
package nordarex.com.pay_lib.prepaidAccount.Util;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonParseException;

import java.lang.reflect.Type;
import java.util.Date;

/**
 * Gson for the prepaid API replies, whose dates arrive as epoch milliseconds.
 */
public class NordaRex_GsonUtil {

    public static Gson getGson() {
        GsonBuilder gsonBuilder = new GsonBuilder();
        gsonBuilder.registerTypeAdapter(Date.class, new JsonDeserializer<Date>() {
            public Date deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) throws JsonParseException {
                // A value that is not a primitive, such as an object, makes getAsJsonPrimitive
                // throw.
                return new Date(json.getAsJsonPrimitive().getAsLong());
            }
        });
        return gsonBuilder.create();
    }
}
