// Stand-in for the Play licensing library's checker, which is not served; its licence server cannot
// be had. It never allows: without the store app's licensing service it asks for a retry (291),
// with one the server refuses (561); an app that lacks the licence permission gets an error (6).
package com.google.android.vending.licensing;

import android.content.Context;
import android.content.pm.PackageManager;

/**
 * Answers each check at once on the caller's thread, picking the callback from the licence
 * permission and from whether the store package is installed; the policy and key are never used.
 */
public class LicenseChecker {
    private final Context context;

    public LicenseChecker(Context context, ServerManagedPolicy policy, String encodedPublicKey) {
        this.context = context;
    }

    /**
     * The real checker binds to the store's licensing service and calls back later; here the
     * callback has already run before checkAccess returns.
     */
    public void checkAccess(LicenseCheckerCallback callback) {
        if (context.checkCallingOrSelfPermission("com.android.vending.CHECK_LICENSE")
                != PackageManager.PERMISSION_GRANTED) {
            callback.applicationError(6);
            return;
        }
        try {
            context.getPackageManager().getPackageInfo("com.android.vending", 0);
            callback.dontAllow(561);
        } catch (PackageManager.NameNotFoundException e) {
            callback.dontAllow(291);
        }
    }

    public void onDestroy() {
    }
}
