/*
 * Tests BritetraSpaceService's token work, and the job that starts it, against the StandIn rule's
 * server. Each test seeds the box in use through addActiveBox and starts the service with one
 * action. It then waits on the changes list filled by observeBoxes, whose first entry means the
 * token row was written. storedToken then decodes the token JSON for the checks. The alarm test
 * drives the service a second time through the same ServiceController. The last test runs
 * RefusedJob, whose start methods throw, to check that the job asks to be rescheduled.
 */
package xyz.britetra.space;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.BackgroundServiceStartNotAllowedException;
import android.app.ForegroundServiceStartNotAllowedException;
import android.app.job.JobParameters;
import android.app.job.JobScheduler;
import android.content.ComponentName;
import android.content.Intent;
import android.database.ContentObserver;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;

import com.google.gson.Gson;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlarmManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import xyz.britetra.space.bean.BritetraBoxToken;
import xyz.britetra.space.database.BoxDatabase;
import xyz.britetra.space.database.DatabaseContract;
import xyz.britetra.space.network.StandIn;
import xyz.britetra.space.util.AlarmDbUtil;

/**
 * The box token kept by BritetraSpaceService against the stand-in: created on TOKEN, refreshed
 * when its alarm fires, and renewed at launch once it has expired; and the job that starts it.
 */
@RunWith(RobolectricTestRunner.class)
public class BritetraSpaceServiceTest {
    @Rule
    public StandIn standIn = new StandIn();
    private final Application app = RuntimeEnvironment.getApplication();
    private final List<Uri> changes = new ArrayList<>();

    /**
     * Counts the changes the screens observing the space list would see.
     */
    private void observeBoxes() {
        // Passing true also reports changes on URIs below ACCOUNTS_CONTENT_URI, and the observer's
        // handler runs on the main looper.
        app.getContentResolver().registerContentObserver(DatabaseContract.ACCOUNTS_CONTENT_URI, true,
                new ContentObserver(new Handler(Looper.getMainLooper())) {
                    @Override
                    public void onChange(boolean selfChange, Uri uri) {
                        changes.add(uri);
                    }
                });
    }

    /**
     * Status 3 makes this box the one in use, and authorization auth-1 matches the client the
     * tests register on the server. With a null token the row has no token column at all.
     */
    private void addActiveBox(BritetraBoxToken token) {
        Map<String, String> box = new HashMap<>();
        box.put("uuid", standIn.server.getBoxUuid());
        box.put("bind", "1");
        box.put("status", "3");
        box.put("domain", "box.example");
        box.put("authorization", "auth-1");
        if (token != null) {
            box.put("token", new Gson().toJson(token));
        }
        BoxDatabase.insertBox(app, box, 1);
    }

    private BritetraBoxToken storedToken() {
        String token = BoxDatabase.queryBoxesByField(app, "uuid", standIn.server.getBoxUuid()).get(0).get("token");
        // Returns null when the row has no token column.
        return token == null ? null : new Gson().fromJson(token, BritetraBoxToken.class);
    }

    /**
     * The job as the system runs it when it refuses to start a service from the background.
     */
    public static class RefusedJob extends BritetraSpaceJobService {
        @Override
        public ComponentName startForegroundService(Intent service) {
            // Both overrides throw the exceptions the system raises for a service started from the
            // background, so any start the job tries fails.
            throw new ForegroundServiceStartNotAllowedException("started from the background");
        }

        @Override
        public ComponentName startService(Intent service) {
            throw new BackgroundServiceStartNotAllowedException("started from the background");
        }
    }

    private ServiceController<BritetraSpaceService> start(Intent intent) {
        // Creates the service and delivers the intent with flags 0 and start id 1.
        return Robolectric.buildService(BritetraSpaceService.class, intent).create().startCommand(0, 1);
    }

