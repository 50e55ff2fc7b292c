package com.normedor.widget;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.media.AudioAttributes;
import android.net.Uri;

/** Memo and prayer notices, one channel per bundled sound. */
final class Notices {
    private Notices() { }

    /** Stable for a sound name, as String.hashCode is defined by the language. */
    static String hash(String sound) {
        return Integer.toHexString(sound.hashCode());
    }

    static void show(Context context, String key, String title, String text, String sound, String link) {
        NotificationManager manager = context.getSystemService(NotificationManager.class);
        String channel = "voice-v1-" + hash(sound);
        // A channel's sound cannot change once made, so an existing channel keeps the user's choices.
        if (manager.getNotificationChannel(channel) == null) {
            NotificationChannel made = new NotificationChannel(channel, sound.equals("prayer_now") ? "Pengingat · waktu salat"
                    : sound.equals("prayer_before") ? "Pengingat · menjelang salat" : "Pengingat · memo", NotificationManager.IMPORTANCE_HIGH);
            made.setSound(Uri.parse("android.resource://" + context.getPackageName() + "/raw/" + sound),
                    new AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_NOTIFICATION_EVENT).build());
            manager.createNotificationChannel(made);
        }
        Intent open = link == null || link.isEmpty() ? new Intent(context, ReminderActivity.class)
                : new Intent(context, MainActivity.class).setAction(Intent.ACTION_VIEW).setData(Uri.parse(link));
        int id = key.hashCode();
        PendingIntent tap = PendingIntent.getActivity(context, id, open.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK),
                PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
        // The key in the data URI keeps each notice's dismiss intent apart.
        PendingIntent close = PendingIntent.getBroadcast(context, id, new Intent(context, AlarmReceiver.class).setAction("dismiss")
                .setData(Uri.parse("normedor-dismiss:///" + Uri.encode(key))).putExtra("key", key),
                PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
        Notification notice = new Notification.Builder(context, channel).setSmallIcon(R.drawable.notification_icon)
                .setContentTitle(title).setContentText(text).setStyle(new Notification.BigTextStyle().bigText(text))
                .setCategory(Notification.CATEGORY_REMINDER).setAutoCancel(true).setContentIntent(tap)
                .addAction(new Notification.Action.Builder(null, "Tutup", close).build()).build();
        try { manager.notify(id, notice); } catch (SecurityException ignored) { }
    }

    static void cancel(Context context, String key) {
        if (key != null) context.getSystemService(NotificationManager.class).cancel(key.hashCode());
    }
}
