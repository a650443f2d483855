/*
 * Performs a blocking GET and reports through the callback: onResponse with the body stream on
 * HTTP 200, onError(Server) for any other status, and onError(Network) for an I/O failure,
 * including a malformed URL.
 */
package org.tordelor.common.connection;

import android.content.Context;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.tordelor.site.TordelorSite;

/**
 * Fetches a URL on the calling thread and hands the body or the error to a callback before
 * returning. A URL without a scheme is taken relative to the site's base URL.
 */
public class ConnectionWrapper {

    public enum ErrorType {
        Network,
        Server
    }

    public interface ConnectionInterface {
        void onResponse(InputStream inputStream);

        void onError(ErrorType error);
    }

    public ConnectionWrapper(Context context) {
    }

    public void openURL(String url, ConnectionInterface callback) {
        if (!url.contains("://")) {
            // The base URL is joined by plain string concatenation; no separator is added.
            url = TordelorSite.getCurrentSite().getBaseUrl() + url;
        }
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(url).openConnection();
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                callback.onError(ErrorType.Server);
                return;
            }
            InputStream in = connection.getInputStream();
            // The stream is readable only during onResponse, because the finally block disconnects
            // as soon as the callback returns.
            callback.onResponse(in);
        } catch (IOException e) {
            callback.onError(ErrorType.Network);
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }
}
