/*
 * Hosts one in-app WebView that is limited to the site accepted by UrlPolicy.website, with a
 * button bar, a title line and a progress bar above it. Every navigation is checked against own
 * and AppDistribution.restricted in three layers: shouldOverrideUrlLoading, shouldInterceptRequest
 * and onPageStarted. A URL that gets past one layer is stopped by the next, and chat and
 * internal-mail pages are passed to Browser.open instead of loading here. Page requests for files,
 * camera or microphone, location and downloads are held in fields until a dialog, a permission
 * result or an activity result settles them; revokePermissions and onDestroy answer any that are
 * still open.
 */
package com.normedor.widget;

import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Bundle;
import android.print.PrintManager;
import android.provider.DocumentsContract;
import android.util.TypedValue;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.GeolocationPermissions;
import android.webkit.PermissionRequest;
import android.webkit.SslErrorHandler;
import android.webkit.URLUtil;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;

public class WebsiteActivity extends PlayAwareActivity {
    /**
     * Request codes shared by startActivityForResult and requestPermissions. onActivityResult and
     * onRequestPermissionsResult route on them, so each must stay distinct.
     */
    private static final int FILES = 71, MEDIA = 72, LOCATION = 73, DOWNLOAD = 74;
    /**
     * 64 MiB, or 67,108,864 bytes. It is checked against the declared size before the dialog,
     * against the Content-Length header, and against the running byte count in save.
     */
    private static final long DOWNLOAD_MAX = 64L * 1024 * 1024;

    private WebView web;
    private ProgressBar progress;
    private TextView title;
    /**
     * Each pending field below is set while a dialog or outside activity is open and cleared once
     * it is answered, so a non-null value means one outstanding request of that kind.
     */
    private ValueCallback<Uri[]> fileCallback;
    private PermissionRequest mediaRequest;
    private GeolocationPermissions.Callback locationCallback;
    /**
     * locationOrigin is always paired with locationCallback. downloadUrl is set only between the
     * save dialog and the DOWNLOAD activity result.
     */
    private String locationOrigin, downloadUrl;

    /**
     * Every gate in this class comes down to this test. It also receives null, for example from
     * web.getUrl() before any page has loaded.
     */
    private boolean own(String value) { return UrlPolicy.website(value) != null; }

    @Override public void onCreate(Bundle state) {
        super.onCreate(state);
        // When the guard returns true, onCreate stops before any view exists and web stays null.
        // This is why onBackPressed and onDestroy check web for null.
        if (PlayMode.guard(this)) return;

        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setFitsSystemWindows(true);
        root.setBackgroundColor(0xffffffff);

        LinearLayout bar = new LinearLayout(this);
        bar.setPadding(8, 2, 8, 2);
        bar.setBackgroundColor(0xffeff6f1);
        // Goes through onBackPressed, so it walks the WebView history before it leaves the
        // activity.
        addButton(bar, "‹", () -> onBackPressed());
        addButton(bar, "Beranda", () -> load("https://widget-site.example/"));
        addButton(bar, "Layanan", () -> load("https://widget-site.example/layanan"));
        addButton(bar, "Menu", this::menu);
        root.addView(bar);

        title = new TextView(this);
        title.setText("Sitekit");
        title.setPadding(16, 4, 16, 4);
        title.setTextSize(12);
        title.setMaxLines(1);
        root.addView(title);

        progress = new ProgressBar(this, null, android.R.attr.progressBarStyleHorizontal);
        progress.setMax(100);
        // -1 is MATCH_PARENT width, with a fixed height of 4 pixels.
        root.addView(progress, new LinearLayout.LayoutParams(-1, 4));

        web = new WebView(this);
        // Height 0 with weight 1 lets the WebView take all the space left after the bar, title and
        // progress line.
        root.addView(web, new LinearLayout.LayoutParams(-1, 0, 1));
        setContentView(root);

        WebSettings settings = web.getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setDomStorageEnabled(true);
        settings.setAllowFileAccess(false);
        settings.setAllowContentAccess(false);
        // http subresources are never loaded into an https page.
        settings.setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);
        settings.setSafeBrowsingEnabled(true);
        settings.setJavaScriptCanOpenWindowsAutomatically(false);
        settings.setMediaPlaybackRequiresUserGesture(true);
        // AppDistribution applies its settings after these defaults, so its values win.
        AppDistribution.configure(settings);
        CookieManager.getInstance().setAcceptCookie(true);
        // First-party cookies are kept and third-party ones refused. save reuses the first-party
        // session cookie.
        CookieManager.getInstance().setAcceptThirdPartyCookies(web, false);

