/*
 * Stacks a ViewPager of image pages under a row of points in one FrameLayout and drives the paging
 * with one Runnable posted on a main-thread Handler. setData replaces the list, rebuilds every
 * page, jumps to the first one and restarts the timer. Attaching also restarts it, while detaching
 * and a touch-down remove it. The pager's page-change listener moves the points on every page
 * change, whether the timer or a swipe made it.
 */
package xyz.britetra.space.view.banner;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import java.util.ArrayList;
import java.util.List;

import xyz.britetra.space.R;
import xyz.britetra.space.ui.BritetraWebViewActivity;
import xyz.britetra.space.ui.NoviceGuideActivity;
import xyz.britetra.space.util.UrlConfig;
import xyz.britetra.space.widgets.PointsIndicatorView;

/**
 * Banner pages that move on by themselves every few seconds, wrapping from the last to the first,
 * with points marking the current page. A touch holds the scrolling until it ends. Tapping a page
 * opens its target route of the web app; the guide's route opens the guide screen.
 */
public class AutoScrollBanner extends FrameLayout {

    /**
     * Gap between advances and also the first wait after each restart, so a page stays for the
     * full 3000 ms after new data, an attach or the end of a touch.
     */
    private static final long SCROLL_INTERVAL_MILLIS = 3000L;
    private static final String GUIDE_TARGET = "#/s_guide";

    private final List<BannerBean> banners = new ArrayList<>();
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final ViewPager pager;
    private final PointsIndicatorView indicator;
    private final Runnable scrollTask = new Runnable() {
        @Override
        public void run() {
            if (banners.size() > 1) {
                // The modulo wraps the last page to the first: with 3 banners on page 2, (2 + 1) %
                // 3 = 0.
                pager.setCurrentItem((pager.getCurrentItem() + 1) % banners.size());
            }
            // The task re-posts itself on every run, even with one banner or none, so only
            // removeCallbacks ends the loop.
            handler.postDelayed(this, SCROLL_INTERVAL_MILLIS);
        }
    };

    public AutoScrollBanner(Context context, AttributeSet attrs) {
        super(context, attrs);
        pager = new ViewPager(context);
        pager.setAdapter(new BannerAdapter());
        pager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                indicator.setPointPosition(position);
            }
        });
        // The pager is added before the points so that the points are drawn above the pictures.
        addView(pager, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        indicator = new PointsIndicatorView(context);
        LayoutParams lp = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT,
                Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL);
        lp.bottomMargin = getResources().getDimensionPixelSize(R.dimen.dp_8);
        addView(indicator, lp);
    }

    public void setData(List<BannerBean> data) {
        banners.clear();
        banners.addAll(data);
        // Because getItemPosition returns POSITION_NONE, this drops all old pages and builds new
        // ones from the new list.
        pager.getAdapter().notifyDataSetChanged();
        pager.setCurrentItem(0, false);
        indicator.setPointCount(banners.size());
        restartScroll();
    }

    private void restartScroll() {
        // Removing first keeps at most one copy of the task queued; posting alone could start a
        // second loop that advances the pages in between.
        handler.removeCallbacks(scrollTask);
        handler.postDelayed(scrollTask, SCROLL_INTERVAL_MILLIS);
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        int action = ev.getActionMasked();
        // A finger on the banner stops the timer so that a page does not move under a drag;
        // lifting it, or a cancel, posts the task again with a full interval.
        if (action == MotionEvent.ACTION_DOWN) {
            handler.removeCallbacks(scrollTask);
        } else if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
            restartScroll();
        }
        return super.dispatchTouchEvent(ev);
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        restartScroll();
    }

    @Override
    protected void onDetachedFromWindow() {
        // Without this the self-posting task would go on running on the main looper after the view
        // is gone.
        handler.removeCallbacks(scrollTask);
        super.onDetachedFromWindow();
    }

    private class BannerAdapter extends PagerAdapter {

        @Override
        public int getCount() {
            return banners.size();
        }

        @Override
        public boolean isViewFromObject(@NonNull View view, @NonNull Object object) {
            return view == object;
        }

        @NonNull
        @Override
        public Object instantiateItem(@NonNull ViewGroup container, int position) {
            BannerBean banner = banners.get(position);
            ImageView page = new ImageView(container.getContext());
            page.setScaleType(ImageView.ScaleType.CENTER_CROP);
            page.setImageResource(banner.getIconRes());
            // The listener keeps this page's banner, so a tap uses the target the page was built
            // with.
            page.setOnClickListener(v -> {
                // Only an exact match of the guide route opens the guide screen; any other target
                // is appended to the base address as is.
                if (GUIDE_TARGET.equals(banner.getTarget())) {
                    getContext().startActivity(new Intent(getContext(), NoviceGuideActivity.class));
                } else {
                    BritetraWebViewActivity.startWebActivity(getContext(), UrlConfig.getBaseUrl() + banner.getTarget());
                }
            });
            container.addView(page);
            return page;
        }

        @Override
        public void destroyItem(@NonNull ViewGroup container, int position, @NonNull Object object) {
            container.removeView((View) object);
        }

        /**
         * Every page is rebuilt when the data changes.
         */
        @Override
        public int getItemPosition(@NonNull Object object) {
            return POSITION_NONE;
        }
    }
}
