package com.cytaren.poly.activity;

import android.view.View;

import androidx.transition.Fade;
import androidx.transition.TransitionManager;

@SuppressWarnings({"WeakerAccess"})
final class PolyStateRunnable implements Runnable {

    final PolyActivity activity;

    PolyStateRunnable(final PolyActivity owner) {
        this.activity = owner;
    }

    @Override
    public final void run() {
        // mode 5 unlocks, mode 6 fades in the progress bar and hides the help view
        if (PolyActivity.getMode(activity) == 5) {
            PolyActivity.unlock(activity);
        } else if (PolyActivity.getMode(activity) == 6) {
            // The transition must begin before the visibility changes, or they are not faded.
            TransitionManager.beginDelayedTransition(PolyActivity.getRootView(activity), new Fade());
            PolyActivity.getProgressBar(activity).setVisibility(View.VISIBLE);
            PolyActivity.getHelpView(activity).setVisibility(View.INVISIBLE);
            TransitionManager.a(PolyActivity.getRootView(activity));
        }
    }
}
