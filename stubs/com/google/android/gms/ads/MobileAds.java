// Stand-in for the ad SDK's MobileAds (com.google.android.gms.ads), which no registry serves: there is nothing to start.
package com.google.android.gms.ads;

import android.content.Context;

public class MobileAds {
    public static void initialize(Context context) {
    }
}
