/*
 * Fetches JSON from the site server's REST API on a new thread for each request, with an optional
 * in-memory cache shared by every instance. A request builds the full URL and a cache key without
 * the base URL. It takes a cached answer if that answer is younger than the policy's lifetime;
 * otherwise it fetches the answer and caches it. The text then goes to a listener that parses it
 * into a JSONObject or JSONArray. The listener's onResponse runs on that worker thread. Failures
 * reach the listener's handler as an ERROR message carrying the exception, and sendSuccessMessage
 * lets listeners post their results the same way.
 */
package org.tordelor.common.connection;

import android.content.Context;
import android.net.Uri;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.TreeMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.tordelor.lib.ResourceReader;
import org.tordelor.site.TordelorSite;

/**
 * Calls the site server's API: GET {base url}/rest/{module}/{command}?v={version}&params.
 * The request runs off the UI thread; its listener answers through the handler with a Message
 * whose arg1 is SUCCESS, ERROR or CANCELLED and whose obj is the result.
 */
public class MobileWebApi {

    private static final String TAG = "MobileWebApi";

    public static final int SUCCESS = 0;
    public static final int ERROR = 1;
    public static final int CANCELLED = 2;

    /**
     * Static and guarded by synchronizing on itself, because requests from every instance read and
     * write it on their own threads.
     */
    private static final Map<String, CacheEntry> sCache = new HashMap<String, CacheEntry>();

    private final boolean mShowErrors;
    private final Handler mUIHandler;
    /**
     * Null means no caching: nothing is read from or written to sCache.
     */
    private CachePolicy mCachePolicy;
    private boolean mIsSearchQuery;

    public MobileWebApi(boolean showErrors, Context context, Handler uiHandler) {
        mShowErrors = showErrors;
        mUIHandler = uiHandler;
    }

    public void setCachePolicy(CachePolicy cachePolicy) {
        mCachePolicy = cachePolicy;
    }

    /** Search answers change with the server's content, so they are never taken from the cache. */
    public void setIsSearchQuery(boolean isSearchQuery) {
        mIsSearchQuery = isSearchQuery;
    }

    public void requestJSONObject(String moduleTag, int version, String command,
            HashMap<String, String> params, final JSONObjectResponseListener listener) {
        // Parsing happens inside onText, so malformed JSON reaches the catch in request and
        // becomes an ERROR message.
        request(moduleTag, version, command, params, new ResponseListener(listener.mHandler) {
            @Override
            void onText(String text, long timestamp) throws ServerResponseException, JSONException {
                listener.onResponse(new JSONObject(text), timestamp);
            }
        });
    }

    public void requestJSONArray(String moduleTag, int version, String command,
            HashMap<String, String> params, final JSONArrayResponseListener listener) {
        request(moduleTag, version, command, params, new ResponseListener(listener.mHandler) {
            @Override
            void onText(String text, long timestamp) throws ServerResponseException, JSONException {
                listener.onResponse(new JSONArray(text), timestamp);
            }
        });
    }

    static String buildUrl(String baseUrl, String moduleTag, int version, String command,
            Map<String, String> params) {
        StringBuilder url = new StringBuilder(baseUrl).append("/rest/").append(moduleTag)
                .append('/').append(command).append("?v=").append(version);
        if (params != null) {
            // A TreeMap sorts the parameters, so the same set gives the same URL and cache key in
            // any order. For example, {b:"x y", a:"1"} for news/search version 1 gives
            // "/rest/news/search?v=1&a=1&b=x%20y". A null value is sent as empty.
            for (Map.Entry<String, String> param : new TreeMap<String, String>(params).entrySet()) {
                url.append('&').append(Uri.encode(param.getKey())).append('=')
                        .append(Uri.encode(param.getValue() == null ? "" : param.getValue()));
            }
        }
        return url.toString();
    }

    private void request(String moduleTag, int version, String command, HashMap<String, String> params,
            final ResponseListener listener) {
        final String url = buildUrl(TordelorSite.getCurrentSite().getBaseUrl(), moduleTag, version,
                command, params);
        // Cached answers are kept by the request, whichever server answered it.
        final String key = buildUrl("", moduleTag, version, command, params);
        // The family key holds only module, command and version, so every cached answer of that
        // command starts with it; markAsParent uses it to drop them.
        final String family = buildUrl("", moduleTag, version, command, null);
        new Thread() {
            @Override
            public void run() {
                CacheEntry entry = cached(key);
                long now = System.currentTimeMillis();
                try {
                    // An entry exists only when a policy is set and the request is not a search,
                    // so mCachePolicy is non-null here. With a 60000 ms lifetime, an answer
                    // fetched 30000 ms ago is reused, while one fetched 90000 ms ago is fetched
                    // again.
                    if (entry == null || now - entry.mTimestamp > mCachePolicy.mLifetimeMillis) {
                        entry = fetch(url, key, family);
                    }
                } catch (IOException e) {
                    // A failed refetch leaves entry holding the old answer. That answer is used,
                    // with its old timestamp, only when the policy allows stale answers.
                    if (entry == null || !mCachePolicy.mAllowStaleCache) {
                        fail(listener.mHandler, url, e);
                        return;
                    }
                }
                try {
                    // The timestamp is the time the answer was fetched, not now, so a listener can
                    // tell how old a cached answer is.
                    listener.onText(entry.mText, entry.mTimestamp);
                } catch (ServerResponseException e) {
                    fail(listener.mHandler, url, e);
                } catch (JSONException e) {
                    fail(listener.mHandler, url, e);
                }
            }
        }.start();
    }

