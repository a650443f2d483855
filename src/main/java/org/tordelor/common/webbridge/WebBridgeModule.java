/*
 * Keeps a module's bundled web pages (a zip of HTML, JavaScript and CSS) unpacked under the app's
 * files directory and tells listeners how the update went. A background thread runs
 * updateModuleAssets, which picks one of four outcomes: a first-run unpack of the archive shipped
 * in the app's assets, nothing to do, a copy of the bundled archive when its MD5 matches the
 * server's, or a download checked against the server's MD5. The archive goes to a timestamped temp
 * zip and is unzipped into a temp directory that then replaces the live one. The MD5 stored in
 * shared preferences records which version is in place. Every status change goes through
 * setUpdateStatus, which notifies the listeners. Requests are routed to the home or page activity
 * with the page and query as extras.
 */
package org.tordelor.common.webbridge;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.AssetManager;
import android.util.Log;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;
import org.tordelor.ConfigurationManager;
import org.tordelor.Tordelor;
import org.tordelor.TordelorApplication;
import org.tordelor.Module;
import org.tordelor.common.connection.ConnectionWrapper;
import org.tordelor.common.search.SearchController;
import org.tordelor.common.views.KGOMenuItem;
import org.tordelor.site.TordelorSite;

/**
 *
 * WebBridgeModules embeds a group of web pages built in Javascript, HTML
 * and CSS
 *
 */
public class WebBridgeModule extends Module {
    private static final String TAG = "WebBridgeModule";
    private static final String WEB_BRIDGE = "web_bridge";
    /**
     * Preference key for the MD5 of the archive currently unpacked; an embedded module without it
     * has never been unpacked.
     */
    private static final String MD5_KEY = "assets_md5";
    private SharedPreferences mSharedPreferences;

    /**
     * Server description read per device key, such as "android" or "android-tablet"; each entry
     * supplies "md5" and "url".
     */
    private JSONObject mBridgeJSON;
    /**
     * Holds the last bundled-archive MD5 computed, so getEmbeddedMD5 returns an earlier value if a
     * later computation fails.
     */
    private String mEmbeddedMD5;
    /**
     * Starts as Unknown, which updatesPending counts as pending, so listeners added before the
     * first update are queued rather than answered.
     */
    private AssetsUpdatedStatus mAssetsUpdatedStatus = AssetsUpdatedStatus.Unknown;
    /**
     * Guarded by synchronizing on the list itself, which also covers writes of the status.
     */
    private ArrayList<AssetsUpdatedStatusListener> mListeners = new ArrayList<AssetsUpdatedStatusListener>();

    /**
     * Static, so all module instances share it when creating the parent directory of a copied
     * archive.
     */
    static private Object sAddParentDirectoryLock = new Object();

    /**
     * Updated and NotUpdateble are the settled states; updatesPending treats the other three as
     * still pending.
     */
    enum AssetsUpdatedStatus {
        Updated,
        InProgress,
        Failed,
        NotUpdateble,
        Unknown
    }

    public void setBridgeJSON(JSONObject bridgeJSON) {
        mBridgeJSON = bridgeJSON;
    }

    JSONObject getBridgeJSON() {
        return mBridgeJSON;
    }

    @Override
    public int getVersionMin() {
        return 1;
    }

    @Override
    public int getVersionMax() {
        return 1;
    }

    public WebBridgeModule(String id, String tag, String friendlyTitle) {
        super(id, tag, friendlyTitle);
    }

    /*
     * will be called at startup; the asset update runs on a background
     * thread so startup is not held up
     *
     * we use this function to unpack the data bundle if first time
     * run automatically here
     */
    @Override
    public void onApplicationStart(Context context) {
        // Returns at once; the outcome arrives later through the status listeners.
        updateModulesAssetsInBackground(context);
    }


    /**
     * Each call starts a new thread. A JSONException or RuntimeException, including the one thrown
     * for a missing url, ends as Failed so listeners still get an outcome.
     */
    private void updateModulesAssetsInBackground(final Context context) {
        new Thread() {
            @Override
            public void run() {
                try {
                    updateModuleAssets(context);
                } catch (JSONException | RuntimeException e) {
                    e.printStackTrace();
                    Log.d(TAG, "Failed at updating assets for module=" + getTag());
                    setUpdateStatus(AssetsUpdatedStatus.Failed);
                }
            }
        }.start();
    }

