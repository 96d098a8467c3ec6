/*
 * Keeps the two colours and rebuilds the paint's shader whenever they or the bounds change, so
 * draw only has to fill the bounds with the current paint.
 */
package com.cytaren.poly.widget

import android.graphics.Canvas
import android.graphics.ColorFilter
import android.graphics.Paint
import android.graphics.PixelFormat
import android.graphics.RadialGradient
import android.graphics.Rect
import android.graphics.Shader
import android.graphics.drawable.Drawable

/**
 * Background of a group banner: a radial gradient from the group's centre colour to its edge colour.
 */
class GroupBannerBgDrawable : Drawable() {
    private val paint = Paint(Paint.ANTI_ALIAS_FLAG)
    private var startColor = 0
    private var endColor = 0

    fun setColors(start: Int, end: Int) {
        startColor = start
        endColor = end
        // Rebuilding here covers colours set after the bounds; set before them, the empty bounds
        // skip it and onBoundsChange builds the shader later.
        updateShader(bounds)
        invalidateSelf()
    }

    override fun onBoundsChange(bounds: Rect) = updateShader(bounds)

    private fun updateShader(rect: Rect) {
        // RadialGradient rejects a zero radius, which empty bounds would give.
        if (rect.isEmpty) return
        // The radius is half the longer side: 300 by 100 bounds give 150, so the left and right
        // edges reach endColor and CLAMP keeps the corners at it.
        paint.shader = RadialGradient(rect.exactCenterX(), rect.exactCenterY(),
            maxOf(rect.width(), rect.height()) / 2f, startColor, endColor, Shader.TileMode.CLAMP)
    }

    override fun draw(canvas: Canvas) = canvas.drawRect(bounds, paint)

    override fun setAlpha(alpha: Int) {
        paint.alpha = alpha
    }

    override fun setColorFilter(colorFilter: ColorFilter?) {
        paint.colorFilter = colorFilter
    }

    @Deprecated("Deprecated in Java")
    override fun getOpacity() = PixelFormat.TRANSLUCENT
}
