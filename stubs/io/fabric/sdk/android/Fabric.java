// Stands in for Fabric (io.fabric.sdk.android, the host of the Crashlytics kit; not served): keeps the kits it is
// started with.
package io.fabric.sdk.android;

import android.content.Context;

import java.util.Arrays;
import java.util.List;

public class Fabric {

    private final Context context;
    private final List<Object> kits;

    private Fabric(Context context, List<Object> kits) {
        this.context = context;
        this.kits = kits;
    }

    public static Fabric with(Context context, Object... kits) {
        return new Fabric(context, Arrays.asList(kits));
    }
}
