/*
 * Persists reminder memos as one JSON array string in a shared preferences file, and formats them
 * for display. The mutators are synchronized. Each reads the whole array, changes it and writes it
 * back with commit. add and remove then call AlarmScheduler.reschedule after the write, and
 * summary picks the earliest pending future memo.
 */
package com.normedor.widget;

import android.content.Context;
import android.content.SharedPreferences;

import java.time.Instant;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.Locale;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONObject;

final class ReminderStore {
    static SharedPreferences prefs(Context context) { return context.getSharedPreferences("reminders-v1", Context.MODE_PRIVATE); }

    static JSONArray memos(Context context) {
        // A missing key reads as an empty array text. Stored text that fails to parse also yields
        // an empty array, so a later add or remove writes a list built from nothing.
        try { return new JSONArray(prefs(context).getString("memos", "[]")); } catch (Exception ignored) { return new JSONArray(); }
    }

    static String when(long millis, String zone) {
        // Formats in the memo's own zone with Indonesian month names: two-digit day, short month,
        // year, then 24-hour time. ZoneId.of throws on an unknown zone id.
        return Instant.ofEpochMilli(millis).atZone(ZoneId.of(zone)).format(DateTimeFormatter.ofPattern("dd MMM yyyy, HH:mm", new Locale("id", "ID")));
    }

    static synchronized void add(Context context, String text, long at, String zone, String sound) throws Exception {
        JSONArray list = memos(context);
        // The cap is checked before appending, so at most 100 memos are ever stored through add.
        if (list.length() >= 100) throw new IllegalArgumentException("Maksimal 100 memo. Hapus memo yang tidak diperlukan.");
        list.put(new JSONObject().put("id", UUID.randomUUID().toString()).put("text", text).put("at", at).put("zone", zone).put("sound", sound).put("done", false));
        // commit writes synchronously, so the reschedule call that follows runs after the new list
        // is stored.
        prefs(context).edit().putString("memos", list.toString()).commit();
        AlarmScheduler.reschedule(context);
    }

    static synchronized void remove(Context context, String id) {
        JSONArray list = memos(context), next = new JSONArray();
        // Keeps every memo whose id differs, so an unknown id rewrites the list unchanged.
        for (int i = 0; i < list.length(); i++) if (!list.optJSONObject(i).optString("id").equals(id)) next.put(list.optJSONObject(i));
        prefs(context).edit().putString("memos", next.toString()).commit();
        AlarmScheduler.reschedule(context);
    }

    static synchronized void done(Context context, String id) {
        JSONArray list = memos(context);
        for (int i = 0; i < list.length(); i++) {
            JSONObject item = list.optJSONObject(i); if (item.optString("id").equals(id)) try { item.put("done", true); } catch (Exception ignored) { }
        }
        prefs(context).edit().putString("memos", list.toString()).commit();
    }

    static String summary(Context context) {
        JSONArray list = memos(context); long now = System.currentTimeMillis();
        JSONObject first = null;
        // Skips done memos and any at or before now. Only a strictly earlier time replaces the
        // current pick, so on a tie the entry earlier in the list wins.
        for (int i = 0; i < list.length(); i++) { JSONObject item = list.optJSONObject(i); if (!item.optBoolean("done") && item.optLong("at") > now && (first == null || item.optLong("at") < first.optLong("at"))) first = item; }
        // A memo stored without a zone is shown in Asia/Jakarta time.
        return first == null ? "Tambah memo & pengingat" : first.optString("text") + "\n" + when(first.optLong("at"), first.optString("zone", "Asia/Jakarta"));
    }
}
