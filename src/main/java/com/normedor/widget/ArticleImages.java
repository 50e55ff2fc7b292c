/*
 * Keeps a disk cache of shrunken article pictures for the widget. URLs pass ImagePolicy.safe and
 * are hashed into file names. cached decodes only small files. fetch downloads, validates,
 * downsamples and writes a JPEG through a temp file and rename, then prune keeps the 30 newest
 * files.
 */
package com.normedor.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.MessageDigest;

import javax.net.ssl.HttpsURLConnection;

final class ArticleImages {
    /**
     * The directory is recreated on every call, so it exists even after the cache is cleared.
     */
    static File dir(Context context) { File d = new File(context.getCacheDir(), "widget-pictures-v1"); d.mkdirs(); return d; }
    static File file(Context context, String url) throws Exception {
        // The hex SHA-256 of the vetted URL gives a stable 64-character, filesystem-safe name.
        byte[] hash = MessageDigest.getInstance("SHA-256").digest(url.getBytes("UTF-8"));
        StringBuilder name = new StringBuilder();
        for (byte b : hash) name.append(String.format(java.util.Locale.ROOT, "%02x", b));
        return new File(dir(context), name + ".jpg");
    }
    static Bitmap cached(Context context, String rawUrl) {
        String imageUrl = ImagePolicy.safe(rawUrl); if (imageUrl == null) return null;
        // Files over 300000 bytes are ignored. Age is not checked here, so old files are still
        // shown.
        try { File cache = file(context, imageUrl); return cache.isFile() && cache.length() <= 300000L
                ? BitmapFactory.decodeFile(cache.getAbsolutePath()) : null; }
        catch (Exception ignored) { return null; }
    }
    static void fetch(Context context, String rawUrl) throws Exception {
        String imageUrl = ImagePolicy.safe(rawUrl); if (imageUrl == null || Thread.currentThread().isInterrupted()) return;
        // A file newer than 21600000 ms (six hours) skips the download.
        File cache = file(context, imageUrl); if (cache.isFile() && System.currentTimeMillis() - cache.lastModified() < 21600000L) return;
        HttpsURLConnection c = (HttpsURLConnection) new URL(imageUrl).openConnection();
        // Redirects are not followed, and only a 200 response continues, so a 3xx stores nothing.
        c.setConnectTimeout(6000); c.setReadTimeout(7000); c.setInstanceFollowRedirects(false);
        c.setRequestProperty("User-Agent", "NormedorWidget/1.2"); c.setRequestProperty("DNT", "1");
        try {
            // A declared length over 2000000 bytes is refused. An unknown length (-1) passes, and
            // the read loop enforces the same cap.
            if (c.getResponseCode() != HttpURLConnection.HTTP_OK || c.getContentLengthLong() > 2000000L) return;
            String type = c.getContentType(); if (type == null || !(type.startsWith("image/jpeg") || type.startsWith("image/png") || type.startsWith("image/webp"))) return;
            ByteArrayOutputStream out = new ByteArrayOutputStream(); byte[] buffer = new byte[8192]; int count;
            try (InputStream input = c.getInputStream()) { while ((count = input.read(buffer)) != -1) {
                // Interruption or exceeding 2000000 bytes stops the read, and nothing is written.
                if (Thread.currentThread().isInterrupted() || out.size() + count > 2000000) return;
                out.write(buffer, 0, count); } }
            byte[] data = out.toByteArray(); BitmapFactory.Options bounds = new BitmapFactory.Options(); bounds.inJustDecodeBounds = true;
            // Bounds-only decode; a zero size or more than 50 million pixels is rejected before
            // the full decode.
            BitmapFactory.decodeByteArray(data, 0, data.length, bounds); if (bounds.outWidth < 1 || bounds.outHeight < 1
                    || (long) bounds.outWidth * bounds.outHeight > 50000000L) return;
            // Example: 3000x2000 needs 3000>960 at 1, 1500>960 at 2, then 750x500 at 4, so sample
            // is 4.
            int sample = 1; while (bounds.outWidth/sample > 960 || bounds.outHeight/sample > 960) sample *= 2;
            BitmapFactory.Options decode = new BitmapFactory.Options(); decode.inSampleSize = sample; Bitmap full = BitmapFactory.decodeByteArray(data, 0, data.length, decode);
            // The longest side is capped at 480 without upscaling: 750x500 gives scale 0.64, so
            // 480x320.
            if (full == null) return; float scale = Math.min(1f, 480f / Math.max(full.getWidth(), full.getHeight()));
            Bitmap small = Bitmap.createScaledBitmap(full, Math.max(1, Math.round(full.getWidth()*scale)), Math.max(1, Math.round(full.getHeight()*scale)), true);
            try {
                // The temp file sits in the same directory, so the rename stays within one
                // filesystem. On rename failure the temp file is deleted and nothing new is
                // cached.
                File temporary = File.createTempFile("photo-", ".tmp", dir(context));
                try { try (FileOutputStream output = new FileOutputStream(temporary)) { small.compress(Bitmap.CompressFormat.JPEG, 85, output); } if (!temporary.renameTo(cache)) temporary.delete(); }
                finally { if (temporary.exists()) temporary.delete(); }
            } catch (Throwable e) { if (small != full) small.recycle(); full.recycle(); throw e; }
            if (small != full) small.recycle(); full.recycle(); prune(context);
        } finally { c.disconnect(); }
    }
    static void prune(Context context) {
        // Up to 30 files are kept. With 33, the list is sorted oldest first and the three oldest
        // are deleted.
        File[] files = dir(context).listFiles(); if (files == null || files.length <= 30) return;
        java.util.Arrays.sort(files, java.util.Comparator.comparingLong(File::lastModified));
        for (int i = 0; i < files.length - 30; i++) if (files[i].isFile()) files[i].delete();
    }
}
