/*
 * Main recording screen. It starts, pauses and stops recordings through RecordingController and
 * RecorderService, and shows their state in buttons, a timer, a file-size label, an amplitude
 * visualizer and a row of bookmarks. Background code reaches the screen in two ways: the static
 * postMessage, which passes numbered messages to a RecorderMessageHandler created on the UI
 * thread, and three broadcast receivers registered in onCreate and removed in onDestroy. onCreate
 * sets the theme before the layout, creates the handler, binds the views and, if a recording is
 * already running, rebuilds the UI from the service's static state. After a stop, the file is
 * either stored directly or offered for renaming, then inserted into the recordings database while
 * an image flies to the file-list tab.
 */
package com.zenderen.voicerecorder.gabriels;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.DialogInterface.OnDismissListener;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.TypedArray;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.text.InputType;
import android.util.Log;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.view.animation.TranslateAnimation;
import android.view.inputmethod.InputMethodManager;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.android.misoundrecorder.Recorder;
import com.android.misoundrecorder.RecorderPreference;
import com.android.misoundrecorder.RecorderService;
import com.android.misoundrecorder.UtilsFun;
import com.zenderen.voicerecorder.gabriels.soundvisualizer.RecorderVisualizerView;
import com.zenderen.voicerecorder.gabriels.wav.RecordServiceWAV;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;

import java.io.File;
import java.util.Locale;

import unnamed.FeatureFlags;
import unnamed.LoadRecordingsTask;
import unnamed.VoiceDatabaseHelper;
import unnamed.HideOnAnimationEndListener;
import unnamed.PermissionUtils;
import unnamed.RecordingUtils;
import unnamed.RecordingController;
import unnamed.MailUtils;
import unnamed.ConfigUtils;

public class MainActivity extends Activity {

    private ImageView playCurrentButton, pauseButton, recordStartButton, trashButton, animationImage, swipeLeftButton, swipeRightButton, settingTab, infoTab, fileListTab;

    private TextView elapsedTimeText, fileSizeText, addBookmarkButton, remainSpaceText;

    private LinearLayout bookmarkLayout;

    private HorizontalScrollView bookmarkScroll;

    /**
     * Prefix for the remaining-space label, read from resources in onCreate and joined with the
     * service's memory and time strings in onResume and updateStorageInfo.
     */
    private String storageInfoText = "";

    private String storageRootPath;

    private Context context;

    private AlertDialog exitDialog;

    private RelativeLayout pauseLayout;

    private AdView bannerAd;

    /**
     * Screen coordinates (x, y) of the record button, filled once after the first layout pass;
     * flyToFileList starts its animation from here and sees {0, 0} if it runs before that pass.
     */
    private int[] recordStartLocation = new int[2];

    /**
     * Screen coordinates of the file-list tab, captured the same way; the fly animation aims at
     * this tab.
     */
    private int[] fileListLocation = new int[2];

    /**
     * Set in onDestroy so that messages still queued for this instance's handler are ignored once
     * the screen is gone.
     */
    private boolean isDestroyed;

    /**
     * File name with extension that the rename dialog opened with; the OK handler compares the
     * typed name against it and passes it to renameFile as the old name.
     */
    private String currentFileName;

    /**
     * The most recently created activity, set on each onCreate and returned by getInstance.
     */
    private static MainActivity instance;

    private RecorderVisualizerView visualizer;

    /**
     * Static so that code holding no activity reference can post through postMessage; each
     * onCreate replaces it with the handler of the newest instance.
     */
    private static Handler messageHandler;

    /**
     * Sends code what with value in arg1 to the current handler, and does nothing before the first
     * onCreate. The handler was built on the UI thread, so handleMessage runs there whatever
     * thread calls this. For example, postMessage(6, 0) refreshes the timer and size labels.
     */
    public static void postMessage(int what, int value) {
        if (messageHandler != null) {
            Message msg = Message.obtain(null, what);
            msg.arg1 = value;
            messageHandler.sendMessage(msg);
        }
    }

    /**
     * Inner class so it can reach the activity's views directly; the no-argument Handler
     * constructor binds it to the looper of the creating thread, which is the UI thread because
     * onCreate builds it.
     */
    @SuppressLint("HandlerLeak")
    class RecorderMessageHandler extends Handler {

        public RecorderMessageHandler() {
        }

        @Override
        public void handleMessage(Message msg) {
            if (isDestroyed) {
                return;
            }
            // Codes: 0 switches the controls to the recording layout, 2 returns them to idle and
            // saves or offers renaming, 3 shows an error chosen by arg1, 4 and 5 hide or refresh
            // the free-space label, 6 ticks the timer, 28 and 29 show storage dialogs, 30 and 31
            // feed the visualizer, 99 clears bookmarks and amplitudes. Code 1 and unknown codes do
            // nothing.
            switch (msg.what) {
                case 0:
                    addBookmarkButton.setVisibility(View.VISIBLE);
                    playCurrentButton.setEnabled(false);
                    playCurrentButton.setAlpha(0.5f);
                    pauseButton.setEnabled(true);
                    pauseLayout.setEnabled(true);
                    // Stops any pause blinking left from an earlier pause, so the button shows
                    // steadily while recording.
                    blinkPauseButton(1);
                    // Styled attributes resolve against the theme set in onCreate, so the stop
                    // icon follows the current theme.
                    recordStartButton.setImageResource(obtainStyledAttributes(new int[]{R.attr.IconStopRecordMain}).getResourceId(0, 0));
                    break;
                case 1:
                    break;
                case 2:
                    addBookmarkButton.setVisibility(View.INVISIBLE);
                    // Puts the controls back to idle: play enabled, blinking stopped and the start
                    // icon shown.
                    onRecordingStarted();
                    // When no new name is asked for, the file keeps its generated name and goes
                    // into the database at once; otherwise the rename dialog stores it when it is
                    // dismissed.
                    if (!RecorderPreference.getAskForNewName(context)) {
                        if (RecordingController.currentFile != null) {
                            RecordingController.currentFile.setPath(RecorderService.getFilePath());
                            VoiceDatabaseHelper.getInstance(context).insertRecord(RecordingController.currentFile);
                        }
                        flyToFileList(animationImage);
                        Toast.makeText(context, getString(R.string.file) + " " + RecorderService.getFilePath() + " " + getString(R.string.file_was_saved), Toast.LENGTH_SHORT).show();
                    } else {
                        // When the service has no path, no dialog is shown and nothing is stored
                        // in the database.
                        if (RecorderService.getFilePath() != null) {
                            showRenameDialog(RecorderService.getFilePath());
                        }
                    }
                    break;
                case 3:
                    if (msg != null) {
                        String msgErrorString;
                        String msgTitle;
                        // arg1 picks the text: 1 and 2 give the two storage-card warnings, and any
                        // other value gives the storage-full warning; all three share the same
                        // title.
                        if (msg.arg1 == 1) {
                            msgErrorString = context.getResources().getString(R.string.check_your_ad_card);
                            msgTitle = context.getString(R.string.title_warning);
                        } else if (msg.arg1 == 2) {
                            msgErrorString = context.getResources().getString(R.string.insert_sd_card);
                            msgTitle = context.getString(R.string.title_warning);
                        } else {
                            msgErrorString = context.getResources().getString(R.string.storage_is_full);
                            msgTitle = context.getString(R.string.title_warning);
                        }
                        showMessageDialog(msgTitle, msgErrorString);
                    }
                    // The drawn amplitudes of the failed take are dropped after the dialog opens.
                    visualizer.clearAmplitudes();
                    break;
                case 4:
                    showNoFreeSpaceInfo();
                    break;
                case 5:
                    if (msg != null) {
                        // arg1 is the card state; updateStorageInfo shows the external-card
                        // figures for 1 and the internal ones for anything else.
                        updateStorageInfo(msg.arg1);
                    }
                    break;
                case 6:
                    updateTimeAndSize();
                    break;
                case 28:
                    showSdCardDialog();
                    break;
                case 29:
                    showMessageDialog(getResources().getString(R.string.title_warning), getResources().getString(R.string.error_cant_save_file_sd_card));
                    break;
                case 30:
                    // Clears the previous take's bookmarks, controls and amplitudes before the
                    // first amplitude of the new one, carried in arg1, is drawn.
                    clearBookmarks();
                    onRecordingStarted();
                    visualizer.clearAmplitudes();
                    // falls through to the visualizer update
                case 31:
                    if (msg != null) {
                        // arg1 is an int amplitude widened to float; each message appends one
                        // value and redraws the view.
                        updateVisualizer(msg.arg1);
                    }
                    break;
                case 99:
                    clearBookmarks();
                    visualizer.clearAmplitudes();
                    break;
            }
        }
    }

