package unnamed;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

/**
 * Opens the store's search for a call recorder, the way the remove-ads row opens the pro version's
 * page.
 */
public class CallRecorderHelper {
    public static void show(Context context) {
        // startActivity throws ActivityNotFoundException if nothing can open the link.
        context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/search?q=call%20recorder&c=apps")));
    }
}
