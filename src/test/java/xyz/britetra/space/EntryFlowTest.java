/*
 * Drives the entry and settings screens under Robolectric and checks what they leave behind: the
 * next started activity, the latest toast, stored preferences, the locale, ScreenUtil's density
 * and the latest dialog. Permissions are granted before an activity is created, because the entry
 * screen's buttons depend on what is granted at that moment. Settings persist in the
 * PreferenceHelper singleton, so a second settings screen in the same test sees the first one's
 * choices.
 */
package xyz.britetra.space;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.Locale;

import xyz.britetra.space.database.PreferenceHelper;
import xyz.britetra.space.util.ScreenUtil;

/**
 * The entry flow as a new user meets it: the entry screen's permissions and its two buttons, the
 * settings screen's logo, country and language, and the LAN banner of the screens' base class.
 */
@RunWith(RobolectricTestRunner.class)
public class EntryFlowTest {
    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * Grants exactly the permissions the app's manifest requests, read through GET_PERMISSIONS, so
     * this list follows the manifest instead of being repeated here.
     */
    private void grantAll() throws Exception {
        shadowOf(app).grantPermissions(app.getPackageManager()
                .getPackageInfo(app.getPackageName(), PackageManager.GET_PERMISSIONS).requestedPermissions);
    }

    @Test
    public void entryScreenOpensSettingsAndBluetoothOnceAllowed() throws Exception {
        // Granting must come before setupActivity: a screen created without grants shows no start
        // button, as the next test checks.
        grantAll();
        BritetraSpaceMainActivity activity = Robolectric.setupActivity(BritetraSpaceMainActivity.class);

        // getNextStartedActivity removes the intent it returns, so the second check sees only the
        // one started by britetra_web_start.
        activity.findViewById(R.id.britetra_app_start).performClick();
        assertEquals(BritetraSpaceSettingsActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        activity.findViewById(R.id.britetra_web_start).performClick();
        assertEquals(BritetraSpaceBluetoothActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void refusedNetworkPermissionClosesTheEntryScreen() {
        BritetraSpaceMainActivity activity = Robolectric.setupActivity(BritetraSpaceMainActivity.class);
        assertEquals(null, activity.findViewById(R.id.britetra_app_start));

        // The permission result is delivered by calling the callback directly, with request code 1
        // and both permissions denied.
        activity.onRequestPermissionsResult(1,
                new String[]{Manifest.permission.CAMERA, Manifest.permission.INTERNET},
                new int[]{PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_DENIED});
        // A refusal shows the permission_deny_setting_hint toast and finishes the entry screen.
        assertEquals(app.getString(R.string.permission_deny_setting_hint), ShadowToast.getTextOfLatestToast());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void settingsKeepCountryAndLanguageAndFinishOpensStorage() {
        ActivityController<BritetraSpaceSettingsActivity> controller =
                Robolectric.buildActivity(BritetraSpaceSettingsActivity.class).setup();
        BritetraSpaceSettingsActivity activity = controller.get();
        Button finish = activity.findViewById(R.id.britetra_finish_settings);
        // The finish button stays unclickable while the logo is empty or blank; three spaces count
        // as blank, and visible text such as home enables it.
        assertFalse(finish.isClickable());
        EditText logo = activity.findViewById(R.id.britetra_space_exclusive_logo_input);
        logo.setText("   ");
        assertFalse(finish.isClickable());
        logo.setText("home");
        assertTrue(finish.isClickable());

        Spinner country = activity.findViewById(R.id.britetra_respective_country);
        Spinner language = activity.findViewById(R.id.britetra_choose_language);
        // Selection callbacks are posted to the main looper, so it is idled before the stored
        // indexes are read; country position 3 and language position 2 come back as Integers under
        // their own keys.
        country.setSelection(3);
        language.setSelection(2);
        shadowOf(Looper.getMainLooper()).idle();
        PreferenceHelper settings = PreferenceHelper.getInstance(app);
        assertEquals(Integer.valueOf(3), settings.getInt("respective_country_index"));
        assertEquals(Integer.valueOf(2), settings.getInt("choose_language_index"));
        assertEquals(Locale.US, activity.getResources().getConfiguration().locale);

        // The logo is checked only after this click, which starts the storage screen and finishes
        // this one.
        finish.performClick();
        assertEquals(BritetraSpaceStorageActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        assertTrue(activity.isFinishing());
        assertEquals("home", settings.getString("space_exclusive_logo"));

        // A new settings screen reads the stored indexes back, so its spinners open at 3 and 2.
        BritetraSpaceSettingsActivity again = Robolectric.setupActivity(BritetraSpaceSettingsActivity.class);
        assertEquals(3, ((Spinner) again.findViewById(R.id.britetra_respective_country)).getSelectedItemPosition());
        assertEquals(2, ((Spinner) again.findViewById(R.id.britetra_choose_language)).getSelectedItemPosition());
    }

    /**
     * Robolectric's screen is 320 x 470 px with a 24 px status bar and a 48 px navigation bar; the
     * design's 734 px of height are fitted into what both bars leave.
     */
    @Test
    public void configurationChangeScalesToTheHeightBetweenTheBars() {
        BritetraSpaceSettingsActivity activity = Robolectric.setupActivity(BritetraSpaceSettingsActivity.class);
        activity.onConfigurationChanged(activity.getResources().getConfiguration());
        // Worked through: 470 - 24 - 48 leaves 398 px, and 398 / 734 is about 0.5422.
        assertEquals((470 - 24 - 48) / 734f, ScreenUtil.getDensity(), 0.0001f);
    }

    @Test
    public void lanBroadcastShowsAndDismissesTheBanner() {
        // The banner belongs to the screens' base class, so any screen built on it, here the
        // settings screen, listens for the LAN action.
        Robolectric.setupActivity(BritetraSpaceSettingsActivity.class);
        // lan_enable true for box-1 shows a dialog; the broadcast is delivered on the main looper,
        // hence the idle.
        app.sendBroadcast(new Intent("xyz.britetra.space.action.LAN").putExtra("box_uuid", "box-1").putExtra("lan_enable", true));
        shadowOf(Looper.getMainLooper()).idle();
        Dialog banner = ShadowDialog.getLatestDialog();
        assertTrue(banner.isShowing());

        // The same box with lan_enable false dismisses that same dialog object.
        app.sendBroadcast(new Intent("xyz.britetra.space.action.LAN").putExtra("box_uuid", "box-1").putExtra("lan_enable", false));
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(banner.isShowing());
    }
}