    /**
     * Start/stop toggle. The button is disabled for 500 ms after each tap, so a quick double tap
     * cannot start and stop in one go.
     */
    OnClickListener recordStartClickListener = new OnClickListener() {
        @Override
        public void onClick(View v) {

            recordStartButton.setEnabled(false);
            recordStartButton.postDelayed(new Runnable() {
                @Override
                public void run() {
                    recordStartButton.setEnabled(true);
                }
            }, 500);
            if (!RecorderService.isRecording()) {          // StartRecord
                // If hasPermission reports false, the tap ends here; for request code 1199,
                // onRequestPermissionsResult starts the recording only when every result comes
                // back granted.
                if (!PermissionUtils.hasPermission(MainActivity.this, 1199)) {
                    return;
                }
                // The notification prompt replaces the start only when notifications are blocked
                // and the stored counter is exactly 2; any other counter value goes on to start
                // recording.
                if (!PermissionUtils.isNotificationAllowed(MainActivity.this) && RecorderPreference.getCountRecoder(context) == 2) {
                    RecorderPreference.setCountRecoder(context);
                    PermissionUtils.showPermissionDialog(MainActivity.this);
                    return;
                }
                // Amplitudes and bookmarks of the previous take are cleared before
                // toggleRecording, so the new recording starts with an empty display.
                visualizer.clearAmplitudes();
                clearBookmarks();
                RecordingController.toggleRecording(getApplicationContext());
                RecorderPreference.setCountRecoder(context);
            } else {                                                           // StopRecord
                RecordingController.stopRecording(context);
            }
        }
    };

    OnClickListener fileListClickListener = new OnClickListener() {
        @Override
        public void onClick(View v) {
            startActivity(new Intent(context, ListFileActivity.class));
        }
    };

    OnClickListener settingClickListener = new OnClickListener() {
        @Override
        public void onClick(View v) {
            startActivity(new Intent(context, SettingActivity.class));
        }
    };

    /**
     * Pause/resume toggle, locked for 700 ms per tap, that acts only while a recording runs. A
     * running take is paused, the bookmark button hidden and the pause button set blinking. A
     * paused take is resumed through RecordingController.onRecordingStarted and the button made
     * visible.
     */
    OnClickListener pauseClickListener = new OnClickListener() {
        @Override
        public void onClick(View v) {
            // The layout and the button share this listener, so both are disabled and re-enabled
            // together.
            pauseLayout.setEnabled(false);
            pauseButton.setEnabled(false);
            pauseButton.postDelayed(new Runnable() {
                @Override
                public void run() {
                    pauseButton.setEnabled(true);
                    pauseLayout.setEnabled(true);
                }
            }, 700);
            if (RecorderService.isRecording()) {
                if (RecorderService.recordingState != RecorderService.STATE_PAUSE) {
                    RecordingController.pauseRecording(context);
                    addBookmarkButton.setVisibility(View.INVISIBLE);
                    blinkPauseButton(0);
                } else {
                    RecordingController.onRecordingStarted(context);
                    pauseButton.setVisibility(View.VISIBLE);
                }
            }
        }
    };

    OnClickListener playClickListener = new OnClickListener() {
        @Override
        public void onClick(View v) {
            // Playback opens once the current file has been given its path, with or without
            // bookmarks; before that the tap does nothing.
            if (RecordingController.currentFile == null || RecordingController.currentFile.getPath() == null) {
                return;
            }
            try {
                // The whole current recording object goes to the player as a serializable extra
                // under EXTRACT_FILE_INFO; any exception while starting the player is swallowed
                // and the tap has no effect.
                Intent intent = new Intent(context, PlayerActivity.class);
                Bundle bundleUri = new Bundle();
                bundleUri.putSerializable("EXTRACT_FILE_INFO", RecordingController.currentFile);
                intent.putExtras(bundleUri);
                startActivity(intent);
            } catch (Exception e) {
            }
        }
    };

    OnClickListener infoClickListener = new OnClickListener() {
        @Override
        public void onClick(View v) {
            startActivity(new Intent(context, InfoActivity.class));
        }
    };

    /**
     * Set when onBackPressed reports a sent feedback mail; the next onResume then closes the
     * activity.
     */
    boolean finishOnResume = false;

