package com.cytaren.poly.dialog

import android.text.style.ClickableSpan
import android.view.View
import com.cytaren.poly.animation.PolygonListener

/**
 * Clickable span over the policy text; a tap calls the listener's onShowPolicy.
 */
class PolicySpan(private val listener: PolygonListener) : ClickableSpan() {
    override fun onClick(widget: View) {
        listener.onShowPolicy()
    }
}
