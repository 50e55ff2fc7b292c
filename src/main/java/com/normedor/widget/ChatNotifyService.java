/*
 * A foreground service that polls the server every three seconds and turns chat events into
 * notices and ringing. onStartCommand starts one worker running loop. loop first confirms the
 * device is linked, then fetches events after a saved cursor, rings for calls, posts notices for
 * unseen events, and stops calls the server no longer lists. onDestroy clears alive so the loop
 * ends, and silences every call.
 */
package com.normedor.widget;

import android.app.Notification;
import android.app.Service;
import android.content.Intent;
import android.content.pm.ServiceInfo;
import android.os.Build;
import android.os.IBinder;

import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

public class ChatNotifyService extends Service
{
    public static volatile boolean running;
    /**
     * Event ids this instance already posted, capped at 500 with the oldest dropped first. Only
     * the worker thread uses it.
     */
    private final Set<String> seen = new LinkedHashSet<>();
    private volatile boolean alive;
    private Thread worker;

    @Override public void onCreate() { super.onCreate(); }

    @Override public int onStartCommand(Intent intent, int flags, int start)
    {
        if (PlayMode.restricted(this)) { stopSelf(); return START_NOT_STICKY; }
        if (intent != null && "stop".equals(intent.getAction())) { stopSelf(); return START_NOT_STICKY; }
        // A repeat start while the worker runs does not spawn a second one.
        if (alive) return START_NOT_STICKY;
        Notification n = ChatNotices.ongoing(this, "Notifikasi online menyala · membutuhkan internet", ChatNotifyService.class);
        // Foreground starts before the worker does, with the remote-messaging type on API 34 and
        // up.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) startForeground(620, n, ServiceInfo.FOREGROUND_SERVICE_TYPE_REMOTE_MESSAGING);
        else startForeground(620, n);
        running = true;
        alive = true;
        worker = new Thread(this::loop, "apochat-notifications");
        worker.start();
        return START_NOT_STICKY;
    }

    void loop()
    {
        // A saved cursor resumes from the last run. A value of 0 means none, and the server
        // baseline replaces it below so old events are not replayed.
        long after = getSharedPreferences("apochat_notifications", MODE_PRIVATE).getLong("cursor", 0);
        long since = System.currentTimeMillis();
        boolean base = false;
        while (alive)
        {
            try
            {
                // The status check repeats until it succeeds once. A failure leaves base false,
                // and it is retried after the sleep.
                if (!base)
                {
                    JSONObject s = ChatDevice.request(this, "status", null, true);
                    if (!s.optBoolean("linked")) throw new Exception("Hubungkan akun dahulu");
                    JSONObject d = ChatDevice.load(this);
                    d.put("identity", s.getJSONObject("identity"));
                    ChatDevice.save(this, d);
                    if (after == 0) after = s.getLong("baseline");
                    base = true;
                }
                JSONObject r = ChatDevice.request(this, "events?after=" + after + "&since=" + since, null, true);
                JSONArray events = r.getJSONArray("events");
                Set<String> live = new HashSet<>();
                for (int j = 0; j < events.length(); j++)
                {
                    JSONObject e = events.getJSONObject(j);
                    String event = e.getString("id");
                    // A call is rung on every poll it appears in and added to live. Calls missing
                    // from a poll are stopped below.
                    if (e.has("call"))
                    {
                        String call = e.getString("call");
                        live.add(call);
                        ChatNotices.init(this);
                        ChatRinging.ring(this, call, e.getString("type"));
                    }
                    if (seen.add(event)) ChatNotices.show(this, e.getString("type"), event, false);
                }
                // Once onDestroy has run, what this batch rang is silenced again.
                if (!alive) live.clear();
                ChatRinging.reconcile(live);
                ChatNotices.reconcileCalls(this, live);
                while (seen.size() > 500) { java.util.Iterator<String> i = seen.iterator(); i.next(); i.remove(); }
                // The cursor is saved only after the whole batch is handled, so a failure partway
                // through fetches the batch again.
                after = r.getLong("cursor");
                since = r.getLong("at");
                getSharedPreferences("apochat_notifications", MODE_PRIVATE).edit().putLong("cursor", after).apply();
                JSONObject d = ChatDevice.load(this);
                d.put("identity", r.getJSONObject("identity"));
                ChatDevice.save(this, d);
            }
            catch (ChatDevice.AccessExpired e)
            {
                // Expired access unlinks the device and clears the cursor, so the next start takes
                // a fresh baseline.
                ChatDevice.forget(this);
                getSharedPreferences("apochat_notifications", MODE_PRIVATE).edit().remove("cursor").apply();
                stopSelf();
                return;
            }
            catch (Exception e)
            {
                // Other errors are retried unless the device has no token left.
                if (ChatDevice.load(this).optString("token").isEmpty()) { stopSelf(); return; }
            }
            // The interrupt from onDestroy ends the thread during the pause.
            try { Thread.sleep(3000); } catch (InterruptedException e) { return; }
        }
    }

    @Override public void onDestroy()
    {
        running = false;
        alive = false;
        // Reconciling with an empty set stops all ringing and cancels every call notice.
        ChatRinging.reconcile(Collections.emptySet());
        ChatNotices.reconcileCalls(this, Collections.emptySet());
        if (worker != null) worker.interrupt();
        stopForeground(true);
        super.onDestroy();
    }

    @Override public IBinder onBind(Intent intent) { return null; }
}
