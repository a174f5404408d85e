/*
 * Keeps an Equalizer and a BassBoost audio effect alive in a foreground service and changes them
 * on command. Commands are Bundles whose keys name actions. They arrive through onStartCommand,
 * which always sends "create", or through sendCommand, which bound clients reach via LocalBinder.
 * Both paths queue a Message to ServiceHandler on a dedicated audio-priority thread, so effect
 * changes run one at a time in arrival order. handleMessage tests the keys in a fixed order, so
 * one Bundle can carry several actions. The two effects sit in static fields that every branch
 * reads, releases and replaces, and onDestroy releases them on that same thread.
 */
package com.raltetix.android.subwooferbassadfree;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.media.audiofx.BassBoost;
import android.media.audiofx.Equalizer;
import android.os.Binder;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.Process;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import com.crashlytics.android.Crashlytics;

public class RaltetixAudioService extends Service{
    private final IBinder binder = new LocalBinder();
    private ServiceHandler serviceHandler;
    private Looper serviceLooper;
    /**
     * Static, so these effects belong to the class rather than to one service instance. A null
     * value means that effect currently does not exist, and every helper below checks for that or
     * catches the resulting failure.
     */
    private static Equalizer equalizer;
    private static BassBoost bassBoost;

    @Override
    public void onCreate() {
        // A HandlerThread at THREAD_PRIORITY_AUDIO keeps effect creation and release off the main
        // thread and runs queued commands in FIFO order.
        HandlerThread thread = new HandlerThread("ServiceStartArguments",
                Process.THREAD_PRIORITY_AUDIO);
        thread.start();
        // Get the HandlerThread's Looper and use it for our Handler
        serviceLooper = thread.getLooper();
        serviceHandler = new ServiceHandler(serviceLooper);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        // For each start request, send a message that creates the effects
        // and shows the foreground notification
        Message msg = serviceHandler.obtainMessage();
        Bundle b = new Bundle();
        // Only the presence of the key matters; handleMessage never reads the empty value.
        b.putString("com.raltetix.android.subwooferbassadfree.create","");
        msg.setData(b);
        serviceHandler.sendMessage(msg);

        // If we get killed, after returning from here, restart
        return START_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return this.binder;
    }

