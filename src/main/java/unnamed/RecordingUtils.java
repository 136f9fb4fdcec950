/*
 * Static helpers for recordings: time formatting, renames, dialogs, screen width, a saved trail of
 * function names, and moving recordings into a recycle folder. In moveToTrash the chosen items are
 * dated and trimmed to the trash size limit. Each then gets a free name in TrashFolder's folder
 * for SD-card items or in VoiceRecycle on external storage, and is renamed there and registered
 * through restoreFromTrash. removeFromTrash and restoreFromTrash each update both
 * VoiceDatabaseHelper's in-memory lists and its stored rows.
 */
package unnamed;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.support.v4.content.FileProvider;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.Window;
import android.widget.TextView;

import com.android.misoundrecorder.RecorderPreference;
import com.android.misoundrecorder.RecorderService;
import com.android.misoundrecorder.UtilsFun;
import com.zenderen.voicerecorder.gabriels.R;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;

import java.io.File;
import java.io.RandomAccessFile;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

public class RecordingUtils {
    /**
     * Width in dp; 0 means not yet measured.
     */
    public static int screenWidth = 0;
    public static final String trashDirPath = Environment.getExternalStorageDirectory().toString() + File.separator + "VoiceRecycle";
    public static ArrayList<String> pathList = new ArrayList<>();

    /**
     * Formats seconds as a UTC clock time so no zone offset shifts it: 125 gives 02:05, 3725 gives
     * 01:02:05. secondsTotal * 1000 is computed as an int, so inputs are valid only up to 2147483
     * seconds.
     */
    public static String formatTime(int secondsTotal) {
        String ret = "";
        TimeZone timeZone = TimeZone.getTimeZone("UTC");
        final SimpleDateFormat simpleDateFormat = new SimpleDateFormat("HH:mm:ss", Locale.US);
        if (secondsTotal >= 3600)/* 1 hour */
            simpleDateFormat.applyPattern("HH:mm:ss");
        else
            simpleDateFormat.applyPattern("mm:ss");
        simpleDateFormat.setTimeZone(timeZone);
        Date date = new Date(secondsTotal * 1000);
        ret = simpleDateFormat.format(date);
        return ret;
    }

    /**
     * Both names are resolved inside the folder at path; the result is File.renameTo's.
     */
    public static boolean renameFile(String path, String oldName, String newName) {
        File file = new File(path);
        File from = new File(file, oldName);
        File to = new File(file, newName);
        if (from.renameTo(to))
            return true;
        else
            return false;
    }


    /**
     * Shows a title-less dialog with a transparent window background; its close button only
     * dismisses. The dialog is returned so callers can wire its other views.
     */
    public static Dialog showChooseFileDialog(Context context) {
        final Dialog dialog = new Dialog(context);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        dialog.setContentView(R.layout.dialog_choose_file);
        TextView btnClose = (TextView) dialog.findViewById(R.id.btn_close);
        btnClose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        dialog.show();
        return dialog;
    }