    private CacheEntry cached(String key) {
        if (mCachePolicy == null || mIsSearchQuery) {
            return null;
        }
        synchronized (sCache) {
            return sCache.get(key);
        }
    }

    private CacheEntry fetch(String url, String key, String family) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        try {
            int status = connection.getResponseCode();
            if (status != HttpURLConnection.HTTP_OK) {
                // A non-200 status is treated like a network failure, so an allowed stale answer
                // is used in that case too.
                throw new IOException("HTTP " + status + " for " + url);
            }
            InputStream in = connection.getInputStream();
            CacheEntry entry = new CacheEntry(ResourceReader.readText(in), System.currentTimeMillis());
            if (mCachePolicy != null && !mIsSearchQuery) {
                synchronized (sCache) {
                    // Drops earlier answers of this command, including this key itself, before the
                    // fresh one is stored.
                    if (mCachePolicy.mParent) {
                        // A fresh parent page makes the pages cached after it stale.
                        Iterator<String> keys = sCache.keySet().iterator();
                        while (keys.hasNext()) {
                            if (keys.next().startsWith(family)) {
                                keys.remove();
                            }
                        }
                    }
                    sCache.put(key, entry);
                }
            }
            return entry;
        } finally {
            connection.disconnect();
        }
    }

    private void fail(Handler handler, String url, Exception e) {
        if (mShowErrors) {
            Log.w(TAG, "Request failed: " + url, e);
        }
        // obtain(handler) sets the message's target, so sendMessage delivers it on that handler's
        // thread.
        Message msg = Message.obtain(handler);
        msg.arg1 = ERROR;
        msg.obj = e;
        handler.sendMessage(msg);
    }

    public static void sendSuccessMessage(Handler handler) {
        sendSuccessMessage(handler, null);
    }

    public static void sendSuccessMessage(Handler handler, Object result) {
        Message msg = Message.obtain(handler);
        msg.arg1 = SUCCESS;
        msg.obj = result;
        handler.sendMessage(msg);
    }

    private static class CacheEntry {
        final String mText;
        final long mTimestamp;

        CacheEntry(String text, long timestamp) {
            mText = text;
            mTimestamp = timestamp;
        }
    }

    /** How long an answer may be reused, and what happens when the server can't be reached. */
    public static class CachePolicy {
        /**
         * The maximum age, in milliseconds, at which a cached answer may be reused; it is compared
         * with the time since the answer was fetched.
         */
        final long mLifetimeMillis;
        boolean mParent;
        boolean mAllowStaleCache;

        public CachePolicy(long lifetimeMillis) {
            mLifetimeMillis = lifetimeMillis;
        }

        /** A fresh answer to this request drops the cached answers of the same command. */
        public void markAsParent() {
            mParent = true;
        }

        /** An expired cached answer is used when the server can't be reached. */
        public void allowStaleCache() {
            mAllowStaleCache = true;
        }
    }

    private abstract static class ResponseListener {
        final Handler mHandler;

        ResponseListener(Handler handler) {
            mHandler = handler;
        }

        abstract void onText(String text, long timestamp) throws ServerResponseException, JSONException;
    }

    public abstract static class JSONObjectResponseListener {
        final Handler mHandler;

        public JSONObjectResponseListener(Handler handler) {
            mHandler = handler;
        }

        public abstract void onResponse(JSONObject response, long timestamp)
                throws ServerResponseException, JSONException;
    }

    public abstract static class JSONArrayResponseListener {
        final Handler mHandler;

        public JSONArrayResponseListener(Handler handler) {
            mHandler = handler;
        }

        public abstract void onResponse(JSONArray response, long timestamp)
                throws ServerResponseException, JSONException;
    }

    /** The server answered, but not with what the request needs. */
    public static class ServerResponseException extends Exception {
        private static final long serialVersionUID = 1L;

        public ServerResponseException(String message) {
            super(message);
        }
    }
}
