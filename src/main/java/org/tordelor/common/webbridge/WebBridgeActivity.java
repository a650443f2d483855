package org.tordelor.common.webbridge;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.ConsoleMessage;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.GeolocationPermissions;
import android.webkit.JavascriptInterface;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedList;

import org.apache.http.impl.cookie.BasicClientCookie;
import org.json.JSONException;
import org.json.JSONObject;
import org.tordelor.Module;
import org.tordelor.R;
import org.tordelor.common.activity.ModuleActivity;
import org.tordelor.common.connection.SharedCookieStore;
import org.tordelor.common.download.DownloadService;
import org.tordelor.common.views.FullScreenLoader;
import org.tordelor.common.views.KGOMenuItem;
import org.tordelor.common.views.PluginWebChromeClient;
import org.tordelor.common.views.StyledContentHTML;
import org.tordelor.lib.Assert;
import org.tordelor.lib.CommonActions;
import org.tordelor.lib.ResourceReader;
import org.tordelor.modules.login.LoginActivity;
import org.tordelor.site.TordelorSite;

/**
 * mPage, mQuery and mPreloadedContent pick the template and its config, and every loadTemplate
 * call reads them again, so changing them and calling loadTemplate moves the activity to another
 * page in place.
 */
public class WebBridgeActivity extends ModuleActivity
{
    public interface OnPausedListener
    {
        void onPaused();
    }

    public static interface OnBackPressedListener
    {
        // return true if onBackPressed was handled.
        // otherwise call super.onBackPressed().
        boolean onBackPressed();
    }

    /**
     * Intent extra keys read in onCreate; handleWebBridgeLink writes the same keys when it starts
     * another WebBridgeActivity.
     */
    public final static String PAGE_KEY = "page";
    public final static String QUERY_KEY = "query";
    public final static String PRELOADED_CONTENT_KEY = "preloadedContent";
    /**
     * Option id of the refresh title bar item that handleWebBridgePageInit adds; onOptionSelected
     * reloads the template for it.
     */
    public final static String ACTION_REFRESH = "refresh";
    /**
     * Request code for the login activity started from handleWebBridgeLink; onActivityResult
     * reloads the template when that login is cancelled.
     */
    private final static int WEB_BRIDGE_LOGIN_ACTIVITY_REQUEST = 1;
    /**
     * Error codes sent to the page in the "code" field of a callback error object; they are
     * separate from the request code that has the same value.
     */
    private final static int WEB_BRIDGE_API_NOT_SUPPORTED = 1;
    private static final int JSON_CONVERT_FAILED = 2;

    WebView mWebView;
    FullScreenLoader mLoader;
    WebBridgeModule mModule;
    OnBackPressedListener mBackPressedListener;
    OnPausedListener mPausedListener;
    KGOMenuItem mRefreshMenuItem;
    /**
     * Set by each page init from its refresh=1 and autorefresh=1 parameters; mAutoRefresh makes
     * onStart reload the template.
     */
    boolean mShowRefresh = false;
    boolean mAutoRefresh = false;

    String mPage;
    String mQuery;
    /**
     * Holds HTML that the next template load passes to the page once; getPopulatedTemplate clears
     * it after it is used.
     */
    String mPreloadedContent;

    /**
     * Always this activity, so anonymous listeners and clients can reach it without qualifying
     * this.
     */
    Context mContext;

    /**
     * Exposed to the page as kgoNativeBridge; it holds the queue of JavaScript that
     * webBridgeCallback fills and the page drains.
     */
    private KGOJavascriptBridge mKGOJavascriptBridge;

