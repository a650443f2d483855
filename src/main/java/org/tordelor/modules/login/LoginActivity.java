/*
 * Opens a WebView screen for one login page. launchActivityForResult stores the page name in the
 * intent, and onCreate builds the page's URL from the current site and that name.
 */
package org.tordelor.modules.login;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import org.tordelor.site.TordelorSite;

/**
 * Shows a page of the site's login module; the sign-in itself is the site's. Leaving without
 * signing in gives the caller RESULT_CANCELED.
 */
public class LoginActivity extends Activity {

    public static final String PAGE_KEY = "page";

    /**
     * The caller receives the outcome in its onActivityResult under requestCode.
     */
    public static void launchActivityForResult(Activity activity, String page, int requestCode) {
        Intent intent = new Intent(activity, LoginActivity.class);
        intent.putExtra(PAGE_KEY, page);
        activity.startActivityForResult(intent, requestCode);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        WebView webView = new WebView(this);
        // Setting a plain WebViewClient keeps link navigation inside this WebView rather than
        // handing it to another app.
        webView.setWebViewClient(new WebViewClient());
        setContentView(webView);
        TordelorSite site = TordelorSite.getCurrentSite();
        // The URL is base URL, "/files/", the login tag, "/", then the page name plus ".html". For
        // example, the page "signin" gives base + "/files/" + tag + "/signin.html".
        webView.loadUrl(site.getBaseUrl() + "/files/" + site.getLoginTag() + "/"
                + getIntent().getStringExtra(PAGE_KEY) + ".html");
    }
}
