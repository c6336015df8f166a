// Stand-in for the AppNext SDK, which is not served here: no ad network exists, so a load never fills.
package com.appnext.core.callbacks;

public interface OnAdClosed {
    void onAdClosed();
}
