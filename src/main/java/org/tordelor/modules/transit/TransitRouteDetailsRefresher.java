/*
 * Reruns the route-details fetch on TimedLoop's schedule, passing the interval to the loop in
 * seconds, and notifies an optional listener only when a fetch reports SUCCESS.
 */
package org.tordelor.modules.transit;

import android.app.Activity;
import android.os.Handler;
import android.os.Message;

import org.tordelor.common.connection.MobileWebApi;

/**
 * Fetches a route's details again every minute while resumed and tells the listener after each
 * fetch that succeeded.
 */
public class TransitRouteDetailsRefresher extends TimedLoop {

    private static final int INTERVAL_SECONDS = 60;

    public interface RouteRefreshListener {
        public void onRouteRefresh();
    }

    private final Activity mActivity;
    private final TransitModule mModule;
    private final RouteItem mRoute;
    private RouteRefreshListener mListener;

    public TransitRouteDetailsRefresher(Activity activity, TransitModule module, RouteItem route) {
        super(INTERVAL_SECONDS);
        mActivity = activity;
        mModule = module;
        mRoute = route;
    }

    /**
     * May be called at any time; until it is, successful fetches notify nobody.
     */
    public void setRefreshListener(RouteRefreshListener listener) {
        mListener = listener;
    }

    @Override
    protected void execute() {
        mModule.getModel().fetchRouteDetails(mActivity, mRoute, new Handler() {
            @Override
            public void handleMessage(Message msg) {
                if (msg.arg1 == MobileWebApi.SUCCESS && mListener != null) {
                    mListener.onRouteRefresh();
                }
                // Runs after failures as well as successes, so one failed fetch does not end the
                // loop; it only skips the listener.
                continueLoop();
            }
        });
    }
}
