// Stand-in for the Yandex Mobile Ads SDK (no ad server; see README).
package com.yandex.mobile.ads.common;

/**
 * Empty here; Yandex's error carries a code and a description.
 */
public final class AdRequestError {
}
