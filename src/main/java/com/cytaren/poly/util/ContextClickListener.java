/*
 * Click listener that, on every click, asks PermissionHelper to open the app settings using the
 * Context it was built with.
 */
package com.cytaren.poly.util;

import android.content.Context;
import android.view.View;

final class ContextClickListener implements View.OnClickListener {
    final Context context;

    ContextClickListener(Context context) {
        this.context = context;
    }

    @Override
    public final void onClick(View view) {
        PermissionHelper.INSTANCE.openAppSettings(this.context);
    }
}
