/*
 * Runnable that calls loadPic on the PolyActivity held by its PolyLayoutListener, which posts it
 * after the first global layout.
 */
package com.cytaren.poly.activity;

@SuppressWarnings({"WeakerAccess"})
final class LayoutDelayRunnable implements Runnable {

    final PolyLayoutListener layoutListener;

    LayoutDelayRunnable(final PolyLayoutListener host) {
        this.layoutListener = host;
    }

    @Override
    public final void run() {
        layoutListener.activity.loadPic();
    }
}
