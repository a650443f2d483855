package org.tordelor.common.webbridge;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;
import org.tordelor.Module;
import org.tordelor.R;
import org.tordelor.common.download.DownloadService;
import org.tordelor.lib.ResourceReader;
import org.tordelor.modules.home.HomeActivity;
import org.tordelor.modules.login.LoginActivity;
import org.tordelor.site.TordelorSite;
import org.tordelor.stubs.AppRun;

public class WebBridgeTest extends AppRun {

    /**
     * The application context, whose preferences, assets and files the modules share with the
     * activities under test.
     */
    private final Context mContext = RuntimeEnvironment.getApplication();

    @Test
    public void nonEmbeddedModuleDownloadsTheServersNewerBundleAtStart() throws Exception {
        // The guide is not embedded, so opening it waits for the server's bundle; the server's
        // phone md5 sits under "android" in the module's bridge JSON.
        WebBridgeActivity guide = shown(open(tapGuide()));
        String serverMD5 = guide.mModule.getBridgeJSON().getJSONObject("android").getString("md5");
        assertEquals(serverMD5, storedMD5());
        // events.html is only in the server's bundle, since unpacking the bundled zip leaves it
        // out, as the md5 test shows; its presence proves the download was unpacked.
        assertTrue(new File(guide.mModule.webRoot(guide), "events.html").exists());
        assertTrue(page(guide).contains("<h1>Campus Guide</h1>"));
    }

    @Test
    @Config(qualifiers = "xlarge")
    public void onATabletTheGuideUpdatesFromItsTabletBundle() throws Exception {
        WebBridgeActivity guide = shown(open(tapGuide()));
        // The xlarge qualifier makes this a tablet, which reads the "android-tablet" entry and
        // unpacks into a guide-tablet web root.
        assertEquals(guide.mModule.getBridgeJSON().getJSONObject("android-tablet").getString("md5"), storedMD5());
        assertTrue(guide.mModule.webRoot(guide).endsWith("/guide/guide-tablet"));
        assertTrue(new File(guide.mModule.webRoot(guide), "events.html").exists());
        assertTrue(page(guide).contains("<h1>Campus Guide</h1>"));
    }

    @Test
    public void homeShowsIndexWithConfigAndRefusesMissingOrOutsidePages() throws Exception {
        WebBridgeActivity guide = shown(open(tapGuide()));
        // The page loads with the web root as its base URL, so its relative links and scripts
        // resolve inside that folder.
        assertEquals("file://" + guide.mModule.webRoot(guide) + "/", loaded(guide).baseUrl);
        JSONObject config = config(guide);
        assertEquals(sServer.getBaseUrl(), config.getString("KGO_WEB_BRIDGE_CONFIG_URL"));
        assertEquals("", config.getString("KGO_WEB_BRIDGE_PAGE_ARGS"));
        assertTrue(page(guide).contains("function startPollingForNativeMessages()"));

        // The expected error page is the raw template with its placeholder replaced by the common
        // error string.
        String error = ResourceReader.readTextFromResource(guide, R.raw.web_bridge_error)
                .replace("__ERROR_MESSAGE__", guide.getString(R.string.web_bridge_common_error));
        // A page name that has no file shows the error page in a new screen.
        guide.mModule.handleRequest(guide, "nowhere", "");
        assertEquals(error, page(open(guide)));
        // A page that exists, but beside the web root.
        File outside = new File(guide.mModule.assetsPath(guide), "secret.html");
        Files.write(outside.toPath(), "secret".getBytes());
        // "../secret" resolves to a real file outside the web root; the module refuses it with the
        // same error page.
        guide.mModule.handleRequest(guide, "../secret", "");
        assertEquals(error, page(open(guide)));
    }

