/*
 * Exercises the two WebView screens, WebsiteActivity and ChatWebActivity, under Robolectric. It
 * checks which URLs each screen keeps, answers locally or hands to another activity, how camera
 * and microphone requests are gated, and how downloads and the ApoChatFiles bridge end in a save
 * picker. Tests reach the WebView through the activity's content layout and take its clients and
 * download listener from the shadow. They call these directly, using requests built by request().
 * Dialogs are answered with yes(). saved() completes the create-document picker with an output
 * stream registered on the content resolver, so the written bytes can be compared with the source.
 */
package com.normedor.widget;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.ShortcutInfo;
import android.content.pm.ShortcutManager;
import android.net.Uri;
import android.os.Looper;
import android.view.ViewGroup;
import android.webkit.*;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.URL;
import java.util.*;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.*;
import standin.StandIns;

@RunWith(RobolectricTestRunner.class)
public class WebPagesTest {
    static final String SITE = "https://widget-site.example";

    @Before public void setUp() { StandIns.install(); }

    /**
     * A null url starts the activity with no data at all.
     */
    static <T extends Activity> T open(Class<T> type, String url) {
        return Robolectric.buildActivity(type, new Intent(Intent.ACTION_VIEW, url == null ? null : Uri.parse(url))).setup().get();
    }

    static WebView web(Activity activity) {
        // The WebView is taken as the last child of the first view under android.R.id.content, so
        // every test depends on it staying last in that layout.
        ViewGroup root = (ViewGroup) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
        return (WebView) root.getChildAt(root.getChildCount() - 1);
    }

    static WebResourceRequest request(String url, boolean gesture) {
        // A main-frame GET with no headers; only the URL and the gesture flag vary between calls.
        return new WebResourceRequest() {
            public Uri getUrl() { return Uri.parse(url); }
            public boolean isForMainFrame() { return true; }
            public boolean isRedirect() { return false; }
            public boolean hasGesture() { return gesture; }
            public String getMethod() { return "GET"; }
            public Map<String, String> getRequestHeaders() { return new HashMap<>(); }
        };
    }

    /**
     * Records how the chrome client answered, grant or deny; answer stays null while the request
     * is still pending.
     */
    static final class Media extends PermissionRequest {
        final String origin, resource; String answer;
        Media(String origin, String resource) { this.origin = origin; this.resource = resource; }
        public Uri getOrigin() { return Uri.parse(origin); }
        public String[] getResources() { return new String[] {resource}; }
        public void grant(String[] resources) { answer = "grant"; }
        public void deny() { answer = "deny"; }
    }

    static Intent started(Activity from, Class<?> type) {
        // Consumes the next started activity, so a later call sees the one after it.
        Intent next = shadowOf(from).getNextStartedActivity();
        assertEquals(type.getName(), next.getComponent().getClassName());
        return next;
    }

    static AlertDialog dialog() { return ShadowAlertDialog.getLatestAlertDialog(); }

    static void yes() {
        dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Answers the save picker; returns the bytes written once the toast says so. */
    static byte[] saved(Activity activity, String title, String toast) throws Exception {
        // The activity must have asked to create a document titled with the expected file name;
        // the result hands back a content URI whose registered stream collects what is written.
        ShadowActivity.IntentForResult pick = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_CREATE_DOCUMENT, pick.intent.getAction());
        assertEquals(title, pick.intent.getStringExtra(Intent.EXTRA_TITLE));
        Uri place = Uri.parse("content://dokumen/" + title);
        ByteArrayOutputStream written = new ByteArrayOutputStream();
        shadowOf(activity.getContentResolver()).registerOutputStream(place, written);
        shadowOf(activity).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(place));
        // Writing can finish after the result is delivered, so the toast is awaited before the
        // bytes are read.
        ChatToolsTest.until(() -> toast.equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(toast, ShadowToast.getTextOfLatestToast());
        return written.toByteArray();
    }

    static byte[] fetch(String url) throws Exception {
        // The expected bytes are read from the same URL the download listener was given.
        try (InputStream in = new URL(url).openStream()) { return in.readAllBytes(); }
    }

