package xyz.britetra.space.util;

import android.animation.ValueAnimator;

import com.airbnb.lottie.LottieAnimationView;

/**
 * Loads, plays and stops the Lottie animations kept in the app's assets.
 */
public class AnimationUtil {

    /**
     * Loads the asset without starting it.
     */
    public static void setAnimation(LottieAnimationView view, String assetName) {
        if (view != null && assetName != null) {
            view.setAnimation(assetName);
        }
    }

    /**
     * Loads the asset and plays it in a loop.
     */
    public static void playAnimation(LottieAnimationView view, String assetName) {
        if (view != null && assetName != null) {
            view.setAnimation(assetName);
            view.setRepeatCount(ValueAnimator.INFINITE);
            view.playAnimation();
        }
    }

    public static void cancelAnimation(LottieAnimationView view) {
        if (view != null) {
            view.cancelAnimation();
        }
    }
}
