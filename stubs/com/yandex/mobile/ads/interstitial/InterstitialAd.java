// Stand-in for the Yandex Mobile Ads SDK (no ad server; see README).
package com.yandex.mobile.ads.interstitial;

import android.app.Activity;

public interface InterstitialAd {
    void show(Activity activity);
}
