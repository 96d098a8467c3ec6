/*
 * Click handler for a back control that hands off to PolicyActivity's onBackPressed, so it acts
 * like the system back action.
 */
package com.cytaren.poly.activity;

import android.view.View;

@SuppressWarnings({"WeakerAccess"})
final class PolicyBackClickListener implements View.OnClickListener {

    final PolicyActivity activity;

    PolicyBackClickListener(final PolicyActivity owner) {
        this.activity = owner;
    }

    @Override
    public final void onClick(final View button) {
        activity.onBackPressed();
    }
}
