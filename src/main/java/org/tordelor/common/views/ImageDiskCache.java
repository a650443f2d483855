package org.tordelor.common.views;

import android.content.Context;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;

/**
 * Images by URL, kept as files in the app's cache folder; call off the UI thread.
 */
public class ImageDiskCache {

    private static final String TAG = "ImageDiskCache";

    private final File mDir;

    public ImageDiskCache(Context context) {
        mDir = new File(context.getCacheDir(), "images");
        mDir.mkdirs();
    }

    /** The image's bytes, from the cache or else fetched and kept; null when they can't be had. */
    public byte[] getImageBytes(String url) {
        File file = new File(mDir, Integer.toHexString(url.hashCode()) + "_" + url.length());
        try {
            if (file.isFile()) {
                return read(new FileInputStream(file));
            }
            byte[] bytes = read(new URL(url).openStream());
            FileOutputStream out = new FileOutputStream(file);
            try {
                out.write(bytes);
            } finally {
                out.close();
            }
            return bytes;
        } catch (IOException e) {
            Log.w(TAG, "Cannot load " + url, e);
            return null;
        }
    }

    private static byte[] read(InputStream in) throws IOException {
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            int n;
            while ((n = in.read(buffer)) > 0) {
                out.write(buffer, 0, n);
            }
            return out.toByteArray();
        } finally {
            in.close();
        }
    }
}
