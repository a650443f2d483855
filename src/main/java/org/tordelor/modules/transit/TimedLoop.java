/*
 * Schedules repeated work on the main looper, where mPaused and mInPass decide whether a pass is
 * posted. A subclass's execute must end with a call to continueLoop, or no further pass is ever
 * scheduled.
 */
package org.tordelor.modules.transit;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs execute() on the UI thread while resumed: at once on resume, then each time a pass calls
 * continueLoop(), after the loop's interval, so a pass that waits for a reply delays the next.
 */
public abstract class TimedLoop {

    private final long mIntervalMillis;
    /**
     * Bound to the main looper, so passes run on the UI thread whichever thread builds the loop.
     */
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private boolean mPaused = true;
    /** True from a pass's start until its continueLoop(). */
    private boolean mInPass;

    private final Runnable mPass = new Runnable() {
        public void run() {
            mInPass = true;
            execute();
        }
    };

    public TimedLoop(int seconds) {
        // The multiplication is done as a long, so 30 seconds gives 30000 ms.
        mIntervalMillis = seconds * 1000L;
    }

    protected abstract void execute();

    /** Ends the current pass and schedules the next one, unless the loop is paused. */
    public void continueLoop() {
        mInPass = false;
        if (!mPaused) {
            mHandler.postDelayed(mPass, mIntervalMillis);
        }
    }

    public void pause() {
        mPaused = true;
        // This removes only a queued pass. A pass already running still ends with continueLoop,
        // which then schedules nothing because mPaused is set.
        mHandler.removeCallbacks(mPass);
    }

    /** Starts a pass at once, unless one is still waiting for its reply (it goes on when done). */
    public void resume() {
        if (!mPaused) {
            return;
        }
        mPaused = false;
        if (!mInPass) {
            mHandler.post(mPass);
        }
    }
}