    @Test
    public void pageLinksOpenPagesModulesLoginDownloadsAndTheBrowser() throws Exception {
        WebBridgeActivity guide = shown(open(tapGuide()));
        send(guide, "link/guide/about");
        // A link to another page of the same module opens a new screen.
        WebBridgeActivity about = shown(open(guide));
        assertTrue(page(about).contains("<h1>About the campus</h1>"));
        // The about screen's own WebView then shows the index.
        send(about, "link/guide/index");
        assertTrue(page(about).contains("<h1>Campus Guide</h1>"));

        // The site's embedded module "news", unpacked at start from its bundled zip.
        send(guide, "link/news/index");
        WebBridgeActivity news = shown(open(guide));
        // A link to another module's index opens that module's home screen class.
        assertEquals(WebBridgeHomeActivity.class, news.getClass());
        assertEquals("news", news.mModule.getTag());
        assertTrue(page(news).contains("<h1>Campus news</h1>"));
        // The news module's stored md5 is the bundled zip's, so that module was unpacked from the
        // app's assets rather than downloaded.
        assertEquals(md5(mContext.getAssets().open("config_module_news/news.zip")),
                mContext.getSharedPreferences("WebBridge_news", 0).getString("assets_md5", null));
        send(guide, "link/home/index");
        assertEquals(HomeActivity.class.getName(),
                shadowOf(guide).getNextStartedActivity().getComponent().getClassName());

        send(guide, "link/login/index");
        Intent login = shadowOf(guide).getNextStartedActivityForResult().intent;
        assertEquals(LoginActivity.class.getName(), login.getComponent().getClassName());
        ShadowWebView.LoadDataWithBaseURL before = loaded(guide);
        // Even a cancelled login reloads the page, so the last load record must be a new object.
        shadowOf(guide).receiveResult(login, Activity.RESULT_CANCELED, null);
        assertNotSame(before, loaded(guide));

        send(guide, "download");
        Intent download = shadowOf(guide).getNextStartedService();
        // The started service is run by hand, and the test waits for its finished toast before
        // checking the file.
        Robolectric.buildService(DownloadService.class, download).create().startCommand(0, 1);
        waitFor(() -> guide.getString(R.string.common_download_finished).equals(ShadowToast.getTextOfLatestToast()));
        assertTrue(new File(mContext.getExternalFilesDir("Download"), "campus-map.png").length() > 0);

        send(guide, "external/link");
        // An external link is handed to the browser as an ACTION_VIEW intent.
        Intent browser = shadowOf(guide).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals("https://www.example.org/visit", browser.getDataString());
    }

    @Test
    public void pageCallsForInitDialogsCookiesAndLogsAreAnswered() throws Exception {
        WebBridgeActivity guide = shown(open(tapGuide()));
        send(guide, "page/init");
        // page/init shows the WebView and, on the guide's index, adds a refresh option.
        assertEquals(View.VISIBLE, guide.mWebView.getVisibility());
        assertNotNull(guide.mRefreshMenuItem);
        assertEquals("kgoBridge.nativeAPICallback(1,null,{});", answer(guide));

        send(guide, "dialog/alert");
        // The alert's positive button answers as "main"; in the action dialog the second item
        // answers as "alternate1".
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertEquals("kgoBridge.nativeAPICallback(1,null,{\"button\":\"main\"});", answer(guide));
        send(guide, "dialog/action");
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        assertEquals("kgoBridge.nativeAPICallback(1,null,{\"button\":\"alternate1\"});", answer(guide));

        send(guide, "cookie/set");
        assertEquals("kgoBridge.nativeAPICallback(1,null,{});", answer(guide));
        // A cookie set through a direct kgobridge URL, not a link in the page, lands in the same
        // store.
        shadowOf(guide.mWebView).getWebViewClient().shouldOverrideUrlLoading(guide.mWebView,
                "kgobridge://cookie/set?name=token&value=YWI=&path=%2F");
        send(guide, "console/log");
        // console/log queues no reply.
        assertNull(answer(guide));

        send(guide, "link/guide/about");
        WebBridgeActivity about = shown(open(guide));
        // Cookies from both calls reach the next page through its config.
        assertEquals("north", config(about).getJSONObject("KGO_WEB_BRIDGE_COOKIES").getString("campus"));
        assertEquals("YWI=", config(about).getJSONObject("KGO_WEB_BRIDGE_COOKIES").getString("token"));
        send(about, "page/init");
        // The about page gets no refresh option and refreshes automatically instead.
        assertNull(about.mRefreshMenuItem);
        assertTrue(about.mAutoRefresh);
        assertEquals("kgoBridge.nativeAPICallback(1,null,{});", answer(about));
        send(about, "geolocation/get");
        // An unsupported call is answered with an error that names its URL.
        assertTrue(answer(about).contains(
                "\"code\":1,\"title\":\"Error\",\"message\":\"Not supported: kgobridge:\\/\\/geolocation\\/get"));
        send(about, "error/pageinit");
        AlertDialog retry = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Please choose a campus first", shadowOf(retry).getMessage());
        ShadowWebView.LoadDataWithBaseURL before = loaded(about);
        // The retry button reloads the page once the looper has run.
        retry.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertNotSame(before, loaded(about));
    }

