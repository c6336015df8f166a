// Stand-in for the Google Mobile Ads SDK (AdMob), which is not served here: no ad network exists, so a load never fills.
package com.google.android.gms.ads;

public class LoadAdError {
}
