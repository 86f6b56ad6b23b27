// Stand-in for Play Billing Library 2.x SkuDetailsParams (com.android.billingclient.api); see BillingClient.
package com.android.billingclient.api;

import java.util.ArrayList;
import java.util.List;

/**
 * Requires a type but keeps only the SKU list, unlike the real class, which offers getSkuType.
 */
public final class SkuDetailsParams {
    private final List<String> skus;

    private SkuDetailsParams(List<String> skus) {
        this.skus = skus;
    }

    public static Builder newBuilder() {
        return new Builder();
    }

    public List<String> getSkusList() {
        return skus;
    }

    public static final class Builder {
        private List<String> skus = new ArrayList<>();
        private String type;

        public Builder setSkusList(List<String> skus) {
            this.skus = new ArrayList<>(skus);
            return this;
        }

        public Builder setType(String type) {
            this.type = type;
            return this;
        }

        public SkuDetailsParams build() {
            if (type == null) throw new IllegalArgumentException("SKU type must be set.");
            return new SkuDetailsParams(skus);
        }
    }
}
