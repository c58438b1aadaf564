/* Stand-in for the Play Billing library's SkuDetails, which the app only imports. */
package com.android.billingclient.api;

public class SkuDetails {
}
