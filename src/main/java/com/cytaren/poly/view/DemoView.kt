/*
 * Animates a glowing line along a list of points as progress moves from 0 toward 1. setProgress
 * rebuilds linePath up to x = width * progress and adds soft circles for the newly covered stretch
 * to bufferCanvas, which keeps earlier strokes until progress goes backwards. onDraw composes a
 * fading mask, layerBitmap, the white path, a glow and a dot on layerCanvas, then draws
 * resultBitmap. The bitmaps, canvases and points are set from outside.
 */
package com.cytaren.poly.view

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.LinearGradient
import android.graphics.Paint
import android.graphics.Path
import android.graphics.PorterDuff
import android.graphics.PorterDuffXfermode
import android.graphics.RadialGradient
import android.graphics.RectF
import android.graphics.Shader
import android.util.AttributeSet
import android.view.View
import kotlin.math.sqrt

class DemoView : View {
    private var linePath = Path()
    private var xferPaint: Paint = Paint()
    private var strokePaint: Paint = Paint()
    private var fillPaint: Paint = Paint()
    private var clipRect: RectF = RectF()
    /**
     * onDraw draws nothing while layerBitmap is null, and once progress is above 0 it dereferences
     * resultBitmap with !!.
     */
    var layerBitmap: Bitmap? = null
    var resultBitmap: Bitmap? = null
    var layerCanvas: Canvas? = null
    private var progress = 0f
    private var lastProgress = 0f
    /**
     * segIdx is the first point not yet drawn into the buffer. currPoint is the end of the last
     * drawn stretch and the centre of the glow and dot.
     */
    private var segIdx = 1
    var currPoint = floatArrayOf(0f, 0f)
    private var startColor = Color.parseColor("#3c39ff")
    private var endColor = Color.parseColor("#f92dfb")
    private var startHSV = FloatArray(3)
    private var endHSV = FloatArray(3)
    private var tempHSV = FloatArray(3)
    var points: Array<FloatArray>? = null

    /**
     * radius is 10 dp and sizes the glow circles. strokeWidth is 2 dp and sets the stroke width.
     */
    private var radius = 5f * resources.displayMetrics.density * 2
    private var strokeWidth = 2f * resources.displayMetrics.density

    /**
     * Transparent and opaque black are the two ends of the mask gradient in onDraw.
     */
    private val gradientStartColor = 0x00000000
    private var gradientEndColor = 0xFF000000.toInt()
    private val COLOR_WHITE = Color.parseColor("#FFFFFFFF")
    var bufferBitmap: Bitmap? = null
    var bufferCanvas: Canvas? = null

