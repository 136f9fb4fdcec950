/*
 * Runs the playback screen for one recording and controls playback by sending numbered commands to
 * ServiceMediaPlayer. It works in one of two modes. In list mode, fileIndex points into the shared
 * ListFileActivity.files and the user can step through files. In single-file mode,
 * UtilsFun.isCutFile is true, the file comes from an intent extra or the editor result, and list
 * navigation is disabled. User actions become service commands, and updates come back as messages
 * on a static handler whose codes are handled in MessageHandler. A 100 ms polling loop keeps the
 * seek bar and elapsed time in step with the service. Optional ads load only when ads are enabled
 * and the screen is tall enough.
 */
package com.zenderen.voicerecorder.gabriels;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.ViewPager;
import android.text.InputType;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.HorizontalScrollView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.android.misoundrecorder.RecorderPreference;
import com.android.misoundrecorder.UtilsFun;
import com.zenderen.voicerecorder.gabriels.cutter.RingtoneEditActivity;
import com.zenderen.voicerecorder.gabriels.mediaplayer.ServiceMediaPlayer;
import com.zenderen.voicerecorder.gabriels.utils.ViewPagerPlayer;
import com.google.android.gms.ads.AdView;

import java.io.File;
import java.sql.Date;
import java.text.SimpleDateFormat;
import java.util.Locale;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import unnamed.Counter;
import unnamed.FeatureFlags;
import unnamed.FileListAdapter;
import unnamed.FileSplitter;
import unnamed.GlobalFlags;
import unnamed.LoadRecordingsTask;
import unnamed.MainPagerAdapter;
import unnamed.RecordItem;
import unnamed.RecordingController;
import unnamed.RecordingUtils;
import unnamed.VoiceDatabaseHelper;

/**
 * The current track is held in four fields that change together: fileIndex, currentFile,
 * currentPath and currentName. Every navigation path updates all four before it calls playPath, so
 * the title, details, rename and delete all act on the same file.
 */
public class PlayerActivity extends FragmentActivity {

    private ImageView playPauseButton;
    private ImageButton lastButton;
    private ImageButton firstButton;
    private ImageButton prevButton;
    private ImageButton nextButton;
    private SeekBar progressSeekBar;
    private TextView elapseTimeView;
    private TextView durationView;
    private TextView titleView;
    private ImageView backImage;
    private ImageView uploadImage;
    private ImageView splitImage;
    private ImageView detailImage;
    private ImageView deleteImage;
    private ImageView renameImage;
    /**
     * Index into ListFileActivity.files. In list mode, MessageHandler case 30, the edge buttons
     * and the auto-advance methods read it; onCreate sets it from indexOfPath, which returns -1
     * when the path is not in the list.
     */
    private int fileIndex;
    private String currentName;
    /**
     * Format pattern loaded from a string resource in bindViews. Durations of one hour or more
     * pass three values to it: hours, minutes and seconds.
     */
    private String remainFormat = "";
    private String storagePath;//storage main memory
    /**
     * Bookmark entries split from the record's display name. bookmarkClickListener reads them
     * again by tag index and treats each one as whole seconds.
     */
    private String[] stringBookmark;
    /**
     * True only when the screen was opened with EXTRACT_FILE_INFO; the trash branch of the delete
     * dialog checks it.
     */
    private boolean sharedFile;
    private ImageView autoNextImage;
    private ImageView repeatImage;
    private ImageView stopImage;
    /**
     * Set by the stop button, so the next play tap restarts the file by path instead of sending
     * the resume command.
     */
    private boolean stopped = false;
    private ImageView firstDot;
    private ImageView secondDot;

    private MainPagerAdapter pagerAdapter;
    private ViewPagerPlayer viewPager;

    private RelativeLayout playPauseLayout;
    private LinearLayout bookmarkLayout;
    private LinearLayout timerLayout;
    private HorizontalScrollView bookmarkScroll;
    private ImageView swipeRightImage, swipeLeftImage;

    private RecordItem currentFile;
    private EditText fileNameEdit;

    private Dialog renameDialog;
    /**
     * Set to this in onCreate and used as the Context inside anonymous listeners, where a bare
     * this would mean the listener.
     */
    private PlayerActivity activity;
    /**
     * Set first in onDestroy so MessageHandler ignores messages that were already queued.
     */
    private boolean destroyed;
    /**
     * Static so other screens and the service can reach whichever player screen is alive through
     * sendMessage and sendPathMessage.
     */
    private static Handler messageHandler;
    private AlertDialog warningDialog;
    /**
     * Public and static; the rename, delete, share and restart (case 3) actions all read it as the
     * file now shown.
     */
    public static String currentPath;

    /**
     * One request is built once and reused for every AdView that createAdView makes.
     */
    private final static AdRequest adRequest = new AdRequest.Builder().build();
    /**
     * Static banner kept across instances; onDestroy destroys it and sets it to null.
     */
    public static AdView bannerAd;
    public static boolean adLoaded;

    /**
     * Runs progressRunnable every 100 ms on the main thread; stopPlayback and stopProgressUpdates
     * remove it.
     */
    private Handler progressHandler = new Handler();
    private Runnable progressRunnable = new Runnable() {
        @Override
        public void run() {
            updateProgress();
        }
    };


    /**
     * Does nothing until onCreate has created the handler or after onDestroy has cleared it.
     * Messages queued before onDestroy are dropped by the destroyed check.
     */
    public static void sendPathMessage(int messageIndex, String path) {
        if (messageHandler != null) {
            // The what value selects a case in MessageHandler; the path travels in the bundle
            // under the same key that case 30 reads.
            Message msg = Message.obtain(null, messageIndex);
            Bundle b = new Bundle();
            b.putString("key_path_play", path);
            msg.setData(b);
            messageHandler.sendMessage(msg);
        }
    }

    /**
     * Sends an int in arg1, which case 29 stores as fileIndex.
     */
    public static void sendMessage(int messageIndex, int arg1) {
        if (messageHandler != null) {
            Message msg = Message.obtain(null, messageIndex);
            msg.arg1 = arg1;
            messageHandler.sendMessage(msg);
        }
    }

    /**
     * Setting the adapter again rebuilds the pages; restoring pageIndex keeps the page the user
     * was on instead of jumping to page 0.
     */
    private void resetPager() {
        viewPager.setAdapter(pagerAdapter);
        viewPager.setCurrentItem(pageIndex);
    }

    /**
     * Same pager rebuild as resetPager, but first clears the list selection with -1 so no row
     * shows as selected.
     */
    private void clearPlaybackAndReset() {
        FileListAdapter.setSelectedPosition(-1);
        viewPager.setAdapter(pagerAdapter);
        viewPager.setCurrentItem(pageIndex);
    }

    /**
     * The handler is held in a static field and receives messages from other screens and the
     * player service. onDestroy clears the field, but messages already queued can still arrive
     * after this activity is gone. The destroyed check stops them from touching views that no
     * longer exist.
     */
    @SuppressLint("HandlerLeak")
    class MessageHandler extends Handler {
        /**
         * The class is inner, so PlayerActivity.this is the activity that created this handler;
         * onDestroy uses this to clear the static field only when it still points to its own
         * handler.
         */
        boolean belongsTo(PlayerActivity screen) {
            return PlayerActivity.this == screen;
        }

