/*
 * Drives the reminder screen, alarm delivery and the widget's memo line in Robolectric. It checks
 * that memos and prayer reminders arm AlarmManager alarms, and that those alarms post notices or
 * start the voice service. setUp pins the system clock to this instance's now, so alarm times the
 * tests compute from now match what the code schedules. Before an alarm is fired, the clock is
 * moved to its trigger time. The helpers find views by text or hint, fill the memo form, press
 * buttons and idle the main looper, so posted work finishes before each assertion.
 */
package com.normedor.widget;

import static java.time.format.DateTimeFormatter.ofPattern;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.appwidget.AppWidgetManager;
import android.app.job.JobScheduler;
import android.app.job.JobService;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.time.LocalDate;
import java.time.LocalTime;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.time.temporal.ChronoUnit;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;

import standin.HomeScreen;
import standin.StandIns;

/** The app's classes are instrumented so that they read the host's clock, which the tests set. */
@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = "com.normedor.widget")
public class RemindersTest {
    final Context context = RuntimeEnvironment.getApplication();
    /**
     * Captured once per test instance and written into SystemClock by setUp; the prayer test
     * expects alarms only for times strictly after it.
     */
    final long now = System.currentTimeMillis();
    ShadowAlarmManager alarms;

    @Before public void setUp() {
        StandIns.install();
        SystemClock.setCurrentTimeMillis(now);
        // Exact alarms are allowed by default; the widget test turns them off to show the memo
        // line still updates with nothing scheduled.
        ShadowAlarmManager.setCanScheduleExactAlarms(true);
        alarms = shadowOf(context.getSystemService(AlarmManager.class));
    }

    /**
     * Runs everything queued on the main looper, so clicks and alarm deliveries finish before the
     * next assertion reads their effects.
     */
    static void idle() { shadowOf(Looper.getMainLooper()).idle(); }

    ReminderActivity screen(Intent intent) {
        return Robolectric.buildActivity(ReminderActivity.class, intent.setClass(context, ReminderActivity.class)).setup().get();
    }

    /** The first view whose text or hint is the given one. */
    static TextView find(View view, String text) {
        // Depth-first: the view itself is checked before its children, which are visited in order,
        // so the first match in layout order wins; null means nothing in the subtree matched.
        if (view instanceof TextView && (text.equals(((TextView) view).getText().toString())
                || text.equals(String.valueOf(((TextView) view).getHint())))) return (TextView) view;
        if (view instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
            TextView found = find(((ViewGroup) view).getChildAt(i), text);
            if (found != null) return found;
        }
        return null;
    }

    /**
     * If no view carries the label, find returns null and the click throws, which fails the test.
     */
    static void click(ReminderActivity screen, String label) { find(screen.getWindow().getDecorView(), label).performClick(); idle(); }

    static String add(ReminderActivity screen, String text, ZonedDateTime at) {
        View root = screen.getWindow().getDecorView();
        find(root, "Tulis memo…").setText(text);
        // Date and time are typed in the formats the hints show; for example 18 December 2026 at
        // 07:30 becomes 18-12-2026 and 07:30, so seconds are dropped.
        find(root, "Tanggal (18-12-2026)").setText(at.format(ofPattern("dd-MM-yyyy")));
        find(root, "Jam (07:30)").setText(at.format(ofPattern("HH:mm")));
        click(screen, "Tambah memo");
        // The status text is returned so callers can assert the screen's acceptance or refusal
        // message.
        return screen.status.getText().toString();
    }

    List<Notification> notices() { return shadowOf(context.getSystemService(NotificationManager.class)).getAllNotifications(); }

