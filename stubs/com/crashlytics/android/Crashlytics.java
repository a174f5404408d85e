// Stand-in for the Crashlytics kit, which is not served: its log goes to android.util.Log only.
package com.crashlytics.android;

import android.util.Log;

import io.fabric.sdk.android.Kit;

/**
 * log only forwards priority, tag and message unchanged to Log.println; it extends Kit so that it
 * can be passed to Fabric.with.
 */
public class Crashlytics extends Kit {
    public static void log(int priority, String tag, String msg) {
        Log.println(priority, tag, msg);
    }
}
