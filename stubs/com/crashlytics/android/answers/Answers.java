// Stand-in for the Answers kit of the crash-report service, which is not served: it sends nothing.
package com.crashlytics.android.answers;

import io.fabric.sdk.android.Kit;

/**
 * Declares no members, unlike the real Answers kit, which offers event logging calls.
 */
public class Answers extends Kit {
}
