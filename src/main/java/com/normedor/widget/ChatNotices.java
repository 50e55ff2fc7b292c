/*
 * Creates the app's notification channels and posts its notices: per-type notices from show,
 * incoming-call notices from showCall, and the service notice from ongoing. init runs before
 * posting so that every channel used exists, and on the first run it moves each type's v1 settings
 * into a new v2 channel. The process-wide sets seen and activeCalls drop repeated event ids and
 * track posted call notices, so reconcileCalls can cancel the calls the server no longer reports.
 */
package com.normedor.widget;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Person;
import android.content.Context;
import android.content.Intent;
import android.media.AudioAttributes;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.Set;

final class ChatNotices
{
    /**
     * TYPES and NAMES are parallel. One index picks a type's preference key, channel and title.
     */
    static final String[] TYPES = {"message", "audio", "video", "document", "location", "request"};
    static final String[] NAMES = {"Pesan masuk", "Telepon masuk", "Video call masuk", "Dokumen masuk", "Lokasi masuk", "Permintaan teman / sambungan"};
    /**
     * Insertion order lets show evict the oldest ids first once more than 512 are held.
     */
    static final Set<String> seen = Collections.synchronizedSet(new LinkedHashSet<>());
    /**
     * Holds the call ids whose notice showCall posted; cancelCallNotice removes them.
     */
    static final Set<String> activeCalls = Collections.synchronizedSet(new LinkedHashSet<>());

    static String id(String t)
    {
        return "apochat_" + t + "_v2";
    }

    static Uri original(Context c, String t)
    {
        // Audio and video use their own bundled tone. Every other type shares the message tone.
        return Uri.parse("android.resource://" + c.getPackageName() + "/raw/apochat_" + (t.equals("audio") || t.equals("video") ? t : "message"));
    }

    static void init(Context c)
    {
        NotificationManager m = c.getSystemService(NotificationManager.class);
        for (int i = 0; i < TYPES.length; i++)
        {
            String t = TYPES[i];
            // An existing v2 channel is skipped, so the user's later changes to it are never
            // overwritten.
            if (m.getNotificationChannel(id(t)) != null) continue;
            NotificationChannel p = m.getNotificationChannel("apochat_" + t + "_v1");
            // A v1 channel, if present, supplies importance and vibration. Otherwise the channel
            // starts at high importance with vibration on.
            NotificationChannel ch = new NotificationChannel(id(t), "ApoChat · " + NAMES[i], p == null ? NotificationManager.IMPORTANCE_HIGH : p.getImportance());
            ch.setDescription("Nada orisinal ApoChat. Pilih Suara untuk memakai nada dari HP. Mode senyap dan Jangan Ganggu tetap berlaku.");
            ch.enableVibration(p == null || p.shouldVibrate());
            ch.setLockscreenVisibility(Notification.VISIBILITY_PRIVATE);
            boolean call = t.equals("audio") || t.equals("video");
            Uri sound = original(c, t);
            if (p != null)
            {
                Uri old = p.getSound();
                Uri defaultSound = call ? Settings.System.DEFAULT_RINGTONE_URI : Settings.System.DEFAULT_NOTIFICATION_URI;
                // Keep the old channel's sound unless it was just the untouched system default
                if (old == null || Build.VERSION.SDK_INT >= Build.VERSION_CODES.R && p.hasUserSetSound() || !defaultSound.equals(old)) sound = old;
            }
            ch.setSound(sound, new AudioAttributes.Builder().setUsage(call ? AudioAttributes.USAGE_NOTIFICATION_RINGTONE : AudioAttributes.USAGE_NOTIFICATION).build());
            m.createNotificationChannel(ch);
        }
        // This channel is re-created on every call. Its low importance keeps the ongoing service
        // notice from alerting.
        m.createNotificationChannel(new NotificationChannel(id("service"), "ApoChat · status layanan", NotificationManager.IMPORTANCE_LOW));
        if (m.getNotificationChannel(CallAlertRules.CHANNEL) == null)
        {
            NotificationChannel ch = new NotificationChannel(CallAlertRules.CHANNEL, "ApoChat · Layar panggilan masuk", NotificationManager.IMPORTANCE_HIGH);
            ch.setDescription("Menampilkan telepon dan video call masuk di atas aplikasi lain dan di layar kunci. Nada dering mengikuti kategori Telepon masuk dan Video call masuk.");
            // This channel has no sound and only vibrates. It is created only once, so the user's
            // changes to it survive.
            ch.setSound(null, null);
            ch.enableVibration(true);
            ch.setVibrationPattern(new long[]{0, 700, 350, 700, 350, 700});
            ch.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
            m.createNotificationChannel(ch);
        }
    }

