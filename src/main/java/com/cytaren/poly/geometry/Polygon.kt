/*
 * Holds a color and a flat vertex array. Equality, hashing and toString use the array contents
 * rather than array identity, so two polygons with equal values match in sets and maps.
 */
package com.cytaren.poly.geometry

class Polygon(val color: Int, val vertices: FloatArray) {

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is Polygon) return false
        if (color != other.color) return false
        if (!vertices.contentEquals(other.vertices)) return false
        return true
    }

    override fun hashCode(): Int {
        var result = color
        result = 31 * result + vertices.contentHashCode()
        return result
    }

    override fun toString(): String {
        return "Polygon(color=" + color + ", vertices=" + vertices.contentToString() + ")"
    }
}
