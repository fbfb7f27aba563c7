/*
 * Fills an AutoScrollBanner with two pages and advances the main looper's clock. This shows the
 * pager move on by itself and wrap from the last page back to the first. It then clicks a page and
 * checks the url extra of the activity that starts.
 */
package xyz.britetra.space.view.banner;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;

import androidx.viewpager.widget.ViewPager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import xyz.britetra.space.util.UrlConfig;

@RunWith(RobolectricTestRunner.class)
public class AutoScrollBannerTest {

    @Test
    public void pagesMoveOnByThemselvesWrapAroundAndOpenTheirRoute() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        AutoScrollBanner banner = new AutoScrollBanner(activity, null);
        activity.setContentView(banner);
        List<BannerBean> banners = new ArrayList<>();
        for (String target : new String[]{"#/s_local", "#/s_guide"}) {
            BannerBean bean = new BannerBean();
            bean.setIconRes(android.R.drawable.star_on);
            bean.setTarget(target);
            banners.add(bean);
        }
        banner.setData(banners.subList(0, 1));
        // With one page the banner's second child is hidden; with two pages it shows.
        assertEquals(View.GONE, banner.getChildAt(1).getVisibility());
        banner.setData(banners);
        assertEquals(View.VISIBLE, banner.getChildAt(1).getVisibility());
        ViewPager pager = (ViewPager) banner.getChildAt(0);

        // Three seconds of idle time move the pager to page 1; another three seconds wrap it back
        // to page 0.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertEquals(1, pager.getCurrentItem());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertEquals(0, pager.getCurrentItem());

        View page = pager.getChildAt(0);
        page.performClick();
        Intent opened = shadowOf(activity).getNextStartedActivity();
        // The page's target is appended to the base url.
        assertEquals(UrlConfig.getBaseUrl() + "#/s_local", opened.getStringExtra("url"));
    }
}
