/*
 * Runs each start request on its own background thread, streams the response into a file named
 * after the URL's last path segment, then returns to the main thread to show a toast and stop the
 * service for that request. Each request works alone; the only state they share is the service
 * itself.
 */
package org.tordelor.common.download;

import android.app.Service;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.widget.Toast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

import org.tordelor.R;
import org.tordelor.common.connection.ConnectionWrapper;
import org.tordelor.lib.ResourceReader;

/**
 * Downloads the file at the "key_url" extra into the app's downloads folder off the main thread,
 * then tells the user whether it worked.
 */
public class DownloadService extends Service {

    public static final String KEY_URL = "key_url";

    @Override
    public int onStartCommand(Intent intent, int flags, final int startId) {
        final String url = intent.getStringExtra(KEY_URL);
        // openURL and the file copy block, so they run here rather than on the main thread that
        // calls onStartCommand.
        new Thread() {
            @Override
            public void run() {
                final boolean done = download(url);
                // Toasts and stopSelf are UI and service calls, so the result is handed back to
                // the main looper.
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    public void run() {
                        Toast.makeText(DownloadService.this, done ? R.string.common_download_finished
                                : R.string.common_download_failed, Toast.LENGTH_SHORT).show();
                        // stopSelf with this startId stops the service only if no later start
                        // request has come in, so downloads started since keep running.
                        stopSelf(startId);
                    }
                });
            }
        }.start();
        // If the process is killed, the service is not restarted, and an unfinished download is
        // not redone.
        return START_NOT_STICKY;
    }

    private boolean download(String url) {
        if (url == null) {
            return false;
        }
        // A URL whose path ends in report.pdf is saved as report.pdf in the app's downloads
        // folder, and it replaces any earlier file of that name.
        final File target = new File(getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS),
                Uri.parse(url).getLastPathSegment());
        // A local written from the anonymous callback must be effectively final, so the result
        // travels in a one-element array. It is read as soon as openURL returns, so it is true
        // only if onResponse has already finished copying.
        final boolean[] done = new boolean[1];
        new ConnectionWrapper(this).openURL(url, new ConnectionWrapper.ConnectionInterface() {
            public void onResponse(InputStream in) {
                try (FileOutputStream out = new FileOutputStream(target)) {
                    ResourceReader.copy(in, out);
                    done[0] = true;
                } catch (IOException e) {
                    // Removes the partly written file, so a failed copy leaves no truncated
                    // download behind.
                    target.delete();
                }
            }

            // An error leaves done[0] false, which shows the failure toast.
            public void onError(ConnectionWrapper.ErrorType error) {
            }
        });
        return done[0];
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
