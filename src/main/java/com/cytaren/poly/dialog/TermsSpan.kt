package com.cytaren.poly.dialog

import android.text.style.ClickableSpan
import android.view.View
import com.cytaren.poly.animation.PolygonListener

/**
 * Clickable span over the terms text; a tap calls the listener's onShowTerms.
 */
class TermsSpan(private val listener: PolygonListener) : ClickableSpan() {
    override fun onClick(widget: View) {
        listener.onShowTerms()
    }
}
