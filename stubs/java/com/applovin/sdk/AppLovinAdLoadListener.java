// Stand-in for the AppLovin SDK, which is not served here: no ad network exists, so a load never fills.
package com.applovin.sdk;

public interface AppLovinAdLoadListener {
    void adReceived(AppLovinAd ad);

    void failedToReceiveAd(int errorCode);
}
