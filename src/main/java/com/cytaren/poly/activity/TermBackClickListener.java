/*
 * Click handler for a back control that hands off to TermActivity's onBackPressed, so it acts like
 * the system back action.
 */
package com.cytaren.poly.activity;

import android.view.View;

@SuppressWarnings({"WeakerAccess"})
final class TermBackClickListener implements View.OnClickListener {

    final TermActivity activity;

    TermBackClickListener(final TermActivity owner) {
        this.activity = owner;
    }

    @Override
    public final void onClick(final View button) {
        activity.onBackPressed();
    }
}
