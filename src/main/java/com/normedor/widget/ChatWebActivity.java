/*
 * Hosts a WebView that shows only chat and internal mail pages, and links those pages to native
 * call audio, media and location permissions, file picking and document downloads. onCreate builds
 * a button header above the WebView and installs a page client that filters every navigation;
 * onPageStarted then rebinds the header buttons for the kind of page that opened. Permission,
 * chooser and download requests keep their callback in a field, start a system request under a
 * numeric code, and are finished in onRequestPermissionsResult or onActivityResult. The static
 * resumed and onChat flags feed chatVisible, and page scripts reach native code through the
 * OutputBridge and LocalFileBridge objects.
 */
package com.normedor.widget;

import android.Manifest;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.media.AudioFocusRequest;
import android.media.AudioManager;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Bundle;
import android.provider.DocumentsContract;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.GeolocationPermissions;
import android.webkit.JavascriptInterface;
import android.webkit.PermissionRequest;
import android.webkit.SslErrorHandler;
import android.webkit.URLUtil;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.Toast;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;

public class ChatWebActivity extends PlayAwareActivity {
    WebView web;
    PermissionRequest pending;
    GeolocationPermissions.Callback geo;
    String geoOrigin;
    ValueCallback<Uri[]> fileCallback;
    LocalFileBridge localFiles;
    String downloadUrl;
    AudioManager audio;
    ChatCallAudio callAudio;
    AudioFocusRequest focus;
    boolean callActive;
    /**
     * Static and volatile so chatVisible, which is static, sees the latest values from any thread;
     * both are written on the main thread by lifecycle callbacks and onPageStarted.
     */
    private static volatile boolean resumed, onChat;
    /**
     * True only while this activity is resumed and the last page that started loading was a chat
     * page.
     */
    static boolean chatVisible() { return resumed && onChat; }
    /**
     * Any URL that UrlPolicy.website maps to a non-null value passes; this gates permission
     * prompts, the file chooser, downloads and the hand-off of links to Browser.
     */
    boolean trusted(String value) { return UrlPolicy.website(value) != null; }
    // Only chat and internal mail pages are shown inside this view.
    boolean communicationDocument(String value) {
        return UrlPolicy.chat(value) || UrlPolicy.internalMail(value);
    }
    /**
     * Falls back to the default chat page when the intent carries no data or its data is neither a
     * chat nor a mail page, so a link to any other page on the site still opens chat.
     */
    String requestedUrl(Intent value) {
        String requested = value.getDataString();
        return communicationDocument(requested) ? requested : "https://widget-site.example/chat";
    }

