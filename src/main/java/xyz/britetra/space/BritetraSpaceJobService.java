package xyz.britetra.space;

import android.app.job.JobParameters;
import android.app.job.JobService;
import android.content.Intent;
import android.os.Build;

import xyz.britetra.space.util.LogUtil;

/**
 * Job entry point that hands the work to BritetraSpaceService and returns without doing any work
 * itself.
 */
public class BritetraSpaceJobService extends JobService {
    private static final String TAG = BritetraSpaceJobService.class.getSimpleName();

    @Override
    public boolean onStartJob(JobParameters params) {
        LogUtil.debug(TAG, "on start job: " + params.toString());
        Intent serviceIntent = new Intent(BritetraSpaceJobService.this, BritetraSpaceService.class);

        final boolean isStarted = BritetraSpaceApplication.getActivityCount() > 0;
        serviceIntent.setAction("xyz.britetra.space.action.JOB");
        boolean serviceStarted = false;
        // From API 26 on, an app with no counted activity must use startForegroundService. The
        // "foreground" extra tells the service which way it was started.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && !isStarted) {
            serviceIntent.putExtra("foreground", true);
            try {
                BritetraSpaceJobService.this.startForegroundService(serviceIntent);
                serviceStarted = true;
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else {
            serviceIntent.putExtra("foreground", false);
            try {
                BritetraSpaceJobService.this.startService(serviceIntent);
                serviceStarted = true;
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        // The job is finished at once, because the work now runs in the service; a start the
        // system refused asks for the job to run again.
        jobFinished(params, !serviceStarted);
        return true;
    }

    @Override
    public boolean onStopJob(JobParameters params) {
        LogUtil.debug(TAG, "on stop job: " + params.toString());
        // Returning true asks the scheduler to retry if the job is stopped.
        return true;
    }
}
