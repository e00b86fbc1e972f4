/*
 * Runs an action once after a delay on a Handler's thread, with at most one run pending at a time.
 * schedule posts timeoutRunnable and cancel removes it. The shared scheduled flag lets the
 * runnable skip a run that was cancelled or disabled in the meantime. disable also blocks later
 * schedule calls until enable is called.
 */
package com.mitanix.dimelosdk.utilities;

import android.os.Handler;
import android.os.Looper;

public class DelayedAction {
    private final Handler handler;
    private final Runnable action;
    private final Runnable timeoutRunnable = new Runnable()
    {
        @Override
        public void run()
        {
            // Rechecked at run time, so a run racing with disable or cancel does nothing.
            // scheduled is cleared before action.run, so the action may call schedule again.
            if (isEnabled() && scheduled)
            {
                scheduled = false;
                action.run();
            }
        }
    };

    private long delayMillis;

    private boolean scheduled = false;

    private boolean disabled = false;

    public DelayedAction(Runnable action) {
        this(action, 5000);
    }

    public DelayedAction(Runnable action, long delayMillis) {
        Handler threadHandler;
        try
        {
            threadHandler = new Handler();
        }
        catch (RuntimeException e)
        {
            // The calling thread has no looper: fall back to the main thread
            threadHandler = new Handler(Looper.getMainLooper());
        }
        handler = threadHandler;
        this.action = action;
        this.delayMillis = delayMillis;
    }

    public void enable()
    {
        disabled = false;
    }

    public boolean isEnabled()
    {
        return !disabled;
    }

    public void disable()
    {
        if (scheduled)
        {
            cancel();
        }
        disabled = true;
    }

    public void schedule()
    {
        // A call while a run is pending is ignored, so repeated calls do not restart the delay.
        if (isEnabled() && !scheduled)
        {
            scheduled = true;
            handler.postDelayed(timeoutRunnable, delayMillis);
        }
    }

    /**
     * True when no run is pending: the delay has run out, or nothing is scheduled.
     */
    public boolean isExpired()
    {
        return !scheduled;
    }

    public void cancel()
    {
        if (scheduled)
        {
            handler.removeCallbacks(timeoutRunnable);
            scheduled = false;
        }
    }
}
