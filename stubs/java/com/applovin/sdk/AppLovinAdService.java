// Stand-in for the AppLovin SDK, which is not served here: no ad network exists, so a load never fills.
package com.applovin.sdk;

public class AppLovinAdService {
    public void loadNextAd(AppLovinAdSize size, AppLovinAdLoadListener listener) {
    }
}