    @Test
    public void formPostPreloadsOnceAndBridgeJSONSurvivesRestore() throws Exception {
        ActivityController<? extends WebBridgeActivity> controller = controller(tapGuide());
        WebBridgeActivity guide = shown(controller.setup().get());
        String results;
        // Fetches the search results straight from the server, as the page's form would.
        try (InputStream in = new URL(sServer.getBaseUrl() + "/rest/guide/search?v=1&q=library").openStream()) {
            results = ResourceReader.readText(in);
        }
        // The page names the form post's action in its handleFormPost call, and the test passes
        // that same action back.
        Matcher action = Pattern.compile("handleFormPost\\('([^']*)'").matcher(page(guide));
        assertTrue(action.find());
        bridge(guide).handleFormPost(action.group(1), results);
        shadowOf(Looper.getMainLooper()).idle();
        // The posted results reach the page as AJAX content in the config.
        assertEquals("<ul><li>North campus library</li><li>South campus library</li></ul>",
                config(guide).getString("KGO_WEB_BRIDGE_AJAX_CONTENT"));
        guide.onOptionSelected(WebBridgeActivity.ACTION_REFRESH);
        // A refresh drops that content, so the post is shown once only.
        assertFalse(config(guide).has("KGO_WEB_BRIDGE_AJAX_CONTENT"));

        Bundle state = new Bundle();
        controller.saveInstanceState(state);
        String bridgeJSON = guide.mModule.getBridgeJSON().toString();
        // Emptying the module's JSON means the restored screen can only get it back from the saved
        // state.
        guide.mModule.setBridgeJSON(new JSONObject());
        WebBridgeActivity restored = controller(tapGuide()).setup(state).get();
        assertEquals(bridgeJSON, restored.mModule.getBridgeJSON().toString());
    }

    @Test
    public void moduleOpensIndexInHomeActivityAndOtherPagesInWebBridgeActivity() throws Exception {
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        Module guide = TordelorSite.getCurrentSite().getModule("guide");
        // The index goes to the home screen class; any other page goes to WebBridgeActivity with
        // its query string as the page args.
        guide.handleRequest(home, "index", "");
        assertEquals(WebBridgeHomeActivity.class.getName(),
                shadowOf(home).getNextStartedActivity().getComponent().getClassName());
        guide.handleRequest(home, "about", "campus=north");
        WebBridgeActivity about = shown(open(home));
        assertEquals(WebBridgeActivity.class, about.getClass());
        assertTrue(page(about).contains("<h1>About the campus</h1>"));
        assertEquals("campus=north", config(about).getString("KGO_WEB_BRIDGE_PAGE_ARGS"));
    }

