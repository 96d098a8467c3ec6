/*
 * Rotation callback; the two-argument form forwards to the three-argument one with a rotation
 * factor of 0.
 */
package com.cytaren.poly.animation;

public interface RotationListener {
    void onRotate(float[] normal, double radians, float rotationFactor);

    default void onRotate(float[] normal, double radians) { onRotate(normal, radians, 0f); }
}