        @Override
        public void handleMessage(Message msg) {
            if (destroyed) {
                return;
            }
            // Codes 0 to 3 come with labels. Code 29 carries an index in arg1, and code 30 carries
            // a path in its bundle.
            switch (msg.what) {
                case 0: // playback finished
                    onPlaybackComplete();
                    break;
                case 1: // playback started
                    // Case 1 turns the file actions back on after case 2 turned them off. It then
                    // refreshes the bookmarks, title, navigation buttons and progress for the
                    // track now playing.
                    showBookmarks(currentFile);
                    detailImage.setEnabled(true);
                    uploadImage.setEnabled(true);
                    splitImage.setEnabled(true);
                    deleteImage.setEnabled(true);
                    renameImage.setEnabled(true);
                    updateUiForTrack();
                    initProgress();
                    playPauseButton.setImageResource(obtainStyledAttributes(new int[]{R.attr.IconPausePlayer}).getResourceId(0, 0));
                    // Single-file mode shows one page, turns off list navigation and
                    // repeat/auto-next, and resets those two icons to their unselected look. It
                    // also clears the list flag and the list selection.
                    if (UtilsFun.isCutFile) {
                        GlobalFlags.setPlayingFromList(false);
                        FileListAdapter.setSelectedPosition(-1);
                        setupPager(1);

                        resetPager();
                        lastButton.setEnabled(false);
                        firstButton.setEnabled(false);
                        lastButton.setAlpha(0.5f);
                        firstButton.setAlpha(0.5f);
                        repeatImage.setEnabled(false);
                        autoNextImage.setEnabled(false);
                        repeatImage.setImageResource(obtainStyledAttributes(new int[]{R.attr.IconRepeat}).getResourceId(0, 0));
                        autoNextImage.setImageResource(obtainStyledAttributes(new int[]{R.attr.IconAuto}).getResourceId(0, 0));
                    } else {
                        GlobalFlags.setPlayingFromList(true);
                    }

                    break;
                case 2: // disable file actions
                    detailImage.setEnabled(false);
                    uploadImage.setEnabled(false);
                    splitImage.setEnabled(false);
                    deleteImage.setEnabled(false);
                    renameImage.setEnabled(false);
                    break;
                case 3: // restart the current file
                    playPath(currentPath);
                    break;
                case 29:
                    // Stored here so that a following code 30 picks the matching entry from
                    // ListFileActivity.files.
                    fileIndex = msg.arg1;
                    break;
                case 30:
                    Bundle bundle = msg.getData();
                    // Case 30 uses the fileIndex set by an earlier code 29. If no 29 came first,
                    // the stale index selects whichever entry it points to, while the path comes
                    // from the bundle.
                    currentFile = ListFileActivity.files.get(fileIndex);
                    currentPath = bundle.getString("key_path_play");
                    currentName = new File(currentPath).getName();
                    // State 1 stops the play/pause blink and leaves the button visible before the
                    // new file starts.
                    setPlayingState(1);
                    clearPlaybackAndReset();
                    playPath(currentPath);
                    break;
            }
        }
    }


    /**
     * Converts the display height to dp as pixels divided by density. For example, 1920 px at
     * density 3.0 gives 640 dp, which passes; 1280 px at 3.0 gives about 427 dp, which fails.
     * onCreate loads the ad only when this returns true.
     */
    private boolean isTallScreen() {
        DisplayMetrics dm = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(dm);
        float dpHeight = dm.heightPixels / dm.density;
        return dpHeight >= 500f;
    }


    @Override
    protected void attachBaseContext(Context newBase) {
        // Wraps the base context before the activity uses any resource, so strings and layouts
        // resolve in the locale chosen by the app's locale helper.
        super.attachBaseContext(RecorderApp.localeHelper.localizedContext(newBase));
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Window features must be requested before setContentView adds content, and the theme must
        // be set before inflation so that the styled attributes used later resolve.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        switch (RecorderPreference.getThemeApplication(this)) {
            case 0:
                setTheme(R.style.My_Theme_Light);
                break;
            case 1:
                setTheme(R.style.My_Theme_Light);
                break;
            case 2:
                setTheme(R.style.My_Theme_Light);
                break;
        }

        setContentView(R.layout.activity_player);
        activity = this;
        destroyed = false;
        // new Handler() binds to the main looper. Messages run only after onCreate returns, so
        // bindViews has set every view by then.
        messageHandler = new MessageHandler();
        sharedFile = false;

        bindViews();

        // The detail dialog compares currentPath with this path to choose which storage note to
        // show.
        storagePath = Environment.getExternalStorageDirectory().toString();

