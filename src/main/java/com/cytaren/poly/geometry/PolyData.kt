/*
 * Keeps colored polygons, each a flat list of x,y float pairs, and turns them into packed bytes,
 * triangle vertex data, focus descriptions or a filled bitmap. The byte constructor and toBytes
 * share one record layout: a count byte, a 4-byte color int, then that many big-endian floats.
 * buildTriangles fan-splits each polygon through appendTriangles after tilting it onto a random
 * plane for depth. The triangle and focus paths map x to 2x−1 and y to 1−2y, so input from 0 to 1
 * spans −1 to 1 with y flipped.
 */
package com.cytaren.poly.geometry

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Path
import android.graphics.PorterDuff
import java.nio.ByteBuffer
import kotlin.math.abs
import kotlin.math.max
import kotlin.math.min
import kotlin.math.sqrt
import kotlin.random.Random

data class PolyData(val polygonList: ArrayList<Polygon> = ArrayList()) {

    constructor(bytes: ByteArray) : this() {
        parseBytes(bytes)
    }

    private fun parseBytes(bytes: ByteArray) {
        val buffer = ByteBuffer.wrap(bytes)
        var offset = 0
        // A record takes 5 + 4n bytes for n floats; e.g. a 3-point polygon stores count 6, its
        // color and 6 floats, which is 29 bytes. A truncated last record throws
        // BufferUnderflowException.
        while (buffer.hasRemaining()) {
            buffer.position(offset)
            val vertexCount = buffer.get().toInt() and 0xff
            val polygonColor = buffer.int
            val vertices = FloatArray(vertexCount)
            // The float view starts at the current position but never moves it, so the floats are
            // skipped by hand next.
            buffer.asFloatBuffer().get(vertices, 0, vertexCount)
            buffer.position(buffer.position() + vertexCount * 4)
            polygonList += Polygon(polygonColor, vertices)
            offset += 5 + vertexCount * 4
        }
    }

    private fun isClockwise(x1: Float, y1: Float, x2: Float, y2: Float, x3: Float, y3: Float): Boolean {
        // True when (p2−p1)×(p3−p1) is negative; e.g. (0,0),(0,1),(1,0) gives 0·0 − 1·1 = −1, so
        // it returns true.
        return ((x2 - x1) * (y3 - y1) - (y2 - y1) * (x3 - x1)) < 0
    }

    private fun appendTriangles(
        coordinate: FloatArray,
        zCoordinate: FloatArray, color: Int,
        result: FloatArray, resultOffset: Int,
        zOffset: Float
    ) {
        // Nothing is written unless there are at least three points and exactly two coordinates
        // per z value.
        if (zCoordinate.size < 3 || coordinate.size != zCoordinate.size * 2) return
        val x1 = coordinate[0]
        val y1 = coordinate[1]
        val x2 = coordinate[2]
        val y2 = coordinate[3]
        val x3 = coordinate[4]
        val y3 = coordinate[5]
        val clockwise = isClockwise(x1, y1, x2, y2, x3, y3)

        val p1 = floatArrayOf(
            x1 * 2f - 1f, 1f - y1 * 2f, zCoordinate[0] + zOffset,
            Color.red(color) / 255f, Color.green(color) / 255f, Color.blue(color) / 255f
        )
        var p2 = floatArrayOf(
            x2 * 2f - 1f, 1f - y2 * 2f, zCoordinate[1] + zOffset,
            Color.red(color) / 255f, Color.green(color) / 255f, Color.blue(color) / 255f
        )
        // p2 and p3 both start as point 1. Each pass overwrites one of them with point i and then
        // swaps them, so the array just written serves as the previous point next time. Only x, y
        // and z change; the color stays.
        var p3 = floatArrayOf(
            x2 * 2f - 1f, 1f - y2 * 2f, zCoordinate[1] + zOffset,
            Color.red(color) / 255f, Color.green(color) / 255f, Color.blue(color) / 255f
        )
        for (i in 2 until zCoordinate.size) {
            // If the first three points test clockwise, triangles come out as (v0, vi, vi−1),
            // otherwise as (v0, vi−1, vi); e.g. four points that are not clockwise give
            // (v0,v1,v2), then (v0,v2,v3).
            if (clockwise) {
                p3[0] = coordinate[i * 2] * 2f - 1f
                p3[1] = 1f - coordinate[i * 2 + 1] * 2f
                p3[2] = zCoordinate[i] + zOffset
            } else {
                p2[0] = coordinate[i * 2] * 2f - 1f
                p2[1] = 1f - coordinate[i * 2 + 1] * 2f
                p2[2] = zCoordinate[i] + zOffset
            }
            val dstOffset = resultOffset + (i - 2) * 18
            System.arraycopy(p1, 0, result, dstOffset, p1.size)
            System.arraycopy(p3, 0, result, dstOffset + p1.size, p3.size)
            System.arraycopy(p2, 0, result, dstOffset + p1.size + p3.size, p2.size)
            val t = p2
            p2 = p3
            p3 = t
        }
    }

