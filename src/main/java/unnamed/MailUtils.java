package unnamed;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;

/**
 * Offers the feedback mail a limited number of times; the count is kept in preferences.
 */
public class MailUtils {
    private static final String PREF_NAME = "mail_feedback";
    private static final String KEY_COUNT = "count_offered";

    /** Opens a mail to "to" with "subject" unless it was offered "times" times already; returns whether it opened. */
    public static boolean sendMail(Context context, int times, String to, String subject) {
        SharedPreferences prefs = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
        int offered = prefs.getInt(KEY_COUNT, 0);
        // A times of zero or less never opens a mail.
        if (offered >= times) {
            return false;
        }
        Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:" + to));
        intent.putExtra(Intent.EXTRA_EMAIL, new String[]{to});
        intent.putExtra(Intent.EXTRA_SUBJECT, subject);
        // Starting an activity from a context that is not an Activity needs
        // FLAG_ACTIVITY_NEW_TASK; without it startActivity throws.
        if (!(context instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        if (intent.resolveActivity(context.getPackageManager()) == null) {
            return false;
        }
        // An offer is counted only when a mail app can take the intent. A device without one does
        // not use up the offers.
        prefs.edit().putInt(KEY_COUNT, offered + 1).apply();
        context.startActivity(intent);
        return true;
    }
}
