/*
 * Robolectric tests of offline chat over Bluetooth. Setup links this phone, grants Bluetooth and
 * notification permissions, enables the adapter, makes an RSA key pair and identity for the peer,
 * and draws a nonce. A session exchanges HELLO frames, then PROOF signatures over both nonces in
 * opposite orders. It then shows a check code, takes an ACCEPT from each side and carries TEXT
 * frames, while document OFFERs get a REJECT. The second test ends links on a self-signed
 * identity, a reflected proof, and text sent before this phone accepts.
 */
package com.normedor.widget;

import static android.Manifest.permission.*;
import static com.normedor.widget.ChatToolsTest.until;
import static com.normedor.widget.OfflineWire.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothServerSocket;
import android.content.Intent;
import android.widget.Button;

import java.io.PipedInputStream;
import java.io.PipedOutputStream;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.SecureRandom;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowBluetoothSocket;

import standin.StandIns;

/** J12: the test plays the other phone over Robolectric's Bluetooth sockets. */
@RunWith(RobolectricTestRunner.class)
public class OfflineChatTest {
    /**
     * helloSeen keeps the service's latest HELLO text, so its identity can be checked after the
     * handshake.
     */
    Application app; KeyPair peerKey; JSONObject peerIdentity; String nonce, helloSeen;
    /**
     * sink reads what the service writes, and feeder supplies what the service reads.
     */
    ServiceController<OfflineService> svc; PipedInputStream sink; PipedOutputStream feeder;

    @Before public void setUp() throws Exception {
        StandIns.install();
        app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(BLUETOOTH_CONNECT, BLUETOOTH_SCAN, BLUETOOTH_ADVERTISE, POST_NOTIFICATIONS);
        shadowOf(app.getSystemService(BluetoothManager.class).getAdapter()).setEnabled(true);
        // Link this phone as ChatToolsActivity does.
        JSONObject linked = ChatDevice.request(app, "link", new JSONObject().put("code", StandIns.linkCode()).put("publicKey", ChatDevice.publicKey()), false);
        ChatDevice.save(app, ChatDevice.load(app).put("token", linked.getString("token")).put("identity", linked.getJSONObject("identity")));
        // The peer's RSA key signs its PROOF frames and the self-signed identity.
        KeyPairGenerator gen = KeyPairGenerator.getInstance("RSA"); gen.initialize(2048); peerKey = gen.generateKeyPair();
        peerIdentity = StandIns.identity("Teman Uji", b64(peerKey.getPublic().getEncoded()));
        // 24 random bytes, Base64-encoded, are the peer's nonce in every handshake of a test.
        byte[] b = new byte[24]; new SecureRandom().nextBytes(b); nonce = b64(b);
    }

    @After public void tearDown() throws Exception {
        if (svc != null) svc.destroy();
        // Closing the feeder gives the service's reader end-of-stream.
        if (feeder != null) feeder.close();
    }

    @Test public void waitingPhoneVerifiesPeerChatsRefusesDocumentsAndClears() throws Exception {
        OfflineActivity a = Robolectric.buildActivity(OfflineActivity.class).setup().get();
        button(a, "Menunggu teman (2 menit)").performClick();
        ShadowActivity.IntentForResult ask = shadowOf(a).getNextStartedActivityForResult();
        assertEquals(BluetoothAdapter.ACTION_REQUEST_DISCOVERABLE, ask.intent.getAction());
        // For a discoverable request the result code is the granted time in seconds; the service
        // starts only after this result.
        shadowOf(a).receiveResult(ask.intent, 120, null);
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(OfflineService.class.getName(), started.getComponent().getClassName());
        connect(started);
        assertEquals(621, shadowOf(svc.get()).getLastForegroundNotificationId());

        String theirs = hello(peerIdentity);
        Frame proof = next();
        // The service's key is read from its HELLO identity, checked against the peer identity's
        // authority.
        String serviceKey = ChatDevice.verifyIdentity(new JSONObject(helloSeen).getJSONObject("identity"), peerIdentity.getString("authority")).getString("publicKey");
        // The service signs ApoChat/1 with its nonce first, and the peer must sign the reverse
        // order.
        assertTrue(verify(serviceKey, "ApoChat/1:" + theirs + ":" + nonce, proof.text()));
        send(PROOF, sign(peerKey.getPrivate(), "ApoChat/1:" + nonce + ":" + theirs));
        // checkCode takes both nonces, and the screen and the service must both show its result.
        String code = checkCode(nonce, theirs);
        until(() -> a.status.getText().toString().contains(code));
        assertEquals(code, svc.get().code);

        assertTrue(a.approve.isEnabled());
        button(a, "Kode sama — setujui sambungan").performClick();
        Frame accept = next();
        assertEquals(ACCEPT, accept.type); assertEquals("ok", accept.text());
        // After this phone accepts, the link isn't ready until the peer's ACCEPT arrives.
        assertFalse(svc.get().ready);
        send(ACCEPT, "ok");
        until(() -> a.send.isEnabled());

        send(TEXT, "Halo dari HP teman");
        until(() -> a.history.getText().toString().contains("Teman Uji: Halo dari HP teman"));
        a.message.setText("Salam dari sini");
        button(a, "Kirim pesan").performClick();
        Frame text = next();
        assertEquals(TEXT, text.type); assertEquals("Salam dari sini", text.text());
        until(() -> a.history.getText().toString().contains("Anda: Salam dari sini"));

        send(OFFER, new JSONObject().put("name", "laporan.pdf").put("size", 10).toString());
        // An OFFER is answered with REJECT and a status message, and the link stays ready.
        assertEquals(REJECT, next().type);
        until(() -> a.status.getText().toString().startsWith("Dokumen baru hanya melalui Email"));
        assertTrue(svc.get().ready);

        // Clearing needs the confirm dialog's positive button, and it empties both the history
        // view and the service's logs.
        button(a, "\ud83d\uddd1 Hapus percakapan & dokumen lokal").performClick();
        ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        until(() -> a.history.getText().length() == 0);
        assertTrue(svc.get().logs.isEmpty());
    }