    /**
     * Must run after setContentView, because every lookup reads the inflated layout; it also wires
     * every click listener declared as a field.
     */
    @SuppressWarnings("deprecation")
    private void bindViews() {

        playCurrentButton = (ImageView) findViewById(R.id.btn_play_current_record);
        pauseLayout = (RelativeLayout) findViewById(R.id.layout_pause_record);
        bookmarkLayout = (LinearLayout) findViewById(R.id.ln_bookmark);
        addBookmarkButton = (TextView) findViewById(R.id.tv_add_bookmark);
        bookmarkScroll = (HorizontalScrollView) findViewById(R.id.horiz_bookmark);
        pauseButton = (ImageView) findViewById(R.id.btn_pause_record);
        animationImage = (ImageView) findViewById(R.id.image_animation);
        settingTab = (ImageView) findViewById(R.id.tab_setting);
        infoTab = (ImageView) findViewById(R.id.tab_info_app);
        recordStartButton = (ImageView) findViewById(R.id.btn_record_start);
        fileSizeText = (TextView) findViewById(R.id.tv_record_file_size);
        fileSizeText.setClickable(false);
        visualizer = (RecorderVisualizerView) findViewById(R.id.visualizer);
        fileListTab = (ImageView) findViewById(R.id.tab_file_list);
        elapsedTimeText = (TextView) findViewById(R.id.tv_elapse_time);
        remainSpaceText = (TextView) findViewById(R.id.recoder_remain);
        swipeLeftButton = (ImageView) findViewById(R.id.iv_swipe_left);
        swipeRightButton = (ImageView) findViewById(R.id.iv_swipe_right);
        trashButton = (ImageView) findViewById(R.id.tab_list_trash);
        trashButton.setOnClickListener(trashClickListener);
        swipeLeftButton.setOnClickListener(scrollLeftClickListener);
        swipeRightButton.setOnClickListener(scrollRightClickListener);
        addBookmarkButton.setOnClickListener(bookmarkClickListener);
        pauseLayout.setOnClickListener(pauseClickListener);
        pauseButton.setOnClickListener(pauseClickListener);
        pauseButton.setSoundEffectsEnabled(false);
        pauseLayout.setSoundEffectsEnabled(false);
        infoTab.setOnClickListener(infoClickListener);
        playCurrentButton.setOnClickListener(playClickListener);
        recordStartButton.setOnClickListener(recordStartClickListener);
        fileListTab.setOnClickListener(fileListClickListener);
        settingTab.setOnClickListener(settingClickListener);

        // Layout can run many times, so each global-layout listener removes itself on its first
        // call and records the view's screen position only once.
        recordStartButton.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {

            @Override
            public void onGlobalLayout() {
                recordStartButton.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                recordStartButton.getLocationOnScreen(recordStartLocation);
            }
        });

