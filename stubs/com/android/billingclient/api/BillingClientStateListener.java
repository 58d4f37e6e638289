// Stand-in for Google Play Billing (no store; see README).
package com.android.billingclient.api;

public interface BillingClientStateListener {
    void onBillingSetupFinished(BillingResult billingResult);

    /**
     * The stub client never calls this, unlike Play Billing, which does when its service
     * connection drops.
     */
    void onBillingServiceDisconnected();
}
