package com.cytaren.poly.geometry

/**
 * targetCoordinate comes from createFocusPolys as four zeros.
 */
data class FocusPoly(
    val focusCoordinate: FloatArray, val color: Int,
    val verticesX: FloatArray, val verticesY: FloatArray,
    val targetCoordinate: FloatArray
)
