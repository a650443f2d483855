/*
 * Starts the app by recording the one Application instance for static access, preparing cookie
 * syncing for web views, then loading the site and running each module's start hook.
 * restartApplication repeats the site load and relaunches the launcher screen in a cleared task.
 */
package org.tordelor;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.webkit.CookieSyncManager;

import org.tordelor.site.TordelorSite;

/**
 * Builds the site from its settings when the app starts, and gives every module its start.
 */
public class TordelorApplication extends Application {

    private static TordelorApplication sApplication;

    public static TordelorApplication getApplication() {
        return sApplication;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Set before startSite, so code that runs during startup can already reach the application
        // through getApplication.
        sApplication = this;
        CookieSyncManager.createInstance(this);
        startSite(this);
    }

    private static void startSite(Context context) {
        TordelorSite site = TordelorSite.load(context);
        for (Module module : site.getModules()) {
            module.onApplicationStart(context);
        }
    }

    /** Builds the site again from its settings and opens the launcher afresh. */
    public static void restartApplication(Context context) {
        startSite(context.getApplicationContext());
        Intent intent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        // NEW_TASK is needed to start an activity from a non-activity context, and CLEAR_TASK
        // drops the screens that were built on the old site.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        context.startActivity(intent);
    }
}
