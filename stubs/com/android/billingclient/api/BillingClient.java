/*
 * Stand-in for the Play Billing library's BillingClient (no Play Store on these machines).
 * It holds the store's catalog, which only its caller fills (the example host or a test), and
 * answers unpaid: a billing flow is cancelled unless a test's own call set the next one to buy.
 */
package com.android.billingclient.api;

import android.app.Activity;
import android.content.Context;

import java.util.ArrayList;
import java.util.List;

public class BillingClient {

    public @interface BillingResponseCode {
        int OK = 0;
        int USER_CANCELED = 1;
    }

    public @interface ProductType {
        String SUBS = "subs";
    }

    private static final List<ProductDetails> catalog = new ArrayList<>();
    private static final List<Purchase> owned = new ArrayList<>();
    private static String[] nextFlowBuys = null;

    /** Adds a subscription plan to the store's catalog; offerId null for a base plan. */
    public static void addPlan(String productId, String basePlanId, String offerId, String... prices) {
        ProductDetails product = null;
        for (ProductDetails p : catalog) {
            if (p.getProductId().equals(productId)) {
                product = p;
            }
        }
        if (product == null) {
            product = new ProductDetails(productId);
            catalog.add(product);
        }
        product.plans.add(new ProductDetails.SubscriptionOfferDetails(basePlanId, offerId,
                productId + ":" + basePlanId + ":" + offerId, prices));
    }

    /** For tests only: the next billing flow buys, with this order id and purchase token. */
    public static void buyOnNextFlow(String orderId, String purchaseToken) {
        nextFlowBuys = new String[]{orderId, purchaseToken};
    }

    /** Empties the catalog and the owned subscriptions. */
    public static void clearStore() {
        catalog.clear();
        owned.clear();
        nextFlowBuys = null;
    }

    private final PurchasesUpdatedListener listener;

    private BillingClient(PurchasesUpdatedListener listener) {
        this.listener = listener;
    }

    public static Builder newBuilder(Context context) {
        return new Builder();
    }

    public void startConnection(BillingClientStateListener stateListener) {
        stateListener.onBillingSetupFinished(new BillingResult(BillingResponseCode.OK));
    }

    public void queryProductDetailsAsync(QueryProductDetailsParams params, ProductDetailsResponseListener responseListener) {
        List<ProductDetails> found = new ArrayList<>();
        for (QueryProductDetailsParams.Product wanted : params.products) {
            for (ProductDetails p : catalog) {
                if (p.getProductId().equals(wanted.productId) && ProductType.SUBS.equals(wanted.productType)) {
                    found.add(p);
                }
            }
        }
        responseListener.onProductDetailsResponse(new BillingResult(BillingResponseCode.OK), found);
    }

    public BillingResult launchBillingFlow(Activity activity, BillingFlowParams params) {
        BillingResult started = new BillingResult(BillingResponseCode.OK);
        if (nextFlowBuys == null) {
            listener.onPurchasesUpdated(new BillingResult(BillingResponseCode.USER_CANCELED), null);
            return started;
        }
        String productId = params.productDetailsParamsList.get(0).productDetails.getProductId();
        Purchase purchase = new Purchase(nextFlowBuys[0], nextFlowBuys[1], productId);
        nextFlowBuys = null;
        owned.add(purchase);
        List<Purchase> bought = new ArrayList<>();
        bought.add(purchase);
        listener.onPurchasesUpdated(new BillingResult(BillingResponseCode.OK), bought);
        return started;
    }

    public void queryPurchasesAsync(QueryPurchasesParams params, PurchasesResponseListener responseListener) {
        List<Purchase> subscriptions = new ArrayList<>();
        if (ProductType.SUBS.equals(params.productType)) {
            subscriptions.addAll(owned);
        }
        responseListener.onQueryPurchasesResponse(new BillingResult(BillingResponseCode.OK), subscriptions);
    }

    public static class Builder {
        private PurchasesUpdatedListener listener;

        public Builder setListener(PurchasesUpdatedListener listener) {
            this.listener = listener;
            return this;
        }

        public Builder enablePendingPurchases() {
            return this;
        }

        public BillingClient build() {
            return new BillingClient(listener);
        }
    }
}
