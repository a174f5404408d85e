// Stand-in for the Play licensing library's obfuscator, which is not served: it keeps nothing.
package com.google.android.vending.licensing;

public class AESObfuscator {
    public AESObfuscator(byte[] salt, String applicationId, String deviceId) {
    }
}
