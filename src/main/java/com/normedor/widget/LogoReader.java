/*
 * Turns a user-picked image into a 128 by 128 ARGB logo bitmap. It accepts only a content URI of
 * PNG, JPEG or WebP type and reports each failure as an IOException whose message is meant for the
 * user.
 */
package com.normedor.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.net.Uri;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

final class LogoReader {
    static Bitmap load(Context context, Uri uri) throws Exception {
        if (uri == null || !"content".equals(uri.getScheme()))
            throw new IOException("Pilih logo dari galeri atau berkas HP.");
        String mime = context.getContentResolver().getType(uri);
        if (mime == null || !(mime.equals("image/png") || mime.equals("image/jpeg") ||
                mime.equals("image/webp"))) throw new IOException("Gunakan logo PNG, JPG, atau WebP.");
        byte[] data;
        try (InputStream input = context.getContentResolver().openInputStream(uri)) {
            if (input == null) throw new IOException("Logo tidak dapat dibaca.");
            ByteArrayOutputStream output = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            int read;
            while ((read = input.read(buffer)) != -1) {
                output.write(buffer, 0, read);
                // The size is checked after each chunk, so reading stops as soon as more than
                // 5,000,000 bytes arrive instead of loading the whole stream.
                if (output.size() > 5_000_000) throw new IOException("Logo maksimal 5 MB.");
            }
            data = output.toByteArray();
        }
        BitmapFactory.Options bounds = new BitmapFactory.Options();
        bounds.inJustDecodeBounds = true;
        // This decodes bounds only. An undecodable image leaves the width and height below 1 and
        // is rejected before any pixels are allocated.
        BitmapFactory.decodeByteArray(data, 0, data.length, bounds);
        if (bounds.outWidth < 1 || bounds.outHeight < 1 || (long) bounds.outWidth *
                bounds.outHeight > 16_000_000)
            throw new IOException("Resolusi logo maksimal 16 megapiksel.");
        int sample = 1;
        while (bounds.outWidth / sample > 512 || bounds.outHeight / sample > 512) sample *= 2;
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inSampleSize = sample;
        Bitmap source = BitmapFactory.decodeByteArray(data, 0, data.length, options);
        if (source == null) throw new IOException("Logo tidak dapat dibuka.");
        Bitmap target = Bitmap.createBitmap(128, 128, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(target);
        // Fits the image into a 116-pixel box centered in the 128 square, leaving transparent
        // margins. A 375 by 250 image scales by 116/375 to 116 by about 77 and starts at a y of
        // about 25.
        float scale = Math.min(116f / source.getWidth(), 116f / source.getHeight());
        float width = source.getWidth() * scale, height = source.getHeight() * scale;
        RectF destination = new RectF((128 - width) / 2, (128 - height) / 2,
            (128 + width) / 2, (128 + height) / 2);
        canvas.drawBitmap(source, null, destination,
            new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG));
        // Only the intermediate bitmap is recycled. The caller owns the returned one.
        source.recycle();
        return target;
    }
}
