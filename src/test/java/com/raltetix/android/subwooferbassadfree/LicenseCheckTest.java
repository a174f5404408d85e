/*
 * Drives the LicenseCheck activity through three outcomes. With the licence permission but no
 * licensing service, it offers Retry and Quit. With the store package also installed, it offers a
 * purchase. Without the permission, it shows nothing. Each test starts through launch, which
 * checks that the busy indicator appears on create and is hidden once the main looper has
 * delivered the check's result.
 */
package com.raltetix.android.subwooferbassadfree;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

/** The licence check, which the licensing stand-in never passes. */
@RunWith(RobolectricTestRunner.class)
public class LicenseCheckTest {

    /**
     * Depth-first search for the first indeterminate ProgressBar; it returns null when there is
     * none, so launch would then fail on the visibility check.
     */
    private static ProgressBar progress(View view) {
        if (view instanceof ProgressBar && ((ProgressBar) view).isIndeterminate()) {
            return (ProgressBar) view;
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            ProgressBar found = progress(((ViewGroup) view).getChildAt(i));
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    private static LicenseCheck launch() {
        // Only create is run, so the indicator can be seen before the queued check completes.
        ActivityController<LicenseCheck> controller = Robolectric.buildActivity(LicenseCheck.class).create();
        ProgressBar progress = progress(controller.get().getWindow().getDecorView());
        assertEquals(View.VISIBLE, progress.getVisibility());
        // Running the main looper delivers the check's outcome, which hides the indicator.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.GONE, progress.getVisibility());
        return controller.get();
    }

    private static void grantLicencePermission() {
        // Granted per test because Robolectric resets application state between tests.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions("com.android.vending.CHECK_LICENSE");
    }

    @Test
    public void withoutLicensingServiceRetryRunsTheCheckAgainAndQuitFinishes() {
        grantLicencePermission();
        LicenseCheck activity = launch();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        assertEquals("Application not licensed", shadowOf(dialog).getTitle());
        assertEquals(activity.getString(R.string.unlicensed_dialog_retry_body), shadowOf(dialog).getMessage());
        assertEquals("Retry", dialog.getButton(DialogInterface.BUTTON_POSITIVE).getText());
        assertEquals("Quit", dialog.getButton(DialogInterface.BUTTON_NEGATIVE).getText());

        // Retry runs the check again, which fails the same way, so the dialog is still showing and
        // no activity has been started.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(dialog.isShowing());
        assertNull(shadowOf(activity).getNextStartedActivity());

        // Quit finishes the activity.
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void withStoreAppTheRefusalOffersThePurchase() {
        grantLicencePermission();
        // Installing the store package alongside the permission turns the refusal into the
        // purchase variant with a Buy button.
        PackageInfo store = new PackageInfo();
        store.packageName = "com.android.vending";
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(store);
        LicenseCheck activity = launch();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(activity.getString(R.string.unlicensed_dialog_body), shadowOf(dialog).getMessage());
        assertEquals("Buy", dialog.getButton(DialogInterface.BUTTON_POSITIVE).getText());

        // Buy sends a view intent for the app's store page.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Intent market = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, market.getAction());
        assertEquals("http://market.android.com/details?id=com.raltetix.android.subwooferbassadfree",
                market.getDataString());
    }

    @Test
    public void applicationErrorOnlyStopsTheProgress() {
        // No permission is granted here; launch still checks that the indicator stops, and the
        // test expects neither a dialog nor a started activity.
        LicenseCheck activity = launch();
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        assertNull(shadowOf(activity).getNextStartedActivity());
    }
}
