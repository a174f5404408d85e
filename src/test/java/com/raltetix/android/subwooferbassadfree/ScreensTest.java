/*
 * Checks that the splash hands over to the main screen after its delay. It also checks that the
 * settings screen reads the premium and orange flags from its intent, shows its defaults, writes
 * changes to the default shared preferences and opens the products screen from its last row.
 */
package com.raltetix.android.subwooferbassadfree;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.preference.PreferenceManager;
import android.preference.PreferenceScreen;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The splash and the settings screen. */
@RunWith(RobolectricTestRunner.class)
public class ScreensTest {

    /**
     * isPremium controls whether the visualizer switch is enabled, and isOrangeEnabled picks the
     * theme.
     */
    private static SettingsActivity settings(boolean premium, boolean orange) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), SettingsActivity.class)
                .putExtra("isPremium", premium).putExtra("isOrangeEnabled", orange);
        return Robolectric.buildActivity(SettingsActivity.class, intent).setup().get();
    }

    @Test
    public void splashOpensTheMainScreenAndLeaves() {
        SplashScreen splash = Robolectric.buildActivity(SplashScreen.class).setup().get();
        assertFalse(splash.isFinishing());
        // Moves the main looper's clock on by two seconds so the splash's delayed start runs;
        // before that the splash is still showing.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertEquals(MainActivity.class.getName(), shadowOf(splash).getNextStartedActivity().getComponent().getClassName());
        assertTrue(splash.isFinishing());
    }

    @Test
    public void settingsEditWhatTheMainScreenReadsAndLeadToTheProducts() {
        SettingsActivity activity = settings(false, true);
        // With the orange flag set, the theme is AppThemeOrange, and a user without premium cannot
        // turn the visualizer on.
        assertEquals(R.style.AppThemeOrange, (int) shadowOf(activity).callGetThemeResId());
        assertFalse(activity.findPreference("visualizer_switch").isEnabled());

        ListPreference bassType = (ListPreference) activity.findPreference("bass_type_list");
        // Defaults on a fresh install: Deep Bass out of eight bass types, the Black theme, auto
        // volume on and the other three boxes off.
        assertEquals("Deep Bass", bassType.getValue());
        assertArrayEquals(new CharSequence[] {"Sub-Deep Bass", "Deep Bass", "Mid Bass", "Upper Bass",
                "Lower Mid", "Mid", "Upper Mid", "High"}, bassType.getEntryValues());
        assertEquals("Black", ((ListPreference) activity.findPreference("theme_list")).getValue());
        assertTrue(((CheckBoxPreference) activity.findPreference("auto_vol_checkbox")).isChecked());
        for (String key : new String[] {"speaker_response_checkbox", "orange_theme_checkbox", "restart_checkbox"}) {
            assertFalse(key, ((CheckBoxPreference) activity.findPreference(key)).isChecked());
        }

        bassType.setValue("High");
        // The new value is stored at once under the same key, with no separate save step.
        assertEquals("High", PreferenceManager.getDefaultSharedPreferences(activity).getString("bass_type_list", null));

        PreferenceScreen screen = activity.getPreferenceScreen();
        // Clicks by position, so this holds only while the products entry stays the last
        // preference on the screen.
        activity.getListView().performItemClick(null, screen.getPreferenceCount() - 1, 0);
        assertEquals(ProductsActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void premiumUsersCanTurnOnTheVisualizer() {
        SettingsActivity activity = settings(true, false);
        assertTrue(activity.findPreference("visualizer_switch").isEnabled());
        assertEquals(R.style.AppTheme, (int) shadowOf(activity).callGetThemeResId());
    }
}
