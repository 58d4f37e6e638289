// Stand-in for Google Play Billing (no store; see README).
package com.android.billingclient.api;

public class Purchase {

    public static final class PurchaseState {
        public static final int PURCHASED = 1;
    }

    private final int purchaseState;

    /** Only a test makes one. */
    public Purchase(int purchaseState) {
        // Play Billing builds a purchase from its JSON and signature, not from a bare state.
        this.purchaseState = purchaseState;
    }

    public int getPurchaseState() {
        return purchaseState;
    }
}
