/*
 * Loads an image in the background for the URL last given to setURL and shows it on the UI thread,
 * and meanwhile shows the placeholder. mURL records the URL the view currently wants, and every
 * background result is checked against it. An optional shared cache lets other views reuse decoded
 * bitmaps, and subclasses can change decoding through decode and react to showImage.
 */
package org.tordelor.common.views;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.AttributeSet;
import android.util.Log;
import android.widget.ImageView;

import java.io.IOException;
import java.net.URL;

import org.tordelor.lib.FixedCache;
import org.tordelor.lib.ResourceReader;

/**
 * An image that is fetched from a URL off the UI thread; the placeholder shows until it arrives.
 */
public class RemoteImageView extends ImageView {

    private static final String TAG = "RemoteImageView";

    /** Keeps the most recent bitmaps by URL, shared by the views that are given it. */
    public static class RemoteImageViewCache extends FixedCache<String, Bitmap> {
        private static final long serialVersionUID = 1L;

        public RemoteImageViewCache(int size) {
            super(size);
        }
    }

    /**
     * Null means bitmaps are neither looked up nor kept.
     */
    private RemoteImageViewCache mCache;
    /**
     * Zero means no placeholder, and the image is cleared instead.
     */
    private int mPlaceholderRes;
    private String mURL;
    /**
     * Null while the placeholder shows, or after a new URL was set and before its image arrives.
     */
    protected Bitmap mBitmap;

    public RemoteImageView(Context context) {
        super(context);
    }

    public RemoteImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setCache(RemoteImageViewCache cache) {
        mCache = cache;
    }

    public void setPlaceholderRes(int resId) {
        mPlaceholderRes = resId;
        // An image that has already loaded is not replaced by the placeholder.
        if (mBitmap == null) {
            setImageResource(resId);
        }
    }

    public String getURL() {
        return mURL;
    }

    /**
     * Shows the image at url; a null url shows the placeholder. Setting the URL the view already
     * shows or loads keeps that image; after a failed load the same URL is fetched again.
     */
    public void setURL(final String url) {
        // Returning early keeps the shown image or the load in progress, and starts no second
        // thread for the same URL.
        if (url != null && url.equals(mURL)) {
            return;
        }
        mURL = url;
        // Cleared first so that the old image is not kept on show or used for measuring while the
        // new one loads.
        mBitmap = null;
        if (mPlaceholderRes != 0) {
            setImageResource(mPlaceholderRes);
        } else {
            setImageDrawable(null);
        }
        if (url == null) {
            return;
        }
        Bitmap cached = null;
        if (mCache != null) {
            synchronized (mCache) {
                cached = mCache.get(url);
            }
        }
        if (cached != null) {
            // A cache hit shows the bitmap at once, on the calling thread, with no background
            // thread.
            showImage(cached);
            return;
        }
        // A new thread runs for each uncached request, and an older thread is never stopped. Its
        // result is dropped later if the URL has changed by then.
        new Thread() {
            @Override
            public void run() {
                final Bitmap bitmap = load(url);
                if (bitmap == null) {
                    post(new Runnable() {
                        public void run() {
                            // Clearing mURL only when it still holds this URL lets a later setURL
                            // with the same URL pass the equality check and try again, without
                            // undoing a newer request.
                            if (url.equals(mURL)) {
                                mURL = null;
                            }
                        }
                    });
                    return;
                }
                // The bitmap is cached even if the view has moved on, so a later setURL for this
                // URL finds it.
                if (mCache != null) {
                    synchronized (mCache) {
                        mCache.put(url, bitmap);
                    }
                }
                post(new Runnable() {
                    public void run() {
                        // A later setURL replaces this request.
                        if (url.equals(mURL)) {
                            showImage(bitmap);
                        }
                    }
                });
            }
        }.start();
    }

    private Bitmap load(String url) {
        try {
            // readBytes closes the network stream. decode returns null for bytes that are not an
            // image, and the caller treats that like a failed fetch.
            return decode(ResourceReader.readBytes(new URL(url).openStream()));
        } catch (IOException e) {
            Log.w(TAG, "Cannot load " + url, e);
            return null;
        }
    }

    /**
     * Subclasses override this to decode with their own options.
     */
    protected Bitmap decode(byte[] data) {
        return BitmapFactory.decodeByteArray(data, 0, data.length);
    }

    public void showImage(Bitmap bitmap) {
        // mBitmap is set along with the drawable, so subclasses can read the shown bitmap.
        mBitmap = bitmap;
        setImageBitmap(bitmap);
    }
}
