// Stand-in for Play Billing Library 2.x Purchase (com.android.billingclient.api); see BillingClient.
package com.android.billingclient.api;

/**
 * Holds only a sku and token, unlike the JSON-backed real Purchase.
 */
public final class Purchase {
    private final String sku, purchaseToken;
    volatile boolean acknowledged;

    Purchase(String sku, String purchaseToken) {
        this.sku = sku;
        this.purchaseToken = purchaseToken;
    }

    public String getSku() {
        return sku;
    }

    public String getPurchaseToken() {
        return purchaseToken;
    }

    public boolean isAcknowledged() {
        return acknowledged;
    }
}
