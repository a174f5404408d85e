/*
 * Passes three broadcast actions on to the MainActivity given through setActivity. Opening a
 * player's effect session hands its session id to onAudioSessionChanged, closing one hands on 0,
 * and the app's own unsupported action shows the unsupported dialog.
 */
package com.raltetix.android.subwooferbassadfree;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.media.audiofx.AudioEffect;

/**
 * Receiver for the players' and the audio service's broadcasts, on behalf of the MainActivity that
 * registered it.
 */
public class AudioEventReceiver extends BroadcastReceiver {
    /**
     * Must be set before any broadcast arrives, because onReceive dereferences it without a check.
     */
    private MainActivity activity;

    public void setActivity(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        if (AudioEffect.ACTION_OPEN_AUDIO_EFFECT_CONTROL_SESSION.equals(action)) {
            // A missing session extra yields 0, the same value the close branch sends.
            activity.onAudioSessionChanged(intent.getIntExtra(AudioEffect.EXTRA_AUDIO_SESSION, 0));
        } else if (AudioEffect.ACTION_CLOSE_AUDIO_EFFECT_CONTROL_SESSION.equals(action)) {
            // Back to the global output mix.
            activity.onAudioSessionChanged(0);
        } else if ("com.raltetix.android.subwooferbassadfree.unsupportedexp".equals(action)) {
            activity.showUnsupportedDialog();
        }
    }
}
