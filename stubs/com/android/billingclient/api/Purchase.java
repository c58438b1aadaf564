/* Stand-in for the Play Billing library's Purchase. */
package com.android.billingclient.api;

import java.util.ArrayList;

public class Purchase {
    private final String orderId;
    private final String purchaseToken;
    private final ArrayList<String> skus = new ArrayList<>();

    Purchase(String orderId, String purchaseToken, String productId) {
        this.orderId = orderId;
        this.purchaseToken = purchaseToken;
        skus.add(productId);
    }

    public String getOrderId() {
        return orderId;
    }

    public String getPurchaseToken() {
        return purchaseToken;
    }

    public ArrayList<String> getSkus() {
        return skus;
    }
}
