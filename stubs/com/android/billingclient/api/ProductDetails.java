// Stand-in for Google Play Billing (no store; see README).
package com.android.billingclient.api;

/**
 * Empty here; Play Billing's details carry the product id, title and offers.
 */
public final class ProductDetails {
}
