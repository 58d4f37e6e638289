/*
 * Sets up one Play Billing client when the process starts and uses it to sell a single in-app
 * product, "remove_ads". Once the connection is set up, the product's details are queried and kept
 * in productDetailsInAppList, which buyInApp needs before it can open the purchase screen.
 * Purchases arrive on two paths: the purchase listener after a flow, and the query in runOnResume.
 * Both go through handlePurchases, which stores the "remove_ads" preference through SettingsHelper
 * and calls the one registered OnPurchaseUpdated.
 */
package com.ixvoro.photo.rhinoplasty.nose.editor;

import android.app.Activity;
import android.app.Application;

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
import com.zentenia.lib.SettingsHelper;

import java.util.Collections;
import java.util.List;

public class MyApplication extends Application {

    /**
     * Called from handlePurchases once for every purchase found in the PURCHASED state, after the
     * preference has already been written.
     */
    public interface OnPurchaseUpdated {
        void update();
    }

    /**
     * Null until the details query answers, then replaced by each answer; buyInApp takes element
     * 0.
     */
    public List<ProductDetails> productDetailsInAppList;
    /**
     * Package-private, so code in this package, the tests included, can reach the client.
     */
    BillingClient billingClient;
    private OnPurchaseUpdated onPurchaseUpdated;

    @Override
    public void onCreate() {
        super.onCreate();
        // Purchases made through launchBillingFlow come back here, and a null list is ignored by
        // handlePurchases.
        billingClient = BillingClient.newBuilder(this).setListener(new PurchasesUpdatedListener() {
            @Override
            public void onPurchasesUpdated(BillingResult billingResult, List<Purchase> purchases) {
                handlePurchases(purchases);
            }
        }).enablePendingPurchases().build();
        // The details query waits for setup to finish, and it runs whatever result code the setup
        // reports.
        billingClient.startConnection(new BillingClientStateListener() {
            @Override
            public void onBillingSetupFinished(BillingResult billingResult) {
                loadProductDetails();
            }

            @Override
            public void onBillingServiceDisconnected() {
            }
        });
    }

    /**
     * Asks for one INAPP product whose id is the same string as the preference key that
     * handlePurchases writes.
     */
    private void loadProductDetails() {
        QueryProductDetailsParams params = QueryProductDetailsParams.newBuilder()
                .setProductList(Collections.singletonList(QueryProductDetailsParams.Product.newBuilder()
                        .setProductId("remove_ads")
                        .setProductType(BillingClient.ProductType.INAPP)
                        .build()))
                .build();
        billingClient.queryProductDetailsAsync(params, new ProductDetailsResponseListener() {
            @Override
            public void onProductDetailsResponse(BillingResult billingResult, List<ProductDetails> list) {
                // Each reply replaces the whole list.
                productDetailsInAppList = list;
            }
        });
    }

    public void setOnPurchaseUpdated(OnPurchaseUpdated onPurchaseUpdated) {
        this.onPurchaseUpdated = onPurchaseUpdated;
    }

    /**
     * Queries the owned in-app purchases, so a purchase not delivered through the purchase
     * listener still sets the flag.
     */
    public void runOnResume() {
        billingClient.queryPurchasesAsync(BillingClient.ProductType.INAPP, new PurchasesResponseListener() {
            @Override
            public void onQueryPurchasesResponse(BillingResult billingResult, List<Purchase> purchases) {
                handlePurchases(purchases);
            }
        });
    }

    /**
     * Needs productDetailsInAppList loaded and non-empty, since it buys element 0, the
     * "remove_ads" product.
     */
    public void buyInApp(Activity activity) {
        BillingFlowParams params = BillingFlowParams.newBuilder()
                .setProductDetailsParamsList(Collections.singletonList(BillingFlowParams.ProductDetailsParams.newBuilder()
                        .setProductDetails(productDetailsInAppList.get(0))
                        .build()))
                .build();
        billingClient.launchBillingFlow(activity, params);
    }

    /**
     * Pending and other states are skipped. Each purchased item rewrites the flag and fires the
     * callback, so two such purchases notify twice.
     */
    private void handlePurchases(List<Purchase> purchases) {
        if (purchases == null) {
            return;
        }
        for (Purchase purchase : purchases) {
            if (purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED) {
                SettingsHelper.setBoolean(this, "remove_ads", true);
                if (onPurchaseUpdated != null) {
                    onPurchaseUpdated.update();
                }
            }
        }
    }
}
