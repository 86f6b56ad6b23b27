// Stand-in for Play Billing Library 2.x SkuDetailsResponseListener (com.android.billingclient.api).
package com.android.billingclient.api;

import java.util.List;

public interface SkuDetailsResponseListener {
    void onSkuDetailsResponse(BillingResult billingResult, List<SkuDetails> skuDetailsList);
}