    fun buildTriangles(): FloatArray {
        var resultSize = 0
        for (poly in polygonList) {
            // Polygons with fewer than three points add no triangles.
            val triangleCount = poly.vertices.size / 2 - 2
            if (triangleCount <= 0) continue
            resultSize += triangleCount
        }
        resultSize *= 18 // 3 points, 6 params
        val result = FloatArray(resultSize)
        var startT = System.currentTimeMillis()
        var resultOffset = 0
        var polyIndex = 1
        for (poly in polygonList) {
            if ((polyIndex * 2).toLong() > startT) {
                startT = System.currentTimeMillis()
            }
            // Each draw uses a new Random seeded with the start time divided by an index that
            // advances once per draw, five times per polygon.
            val angleX = (Random(startT / polyIndex++).nextFloat() - 0.5f)
            val lX = Random(startT / polyIndex++).nextFloat() * 2f - 1f
            val lY = Random(startT / polyIndex++).nextFloat() * 2f - 1f
            // scales (lX, lY, angleX) to a length of sqrt(0.75)
            val lScale = sqrt(0.75 / (lX * lX + lY * lY + angleX * angleX)).toFloat()
            val scaledX = lX * lScale
            val scaledY = lY * lScale
            // Adding 0.5 in the sign of angleX makes |lZ| at least 0.5. Since the x,y part has
            // length at most √0.75, the unit normal keeps |normalZ| at least 0.5 for the division
            // below.
            val lZ = lScale * angleX + angleX / abs(angleX) * 0.5f
            val lenL = 1f / sqrt(scaledX * scaledX + scaledY * scaledY + lZ * lZ)
            val normalX = lenL * scaledX
            val normalY = lenL * scaledY
            val normalZ = lenL * lZ
            val vertices = poly.vertices
            val vertexCount = vertices.size / 2
            val startVertex = Random(startT / polyIndex++).nextInt(vertexCount)
            val x0 = vertices[startVertex * 2]
            val y0 = vertices[startVertex * 2 + 1]
            val zCoordinate = FloatArray(vertexCount)
            var maxZ = 0f
            var minZ = 0f
            for (i in 0 until vertexCount) {
                // Solves n·(p − p0) = 0 for z on the plane through the random start vertex. That
                // vertex gets z 0, so minZ ≤ 0 ≤ maxZ.
                zCoordinate[i] = ((x0 - vertices[i * 2]) * normalX + (y0 - vertices[i * 2 + 1]) * normalY) / normalZ
                maxZ = max(zCoordinate[i], maxZ)
                minZ = min(zCoordinate[i], minZ)
            }
            val angleRandom = Random(startT / polyIndex++).nextFloat()
            // The final z lies in [angleZ−1, angleZ−1+range]; e.g. range 0.72 and random 0.5 give
            // angleZ 0.64 and z from −0.36 to 0.36. For ranges up to 1.72, every z stays within
            // ±0.86.
            val angleZ = angleRandom * (1.72f - (maxZ - minZ)) + 0.14f
            appendTriangles(vertices, zCoordinate, poly.color, result, resultOffset, angleZ - minZ - 1f)
            resultOffset += (vertexCount - 2) * 18
        }
        return result
    }

