// Stand-in for Play Billing Library 2.x SkuDetails (com.android.billingclient.api); see BillingClient.
package com.android.billingclient.api;

public final class SkuDetails {
    private final String sku;

    SkuDetails(String sku) {
        this.sku = sku;
    }

    public String getSku() {
        return sku;
    }
}
