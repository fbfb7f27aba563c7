/*
 * Static store for screen metrics that other code sets, plus helpers that grab the window's decor
 * view through its drawing cache and that test whether a file path looks like a screenshot.
 * screenWidth and statusBarHeight read 0 until set, and density reads 1.
 */
package xyz.britetra.space.util;

import android.app.Activity;
import android.graphics.Bitmap;
import android.view.View;
import android.view.Window;

public class ScreenUtil {

    private static int screenWidth;

    private static int statusBarHeight;

    private static float density = 1;

    public static int getScreenWidth() {
        return screenWidth;
    }

    public static void setScreenWidth(int screenWidth) {
        ScreenUtil.screenWidth = screenWidth;
    }

    public static void setScreenHeight(int screenHeight) {
    }

    public static int getStatusBarHeight() {
        return statusBarHeight;
    }

    public static void setStatusBarHeight(int statusBarHeight) {
        ScreenUtil.statusBarHeight = statusBarHeight;
    }

    public static void setNavigationBarHeight(int navigationBarHeight) {
    }

    public static float getDensity() {
        return density;
    }

    public static void setDensity(float density) {
        ScreenUtil.density = density;
    }

    /**
     * Turns on the decor view's drawing cache and returns that cache's bitmap, which belongs to
     * the view. disableDrawingCache turns the cache off again. Returns null when the activity or
     * its window is null.
     */
    public static Bitmap captureScreen(Activity activity) {
        if (null != activity) {
            Window window = activity.getWindow();
            if (null != window) {
                View view = window.getDecorView();
                view.setDrawingCacheEnabled(true);
                return view.getDrawingCache();
            }
        }
        return null;
    }

    public static void disableDrawingCache(Activity activity) {
        if (null != activity) {
            Window window = activity.getWindow();
            if (null != window) {
                View view = window.getDecorView();
                view.setDrawingCacheEnabled(false);
            }
        }
    }

    /**
     * Lowercases the path and splits it on "/". A single segment must contain at least one prefix
     * and at least one suffix from Constants.ScreenshotPathRules. A prefix in one folder and a
     * suffix in another does not match. A null path gives false.
     */
    public static boolean isScreenshotPath(String filepath) {
        if (null != filepath) {
            String filepathLowerCase = filepath.toLowerCase();
            String[] filePathSegment = filepathLowerCase.split("/");
            for (String segment : filePathSegment) {
                boolean isContainPrefix = false;
                boolean isContainSuffix = false;
                if (null != segment) {
                    for (String prefix : Constants.ScreenshotPathRules.prefixes) {
                        if (segment.contains(prefix)) {
                            isContainPrefix = true;
                            break;
                        }
                    }
                    for (String suffix : Constants.ScreenshotPathRules.suffixes) {
                        if (segment.contains(suffix)) {
                            isContainSuffix = true;
                            break;
                        }
                    }
                    if (isContainPrefix && isContainSuffix) {
                        return true;
                    }
                }
            }
        }
        return false;
    }
}