    /**
     * For each polygon, the vertex average becomes focusCoordinate: mapped x and y, a random z in
     * [−0.7, 0.7), and 1. Vertex offsets from that average are scaled to pixels; e.g. at 1080×1920
     * the scale is 972, so a vertex 0.1 right of the average lands at 97.2.
     */
    fun createFocusPolys(widthPixel: Int, heightPixel: Int): ArrayList<FocusPoly> {
        val scale = Math.min(widthPixel, heightPixel) * 0.9f
        val result = ArrayList<FocusPoly>(polygonList.size)
        var index = 1
        var startT = System.currentTimeMillis()
        for (poly in polygonList) {
            if ((index * 2).toLong() > startT) {
                startT = System.currentTimeMillis()
            }
            val focusCoordinateZ = (Random(startT / (index++)).nextFloat() * 2f - 1f) * 0.7f
            val targetCoordinate = FloatArray(4)
            val vertices = poly.vertices
            val vertexCount = vertices.size / 2
            var summaryX = 0f
            var summaryY = 0f
            for (i in 0 until vertexCount) {
                summaryX += vertices[i * 2]
                summaryY += vertices[i * 2 + 1]
            }
            val avgX = summaryX / vertexCount
            val avgY = summaryY / vertexCount
            val verticesX = FloatArray(vertexCount)
            val verticesY = FloatArray(vertexCount)
            for (i in 0 until vertexCount) {
                verticesX[i] = (vertices[i * 2] - avgX) * scale
                verticesY[i] = (vertices[i * 2 + 1] - avgY) * scale
            }
            val focusCoordinate = floatArrayOf(avgX * 2f - 1f, 1f - avgY * 2f, focusCoordinateZ, 1f)
            result += FocusPoly(focusCoordinate, poly.color, verticesX, verticesY, targetCoordinate)
        }
        return result
    }

    /**
     * Clears the given bitmap, then fills polygons in list order, so later ones cover earlier
     * ones, with coordinates multiplied by scale. The bitmap must be mutable, and every polygon
     * needs at least one point.
     */
    fun drawOnBitmap(bitmap: Bitmap, scale: Int): Bitmap {
        val cv = Canvas(bitmap)
        cv.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR)
        val paint = Paint()
        paint.style = Paint.Style.FILL
        paint.isAntiAlias = true
        val path = Path()
        for (poly in polygonList) {
            paint.color = poly.color
            val vertices = poly.vertices
            val vertexCount = vertices.size / 2

            path.reset()
            path.moveTo(vertices[0] * scale, vertices[1] * scale)
            for (i in 1 until vertexCount) {
                path.lineTo(vertices[i * 2] * scale, vertices[i * 2 + 1] * scale)
            }
            path.close()

            cv.drawPath(path, paint)
        }
        return bitmap
    }

    /**
     * Writes the layout parseBytes reads. Because the count is read back unsigned, only polygons
     * of up to 255 floats round-trip.
     */
    fun toBytes(): ByteArray {
        var bufferSize = 0
        for (poly in polygonList) {
            bufferSize += 5
            bufferSize += poly.vertices.size * 4
        }
        val buf = ByteBuffer.allocate(bufferSize)
        var offset = 0
        for (poly in polygonList) {
            buf.position(offset)
            buf.put(poly.vertices.size.toByte())
            buf.putInt(poly.color)
            // The float view writes into buf's array but leaves its position alone, hence the
            // explicit position per record.
            buf.asFloatBuffer().put(poly.vertices)
            offset += 5 + poly.vertices.size * 4
        }

        return buf.array()
    }
}
