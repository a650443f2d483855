/*
 * Keeps the hosting ModuleActivity for subclasses. Two static helpers pass pause and resume on to
 * a WebView, for the screen to call as it is hidden and shown again.
 */
package org.tordelor.common.views;

import android.webkit.WebChromeClient;
import android.webkit.WebView;

import org.tordelor.common.activity.ModuleActivity;

/**
 * The chrome client of the app's web views; the pause and resume calls stop and restart what a
 * page plays (media, plugins) while its screen is not shown.
 */
public class PluginWebChromeClient extends WebChromeClient {

    /**
     * Protected so that subclasses can reach the activity that hosts the web view.
     */
    protected final ModuleActivity mActivity;

    public PluginWebChromeClient(ModuleActivity activity) {
        mActivity = activity;
    }

    public static void pauseWebView(WebView webView) {
        webView.onPause();
    }

    public static void resumeWebView(WebView webView) {
        webView.onResume();
    }
}
