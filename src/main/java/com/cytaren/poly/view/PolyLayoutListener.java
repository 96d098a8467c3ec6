/*
 * One-shot global-layout callback for DemoView that allocates three view-sized ARGB_8888 bitmaps,
 * builds the same scaled polyline as BackupLayoutListener, and stores the points and a start point
 * on the view. Unlike that listener it computes no path length, and it unregisters itself after
 * the first call.
 */
package com.cytaren.poly.view;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.ViewTreeObserver;

import java.util.List;

import kotlin.text.StringsKt;

public final class PolyLayoutListener implements ViewTreeObserver.OnGlobalLayoutListener {
    final DemoView view;

    PolyLayoutListener(DemoView view) {
        this.view = view;
    }

    @Override
    public void onGlobalLayout() {
        // Each canvas draws into the bitmap created just before it: bufferCanvas targets
        // layerBitmap and layerCanvas targets resultBitmap.
        view.setLayerBitmap(Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888));
        view.setBufferCanvas(new Canvas(view.getLayerBitmap()));
        view.setResultBitmap(Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888));
        view.setLayerCanvas(new Canvas(view.getResultBitmap()));
        view.setBufferBitmap(Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888));
        // bufferBitmap is filled with opaque red, 0xffff0000 in ARGB.
        new Canvas(view.getBufferBitmap()).drawColor(0xffff0000);

        // The path below is given as x/y pairs in a 1077.54 x 334.43 space and scaled to the view
        float scaleX = view.getWidth() / 1077.54f;
        float scaleY = view.getHeight() / 334.43f;

        List<String> split = StringsKt.split("1077.54 156.87 996.54 156.87 986.25 195.39 960.54 87.77 933.54 244.44 875.54 33.13 841.04 156.87 801.33 156.6 780.54 99.12 766.91 156.87 714.74 156.87 708.29 177.77 689.54 130.11 681.04 156.87 545.54 156.87 520.79 222.12 502.54 90.37 464.29 314.62 391.79 15.12 348.29 156.87 251.04 156.87 230.79 110.03 215.1 156.87 193.41 156.87 186.71 137.77 171.04 222.27 129.04 57.27 100.04 160.49 78.67 160.49 74.29 175.62 63.54 132.99 57.12 156.87 37.16 99.11 15.79 156.87 0 156.87", new String[]{" "}, false, 0);
        int size = split.size() / 2;
        float[][] pointsResult = new float[size + 1][];
        // Pairs are read in reverse order; one extra point lies off screen to the right
        for (int i = 0; i <= size; i++) {
            float[] array;
            if (i == size) {
                array = new float[]{view.getWidth() * 2f, view.getHeight() / 2f};
            } else {
                // j is the token index of the x value; for i = 0 it is (size - 1) * 2, the last
                // pair "0 156.87", so points run from left to right.
                int j = (size - i - 1) * 2;
                array = new float[]{Float.parseFloat(split.get(j)) * scaleX, Float.parseFloat(split.get(j + 1)) * scaleY};
            }
            pointsResult[i] = array;
        }
        // The current point is a new array, so moving it leaves pointsResult[0] unchanged.
        view.setCurrPoint(new float[]{pointsResult[0][0], pointsResult[0][1]});
        view.setPoints(pointsResult);
        // Unregistering keeps the bitmaps and points from being rebuilt on every later layout.
        view.getViewTreeObserver().removeGlobalOnLayoutListener(this);
    }
}