        fileListTab.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {

            @Override
            public void onGlobalLayout() {
                fileListTab.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                fileListTab.getLocationOnScreen(fileListLocation);
            }
        });

        // When the activity is recreated during a recording, the start button shows the stop icon
        // from the beginning.
        if (RecorderService.isRecording()) {
            recordStartButton.setImageResource(obtainStyledAttributes(new int[]{R.attr.IconStopRecordMain}).getResourceId(0, 0));
        }
        // test app
        ImageView test = (ImageView) findViewById(R.id.tab_test);
        test.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // The loop only ends when i overflows to a negative int, about 2.1 billion
                // iterations, so it runs on its own thread, not the UI thread.
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        for (int i = 1; i > 0; i++) {
                            if (RecorderService.elapsedSeconds > 5 && i % 100 == 0) {
                                Log.d("Util", "Temp: " + i);
                            }
                        }
                    }
                }).start();
            }
        });
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The no-title feature has to be requested before setContentView, since the framework
        // rejects the request once content is set.
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        // The theme is applied before setContentView, so the layout and later
        // obtainStyledAttributes lookups use it; values 0 to 2 all select the same style, and any
        // other value keeps the manifest theme.
        switch (RecorderPreference.getThemeApplication(MainActivity.this)) {
            case 0:
                setTheme(R.style.My_Theme_Light);
                break;
            case 1:
                setTheme(R.style.My_Theme_Light);
                break;
            case 2:
                setTheme(R.style.My_Theme_Light);
                break;
            default:
                break;
        }
        setContentView(R.layout.activity_main);
        isDestroyed = false;
        context = MainActivity.this;
        instance = MainActivity.this;

        // Replaces any handler left by an older instance, so postMessage from this point reaches
        // this screen.
        messageHandler = new RecorderMessageHandler();

        // A stored counter of -1 triggers the first-run permission request; otherwise permission
        // is checked with request code 1122, which onRequestPermissionsResult does not handle.
        if (RecorderPreference.getCountRecoder(context) == -1) {
            PermissionUtils.requestFirstPermission(this);
            RecorderPreference.setCountRecoder(context);
        } else {
            PermissionUtils.hasPermission(MainActivity.this, 1122);
        }
        new LoadRecordingsTask(context).execute();
        // All three receivers are unregistered in onDestroy, so each instance registers and
        // removes its own set.
        registerAppReceiver(appReceiver, new IntentFilter("com.zenderen.voicerecorder.gabriels.broadcast"));
        registerAppReceiver(conflictReceiver, new IntentFilter("com.zenderen.voicerecorder.gabriels.broadcast.conflict"));
        registerAppReceiver(recordingStateReceiver, new IntentFilter("com.android.misoundrecorder.broadcast"));
        bindViews();
        storageRootPath = Environment.getExternalStorageDirectory().toString();
        UtilsFun.creatFolderExtSDCard(context, storageRootPath);
        // Copies the saved location from preferences into the service's static field, which
        // onResume compares with the external-card path.
        RecorderService.pathLocationTemp = RecorderPreference.getPathCurrent(MainActivity.this);
        storageInfoText = getString(R.string.storage_infomation);
        // Any exception while computing the remaining recording time is answered, on API 23 and
        // higher, with the permission rationale dialog.
        try {
            RecordingController.updateRemainingTime(context);
        }
        catch (Exception e) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                PermissionUtils.showRationale(MainActivity.this);
            }
        }

        if (RecorderPreference.getExtension(context) == RecorderPreference.EXTENSION_WAV) {
            if (RecorderService.isRecording()) {
                // For WAV recording the pause state is read from the recorder itself: any state
                // other than paused restarts the timer, and the paused state shows the frozen time
                // and size with a blinking pause button.
                if (RecordServiceWAV.getInstance().getRecorder().getState() != RecordServiceWAV.WavRecorder.STATE_PAUSED) {
                    RecordingController.startTimer(context);
                    addBookmarkButton.setVisibility(View.VISIBLE);
                } else {
                    elapsedTimeText.setText("" + RecordingUtils.formatTime(RecorderService.elapsedSeconds));
                    fileSizeText.setText("" + formatFileSize(UtilsFun.getFileSize(context, 0)));
                    blinkPauseButton(0);
                }
                // Play stays disabled while a take runs, whatever its state.
                playCurrentButton.setEnabled(false);
            } else {
                // With no running take there is nothing to pause.
                pauseButton.setEnabled(false);
            }
        } else {
            // Other formats read the pause state from RecorderService.recordingState and restore
            // the same UI as the WAV branch.
            if (RecorderService.isRecording()) {
                if (RecorderService.recordingState != RecorderService.STATE_PAUSE) {
                    RecordingController.startTimer(context);
                    addBookmarkButton.setVisibility(View.VISIBLE);
                } else {
                    elapsedTimeText.setText("" + RecordingUtils.formatTime(RecorderService.elapsedSeconds));
                    fileSizeText.setText("" + formatFileSize(UtilsFun.getFileSize(context, 0)));
                    blinkPauseButton(0);
                }
                playCurrentButton.setEnabled(false);
            } else {
                pauseButton.setEnabled(false);
            }
        }
        // Play is also disabled when the service has no usable path, and any exception while
        // reading it has the same result.
        try {
            if (RecorderService.getFilePath().isEmpty() || RecorderService.getFilePath() == null) {
                playCurrentButton.setEnabled(false);
            }
        } catch (Exception e) {
            playCurrentButton.setEnabled(false);
        }
        try {
            // A failure in ConfigUtils.init is ignored, so the screen still opens.
            ConfigUtils.init(context);
        } catch (Exception e) {
        }
        // Redraws the bookmarks kept in RecordingController, so a recreated activity shows those
        // of the running take.
        refreshBookmarks();
        // The remove-ads prompt is checked only when FeatureFlags.featureA is off, and both ads
        // are loaded only when adsEnabled is on.
        if (!FeatureFlags.featureA) {
            maybeShowRemoveAdsDialog();
        }
        if (FeatureFlags.adsEnabled) {
            loadBannerAd();
            loadExitAd();
        }
    }

    /**
     * From API 33 the receivers are registered with RECEIVER_NOT_EXPORTED, so broadcasts from
     * other apps cannot reach them; older versions have no such flag and use the two-argument
     * call.
     */
    private void registerAppReceiver(BroadcastReceiver receiver, IntentFilter filter) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(receiver, filter);
        }
    }

    /**
     * The banner stays hidden until its first ad loads. When RecordingUtils.loadBannerAd returns
     * false, it is never added to the layout or loaded, but bannerAd is still non-null, so the
     * pause, resume and destroy calls still reach it.
     */
    private void loadBannerAd() {
        LinearLayout llAds = (LinearLayout) findViewById(R.id.ll_ads);
        bannerAd = new AdView(context);
        bannerAd.setVisibility(View.GONE);
        final boolean isShowAd = RecordingUtils.loadBannerAd(MainActivity.this, bannerAd);
        if (!isShowAd) return;
        bannerAd.setAdListener(new AdListener() {
            @Override
            public void onAdLoaded() {
                bannerAd.setVisibility(View.VISIBLE);
                super.onAdLoaded();
            }
        });
        llAds.addView(bannerAd);
        AdRequest adRequest = new AdRequest.Builder().build();
        bannerAd.loadAd(adRequest);
    }

    /**
     * The notification is cancelled on leaving the screen only when nothing is recording, so a
     * running take keeps it.
     */
    @Override
    public void onPause() {
        if (!RecorderService.isRecording()) {
            cancelNotification();
        }
        if (bannerAd != null) {
            bannerAd.pause();
        }
        super.onPause();
    }

    @Override
    public void onDestroy() {
        // Set first, so handler messages handled after this point return without touching the
        // views.
        isDestroyed = true;
        unregisterReceiver(recordingStateReceiver);
        unregisterReceiver(appReceiver);
        unregisterReceiver(conflictReceiver);
        // onCreate starts the blink again if the recording is still paused.
        blinkHandler.removeCallbacks(blinkRunnable);
        if (bannerAd != null) {
            bannerAd.destroy();
        }
        super.onDestroy();
    }

    /**
     * Two paths. When exitConfirmed is set by the exit dialog's Yes through exitAfterDelay, the
     * flag is reset, the remove-ads counter is raised and the activity closes. Otherwise a
     * feedback mail is tried first. If sendMail reports success, closing waits for onResume. If
     * not, the exit dialog appears, unless its never-show-again box was ticked, in which case the
     * activity closes at once.
     */
    @Override
    public void onBackPressed() {
        if (exitConfirmed) {
            exitConfirmed = false;
            // The counter is capped at 3: for example, 2 becomes 3, and a later onCreate's
            // maybeShowRemoveAdsDialog shows the prompt and sets it to 1; a value of 3 or more is
            // left as it is.
            if (RecorderPreference.getCountShowAdsListView(context) < 3) {
                RecorderPreference.setCountShowAdsListView(context, RecorderPreference.getCountShowAdsListView(context) + 1);
            }
            super.onBackPressed();
        } else {
            boolean mailSuccess = false;
            // An exception from sendMail counts as failure and leads to the exit dialog path.
            try {
                String title = getResources().getString(R.string.title_mail);
                mailSuccess = MailUtils.sendMail(context, 1, "feedback@recorder.example", title);
            } catch (Exception e) {
                e.printStackTrace();
            }
            if (!mailSuccess) {
                SharedPreferences exitAppPref = getSharedPreferences(exitPrefName, MODE_PRIVATE);
                // The flag is the exit dialog's never-show-again checkbox; it defaults to false,
                // so the dialog keeps appearing until the box is ticked.
                boolean skipCheck = exitAppPref.getBoolean(exitSelectKey, false);
                if (!skipCheck) {
                    showExitDialog();
                } else {
                    if (RecorderPreference.getCountShowAdsListView(context) < 3) {
                        RecorderPreference.setCountShowAdsListView(context, RecorderPreference.getCountShowAdsListView(context) + 1);
                    }
                    super.onBackPressed();
                }
            } else {
                finishOnResume = true;
            }
        }
    }

    @TargetApi(23)
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        switch (requestCode) {
            // 1133 toggles recording whatever the grant result; 1199 toggles only when results
            // came back and none was denied.
            case 1133:
                RecordingController.toggleRecording(getApplicationContext());
                break;
            case 1199:
                // An empty result array, as delivered when the request is interrupted, grants
                // nothing, so recording is not toggled.
                if (grantResults.length == 0) {
                    return;
                }
                for (int result : grantResults) {
                    if (result == PackageManager.PERMISSION_DENIED) {
                        PermissionUtils.showPermissionDenied(this);
                        return;
                    }
                }
                RecordingController.toggleRecording(getApplicationContext());
                break;
        }
    }

    /**
     * If the last take's file no longer exists, the display is reset to an empty state. During a
     * recording, the checked name has .wav replaced by .temp; for example, rec.wav becomes
     * rec.temp, and names without .wav are checked unchanged.
     */
    @Override
    protected void onResume() {
        String filePath = RecorderService.getFilePath();
        // With the WAV format, the file name comes from RecordServiceWAV instead of
        // RecorderService.
        if (RecorderPreference.getExtension(context) == RecorderPreference.EXTENSION_WAV) {
            filePath = RecordServiceWAV.getFileName();
        }
        if (filePath != null) {
            String checkFilePath = filePath;
            if (RecorderService.isRecording()) {
                checkFilePath = filePath.replace(".wav", "." + "temp");
            }
            File file = new File(checkFilePath);
            if (!file.exists()) {
                visualizer.clearAmplitudes();
                visualizer.invalidate();
                clearBookmarks();
                playCurrentButton.setEnabled(false);
                elapsedTimeText.setText("00:00");
                fileSizeText.setText("0 Kb");
            }
        }
        // The free-space label is shown unless showNoFreeSpaceInfo has marked free space as not
        // computable.
        if (RecorderService.isCantCalFreeSpace == false) {
            remainSpaceText.setVisibility(View.VISIBLE);
        }
        String strPathSDCard = getResources().getString(R.string.file_path);
        // Strips the file_path string's length from the end of the external-card path to get the
        // card root; for example, a 9-character path with a 4-character suffix gives its first 5
        // characters. The card path must be at least as long as that string.
        String sdCardRoot = RecorderService.pathExtSDCard != null ? RecorderService.pathExtSDCard.substring(0, RecorderService.pathExtSDCard.length() - strPathSDCard.length()) : "";
        // External-card figures are used when the save location equals the card path or contains
        // its root; otherwise, and when no card path is known, the internal storage figures are
        // used.
        String lblAboutInforSDCard = RecorderService.pathExtSDCard != null ? ((RecorderService.pathLocationTemp.equals(RecorderService.pathExtSDCard) || RecorderService.pathLocationTemp.contains(sdCardRoot)) ? RecorderService.storageMemorySDCard + RecorderService.storageTimeSDCard : RecorderService.storageMemory + RecorderService.storageTime) : RecorderService.storageMemory + RecorderService.storageTime;
        remainSpaceText.setText(storageInfoText + " " + lblAboutInforSDCard);
        // When the preference is on, the display stays awake while this window is visible.
        if (RecorderPreference.getKeepScreenOn(this)) {
            getWindow().addFlags(android.view.WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }
        super.onResume();
        // Completes a back press that was deferred after a successful feedback mail; calling super
        // skips the exit dialog.
        if (finishOnResume) {
            super.onBackPressed();
        }
        if (bannerAd != null) {
            bannerAd.resume();
        }
    }

    /**
     * Plain warning dialog whose OK only dismisses it; the dialog is returned but callers ignore
     * it.
     */
    private AlertDialog showMessageDialog(String title, String msg) {
        AlertDialog alertError = new AlertDialog.Builder(this).setTitle(title).setMessage(msg).setIcon(android.R.drawable.ic_dialog_alert).setPositiveButton(getString(android.R.string.ok), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        }).create();
        alertError.show();
        return alertError;
    }

    /**
     * Rename dialog shown after a stop. Every way of dismissing it, whether OK, Cancel or a failed
     * rename, runs the dismiss listener, which plays the fly animation and stores the recording in
     * the database with the service's current path.
     */
    private void showRenameDialog(final String filePath) {
        final Dialog renameDialog = new Dialog(this);
        renameDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        renameDialog.getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
        renameDialog.setCanceledOnTouchOutside(false);
        // The OK handler updates the service path before it dismisses, so after a successful
        // rename this listener stores the new path, not the old one.
        renameDialog.setOnDismissListener(new OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                flyToFileList(animationImage);
                if (RecordingController.currentFile != null) {
                    RecordingController.currentFile.setPath(RecorderService.getFilePath());
                    VoiceDatabaseHelper.getInstance(context).insertRecord(RecordingController.currentFile);
                }
            }
        });
        renameDialog.setContentView(R.layout.dialog_rename_file_main); // layout dialog
        TextView btnOk = (TextView) renameDialog.findViewById(R.id.btn_ok);
        TextView btnCancel = (TextView) renameDialog.findViewById(R.id.btn_cancel);
        final EditText edtFileName = (EditText) renameDialog.findViewById(R.id.edt_file_name);
        if (edtFileName != null) {
            edtFileName.setInputType(InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
        }
        // The path must contain "/" and the name a ".". Example: "/a/b/rec1.mp3" gives directory
        // "/a/b", name "rec1.mp3", extension ".mp3" and the editable text "rec1".
        final String filePathBackup = filePath.substring(0, filePath.lastIndexOf("/"));
        currentFileName = filePath.substring(filePath.lastIndexOf("/") + 1);
        final String extensionFile = currentFileName.substring(currentFileName.lastIndexOf("."));
        String nameFile = currentFileName.substring(0, currentFileName.lastIndexOf("."));
        edtFileName.setText(nameFile);
        edtFileName.setSelection(nameFile.length()); // place the cursor after the default name

        final TextView askCheckBox = (TextView) renameDialog.findViewById(R.id.check_box_ask);
        // The ask-again toggle is hidden when the preference is already off.
        if (!RecorderPreference.getAskForNewName(context)) {
            askCheckBox.setVisibility(View.GONE);
        }

        askCheckBox.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Flips the preference on each tap; the checked icon is drawn when the preference
                // turns off and the unchecked icon when it turns back on.
                boolean isCheckAlway = RecorderPreference.getAskForNewName(context);
                if (isCheckAlway) {
                    askCheckBox.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_check_box, 0, 0, 0);
                } else {
                    askCheckBox.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_uncheck_box, 0, 0, 0);
                }
                RecorderPreference.setAskForNewName(context, !isCheckAlway);
            }
        });
        btnOk.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                InputMethodManager input = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                input.hideSoftInputFromWindow(edtFileName.getWindowToken(), 0);
                String fileName = currentFileName;
                // Leading spaces are removed, and input that is only spaces is rejected with a
                // toast while the dialog stays open.
                String inputFileName = UtilsFun.cutSpaceCharFirst(edtFileName.getText().toString());
                if (UtilsFun.isOnlySpaces(inputFileName)) {
                    String msg = getResources().getString(R.string.can_not_rename);
                    Toast.makeText(context, msg, Toast.LENGTH_SHORT).show();
                    return;
                }
                inputFileName = inputFileName + extensionFile;
                // Typing back the original name counts as saving: the file is announced through a
                // broadcast and the dialog closes without a rename.
                if (inputFileName.equals(fileName)) {
                    UtilsFun.sendBroadcastFile(context, filePath);
                    Toast.makeText(MainActivity.this, MainActivity.this.getString(R.string.file) + " " + fileName + " " + MainActivity.this.getString(R.string.file_was_saved), Toast.LENGTH_SHORT).show();
                    renameDialog.dismiss();
                    return;
                }
                inputFileName = "/" + inputFileName;
                File fCheck = new File(filePathBackup + inputFileName);
                // An existing target shows a warning and returns before dismiss, so the user can
                // enter another name.
                if (fCheck.exists()) {
                    String title = context.getString(R.string.title_warning);
                    String message = context.getString(R.string.title_warning_file_exist);
                    showMessageDialog(title, message);
                    return;
                } else if (RecordingUtils.renameFile(filePathBackup, fileName, inputFileName)) {
                    String filePathNew = filePathBackup + inputFileName;
                    UtilsFun.sendBroadcastFile(context, filePath);
                    // Both services get the new path, so later reads through either one see the
                    // renamed file. Broadcasts are sent for both the old and the new path.
                    RecorderService.setFilePath(filePathNew);
                    RecordServiceWAV.setFileName(filePathNew);
                    UtilsFun.sendBroadcastFile(context, filePathNew);
                    Toast.makeText(MainActivity.this, MainActivity.this.getString(R.string.file) + " " + filePathNew + " " + MainActivity.this.getString(R.string.file_was_saved), Toast.LENGTH_SHORT).show();
                    // Decrements the file-prefix counter but never below 0: 5 becomes 4, and 0
                    // stays 0.
                    int prefixCount = RecorderPreference.getCountPrefixFile(context) - 1 >= 0 ? RecorderPreference.getCountPrefixFile(context) - 1 : 0;
                    RecorderPreference.setCountPrefixFile(context, prefixCount);
                } else {
                    String title = context.getString(R.string.title_warning);
                    String message = context.getString(R.string.cannot_rename);
                    showMessageDialog(title, message);
                }
                renameDialog.dismiss();
            }
        });

        btnCancel.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                // Cancel keeps the generated name and only announces the file through a broadcast
                // before closing.
                UtilsFun.sendBroadcastFile(context, filePath);
                InputMethodManager input = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                input.hideSoftInputFromWindow(edtFileName.getWindowToken(), 0);
                renameDialog.dismiss();
            }
        });

        renameDialog.show();
        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        // Forces the soft keyboard open once the dialog shows; the OK and Cancel handlers hide it
        // again.
        imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);
    }

    public static String formatFileSize(long size) {
        // Sizes under 1024, including 0 and negative values, print as whole bytes; for example,
        // 512 gives "512 B".
        if (size < 1024) {
            return size + " B";
        }
        // Picks the 1024-power unit from the highest set bit: 63 minus leading zeros is floor(log2
        // size), divided by 10 gives 0 for bytes, 1 for K, 2 for M, up to 6 for E. Example: 1536
        // has bit 10 set, so unitIndex = 1 and the result is "1.5 KB".
        int unitIndex = (63 - Long.numberOfLeadingZeros(size)) / 10;
        // The unit string starts with a space so that index unitIndex lines up with the power of
        // 1024; Locale.US keeps the decimal point a dot whatever the device locale is.
        return String.format(Locale.US, "%.1f %sB", (double) size / (1L << (unitIndex * 10)), " KMGTPE".charAt(unitIndex));
    }

    private BroadcastReceiver recordingStateReceiver = new BroadcastReceiver() {
        // Acts only on the first extra present, checked in this order: is_recording, error_code,
        // is_imcoming_call.
        @Override
        synchronized public void onReceive(final Context context, final Intent intent) {
            if (intent == null)
                return;
            if (intent.hasExtra("is_recording")) {
                boolean isStart = intent.getBooleanExtra("is_recording", false);
                // true maps to the recorder's recording state and false to idle; a missing value
                // counts as false.
                int recordState = isStart ? Recorder.RECORDING_STATE : Recorder.IDLE_STATE;
                RecordingController.recorder.setState(recordState);
            } else if (intent.hasExtra("error_code")) {
                int what = intent.getIntExtra("error_code", 0);
                RecordingController.recorder.setError(what);
            } else if (intent.hasExtra("is_imcoming_call")) {
                // An incoming call returns the controls to idle and stops the timer.
                onRecordingStarted();
                RecordingController.cancelTimer();
            }
        }
    };

    /**
     * Returns the most recently created activity, or null before the first onCreate.
     */
    public static MainActivity getInstance() {
        return instance;
    }


    @Override
    protected void onStop() {
        super.onStop();
    }

    public void showNoFreeSpaceInfo() {
        // The flag it sets keeps the label hidden in onResume until updateStorageInfo clears it.
        RecorderService.isCantCalFreeSpace = true;
        remainSpaceText.setVisibility(View.INVISIBLE);
    }

    /**
     * Creates 'fly to file list' animation for the current recording
     *
     * @param animImg image that flies from the record button to the file list tab
     */
    private void flyToFileList(ImageView animImg) {
        // The image is placed at the record button, shifted right by half its width, and moved by
        // the difference between the two captured positions, adjusted by half the tab's width and
        // its full height. Example: button at (500, 1200), tab at (100, 100) sized 80 by 60 give
        // moveX 400 and moveY 1100, so the translation is (-440, -1160).
        RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        layoutParams.setMargins(recordStartLocation[0] + animImg.getWidth() / 2, recordStartLocation[1], 0, 0);
        animImg.setLayoutParams(layoutParams);
        final int moveX = recordStartLocation[0] - fileListLocation[0];
        final int moveY = recordStartLocation[1] - fileListLocation[1];
        startFlyAnimation(animImg, -(moveX + fileListTab.getWidth() / 2), -(moveY + fileListTab.getHeight()));
    }

    private void startFlyAnimation(final ImageView animImg, final int moveX, final int moveY) {
        animImg.setVisibility(View.VISIBLE);
        // The image is made visible for the 1000 ms flight; the translation is not kept after it
        // ends, and the listener receives the image when the animation finishes.
        final TranslateAnimation animation = new TranslateAnimation(0f, moveX, 0f, moveY);
        animation.setDuration(1000);
        animation.setFillAfter(false);
        animation.setAnimationListener(new HideOnAnimationEndListener(context, animImg));
        animImg.startAnimation(animation);
    }

    /**
     * Handles the conflict broadcast: the take is dropped, the controls and timer reset to zero,
     * its file deleted if it exists, and a warning shown. With WAV, the service is also marked as
     * not recording and the labels and notification are cleared here.
     */
    public void onConflictDetected() {
        clearBookmarks();
        pauseButton.setEnabled(false);
        playCurrentButton.setEnabled(false);
        recordStartButton.setImageResource(obtainStyledAttributes(new int[]{R.attr.IconStarRecordtMain}).getResourceId(0, 0));
        RecorderService.recordingState = RecorderService.STATE_START;
        RecordingController.cancelTimer();
        RecorderService.elapsedSeconds = 0;
        visualizer.clearAmplitudes();
        String filePath;
        if (RecorderPreference.getExtension(context) == RecorderPreference.EXTENSION_WAV) {
            filePath = RecordServiceWAV.getFileName();
            RecorderService.recordingState = RecorderService.STATE_START;
            RecorderService.setRecording(false);
            playCurrentButton.setEnabled(false);
            elapsedTimeText.setText("00:00");
            fileSizeText.setText("0 Kb");
            cancelNotification();
        } else {
            filePath = RecorderService.getFilePath();
        }
        File file = new File(filePath);
        if (file.exists()) {
            file.delete();
        }
        String msg = getResources().getString(R.string.noti_conflict_recorder);
        showMessageDialog(context.getString(R.string.title_warning), msg);
    }

    public BroadcastReceiver appReceiver = new BroadcastReceiver() {
        // Any broadcast on the app action returns the controls to idle and stops the timer; the
        // intent's contents are not read.
        @Override
        public void onReceive(Context context, Intent intent) {
            onRecordingStarted();
            RecordingController.cancelTimer();
        }
    };

    public BroadcastReceiver conflictReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            onConflictDetected();
        }
    };
    /**
     * Separate preferences file that holds only the exit dialog's never-show-again flag.
     */
    private final String exitPrefName = "EXIT_APP_PREF_call_recorder";
    private final String exitSelectKey = "EXIT_APP_SEL_call_recorder";
    /**
     * True only between the exit dialog's Yes and the delayed back press that uses it.
     */
    private boolean exitConfirmed = false;

    /**
     * SD-card dialog: the phone-storage button resets the save location preference to the default
     * path, and close only dismisses.
     */
    private Dialog showSdCardDialog() {
        final Dialog choosedialog = new Dialog(this);
        choosedialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        choosedialog.getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
        choosedialog.setCanceledOnTouchOutside(false);
        choosedialog.setContentView(R.layout.dialog_check_sdcard); // layout dialog
        TextView btnOk = (TextView) choosedialog.findViewById(R.id.btn_phone_storage);
        btnOk.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                RecorderPreference.setPathCurrent(context, RecorderPreference.getPathDefault(context));
                choosedialog.dismiss();

            }
        });
        TextView btnCancel = (TextView) choosedialog.findViewById(R.id.btn_close);
        btnCancel.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                choosedialog.dismiss();
            }
        });
        choosedialog.show();
        return choosedialog;
    }

    private void cancelNotification() {
        // Cancels only a notification this app posted under this id with no tag.
        int idNotification = 978250066;
        NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        notificationManager.cancel(idNotification);
    }

    /**
     * Interval in milliseconds between visibility toggles of the blinking pause button.
     */
    private int blinkDelay = 300;
    /**
     * Created when the activity is constructed on the main thread, so blink callbacks run on the
     * main looper.
     */
    private Handler blinkHandler = new Handler();
    /**
     * Toggles the pause button's visibility every blinkDelay ms and reschedules itself, so it runs
     * until blinkPauseButton(1) or onDestroy removes it.
     */
    private Runnable blinkRunnable = new Runnable() {
        @Override
        public void run() {
            if (pauseButton.isShown()) {
                pauseButton.setVisibility(View.GONE);
                // The pause layout is enabled while the button is hidden and disabled while it
                // shows, so taps on the layout register only in the hidden phase.
                pauseLayout.setEnabled(true);
                blinkHandler.postDelayed(blinkRunnable, blinkDelay);
            } else {
                pauseButton.setVisibility(View.VISIBLE);
                pauseLayout.setEnabled(false);
                blinkHandler.postDelayed(blinkRunnable, blinkDelay);
            }
        }
    };

    /**
     * Stops blinking and shows the pause button when state is 1, otherwise starts blinking it
     */
    private void blinkPauseButton(int state) {
        if (state == 1) {
            blinkHandler.removeCallbacks(blinkRunnable);
            pauseButton.setVisibility(View.VISIBLE);
        } else {
            // The first toggle comes after blinkDelay, 300 ms by default.
            blinkHandler.postDelayed(blinkRunnable, blinkDelay);
        }
    }


    /**
     * Built once when the class loads and shared by every exit ad view.
     */
    private static final AdRequest adRequest = new AdRequest.Builder().build();

    /**
     * Uses the application context, so the ad view kept in a static field holds no reference to
     * this activity.
     */
    private AdView createExitAd(Context context, AdListener adListener) {
        return createAdView(context.getApplicationContext(), context.getString(R.string.banner_med_dialog_exit), adListener);
    }

    /**
     * Builds a medium-rectangle ad with the given unit id, starts loading it at once and keeps it
     * hidden until the listener shows it.
     */
    private AdView createAdView(Context appContext, String adId, AdListener adListener) {
        AdView adView = new AdView(appContext);
        adView.setAdSize(AdSize.MEDIUM_RECTANGLE);
        adView.setAdUnitId(adId);
        adView.loadAd(adRequest);
        if (adListener != null) {
            adView.setAdListener(adListener);
        }
        adView.setVisibility(View.GONE);
        return adView;
    }

    /**
     * Static, so the preloaded exit ad is shared by all instances; each loadExitAd replaces it
     * with a fresh view.
     */
    private static AdView exitAdView;

    private void loadExitAd() {
        AdListener adListener = new AdListener() {
            @Override
            public void onAdFailedToLoad(int errorCode) {
                super.onAdFailedToLoad(errorCode);
                if (exitAdView != null) {
                    exitAdView.setVisibility(View.GONE);
                }
            }

            @Override
            public void onAdLoaded() {
                super.onAdLoaded();
                if (exitAdView != null) {
                    exitAdView.setVisibility(View.VISIBLE);
                }
            }
        };
        exitAdView = createExitAd(this, adListener);
    }

    /**
     * Exit confirmation dialog with the preloaded ad, a never-show-again checkbox, Yes to close
     * and No to stay.
     */
    private void showExitDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.msg_exit_app);
        View dialogView = getLayoutInflater().inflate(R.layout.dialog_exit_app_3, null);
        // Moves the preloaded exit ad into the dialog's container; when loadExitAd never ran,
        // exitAdView is null and nothing is attached.
        attachAdView((ViewGroup) dialogView.findViewById(R.id.ll_ads_container_exit), exitAdView);

        CheckBox skipCheckBox = (CheckBox) dialogView.findViewById(R.id.cb_never_show_again);
        // The box is saved as soon as it changes, before any button is pressed, so even choosing
        // No stops the dialog on later back presses.
        skipCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                SharedPreferences exitAppPref = getSharedPreferences(exitPrefName, MODE_PRIVATE);
                SharedPreferences.Editor edit = exitAppPref.edit();
                edit.putBoolean(exitSelectKey, isChecked);
                edit.apply();
            }
        });
        builder.setView(dialogView);

        builder.setPositiveButton(R.string.btn_yes, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                // The flag is set before the delayed back press, so that call takes the closing
                // branch of onBackPressed.
                exitConfirmed = true;
                exitDialog.dismiss();
                exitAfterDelay();
            }
        });
        builder.setNegativeButton(R.string.btn_no, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.cancel();
            }
        });
        exitDialog = builder.create();
        exitDialog.show();
    }

    /**
     * A view can have only one parent, so the ad is first detached from the container of an
     * earlier dialog by clearing that whole container. Any exception leaves the dialog without an
     * ad.
     */
    private void attachAdView(ViewGroup adContainer, AdView adView) {
        if (adView != null) {
            try {
                if (adView.getParent() != null) {
                    ((ViewGroup) adView.getParent()).removeAllViews();
                }
                adContainer.setVisibility(View.VISIBLE);
                adContainer.removeAllViews();
                adContainer.addView(adView);
            } catch (Exception e) {}
        }
    }

    /**
     * Runs onBackPressed again 150 ms later on the UI thread, after the dialog has been dismissed.
     */
    private void exitAfterDelay() {
        Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            public void run() {
                onBackPressed();
            }
        }, 150);
    }

    public void updateVisualizer(float amplitude) {
        visualizer.addAmplitude(amplitude);
        visualizer.invalidate();
    }

    /**
     * Aggregates all bookmarks from current recording file and refresh the UI
     */
    private void refreshBookmarks() {
        // Without a bookmark list the row is left as it is.
        if (RecordingController.bookmarks == null) {
            return;
        }
        // Rebuilds the whole row from bookmarks, so the views always match the stored list.
        bookmarkLayout.removeAllViews(); // remove all existing bookmarks
        LinearLayout.LayoutParams param = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        // This 15-pixel left margin matches the 15 that the scroll buttons add to a child's width.
        param.setMargins(15, 0, 0, 0);
        TypedArray a = obtainStyledAttributes(new int[]{R.attr.BgColorBookmark});
        int bookmarkDrawableId = a.getResourceId(0, 0);
        for (int bookmark = 0; bookmark < RecordingController.bookmarks.size(); bookmark++) {
            TextView textView = new TextView(context);
            textView.setText("" + RecordingUtils.formatTime(RecordingController.bookmarks.get(bookmark)));
            textView.setLayoutParams(param);
            // Theme 1 gets black text, and every other theme white.
            textView.setTextColor(RecorderPreference.getThemeApplication(context) != 1 ? getResources().getColor(R.color.white) : getResources().getColor(R.color.black));
            textView.setBackgroundResource(bookmarkDrawableId);
            bookmarkLayout.addView(textView);
        }
        // Posted so the scroll runs after the new views are laid out, keeping the newest bookmark
        // in view.
        bookmarkScroll.post(new Runnable() {
            @Override
            public void run() {
                bookmarkScroll.fullScroll(View.FOCUS_RIGHT);
            }
        });
        // The arrows appear only above six bookmarks; this method never hides them, and
        // clearBookmarks does.
        if (RecordingController.bookmarks.size() > 6) {
            swipeLeftButton.setVisibility(View.VISIBLE);
            swipeRightButton.setVisibility(View.VISIBLE);
        }
    }

    private void clearBookmarks() {
        // Empties the shared list itself, not just the row, so a later refresh stays empty.
        swipeLeftButton.setVisibility(View.INVISIBLE);
        swipeRightButton.setVisibility(View.INVISIBLE);
        if (RecordingController.bookmarks != null) {
            RecordingController.bookmarks.clear();
        }
        bookmarkLayout.removeAllViews();
    }

    /**
     * Refreshes the recording timer and file size information with current values
     */
    private void updateTimeAndSize() {
        // The size comes from UtilsFun.getFileSize with the elapsed seconds, while the
        // paused-state restore in onCreate passes 0.
        if (elapsedTimeText != null) {
            elapsedTimeText.setText("" + RecordingUtils.formatTime(RecorderService.elapsedSeconds));
        }
        if (fileSizeText != null) {
            fileSizeText.setText("" + formatFileSize(UtilsFun.getFileSize(context, RecorderService.elapsedSeconds)));
        }
    }

    /**
     * Puts the controls in the idle layout: play enabled and fully opaque, blinking stopped, start
     * icon shown. Called for codes 2 and 30, for an incoming call and for the app broadcast.
     */
    private void onRecordingStarted() {
        playCurrentButton.setEnabled(true);
        playCurrentButton.setAlpha(1.0f);
        blinkPauseButton(1);
        recordStartButton.setImageResource(obtainStyledAttributes(new int[]{R.attr.IconStarRecordtMain}).getResourceId(0, 0));
    }

    /**
     * Updates the remaining storage info
     */
    public void updateStorageInfo(int sdCardState) {
        // Clearing the flag lets onResume show the label again; a state of 1 selects the
        // external-card figures.
        RecorderService.isCantCalFreeSpace = false;
        if (!remainSpaceText.isShown()) {
            remainSpaceText.setVisibility(View.VISIBLE);
        }
        if (sdCardState == 1) {
            remainSpaceText.setText(storageInfoText + " " + RecorderService.storageMemorySDCard + RecorderService.storageTimeSDCard);
        } else {
            remainSpaceText.setText(storageInfoText + " " + RecorderService.storageMemory + RecorderService.storageTime);
        }
    }

    /**
     * A bookmark is the elapsed second count. Taps are ignored when nothing records, when no list
     * exists, when that second is already marked, or when the state is not STATE_START. Example:
     * marks at 3 and 10 give the display name "3,10," on the current recording object.
     */
    OnClickListener bookmarkClickListener = new OnClickListener() {
        @Override
        public void onClick(View v) {
            if (!RecorderService.isRecording()) {
                return;
            }
            if (RecordingController.bookmarks == null) {
                return;
            }
            if (RecordingController.bookmarks.contains(RecorderService.elapsedSeconds)) {
                return;
            }
            if (RecorderService.recordingState != RecorderService.STATE_START) {
                return;
            }
            RecordingController.bookmarks.add(RecorderService.elapsedSeconds); // store current rec time as bookmark
            String bookmarkText = "";
            for (int pos : RecordingController.bookmarks) {
                bookmarkText += pos + "" + ",";
            }
            RecordingController.currentFile.setDisplayName(bookmarkText);
            refreshBookmarks();
        }
    };

    OnClickListener scrollLeftClickListener = new OnClickListener() { // nicht sichtbar, wenn Lvl #6 oder weniger!!
        @Override
        public void onClick(View v) {
            // Moves by one bookmark width plus its 15-pixel margin; the first child must exist,
            // which holds while the arrows are visible, since they show only above six bookmarks.
            bookmarkScroll.scrollTo(bookmarkScroll.getScrollX() - (bookmarkLayout.getChildAt(0).getWidth() + 15), bookmarkScroll.getScrollY());
        }
    };

    OnClickListener scrollRightClickListener = new OnClickListener() { // nicht sichtbar, wenn Lvl #6 oder weniger!!
        @Override
        public void onClick(View v) {
            bookmarkScroll.scrollTo(bookmarkScroll.getScrollX() + (bookmarkLayout.getChildAt(0).getWidth() + 15), bookmarkScroll.getScrollY());
        }
    };

    OnClickListener trashClickListener = new OnClickListener() {
        @Override
        public void onClick(View v) {
            startActivity(new Intent(context, RecycleBinActivity.class));
        }
    };

    private void maybeShowRemoveAdsDialog() {
        // The exit path raises this counter up to 3; at exactly 3 the prompt is shown and the
        // counter goes back to 1, so two more counted exits bring it back.
        int currentAdsCount = RecorderPreference.getCountShowAdsListView(context);
        if (currentAdsCount == 3) {
            showRemoveAdsDialog();
            RecorderPreference.setCountShowAdsListView(context, 1);
        }
    }

    private void showRemoveAdsDialog() {
        final Dialog removeAdsDialog = new Dialog(this);
        removeAdsDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        removeAdsDialog.getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
        removeAdsDialog.setContentView(R.layout.dialog_remove_ads);
        TextView btnOk = (TextView) removeAdsDialog.findViewById(R.id.btn_ok);
        TextView btnCancel = (TextView) removeAdsDialog.findViewById(R.id.btn_cancel);
        btnOk.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    // Any exception from opening the store page is logged, and the dialog closes
                    // either way.
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=com.zenderen.voicerecorder.gabrielspro")));
                } catch (Exception e) {
                    e.printStackTrace();
                }
                removeAdsDialog.dismiss();
            }
        });
        btnCancel.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                removeAdsDialog.dismiss();
            }
        });
        removeAdsDialog.show();
    }

    @Override
    protected void attachBaseContext(Context newBase) {
        // Wraps the base context before any resource is read, so strings and layouts use the app's
        // chosen locale.
        super.attachBaseContext(RecorderApp.localeHelper.localizedContext(newBase));
    }
}
