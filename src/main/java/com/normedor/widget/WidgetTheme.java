/*
 * Loads an optional per-widget logo from the app's files directory. It then applies one of five
 * background themes and a matching brand text colour to the given RemoteViews.
 */
package com.normedor.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.widget.RemoteViews;

import java.io.File;

/** Validates the per-widget logo file and renders the selected theme. */
final class WidgetTheme {
    static File logoFile(Context ctx, int id) { return new File(ctx.getFilesDir(), "widget-logo-" + id + ".png"); }
    static Bitmap logo(Context ctx, int id) {
        File file = logoFile(ctx, id);
        // Size limits are checked before any pixel decoding: files over 200000 bytes are skipped.
        // A bounds-only decode then reads the dimensions without allocating the bitmap.
        if (!file.isFile() || file.length() > 200_000) return null;
        BitmapFactory.Options bounds = new BitmapFactory.Options(); bounds.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(file.getAbsolutePath(), bounds);
        // An image wider or taller than 256 pixels returns null, which makes apply show the
        // default icon.
        if (bounds.outWidth > 256 || bounds.outHeight > 256) return null;
        return BitmapFactory.decodeFile(file.getAbsolutePath());
    }
    static void apply(Context ctx, int id, RemoteViews view, int theme) {
        // The theme is passed through ThemeRules.clamp before it indexes the five-entry
        // backgrounds array.
        theme = ThemeRules.clamp(theme);
        int[] backgrounds = {R.drawable.widget_bg, R.drawable.widget_emerald, R.drawable.widget_navy, R.drawable.widget_wine, R.drawable.widget_light};
        view.setInt(R.id.widget_root, "setBackgroundResource", backgrounds[theme]);
        // Theme 0 gets gold text, theme 4 (the light background) dark green, and every other theme
        // white.
        view.setTextColor(R.id.brand, theme == 0 ? Color.rgb(227, 195, 140) : theme == 4 ? Color.rgb(35, 62, 53) : Color.WHITE);
        Bitmap custom = logo(ctx, id);
        // Falls back to app_icon whenever logo returns null.
        if (custom != null) view.setImageViewBitmap(R.id.brand_logo, custom); else view.setImageViewResource(R.id.brand_logo, R.drawable.app_icon);
    }
}