        web.setWebViewClient(new WebViewClient() {
            // Returning true cancels the navigation and false lets it go ahead. Only own URLs that
            // are neither chat nor internal mail return false.
            @Override public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                String next = request.getUrl().toString();
                // Restricted URLs are blocked in every frame, but the purchase notice appears only
                // for top-level navigation, so a subframe cannot trigger it.
                if (AppDistribution.restricted(next)) {
                    if (request.isForMainFrame()) showPlayPurchase();
                    return true;
                }
                // PlayStore.intercept gets the current page, the target, and the frame and gesture
                // flags first. When it returns true, it has handled the navigation.
                if (PlayStore.intercept(WebsiteActivity.this, view.getUrl(), next,
                    request.isForMainFrame(), request.hasGesture())) return true;
                if (own(next)) {
                    if (!UrlPolicy.chat(next) && !UrlPolicy.internalMail(next)) return false;
                    Browser.open(WebsiteActivity.this, next);
                    return true;
                }
                // Foreign links leave the app only when the user tapped them in the main frame.
                // Script-driven or subframe navigation is dropped without a message.
                if (request.hasGesture() && request.isForMainFrame()) external(request.getUrl());
                return true;
            }
            // Foreign pages never load in the main frame; they get an empty response instead.
            @Override public WebResourceResponse shouldInterceptRequest(
                WebView view, WebResourceRequest request) {
                // Runs for every resource, including loads that never reach
                // shouldOverrideUrlLoading, such as those started with loadUrl or by going back.
                if (AppDistribution.restricted(request.getUrl().toString())) {
                    return AppDistribution.blockedResponse(request.isForMainFrame());
                }
                if (request.isForMainFrame() && !own(request.getUrl().toString()))
                    return new WebResourceResponse("text/plain", "UTF-8",
                        new ByteArrayInputStream(new byte[0]));
                // Null lets the WebView fetch the resource as usual, so subresources from other
                // hosts are not blocked here.
                return null;
            }
            @Override public void onPageStarted(WebView view, String value, Bitmap icon) {
                // Every page start withdraws pending camera, microphone and location requests, so
                // a grant cannot carry over to the next page.
                revokePermissions();
                if (AppDistribution.restricted(value)) {
                    view.stopLoading();
                    showPlayPurchase();
                    return;
                }
                // Catches chat and mail pages reached by routes that skip
                // shouldOverrideUrlLoading, such as history navigation.
                if (own(value) && (UrlPolicy.chat(value) || UrlPolicy.internalMail(value))) {
                    view.stopLoading();
                    Browser.open(WebsiteActivity.this, value);
                    return;
                }
                // A foreign URL that reaches this point is stopped before the title or the
                // progress bar change.
                if (!own(value)) { view.stopLoading(); return; }
                title.setText("sitekit.example");
                progress.setVisibility(View.VISIBLE);
            }
            @Override public void onPageFinished(WebView view, String value) {
                // Cookies are written to storage after each page, and again in onPause, so a login
                // persists.
                CookieManager.getInstance().flush();
                progress.setVisibility(View.GONE);
                // On a non-own URL the title keeps its current text, for example an error message
                // set earlier.
                if (own(value)) title.setText("Sitekit · " +
                    (view.getTitle() == null ? "Website" : view.getTitle()));
            }
            @Override public void onReceivedError(WebView view, WebResourceRequest request,
                                                  WebResourceError error) {
                // Subresource failures are ignored. Only a failed page replaces the title with the
                // advice to reload.
                if (request.isForMainFrame()) {
                    title.setText("Sambungan belum tersedia. Pilih Menu → Muat ulang.");
                    progress.setVisibility(View.GONE);
                }
            }
            @Override public void onReceivedSslError(WebView view, SslErrorHandler handler,
                                                     SslError error) {
                // Every certificate error is refused; no prompt to proceed is ever offered.
                handler.cancel();
                title.setText("Sambungan belum dapat diverifikasi.");
                message("Halaman tidak dibuka karena sertifikat sambungan belum dapat diverifikasi.");
            }
        });

        web.setWebChromeClient(new WebChromeClient() {
            @Override public void onProgressChanged(WebView view, int value) { progress.setProgress(value); }
            @Override public boolean onShowFileChooser(
                WebView view, ValueCallback<Uri[]> callback, FileChooserParams params) {
                // On a foreign page, returning false declines the chooser request.
                if (!own(view.getUrl())) return false;
                // An earlier callback that was never answered is completed with null first, so
                // that page request ends as cancelled.
                if (fileCallback != null) fileCallback.onReceiveValue(null);
                fileCallback = callback;
                Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT).setType("*/*")
                    .addCategory(Intent.CATEGORY_OPENABLE)
                    .putExtra(Intent.EXTRA_ALLOW_MULTIPLE,
                        params.getMode() == FileChooserParams.MODE_OPEN_MULTIPLE);
                String[] requested = params.getAcceptTypes();
                if (requested != null && requested.length > 0 && requested.length < 12) {
                    ArrayList<String> mimes = new ArrayList<>();
                    for (String value : requested) {
                        if (value != null && value.matches("[A-Za-z0-9.+-]+/[A-Za-z0-9.+*-]+"))
                            mimes.add(value);
                    }
                    if (!mimes.isEmpty()) intent.putExtra(Intent.EXTRA_MIME_TYPES, mimes.toArray(new String[0]));
                }
                // Returning true means this activity now holds the callback, and onActivityResult
                // must answer it.
                try { startActivityForResult(intent, FILES); return true; }
                catch (ActivityNotFoundException missing) {
                    // On failure the field is cleared, so onActivityResult never sees a callback
                    // whose chooser never opened.
                    fileCallback = null;
                    message("Pemilih dokumen belum tersedia di HP ini.");
                    return false;
                }
            }
            @Override public void onPermissionRequest(PermissionRequest request) {
                // askMedia builds a dialog, so it is run on the UI thread.
                runOnUiThread(() -> askMedia(request));
            }
            @Override public void onPermissionRequestCanceled(PermissionRequest request) {
                // Only the stored reference is dropped. If the dialog is still open, its buttons
                // then find mediaRequest changed and denyMedia does nothing.
                if (mediaRequest == request) mediaRequest = null;
            }
            @Override public void onGeolocationPermissionsShowPrompt(
                String origin, GeolocationPermissions.Callback callback) {
                // Both the asking origin and the page on screen must be own, or the request is
                // refused without a dialog. The final false means the answer is not remembered.
                if (!own(origin) || !own(web.getUrl())) { callback.invoke(origin, false, false); return; }
                new AlertDialog.Builder(WebsiteActivity.this)
                    .setTitle("Izinkan lokasi untuk halaman ini?")
                    .setMessage("Lokasi digunakan oleh layanan Sitekit yang sedang Anda buka.")
                    .setNegativeButton("Tolak", (dialog, which) -> callback.invoke(origin, false, false))
                    .setOnCancelListener(dialog -> callback.invoke(origin, false, false))
                    .setPositiveButton("Izinkan", (dialog, which) -> {
                        // Checked again on tap, because the page may have navigated while the
                        // dialog was open.
                        if (!own(web.getUrl())) { callback.invoke(origin, false, false); return; }
                        // Either the fine or the coarse runtime permission is enough to grant at
                        // once.
                        if (checkSelfPermission(android.Manifest.permission.ACCESS_FINE_LOCATION) ==
                            PackageManager.PERMISSION_GRANTED || checkSelfPermission(
                            android.Manifest.permission.ACCESS_COARSE_LOCATION) ==
                            PackageManager.PERMISSION_GRANTED) callback.invoke(origin, true, false);
                        else {
                            // The callback is held until onRequestPermissionsResult. If a
                            // navigation comes first, revokePermissions answers it with false.
                            locationCallback = callback;
                            locationOrigin = origin;
                            requestPermissions(new String[]{
                                android.Manifest.permission.ACCESS_FINE_LOCATION,
                                android.Manifest.permission.ACCESS_COARSE_LOCATION
                            }, LOCATION);
                        }
                    }).show();
            }
        });

        // The user agent argument is dropped. download gets the URL, Content-Disposition, MIME
        // type and length.
        web.setDownloadListener((value, agent, contentDisposition, mime, size) ->
            download(value, contentDisposition, mime, size));
        // The launching intent's data URL is used when it is own; otherwise the home page loads.
        load(initialUrl(getIntent()));
    }

    private void addButton(LinearLayout parent, String label, Runnable action) {
        Button button = new Button(this);
        button.setText(label);
        button.setAllCaps(false);
        button.setTextSize(13);
        button.setTextColor(0xff144135);
        // Uses the theme's selectable background for touch feedback when the attribute resolves,
        // and a transparent background otherwise.
        TypedValue value = new TypedValue();
        if (getTheme().resolveAttribute(
            android.R.attr.selectableItemBackground, value, true))
            button.setBackgroundResource(value.resourceId);
        else button.setBackgroundColor(Color.TRANSPARENT);
        button.setOnClickListener(view -> action.run());
        // Width 0 with weight 1 shares the bar equally among the buttons; -2 is WRAP_CONTENT
        // height.
        parent.addView(button, new LinearLayout.LayoutParams(0, -2, 1));
    }

    private String initialUrl(Intent intent) {
        String value = intent.getDataString();
        // A null data string or a foreign link falls back to the home page, so deep links can open
        // only pages on the site.
        return own(value) ? value : "https://widget-site.example/";
    }

    @Override protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Same guard as in onCreate. setIntent keeps getIntent in step with the link being shown.
        if (PlayMode.guard(this)) return;
        setIntent(intent);
        load(initialUrl(intent));
    }

    private void load(String value) {
        // A non-own URL is ignored without any message.
        if (!own(value)) return;
        // A restricted page is swapped for the purchase page, which then goes through the chat and
        // mail check like any other URL.
        if (AppDistribution.restricted(value)) value = AppDistribution.purchasePage();
        if (UrlPolicy.chat(value) || UrlPolicy.internalMail(value)) { Browser.open(this, value); return; }
        web.loadUrl(value);
    }

    private void showPlayPurchase() {
        message("Halaman ini tidak tersedia dalam versi Google Play. Lihat pilihan pembelian dalam aplikasi.");
        // load returns early without loading anything if the purchase page is not own.
        load(AppDistribution.purchasePage());
    }
    private void menu() {
        ArrayList<String> labels = new ArrayList<>(Arrays.asList(
            "Menu aplikasi", "Email & akun", "Chat", "Muat ulang",
            "Cetak / simpan PDF", "Akun, privasi & hapus akun"));
        // The seventh entry exists only when PlayStore allows it for the current page, so the
        // final else is reached only for choice 6.
        if (PlayStore.menuAvailable(web.getUrl())) labels.add("Pembelian Google Play");
        new AlertDialog.Builder(this).setTitle("Sitekit")
            .setItems(labels.toArray(new String[0]), (dialog, choice) -> {
                if (choice == 0) {
                    // CLEAR_TOP with SINGLE_TOP reuses a MainActivity already in the task and
                    // passes it the MENU extra instead of stacking a new one.
                    startActivity(new Intent(this, MainActivity.class).setAction(Intent.ACTION_MAIN)
                        .putExtra(HomeRules.EXTRA_MENU, true)
                        .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP));
                } else if (choice == 1) load("https://widget-site.example/email-internal");
                else if (choice == 2) Browser.open(this, "https://widget-site.example/chat");
                else if (choice == 3) web.reload();
                else if (choice == 4) printPage();
                else if (choice == 5) load("https://widget-site.example/hapus-akun");
                else PlayStore.open(this, web.getUrl());
            }).show();
    }

    private void printPage() {
        // Only own pages can be printed. Null attributes let the print dialog choose its defaults.
        if (!own(web.getUrl())) return;
        PrintManager manager = (PrintManager) getSystemService(PRINT_SERVICE);
        if (manager == null) {
            message("Layanan cetak belum tersedia di HP ini.");
            return;
        }
        manager.print("Sitekit", web.createPrintDocumentAdapter("Sitekit"), null);
    }

    private void external(Uri value) {
        if (AppDistribution.restricted(value.toString())) {
            showPlayPurchase();
            return;
        }
        // Only https, mailto and tel leave the app. http, custom schemes and a null scheme are
        // dropped without a message.
        if (!Arrays.asList("https", "mailto", "tel").contains(value.getScheme())) return;
        try {
            startActivity(new Intent(Intent.ACTION_VIEW, value)
                .addCategory(Intent.CATEGORY_BROWSABLE));
        } catch (ActivityNotFoundException ignored) {
            message("Tidak ada aplikasi yang dapat membuka tautan ini.");
        }
    }

    private void askMedia(PermissionRequest request) {
        // The request is denied unless both the requesting origin and the page on screen are own.
        if (!own(request.getOrigin().toString()) || !own(web.getUrl())) { request.deny(); return; }
        // Any resource other than audio or video capture denies the whole request, even when it is
        // mixed with allowed ones.
        for (String resource : request.getResources()) {
            if (!PermissionRequest.RESOURCE_AUDIO_CAPTURE.equals(resource) &&
                !PermissionRequest.RESOURCE_VIDEO_CAPTURE.equals(resource)) {
                request.deny();
                return;
            }
        }
        // Only one request is kept; a newer one denies the older one.
        if (mediaRequest != null) mediaRequest.deny();
        mediaRequest = request;
        new AlertDialog.Builder(this)
            .setTitle("Izinkan kamera atau mikrofon?")
            .setMessage("Izin berlaku untuk fitur yang Anda pilih pada halaman Sitekit ini.")
            .setNegativeButton("Tolak", (dialog, choice) -> denyMedia(request))
            .setOnCancelListener(dialog -> denyMedia(request))
            .setPositiveButton("Izinkan", (dialog, choice) -> {
                // Checked again on tap, because a cancel, revokePermissions or a newer request may
                // have replaced mediaRequest, or the page may have navigated.
                if (mediaRequest != request || !own(web.getUrl())) { denyMedia(request); return; }
                ArrayList<String> needed = new ArrayList<>();
                for (String resource : request.getResources()) {
                    // Only audio and video reach this point, so anything that is not audio maps to
                    // CAMERA. For example, audio plus video with neither permission held asks for
                    // RECORD_AUDIO and CAMERA together.
                    String permission = PermissionRequest.RESOURCE_AUDIO_CAPTURE.equals(resource) ?
                        android.Manifest.permission.RECORD_AUDIO :
                        android.Manifest.permission.CAMERA;
                    if (checkSelfPermission(permission) != PackageManager.PERMISSION_GRANTED)
                        needed.add(permission);
                }
                // When every permission is already held, the grant is immediate. Otherwise the
                // request stays in mediaRequest until onRequestPermissionsResult.
                if (needed.isEmpty()) {
                    request.grant(request.getResources());
                    mediaRequest = null;
                } else requestPermissions(needed.toArray(new String[0]), MEDIA);
            }).show();
    }

    private void denyMedia(PermissionRequest request) {
        // This guard makes the negative button and the cancel listener harmless together, and
        // skips requests that were already replaced or settled.
        if (mediaRequest != request) return;
        request.deny();
        mediaRequest = null;
    }

    private void revokePermissions() {
        // Runs on every page start and in onDestroy, answering both kinds of pending request with
        // a refusal.
        if (mediaRequest != null) { mediaRequest.deny(); mediaRequest = null; }
        if (locationCallback != null) {
            locationCallback.invoke(locationOrigin, false, false);
            locationCallback = null;
        }
    }

    @Override public void onRequestPermissionsResult(
        int code, String[] names, int[] results) {
        super.onRequestPermissionsResult(code, names, results);
        // Media is granted only if every requested permission came back granted and the page is
        // still own. An empty results array, as when the permission prompt is interrupted, counts
        // as a denial.
        if (code == MEDIA && mediaRequest != null) {
            boolean granted = results.length > 0 && own(web.getUrl());
            for (int value : results) granted &= value == PackageManager.PERMISSION_GRANTED;
            if (granted) mediaRequest.grant(mediaRequest.getResources());
            else mediaRequest.deny();
            mediaRequest = null;
        }
        if (code == LOCATION && locationCallback != null) {
            boolean allowed = false;
            // Location is allowed if at least one of fine or coarse was granted, so coarse alone
            // is enough. The page must still be own.
            for (int value : results) allowed |= value == PackageManager.PERMISSION_GRANTED;
            locationCallback.invoke(locationOrigin, allowed && own(web.getUrl()), false);
            locationCallback = null;
        }
    }

    private void download(String value, String disposition, String mime, long size) {
        // Checked in order: restricted, then both the page and the file own, then the declared
        // size against the limit.
        if (AppDistribution.restricted(value)) { showPlayPurchase(); return; }
        if (!own(web.getUrl()) || !own(value)) {
            message("Untuk file sementara, gunakan tombol Simpan pada layanan. Menu aplikasi juga menyediakan Cetak / simpan PDF.");
            return;
        }
        if (size > DOWNLOAD_MAX) {
            message("Unduhan ini melebihi batas 64 MB aplikasi.");
            return;
        }
        // The name guessed from the URL, Content-Disposition and MIME type goes through
        // OfflineWire.name before it is shown and offered as the document title.
        String name = OfflineWire.name(URLUtil.guessFileName(value, disposition, mime));
        new AlertDialog.Builder(this).setTitle("Simpan file?")
            .setMessage(name + "\nPilih penyimpanan HP atau perangkat eksternal yang terhubung.")
            .setNegativeButton("Batal", null)
            .setPositiveButton("Pilih penyimpanan", (dialog, choice) -> {
                // Stored only after the user confirms, and read once in onActivityResult.
                downloadUrl = value;
                try {
                    startActivityForResult(new Intent(Intent.ACTION_CREATE_DOCUMENT)
                        .addCategory(Intent.CATEGORY_OPENABLE)
                        .setType(mime == null || !mime.matches("[A-Za-z0-9.+-]+/[A-Za-z0-9.+-]+") ?
                            "application/octet-stream" : mime)
                        .putExtra(Intent.EXTRA_TITLE, name), DOWNLOAD);
                } catch (ActivityNotFoundException missing) {
                    downloadUrl = null;
                    message("Pemilih penyimpanan belum tersedia di HP ini.");
                }
            }).show();
    }

    @Override public void onActivityResult(int code, int result, Intent intent) {
        super.onActivityResult(code, result, intent);
        if (code == FILES && fileCallback != null) {
            ArrayList<Uri> values = new ArrayList<>();
            if (result == RESULT_OK && intent != null) {
                // A single pick arrives in getData and several arrive in ClipData, capped at the
                // first 20 items.
                if (intent.getData() != null) values.add(intent.getData());
                else if (intent.getClipData() != null) {
                    for (int i = 0; i < Math.min(20, intent.getClipData().getItemCount()); i++)
                        values.add(intent.getClipData().getItemAt(i).getUri());
                }
            }
            // A cancel or an empty selection is reported as null, which the page treats as no
            // files.
            fileCallback.onReceiveValue(values.isEmpty() ? null : values.toArray(new Uri[0]));
            fileCallback = null;
        }
        if (code == DOWNLOAD) {
            // Cleared before the result is checked, so a cancelled picker leaves no stale URL.
            String sourceUrl = downloadUrl;
            downloadUrl = null;
            if (result == RESULT_OK && intent != null && intent.getData() != null && sourceUrl != null)
                save(sourceUrl, intent.getData());
        }
    }

    private void save(String sourceUrl, Uri destination) {
        // The cookie for the site's root is read on the UI thread before the worker starts.
        String cookie = CookieManager.getInstance().getCookie("https://widget-site.example");
        new Thread(() -> {
            HttpURLConnection connection = null;
            try {
                // The source checks are repeated on the worker thread before any connection is
                // opened.
                if (!own(sourceUrl) || AppDistribution.restricted(sourceUrl))
                    throw new IOException("Invalid source");
                connection = (HttpURLConnection) new URL(sourceUrl).openConnection();
                // Redirects are not followed so the session cookie never leaves the checked source.
                connection.setInstanceFollowRedirects(false);
                connection.setConnectTimeout(15000);
                connection.setReadTimeout(30000);
                connection.setRequestProperty("User-Agent", AppDistribution.userAgent(""));
                if (cookie != null) connection.setRequestProperty("Cookie", cookie);
                // Only status 200 is accepted, so a redirect that is not followed fails here. A
                // declared length over the limit fails before reading; -1 from a missing header
                // passes.
                if (connection.getResponseCode() != 200 ||
                    connection.getContentLengthLong() > DOWNLOAD_MAX)
                    throw new IOException("Unavailable download");
                try (InputStream input = connection.getInputStream();
                     OutputStream output = getContentResolver().openOutputStream(destination)) {
                    if (output == null) throw new IOException("Unavailable destination");
                    byte[] buffer = new byte[32768];
                    long copied = 0;
                    int read;
                    // The running count enforces the limit when the header is missing or wrong.
                    // The check fires on the 32 KiB chunk that would pass 67,108,864 bytes, before
                    // that chunk is written.
                    while ((read = input.read(buffer)) != -1) {
                        copied += read;
                        if (copied > DOWNLOAD_MAX) throw new IOException("Download limit");
                        output.write(buffer, 0, read);
                    }
                }
                runOnUiThread(() -> message("File tersimpan."));
            } catch (Exception ignored) {
                // Any failure, including the size limit, tries to delete the partly written
                // document. Errors from the delete are ignored, because the user sees the failure
                // message either way.
                try { DocumentsContract.deleteDocument(getContentResolver(), destination); }
                catch (Exception unused) { }
                runOnUiThread(() -> message(
                    "File belum tersimpan lengkap. Periksa koneksi dan masuk kembali bila diperlukan."));
            } finally {
                if (connection != null) connection.disconnect();
            }
        }, "sitekit-download").start();
    }

    private void message(String value) {
        // Toasts are skipped once the activity is finishing or destroyed, which matters for
        // messages posted from the download thread.
        if (!isFinishing() && !isDestroyed())
            Toast.makeText(this, value, Toast.LENGTH_LONG).show();
    }

    @Override protected void onPause() {
        CookieManager.getInstance().flush();
        super.onPause();
    }
    @Override public void onBackPressed() {
        // The null check covers the guard path, where no WebView was created.
        if (web != null && web.canGoBack()) web.goBack();
        else super.onBackPressed();
    }
    @Override protected void onDestroy() {
        // Pending page requests are answered before the WebView is destroyed, so no callback is
        // left open.
        revokePermissions();
        if (fileCallback != null) fileCallback.onReceiveValue(null);
        if (web != null) { web.stopLoading(); web.destroy(); }
        super.onDestroy();
    }
}