    @Override public void onCreate(Bundle saved) {
        super.onCreate(saved);
        // When guard returns true nothing below runs, so web, localFiles and callAudio stay null;
        // the null checks in onDestroy and resetAudio depend on that.
        if (PlayMode.guard(this)) return;
        LinearLayout root = new LinearLayout(this); root.setOrientation(LinearLayout.VERTICAL);
        root.setFitsSystemWindows(true);
        LinearLayout header = new LinearLayout(this);
        Button menu = new Button(this); menu.setText("Nada & pengaturan"); menu.setAllCaps(false);
        menu.setOnClickListener(view -> startActivity(new Intent(this, ChatToolsActivity.class)));
        header.addView(menu, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 2));
        Button picker = new Button(this); picker.setText("Audio"); picker.setAllCaps(false);
        picker.setOnClickListener(view -> pickOutput());
        header.addView(picker, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        Button shortcut = new Button(this); shortcut.setText("Pintasan"); shortcut.setAllCaps(false);
        shortcut.setOnClickListener(view -> ChatShortcuts.pin(this));
        header.addView(shortcut, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        root.addView(header);
        // Height 0 with weight 1 makes the WebView fill all space below the header.
        web = new WebView(this); root.addView(web, new LinearLayout.LayoutParams(-1, 0, 1));
        setContentView(root); audio = getSystemService(AudioManager.class);
        callAudio = new ChatCallAudio(this);
        // File and content URLs are off and mixed content is never allowed;
        // AppDistribution.configure runs last, so its settings win over these.
        WebSettings settings = web.getSettings(); settings.setJavaScriptEnabled(true);
        settings.setDomStorageEnabled(true); settings.setAllowFileAccess(false);
        settings.setAllowContentAccess(false); settings.setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);
        settings.setSafeBrowsingEnabled(true); settings.setMediaPlaybackRequiresUserGesture(false);
        AppDistribution.configure(settings);
        // Third-party cookies are refused; the site's own session cookies are the ones
        // saveDownload later sends.
        CookieManager cookies = CookieManager.getInstance(); cookies.setAcceptCookie(true); cookies.setAcceptThirdPartyCookies(web, false);
        // Both interface names must match the names removed in onDestroy.
        web.addJavascriptInterface(new OutputBridge(), "ApoChatAndroid");
        localFiles = new LocalFileBridge(this, web);
        web.addJavascriptInterface(localFiles, "ApoChatFiles");
        web.setWebViewClient(new WebViewClient() {
            @Override public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) {
                // Returning null lets the WebView load normally, so only main-frame documents
                // outside chat and mail are replaced by an empty text body; subresources pass
                // through unless restricted.
                if (AppDistribution.restricted(request.getUrl().toString())) return AppDistribution.blockedResponse(request.isForMainFrame());
                if (request.isForMainFrame() && !communicationDocument(request.getUrl().toString())) {
                    return new WebResourceResponse("text/plain", "UTF-8", new ByteArrayInputStream(new byte[0]));
                }
                return null;
            }
            @Override public void onPageStarted(WebView view, String url, Bitmap icon) {
                localFiles.document(url);
                // A media request from the previous page is denied so it can never be granted to
                // the page now loading.
                if (pending != null) { pending.deny(); pending = null; }
                // Pages outside chat and mail stop here; those that pass trusted open in Browser
                // and the rest are dropped without notice.
                if (!communicationDocument(url)) { view.stopLoading(); if (trusted(url)) Browser.open(ChatWebActivity.this, url); return; }
                if (callAudio != null) callAudio.reset();
                // Every new page clears call state, and the audio picker is shown only on chat
                // pages.
                callActive = false; boolean chat = UrlPolicy.chat(url); onChat = chat; picker.setVisibility(chat ? View.VISIBLE : View.GONE);
                menu.setText(chat ? "Nada & pengaturan" : "Menu aplikasi");
                // On mail pages the menu button opens the app menu with CLEAR_TOP and SINGLE_TOP,
                // so an existing MainActivity is reused rather than stacked.
                menu.setOnClickListener(clicked -> startActivity(chat
                        ? new Intent(ChatWebActivity.this, ChatToolsActivity.class)
                        : new Intent(ChatWebActivity.this, MainActivity.class)
                                .setAction(Intent.ACTION_MAIN)
                                .putExtra(HomeRules.EXTRA_MENU, true)
                                .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP)));
                shortcut.setText(chat ? "Pintasan" : "ApoChat");
                shortcut.setOnClickListener(clicked -> {
                    if (chat) ChatShortcuts.pin(ChatWebActivity.this);
                    else Browser.open(ChatWebActivity.this, "https://widget-site.example/chat");
                });
                super.onPageStarted(view, url, icon);
            }
            // Flushing after each load writes cookies to storage so a login survives the process
            // ending.
            @Override public void onPageFinished(WebView view, String url) { CookieManager.getInstance().flush(); }
            // Returning true keeps the WebView from navigating. Order matters: restricted URLs
            // first, then chat and mail load in place, trusted URLs go to Browser, and only a
            // tapped main-frame https link goes to another app.
            @Override public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                String url = request.getUrl().toString();
                if (AppDistribution.restricted(url)) {
                    if (request.isForMainFrame()) Browser.open(ChatWebActivity.this, AppDistribution.purchasePage());
                    return true;
                }
                if (communicationDocument(url)) return false;
                if (trusted(url)) Browser.open(ChatWebActivity.this, url);
                else if (request.hasGesture() && request.isForMainFrame() && "https".equals(request.getUrl().getScheme())) {
                    try { startActivity(new Intent(Intent.ACTION_VIEW, request.getUrl())); }
                    catch (ActivityNotFoundException ignored) { }
                }
                return true;
            }
            // Cancelling refuses the certificate, so the page never loads over that connection.
            @Override public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
                handler.cancel(); ChatUi.error(ChatWebActivity.this, "Sertifikat sambungan belum dapat diverifikasi. Coba lagi nanti.");
            }
        });
        web.setWebChromeClient(new WebChromeClient() {
            @Override public void onGeolocationPermissionsShowPrompt(String origin, GeolocationPermissions.Callback callback) {
                // Both the asking origin and the current page must pass trusted; otherwise the
                // answer is no, with retain false so nothing is remembered.
                if (!trusted(origin) || !trusted(web.getUrl())) { callback.invoke(origin, false, false); return; }
                new AlertDialog.Builder(ChatWebActivity.this).setTitle("Izinkan lokasi untuk Chat?")
                        .setMessage("Pilih titik sekali kirim atau lokasi langsung pada Chat. Lokasi hanya dibagikan setelah Anda menyetujuinya dan selama halaman Chat terbuka serta terlihat.")
                        .setNegativeButton("Tolak", (dialog, which) -> callback.invoke(origin, false, false))
                        .setPositiveButton("Izinkan", (dialog, which) -> {
                            // With the permission already held the page gets location at once;
                            // otherwise the callback waits in geo until the system prompt under
                            // code 86 is answered.
                            if (checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION)
                                    == PackageManager.PERMISSION_GRANTED) callback.invoke(origin, true, false);
                            else { geo = callback; geoOrigin = origin; requestPermissions(new String[] {
                                Manifest.permission.ACCESS_FINE_LOCATION,
                                Manifest.permission.ACCESS_COARSE_LOCATION}, 86); }
                        }).show();
            }
            @Override public void onPermissionRequest(PermissionRequest request) {
                // Running on the main thread keeps every read and write of pending on one thread.
                runOnUiThread(() -> {
                    if (!trusted(request.getOrigin().toString()) || !trusted(web.getUrl())) { request.deny(); return; }
                    ArrayList<String> needed = new ArrayList<>();
                    // Each resource maps to one Android permission; a request for audio and video
                    // with only the microphone held leaves needed as CAMERA alone.
                    for (String resource : request.getResources()) {
                        String permission = null;
                        if (resource.equals(PermissionRequest.RESOURCE_AUDIO_CAPTURE))
                            permission = Manifest.permission.RECORD_AUDIO;
                        else if (resource.equals(PermissionRequest.RESOURCE_VIDEO_CAPTURE))
                            permission = Manifest.permission.CAMERA;
                        // Anything other than microphone or camera is refused outright.
                        if (permission == null) { request.deny(); return; }
                        if (checkSelfPermission(permission) != PackageManager.PERMISSION_GRANTED)
                            needed.add(permission);
                    }
                    // Only one request is kept; an older unanswered one is denied when a newer one
                    // arrives.
                    if (pending != null) pending.deny();
                    pending = request;
                    // When every permission is already held, all requested resources are granted
                    // without a system prompt.
                    if (needed.isEmpty()) { request.grant(request.getResources()); pending = null; return; }
                    requestPermissions(needed.toArray(new String[0]), 84);
                });
            }
            // Cleared only when the cancelled request is the one held, so a newer request stays
            // pending.
            @Override public void onPermissionRequestCanceled(PermissionRequest request) {
                if (pending == request) pending = null;
            }
            @Override public boolean onShowFileChooser(WebView view, ValueCallback<Uri[]> callback, FileChooserParams params) {
                // Returning false tells the WebView no chooser was shown.
                if (!trusted(view.getUrl())) return false;
                // An unfinished earlier chooser is answered with null so the WebView is not left
                // waiting.
                if (fileCallback != null) fileCallback.onReceiveValue(null);
                fileCallback = callback;
                Intent pick = new Intent(Intent.ACTION_OPEN_DOCUMENT).setType("*/*")
                        .addCategory(Intent.CATEGORY_OPENABLE);
                try { startActivityForResult(pick, 85); return true; }
                catch (ActivityNotFoundException ignored) { fileCallback = null; return false; }
            }
        });
        // Only trusted URLs whose path is exactly /api/chat/file/ plus 36 hex digits or hyphens,
        // as in an 8-4-4-4-12 identifier, are saved in the app; others get an error.
        web.setDownloadListener((url, agent, disposition, mime, length) -> {
            if (!trusted(url) || !Uri.parse(url).getPath()
                    .matches("/api/chat/file/[a-f0-9-]{36}")) {
                ChatUi.error(this, "Buka unduhan ini melalui browser.");
                return;
            }
            // The URL waits in this field across the system save dialog and is cleared on cancel
            // or failure.
            downloadUrl = url;
            new AlertDialog.Builder(this).setTitle("Simpan dokumen?")
                    .setMessage("Pilih tempat menyimpan. Buka hanya berkas yang Anda percayai.")
                    .setNegativeButton("Batal", (dialog, which) -> downloadUrl = null)
                    .setPositiveButton("Pilih folder", (dialog, which) -> {
                        // The suggested name comes from guessFileName passed through
                        // OfflineWire.name; the chosen place returns under code 88.
                        try { startActivityForResult(new Intent(Intent.ACTION_CREATE_DOCUMENT)
                                        .setType("application/octet-stream")
                                        .addCategory(Intent.CATEGORY_OPENABLE)
                                        .putExtra(Intent.EXTRA_TITLE,
                                                OfflineWire.name(URLUtil.guessFileName(url, disposition, mime))),
                                88); }
                        catch (ActivityNotFoundException ignored) {
                            downloadUrl = null; ChatUi.error(this, "Pilih Simpan melalui browser HP.");
                        }
                    }).show();
        });
        web.loadUrl(requestedUrl(getIntent()));
    }

    /**
     * Page scripts call these methods off the main thread; each hops to the main thread and
     * rechecks that a chat page is showing, so mail pages cannot use them.
     */
    final class OutputBridge {
        @JavascriptInterface public void active(boolean value) {
            runOnUiThread(() -> {
                if (!UrlPolicy.chat(web.getUrl())) return;
                callActive = value; if (!value) callAudio.reset();
            });
        }
        @JavascriptInterface public void callState(String callId, String kind,
                String state, boolean incoming) {
            runOnUiThread(() -> {
                if (!UrlPolicy.chat(web.getUrl())) return;
                // Any state other than ended or idle counts as a call, which blocks onNewIntent
                // loads and makes Back ask first.
                callActive = !state.equals("ended") && !state.equals("idle");
                callAudio.update(callId, kind, state, incoming);
            });
        }
        @JavascriptInterface public void chooseOutput() {
            runOnUiThread(() -> {
                if (UrlPolicy.chat(web.getUrl())) pickOutput();
            });
        }
        @JavascriptInterface public void pinShortcut() {
            runOnUiThread(() -> {
                if (UrlPolicy.chat(web.getUrl())) ChatShortcuts.pin(ChatWebActivity.this);
            });
        }
        @JavascriptInterface public void settings() {
            runOnUiThread(() -> {
                if (UrlPolicy.chat(web.getUrl()))
                    startActivity(new Intent(ChatWebActivity.this, ChatToolsActivity.class));
            });
        }
        @JavascriptInterface public void notifyEvent(String kind, String title) {
            runOnUiThread(() -> {
                if (!UrlPolicy.chat(web.getUrl())) return;
                // Only message, document and location events raise a notice; other kinds are
                // ignored.
                if (kind.equals("message") || kind.equals("document") || kind.equals("location"))
                    ChatNotices.show(ChatWebActivity.this, kind, title, false);
            });
        }
    }

    void pickOutput() { callAudio.choose(); }

    void resetAudio() {
        if (callAudio != null) callAudio.reset();
    }

    @Override public void onRequestPermissionsResult(int request, String[] names, int[] results) {
        super.onRequestPermissionsResult(request, names, results);
        if (request == 84 && pending != null) {
            // Every permission must be granted, and an empty result from a dismissed prompt counts
            // as denied; the page is rechecked because it may have changed while the prompt was
            // open.
            boolean granted = results.length > 0; for (int result : results)
                granted &= result == PackageManager.PERMISSION_GRANTED;
            if (granted && trusted(web.getUrl())) pending.grant(pending.getResources()); else pending.deny();
            pending = null;
        }
        if (request == 86 && geo != null) {
            // Location counts as granted if either fine or coarse is; a result of denied then
            // granted for approximate-only access still yields true.
            boolean granted = false; for (int result : results) granted |= result == PackageManager.PERMISSION_GRANTED;
            geo.invoke(geoOrigin, granted, false); geo = null;
        }
        if (request == 87 && results.length > 0 && results[0] == PackageManager.PERMISSION_GRANTED) pickOutput();
    }

    @Override public void onActivityResult(int request, int result, Intent data) {
        super.onActivityResult(request, result, data);
        // LocalFileBridge sees each result first; when it reports true the result was its own and
        // nothing else runs.
        if (localFiles != null && localFiles.result(request, result, data)) {
            return;
        }
        if (request == 88 && result == RESULT_OK && data != null
                && data.getData() != null && downloadUrl != null) {
            // The field is cleared before saving so a repeated result cannot start a second save.
            String url = downloadUrl; downloadUrl = null;
            saveDownload(url, data.getData());
        }
        if (request == 85 && fileCallback != null) {
            // A cancelled pick or empty data gives null, which tells the WebView nothing was
            // chosen.
            Uri file = result == RESULT_OK && data != null ? data.getData() : null;
            fileCallback.onReceiveValue(file == null ? null : new Uri[] { file });
            fileCallback = null;
        }
    }

    void saveDownload(String url, Uri destination) {
        // Cookies are read on the main thread before the worker starts, and only the portal's
        // cookies are sent.
        String cookies = CookieManager.getInstance().getCookie("https://widget-site.example");
        new Thread(() -> {
            HttpURLConnection link = null;
            try {
                link = (HttpURLConnection) new URL(url).openConnection();
                // Redirects are not followed, so any 3xx ends as a non-200 failure; connecting may
                // take 12 seconds and each read 20.
                link.setInstanceFollowRedirects(false); link.setConnectTimeout(12_000);
                link.setReadTimeout(20_000); link.setRequestProperty("User-Agent", AppDistribution.userAgent(""));
                if (cookies != null) link.setRequestProperty("Cookie", cookies);
                if (link.getResponseCode() != 200) throw new IOException("Masuk kembali ke Chat lalu ulangi unduhan.");
                // A declared length over 5 MB fails early; an unknown length of -1 passes, and the
                // loop below stops once 5,242,880 bytes are exceeded.
                if (link.getContentLengthLong() > OfflineWire.FILE_MAX) throw new IOException("Dokumen melebihi 5 MB.");
                try (InputStream source = link.getInputStream();
                     OutputStream target = getContentResolver().openOutputStream(destination)) {
                    if (target == null) throw new IOException("Tempat penyimpanan tidak tersedia.");
                    byte[] buffer = new byte[32 * 1024]; long total = 0; int read;
                    while ((read = source.read(buffer)) != -1) {
                        total += read; if (total > OfflineWire.FILE_MAX) throw new IOException("Dokumen melebihi batas.");
                        target.write(buffer, 0, read);
                    }
                }
                runOnUiThread(() -> Toast.makeText(ChatWebActivity.this, "Dokumen disimpan.", Toast.LENGTH_LONG).show());
            } catch (Exception exception) {
                // Remove the partly written document.
                try { DocumentsContract.deleteDocument(getContentResolver(), destination); }
                catch (Exception ignored) { }
                runOnUiThread(() -> ChatUi.error(this, "Dokumen belum tersimpan lengkap. Coba kembali."));
            } finally {
                // Runs on success and failure alike to release the connection.
                if (link != null) link.disconnect();
            }
        }, "apochat-save").start();
    }

    @Override protected void onNewIntent(Intent value) {
        super.onNewIntent(value);
        if (PlayMode.guard(this)) return;
        // Stored first so getIntent returns the newest intent even when the load below is skipped.
        setIntent(value);
        // During a call the new page is not loaded, so the call is not ended by navigation.
        if (callActive) { Toast.makeText(this, "Selesaikan panggilan sebelum berpindah halaman akun.", Toast.LENGTH_LONG).show(); return; }
        web.loadUrl(requestedUrl(value));
    }
    @Override protected void onResume() { super.onResume(); resumed = true; }
    /**
     * Cleared before the flush and super call so chatVisible turns false as soon as the activity
     * leaves the foreground.
     */
    @Override protected void onPause() { resumed = false; CookieManager.getInstance().flush(); super.onPause(); }

    @Override public void onBackPressed() {
        // During a call Back asks first and closes the activity on confirm; otherwise it walks
        // WebView history before leaving.
        if (callActive) {
            new AlertDialog.Builder(this).setTitle("Tinggalkan panggilan?")
                    .setMessage("Panggilan akan berakhir ketika halaman ditutup.")
                    .setNegativeButton("Tetap di sini", null)
                    .setPositiveButton("Tutup", (dialog, which) -> finish()).show();
        } else if (web.canGoBack()) web.goBack();
        else super.onBackPressed();
    }

    @Override public void onDestroy() {
        // Clearing both flags makes chatVisible false once this activity is gone.
        resumed = false;
        onChat = false;
        resetAudio();
        if (pending != null) pending.deny();
        // Pending requests and choosers are answered before the WebView is destroyed so none is
        // left waiting.
        if (fileCallback != null) fileCallback.onReceiveValue(null);
        if (localFiles != null) localFiles.destroy();
        if (web != null) {
            // The bridges are removed by the same names they were added under, before destroy.
            web.removeJavascriptInterface("ApoChatFiles");
            web.removeJavascriptInterface("ApoChatAndroid");
            web.destroy();
        }
        super.onDestroy();
    }
}
