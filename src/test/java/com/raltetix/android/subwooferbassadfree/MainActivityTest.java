/*
 * Runs MainActivity against a real RaltetixAudioService instance bound through Robolectric, with
 * the device values from Device. It checks how the seek bar, preferences, volume keys, broadcasts,
 * dialogs, menu, lifecycle and opened pushes reach the effects, the volume and the screen. Effects
 * are read through the helpers imported from RaltetixAudioServiceTest. Work passes between the
 * main looper and the service's own looper, so every step that can post work is followed by idle.
 * Preferences are written before launch or before leaveAndReturn, so the activity sees them when
 * it starts.
 */
package com.raltetix.android.subwooferbassadfree;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static com.raltetix.android.subwooferbassadfree.RaltetixAudioServiceTest.bandLevels;
import static com.raltetix.android.subwooferbassadfree.RaltetixAudioServiceTest.bassBoost;
import static com.raltetix.android.subwooferbassadfree.RaltetixAudioServiceTest.equalizer;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.ActivityManager;
import android.app.AlarmManager;
import android.app.Application;
import android.app.Dialog;
import android.app.Notification;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.media.AudioManager;
import android.media.audiofx.AudioEffect;
import android.media.audiofx.BassBoost;
import android.media.audiofx.Equalizer;
import android.media.audiofx.Visualizer;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.Toolbar;
import android.view.KeyEvent;
import android.view.View;
import android.view.animation.ScaleAnimation;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;

import com.onesignal.OneSignal;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowVisualizer;
import org.robolectric.util.ReflectionHelpers;

