/*
 * Draws a row of indicator dots whose selected entry is a wider rounded bar that stretches in from
 * its left edge. setPointCount rebuilds the row as empty child layouts and selects the first one.
 * setPointPosition then restyles every child as an unselected oval, widens the chosen child and
 * plays the shared scale animation on it. The selected child and the single animation instance
 * persist across calls, so each selection re-points the animation listener at the newest child.
 */
package xyz.britetra.space.widgets;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.ScaleAnimation;
import android.widget.LinearLayout;

import java.util.ArrayList;

import xyz.britetra.space.R;

public class PointsIndicatorView extends LinearLayout {
    private int pointHeight;
    private int selectedWidth;
    private int unselectedWidth;
    private View selectedView;
    private ArrayList<View> pointViews = new ArrayList<>();
    private Animation scaleAnimation;

    public PointsIndicatorView(Context context) {
        super(context);
        init();
    }

    public PointsIndicatorView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    private void init() {
        pointHeight = getResources().getDimensionPixelSize(R.dimen.dp_10);
        selectedWidth = getResources().getDimensionPixelSize(R.dimen.dp_20);
        unselectedWidth = getResources().getDimensionPixelSize(R.dimen.dp_10);
        // Scales x from 0.25 to 1.0 with y unchanged, pivoting on the left edge, so the selected
        // bar grows rightward from a quarter of its width over 200 ms.
        scaleAnimation = new ScaleAnimation(0.25f, 1.0f, 1.0f, 1.0f,
                Animation.RELATIVE_TO_SELF, 0.0f,
                Animation.RELATIVE_TO_SELF, 0.0f);
        scaleAnimation.setDuration(200L);
    }

    public void setPointCount(int count) {
        // Zero or one point hides the whole indicator and leaves any earlier children in place.
        if(count <= 1) {
            setVisibility(View.GONE);
            return;
        }
        setVisibility(View.VISIBLE);
        LinearLayout linearLayout;
        LayoutParams lp;

        removeAllViews();
        pointViews.clear();
        for (int i = 0; i < count; i++) {
            linearLayout = new LinearLayout(getContext());
            lp = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
            lp.gravity = Gravity.CENTER;
            // Only points after the first get a left margin, so the spacing sits between points
            // and not before the row.
            if (i != 0) {
                lp.leftMargin = getResources().getDimensionPixelSize(R.dimen.dp_12);
            }
            pointViews.add(linearLayout);
            addView(linearLayout, lp);
        }
        setPointPosition(0);
    }

    public void setPointPosition(int position) {
        int size = pointViews.size();
        if(size == 0) {
            return;
        }
        // The earlier selection may still be hidden if its animation's end callback went to a
        // newer listener, so it is shown here first.
        if(selectedView != null) {
            selectedView.setVisibility(View.VISIBLE);
        }

        // Positions past the end wrap around: with 3 points, position 4 selects index 1.
        position = position % size;

        if (size > 0 && position < size){
            for(View view : pointViews) {
                ViewGroup.LayoutParams unSelectedLayoutParams = view.getLayoutParams();
                unSelectedLayoutParams.width = unselectedWidth;
                unSelectedLayoutParams.height = pointHeight;
                view.setLayoutParams(unSelectedLayoutParams);
                view.setBackgroundResource(R.drawable.background_4d337aff_oval);
            }

            View selectedView = pointViews.get(position);
            // Stays invisible until the animation ends, when the listener below shows it again.
            selectedView.setVisibility(View.INVISIBLE);

            ViewGroup.LayoutParams selectedLayoutParams = selectedView.getLayoutParams();
            selectedLayoutParams.width = selectedWidth;
            selectedLayoutParams.height = pointHeight;
            selectedView.setLayoutParams(selectedLayoutParams);
            selectedView.setBackgroundResource(R.drawable.background_ff337aff_rectangle_5);
            scaleAnimation.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {}
                @Override
                public void onAnimationEnd(Animation animation) {
                    selectedView.setVisibility(View.VISIBLE);
                }
                @Override
                public void onAnimationRepeat(Animation animation) {}
            });
            selectedView.startAnimation(scaleAnimation);
            this.selectedView = selectedView;
        }
    }
}