    @Test
    public void md5DecidesBetweenKeepingCopyingAndDownloading() throws Exception {
        WebBridgeModule site = (WebBridgeModule) TordelorSite.getCurrentSite().getModule("guide");
        // Waits for the site's own start-up update so it does not race the updates below.
        waitFor(() -> !site.updatesPending());
        String bundled = md5(mContext.getAssets().open("config_module_guide/guide.zip"));
        // A file the bundles never contain; if it survives, the folder was left alone.
        File marker = new File(site.assetsPath(mContext), "marker");
        // Only the server's bundle has events.html.
        File events = new File(site.webRoot(mContext), "events.html");

        // Embedded: the first start unpacks the bundled zip whatever the server says; later ones never update.
        prefs().edit().clear().commit();
        // With the stored md5 cleared, as on a first start, the server's entry cannot account for
        // Updated; the stored md5 below shows the bundled zip was used.
        assertEquals(WebBridgeModule.AssetsUpdatedStatus.Updated, update(module(true, "0", "/files/none.zip")));
        assertEquals(bundled, storedMD5());
        assertFalse(events.exists());
        assertEquals(WebBridgeModule.AssetsUpdatedStatus.NotUpdateble, update(module(true, "0", "/files/none.zip")));

        // Not embedded: the stored md5 is the server's, so the files stay.
        assertTrue(marker.createNewFile());
        // The stored md5 matches the server's, so the update reports Updated without touching the
        // files.
        assertEquals(WebBridgeModule.AssetsUpdatedStatus.Updated, update(module(false, bundled, "/files/none.zip")));
        assertTrue(marker.exists());
        // The bundled zip is the server's latest: a fresh copy of it, nothing downloaded.
        prefs().edit().clear().commit();
        // With no stored md5 and the server's md5 equal to the bundled zip's, the folder is
        // replaced by a fresh copy of the bundle.
        assertEquals(WebBridgeModule.AssetsUpdatedStatus.Updated, update(module(false, bundled, "/files/none.zip")));
        assertFalse(marker.exists());
        assertEquals(bundled, storedMD5());

        // A download whose md5 is not the server's fails, keeps the files, and the page shows the loader's error.
        assertTrue(marker.createNewFile());
        List<Module> modules = TordelorSite.getCurrentSite().getModules();
        // getModules returns the site's live list, so swapping the entry makes the guide screen
        // opened next use this module.
        modules.set(modules.indexOf(site), module(false, "00000000000000000000000000000000", "/files/guide.zip"));
        WebBridgeActivity guide = open(tapGuide());
        // The failed update shows the loader's error view.
        waitFor(() -> guide.findViewById(R.id.fullScreenLoadingErrorTV).isShown());
        assertTrue(marker.exists());
        assertEquals(bundled, storedMD5());

        // No entry for this device, or no url to fetch from: the update fails.
        WebBridgeModule bare = new WebBridgeModule("5", "guide", "Campus Guide");
        // Bridge JSON with no "android" entry at all.
        bare.setBridgeJSON(new JSONObject());
        assertEquals(WebBridgeModule.AssetsUpdatedStatus.Failed, update(bare));
        assertEquals(WebBridgeModule.AssetsUpdatedStatus.Failed, update(module(false, "0", null)));

        // The bundled zip can't be copied (the module's folder is a file here): the update fails
        // and leaves the folder and the stored md5 alone.
        File assets = new File(site.assetsPath(mContext));
        // The real folder is moved aside and a plain file takes its name, so the copy cannot
        // create the folder.
        assertTrue(assets.renameTo(new File(assets + "_kept")));
        assertTrue(assets.createNewFile());
        prefs().edit().clear().commit();
        assertEquals(WebBridgeModule.AssetsUpdatedStatus.Failed, update(module(true, "0", "/files/none.zip")));
        assertTrue(assets.isFile());
        assertNull(storedMD5());
    }

    /**
     * Builds a separate module with the guide's tag, so it shares the guide's preferences and
     * folders, and gives it a single phone entry.
     */
    private WebBridgeModule module(boolean embedded, String md5, String url) throws Exception {
        WebBridgeModule module = new WebBridgeModule("5", "guide", "Campus Guide");
        module.setEmbedded(embedded);
        module.setBridgeJSON(new JSONObject().put("android", new JSONObject().put("md5", md5).put("url", url)));
        return module;
    }

    /** Runs the module's update and returns the outcome its listener heard. */
    private WebBridgeModule.AssetsUpdatedStatus update(WebBridgeModule module) throws Exception {
        // Lets waitFor read the list while the listener may still be adding to it.
        List<WebBridgeModule.AssetsUpdatedStatus> heard = new CopyOnWriteArrayList<>();
        module.addAssetsUpdatedListener(heard::add);
        module.updateAssetsIfNeeded(mContext);
        // InProgress may be heard first; the last status that is not InProgress is the outcome.
        waitFor(() -> heard.size() > 0
                && heard.get(heard.size() - 1) != WebBridgeModule.AssetsUpdatedStatus.InProgress);
        return heard.get(heard.size() - 1);
    }