/** The main screen with the audio service bound, behind the licence check. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {Device.DeviceVisualizer.class, Device.DeviceEqualizer.class})
public class MainActivityTest {
    private Application app;
    private AudioManager audioManager;
    private RaltetixAudioService service;
    // The service's own looper, read by reflection; work the service posts runs there, so idle has
    // to drain it too.
    private Looper serviceLooper;
    private ActivityController<MainActivity> controller;

    @Before
    public void startService() {
        app = RuntimeEnvironment.getApplication();
        // Reset every time because bandsScaleByTheSmallerBoundOfTheRange changes this static,
        // which would otherwise carry into later tests.
        Device.DeviceEqualizer.bandLevelRange = new short[] {-1500, 1500};
        // Both are granted here; withoutAudioPermissionsTheAppCloses takes RECORD_AUDIO back
        // afterwards to test the refusal.
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO, Manifest.permission.MODIFY_AUDIO_SETTINGS);
        audioManager = app.getSystemService(AudioManager.class);
        // A known starting level that the volume assertions compute from.
        audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, 7, 0);
        // As the system would: the service is started, and binding hands over its binder.
        service = Robolectric.buildService(RaltetixAudioService.class).create().startCommand(0, 1).get();
        // Registers the binder, so the activity's bindService connects to this very instance and
        // tests can read its effects and notifications.
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, RaltetixAudioService.class), service.onBind(null));
        serviceLooper = ReflectionHelpers.getField(service, "serviceLooper");
        idle();
    }

    // Main, then service, then main again: work the activity posts runs on the service looper, and
    // anything posted back needs one more pass of the main looper.
    private void idle() {
        shadowOf(Looper.getMainLooper()).idle();
        shadowOf(serviceLooper).idle();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private MainActivity launch() {
        // setup runs create, start and resume; idle then lets the binding and the start-up work
        // finish.
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        idle();
        return controller.get();
    }

    // commit writes synchronously, so the value is stored before the next lifecycle call reads it.
    private void setPreference(String key, Object value) {
        if (value instanceof Boolean) {
            PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean(key, (Boolean) value).commit();
        } else {
            PreferenceManager.getDefaultSharedPreferences(app).edit().putString(key, (String) value).commit();
        }
    }

    // Replaces the list of running services the activity sees, taking the package as the class
    // name up to its last dot; with no names the list is empty.
    private void setRunningServices(String... classNames) {
        List<ActivityManager.RunningServiceInfo> services = new ArrayList<>();
        for (String className : classNames) {
            ActivityManager.RunningServiceInfo info = new ActivityManager.RunningServiceInfo();
            info.service = new ComponentName(className.substring(0, className.lastIndexOf('.')), className);
            services.add(info);
        }
        shadowOf(app.getSystemService(ActivityManager.class)).setServices(services);
    }

    /** Leaves for another screen and comes back, with the audio service still running. */
    private void leaveAndReturn() {
        setRunningServices(RaltetixAudioService.class.getName());
        // A full stop and restart, as when another screen covers this one; the service is listed
        // as running first, so the return is not treated as the service having gone.
        controller.pause().stop().restart().start().resume();
        idle();
    }

    private void moveSeekBar(int progress) {
        ((SeekBar) controller.get().findViewById(R.id.seekBar_bass)).setProgress(progress);
        idle();
    }

    // Collects the message text of every dialog still showing, in first-shown order; the set drops
    // a dialog that was shown more than once.
    private static List<String> shownMessages() {
        List<String> messages = new ArrayList<>();
        for (Dialog dialog : new LinkedHashSet<>(ShadowDialog.getShownDialogs())) {
            if (dialog.isShowing()) {
                messages.add(((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
            }
        }
        return messages;
    }

    // Follows the chain of bitmaps each one was created from back to the first, which records the
    // resource it was decoded from.
    private static int largeIconResource(Notification notification) {
        Bitmap bitmap = notification.getLargeIcon().getBitmap();
        while (shadowOf(bitmap).getCreatedFromBitmap() != null) {
            bitmap = shadowOf(bitmap).getCreatedFromBitmap();
        }
        return shadowOf(bitmap).getCreatedFromResId();
    }

    // Returns the class the next scheduled alarm would start, read from its PendingIntent; this
    // throws when nothing is scheduled.
    private static String scheduledStart(AlarmManager alarms) {
        return shadowOf(shadowOf(alarms).getNextScheduledAlarm().operation).getSavedIntent().getComponent().getClassName();
    }

    private int volume() {
        return audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
    }

    // Sets the level as a key press would, then passes the down and up events, so the activity
    // takes the new level as its starting point.
    private void pressVolumeKey(int volume) {
        audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, volume, 0);
        controller.get().onKeyDown(KeyEvent.KEYCODE_VOLUME_DOWN, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_DOWN));
        controller.get().onKeyUp(KeyEvent.KEYCODE_VOLUME_DOWN, new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_VOLUME_DOWN));
    }

    @Test
    public void seekBarDrivesBassBoostEqualizerLabelAndVolume() {
        MainActivity activity = launch();
        int before = volume();
        moveSeekBar(100);
        assertEquals(1000, bassBoost().getRoundedStrength());
        assertTrue(bassBoost().getEnabled());
        assertTrue(equalizer().getEnabled());
        // Deep Bass: 85 % and -35 % of the 1500 band level bound.
        assertArrayEquals(new short[] {1275, -525, 0, 0, 0}, bandLevels());
        assertEquals("100 %", ((TextView) activity.findViewById(R.id.textView)).getText().toString());
        assertEquals("* Deep Bass *", ((TextView) activity.findViewById(R.id.textView_bass_type)).getText().toString());
        int max = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
        // Full boost adds a quarter of the maximum to the starting level, truncated: with a
        // maximum of 15 and 7 before, 7 + 3.75 gives 10.
        assertEquals((int) (before + max / 4f), volume());

        moveSeekBar(20);
        // Strength is the progress times 10: 200 for 20 %.
        assertEquals(200, bassBoost().getRoundedStrength());
        // Moving back down to 20 % lands 0.8 of a quarter-maximum below the starting level, not
        // above it.
        assertEquals((int) (before - 0.8f * max / 4f), volume());
    }

    @Test
    public void eachBassTypeSetsItsBands() {
        launch();
        String[] types = {"Sub-Deep Bass", "Deep Bass", "Mid Bass", "Upper Bass", "Lower Mid", "Mid", "Upper Mid", "High"};
        // Each row holds the five band levels, in band order, expected at 100 % with the ±1500
        // range.
        short[][] bands = {
                {1500, -600, 0, 0, 0}, {1275, -525, 0, 0, 0}, {900, -150, 0, 0, 0}, {525, -75, 0, 0, 0},
                {375, 0, 750, 375, -150}, {300, -75, 1050, 750, -75}, {300, -75, 750, 1050, 150}, {225, 0, 0, 600, 900}};
        for (int i = 0; i < types.length; i++) {
            setPreference("bass_type_list", types[i]);
            // Coming back lets the activity read the newly stored type.
            leaveAndReturn();
            // Going to 0 first makes the move to 100 a real change, because SeekBar only notifies
            // its listener when the value differs, so the new type's bands are applied.
            moveSeekBar(0);
            moveSeekBar(100);
            assertEquals("* " + types[i] + " *", ((TextView) controller.get().findViewById(R.id.textView_bass_type)).getText().toString());
            assertArrayEquals(types[i], bands[i], bandLevels());
        }
        // An unknown type leaves the bands as they were.
        setPreference("bass_type_list", "Unknown");
        leaveAndReturn();
        // The strength follows the bar to 500 while the bands keep High's full-strength values.
        moveSeekBar(50);
        assertArrayEquals(bands[7], bandLevels());
        assertEquals(500, bassBoost().getRoundedStrength());
    }

    @Test
    public void bandsScaleByTheSmallerBoundOfTheRange() {
        // The bound with the smaller magnitude, 1200, scales the bands: 0.85 × 1200 = 1020 and
        // -0.35 × 1200 = -420.
        Device.DeviceEqualizer.bandLevelRange = new short[] {-1200, 1500};
        launch();
        moveSeekBar(100);
        assertArrayEquals(new short[] {1020, -420, 0, 0, 0}, bandLevels());
        // Changed while running, the new range applies on the next move: 1000 × 0.85 × 0.2 = 170
        // and 1000 × -0.35 × 0.2 = -70, so the bands also scale with progress.
        Device.DeviceEqualizer.bandLevelRange = new short[] {-1500, 1000};
        moveSeekBar(20);
        assertArrayEquals(new short[] {170, -70, 0, 0, 0}, bandLevels());
    }

    @Test
    public void autoVolumeStaysWithinItsLimitsAndCanBeTurnedOff() {
        launch();
        int max = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
        // One below the maximum, full boost does not raise the level any further.
        pressVolumeKey(max - 1);
        moveSeekBar(100);
        assertEquals(max - 1, volume());
        // At level 2, lowering the bar to 10 % leaves the level where it is.
        pressVolumeKey(2);
        moveSeekBar(10);
        assertEquals(2, volume());

        // With auto volume off, moving the bar no longer touches the volume.
        setPreference("auto_vol_checkbox", false);
        leaveAndReturn();
        moveSeekBar(90);
        assertEquals(2, volume());
    }

    @Test
    public void volumeKeysSetTheLevelAutoVolumeStartsFrom() {
        launch();
        pressVolumeKey(3);
        moveSeekBar(100);
        int max = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
        // The quarter-maximum step is added to the level the key set, 3, rather than to the
        // setup's 7.
        assertEquals((int) (3 + max / 4f), volume());
    }

    // Native graphics mode makes the Canvas draw real pixels, which the colour checks below read
    // back.
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void visualizerShowsTheWaveformInPlaceOfTheBassImage() {
        // Set before launch, so the visualizer view is shown in place of the bass image.
        setPreference("visualizer_switch", true);
        MainActivity activity = launch();
        VisualizerView view = activity.findViewById(R.id.myvisualizerview);
        assertEquals(View.VISIBLE, view.getVisibility());
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.imageView).getVisibility());

        // The activity's Visualizer, read by reflection so the test can feed it a waveform.
        Visualizer visualizer = ReflectionHelpers.getField(activity, "visualizer");
        ShadowVisualizer shadowVisualizer = shadowOf(visualizer);
        shadowVisualizer.setSource(new ShadowVisualizer.VisualizerSource() {
            @Override
            public int getWaveForm(byte[] waveform) {
                // 128 is the silent sample value, so every segment is flat.
                Arrays.fill(waveform, (byte) 128);
                return Visualizer.SUCCESS;
            }
        });
        shadowVisualizer.triggerDataCapture();
        // The view is not laid out by a window, so layout gives it its 90 by 60 size; 60 × 128 /
        // 255 puts the line at y 30, and x 45 lies on it.
        view.layout(0, 0, 90, 60);
        Bitmap bitmap = Bitmap.createBitmap(90, 60, Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        // Silence is a flat line at mid height, in the theme's colour.
        assertEquals(activity.getResources().getColor(R.color.accent_base), bitmap.getPixel(45, 30));
        // Away from the line, the bitmap keeps its transparent zero.
        assertEquals(0, bitmap.getPixel(45, 5));
    }

    @Test
    public void speakerResponsePulsesTheBassImageOnStrongLowFrames() {
        // Set before launch; the bass image stays visible and is the view that pulses.
        setPreference("speaker_response_checkbox", true);
        MainActivity activity = launch();
        ImageView bassImage = activity.findViewById(R.id.imageView);
        assertEquals(View.VISIBLE, bassImage.getVisibility());
        ShadowVisualizer visualizer = shadowOf((Visualizer) ReflectionHelpers.getField(activity, "visualizer"));
        final byte low = 5;
        visualizer.setSource(new ShadowVisualizer.VisualizerSource() {
            @Override
            public int getFft(byte[] fft) {
                // A weak value in the second FFT byte does not start a pulse.
                fft[1] = low;
                return Visualizer.SUCCESS;
            }
        });
        visualizer.triggerDataCapture();
        assertNull(bassImage.getAnimation());
        visualizer.setSource(new ShadowVisualizer.VisualizerSource() {
            @Override
            public int getFft(byte[] fft) {
                // A stronger value in the third byte starts a scale animation on the image.
                fft[2] = 40;
                return Visualizer.SUCCESS;
            }
        });
        visualizer.triggerDataCapture();
        assertTrue(bassImage.getAnimation() instanceof ScaleAnimation);
    }

    @Test
    public void startUpChecksShowTheirDialogs() {
        // A running service of this class name makes the activity show the matching warning.
        setRunningServices("com.sec.android.app.soundalive.SAControlPanelService");
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(new ComponentName("org.player", "org.player.Main"));
        IntentFilter music = new IntentFilter(Intent.ACTION_MAIN);
        music.addCategory(Intent.CATEGORY_LAUNCHER);
        music.addCategory(Intent.CATEGORY_APP_MUSIC);
        music.addCategory(Intent.CATEGORY_DEFAULT);
        // An installed activity answering the launcher music-app filter lets the player prompt
        // offer to start it.
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(new ComponentName("org.player", "org.player.Main"), music);
        MainActivity activity = launch();
        assertEquals(Arrays.asList(activity.getString(R.string.dialog_start_music_player_message),
                activity.getString(R.string.dialog_soundalive_warning_message)), shownMessages());

        AlertDialog player = (AlertDialog) ShadowDialog.getShownDialogs().get(0);
        // The negative button opens a music player through a main intent whose selector asks for
        // the music-app category.
        player.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        idle();
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_MAIN, started.getAction());
        assertTrue(started.getSelector().hasCategory(Intent.CATEGORY_APP_MUSIC));
    }

    @Test
    public void startUpChecksStayQuietWithMusicAndOutput() {
        // With music playing and a wired headset on, none of the start-up dialogs appear.
        shadowOf(audioManager).setIsMusicActive(true);
        audioManager.setWiredHeadsetOn(true);
        launch();
        assertEquals(Collections.emptyList(), shownMessages());
    }

    @Test
    public void withoutOutputTheHardwareDialogShowsAndPlayFindsNoPlayer() {
        MainActivity activity = launch();
        // Without music or a headset, the hardware dialog follows the player prompt.
        assertEquals(Arrays.asList(activity.getString(R.string.dialog_start_music_player_message),
                activity.getString(R.string.dialog_audio_hardware_message)), shownMessages());
        ((AlertDialog) ShadowDialog.getShownDialogs().get(0)).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        idle();
        // No music player is installed here, so the player button starts nothing.
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void withoutAudioPermissionsTheAppCloses() {
        // Only RECORD_AUDIO is taken back; the app then announces that it is closing.
        shadowOf(app).denyPermissions(Manifest.permission.RECORD_AUDIO);
        // No animation frame moves the clock on to exitApp's last step, which would end the test JVM.
        ShadowChoreographer.setPaused(true);
        launch();
        assertEquals(app.getString(R.string.toast_app_closing_message), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void orangeThemeColoursTheScreenAndTheNotificationAndItsChangeRestarts() {
        // Set before launch, so the theme applies from create.
        setPreference("orange_theme_checkbox", true);
        MainActivity activity = launch();
        int orange = activity.getResources().getColor(R.color.accent_orange);
        assertEquals(orange, ((TextView) activity.findViewById(R.id.textView2)).getCurrentTextColor());
        assertEquals(orange, ((TextView) activity.findViewById(R.id.textView3)).getCurrentTextColor());
        assertEquals(R.style.AppThemeOrange, (int) shadowOf(activity).callGetThemeResId());
        BitmapDrawable image = (BitmapDrawable) ((ImageView) activity.findViewById(R.id.imageView)).getDrawable();
        assertEquals(R.drawable.ic_image_bass_orange, shadowOf(image.getBitmap()).getCreatedFromResId());

        // Pausing makes the service post its foreground notification, which carries the orange
        // launcher icon.
        controller.pause();
        idle();
        Notification notification = shadowOf(service).getLastForegroundNotification();
        assertEquals(R.mipmap.ic_launcher_dialog_orange, largeIconResource(notification));

        AlarmManager alarms = app.getSystemService(AlarmManager.class);
        controller.stop();
        // The theme is changed while the activity is stopped; on return it hides its layout and
        // schedules an alarm to start MainActivity again.
        setPreference("orange_theme_checkbox", false);
        // The service is listed as running, so the theme change alone accounts for the restart.
        setRunningServices(RaltetixAudioService.class.getName());
        controller.restart().start();
        assertEquals(View.GONE, activity.findViewById(R.id.relativeLayout).getVisibility());
        assertEquals(MainActivity.class.getName(), scheduledStart(alarms));
    }

    @Test
    public void menuOpensSettingsRatesAndShares() {
        MainActivity activity = launch();
        Toolbar toolbar = activity.findViewById(R.id.toolbar);
        // The plus item is hidden, yet clickMenuItem below still dispatches it.
        assertFalse(toolbar.getMenu().findItem(R.id.menu_item_plus).isVisible());

        shadowOf(activity).clickMenuItem(R.id.menu_item_settings);
        Intent settings = shadowOf(activity).getNextStartedActivity();
        assertEquals(SettingsActivity.class.getName(), settings.getComponent().getClassName());
        // These extras decide the visualizer switch and the theme in SettingsActivity.
        assertTrue(settings.getBooleanExtra("isPremium", false));
        assertFalse(settings.getBooleanExtra("isOrangeEnabled", true));

        shadowOf(activity).clickMenuItem(R.id.menu_item_rate);
        // Rate tries the store's market scheme first.
        assertEquals("market://details?id=com.raltetix.android.subwooferbassadfree",
                shadowOf(activity).getNextStartedActivity().getDataString());

        shadowOf(activity).clickMenuItem(R.id.menu_item_share);
        // Share wraps a text intent in a chooser; the inner text carries the store link.
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("Try Subwoofer Bass PRO! https://play.google.com/store/apps/details?id=com.raltetix.android.subwooferbassadfree",
                share.getStringExtra(Intent.EXTRA_TEXT));

        shadowOf(activity).clickMenuItem(R.id.menu_item_plus);
        // The plus item starts its send intent for a result.
        Intent plus = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_SEND, plus.getAction());
        assertEquals("Try Subwoofer Bass PRO! http://plus.google.com/pages/create", plus.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void rateFallsBackToTheWebStoreWithoutAStoreApp() {
        MainActivity activity = launch();
        // With checkActivities on, starting an intent nothing resolves throws, so the market link
        // fails and the activity falls back to the web address the browser filter accepts.
        shadowOf(app).checkActivities(true);
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(new ComponentName("org.browser", "org.browser.Main"));
        IntentFilter web = new IntentFilter(Intent.ACTION_VIEW);
        web.addCategory(Intent.CATEGORY_DEFAULT);
        web.addDataScheme("http");
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(new ComponentName("org.browser", "org.browser.Main"), web);
        shadowOf(activity).clickMenuItem(R.id.menu_item_rate);
        assertEquals("http://play.google.com/store/apps/details?id=com.raltetix.android.subwooferbassadfree",
                shadowOf(activity).getNextStartedActivity().getDataString());
    }

    @Test
    public void backOffersRunInBackgroundOrExit() {
        MainActivity activity = launch();
        moveSeekBar(50);
        // Back shows a choice dialog rather than finishing.
        activity.onBackPressed();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(activity.getString(R.string.dialog_select_action_message), shownMessages().get(shownMessages().size() - 1));
        // The positive button keeps the app running by moving its task to the back.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertTrue(shadowOf(activity).isTaskMovedToBack());

        int startVolume = volume();
        activity.onBackPressed();
        // The negative button starts the exit: a toast, then a volume fade.
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        idle();
        assertEquals(activity.getString(R.string.toast_app_closing_message), ShadowToast.getTextOfLatestToast());
        // The fade lowers the volume one step each 100 ms.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        assertEquals(startVolume - 2, volume());
        // Then the effects are released and the volume set back to a share of where it started;
        // the last step, which ends the process, is not run here.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(startVolume * 100 + 750 - 300));
        // Releasing the effects runs on the service looper.
        shadowOf(serviceLooper).idle();
        assertNull(equalizer());
        assertNull(bassBoost());
        // The final level is 70 % of the start, floored: a start of 10 gives 10 - 10 × 0.5 × 3 / 5
        // = 7.
        assertEquals((int) Math.floor(startVolume - startVolume * 0.5f * 3f / 5f), volume());
    }

    @Test
    public void leavingTheScreenPostsTheNotification() {
        launch();
        moveSeekBar(40);
        // Pausing makes the service post its foreground notification, which names the default bass
        // type and the bar's percentage.
        controller.pause();
        idle();
        Notification notification = shadowOf(service).getLastForegroundNotification();
        assertEquals("Deep Bass - 40 %", notification.extras.getString(Notification.EXTRA_TEXT));
        // The plain icon, since the orange theme is off.
        assertEquals(R.mipmap.ic_launcher_dialog, largeIconResource(notification));
    }

    @Test
    public void playerSessionsMoveTheEffectsAndTheVisualizer() {
        MainActivity activity = launch();
        // Full boost first, so the re-created effects can be checked for the same settings.
        moveSeekBar(100);
        Equalizer globalEqualizer = equalizer();
        BassBoost globalBassBoost = bassBoost();
        Visualizer globalVisualizer = ReflectionHelpers.getField(activity, "visualizer");

        // A player opening session 42 moves the effects and the visualizer onto it as new
        // instances, which get the same bands and strength.
        app.sendBroadcast(new Intent(AudioEffect.ACTION_OPEN_AUDIO_EFFECT_CONTROL_SESSION)
                .putExtra(AudioEffect.EXTRA_AUDIO_SESSION, 42));
        idle();
        assertNotSame(globalEqualizer, equalizer());
        assertNotSame(globalBassBoost, bassBoost());
        assertArrayEquals(new short[] {1275, -525, 0, 0, 0}, bandLevels());
        assertEquals(1000, bassBoost().getRoundedStrength());
        assertNotSame(globalVisualizer, ReflectionHelpers.getField(activity, "visualizer"));

        Equalizer sessionEqualizer = equalizer();
        // Closing the session moves the effects back to the global mix, again as new instances
        // with the settings kept.
        app.sendBroadcast(new Intent(AudioEffect.ACTION_CLOSE_AUDIO_EFFECT_CONTROL_SESSION)
                .putExtra(AudioEffect.EXTRA_AUDIO_SESSION, 42));
        idle();
        assertNotSame(sessionEqualizer, equalizer());
        assertArrayEquals(new short[] {1275, -525, 0, 0, 0}, bandLevels());
    }

    @Test
    public void unsupportedSessionShowsTheUnsupportedDialogOnce() {
        MainActivity activity = launch();
        // Counted first, because start-up dialogs are already showing.
        int before = shownMessages().size();
        // The receiver turns this action into showUnsupportedDialog.
        app.sendBroadcast(new Intent("com.raltetix.android.subwooferbassadfree.unsupportedexp"));
        idle();
        List<String> messages = shownMessages();
        assertEquals(before + 1, messages.size());
        assertEquals(activity.getString(R.string.dialog_unsupportedexp_warning_message), messages.get(before));

        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("Restart", dialog.getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());
        // Restart shows its toast and hides the layout.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals(app.getString(R.string.toast_app_restarting_message), ShadowToast.getTextOfLatestToast());
        assertEquals(View.GONE, activity.findViewById(R.id.relativeLayout).getVisibility());
    }

    @Test
    public void restartFlagOrTheServiceGoneRestartsTheApp() {
        MainActivity activity = launch();
        AlarmManager alarms = app.getSystemService(AlarmManager.class);
        // Without the flag, and with the service running, coming back schedules nothing.
        leaveAndReturn();
        assertNull(shadowOf(alarms).peekNextScheduledAlarm());

        // With the flag set, coming back restarts the app: the layout is hidden, a MainActivity
        // alarm is scheduled, and the flag is cleared so this happens only once.
        setPreference("restart_checkbox", true);
        leaveAndReturn();
        assertEquals(View.GONE, activity.findViewById(R.id.relativeLayout).getVisibility());
        assertEquals(MainActivity.class.getName(), scheduledStart(alarms));
        assertFalse(PreferenceManager.getDefaultSharedPreferences(app).getBoolean("restart_checkbox", true));

        // With no service running, a restart before start is enough to schedule the restart.
        setRunningServices();
        controller.pause().stop().restart();
        assertEquals(MainActivity.class.getName(), scheduledStart(alarms));
    }

    // Drains every started intent and returns their short class names; any settings start must
    // carry isPremium true and isOrangeEnabled false.
    private List<String> startedActivities(MainActivity activity) {
        List<String> started = new ArrayList<>();
        for (Intent intent; (intent = shadowOf(activity).getNextStartedActivity()) != null; ) {
            started.add(intent.getComponent().getShortClassName());
            if (intent.getComponent().getClassName().equals(SettingsActivity.class.getName())) {
                assertTrue(intent.getBooleanExtra("isPremium", false));
                assertFalse(intent.getBooleanExtra("isOrangeEnabled", true));
            }
        }
        return started;
    }

    // Builds the array handleNotificationOpen takes: an alert plus a custom JSON string holding an
    // id made from the data's key count and, only when the data is non-empty, the data under "a".
    private static JSONArray openedPush(JSONObject data) throws JSONException {
        JSONObject custom = new JSONObject().put("i", "push-" + data.length());
        if (data.length() > 0) {
            custom.put("a", data);
        }
        return new JSONArray().put(new JSONObject().put("alert", "Offer").put("custom", custom.toString()));
    }

    @Test
    public void openedPushWithStartPurchaseOpensSettings() throws JSONException {
        MainActivity activity = launch();
        // Opens with no data, or with start_purchase set to anything but yes, start no settings
        // screen.
        OneSignal.handleNotificationOpen(activity, openedPush(new JSONObject()), false, "push-0");
        OneSignal.handleNotificationOpen(activity, openedPush(new JSONObject().put("start_purchase", "no")), false, "push-1");
        idle();
        assertFalse(startedActivities(activity).contains(".SettingsActivity"));

        // Only the value yes opens the settings screen.
        OneSignal.handleNotificationOpen(activity, openedPush(new JSONObject().put("start_purchase", "yes")), false, "push-2");
        idle();
        assertTrue(startedActivities(activity).contains(".SettingsActivity"));
    }
}
