/*
 * Robolectric tests of call alerts. A polled call rings and posts a notice, and the call screen
 * and notice actions answer or decline it. A decline or a silence stops the ringing everywhere,
 * and a call caught while the service stops never rings. The chat page's JavaScript bridge drives
 * ringback and ringing, and ChatRinging keeps its refusal, time-limit and once-per-call rules.
 * Every media source reports a fixed length so players can be prepared. Two tests hold
 * ChatRinging's class lock to pause the service's worker thread at chosen points.
 */
package com.normedor.widget;

import static com.normedor.widget.ChatToolsTest.until;
import static com.normedor.widget.RemindersTest.find;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Looper;
import java.lang.reflect.Method;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.UUID;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;
import standin.StandIns;

@RunWith(RobolectricTestRunner.class)
public class IncomingCallTest {
    Context app;
    NotificationManager notices;
    ServiceController<ChatNotifyService> service;

    @Before public void setUp() {
        StandIns.install();
        // Robolectric's MediaPlayer needs media info for a source before it can prepare; here
        // every source reports 2000 ms.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(2000, 0));
        app = RuntimeEnvironment.getApplication();
        notices = app.getSystemService(NotificationManager.class);
    }

    @After public void tearDown() {
        if (service != null) service.destroy();
        // As ringingKeepsItsRules shows, reconcile keeps only the listed calls in known, so an
        // empty set clears every call a test left behind.
        ChatRinging.reconcile(Collections.emptySet());
    }

    /** Links on the tools screen and starts the service, which takes its baseline. */
    void started() throws Exception {
        ChatToolsActivity tools = Robolectric.buildActivity(ChatToolsActivity.class).setup().get();
        tools.code.setText(StandIns.linkCode());
        find(tools.getWindow().getDecorView(), "Hubungkan akun").performClick();
        until(() -> !ChatDevice.load(app).optString("token").isEmpty());
        // The service is started only after a token is stored, and the cursor then marks its first
        // poll.
        service = Robolectric.buildService(ChatNotifyService.class).create().startCommand(0, 1);
        until(() -> app.getSharedPreferences("apochat_notifications", 0).contains("cursor"));
    }

    /** Starts the service, then queues a call that rings. */
    String queuedCall(String kind) throws Exception {
        started();
        String call = StandIns.queueCall(kind);
        // Both the ringing entry and the notice must exist before returning, since callers act on
        // the notice at once.
        until(() -> rings(call) && notice(call) != null);
        return call;
    }

    /**
     * playing is keyed by call id and has an entry only while that call rings.
     */
    static boolean rings(String call) { return ChatRinging.playing.containsKey(call); }

    /**
     * Call notices use CallAlertRules.notificationId, not the id's hashCode as message notices do.
     */
    Notification notice(String call) { return shadowOf(notices).getNotification(CallAlertRules.notificationId(call)); }

    static PendingIntent action(Notification notice, String title) {
        // contentEquals compares against the action's CharSequence title; the first match wins,
        // and having none fails the test.
        for (Notification.Action action : notice.actions) if (title.contentEquals(action.title)) return action.actionIntent;
        throw new AssertionError("no action " + title);
    }

    IncomingCallActivity screen(Intent intent) { return Robolectric.buildActivity(IncomingCallActivity.class, intent).setup().get(); }

    @Test public void polledCallRingsAndDeclineFromNoticeStopsItEverywhere() throws Exception {
        String call = queuedCall("audio");
        // Opening the notice's content intent gives the call screen, which shows CallAlertRules'
        // eyebrow and title for an audio call.
        IncomingCallActivity screen = screen(shadowOf(notice(call).contentIntent).getSavedIntent());
        assertNotNull(find(screen.getWindow().getDecorView(), CallAlertRules.eyebrow("audio")));
        assertNotNull(find(screen.getWindow().getDecorView(), CallAlertRules.title("audio")));
        // Sending the notice's decline action alone removes the call from StandIns.ringingCalls(),
        // stops the ringing, finishes the open screen and removes the notice.
        action(notice(call), "Tolak").send();
        until(() -> !StandIns.ringingCalls().contains(call));
        assertFalse(rings(call));
        assertTrue(screen.isFinishing());
        assertNull(notice(call));
    }

