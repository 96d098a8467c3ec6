/*
 * Click listener that does nothing on click; one shared INSTANCE is provided.
 */
package com.cytaren.poly.util;

import android.view.View;

final class NoOpClickListener implements View.OnClickListener {
    public static final NoOpClickListener INSTANCE = new NoOpClickListener();

    @Override
    public final void onClick(View view) {

    }
}
