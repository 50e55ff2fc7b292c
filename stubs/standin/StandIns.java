// Entry point to the stand-ins for tests and the start: installs the AndroidKeyStore stand-in,
// starts the stand-in site server (SiteServer) once per JVM, and drives it through its /stub/
// control endpoints over HTTPS, so that any class loader (Robolectric sandbox) reaches the one server.
package standin;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashSet;
import java.util.Set;
import javax.net.ssl.HttpsURLConnection;
import org.json.JSONArray;
import org.json.JSONObject;

public final class StandIns {
    static final String CONTROL = "https://service.example/stub/";

    private StandIns() { }

    /** Starts the site server unless 127.0.0.1:443 already answers; (re)installs the key store provider on every call. */
    public static synchronized void install() {
        KeyStoreStandIn.install();
        if (answers()) return;
        try {
            SiteServer.start();
        } catch (Exception e) {
            if (!answers()) throw new IllegalStateException("Stand-in server did not start", e);
        }
    }

    static boolean answers() {
        try (Socket socket = new Socket()) { socket.connect(new InetSocketAddress("127.0.0.1", 443), 500); return true; }
        catch (Exception e) { return false; }
    }

    /** A new one-time link code (six digits) for the given alias, or "Pengguna Uji". */
    public static String linkCode() { return linkCode("Pengguna Uji"); }

    public static String linkCode(String alias) { return control("link-code", "alias", alias).optString("code"); }

    /** Queues a message-like event (message, document, location, request); returns its id "evt-N". */
    public static String queueEvent(String type) { return control("event", "type", type).optString("id"); }

    /** Queues a ringing call of kind audio or video; returns its uuid. */
    public static String queueCall(String kind) { return control("call", "kind", kind).optString("call"); }

    /** Uuids of calls still ringing (not rejected, queued less than 45 s ago). */
    public static Set<String> ringingCalls() {
        JSONArray calls = control("ringing").optJSONArray("calls");
        Set<String> out = new LinkedHashSet<>();
        for (int i = 0; i < calls.length(); i++) out.add(calls.optString(i));
        return out;
    }

    /** An identity {claims, signature, authority} signed by the server's authority, as a second phone holds. */
    public static JSONObject identity(String alias, String publicKeyBase64) {
        return control("identity", "alias", alias, "publicKey", publicKeyBase64);
    }

    /** Every issued token stops working; later device requests get 401. */
    public static void expireTokens() { control("expire-tokens"); }

    /** While on, every /api/ path on reader-site.example answers 503. */
    public static void outage(boolean on) { control("outage", "on", on); }

    /** POSTs the pairs (key, value, ...) as JSON to /stub/NAME and returns the answer; a non-200 answer throws. */
    static JSONObject control(String name, Object... pairs) {
        try {
            JSONObject body = new JSONObject();
            for (int i = 0; i + 1 < pairs.length; i += 2) body.put((String) pairs[i], pairs[i + 1]);
            HttpsURLConnection c = (HttpsURLConnection) new URL(CONTROL + name).openConnection();
            c.setConnectTimeout(5000);
            c.setReadTimeout(10000);
            c.setRequestMethod("POST");
            c.setDoOutput(true);
            c.setRequestProperty("Content-Type", "application/json");
            try (OutputStream out = c.getOutputStream()) {
                out.write(body.toString().getBytes(StandardCharsets.UTF_8));
            }
            int code = c.getResponseCode();
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            try (InputStream in = code == 200 ? c.getInputStream() : c.getErrorStream()) { if (in != null) in.transferTo(bytes); }
            c.disconnect();
            JSONObject result = new JSONObject(bytes.toString(StandardCharsets.UTF_8));
            if (code != 200) throw new IllegalStateException("stub/" + name + ": " + code + " " + result.optString("error"));
            return result;
        } catch (RuntimeException e) { throw e; }
        catch (Exception e) { throw new IllegalStateException("stub/" + name + " failed", e); }
    }
}