    /** Whether the service's worker waits in ChatRinging's method, or (with null) still runs. */
    static boolean worker(String waitsIn) {
        // getValue()[0] is the top frame of that thread's stack; BLOCKED means it waits to enter a
        // monitor there.
        return Thread.getAllStackTraces().entrySet().stream().anyMatch(t -> t.getKey().getName().equals("apochat-notifications")
                && (waitsIn == null || t.getKey().getState() == Thread.State.BLOCKED && t.getValue()[0].getMethodName().equals(waitsIn)));
    }

    @Test public void callPolledAsTheServiceStopsDoesNotRingOn() throws Exception {
        started();
        String call;
        synchronized (ChatRinging.class) { // the next poll is the first to see the call
            // While this lock is held, the worker blocks on entering reconcile, so the call is
            // queued during a poll that has already been fetched.
            until(() -> worker("reconcile"));
            call = StandIns.queueCall("audio");
        }
        // Waits for the worker to leave reconcile, so the lock taken next catches the poll that
        // carries the call.
        until(() -> !worker("reconcile"));
        synchronized (ChatRinging.class) { // holds the worker just before it rings
            until(() -> worker("ring"));
            // The service is destroyed while the worker is held just before ring; once released,
            // it must not ring or post a notice.
            service.destroy();
        }
        // Waits until the worker thread is gone before checking.
        until(() -> !worker(null));
        assertFalse(rings(call));
        assertNull(notice(call));
    }

    void assertOpensChat(Intent started, String call) {
        assertEquals(ChatWebActivity.class.getName(), started.getComponent().getClassName());
        // The answer URL has a numeric panggilan query and a fragment naming the call with
        // jawab=1.
        assertTrue(started.getDataString().matches(
                "https://widget-site\\.example/chat\\?panggilan=\\d+#panggilan=" + call + "&jawab=1"));
        ActivityController<ChatWebActivity> chat = Robolectric.buildActivity(ChatWebActivity.class, started).setup();
        // The chat screen loads exactly that URL.
        assertEquals(started.getDataString(), shadowOf(chat.get().web).getLastLoadedUrl());
        chat.destroy();
    }

    @Test public void answeringFromScreenOrNoticeOpensChatOnAnswerUrl() {
        String call = UUID.randomUUID().toString();
        // showCall posts the call notice directly, without the service or a ring.
        ChatNotices.showCall(app, "video", call);
        IncomingCallActivity shown = screen(shadowOf(notice(call).contentIntent).getSavedIntent());
        // Opening the Jawab action's intent as a second screen answers the call: it starts chat,
        // finishes both screens and removes the notice.
        IncomingCallActivity answering = screen(shadowOf(action(notice(call), "Jawab")).getSavedIntent());
        assertOpensChat(shadowOf(answering).getNextStartedActivity(), call);
        assertTrue(answering.isFinishing());
        assertTrue(shown.isFinishing());
        assertNull(notice(call));

        String other = UUID.randomUUID().toString();
        // A screen built from IncomingCallActivity.intent with false answers from its own Jawab
        // button.
        IncomingCallActivity screen = screen(IncomingCallActivity.intent(app, other, "audio", false));
        find(screen.getWindow().getDecorView(), "Jawab").performClick();
        assertOpensChat(shadowOf(screen).getNextStartedActivity(), other);
        assertTrue(screen.isFinishing());
    }

    @Test public void silencedCallDoesNotRingAgainAndScreenDeclineDropsIt() throws Exception {
        String call = queuedCall("video");
        Intent open = shadowOf(notice(call).contentIntent).getSavedIntent();
        notice(call).deleteIntent.send(); // ChatSilenceReceiver, event "call:<id>"
        // Idling delivers the silence broadcast, after which the call no longer rings.
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(rings(call));
        // A later poll, marked by the message notice, still finds the call ringing in
        // StandIns.ringingCalls(), yet it doesn't ring again.
        String message = StandIns.queueEvent("message");
        until(() -> shadowOf(notices).getNotification(message.hashCode()) != null);
        assertTrue(StandIns.ringingCalls().contains(call));
        assertFalse(rings(call));

        IncomingCallActivity screen = screen(open);
        // Declining from a screen opened with the saved content intent still removes the call from
        // StandIns.ringingCalls().
        find(screen.getWindow().getDecorView(), "Tolak").performClick();
        assertTrue(screen.isFinishing());
        until(() -> !StandIns.ringingCalls().contains(call));
    }

