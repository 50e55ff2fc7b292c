/*
 * Rebuilds every exact alarm from the stored memos and cached prayer times. Each alarm is a
 * broadcast to AlarmReceiver whose data URI carries its key, so it can be replaced or cancelled by
 * key alone. Keys armed last time are kept in "scheduled", so the next run cancels them first. The
 * method is synchronized so that two callers cannot interleave cancelling with storing.
 */
package com.normedor.widget;

import android.app.AlarmManager;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;

import java.util.HashSet;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

final class AlarmScheduler {
    /**
     * Exact alarms need explicit permission only from API 31 onward.
     */
    static boolean allowed(Context context) {
        return Build.VERSION.SDK_INT < 31 || context.getSystemService(AlarmManager.class).canScheduleExactAlarms();
    }
    /**
     * Intent matching ignores extras but compares action and data. A null payload therefore still
     * matches an armed alarm for cancelling, and FLAG_UPDATE_CURRENT swaps in the new payload.
     */
    static PendingIntent intent(Context context, String key, JSONObject data) {
        Intent alarm = new Intent(context, AlarmReceiver.class).setAction("alarm")
                .setData(Uri.parse("normedor-alarm:///" + Uri.encode(key)));
        if (data != null) alarm.putExtra("data", data.toString());
        return PendingIntent.getBroadcast(context, 0, alarm, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }
    static synchronized void reschedule(Context context) {
        SharedPreferences p = ReminderStore.prefs(context);
        AlarmManager manager = context.getSystemService(AlarmManager.class);
        // Cancelling everything first means deleted memos or changed settings leave no stale
        // alarms.
        for (String old : p.getStringSet("scheduled", java.util.Collections.emptySet()))
            manager.cancel(intent(context, old, null));
        Set<String> active = new HashSet<>();
        long now = System.currentTimeMillis();
        // Without exact-alarm permission or notifications, the stored set is emptied and nothing
        // is armed.
        if (!allowed(context) || !context.getSystemService(NotificationManager.class).areNotificationsEnabled()) {
            p.edit().putStringSet("scheduled", active).apply(); HomeWidget.redrawAll(context); return;
        }
        JSONArray memos = ReminderStore.memos(context);
        for (int i = 0; i < memos.length(); i++) {
            JSONObject memo = memos.optJSONObject(i);
            // Only undone future memos are armed. The copy gets "kind" added without altering the
            // stored element, and a failing memo is skipped alone.
            if (!memo.optBoolean("done") && memo.optLong("at") > now)
                try { put(context, manager, active, "memo-" + memo.optString("id"),
                        new JSONObject(memo.toString()).put("kind", "memo")); }
                catch (Exception ignored) { }
        }
        if (p.getBoolean("prayers", false)) try {
            JSONObject cache = new JSONObject(p.getString("prayerCache", "{}"));
            String city = p.getString("city", "31.71"); java.time.ZoneId zone = java.time.ZoneId.of(p.getString("zone", "Asia/Jakarta"));
            // A cache for another city throws, skipping all prayer alarms.
            if (!cache.optString("city").equals(city)) throw new Exception();
            JSONArray days = cache.getJSONArray("days"); int before = p.getInt("before", 5);
            // Lead time is 5 or 10 minutes; any other value becomes 0, meaning no early reminder.
            if (before != 5 && before != 10) before = 0;
            for (int day = 0; day < days.length(); day++) {
                JSONObject item = days.getJSONObject(day); if (!item.optBoolean("available")) continue;
                // STRICT parsing rejects impossible days. That throw stops the remaining prayers,
                // but alarms already armed stay in active and are stored.
                java.time.LocalDate date = java.time.LocalDate.parse(item.getString("date"), java.time.format.DateTimeFormatter.ofPattern("dd-MM-uuuu").withResolverStyle(java.time.format.ResolverStyle.STRICT));
                JSONArray times = item.getJSONArray("times");
                for (int t = 0; t < times.length(); t++) {
                    JSONObject time = times.getJSONObject(t); String label = time.optString("label");
                    if (!MemoParser.prayer(label)) continue;
                    long at = date.atTime(java.time.LocalTime.parse(time.getString("time"))).atZone(zone).toInstant().toEpochMilli();
                    if (p.getBoolean("atPrayer", true) && at > now) put(context, manager, active, "prayer-" + at,
                            new JSONObject().put("at", at).put("kind", "prayer")
                                    .put("text", "Waktu " + time.getString("label") + " telah tiba.")
                                    .put("sound", "prayer_now").put("city", city));
                    // With before 10, beforeAt is at minus 600000 ms. Its key uses the prayer
                    // instant, not the reminder instant.
                    long beforeAt = at - (before * 60000L);
                    if (before > 0 && beforeAt > now) put(context, manager, active, "before-" + at,
                            new JSONObject().put("at", beforeAt).put("kind", "prayer")
                                    .put("text", time.getString("label") + " akan tiba dalam " + before + " menit.")
                                    .put("sound", "prayer_before").put("city", city));
                }
            }
        } catch (Exception ignored) { }
        // Only keys actually armed are stored, so the next run cancels exactly those.
        p.edit().putStringSet("scheduled", active).apply(); HomeWidget.redrawAll(context);
    }
    /**
     * setAlarmClock also takes an intent that opens ReminderActivity. A SecurityException leaves
     * the key unrecorded, and other exceptions reach the caller.
     */
    static void put(Context context, AlarmManager manager, Set<String> active, String key, JSONObject data) throws Exception {
        try { manager.setAlarmClock(new AlarmManager.AlarmClockInfo(data.getLong("at"),
                PendingIntent.getActivity(context, 0, new Intent(context, ReminderActivity.class), PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE)),
                intent(context, key, data)); active.add(key); }
        catch (SecurityException ignored) { }
    }
}
