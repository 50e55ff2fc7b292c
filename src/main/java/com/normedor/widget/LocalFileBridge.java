package com.normedor.widget;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.widget.Toast;

import java.io.IOException;
import java.io.OutputStream;
import java.util.Base64;

/** The page's ApoChatFiles interface: saves a file that a chat or mail page holds to a place the user picks. */
final class LocalFileBridge {
    static final int REQUEST = 89;
    private final Activity owner;
    private volatile String page = "";
    private byte[] pending;

    LocalFileBridge(Activity owner, WebView web) {
        this.owner = owner;
    }

    /** Called on every page start, so the check below follows the page now showing. */
    void document(String url) { page = url == null ? "" : url; }

    @JavascriptInterface public void save(String name, String type, String base64) {
        boolean allowed = UrlPolicy.chat(page) || UrlPolicy.internalMail(page);
        owner.runOnUiThread(() -> {
            if (!allowed) { ChatUi.error(owner, "Berkas hanya dapat disimpan dari halaman Chat atau Email."); return; }
            byte[] data;
            try { data = Base64.getDecoder().decode(base64); }
            catch (Exception unreadable) { ChatUi.error(owner, "Berkas tidak dapat dibaca."); return; }
            if (data.length > OfflineWire.FILE_MAX) { ChatUi.error(owner, "Berkas melebihi 5 MB."); return; }
            pending = data;
            String mime = type != null && type.matches("[A-Za-z0-9.+-]+/[A-Za-z0-9.+-]+") ? type : "application/octet-stream";
            try {
                owner.startActivityForResult(new Intent(Intent.ACTION_CREATE_DOCUMENT).addCategory(Intent.CATEGORY_OPENABLE)
                        .setType(mime).putExtra(Intent.EXTRA_TITLE, OfflineWire.name(name == null ? "" : name)), REQUEST);
            } catch (ActivityNotFoundException missing) {
                pending = null;
                ChatUi.error(owner, "Pemilih penyimpanan belum tersedia di HP ini.");
            }
        });
    }

    /** Writes the pending file to the chosen place; true only for this bridge's own request. */
    boolean result(int request, int result, Intent data) {
        if (request != REQUEST) return false;
        byte[] bytes = pending;
        pending = null;
        if (result != Activity.RESULT_OK || data == null || data.getData() == null || bytes == null) return true;
        Uri target = data.getData();
        new Thread(() -> {
            try (OutputStream output = owner.getContentResolver().openOutputStream(target)) {
                if (output == null) throw new IOException("Tempat penyimpanan tidak tersedia.");
                output.write(bytes);
                owner.runOnUiThread(() -> Toast.makeText(owner, "Berkas disimpan.", Toast.LENGTH_LONG).show());
            } catch (Exception failed) {
                owner.runOnUiThread(() -> ChatUi.error(owner, "Berkas belum tersimpan. Coba kembali."));
            }
        }, "apochat-local-file").start();
        return true;
    }

    void destroy() {
        pending = null;
        page = "";
    }
}
