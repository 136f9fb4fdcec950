/*
 * Splits a recording into a computed number of parts on a worker thread and lets the user play the
 * recording or any part. onCreate reads the path extra, works out the part count and creates the
 * static handler before launching ServiceMedia. startSplit then asks FileSplitter.splitFile for
 * the destination files and an AudioSplitter to fill them, and reports progress, completion,
 * failure or cancellation back as handler messages 10 to 13. The static FileSplitter flags
 * splitInProgress and splitCancelled are shared with the worker and allow one split at a time.
 * ServiceMedia's playback codes 0 to 6 arrive through the same handler and drive the play button,
 * seek bar and times.
 */
package com.zenderen.voicerecorder.gabriels;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.SeekBar.OnSeekBarChangeListener;
import android.widget.TextView;

import com.android.misoundrecorder.RecorderPreference;
import com.android.misoundrecorder.UtilsFun;
import com.zenderen.voicerecorder.gabriels.mediaplayer.ServiceMedia;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

import unnamed.AudioSplitter;
import unnamed.FileSplitter;
import unnamed.RecordItem;
import unnamed.RecordingUtils;

/**
 * Splits a recording too large to share into parts next to it (name_p_1.ext, ...), each under
 * FileSplitter.splitSizeLimit, and previews the recording or a part through ServiceMedia.
 * ServiceMedia and the splitters post their codes here through the static handler.
 */
public class SplitActivity extends Activity {
    // 10: split progress in percent (arg1); 11: split done; 12: split failed; 13: split cancelled
    private static final int MSG_PROGRESS = 10;
    /**
     * These codes start at 10 so they never collide with ServiceMedia's codes 0 to 6 on the shared
     * handler.
     */
    private static final int MSG_DONE = 11;
    private static final int MSG_FAILED = 12;
    private static final int MSG_CANCELLED = 13;
    // Room left in each part for the last frame that crosses its border and the file header.
    private static final long PART_MARGIN = 8 * 1024;

    /**
     * The handler is static so ServiceMedia and the worker thread reach whichever SplitActivity
     * was created last; each onCreate replaces it.
     */
    private static Handler handler;
    private SplitActivity activity;
    /**
     * Set in onDestroy so the handler ignores messages that still arrive for this activity.
     */
    private boolean destroyed;
    private String path;
    private int partCount;
    private RecordItem currentItem;
    /**
     * Holds the files of the finished split in list order; a tap on row i plays parts.get(i).
     */
    private ArrayList<File> parts = new ArrayList<File>();

    private TextView statusText;
    private TextView percentText;
    private ProgressBar progressBar;
    private TextView startButton;
    private TextView cancelButton;
    private ListView partsList;
    private ArrayAdapter<String> partsAdapter;
    private TextView songNameText;
    private ImageView playPauseButton;
    private RelativeLayout playPauseLayout;
    private ImageView stopButton;
    private SeekBar progressSeekBar;
    private TextView elapsedTimeText;
    private TextView durationText;

    private int blinkDelay = 300;
    private Handler blinkHandler = new Handler();
    /**
     * Every 300 ms this toggles the play/pause icon between visible and gone, and enables the
     * surrounding layout only while the icon is hidden; it reposts itself until updatePlayButton
     * or onDestroy removes it.
     */
    private Runnable blinkRunnable = new Runnable() {
        @Override
        public void run() {
            if (playPauseButton.isShown()) {
                playPauseButton.setVisibility(View.GONE);
                playPauseLayout.setEnabled(true);
            } else {
                playPauseButton.setVisibility(View.VISIBLE);
                playPauseLayout.setEnabled(false);
            }
            blinkHandler.postDelayed(this, blinkDelay);
        }
    };
    private Handler progressHandler = new Handler();
    /**
     * updateProgress reschedules this every 100 ms while playback runs.
     */
    private Runnable progressRunnable = new Runnable() {
        @Override
        public void run() {
            updateProgress();
        }
    };

    /**
     * ServiceMedia's codes: 0 completed, 1 started, 2 failed, 3 resumed, 4 stopped, 5 paused,
     * 6 after a start or resume attempt. Dropped until onCreate has made the handler.
     */
    public static void postMessage(int what) {
        if (handler != null) {
            handler.sendMessage(Message.obtain(null, what));
        }
    }