    /** Opens the home screen and taps the guide's row. */
    private HomeActivity tapGuide() throws Exception {
        HomeActivity home = launcher();
        tapModule(home, "Campus Guide");
        return home;
    }

    @SuppressWarnings("unchecked")
    private ActivityController<? extends WebBridgeActivity> controller(Activity from) throws Exception {
        Intent intent = shadowOf(from).getNextStartedActivity();
        // The class comes from the started intent, so whichever screen class was started, home or
        // plain, is the one built.
        return Robolectric.buildActivity((Class<? extends WebBridgeActivity>) Class.forName(
                intent.getComponent().getClassName()), intent);
    }

    /** The web bridge screen that the activity started last. */
    private WebBridgeActivity open(Activity from) throws Exception {
        return controller(from).setup().get();
    }

    private static WebBridgeActivity shown(WebBridgeActivity activity) throws Exception {
        // A screen counts as shown once its WebView has loaded data at least once.
        waitFor(() -> loaded(activity) != null);
        return activity;
    }

    private static ShadowWebView.LoadDataWithBaseURL loaded(WebBridgeActivity activity) {
        return shadowOf(activity.mWebView).getLastLoadDataWithBaseURL();
    }

    private static String page(WebBridgeActivity activity) throws Exception {
        shown(activity);
        return loaded(activity).data;
    }

    private static JSONObject config(WebBridgeActivity activity) throws Exception {
        // The config is the JSON on the page's kgoBridgeConfig line.
        Matcher config = Pattern.compile("var kgoBridgeConfig = (.*);\n").matcher(page(activity));
        assertTrue(config.find());
        return new JSONObject(config.group(1));
    }

    /** Follows the page's own kgobridge:// link or script call that starts with the call. */
    private static void send(WebBridgeActivity activity, String call) throws Exception {
        // The match runs to the next quote or whitespace, so it takes in the call's query string.
        Matcher url = Pattern.compile("kgobridge://" + Pattern.quote(call) + "[^'\"\\s]*").matcher(page(activity));
        // The call is the assertion message, so a failure names the missing call.
        assertTrue(call, url.find());
        // Hands the URL to the WebView's client as if the page had navigated to it.
        shadowOf(activity.mWebView).getWebViewClient().shouldOverrideUrlLoading(activity.mWebView, url.group());
        // Runs what the call posted to the main looper before the test looks.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static WebBridgeActivity.KGOJavascriptBridge bridge(WebBridgeActivity activity) {
        // The bridge object the activity registered under the name the page calls.
        return (WebBridgeActivity.KGOJavascriptBridge) shadowOf(activity.mWebView)
                .getJavascriptInterface("kgoNativeBridge");
    }

    /** The next script the app queued for the page, as the page's polling reads it. */
    private static String answer(WebBridgeActivity activity) {
        shadowOf(Looper.getMainLooper()).idle();
        return bridge(activity).getLatestMessage();
    }

    private SharedPreferences prefs() {
        return mContext.getSharedPreferences("WebBridge_guide", 0);
    }

    private String storedMD5() {
        return prefs().getString("assets_md5", null);
    }

    private static String md5(InputStream in) throws Exception {
        MessageDigest digest = MessageDigest.getInstance("MD5");
        byte[] buffer = new byte[8192];
        // Stops at the end of the stream, when read returns -1.
        for (int n; (n = in.read(buffer)) > 0; ) {
            digest.update(buffer, 0, n);
        }
        in.close();
        StringBuilder hex = new StringBuilder();
        for (byte b : digest.digest()) {
            // Two lowercase hex digits per byte, so the 16-byte digest gives 32 characters, the
            // form the stored md5 values take.
            hex.append(String.format("%02x", b));
        }
        return hex.toString();
    }
}
