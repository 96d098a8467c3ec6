/*
 * Opens MainActivity from the splash activity held by its SplashRunnable, then finishes the splash
 * so that back navigation does not return to it.
 */
package com.cytaren.poly.activity;

import android.content.Intent;

@SuppressWarnings("WeakerAccess")
final class OpenMainRunnable implements Runnable {

    final SplashRunnable host;

    OpenMainRunnable(final SplashRunnable host) {
        this.host = host;
    }

    @Override
    public final void run() {
        final Intent intent = new Intent(host.activity, MainActivity.class);
        host.activity.startActivity(intent);
        host.activity.finish();
    }
}
