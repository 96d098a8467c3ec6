package com.cytaren.poly.animation;

/**
 * Receives start, stop and reset notifications; implementers decide what each does.
 */
public interface PolygonListener {
    void onStart2();

    void onShowTerms();

    void onReset();
}