    /**
     * Handles each command on the service thread. Keys are checked in this order: stop, create,
     * new_session, bassrelease, eqrelease, basssenabled, bassstrength, eq, eqsingle, eqenabled,
     * notify. A Bundle holding both stop and create therefore releases the effects and then builds
     * new ones.
     */
    private final class ServiceHandler extends Handler {
        public ServiceHandler(Looper looper) {
            super(looper);
        }
        @Override
        public void handleMessage(Message msg) {
            Bundle b = msg.getData();
            // An empty Bundle is ignored.
            if(!b.isEmpty()) {
                // Stop releases both effects and removes the foreground notification; the service
                // itself keeps running.
                if (b.containsKey("com.raltetix.android.subwooferbassadfree.stop")) {
                    releaseEffects();
                    stopForeground(true);
                }
                if (b.containsKey("com.raltetix.android.subwooferbassadfree.create")) {
                    // Effects from an earlier create are released before they are replaced.
                    releaseEffects();
                    try {
                        // Priority 0 on session 0 attaches to the global output mix. A failure is
                        // logged and the field stays null.
                        equalizer = new Equalizer(0, 0);
                    } catch (Exception e) {
                        Crashlytics.log(Log.ERROR, "xEQ1", e.toString());
                    }
                    try {
                        bassBoost = new BassBoost(0, 0);
                    } catch (Exception e) {
                        Crashlytics.log(Log.ERROR, "xBass1", e.toString());
                    }
                    Intent notificationIntent = new Intent(getApplicationContext(), MainActivity.class);
                    // Tapping the notification opens MainActivity.
                    PendingIntent pendingIntent = PendingIntent.getActivity(RaltetixAudioService.this, Intent.FLAG_ACTIVITY_NEW_TASK, notificationIntent, 0);
                    // Notification channels are required from Android O on. This one is registered
                    // each time a notification is built, before the builder refers to it by id.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                        NotificationChannel notificationChannel = new NotificationChannel("com.android.raltetix.subwooferbassadfree.channel",
                                "Notification from Top",
                                NotificationManager.IMPORTANCE_LOW);
                        notificationChannel.enableLights(true);
                        notificationChannel.setShowBadge(true);
                        notificationChannel.enableVibration(false);
                        notificationChannel.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
                        NotificationManager notificationManager = (NotificationManager) RaltetixAudioService.this.getSystemService(Context.NOTIFICATION_SERVICE);
                        notificationManager.createNotificationChannel(notificationChannel);
                    }
                    // Below Android N, the app name is used as the title instead of the fixed
                    // text.
                    String title = "Running...";
                    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
                        title = getResources().getString(R.string.app_name);
                    }
                    // Only the presence of the "orange" key matters; it switches the large icon to
                    // the orange variant.
                    if(b.containsKey("com.raltetix.android.subwooferbassadfree.orange")) {
                        Notification notification = new NotificationCompat.Builder(RaltetixAudioService.this,"com.android.raltetix.subwooferbassadfree.channel")
                                .setContentIntent(pendingIntent)
                                .setContentTitle(title)
                                .setContentText("")
                                .setSmallIcon(R.drawable.ic_sub_notif)
                                .setOngoing(true)
                                .setLargeIcon(BitmapFactory
                                        .decodeResource(RaltetixAudioService.this.getResources(),
                                                R.mipmap.ic_launcher_dialog_orange))
                                .setAutoCancel(true)
                                .build();
                        // The notify branch uses the same id, 1007, so a later notify replaces
                        // this notification instead of adding a second one.
                        startForeground(1007, notification);
                    }
                    else{
                        Notification notification = new NotificationCompat.Builder(RaltetixAudioService.this,"com.android.raltetix.subwooferbassadfree.channel")
                                .setContentIntent(pendingIntent)
                                .setContentTitle(title)
                                .setContentText("")
                                .setOngoing(true)
                                .setSmallIcon(R.drawable.ic_sub_notif)
                                .setLargeIcon(BitmapFactory
                                        .decodeResource(RaltetixAudioService.this.getResources(),
                                                R.mipmap.ic_launcher_dialog))
                                .setAutoCancel(true)
                                .build();
                        startForeground(1007, notification);
                    }
                }
                // Moves both effects onto a new audio session while keeping their settings. The
                // Bundle value must be an Integer session id, or the cast fails.
                if(b.containsKey("com.raltetix.android.subwooferbassadfree.new_session")){
                    int sessionID = (Integer) b.get("com.raltetix.android.subwooferbassadfree.new_session");
                    // Both defaults stay 0 when no previous effect exists, so a fresh session
                    // starts with strength 0 and all five bands at level 0.
                    short strength = 0;
                    final int[] equalizerLevels = new int[5];
                    if (bassBoost != null) {
                        try {
                            // get strength from previous bassBoost.
                            strength = bassBoost.getRoundedStrength();
                        } catch (RuntimeException e) {
                            Crashlytics.log(Log.ERROR, "xBass", e.toString());
                        }
                        releaseBassBoost();
                    }
                    if (equalizer != null) {
                        try{
                            // This loop assumes five bands. If the equalizer has fewer,
                            // getBandLevel throws on the first missing band and the exception is
                            // logged. Levels read before that point are kept and the rest stay 0;
                            // for example, with three bands, entries 3 and 4 stay 0.
                            for (int i = 0; i < 5; i++) {
                                equalizerLevels[i] = equalizer.getBandLevel((short) i);
                            }
                        } catch (RuntimeException e){
                            Crashlytics.log(Log.ERROR, "xEq", e.toString());
                        }
                        releaseEqualizer();
                    }
                    // attach to new session.
                    try {
                        // If creation fails, the field stays null, because releaseEqualizer
                        // already cleared it, and clients are told through the unsupportedexp
                        // broadcast.
                        equalizer = new Equalizer(0, sessionID);
                    } catch (RuntimeException e) {
                        sendBroadcast(new Intent("com.raltetix.android.subwooferbassadfree.unsupportedexp"));
                    }
                    try {
                        bassBoost = new BassBoost(0, sessionID);
                    } catch (RuntimeException e) {
                        sendBroadcast(new Intent("com.raltetix.android.subwooferbassadfree.unsupportedexp"));
                    }
                    // apply previous bands.
                    setEqualizerEnabled(true);
                    setBandLevels(equalizerLevels);
                    applyBassStrength(bassBoost, strength);
                }
                if (b.containsKey("com.raltetix.android.subwooferbassadfree.bassrelease")) {
                    // The value must be a Boolean; a false value leaves the effect in place.
                    if((Boolean) b.get("com.raltetix.android.subwooferbassadfree.bassrelease")) {
                        releaseBassBoost();
                    }
                }
                if (b.containsKey("com.raltetix.android.subwooferbassadfree.eqrelease")) {
                    if((Boolean)b.get("com.raltetix.android.subwooferbassadfree.eqrelease")) {
                        releaseEqualizer();
                    }
                }
                if (b.containsKey("com.raltetix.android.subwooferbassadfree.basssenabled")) {
                    boolean value = b.getBoolean("com.raltetix.android.subwooferbassadfree.basssenabled");
                    // This passes the static field. If no bass boost exists, the call does
                    // nothing.
                    setBassBoostEnabled(bassBoost, value);
                }
                if (b.containsKey("com.raltetix.android.subwooferbassadfree.bassstrength")) {
                    short value = b.getShort("com.raltetix.android.subwooferbassadfree.bassstrength");
                    // applyBassStrength also turns the bass boost on, so this key enables the
                    // effect as a side effect.
                    applyBassStrength(bassBoost, value);
                }
                if (b.containsKey("com.raltetix.android.subwooferbassadfree.eq")) {
                    // Each int is cast to short per band, and at least five entries are needed;
                    // see setBandLevels for what happens with fewer.
                    int[] value = b.getIntArray("com.raltetix.android.subwooferbassadfree.eq");
                    setBandLevels(value);
                }
                if (b.containsKey("com.raltetix.android.subwooferbassadfree.eqsingle")) {
                    // value[0] is the band index and value[1] is that band's level; both entries
                    // must be present.
                    short[] value = b.getShortArray("com.raltetix.android.subwooferbassadfree.eqsingle");
                    setBandLevel(value[0], value[1]);
                }
                if (b.containsKey("com.raltetix.android.subwooferbassadfree.eqenabled")) {
                    boolean value = b.getBoolean("com.raltetix.android.subwooferbassadfree.eqenabled");
                    setEqualizerEnabled(value);
                }
                // Rebuilds the foreground notification with text taken from the Bundle. Unlike
                // create, it does not touch the effects.
                if(b.containsKey("com.raltetix.android.subwooferbassadfree.notify")){
                    String notificationText = b.getString("com.raltetix.android.subwooferbassadfree.notify");
                    Intent notificationIntent = new Intent(getApplicationContext(), MainActivity.class);
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                        NotificationChannel notificationChannel = new NotificationChannel("com.android.raltetix.subwooferbassadfree.channel",
                                "Notification from Top",
                                NotificationManager.IMPORTANCE_LOW);
                        notificationChannel.enableLights(true);
                        notificationChannel.setShowBadge(true);
                        notificationChannel.enableVibration(false);
                        notificationChannel.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
                        NotificationManager notificationManager = (NotificationManager) RaltetixAudioService.this.getSystemService(Context.NOTIFICATION_SERVICE);
                        notificationManager.createNotificationChannel(notificationChannel);
                    }
                    PendingIntent pendingIntent = PendingIntent.getActivity(RaltetixAudioService.this, Intent.FLAG_ACTIVITY_NEW_TASK, notificationIntent, 0);
                    String title = "Frequency Pitch";
                    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
                        title = getResources().getString(R.string.app_name);
                    }
                    if(b.containsKey("com.raltetix.android.subwooferbassadfree.orange")) {
                        Notification notification = new NotificationCompat.Builder(RaltetixAudioService.this, "com.android.raltetix.subwooferbassadfree.channel")
                                .setContentIntent(pendingIntent)
                                .setContentTitle(title)
                                .setContentText(notificationText)
                                .setOngoing(true)
                                .setSmallIcon(R.drawable.ic_sub_notif)
                                .setLargeIcon(BitmapFactory
                                        .decodeResource(RaltetixAudioService.this.getResources(),
                                                R.mipmap.ic_launcher_dialog_orange))
                                .setAutoCancel(true)
                                .build();
                        startForeground(1007, notification);
                    }
                    else{
                        Notification notification = new NotificationCompat.Builder(RaltetixAudioService.this,"com.android.raltetix.subwooferbassadfree.channel")
                                .setContentIntent(pendingIntent)
                                .setContentTitle(title)
                                .setContentText(notificationText)
                                .setOngoing(true)
                                .setSmallIcon(R.drawable.ic_sub_notif)
                                .setLargeIcon(BitmapFactory
                                        .decodeResource(RaltetixAudioService.this.getResources(),
                                                R.mipmap.ic_launcher_dialog))
                                .setAutoCancel(true)
                                .build();
                        startForeground(1007, notification);
                    }
                }
            }
        }
    }

    /**
     * Lets clients bound through onBind reach this service instance and call sendCommand directly.
     */
    public class LocalBinder extends Binder{
        RaltetixAudioService getService(){
            return RaltetixAudioService.this;
        }
    }

    /**
     * Sends a Bundle down the same queue and handler that onStartCommand uses, so the same key
     * rules and ordering apply.
     */
    public void sendCommand(Bundle bundle){
        Message msg = serviceHandler.obtainMessage();
        msg.setData(bundle);
        serviceHandler.sendMessage(msg);
    }

    public void onDestroy(){
        // Releases on the service thread, after the commands already queued, then ends that thread.
        serviceHandler.post(new Runnable() {
            @Override
            public void run() {
                releaseEffects();
                serviceLooper.quit();
            }
        });
    }

    /**
     * Clearing both fields after release lets the null checks elsewhere skip effects that no
     * longer exist.
     */
    private void releaseEffects(){
        if (bassBoost != null) {
            bassBoost.release();
        }
        if (equalizer != null) {
            equalizer.release();
        }
        bassBoost = null;
        equalizer = null;
    }

    /**
     * Requires an existing equalizer. It reads the static field on the calling thread, not on the
     * service thread.
     */
    public short[] getBandLevelRange() {
        return equalizer.getBandLevelRange();
    }

    private void setEqualizerEnabled(boolean value) {
        if (equalizer != null) {
            equalizer.setEnabled(value);
        }
    }

    /**
     * The ints are narrowed to short band levels. The first failing call stops the sequence: bands
     * before it keep their new level and later bands are left unchanged. Failures are logged, not
     * thrown, so a missing equalizer or an array shorter than five entries only produces a log
     * entry.
     */
    public void setBandLevels(int[] equalizerLevels) {
        try {
            equalizer.setBandLevel((short) 0, (short) equalizerLevels[0]);
            equalizer.setBandLevel((short) 1, (short) equalizerLevels[1]);
            equalizer.setBandLevel((short) 2, (short) equalizerLevels[2]);
            equalizer.setBandLevel((short) 3, (short) equalizerLevels[3]);
            equalizer.setBandLevel((short) 4, (short) equalizerLevels[4]);
        }catch (Exception e){
            Crashlytics.log(Log.ERROR, "xsetEQ1", e.toString());
        }
    }

    /**
     * A bad band index or a null equalizer is logged rather than thrown.
     */
    public void setBandLevel(short i, short value) {
        try {
            equalizer.setBandLevel(i, value);
        }catch (Exception e){
            Crashlytics.log(Log.ERROR, "xsetEQ2", e.toString());
        }
    }

    /**
     * The parameter shadows the static field; callers pass that field.
     */
    private void setBassBoostEnabled(BassBoost bassBoost, boolean value) {
        if (bassBoost != null) {
            bassBoost.setEnabled(value);
        }
    }

    /**
     * BassBoost accepts strengths from 0 to 1000. Either kind of failure sends the same
     * unsupportedexp broadcast. The effect is then enabled whether or not the strength was
     * accepted, so any strength change also turns the bass boost on.
     */
    private void applyBassStrength(BassBoost bass, short value) {
        if (bass != null) {
            try {
                bass.setStrength(value);
            } catch (UnsupportedOperationException e) {
                sendBroadcast(new Intent("com.raltetix.android.subwooferbassadfree.unsupportedexp"));
            } catch (RuntimeException e) {
                sendBroadcast(new Intent("com.raltetix.android.subwooferbassadfree.unsupportedexp"));
            }
        }
        if (bass != null) {
            if (!bass.getEnabled()) {
                bass.setEnabled(true);
            }
        }
    }

    /**
     * Releases only the bass boost and clears its field, leaving the equalizer untouched.
     */
    private void releaseBassBoost() {
        if (bassBoost != null) {
            bassBoost.release();
        }
        bassBoost = null;
    }
    /**
     * Counterpart to releaseBassBoost for the equalizer alone.
     */
    private void releaseEqualizer() {
        if (equalizer != null) {
            equalizer.release();
        }
        equalizer = null;
    }
}
