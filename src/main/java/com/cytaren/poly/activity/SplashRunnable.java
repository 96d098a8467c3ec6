/*
 * Blocks its thread for the splash: it loads poly groups on the first launch only, keeps the
 * splash up for at least two seconds, then posts OpenMainRunnable to the activity's handler.
 */
package com.cytaren.poly.activity;

import android.os.SystemClock;

import com.cytaren.poly.util.PrefsHelper;

@SuppressWarnings("WeakerAccess")
final class SplashRunnable implements Runnable {

    final SplashActivity activity;

    SplashRunnable(final SplashActivity owner) {
        this.activity = owner;
    }

    @Override
    public final void run() {
        final long begin = System.currentTimeMillis();
        // The init flag defaults to true, so groups load only while it is unset, and it is then
        // stored as false.
        if (PrefsHelper.INSTANCE.getBoolean(activity, "init", true)) {
            activity.loadPolyGroups();
            PrefsHelper.INSTANCE.putValue(activity, "init", false, null, null, null);
        }
        // If loading took 600 ms, finishBy is 1400 and the thread sleeps that long; work that
        // takes 2000 ms or more means no sleep.
        final long finishBy = 2000 - (System.currentTimeMillis() - begin);
        if (finishBy > 0) {
            SystemClock.sleep(finishBy);
        }
        activity.getHandle().post(new OpenMainRunnable(this));
    }
}
