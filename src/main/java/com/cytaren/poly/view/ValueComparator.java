/*
 * Comparator that orders FocusPoly objects by the z component of their target coordinate, lowest
 * first.
 */
package com.cytaren.poly.view;

import com.cytaren.poly.geometry.FocusPoly;

import java.util.Comparator;

final class ValueComparator implements Comparator<FocusPoly> {
    public static final ValueComparator INSTANCE = new ValueComparator();

    // Orders by the z coordinate of the target position
    @Override
    public final int compare(FocusPoly first, FocusPoly second) {
        float firstZ = first.getTargetCoordinate()[2];
        float secondZ = second.getTargetCoordinate()[2];
        // The difference is scaled by 100000 and truncated, so z values closer than 0.00001
        // compare as equal, e.g. 0.000004 * 100000 = 0.4 becomes 0.
        return (int) ((firstZ - secondZ) * 100000.0F);
    }
}
