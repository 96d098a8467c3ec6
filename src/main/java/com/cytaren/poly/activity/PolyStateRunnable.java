/*
 * Runnable that updates PolyActivity according to the mode it reads when it runs; any mode other
 * than the two checked leaves the screen as it is.
 */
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
        // Free unlocks, Rotate fades in the progress bar and hides the help view
        if (activity.getMode() == PolyActivity.Mode.Free) {
            activity.unlock();
        } else if (activity.getMode() == PolyActivity.Mode.Rotate) {
            // The Fade begun here animates the two visibility changes that follow in the same
            // frame.
            TransitionManager.beginDelayedTransition(activity.getRootView(), new Fade());
            activity.getProgressBar().setVisibility(View.VISIBLE);
            activity.getHelpView().setVisibility(View.INVISIBLE);
            TransitionManager.beginDelayedTransition(activity.getRootView());
        }
    }
}
