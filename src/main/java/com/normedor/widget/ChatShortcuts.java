package com.normedor.widget;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ShortcutInfo;
import android.content.pm.ShortcutManager;
import android.graphics.drawable.Icon;
import android.net.Uri;

/** Pins a home-screen shortcut to the chat page. */
final class ChatShortcuts {
    private ChatShortcuts() { }

    static void pin(Activity activity) {
        ShortcutManager manager = activity.getSystemService(ShortcutManager.class);
        if (manager == null || !manager.isRequestPinShortcutSupported()) {
            ChatUi.error(activity, "Peluncur HP ini belum mendukung pintasan. Buka ApoChat dari menu aplikasi.");
            return;
        }
        ShortcutInfo chat = new ShortcutInfo.Builder(activity, "apochat").setShortLabel("ApoChat").setLongLabel("ApoChat · pesan & panggilan")
                .setIcon(Icon.createWithResource(activity, R.drawable.app_icon))
                .setIntent(new Intent(activity, ChatWebActivity.class).setAction(Intent.ACTION_VIEW)
                        .setData(Uri.parse("https://widget-site.example/chat")))
                .build();
        manager.requestPinShortcut(chat, null);
    }
}
