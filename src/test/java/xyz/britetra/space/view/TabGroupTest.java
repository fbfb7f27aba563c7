/*
 * Puts two TabImageViews in a TabGroup, selects the second by id, then clicks the first twice,
 * recording each id the listener receives.
 */
package xyz.britetra.space.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class TabGroupTest {

    @Test
    public void onlyAChangedSelectionIsReportedAndOneTabStaysChecked() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        TabImageView home = new TabImageView(activity);
        home.setId(1);
        TabImageView file = new TabImageView(activity);
        file.setId(2);
        List<Integer> selected = new ArrayList<>();
        TabGroup group = new TabGroup();
        group.addTab(home, android.R.drawable.star_on, android.R.drawable.star_off, "home")
                .addTab(file, android.R.drawable.star_on, android.R.drawable.star_off, "file");
        // The listener records ids in the order it is called.
        group.setListener(selected::add);

        group.selectTabById(2);
        home.performClick();
        home.performClick();

        // The second click on the already selected tab reports nothing, so only 2 and then 1 are
        // recorded, and exactly one tab ends up selected.
        assertEquals(List.of(2, 1), selected);
        assertTrue(home.isSelected());
        assertFalse(file.isSelected());
    }
}
