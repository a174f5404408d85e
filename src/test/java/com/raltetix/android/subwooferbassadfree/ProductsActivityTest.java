/*
 * Builds the products screen on a tall 411dp-wide device and checks its title, its two-column grid
 * and the order of the seven name/type rows. It then clicks two rows to check the view intents
 * they start, and presses back to check that the screen finishes.
 */
package com.raltetix.android.subwooferbassadfree;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.StaggeredGridLayoutManager;
import android.view.View;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** The products screen. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w411dp-h1600dp")
public class ProductsActivityTest {

    @Test
    public void showsTheSevenProductsInTwoColumnsOpensTheirLinksAndGoesBack() {
        // setup runs the activity through create, start and resume, so the list is laid out before
        // its children are read.
        ProductsActivity activity = Robolectric.buildActivity(ProductsActivity.class).setup().get();
        assertEquals("Products", ((TextView) activity.findViewById(R.id.textView_settings)).getText().toString());
        RecyclerView list = activity.findViewById(R.id.recycler_view);
        assertEquals(2, ((StaggeredGridLayoutManager) list.getLayoutManager()).getSpanCount());

        List<String> shown = new ArrayList<>();
        // Only attached children are read; the tall screen qualifier on the class is what lets all
        // seven rows be laid out at once.
        for (int i = 0; i < list.getChildCount(); i++) {
            View item = list.getChildAt(i);
            shown.add(((TextView) item.findViewById(R.id.product_name)).getText() + " / "
                    + ((TextView) item.findViewById(R.id.product_type)).getText());
        }
        assertEquals(Arrays.asList("KRK Rockit RPG5 / Speaker", "KRK Subwoofer / Speaker", "KRK Rockit RPG8 / Speaker",
                "KRK Rockit RPG6 / Speaker", "AudioTechnica Headphones / Headphone", "AudioTechnica MX50 / Headphone",
                "AudioTechnica ATH / Headphone"), shown);

        // Child 1 is the second row; its click starts an ACTION_VIEW intent for that product's
        // link, which the shadow records instead of opening.
        list.getChildAt(1).performClick();
        Intent link = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, link.getAction());
        assertEquals("http://amzn.to/2hjGFbs", link.getDataString());
        // Child 6 is the last row, so the far end of the list is also checked to open its own
        // link.
        list.getChildAt(6).performClick();
        assertEquals("http://amzn.to/2hjDNeF", shadowOf(activity).getNextStartedActivity().getDataString());

        // The header's back button finishes the activity without starting another screen.
        activity.findViewById(R.id.navi_settings_back).performClick();
        assertTrue(activity.isFinishing());
    }
}
