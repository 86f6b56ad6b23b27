// Stand-in for Play Billing Library 2.x BillingClient (com.android.billingclient.api): the billing service
// stand-in. It connects, returns details for every SKU asked and answers each purchase flow as not paid (user
// cancelled), unless a test has called setTestPaidAnswer(true); then the listener gets OK and a new Purchase.
// Callbacks are posted to the main looper, as the real client delivers them.
package com.android.billingclient.api;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

public final class BillingClient {
    public static final class BillingResponseCode {
        public static final int SERVICE_DISCONNECTED = -1;
        public static final int OK = 0;
        public static final int USER_CANCELED = 1;
        public static final int ERROR = 6;
        public static final int ITEM_ALREADY_OWNED = 7;
        public static final int ITEM_NOT_OWNED = 8;
    }

    public static final class SkuType {
        public static final String INAPP = "inapp";
        public static final String SUBS = "subs";
    }

    // TEST-ONLY hook: whether a launched purchase flow is answered as paid. Off by default (the user cancels).
    // A test that turns it on must turn it off again when done; the setting is shared by the whole JVM.
    private static volatile boolean testPaidAnswer;
    // Purchases handed out and not consumed yet, by token (the store's record of them).
    private static final Map<String, Purchase> purchases = new ConcurrentHashMap<>();

    /** TEST-ONLY: makes later purchase flows answer paid (true) or cancelled by the user (false, the default). */
    public static void setTestPaidAnswer(boolean paid) {
        testPaidAnswer = paid;
    }

    private final Handler main = new Handler(Looper.getMainLooper());
    private final PurchasesUpdatedListener listener;
    private volatile boolean ready;

    private BillingClient(PurchasesUpdatedListener listener) {
        this.listener = listener;
    }

    public static Builder newBuilder(Context context) {
        return new Builder();
    }

    public void startConnection(final BillingClientStateListener stateListener) {
        main.post(() -> {
            ready = true;
            stateListener.onBillingSetupFinished(new BillingResult(BillingResponseCode.OK));
        });
    }

    public void querySkuDetailsAsync(SkuDetailsParams params, final SkuDetailsResponseListener l) {
        final BillingResult result = check();
        final List<SkuDetails> details = new ArrayList<>();
        if (result.getResponseCode() == BillingResponseCode.OK) {
            for (String sku : params.getSkusList()) details.add(new SkuDetails(sku));
        }
        main.post(() -> l.onSkuDetailsResponse(result, details));
    }

    public BillingResult launchBillingFlow(Activity activity, BillingFlowParams params) {
        BillingResult launched = check();
        if (launched.getResponseCode() != BillingResponseCode.OK) return launched;
        final BillingResult answer;
        final List<Purchase> bought;
        if (testPaidAnswer) {
            Purchase p = new Purchase(params.getSkuDetails().getSku(), UUID.randomUUID().toString());
            purchases.put(p.getPurchaseToken(), p);
            answer = new BillingResult(BillingResponseCode.OK);
            bought = new ArrayList<>(Collections.singletonList(p));
        } else {
            answer = new BillingResult(BillingResponseCode.USER_CANCELED);
            bought = null;
        }
        main.post(() -> listener.onPurchasesUpdated(answer, bought));
        return launched;
    }

    public void acknowledgePurchase(AcknowledgePurchaseParams params, final AcknowledgePurchaseResponseListener l) {
        Purchase p = purchases.get(params.getPurchaseToken());
        if (p != null) p.acknowledged = true;
        final BillingResult result = p != null ? check() : new BillingResult(BillingResponseCode.ITEM_NOT_OWNED);
        main.post(() -> l.onAcknowledgePurchaseResponse(result));
    }

    public void consumeAsync(final ConsumeParams params, final ConsumeResponseListener l) {
        final BillingResult result = purchases.remove(params.getPurchaseToken()) != null ? check()
            : new BillingResult(BillingResponseCode.ITEM_NOT_OWNED);
        main.post(() -> l.onConsumeResponse(result, params.getPurchaseToken()));
    }

    private BillingResult check() {
        return ready ? new BillingResult(BillingResponseCode.OK)
            : new BillingResult(BillingResponseCode.SERVICE_DISCONNECTED);
    }

    public static final class Builder {
        private boolean pendingPurchases;
        private PurchasesUpdatedListener listener;

        private Builder() {}

        public Builder enablePendingPurchases() {
            pendingPurchases = true;
            return this;
        }

        public Builder setListener(PurchasesUpdatedListener listener) {
            this.listener = listener;
            return this;
        }

        public BillingClient build() {
            if (listener == null) throw new IllegalArgumentException("Please provide a valid listener for purchases updates.");
            if (!pendingPurchases) throw new IllegalArgumentException("Support for pending purchases must be enabled.");
            return new BillingClient(listener);
        }
    }
}