    static void showCall(Context c, String type, String callId)
    {
        if (PlayMode.restricted(c) || !CallAlertRules.callId(callId) || !CallAlertRules.kind(type) || ChatWebActivity.chatVisible()) return;
        NotificationManager m = c.getSystemService(NotificationManager.class);
        if (m == null) return;
        init(c);
        // canUseFullScreenIntent exists only from API 34, so older versions pass false.
        boolean full = CallAlertRules.fullScreenPossible(Build.VERSION.SDK_INT, Build.VERSION.SDK_INT >= 34 && m.canUseFullScreenIntent());
        int id = CallAlertRules.notificationId(callId);
        // Request codes id, id+1 and id+2 keep open, answer and silence separate. Decline reuses
        // id, but it is a broadcast, so it does not replace open.
        PendingIntent open = PendingIntent.getActivity(c, id, IncomingCallActivity.intent(c, callId, type, false), PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        PendingIntent answer = PendingIntent.getActivity(c, id + 1, IncomingCallActivity.intent(c, callId, type, true), PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        PendingIntent decline = PendingIntent.getBroadcast(c, id, new Intent(c, CallActionReceiver.class).setAction(CallActionReceiver.DECLINE).putExtra("call", callId), PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        // The data URI makes each call's silence intent distinct, so one call never overwrites
        // another call's extras.
        PendingIntent silence = PendingIntent.getBroadcast(c, id + 2, new Intent(c, ChatSilenceReceiver.class).setAction("silence").setData(Uri.parse("normedor-silence:///call:" + callId)).putExtra("event", "call:" + callId), PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        Notification basic = callNotification(c, type, open, silence, full).addAction(new Notification.Action.Builder(null, "Tolak", decline).build()).addAction(new Notification.Action.Builder(null, "Jawab", answer).build()).build();
        Notification call = null;
        // CallStyle needs API 31. If building it throws, call stays null and only the plain notice
        // is tried.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S && full)
        {
            try
            {
                call = callNotification(c, type, open, silence, true).setStyle(Notification.CallStyle.forIncomingCall(new Person.Builder().setName("Kontak ApoChat").setImportant(true).build(), decline, answer)).build();
            }
            catch (RuntimeException ignored) { }
        }
        // Try the call-style notification first, fall back to the plain one
        Notification[] candidates = call == null ? new Notification[]{basic} : new Notification[]{call, basic};
        // The first notify that succeeds records the call and ends the loop. If both throw,
        // nothing is posted and activeCalls is unchanged.
        for (Notification item : candidates)
        {
            try
            {
                m.notify(id, item);
                activeCalls.add(callId);
                break;
            }
            catch (RuntimeException ignored) { }
        }
    }

    private static Notification.Builder callNotification(Context c, String type, PendingIntent open, PendingIntent silence, boolean full)
    {
        // Posted on the silent call-screen channel, ongoing and never auto-cancelled, with a
        // 45-second timeout. Its delete intent is the silence broadcast.
        Notification.Builder b = new Notification.Builder(c, CallAlertRules.CHANNEL)
            .setSmallIcon(R.drawable.notification_icon)
            .setContentTitle(CallAlertRules.title(type))
            .setContentText("Ketuk Jawab untuk membuka ApoChat.")
            .setCategory(Notification.CATEGORY_CALL)
            .setVisibility(Notification.VISIBILITY_PUBLIC)
            .setOngoing(true).setAutoCancel(false).setContentIntent(open).setDeleteIntent(silence)
            .setTimeoutAfter(CallAlertRules.RING_LIMIT_MS);
        if (full) b.setFullScreenIntent(open, true);
        return b;
    }

    static void cancelCallNotice(Context c, String callId)
    {
        if (!CallAlertRules.callId(callId)) return;
        NotificationManager m = c.getSystemService(NotificationManager.class);
        if (m != null) m.cancel(CallAlertRules.notificationId(callId));
        // activeCalls is cleared even when no manager is available.
        activeCalls.remove(callId);
    }

    static void cancelCall(Context c, String callId)
    {
        if (!CallAlertRules.callId(callId)) return;
        cancelCallNotice(c, callId);
        IncomingCallActivity.dismiss(callId);
    }

    static void reconcileCalls(Context c, Set<String> live)
    {
        // Iterates over a copy because cancelCall removes ids from activeCalls. For example,
        // activeCalls {a, b} with live {b} cancels only a.
        for (String id : new ArrayList<>(activeCalls)) if (!live.contains(id)) cancelCall(c, id);
    }

    static PendingIntent open(Context c, boolean nearby)
    {
        Intent i = new Intent(c, nearby ? OfflineActivity.class : ChatWebActivity.class).setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // Separate request codes let the nearby and online open intents exist side by side.
        int request = nearby ? 0x264 : 0x265;
        return PendingIntent.getActivity(c, request, i, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }

    static void show(Context c, String type, String eventId, boolean nearby)
    {
        if (PlayMode.restricted(c) || eventId == null || eventId.length() > 160) return;
        // The check-and-add and the trimming share one lock, so concurrent callers cannot both
        // accept an id. Nearby notices reuse fixed ids, so each one replaces the last instead.
        synchronized (seen)
        {
            if (!seen.add(eventId) && !nearby) return;
            while (seen.size() > 512) { Iterator<String> it = seen.iterator(); it.next(); it.remove(); }
        }
        int idx = 0;
        // An unknown type keeps idx 0 and is treated as a message for the preference, channel and
        // title. The raw type string still decides the call branches below.
        for (int i = 0; i < TYPES.length; i++) if (TYPES[i].equals(type)) idx = i;
        if (!c.getSharedPreferences("apochat_notifications", Context.MODE_PRIVATE).getBoolean(TYPES[idx], true)) return;
        init(c);
        // Only online events shaped call:<id> with a valid id go to showCall. For example,
        // call:abc passes abc.
        if ((type.equals("audio") || type.equals("video")) && !nearby && eventId.startsWith("call:") && CallAlertRules.callId(eventId.substring(5)))
        {
            showCall(c, type, eventId.substring(5));
            return;
        }
        Notification.Builder n = new Notification.Builder(c, ChatMessageTones.channel(c, TYPES[idx]))
            .setSmallIcon(R.drawable.notification_icon)
            .setContentTitle(NAMES[idx])
            .setContentText(nearby ? "ApoChat Sekitar · buka untuk melihat." : "ApoChat · buka untuk melihat.")
            .setVisibility(Notification.VISIBILITY_PRIVATE)
            .setAutoCancel(true).setContentIntent(open(c, nearby))
            .setCategory(type.equals("audio") || type.equals("video") ? Notification.CATEGORY_CALL : Notification.CATEGORY_MESSAGE)
            .setTimeoutAfter(type.equals("audio") || type.equals("video") ? CallAlertRules.RING_LIMIT_MS : 3600000L);
        if (type.equals("audio") || type.equals("video"))
        {
            // The event id in the data URI keeps each ringing event's silence intent separate
            // despite the shared request code 0.
            PendingIntent stop = PendingIntent.getBroadcast(c, 0, new Intent(c, ChatSilenceReceiver.class).setAction("silence").setData(Uri.parse("normedor-silence:///" + eventId)).putExtra("event", eventId), PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
            n.setGroup("apochat-ringing").setGroupAlertBehavior(Notification.GROUP_ALERT_SUMMARY).setDeleteIntent(stop).addAction(new Notification.Action.Builder(null, "Senyapkan", stop).build());
        }
        // The notification id is the event id's hash, so a matching hash replaces an earlier
        // notice. If a SecurityException drops this notice, the id stays in seen and is not
        // retried.
        try { c.getSystemService(NotificationManager.class).notify(eventId.hashCode(), n.build()); } catch (SecurityException ignored) { }
    }

    static Notification ongoing(Context c, String text, Class<?> service)
    {
        init(c);
        Intent stop = new Intent(c, service).setAction("stop");
        // Request codes differ per service class, so each service keeps its own stop intent.
        PendingIntent p = PendingIntent.getService(c, service == OfflineService.class ? 0x266 : 0x267, stop, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        return new Notification.Builder(c, id("service")).setSmallIcon(R.drawable.notification_icon).setContentTitle("ApoChat aktif").setContentText(text)
            .setOngoing(true)
            .setContentIntent(PendingIntent.getActivity(c, 0x268, new Intent(c, ChatToolsActivity.class), PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE))
            .addAction(new Notification.Action.Builder(null, "Hentikan", p).build()).build();
    }

    static void settings(Activity c, String type)
    {
        init(c);
        if (type.equals("message")) ChatMessageTones.show(c);
        else systemSettings(c, type);
    }

    static void systemSettings(Activity c, String type)
    {
        init(c);
        // Opens the page of the channel in use, which for messages may be a chosen tone channel.
        c.startActivity(new Intent(Settings.ACTION_CHANNEL_NOTIFICATION_SETTINGS).putExtra(Settings.EXTRA_APP_PACKAGE, c.getPackageName()).putExtra(Settings.EXTRA_CHANNEL_ID, ChatMessageTones.channel(c, type)));
    }
}
