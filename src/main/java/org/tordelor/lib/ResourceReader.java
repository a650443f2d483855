/*
 * Reads a whole stream into a byte array or a UTF-8 string, closing the stream, and copies one
 * stream to another, leaving both open. The readers build on copy, and readTextFromResource wraps
 * readText to turn failures into an unchecked exception.
 */
package org.tordelor.lib;

import android.content.Context;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class ResourceReader {

    /** The whole text of a raw resource, read as UTF-8. */
    public static String readTextFromResource(Context context, int rawId) {
        try {
            return readText(context.getResources().openRawResource(rawId));
        } catch (IOException e) {
            // The IOException becomes unchecked, so callers need no try block.
            throw new IllegalStateException("Cannot read raw resource " + rawId, e);
        }
    }

    /** The whole text of the stream, read as UTF-8; the stream is closed. */
    public static String readText(InputStream in) throws IOException {
        return new String(readBytes(in), "UTF-8");
    }

    /** The whole content of the stream; the stream is closed. */
    public static byte[] readBytes(InputStream in) throws IOException {
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            copy(in, out);
            return out.toByteArray();
        } finally {
            // The stream is closed even when copying fails.
            in.close();
        }
    }

    /** Writes the rest of the stream to out; neither is closed. */
    public static void copy(InputStream in, OutputStream out) throws IOException {
        // read returns -1 only at the end of the stream, and each chunk of at most 8192 bytes is
        // written as it arrives.
        byte[] buffer = new byte[8192];
        int n;
        while ((n = in.read(buffer)) != -1) {
            out.write(buffer, 0, n);
        }
    }
}
