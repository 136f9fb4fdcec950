package unnamed;

import android.content.Context;

import com.google.android.gms.ads.MobileAds;

/**
 * Start-up configuration, run before the first ad loads.
 */
public class ConfigUtils {
    public static void init(Context context) {
        // Must run before the first ad request.
        MobileAds.initialize(context);
    }
}
