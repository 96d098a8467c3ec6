/*
 * Shows a long-duration Material Snackbar for a string resource, with custom action, background
 * and message colors. Both methods style it identically and differ only in the action: a
 * settings-labelled action handled by a ContextClickListener built from the context, or an "OK"
 * action using the shared NoOpClickListener instance.
 */
package com.cytaren.poly.util

import android.content.Context
import android.view.View
import android.widget.TextView
import com.ant.droid.polyart3d.R
import com.google.android.material.snackbar.Snackbar

object SnackbarHelper {

    fun showWithSettingsAction(
        context: Context,
        view: View,
        messageResId: Int,
        actionColor: Int = 0xFF3190FF.toInt(),
        backgroundColor: Int = 0xFFF0F0F0.toInt(),
        textColor: Int = 0xFF222222.toInt()
    ) {
        val snackbar = Snackbar.make(view, messageResId, Snackbar.LENGTH_LONG)
        snackbar.setAction(R.string.permission_setting, ContextClickListener(context))
        snackbar.setActionTextColor(actionColor)
        snackbar.view.setBackgroundColor(backgroundColor)
        // The message view is looked up by the Material library's snackbar_text id so it can show
        // up to 3 lines and take textColor.
        val textView = snackbar.view.findViewById<TextView>(R.id.snackbar_text)
        textView.maxLines = 3
        textView.setTextColor(textColor)
        snackbar.show()
    }

    fun showWithOkAction(
        view: View,
        messageResId: Int,
        actionColor: Int = 0xFF3190FF.toInt(),
        backgroundColor: Int = 0xFFF0F0F0.toInt(),
        textColor: Int = 0xFF222222.toInt()
    ) {
        val snackbar = Snackbar.make(view, messageResId, Snackbar.LENGTH_LONG)
        snackbar.setAction("OK", NoOpClickListener.INSTANCE)
        snackbar.setActionTextColor(actionColor)
        snackbar.view.setBackgroundColor(backgroundColor)
        val textView = snackbar.view.findViewById<TextView>(R.id.snackbar_text)
        textView.maxLines = 3
        textView.setTextColor(textColor)
        snackbar.show()
    }
}
