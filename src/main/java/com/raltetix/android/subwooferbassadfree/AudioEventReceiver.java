package com.raltetix.android.subwooferbassadfree;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.media.audiofx.AudioEffect;

/**
 * Receiver for the players' and the audio service's broadcasts. The context it is given is the
 * MainActivity that registered it.
 */
public class AudioEventReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        MainActivity activity = (MainActivity) context;
        String action = intent.getAction();
        if (AudioEffect.ACTION_OPEN_AUDIO_EFFECT_CONTROL_SESSION.equals(action)) {
            activity.onAudioSessionChanged(intent.getIntExtra(AudioEffect.EXTRA_AUDIO_SESSION, 0));
        } else if (AudioEffect.ACTION_CLOSE_AUDIO_EFFECT_CONTROL_SESSION.equals(action)) {
            // Back to the global output mix.
            activity.onAudioSessionChanged(0);
        } else if ("com.raltetix.android.subwooferbassadfree.unsupportedexp".equals(action)) {
            activity.showUnsupportedDialog();
        }
    }
}
