/*
 * Holds at most one loaded interstitial in a static field shared by all callers. loadInterstitial
 * fills the field when the ad loader answers, and show displays the ad and empties the field,
 * logging instead when nothing is loaded.
 */
package com.zentenia.billing.v3;

import android.app.Activity;
import android.content.Context;
import android.util.Log;

import com.yandex.mobile.ads.common.AdRequestConfiguration;
import com.yandex.mobile.ads.common.AdRequestError;
import com.yandex.mobile.ads.interstitial.InterstitialAd;
import com.yandex.mobile.ads.interstitial.InterstitialAdLoadListener;
import com.yandex.mobile.ads.interstitial.InterstitialAdLoader;

/** The interstitial ad: each loaded ad is shown once. */
public class YandexAd {
    private static InterstitialAd interstitialAd;

    /**
     * The int parameter is not read. Loading is asynchronous, so a show right after this call can
     * still find nothing.
     */
    public static void loadInterstitial(Context context, int unused, final String adUnitId) {
        InterstitialAdLoader loader = new InterstitialAdLoader(context);
        loader.setAdLoadListener(new InterstitialAdLoadListener() {
            @Override
            public void onAdLoaded(InterstitialAd ad) {
                // A newer ad replaces one not yet shown.
                interstitialAd = ad;
            }

            @Override
            public void onAdFailedToLoad(AdRequestError error) {
                Log.w("YandexAd", "load failed for " + adUnitId);
            }
        });
        loader.loadAd(new AdRequestConfiguration.Builder(adUnitId).build());
    }

    public static void show(Activity activity, String adUnitId) {
        if (interstitialAd != null) {
            interstitialAd.show(activity);
            // Cleared after showing; a second show only logs until another load lands.
            interstitialAd = null;
        } else {
            Log.i("YandexAd", "no interstitial loaded for " + adUnitId);
        }
    }
}
