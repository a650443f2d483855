/*
 * Part of the stub server's runs: the base of the start command and of the tests. It starts the
 * stub server on a free loopback port before the app starts, points the app at it, starts each
 * test with no cached answers, and waits for the app's background work.
 */
package org.tordelor.stubs;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.IOException;
import java.lang.reflect.Field;
import java.util.Map;
import java.util.concurrent.Callable;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.tordelor.R;
import org.tordelor.common.connection.MobileWebApi;
import org.tordelor.modules.home.HomeActivity;
import org.tordelor.site.TordelorSite;

@RunWith(RobolectricTestRunner.class)
public abstract class AppRun {

    protected static StubServer sServer;

    @BeforeClass
    public static void startServer() throws IOException {
        sServer = StubServer.start();
        System.setProperty(TordelorSite.BASE_URL_PROPERTY, sServer.getBaseUrl());
    }

    /** Each test is a new start of the app: no answer cached by an earlier one. */
    @Before
    public void clearCachedAnswers() throws ReflectiveOperationException {
        Field cache = MobileWebApi.class.getDeclaredField("sCache");
        cache.setAccessible(true);
        ((Map<?, ?>) cache.get(null)).clear();
    }

    @AfterClass
    public static void stopServer() {
        sServer.stop();
    }

    /** Starts the app from its launcher and waits until the home screen lists the modules. */
    public static HomeActivity launcher() throws Exception {
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        waitFor(() -> ((ViewGroup) home.findViewById(R.id.homeSpringboardListLayout)).getChildCount() > 0);
        return home;
    }

    /** Taps the home screen's row of the module with this title. */
    public static void tapModule(HomeActivity home, String title) {
        ViewGroup rows = (ViewGroup) home.findViewById(R.id.homeSpringboardListLayout);
        for (int i = 0; i < rows.getChildCount(); i++) {
            if (((TextView) rows.getChildAt(i)).getText().toString().equals(title)) {
                rows.getChildAt(i).performClick();
                return;
            }
        }
        throw new AssertionError("no module " + title);
    }

    /** Delivers the main looper's messages until the condition holds; fails after 10 s. */
    public static void waitFor(Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 10000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.call()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting for the app");
            }
            Thread.sleep(20);
        }
    }
}
