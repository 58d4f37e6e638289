// Stand-in for the Yandex Mobile Ads SDK (no ad server; see README).
package com.yandex.mobile.ads.common;

public final class AdRequestConfiguration {

    public static final class Builder {

        /**
         * The ad unit id is dropped here; Yandex's configuration keeps it.
         */
        public Builder(String adUnitId) {
        }

        public AdRequestConfiguration build() {
            return new AdRequestConfiguration();
        }
    }
}
