package unnamed;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Counts how often the cutter's guide has opened by itself, and whether the user asked it not to
 * open again.
 */
public class LaunchCounter {

    private static final String PREFS = "cutter_guide";
    private static final String KEY_COUNT = "launch_count";
    private static final String KEY_DISMISSED = "dismissed";

    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    public static boolean isDismissed(Context context) {
        return prefs(context).getBoolean(KEY_DISMISSED, false);
    }

    public static int getCount(Context context) {
        // This is zero until the first increment.
        return prefs(context).getInt(KEY_COUNT, 0);
    }

    public static void increment(Context context) {
        // Reads the stored count and writes it back plus one. apply() stores it in the background.
        prefs(context).edit().putInt(KEY_COUNT, getCount(context) + 1).apply();
    }

    public static void dismiss(Context context) {
        // The flag is only ever set to true. Nothing here clears it.
        prefs(context).edit().putBoolean(KEY_DISMISSED, true).apply();
    }
}