    @Test public void websiteLoadsSitePageAndSavesDownload() throws Exception {
        WebsiteActivity site = open(WebsiteActivity.class, SITE + "/bola");
        assertEquals(SITE + "/bola", shadowOf(web(site)).getLastLoadedUrl());
        String file = SITE + "/unduh/panduan.pdf";
        // Passes an empty user agent and unknown length (-1); the file name comes from the
        // Content-Disposition header.
        shadowOf(web(site)).getDownloadListener().onDownloadStart(file, "", "attachment; filename=\"panduan.pdf\"", "application/pdf", -1);
        yes();
        assertArrayEquals(fetch(file), saved(site, "panduan.pdf", "File tersimpan."));
    }

    @Test public void websiteKeepsForeignPagesOutAndHandsChatAndMailOver() {
        // In this URL the host is evil.example and widget-site.example is only user info, so the
        // activity loads the site root instead.
        WebsiteActivity site = open(WebsiteActivity.class, SITE + "@evil.example/");
        WebView web = web(site);
        assertEquals(SITE + "/", shadowOf(web).getLastLoadedUrl());
        WebViewClient client = shadowOf(web).getWebViewClient();
        // A different host, plain http and a different port each count as foreign: the request
        // gets a non-null local response and the navigation is overridden.
        for (String foreign : new String[] {"https://evil.example/", "http://widget-site.example/", "https://widget-site.example:8443/"}) {
            assertNotNull(foreign, client.shouldInterceptRequest(web, request(foreign, false)));
            assertTrue(foreign, client.shouldOverrideUrlLoading(web, request(foreign, false)));
        }
        // A page on the site is left to the network and, after a user gesture, loads in place
        // without starting anything.
        assertNull(client.shouldInterceptRequest(web, request(SITE + "/bola", false)));
        assertFalse(client.shouldOverrideUrlLoading(web, request(SITE + "/bola", true)));
        assertNull(shadowOf(site).getNextStartedActivity());
        // A foreign link the user tapped is handed to another activity with the same URL.
        assertTrue(client.shouldOverrideUrlLoading(web, request("https://evil.example/x", true)));
        assertEquals("https://evil.example/x", shadowOf(site).getNextStartedActivity().getDataString());
        assertTrue(client.shouldOverrideUrlLoading(web, request(SITE + "/chat", true)));
        assertEquals(SITE + "/chat", started(site, ChatWebActivity.class).getDataString());
        // The email page is handed over as soon as it starts loading, not only when a link is
        // tapped.
        client.onPageStarted(web, SITE + "/email-internal/", null);
        assertEquals(SITE + "/email-internal/", started(site, ChatWebActivity.class).getDataString());
    }

