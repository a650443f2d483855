/*
 * Keeps one process-wide cookie store and copies each added cookie into the WebView CookieManager
 * as a Set-Cookie style string for the site's base URL. This lets the HTTP client and the site's
 * pages share the same cookies.
 */
package org.tordelor.common.connection;

import android.webkit.CookieManager;

import java.text.SimpleDateFormat;
import java.util.Locale;
import java.util.TimeZone;

import org.apache.http.cookie.Cookie;
import org.apache.http.impl.client.BasicCookieStore;
import org.tordelor.site.TordelorSite;

/**
 * The app's one cookie store; a cookie added here is also set in the web views' CookieManager for
 * the site's base URL, so the site's pages see it.
 */
public class SharedCookieStore extends BasicCookieStore {

    private static SharedCookieStore sInstance;

    public static synchronized SharedCookieStore getInstance() {
        if (sInstance == null) {
            sInstance = new SharedCookieStore();
        }
        return sInstance;
    }

    @Override
    public synchronized void addCookie(Cookie cookie) {
        super.addCookie(cookie);
        StringBuilder header = new StringBuilder(cookie.getName() + "=" + cookie.getValue());
        if (cookie.getPath() != null) {
            header.append("; path=").append(cookie.getPath());
        }
        if (cookie.getExpiryDate() != null) {
            // Locale.US and GMT give the fixed English day and month names and the time zone that
            // cookie expiry dates use, whatever the device locale.
            SimpleDateFormat format = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss 'GMT'", Locale.US);
            format.setTimeZone(TimeZone.getTimeZone("GMT"));
            header.append("; expires=").append(format.format(cookie.getExpiryDate()));
        }
        // A cookie without an expiry date is written with no expires attribute, so the web view
        // keeps it only for the session.
        CookieManager.getInstance().setCookie(TordelorSite.getCurrentSite().getBaseUrl() + "/", header.toString());
    }
}
