// Stand-in for the Yandex Mobile Ads SDK (no ad server; see README).
package com.yandex.mobile.ads.banner;

import android.content.Context;
import android.graphics.Color;
import android.view.View;

import com.yandex.mobile.ads.common.AdRequest;

public class BannerAdView extends View {
    private String adUnitId;

    public BannerAdView(Context context) {
        super(context);
        setBackgroundColor(Color.LTGRAY);
    }

    public void setAdUnitId(String adUnitId) {
        this.adUnitId = adUnitId;
    }

    public String getAdUnitId() {
        return adUnitId;
    }

    public void setAdSize(BannerAdSize adSize) {
    }

    /**
     * Does nothing here, so the view stays a light gray box; the SDK fetches and shows a banner.
     */
    public void loadAd(AdRequest adRequest) {
    }
}
