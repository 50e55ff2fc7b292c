/*
 * Feeds the article list of a collection widget. The factory loads "articles" from the widget's
 * own "widget-<id>" preferences cache, but only when HomeWidget.valid accepts the id. Each card
 * gets its picture from the disk cache, downloading on a miss, plus a fill-in intent with the
 * article URL. Restricted mode empties the list and shows a placeholder.
 */
package com.normedor.widget;

import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.widget.RemoteViews;
import android.widget.RemoteViewsService;

import org.json.JSONArray;
import org.json.JSONObject;

public class ArticleCollection extends RemoteViewsService {
    @Override public RemoteViewsFactory onGetViewFactory(Intent intent) {
        // A missing widget id arrives as -1 and is left for HomeWidget.valid to reject.
        return new Factory(getApplicationContext(), intent.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, -1));
    }
    static class Factory implements RemoteViewsFactory {
        final Context context; final int id; JSONArray items = new JSONArray();
        Factory(Context c, int id) { context = c; this.id = id; }
        @Override public void onCreate() { onDataSetChanged(); }
        @Override public void onDataSetChanged() {
            if (PlayMode.restricted(context)) { items = new JSONArray(); return; }
            try {
                JSONObject cache = HomeWidget.valid(context, id)
                        ? new JSONObject(context.getSharedPreferences("widget-" + id, MODE_PRIVATE).getString("cache", "{}"))
                        : null;
                // An invalid widget, bad JSON or a missing array all end as an empty array, so
                // items is never null afterward.
                items = cache == null ? null : cache.optJSONArray("articles");
            } catch (Exception ignored) {
                items = null;
            }
            if (items == null) items = new JSONArray();
        }
        /**
         * At least one row is reported, so an empty list still shows one prompt card.
         */
        @Override public int getCount() { return Math.max(1, items.length()); }
        @Override public RemoteViews getViewAt(int pos) {
            if (PlayMode.restricted(context)) return PlayMode.childArticle(context);
            RemoteViews view = new RemoteViews(context.getPackageName(), R.layout.widget_article);
            // optJSONObject returns null past the end, so position 0 of an empty list shows the
            // prompt text and links to "/".
            JSONObject item = items.optJSONObject(pos);
            String url = item == null ? "/" : item.optString("url", "/");
            // The stored path is appended to the site root. If UrlPolicy.website rejects the
            // result, the card links to the home path instead.
            if (UrlPolicy.website("https://widget-site.example" + url) == null) url = "/";
            view.setTextViewText(R.id.article_title, item == null ? "Pilih bacaan melalui pengaturan widget" : item.optString("title"));
            view.setTextViewText(R.id.article_category, item == null ? "NORMEDOR" : item.optString("category"));
            try {
                if (item != null) {
                    // On a cache miss the download runs right here. The cache is then read again,
                    // since fetch only writes to disk.
                    Bitmap bitmap = ArticleImages.cached(context, item.optString("image"));
                    if (bitmap == null) {
                        ArticleImages.fetch(context, item.optString("image"));
                        bitmap = ArticleImages.cached(context, item.optString("image"));
                    }
                    if (bitmap != null) view.setImageViewBitmap(R.id.article_picture, bitmap);
                }
            } catch (Exception ignored) { /* Teks tetap ditampilkan tanpa gambar. */ }
            // Only the target URL is supplied here; the widget's click template supplies the rest.
            view.setOnClickFillInIntent(R.id.article_card, new Intent().setData(Uri.parse("https://widget-site.example" + url)));
            return view;
        }
        @Override public RemoteViews getLoadingView() { return null; }
        @Override public int getViewTypeCount() { return 1; }
        @Override public long getItemId(int position) { return position; }
        /**
         * Ids are positions, so they change whenever the list does.
         */
        @Override public boolean hasStableIds() { return false; }
        @Override public void onDestroy() { items = new JSONArray(); }
    }
}
