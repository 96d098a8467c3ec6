/*
 * One-shot global-layout callback that, using the DemoViewBackup's current size, allocates three
 * ARGB_8888 bitmaps (two wrapped in canvases, one filled opaque red), scales a fixed polyline to
 * the view, and stores its points, start position and length on the view. It unregisters itself at
 * the end so this setup runs on the first layout pass only.
 */
package com.cytaren.poly.view;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.ViewTreeObserver;

import java.util.List;

import kotlin.text.StringsKt;

public final class BackupLayoutListener implements ViewTreeObserver.OnGlobalLayoutListener {
    final DemoViewBackup view;

    BackupLayoutListener(DemoViewBackup view) {
        this.view = view;
    }

    @Override

    public void onGlobalLayout() {
        // Each canvas draws into the bitmap created just before it: trailCanvas targets
        // shapeBitmap and maskCanvas targets trailBitmap.
        view.setShapeBitmap(Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888));
        view.setTrailCanvas(new Canvas(view.getShapeBitmap()));
        view.setTrailBitmap(Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888));
        view.setMaskCanvas(new Canvas(view.getTrailBitmap()));
        view.setOverlayBitmap(Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888));
        // The overlay is filled with 0xffff0000, opaque red in ARGB.
        new Canvas(view.getOverlayBitmap()).drawColor(0xffff0000);

        // The path below is given as x/y pairs in a 1077.54 x 334.43 space and scaled to the view
        float scaleX = view.getWidth() / 1077.54f;
        float scaleY = view.getHeight() / 334.43f;

        // Tokens are split on single spaces; size below is the number of x/y pairs.
        List<String> split = StringsKt.split("1077.54 156.87 996.54 156.87 986.25 195.39 960.54 87.77 933.54 244.44 875.54 33.13 841.04 156.87 801.33 156.6 780.54 99.12 766.91 156.87 714.74 156.87 708.29 177.77 689.54 130.11 681.04 156.87 545.54 156.87 520.79 222.12 502.54 90.37 464.29 314.62 391.79 15.12 348.29 156.87 251.04 156.87 230.79 110.03 215.1 156.87 193.41 156.87 186.71 137.77 171.04 222.27 129.04 57.27 100.04 160.49 78.67 160.49 74.29 175.62 63.54 132.99 57.12 156.87 37.16 99.11 15.79 156.87 0 156.87", new String[]{" "}, false, 0);
        int size = split.size() / 2;
        float[][] pointsResult = new float[size + 1][];

        // Pairs are read in reverse order; one extra point lies off screen to the right
        for (int index = 0; index <= size; ++index) {
            float[] point;
            if (index == size) {
                point = new float[]{(float) view.getWidth() * 2.0f, (float) view.getHeight() / 2.0f};
            } else {
                // The first point comes from the last pair, "0 156.87", so the path starts at the
                // left edge and runs to pair 0 (1077.54, 156.87) at the right edge, then to the
                // extra point at twice the width and half the height.
                int pairIndex = size - index - 1;
                point = new float[]{Float.parseFloat(split.get(pairIndex * 2)) * scaleX, Float.parseFloat(split.get(pairIndex * 2 + 1)) * scaleY};
            }

            pointsResult[index] = point;
        }

        // Length of the path, not counting the off-screen end point
        float[] lastPoint = pointsResult[0];
        double totalLength = 0.0D;

        // Starting at 1 and stopping before size sums the distances between consecutive points 0
        // to size-1, leaving out the segment to the off-screen point.
        for (int i = 1; i < size; ++i) {
            float[] point = pointsResult[i];
            totalLength += (double) view.distance(lastPoint[0], lastPoint[1], point[0], point[1]);
            lastPoint = point;
        }

        // The start position is a new array, so changes to it leave pointsResult[0] untouched.
        view.setPosition(new float[]{pointsResult[0][0], pointsResult[0][1]});
        view.setPoints(pointsResult);
        view.setTotalLength(totalLength);
        // Removing the listener keeps later layout passes from allocating new bitmaps and
        // rebuilding the path.
        view.getViewTreeObserver().removeGlobalOnLayoutListener(this);
    }
}
