/*
 * Click handler that starts PolyActivity from the owning GLPolyActivity with an explicit intent,
 * leaving GLPolyActivity on the back stack.
 */
package com.cytaren.poly.activity;

import android.content.Intent;
import android.view.View;

@SuppressWarnings({"WeakerAccess"})
final class StartPolyClickListener implements View.OnClickListener {

    final GLPolyActivity activity;

    StartPolyClickListener(final GLPolyActivity owner) {
        this.activity = owner;
    }

    @Override
    public final void onClick(final View button) {
        activity.startActivity(new Intent(activity, PolyActivity.class));
    }
}
