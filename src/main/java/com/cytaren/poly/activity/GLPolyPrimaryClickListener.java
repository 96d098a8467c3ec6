/*
 * Click handler that starts rotation on the poly view of the owning GLPolyActivity, fetching the
 * view through GLPolyActivity.getPolyView on every click.
 */
package com.cytaren.poly.activity;

import android.view.View;

@SuppressWarnings({"WeakerAccess"})
final class GLPolyPrimaryClickListener implements View.OnClickListener {

    final GLPolyActivity activity;

    GLPolyPrimaryClickListener(final GLPolyActivity owner) {
        this.activity = owner;
    }

    @Override
    public final void onClick(final View button) {
        GLPolyActivity.getPolyView(activity).startRotation();
    }
}
