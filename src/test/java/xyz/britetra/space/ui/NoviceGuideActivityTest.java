/*
 * Builds a banner inside a bare host activity with one page whose target is the guide route. That
 * page is tapped, and the test checks that the started intent names NoviceGuideActivity. The same
 * intent is then used to launch the guide screen itself, whose back button is tapped.
 */
package xyz.britetra.space.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;

import androidx.viewpager.widget.ViewPager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.Collections;

import xyz.britetra.space.R;
import xyz.britetra.space.view.banner.AutoScrollBanner;
import xyz.britetra.space.view.banner.BannerBean;

/**
 * The home banner's guide page opens the guide screen, and its back button closes it.
 */
@RunWith(RobolectricTestRunner.class)
public class NoviceGuideActivityTest {

    @Test
    public void guideBannerOpensTheGuideAndBackClosesIt() {
        // A bare Activity is enough as host, since only the intent it starts is checked.
        Activity home = Robolectric.buildActivity(Activity.class).setup().get();
        AutoScrollBanner banner = new AutoScrollBanner(home, null);
        home.setContentView(banner);
        BannerBean guide = new BannerBean();
        guide.setIconRes(android.R.drawable.star_on);
        guide.setTarget("#/s_guide");
        banner.setData(Collections.singletonList(guide));
        // Runs the main looper's pending work so the banner's pager has laid out its page before
        // it is tapped.
        shadowOf(Looper.getMainLooper()).idle();
        ((ViewPager) banner.getChildAt(0)).getChildAt(0).performClick();
        Intent opened = shadowOf(home).getNextStartedActivity();
        assertEquals(NoviceGuideActivity.class.getName(), opened.getComponent().getClassName());

        // Launching from the captured intent gives the guide screen exactly the extras the banner
        // sent.
        NoviceGuideActivity activity = Robolectric.buildActivity(NoviceGuideActivity.class, opened).setup().get();
        activity.findViewById(R.id.btn_back).performClick();
        assertTrue(activity.isFinishing());
    }
}
