/*
 * Works out which runtime permissions recording needs on the running Android version and asks only
 * for those not yet granted. It also offers dialogs that lead to the app's settings. Requests go
 * out with code 1122 on first launch, 1133 for notifications, or the caller's own code, and the
 * activity receives the answer later. Before API 23 every check passes.
 */
package unnamed;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;

import com.zenderen.voicerecorder.gabriels.R;

import java.util.ArrayList;
import java.util.List;

/**
 * Runtime permissions for recording: the microphone, shared storage up to Android 10, and
 * notifications from Android 13. The answers arrive in the activity's onRequestPermissionsResult.
 */
public class PermissionUtils {

    /**
     * Keeps the given order; an empty list means every listed permission is granted, or none were
     * passed.
     */
    private static List<String> missing(Activity activity, String... permissions) {
        List<String> result = new ArrayList<>();
        for (String permission : permissions) {
            if (activity.checkSelfPermission(permission) != PackageManager.PERMISSION_GRANTED) {
                result.add(permission);
            }
        }
        return result;
    }

    private static String[] recordingPermissions() {
        // Below API 30 recording also needs shared storage read and write; from API 30 only the
        // microphone is requested.
        if (Build.VERSION.SDK_INT < 30) {
            return new String[]{Manifest.permission.RECORD_AUDIO,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE};
        }
        return new String[]{Manifest.permission.RECORD_AUDIO};
    }

    /** True when recording may start; otherwise asks for what is missing with requestCode. */
    public static boolean hasPermission(Activity activity, int requestCode) {
        if (Build.VERSION.SDK_INT < 23) {
            return true;
        }
        List<String> needed = missing(activity, recordingPermissions());
        if (needed.isEmpty()) {
            return true;
        }
        // The request is asynchronous, so false means the answer is still to come in
        // onRequestPermissionsResult with requestCode.
        activity.requestPermissions(needed.toArray(new String[0]), requestCode);
        return false;
    }

    public static boolean isNotificationAllowed(Activity activity) {
        if (Build.VERSION.SDK_INT >= 33) {
            return activity.checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS) == PackageManager.PERMISSION_GRANTED;
        }
        // From API 24 to 32 there is no runtime permission, so the app's notification switch
        // decides; below API 24 notifications count as allowed.
        if (Build.VERSION.SDK_INT >= 24) {
            NotificationManager manager = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
            return manager.areNotificationsEnabled();
        }
        return true;
    }

    /** Asks for the notification permission (answer: request 1133); before Android 13 opens the app's notification settings. */
    public static void showPermissionDialog(Activity activity) {
        // Below API 26 nothing happens, because the per-app notification settings action needs API
        // 26.
        if (Build.VERSION.SDK_INT >= 33) {
            activity.requestPermissions(new String[]{Manifest.permission.POST_NOTIFICATIONS}, 1133);
        } else if (Build.VERSION.SDK_INT >= 26) {
            Intent intent = new Intent(Settings.ACTION_APP_NOTIFICATION_SETTINGS);
            intent.putExtra(Settings.EXTRA_APP_PACKAGE, activity.getPackageName());
            openSettings(activity, intent);
        }
    }

    /** First launch: asks for everything the app uses at once. */
    public static void requestFirstPermission(Activity activity) {
        if (Build.VERSION.SDK_INT < 23) {
            return;
        }
        List<String> needed = missing(activity, recordingPermissions());
        // Notifications are added only from API 33, so a single system prompt covers everything;
        // nothing is requested when all are granted.
        if (Build.VERSION.SDK_INT >= 33) {
            needed.addAll(missing(activity, Manifest.permission.POST_NOTIFICATIONS));
        }
        if (!needed.isEmpty()) {
            activity.requestPermissions(needed.toArray(new String[0]), 1122);
        }
    }

    public static void showRationale(Activity activity) {
        showSettingsDialog(activity, R.string.permission_rationale);
    }

    public static void showPermissionDenied(Activity activity) {
        showSettingsDialog(activity, R.string.permission_denied);
    }

    private static void showSettingsDialog(final Activity activity, int message) {
        // Skipped while the activity is finishing, when a dialog can no longer be attached to it.
        if (activity.isFinishing()) {
            return;
        }
        new AlertDialog.Builder(activity)
                .setTitle(R.string.title_warning)
                .setMessage(message)
                .setPositiveButton(R.string.open_settings, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Opens this app's details page in system settings, where a refused
                        // permission can be granted.
                        openSettings(activity, new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                                Uri.fromParts("package", activity.getPackageName(), null)));
                    }
                })
                .setNegativeButton(android.R.string.cancel, null)
                .show();
    }

    private static void openSettings(Activity activity, Intent intent) {
        // If no activity handles the intent, the error is logged and ignored instead of crashing
        // the caller.
        try {
            activity.startActivity(intent);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
