package xyz.britetra.space.bind;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import xyz.britetra.space.BritetraSpaceService;

/**
 * What the phone does between the app's screens in these tests: runs the service a screen started.
 */
public final class Phone {
    private Phone() {
    }

    /**
     * Runs the BritetraSpaceService command the app started last (e.g. TOKEN).
     */
    public static void runStartedService() {
        Application app = RuntimeEnvironment.getApplication();
        Intent intent = shadowOf(app).getNextStartedService();
        Robolectric.buildService(BritetraSpaceService.class, intent).create().startCommand(0, 1);
    }
}
