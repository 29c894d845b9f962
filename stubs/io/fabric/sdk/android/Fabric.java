/* Stand-in for Fabric, which is not served: it logs each kit that it is asked to start. */
package io.fabric.sdk.android;

import android.content.Context;
import android.util.Log;

public class Fabric {
    public static Fabric with(Context context, Object... kits) {
        for (Object kit : kits) {
            Log.i("Fabric", "with " + kit.getClass().getSimpleName());
        }
        return new Fabric();
    }
}