    @Test public void memoAddedOnScreenArmsAlarmThatPostsNoticeAndTutupDismissesIt() throws Exception {
        // Truncated to the minute because the form only carries HH:mm, and two minutes ahead keeps
        // it in the future, so the armed trigger equals this instant exactly.
        ZonedDateTime due = ZonedDateTime.now(ZoneId.of("Asia/Jakarta")).plusMinutes(2).truncatedTo(ChronoUnit.MINUTES);
        ReminderActivity screen = screen(new Intent());
        add(screen, "Beli obat", due);
        // The memo must be armed as an alarm clock whose trigger time equals the due instant in
        // epoch millis.
        assertEquals(due.toInstant().toEpochMilli(), context.getSystemService(AlarmManager.class).getNextAlarmClock().getTriggerTime());
        assertNotNull(find(screen.list, "Hapus memo"));

        ScheduledAlarm alarm = alarms.peekNextScheduledAlarm();
        // The clock moves to the trigger time before firing, so delivery happens at the due time
        // rather than two minutes early.
        SystemClock.setCurrentTimeMillis(alarm.triggerAtTime);
        alarms.fireAlarm(alarm);
        idle();
        assertEquals(1, notices().size());
        Notification notice = notices().get(0);
        assertEquals("Pengingat Anda", notice.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertEquals("Beli obat", notice.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        // The channel id carries Notices.hash of the sound name, and that channel's sound must
        // point at the raw resource of the same name.
        assertEquals("voice-v1-" + Notices.hash("apochat_message"), notice.getChannelId());
        assertTrue(context.getSystemService(NotificationManager.class).getNotificationChannel(notice.getChannelId())
                .getSound().toString().endsWith("/raw/apochat_message"));
        assertEquals(ReminderActivity.class.getName(), shadowOf(notice.contentIntent).getSavedIntent().getComponent().getClassName());
        // Delivering the memo marks it done in the store.
        assertTrue(ReminderStore.memos(context).getJSONObject(0).getBoolean("done"));

        // The first action is Tutup; sending its PendingIntent must cancel the notice.
        assertEquals("Tutup", notice.actions[0].title.toString());
        notice.actions[0].actionIntent.send();
        idle();
        assertEquals(0, notices().size());
    }

    @Test public void prayerRemindersSavedForCityArmBeforeAndAtAlarmsAndAtAlarmStartsVoice() throws Exception {
        // City and zone arrive as extras; the cached prayer times are read in that zone below.
        ReminderActivity screen = screen(new Intent().putExtra("city", "73.71").putExtra("zone", "Asia/Makassar"));
        click(screen, "Pengingat salat menyala");
        click(screen, "10 menit sebelumnya");
        click(screen, "Simpan pengingat salat");
        // Saving must leave at least one non-periodic job pending; running the jobs fills the
        // prayer cache the rest of the test reads.
        assertTrue(context.getSystemService(JobScheduler.class).getAllPendingJobs().stream().anyMatch(job -> !job.isPeriodic()));
        List<JobService> ran = HomeScreen.runJobs(context);
        ChatToolsTest.until(() -> ran.stream().allMatch(job -> shadowOf(job).getIsJobFinished()));

        JSONObject cache = new JSONObject(ReminderStore.prefs(context).getString("prayerCache", "{}"));
        assertEquals("73.71", cache.getString("city"));
        // Alarms are keyed by trigger time, so each expected instant can be looked up directly.
        Map<Long, ScheduledAlarm> armed = new HashMap<>();
        for (ScheduledAlarm alarm : alarms.getScheduledAlarms()) armed.put(alarm.triggerAtTime, alarm);
        long first = Long.MAX_VALUE;
        int expected = 0;
        JSONArray days = cache.getJSONArray("days");
        for (int d = 0; d < days.length(); d++) {
            JSONArray times = days.getJSONObject(d).getJSONArray("times");
            LocalDate date = LocalDate.parse(days.getJSONObject(d).getString("date"), ofPattern("dd-MM-yyyy"));
            for (int t = 0; t < times.length(); t++) {
                // Only the five prayer labels get alarms; any other entry in a day's times is
                // skipped.
                if (!Arrays.asList("Subuh", "Zuhur", "Asar", "Magrib", "Isya").contains(times.getJSONObject(t).getString("label"))) continue;
                long at = date.atTime(LocalTime.parse(times.getJSONObject(t).getString("time"))).atZone(ZoneId.of("Asia/Makassar")).toInstant().toEpochMilli();
                // Each prayer after now needs an alarm at its time, and a second one 600000 ms
                // (ten minutes) earlier when that is still after now; a prayer five minutes away
                // gets only the at-time alarm.
                if (at > now) { assertTrue(armed.containsKey(at)); expected++; first = Math.min(first, at); }
                if (at - 600_000 > now) { assertTrue(armed.containsKey(at - 600_000)); expected++; }
            }
        }
        // Equal counts mean nothing else is armed: no past prayers and no other labels.
        assertEquals(expected, armed.size());

        // The earliest at-time alarm is fired at its own time, and its delivery must start
        // PrayerVoiceService with text ending in telah tiba.
        SystemClock.setCurrentTimeMillis(first);
        alarms.fireAlarm(armed.get(first));
        idle();
        Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        assertEquals(PrayerVoiceService.class.getName(), started.getComponent().getClassName());
        assertTrue(started.getStringExtra("text").endsWith("telah tiba."));
    }

    @Test public void timelyHoldsWithinToleranceOnEitherSide() {
        // The tolerance is inclusive on both sides: with 10000 and a tolerance of 3000, 7000 and
        // 13000 pass while 6999 and 13001 fail.
        assertTrue(MemoParser.timely(10_000, 13_000, 3_000));
        assertTrue(MemoParser.timely(10_000, 7_000, 3_000));
        assertFalse(MemoParser.timely(10_000, 13_001, 3_000));
        assertFalse(MemoParser.timely(10_000, 6_999, 3_000));
    }

    void deliverPrayer(long at, String city) throws Exception {
        // Builds the PendingIntent a before-alarm carries, with the given due time and city, and
        // sends it directly instead of waiting on AlarmManager.
        AlarmScheduler.intent(context, "before-" + at, new JSONObject().put("at", at).put("kind", "prayer")
                .put("text", "Asar akan tiba dalam 5 menit.").put("sound", "prayer_before").put("city", city)).send();
        idle();
    }

    @Test public void staleOrOtherCityPrayerAlarmPostsNothing() throws Exception {
        ReminderStore.prefs(context).edit().putBoolean("prayers", true).putString("city", "31.71").commit();
        // Due 180001 ms ago is one millisecond past a three-minute window and is dropped; a city
        // other than the saved one is dropped even when the alarm is on time.
        deliverPrayer(now - 180_001, "31.71");
        deliverPrayer(now, "32.73");
        assertEquals(0, notices().size());
        // Exactly 180000 ms late is still delivered, so the window's edge is inclusive.
        deliverPrayer(now - 180_000, "31.71");
        assertEquals(1, notices().size());
    }

    @Test public void screenRefusesBadMemosAndRemovingMemoCancelsItsAlarm() throws Exception {
        ReminderActivity screen = screen(new Intent());
        ZonedDateTime tomorrow = ZonedDateTime.now(ZoneId.of("Asia/Jakarta")).plusDays(1);
        // A text of only whitespace counts as empty.
        assertEquals("Tulis isi memo dahulu.", add(screen, " ", tomorrow));
        // Two days before tomorrow is yesterday, so the time has already passed.
        assertEquals("Waktu memo sudah lewat. Pilih waktu mendatang.", add(screen, "Rapat", tomorrow.minusDays(2)));
        // 24:30 is not a valid time of day, so parsing fails and the status explains why.
        find(screen.getWindow().getDecorView(), "Jam (07:30)").setText("24:30");
        click(screen, "Tambah memo");
        assertTrue(screen.status.getText().toString().startsWith("Tanggal atau jam tidak terbaca."));
        // None of the three refusals stored a memo or armed an alarm.
        assertEquals(0, ReminderStore.memos(context).length());
        assertTrue(alarms.getScheduledAlarms().isEmpty());

        add(screen, "Rapat", tomorrow);
        assertEquals(1, alarms.getScheduledAlarms().size());
        // Removing the memo deletes it from the store and cancels both its alarm and the alarm
        // clock entry.
        click(screen, "Hapus memo");
        assertEquals(0, ReminderStore.memos(context).length());
        assertTrue(alarms.getScheduledAlarms().isEmpty());
        assertNull(context.getSystemService(AlarmManager.class).getNextAlarmClock());
    }

    @Test public void widgetMemoLineFollowsTheScreenWithoutExactAlarms() throws Exception {
        ShadowAlarmManager.setCanScheduleExactAlarms(false);
        int id = HomeScreen.place(context, CustomWidget.class);
        // The custom widget is set to show only the memo component, so its memo line is the one
        // under test.
        context.getSharedPreferences("widget-" + id, 0).edit().putString("mode", "custom")
                .putStringSet("components", WidgetChoices.set("memo")).commit();
        ReminderActivity screen = screen(new Intent());
        add(screen, "Rapat", ZonedDateTime.now(ZoneId.of("Asia/Jakarta")).plusDays(1));
        TextView line = shadowOf(AppWidgetManager.getInstance(context)).getViewFor(id).findViewById(R.id.memo);
        // The line starts with the memo text and a newline, with more after it.
        assertTrue(line.getText().toString().startsWith("Rapat\n"));
        // With exact alarms denied, the memo is saved and shown but nothing is scheduled.
        assertTrue(alarms.getScheduledAlarms().isEmpty());
        click(screen, "Hapus memo");
        line = shadowOf(AppWidgetManager.getInstance(context)).getViewFor(id).findViewById(R.id.memo);
        // With no memos left, the line falls back to the add prompt.
        assertEquals("Tambah memo & pengingat", line.getText().toString());
    }
}
