/*
 * Shows the splash layout, then after a 2000 ms main-thread delay starts MainActivity and finishes
 * itself, so back does not return here.
 */
package com.raltetix.android.subwooferbassadfree;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;

/**
 * Shows the splash for a moment, then opens MainActivity and leaves the back stack.
 */
public class SplashScreen extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.splash);
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                startActivity(new Intent(SplashScreen.this, MainActivity.class));
                finish();
            }
        }, 2000);
    }
}
