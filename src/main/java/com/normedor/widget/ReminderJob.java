/*
 * Runs as a job service that fetches the stored city's prayer times on a background thread, but
 * only when the prayers preference is on. It caches the JSON and has AlarmScheduler rearm the
 * alarms on the main thread. schedule registers a 12-hour periodic job and now registers a one-off
 * job. Both require a network.
 */
package com.normedor.widget;

import android.app.job.JobInfo;
import android.app.job.JobParameters;
import android.app.job.JobScheduler;
import android.app.job.JobService;
import android.content.ComponentName;
import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;

import org.json.JSONObject;

/** Keeps the stored city's prayer times fresh and rearms the reminder alarms. */
public class ReminderJob extends JobService {
    /** Widget jobs use the widget id, which is never negative, so these ids stay apart. */
    static final int PERIODIC = -20, NOW = -21;
    /**
     * Replaced by each onStartJob and interrupted by onStopJob, so only the latest run's thread is
     * reachable.
     */
    private Thread worker;

    static void schedule(Context context) {
        JobScheduler jobs = context.getSystemService(JobScheduler.class);
        // A pending periodic job is left alone, so repeated calls don't replace it and restart its
        // 12-hour window.
        if (jobs.getPendingJob(PERIODIC) != null) return;
        jobs.schedule(new JobInfo.Builder(PERIODIC, new ComponentName(context, ReminderJob.class))
                .setPeriodic(12 * 60 * 60 * 1000L).setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY).build());
    }

    static void now(Context context) {
        context.getSystemService(JobScheduler.class).schedule(new JobInfo.Builder(NOW, new ComponentName(context, ReminderJob.class))
                .setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY).build());
    }

    @Override public boolean onStartJob(JobParameters params) {
        SharedPreferences prefs = ReminderStore.prefs(this);
        Handler main = new Handler(Looper.getMainLooper());
        worker = new Thread(() -> {
            try {
                // With prayers off, no request is made and times stays null, so the old cache is
                // kept but alarms are still rearmed.
                JSONObject times = prefs.getBoolean("prayers", false)
                        ? Api.get("/api/prayer-times?city=" + Uri.encode(prefs.getString("city", "31.71"))) : null;
                main.post(() -> {
                    // commit rather than apply, so the write is finished before reschedule runs.
                    if (times != null) prefs.edit().putString("prayerCache", times.toString()).commit();
                    AlarmScheduler.reschedule(this);
                    jobFinished(params, false);
                });
            } catch (Exception failed) {
                // When onStopJob caused the interrupt, jobFinished is skipped; any other failure
                // asks the system to retry.
                if (!Thread.currentThread().isInterrupted()) jobFinished(params, true);
            }
        }, "prayer-times");
        worker.start();
        // true tells the system the work goes on until jobFinished is called.
        return true;
    }

    @Override public boolean onStopJob(JobParameters params) {
        if (worker != null) worker.interrupt();
        return true;
    }
}
