package com.normedor.widget;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.media.AudioAttributes;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/** Plays the ringtone of incoming calls, once per call and for at most RING_LIMIT_MS. */
final class ChatRinging {
    static final Map<String, MediaPlayer> playing = new HashMap<>();
    /** Calls that rang or were silenced; they do not ring again on the next poll. */
    static final Set<String> known = new HashSet<>();
    private static final Handler main = new Handler(Looper.getMainLooper());

    private ChatRinging() { }

    static synchronized void ring(Context context, String callId, String type) {
        if (!CallAlertRules.callId(callId) || !CallAlertRules.kind(type) || known.contains(callId)) return;
        if (!context.getSharedPreferences("apochat_notifications", Context.MODE_PRIVATE).getBoolean(type, true)) return;
        AudioManager audio = context.getSystemService(AudioManager.class);
        NotificationManager notices = context.getSystemService(NotificationManager.class);
        if (audio.getRingerMode() != AudioManager.RINGER_MODE_NORMAL
                || notices.getCurrentInterruptionFilter() != NotificationManager.INTERRUPTION_FILTER_ALL) return;
        known.add(callId);
        // The channel's sound is the user's choice; without one the bundled tone plays.
        NotificationChannel channel = notices.getNotificationChannel(ChatNotices.id(type));
        Uri sound = channel != null && channel.getSound() != null ? channel.getSound() : ChatNotices.original(context, type);
        MediaPlayer player = new MediaPlayer();
        try {
            player.setAudioAttributes(new AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_NOTIFICATION_RINGTONE)
                    .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION).build());
            player.setDataSource(context, sound);
            player.setLooping(true);
            player.prepare();
            player.start();
        } catch (Exception failed) {
            player.release();
            return;
        }
        playing.put(callId, player);
        // Handler tokens match by identity, so the interned id lets silence cancel this stop.
        main.postAtTime(() -> silence(callId), callId.intern(), SystemClock.uptimeMillis() + CallToneRules.RING_LIMIT_MS);
    }

    static synchronized void silence(String callId) {
        known.add(callId);
        main.removeCallbacksAndMessages(callId.intern());
        MediaPlayer player = playing.remove(callId);
        if (player != null) player.release();
    }

    /** Silences every call that is not live any more and forgets the calls that ended. */
    static synchronized void reconcile(Set<String> live) {
        for (String id : new HashSet<>(playing.keySet())) if (!live.contains(id)) silence(id);
        known.retainAll(live);
    }
}
