// Stand-in for the AppLovin SDK, which is not served here: no ad network exists, so a load never fills.
package com.applovin.adview;

import com.applovin.sdk.AppLovinAdDisplayListener;
import com.applovin.sdk.AppLovinAdLoadListener;

public interface AppLovinInterstitialAdDialog {
    boolean isAdReadyToDisplay();

    void show();

    void setAdLoadListener(AppLovinAdLoadListener listener);

    void setAdDisplayListener(AppLovinAdDisplayListener listener);
}
