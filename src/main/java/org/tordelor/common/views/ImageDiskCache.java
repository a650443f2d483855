/*
 * Maps each URL to a file under the app's cache directory. A request reads that file when it
 * exists, and otherwise downloads the bytes, writes them to the file and returns them. Cached
 * files are never expired or removed here.
 */
package org.tordelor.common.views;

import android.content.Context;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.URL;

import org.tordelor.lib.ResourceReader;

/**
 * Images by URL, kept as files in the app's cache folder; call off the UI thread.
 */
public class ImageDiskCache {

    private static final String TAG = "ImageDiskCache";

    private final File mDir;

    public ImageDiskCache(Context context) {
        mDir = new File(context.getCacheDir(), "images");
        // mkdirs does nothing when the folder already exists; its result is not checked.
        mDir.mkdirs();
    }

    /** The image's bytes, from the cache or else fetched and kept; null when they can't be had. */
    public byte[] getImageBytes(String url) {
        // The file name is the URL's hash code in hex, an underscore and the URL's length, so a
        // 20-character URL whose hashCode is 255 maps to "ff_20".
        File file = new File(mDir, Integer.toHexString(url.hashCode()) + "_" + url.length());
        try {
            if (file.isFile()) {
                // readBytes closes the file stream itself.
                return ResourceReader.readBytes(new FileInputStream(file));
            }
            byte[] bytes = ResourceReader.readBytes(new URL(url).openStream());
            // The bytes are written only after the whole download has been read into memory.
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
}