    private SharedPreferences getSharedPreferences(Context context) {
        if (mSharedPreferences == null) {
            // Each module keeps its own private file named from its tag.
            mSharedPreferences = context.getSharedPreferences("WebBridge_" + getTag(), Context.MODE_PRIVATE);
        }
        return mSharedPreferences;
    }

    /**
     * @return md5 string from latest file on the server.
     * @throws JSONException
     */
    private String getLatestMD5() throws JSONException {
        // For a handset this reads mBridgeJSON["android"]["md5"].
        return mBridgeJSON.getJSONObject(deviceKey()).getString("md5");
    }

    private String deviceKey() {
        // A TABLET layout gives "android-tablet"; a HANDSET layout gives "android".
        return "android" + deviceLayoutExtension();
    }

    private String deviceLayoutExtension() {
        // This suffix is shared by the JSON key, the web root folder and both archive file names.
        switch (Tordelor.getUserInterfaceLayout()) {
        case HANDSET:
            return "";
        case TABLET:
            return "-tablet";
        default:
            return null;
        }
    }

    /**
     * Synchronized on the module, so overlapping update threads run one after another. Setting
     * InProgress first stops updateAssetsIfNeeded from starting another run.
     */
    private synchronized void updateModuleAssets(Context context) throws JSONException {
        setUpdateStatus(AssetsUpdatedStatus.InProgress);

        SharedPreferences preferences = getSharedPreferences(context);
        boolean forcedEmbeddedUnpack = false;

        if (isEmbedded() && !preferences.contains(MD5_KEY)) {
            forcedEmbeddedUnpack = true;
        }

        // The millisecond timestamp keeps this run's temp archive and directories apart from those
        // of other runs.
        String tempId = "" + System.currentTimeMillis();
        String archiveDataFileTempPath = archiveDataFileTempPath(context, tempId);

        String embeddedMD5 = getEmbeddedMD5();

        if (forcedEmbeddedUnpack) {
            if (embeddedMD5 == null) {
                Log.d(TAG, "Was not able to compute embedded MD5 for module=" + getTag()
                      + " assets probably missing");
                setUpdateStatus(AssetsUpdatedStatus.Failed);
                return;
            }
            copyAssetArchiveDataFile(context, archiveDataFileTempPath);
        } else {
            // An embedded module that already has a stored MD5 is never updated again.
            if (isEmbedded()) {
                setUpdateStatus(AssetsUpdatedStatus.NotUpdateble);
                return;
            }
            // The stored MD5 is compared case-sensitively here, while the downloaded hash below is
            // compared ignoring case.
            if (preferences.contains(MD5_KEY)
                && preferences.getString(MD5_KEY, null).equals(getLatestMD5())) {
                setUpdateStatus(AssetsUpdatedStatus.Updated);
                return;
            }
            // If the bundled archive already equals the server version, it is copied from the
            // assets instead of downloaded.
            if (embeddedMD5 != null && embeddedMD5.equals(getLatestMD5())) {
                copyAssetArchiveDataFile(context, archiveDataFileTempPath);
            } else {
                if (embeddedMD5 == null) {
                    Log.d(TAG, "Was not able to compute embedded MD5 for module=" + getTag()
                          + " assets probably missing");
                }
                // The status check and the hash below read what the connection callbacks left
                // behind when openURL returns.
                downloadAssetArchiveFile(context, archiveDataFileTempPath);
                if (mAssetsUpdatedStatus == AssetsUpdatedStatus.Failed) {
                    return;
                }
                String downloadedMD5 = computeFileMD5(new File(archiveDataFileTempPath));
                // An unreadable or mismatching download is deleted and the run ends as Failed,
                // leaving the live assets untouched.
                if (downloadedMD5 == null || !downloadedMD5.equalsIgnoreCase(getLatestMD5())) {
                    Log.d(TAG, "Downloaded assets for module=" + getTag()
                          + " do not match the expected MD5");
                    new File(archiveDataFileTempPath).delete();
                    setUpdateStatus(AssetsUpdatedStatus.Failed);
                    return;
                }
            }
        }

        // A failed copy of the bundled archive reports itself through the status, as a failed
        // download does.
        if (mAssetsUpdatedStatus == AssetsUpdatedStatus.Failed) {
            return;
        }

        // Unzipping into a sibling directory leaves the live directory intact until the new one is
        // complete.
        String tempAssetsPath = assetsPath(context) + "_" + tempId;
        ArchiveUnzipper unzipper = new ArchiveUnzipper(new File(archiveDataFileTempPath), tempAssetsPath);
        unzipper.unzip();

        File currentAssets = new File(assetsPath(context));
        // The current directory is renamed aside instead of deleted, so it is still present while
        // the new one is moved in.
        String oldAssetsPath = assetsPath(context) + "_old_" + tempId;
        if (currentAssets.exists()) {
            if (!currentAssets.renameTo(new File(oldAssetsPath))) {
                Log.e(TAG, "Failed to move old assets directory out of the way for module " + this);
            }
        }

        File tempCurrentAssets = new File(tempAssetsPath);
        // If this rename fails, the MD5 is not recorded and the status becomes Failed, so a later
        // updateAssetsIfNeeded tries again.
        if (!tempCurrentAssets.renameTo(new File(assetsPath(context)))) {
            Log.e(TAG, "Failed to move new assets directory into place for module " + this);
            setUpdateStatus(AssetsUpdatedStatus.Failed);
            return;
        }
        // The temp zip is written inside the assets directory, so the rename above carries it into
        // the old directory, where the recursive delete removes it.
        new File(archiveDataFileTempPath).delete();

        File oldAssets = new File(oldAssetsPath);
        if (oldAssets.exists()) {
            this.recursiveDelete(oldAssets);
        }

        // The MD5 is written only after the swap, so an interrupted run leaves the preference
        // unchanged and the next start repeats the work. A first-run unpack stores the bundled
        // hash, since it does not use the server's.
        SharedPreferences.Editor editor = preferences.edit();
        if (forcedEmbeddedUnpack) {
            editor.putString(MD5_KEY, getEmbeddedMD5());
        } else {
            editor.putString(MD5_KEY, getLatestMD5());
        }
        editor.commit();

        setUpdateStatus(AssetsUpdatedStatus.Updated);
    }

