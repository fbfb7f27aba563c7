// Stand-in for GSYVideoPlayer's OrientationUtils (the library is not served): while enabled it
// turns the activity to landscape or portrait as the phone is turned.
package com.shuyu.gsyvideoplayer.utils;

import android.app.Activity;
import android.content.pm.ActivityInfo;
import android.provider.Settings;
import android.view.OrientationEventListener;

import com.shuyu.gsyvideoplayer.video.StandardGSYVideoPlayer;

public class OrientationUtils {

    private final Activity activity;
    private final OrientationEventListener listener;
    private boolean rotateWithSystem = true;
    private int isLand;

    public OrientationUtils(Activity activity, StandardGSYVideoPlayer player) {
        this.activity = activity;
        listener = new OrientationEventListener(activity) {
            @Override
            public void onOrientationChanged(int degrees) {
                if (degrees < 0 || (rotateWithSystem && !isSystemRotationOn())) {
                    return;
                }
                int land = (degrees > 60 && degrees < 120) || (degrees > 240 && degrees < 300) ? 1 : 0;
                if (land != isLand) {
                    isLand = land;
                    activity.setRequestedOrientation(land == 1 ? ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE
                            : ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
                }
            }
        };
    }

    private boolean isSystemRotationOn() {
        return Settings.System.getInt(activity.getContentResolver(), Settings.System.ACCELEROMETER_ROTATION, 0) == 1;
    }

    /**
     * With true, the phone's turning is followed only while the system's auto-rotate is on.
     */
    public void setRotateWithSystem(boolean rotateWithSystem) {
        this.rotateWithSystem = rotateWithSystem;
    }

    public void setEnable(boolean enable) {
        if (enable) {
            listener.enable();
        } else {
            listener.disable();
        }
    }

    /**
     * Records the current orientation: 1 landscape, 0 portrait.
     */
    public void setIsLand(int isLand) {
        this.isLand = isLand;
    }
}
