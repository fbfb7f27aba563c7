/*
 * Runs one Robolectric test, start, as a launcher. It starts a BoxServer rooted at
 * target/start-box and points the app's server_url setting at it. It then grants the requested
 * permissions and registers a binder for each of the app's services that needs no permission. Next
 * it builds and launches the chosen activity from system properties. After two seconds of
 * main-looper time it draws the window into a PNG and prints the activity's class. The server is
 * stopped in the finally block whether or not any step throws.
 */
package xyz.britetra.space;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ServiceInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

import xyz.britetra.space.database.PreferenceHelper;
import xyz.britetra.space.stub.BoxServer;
import xyz.britetra.space.util.UrlConfig;

/**
 * README's start command, not a test. Robolectric plays the Android host: it creates the
 * Application and this class launches the manifest's launcher activity, or the activity named by
 * -Dstart.activity with the extras of -Dstart.extras ("name=s:text,flag=b:true,code=i:200,size=l:5"),
 * with the box stand-in on loopback behind the server_url setting. The permissions the manifest
 * asks for are granted, as a user would. A PNG of the window goes to target/start.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h720dp-xhdpi")
public class AppStart {

    @Test
    public void start() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        BoxServer server = new BoxServer();
        server.start(new File("target/start-box"));
        try {
            // The URL is stored before any service or activity is created, so code that reads the
            // server_url preference at startup sees the local server.
            PreferenceHelper.getInstance(app).setString(UrlConfig.KEY_SERVER_URL, server.getUrl(), true);
            String[] permissions = app.getPackageManager()
                    .getPackageInfo(app.getPackageName(), PackageManager.GET_PERMISSIONS).requestedPermissions;
            shadowOf(app).grantPermissions(permissions);
            // Binding starts the app's own services, as on a phone.
            for (ServiceInfo info : app.getPackageManager()
                    .getPackageInfo(app.getPackageName(), PackageManager.GET_SERVICES).services) {
                // Services guarded by a permission are skipped and get no binding.
                if (info.permission == null) {
                    Class<? extends Service> serviceClass = Class.forName(info.name).asSubclass(Service.class);
                    Service service = Robolectric.buildService(serviceClass).create().get();
                    // Each binding maps an Intent for the service class to the binder its onBind
                    // returned, so the app's bindService calls for that class connect to this
                    // created instance.
                    shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(new Intent(app, serviceClass),
                            new ComponentName(app, serviceClass), service.onBind(new Intent(app, serviceClass)));
                }
            }

            String name = System.getProperty("start.activity", "");
            // An empty start.activity falls back to the manifest's launcher intent.
            Intent intent = name.isEmpty() ? app.getPackageManager().getLaunchIntentForPackage(app.getPackageName())
                    : new Intent().setClassName(app, name);
            // With no start.extras the split yields one empty entry, which has no '=' and is
            // skipped. An entry "code=i:200" splits into "code" and "i:200", and the type letter i
            // makes it an int extra of 200.
            for (String extra : System.getProperty("start.extras", "").split(",")) {
                String[] pair = extra.split("=", 2);
                if (pair.length < 2) {
                    continue;
                }
                // Dropping two characters removes the type letter and its colon, so "s:text" gives
                // "text".
                String value = pair[1].substring(2);
                switch (pair[1].charAt(0)) {
                    case 'b':
                        intent.putExtra(pair[0], Boolean.parseBoolean(value));
                        break;
                    case 'i':
                        intent.putExtra(pair[0], Integer.parseInt(value));
                        break;
                    case 'l':
                        intent.putExtra(pair[0], Long.parseLong(value));
                        break;
                    // Any letter other than b, i or l, such as s, puts the value as a String.
                    default:
                        intent.putExtra(pair[0], value);
                        break;
                }
            }
            Class<? extends Activity> activityClass =
                    Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
            Activity activity = Robolectric.buildActivity(activityClass, intent).setup().get();
            // Two seconds of main-looper time let posted and delayed work due in that span run
            // before the window is drawn.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));

            View root = activity.getWindow().getDecorView();
            // The configured screen is 360dp by 720dp at xhdpi, two pixels per dp, so 720 by 1440
            // pixels.
            Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
            root.draw(new Canvas(bitmap));
            File png = new File("target/start.png");
            try (FileOutputStream out = new FileOutputStream(png)) {
                // PNG is lossless, so the quality argument has no effect.
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            // The "(finished)" suffix marks an activity that called finish during its setup.
            System.out.println("Started " + activity.getClass().getName() + (activity.isFinishing() ? " (finished)" : "")
                    + ", window written to " + png.getAbsolutePath());
        } finally {
            server.stop();
        }
    }
}
