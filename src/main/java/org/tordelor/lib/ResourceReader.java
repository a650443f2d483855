package org.tordelor.lib;

import android.content.Context;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class ResourceReader {

    /** The whole text of a raw resource, read as UTF-8. */
    public static String readTextFromResource(Context context, int rawId) {
        try {
            return readText(context.getResources().openRawResource(rawId));
        } catch (IOException e) {
            throw new IllegalStateException("Cannot read raw resource " + rawId, e);
        }
    }

    public static String readText(InputStream in) throws IOException {
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            int n;
            while ((n = in.read(buffer)) > 0) {
                out.write(buffer, 0, n);
            }
            return out.toString("UTF-8");
        } finally {
            in.close();
        }
    }
}