    constructor(context: Context) : super(context) {
    }

    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs) {
    }

    constructor(context: Context, attrs: AttributeSet?, defStyle: Int) : super(
        context,
        attrs,
        defStyle
    ) {
    }


    init {
        strokePaint.color = 0xFFFFFFFF.toInt()
        strokePaint.style = Paint.Style.STROKE
        strokePaint.isAntiAlias = true
        strokePaint.strokeCap = Paint.Cap.SQUARE
        strokePaint.strokeJoin = Paint.Join.MITER
        strokePaint.strokeWidth = strokeWidth

        fillPaint.style = Paint.Style.FILL

        viewTreeObserver.addOnGlobalLayoutListener(PolyLayoutListener(this))

        lastProgress = progress
        segIdx = 1
        currPoint = floatArrayOf(0f, 0f)

        Color.colorToHSV(startColor, startHSV)
        Color.colorToHSV(endColor, endHSV)
    }

    private fun distance(x1: Float, y1: Float, x2: Float, y2: Float): Double {
        val dx = x2 - x1
        val dy = y2 - y1
        return sqrt((dx * dx + dy * dy).toDouble())
    }

    // draw gradient line on canvas
    private fun drawGradientLine(canvas: Canvas, x1: Float, y1: Float, x2: Float, y2: Float) {
        // Stamps overlapping radial-gradient circles about 4 px apart, each tinted by its x
        // position. The loop runs only while x < x2, so a segment going left or straight down
        // draws nothing. Example: (0, 0) to (40, 30) is 50 px, or 12.5 steps with dx 3.2 and dy
        // 2.4, giving 13 circles at x = 0, 3.2, … 38.4.
        val distance = distance(x1, y1, x2, y2)
        val steps = (distance / 4).toFloat() // 4 pixels per step

        val dx = (x2 - x1) / steps
        val dy = (y2 - y1) / steps

        var x = x1
        var y = y1
        while (x < x2) {
            // calculate the gradient position
            val positionRatio = x / width // 使用 x 坐标而不是 y 坐标
            val bitmapColors = blendColors(positionRatio) // calculate the gradient color
            val colors = intArrayOf(
                bitmapColors[0],
                bitmapColors[0],
                bitmapColors[1]
            )
            val positions =
                floatArrayOf(0f, 0.2f, 1f)
            // Each circle holds the blended color out to 20% of radius, then fades to the same RGB
            // at zero alpha, so overlapping circles build up brightness.
            fillPaint.shader = RadialGradient(
                x,
                y,
                radius,
                colors,
                positions,
                Shader.TileMode.CLAMP
            )

            // Draw the current gradient color at the current position
            canvas.drawCircle(x, y, radius, fillPaint)
            x += dx
            y += dy
        }
    }

    // interpolate between start and end colors based on progress ratio
    private fun blendColors(ratio: Float): IntArray {
        // Interpolates each HSV component linearly, hue included, so hue moves by plain
        // subtraction rather than around the wheel. Returns the color at alpha 34 and the same RGB
        // at alpha 0, the centre and edge of a glow.
        for (i in 0..2) {
            tempHSV[i] = startHSV[i] + (endHSV[i] - startHSV[i]) * ratio
        }
        val interpolatedColor = Color.HSVToColor(34, tempHSV) // alpha 34 of 255

        var color2 = interpolatedColor.and(0x00ffffff) //no alpha
        return intArrayOf(
            interpolatedColor,
            color2
        )
    }

    override fun onDraw(canvas: Canvas?) {
        // layerCanvas is cleared every frame, so the layer is rebuilt from scratch each time.
        val layerBitmapA = layerBitmap ?: return

        layerCanvas?.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR)

        //gradient rect
        val progressX = currPoint[0]
        // The mask is transparent up to width/3 behind the current point and opaque from width/6
        // behind it to the right edge. Example: width 600 and point x 400 give transparent up to
        // 200 and opaque from 300.
        val left = progressX - width / 3f
        val right = progressX - width / 6f
        fillPaint.shader = LinearGradient(
            left,
            0f,
            right,
            0f,
            gradientStartColor,
            gradientEndColor,
            Shader.TileMode.CLAMP
        )

        clipRect.set(left, 0f, width.toFloat(), height.toFloat())
        layerCanvas?.drawRect(clipRect, fillPaint)

        // SRC_IN keeps layerBitmap only where the mask has alpha, scaled by it. The white path
        // drawn next uses SRC_IN too, so it appears only over pixels already drawn.
        xferPaint.xfermode = PorterDuffXfermode(PorterDuff.Mode.SRC_IN)
        layerCanvas?.drawBitmap(layerBitmapA, 0f, 0f, xferPaint)

        //stroke
        strokePaint.color = COLOR_WHITE
        strokePaint.style = Paint.Style.STROKE
        strokePaint.xfermode =
            PorterDuffXfermode(PorterDuff.Mode.SRC_IN)
        layerCanvas?.drawPath(linePath, strokePaint)
        strokePaint.xfermode = null

        // edge shine circle
        for (i in 0..2) {
            tempHSV[i] = startHSV[i] + (endHSV[i] - startHSV[i]) * progress
        }

        // The glow color is taken at the progress ratio rather than the x ratio. The shader ends
        // at radius while the circle is radius * 4, so CLAMP fills the outer ring with the
        // transparent edge color.
        val color = Color.HSVToColor(255, tempHSV)
        val color2 = color.and(0x00ffffff)
        val colors = intArrayOf(color, color, color2)
        val positions =
            floatArrayOf(0f, 0.2f, 1f)

        fillPaint.shader = RadialGradient(
            currPoint[0],
            currPoint[1],
            radius,
            colors,
            positions,
            Shader.TileMode.CLAMP
        )
        layerCanvas?.drawCircle(currPoint[0], currPoint[1], radius * 4, fillPaint)

        // The dot is opaque white, and its radius is 3 dp.
        strokePaint.color = Color.WHITE
        strokePaint.style = Paint.Style.FILL
        layerCanvas?.drawCircle(currPoint[0], currPoint[1], strokeWidth * 3 / 2, strokePaint)


        fillPaint.xfermode = null

        if (progress > 0 && canvas != null) {
            canvas.drawBitmap(resultBitmap!!, 0f, 0f, null)
        }

    }


    // update progress and redraw canvas
    fun setProgress(p: Float) {
        // Without bufferCanvas or points, the call returns before progress changes.
        val canvas = bufferCanvas ?: return
        var points = points ?: return

        progress = p

        // When progress goes backwards, the trail restarts at the first point and the accumulated
        // buffer is cleared.
        if (lastProgress > p) { //restart
            segIdx = 1
            currPoint = floatArrayOf(points[0][0], points[0][1])
            lastProgress = 0f
            canvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR)
        }

        //drawGradientLine
        var x = width * p
        var y = 0f
        run {
            var p0 = points[0]
            linePath.reset()
            linePath.moveTo(p0[0], p0[1])
            // first point at or past x; stays 0 when x lies beyond the last point
            var stopIdx: Int = 0
            //lines we're going into
            for (i in 1 until points.size) {
                val p1 = points[i]
                if (p1[0] < x) {
                    linePath.lineTo(p1[0], p1[1])
                    p0 = p1 //point we are up to

                } else {
                    stopIdx = i
                    // Linear interpolation: p0 = (100, 50), p1 = (200, 150) and x = 150 give y =
                    // 100 * 0.5 + 50 = 100.
                    y = (p1[1] - p0[1]) * ((x - p0[0]) / (p1[0] - p0[0])) + p0[1]
                    linePath.lineTo(x, y)
                    break
                }
            }
            // If x lies past every point, x and y stay 0 and segIdx becomes 0, so currPoint ends
            // at (0, 0).
            if (stopIdx == 0) {
                x = 0f
            }

            // draw from the previous end point through the passed points
            var x0 = currPoint[0]
            var y0 = currPoint[1]
            for (k in segIdx until stopIdx) {
                val x1 = points[k][0]
                val y1 = points[k][1]
                drawGradientLine(canvas, x0, y0, x1, y1)
                x0 = x1
                y0 = y1
            }

            drawGradientLine(canvas, x0, y0, x, y)

            // update for next frame
            segIdx = stopIdx
            lastProgress = p

        }




        currPoint[0] = x
        currPoint[1] = y

        // Schedules onDraw to recompose the frame with the new currPoint and progress.
        invalidate()
    }

}