    @Test
    public void tokenIsCreatedAndThenRefreshedByItsAlarm() throws Exception {
        // The token lifetime is 20 minutes (1,200,000 ms). The check below accepts any expiry more
        // than 19 minutes ahead, leaving a minute for the request.
        standIn.server.setTokenLifetime(20 * 60 * 1000L);
        standIn.server.addClient(AlarmDbUtil.getClientUuid(app), "1", "auth-1", "Pixel");
        addActiveBox(null);
        observeBoxes();

        Intent tokenIntent = new Intent(app, BritetraSpaceService.class).setAction(BritetraSpaceService.ACTION_TOKEN)
                .putExtra("box_uuid", standIn.server.getBoxUuid()).putExtra("box_bind", "1");
        ServiceController<BritetraSpaceService> service = start(tokenIntent);
        // The first recorded change is the created token being stored.
        StandIn.await(() -> !changes.isEmpty());
        BritetraBoxToken created = storedToken();
        assertTrue(created.getTokenExpire() > System.currentTimeMillis() + 19 * 60 * 1000L);
        assertNotNull(created.getInitializationVector());

        // The alarm fires a minute before expiry and reaches the manifest's receiver, which asks
        // the service for a TOKEN.
        ShadowAlarmManager alarms = shadowOf(app.getSystemService(AlarmManager.class));
        ShadowAlarmManager.ScheduledAlarm alarm = alarms.peekNextScheduledAlarm();
        // The alarm is set 60,000 ms before expiry, so an expiry of T gives a trigger at T minus
        // one minute.
        assertEquals(created.getTokenExpire() - 60 * 1000L, alarm.getTriggerAtMs());
        alarms.fireAlarm(alarm);
        // Idling runs the broadcast receiver on the main looper, which starts the service.
        shadowOf(Looper.getMainLooper()).idle();
        // getNextStartedService takes the intent off the queue, so the test hands it to the
        // service by hand below.
        Intent refresh = shadowOf(app).getNextStartedService();
        assertEquals(BritetraSpaceService.ACTION_TOKEN, refresh.getAction());

        // The same controller delivers the refresh intent with start id 2, reusing the running
        // service.
        service.withIntent(refresh).startCommand(0, 2);
        // A second change means the refreshed token was stored. Both of its tokens must differ
        // from the created ones.
        StandIn.await(() -> changes.size() == 2);
        assertNotEquals(created.getAccessToken(), storedToken().getAccessToken());
        assertNotEquals(created.getRefreshToken(), storedToken().getRefreshToken());
    }

    @Test
    public void storageReportsTheBoxOnTheLocalNetwork() throws Exception {
        addActiveBox(null);
        // STORAGE starts the check. The test passes once a LAN broadcast reports lan_enable true
        // for this box's uuid.
        Robolectric.buildService(BritetraSpaceService.class, new Intent("xyz.britetra.space.action.STORAGE")).create().startCommand(0, 1);
        StandIn.await(() -> shadowOf(app).getBroadcastIntents().stream().anyMatch(intent ->
                "xyz.britetra.space.action.LAN".equals(intent.getAction()) && intent.getBooleanExtra("lan_enable", false)
                        && standIn.server.getBoxUuid().equals(intent.getStringExtra("box_uuid"))));
    }

    @Test
    public void expiredTokenIsRenewedAtLaunch() throws Exception {
        // addClient returns the server's session. Its real tokens are copied into a token that is
        // expired only by time.
        Map<String, String> session = standIn.server.addClient(AlarmDbUtil.getClientUuid(app), "1", "auth-1", "Pixel");
        BritetraBoxToken expired = new BritetraBoxToken();
        expired.setAccessToken(session.get("accessToken"));
        expired.setSecretKey(session.get("secretKey"));
        expired.setRefreshToken(session.get("refreshToken"));
        expired.setTokenExpire(System.currentTimeMillis() - 1000L);
        addActiveBox(expired);
        observeBoxes();

        start(new Intent(app, BritetraSpaceService.class).setAction(BritetraSpaceService.ACTION_LAUNCH));
        StandIn.await(() -> !changes.isEmpty());
        assertTrue(storedToken().getTokenExpire() > System.currentTimeMillis());
        // The test needs both a later expiry and a new access token, so the stored session cannot
        // simply have been kept.
        assertNotEquals(session.get("accessToken"), storedToken().getAccessToken());
        // LAUNCH also leaves job 1 pending with the JobScheduler.
        assertNotNull(app.getSystemService(JobScheduler.class).getPendingJob(1));
    }

    @Test
    public void refusedRefreshFallsBackToANewToken() throws Exception {
        standIn.server.addClient(AlarmDbUtil.getClientUuid(app), "1", "auth-1", "Pixel");
        BritetraBoxToken stale = new BritetraBoxToken();
        // The server knows none of the "gone" values, so refreshing is refused and the service has
        // to create a new token from authorization auth-1.
        stale.setAccessToken("gone");
        stale.setSecretKey("gone");
        stale.setRefreshToken("gone");
        addActiveBox(stale);
        observeBoxes();

        start(new Intent(app, BritetraSpaceService.class).setAction(BritetraSpaceService.ACTION_TOKEN));
        StandIn.await(() -> !changes.isEmpty());
        assertNotEquals("gone", storedToken().getAccessToken());
        assertTrue(storedToken().getTokenExpire() > System.currentTimeMillis());
    }

    @Test
    public void aJobWhoseServiceTheSystemRefusesRunsAgain() {
        RefusedJob job = Robolectric.buildService(RefusedJob.class).create().get();
        // Parameters for job id 1, with the other fields null or false, are enough for onStartJob
        // to try starting the service.
        job.onStartJob(new JobParameters(null, null, 1, null, null, null, 0, false, false, false, null, null, null));
        // The job reports that it needs rescheduling after its start attempt was refused.
        assertTrue(shadowOf(job).getIsRescheduleNeeded());
    }
}
