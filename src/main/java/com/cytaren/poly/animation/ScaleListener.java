/*
 * Callback that reports a new scale factor along with a GestureRotateHelper instance.
 */
package com.cytaren.poly.animation;

import com.cytaren.poly.gesture.GestureRotateHelper;

public interface ScaleListener {
    void onScaleChanged(GestureRotateHelper helper, float scaleFactor);
}
