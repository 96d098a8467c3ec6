/*
 * Single-method callback: onReady takes no arguments and returns nothing.
 */
package com.cytaren.poly.billing;

public interface BillingStatusListener {
    void onReady();
}