    @Test public void websiteAsksBeforeCameraAndWithdrawsOnNavigation() {
        WebsiteActivity site = open(WebsiteActivity.class, SITE + "/konversi-file");
        WebChromeClient chrome = shadowOf(web(site)).getWebChromeClient();
        Media foreign = new Media("https://evil.example", PermissionRequest.RESOURCE_VIDEO_CAPTURE);
        // A foreign origin is denied at once, and no dialog is shown.
        chrome.onPermissionRequest(foreign);
        assertEquals("deny", foreign.answer);
        assertNull(dialog());
        Media camera = new Media(SITE, PermissionRequest.RESOURCE_VIDEO_CAPTURE);
        chrome.onPermissionRequest(camera);
        assertEquals("Izinkan kamera atau mikrofon?", shadowOf(dialog()).getTitle().toString());
        // The site's own request waits for the dialog before getting any answer.
        assertNull(camera.answer);
        // With CAMERA already granted to the app, confirming the dialog grants the page's request.
        shadowOf(site.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        yes();
        assertEquals("grant", camera.answer);
        Media mic = new Media(SITE, PermissionRequest.RESOURCE_AUDIO_CAPTURE);
        chrome.onPermissionRequest(mic);
        // RECORD_AUDIO is not granted, so confirming asks Android for it, and the page's request
        // stays pending.
        yes();
        assertEquals(Manifest.permission.RECORD_AUDIO, shadowOf(site).getLastRequestedPermission().requestedPermissions[0]);
        // Starting another page withdraws the pending request with a deny.
        shadowOf(web(site)).getWebViewClient().onPageStarted(web(site), SITE + "/bola", null);
        assertEquals("deny", mic.answer);
    }

    @Test public void chatPageLoadsChatAndSavesChatFileAndBridgeFile() throws Exception {
        ChatWebActivity chat = open(ChatWebActivity.class, null);
        assertEquals(SITE + "/chat", shadowOf(chat.web).getLastLoadedUrl());
        // The page must be reported as started on /chat before the chat download and the bridge
        // save are accepted.
        shadowOf(chat.web).getWebViewClient().onPageStarted(chat.web, SITE + "/chat", null);
        String file = SITE + "/api/chat/file/" + UUID.randomUUID();
        shadowOf(chat.web).getDownloadListener().onDownloadStart(file, "", "attachment; filename=\"catatan.txt\"", "text/plain", -1);
        yes();
        assertArrayEquals(fetch(file), saved(chat, "catatan.txt", "Dokumen disimpan."));
        LocalFileBridge bridge = (LocalFileBridge) shadowOf(chat.web).getJavascriptInterface("ApoChatFiles");
        // Slash and colon in the requested name become underscores, so foto/kartu:1.txt is offered
        // as foto_kartu_1.txt.
        bridge.save("foto/kartu:1.txt", "text/plain", Base64.getEncoder().encodeToString("halo".getBytes()));
        assertArrayEquals("halo".getBytes(), saved(chat, "foto_kartu_1.txt", "Berkas disimpan."));
    }

    @Test public void chatPageSendsOtherPagesOnAndRefusesFilesFromThem() {
        // Any start URL is replaced by the chat page.
        ChatWebActivity chat = open(ChatWebActivity.class, SITE + "/bola");
        assertEquals(SITE + "/chat", shadowOf(chat.web).getLastLoadedUrl());
        WebViewClient client = shadowOf(chat.web).getWebViewClient();
        client.onPageStarted(chat.web, SITE + "/kalkulator", null);
        // Leaving chat for another site page hands that page to WebsiteActivity.
        assertEquals(SITE + "/kalkulator", started(chat, WebsiteActivity.class).getDataString());
        LocalFileBridge bridge = (LocalFileBridge) shadowOf(chat.web).getJavascriptInterface("ApoChatFiles");
        // The bridge refuses to save while the current page is neither chat nor email.
        bridge.save("a.txt", "text/plain", "aGFsbw==");
        assertEquals("Berkas hanya dapat disimpan dari halaman Chat atau Email.", shadowOf(dialog()).getMessage().toString());
        client.onPageStarted(chat.web, SITE + "/email-internal", null);
        // One byte over OfflineWire.FILE_MAX is refused even from the email page.
        bridge.save("besar.bin", "application/octet-stream", Base64.getEncoder().encodeToString(new byte[OfflineWire.FILE_MAX + 1]));
        assertEquals("Berkas melebihi 5 MB.", shadowOf(dialog()).getMessage().toString());
        // A download without Content-Disposition is not saved here; the user is sent to a browser.
        shadowOf(chat.web).getDownloadListener().onDownloadStart(SITE + "/unduh/panduan.pdf", "", null, "application/pdf", -1);
        assertEquals("Buka unduhan ini melalui browser.", shadowOf(dialog()).getMessage().toString());
        // No refusal started a picker or other activity; the WebsiteActivity start was already
        // consumed by started().
        assertNull(shadowOf(chat).getNextStartedActivity());
    }

    @Test public void chatShortcutIsRequested() {
        ChatWebActivity chat = open(ChatWebActivity.class, SITE + "/chat");
        shadowOf(chat.web).getWebViewClient().onPageStarted(chat.web, SITE + "/chat", null);
        ViewGroup header = (ViewGroup) ((ViewGroup) chat.web.getParent()).getChildAt(0);
        // The header's third child asks the launcher to pin a shortcut to the chat page.
        header.getChildAt(2).performClick();
        ShortcutManager shortcuts = chat.getSystemService(ShortcutManager.class);
        ShortcutInfo pinned = shortcuts.getPinnedShortcuts().get(0);
        assertEquals(ChatWebActivity.class.getName(), pinned.getIntent().getComponent().getClassName());
        assertEquals(SITE + "/chat", pinned.getIntent().getDataString());
        // When pinning is unsupported, the same button shows an explanatory dialog instead.
        shadowOf(shortcuts).setIsRequestPinShortcutSupported(false);
        header.getChildAt(2).performClick();
        assertTrue(shadowOf(dialog()).getMessage().toString().startsWith("Peluncur HP ini belum mendukung"));
    }
}