    public String assetsPath(Context context) {
        // For a module tagged "news" this gives <filesDir>/web_bridge/news.
        return context.getFilesDir() + File.separator + WEB_BRIDGE
               + File.separator + getTag();
    }

    public String webRoot(Context context) {
        // The unzipped archive is expected to hold a folder named tag plus suffix, for example
        // .../web_bridge/news/news-tablet.
        return assetsPath(context) + File.separator + getTag()
               + deviceLayoutExtension();
    }

    /*
     * get the path where we will download or copy the data
     * we give it the temp name so we finish download mark the old one for deletion and
     * rename the temp file
     * to the actual
     */
    private String archiveDataFileTempPath(Context context, String tempId) {
        // For example <filesDir>/web_bridge/news/web_bridge-1700000000000.zip, which sits inside
        // assetsPath.
        return context.getFilesDir() + File.separator + WEB_BRIDGE
               + File.separator + getTag() + File.separator + WEB_BRIDGE + "-"
               + tempId + ".zip";
    }

    private void copyAssetArchiveDataFile(Context context, String archiveTempPath) {
        try {
            File outputFilePath = new File(archiveTempPath);
            synchronized (sAddParentDirectoryLock) {
                File parentPath = new File(outputFilePath.getParent());
                parentPath.mkdirs();
            }
            BufferedOutputStream outputStream = new BufferedOutputStream(
                new FileOutputStream(archiveTempPath));
            // A locale subpath from ConfigurationManager sits between the module's asset folder
            // and the zip name.
            String localizationPath = ConfigurationManager.getInstance().findLocalePath("config_module_" + getTag());
            InputStream inputStream = context.getAssets().open(
                                          "config_module_" + getTag() + File.separator
                                          + localizationPath + getTag() + deviceLayoutExtension()
                                          + ".zip");
            int readChars = 0;
            byte[] buffer = new byte[1000];
            // Reads until read returns -1; a read of zero bytes writes nothing and goes on.
            do {
                readChars = inputStream.read(buffer, 0, 1000);
                if (readChars > 0) {
                    outputStream.write(buffer, 0, readChars);
                }
            } while (readChars >= 0);
            inputStream.close();
            outputStream.close();
        } catch (IOException e) {
            // On failure the partial archive is deleted and Failed is set; updateModuleAssets
            // checks the status after this call returns.
            e.printStackTrace();
            new File(archiveTempPath).delete();
            setUpdateStatus(AssetsUpdatedStatus.Failed);
        }
    }

