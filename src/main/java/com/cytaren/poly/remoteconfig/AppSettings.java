/*
 * Keeps app-wide flags and an interval in static fields behind one shared instance, so every
 * caller sees the same values. fetchRemoteConfig hands RemoteConfigFetcher to TaskExecutor unless
 * setSuppressed has turned fetching off.
 */
package com.cytaren.poly.remoteconfig;

import app.exec.TaskExecutor;

public final class AppSettings {
    public static final AppSettings instance = new AppSettings();
    private AppSettings() {
    }

    private static boolean rated;
    private static boolean suppressed;
    /**
     * Starts at 30 until setInterval replaces it.
     */
    private static int interval = 30;

    private static boolean adsEnabled;
    private static boolean shownOnce;

    public final boolean isRated() {
        return rated;
    }

    public final boolean isShownOnce() {
        return shownOnce;
    }

    public final int getInterval() {
        return interval;
    }

    public final void setInterval(int interval) {
        this.interval = interval;
    }

    public final void setRated(boolean ratedOpen) {
        this.rated = ratedOpen;
    }

    public final void setAdsEnabled(boolean adsEnabled) {
        this.adsEnabled = adsEnabled;
    }

    public final void setShownOnce(boolean shownOnce) {
        this.shownOnce = shownOnce;
    }

    public final void fetchRemoteConfig() {
        // While suppressed, the call returns without queuing a fetch, and it keeps doing so until
        // setSuppressed is called with false.
        if (suppressed) {
            return;
        }
        TaskExecutor.Companion.execute(RemoteConfigFetcher.instance, 3);
    }

    public static final void setSuppressed(AppSettings receiver, boolean suppress) {
        suppressed = suppress;
    }
}
