/*
 * Robolectric tests for the chat tools screen and the chat notification service. They cover
 * linking with a one-time code, refusing a reused or blank code, and turning polled events into
 * notices unless that type is switched off. They also cover unlinking when tokens expire and
 * applying a message tone, which moves message notices to a new channel. Work on other threads is
 * awaited through until, which alternates sleeping with idling the main looper, and the service is
 * destroyed after each test.
 */
package com.normedor.widget;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.net.Uri;
import android.os.Looper;
import java.time.Duration;
import java.util.function.BooleanSupplier;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlertDialog;
import standin.StandIns;

@RunWith(RobolectricTestRunner.class)
public class ChatToolsTest {
    Context app;
    NotificationManager notices;
    ServiceController<ChatNotifyService> service;

    @Before public void setUp() {
        StandIns.install();
        app = RuntimeEnvironment.getApplication();
        notices = app.getSystemService(NotificationManager.class);
    }

    /**
     * Destroys the service after each test so a running one doesn't carry into the next test.
     */
    @After public void tearDown() { if (service != null) service.destroy(); }

    /** Idles the main looper until done holds, for at most 20 s, and asserts that it does. */
    static void until(BooleanSupplier done) throws InterruptedException {
        // Sleeping between idles gives background threads time to post their results, which idle
        // then runs; 800 rounds of 25 ms give the 20 s limit.
        for (int i = 0; i < 800 && !done.getAsBoolean(); i++) { Thread.sleep(25); shadowOf(Looper.getMainLooper()).idle(); }
        assertTrue(done.getAsBoolean());
    }

    ChatToolsActivity tools() { return Robolectric.buildActivity(ChatToolsActivity.class).setup().get(); }

    /**
     * An empty string means no token is stored, and the link waits poll until it becomes
     * non-empty.
     */
    String token() { return ChatDevice.load(app).optString("token"); }

    void link(ChatToolsActivity tools, String code) {
        tools.code.setText(code);
        // The button is looked up by its text in the decor view, so a changed label breaks these
        // tests.
        RemindersTest.find(tools.getWindow().getDecorView(), "Hubungkan akun").performClick();
    }

    /** Starts the service and waits for its first poll, so later events follow its baseline. */
    void startService() throws Exception {
        service = Robolectric.buildService(ChatNotifyService.class).create().startCommand(0, 1);
        until(() -> app.getSharedPreferences("apochat_notifications", 0).contains("cursor"));
        assertTrue(ChatNotifyService.running);
    }

    ChatToolsActivity linked() throws Exception {
        ChatToolsActivity tools = tools();
        link(tools, StandIns.linkCode());
        // Linking finishes on another thread, so a stored token marks it as done.
        until(() -> !token().isEmpty());
        return tools;
    }

    @Test public void linkingStoresVerifiedIdentityAndBadCodesAreRefused() throws Exception {
        ChatToolsActivity tools = tools();
        String code = StandIns.linkCode();
        link(tools, code);
        until(() -> !token().isEmpty());
        JSONObject card = ChatDevice.identity(app);
        // Checking the stored identity card against its own authority must yield claims carrying
        // this device's public key.
        JSONObject claims = ChatDevice.verifyIdentity(card, card.getString("authority"));
        assertEquals(ChatDevice.publicKey(), claims.getString("publicKey"));
        // The account label is updated later than the token, hence a second wait.
        until(() -> "Terhubung sebagai Pengguna Uji.".equals(tools.account.getText().toString()));

        String token = token();
        link(tools, code); // already used
        until(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        assertEquals("Kode tidak valid atau sudah dipakai.", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        // A blank code is refused with no wait, so its dialog message can be checked at once.
        link(tools, "  ");
        assertEquals("Masukkan kode dari halaman Chat.", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        // Neither refusal replaced the token from the first link.
        assertEquals(token, token());
    }

    @Test public void runningServiceTurnsMessageIntoNoticeButNotASwitchedOffType() throws Exception {
        ChatToolsActivity tools = linked();
        // This tap is made before the service starts, so its first poll already sees document
        // notices switched off.
        RemindersTest.find(tools.getWindow().getDecorView(), "Dokumen masuk").performClick();
        startService();
        String document = StandIns.queueEvent("document"), message = StandIns.queueEvent("message");
        // Notices are keyed by the hashCode of the event id that queueEvent returned.
        until(() -> shadowOf(notices).getNotification(message.hashCode()) != null);
        assertEquals("Pesan masuk", shadowOf(notices).getNotification(message.hashCode()).extras.getString(Notification.EXTRA_TITLE));
        // Checked only after the later message's notice has appeared, so the missing document
        // notice isn't simply not yet posted.
        assertNull(shadowOf(notices).getNotification(document.hashCode()));
    }

    @Test public void expiredTokenUnlinksDeviceAndStopsService() throws Exception {
        linked();
        startService();
        StandIns.expireTokens();
        // After tokens expire, the service stops itself; the test waits for that.
        until(() -> shadowOf(service.get()).isStoppedBySelf());
        assertEquals("", token());
        // Unlinking clears both the token and the poll cursor.
        assertFalse(app.getSharedPreferences("apochat_notifications", 0).contains("cursor"));
    }

    String chooseTone(ChatToolsActivity tools, int item) {
        RemindersTest.find(tools.getWindow().getDecorView(), "Suara pesan masuk").performClick();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(item);
        // The choice takes effect only when the positive button is pressed.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // A short idle runs the posted channel work before the current channel id is read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(5));
        return ChatMessageTones.channel(app, "message");
    }

    @Test public void appliedMessageToneMakesNewChannelAndDeletesPreviousChoice() {
        ChatToolsActivity tools = tools();
        // Items 0 and 2 are applied one after the other, and each apply yields a new channel id
        // with the apochat_message_choice_ prefix.
        String first = chooseTone(tools, 0), second = chooseTone(tools, 2);
        assertTrue(first.startsWith("apochat_message_choice_"));
        assertNotEquals(first, second);
        // The first choice's channel is deleted once the second is applied, while the base channel
        // from ChatNotices.id stays.
        assertNull(notices.getNotificationChannel(first));
        assertNotNull(notices.getNotificationChannel(ChatNotices.id("message")));
        // Item 2's channel plays the raw resource apochat_message_taut.
        assertEquals(Uri.parse("android.resource://" + app.getPackageName() + "/raw/apochat_message_taut"),
                notices.getNotificationChannel(second).getSound());
        ChatNotices.show(app, "message", "tone-check", false);
        // A notice shown afterwards goes to the latest choice's channel.
        assertEquals(second, shadowOf(notices).getNotification("tone-check".hashCode()).getChannelId());
    }
}
