/*
 * A dialog key listener that returns true for every key event, back or otherwise, so each one
 * counts as consumed and none reaches the dialog's default key handling.
 */
package com.cytaren.poly.dialog;

import android.content.DialogInterface;
import android.view.KeyEvent;

final class BlockBackKeyListener implements DialogInterface.OnKeyListener {

    public static final BlockBackKeyListener instance = new BlockBackKeyListener();

    @Override
    public final boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
        return true;
    }
}
