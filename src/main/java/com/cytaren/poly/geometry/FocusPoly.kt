package com.cytaren.poly.geometry

/**
 * targetCoodinate comes from createFocusPolys as four zeros.
 */
data class FocusPoly(
    val focusCoodinate: FloatArray, val color: Int,
    val verticesX: FloatArray, val verticesY: FloatArray,
    val targetCoodinate: FloatArray
)