    private void downloadAssetArchiveFile(Context context, final String archiveTempPath) {
        ConnectionWrapper connection = new ConnectionWrapper(context);
        String url;
        try {
            // Without a url nothing can be fetched, so the JSON error is raised unchecked for the
            // update thread to report.
            url = mBridgeJSON.getJSONObject(deviceKey()).getString("url");
        } catch (JSONException e) {
            e.printStackTrace();
            // Without a url nothing can be fetched; this is raised unchecked, and the update
            // thread reports it through the status.
            throw new RuntimeException("Failed at parsing the asset url from json for module" + this);
        }

        connection.openURL(url, new ConnectionWrapper.ConnectionInterface() {

            @Override
            public void onResponse(InputStream inputStream) {
                // Writes the response body to the temp path; a write failure is raised unchecked
                // from inside the callback.
                try {
                    File archiveFile = new File(archiveTempPath);
                    File parent = new File(archiveFile.getParent());
                    parent.mkdirs();
                    FileOutputStream outputStream = new FileOutputStream(archiveFile);
                    byte[] buffer = new byte[1000];
                    int readCount = 0;
                    while ((readCount = inputStream.read(buffer)) != -1) {
                        outputStream.write(buffer, 0, readCount);
                    }
                    outputStream.close();
                    inputStream.close();
                } catch (FileNotFoundException e) {
                    e.printStackTrace();
                    throw new RuntimeException("failed at creating the archive file for module" + this);
                } catch (IOException e) {
                    e.printStackTrace();
                    throw new RuntimeException("failed at creating the archive file for module" + this);
                }
            }

            @Override
            public void onError(ConnectionWrapper.ErrorType error) {
                // A connection error is reported only through the status, which updateModuleAssets
                // reads after openURL.
                setUpdateStatus(AssetsUpdatedStatus.Failed);
            }
        });
    }

    /**
     * @param file
     * the file to be deleted
     *
     *
     *             recursively delete the files from file system
     */
    private void recursiveDelete(File file) {
        // Depth-first: the children are deleted before their directory, because a directory is
        // deleted only when it is empty.
        if (file.isFile()) {
            file.delete();
        } else if (file.isDirectory()) {
            for (File aFile : file.listFiles()) {
                recursiveDelete(aFile);
            }
            file.delete();
        }
    }

    public boolean updatesPending() {
        // Failed counts as pending, so a failed module can be retried through
        // updateAssetsIfNeeded.
        switch (mAssetsUpdatedStatus) {
        case Updated:
        case NotUpdateble:
            return false;
        default:
            return true;
        }
    }

    public void updateAssetsIfNeeded(Context context) {
        // Skipped while a run is in progress, so only one update thread works on a module at a
        // time.
        if (mAssetsUpdatedStatus != AssetsUpdatedStatus.InProgress && updatesPending()) {
            updateModulesAssetsInBackground(context);
        }
    }

    public void addAssetsUpdatedListener(AssetsUpdatedStatusListener listener) {
        // Shares the lock with setUpdateStatus, so a listener is either answered at once with a
        // settled state or queued before the next change.
        synchronized (mListeners) {
            if (!updatesPending()) {
                listener.onAssetsUpdatedStatusChanged(mAssetsUpdatedStatus);
            } else {
                mListeners.add(listener);
            }
        }
    }

    private void setUpdateStatus(AssetsUpdatedStatus status) {
        synchronized (mListeners) {
            // Listeners run while the lock is held, on whichever thread sets the status, usually
            // the update thread.
            mAssetsUpdatedStatus = status;
            for (AssetsUpdatedStatusListener listener : mListeners) {
                listener.onAssetsUpdatedStatusChanged(status);
            }

            /* Clear the list if no update is pending */
            if (!updatesPending()) {
                // Once settled, each queued listener has received the final state and is dropped.
                // After Failed they stay queued for a retry.
                mListeners.clear();
            }
        }
    }

