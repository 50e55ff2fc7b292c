package com.normedor.widget;

import android.app.job.JobParameters;
import android.app.job.JobService;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;

import java.util.Collections;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONObject;

/** Fetches one widget's data, keeps it as the widget's "cache" and draws it. */
public class RefreshService extends JobService {
    private final Map<Integer, Thread> work = new ConcurrentHashMap<>();
    private final Handler main = new Handler(Looper.getMainLooper());

    @Override public boolean onStartJob(JobParameters params) {
        int id = params.getExtras().getInt("widget", -1);
        if (!HomeWidget.valid(this, id)) return false;
        SharedPreferences prefs = WidgetPreferences.read(this, id);
        int revision = prefs.getInt("revision", 0);
        String path = "/api/widget?city=" + Uri.encode(prefs.getString("city", "31.71"))
                + "&automatic=" + prefs.getBoolean("automatic", true)
                + "&articles=" + Uri.encode(String.join(",", prefs.getStringSet("articles", Collections.emptySet())))
                + "&channels=" + Uri.encode(String.join(",", prefs.getStringSet("channels", Collections.emptySet())));
        Thread worker = new Thread(() -> {
            // Only the run still registered for this widget may finish it: a run stopped by
            // onStopJob (its fetch cannot be interrupted) must not take the entry of the next run.
            Thread self = Thread.currentThread();
            try {
                JSONObject data = Api.get(path);
                // Stored and drawn on the main thread, where SettingsActivity saves: settings saved
                // while this fetch ran raised the revision, and the newer settings win.
                main.post(() -> {
                    if (!work.remove(id, self)) return;
                    if (HomeWidget.valid(this, id) && prefs.getInt("revision", 0) == revision) {
                        prefs.edit().putString("cache", data.toString()).apply();
                        HomeWidget.render(this, id, data);
                    }
                    jobFinished(params, false);
                });
            } catch (Exception failed) {
                // The old cache stays; the scheduler retries later.
                if (work.remove(id, self)) jobFinished(params, true);
            }
        }, "widget-refresh-" + id);
        work.put(id, worker);
        worker.start();
        return true;
    }

    @Override public boolean onStopJob(JobParameters params) {
        Thread worker = work.remove(params.getExtras().getInt("widget", -1));
        if (worker != null) worker.interrupt();
        return true;
    }
}
