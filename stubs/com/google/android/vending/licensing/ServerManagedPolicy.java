// Stand-in for the Play licensing library's policy, which is not served: the licence server decides
// alone, and its stand-in in LicenseChecker always refuses.
package com.google.android.vending.licensing;

import android.content.Context;

public class ServerManagedPolicy {
    public ServerManagedPolicy(Context context, AESObfuscator obfuscator) {
    }
}
