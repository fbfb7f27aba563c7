package xyz.britetra.space;

import static org.robolectric.Shadows.shadowOf;

import android.os.Environment;

import org.robolectric.shadows.ShadowEnvironment;

/**
 * The application as Robolectric runs it for the tests and the start command (Robolectric picks a
 * class of this name by itself): the real application, on a host that has what a phone has --
 * mounted external storage and a package that owns the app's uid.
 */
public class TestBritetraSpaceApplication extends BritetraSpaceApplication {
    @Override
    public void onCreate() {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        ShadowEnvironment.addExternalDir("sdcard");
        shadowOf(getPackageManager()).setPackagesForUid(getApplicationInfo().uid, getPackageName());
        super.onCreate();
    }
}
