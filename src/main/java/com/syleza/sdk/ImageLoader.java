package com.syleza.sdk;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * Downloads images into a cache folder under the app's cache dir, one file per URL, and reads them
 * back. Notification images go to the default cache, in-app images to their own.
 */
class ImageLoader {

    private static final String defaultCache = "qgimages";

    static void loadImage(Context context, String url) throws IOException {
        loadImage(context, url, defaultCache);
    }

    /**
     * An empty URL loads nothing; a URL already in the cache is not fetched again.
     */
    static void loadImage(Context context, String url, String cacheName) throws IOException {
        // Once a URL's file exists it is never fetched again, even if the image behind the URL
        // changes.
        if (url == null || url.isEmpty() || cacheFile(context, url, cacheName).exists()) {
            return;
        }
        writeCache(context, url, cacheName, download(url));
    }

    /**
     * Stores the image center-cropped to the given aspect ratio (height over width).
     */
    static void loadResizedImage(Context context, String url, float ratio) throws IOException {
        if (url == null || url.isEmpty()) {
            return;
        }
        byte[] data = download(url);
        Bitmap bitmap = BitmapFactory.decodeByteArray(data, 0, data.length);
        if (bitmap == null) {
            throw new IOException("not an image: " + url);
        }
        int width = bitmap.getWidth();
        // For a 1000×800 image, ratio 0.5 gives 1000×500 from y 150. Ratio 2 would need a height
        // of 2000, so the crop becomes 400×800 from x 300.
        int height = Math.max(1, Math.round(width * ratio));
        if (height > bitmap.getHeight()) {
            height = bitmap.getHeight();
            width = Math.max(1, Math.round(height / ratio));
        }
        Bitmap cropped = Bitmap.createBitmap(bitmap, (bitmap.getWidth() - width) / 2, (bitmap.getHeight() - height) / 2, width, height);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // PNG is lossless, so the quality argument has no effect.
        cropped.compress(Bitmap.CompressFormat.PNG, 100, out);
        // This always overwrites any cached file for the URL, unlike loadImage.
        writeCache(context, url, defaultCache, out.toByteArray());
    }

    /**
     * The cached image, or null when the URL was never loaded into that cache.
     */
    static Bitmap loadBitmap(Context context, String url, String cacheName) {
        if (url == null) {
            return null;
        }
        File file = cacheFile(context, url, cacheName == null ? defaultCache : cacheName);
        return file.exists() ? BitmapFactory.decodeFile(file.getPath()) : null;
    }

    /**
     * Empties the default (notification) cache; in-app images stay.
     */
    static void clearCache(Context context) {
        File[] files = new File(context.getCacheDir(), defaultCache).listFiles();
        if (files != null) {
            for (File file : files) {
                file.delete();
            }
        }
    }

    private static File cacheFile(Context context, String url, String cacheName) {
        // The file name is the URL's hash, so the same URL always maps to the same file in a given
        // cache.
        return new File(new File(context.getCacheDir(), cacheName), Utility.hashWithSecret(url));
    }

    private static void writeCache(Context context, String url, String cacheName, byte[] data) throws IOException {
        File file = cacheFile(context, url, cacheName);
        // If the folder cannot be made, opening the stream fails with an IOException.
        file.getParentFile().mkdirs();
        OutputStream out = new FileOutputStream(file);
        try {
            out.write(data);
        } finally {
            Utility.closeQuietly(out);
        }
    }

    /**
     * The image's bytes, fetched the way the SDK fetches its other images.
     */
    private static byte[] download(String url) throws IOException {
        byte[] data = Utility.fetchWithRetry(url);
        // An empty body counts as a failure, so an empty file is never cached.
        if (data.length == 0) {
            throw new IOException("no image at " + url);
        }
        return data;
    }
}