    /**
     * Builds the views and the bridge, reads the page, query and preloaded content from the
     * intent, and defers the first template load until the module reports its asset status.
     */
    @SuppressLint("SetJavaScriptEnabled")
    protected void onCreate(Bundle savedInstance) {
        super.onCreate(savedInstance);

        mContext = this;

        setContentView(R.layout.common_boring_webview_layout);

        mLoader = (FullScreenLoader)findViewById(R.id.boringWebViewLoader);
        mWebView = (WebView)findViewById(R.id.boringWebViewWV);
        // The WebView stays hidden and the loader covers the screen until the page reports init
        // through handleWebBridgePageInit.
        mWebView.setVisibility(View.GONE);

        setupWebView();

        mModule = (WebBridgeModule)getModule();

        mLoader.setVisibility(View.VISIBLE);
        mLoader.showLoading();

        mWebView.getSettings().setJavaScriptEnabled(true);
        mWebView.getSettings().setPluginState(WebSettings.PluginState.ON);
        mKGOJavascriptBridge = new KGOJavascriptBridge(this);
        // The name must match the object the polling script in javascriptHeader calls,
        // kgoNativeBridge.getLatestMessage().
        mWebView.addJavascriptInterface(mKGOJavascriptBridge, "kgoNativeBridge");

        // Gives the WebView focus on touch down or up if it lacks focus; returning false still
        // lets the WebView handle the event itself.
        mWebView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                case MotionEvent.ACTION_UP:
                    if (!v.hasFocus()) {
                        v.requestFocus();
                    }
                    break;
                }
                return false;
            }
        });

        mWebView.getSettings().setGeolocationEnabled(true);

        mWebView.getSettings().setLightTouchEnabled(true);

        mWebView.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);

        mWebView.setWebViewClient(mWebViewClient);
        mWebView.setWebChromeClient(new WebBridgeWebChromeClient(this, mWebView));

        // Missing extras become "index", "" and "", so later string calls on these fields never
        // see null.
        mPage = getIntent().getStringExtra(PAGE_KEY);
        if (mPage == null) {
            mPage = "index";
        }

        mQuery = getIntent().getStringExtra(QUERY_KEY);
        if (mQuery == null) {
            mQuery = "";
        }

        mPreloadedContent = getIntent().getStringExtra(PRELOADED_CONTENT_KEY);
        if (mPreloadedContent == null) {
            mPreloadedContent = "";
        }

        // Created in onCreate, so it posts to the UI thread; whatever thread the listener runs on,
        // loadTemplate and showError touch views only on that thread.
        final Handler uiHandler = new Handler();
        mModule.addAssetsUpdatedListener(new WebBridgeModule.AssetsUpdatedStatusListener() {
            @Override
            public void onAssetsUpdatedStatusChanged(WebBridgeModule.AssetsUpdatedStatus status) {
                // Both Updated and NotUpdateble lead to a load, Failed replaces the spinner with
                // the loader's error, and any other status leaves the spinner running.
                switch(status) {
                    case Updated:
                    case NotUpdateble:
                        uiHandler.post(
                                new Runnable() {
                                    @Override
                                    public void run() {
                                        loadTemplate();
                                    }
                                }
                        );
                        break;
                    case Failed:
                        uiHandler.post(
                                new Runnable() {
                                    @Override
                                    public void run() {
                                        mLoader.showError();
                                    }
                                }
                        );
                        break;
                    default:
                        // do nothing
                }
            }
        });
        // The listener is registered before this call, so it is already in place for any status
        // the update reports.
        mModule.updateAssetsIfNeeded(this);
    }

    /**
     * Resumes the WebView, whose own onResume exists only from API 11, and restarts polling;
     * visibility serves as the sign that a page has been shown.
     */
    @TargetApi(11)
    protected void onResume() {
        super.onResume();
        PluginWebChromeClient.resumeWebView(mWebView);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            mWebView.onResume();
        }

        if (mWebView.getVisibility() == View.VISIBLE) {
            mWebView.loadUrl("javascript:startPollingForNativeMessages()");
        }
    }

    /**
     * Stops polling before the WebView is paused; messages queued while paused wait in
     * KGOJavascriptBridge until polling starts again.
     */
    @TargetApi(11)
	protected void onPause() {
        if (mWebView.getVisibility() == View.VISIBLE) {
            mWebView.loadUrl("javascript:stopPollingForNativeMessages()");
        }

        PluginWebChromeClient.pauseWebView(mWebView);
		super.onPause();
	}

    /**
     * Once a page init has sent autorefresh=1, every return to the started state reloads the
     * template.
     */
    @Override
    protected void onStart() {
        super.onStart();
        if (mAutoRefresh) {
            loadTemplate();
        }
    }

    /**
     * The WebView is destroyed before super.onDestroy, and nothing in this class uses it after
     * this point.
     */
    @Override
    protected void onDestroy() {
        mWebView.destroy();
        super.onDestroy();
    }

	public void setOnBackPressedListener(OnBackPressedListener backPressedListener) {
	    mBackPressedListener = backPressedListener;
	}

	/**
	 * The listener gets the first chance; the default back behaviour runs only when there is no
	 * listener or it returns false.
	 */
	public void onBackPressed() {
	    if((mBackPressedListener == null) || (!mBackPressedListener.onBackPressed())) {
	        super.onBackPressed();
        }
	}

	public void setOnPausedListener(OnPausedListener pausedListener) {
	    mPausedListener = pausedListener;
	}

    /**
     * The setting exists only from API 16, so older devices skip it.
     */
    @TargetApi(16)
    private void setupWebView() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            // pages loaded from file:// may access content from any origin
            mWebView.getSettings().setAllowUniversalAccessFromFileURLs(true);
        }
    }

    /**
     * Hides the page behind the loader until the new page sends its init call, then loads the
     * populated template.
     */
    private void loadTemplate() {
        mWebView.setVisibility(View.GONE);
        mLoader.setVisibility(View.VISIBLE);

        String html = getPopulatedTemplate();
        // The base URL is the web root with a trailing slash, so relative asset paths in the
        // template resolve inside the web root.
        mWebView.loadDataWithBaseURL("file://" + mModule.webRoot(mContext) + "/", html, "text/html", "utf-8", null);
    }

    /**
     * Reads the template, builds the config JSON and replaces the two tokens. For example, page
     * "index" reads webRoot/index.html. A missing or rejected template returns the error page
     * instead, and any other read failure throws RuntimeException.
     */
    private String getPopulatedTemplate() {
        String result;
        try {
            File webRootDir = new File(mModule.webRoot(this) + File.separator);
            File templateFile = new File(mModule.webRoot(this) + File.separator + mPage + ".html");
            // A page such as "../x" resolves outside the web root and is reported as
            // FileNotFoundException, so it gets the error page like a missing file.
            if (!isInsideDirectory(webRootDir, templateFile)) {
                throw new FileNotFoundException(templateFile.getPath());
            }
            StringBuilder templateText = new StringBuilder();

            BufferedReader reader = new BufferedReader(new FileReader(templateFile));
            String line;

            // readLine drops line terminators, so each line is re-appended with "\n"; the text
            // always ends with a newline.
            do {
                line = reader.readLine();
                if (line != null) {
                    templateText.append(line);
                    templateText.append("\n");
                }
            } while(line != null);
            reader.close();

            // configJSON stays "{}" if any put fails, because the string is only replaced after
            // every put has succeeded.
            JSONObject configJSONObject = new JSONObject();
            String configJSON = "{}";
            try {
                // CookieManager returns the site's cookies as one "name=value; name2=value2"
                // string, which is turned into a JSON object below.
                String cookieURL = TordelorSite.getCurrentSite().getBaseUrl() + "/";
                String cookieString = CookieManager.getInstance().getCookie(cookieURL);
                if (cookieString != null && cookieString.length() > 0) {
                    JSONObject cookiesObject = new JSONObject();
                    // Splits on ";" and then on the first "=" only. For example "sid = abc; t=a=b;
                    // flag" gives sid:"abc" and t:"a=b", and flag is dropped because it has no
                    // "=".
                    for (String keyValue : cookieString.split("\\s*;\\s*")) {
                        String[] splitKeyValue = keyValue.split("\\s*=\\s*", 2);
                        if (splitKeyValue.length == 2) {
                            cookiesObject.put(splitKeyValue[0], splitKeyValue[1]);
                        }
                    }
                    configJSONObject.put("KGO_WEB_BRIDGE_COOKIES", cookiesObject);
                }

                // Cleared after use so later reloads from refresh, retry or autorefresh do not
                // hand the same content to the page again.
                if (mPreloadedContent.length() > 0) {
                    configJSONObject.put("KGO_WEB_BRIDGE_AJAX_CONTENT", mPreloadedContent);
                    // only want to preload content the first time we load the webview
                    mPreloadedContent = "";
                }
                configJSONObject.put("KGO_WEB_BRIDGE_CONFIG_URL", TordelorSite.getCurrentSite().getBaseUrl());
                configJSONObject.put("KGO_WEB_BRIDGE_PAGE_ARGS", mQuery);

                configJSON = configJSONObject.toString();
            } catch (JSONException e) {
            }

            // Both token names must appear in the template; StyledContentHTML.replaceTokens puts
            // the config JSON and the script header in their places.
            HashMap<String, String> values = new HashMap<String, String>();
            values.put("KGO_WEB_BRIDGE_CONFIG_JSON", configJSON);
            values.put("KGO_WEB_BRIDGE_JAVASCRIPT_INIT", javascriptHeader());

            result = StyledContentHTML.replaceTokens(templateText.toString(), values);
        } catch (FileNotFoundException e) {
            Log.e("WebBridgeConsole", "FileNotFound when searching for module page " + mPage + " template.");
            e.printStackTrace();

            // show the error page instead of the loader
            mLoader.setVisibility(View.GONE);
            mWebView.setVisibility(View.VISIBLE);

            result = getWebBridgeErrorTemplateWithMessage(getString(R.string.web_bridge_common_error));

        } catch (IOException e) {
            e.printStackTrace();
            throw new RuntimeException("Failed at Reading template for page=" + mPage + " in module " + mModule);
        }
        return result;
    }

    /**
     * Canonical paths resolve ".." and symbolic links before comparing. The trailing separator
     * stops a sibling from passing the prefix test: for a dir of "/a/web", "/a/webx/p.html" does
     * not start with "/a/web/".
     */
    private static boolean isInsideDirectory(File dir, File file) throws IOException {
        String dirPath = dir.getCanonicalPath();
        if (!dirPath.endsWith(File.separator)) {
            dirPath = dirPath + File.separator;
        }
        return file.getCanonicalPath().startsWith(dirPath);
    }

    /**
     * Fills the __ERROR_MESSAGE__ token of the raw error template with the given text.
     */
    protected String getWebBridgeErrorTemplateWithMessage(String message) {
        return ResourceReader.readTextFromResource(mContext, R.raw.web_bridge_error)
                .replace("__ERROR_MESSAGE__", message);
    }

    WebViewClient mWebViewClient = new WebViewClient() {
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            if(url.startsWith("kgobridge://")) {
                Uri uri = Uri.parse(url);
                handleWebBridgeURL(uri);
            } else if (url.startsWith("file:///")) {
                Log.d("file://", "Trying to handle url " + url + " but urls starting with file:// cannot be handled!!!");
            } else {
                CommonActions.viewURL(mContext, url);
            }
            return true;
        }
    };

    private void handleWebBridgeURL(Uri uri) {
        String urlType = uri.getHost();
        String urlPage = null;
        if (uri.getPathSegments().size() > 0) {
            urlPage = uri.getPathSegments().get(0);
        }

        QueryParameters parameters = new QueryParameters(uri);
        // When statusCallback is present, every call is answered, including unsupported ones,
        // which carry the error instead of a response.
        String statusCallbackId = parameters.get("statusCallback");

        JSONObject callbackResponse = null;
        CallbackError callbackError = new CallbackError();

        // link, download and error match on the host alone; the other APIs also need the right
        // first path segment.
        if (urlType.equals("link")) {
            handleWebBridgeLink(uri);

        } else if (urlType.equals("download")) {
            handleWebBridgeDownloadFile(parameters.nonemptyString("url"), callbackError);

        } else if (urlType.equals("external") && urlPage.equals("link")) {
            CommonActions.viewURL(this, parameters.nonemptyString("url"));

        } else if (urlType.equals("page") && urlPage.equals("init")) {
            callbackResponse = handleWebBridgePageInit(parameters, callbackError);

        } else if (urlType.equals("error")) {
            callbackResponse = handleWebBridgePageError(urlPage, parameters, callbackError);

        } else if (urlType.equals("dialog") && urlPage.equals("alert")) {
            callbackResponse = handleWebBridgeAlertDialog(parameters, callbackError);

        } else if (urlType.equals("dialog") && urlPage.equals("action")) {
            callbackResponse = handleWebBridgeActionDialog(parameters, callbackError);

        } else if (urlType.equals("cookie") && urlPage.equals("set")) {
            callbackResponse = handleWebBridgeSetCookie(parameters, callbackError);

        } else if (urlType.equals("console") && urlPage.equals("log")) {
            Log.d("WebBridgeConsole", parameters.get("message"));

        } else {
            // Any host and segment pair not matched above reports WEB_BRIDGE_API_NOT_SUPPORTED,
            // with the full URL in the message.
            callbackError.setError(
                    WEB_BRIDGE_API_NOT_SUPPORTED, 
                    getResources().getString(R.string.web_bridge_fatal_error), 
                    String.format(getResources().getString(R.string.web_bridge_api_not_supported), uri.toString()));
        }

        if (statusCallbackId != null) {
            webBridgeCallback(statusCallbackId, callbackResponse, callbackError);
        }
    }

    /**
     * Builds "kgoBridge.nativeAPICallback(id, error, response);" and queues it; the page runs it
     * on its next poll. callbackId is inserted as-is, so it must already be a JavaScript literal
     * such as a number. A set error wins and leaves the response as null; with no error and no
     * response, the response is "{}".
     */
    private void webBridgeCallback(String callbackId, JSONObject response, CallbackError error) {
        String responseJSON = "null";
        String errorJSON = "null";

        if (error != null && ! error.empty()) {
            JSONObject errorJSONObject = new JSONObject();
            try {
                errorJSONObject.put("code", error.getCode());
                errorJSONObject.put("title", error.getTitle());
                errorJSONObject.put("message", error.getMessage());

                errorJSON = errorJSONObject.toString();
            } catch (JSONException e) {
                e.printStackTrace();
                String fatalError = getResources().getString(R.string.web_bridge_fatal_error);
                String jsonConversionFailedMessage = getResources().getString(R.string.web_bridge_json_conversion_failed);
                // Hand-built fallback JSON carrying JSON_CONVERT_FAILED and the two resource
                // strings.
                errorJSON = "{\"code\":" + JSON_CONVERT_FAILED + ",\"title\":\"" + fatalError + "\",\"message\":\"" + jsonConversionFailedMessage + "\"}";
            }

        } else if (response != null) {
            responseJSON = response.toString();

        } else {
            responseJSON = "{}";
        }

        String js = "kgoBridge.nativeAPICallback(" + callbackId + "," + errorJSON + "," + responseJSON + ");";
        mKGOJavascriptBridge.addMessage(js);
    }

    private void handleWebBridgeLink(Uri uri)
    {
        Assert.isValid(uri.getPathSegments().size() == 2, "Invalid link url " + uri.toString());
        String moduleTag = null;
        String page = null;
        if (uri.getPathSegments().size() > 1) {
            moduleTag = uri.getPathSegments().get(0);
            page = uri.getPathSegments().get(1);
        }
        // The query stays encoded; the receiving page gets it through KGO_WEB_BRIDGE_PAGE_ARGS.
        String q = uri.getEncodedQuery();

        if (moduleTag.equals(this.getModule().getTag())) {

            // If _b is missing or "same", the page reloads in place; any other value, such as
            // "_b=1", starts a new WebBridgeActivity on top.
            boolean hasBreadcrumb=false;

            if(uri.getQueryParameter("_b") !=null)
            {
                if(uri.getQueryParameter("_b").equals("same")) {
                       hasBreadcrumb=false;
                } else{
                    hasBreadcrumb=true;
                }
            }

            if(hasBreadcrumb) {

                Module module = TordelorSite.getCurrentSite().getModule(moduleTag);

                Intent intent = new Intent();
                intent.putExtra(PAGE_KEY, page);
                intent.putExtra(QUERY_KEY, q);
                // Preloaded content is non-empty here only during handleWebBridgeFormPost, which
                // sets it around this call.
                if (mPreloadedContent.length() > 0) {
                    intent.putExtra(PRELOADED_CONTENT_KEY, mPreloadedContent);
                }
                TordelorSite.getCurrentSite().startActivity(mContext, module, intent, WebBridgeActivity.class);
            }
            else
            {
                // Replaces the page and query, and loadTemplate then uses any preloaded content
                // set by a form post.
                mPage=page;
                mQuery=q;
                loadTemplate();
            }

        } else if (moduleTag.equals(TordelorSite.getCurrentSite().getLoginTag())) {
            // Login is started for a result; onActivityResult reloads this page if the user
            // cancels.
            LoginActivity.launchActivityForResult(this, page, WEB_BRIDGE_LOGIN_ACTIVITY_REQUEST);

        } else {
            Module module = TordelorSite.getCurrentSite().getModule(moduleTag);

            if (module instanceof WebBridgeModule) {
                Intent intent = new Intent();
                intent.putExtra(PAGE_KEY, page);
                intent.putExtra(QUERY_KEY, q);
                Class<? extends WebBridgeActivity> activityClass = WebBridgeActivity.class;
                // Another module's index page opens WebBridgeHomeActivity; every other page, and
                // this module's own index, opens a plain WebBridgeActivity.
                if (page.equals("index") && module != getModule()) {
                    activityClass = WebBridgeHomeActivity.class;
                }
                TordelorSite.getCurrentSite().startActivity(mContext, module, intent, activityClass);

            } else if (module != null && module.canHandleRequest(mContext, page, q)) {
                module.handleRequest(mContext, page, q);
            }
            
        }
    }

    /**
     * Only a cancelled login reloads the template; other results leave the page as it is.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == WEB_BRIDGE_LOGIN_ACTIVITY_REQUEST && resultCode == RESULT_CANCELED) {
            loadTemplate();
        }
    }

    /**
     * Splits the encoded query on "&" and then on the first "="; only values are decoded, and a
     * later duplicate key replaces an earlier one. For example "a=1&b&c=x%20y=z" gives a:"1", b:""
     * and c:"x y=z".
     */
    static class QueryParameters extends HashMap<String, String> {
        QueryParameters(Uri uri) {
            super();
            String query = uri.getEncodedQuery();
            if (query != null) {
                String[] parameters = query.split("&");
                for(int i = 0; i < parameters.length; ++i) {
                    String[] keyValue = parameters[i].split("=", 2);
                    if (keyValue.length >= 2) {
                        put(keyValue[0], Uri.decode(keyValue[1]));
                    } else if (keyValue.length == 1) {
                        put(keyValue[0], "");
                    }
                }
            }
        }

        /**
         * Returns null for a missing or empty value, so callers treat both cases the same.
         */
        String nonemptyString(String key) {
            String value = get(key);
            if (value == null || value.length() <= 0) {
                value = null;
            }
            return value;
        }
    }

    // Javascript <-> Java Bridge APIs

    void handleWebBridgeDownloadFile(String url, CallbackError error) {

        Intent intent = new Intent(this, DownloadService.class);
        intent.putExtra(DownloadService.KEY_URL, url);
        
        startService(intent);
    }

    /**
     * Only the "pageinit" error type shows a dialog. Retry reloads the template and cancel just
     * closes the dialog; a status callback always receives "{}".
     */
    JSONObject handleWebBridgePageError(String type, QueryParameters params, CallbackError error) {
        if (type.equals("pageinit")) {
            AlertDialog.Builder alertBuilder = new AlertDialog.Builder(this)
                .setTitle(params.nonemptyString("title"))
                .setMessage(params.nonemptyString("message"))
                .setNegativeButton(getResources().getString(R.string.cancel), null)
                .setPositiveButton(
                    getResources().getString(R.string.retry),
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            loadTemplate();
                        }
                    }
                );

            alertBuilder.show();
        }

        return null;
    }

    /**
     * Reveals the page, hides the loader and applies the page's refresh and autorefresh flags. The
     * menu item is kept in a field, so repeated inits neither add a second refresh item nor remove
     * one that is not there.
     */
    JSONObject handleWebBridgePageInit(QueryParameters params, CallbackError error) {
        mWebView.setVisibility(View.VISIBLE);
        mLoader.setVisibility(View.GONE);
        
        String refresh = params.get("refresh");
        mShowRefresh = (refresh != null && refresh.equals("1"));

        if (mShowRefresh) {
            if (mRefreshMenuItem == null) {
                mRefreshMenuItem = new KGOMenuItem(
                    ACTION_REFRESH,
                    getResources().getString(R.string.web_bridge_refresh),
                    R.drawable.common_actionbar_refresh);

                addTitleBarOption(mRefreshMenuItem, false);
            }
        } else {
            if (mRefreshMenuItem != null) {
                removeTitleBarOption(mRefreshMenuItem);
                mRefreshMenuItem = null;
            }
        }

        String autoRefresh = params.get("autorefresh");
        mAutoRefresh = (autoRefresh != null && autoRefresh.equals("1"));

        // Sends the orientation event once the page is up, so it can lay out for the current
        // orientation.
        notifyWebViewOrientationChange();

        return null;
    }

    /**
     * Shows a dialog at once and answers the status callback right away; the button choice is sent
     * later to the separate buttonClickedCallback as "cancel", "main" or "alternate".
     */
    JSONObject handleWebBridgeAlertDialog(final QueryParameters parameters, CallbackError error)
    {
        DialogInterface.OnClickListener dialogListener = new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                String buttonClickedCallback = parameters.nonemptyString("buttonClickedCallback");
                if (buttonClickedCallback != null) {
                    String clickedButton = null;
                    if (which == DialogInterface.BUTTON_NEGATIVE) {
                        clickedButton = "cancel";
                    }
                    else if (which == DialogInterface.BUTTON_POSITIVE) {
                        clickedButton = "main";
                    }
                    else if (which == DialogInterface.BUTTON_NEUTRAL) {
                        clickedButton = "alternate";
                    }
                    
                    JSONObject response = new JSONObject();
                    try {
                        response.put("button", clickedButton);
                    } catch (JSONException e) {
                        e.printStackTrace();
                        Log.d("WebBridgeActivity", "clickedButton probably null");
                    }

                    webBridgeCallback(buttonClickedCallback, response, null);
                }
            }
        };
        
        AlertDialog.Builder alertBuilder = new AlertDialog.Builder(this)
            .setTitle(parameters.nonemptyString("title"))
            .setMessage(parameters.nonemptyString("message"))
            .setNegativeButton(parameters.nonemptyString("cancelButtonTitle"), dialogListener)
            .setPositiveButton(parameters.nonemptyString("mainButtonTitle"), dialogListener)
            .setNeutralButton(parameters.nonemptyString("alternateButtonTitle"), dialogListener)
            .setOnCancelListener(dialogCancelListener(parameters));
        
        alertBuilder.show();
        
        return null;
    }

    /**
     * Back or an outside touch reports "cancel" to the same buttonClickedCallback that button
     * clicks use.
     */
    private DialogInterface.OnCancelListener dialogCancelListener(final QueryParameters parameters) {
        return new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                JSONObject response = new JSONObject();
                try {
                    response.put("button", "cancel");
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                String buttonClickedCallback = parameters.nonemptyString("buttonClickedCallback");
                if (buttonClickedCallback != null) {
                    webBridgeCallback(buttonClickedCallback, response, null);
                }
            }
        };
    }

    /**
     * The neutral button reports "cancel", the negative button reports "destructive", and a list
     * item reports "alternate" plus its index. For example, tapping the second item sends
     * "alternate1".
     */
    JSONObject handleWebBridgeActionDialog(final QueryParameters parameters, CallbackError error)
    {
        DialogInterface.OnClickListener dialogListener = new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface listener, int which) {
                final String buttonClickedCallback = parameters.nonemptyString("buttonClickedCallback");
                if (buttonClickedCallback != null) {
                    String clickedButton;

                    if (which == DialogInterface.BUTTON_NEUTRAL) {
                        clickedButton = "cancel";
                    }
                    else if (which == DialogInterface.BUTTON_NEGATIVE) {
                        clickedButton = "destructive";
                    } else {
                        clickedButton = "alternate" + which;
                    }

                    JSONObject response = new JSONObject();
                    try {
                        response.put("button", clickedButton);
                    } catch (JSONException e) {
                        e.printStackTrace();
                        Log.d("WebBridgeActivity", "clickedButton probably null");
                    }

                    webBridgeCallback(buttonClickedCallback, response, null);
                }
            }
        };
        
        AlertDialog.Builder alertBuilder = new AlertDialog.Builder(this)
           .setTitle(parameters.nonemptyString("title"))
           .setNeutralButton(parameters.nonemptyString("cancelButtonTitle"), dialogListener)
           .setNegativeButton(parameters.nonemptyString("destructiveButtonTitle"), dialogListener)
           .setOnCancelListener(dialogCancelListener(parameters));

        // Reads alternateButtonTitle0, 1, 2 and so on until the first missing or empty title; with
        // titles 0 and 2 but no 1, only item 0 is shown.
        ArrayList<String> alternateItems = new ArrayList<String>();
        int i = 0;
        while(true) {
            String buttonTitle = parameters.nonemptyString("alternateButtonTitle" + i);
            if (buttonTitle == null) {
                break;
            } else {
                alternateItems.add(buttonTitle);
            }
            ++i;
        }
        CharSequence alternateTitles[] = new CharSequence[alternateItems.size()];
        for (i = 0; i < alternateItems.size(); ++i) {
            alternateTitles[i] = alternateItems.get(i);
        }

        if (alternateItems.size() > 0) {
            alertBuilder.setItems(alternateTitles, dialogListener);
        }
        alertBuilder.show();

        return null;
    }

    /**
     * Stores a cookie from name, value, path and a duration in seconds. A missing or zero duration
     * sets no expiry, and a non-numeric duration makes parseInt throw NumberFormatException.
     */
    JSONObject handleWebBridgeSetCookie(QueryParameters parameters, CallbackError error) {
        String name = parameters.nonemptyString("name");
        String value = parameters.get("value");
        String path = parameters.nonemptyString("path");
        String durationString = parameters.nonemptyString("duration");

        Date expires = null;
        if (durationString != null) {
            int duration = Integer.parseInt(durationString);
            if (duration != 0) {
                long currentTime = System.currentTimeMillis();
                // The multiplication is done in long: 3,000,000 seconds times 1000 is
                // 3,000,000,000, which is more than the int maximum of 2,147,483,647.
                expires = new Date(currentTime + (duration * 1000L));
            }
        }

        BasicClientCookie cookie = new BasicClientCookie(name, value);
        if (path != null) {
            cookie.setPath(path);
        }
        if (expires != null) {
            cookie.setExpiryDate(expires);
        }
        // The cookie goes into SharedCookieStore, and the sync that follows flushes the WebView
        // cookie state.
        SharedCookieStore.getInstance().addCookie(cookie);
        CookieSyncManager.getInstance().sync();
        return null;
    }

    /**
     * Sets mPreloadedContent only while the link is handled. An in-place reload uses it, and a new
     * activity receives it as an extra; clearing it afterwards keeps later navigation from reusing
     * it.
     */
    Boolean handleWebBridgeFormPost(String actionURL, String resultHTML) {
        Uri actionUri = Uri.parse(actionURL);
        mPreloadedContent = resultHTML;
        handleWebBridgeLink(actionUri);
        mPreloadedContent = "";
        return true;
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        notifyWebViewOrientationChange();
    }

    /**
     * Calls forgeOnOrientationChange, defined in javascriptHeader, to dispatch an
     * orientationchange event. It repeats the call 500 ms later unless the activity is finishing.
     */
    private void notifyWebViewOrientationChange() {
        mWebView.loadUrl("javascript:forgeOnOrientationChange()");
        // notify again shortly afterwards
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                if (! isFinishing()) {
                    mWebView.loadUrl("javascript:forgeOnOrientationChange()");
                }
            }
        }, 500);
    }

    /**
     * Logs page console output with its line and source and returns true to mark each message as
     * handled.
     */
    final class WebBridgeWebChromeClient extends PluginWebChromeClient {

        public WebBridgeWebChromeClient(ModuleActivity moduleActivity, WebView webView) {
            super(moduleActivity);
        }

        public boolean onConsoleMessage(ConsoleMessage cm) {
            Log.d("WebBridgeConsole", cm.message() +
                    " -- From line " +
                    cm.lineNumber() +
                    " of " +
                    cm.sourceId());
            return true;
        }

        @Override
        public void onGeolocationPermissionsShowPrompt(String origin, GeolocationPermissions.Callback callback) {
            // grant geolocation to the origin without remembering the decision
            callback.invoke(origin, true, false);
        }
    }

    /**
     * Stays empty until setError. getCode unboxes mCode, so it must only be called after setError,
     * as webBridgeCallback does by checking empty first.
     */
    private static class CallbackError {
        private boolean mIsEmpty = true;
        private String mTitle = null;
        private String mMessage = null;
        private Integer mCode = null;

        public void setError(int code, String title, String message)
        {
            mIsEmpty = false;
            mCode = code;
            mTitle = title;
            mMessage = message;
        }

        public boolean empty()
        {
            return mIsEmpty;
        }

        public String getTitle()
        {
            return mTitle;
        }

        public String getMessage()
        {
            return mMessage;
        }

        public int getCode()
        {
            return mCode;
        }
    }

    /**
     * Defines the orientation helper and the polling functions, and starts polling as soon as the
     * template runs. Every 100 ms the page keeps calling getLatestMessage and evals each result
     * until the queue returns nothing, so one tick drains the whole queue.
     */
    private String javascriptHeader() {
        final String javascriptHeaderBasic =
                "function forgeOnOrientationChange() { " +
                        "var e = document.createEvent('Events');" +
                        "e.initEvent('orientationchange', true, false);" +
                        "document.dispatchEvent(e);" +
                        "}";

        final String javascriptHeaderPolling =
                "function startPollingForNativeMessages() {   window.kgoNativePollingMessageIntervalID = setInterval(function () {           var js;           do {               js = kgoNativeBridge.getLatestMessage();               if (js) {                  eval(js);               }            } while (js);   }, 100);}" +
                        "function stopPollingForNativeMessages() {   if (window.kgoNativePollingMessageIntervalID) {       clearTimeout(window.kgoNativePollingMessageIntervalID);   }}" +
                        "startPollingForNativeMessages();";

        return javascriptHeaderBasic + javascriptHeaderPolling;
    }

    @Override
    protected boolean isScrollable() {
        return false;
    }

    /**
     * The refresh option reloads the current page and query.
     */
    @Override
    protected void onOptionSelected(String optionId) {
        if (optionId == ACTION_REFRESH) {
            loadTemplate();
        }
    }

    @Override
    protected boolean isModuleHomeActivity() {
        return false;
    }

    /**
     * The queue is filled on the UI thread by webBridgeCallback and drained by page polling
     * through the JavaScript interface, so both methods are synchronized on the bridge. Messages
     * come out in the order they were added.
     */
    public static class KGOJavascriptBridge {
        WebBridgeActivity mWebBridgeActivity = null;
        private LinkedList<String> mJavascriptQueue = new LinkedList<String>();

        KGOJavascriptBridge(WebBridgeActivity activity) {
            mWebBridgeActivity = activity;
        }

        /**
         * Returns true at once; the form post itself runs later on the UI thread.
         */
        @JavascriptInterface
        public Boolean handleFormPost(final String action, final String resultHTML) {
            // when using addJavaScript bridge all calls come in on a secondary thread
            mWebBridgeActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    mWebBridgeActivity.handleWebBridgeFormPost(action, resultHTML);
                }
            });
            return true;
        }

        public synchronized void addMessage(String message) {
            mJavascriptQueue.add(message);
        }

        @JavascriptInterface
        public synchronized String getLatestMessage() {
            // Returns the oldest queued message, or null when the queue is empty, which ends the
            // page's drain loop.
            return mJavascriptQueue.poll();
        }
    }

    /**
     * Saves the module's bridge JSON under "bridgeJSON", which restoreModuleFromSavedState reads
     * back.
     */
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        outState.putString("bridgeJSON", mModule.getBridgeJSON().toString());
    }

    /**
     * Restores the module through the base class and then puts back its bridge JSON; JSON that
     * fails to parse becomes a RuntimeException.
     */
    @Override
    protected Module restoreModuleFromSavedState(Bundle savedInstanceState) {
        WebBridgeModule module = (WebBridgeModule)super.restoreModuleFromSavedState(savedInstanceState);
        try {
            JSONObject json = new JSONObject(savedInstanceState.getString("bridgeJSON"));
            module.setBridgeJSON(json);
        } catch (JSONException e) {
            e.printStackTrace();
            throw new RuntimeException("failed to restore json from previous saved state");
        }
        return module;
    }
}
