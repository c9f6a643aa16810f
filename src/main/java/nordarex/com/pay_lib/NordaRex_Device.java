/*
 * Collects device facts for requests: the constructor captures a fixed device type value of 2, the
 * OS release and a readable model name. getDeviceGson packs these with a UUID from
 * NordaRex_SystemUtils into one JSON object.
 */
package nordarex.com.pay_lib;

import android.content.Context;
import android.os.Build;

import com.google.gson.JsonObject;
import com.jaredrummler.android.device.DeviceName;

import nordarex.com.pay_lib.utils.NordaRex_SystemUtils;

public class NordaRex_Device {

    private int deviceType;

    private String deviceModel;

    private String osVersion;

    public NordaRex_Device() {
        deviceType = 2;
        osVersion = Build.VERSION.RELEASE;
        deviceModel = DeviceName.getDeviceName();
    }

    public JsonObject getDeviceGson(Context context) {
        JsonObject json = new JsonObject();

        json.addProperty("deviceType", deviceType);
        json.addProperty("deviceModel", deviceModel);
        json.addProperty("osVersion", osVersion);
        json.addProperty("uuid", NordaRex_SystemUtils.getDeviceUUID(context));

        return json;
    }
}
