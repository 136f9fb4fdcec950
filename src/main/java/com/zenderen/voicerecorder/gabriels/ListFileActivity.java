/*
 * Shows the recordings found on disk and in the app's database as one list that can be searched
 * and sorted, and lets the user play, seek, rename, delete, share, split or trim them from this
 * screen. loadFiles scans up to six configured folders and merges the audio files it finds with
 * the database's recordings. It then filters the result by the search text and sorts it by the
 * saved preference; refreshList and reloadList hand that result to the adapter. Playback runs in
 * ServiceMediaPlayer, driven by numbered commands, and reports back through the static
 * MessageHandler, whose messages show the mini-player, move to another file or rebuild the list.
 * The selected row is held both as FileListAdapter's static position and as selectedFilePath, and
 * the path is used to find the row again after every rebuild or resort. Banner and interstitial
 * ads are loaded only when FeatureFlags.adsEnabled is set.
 */
package com.zenderen.voicerecorder.gabriels;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.ColorDrawable;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.android.misoundrecorder.RecorderPreference;
import com.android.misoundrecorder.RecorderService;
import com.android.misoundrecorder.UtilsFun;
import com.zenderen.voicerecorder.gabriels.cutter.RingtoneEditActivity;
import com.zenderen.voicerecorder.gabriels.mediaplayer.ServiceMediaPlayer;
import com.google.android.gms.ads.AdView;

import java.io.File;
import java.sql.Date;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Locale;

import unnamed.FeatureFlags;
import unnamed.FileListAdapter;
import unnamed.FileSplitter;
import unnamed.GlobalFlags;
import unnamed.Counter;
import unnamed.DurationLoaderTask;
import unnamed.RecordItem;
import unnamed.RecordingController;
import unnamed.RecordingUtils;
import unnamed.VoiceDatabaseHelper;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;

/**
 * Keeps its list, message handler and current instance in static fields so that other code can
 * post to it through notifyHandler. onCreate sets them, and onDestroy clears the handler only for
 * the instance that created it.
 */
@SuppressLint("ClickableViewAccessibility")
public class ListFileActivity extends Activity {
    /**
     * Replaced by every loadFiles call. openPlayerAt, onResume and the auto-next methods index
     * into it with FileListAdapter's selected position, so its order has to match the rows being
     * shown.
     */
    public static  ArrayList<RecordItem> files;

    private AdView adView;
    /**
     * Set to this in onCreate and used wherever the anonymous listeners and dialogs need a
     * Context.
     */
    private ListFileActivity activityContext;

    /**
     * Static so that the static notifyHandler methods can reach the live activity. It is replaced
     * in onCreate and set to null in onDestroy.
     */
    private static Handler messageHandler;

    /**
     * Lets onDestroy check that it is still the newest instance before it clears messageHandler.
     */
    private static ListFileActivity instance;

    private FileListAdapter adapter;
    private ListView fileList;

    private EditText searchEdit;
    private ImageView searchClear;

    private RelativeLayout searchLayout;

    private ImageView searchButton;
    private ImageView menuButton;

    private LinearLayout sortOptionLayout;
    private LinearLayout sortByNameLayout;
    private LinearLayout sortByDurationLayout;
    private LinearLayout sortBySizeLayout;
    private LinearLayout sortByDateLayout;
    private LinearLayout sortAscendingLayout;
    private LinearLayout sortDescendingLayout;

    private ImageView sortAscendingIcon;
    private ImageView sortDescendingIcon;

    private ImageView sortByDateIcon;
    private ImageView sortBySizeIcon;
    private ImageView sortByNameIcon;
    private ImageView sortByDurationIcon;

    /**
     * Filled in onCreate in the order date, name, duration, size; updateSortIcons picks the icon
     * to show by that index order.
     */
    private ImageView[] sortIcons = new ImageView[4];


    private TextView cancelButton;
    public InterstitialAd interstitialAd;
    /**
     * True only from the first interstitial request until that request's onAdLoaded. Only the
     * first loaded ad is shown automatically; ads loaded again after a close are kept but not
     * shown.
     */
    private boolean pendingAd = false;
    private TextView okButton;
    private LinearLayout bottomLayout;

    /**
     * Set in onDestroy so that MessageHandler ignores messages that arrive after the views are
     * gone.
     */
    private boolean destroyed;
    private long createdTime;
    private LinearLayout controlLayout;

    private SeekBar progressSeekBar;
    private TextView elapseTimeText;
    private TextView durationText;

    private ImageView playPauseIcon;

    private RelativeLayout playPauseLayout;

    private ImageView nextIcon;

    private ImageView previousIcon;
    private TextView nowPlayingText;
    private ImageView stopIcon;
    private ImageView cutIcon;
    private TextView noFileText;
    private LinearLayout slideLayout;

    private ImageView deleteTopIcon;
    private ImageView shareTopIcon;
    private ImageView renameTopIcon;
    private ImageView searchTopIcon;

    private LinearLayout menuOptionLayout;
    private LinearLayout menuSortLayout;
    private LinearLayout menuDeleteLayout;

