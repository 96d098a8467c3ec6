package com.cytaren.poly.animation;

/**
 * Receives the consent dialog's accept and its taps on the terms and policy links.
 */
public interface PolygonListener {
    void onAccept();

    void onShowTerms();

    void onShowPolicy();
}
