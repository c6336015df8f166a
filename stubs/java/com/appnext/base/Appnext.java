// Stand-in for the AppNext SDK, which is not served here: no ad network exists, so a load never fills.
package com.appnext.base;

import android.content.Context;

public class Appnext {
    public static void init(Context context) {
    }
}
