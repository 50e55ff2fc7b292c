/*
 * Lets the user pick the sound for incoming-message notifications. show lists three bundled tones
 * plus a system-settings entry. preview plays the chosen tone in a dialog, and on confirm apply
 * creates a new channel with that sound and stores its id under messageChannel. channel reads that
 * id back so message notices and the settings page use the chosen channel, and falls back to the
 * fixed ChatNotices id.
 */
package com.normedor.widget;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.media.AudioAttributes;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.widget.Toast;

final class ChatMessageTones
{
    /**
     * NAMES has one more entry than FILES and RES. Index 3 is the system-settings choice, so
     * preview and apply may only get indexes 0 to 2, which show ensures.
     */
    private static final String[] NAMES = {"Sapaan · 4,2 detik", "Orbit · 3,6 detik", "Taut · 4,8 detik", "Pilih nada dari HP"};
    private static final String[] FILES = {"apochat_message", "apochat_message_orbit", "apochat_message_taut"};
    private static final int[] RES = {R.raw.apochat_message, R.raw.apochat_message_orbit, R.raw.apochat_message_taut};

    static String channel(Context c, String type)
    {
        if (!type.equals("message")) return ChatNotices.id(type);
        String id = c.getSharedPreferences("apochat_notifications", Context.MODE_PRIVATE).getString("messageChannel", "");
        // The stored id is used only if it has the shape apply writes and the channel still
        // exists. For example, a stored apochat_message_choice_1700000000000 whose channel the
        // user deleted falls back to apochat_message_v2.
        return id.matches("apochat_message_choice_[0-9]{1,18}") && c.getSystemService(NotificationManager.class).getNotificationChannel(id) != null ? id : ChatNotices.id(type);
    }

    static void show(Activity c)
    {
        new AlertDialog.Builder(c).setTitle("Nada pesan ApoChat").setItems(NAMES, (d, w) ->
        {
            if (w == 3) ChatNotices.systemSettings(c, "message");
            else preview(c, w);
        }).setNegativeButton("Tutup", null).show();
    }

    static void preview(Activity c, int w)
    {
        // A one-slot array lets the lambdas replace and clear the player. stop is idempotent and
        // runs on replay, confirm, dismiss, completion and failure, so at most one player is held.
        MediaPlayer[] ref = new MediaPlayer[1];
        Runnable stop = () -> { if (ref[0] != null) { ref[0].release(); ref[0] = null; } };
        AlertDialog d = new AlertDialog.Builder(c).setTitle(NAMES[w]).setMessage("Nada orisinal ApoChat. Pilih Dengarkan untuk pratinjau, lalu Gunakan jika sesuai.").setPositiveButton("Gunakan", (i, b) -> { stop.run(); apply(c, w); }).setNegativeButton("Batal", null).setNeutralButton("Dengarkan", null).create();
        d.setOnDismissListener(i -> stop.run());
        // The neutral listener is attached after show so that tapping it plays the tone without
        // closing the dialog.
        d.setOnShowListener(i -> d.getButton(DialogInterface.BUTTON_NEUTRAL).setOnClickListener(v ->
        {
            stop.run();
            AudioManager a = c.getSystemService(AudioManager.class);
            NotificationManager n = c.getSystemService(NotificationManager.class);
            // Nothing plays unless the ringer is normal and no Do Not Disturb filter is active.
            if (a.getRingerMode() != AudioManager.RINGER_MODE_NORMAL || n.getCurrentInterruptionFilter() != NotificationManager.INTERRUPTION_FILTER_ALL) { Toast.makeText(c, "HP sedang senyap atau Jangan Ganggu.", Toast.LENGTH_SHORT).show(); return; }
            try
            {
                ref[0] = MediaPlayer.create(c, RES[w], new AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_NOTIFICATION).setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION).build(), AudioManager.AUDIO_SESSION_ID_GENERATE);
                if (ref[0] != null) { ref[0].setOnCompletionListener(m -> stop.run()); ref[0].start(); }
            }
            catch (Exception e)
            {
                stop.run();
            }
        }));
        d.show();
    }

    static void apply(Activity c, int w)
    {
        ChatNotices.init(c);
        NotificationManager n = c.getSystemService(NotificationManager.class);
        String old = channel(c, "message");
        NotificationChannel prior = n.getNotificationChannel(old);
        // An app cannot change a channel's sound after creating it, so each choice gets a new
        // channel. The millisecond timestamp fits the digits pattern that channel accepts.
        String id = "apochat_message_choice_" + System.currentTimeMillis();
        // Importance and vibration are copied from the current channel, so earlier blocking and
        // vibration settings carry over.
        NotificationChannel ch = new NotificationChannel(id, "ApoChat · Pesan masuk", prior == null ? NotificationManager.IMPORTANCE_HIGH : prior.getImportance());
        ch.setDescription("Nada " + NAMES[w] + ". Pengaturan blokir dan getaran sebelumnya tetap berlaku.");
        ch.setLockscreenVisibility(Notification.VISIBILITY_PRIVATE);
        if (prior != null && prior.getVibrationPattern() != null) ch.setVibrationPattern(prior.getVibrationPattern());
        ch.enableVibration(prior == null || prior.shouldVibrate());
        ch.setSound(Uri.parse("android.resource://" + c.getPackageName() + "/raw/" + FILES[w]), new AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_NOTIFICATION).build());
        n.createNotificationChannel(ch);
        c.getSharedPreferences("apochat_notifications", Context.MODE_PRIVATE).edit().putString("messageChannel", id).apply();
        // The new id is saved first. Only earlier choice channels are deleted, never the base
        // apochat_message_v2 channel.
        if (old.startsWith("apochat_message_choice_") && !old.equals(id)) n.deleteNotificationChannel(old);
        Toast.makeText(c, "Nada pesan: " + NAMES[w], Toast.LENGTH_LONG).show();
    }
}
