/*
 * Turns widget taps into a browser launch. It shows a market picker for the market action and maps
 * view and search actions to site addresses. It finishes once the browser opens or the user
 * dismisses the error dialog, so it never stays on screen empty.
 */
package com.normedor.widget;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Bundle;

public class MainActivity extends Activity {
    @Override public void onCreate(Bundle state) {
        super.onCreate(state);
        open(getIntent());
    }

    @Override protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // setIntent keeps getIntent in step with the latest tap when the running activity is
        // reused.
        setIntent(intent);
        open(intent);
    }

    void go(String url) {
        if (Browser.open(this, url)) finish();
        else new AlertDialog.Builder(this)
            .setMessage("Aktifkan browser di HP untuk membuka Normedor.")
            .setPositiveButton("Tutup", (dialog, which) -> finish())
            .setOnCancelListener(dialog -> finish()).show();
    }

    void open(Intent intent) {
        String action = intent.getAction();
        if (intent.getBooleanExtra(HomeRules.EXTRA_MENU, false)) {
            // Each group's name heads its first row; a pick opens that row's path on the site.
            String[] labels = new String[AppRoutes.ITEMS.length];
            for (int i = 0; i < labels.length; i++) {
                String[] row = AppRoutes.ITEMS[i];
                labels[i] = (i == 0 || !row[0].equals(AppRoutes.ITEMS[i - 1][0]) ? row[0].toUpperCase() + "\n" : "") + row[1] + "\n" + row[2];
            }
            new AlertDialog.Builder(this).setTitle("Menu aplikasi")
                .setItems(labels, (dialog, which) -> go("https://widget-site.example" + AppRoutes.ITEMS[which][3]))
                .setOnCancelListener(dialog -> finish()).show();
            return;
        }
        if ("com.normedor.widget.market".equals(action)) {
            new AlertDialog.Builder(this).setTitle("Marketplace")
                .setItems(new String[]{"Komoditas", "Jasa"}, (dialog, which) -> go(
                    "https://widget-site.example" + (which == 0 ? "/marketplace" : "/marketplace/jasa")))
                .setOnCancelListener(dialog -> finish()).show();
            return;
        }
        if (Intent.ACTION_VIEW.equals(action) && intent.getData() != null) {
            // Only a URL that UrlPolicy.website returns is opened. A rejected one falls through to
            // the home page.
            String safe = UrlPolicy.website(intent.getData().toString());
            if (safe != null) { go(safe); return; }
        }
        if ("com.normedor.widget.search".equals(action)) go("https://widget-site.example/#search");
        else go("https://widget-site.example/");
    }
}