    @Test public void chatPageCallStatePlaysRingbackOutgoingAndRingsIncoming() throws Exception {
        List<ShadowMediaPlayer> players = new ArrayList<>();
        // Every MediaPlayer created is recorded so the ringback player can be found by its
        // resource id.
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(shadow));
        ActivityController<ChatWebActivity> chat = Robolectric.buildActivity(ChatWebActivity.class,
                new Intent(app, ChatWebActivity.class).setData(Uri.parse("https://widget-site.example/chat"))).setup();
        // The bridge registered under ApoChatAndroid is called reflectively, as the page's script
        // would call it.
        Object bridge = shadowOf(chat.get().web).getJavascriptInterface("ApoChatAndroid");
        Method callState = bridge.getClass().getMethod("callState", String.class, String.class, String.class, boolean.class);
        callState.setAccessible(true);
        String out = UUID.randomUUID().toString(), in = UUID.randomUUID().toString();

        // An outgoing ringing state (last argument false) starts ringback but doesn't ring.
        callState.invoke(bridge, out, "audio", "ringing", false);
        ShadowMediaPlayer ringback = players.stream().filter(p -> p.getSourceResId() == R.raw.apochat_ringback).findFirst().orElse(null);
        assertNotNull(ringback);
        assertEquals(ShadowMediaPlayer.State.STARTED, ringback.getState());
        assertFalse(rings(out));

        // An incoming ringing state rings and moves the ringback player to END, and ended then
        // stops the ring.
        callState.invoke(bridge, in, "video", "ringing", true);
        assertTrue(rings(in));
        assertEquals(ShadowMediaPlayer.State.END, ringback.getState());
        callState.invoke(bridge, in, "video", "ended", true);
        assertFalse(rings(in));
        chat.destroy();
    }

    @Test public void ringingKeepsItsRules() {
        // Longer than the ring limit: a looping 2 s player makes idleFor spin.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(600_000, 0));
        String call = UUID.randomUUID().toString();
        AudioManager audio = app.getSystemService(AudioManager.class);
        // The five ring calls up to call-1 come with a silent ringer, a priority-only filter, the
        // text kind, the audio switch off, and the id call-1; each is refused.
        audio.setRingerMode(AudioManager.RINGER_MODE_SILENT);
        ChatRinging.ring(app, call, "audio");
        audio.setRingerMode(AudioManager.RINGER_MODE_NORMAL);
        notices.setInterruptionFilter(NotificationManager.INTERRUPTION_FILTER_PRIORITY);
        ChatRinging.ring(app, call, "audio");
        notices.setInterruptionFilter(NotificationManager.INTERRUPTION_FILTER_ALL);
        ChatRinging.ring(app, call, "text");
        app.getSharedPreferences("apochat_notifications", Context.MODE_PRIVATE).edit().putBoolean("audio", false).commit();
        ChatRinging.ring(app, call, "audio");
        app.getSharedPreferences("apochat_notifications", Context.MODE_PRIVATE).edit().putBoolean("audio", true).commit();
        ChatRinging.ring(app, "call-1", "audio");
        // None of them started a player, and screens for the refused calls finish at once.
        assertTrue(ChatRinging.playing.isEmpty());
        assertTrue(screen(IncomingCallActivity.intent(app, "call-1", "audio", false)).isFinishing());
        assertTrue(screen(IncomingCallActivity.intent(app, call, "text", false)).isFinishing());

        ChatRinging.ring(app, call, "audio");
        IncomingCallActivity screen = screen(IncomingCallActivity.intent(app, call, "audio", false));
        assertTrue(rings(call));
        // Idling for RING_LIMIT_MS stops the ring and finishes the open screen.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(CallToneRules.RING_LIMIT_MS));
        assertFalse(rings(call));
        assertTrue(screen.isFinishing());
        ChatRinging.ring(app, call, "audio"); // once per call
        assertFalse(rings(call));

        String other = UUID.randomUUID().toString();
        ChatRinging.ring(app, other, "video");
        // Only the silence action counts; an intent with another action but the same event leaves
        // the call ringing.
        new ChatSilenceReceiver().onReceive(app, new Intent("other").putExtra("event", other));
        assertTrue(rings(other));
        new ChatSilenceReceiver().onReceive(app, new Intent("silence").putExtra("event", other));
        assertFalse(rings(other));
        // Reconciling with only other drops call from known and keeps other.
        ChatRinging.reconcile(Collections.singleton(other));
        assertFalse(ChatRinging.known.contains(call));
        assertTrue(ChatRinging.known.contains(other));
    }
}