    public interface AssetsUpdatedStatusListener {
        void onAssetsUpdatedStatusChanged(AssetsUpdatedStatus status);
    }

    @Override
    public SearchController<?> getSearchController(Context context) {
        return null;
    }

    @Override
    public boolean onItemSelected(Activity activity, String id) {
        return false;
    }

    @Override
    public List<KGOMenuItem> getPrimaryOptions() {
        return null;
    }

    @Override
    public List<KGOMenuItem> getSecondaryOptions() {
        return null;
    }

    @Override
    public Class<? extends Activity> getModuleHomeActivity(Context context) {
        return WebBridgeHomeActivity.class;
    }

    @Override
    public void handleRequest(Context context, String command, String query) {
        Log.d("appq", "handleRequest( " + context + ", " + command + ", " + query + ") ");

        Intent intent = new Intent();
        intent.putExtra(WebBridgeActivity.PAGE_KEY, command);
        intent.putExtra(WebBridgeActivity.QUERY_KEY, query);

        // The "index" command opens the home activity; any other command opens the generic page
        // activity.
        if (command.equals("index")) {
            TordelorSite.getCurrentSite().startActivity(context, this, intent, WebBridgeHomeActivity.class);
        } else {
            TordelorSite.getCurrentSite().startActivity(context, this, intent, WebBridgeActivity.class);
        }
    }

    @Override
    public boolean canHandleRequest(Context context, String command, String query) {
        Log.d("appq", "canHandleRequest( " + context + ", " + command + ", " + query + ") ");

        /* every request is accepted */
        return true;
    }

    /**
     * Returns the lowercase hex MD5 of the file, or null if it cannot be read; a byte 0x0a becomes
     * "0a".
     */
    private String computeFileMD5(File file) {
        InputStream in = null;
        try {
            in = new FileInputStream(file);
            MessageDigest digester = MessageDigest.getInstance("MD5");
            byte[] bytes = new byte[8192];
            int byteCount;
            while ((byteCount = in.read(bytes)) != -1) {
                digester.update(bytes, 0, byteCount);
            }
            byte[] digest = digester.digest();
            StringBuilder hexString = new StringBuilder();
            for (int i = 0; i < digest.length; i++) {
                hexString.append(String.format("%02x", 0xFF & digest[i]));
            }
            return hexString.toString();
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
            return null;
        } catch (IOException io) {
            Log.i(TAG, "failed to get md5 of downloaded file: " + io.getMessage());
            return null;
        } finally {
            if (in != null) {
                try {
                    in.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Hashes the bundled archive at config_module_<tag>/<tag><suffix>.zip, a path without the
     * locale segment used when copying. It recomputes on every call.
     */
    private String getEmbeddedMD5() {
        AssetManager am = TordelorApplication.getApplication().getAssets();

        try {
            InputStream in = am.open("config_module_" + getTag() + File.separator + getTag() + deviceLayoutExtension()
                                     + ".zip");
            MessageDigest digester = MessageDigest.getInstance("MD5");
            byte[] bytes = new byte[8192];
            int byteCount;
            // The loop stops on the first read that returns 0 or less.
            while ((byteCount = in.read(bytes)) > 0) {
                digester.update(bytes, 0, byteCount);
            }
            in.close();
            byte[] digest = digester.digest();
            StringBuffer hexString = new StringBuffer();
            for (int i = 0; i < digest.length; i++) {
                String slice = Integer.toHexString(0xFF & digest[i]);
                if (slice.length() == 1) {
                    // Pads single hex digits, so a byte 0x05 becomes "05" and the digest always
                    // has two characters per byte.
                    slice = '0' + slice;
                }
                hexString.append(slice);
            }
            Log.d("md5", hexString.toString());
            mEmbeddedMD5 = hexString.toString();
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        } catch (IOException io) {
            Log.i(TAG, "failed to get md5 of embedded file: " + io.getMessage());
        }

        return mEmbeddedMD5;
    }
}
