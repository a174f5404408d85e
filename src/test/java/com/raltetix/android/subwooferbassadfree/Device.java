/*
 * Supplies fixed device values to Robolectric's Visualizer and Equalizer shadows, so the app's
 * effect and visualizer code can run in tests. The band level range sits in a mutable static that
 * tests set.
 */
package com.raltetix.android.subwooferbassadfree;

import android.media.audiofx.Equalizer;
import android.media.audiofx.Visualizer;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowEqualizer;
import org.robolectric.shadows.ShadowVisualizer;

/**
 * Stands in for the device's audio values that Robolectric lacks: the Visualizer's capture size
 * range and rate, and a real Equalizer band level range.
 */
public class Device {

    @Implements(Visualizer.class)
    public static class DeviceVisualizer extends ShadowVisualizer {
        @Implementation
        protected static int[] getCaptureSizeRange() {
            return new int[] {8, 32};
        }

        @Implementation
        protected static int getMaxCaptureRate() {
            // Visualizer reports capture rates in milliHertz, so this is 20 Hz.
            return 20000;
        }
    }

    @Implements(Equalizer.class)
    public static class DeviceEqualizer extends ShadowEqualizer {
        /**
         * Static and mutable, so a test can change the range before launch or while running; it
         * outlives a single test, which is why MainActivityTest resets it in its setup.
         */
        static short[] bandLevelRange = {-1500, 1500};

        @Implementation
        protected short[] getBandLevelRange() {
            return bandLevelRange;
        }
    }
}
