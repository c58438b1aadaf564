/* Stand-in for the Play Billing library's ProductDetails: a subscription product and its plans. */
package com.android.billingclient.api;

import java.util.ArrayList;
import java.util.List;

public class ProductDetails {
    private final String productId;
    final List<SubscriptionOfferDetails> plans = new ArrayList<>();

    ProductDetails(String productId) {
        this.productId = productId;
    }

    public String getProductId() {
        return productId;
    }

    public List<SubscriptionOfferDetails> getSubscriptionOfferDetails() {
        return plans;
    }

    public static class SubscriptionOfferDetails {
        private final String basePlanId;
        private final String offerId;
        private final String offerToken;
        private final PricingPhases pricingPhases = new PricingPhases();

        SubscriptionOfferDetails(String basePlanId, String offerId, String offerToken, String... prices) {
            this.basePlanId = basePlanId;
            this.offerId = offerId;
            this.offerToken = offerToken;
            for (String price : prices) {
                pricingPhases.phases.add(new PricingPhase(price));
            }
        }

        public String getBasePlanId() {
            return basePlanId;
        }

        public String getOfferId() {
            return offerId;
        }

        public String getOfferToken() {
            return offerToken;
        }

        public PricingPhases getPricingPhases() {
            return pricingPhases;
        }
    }

    public static class PricingPhases {
        private final List<PricingPhase> phases = new ArrayList<>();

        public List<PricingPhase> getPricingPhaseList() {
            return phases;
        }
    }

    public static class PricingPhase {
        private final String formattedPrice;

        PricingPhase(String formattedPrice) {
            this.formattedPrice = formattedPrice;
        }

        public String getFormattedPrice() {
            return formattedPrice;
        }
    }
}
