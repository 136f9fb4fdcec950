/*
 * Shows trashed recordings in a list with a small player, and lets the user restore, delete,
 * inspect or clear them. onCreate loads the trashed records from VoiceDatabaseHelper, trims them
 * to the limit stored in preferences and hands them, newest first, to TrashAdapter. Playback runs
 * through the static ServiceMedia calls, and ServiceMedia reports back through the static
 * sendMessage into RecycleBinHandler. That handler swaps icons, sizes the seek bar, starts the 100
 * ms progress polling and starts or stops the blinking play button. The handler must exist before
 * ServiceMedia.launch, and the destroyed flag keeps late messages from touching views.
 */
package com.zenderen.voicerecorder.gabriels;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.media.MediaMetadataRetriever;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.SeekBar.OnSeekBarChangeListener;
import android.widget.TextView;
import android.widget.Toast;

import com.android.misoundrecorder.RecorderPreference;
import com.android.misoundrecorder.UtilsFun;
import com.zenderen.voicerecorder.gabriels.mediaplayer.ServiceMedia;
import com.google.android.gms.ads.AdView;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.sql.Date;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Locale;

import unnamed.FeatureFlags;
import unnamed.TrashAdapter;
import unnamed.VoiceDatabaseHelper;
import unnamed.RecordItem;
import unnamed.RecordingUtils;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;

public class RecycleBinActivity extends Activity {
    /**
     * Static, so each onCreate replaces it and service messages go to the most recently created
     * instance. It stays null before the first onCreate, and sendMessage then drops the message.
     */
    private static Handler messageHandler;
    private RecycleBinActivity activity;
    private TextView totalFilesText;
    private TextView clearAllButton;
    private AdView adView;
    private ListView listView;
    private ImageView backButton;
    private ImageView stopButton;
    private ImageView playPauseButton;
    private ImageView previousButton;
    private ImageView nextButton;
    private LinearLayout controlLayout;
    private TextView songNameText;
    private TextView elapsedTimeText;
    private TextView durationText;
    private SeekBar progressSeekBar;
    private TextView noteText;
    private TextView noteOffText;
    private TrashAdapter adapter;
    private RecordItem currentItem;
    private RelativeLayout playPauseLayout;
    private String timeFormat;
    /**
     * Set in onDestroy and checked first by RecycleBinHandler, so messages still queued after
     * destruction are ignored.
     */
    private boolean destroyed;
    private int blinkDelay = 300;
    private Handler blinkHandler = new Handler();
    /**
     * Blinks the play/pause icon by flipping its visibility every blinkDelay ms (300). It keeps
     * reposting itself until updatePlayButton(1) or onDestroy removes it. While it blinks, the
     * surrounding layout is enabled only while the icon is hidden, so a tap still reaches a click
     * handler; updatePlayButton(1) enables it again.
     */
    private Runnable blinkRunnable = new Runnable() {
        @Override
        public void run() {
            if (playPauseButton.isShown()) {
                playPauseButton.setVisibility(View.GONE);
                playPauseLayout.setEnabled(true);
                blinkHandler.postDelayed(this, blinkDelay);
            } else {
                playPauseButton.setVisibility(View.VISIBLE);
                playPauseLayout.setEnabled(false);
                blinkHandler.postDelayed(this, blinkDelay);
            }
        }
    };
    private Handler progressHandler = new Handler();
    /**
     * Calls updateProgress, which posts this runnable again every 100 ms only while ServiceMedia
     * reports playing. The polling therefore stops by itself once playback ends or pauses.
     */
    private Runnable progressRunnable = new Runnable() {
        @Override
        public void run() {
            updateProgress();
        }
    };

