package com.cytaren.poly.animation;

public interface RotationListener {
    void onRotate(float[] normal, double radians, float rotationFactor);

    default void onRotate(float[] normal, double radians) { onRotate(normal, radians, 0f); }

    final class DefaultImpls {
        /**
         * Mask bits 2 and 4 replace radians and rotationFactor with zero; a non-null o always
         * throws.
         */
        public static void onRotate(RotationListener rotationListener, float[] normal, double radians, float rotationFactor, int mask, Object o) {
            if (o != null) {
                throw new UnsupportedOperationException("Super calls with default arguments not supported in this target, function: onRotate");
            } else {
                rotationListener.onRotate(normal, (mask & 2) != 0 ? 0 : radians, (mask & 4) != 0 ? 0.0f : rotationFactor);
            }
        }
    }
}