    private TextView totalFilesText;
    private TextView hideSearchText;
    private LinearLayout removeAdsLayout;
    /**
     * Path of the selected or playing file. Row indexes change after a resort, rename, delete or
     * search, so the row is found again from this path with findPosition.
     */
    private String selectedFilePath;
    /**
     * Last text from the search box, which loadFiles filters by. It stays null until the first
     * text change, and null means no filtering.
     */
    private String searchQuery;
    AlertDialog warningDialog;
    /**
     * Shared exit for multi-select and search: it hides the keyboard if the search box has focus,
     * turns multi-select off in the adapter and closes the sort menu.
     */
    View.OnClickListener cancelListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            // The bottom bar is hidden only when the clicked view is the cancel button itself.
            if (v == cancelButton) {
                bottomLayout.setVisibility(View.GONE);
            }
            if (searchEdit.isFocused()) {
                searchEdit.clearFocus();
                InputMethodManager inputManager = (InputMethodManager) ListFileActivity.this.getSystemService(Context.INPUT_METHOD_SERVICE);
                inputManager.hideSoftInputFromWindow(searchEdit.getWindowToken(), 0);
            }
            adapter.setMultiSelect(false);
            sortOptionLayout.setVisibility(View.GONE);
        }
    };

    /**
     * Held in a field so that showRenameDialog can ignore a second request while a rename dialog
     * is still showing.
     */
    private Dialog renameDialog = null;

    View.OnClickListener backListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            onBackPressed();
        }
    };

    View.OnClickListener deleteMultiListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            showMultiDeleteDialog();
        }
    };

    /**
     * Posts a message with the given what and arg1 to the live handler. It does nothing when no
     * activity has created one yet.
     */
    public static void notifyHandler(int what, int arg1) {
        if (messageHandler != null) {
            Message msg = Message.obtain(null, what);
            msg.arg1 = arg1;
            messageHandler.sendMessage(msg);
        }
    }

    /**
     * Sends what and arg1 in the same way as notifyHandler. While no handler exists the call does
     * nothing.
     */
    public static void notifyHandlerAlt(int what, int arg1) {
        Message msg;
        if (messageHandler != null) {
            msg = Message.obtain(null, what);
            msg.arg1 = arg1;
            messageHandler.sendMessage(msg);
        }
    }

    /**
     * Jumps back ten seconds and clamps at the start; at 7000 ms the target 7000 - 10000 = -3000
     * becomes 0. Command 5 carries the target, and the seek bar and elapsed time are updated at
     * once rather than on the next progress tick.
     */
    View.OnClickListener previousListener = new View.OnClickListener() {
        public void onClick(View v) {
            int curr = ServiceMediaPlayer.getCurrentPosition();
            int skipMs = 10000;
            int seekTo = curr - skipMs;
            if (seekTo < 0) {
                seekTo = 0;
            }
            ServiceMediaPlayer.sendCommand(activityContext, null, 5, seekTo);
            updateSeekPosition(seekTo);
        }
    };

    /**
     * Jumps forward ten seconds and clamps at the file's duration; at 55000 ms in a 60000 ms file
     * the target 65000 becomes 60000.
     */
    View.OnClickListener nextListener = new View.OnClickListener() {
        public void onClick(View v) {
            int curr = ServiceMediaPlayer.getCurrentPosition();
            int skipMs = 10000;
            int seekTo = curr + skipMs;
            if (seekTo > ServiceMediaPlayer.getDuration()) {
                seekTo = ServiceMediaPlayer.getDuration();
            }
            ServiceMediaPlayer.sendCommand(activityContext, null, 5, seekTo);
            updateSeekPosition(seekTo);
        }
    };

    /**
     * Sends command 2 while the player is playing and command 3 otherwise. The first branch starts
     * the blinking paused look. On resume, updateControls also resets the seek bar maximum and
     * starts the 100 ms progress loop again.
     */
    View.OnClickListener playPauseListener = new View.OnClickListener() {
        public void onClick(View v) {
            if (ServiceMediaPlayer.isPlaying()) {
                ServiceMediaPlayer.sendCommand(activityContext, null, 2, -1);
                updatePlayButton(0);
            } else {
                ServiceMediaPlayer.sendCommand(activityContext, null, 3, -1);
                updatePlayButton(1);
                updateControls();
            }
        }
    };

    /**
     * Rewinds, shows the play icon with a steady button, then cancels the progress loop so that
     * the seek bar stays at the zero set on the next line.
     */
    View.OnClickListener stopListener = new View.OnClickListener() {
        public void onClick(View v) {
            ServiceMediaPlayer.rewind();
            TypedArray a = obtainStyledAttributes(new int[]{R.attr.IconPlayMini});
            playPauseIcon.setImageResource(a.getResourceId(0, 0));
            a.recycle();
            updatePlayButton(1);
            removeProgressCallbacks();
            updateSeekPosition(0);
        }
    };

    /**
     * Tapping the mini-player opens PlayerActivity for selectedFilePath. The search text is
     * cleared first, and if the box held text the TextWatcher rebuilds the list without a filter.
     */
    View.OnClickListener controlListener = new View.OnClickListener() {
        public void onClick(View v) {
            searchEdit.setText("");
            searchEdit.clearFocus();
            openPlayerFromSearch();
            overridePendingTransition(R.anim.enter, R.anim.exit);
        }
    };

    /**
     * onProgressChanged is left empty, so dragging alone does not seek. The position is sent as
     * command 5 when a touch starts and again when it ends, and the labels follow each time.
     */
    SeekBar.OnSeekBarChangeListener seekBarListener = new SeekBar.OnSeekBarChangeListener() {
        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        }

        public void onStartTrackingTouch(SeekBar seekBar) {

            ServiceMediaPlayer.sendCommand(activityContext, null, 5, seekBar.getProgress());
            updateSeekPosition(seekBar.getProgress());
        }

        public void onStopTrackingTouch(SeekBar seekBar) {
            ServiceMediaPlayer.sendCommand(activityContext, null, 5, seekBar.getProgress());
            updateSeekPosition(seekBar.getProgress());
        }
    };

    /**
     * progressRunnable runs updateProgress, which posts the runnable again every 100 ms.
     * removeProgressCallbacks is the call that stops the loop.
     */
    private Handler progressHandler = new Handler();
    private Runnable progressRunnable = new Runnable() {
        @Override
        public void run() {
            updateProgress();
        }
    };

    /**
     * Replaces the main menu with the sort menu, setting its width first to fit its longest label.
     */
    View.OnClickListener sortMenuListener = new View.OnClickListener() {
        public void onClick(View v) {

            menuOptionLayout.setVisibility(View.GONE);
            sortOptionLayout.getLayoutParams().width = measureSortWidth();
            sortOptionLayout.setVisibility(View.VISIBLE);

        }
    };

    /**
     * Toggles the search bar. Hiding it swaps to the IconSearchNot icon, clears focus and hides
     * the keyboard. Showing it swaps to IconSearch, focuses the box and asks for the keyboard.
     */
    View.OnClickListener searchToggleListener = new View.OnClickListener() {
        public void onClick(View v) {
            menuOptionLayout.setVisibility(View.GONE);

            if (searchLayout.isShown()) {
                TypedArray a = obtainStyledAttributes(new int[]{
                        R.attr.IconSearchNot});
                searchTopIcon.setImageResource(a.getResourceId(0, 0));
                a.recycle();
                searchLayout.setVisibility(View.GONE);
                searchEdit.clearFocus();
                ((InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE))
                        .hideSoftInputFromWindow(
                                searchEdit.getWindowToken(), 0);
            } else {
                TypedArray a = obtainStyledAttributes(new int[]{
                        R.attr.IconSearch});
                searchTopIcon.setImageResource(a.getResourceId(0, 0));
                a.recycle();
                searchLayout.setVisibility(View.VISIBLE);
                searchEdit.requestFocus();
                ((InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE))
                        .showSoftInput(searchEdit, InputMethodManager.SHOW_IMPLICIT);
            }
        }
    };

    /**
     * Toggles multi-select delete mode. It first drops the current selection and the slide bar and
     * closes the sort menu and keyboard. Entering the mode shuts the player down and hides the
     * mini-player, so nothing plays while rows are picked. Leaving it resets the seek bar and
     * turns multi-select off.
     */
    View.OnClickListener deleteMenuListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            GlobalFlags.setPlayingFromList(false);
            selectedFilePath = "";
            menuOptionLayout.setVisibility(View.GONE);
            FileListAdapter.setSelectedPosition(-1);
            slideLayout.setVisibility(View.GONE);
            if (sortOptionLayout.getVisibility() == View.VISIBLE) {
                sortOptionLayout.setVisibility(View.GONE);
            }

            if (searchLayout.isShown()) {
                searchEdit.clearFocus();
                ((InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE))
                        .hideSoftInputFromWindow(
                                searchEdit.getWindowToken(), 0);

            }
            // A visible bottom bar means the mode is already on, so this press ends it; otherwise
            // the OK button is relabelled for deleting and the mode starts.
            if (bottomLayout.isShown()) {
                progressSeekBar.setProgress(0);
                bottomLayout.setVisibility(View.GONE);
                adapter.setMultiSelect(false);
            } else {
                okButton.setText(ListFileActivity.this.getResources()
                        .getString(R.string.dialog_delete));
                bottomLayout.setVisibility(View.VISIBLE);
                adapter.setMultiSelect(true);
                controlLayout.setVisibility(View.GONE);
                ServiceMediaPlayer.shutdown(activityContext);
            }
        }
    };

    /**
     * Asks to delete the selected row. A negative selected position, or one at or past the end of
     * the adapter's list, does nothing.
     */
    View.OnClickListener deleteTopListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            clearSearch();
            if (FileListAdapter.getSelectedPosition() < 0 || adapter.getFiles().size() <= FileListAdapter.getSelectedPosition()) {
                return;
            }
            confirmDelete(adapter.getFile(FileListAdapter.getSelectedPosition()),
                    FileListAdapter.getSelectedPosition());
        }
    };

    /**
     * Opens the trim editor for the selected file. The play button is reset, and the player gets
     * command 2 unless Counter.playState is 0. The editor receives the file path as its data Uri,
     * and its request code 1 is the one onActivityResult checks.
     */
    View.OnClickListener cutListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            updatePlayButton(1);
            clearSearch();
            if (Counter.playState != 0) {
                ServiceMediaPlayer.sendCommand(activityContext, null, 2, -1);
            }
            // The bounds check comes after the pause, so a press with no valid selection still
            // pauses playback.
            if (FileListAdapter.getSelectedPosition() < 0 || adapter.getFiles().size() <= FileListAdapter.getSelectedPosition()) {
                return;
            }

            File f = new File(adapter.getFile(
                    FileListAdapter.getSelectedPosition()).getPath());
            if (!f.exists()) {
                return;
            }
            try {
                RecorderService.isStartCut = true;
                Intent intent = new Intent(Intent.ACTION_EDIT, Uri.parse(f
                        .getPath()));
                intent.setClassName(getPackageName(),
                        RingtoneEditActivity.class.getName());
                startActivityForResult(intent, 1);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    };

    /**
     * Opens the store page at the hard-coded address with a VIEW intent; if starting it throws,
     * the exception is only logged.
     */
    View.OnClickListener removeAdsListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            try {
                startActivity(new Intent(
                        "android.intent.action.VIEW",
                        Uri.parse("https://play.google.com/store/apps/details?id=com.example.voicerecorder.pro")));
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    };

    /**
     * Shares the selected file. Files smaller than FileSplitter.splitSizeLimit go straight to the
     * share chooser, and larger ones get a dialog offering share or split. A file missing from
     * disk does nothing, and any exception in the block is logged.
     */
    View.OnClickListener shareListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            clearSearch();
                try {
                    final File file = new File(adapter.getFile(
                            FileListAdapter.getSelectedPosition()).getPath());
                    if (!file.exists()) {
                        return;
                    }
                    if (file.length() < FileSplitter.splitSizeLimit) {
                        shareFile(file);
                    } else {
                        showShareDialog(file);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }

        }
    };

    /**
     * Uses the same bounds check as delete, and renameIfExists opens the dialog only when the file
     * still exists on disk.
     */
    View.OnClickListener renameListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            clearSearch();
            if (FileListAdapter.getSelectedPosition() < 0 || adapter.getFiles().size() <= FileListAdapter.getSelectedPosition()) {
                return;
            }
            renameIfExists(adapter.getFile(FileListAdapter.getSelectedPosition()),
                    FileListAdapter.getSelectedPosition());
        }
    };

    /**
     * Delay in milliseconds between blink toggles and before the first toggle.
     */
    private int blinkInterval = 300;
    private Handler blinkHandler = new Handler();
    // Blinks the play/pause icon while playback is paused
    private Runnable blinkRunnable = new Runnable() {
        public void run() {

            // Each tick toggles the icon's visibility and re-posts itself every 300 ms. The loop
            // stops only when updatePlayButton or onDestroy removes it.
            if (playPauseIcon.isShown()) {
                playPauseIcon.setVisibility(View.GONE);
                // While the icon is hidden, the surrounding layout is enabled and takes the
                // clicks. While the icon is visible, the layout is disabled and the icon's own
                // listener is used; both call playPauseListener.
                playPauseLayout.setEnabled(true);
                blinkHandler.postDelayed(blinkRunnable, blinkInterval);
            } else {
                playPauseIcon.setVisibility(View.VISIBLE);
                playPauseLayout.setEnabled(false);
                blinkHandler.postDelayed(blinkRunnable, blinkInterval);
            }
        }
    };

    /**
     * Applies the theme, binds the views and listeners, builds the first list and starts the
     * optional ads. The static handler and the selection are reset here, before any view work, so
     * messages and indexes from an earlier instance do not reach this one.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Has to run before setContentView, because the platform rejects window features requested
        // once content has been set.
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        // The theme is set before setContentView so that the inflated views and the later
        // obtainStyledAttributes calls see it. Values 0 to 2 choose the same style; any other
        // value leaves the theme already applied.
        switch (RecorderPreference.getThemeApplication(this)) {
            case 0: {
                setTheme(R.style.My_Theme_Light);
                break;
            }
            case 1: {
                setTheme(R.style.My_Theme_Light);
                break;
            }

            case 2: {
                setTheme(R.style.My_Theme_Light);
                break;
            }
            default: {
                break;
            }
        }
        setContentView(R.layout.activity_list_file);
        activityContext = this;
        instance = this;
        destroyed = false;
        createdTime = System.currentTimeMillis();

        // Clears any selection left in FileListAdapter's static state before the list is built.
        FileListAdapter.setSelectedPosition(-1);
        // From here on, notifyHandler posts reach this instance.
        messageHandler = new MessageHandler();

        fileList = findViewById(R.id.listview_file);
        searchEdit = findViewById(R.id.edt_seach);
        if (searchEdit != null) {
            searchEdit.setInputType(
                    InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
        }

        searchClear = findViewById(R.id.image_delete_search);

        hideSearchText = findViewById(R.id.tv_hide_box_search);
        hideSearchText
                .setOnClickListener(searchToggleListener);

        searchButton = findViewById(R.id.btn_search_list);
        menuButton = findViewById(R.id.image_menu);
        backButton = findViewById(R.id.btn_back);
        backButton.setOnClickListener(backListener);

        bottomLayout = findViewById(R.id.layout_bottom_list);
        cancelButton = findViewById(R.id.btn_cancel_list);
        okButton = findViewById(R.id.btn_ok_list);

        cancelButton.setOnClickListener(cancelListener);

        okButton.setOnClickListener(deleteMultiListener);

        progressSeekBar = findViewById(
                R.id.progress_seekbar);

        progressSeekBar
                .setOnSeekBarChangeListener(seekBarListener);

        elapseTimeText = findViewById(
                R.id.elapse_time);
        durationText = findViewById(
                R.id.duration_time);

        searchLayout = findViewById(
                R.id.layout_search);

        noFileText = findViewById(
                R.id.tv_no_file);

        controlLayout = findViewById(
                R.id.layout_control);
        slideLayout = findViewById(R.id.layout_slide);

        deleteTopIcon = findViewById(R.id.btn_delete_top_bar);
        shareTopIcon = findViewById(R.id.btn_share_top_bar);
        renameTopIcon = findViewById(
                R.id.btn_rename_top_bar);
        searchTopIcon = findViewById(R.id.btn_search_top_bar);

        deleteTopIcon.setOnClickListener(deleteTopListener);

        shareTopIcon.setOnClickListener(shareListener);

        renameTopIcon.setOnClickListener(renameListener);

        searchTopIcon.setOnClickListener(searchToggleListener);

        removeAdsLayout = findViewById(
                R.id.tv_remove_ads);

        removeAdsLayout.setOnClickListener(removeAdsListener);

        // The remove-ads entry is made visible only when ads are enabled; otherwise it keeps the
        // visibility set in the layout.
        if (FeatureFlags.adsEnabled) {
            removeAdsLayout.setVisibility(View.VISIBLE);
        }

        menuOptionLayout = findViewById(
                R.id.layout_menu_option);

        menuSortLayout = findViewById(
                R.id.layout_menu_sort);

        menuDeleteLayout = findViewById(
                R.id.layout_menu_delete);

        menuSortLayout.setOnClickListener(sortMenuListener);

        menuDeleteLayout
                .setOnClickListener(deleteMenuListener);

        controlLayout.setOnClickListener(controlListener);

        previousIcon = findViewById(
                R.id.iv_control_pre);
        previousIcon.setOnClickListener(previousListener);

        nextIcon = findViewById(
                R.id.iv_control_next);
        nextIcon.setOnClickListener(nextListener);

        playPauseIcon = findViewById(
                R.id.iv_control_play_pause);
        playPauseIcon.setOnClickListener(playPauseListener);

        playPauseLayout = findViewById(
                R.id.rl_control_play_pause);

        playPauseLayout.setOnClickListener(playPauseListener);

        nowPlayingText = findViewById(
                R.id.tv_name_song);

        stopIcon = findViewById(R.id.iv_control_stop);
        stopIcon.setOnClickListener(stopListener);

        cutIcon = findViewById(R.id.iv_control_cut);
        cutIcon.setOnClickListener(cutListener);

        sortOptionLayout = findViewById(
                R.id.layout_sort_option);

        sortByDateLayout = findViewById(
                R.id.layout_sort_by_date);

        sortByNameLayout = findViewById(
                R.id.layout_sort_by_name);

        sortByDurationLayout = findViewById(
                R.id.layout_sort_by_duration);

        sortAscendingLayout = findViewById(
                R.id.layout_sort_ascending);

        sortDescendingLayout = findViewById(
                R.id.layout_sort_descending);

        sortBySizeLayout = findViewById(
                R.id.layout_sort_by_size);


        sortByDateIcon = findViewById(R.id.image_sort_by_date);

        sortByNameIcon = findViewById(R.id.image_sort_by_name);
        sortByDurationIcon = findViewById(
                R.id.image_sort_by_duration);
        sortBySizeIcon = findViewById(R.id.image_sort_by_size);

        sortAscendingIcon = findViewById(
                R.id.image_sort_ascending);
        sortDescendingIcon = findViewById(
                R.id.image_sort_descending);
        sortIcons[0] = sortByDateIcon;
        sortIcons[1] = sortByNameIcon;
        sortIcons[2] = sortByDurationIcon;
        sortIcons[3] = sortBySizeIcon;

        totalFilesText = findViewById(R.id.total_files);

        // The direction arrow is set from the saved preference before the adapter exists.
        // loadFiles runs here with searchQuery still null, so the first list is unfiltered.
        updateSortIcon(RecorderPreference
                .getSortAscending(activityContext));
        adapter = new FileListAdapter(this, loadFiles());
        fileList.setAdapter(adapter);
        searchEdit.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int start, int before,
                                      int count) {
                // Each change stores the text and calls refreshList, which rescans the folders and
                // database and filters again, so every keystroke rebuilds the whole list.
                searchQuery = s.toString();
                // The clear button shows only for non-empty text; the search button is hidden in
                // both cases.
                if (s.toString().equals("")) {
                    searchClear.setVisibility(View.GONE);
                    searchButton.setVisibility(View.GONE);
                } else {
                    searchClear
                            .setVisibility(View.VISIBLE);
                    searchButton.setVisibility(View.GONE);
                }
                refreshList();
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count,
                                          int after) {

            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });
        searchEdit.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                // Touching the box closes the sort menu. Returning false leaves the touch to the
                // EditText, so focus and the cursor still work.
                sortOptionLayout.setVisibility(View.GONE);
                return false;
            }
        });

        searchClear.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Hides the keyboard if the box had focus, and otherwise focuses it and asks for
                // the keyboard; the text is cleared in both cases.
                if(searchEdit.isFocused()) {
                    InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(searchEdit.getWindowToken(), 0);
                } else {
                    searchEdit.requestFocus();
                    ((InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE))
                            .showSoftInput(searchEdit, InputMethodManager.SHOW_IMPLICIT);
                }
                clearSearch();
            }
        });

        menuButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // If either menu is open, this press closes both. Otherwise the main menu opens,
                // sized to its longest label.
                if (menuOptionLayout.isShown() || sortOptionLayout.isShown()) {
                    menuOptionLayout.setVisibility(View.GONE);
                    sortOptionLayout.setVisibility(View.GONE);
                } else {
                    menuOptionLayout.getLayoutParams().width = measureMenuWidth();
                    menuOptionLayout.setVisibility(View.VISIBLE);
                }
            }
        });

        // Sort types: 1 = date, 2 = name, 3 = duration, 4 = size
        sortByDateLayout.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Tapping the sort type already in use flips the direction. Tapping another type
                // switches to it and keeps the direction. With date descending active, tapping
                // date gives date ascending, while tapping name gives name descending. The list is
                // then rebuilt, the menu closed, both icon sets updated and the selected row found
                // again by path.
                if (RecorderPreference
                        .getSortType(activityContext) == RecorderPreference.SORT_TYPE_DATE) {
                    RecorderPreference.setSortDirection(activityContext, !RecorderPreference.getSortAscending(activityContext));
                    RecorderPreference.setSortAscending(activityContext,
                            !RecorderPreference.getSortAscending(activityContext));
                } else {
                    RecorderPreference.setSortType(activityContext,
                            RecorderPreference.SORT_TYPE_DATE);
                }

                refreshList();

                sortOptionLayout.setVisibility(View.GONE);
                updateSortIcon(RecorderPreference.getSortAscending(activityContext));
                updateSortIcons(RecorderPreference.getSortType(activityContext));
                FileListAdapter.setSelectedPosition(adapter.findPosition(selectedFilePath));
            }
        });

        // Works like the date entry, but for sorting by name.
        sortByNameLayout.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    if (RecorderPreference
                            .getSortType(activityContext) == RecorderPreference.SORT_TYPE_NAME) {
                        RecorderPreference.setSortDirection(activityContext, !RecorderPreference.getSortAscending(activityContext));
                        RecorderPreference.setSortAscending(activityContext,
                                !RecorderPreference.getSortAscending(activityContext));
                    } else {
                        RecorderPreference.setSortType(activityContext,
                                RecorderPreference.SORT_TYPE_NAME);
                    }
                    refreshList();
                    sortOptionLayout.setVisibility(View.GONE);
                    updateSortIcon(RecorderPreference.getSortAscending(activityContext));
                    updateSortIcons(RecorderPreference.getSortType(activityContext));
                    FileListAdapter.setSelectedPosition(adapter.findPosition(selectedFilePath));

                }
            });

        // Works like the date entry, but for sorting by duration, which reads every file's
        // duration during the rebuild.
        sortByDurationLayout.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                if (RecorderPreference.getSortType(activityContext) == RecorderPreference.SORT_TYPE_DURATION) {
                    RecorderPreference.setSortDirection(activityContext, !RecorderPreference.getSortAscending(activityContext));
                    RecorderPreference.setSortAscending(activityContext,
                            !RecorderPreference.getSortAscending(activityContext));
                } else {
                    RecorderPreference.setSortType(activityContext,
                            RecorderPreference.SORT_TYPE_DURATION);
                }
                refreshList();
                sortOptionLayout.setVisibility(View.GONE);
                updateSortIcon(RecorderPreference.getSortAscending(activityContext));
                updateSortIcons(RecorderPreference.getSortType(activityContext));
                FileListAdapter.setSelectedPosition(adapter.findPosition(selectedFilePath));

            }
        });

        // Works like the date entry, but for sorting by file size.
        sortBySizeLayout.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                if (RecorderPreference.getSortType(activityContext) == RecorderPreference.SORT_TYPE_SIZE) {
                    RecorderPreference.setSortDirection(activityContext, !RecorderPreference.getSortAscending(activityContext));
                    RecorderPreference.setSortAscending(activityContext,
                            !RecorderPreference.getSortAscending(activityContext));
                } else {
                    RecorderPreference.setSortType(activityContext,
                            RecorderPreference.SORT_TYPE_SIZE);
                }
                refreshList();
                sortOptionLayout.setVisibility(View.GONE);
                updateSortIcon(RecorderPreference.getSortAscending(activityContext));
                updateSortIcons(RecorderPreference.getSortType(activityContext));
                FileListAdapter.setSelectedPosition(adapter.findPosition(selectedFilePath));

            }
        });

        // Acts only when the order is currently descending, so tapping the direction already in
        // use leaves the list and the menu as they are. refreshList already finds the selected row
        // again by path, so no further findPosition call follows.
        sortAscendingLayout.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                if (!RecorderPreference
                        .getSortAscending(activityContext)) {
                    RecorderPreference.setSortAscending(activityContext,
                            !RecorderPreference.getSortAscending(activityContext));
                    refreshList();
                    sortOptionLayout.setVisibility(View.GONE);
                    updateSortIcon(RecorderPreference.getSortAscending(activityContext));
                    updateSortIcons(RecorderPreference.getSortType(activityContext));
                }
            }
        });

        // Mirrors the ascending entry: it acts only when the order is currently ascending.
        sortDescendingLayout.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                if (RecorderPreference
                        .getSortAscending(activityContext)) {
                    RecorderPreference.setSortAscending(activityContext,
                            !RecorderPreference.getSortAscending(activityContext));
                    refreshList();
                    sortOptionLayout.setVisibility(View.GONE);
                    updateSortIcon(RecorderPreference.getSortAscending(activityContext));
                    updateSortIcons(RecorderPreference.getSortType(activityContext));
                }
            }
        });

        // Sets the bracketed count and the empty-list message for the first list.
        updateCount();

        updateSortIcons(RecorderPreference.getSortType(this));
        // The interstitial is requested at once and shown from onAdLoaded while pendingAd is still
        // set. Closing an ad requests the next one.
        if (FeatureFlags.adsEnabled) {
            initBannerAd();
            interstitialAd = new InterstitialAd(this);
            interstitialAd.setAdUnitId(getString(R.string.full_open_list));
            AdRequest adRequest = new AdRequest.Builder().build();
            interstitialAd.loadAd(adRequest);
            pendingAd = true;
            interstitialAd.setAdListener(new AdListener() {
                @Override
                public void onAdClosed() {
                    loadInterstitialAd();
                }
                @Override
                public void onAdLoaded() {
                    if (pendingAd && interstitialAd != null && interstitialAd.isLoaded()) {
                        interstitialAd.show();
                    }
                    pendingAd = false;
                }
            });
        }
    }

    /**
     * Requests another interstitial into the same object; it is not shown automatically because
     * pendingAd stays false.
     */
    private void loadInterstitialAd() {
        AdRequest adRequest = new AdRequest.Builder().build();
        interstitialAd.loadAd(adRequest);
    }
    /**
     * The banner starts hidden and becomes visible only when an ad loads. When
     * RecordingUtils.loadBannerAd returns false, the view is never added or requested, but adView
     * stays non-null, so the pause, resume and destroy calls on it still run.
     */
    private void initBannerAd() {
        LinearLayout layoutAd = findViewById(R.id.ll_ads);
        adView = new AdView(activityContext);
        adView.setVisibility(View.GONE);
        boolean showAd = RecordingUtils.loadBannerAd(this, adView);
        if (!showAd) {
            return;
        }
        adView.setAdListener(new AdListener() {
            public void onAdLoaded() {
                adView.setVisibility(View.VISIBLE);
                super.onAdLoaded();
            }
        });
        layoutAd.addView(adView);
        AdRequest adRequest = new AdRequest.Builder().build();
        adView.loadAd(adRequest);
    }
    /**
     * Out-of-range indexes, including -1 for no selection, are ignored and leave selectedFilePath
     * as it was.
     */
    private void setPathByIndex(int index) {
        if (index < 0 || adapter.getCount() <= index) {
            return;
        }
        selectedFilePath = adapter.getFile(index).getPath();
    }


    /**
     * Brings the screen back in line with the player, which may have changed while another
     * activity was in front. With the playing-from-list flag set, the list is rebuilt, the name
     * and mini-player are shown only if the selected file still exists, and the play button is set
     * from Counter.playState. Without the flag, the list is reloaded and the mini-player hidden.
     */
    @Override
    protected void onResume() {
        super.onResume();
        setPathByIndex(FileListAdapter.getSelectedPosition());
        menuOptionLayout.setVisibility(View.GONE);
        sortOptionLayout.setVisibility(View.GONE);
        updateCount();
        updateSeekPosition(ServiceMediaPlayer.getCurrentPosition());
        // When playState is 0, zero replaces the position read from the player just above.
        if (Counter.playState == 0) {
            updateSeekPosition(0);
        }
        if (GlobalFlags.isPlayingFromList()) {
            refreshList();
            if(FileListAdapter.getSelectedPosition() >= 0 && FileListAdapter
                    .getSelectedPosition() < files.size()) {
                showFileName(files.get(FileListAdapter.getSelectedPosition()).getPath());
            }

            if (selectedFilePath == null || !new File(selectedFilePath).exists()) {
                slideLayout.setVisibility(View.GONE);
                controlLayout.setVisibility(View.GONE);
            } else {
                slideLayout.setVisibility(View.VISIBLE);
                controlLayout.setVisibility(View.VISIBLE);
            }
            updateControls();
            // playState 2 starts the blinking paused look, 0 shows the play icon without changing
            // the blink state, and 1 shows a steady button.
            if (Counter.playState == 2) {
                updatePlayButton(0);
            } else if (Counter.playState == 0) {

                TypedArray a = obtainStyledAttributes(new int[]{R.attr.IconPlayMini});
                playPauseIcon.setImageResource(a.getResourceId(0, 0));
                a.recycle();
            } else if (Counter.playState == 1) {
                updatePlayButton(1);
            }
        } else {
            adapter.setFiles(loadFiles());
            updateCount();
            slideLayout.setVisibility(View.GONE);
            controlLayout.setVisibility(View.GONE);
        }
        // Set while this activity is resumed and cleared again in onPause.
        ServiceMediaPlayer.fromFileList = true;
        if (RecorderPreference.getKeepScreenOn(this)) {
            getWindow().addFlags(
                    WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }
        if(adView != null) adView.resume();
    }


    /**
     * A file that no longer exists on disk is skipped without any message.
     */
    private void renameIfExists(final RecordItem recordedFile, final int indexFile) {
        final File file = recordedFile.getFile();
        if (!file.exists())
            return;
        showRenameDialog(recordedFile, indexFile);
    }
    /**
     * The OK listener reads the field, so it dismisses the warning built most recently.
     */
    private void showWarning(String message){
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
     * A second request while a rename dialog is showing is ignored. The keyboard is forced open
     * before the dialog appears, and both buttons hide it again before dismissing. Touching
     * outside does not close the dialog.
     */
    private void showRenameDialog(final RecordItem info, final int position) {
        if (renameDialog != null && renameDialog.isShowing()) {
            return;
        }
        ((InputMethodManager) ListFileActivity.this
                .getSystemService(Context.INPUT_METHOD_SERVICE))
                .toggleSoftInput(
                        InputMethodManager.SHOW_FORCED, 0);
        renameDialog = new Dialog(this,
                R.style.Theme_Dialog);
        final Dialog dialog = renameDialog;
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.getWindow().setBackgroundDrawable(
                new ColorDrawable(Color.TRANSPARENT));
        dialog.setCanceledOnTouchOutside(false);
        dialog.setContentView(R.layout.dialog_rename_file);

        TextView okBtn = dialog.findViewById(R.id.btn_ok);
        TextView cancelBtn = dialog.findViewById(R.id.btn_cancel);
        final String oldPath = info.getPath();
        final EditText editText = dialog.findViewById(
                R.id.edt_file_name);
        if (editText != null) {
            editText.setInputType(
                    InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
        }
        final String parent = info.getFile().getParent();
        final String name = info.getFile().getName();
        // Splits the name at its last dot, so "memo.v2.mp3" gives the base "memo.v2" and the
        // extension ".mp3". Only the base is offered for editing, with the cursor at its end, and
        // the extension is added back on save.
        final String extention = name.substring(name.lastIndexOf("."));
        final String baseName = name.substring(0, name.lastIndexOf("."));
        editText.setText(baseName);
        editText.setSelection(baseName.length());

        okBtn.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                String newName =UtilsFun.cutSpaceCharFirst(editText.getText().toString()) ;
                // If renameFileUtils returns false, a warning is shown and nothing else changes:
                // selection, database and list keep the old name.
                if (!UtilsFun.renameFileUtils(activityContext, null, parent, name, newName, extention)) {
                    String message = getResources().getString(R.string.error_file_was_not_be_rename);
                    showWarning(message);
                } else {
                    // Built from the parent folder, the new base and the kept extension; parent
                    // /rec, base talk and extension .mp3 give /rec/talk.mp3. Both the new and the
                    // old path are then broadcast.
                    String newPath = parent + "/" + newName + extention;
                    UtilsFun.sendBroadcastFile(activityContext, newPath);
                    UtilsFun.sendBroadcastFile(activityContext, oldPath);
                    // If the renamed file was the selected one, the selection follows it to its
                    // new path; otherwise the selected row is looked up again for the unchanged
                    // path.
                    if (oldPath.equals(selectedFilePath)) {
                        selectedFilePath = newPath;
                        FileListAdapter.setSelectedPosition(adapter.findPosition(newPath));
                    } else {
                        FileListAdapter.setSelectedPosition(adapter.findPosition(selectedFilePath));
                    }
                    showFileName(selectedFilePath);
                    // The matching entry in the database helper's cached list and the RecordItem
                    // itself both get the new path before the stored record is updated.
                    // refreshList then rebuilds the list, and the view scrolls to the row found by
                    // the new path.
                    int index = VoiceDatabaseHelper.getInstance(activityContext).getRecordings().indexOf(info);
                    if (index >= 0 && VoiceDatabaseHelper.getInstance(activityContext).getRecordings().size() >= index) {
                        VoiceDatabaseHelper.getInstance(activityContext).getRecordings().get(index).setPath(newPath);
                    }
                    info.setPath(newPath);
                    VoiceDatabaseHelper.getInstance(activityContext).updateFilePath(info);
                    refreshList();
                    fileList.setSelection(adapter.findPosition(newPath));
                }
                ((InputMethodManager) ListFileActivity.this
                        .getSystemService(Context.INPUT_METHOD_SERVICE))
                        .hideSoftInputFromWindow(editText.getWindowToken(), 0);
                dialog.dismiss();
            }
        });

        cancelBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((InputMethodManager) ListFileActivity.this
                        .getSystemService(Context.INPUT_METHOD_SERVICE))
                        .hideSoftInputFromWindow(editText.getWindowToken(), 0);
                dialog.dismiss();
            }
        });
        dialog.show();
    }

    /**
     * A missing file, or any exception while checking, shows the same warning dialog and deletes
     * nothing.
     */
    private void confirmDelete(final RecordItem recordedFile, final int indexFile) {
        try {
            final File file = recordedFile.getFile();
            if (!file.exists()) {
                String title = getResources().getString(R.string.title_warning);
                String content = getResources().getString(R.string.error_to_delete_file);
                UtilsFun.dialogWarning(activityContext, title,content);
                return;
            }
            showDeleteDialog(recordedFile, indexFile);
        } catch (Exception e) {
            String title = getResources().getString(R.string.title_warning);
            String content = getResources().getString(R.string.error_to_delete_file);
            UtilsFun.dialogWarning(activityContext, title,content);
            e.printStackTrace();
        }
    }

    /**
     * Builds the delete confirmation for one file, titled with the part of the path after its last
     * slash. position must be the file's index in the adapter's current list, because that index
     * is removed on OK.
     */
    private Dialog showDeleteDialog(final RecordItem file, final int position) {
        final String path = file.getPath();
        int index = path.lastIndexOf("/");
        String fileName = path.substring(index + 1);
        final Dialog dialog = new Dialog(this,
                R.style.Theme_Dialog);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.getWindow().setBackgroundDrawable(
                new ColorDrawable(Color.TRANSPARENT));
        dialog.setContentView(R.layout.dialog_delete_a_file);

        TextView nameFileDelete = dialog.findViewById(
                R.id.name_file);
        nameFileDelete.setText(fileName);
        TextView btnOk = dialog.findViewById(R.id.btn_ok);
        TextView btnCancel = dialog
                .findViewById(R.id.btn_cancel);
        btnOk.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // With the trash option on, the file is passed to RecordingUtils.moveToTrash and
                // counted as deleted. Otherwise it is removed from disk, and only if that succeeds
                // is it broadcast and removed from the database and the helper's cached list.
                boolean isDeleteOk = false;
                if (RecorderPreference.getToggleTrash(activityContext)) {
                    RecordingUtils.moveToTrash(activityContext, null,file);
                    isDeleteOk = true;
                } else {
                    isDeleteOk = file.getFile().delete();
                    if (isDeleteOk) {
                        UtilsFun.sendBroadcastFile(activityContext, path);
                        VoiceDatabaseHelper.getInstance(activityContext).deleteRecord(file);
                        try {
                            VoiceDatabaseHelper.getInstance(activityContext).getRecordings().remove(file);
                        }catch (NullPointerException e){
                            e.printStackTrace();
                        }
                    }
                }
                // After a deletion, the selected index is adjusted. Deleting the selected row
                // stops the player, hides the mini-player and clears the selection. Deleting a row
                // above it moves it up one, so with row 5 selected, deleting row 2 leaves row 4
                // selected.
                if (isDeleteOk) {
                    adapter.getFiles().remove(position);

                    if (FileListAdapter.getSelectedPosition() == position) {
                        ServiceMediaPlayer.shutdown(activityContext);
                        controlLayout.setVisibility(View.GONE);
                        slideLayout.setVisibility(View.GONE);
                        FileListAdapter.setSelectedPosition(-1);
                    } else if (FileListAdapter.getSelectedPosition() > position) {
                        FileListAdapter.setSelectedPosition(FileListAdapter.getSelectedPosition() - 1);
                    }
                    refreshList();
                }
                dialog.dismiss();
            }
        });

        btnCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        dialog.show();
        return dialog;
    }

    /**
     * Each pass hides one icon and then shows the icon for sortType, so only that one ends up
     * visible. A type that matches none of the four leaves all of them hidden.
     */
    private void updateSortIcons(int sortType) {
        for (int i = 0; i < 4; i++) {
            sortIcons[i].setVisibility(View.INVISIBLE);
            if (sortType == RecorderPreference.SORT_TYPE_DATE) {
                sortIcons[0].setVisibility(View.VISIBLE);

            } else if (sortType == RecorderPreference.SORT_TYPE_NAME) {
                sortIcons[1].setVisibility(View.VISIBLE);
            } else if (sortType == RecorderPreference.SORT_TYPE_DURATION) {
                sortIcons[2].setVisibility(View.VISIBLE);
            } else if (sortType == RecorderPreference.SORT_TYPE_SIZE) {
                sortIcons[3].setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Confirms deleting the rows picked in multi-select mode.
     */
    private void showMultiDeleteDialog() {
        final Dialog dialog = new Dialog(
                this, R.style.Theme_Dialog);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.getWindow().setBackgroundDrawable(
                new ColorDrawable(Color.TRANSPARENT));
        dialog.setContentView(R.layout.dialog_delete_multi_file);
        TextView btnCancel = dialog
                .findViewById(R.id.tv_cancel);
        TextView btnOk = dialog.findViewById(R.id.tv_ok);
        TextView messageDeleteMultiTextView = dialog
                .findViewById(R.id.dialog_msg);
        TextView messageDeleteMultiTextViewFix = dialog
                .findViewById(R.id.dialog_multi_title);
        TextView fileCountText = dialog
                .findViewById(R.id.tv_number_file);
        // Counts, for each row, how many picked items share its path. With nothing picked, it
        // shows the choose-file prompt and returns without showing this dialog.
        int countSelected = 0;
        for (int i = 0; i < adapter.getCount(); i++) {
            ArrayList<RecordItem> selectedFiles = new ArrayList<>(
                    adapter.getSelectedFiles());
            for (RecordItem pressedFile : selectedFiles) {
                RecordItem fileInList = adapter.getFiles().get(i);
                if (pressedFile.getPath().equals(fileInList.getPath())) {
                    countSelected++;
                }
            }
        }
        if (countSelected <= 0) {
            RecordingUtils.showChooseFileDialog(activityContext);
            return;
        }

        messageDeleteMultiTextViewFix.setText(getString(R.string.confirm_delete_multi_file_title_fix)+":");
        fileCountText.setText(" " + countSelected);
        messageDeleteMultiTextView
                .setText(getString(R.string.confirm_delete_multi_file_fix));
        btnCancel.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                dialog.dismiss();

            }
        });


        btnOk.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // In trash mode every matching row is collected and moved with one moveToTrash
                // call after the loop. Without trash each file is deleted at once, and only
                // successful deletions are broadcast and removed from the database and its cache.
                // reloadList then rebuilds the list without looking up the selected position
                // again.
                ArrayList<RecordItem> trashItems = new ArrayList<>();

                for (int i = 0; i < adapter.getCount(); i++) {
                    ArrayList<RecordItem> selectedFiles = new ArrayList<>(
                            adapter.getSelectedFiles());
                    for (RecordItem pressedFile : selectedFiles) {
                        RecordItem fileInList = adapter.getFile(i);

                        if (pressedFile.getPath().equals(fileInList.getPath())) {
                            if (RecorderPreference.getToggleTrash(activityContext)) {
                                trashItems.add(fileInList);
                            } else if (fileInList.getFile().delete()) {
                                UtilsFun.sendBroadcastFile(activityContext, fileInList.getPath());
                                VoiceDatabaseHelper.getInstance(activityContext).deleteRecord(fileInList);
                                if(VoiceDatabaseHelper.getInstance(activityContext).getRecordings().contains(fileInList)) {
                                    VoiceDatabaseHelper.getInstance(activityContext).getRecordings().remove(fileInList);
                                }
                            }
                        }
                    }
                }
                if (RecorderPreference.getToggleTrash(activityContext)) {
                    RecordingUtils.moveToTrash(activityContext, trashItems, null);
                }

                reloadList();
                dialog.dismiss();
            }
        });

        dialog.show();
    }

    /**
     * Shows the row count in brackets, so 12 rows show "[12]", and updates the empty-list message
     * to match.
     */
    public void updateCount() {
        totalFilesText.setText("["+String.valueOf(adapter.getCount())+"]");
        updateEmptyView();
    }

    /**
     * The action dialog for the row tapped last; opening a new one closes the old one.
     */
    private Dialog itemDialog;
    /**
     * Path of the row the action dialog was opened for. Its handlers look the row up again from
     * this path instead of relying on position.
     */
    private String selectedPathCopy;

    /**
     * Per-row action dialog with rename, delete, details, play, share and cut. Rename, delete and
     * play find the row again with findPosition on the copied path, because the list may have been
     * rebuilt while the dialog was open.
     */
    public void showItemDialog(final RecordItem info, final int position) {
        if (itemDialog != null && itemDialog.isShowing()) {
            itemDialog.dismiss();
        }
        itemDialog = new Dialog(this,
                R.style.Theme_Dialog);
        final Dialog dialog = itemDialog;
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.getWindow().setBackgroundDrawable(
                new ColorDrawable(Color.TRANSPARENT));
        dialog.setContentView(R.layout.dialog_list_item_click);

        TextView tvTitle = dialog.findViewById(R.id.dialog_title);

        LinearLayout tvRename = dialog
                .findViewById(R.id.dialog_rename);
        LinearLayout tvDelete = dialog
                .findViewById(R.id.dialog_delete);
        LinearLayout tvExports = dialog
                .findViewById(R.id.dialog_view_remove);

        selectedPathCopy = info.getPath();

        if (RecorderService.pathExtSDCard != null && selectedPathCopy.contains(RecorderService.pathExtSDCard)) {
        } else {
        }

        // The title reads position directly, so position has to be valid for the adapter's current
        // list when this method is called.
        tvTitle.setText(adapter.getFiles().get(position).getFile().getName());

        tvExports.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                itemDialog.dismiss();
            }
        });

        tvRename.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                renameIfExists(info, adapter.findPosition(selectedPathCopy));
                itemDialog.dismiss();
            }
        });

        tvDelete.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                confirmDelete(info, adapter.findPosition(selectedPathCopy));
                itemDialog.dismiss();
            }
        });

        LinearLayout dialogDetail = dialog
                .findViewById(R.id.dialog_view_detail);
        // The details dialog is built first; if the file has gone from disk, it is never shown.
        dialogDetail.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                itemDialog.dismiss();

                final Dialog dialogDetail = new Dialog(activityContext,
                        R.style.Theme_Dialog);
                dialogDetail.requestWindowFeature(Window.FEATURE_NO_TITLE);
                dialogDetail.getWindow().setBackgroundDrawable(
                        new ColorDrawable(Color.TRANSPARENT));
                dialogDetail.setContentView(R.layout.dialog_detail);

                File f = new File(selectedPathCopy);
                if (!f.exists()) {
                    return;
                }

                TextView detailCrashUnlock = dialogDetail
                        .findViewById(R.id.detail_live_again);
                TextView detailLogService = dialogDetail
                        .findViewById(R.id.detail_log_service);
                // Two extra lines appear only when RecordingController.showDebugDetails is set;
                // they are filled from the values RecordingController stores for this path.
                if (RecordingController.showDebugDetails) {

                    detailCrashUnlock.setVisibility(View.VISIBLE);
                    detailLogService.setVisibility(View.VISIBLE);

                    String timeUnlockCrash = RecordingController
                            .getRecordingPreference(activityContext, selectedPathCopy);
                    detailCrashUnlock.setText(timeUnlockCrash);

                    String logService = RecordingController.getLogPreference(
                            activityContext, selectedPathCopy);
                    detailLogService.setText(logService);
                }
                TextView nameDialog = dialogDetail
                        .findViewById(R.id.dialog_detail_name);
                nameDialog.setText(f.getName());

                TextView timeCreatDialog = dialogDetail
                        .findViewById(R.id.dialog_detail_time_creat);
                // Shows the last-modified time as year-month-day, two spaces, then 24-hour hours
                // and minutes.
                Date lastModDate = new Date(f.lastModified());
                SimpleDateFormat dateFormat = new SimpleDateFormat(
                        "yyyy-MM-dd  HH:mm", Locale.getDefault());
                String strDate = dateFormat.format(lastModDate);
                timeCreatDialog.setText(strDate);
                String checkSd = Environment.getExternalStorageDirectory()
                        .toString();

                final TextView note = dialogDetail
                        .findViewById(R.id.note_location);
                String typeSD = "";
                // A path that contains the external storage directory is labelled as internal
                // storage. Any other path gets the SD card label and the other storage note.
                if (selectedPathCopy.contains(checkSd)) {
                    typeSD = "["
                            + getResources().getString(R.string.internal_storage)
                            + "] ";
                    note.setText(UtilsFun.noteStorage(activityContext, false));
                } else {
                    typeSD = "["
                            + getResources().getString(R.string.sd_card)
                            + "] ";

                    note.setText(UtilsFun.noteStorage(activityContext, true));


                }
                TextView locationDialog = dialogDetail
                        .findViewById(R.id.dialog_detail_location);
                locationDialog.setText(typeSD + f.getPath());

                TextView sizeDialog = dialogDetail
                        .findViewById(R.id.dialog_detail_size);
                sizeDialog.setText(MainActivity.formatFileSize(f.length()));

                TextView durationDialog = dialogDetail
                        .findViewById(R.id.dialog_detail_duration);
                String time;
                try {
                    // getDuration returns an empty string when the duration cannot be read, so the
                    // field is then blank.
                    time = getDuration(selectedPathCopy);
                    durationDialog.setText(time);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                dialogDetail.show();

            }
        });

        LinearLayout dialogPlay = dialog
                .findViewById(R.id.dialog_play);
        // Opens the player at the row found by the copied path, and only if the file still exists.
        dialogPlay.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                itemDialog.dismiss();

                File f = new File(selectedPathCopy);
                if (f.exists()) {
                    openPlayerAt(adapter.findPosition(selectedPathCopy));
                }
            }
        });

        LinearLayout dialogShare = dialog
                .findViewById(R.id.dialog_share);
        // Uses the same size threshold as the top-bar share button; the action dialog is closed in
        // every case.
        dialogShare.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                File myFile = new File(selectedPathCopy);

                if (!myFile.exists()) {
                    itemDialog.dismiss();
                    return;
                }

                if (myFile.length() < FileSplitter.splitSizeLimit) {
                    shareFile(myFile);
                } else {
                    showShareDialog(myFile);
                }
                itemDialog.dismiss();
            }
        });

        LinearLayout dialogCut = dialog
                .findViewById(R.id.dialog_cut);

        // Does the same as the top-bar cut button, but for the copied path. Playback is paused and
        // the action dialog closed before the file is checked.
        dialogCut.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                updatePlayButton(1);
                if (Counter.playState != 0) {
                    ServiceMediaPlayer
                            .sendCommand(activityContext, null, 2, -1);
                }
                itemDialog.dismiss();

                File f = new File(selectedPathCopy);
                if (!f.exists()) {
                    return;
                }
                try {
                    RecorderService.isStartCut = true;
                    Intent intent = new Intent(Intent.ACTION_EDIT,
                            Uri.parse(selectedPathCopy));
                    intent.setClassName(getPackageName(),
                            RingtoneEditActivity.class.getName());
                    startActivityForResult(intent, 1);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });

        dialog.show();
    }

    /**
     * Closes both drop-down menus.
     */
    public void hideMenus() {
        sortOptionLayout.setVisibility(View.GONE);
        menuOptionLayout.setVisibility(View.GONE);

    }



    /**
     * Exactly one of the two direction arrows is visible after each call.
     */
    public void updateSortIcon(boolean ascending) {
        if (ascending) {
            sortAscendingIcon.setVisibility(View.VISIBLE);
            sortDescendingIcon.setVisibility(View.GONE);
        } else {
            sortAscendingIcon.setVisibility(View.GONE);
            sortDescendingIcon.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Width for the sort menu: the label with the most characters, measured at a default
     * TextView's text size, plus 60 dp of padding. On a density 2.0 screen, a label measuring 150
     * px gives 150 + 120 = 270 px.
     */
    public int measureSortWidth() {

        String []sortStrings = new String[6];
        sortStrings[0] = getString(R.string.descending);
        sortStrings[1] = getString(R.string.ascending);
        sortStrings[2] = getString(R.string.sort_date);
        sortStrings[3] = getString(R.string.sort_duration);
        sortStrings[4] = getString(R.string.sort_name);
        sortStrings[5] = getString(R.string.sort_size);

        String longest = sortStrings[0];
        for(int i = 0; i < 6; i++) {
            if (longest.length() < sortStrings[i].length()) {
                longest = sortStrings[i];
            }
        }
        int paddingDp = 60;
        float paddingPx = TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_DIP, paddingDp,
                getResources().getDisplayMetrics());

        TextView tv = new TextView(this);

        Paint textPaint = new Paint();
        textPaint.setTextSize(tv.getTextSize());

        float textWidth = textPaint.measureText(longest, 0,
                longest.length());
        return (int) (textWidth + paddingPx);
    }


    /**
     * Measures the main menu's three labels in the same way as measureSortWidth.
     */
    public int measureMenuWidth() {

        String []menuStrings = new String[3];
        menuStrings[0] = getString(R.string.tv_delete_multi_fix);
        menuStrings[1] = getString(R.string.tv_sort);
        menuStrings[2] = getString(R.string.query_hint);


        String longest = menuStrings[0];
        for(int i = 0; i < menuStrings.length; i++) {
            if (longest.length() < menuStrings[i].length()) {
                longest = menuStrings[i];
            }
        }
        int paddingDp = 60;
        float paddingPx = TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_DIP, paddingDp,
                getResources().getDisplayMetrics());

        TextView tv = new TextView(this);

        Paint textPaint = new Paint();
        textPaint.setTextSize(tv.getTextSize());

        float textWidth = textPaint.measureText(longest, 0,
                longest.length());
        return (int) (textWidth + paddingPx);
    }


    /**
     * Reads the duration tag with MediaMetadataRetriever, which needs API level 10; below that, an
     * empty string is returned. A tag of 3725000 ms becomes 3725 s and "01:02:05", while 125000 ms
     * gives "02:05". Any failure, including a missing or unparseable tag, returns an empty string.
     */
    @SuppressLint("NewApi")
    private String getDuration(String path) {
        try {
            String durationString = "";
            if (Build.VERSION.SDK_INT >= 10) {
                MediaMetadataRetriever retriever = new MediaMetadataRetriever();
                retriever.setDataSource(path);
                String metadata = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
                retriever.release();
                long duration = Long.parseLong(metadata) / 1000;

                if (duration >= 3600) {
                    durationString = String.format(Locale.US, "%02d:%02d:%02d",
                            duration / 3600, (duration / 60) % 60,
                            duration % 60);
                } else {
                    durationString = String.format(Locale.US, "%02d:%02d",
                            (duration / 60) % 60, duration % 60);
                }

            }
            return durationString;
        } catch (Exception e) {
            e.printStackTrace();
            return "";
        }
    }

    /**
     * Starts PlayerActivity for the row at selectedIndex of the static files list and passes both
     * its path and the index. The index has to be in range for files.
     */
    private void openPlayerAt(int selectedIndex) {
        Intent intent = null;
        intent = new Intent(activityContext, PlayerActivity.class);
        Bundle bundle = new Bundle();
        bundle.putString("EXTRACT_KIND_PLAYER","");
        bundle.putString("EXTRACT_PATH_FILE_INFO", files.get(selectedIndex).getPath());
        bundle.putInt("EXTRACT_START_FILE", selectedIndex);
        intent.putExtras(bundle);
        startActivity(intent);
    }

    /**
     * Starts the player for selectedFilePath alone, without a start index, then returns the play
     * button to its steady state.
     */
    private void openPlayerFromSearch(){
        Intent intent = null;
        intent = new Intent(activityContext, PlayerActivity.class);
        Bundle bundle = new Bundle();

        bundle.putString("EXTRACT_KIND_PLAYER","");
        bundle.putString("EXTRACT_PATH_FILE_INFO", selectedFilePath);
        intent.putExtras(bundle);
        startActivity(intent);
        updatePlayButton(1);
    }

    /**
     * Handles only results from the trim editor (request code 1) that come back with RESULT_OK:
     * the RecordItem in "key_play_from_edit" is passed on to PlayerActivity. Other results do
     * nothing.
     */
    protected void onActivityResult(int requestCode, int resultCode,
                                    Intent intentActivityResult) {
        if (requestCode == 1 && resultCode == RESULT_OK) {
            final RecordItem recordedFile = (RecordItem) intentActivityResult
                    .getSerializableExtra("key_play_from_edit");
            Intent intent = new Intent(this, PlayerActivity.class);
            Bundle mBundle = new Bundle();
            mBundle.putSerializable("EXTRACT_FILE_INFO", recordedFile);
            intent.putExtras(mBundle);
            startActivity(intent);
        }
    }

    /**
     * When the box held text, clearing it fires the TextWatcher, which rebuilds the list without a
     * filter.
     */
    private void clearSearch() {
        searchEdit.setText("");
        searchEdit.clearFocus();
    }
    private ImageView backButton;
    /**
     * Plays a path: it becomes the selected path and command 1 is sent with it. The mini-player
     * stays hidden until MessageHandler receives message 1, which shows it and reads
     * selectedFilePath for the name.
     */
    public void playFile(String path) {

        selectedFilePath = path;
        controlLayout.setVisibility(View.GONE);
        slideLayout.setVisibility(View.GONE);
        ServiceMediaPlayer.sendCommand(activityContext, selectedFilePath, 1, -1);
    }

    /**
     * Each press closes one layer: first the search bar together with any open menu, then the main
     * menu, then the sort menu. Only when none is open does it stop playback, clear the selection
     * and start MainActivity with CLEAR_TASK and NEW_TASK, which removes this activity from the
     * task. super.onBackPressed is not called.
     */
    @Override
    public void onBackPressed() {
        if (searchLayout.isShown()) {
            if(menuOptionLayout.isShown()){
                menuOptionLayout.setVisibility(View.GONE);
            }
            if (sortOptionLayout.isShown()) {
                sortOptionLayout.setVisibility(View.GONE);
            }
            searchEdit.clearFocus();
            searchEdit.setText("");
            TypedArray a = obtainStyledAttributes(new int[]{R.attr.IconSearchNot});
            searchTopIcon.setImageResource(a.getResourceId(0, 0));
            a.recycle();
            searchLayout.setVisibility(View.GONE);
            ((InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE))
                    .hideSoftInputFromWindow(searchEdit.getWindowToken(), 0);
            return;
        }
        if (menuOptionLayout.isShown()) {
            menuOptionLayout.setVisibility(View.GONE);
            return;
        }
        if (sortOptionLayout.isShown()) {
            sortOptionLayout.setVisibility(View.GONE);
            return;
        }
        GlobalFlags.setPlayingFromList(false);
        FileListAdapter.setSelectedPosition(-1);
        removeProgressCallbacks();

        ServiceMediaPlayer.shutdown(activityContext);

        Intent mainActivity = new Intent(activityContext, MainActivity.class);
        mainActivity.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK
                | Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(mainActivity);
    }

    /**
     * Releases the banner, marks the activity destroyed so late messages are ignored, stops both
     * repeating runnables and shuts the player down. The static handler and instance are cleared
     * only if no newer instance has replaced them, so destroying an old activity does not cut off
     * the current one.
     */
    @Override
    public void onDestroy() {
        if(adView != null) adView.destroy();
        destroyed = true;
        GlobalFlags.setPlayingFromList(false);
        FileListAdapter.setSelectedPosition(-1);
        removeProgressCallbacks();
        blinkHandler.removeCallbacks(blinkRunnable);
        ServiceMediaPlayer.shutdown(activityContext);
        if (instance == this) {
            instance = null;
            messageHandler = null;
        }
        super.onDestroy();
    }

    /**
     * Pauses the banner and clears the flag that onResume set for ServiceMediaPlayer.
     */
    @Override
    public void onPause() {
        if(adView != null) adView.pause();
        ServiceMediaPlayer.fromFileList = false;
        super.onPause();
    }

    /**
     * Prepares the mini-player for a playing file. It enables both skip buttons, shows the pause
     * icon, sets the seek bar maximum and the duration label from the player's duration, and
     * starts the progress loop.
     */
    private void updateControls() {
        nextIcon.setEnabled(true);
        previousIcon.setEnabled(true);
        TypedArray a = obtainStyledAttributes(new int[]{R.attr.IconPauseMini});
        playPauseIcon.setImageResource(a.getResourceId(0, 0));
        a.recycle();

        progressSeekBar.setMax(ServiceMediaPlayer.getDuration());
        durationText.setText(formatTime(ServiceMediaPlayer.getDuration()));
        // Each call posts another delayed update; removeProgressCallbacks removes all pending ones
        // at once.
        updateProgress();
    }

    /**
     * Keeps the seek bar and the elapsed label at the same position in milliseconds.
     */
    private void updateSeekPosition(int position) {
        elapseTimeText.setText(formatTime(position));
        progressSeekBar.setProgress(position);
    }

    private String formatTime(long timeInMs) {
        String durationString = "";
        long duration = timeInMs / 1000;

        // Hours are shown from 3600 s on, so exactly one hour shows as "01:00:00". Below that the
        // format is mm:ss; for example, 125000 ms becomes "02:05".
        if (duration >= 3600) {
            durationString = String.format(Locale.US, "%02d:%02d:%02d",
                    duration / 3600,
                    (duration / 60) % 60,
                    duration % 60);
        } else {
            durationString = String.format(Locale.US, "%02d:%02d",
                    (duration / 60) % 60,
                    duration % 60);
        }
        return durationString;
    }

    public void removeProgressCallbacks() {
        progressHandler.removeCallbacks(progressRunnable);
    }


    /**
     * While the player is playing, copies its position to the seek bar and to the elapsed label,
     * formatted as in formatTime. While it is not playing, the display is left as it is. In both
     * cases it posts itself again after 100 ms.
     */
    private void updateProgress() {
        if(ServiceMediaPlayer.isPlaying()) {
            progressSeekBar.setProgress(ServiceMediaPlayer.getCurrentPosition());
            long elapsedSeconds = ServiceMediaPlayer.getCurrentPosition() / 1000;
            String elapsedTime = "";
            if (elapsedSeconds >= 3600) {
                elapsedTime = String.format(Locale.US, "%02d:%02d:%02d",
                        elapsedSeconds / 3600,
                        (elapsedSeconds / 60) % 60,
                        elapsedSeconds % 60);
            } else {
                elapsedTime = String.format(Locale.US, "%02d:%02d",
                        (elapsedSeconds / 60) % 60,
                        elapsedSeconds % 60, Locale.US);
            }
            elapseTimeText.setText(elapsedTime);
        }
        progressHandler.postDelayed(progressRunnable, 100);
    }


    /**
     * Created by onCreate on its thread. Every message is ignored once destroyed is set, and
     * unknown what values fall through without any effect.
     */
    @SuppressLint("HandlerLeak")
    class MessageHandler extends Handler {
        public MessageHandler() {
        }

        @Override
        public void handleMessage(Message msg) {

            if (!destroyed) {

                switch (msg.what) {

                    // playback finished
                    case 0: {
                        onPlaybackComplete();
                        break;
                    }
                    // playback started
                    case 1: {
                        // Message 1 shows the mini-player and slides it in, names
                        // selectedFilePath, sets up the controls and steady button, and sets the
                        // playing-from-list flag that onResume checks.
                        controlLayout.setVisibility(View.VISIBLE);
                        slideLayout.setVisibility(View.VISIBLE);
                        Animation myAnim = AnimationUtils.loadAnimation(activityContext,
                                R.anim.right_to_left_top_list);
                        slideLayout.startAnimation(myAnim);
                        showFileName(selectedFilePath);
                        updateControls();

                        updatePlayButton(1);
                        adapter.notifyDataSetChanged();
                        GlobalFlags.setPlayingFromList(true);
                        break;
                    }
                    // Message 29 rebuilds the list and keeps the current selected index. Message
                    // 30 rebuilds it and finds the selected row again by path.
                    case 29: {
                        reloadList();
                        break;
                    }
                    case 30: {
                        refreshList();
                        break;
                    }
                    default: {
                        break;
                    }
                }
            }
        }
    }

    /**
     * When a file ends, the play icon is shown, the seek bar reset and next disabled. If
     * UtilsFun.isCutFile is false: repeat-all with auto-next wraps round the list; auto-next alone
     * moves on unless the last row was playing; repeat-all alone replays the same file; with
     * neither set, playback stays stopped.
     */
    private void onPlaybackComplete() {
        TypedArray a = obtainStyledAttributes(new int[]{R.attr.IconPlayMini});
        playPauseIcon.setImageResource(a.getResourceId(0, 0));
        a.recycle();
        updateSeekPosition(0);
        nextIcon.setEnabled(false);
        if (!UtilsFun.isCutFile) {
            if (RecorderPreference.isRepeatAll(activityContext)
                    && RecorderPreference.isAutoNext(activityContext)) {
                playNextRepeatAll();
                return;
            } else {

                if (RecorderPreference.isAutoNext(activityContext)) {
                    playNextSong();
                } else {
                    if (RecorderPreference.isRepeatAll(activityContext)) {
                        repeatCurrent();
                    }
                }
            }
        }
    }

    /**
     * Moves one row down and plays it; at the last row nothing happens. With no selection (-1) in
     * a three-row list it starts at row 0, while an empty list has count - 1 = -1 and so does
     * nothing.
     */
    private void playNextSong() {
        try {
            if (FileListAdapter.getSelectedPosition() != adapter.getCount() - 1) {
                FileListAdapter.setSelectedPosition(FileListAdapter.getSelectedPosition()+1);
                setPathByIndex(FileListAdapter.getSelectedPosition());
                controlLayout.setVisibility(View.VISIBLE);
                ServiceMediaPlayer.sendCommand(activityContext, files.get(FileListAdapter.getSelectedPosition()).getPath(), 1, -1);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Enables next again and replays the current file without sending a new path.
     */
    private void repeatCurrent() {
        nextIcon.setEnabled(true);
        TypedArray a = obtainStyledAttributes(new int[]{R.attr.IconPauseMini});
        playPauseIcon.setImageResource(a.getResourceId(0, 0));
        a.recycle();
        ServiceMediaPlayer.startPlayback();
    }

    /**
     * Works like playNextSong but wraps round: in a four-row list, row 3 goes to row 0.
     */
    private void playNextRepeatAll() {
        try {
            if (FileListAdapter.getSelectedPosition() == adapter.getCount() - 1) {
                FileListAdapter.setSelectedPosition(0);
            } else {
                FileListAdapter.setSelectedPosition(FileListAdapter.getSelectedPosition()+1);
            }
            setPathByIndex(FileListAdapter.getSelectedPosition());
            controlLayout.setVisibility(View.VISIBLE);
            ServiceMediaPlayer.sendCommand(activityContext, files.get(FileListAdapter.getSelectedPosition()).getPath(), 1, -1);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Scans each distinct, non-empty path among the current folder, three old folders, the
     * external card and the default folder. Scanned files whose path is not among the database
     * recordings are kept, and every database recording is appended. The result is then filtered
     * by searchQuery and sorted by the saved type. The static files list is replaced on every call
     * and returned.
     */
    private ArrayList<RecordItem> loadFiles() {
        files = new ArrayList<RecordItem>();

        String currentPath = RecorderPreference.getPathCurrent(getApplicationContext());
        String pathOld1 = RecorderPreference.getPathOld_1(activityContext);
        String pathOld2 = RecorderPreference.getPathOld_2(activityContext);
        String pathOld3 = RecorderPreference.getPathOld_3(activityContext);
        String pathExtSD = RecorderService.pathExtSDCard;
        String pathDef = RecorderPreference.getPathDefault(activityContext);


        String [] pathArray   = new String[] { currentPath, pathOld1, pathOld2, pathOld3, pathExtSD, pathDef };

        ArrayList<String> pathList = new ArrayList<>(Arrays.asList(pathArray));
        // Passing the paths through a HashSet drops duplicates, so a folder listed twice is
        // scanned once. The folder order is lost, so the final order comes from the sort step.
        pathList = new ArrayList<>(new HashSet<>(pathList));
        ArrayList<RecordItem> list = new ArrayList<>();
        ArrayList<RecordItem> recordingsList = VoiceDatabaseHelper.getInstance(activityContext).getRecordings();
        ArrayList<RecordItem> totalList = new ArrayList<>();
        for (String path : pathList) {
            if(path != null && !path.isEmpty()) {
                final File folder = new File(path);
                ArrayList<RecordItem> mList = scanFiles(folder);
                list.addAll(mList);
            }
        }
        // A scanned file whose path matches a database recording is left out, so the database's
        // RecordItem stands for that path in the list.
        for (RecordItem recordedFileFromFolder : list) {
            boolean isFounded = false;
            for (RecordItem inDatabaseRecordedFile : new ArrayList<>(recordingsList)) {
                if (recordedFileFromFolder.getPath().equals(inDatabaseRecordedFile.getPath())) {
                    isFounded = true;
                }
            }
            if (!isFounded) {
                totalList.add(recordedFileFromFolder);
            }
        }
        totalList.addAll(recordingsList);
        ArrayList<RecordItem> filteredList = filterByName(totalList,searchQuery);
        ArrayList<RecordItem> sortedList =  sortList(filteredList,RecorderPreference.getSortType(this));
        files.addAll(sortedList);
        return files;
    }

    /**
     * Lists only the direct children of path, walking listFiles from its end; subfolders are not
     * entered. A missing or unreadable folder makes listFiles return null, which gives an empty
     * list. Only names ending exactly in ".mp3" or ".wav" are kept, so the check is case-sensitive
     * and "A.MP3" is skipped.
     */
    public ArrayList<RecordItem> scanFiles(File path) {
        ArrayList<RecordItem> list = new ArrayList<>();
        final File[] listFiles;
        listFiles = path.listFiles();
        if (listFiles == null) {
            return list;
        }
        for (int i = listFiles.length - 1; i >= 0; i--) {
            File file = listFiles[i];
            if (!file.isDirectory()) {
                if (file.getName().endsWith(".temp"))
                    continue;
                // skip the file that is currently being recorded
                if (RecorderService.isRecording()
                        && file.getPath().equals(RecorderService.getFilePath()))
                    continue;
                if (file.getName().endsWith(".mp3") || file.getName().endsWith(".wav")) {
                    RecordItem recordedFile = new RecordItem(file);
                    list.add(recordedFile);
                }
            }
        }
        return list;
    }

    /**
     * Matches by a case-insensitive substring test on the file name, using the default locale.
     * Spaces inside or after the query stay part of it: "  Memo " becomes "memo ", which matches
     * "memo 1.mp3" but not "memo.mp3". A null or empty query returns the same list object,
     * unfiltered. Items without a File are skipped.
     */
    public ArrayList<RecordItem> filterByName(ArrayList<RecordItem> files, String query) {
        if (query == null || query.isEmpty()) return files;
        ArrayList<RecordItem> list = new ArrayList<>();
        String trimmedQuery = "";
        // leading spaces of the query are dropped
        boolean spaceCut = true;
        for (int i = 0; i < query.length(); i++) {
            if (Character.isSpaceChar(query.charAt(i))) {
                if (!spaceCut)
                    trimmedQuery = trimmedQuery + query.charAt(i);
            } else {
                spaceCut = false;
                trimmedQuery = trimmedQuery + query.charAt(i);
            }
        }
        final String lowerQuery = trimmedQuery.toLowerCase(Locale.getDefault());
        if (query.length() != 0) {
            for (RecordItem file : files) {
                if(file.getFile() == null) continue;
                final String text = file.getFile().getName().toLowerCase(Locale.getDefault());
                if (text.contains(lowerQuery)) {
                    list.add(file);
                }
            }
        }
        return list;
    }

    /**
     * Picks the comparator for the sort type and passes the saved direction; an unknown type
     * returns the list unchanged.
     */
    public ArrayList<RecordItem> sortList(ArrayList<RecordItem> currentFiles, int type) {
        if (type == RecorderPreference.SORT_TYPE_DATE) {
            return sortByDate(currentFiles, RecorderPreference.getSortAscending(activityContext));
        } else if (type == RecorderPreference.SORT_TYPE_NAME) {
            return sortByName(currentFiles, RecorderPreference.getSortAscending(activityContext));
        } else if (type == RecorderPreference.SORT_TYPE_DURATION) {
            return sortByDuration(currentFiles, RecorderPreference.getSortAscending(activityContext));
        } else if (type == RecorderPreference.SORT_TYPE_SIZE) {
            return sortBySize(currentFiles, RecorderPreference.getSortAscending(activityContext));
        }
        return currentFiles;
    }


    /**
     * Sorts in place and returns the same list. File.length() is 0 for a missing file, so such
     * files sort as the smallest. Descending order swaps the two operands.
     */
    public ArrayList<RecordItem> sortBySize(ArrayList<RecordItem> list, final boolean ascending) {
        Collections.sort(list, new Comparator<RecordItem>() {
            @Override
            public int compare(RecordItem o1, RecordItem o2) {
                return compareBySize(o1, o2);
            }

            public int compareBySize(RecordItem file1, RecordItem file2) {
                if (ascending) {
                    return Long.valueOf(file1.getFile().length()).compareTo(Long.valueOf(file2.getFile().length()));
                } else {
                    return Long.valueOf(file2.getFile().length()).compareTo(Long.valueOf(file1.getFile().length()));
                }

            }
        });
        return list;
    }

    /**
     * Sorts in place by the millisecond value from DurationLoaderTask. Items that share a path
     * share one entry in the map.
     */
    public ArrayList<RecordItem> sortByDuration(ArrayList<RecordItem> list, final boolean ascending) {
        // Each file's duration is read once, before sorting.
        final HashMap<String, Long> durations = new HashMap<>();
        for (RecordItem item : list) {
            durations.put(item.getPath(), DurationLoaderTask.extractDurationMs(item.getFile()));
        }
        Collections.sort(list, new Comparator<RecordItem>() {
            @Override
            public int compare(RecordItem file1, RecordItem file2) {
                if (ascending) {
                    return durations.get(file1.getPath()).compareTo(durations.get(file2.getPath()));
                }
                return durations.get(file2.getPath()).compareTo(durations.get(file1.getPath()));
            }
        });
        return list;
    }

    /**
     * Sorts in place by last-modified time. File.lastModified() is 0 for a missing file, so such
     * files come first in ascending order. Collections.sort is stable, so files with equal times
     * keep their earlier order.
     */
    private ArrayList<RecordItem> sortByDate(ArrayList<RecordItem> list, final boolean ascending) {
        Collections.sort(list, new Comparator<RecordItem>() {
            @Override
            public int compare(RecordItem o1, RecordItem o2) {
                return compareByDate(o1, o2);
            }

            public int compareByDate(RecordItem file1, RecordItem file2) {
                Long date1 = file1.getFile().lastModified();
                Long date2 = file2.getFile().lastModified();
                if (ascending) {
                    return date1.compareTo(date2);
                }
                return date2.compareTo(date1);
            }

        });
        return list;
    }

    /**
     * String.compareTo orders by character code, so case matters: in ascending order "Zoo.mp3"
     * comes before "apple.mp3".
     */
    public ArrayList<RecordItem> sortByName(ArrayList<RecordItem> list, final boolean ascending) {
        Collections.sort(list, new Comparator<RecordItem>() {
            @Override
            public int compare(RecordItem o1, RecordItem o2) {
                return compareByName(o1, o2);
            }

            public int compareByName(RecordItem file1, RecordItem file2) {
                if (ascending) {
                    return file1.getFile().getName().compareTo(file2.getFile().getName());
                }
                return file2.getFile().getName().compareTo(file1.getFile().getName());
            }
        });
        return list;
    }


    /**
     * A missing adapter counts as empty. bringToFront keeps the message above the list where the
     * two overlap.
     */
    private void updateEmptyView() {
        if (adapter == null || adapter.getCount() <= 0) {
            noFileText.setVisibility(View.VISIBLE);
            noFileText.bringToFront();
        } else {
            noFileText.setVisibility(View.GONE);
        }
    }

    /**
     * Rebuilds the list, finds the selected row again by selectedFilePath and updates the count.
     * It keeps the bottom bar in step: hidden for an empty list and shown while multi-select is
     * on.
     */
    private void refreshList() {
        adapter.setFiles(loadFiles());
        FileListAdapter.setSelectedPosition(adapter.findPosition(selectedFilePath));
        updateCount();
        if (adapter.getCount() == 0) {
            bottomLayout.setVisibility(View.GONE);
        } else if (adapter.isMultiSelect()) {
            bottomLayout.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Rebuilds without changing the selected position, and hides the bottom bar only when the list
     * becomes empty.
     */
    public void reloadList() {
        adapter.setFiles(loadFiles());
        updateCount();
        if (adapter.getCount() == 0) {
            bottomLayout.setVisibility(View.GONE);
        }
    }

    /**
     * Any pending blink is cancelled first, so at most one blink loop runs. State 1 gives a
     * steady, visible, enabled button. Any other value shows the pause icon and starts the blink
     * loop after 300 ms.
     */
    private void updatePlayButton(int state) {
        blinkHandler.removeCallbacks(blinkRunnable);
        if (state == 1) {
            playPauseIcon.setVisibility(View.VISIBLE);
            playPauseLayout.setEnabled(true);
        } else {
            TypedArray a = obtainStyledAttributes(new int[]{R.attr.IconPauseMini});
            playPauseIcon.setImageResource(a.getResourceId(0, 0));
            a.recycle();
            blinkHandler.postDelayed(blinkRunnable, blinkInterval);
        }
    }

    /**
     * A null or missing path leaves the name shown before.
     */
    private void showFileName(String path){
        if (path == null) return;
        File file = new File(path);
        if (file.exists()){
            nowPlayingText.setText(file.getName());
        }
    }

    /**
     * Wraps the base context with RecorderApp's locale helper before the activity uses it, so
     * resources are resolved through that localized context.
     */
    @Override
    protected void attachBaseContext(Context newBase) {
        super.attachBaseContext(RecorderApp.localeHelper.localizedContext(newBase));
    }

    /**
     * Passes the file's absolute path to SplitActivity under "path_split_extra".
     */
    private void openSplit(File file) {
        Intent intent = null;
        intent = new Intent(activityContext, SplitActivity.class);
        Bundle bundle = new Bundle();
        bundle.putString("path_split_extra", file.getAbsolutePath());
        intent.putExtras(bundle);
        startActivity(intent);
    }

    /**
     * Offered for files at or above FileSplitter.splitSizeLimit: share anyway, or split. Before
     * splitting, the play button is reset and command 2 is sent unless playState is 0.
     */
    private void showShareDialog(final File file) {
        final Dialog dialog = new Dialog(activityContext, R.style.Theme_Dialog);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        dialog.setContentView(R.layout.dialog_share_file);
        dialog.findViewById(R.id.btn_share).setOnClickListener(
                new android.view.View.OnClickListener() {
                    public void onClick(View v) {
                        shareFile(file);
                        dialog.dismiss();
                    }
                });

        dialog.findViewById(R.id.btn_split).setOnClickListener(
                new android.view.View.OnClickListener() {
                    public void onClick(View v) {
                        dialog.dismiss();
                        updatePlayButton(1);
                        if (Counter.playState != 0) {
                           ServiceMediaPlayer.sendCommand(activityContext, null, 2, -1);
                        }
                        openSplit(file);
                    }
                });

        dialog.show();
    }

    private void shareFile(File file) {
        try {
            Intent intent = new Intent(Intent.ACTION_SEND);
            intent.putExtra(Intent.EXTRA_EMAIL, new String[]{""});
            intent.putExtra(Intent.EXTRA_STREAM,
                    RecordingUtils.getFileUri(activityContext, file));
            intent.setType("audio/*");
            startActivity(Intent.createChooser(
                    intent,
                    getResources().getString(R.string.common_share)));
        } catch (Exception e) {
            e.printStackTrace();
            String title = getResources().getString(R.string.title_warning);
            String content = getResources().getString(R.string.error_to_send_file);
            UtilsFun.dialogWarning(activityContext, title,content);
        }
    }
}
