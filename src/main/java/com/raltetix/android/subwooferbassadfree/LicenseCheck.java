package com.raltetix.android.subwooferbassadfree;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.view.Window;

import com.google.android.vending.licensing.AESObfuscator;
import com.google.android.vending.licensing.LicenseChecker;
import com.google.android.vending.licensing.LicenseCheckerCallback;
import com.google.android.vending.licensing.ServerManagedPolicy;

public class LicenseCheck extends Activity {
    private LicenseChecker licenseChecker;
    private LicenseCheckerCallback resultListener;
    private Handler handler;
    // Salt for the obfuscator; fill in random bytes
    private static final byte[] salt = new byte[] {
            0, 0, 0, 0,
            0, 0, 0, 0,
            0, 0, 0, 0,
            0, 0, 0, 0,
            0, 0, 0, 0
    };
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // requestWindowFeature must run before setContentView; the platform rejects it once
        // content is set.
        requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
        setContentView(R.layout.license_main);
        // Created in onCreate, so it is bound to the main thread's looper; runnables posted from
        // the license callback run on the UI thread.
        handler = new Handler();
        String deviceId = Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID);
        resultListener = new LicenseResultCallback();
        // The third argument is the Base64 public key the checker uses to verify signed responses
        // from the licensing service.
        licenseChecker = new LicenseChecker(this,
                new ServerManagedPolicy(this, new AESObfuscator(salt,
                        getPackageName(), deviceId)),
                "MIIBIjANBgkqhkiG9w0BAQEFAAOCAQ8AMIIBCgKCAQEAwacS5gBBpWsNFXbSXmqPujK7WGHLZUE8hOw4z8oIhRBFHzFGelZHkx6Is2TCvJA3TopMPxeEB0ZESkJTuWJbsfvRX9L/2OQPB0KmE0I368yEeeDb4L+UtR42+X4xeBbzbc4IhZrJ95QAiObR6gVyhvwXHhFMZVbA5WKlv4ORCwONum3w44sxxmObktaafMWiQbEC53A7EuFvYt3aO+VCoUPE3O0toNS0/uDmGiw1os+mDaCOEPwDMNLPYU01R+Xu6NP9RtShYdOIvuWUA1AAbmmPLGkh4xDAF1c7osmUrSQ2s/t53fZ1sddP6KEzG2zr3/v5Tu/lY1tAVW79b5lYUQIDAQAB"
        );
        startLicenseCheck();
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        // Dialog id 1 builds the retry variant; any other id, including the 0 used by
        // showResultDialog, builds the buy variant.
        final boolean bRetry = id == 1;

        return new AlertDialog.Builder(this)
                .setTitle(R.string.unlicensed_dialog_title)
                .setMessage(bRetry ? R.string.unlicensed_dialog_retry_body : R.string.unlicensed_dialog_body)
                .setPositiveButton(bRetry ? R.string.retry_button : R.string.buy_button, new DialogInterface.OnClickListener() {
                    boolean retry = bRetry;
                    public void onClick(DialogInterface dialog, int which) {
                        if (retry) {
                            // Reuses the same checker and callback, so a retry ends in allow,
                            // dontAllow or applicationError just like the first check.
                            startLicenseCheck();
                        } else {
                            // Opens the store listing for this app's own package name through an
                            // ACTION_VIEW intent.
                            Intent marketIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://market.android.com/details?id=" + getPackageName()));
                            startActivity(marketIntent);
                        }
                    }
                })
                .setNegativeButton(R.string.quit_button, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        // Quitting finishes this activity; the isFinishing guards in the callback
                        // then drop any result still in flight.
                        finish();
                    }
                })
                .create();
    }

    /**
     * The spinner stays visible until showErrorMessage or showResultDialog hides it, or allow
     * leaves the screen.
     */
    private void startLicenseCheck() {
        setProgressBarIndeterminateVisibility(true);
        licenseChecker.checkAccess(resultListener);
    }

    private void showErrorMessage(final String message) {
        // Posting moves the UI change onto the main thread, because this runs from the license
        // callback.
        handler.post(new Runnable() {
            @Override
            public void run() {
                setProgressBarIndeterminateVisibility(false);
            }
        });
    }

    private void showResultDialog(final boolean retry) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                setProgressBarIndeterminateVisibility(false);
                // showDialog calls onCreateDialog only the first time each id is used and reuses
                // that dialog afterwards, so the retry and buy dialogs are each built once.
                showDialog(retry ? 1 : 0);
            }
        });
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Releases the checker's connection to the licensing service; the checker is always built
        // in onCreate, so it is non-null here.
        licenseChecker.onDestroy();
    }

    /**
     * Receives the checker's verdict; each method checks isFinishing first, so a result that lands
     * after the user quit does nothing.
     */
    private class LicenseResultCallback implements LicenseCheckerCallback {

        @Override
        public void allow(int reason) {

            if (!isFinishing()) {
                Intent intent = new Intent();
                intent.setClass(LicenseCheck.this, SplashScreen.class);
                startActivity(intent);
                finish();
            }
        }

        @Override
        public void dontAllow(int reason) {

            if (!isFinishing()) {
                showErrorMessage(getString(R.string.dont_allow));
                // A reason of exactly 291 shows the retry dialog (id 1); every other reason shows
                // the buy dialog (id 0).
                showResultDialog(reason == 291);
            }
        }

        @Override
        public void applicationError(int reason) {

            if (!isFinishing()) {
                // The application_error string is a format pattern, and the integer reason code is
                // inserted into it.
                String result = String.format(getString(R.string.application_error), reason);
                showErrorMessage(result);
            }
        }
    }
}
