// Stand-in for Fabric, the crash-report service's starter, which is not served: it starts no service.
package io.fabric.sdk.android;

import android.content.Context;

/**
 * with returns void and ignores its context and kits, whereas the real method returns the Fabric
 * instance.
 */
public class Fabric {
    public static void with(Context context, Kit... kits) {
    }
}