        // List mode with two pager pages. A path that is not in the list makes indexOfPath return
        // -1; files.get(-1) then throws into the catch below, and the rest of the setup is
        // skipped.
        if (getIntent().hasExtra("EXTRACT_KIND_PLAYER")) {
            try {
                setupPager(2);

                fileIndex = indexOfPath(getIntent().getExtras().getString("EXTRACT_PATH_FILE_INFO"));
                currentFile = ListFileActivity.files.get(fileIndex);
                currentName = ListFileActivity.files.get(fileIndex).getFile().getName();
                currentPath = currentFile.getFile().getAbsolutePath();
                // Clearing this marks list mode, so onBackPressed and onDestroy leave the service
                // running.
                UtilsFun.isCutFile = false;
                // With EXTRACT_START_FILE the file starts from the beginning, and the view setup
                // waits for message 1. Without it, the screen attaches to the playback already in
                // progress and rebuilds the views from the service's current duration and
                // position.
                if (getIntent().hasExtra("EXTRACT_START_FILE")) {
                    ServiceMediaPlayer.sendCommand(activity, currentPath, 1, -1);
                } else {
                    showBookmarks(currentFile);
                    updateUiForTrack();
                    initProgress();
                    updateElapsed(ServiceMediaPlayer.getCurrentPosition());

                    // Counter.playState decides which play/pause state is shown. 2 starts the blinking
                    // pause icon, 0 shows the play icon, and 1 shows the button steadily.
                    if (Counter.playState == 2) {
                        setPlayingState(0);
                    } else if (Counter.playState == 0) {
                        playPauseButton.setImageResource(obtainStyledAttributes(new int[]{R.attr.IconPlayPlayer}).getResourceId(0, 0));
                    } else if (Counter.playState == 1) {
                        setPlayingState(1);
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else if (getIntent().hasExtra("EXTRACT_FILE_INFO")) {
            // Single-file mode for a RecordItem passed in the intent. The page dots are hidden, a
            // single page is used, and list navigation, repeat and auto-next are turned off.
            try {
                sharedFile = true;
                firstDot.setVisibility(View.GONE);
                secondDot.setVisibility(View.GONE);
                setupPager(1);
                lastButton.setEnabled(false);
                firstButton.setEnabled(false);
                lastButton.setAlpha(0.5f);
                firstButton.setAlpha(0.5f);
                currentFile = (RecordItem) getIntent().getExtras().getSerializable("EXTRACT_FILE_INFO");
                currentPath = currentFile.getPath();
                File file = new File(currentPath);
                if (file.exists()) {
                    currentName = file.getName();
                    // currentName is overwritten with the text after the last '/'. For example,
                    // "/a/b/memo.m4a" gives "memo.m4a".
                    currentName = currentPath.substring(currentPath.lastIndexOf("/") + 1, currentPath.length());
                    repeatImage.setEnabled(false);
                    autoNextImage.setEnabled(false);
                    repeatImage.setAlpha(0.5f);
                    autoNextImage.setAlpha(0.5f);
                    repeatImage.setImageResource(obtainStyledAttributes(new int[]{R.attr.IconRepeat}).getResourceId(0, 0));
                    autoNextImage.setImageResource(obtainStyledAttributes(new int[]{R.attr.IconAuto}).getResourceId(0, 0));
                    // Setting isCutFile makes onBackPressed and onDestroy shut the service down,
                    // and makes message 1 apply the single-file layout.
                    UtilsFun.isCutFile = true;
                    ServiceMediaPlayer.sendCommand(activity, currentPath, 1, -1);
                } else {
                    // A missing file closes the screen without starting playback.
                    finish();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        // adLoaded is reset before each load so no earlier success carries over; loadAd's listener
        // sets it again.
        if (FeatureFlags.adsEnabled) {
            adLoaded = false;
            if (isTallScreen()) {
                loadAd();
            }
        }
    }


    /**
     * Must run after setContentView. It looks up every view, sets icons from the saved
     * preferences, and attaches all click, long-click and seek listeners.
     */
    private void bindViews() {
        timerLayout = (LinearLayout) findViewById(R.id.ln_change_timer);
        firstDot = (ImageView) findViewById(R.id.ic_dot_first);
        secondDot = (ImageView) findViewById(R.id.ic_dot_second);
        autoNextImage = (ImageView) findViewById(R.id.btn_auto_next);
        autoNextImage.setOnClickListener(autoNextClickListener);
        repeatImage = (ImageView) findViewById(R.id.btn_repeat);
        repeatImage.setOnClickListener(repeatClickListener);
        stopImage = (ImageView) findViewById(R.id.btn_stop);
        stopImage.setOnClickListener(stopClickListener);
        swipeLeftImage = (ImageView) findViewById(R.id.iv_swipe_left);
        swipeRightImage = (ImageView) findViewById(R.id.iv_swipe_right);
        bookmarkScroll = (HorizontalScrollView) findViewById(R.id.horiz_bookmark);
        swipeLeftImage.setOnClickListener(scrollLeftListener);
        swipeRightImage.setOnClickListener(scrollRightListener);

        if (RecorderPreference.isAutoNext(activity)) {
            autoNextImage.setImageResource(obtainStyledAttributes(new int[]{R.attr.IconAutoSelected}).getResourceId(0, 0));
        }

        // Repeat-all and repeat-one both show the selected repeat icon; repeatClickListener itself
        // only switches repeat-all.
        if (RecorderPreference.isRepeatAll(activity)) {
            repeatImage.setImageResource(obtainStyledAttributes(new int[]{R.attr.IconRepeatSelected}).getResourceId(0, 0));
        } else if (RecorderPreference.isRepeatOne(activity)) {
            repeatImage.setImageResource(obtainStyledAttributes(new int[]{R.attr.IconRepeatSelected}).getResourceId(0, 0));
        }

        playPauseButton = (ImageView) findViewById(R.id.btn_play_pause);
        playPauseLayout = (RelativeLayout) findViewById(R.id.ln_play_pause);
        // Both the button and its container take taps. While the button blinks, hideRunnable
        // enables the container only when the button is hidden, so a tap still lands somewhere.
        playPauseLayout.setOnClickListener(playPauseClickListener);
        playPauseButton.setOnClickListener(playPauseClickListener);
        lastButton = (ImageButton) findViewById(R.id.btn_last);
        firstButton = (ImageButton) findViewById(R.id.btn_first);
        prevButton = (ImageButton) findViewById(R.id.btn_prev);
        nextButton = (ImageButton) findViewById(R.id.btn_next);

        prevButton.setOnClickListener(prevClickListener);
        nextButton.setOnClickListener(nextClickListener);
        // A long press on either 10-second button hides the ad area; see hideAdsLongClickListener.
        prevButton.setOnLongClickListener(hideAdsLongClickListener);
        nextButton.setOnLongClickListener(hideAdsLongClickListener);

        bindSkipButtons();

        progressSeekBar = (SeekBar) findViewById(R.id.progress_seekbar);
        elapseTimeView = (TextView) findViewById(R.id.elapse_time);
        durationView = (TextView) findViewById(R.id.duration_time);
        titleView = (TextView) findViewById(R.id.tv_title);
        backImage = (ImageView) findViewById(R.id.image_back);
        splitImage = (ImageView) findViewById(R.id.image_split);
        detailImage = (ImageView) findViewById(R.id.image_detail);
        deleteImage = (ImageView) findViewById(R.id.image_delete);
        renameImage = (ImageView) findViewById(R.id.image_rename);
        uploadImage = (ImageView) findViewById(R.id.image_upload);
        remainFormat = getString(R.string.timer_format_remain);

        // Steps to the previous file in the list and does nothing at index 0. stopPlayback shuts
        // the service down before the new path plays.
        firstButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View view) {
                try {
                    if (fileIndex != 0) {
                        fileIndex--;
                        stopPlayback();
                        currentFile = ListFileActivity.files.get(fileIndex);
                        currentName = currentFile.getFile().getName();
                        currentPath = currentFile.getPath();
                        playPath(currentPath);
                        // Both edge buttons stay off for 100 ms, so a quick second tap cannot move
                        // the index again. Afterwards lastButton becomes fully visible, because
                        // moving back always leaves a later file.
                        lastButton.setEnabled(false);
                        view.setEnabled(false);
                        new Handler().postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                lastButton.setEnabled(true);
                                lastButton.setAlpha(1.0f);
                                view.setEnabled(true);
                            }
                        }, 100);
                    }
                } catch (Exception ex) {
                    ex.printStackTrace();
                }

            }
        });


        // Mirror of firstButton: steps forward and does nothing when fileIndex is the last index.
        // After 100 ms it re-enables firstButton, because a previous file now exists.
        lastButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View view) {
                try {
                    if (fileIndex != ListFileActivity.files.size() - 1) {
                        fileIndex++;
                        stopPlayback();
                        currentFile = ListFileActivity.files.get(fileIndex);
                        currentName = currentFile.getFile().getName();
                        currentPath = currentFile.getPath();
                        playPath(currentPath);
                        firstButton.setEnabled(false);
                        view.setEnabled(false);

                        new Handler().postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                firstButton.setEnabled(true);
                                firstButton.setAlpha(1.0f);
                                view.setEnabled(true);
                            }
                        }, 100);
                    }
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
        });

        progressSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // do nothing
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) { // on finger land
                ServiceMediaPlayer.sendCommand(activity, null, 5, seekBar.getProgress());
                updateElapsed(seekBar.getProgress());
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) { // on finger up
                ServiceMediaPlayer.sendCommand(activity, null, 5, seekBar.getProgress());
                updateElapsed(seekBar.getProgress());
            }
        });

        backImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });

        // Files below FileSplitter.splitSizeLimit are shared directly. Larger files open a dialog
        // that offers sharing or splitting.
        uploadImage.setOnClickListener(new View.OnClickListener() {
            // Uses the size on disk: a file smaller than FileSplitter.splitSizeLimit is shared at
            // once, and a file at or above the limit gets the share-or-split dialog.
            @Override
            public void onClick(final View v) {
                File file = new File(currentPath);
                if (file.length() < FileSplitter.splitSizeLimit) {
                    shareFile(file);
                } else {
                    showShareDialog(file);
                }
            }
        });

        splitImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Playback is paused with command 2 and the blink starts before the editor opens.
                // Request code 1 marks the result that onActivityResult handles.
                if (!new File(currentPath).exists()) {
                    return;
                }
                if (ServiceMediaPlayer.isPlaying()) {
                    ServiceMediaPlayer.sendCommand(activity, null, 2, -1);
                    setPlayingState(0);
                }
                try {
                    Intent intent = new Intent(Intent.ACTION_EDIT, Uri.parse(currentPath));
                    intent.setClassName(getPackageName(), RingtoneEditActivity.class.getName());
                    startActivityForResult(intent, 1);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });

        detailImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!new File(currentPath).exists()) {
                    return;
                }
                showDetailDialog();
            }
        });

        deleteImage.setOnClickListener(deleteClickListener);
        renameImage.setOnClickListener(renameClickListener);
        bookmarkLayout = (LinearLayout) findViewById(R.id.ln_bookmark);
    }

    View.OnClickListener renameClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // A new dialog is built only when none is showing, so a double tap does not stack two
            // rename dialogs.
            if (renameDialog == null || !renameDialog.isShowing()) {
                showRenameDialog(currentPath);
            }
        }
    };
    View.OnClickListener deleteClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            showDeleteDialog();
        }
    };
    /**
     * Shows a dialog for editing the base name while keeping the extension. The name must contain
     * a dot: for "memo.m4a" the extension is ".m4a" and the editable text is "memo".
     */
    private void showRenameDialog(final String path) {
        final File file = new File(path);
        if (!file.exists()) {
            return;
        }
        InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
        // Forces the soft keyboard open; the OK and Cancel handlers and onPlaybackComplete close
        // it again.
        imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);

        renameDialog = new Dialog(this, R.style.Theme_Dialog);
        renameDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        renameDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        renameDialog.setCanceledOnTouchOutside(false);
        renameDialog.setContentView(R.layout.dialog_rename_file);

        TextView btnOk = (TextView) renameDialog.findViewById(R.id.btn_ok);
        TextView btnCancel = (TextView) renameDialog.findViewById(R.id.btn_cancel);
        fileNameEdit = (EditText) renameDialog.findViewById(R.id.edt_file_name);
        if (fileNameEdit != null) {
            fileNameEdit.setInputType(InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
        }

        final String parentPath = file.getParent();
        final String fileName = file.getName();
        final String extension = fileName.substring(fileName.lastIndexOf("."));

        final String nameNoExtension = fileName.substring(0, fileName.lastIndexOf("."));
        fileNameEdit.setText(nameNoExtension);
        fileNameEdit.setSelection(nameNoExtension.length());

        btnOk.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String fileNameNew = UtilsFun.cutSpaceCharFirst(fileNameEdit.getText().toString());
                // A false result from the rename helper shows a warning; the paths, lists and
                // database are left as they were.
                if (!UtilsFun.renameFileUtils(activity, null, parentPath, fileName, fileNameNew, extension)) {
                    String message = getResources().getString(R.string.error_file_was_not_be_rename);
                    showWarning(message);
                } else {
                    // Rebuilt from the same parts the helper was given. For example, parent
                    // "/sdcard/Rec", name "talk" and extension ".m4a" give "/sdcard/Rec/talk.m4a".
                    String newPath = parentPath + "/" + fileNameNew + extension;
                    // Both the old and the new path are broadcast, so whatever indexes the files
                    // sees the removal as well as the addition.
                    UtilsFun.sendBroadcastFile(activity, path);
                    UtilsFun.sendBroadcastFile(activity, newPath);
                    currentPath = newPath;
                    currentFile.setPath(newPath);
                    // In list mode the list entry, the database's cached record and the database
                    // row are updated in place. In single-file mode the recordings are reloaded
                    // with LoadRecordingsTask instead.
                    if (!UtilsFun.isCutFile) {
                        if (ListFileActivity.files != null && ListFileActivity.files.size() > fileIndex) {
                            ListFileActivity.files.get(fileIndex).setPath(currentPath);
                        }

                        int oldPathIndex = VoiceDatabaseHelper.getInstance(activity).getRecordings().indexOf(currentFile);

                        if (oldPathIndex >= 0 && VoiceDatabaseHelper.getInstance(activity).getRecordings().size() >= oldPathIndex) {
                            VoiceDatabaseHelper.getInstance(activity).getRecordings().get(oldPathIndex).setPath(newPath);
                        }
                        VoiceDatabaseHelper.getInstance(activity).updateFilePath(currentFile);

                        // The row stays highlighted in the list only while Counter.playState is
                        // not 0.
                        if (Counter.playState != 0) {
                            FileListAdapter.setSelectedPosition(fileIndex);
                        }

                    } else {
                        new LoadRecordingsTask(activity).execute();
                    }
                    currentName = fileNameNew + extension;
                    titleView.setText(currentName);
                    // The pager is rebuilt so the pages show the new name.
                    resetPager();
                }

                // The keyboard is hidden and the dialog closed whether or not the rename
                // succeeded.
                InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(fileNameEdit.getWindowToken(), 0);
                renameDialog.dismiss();
            }
        });

        btnCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(fileNameEdit.getWindowToken(), 0);
                renameDialog.dismiss();
            }
        });
        renameDialog.show();
    }

    private void showWarning(String message) {
        // Kept in a field so the positive button's listener can dismiss this same dialog.
        warningDialog = new AlertDialog.Builder(this)
                .setTitle(getString(R.string.title_warning))
                .setMessage(message)
                .setIcon(android.R.drawable.ic_dialog_alert)
                .setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        warningDialog.dismiss();
                    }
                })
                .create();
        warningDialog.show();
    }

    /**
     * Fills the detail dialog from the file on disk (name, modified time, path and size) and from
     * the service (duration).
     */
    public void showDetailDialog() {
        Dialog detailDialog = new Dialog(activity);
        detailDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        detailDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        detailDialog.setContentView(R.layout.dialog_detail);

        File file = new File(currentPath);
        TextView fileName = (TextView) detailDialog.findViewById(R.id.dialog_detail_name);
        fileName.setText(getResources().getString(R.string.detail_name) + ": " + currentName);
        TextView fileDate = (TextView) detailDialog.findViewById(R.id.dialog_detail_time_creat);
        Date lastModDate = new Date(file.lastModified());
        // The pattern gives year-month-day, then two spaces, then 24-hour hours and minutes.
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd  HH:mm", Locale.getDefault());
        String dateCreated = simpleDateFormat.format(lastModDate);
        fileDate.setText(getResources().getString(R.string.create_time) + " " + dateCreated);
        TextView fileLocation = (TextView) detailDialog.findViewById(R.id.dialog_detail_location);
        fileLocation.setText(getResources().getString(R.string.detail_location) + ": " + currentPath);
        TextView fileSize = (TextView) detailDialog.findViewById(R.id.dialog_detail_size);
        fileSize.setText(getResources().getString(R.string.detail_size) + ": " + MainActivity.formatFileSize(file.length()));

        TextView totalDuration = (TextView) detailDialog.findViewById(R.id.dialog_detail_duration);
        // The duration comes from the service's current media, not from the file on disk.
        totalDuration.setText(getResources().getString(R.string.duration) + " " + formatTime(ServiceMediaPlayer.getDuration()));

        TextView noteLoca = (TextView) detailDialog.findViewById(R.id.note_location);
        // The storage note depends on whether currentPath contains the external storage root saved
        // in onCreate.
        if (currentPath.contains(storagePath)) {
            noteLoca.setText(UtilsFun.noteStorage(this, false));
        } else {
            noteLoca.setText(UtilsFun.noteStorage(this, true));
        }
        detailDialog.show();
    }

    View.OnClickListener stopClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Setting stopped makes the next play tap restart the file by path. The display is
            // reset to the start, and the list selection is cleared.
            stopped = true;
            GlobalFlags.setPlayingFromList(false);
            stopPlayback();
            playPauseButton.setImageResource(obtainStyledAttributes(new int[]{R.attr.IconPlayPlayer}).getResourceId(0, 0));
            progressSeekBar.setProgress(0);
            elapseTimeView.setText("00:00");
            clearPlaybackAndReset();
        }
    };

    /**
     * Command 1 carries the path and -1; message 1 later refreshes the views once playback has
     * started.
     */
    public void playPath(final String path) {
        ServiceMediaPlayer.sendCommand(activity, path, 1, -1);
    }

    /**
     * Used each time a track starts. It sets the title, highlights fileIndex in the list, rebuilds
     * the pager and updates the edge buttons. It also re-enables next, which onPlaybackComplete
     * turned off.
     */
    private void updateUiForTrack() {
        titleView.setText(currentName);
        FileListAdapter.setSelectedPosition(fileIndex);
        resetPager();
        updateNavButtons();
        nextButton.setEnabled(true);
        if (ServiceMediaPlayer.isPlaying()) {
            playPauseButton.setImageResource(obtainStyledAttributes(new int[]{R.attr.IconPausePlayer}).getResourceId(0, 0));
        }

    }

    /**
     * The seek bar maximum is the duration in milliseconds, so progress and position share one
     * unit. The call to updateProgress starts the 100 ms refresh loop.
     */
    private void initProgress() {
        progressSeekBar.setMax(ServiceMediaPlayer.getDuration());
        durationView.setText(formatTime(ServiceMediaPlayer.getDuration()));
        updateProgress();
    }

    /**
     * Resets the controls to the not-playing state and shows the ad area again. In list mode it
     * then picks what follows from the saved preferences.
     */
    private void onPlaybackComplete() {
        nextButton.setEnabled(false);
        playPauseButton.setImageResource(obtainStyledAttributes(new int[]{R.attr.IconPlayPlayer}).getResourceId(0, 0));
        setAdsHidden(false);
        updateElapsed(0);
        clearPlaybackAndReset();

        if (!UtilsFun.isCutFile) {
            if (renameDialog != null && renameDialog.isShowing()) {
                InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(fileNameEdit.getWindowToken(), 0);
                renameDialog.dismiss();
            }

            // Repeat-all with auto-next wraps to the start. Auto-next alone stops after the last
            // file. Repeat-all alone replays the same file. With neither set, playback stays
            // stopped.
            if (RecorderPreference.isRepeatAll(activity) && RecorderPreference.isAutoNext(activity)) {
                playWrapNext(); // NEXT and WRAP
            } else if (RecorderPreference.isAutoNext(activity)) {
                playNext(); // NEXT, stops after the last item
            } else if (RecorderPreference.isRepeatAll(activity)) {
                replayCurrent(); // REPLAY
            }
        }
    }

    /**
     * Does nothing on the last index. Otherwise it shuts the service down and plays the next
     * entry.
     */
    private void playNext() {
        try {
            if (fileIndex != ListFileActivity.files.size() - 1) {
                fileIndex++;
                stopPlayback();
                currentFile = ListFileActivity.files.get(fileIndex);
                currentName = currentFile.getFile().getName();
                currentPath = currentFile.getPath();
                playPath(currentPath);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    private void replayCurrent() {
        playPath(currentPath);
    }

    /**
     * Same as playNext, except that at the last index it wraps to 0. For example, with 3 files and
     * fileIndex 2, the next file is index 0.
     */
    private void playWrapNext() {
        try {
            if (fileIndex == ListFileActivity.files.size() - 1) {
                fileIndex = 0;
                stopPlayback();
                currentFile = ListFileActivity.files.get(fileIndex);
                currentName = currentFile.getFile().getName();
                currentPath = currentFile.getPath();
                playPath(currentPath);
            } else {
                fileIndex++;
                stopPlayback();
                currentFile = ListFileActivity.files.get(fileIndex);
                currentName = currentFile.getFile().getName();
                currentPath = currentFile.getPath();
                playPath(currentPath);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Reads the position only while playing, but always schedules itself again 100 ms later, so
     * the loop continues through pauses until the callbacks are removed.
     */
    private void updateProgress() {
        if (ServiceMediaPlayer.isPlaying()) {
            progressSeekBar.setProgress(ServiceMediaPlayer.getCurrentPosition());
            long seconds = ServiceMediaPlayer.getCurrentPosition() / 1000;
            // Same split as formatTime. For example, 3725000 ms is 3725 s, which is at least 3600,
            // so remainFormat receives 1, 2 and 5.
            String timeFormat = seconds >= 3600L ? String.format(Locale.US, remainFormat, seconds / 3600, (seconds / 60) % 60, seconds % 60) : String.format(Locale.US, "%02d:%02d", (seconds / 60) % 60, seconds % 60, Locale.US);

            elapseTimeView.setText(timeFormat);
        }
        progressHandler.postDelayed(progressRunnable, 100);
    }

    /**
     * Converts milliseconds to text. Values from 3600 s up use remainFormat with hours, minutes and
     * seconds; smaller values use mm:ss. Example: 65000 ms gives "01:05".
     */
    private String formatTime(long millis) {
        long seconds = millis / 1000;
        return seconds >= 3600L ? String.format(Locale.US, remainFormat, seconds / 3600, (seconds / 60) % 60, seconds % 60) : String.format(Locale.US, "%02d:%02d", (seconds / 60) % 60, seconds % 60);
    }

    /**
     * Unlike stopProgressUpdates, this also shuts the service down, so the next playPath starts
     * fresh.
     */
    private void stopPlayback() {// STOP
        try {
            setPlayingState(1);
            ServiceMediaPlayer.shutdown(activity);
            progressHandler.removeCallbacks(progressRunnable);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Stops the blink and the refresh loop but leaves the service playing; onDestroy relies on
     * this so list playback continues after the screen closes.
     */
    private void stopProgressUpdates() {
        try {
            setPlayingState(1);
            progressHandler.removeCallbacks(progressRunnable);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onDestroy() {
        // The flag is set before the handler field is cleared, so any message already queued is
        // ignored by MessageHandler.
        destroyed = true;
        // A newer player screen may already have put its own handler there.
        if (messageHandler instanceof MessageHandler && ((MessageHandler) messageHandler).belongsTo(this)) {
            messageHandler = null;
        }
        stopProgressUpdates();

        // Only single-file playback is shut down on destroy; list playback keeps running.
        if (UtilsFun.isCutFile) {
            ServiceMediaPlayer.shutdown(activity);
        }
        if (bannerAd != null) {
            bannerAd.destroy();
            bannerAd = null;
        }
        super.onDestroy();
    }

    /**
     * Opens SplitActivity with the absolute path under "path_split_extra".
     */
    private void openSplit(File file) {
        Intent startSplit = new Intent(this, SplitActivity.class);
        Bundle args = new Bundle();
        args.putString("path_split_extra", file.getAbsolutePath());
        startSplit.putExtras(args);
        startActivity(startSplit);
    }

    /**
     * A null or missing file shows a warning instead of the dialog. The share button sends the
     * file as is; the split button pauses and opens the split screen.
     */
    private void showShareDialog(final File file) {
        if (file == null || !file.exists()) {
            UtilsFun.dialogWarning(activity, getString(R.string.title_warning), getString(R.string.error_to_send_file));
            return;
        }

        final Dialog shareDialog = new Dialog(activity, R.style.Theme_Dialog);
        shareDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        shareDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        shareDialog.setContentView(R.layout.dialog_share_file);

        shareDialog.findViewById(R.id.btn_share).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                shareFile(file);
                shareDialog.dismiss();
            }
        });

        // The dialog closes before the split screen starts. The pause command is sent only when
        // Counter.playState is not 0.
        shareDialog.findViewById(R.id.btn_split).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                shareDialog.dismiss();
                setPlayingState(0);
                if (Counter.playState != 0) {
                    ServiceMediaPlayer.sendCommand(activity, null, 2, -1);
                }
                openSplit(file);
            }
        });
        shareDialog.show();
    }

    /**
     * Sends the file as audio through the system chooser, with a URI from
     * RecordingUtils.getFileUri. Any exception shows the send-error warning instead.
     */
    private void shareFile(File file) {
        try {
            Intent intent = new Intent(android.content.Intent.ACTION_SEND);
            intent.putExtra(android.content.Intent.EXTRA_EMAIL, new String[]{""});
            intent.putExtra(Intent.EXTRA_STREAM, RecordingUtils.getFileUri(activity, file));
            intent.setType("audio/*");
            startActivity(Intent.createChooser(intent, getResources().getString(R.string.common_share)));
        } catch (Exception e) {
            e.printStackTrace();
            String title = getResources().getString(R.string.title_warning);
            String message = getResources().getString(R.string.error_to_send_file);
            UtilsFun.dialogWarning(activity, title, message);
        }
    }

    /**
     * Refreshes the duration and progress each time the screen returns. When Counter.playState is 0,
     * the selection is cleared and the display shows zero.
     */
    @Override
    protected void onResume() {
        // initProgress restarts the refresh loop each time the screen returns.
        initProgress();
        if (Counter.playState == 0) {
            clearPlaybackAndReset();
            updateElapsed(0);
        }
        // The keep-screen-on flag is only added here, when the preference is set; nothing in this
        // class clears it.
        if (RecorderPreference.getKeepScreenOn(this)) {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }
        super.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Handles the result of the editor started by the split button. The returned RecordItem
        // under "key_play_from_edit" becomes the current file and plays in single-file mode, with
        // the page dots hidden.
        if (requestCode == 1 && resultCode == RESULT_OK) {
            firstDot.setVisibility(View.GONE);
            secondDot.setVisibility(View.GONE);
            setPlayingState(1);
            currentFile = (RecordItem) data.getSerializableExtra("key_play_from_edit");
            currentPath = currentFile.getPath();
            currentName = currentFile.getFile().getName();
            UtilsFun.isCutFile = true;
            playPath(currentPath);
        }
    }

    @Override
    public void onBackPressed() {
        // Single-file playback is shut down and its mode flag cleared. List playback keeps
        // running, and the row stays selected when the list flag is set.
        if (UtilsFun.isCutFile) {
            ServiceMediaPlayer.shutdown(activity);
            FileListAdapter.setSelectedPosition(-1);
            UtilsFun.isCutFile = false;
        } else {
            if (GlobalFlags.isPlayingFromList())
                FileListAdapter.setSelectedPosition(fileIndex);
        }
        finish();
    }

    // 1 shows the play/pause button steadily; any other state shows the pause icon and starts blinking it
    private void setPlayingState(int state) {
        if (state == 1) {
            hideHandler.removeCallbacks(hideRunnable);
            playPauseButton.setVisibility(View.VISIBLE);
        } else {
            playPauseButton.setImageResource(obtainStyledAttributes(new int[]{R.attr.IconPausePlayer}).getResourceId(0, 0));
            hideHandler.removeCallbacks(hideRunnable);
            // The old callback is removed before posting a new one, so repeated calls keep a
            // single blink chain running.
            hideHandler.postDelayed(hideRunnable, hideDelay);
        }
    }

    /**
     * Each toggle of the play/pause button takes 300 ms, so a full hide-and-show cycle is 600 ms.
     */
    private int hideDelay = 300;
    private Handler hideHandler = new Handler();
    /**
     * Reschedules itself in both branches, so the blinking runs until setPlayingState(1) removes
     * the callback.
     */
    private Runnable hideRunnable = new Runnable() {
        @Override
        public void run() {
            if (playPauseButton.isShown()) {
                playPauseButton.setVisibility(View.GONE);
                playPauseLayout.setEnabled(true);
                hideHandler.postDelayed(hideRunnable, hideDelay);
            } else {
                playPauseButton.setVisibility(View.VISIBLE);
                playPauseLayout.setEnabled(false);
                hideHandler.postDelayed(hideRunnable, hideDelay);
            }
        }
    };

    /**
     * Builds a new adapter with 1 or 2 pages and attaches it. Page changes update the two dot
     * icons and store pageIndex for resetPager.
     */
    private void setupPager(int numPage) {
        pagerAdapter = new MainPagerAdapter(getSupportFragmentManager());
        pagerAdapter.setPageCount(numPage);
        viewPager = (ViewPagerPlayer) findViewById(R.id.pager);
        viewPager.setAdapter(pagerAdapter);
        viewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int i, float v, int i1) {
            }

            @Override
            public void onPageSelected(int i) {
                pageIndex = i;
                if (pageIndex == 0) {
                    firstDot.setImageResource(obtainStyledAttributes(new int[]{R.attr.IconPage}).getResourceId(0, 0));
                    secondDot.setImageResource(obtainStyledAttributes(new int[]{R.attr.IconPageUnselect}).getResourceId(0, 0));
                } else if (pageIndex == 1) {
                    secondDot.setImageResource(obtainStyledAttributes(new int[]{R.attr.IconPage}).getResourceId(0, 0));
                    firstDot.setImageResource(obtainStyledAttributes(new int[]{R.attr.IconPageUnselect}).getResourceId(0, 0));
                }

            }

            @Override
            public void onPageScrollStateChanged(int i) {
            }
        });
    }


    /**
     * Last page the user selected; resetPager restores it after each rebuild.
     */
    private int pageIndex = 0;

    /**
     * Greys out each edge button at its end of the list. For example, with 4 files and fileIndex
     * 3, last is off; with fileIndex 0, first is off; with one file, both are off.
     */
    private void updateNavButtons() {
        if (ListFileActivity.files == null) {
            return;
        }
        if (fileIndex == ListFileActivity.files.size() - 1) {
            lastButton.setEnabled(false);
            lastButton.setAlpha(0.5f);
        } else {
            lastButton.setEnabled(true);
            lastButton.setAlpha(1.0f);
        }

        if (fileIndex == 0) {
            firstButton.setEnabled(false);
            firstButton.setAlpha(0.5f);
        } else {
            firstButton.setEnabled(true);
            firstButton.setAlpha(1.0f);
        }
    }

    /**
     * Keeps the label and the seek bar in step after a seek, without waiting for the next 100 ms
     * poll.
     */
    private void updateElapsed(int millis) {
        elapseTimeView.setText(formatTime(millis));
        progressSeekBar.setProgress(millis);
    }

    View.OnClickListener repeatClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Only repeat-all is switched here; the repeat-one preference is not changed.
            if (RecorderPreference.isRepeatAll(activity)) {
                RecorderPreference.setRepeatAll(activity, false);
                repeatImage.setImageResource(obtainStyledAttributes(new int[]{R.attr.IconRepeat}).getResourceId(0, 0));
                Toast.makeText(activity, getResources().getString(R.string.repeat_off), Toast.LENGTH_SHORT).show();
            } else {
                RecorderPreference.setRepeatAll(activity, true);
                repeatImage.setImageResource(obtainStyledAttributes(new int[]{R.attr.IconRepeatSelected}).getResourceId(0, 0));
                Toast.makeText(activity, getResources().getString(R.string.repeat_on), Toast.LENGTH_SHORT).show();
            }
        }
    };

    View.OnClickListener autoNextClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (RecorderPreference.isAutoNext(activity)) {
                RecorderPreference.setAutoNext(activity, false);
                autoNextImage.setImageResource(obtainStyledAttributes(new int[]{R.attr.IconAuto}).getResourceId(0, 0));
                Toast.makeText(activity, getResources().getString(R.string.auto_next_off), Toast.LENGTH_SHORT).show();
            } else {
                RecorderPreference.setAutoNext(activity, true);
                autoNextImage.setImageResource(obtainStyledAttributes(new int[]{R.attr.IconAutoSelected}).getResourceId(0, 0));
                Toast.makeText(activity, getResources().getString(R.string.auto_next_on), Toast.LENGTH_SHORT).show();
            }
        }
    };

    /**
     * Shows or hides the ad container when the layout has one; with no layout_ads view it does
     * nothing.
     */
    private void setAdsHidden(boolean hide) {
        LinearLayout reAds = (LinearLayout) findViewById(R.id.layout_ads);
        if (hide) {
            if (reAds != null) {
                reAds.setVisibility(View.GONE);
            }
        } else {
            if (reAds != null) {
                reAds.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Wires the six skip buttons to skipBy with 5, 30 or 60 seconds, forward or back.
     */
    private void bindSkipButtons() {
        LinearLayout forw_5 = (LinearLayout) findViewById(R.id.ln_forw_5);
        LinearLayout forw_30 = (LinearLayout) findViewById(R.id.ln_forw_30);
        LinearLayout forw_60 = (LinearLayout) findViewById(R.id.ln_forw_60);
        LinearLayout back_5 = (LinearLayout) findViewById(R.id.ln_backw_5);
        LinearLayout back_30 = (LinearLayout) findViewById(R.id.ln_backw_30);
        LinearLayout back_60 = (LinearLayout) findViewById(R.id.ln_backw_60);

        forw_5.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                skipBy(5000, true);
            }
        });
        forw_30.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                skipBy(30000, true);
            }
        });

        forw_60.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                skipBy(60000, true);
            }
        });
        back_5.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                skipBy(5000, false);
            }
        });
        back_30.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                skipBy(30000, false);
            }
        });

        back_60.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                skipBy(60000, false);
            }
        });

    }

    /**
     * Clamps the target to the track. For example, at 58000 ms in a 60000 ms track, +5000 gives
     * 63000, so it seeks to 60000, shows the play icon and stops the blink. At 3000 ms, -5000
     * gives -2000, so it seeks to 0.
     */
    private void skipBy(int millis, boolean forward) {
        try {
            if (forward) {
                int maxDuration = ServiceMediaPlayer.getDuration();
                int newPosition = (ServiceMediaPlayer.getCurrentPosition() + millis);
                if (newPosition > maxDuration) {
                    ServiceMediaPlayer.sendCommand(activity, null, 5, maxDuration);
                    updateElapsed(maxDuration);
                    playPauseButton.setImageResource(obtainStyledAttributes(new int[]{R.attr.IconPlayPlayer}).getResourceId(0, 0));
                    setPlayingState(1);
                } else {
                    ServiceMediaPlayer.sendCommand(activity, null, 5, newPosition);
                    updateElapsed(newPosition);
                }
            } else {
                int newPosition = (ServiceMediaPlayer.getCurrentPosition() - millis);
                if (newPosition < 0) {
                    ServiceMediaPlayer.sendCommand(activity, null, 5, 0);
                    updateElapsed(0);
                } else {
                    ServiceMediaPlayer.sendCommand(activity, null, 5, newPosition);
                    updateElapsed(newPosition);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Clears the old labels first, so a record with no display name ends with no bookmarks. The
     * name is split on commas, and each entry that parses as an int becomes a tappable label;
     * entries that do not parse are skipped.
     */
    private void showBookmarks(RecordItem recordItem) {
        bookmarkLayout.removeAllViews();
        swipeLeftImage.setVisibility(View.INVISIBLE);
        swipeRightImage.setVisibility(View.INVISIBLE);
        if (recordItem == null || recordItem.getDisplayName() == null) {
            return;
        }
        int countBookmark;
        int bookmarkMargin = 15;
        stringBookmark = recordItem.getDisplayName().split(",");
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        params.setMargins(bookmarkMargin, 0, 0, 0);

        TypedArray attributes = obtainStyledAttributes(new int[]{R.attr.BgColorBookmark});
        int indexColorBookmark = attributes.getResourceId(0, 0);

        for (countBookmark = 0; countBookmark < stringBookmark.length; countBookmark++) {
            TextView bookmarkName = new TextView(activity);
            try {
                // The tag stores the index into stringBookmark, so a click parses that same entry
                // again. Text is white unless the theme preference is 1.
                bookmarkName.setText(RecordingUtils.formatTime(Integer.parseInt(stringBookmark[countBookmark].toString())) + "");
                bookmarkName.setLayoutParams(params);
                bookmarkName.setTextColor(RecorderPreference.getThemeApplication(activity) != 1 ? getResources().getColor(R.color.white) : getResources().getColor(R.color.black));
                bookmarkName.setBackgroundResource(indexColorBookmark);
                bookmarkName.setTag(countBookmark);
                bookmarkName.setOnClickListener(bookmarkClickListener);

                bookmarkLayout.addView(bookmarkName);
            } catch (NumberFormatException e) {
                // do nothing
            }
        }
        // The arrows depend on the number of split entries, skipped ones included. For example,
        // seven entries show the arrows and six do not.
        if (stringBookmark.length > 6) {
            swipeLeftImage.setVisibility(View.VISIBLE);
            swipeRightImage.setVisibility(View.VISIBLE);
        }
    }


    /**
     * Linear search comparing full paths; returns the first match or -1.
     */
    private int indexOfPath(String path) {
        for (int i = 0; i < ListFileActivity.files.size(); i++) {
            if (ListFileActivity.files.get(i).getPath().equals(path)) {
                return i;
            }
        }
        return -1;
    }

    View.OnLongClickListener hideAdsLongClickListener = new View.OnLongClickListener() {
        @Override
        public boolean onLongClick(View view) {
            setAdsHidden(true);
            // Returning false leaves the long press unconsumed.
            return false;
        }
    };

    View.OnClickListener bookmarkClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View bookmark) {
            // The tag is the bookmark's index from showBookmarks. The entry is in seconds, so "12"
            // seeks to 12000 ms.
            int index = (Integer) bookmark.getTag();
            if (index < 0) {
                return;
            }
            int bookTime = Integer.parseInt(stringBookmark[index].toString()) * 1000;
            ServiceMediaPlayer.sendCommand(activity, null, 5, bookTime);
            updateElapsed(bookTime);
        }
    };
    View.OnClickListener scrollLeftListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            // Scrolls by one label width plus the 15 px left margin set in showBookmarks. It reads
            // child 0, so it expects at least one label; the arrows are shown only when there are
            // more than six entries.
            bookmarkScroll.scrollTo(bookmarkScroll.getScrollX() - (bookmarkLayout.getChildAt(0).getWidth() + 15), bookmarkScroll.getScrollY());
        }
    };
    View.OnClickListener scrollRightListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            bookmarkScroll.scrollTo(bookmarkScroll.getScrollX() + (bookmarkLayout.getChildAt(0).getWidth() + 15), bookmarkScroll.getScrollY());
        }
    };
    View.OnClickListener prevClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Moves back 10 seconds, never below 0. Next is re-enabled because the position is now
            // before the end.
            int newPos = ServiceMediaPlayer.getCurrentPosition() - (10 * 1000);
            if (newPos < 0) {
                newPos = 0;
            }
            ServiceMediaPlayer.sendCommand(activity, null, 5, newPos);
            updateElapsed(newPos);
            nextButton.setEnabled(true);
        }
    };

    View.OnClickListener nextClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Moves forward 10 seconds, never past the duration. For example, 55000 ms in a 60000
            // ms track goes to 60000.
            int newPos = ServiceMediaPlayer.getCurrentPosition() + (10 * 1000);
            if (newPos > (ServiceMediaPlayer.getDuration())) {
                newPos = ServiceMediaPlayer.getDuration();
            }
            ServiceMediaPlayer.sendCommand(activity, null, 5, newPos);
            updateElapsed(newPos);
        }
    };
    View.OnClickListener playPauseClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            try {
                // While playing, command 2 pauses and the blink starts. Otherwise a stopped track
                // restarts by path, and a paused track resumes with command 3 and keeps its list
                // selection. Both of these end with the pause icon shown steadily.
                if (ServiceMediaPlayer.isPlaying()) {
                    ServiceMediaPlayer.sendCommand(activity, null, 2, -1);
                    setPlayingState(0);
                } else {
                    if (stopped) {
                        stopped = false;
                        playPath(currentPath);
                    } else {
                        ServiceMediaPlayer.sendCommand(activity, null, 3, -1);
                        FileListAdapter.setSelectedPosition(fileIndex);
                        resetPager();
                    }
                    playPauseButton.setImageResource(obtainStyledAttributes(new int[]{R.attr.IconPausePlayer}).getResourceId(0, 0));
                    nextButton.setEnabled(true);
                    setPlayingState(1);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    };

    private void showDeleteDialog() {
        // Nothing happens without a current file. OK either moves the file to trash (when the
        // trash preference is on) or deletes it, and then closes the screen.
        if (currentFile == null || currentFile.getFile() == null) {
            return;
        }
        final Dialog deleteDialog = new Dialog(activity, R.style.Theme_Dialog);
        deleteDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        deleteDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        deleteDialog.setContentView(R.layout.dialog_delete_a_file);

        TextView nameFile = (TextView) deleteDialog.findViewById(R.id.name_file);
        nameFile.setText(currentFile.getFile().getName());
        TextView btnOkDelete = (TextView) deleteDialog.findViewById(R.id.btn_ok);
        btnOkDelete.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                boolean isDeleted = true;
                if (RecorderPreference.getToggleTrash(activity)) {
                    RecordingUtils.moveToTrash(activity, null, currentFile);
                    // For a file opened with EXTRACT_FILE_INFO, the record held by
                    // RecordingController is also dropped from the database's cached list when its
                    // path matches.
                    if (RecordingController.currentFile != null && sharedFile && currentPath.equals(RecordingController.currentFile.getPath())) {
                        VoiceDatabaseHelper.getInstance(activity).getRecordings().remove(RecordingController.currentFile);
                    }
                } else if (currentFile.getFile().delete()) {
                    UtilsFun.sendBroadcastFile(activity, currentFile.getPath());
                    VoiceDatabaseHelper.getInstance(activity).deleteRecord(currentFile);
                    try {
                        VoiceDatabaseHelper.getInstance(activity).getRecordings().remove(currentFile);
                    } catch (NullPointerException e) {
                        e.printStackTrace();
                    }
                } else {
                    isDeleted = false;
                }
                // After a delete, the list screen gets code 29 with -1, the service is shut down,
                // single-file mode is cleared and the screen closes.
                if (isDeleted) {
                    UtilsFun.sendBroadcastFile(activity, currentPath);
                    FileListAdapter.setSelectedPosition(-1);
                    ListFileActivity.notifyHandlerAlt(29, -1);
                    GlobalFlags.setPlayingFromList(false);
                    ServiceMediaPlayer.shutdown(activity);
                    UtilsFun.isCutFile = false;
                    finish();
                }
                deleteDialog.dismiss();
            }
        });

        TextView btnCancelDelete = (TextView) deleteDialog.findViewById(R.id.btn_cancel);
        btnCancelDelete.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                deleteDialog.dismiss();
            }
        });
        deleteDialog.show();
    }

    /**
     * Builds a medium-rectangle AdView, starts loading it with the shared request, and attaches
     * the listener when one is given. The view starts hidden until a listener makes it visible.
     */
    public static AdView createAdView(Context context, String adUnit, AdListener adEventListener) {
        AdView mAdView = new AdView(context);
        mAdView.setAdSize(AdSize.MEDIUM_RECTANGLE);
        mAdView.setAdUnitId(adUnit);
        mAdView.loadAd(adRequest);
        if (adEventListener != null) {
            mAdView.setAdListener(adEventListener);
        }
        mAdView.setVisibility(View.GONE);
        return mAdView;
    }

    /**
     * Uses the application context and the ad unit id from a string resource.
     */
    private AdView createBannerAd(final Context context, AdListener adEventListener) {
        return createAdView(context.getApplicationContext(),
                context.getString(R.string.banner_med_dialog_exit),
                adEventListener);
    }

    private void loadAd() {
        // Each callback sets adLoaded and the banner's visibility, then rebuilds the pager. Both
        // check bannerAd for null, which onDestroy sets.
        bannerAd = createBannerAd(this, new AdListener() {
            @Override
            public void onAdFailedToLoad(int errorCode) {
                super.onAdFailedToLoad(errorCode);
                if (bannerAd != null) {
                    adLoaded = false;
                    bannerAd.setVisibility(View.GONE);
                    resetPager();
                }
            }

            @Override
            public void onAdLoaded() {
                super.onAdLoaded();
                if (bannerAd != null) {
                    adLoaded = true;
                    bannerAd.setVisibility(View.VISIBLE);
                    resetPager();
                }
            }
        });
    }

}
