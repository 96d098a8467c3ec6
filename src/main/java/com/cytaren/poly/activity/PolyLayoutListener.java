/*
 * Waits for the first global layout of PolyActivity, then schedules loadPic half a second later
 * through the activity's handler.
 */
package com.cytaren.poly.activity;

import android.view.ViewTreeObserver;

@SuppressWarnings("WeakerAccess")
public final class PolyLayoutListener implements ViewTreeObserver.OnGlobalLayoutListener {

    final PolyActivity activity;

    PolyLayoutListener(final PolyActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onGlobalLayout() {
        activity.getHandler().postDelayed(new LayoutDelayRunnable(this), 500L);
        // Removing itself makes this run once; otherwise every later layout pass would post
        // another loadPic.
        activity.getPolyView().getViewTreeObserver().removeOnGlobalLayoutListener(this);
    }
}
