package xyz.britetra.space;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import xyz.britetra.space.util.ErrorReporter;
import xyz.britetra.space.util.ScreenShotObserver;

/**
 * The application. It keeps the application context, counts the started activities, remembers
 * the main screen that set itself as current and watches for screenshots.
 */
public class BritetraSpaceApplication extends Application {
    private static Context context;
    private static int activityCount;
    private static Activity currentActivity;

    @Override
    public void onCreate() {
        super.onCreate();
        context = getApplicationContext();
        ErrorReporter.initSentry(this);
        ScreenShotObserver.start(this);
        registerActivityLifecycleCallbacks(new ActivityLifecycleCallbacks() {
            @Override
            public void onActivityCreated(@NonNull Activity activity, @Nullable Bundle savedInstanceState) {
            }

            @Override
            public void onActivityStarted(@NonNull Activity activity) {
                activityCount++;
            }

            @Override
            public void onActivityResumed(@NonNull Activity activity) {
            }

            @Override
            public void onActivityPaused(@NonNull Activity activity) {
            }

            @Override
            public void onActivityStopped(@NonNull Activity activity) {
                activityCount--;
            }

            @Override
            public void onActivitySaveInstanceState(@NonNull Activity activity, @NonNull Bundle outState) {
            }

            @Override
            public void onActivityDestroyed(@NonNull Activity activity) {
                if (activity == currentActivity) {
                    currentActivity = null;
                }
            }
        });
    }

    public static Context getContext() {
        return context;
    }

    public static int getActivityCount() {
        return activityCount;
    }

    public static void setCurrentActivity(Activity activity) {
        currentActivity = activity;
    }
}
