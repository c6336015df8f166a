// Stand-in for the AppNext SDK, which is not served here: no ad network exists, so a load never fills.
package com.appnext.core.callbacks;

import com.appnext.core.AppnextAdCreativeType;

public interface OnAdLoaded {
    void adLoaded(String placementId, AppnextAdCreativeType type);
}
