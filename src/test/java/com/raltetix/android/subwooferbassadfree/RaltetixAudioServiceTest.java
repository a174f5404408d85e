/*
 * Drives the audio service only through Bundle commands whose keys share one package prefix, then
 * reads its static equalizer and bass boost fields by reflection. The service handles each command
 * on its own looper, so every send idles that looper; without this the assertions would run before
 * the command. The tests also fix the order of steps inside one command: stop before create, and
 * new_session before single-band changes.
 */
package com.raltetix.android.subwooferbassadfree;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.media.audiofx.BassBoost;
import android.media.audiofx.Equalizer;
import android.os.Bundle;
import android.os.Looper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

/** The audio service's Bundle commands, run on its own thread. */
@RunWith(RobolectricTestRunner.class)
public class RaltetixAudioServiceTest {
    private static final String KEY = "com.raltetix.android.subwooferbassadfree.";
    private RaltetixAudioService service;

    @Before
    public void startService() {
        // startCommand with startId 1 creates the effects, and the idle lets any work posted to
        // the service looper finish first.
        service = Robolectric.buildService(RaltetixAudioService.class).create().startCommand(0, 1).get();
        idle();
    }

    private void idle() {
        // The looper sits in a private field named serviceLooper, so it is reached by reflection
        // and its queued messages are run.
        shadowOf((Looper) ReflectionHelpers.getField(service, "serviceLooper")).idle();
    }

    private void send(Bundle command) {
        service.sendCommand(command);
        idle();
    }

    static Equalizer equalizer() {
        return ReflectionHelpers.getStaticField(RaltetixAudioService.class, "equalizer");
    }

    static BassBoost bassBoost() {
        return ReflectionHelpers.getStaticField(RaltetixAudioService.class, "bassBoost");
    }

    /**
     * Reads bands 0 to 4, so the assertions assume that the equalizer has five bands.
     */
    static short[] bandLevels() {
        short[] levels = new short[5];
        for (short band = 0; band < 5; band++) {
            levels[band] = equalizer().getBandLevel(band);
        }
        return levels;
    }

    @Test
    public void startCreatesTheEffectsInTheForegroundAndStopReleasesThem() {
        assertNotNull(equalizer());
        assertNotNull(bassBoost());
        Notification notification = shadowOf(service).getLastForegroundNotification();
        assertEquals("Running...", notification.extras.getString(Notification.EXTRA_TITLE));

        Bundle stop = new Bundle();
        stop.putBoolean(KEY + "stop", true);
        send(stop);
        assertNull(equalizer());
        assertNull(bassBoost());
        assertTrue(shadowOf(service).isForegroundStopped());
    }

    @Test
    public void effectCommandsSetStrengthBandsAndSwitches() {
        Bundle command = new Bundle();
        // No basssenabled key is sent here, yet the bass boost ends up enabled, so setting a
        // strength also switches it on.
        command.putShort(KEY + "bassstrength", (short) 600);
        command.putIntArray(KEY + "eq", new int[] {100, 200, 300, 400, 500});
        command.putBoolean(KEY + "eqenabled", true);
        send(command);
        assertEquals(600, bassBoost().getRoundedStrength());
        assertTrue(bassBoost().getEnabled());
        assertArrayEquals(new short[] {100, 200, 300, 400, 500}, bandLevels());
        assertTrue(equalizer().getEnabled());

        command = new Bundle();
        // eqsingle is {band, level}: band 2 becomes -300, and the other four bands keep 100, 200,
        // 400 and 500.
        command.putShortArray(KEY + "eqsingle", new short[] {2, -300});
        command.putBoolean(KEY + "basssenabled", false);
        command.putBoolean(KEY + "eqenabled", false);
        send(command);
        assertArrayEquals(new short[] {100, 200, -300, 400, 500}, bandLevels());
        assertFalse(bassBoost().getEnabled());
        assertFalse(equalizer().getEnabled());

        command = new Bundle();
        // A release flag set to false leaves that effect in place; only the equalizer, which is
        // flagged true, is freed.
        command.putBoolean(KEY + "bassrelease", false);
        command.putBoolean(KEY + "eqrelease", true);
        send(command);
        assertNotNull(bassBoost());
        assertNull(equalizer());
        // The same Bundle is sent again, still holding eqrelease true while the equalizer is
        // already null; bassrelease true now frees the bass boost.
        command.putBoolean(KEY + "bassrelease", true);
        send(command);
        assertNull(bassBoost());

        command = new Bundle();
        // The switch is sent while no bass boost exists, and the create that follows still builds
        // a new one.
        command.putBoolean(KEY + "basssenabled", true);
        send(command);
        command = new Bundle();
        command.putString(KEY + "create", "");
        send(command);
        assertNotNull(bassBoost());
    }

    @Test
    public void aSecondStartReleasesTheEffectsItReplaces() {
        Equalizer firstEqualizer = equalizer();
        BassBoost firstBassBoost = bassBoost();
        // A null intent with startId 2 acts as a second start; the replaced effects must be
        // released, so any call on them throws IllegalStateException.
        service.onStartCommand(null, 0, 2);
        idle();
        assertNotSame(firstEqualizer, equalizer());
        assertThrows(IllegalStateException.class, firstEqualizer::getEnabled);
        assertThrows(IllegalStateException.class, firstBassBoost::getEnabled);
    }

    @Test
    public void newSessionKeepsBandsAndStrengthAndRunsBeforeSingleBands() {
        Bundle command = new Bundle();
        command.putShort(KEY + "bassstrength", (short) 700);
        command.putIntArray(KEY + "eq", new int[] {500, -200, 0, 0, 100});
        send(command);
        Equalizer before = equalizer();

        command = new Bundle();
        command.putShortArray(KEY + "eqsingle", new short[] {3, 250});
        // The new equalizer gets the saved levels {500,-200,0,0,100}, and then band 3 is set to
        // 250, giving {500,-200,0,250,100}. No switch is sent, yet both effects come back enabled
        // and the strength stays 700.
        command.putInt(KEY + "new_session", 7);
        send(command);
        assertNotSame(before, equalizer());
        assertArrayEquals(new short[] {500, -200, 0, 250, 100}, bandLevels());
        assertEquals(700, bassBoost().getRoundedStrength());
        assertTrue(bassBoost().getEnabled());
        assertTrue(equalizer().getEnabled());
    }

    @Test
    public void stopRunsBeforeCreateInOneCommand() {
        Bundle command = new Bundle();
        // Holding both keys, stop runs first and create then rebuilds what it released, so both
        // effects end non-null.
        command.putString(KEY + "create", "");
        command.putBoolean(KEY + "stop", true);
        send(command);
        assertNotNull(equalizer());
        assertNotNull(bassBoost());
    }

    @Test
    public void notifyPostsTheTextInTheForegroundNotification() {
        Bundle command = new Bundle();
        // notify replaces the foreground notification under id 1007, with a fixed title and the
        // given text.
        command.putString(KEY + "notify", "Mid - 30 %");
        send(command);
        Notification notification = shadowOf(service).getLastForegroundNotification();
        assertEquals("Frequency Pitch", notification.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Mid - 30 %", notification.extras.getString(Notification.EXTRA_TEXT));
        assertEquals(1007, shadowOf(service).getLastForegroundNotificationId());
    }
}
