/*
 * Delivers reminder broadcasts. A "dismiss" action cancels one notice. An "alarm" action shows one
 * scheduled memo or prayer reminder from the JSON payload and key URI built by
 * AlarmScheduler.intent. Any other action rebuilds all alarms and reminder jobs.
 */
package com.normedor.widget;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import org.json.JSONArray;
import org.json.JSONObject;

public class AlarmReceiver extends BroadcastReceiver {
    @Override public void onReceive(Context context, Intent intent) {
        // While PlayMode.restricted holds, nothing runs, not even rescheduling.
        if (PlayMode.restricted(context)) return;
        if ("dismiss".equals(intent.getAction())) Notices.cancel(context, intent.getStringExtra("key"));
        else if (!"alarm".equals(intent.getAction())) {
            AlarmScheduler.reschedule(context);
            ReminderJob.schedule(context);
            ReminderJob.now(context);
        } else try {
            // A missing or malformed payload throws, and the outer catch ends handling with no
            // notice.
            JSONObject data = new JSONObject(intent.getStringExtra("data"));
            // The key is the whole data URI, so the notice it shows can later be dismissed by the
            // same key.
            String kind = data.optString("kind"), key = intent.getData().toString();
            long at = data.optLong("at"), now = System.currentTimeMillis();
            boolean memo = "memo".equals(kind);
            // The tolerance is 3600000 ms (one hour) for memos and 180000 ms (three minutes) for
            // prayers.
            long tolerance = memo ? 3600000L : 180000L;
            if (!MemoParser.timely(at, now, tolerance)) return;
            if (memo) {
                // The memo must still be stored and not done. Marking it done first keeps
                // reschedule from arming it again.
                boolean found = false;
                JSONArray list = ReminderStore.memos(context);
                for (int i = 0; i < list.length(); i++) {
                    JSONObject m = list.optJSONObject(i);
                    if (m.optString("id").equals(data.optString("id")) && !m.optBoolean("done")) found = true;
                }
                if (!found) return;
                ReminderStore.done(context, data.optString("id"));
            } else if (!ReminderStore.prefs(context).getBoolean("prayers", false)
                    || !data.optString("city").equals(ReminderStore.prefs(context).getString("city", "31.71"))) return;
            // A "prayer_now" alarm first tries the voice service. If that start throws a
            // RuntimeException, it falls back to an ordinary notice.
            if (data.optString("sound").equals("prayer_now")) try {
                context.startForegroundService(new Intent(context, PrayerVoiceService.class)
                        .putExtra("key", key).putExtra("text", data.optString("text")));
                HomeWidget.redrawAll(context); return;
            } catch (RuntimeException ignored) { }
            Notices.show(context, key, memo ? "Pengingat Anda" : "Pengingat salat",
                    data.optString("text"), data.optString("sound"), "");
            HomeWidget.redrawAll(context);
        } catch (Exception ignored) { }
    }
}