    /**
     * display dialog
     *
     * @param title
     * @param msg
     */
    public static void showAlert(Context context, String title, String msg) {
        // context must be an Activity or this cast throws; no dialog is shown once the activity is
        // finishing.
        Activity activity = (Activity) context;
        if (!activity.isFinishing()) {
            AlertDialog.Builder dialog = new AlertDialog.Builder(context);
            dialog.setTitle(title);
            dialog.setMessage(msg);
            dialog.setNegativeButton(context.getString(android.R.string.ok),
                    new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface dialog,
                                            int which) {
                        }
                    }
            );
            AlertDialog alert = dialog.show();
            alert.show();
        }
    }

    /**
     * Measures once, dividing pixels by density and rounding: 1080 px at density 3.0 gives 360.
     * Later calls return the cached value whatever activity is passed.
     */
    public static int getScreenWidth(Activity activity) {
        if (screenWidth == 0) {

            DisplayMetrics displaymetrics = new DisplayMetrics();
            activity.getWindowManager().getDefaultDisplay().getMetrics(displaymetrics);
            screenWidth = Math.round(displaymetrics.widthPixels / displaymetrics.density);
        }
        return screenWidth;
    }

    /**
     * Stores names as a comma-separated list. Over 40 entries the oldest is dropped before adding,
     * so the list settles at 41. From an empty preference, split gives one empty element, so the
     * first save is ",name,", and that empty entry stays first until it is trimmed.
     */
    public static void pushLogStackTrace(Context context, String funcName){
        String trace = getLogStackTrace(context);
        List<String> stackList = new ArrayList<String>(Arrays.asList(trace.split(",")));
        if(stackList.size() > 40) {
            stackList.remove(0);
        }
        stackList.add(funcName);

        String result = "";
        if (stackList.size() > 0) {
            for (String str : stackList) {
                result = result + str + ",";
            }
        }

        setLogStackTrace(context, result);
    }

    private static String getLogStackTrace(Context context) {
        SharedPreferences sharedPrefs = context.getSharedPreferences("recorder_preference",
                Context.MODE_PRIVATE);

        return sharedPrefs.getString("pref_log_stack_trace", "");
    }

    /**
     * Overwrites the whole trail; toggleRecording passes "" to clear it.
     */
    public static void setLogStackTrace(Context context, String value) {
        SharedPreferences sharedPrefs = context.getSharedPreferences("recorder_preference",
                Context.MODE_PRIVATE);

        sharedPrefs.edit().putString("pref_log_stack_trace", value).commit();
    }

    /**
     * Returns true only when renameTo succeeded, after broadcasting both the new path and the path
     * item.getFile() gives. Exceptions are printed and yield false.
     */
    public static boolean renameRecording(Context context, RecordItem item, String path) {
        try {
            File newFile = new File(path);

            if (item.getFile().renameTo(newFile)) {
                UtilsFun.sendBroadcastFile(context, path);
                UtilsFun.sendBroadcastFile(context, item.getFile().getPath());
                return true;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * recordItem takes precedence over listItem, and both null moves nothing. Every moved item
     * gets the current minute as its created date.
     */
    public static void moveToTrash(Context context, ArrayList<RecordItem> listItem, RecordItem recordItem) {
        ArrayList<RecordItem> listMove = new ArrayList<>();

        Date dateCreated = new Date(System.currentTimeMillis());

        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd  HH:mm", Locale.getDefault());
        String stringDate = simpleDateFormat.format(dateCreated);

        if (recordItem != null) {
            recordItem.setCreatedDate(stringDate);
            listMove.add(recordItem);
        } else if (listItem != null) {
            for (RecordItem item : listItem) {
                item.setCreatedDate(stringDate);
                listMove.add(item);
            }
        }

        // Limit SIZE for Recycle Bin
        int lim = RecorderPreference.getSizeFileTrash(context);
        if (listMove.size() > lim) {
            sortByDate(listMove);
            while (listMove.size() > lim) {
                RecordItem item = listMove.get(lim);
                listMove.remove(item);

                File file = item.getFile();
                file.delete();
                UtilsFun.sendBroadcastFile(context, file.getPath());
                removeFromTrash(context, item);
            }

            ArrayList<RecordItem> copyTrashed = new ArrayList<>(VoiceDatabaseHelper.getInstance(context).getTrashedRecordings());
            for (RecordItem item : copyTrashed) {
                File file = item.getFile();
                file.delete();
                UtilsFun.sendBroadcastFile(context, file.getPath());
                removeFromTrash(context, item);
            }
        }

        String transferPath;
        for (RecordItem item : listMove) {
            // Items already under trashDirPath are skipped. A null target, meaning no free name
            // within 100 tries, leaves the item where it is.
            if (!item.getPath().contains(trashDirPath)) {
                if (RecorderService.pathExtSDCard != null && item.getPath().contains(RecorderService.pathExtSDCard))
                    transferPath = uniqueExtSdPath(item);
                else
                    transferPath = uniqueTrashPath(context, item);
                if (transferPath != null) {
                    if (renameRecording(context, item, transferPath)) {
                        // The description is taken from getFile before setPath changes the item's
                        // path.
                        item.setDescription(item.getFile().getParent());
                        item.setPath(transferPath);
                        restoreFromTrash(context, item);
                    }
                }
            }
        }
    }

    /**
     * Sorts in place, newest modification time first, by comparing the second item's time with the
     * first's; the same list is returned.
     */
    public static ArrayList<RecordItem> sortByDate(ArrayList<RecordItem> list) {
        Comparator comp = new Comparator() {
            public int compare(Object o1, Object o2) {

                RecordItem e1 = (RecordItem) o1;
                RecordItem e2 = (RecordItem) o2;

                return compareByModifiedDate(e1, e2);
            }

            public int compareByModifiedDate(RecordItem e1, RecordItem e2) {
                Long recentDate = (e1.getFile().lastModified());
                Long theOtherDate = (e2.getFile().lastModified());
                return theOtherDate.compareTo(recentDate);
            }
        };

        Collections.sort(list, comp);
        return list;
    }

    // unique trash path to prevent overwrite
    public static String uniqueTrashPath(Context context, RecordItem ri) {
        File file = new File(trashDirPath);
        if (!file.exists())
            file.mkdirs();
        String currentName = ri.getFile().getName();
        String fileName = currentName.substring(0, currentName.lastIndexOf("."));
        String exten = currentName.substring(currentName.lastIndexOf("."));
        RandomAccessFile r = null;
        for (int i = 0; i < 100; i++) {
            String path;
            if (i > 0) {
                path = file.getPath() + File.separator + fileName + "_" + i + exten;
            } else {
                path = file.getPath() + File.separator + ri.getFile().getName();
            }
            try {
                // A free slot is detected by the read-only open failing; a taken name's file is
                // closed again at once.
                r = new RandomAccessFile(new File(path), "r");
                r.close();
            } catch (Exception ex) {
                return path;
            }
        }
        return null;
    }

    /**
     * Removes the item from whichever in-memory list holds it, trashed list first, and deletes its
     * database row in every case.
     */
    public static void removeFromTrash(Context c, RecordItem recordItem) {
        if (VoiceDatabaseHelper.getInstance(c).getTrashedRecordings().contains(recordItem))
            VoiceDatabaseHelper.getInstance(c).getTrashedRecordings().remove(recordItem);
        else if (VoiceDatabaseHelper.getInstance(c).getRecordings().contains(recordItem))
            VoiceDatabaseHelper.getInstance(c).getRecordings().remove(recordItem);

        VoiceDatabaseHelper.getInstance(c).deleteRecord(recordItem);
    }


    /**
     * An item found in the recordings list is removed there and its stored trash state is updated.
     * Otherwise it is added to the trashed list and inserted as a new row.
     */
    public static void restoreFromTrash(Context c, RecordItem recordItem) {
        if (VoiceDatabaseHelper.getInstance(c).getRecordings().contains(recordItem)) {
            VoiceDatabaseHelper.getInstance(c).getRecordings().remove(recordItem);
            VoiceDatabaseHelper.getInstance(c).updateTrashState(recordItem);
        } else {
            VoiceDatabaseHelper.getInstance(c).getTrashedRecordings().add(recordItem);
            VoiceDatabaseHelper.getInstance(c).insertRecordWithoutRefresh(recordItem);
        }
    }

    /**
     * Returns false when ads are off or the width is outside 320 to 1200 dp. Otherwise it sets the
     * unit id and smart banner size and returns true; no ad request is made here.
     */
    public static boolean loadBannerAd(Activity activity, AdView adView) {
        if (!FeatureFlags.adsEnabled) {
            return false;
        }

        boolean isLoaded = false;

        int screenWidth = RecordingUtils.getScreenWidth(activity);

        if (screenWidth >= 320 && screenWidth <= 1200) {
            isLoaded = true;
            adView.setAdUnitId(activity.getString(R.string.banner_all_screen));
            adView.setAdSize(AdSize.SMART_BANNER);
        }

        return isLoaded;
    }

    /**
     * From API 24 a content URI is used, and its fixed authority must match the FileProvider
     * declared in the manifest; older versions get a file URI.
     */
    public static Uri getFileUri(Context c, File file) {
        if (Build.VERSION.SDK_INT >= 24) {
            // app packageName + ".provider"
            return FileProvider.getUriForFile(c, "com.example.voicerecorder.provider", file);
        } else {
            return Uri.fromFile(file);
        }
    }

    /**
     * From API 26 the service is started in the foreground, which requires it to call
     * startForeground soon after; null arguments are ignored.
     */
    public static void startServiceCompat(Context context, Intent intent) {
        if (context == null || intent == null) return;
        if (Build.VERSION.SDK_INT >= 26)
            context.startForegroundService(intent);
        else
            context.startService(intent);
    }

    /**
     * Same search as uniqueTrashPath but in TrashFolder.folderPath. That field must first be set
     * by initFolder, since a null folder path makes new File throw.
     */
    public static String uniqueExtSdPath(RecordItem ri) {
        File file = new File(TrashFolder.folderPath);
        if (!file.exists())
            file.mkdirs();
        String currentName = ri.getFile().getName();
        String fileName = currentName.substring(0, currentName.lastIndexOf("."));
        String exten = currentName.substring(currentName.lastIndexOf("."));
        RandomAccessFile r = null;
        for (int i = 0; i < 100; i++) {
            String path;
            if (i > 0) {
                path = file.getPath() + File.separator + fileName + "_" + i + exten;
            } else {
                path = file.getPath() + File.separator + ri.getFile().getName();
            }
            try {
                r = new RandomAccessFile(new File(path), "r");
                r.close();
            } catch (Exception ex) {
                return path;
            }
        }
        return null;
    }
}