    public static void postMessageWithProgress(int what, int progress) {
        // arg1 carries the percent for MSG_PROGRESS; as with postMessage, nothing is sent while no
        // handler exists.
        if (handler != null) {
            Message message = Message.obtain(null, what);
            message.arg1 = progress;
            handler.sendMessage(message);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        // Themes 0 to 2 use the light style; any other value keeps the activity's default theme.
        switch (RecorderPreference.getThemeApplication(this)) {
            case 0:
            case 1:
            case 2:
                setTheme(R.style.My_Theme_Light);
                break;
            default:
                break;
        }
        setContentView(R.layout.activity_split);
        activity = this;
        destroyed = false;
        // Made before ServiceMedia.launch so that no code the service sends back is lost.
        handler = new SplitHandler();
        ServiceMedia.launch(activity);

        path = getIntent().getStringExtra("path_split_extra");
        // A missing extra becomes an empty path, whose File has length 0 and is not a file, so the
        // error branch below disables the start button.
        File source = new File(path == null ? "" : path);
        currentItem = new RecordItem(source);
        // Each part stays under the share limit; a file is split in two at least.
        partCount = (int) Math.max(2, (source.length() + FileSplitter.splitSizeLimit - PART_MARGIN - 1)
                / (FileSplitter.splitSizeLimit - PART_MARGIN));
        bindViews();
        ((TextView) findViewById(R.id.tv_split_name)).setText(source.getName());
        // partCount, shown here, is the file length divided by the usable part size (the limit
        // minus PART_MARGIN), rounded up. With a limit of 1,000,000 bytes, each part holds
        // 991,808, so a 2,500,000-byte file needs 3 parts; an empty file still gives 2.
        statusText.setText(getString(R.string.split_into_parts, partCount));
        if (!source.isFile()) {
            statusText.setText(R.string.split_error);
            startButton.setEnabled(false);
        } else if (FileSplitter.splitInProgress) {
            // Only one split runs at a time.
            statusText.setText(R.string.split_busy);
            startButton.setEnabled(false);
        }
    }

    private void bindViews() {
        statusText = (TextView) findViewById(R.id.tv_split_status);
        percentText = (TextView) findViewById(R.id.tv_split_percent);
        progressBar = (ProgressBar) findViewById(R.id.progress_split);
        startButton = (TextView) findViewById(R.id.btn_split_start);
        cancelButton = (TextView) findViewById(R.id.btn_split_cancel);
        partsList = (ListView) findViewById(R.id.lv_split_parts);
        songNameText = (TextView) findViewById(R.id.tv_name_song);
        playPauseButton = (ImageView) findViewById(R.id.iv_control_play_pause);
        playPauseLayout = (RelativeLayout) findViewById(R.id.rl_control_play_pause);
        stopButton = (ImageView) findViewById(R.id.iv_control_stop);
        progressSeekBar = (SeekBar) findViewById(R.id.progress_seekbar);
        elapsedTimeText = (TextView) findViewById(R.id.elapse_time);
        durationText = (TextView) findViewById(R.id.duration_time);

        // The adapter holds only names; the files behind them stay in parts, at the same
        // positions.
        partsAdapter = new ArrayAdapter<String>(activity, android.R.layout.simple_list_item_1);
        partsList.setAdapter(partsAdapter);
        partsList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                play(new RecordItem(parts.get(position)));
            }
        });
        songNameText.setText(currentItem.getFile().getName());

        findViewById(R.id.btn_back).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
        startButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                startSplit();
            }
        });
        cancelButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // This only sets the shared flag; the worker sees it at the splitter's next
                // progress call and then deletes the parts.
                FileSplitter.splitCancelled = true;
            }
        });
        OnClickListener playPauseListener = new OnClickListener() {
            @Override
            public void onClick(View v) {
                // A tap pauses when playState is 1, starts currentItem afresh when it is 0 and
                // resumes when it is 2; other values do nothing.
                if (ServiceMedia.playState == 1) {
                    ServiceMedia.pause();
                } else if (ServiceMedia.playState == 0) {
                    play(currentItem);
                } else if (ServiceMedia.playState == 2) {
                    ServiceMedia.resume();
                }
            }
        };
        playPauseButton.setOnClickListener(playPauseListener);
        playPauseLayout.setOnClickListener(playPauseListener);
        stopButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                ServiceMedia.stop();
            }
        });
        progressSeekBar.setOnSeekBarChangeListener(new OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                // The seek happens only when the finger lifts, not on every drag step, and the
                // elapsed time updates at once without waiting for the progress loop.
                ServiceMedia.seekTo(seekBar.getProgress());
                elapsedTimeText.setText(formatTime(seekBar.getProgress()));
            }
        });
    }

    private void startSplit() {
        // Refuses a second tap, and a split still running from an earlier instance of this
        // activity.
        if (FileSplitter.splitInProgress) {
            return;
        }
        // The flags are reset and set before the worker starts, so a second tap is refused at once
        // and an early cancel is not overwritten.
        FileSplitter.splitCancelled = false;
        FileSplitter.splitInProgress = true;
        startButton.setEnabled(false);
        cancelButton.setEnabled(true);
        progressBar.setProgress(0);
        percentText.setText("0%");
        statusText.setText(R.string.split_in_progress);
        new Thread(new Runnable() {
            @Override
            public void run() {
                ArrayList<File> dest = null;
                int result = MSG_DONE;
                try {
                    // splitFile returns the partCount destination files; the AudioSplitter then
                    // fills them and calls onProgress with a fraction from 0 to 1.
                    dest = FileSplitter.splitFile(path, partCount);
                    AudioSplitter splitter = AudioSplitter.createSplitter(path,
                            new AudioSplitter.ProgressListener() {
                                @Override
                                public boolean onProgress(double fractionComplete) {
                                    postMessageWithProgress(MSG_PROGRESS, (int) (fractionComplete * 100));
                                    // Returning false asks the splitter to stop; a fraction of
                                    // 0.42 posts 42.
                                    return !FileSplitter.splitCancelled;
                                }
                            });
                    // Without a splitter for this file the result is a failure, and the
                    // destination files are deleted below.
                    if (splitter == null) {
                        result = MSG_FAILED;
                    } else {
                        splitter.split(dest);
                        // Only this flag, checked after split returns, tells cancellation apart
                        // from success.
                        if (FileSplitter.splitCancelled) {
                            result = MSG_CANCELLED;
                        }
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                    result = MSG_FAILED;
                }
                if (result == MSG_DONE) {
                    FileSplitter.splitFiles = dest;
                } else if (dest != null) {
                    // Parts of a failed or cancelled split are incomplete: none is kept.
                    for (File part : dest) {
                        part.delete();
                    }
                }
                // The flag is cleared before the result is posted, so the start button the handler
                // re-enables works at once.
                FileSplitter.splitInProgress = false;
                if (handler != null) {
                    // The list travels as msg.obj; the handler read here may belong to a newer
                    // activity, or be null, in which case the result is lost.
                    handler.sendMessage(Message.obtain(null, result, dest));
                }
            }
        }).start();
    }

    private void showParts(ArrayList<File> dest) {
        // parts is replaced before the adapter is refilled, which keeps row positions and files in
        // step.
        parts = dest;
        partsAdapter.clear();
        for (File part : parts) {
            // Tells the media scanner, so the parts show up in other apps.
            UtilsFun.sendBroadcastFile(activity, part);
            partsAdapter.add(part.getName());
        }
        statusText.setText(getString(R.string.split_done, parts.size()));
    }

    private void play(RecordItem item) {
        currentItem = item;
        // The play icon stays until code 1 reports that playback started and swaps in the pause
        // icon.
        playPauseButton.setImageResource(
                obtainStyledAttributes(new int[]{R.attr.IconPlayMini}).getResourceId(0, 0));
        ServiceMedia.playFile(activity, currentItem);
    }

    private String formatTime(long time) {
        // Converts milliseconds to whole seconds, truncating: 90,999 ms shows as 90 s.
        return RecordingUtils.formatTime((int) (time / 1000));
    }

    private void updateProgress() {
        // The loop reposts itself only while playing, so a pause or stop ends it at the next
        // check; codes 1 and 3 restart it.
        if (ServiceMedia.isPlaying()) {
            int pos = ServiceMedia.getCurrentPosition();
            progressSeekBar.setProgress(pos);
            elapsedTimeText.setText(formatTime(pos));
            progressHandler.postDelayed(progressRunnable, 100);
        } else {
            progressHandler.removeCallbacks(progressRunnable);
        }
    }

    // 1 stops the blinking; any other value shows the pause icon and blinks it.
    private void updatePlayButton(int state) {
        // Pending blinks are removed first so that only one blink loop ever runs.
        blinkHandler.removeCallbacks(blinkRunnable);
        if (state == 1) {
            playPauseButton.setVisibility(View.VISIBLE);
        } else {
            playPauseButton.setImageResource(
                    obtainStyledAttributes(new int[]{R.attr.IconPauseMini}).getResourceId(0, 0));
            blinkHandler.postDelayed(blinkRunnable, blinkDelay);
        }
    }

    @Override
    public void onBackPressed() {
        // Leaving does not wait for the worker; it stops at the next progress call and deletes the
        // incomplete parts.
        if (FileSplitter.splitInProgress) {
            FileSplitter.splitCancelled = true;
        }
        super.onBackPressed();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Playback pauses when the activity leaves the foreground and does not resume on its own.
        if (ServiceMedia.playState == 1) {
            ServiceMedia.pause();
        }
    }

    @Override
    protected void onDestroy() {
        // The static handler can still deliver messages after destruction; this flag makes the
        // handler ignore them, and the removals below stop both repeating loops.
        destroyed = true;
        progressHandler.removeCallbacks(progressRunnable);
        blinkHandler.removeCallbacks(blinkRunnable);
        // Any playback still running or paused is stopped so that it does not outlive the screen.
        if (ServiceMedia.playState != 0) {
            ServiceMedia.stop();
        }
        super.onDestroy();
    }

    @Override
    protected void attachBaseContext(final Context context) {
        // Gives this activity's strings the app's chosen locale.
        super.attachBaseContext(RecorderApp.localeHelper.localizedContext(context));
    }

    @SuppressLint("HandlerLeak")
    class SplitHandler extends Handler {
        @Override
        @SuppressWarnings("unchecked")
        public void handleMessage(Message msg) {
            if (destroyed) {
                return;
            }
            switch (msg.what) {
                case 0:
                    playPauseButton.setImageResource(
                            obtainStyledAttributes(new int[]{R.attr.IconPlayMini}).getResourceId(0, 0));
                    // Playback completed: the seek bar is set to full and the blinking stops.
                    progressSeekBar.setProgress(progressSeekBar.getMax());
                    updatePlayButton(1);
                    break;
                case 1:
                    songNameText.setText(currentItem.getFile().getName());
                    playPauseButton.setImageResource(
                            obtainStyledAttributes(new int[]{R.attr.IconPauseMini}).getResourceId(0, 0));
                    // The duration is read once playback starts and sets both the seek bar range
                    // and the shown length.
                    progressSeekBar.setMax(ServiceMedia.getDuration());
                    durationText.setText(formatTime(ServiceMedia.getDuration()));
                    updateProgress();
                    break;
                case 2:
                    statusText.setText(R.string.play_error);
                    break;
                case 3:
                    playPauseButton.setImageResource(
                            obtainStyledAttributes(new int[]{R.attr.IconPauseMini}).getResourceId(0, 0));
                    updateProgress();
                    break;
                case 4:
                    playPauseButton.setImageResource(
                            obtainStyledAttributes(new int[]{R.attr.IconPlayMini}).getResourceId(0, 0));
                    // Stopped: the position and the elapsed time go back to 0.
                    progressSeekBar.setProgress(0);
                    elapsedTimeText.setText(formatTime(0));
                    updatePlayButton(1);
                    break;
                case 5:
                    // Paused: the pause icon blinks until another state arrives.
                    updatePlayButton(0);
                    break;
                case 6:
                    updatePlayButton(1);
                    break;
                case MSG_PROGRESS:
                    progressBar.setProgress(msg.arg1);
                    percentText.setText(msg.arg1 + "%");
                    break;
                case MSG_DONE:
                    progressBar.setProgress(100);
                    percentText.setText("100%");
                    cancelButton.setEnabled(false);
                    // msg.obj is the destination list the worker posted with MSG_DONE.
                    showParts((ArrayList<File>) msg.obj);
                    break;
                case MSG_FAILED:
                    statusText.setText(R.string.split_error);
                    cancelButton.setEnabled(false);
                    // Failure and cancellation re-enable the start button so the user can try
                    // again.
                    startButton.setEnabled(true);
                    break;
                case MSG_CANCELLED:
                    statusText.setText(R.string.split_cancelled);
                    cancelButton.setEnabled(false);
                    startButton.setEnabled(true);
                    break;
                default:
                    break;
            }
        }
    }
}
