/*
 * Header component for SmartRefreshLayout. The constructor inflates the pull-to-refresh layout
 * into itself, sets the fixed title and loads the refresh_work.json animation into the view.
 * onStartAnimator plays that animation when refreshing begins, and onFinish cancels it.
 */
package xyz.britetra.space.view.smartrefresh;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import androidx.annotation.NonNull;

import com.airbnb.lottie.LottieAnimationView;
import com.scwang.smart.refresh.layout.api.RefreshHeader;
import com.scwang.smart.refresh.layout.api.RefreshLayout;
import com.scwang.smart.refresh.layout.simple.SimpleComponent;

import xyz.britetra.space.R;
import xyz.britetra.space.util.AnimationUtil;

/**
 * Pull-to-refresh header for SmartRefreshLayout with the same look as RefreshableViewLayout's
 * header: an animation that plays while refreshing, above a title.
 */
public class CustomRefreshHeader extends SimpleComponent implements RefreshHeader {

    private static final String ANIMATION = "refresh_work.json";

    private final LottieAnimationView animationView;

    public CustomRefreshHeader(Context context) {
        super(context, null, 0);
        // Inflating with this as root attaches the layout to the header, so the lookups below
        // search the header itself.
        View view = LayoutInflater.from(context).inflate(R.layout.layout_pull_to_refresh, this);
        animationView = view.findViewById(R.id.iv_triangle);
        TextView titleView = view.findViewById(R.id.tv_refresh);
        titleView.setText(R.string.refresh_title_work);
        AnimationUtil.setAnimation(animationView, ANIMATION);
    }

    @Override
    public void onStartAnimator(@NonNull RefreshLayout refreshLayout, int height, int maxDragHeight) {
        AnimationUtil.playAnimation(animationView, ANIMATION);
    }

    @Override
    public int onFinish(@NonNull RefreshLayout refreshLayout, boolean success) {
        AnimationUtil.cancelAnimation(animationView);
        // The animation is stopped first, and the superclass's result is returned unchanged.
        return super.onFinish(refreshLayout, success);
    }
}
