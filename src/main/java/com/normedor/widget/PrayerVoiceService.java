/*
 * Plays a bundled voice clip from a foreground media-playback service, replaying it with
 * half-second gaps until 30 seconds pass. It plays only if notifications are on, the prayer
 * channel is neither off nor silent, audio and ringer modes are normal, and no interruption filter
 * is active; otherwise it posts a plain notification instead. The notification's tap and its
 * action both send the stop action. Losing audio focus, a missing player or any exception stops
 * the service, and release clears the player, the focus and the pending stop.
 */
package com.normedor.widget;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.pm.ServiceInfo;
import android.media.AudioAttributes;
import android.media.AudioFocusRequest;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.SystemClock;

/** Plays the prayer-time voice reminder for at most 30 seconds. */
public class PrayerVoiceService extends Service {
    private static final String CHANNEL="prayer-voice-30s-v1";
    private static final int ID=730, MAX=30_000;
    private final Handler handler=new Handler(Looper.getMainLooper());
    private final Runnable finish=()->stopSelf();
    private MediaPlayer player; private AudioFocusRequest focus; private long deadline; private String key;

    @Override public int onStartCommand(Intent intent,int flags,int start){
        if(PlayMode.restricted(this)){stopSelf();return START_NOT_STICKY;}
        if(intent==null||"stop".equals(intent.getAction())){stopSelf();return START_NOT_STICKY;}
        key=intent.getStringExtra("key");String text=intent.getStringExtra("text");
        NotificationManager notices=getSystemService(NotificationManager.class);AudioManager audio=getSystemService(AudioManager.class);
        NotificationChannel prayer=notices.getNotificationChannel("voice-v1-"+Notices.hash("prayer_now"));
        // && binds tighter than ||, so each prayer!=null check guards its own condition, and a
        // channel that does not exist counts as allowed.
        if(!notices.areNotificationsEnabled()||(prayer!=null&&prayer.getImportance()==NotificationManager.IMPORTANCE_NONE||prayer!=null&&prayer.getSound()==null)||audio.getMode()!=AudioManager.MODE_NORMAL||audio.getRingerMode()!=AudioManager.RINGER_MODE_NORMAL||notices.getCurrentInterruptionFilter()!=NotificationManager.INTERRUPTION_FILTER_ALL){
            Notices.show(this,key,"Pengingat salat",text==null?"Waktu salat telah tiba":text,"prayer_now","");stopSelf();return START_NOT_STICKY;}
        // The channel has no sound because MediaPlayer plays the clip itself.
        NotificationChannel voice=new NotificationChannel(CHANNEL,"Salat · pengingat suara 30 detik",NotificationManager.IMPORTANCE_HIGH);
        voice.setSound(null,null);voice.setDescription("Suara masuk waktu salat berulang maksimal 30 detik. Hentikan dari notifikasi.");notices.createNotificationChannel(voice);
        // Recreating an existing channel keeps the user's settings, so this checks whether the
        // user has switched it off.
        if(notices.getNotificationChannel(CHANNEL).getImportance()==NotificationManager.IMPORTANCE_NONE){stopSelf();return START_NOT_STICKY;}
        PendingIntent stop=PendingIntent.getService(this,ID,new Intent(this,PrayerVoiceService.class).setAction("stop"),PendingIntent.FLAG_IMMUTABLE|PendingIntent.FLAG_UPDATE_CURRENT);
        Notification progress=new Notification.Builder(this,CHANNEL).setSmallIcon(R.drawable.notification_icon).setContentTitle("Waktu salat telah tiba")
            .setContentText(text==null?"Pengingat suara · maksimal 30 detik":text).setStyle(new Notification.BigTextStyle().bigText(text))
            .setOngoing(true).setVisibility(Notification.VISIBILITY_PRIVATE)
            .addAction(new Notification.Action.Builder(null,"Hentikan",stop).build()).setContentIntent(stop).build();
        try{if(Build.VERSION.SDK_INT>=29)startForeground(ID,progress,ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PLAYBACK);else startForeground(ID,progress);
            // release first removes any player from an earlier start, so a new start restarts
            // playback instead of overlapping it. Any negative focus change (a loss) stops the
            // service.
            release();if(audio.requestAudioFocus(focus=new AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN_TRANSIENT_MAY_DUCK).setAudioAttributes(new AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_NOTIFICATION_EVENT).setContentType(AudioAttributes.CONTENT_TYPE_SPEECH).build()).setOnAudioFocusChangeListener(change->{if(change<0)stopSelf();}).build())!=AudioManager.AUDIOFOCUS_REQUEST_GRANTED){stopSelf();return START_NOT_STICKY;}
            player=MediaPlayer.create(this,R.raw.prayer_now,new AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_NOTIFICATION_EVENT).setContentType(AudioAttributes.CONTENT_TYPE_SPEECH).build(),AudioManager.AUDIO_SESSION_ID_GENERATE);
            if(player==null){stopSelf();return START_NOT_STICKY;}
            // elapsedRealtime does not change when the wall clock is set, so the 30-second
            // deadline holds.
            deadline=SystemClock.elapsedRealtime()+MAX;player.setLooping(false);
            // A replay happens only if another play plus its 500 ms gap ends by the deadline. For
            // an 8 s clip: at 8 s cut is 16.5 (replay), at 16.5 s cut is 25 (replay), at 25 s cut
            // is 33.5, which is past 30, so it stops. player==done skips a player that has already
            // been released.
            player.setOnCompletionListener(done->{long cut=SystemClock.elapsedRealtime()+done.getDuration()+500;if(cut<=deadline){handler.postDelayed(()->{if(player==done){done.seekTo(0);done.start();}},500);}else stopSelf();});
            // finish is a hard stop at 30 seconds, whatever the completion logic does.
            player.start();handler.postDelayed(finish,MAX);
        }catch(Exception ignored){stopSelf();}return START_NOT_STICKY;
    }
    /**
     * Removing finish keeps an earlier session's hard stop from ending a new session.
     */
    private void release(){handler.removeCallbacks(finish);if(player!=null){player.release();player=null;}if(focus!=null){getSystemService(AudioManager.class).abandonAudioFocusRequest(focus);focus=null;}}
    @Override public void onDestroy(){release();stopForeground(true);super.onDestroy();}
    @Override public IBinder onBind(Intent intent){return null;}
}
