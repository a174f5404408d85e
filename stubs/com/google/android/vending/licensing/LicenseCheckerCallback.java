// Stand-in for the Play licensing library's callback type, which is not served.
package com.google.android.vending.licensing;

/**
 * Declares the three results a check can report; the LicenseChecker in stubs only ever calls
 * dontAllow and applicationError.
 */
public interface LicenseCheckerCallback {
    void allow(int reason);

    void dontAllow(int reason);

    void applicationError(int errorCode);
}
