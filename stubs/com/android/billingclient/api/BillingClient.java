// Stand-in for Google Play Billing (no store; see README).
package com.android.billingclient.api;

import android.app.Activity;
import android.content.Context;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class BillingClient {

    public static final class ProductType {
        public static final String INAPP = "inapp";
    }

    private PurchasesUpdatedListener listener;
    private Purchase testPurchase;

    public static Builder newBuilder(Context context) {
        return new Builder();
    }

    /** Only a test calls this. */
    public void setTestPurchase(Purchase purchase) {
        testPurchase = purchase;
    }

    private List<Purchase> owned() {
        return testPurchase == null ? Collections.<Purchase>emptyList() : Collections.singletonList(testPurchase);
    }

    public void startConnection(BillingClientStateListener stateListener) {
        // Setup finishes here at once on the calling thread, unlike Play Billing, which binds to
        // the Play service and reports back later.
        stateListener.onBillingSetupFinished(new BillingResult());
    }

    public void queryProductDetailsAsync(QueryProductDetailsParams params, ProductDetailsResponseListener responseListener) {
        List<ProductDetails> list = new ArrayList<ProductDetails>();
        for (int i = 0; i < params.productList.size(); i++) {
            list.add(new ProductDetails());
        }
        responseListener.onProductDetailsResponse(new BillingResult(), list);
    }

    /** The flow ends at once: cancelled, or with the test's purchase. */
    public BillingResult launchBillingFlow(Activity activity, BillingFlowParams params) {
        listener.onPurchasesUpdated(new BillingResult(), owned());
        return new BillingResult();
    }

    public void queryPurchasesAsync(String productType, PurchasesResponseListener responseListener) {
        // The product type is ignored here; Play Billing returns only purchases of the asked type.
        responseListener.onQueryPurchasesResponse(new BillingResult(), owned());
    }

    public static final class Builder {
        private final BillingClient client = new BillingClient();

        public Builder setListener(PurchasesUpdatedListener listener) {
            client.listener = listener;
            return this;
        }

        public Builder enablePendingPurchases() {
            return this;
        }

        public BillingClient build() {
            return client;
        }
    }
}
