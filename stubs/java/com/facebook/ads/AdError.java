// Stand-in for the Facebook Audience Network SDK, which is not served here: no ad network exists, so a load never fills.
package com.facebook.ads;

public class AdError {
}