    @Test public void badSignatureOrTextBeforeAcceptanceEndsTheLink() throws Exception {
        // An identity the peer signed itself, naming itself as authority.
        String claims = peerIdentity.getString("claims");
        JSONObject forged = new JSONObject().put("claims", claims).put("signature", sign(peerKey.getPrivate(), claims))
                .put("authority", b64(peerKey.getPublic().getEncoded()));
        connect(new Intent(app, OfflineService.class));
        hello(forged);
        ended("Identitas tidak sah.");

        // A PROOF over the nonces in the service's own order (its proof reflected back).
        connect(new Intent(app, OfflineService.class));
        // next() discards the service's PROOF.
        String theirs = hello(peerIdentity); next();
        send(PROOF, sign(peerKey.getPrivate(), "ApoChat/1:" + theirs + ":" + nonce));
        ended("Identitas HP tidak dapat diperiksa");

        // The peer accepts, but this phone has not: a TEXT still ends the link.
        connect(new Intent(app, OfflineService.class));
        theirs = hello(peerIdentity); next();
        send(PROOF, sign(peerKey.getPrivate(), "ApoChat/1:" + nonce + ":" + theirs));
        // ACCEPT arrives from the peer only, so the following TEXT must end the link.
        send(ACCEPT, "ok");
        send(TEXT, "terlalu cepat");
        ended("Sambungan belum disetujui");
    }

    /** Starts the service as the host would, waits for its listening socket and connects to it. */
    void connect(Intent start) throws Exception {
        svc = Robolectric.buildService(OfflineService.class, start).create().startCommand(0, 1);
        Field f = OfflineService.class.getDeclaredField("server"); f.setAccessible(true);
        // Reflection reaches the private server field, and a non-null value means the service is
        // listening.
        until(() -> { try { return f.get(svc.get()) != null; } catch (Exception e) { return false; } });
        assertEquals("Menunggu teman menghubungkan…", svc.get().status);
        // deviceConnected hands a socket for a fixed remote address to the service's listener, and
        // its shadow exposes the two pipes.
        ShadowBluetoothSocket s = shadowOf(shadowOf((BluetoothServerSocket) f.get(svc.get()))
                .deviceConnected(BluetoothAdapter.getDefaultAdapter().getRemoteDevice("AA:BB:CC:DD:EE:01")));
        sink = s.getOutputStreamSink(); feeder = s.getInputStreamFeeder();
    }

    /** Reads the service's HELLO, answers with ours; returns the service's nonce. */
    String hello(JSONObject identity) throws Exception {
        Frame h = next();
        assertEquals(HELLO, h.type);
        helloSeen = h.text();
        send(HELLO, new JSONObject().put("identity", identity).put("nonce", nonce).toString());
        // This nonce goes first in the string the peer signs and second in the one the service
        // signs.
        return new JSONObject(helloSeen).getString("nonce");
    }

    void ended(String why) throws Exception {
        // Each failure stops the service by itself, puts a fixed prefix before the reason, and
        // leaves ready false.
        until(() -> shadowOf(svc.get()).isStoppedBySelf());
        assertEquals("Sambungan berakhir. " + why, svc.get().status);
        assertFalse(svc.get().ready);
        // Clearing svc and feeder lets the next connect in the same test start fresh;
        // OfflineService.current must be null once the service is gone.
        svc.destroy(); svc = null; feeder.close(); feeder = null;
        assertNull(OfflineService.current);
    }

    /**
     * Each frame is written with OfflineWire.write as a type and the text's UTF-8 bytes.
     */
    void send(int type, String text) throws Exception { write(feeder, type, text.getBytes(StandardCharsets.UTF_8)); }

    Frame next() throws Exception {
        // Waits until the service has written something, then reads one frame from the pipe.
        until(() -> { try { return sink.available() > 0; } catch (Exception e) { return false; } });
        return read(sink);
    }

    static Button button(OfflineActivity a, String label) { return (Button) RemindersTest.find(a.getWindow().getDecorView(), label); }
}
