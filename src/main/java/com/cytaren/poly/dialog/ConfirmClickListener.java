/*
 * Click handler for a confirm button. It calls onAccept on the callback before dismissing the
 * dialog, so the callback runs while the dialog is still showing.
 */
package com.cytaren.poly.dialog;

import android.view.View;

import com.cytaren.poly.animation.PolygonListener;

final class ConfirmClickListener implements View.OnClickListener {

    ConfirmClickListener(AcceptDialog dialog, PolygonListener callback) {
        this.dialog = dialog;
        this.callback = callback;
    }

    final AcceptDialog dialog;
    final PolygonListener callback;

    @Override
    public final void onClick(View v) {
        callback.onAccept();
        dialog.dismiss();
    }
}
