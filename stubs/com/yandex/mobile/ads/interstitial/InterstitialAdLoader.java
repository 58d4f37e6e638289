// Stand-in for the Yandex Mobile Ads SDK (no ad server; see README).
package com.yandex.mobile.ads.interstitial;

import android.content.Context;

import com.yandex.mobile.ads.common.AdRequestConfiguration;
import com.yandex.mobile.ads.common.AdRequestError;

public class InterstitialAdLoader {
    private InterstitialAdLoadListener listener;

    public InterstitialAdLoader(Context context) {
    }

    public void setAdLoadListener(InterstitialAdLoadListener listener) {
        this.listener = listener;
    }

    /** With no ad server every load fails. */
    public void loadAd(AdRequestConfiguration configuration) {
        // Fails at once on the calling thread; the SDK reports back after a network request.
        listener.onAdFailedToLoad(new AdRequestError());
    }
}
