// Stand-in for the Facebook Audience Network SDK, which is not served here: no ad network exists, so a load never fills.
package com.facebook.ads;

import android.content.Context;

public class InterstitialAd implements Ad {
    private final String placementId;
    private final LoadAdConfig config = new LoadAdConfig();

    public InterstitialAd(Context context, String placementId) {
        this.placementId = placementId;
    }

    public String getPlacementId() {
        return placementId;
    }

    public void loadAd() {
    }

    public boolean isAdLoaded() {
        return false;
    }

    public void show() {
    }

    public LoadAdConfig buildLoadAdConfig() {
        return config;
    }

    public static class LoadAdConfig {
        public LoadAdConfig withAdListener(InterstitialAdListener listener) {
            return this;
        }
    }
}
