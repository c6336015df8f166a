// Stand-in for the AppLovin SDK, which is not served here: no ad network exists, so a load never fills.
package com.applovin.sdk;

public interface AppLovinAdDisplayListener {
    void adDisplayed(AppLovinAd ad);

    void adHidden(AppLovinAd ad);
}
