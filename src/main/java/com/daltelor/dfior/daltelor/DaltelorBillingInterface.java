/*
 * Wraps the Google Play Billing client for subscription purchases made from MainActivity. The
 * constructor builds the client with a purchase-update listener and starts the connection.
 * GetSkuDetail then queries the monthly and yearly subscription products, caches the returned
 * details, and hands a JSON list of names and prices back to the activity. StartPurchaseProduct
 * searches that cache to launch the purchase sheet, so it does nothing until a details query has
 * returned. Each purchase outcome comes back through the listener, which either re-queries owned
 * subscriptions through GetPurchases or reports a cancellation to the activity.
 */
package com.daltelor.dfior.daltelor;

import android.util.Log;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.ProductDetailsResponseListener;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesResponseListener;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.QueryProductDetailsParams;
import com.android.billingclient.api.QueryPurchasesParams;
import com.android.billingclient.api.SkuDetails;
import com.google.common.collect.ImmutableList;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DaltelorBillingInterface
{

    private static final String TAG = "AstroBillingInterface";
    private MainActivity mActivity = null;

    private List<SkuDetails> m_skuDetailsList = null;
    public  String NotificationPrice = "";
    public String CurrencyType = "";
    public String Product_ID = "sub_monthly";
    public String MonthlyProductID = "daltelor_pro_monthly";
    public String YearlyProductID = "daltelor_pro_yearly";


    private BillingClient billingClient = null;
    private List<ProductDetails> AstroProductDetailsList = null;

    /**
     * Receives the result of each launched billing flow. On success the delivered list is not read
     * directly; owned subscriptions are fetched again through GetPurchases instead. Every other
     * case, including OK with a null list, is reported to the activity as a cancellation.
     */
    private PurchasesUpdatedListener purchasesUpdatedListener = new PurchasesUpdatedListener() {
        @Override
        public void onPurchasesUpdated(BillingResult billingResult, List<Purchase> list) {
            if(billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK && list != null){
                GetPurchases();
            }
            else if(billingResult.getResponseCode() == BillingClient.BillingResponseCode.USER_CANCELED){
                //User Canceled.
                Log.i("BillingDebug", "User Canceled Flow");
                mActivity.PurchaseFlowCancelled();
            }
            else {
                //Other Codes.
                Log.i("BillingDebug", "Unknown Purchase Update Error");
                mActivity.PurchaseFlowCancelled();
            }
        }
    };


    public DaltelorBillingInterface(MainActivity activity)
    {
        mActivity = activity;

        billingClient = BillingClient.newBuilder(mActivity.getApplicationContext())
                .setListener(purchasesUpdatedListener)
                .enablePendingPurchases()
                .build();


        // Both setup callbacks are empty, so readiness is not reported and a disconnect is not
        // handled here. The query and purchase methods depend on the connection being up by the
        // time they are called.
        billingClient.startConnection(new BillingClientStateListener() {
            @Override
            public void onBillingSetupFinished(BillingResult billingResult) {
            }

            @Override
            public void onBillingServiceDisconnected() {
            }
        });
    }


    public void GetSkuDetail() {

        QueryProductDetailsParams queryProductDetailsParams =
                QueryProductDetailsParams.newBuilder()
                        .setProductList(
                                ImmutableList.of(
                                        QueryProductDetailsParams.Product.newBuilder()
                                                .setProductId(MonthlyProductID)
                                                .setProductType(BillingClient.ProductType.SUBS)
                                                .build(),
                                        QueryProductDetailsParams.Product.newBuilder()
                                                .setProductId(YearlyProductID)
                                                .setProductType(BillingClient.ProductType.SUBS)
                                                .build()))
                        .build();

        billingClient.queryProductDetailsAsync(
                queryProductDetailsParams,
                new ProductDetailsResponseListener() {
                    @Override
                    public void onProductDetailsResponse(BillingResult billingResult, List<ProductDetails> productDetailsList) {
                        // This cache is what StartPurchaseProduct searches. It is replaced on
                        // every response, including an empty one.
                        AstroProductDetailsList = productDetailsList;


                        JSONArray arrayJSON = new JSONArray();
                        int numSubscriptions = productDetailsList.size();
                        for(int i=0;i<numSubscriptions;i++)
                        {
                            ProductDetails productDetails = productDetailsList.get(i);
                            String productName = productDetails.getProductId();
                            Log.i("BillingDebug",productName);
                            List<ProductDetails.SubscriptionOfferDetails> plans = productDetails.getSubscriptionOfferDetails();
                            for(int p=0;p<plans.size();p++)
                            {
                                Log.i("BillingDebug",plans.get(p).getBasePlanId());
                                Log.i("BillingDebug",plans.get(p).getOfferToken());
                                // Only plain base plans: no offer and a single pricing phase.
                                if(plans.get(p).getOfferId() == null)
                                {
                                    // Only a plan that passes both checks yields an entry. For
                                    // example, a monthly base plan with no offer id and one phase
                                    // formatted as "$4.99" becomes
                                    // {"ProductName":"daltelor_pro_monthly","ProductPrice":"$4.99"}.
                                    // A plan carrying an offer id is skipped, as is one with
                                    // several pricing phases.
                                    if(plans.get(p).getPricingPhases().getPricingPhaseList().size() == 1)
                                    {
                                        JSONObject sub = new JSONObject();
                                        try {
                                            sub.put("ProductName",productName);
                                            sub.put("ProductPrice", plans.get(p).getPricingPhases().getPricingPhaseList().get(0).getFormattedPrice());
                                            arrayJSON.put(sub);
                                        } catch (JSONException e) {
                                            // A failed put only prints the trace, so that plan is
                                            // left out of the array while the loop continues.
                                            e.printStackTrace();
                                        }
                                    }
                                }
                            }
                        }
                        // With both products each having one plain base plan, the activity
                        // receives a two-element array. If no plan matches, it receives "[]".
                        String subscriptionString = arrayJSON.toString();
                        mActivity.DeliverSubscriptionSkuDetails(subscriptionString);
                    }
                }
        );
    }

    /**
     * ProductID is compared with the product ids returned by the query, such as
     * "daltelor_pro_yearly", not with the Product_ID field. An unknown id or a missing cache
     * launches nothing. The offer token is taken from the first entry of the product's offer list,
     * without the base-plan filter that GetSkuDetail applies.
     */
    public void StartPurchaseProduct(String ProductID)
    {
        if(AstroProductDetailsList != null) {
            for (int i = 0; i < AstroProductDetailsList.size(); i++) {

                if (AstroProductDetailsList.get(i).getProductId().equals(ProductID)) {
                    List<ProductDetails.SubscriptionOfferDetails> plans = AstroProductDetailsList.get(i).getSubscriptionOfferDetails();
                    ImmutableList productDetailsParamsList =
                            ImmutableList.of(
                                    BillingFlowParams.ProductDetailsParams.newBuilder()
                                            .setProductDetails(AstroProductDetailsList.get(i))
                                            .setOfferToken(plans.get(0).getOfferToken())
                                            .build()
                            );

                    BillingFlowParams billingFlowParams = BillingFlowParams.newBuilder()
                            .setProductDetailsParamsList(productDetailsParamsList)
                            .build();


                    // The outcome of the flow is not read from this call. It arrives later in
                    // purchasesUpdatedListener.
                    billingClient.launchBillingFlow(mActivity,billingFlowParams);
                    // Stops at the first product whose id matches, so at most one flow is launched
                    // per call.
                    break;
                }
            }
        }
    }

    /**
     * Queries the subscriptions the user currently owns. Only the first purchase in the returned
     * list is forwarded to the activity for verification, and an empty list forwards nothing.
     */
    public void GetPurchases()
    {
        billingClient.queryPurchasesAsync(QueryPurchasesParams.newBuilder().setProductType(BillingClient.ProductType.SUBS).build(), new PurchasesResponseListener() {
            @Override
            public void onQueryPurchasesResponse(BillingResult billingResult, List<Purchase> list) {
                if(list.size() > 0)
                {
                    Purchase purchase = list.get(0);
                    mActivity.PurchaseReadyForVerification(purchase);//This is where we can make sure everything got purchased Properly.
                }
            }
        });
    }
}