    /**
     * The message is obtained without a target, and Handler.sendMessage sets the target. The what
     * codes are the ones RecycleBinHandler switches on.
     */
    public static void sendMessage(int what) {
        if (messageHandler != null) {
            Message message = Message.obtain(null, what);
            messageHandler.sendMessage(message);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Window features must be requested before setContentView, or the call throws.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        // Theme selection.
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
            default:
                break;
        }
        // The layout is inflated after setTheme so that its themed attributes, such as the mini
        // play and pause icons, resolve against the chosen style.
        setContentView(R.layout.activity_recycle_bin);
        activity = this;
        destroyed = false;
        // The handler is created before ServiceMedia.launch so any message the service sends while
        // starting has a receiver.
        messageHandler = new RecycleBinHandler();
        ServiceMedia.launch(activity);
        timeFormat = getString(R.string.timer_format_remain);
        // The adapter is built before bindViews because bindViews ends with updateTrashCount,
        // which reads adapter.getCount(). listView is assigned inside bindViews, so setAdapter can
        // only follow it.
        adapter = new TrashAdapter(activity, loadTrashFiles());
        bindViews();
        listView.setAdapter(adapter);
        if (FeatureFlags.adsEnabled) {
            loadAd();
        }
    }

    /**
     * Looks up every view, wires the player and toolbar listeners, and fills the trash count and
     * the note texts. It assumes adapter is already set.
     */
    void bindViews() {
        listView = (ListView) findViewById(R.id.listview);
        totalFilesText = (TextView) findViewById(R.id.total_files);
        clearAllButton = (TextView) findViewById(R.id.btn_clear_all);
        backButton = (ImageView) findViewById(R.id.btn_back);
        noteText = (TextView) findViewById(R.id.tv_note);
        noteOffText = (TextView) findViewById(R.id.tv_note_off);
        controlLayout = (LinearLayout) findViewById(R.id.layout_control);
        previousButton = (ImageView) findViewById(R.id.iv_control_pre);
        stopButton = (ImageView) findViewById(R.id.iv_control_stop);
        playPauseButton = (ImageView) findViewById(R.id.iv_control_play_pause);
        nextButton = (ImageView) findViewById(R.id.iv_control_next);
        songNameText = (TextView) findViewById(R.id.tv_name_song);
        elapsedTimeText = (TextView) findViewById(R.id.elapse_time);
        durationText = (TextView) findViewById(R.id.duration_time);
        progressSeekBar = (SeekBar) findViewById(R.id.progress_seekbar);
        // Seeking happens when a drag starts and when it ends, not on every progress change, so a
        // drag sends two seeks. Progress is in milliseconds because the seek bar max is set to the
        // duration.
        progressSeekBar.setOnSeekBarChangeListener(new OnSeekBarChangeListener() {
            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                seekTo(seekBar.getProgress());
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
                seekTo(seekBar.getProgress());
            }

            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            }
        });
        // playState 1 pauses, 0 starts currentItem from the beginning through play, and 2 resumes.
        // Other values do nothing.
        playPauseButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (ServiceMedia.playState == 1) {
                    ServiceMedia.pause();
                } else if (ServiceMedia.playState == 0) {
                    play(currentItem);
                } else if (ServiceMedia.playState == 2) {
                    ServiceMedia.resume();
                }
            }
        });
        // The surrounding layout repeats the same dispatch, so a tap still works while the blink
        // has hidden the icon.
        playPauseLayout = (RelativeLayout) findViewById(R.id.rl_control_play_pause);
        playPauseLayout.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (ServiceMedia.playState == 1) {
                    ServiceMedia.pause();
                } else if (ServiceMedia.playState == 0) {
                    play(currentItem);
                } else if (ServiceMedia.playState == 2) {
                    ServiceMedia.resume();
                }
            }
        });
        stopButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                ServiceMedia.stop();
            }
        });
        backButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
        clearAllButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                showDeleteAllDialog();
            }
        });
        // Jumps 5000 ms ahead and clamps at the max. For example, progress 58000 with max 60000
        // gives 60000, and the seek bar is moved before the service is told.
        nextButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                int next = progressSeekBar.getProgress() + 5 * 1000;
                if (next > progressSeekBar.getMax()) {
                    next = progressSeekBar.getMax();
                }
                progressSeekBar.setProgress(next);
                seekTo(next);
            }
        });
        // Jumps 5000 ms back and clamps at 0. For example, progress 3000 gives 0.
        previousButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                int next = progressSeekBar.getProgress() - 5 * 1000;
                if (next < 0) {
                    next = 0;
                }
                progressSeekBar.setProgress(next);
                seekTo(next);
            }
        });
        updateTrashCount();
        // The "trash off" note is shown only when the trash preference toggle is off.
        if (RecorderPreference.getToggleTrash(activity)) {
            noteOffText.setVisibility(View.GONE);
        } else {
            noteOffText.setVisibility(View.VISIBLE);
        }
        // Quotes the same size limit that loadTrashFiles trims the list to.
        String note = getString(R.string.tr_note_trash) + " "
                + RecorderPreference.getSizeFileTrash(activity) + " "
                + getString(R.string.st_files) + ". " + getString(R.string.tr_note_trash_2);
        noteText.setText(note);
    }

    /**
     * Stores the item for later replays from state 0 and for handler case 1, which reads its name.
     * The skip buttons stay disabled and the play icon stays shown until case 1 reports that
     * playback really started.
     */
    public void play(RecordItem item) {
        currentItem = item;
        previousButton.setEnabled(false);
        nextButton.setEnabled(false);
        TypedArray icon = activity.obtainStyledAttributes(new int[]{R.attr.IconPlayMini});
        playPauseButton.setImageResource(icon.getResourceId(0, 0));
        icon.recycle();
        ServiceMedia.playFile(activity, currentItem);
    }

    /**
     * The elapsed label is updated at once because progress polling only runs while playing, so a
     * seek while paused would otherwise show a stale time.
     */
    private void seekTo(int position) {
        ServiceMedia.seekTo(position);
        elapsedTimeText.setText(formatTime(position));
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Playback is paused whenever the activity leaves the foreground.
        ServiceMedia.pause();
    }

    @Override
    protected void onDestroy() {
        destroyed = true;
        // Both runnables are removed so neither reposts itself against views of a destroyed
        // activity.
        blinkHandler.removeCallbacks(blinkRunnable);
        progressHandler.removeCallbacks(progressRunnable);
        super.onDestroy();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * Takes milliseconds. From one hour on it uses the hour-bearing timeFormat resource, otherwise
     * mm:ss; for example 125000 ms gives "02:05". If formatting throws, "00:00" is returned.
     */
    private String formatTime(long time) {
        // Integer division drops the milliseconds, so 125999 ms counts as 125 s.
        time = time / 1000;
        String output = "00:00";
        try {
            if (time >= 3600) {
                output =
                        String.format(Locale.US, timeFormat, time / 3600, (time / 60) % 60, time % 60);
            } else {
                output = String.format(Locale.US, "%02d:%02d", (time / 60) % 60, time % 60);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return output;
    }

    // 1 stops the blinking of the play/pause button; any other value shows the
    // pause icon and starts the blinking.
    private void updatePlayButton(int state) {
        if (state == 1) {
            blinkHandler.removeCallbacks(blinkRunnable);
            playPauseButton.setVisibility(View.VISIBLE);
            playPauseLayout.setEnabled(true);
        } else {
            TypedArray icon = activity.obtainStyledAttributes(new int[]{R.attr.IconPauseMini});
            playPauseButton.setImageResource(icon.getResourceId(0, 0));
            icon.recycle();
            blinkHandler.postDelayed(blinkRunnable, blinkDelay);
        }
    }

    /**
     * Each call reads the service position once. A position of 0 leaves the seek bar where it is,
     * while the label is still rewritten. For example, 3725000 ms gives 3725 s, which reaches the
     * hour branch with the values 1, 2 and 5.
     */
    private void updateProgress() {
        if (ServiceMedia.isPlaying()) {
            int pos = ServiceMedia.getCurrentPosition();
            if (pos > 0) {
                progressSeekBar.setProgress(pos);
            }
            long time = pos / 1000;
            String output;
            if (time >= 3600) {
                output =
                        String.format(Locale.US, timeFormat, time / 3600, (time / 60) % 60, time % 60);
            } else {
                output =
                        String.format(Locale.US, "%02d:%02d", (time / 60) % 60, time % 60, Locale.US);
            }
            elapsedTimeText.setText(output);
            progressHandler.postDelayed(progressRunnable, 100);
        } else {
            progressHandler.removeCallbacks(progressRunnable);
        }
    }

    /**
     * Each of the three options opens its own dialog and then dismisses this menu. A null item or
     * file returns without showing anything.
     */
    public void showItemMenu(final RecordItem item) {
        if (item == null || item.getFile() == null) {
            return;
        }
        final Dialog dialog = new Dialog(this, R.style.Theme_Dialog);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        dialog.setContentView(R.layout.dialog_menu_trash_file);
        TextView name = (TextView) dialog.findViewById(R.id.tv_song);
        TextView restore = (TextView) dialog.findViewById(R.id.ln_restore);
        TextView delete = (TextView) dialog.findViewById(R.id.ln_delete);
        TextView detail = (TextView) dialog.findViewById(R.id.ln_detail);
        name.setText(item.getFile().getName());
        restore.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                showRestoreDialog(item);
                dialog.dismiss();
            }
        });
        delete.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                showDeleteDialog(item);
                dialog.dismiss();
            }
        });
        detail.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                showDetailDialog(item);
                dialog.dismiss();
            }
        });
        dialog.show();
    }

    /**
     * Confirming stops playback only when this item is the selected row, then removes the file and
     * the row and refreshes the count. Cancel just closes the dialog.
     */
    private void showDeleteDialog(final RecordItem item) {
        if (item == null || item.getFile() == null) {
            return;
        }
        final Dialog deleteTrashDialog = new Dialog(this, R.style.Theme_Dialog);
        deleteTrashDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        deleteTrashDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        deleteTrashDialog.setContentView(R.layout.dialog_delete_trash_file);
        TextView nameFile = (TextView) deleteTrashDialog.findViewById(R.id.name_file);
        nameFile.setText(item.getFile().getName());
        TextView okButton = (TextView) deleteTrashDialog.findViewById(R.id.btn_ok);
        okButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // stop playback if the item is the selected one.
                if (adapter.getPosition(item) == TrashAdapter.getSelectedPosition()) {
                    controlLayout.setVisibility(View.GONE);
                    noteText.setVisibility(View.VISIBLE);
                    ServiceMedia.stop();
                }
                // delete from storage.
                item.getFile().delete();
                // remove from the adapter.
                adapter.remove(item);
                updateTrashCount();
                deleteTrashDialog.dismiss();
            }
        });
        TextView cancelButton = (TextView) deleteTrashDialog.findViewById(R.id.btn_cancel);
        cancelButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                deleteTrashDialog.dismiss();
            }
        });
        deleteTrashDialog.show();
    }

    private void showRestoreDialog(final RecordItem item) {
        if (item == null || item.getFile() == null) {
            return;
        }
        final Dialog dialog = new Dialog(this, R.style.Theme_Dialog);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        dialog.setContentView(R.layout.dialog_restore_file);
        TextView name = (TextView) dialog.findViewById(R.id.name_file);
        name.setText(item.getFile().getName());
        TextView ok = (TextView) dialog.findViewById(R.id.btn_ok);
        ok.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // The position is compared while the item is still in the adapter; doing it after
                // adapter.remove would no longer find the item.
                if (adapter.getPosition(item) == TrashAdapter.getSelectedPosition()) {
                    controlLayout.setVisibility(View.GONE);
                    noteText.setVisibility(View.VISIBLE);
                    ServiceMedia.stop();
                }
                // remove the item from the adapter.
                adapter.remove(item);
                updateTrashCount();
                // restore the item
                restoreFile(item);
                dialog.dismiss();
            }
        });
        TextView cancel = (TextView) dialog.findViewById(R.id.btn_cancel);
        cancel.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        dialog.show();
    }

    /**
     * Shows the name, the file's last-modified time, the stored deletion time from getCreatedDate,
     * a storage label with the path, the size and the duration. A failure while reading the
     * duration leaves that field as the layout set it.
     */
    private void showDetailDialog(final RecordItem item) {
        if (item == null || item.getFile() == null) {
            return;
        }
        Dialog detailDialog = new Dialog(this, R.style.Theme_Dialog);
        detailDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        detailDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        detailDialog.setContentView(R.layout.dialog_detail);
        File file = item.getFile();
        String itemPath = file.getPath();
        TextView detailTitle = (TextView) detailDialog.findViewById(R.id.dialog_detail_name);
        detailTitle.setText(file.getName());
        TextView detailTimeCreate =
                (TextView) detailDialog.findViewById(R.id.dialog_detail_time_creat);
        Date date = new Date(file.lastModified());
        // Uses the device locale with two spaces between the date and the time.
        SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd  HH:mm", Locale.getDefault());
        String dateString = formatter.format(date);
        detailTimeCreate.setText(dateString);
        // Set delete time
        TextView detailDeleteTime =
                (TextView) detailDialog.findViewById(R.id.dialog_detail_time_delete);
        detailDeleteTime.setText(item.getCreatedDate());
        detailDeleteTime.setVisibility(View.VISIBLE);
        TextView titleDeleteTime = (TextView) detailDialog.findViewById(R.id.title_delete_time);
        titleDeleteTime.setVisibility(View.VISIBLE);
        // Set location
        String directory = Environment.getExternalStorageDirectory().toString();
        String locationTitle = "";
        TextView detailNote = (TextView) detailDialog.findViewById(R.id.note_location);
        // Any path containing the primary external storage root counts as internal storage; every
        // other path is labelled as SD card.
        if (itemPath.contains(directory)) {
            locationTitle = "[" + getResources().getString(R.string.internal_storage) + "] ";
            detailNote.setText(UtilsFun.noteStorage(activity, false));
        } else {
            locationTitle = "[" + getResources().getString(R.string.sd_card) + "] ";
            detailNote.setText(UtilsFun.noteStorage(activity, true));
        }
        TextView detailLocation = (TextView) detailDialog.findViewById(R.id.dialog_detail_location);
        detailLocation.setText(locationTitle + file.getPath());
        // Set size
        TextView detailSize = (TextView) detailDialog.findViewById(R.id.dialog_detail_size);
        detailSize.setText(MainActivity.formatFileSize(file.length()));
        // Set duration
        TextView detailDuration = (TextView) detailDialog.findViewById(R.id.dialog_detail_duration);
        try {
            detailDuration.setText(getDurationText(itemPath));
        } catch (Exception e) {
            e.printStackTrace();
        }
        detailDialog.show();
    }

    @SuppressLint("NewApi")
    private String getDurationText(String path) throws IOException {
        String durationText = "";
        MediaMetadataRetriever metaRetriver = null;
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD_MR1) {
                metaRetriver = new MediaMetadataRetriever();
                metaRetriver.setDataSource(path);
                long durationLong =
                        Long.parseLong(metaRetriver.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION));
                long second = durationLong / 1000;
                if (second >= 3600) {
                    durationText = String.format(Locale.US, "%02d:%02d:%02d", second / 3600, (second / 60) % 60, second % 60);
                } else {
                    durationText = String.format(Locale.US, "%02d:%02d", (second / 60) % 60, second % 60);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (metaRetriver != null) {
                metaRetriver.release();
            }
        }
        return durationText;
    }

    /**
     * The title appends the current row count. Confirming stops playback unconditionally, hides
     * the player, empties the adapter and refreshes the count.
     */
    private void showDeleteAllDialog() {
        final Dialog dialog = new Dialog(this, R.style.Theme_Dialog);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        dialog.setContentView(R.layout.dialog_delete_multi_file);
        TextView btnCancel = (TextView) dialog.findViewById(R.id.tv_cancel);
        TextView btnOk = (TextView) dialog.findViewById(R.id.tv_ok);
        TextView note = (TextView) dialog.findViewById(R.id.dialog_msg);
        TextView title = (TextView) dialog.findViewById(R.id.dialog_multi_title);
        title.setText(getString(R.string.confirm_delete_multi_file_title) + " "
                + adapter.getCount());
        note.setText(getString(R.string.tr_title_dialog_delete));
        btnCancel.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        btnOk.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                controlLayout.setVisibility(View.GONE);
                noteText.setVisibility(View.VISIBLE);
                ServiceMedia.stop();
                adapter.clear();
                updateTrashCount();
                dialog.dismiss();
            }
        });
        dialog.show();
    }

    @Override
    public void onBackPressed() {
        ServiceMedia.stop();
        Intent intent = new Intent(activity, MainActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(intent);
    }

    private void updateTrashCount() {
        // Shows the count as the trash label followed by "[n]", for example "[3]".
        totalFilesText.setText(getString(R.string.tr_trash) + " [" + adapter.getCount() + "]");
    }

    /**
     * Returns the screen to its idle state after a failed play: skip buttons enabled, player
     * hidden, note shown, selection reset to -1 and the list redrawn.
     */
    private void showPlayError() {
        Toast.makeText(activity, getString(R.string.play_error), Toast.LENGTH_SHORT).show();
        previousButton.setEnabled(true);
        nextButton.setEnabled(true);
        controlLayout.setVisibility(View.GONE);
        noteText.setVisibility(View.VISIBLE);
        TrashAdapter.setSelectedPosition(-1);
        adapter.notifyDataSetChanged();
    }

    /**
     * The database lists change only after the rename succeeds, so a failed move leaves the record
     * in the trashed list. Media broadcasts go to both the new path and the old trash path.
     */
    private boolean restoreFile(RecordItem item) {
        // An empty target path returns false and the file is not touched.
        String filePath = getRestorePath(item);
        if (!filePath.isEmpty()) {
            File recFile = item.getFile();
            // renameTo reports failure as false rather than throwing; on failure item, broadcasts
            // and database all stay unchanged.
            if (recFile.renameTo(new File(filePath))) {
                item.setPath(filePath);
                UtilsFun.sendBroadcastFile(activity, filePath);
                UtilsFun.sendBroadcastFile(activity, recFile.getPath());
                // The contains check and remove both depend on how RecordItem defines equality.
                if (VoiceDatabaseHelper.getInstance(activity).getTrashedRecordings().contains(item)) {
                    VoiceDatabaseHelper.getInstance(activity).getTrashedRecordings().remove(item);
                }
                VoiceDatabaseHelper.getInstance(activity).getRecordings().add(item);
                VoiceDatabaseHelper.getInstance(activity).updateFilePath(item);
                return true;
            }
        }
        return false;
    }

    /**
     * The target folder is the item's description, or the default recording path when the
     * description is empty. The original name is tried first, then Recycle_1_ up to Recycle_1000_
     * prefixes. For example, if "a.m4a" exists but "Recycle_1_a.m4a" does not, the second is
     * returned. If all 1001 names exist, the last one tried is returned anyway.
     */
    private String getRestorePath(RecordItem item) {
        String desc = item.getDescription();
        String desFolder = "";
        String desFile = "";
        int count = 0;
        if (desc.isEmpty()) {
            desFolder = RecorderPreference.getPathDefault(activity);
        } else {
            desFolder = desc;
        }
        while (count <= 1000) {
            if (count > 0) {
                desFile = desFolder + "/Recycle_" + count + "_" + item.getFile().getName();
            } else {
                desFile = desFolder + "/" + item.getFile().getName();
            }
            try {
                // Opening read-only serves as an existence test. Any exception, not only a missing
                // file, makes the name count as free.
                new RandomAccessFile(new File(desFile), "r").close(); // file exists
            } catch (Exception e) { // file doesn't exist
                return desFile;
            }
            count++;
        }
        return desFile;
    }

    /**
     * The stored list runs oldest first: index 0 is deleted from disk and the database while the
     * count exceeds the limit. With a limit of 10 and 12 entries, the two oldest go. A copy is
     * then reversed so the newest shows on top and the helper's own list keeps its order.
     */
    private ArrayList<RecordItem> loadTrashFiles() {
        // The list is copied so that trimming and reversing never reorder or shrink the helper's
        // own list directly.
        ArrayList<RecordItem> trashFiles = new ArrayList<>(
                VoiceDatabaseHelper.getInstance(activity).getTrashedRecordings());
        int sizeFileTrash = RecorderPreference.getSizeFileTrash(activity);
        while (trashFiles.size() > sizeFileTrash) {
            RecordItem dFile = trashFiles.get(0);
            trashFiles.remove(dFile);
            // The file is deleted, then the record is dropped through RecordingUtils, then a
            // broadcast for the old path is sent so the media index can drop it.
            dFile.getFile().delete();
            RecordingUtils.removeFromTrash(activity, dFile);
            UtilsFun.sendBroadcastFile(activity, dFile.getFile().getPath());
        }
        Collections.reverse(trashFiles);
        return trashFiles;
    }

    /**
     * Reloads the list, which trims it again, and looks up currentItem in the new list so the
     * highlighted row follows the playing item. That lookup depends on RecordItem equality.
     */
    private void refreshList() {
        adapter.setItems(loadTrashFiles());
        if (currentItem != null) {
            TrashAdapter.setSelectedPosition(adapter.getPosition(currentItem));
        }
        updateTrashCount();
    }

    /**
     * The banner stays hidden until onAdLoaded. When loadBannerAd returns false, the view is never
     * added to the layout and no request is sent.
     */
    private void loadAd() {
        LinearLayout mainView = (LinearLayout) findViewById(R.id.ll_ads);
        adView = new AdView(activity);
        adView.setVisibility(View.GONE);
        boolean adLoading = RecordingUtils.loadBannerAd(this, adView);
        if (!adLoading) {
            return;
        }
        adView.setAdListener(new AdListener() {
            @Override
            public void onAdLoaded() {
                adView.setVisibility(View.VISIBLE);
                super.onAdLoaded();
            }
        });
        mainView.addView(adView);
        AdRequest adRequest = new AdRequest.Builder().build();
        adView.loadAd(adRequest);
    }


    @Override
    protected void attachBaseContext(final Context context) {
        // The base context is wrapped so resources and strings resolve in the locale the app's
        // locale helper selects.
        super.attachBaseContext(RecorderApp.localeHelper.localizedContext(context));
    }

    /**
     * Maps service codes to UI changes: 0 finished, 1 started, 2 failed, 3 resumed, 4 stopped, 5
     * paused and 6 after each start or resume (5 and 6 start or stop the blink), 30 reload the
     * list. It never touches views after onDestroy.
     */
    @SuppressLint("HandlerLeak")
    class RecycleBinHandler extends Handler {
        public RecycleBinHandler() {
        }

        @Override
        public void handleMessage(Message msg) {
            // Nothing runs after onDestroy, including refreshList.
            if (destroyed) {
                return;
            }
            TypedArray icon;
            switch (msg.what) {
                // Playback finished: the play icon is restored, the seek bar is filled to its end
                // and the blink stops.
                case 0:
                    icon = activity.obtainStyledAttributes(new int[]{R.attr.IconPlayMini});
                    playPauseButton.setImageResource(icon.getResourceId(0, 0));
                    icon.recycle();
                    progressSeekBar.setProgress(progressSeekBar.getMax());
                    updatePlayButton(1);
                    break;
                case 1:
                    // This relies on play having set currentItem before the service reports the
                    // start.
                    songNameText.setText(currentItem.getFile().getName());
                    previousButton.setEnabled(true);
                    nextButton.setEnabled(true);
                    icon = activity.obtainStyledAttributes(new int[]{R.attr.IconPauseMini});
                    playPauseButton.setImageResource(icon.getResourceId(0, 0));
                    icon.recycle();
                    // The max is the duration in milliseconds, which keeps the skip buttons,
                    // seekTo and the polled position in the same units.
                    progressSeekBar.setMax(ServiceMedia.getDuration());
                    durationText.setText(formatTime(ServiceMedia.getDuration()));
                    controlLayout.setVisibility(View.VISIBLE);
                    noteText.setVisibility(View.GONE);
                    updateProgress();
                    break;
                case 2:
                    // Failure resets the player to idle through showPlayError.
                    showPlayError();
                    break;
                case 3:
                    icon = activity.obtainStyledAttributes(new int[]{R.attr.IconPauseMini});
                    playPauseButton.setImageResource(icon.getResourceId(0, 0));
                    icon.recycle();
                    updateProgress();
                    break;
                // Stop shows the play icon and stops any blink, but leaves the player layout
                // visible.
                case 4:
                    icon = activity.obtainStyledAttributes(new int[]{R.attr.IconPlayMini});
                    playPauseButton.setImageResource(icon.getResourceId(0, 0));
                    icon.recycle();
                    updatePlayButton(1);
                    break;
                case 5:
                    updatePlayButton(0);
                    break;
                case 6:
                    updatePlayButton(1);
                    break;
                // Rebuilds the list from the database, for example after the trashed records
                // change elsewhere.
                case 30:
                    refreshList();
                    break;
                default:
                    break;
            }
        }
    }
}
