/*
 * Lets the user cut an audio file on a scrollable waveform and save the result. The path comes
 * from the launch intent or from the system recorder; one worker thread decodes it into a
 * SoundFile while another prepares a MediaPlayer. Markers are pixel positions at the current zoom,
 * which WaveformView converts to milliseconds, seconds or frames. Touch, marker and button
 * callbacks change these positions and call updateDisplay, which moves the play cursor, eases the
 * scroll and places the markers. Saving passes through the rename dialog, a writer thread for the
 * chosen mode and a media store entry before the screen closes.
 */
package com.zenderen.voicerecorder.gabriels.cutter;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.TypedArray;
import android.database.Cursor;
import android.graphics.Point;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Display;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsoluteLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupMenu;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.android.misoundrecorder.RecorderPreference;
import com.android.misoundrecorder.UtilsFun;
import com.zenderen.voicerecorder.gabriels.R;
import com.zenderen.voicerecorder.gabriels.RecorderApp;
import com.google.android.gms.ads.AdView;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.lang.reflect.InvocationTargetException;
import java.util.Locale;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import unnamed.FeatureFlags;
import unnamed.GuideDialog;
import unnamed.LaunchCounter;
import unnamed.PlaybackState;
import unnamed.RecordItem;
import unnamed.RecordingUtils;
import unnamed.RenameDialog;
import unnamed.SeekSupportChecker;
import unnamed.FileMetadata;
import unnamed.SoundFile;

/**
 * Marker and waveform views report touches, drags, nudges and layout through the two listener
 * interfaces; each callback updates the pixel fields below and usually ends in updateDisplay.
 */
public class RingtoneEditActivity extends Activity implements MarkerView.MarkerListener, WaveformView.WaveformListener {
    private WaveformView waveform;
    private float density;
    private TextView infoText;

    Context context;

    /**
     * False until updateDisplay has given the background and waveform their absolute layout once;
     * cleared again on a configuration change because initViews inflates fresh views.
     */
    private boolean layoutDone;
    private int screenWidth;
    private int screenHeight;
    private ImageView waveBackground;

    /**
     * Each marker's visible flag mirrors whether its alpha is 255 or 0, so updateDisplay changes
     * the alpha only on a transition instead of on every redraw.
     */
    private MarkerView startMarker;
    private MarkerView endMarker;
    private boolean startMarkerVisible;
    private boolean endMarkerVisible;
    /**
     * True while a finger drags the waveform or a marker; updateDisplay then leaves scrollOffset
     * alone and setScrollGoal ignores new goals.
     */
    private boolean touchDragging;
    /**
     * Anchors taken at touch start: the touch x, plus the scroll offset and marker positions at
     * that moment, so each move is applied as a delta from them rather than from the last event.
     */
    private float dragStartX;
    private long dragStartTime;
    private int offsetAtDragStart;
    private int startPosAtDragStart;
    private int endPosAtDragStart;
    /**
     * Fling speed set from the gesture; each updateDisplay call moves the offset by a thirtieth of
     * it and brings it 80 closer to zero.
     */
    private int flingVelocity;
    private int defaultZoomLevel = 5;

    /**
     * Marker positions in waveform pixels at the current zoom, kept within 0 through totalPixels
     * by clampPosition and the nudge caps; zooming rescales them through the waveform.
     */
    private int startPos;
    private int endPos;
    private String songTitle;
    private String artist;
    private String album;
    private int fileSampleRate;
    /**
     * Sizes converted from dp to pixels with the screen density; markerTopPx and bottomInset place
     * the two markers in updateDisplay, and markerSizePx is their width and height.
     */
    private int handleSmallPx;
    private int handleLargePx;
    private int markerTopPx;
    private int bottomInset;
    private int markerSizePx;
    /**
     * Set only when the file was recorded through the system recorder; onDestroy then deletes that
     * file and its media store row.
     */
    private String tempFilePath;
    private Uri tempFileUri;
    private TextView audioNameText;
    /**
     * Width of the whole file in waveform pixels at the current zoom; it is 0 until the sound file
     * is attached, and every clamp uses it as the upper bound.
     */
    private int totalPixels;

    private MediaPlayer player;
    /**
     * Shared preview state read by the seek bar listener and the progress loops: whether playback
     * counts as active, a shifted flag with an offset added to player positions, and pending and
     * second-half flags for the chained mode 2 preview.
     */
    private PlaybackState playbackState;
    /**
     * previewPlaying tells the preview button's playback apart from the main play button's;
     * playPaused makes the next startPlayback resume instead of seeking.
     */
    private boolean previewPlaying = false;
    private boolean playPaused = false;
    private RelativeLayout playLayout;

    private AdView adView;
    private SoundFile soundFile;
    private File inputFile;
    private String inputPath;
    private String outputPath;
    private String fileExtension;
    private String fileMimeType;

    private RelativeLayout duplicateModeLayout;
    private RelativeLayout middleModeLayout;
    private RelativeLayout trimModeLayout;

    /**
     * Selects what the markers mean: keep the range, cut it out, or repeat it (mode 2). It decides
     * the preview, the length label and the writer used on save.
     */
    private int editMode;
    private static final int TRIMMING_MODE = 0;
    private static final int MIDDLE_MODE = 1;
    private static final int ALL_YOU_WANT_MODE = 2;

    // Preview state of the middle mode: length of the first part and whether the second part is playing.
    int playerLength = 0;
    boolean loopWrapped = false;
    /**
     * Millisecond length of the part before the cut in the middle-mode preview; seek bar values
     * below it are file times, and values at or above it fall after the cut.
     */
    int wrapOffset = 0;

    /**
     * Bounds of the current playback in file milliseconds. playOffsetMsec is 0 for a player on the
     * whole file and the range start for a player built on a byte subset.
     */
    private int playStartMsec;
    private int playEndMsec;
    private int playOffsetMsec;
    /**
     * scrollOffset is the file pixel at the waveform's left edge; scrollOffsetGoal is where
     * updateDisplay eases it to, one step per call.
     */
    private int viewWidth;
    private int scrollOffset;
    private int scrollOffsetGoal;

    private ImageButton startTimeBackButton;
    private ImageButton startTimeAheadButton;
    private ImageButton endTimeBackButton;
    private ImageButton endTimeAheadButton;

    private int displayHeight;
    private ImageButton playButton;
    private ImageButton stopButton;

    private ImageView saveButton;
    private ImageView previewPlayButton;

    private ImageButton fastForwardButton;
    private ImageButton rewindButton;

    private ImageView guideButton;

    private String fileInfo = "";

    /**
     * Set by nudges and cleared on release or focus; while set, onWaveformLaidOut does not redraw
     * just to chase the scroll goal.
     */
    private boolean markerAdjusting;
    private SeekBar previewSeekBar;
    private TextView previewSizeText;
    private TextView previewTimerText;
    private TextView endTimeText;
    private TextView startTimeText;

    private ImageView zoomInButton;
    private ImageView zoomOutButton;
    private ImageView backButton;
    /**
     * Chosen in the rename dialog; finishSave maps 0 to music, 1 to alarm, 2 to notification and 3
     * to ringtone.
     */
    private int saveType;

    private PopupMenu popupMenu = null;

    private Handler handler;

    /**
     * Cleared when the loading dialog is canceled; the load progress listener returns it, and the
     * loader checks it before showing the file.
     */
    private boolean loadActive;
    /**
     * Result of the seek check on the player thread; when true, playSegment may play a byte range
     * of the file through a fresh player.
     */
    private boolean seekSupported;
    private boolean playing;
    /**
     * hideHandler drives the blinking play button; hideDelayMs is the blink half-period in
     * milliseconds.
     */
    private Handler hideHandler = new Handler();
    private int hideDelayMs = 300;
    /**
     * Toggles the play button every hideDelayMs and reposts itself, so the button blinks while
     * paused. The layout stays clickable while the button is hidden. The task runs until
     * scheduleControlsHide(1) or onDestroy removes it.
     */
    private Runnable hideControlsTask = new Runnable() {
        @Override
        public void run() {
            if (playButton.isShown()) {
                playButton.setVisibility(View.GONE);
                playLayout.setEnabled(true);
                hideHandler.postDelayed(hideControlsTask, hideDelayMs);
            } else {
                playButton.setVisibility(View.VISIBLE);
                playLayout.setEnabled(false);
                hideHandler.postDelayed(hideControlsTask, hideDelayMs);
            }
        }
    };

    private long loadStartTime;
    /**
     * Time of the last progress bar update, so the loading dialog is updated at most once per 100
     * ms.
     */
    private long lastProgressTime;
    private ProgressDialog progressDialog;

    /**
     * Refreshes the start and end time fields every 200 ms; started in onCreate and removed in
     * onDestroy.
     */
    private Runnable timeLabelTask = new TimeLabelUpdater();
    /**
     * Net count of zoom steps, starting at 1. A zoom out runs only while it is at least 1, so from
     * the start one zoom out is allowed: 1 becomes 0, and further presses do nothing until a zoom
     * in.
     */
    private int zoomSteps = 1;
    /**
     * Marker positions last written to the time fields; -1 forces the next label refresh to
     * rewrite both.
     */
    private int lastStartPos;
    private int lastEndPos;

    /**
     * Both progress tasks repost themselves from the method they call, so once started each runs
     * until onDestroy removes it.
     */
    private Handler progressHandler = new Handler();
    private Runnable progressTask = new Runnable() {
        @Override
        public void run() {
            RingtoneEditActivity.this.updatePlaybackProgress();
        }
    };

    private Runnable previewProgressTask = new Runnable() {
        @Override
        public void run() {
            RingtoneEditActivity.this.updatePreviewProgress();
        }
    };

    /**
     * Moves the start back 0.01 s from the value shown in its field, clamped at 0. A field that
     * does not parse leaves everything unchanged, since the exception is swallowed.
     */
    View.OnClickListener startTimeBackListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            try {
                double seconds = Double.parseDouble(startTimeText.getText().toString()) - 0.01;
                if (seconds < 0.0) {
                    seconds = 0.0;
                }
                startPos = waveform.secondsToPixel(seconds);
                // String.format follows the default locale, which may print a comma; turning it
                // into a dot lets parseDouble read the field on the next press.
                startTimeText.setText(String.format("%.2f", Double.valueOf(seconds)).replace(",", "."));
                updateTimeLabels();
                updateDisplay();
            } catch (Exception e) {
            }
        }
    };

    /**
     * Same step for the end field: 0.01 s back, clamped at 0, then the labels and display are
     * refreshed.
     */
    View.OnClickListener endTimeBackListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            try {
                double seconds = Double.parseDouble(endTimeText.getText().toString()) - 0.01;
                if (seconds < 0.0) {
                    seconds = 0.0;
                }
                endPos = waveform.secondsToPixel(seconds);
                endTimeText.setText(String.format("%.2f", Double.valueOf(seconds)).replace(",", "."));
                updateTimeLabels();
                updateDisplay();
            } catch (Exception e) {
            }
        }
    };

    /**
     * Moves the start 0.01 s forward from the value in its field and redraws.
     */
    View.OnClickListener startTimeAheadListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            try {
                double seconds = Double.parseDouble(startTimeText.getText().toString()) + 0.01;
                if (seconds < 0.0) {
                    seconds = 0.0;
                }
                startPos = waveform.secondsToPixel(seconds);
                startTimeText.setText(String.format("%.2f", Double.valueOf(seconds)).replace(",", "."));
                updateTimeLabels();
                updateDisplay();
            } catch (Exception e) {
            }
        }
    };

    View.OnClickListener endTimeAheadListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            try {
                double seconds = Double.parseDouble(endTimeText.getText().toString()) + 0.01;
                if (seconds < 0.0) {
                    seconds = 0.0;
                }
                // A step past the end of the file is refused, and the field keeps its old value.
                if (totalPixels < waveform.secondsToPixel(seconds)) {
                    return;
                }
                endPos = waveform.secondsToPixel(seconds);
                endTimeText.setText(String.format("%.2f", Double.valueOf(seconds)).replace(",", "."));
                updateTimeLabels();
                updateDisplay();
            } catch (Exception e) {
            }
        }
    };

    private View.OnClickListener saveClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            showSaveDialog();
        }
    };

    private View.OnClickListener guideClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            new GuideDialog(RingtoneEditActivity.this, true).show();
        }
    };

    /**
     * Returning true consumes the touch, so the seek bar can be dragged only while the playback
     * state reports active.
     */
    private View.OnTouchListener previewSeekTouchListener = new View.OnTouchListener() {
        @Override
        public boolean onTouch(View view, MotionEvent motionEvent) {
            return !RingtoneEditActivity.this.playbackState.isActive();
        }
    };

    private SeekBar.OnSeekBarChangeListener previewSeekListener = new SeekBar.OnSeekBarChangeListener() {
        @Override
        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            int region;
            // Only drags by the user seek; progress set by the update loops is ignored here.
            // Progress is in milliseconds of the previewed output, not of the file.
            if (fromUser) {
                region = playbackState.regionAt(progress);
                switch (RingtoneEditActivity.this.editMode) {
                    case RingtoneEditActivity.TRIMMING_MODE:
                        // The trim preview counts from the start marker, so file time is progress
                        // plus playStartMsec.
                        player.seekTo(progress + playStartMsec);
                        return;
                    case RingtoneEditActivity.MIDDLE_MODE:
                        // Example: markers at 4000 and 6000 ms give wrapOffset 4000. Progress 3000
                        // seeks to 3000 in the first part; progress 5000 switches to the second
                        // part and seeks to 5000 - 4000 + 6000 = 7000 ms.
                        if (progress < wrapOffset) {
                            playStartMsec = 0;
                            playEndMsec = waveform.pixelToMillis(startPos);
                            loopWrapped = false;
                            player.seekTo(progress);
                            return;
                        }
                        playStartMsec = waveform.pixelToMillis(endPos);
                        playEndMsec = waveform.pixelToMillis(totalPixels);
                        loopWrapped = true;
                        player.seekTo((progress - wrapOffset) + playStartMsec);
                        return;
                    case RingtoneEditActivity.ALL_YOU_WANT_MODE:
                        // Region 0 restarts the first half, 0 to the end marker, with pending set
                        // so that finishing it chains into the second half; region 2 restarts the
                        // second half, start marker to file end; region 1 only seeks.
                        if (region == 0) {
                            playbackState.setSecondHalf(false);
                            playing = false;
                            playbackState.setPending(true);
                            // playing is cleared first so playSegment starts a segment instead of
                            // treating the call as a stop.
                            playSegment(playbackState.isPending(), 0, 0, endPos);
                            // When shifted, the offset value is subtracted to turn seek bar
                            // progress back into a position of the current player.
                            if (playbackState.isShifted()) {
                                player.seekTo(progress - playbackState.getOffsetValue());
                                return;
                            } else {
                                player.seekTo(progress);
                                return;
                            }
                        } else if (region == 1) {
                            if (playbackState.isShifted()) {
                                player.seekTo(progress - playbackState.getOffsetValue());
                                return;
                            } else {
                                player.seekTo(progress);
                                return;
                            }
                        } else if (region == 2) {
                            playbackState.setSecondHalf(true);
                            playing = false;
                            playbackState.setPending(false);
                            playSegment(playbackState.isPending(), 0, startPos, totalPixels);
                            if (playbackState.isShifted()) {
                                player.seekTo(progress - playbackState.getOffsetValue());
                                return;
                            } else {
                                player.seekTo(progress);
                                return;
                            }
                        } else {
                            return;
                        }
                    default:
                        return;
                }
            }
        }

        @Override
        public void onStartTrackingTouch(SeekBar seekBar) {
        }

        @Override
        public void onStopTrackingTouch(SeekBar seekBar) {
        }
    };

    /**
     * Each mode button stops playback, because the preview ranges and the length label depend on
     * the mode.
     */
    private View.OnClickListener trimClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            editMode = TRIMMING_MODE;
            updateModeHighlight();
            updateTimeLabels();
            stopPlayback();
            waveform.setColorMode(editMode);
        }
    };

    private View.OnClickListener middleClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            editMode = MIDDLE_MODE;
            updateModeHighlight();
            updateTimeLabels();
            stopPlayback();
            waveform.setColorMode(editMode);
        }
    };

    private View.OnClickListener duplicateClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            editMode = ALL_YOU_WANT_MODE;
            updateModeHighlight();
            updateTimeLabels();
            stopPlayback();
        }
    };

    /**
     * A running preview is stopped first so this starts full playback. startPlayback itself
     * toggles pause and resume when full playback is already running, and otherwise plays from
     * pixel 0 to the end of the file.
     */
    private View.OnClickListener playClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (playing && previewPlaying) {
                stopPlayback();
            }
            updateTimeLabels();
            previewPlaying = false;
            startPlayback(0);
        }
    };

    private View.OnClickListener stopClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            stopPlayback();
        }
    };

    /**
     * Restores the edit play icon and stops its blinking, stops a full playback, then lets
     * playPreview toggle the preview for the current mode.
     */
    private View.OnClickListener previewPlayClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            TypedArray playIcon = RingtoneEditActivity.this.obtainStyledAttributes(new int[]{R.attr.IconPlayEdit});
            playButton.setImageResource(playIcon.getResourceId(0, 0));
            scheduleControlsHide(1);
            updateTimeLabels();
            if (playing && !previewPlaying) {
                stopPlayback();
            }
            updateTimeLabels();
            previewPlaying = true;
            playPreview();
        }
    };

    private View.OnClickListener backClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            onBackPressed();
        }
    };

    /**
     * Zooming rescales every pixel position, so the markers, total width and offset are read back
     * from the waveform. The goal equals the offset so the view does not animate.
     */
    private View.OnClickListener zoomInClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            waveform.zoomIn();
            startPos = waveform.getStart();
            endPos = waveform.getEnd();
            totalPixels = waveform.getTotalPixels();
            scrollOffset = waveform.getOffset();
            scrollOffsetGoal = scrollOffset;
            updateZoomButtons();
            updateDisplay();

            zoomSteps++;
        }
    };

    /**
     * Zoom out is gated by zoomSteps as well as by the disabled state set in updateZoomButtons.
     */
    private View.OnClickListener zoomOutClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (zoomSteps >= 1) {
                waveform.zoomOut();
                startPos = waveform.getStart();
                endPos = waveform.getEnd();
                totalPixels = waveform.getTotalPixels();
                scrollOffset = waveform.getOffset();
                scrollOffsetGoal = scrollOffset;
                updateZoomButtons();
                updateDisplay();

                zoomSteps--;
            }
        }
    };

    /**
     * During full playback it jumps 5 s back, never before playStartMsec; when not playing it
     * focuses the start marker, which scrolls it into view. It does nothing during a preview.
     */
    private View.OnClickListener rewindClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (previewPlaying) {
                return;
            }
            if (playing) {
                int newPos = player.getCurrentPosition() - 5000;
                if (newPos < playStartMsec) {
                    newPos = playStartMsec;
                }
                player.seekTo(newPos);
                return;
            }
            startMarker.requestFocus();
            markerFocus(startMarker);
        }
    };

    /**
     * Mirror of rewind: 5 s forward capped at playEndMsec while playing, otherwise focus on the
     * end marker.
     */
    private View.OnClickListener ffwdClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (previewPlaying) {
                return;
            }
            if (playing) {
                int newPos = player.getCurrentPosition() + 5000;
                if (newPos > playEndMsec) {
                    newPos = playEndMsec;
                }
                player.seekTo(newPos);
                return;
            }
            endMarker.requestFocus();
            markerFocus(endMarker);
        }
    };

    private View.OnClickListener setStartAtPlayheadListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (playing) {
                // Adding playOffsetMsec gives file time even when a subset player is active.
                startPos = waveform.millisToPixel(player.getCurrentPosition() + playOffsetMsec);
                updateDisplay();
            }
        }
    };

    /**
     * Sets the end marker at the play position in file time and stops playback there.
     */
    private View.OnClickListener setEndAtPlayheadListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (playing) {
                endPos = waveform.millisToPixel(player.getCurrentPosition() + playOffsetMsec);
                updateDisplay();
                stopPlayback();
            }
        }
    };

    /**
     * Applies a typed time to the marker whose field has focus. TimeLabelUpdater never writes into
     * a focused field, so its updates do not come back through here and typing is not overwritten.
     */
    private TextWatcher timeTextWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {
        }

        @Override
        public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
        }

        @Override
        public void afterTextChanged(Editable editable) {
            // An unparsable value, such as an empty field, is ignored until the text parses.
            if (startTimeText.hasFocus()) {
                try {
                    startPos = waveform.secondsToPixel(Double.parseDouble(startTimeText.getText().toString()));
                    updateDisplay();
                } catch (NumberFormatException e) {
                }
            }
            if (endTimeText.hasFocus()) {
                try {
                    // A typed end beyond the file is capped at totalPixels.
                    if (totalPixels < waveform.secondsToPixel(Double.parseDouble(endTimeText.getText().toString()))) {
                        endPos = totalPixels;
                    } else {
                        endPos = waveform.secondsToPixel(Double.parseDouble(endTimeText.getText().toString()));
                    }
                    updateDisplay();
                } catch (NumberFormatException e) {
                }
            }
            updateTimeLabels();
        }
    };

    /**
     * The launch intent's data string is the input path, or the word record to capture a new file
     * first. Without data the screen closes at once.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        // Theme values 0 to 2 all select the light theme; any other value keeps the manifest
        // theme. It must be set before initViews inflates the layout.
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

        context = this;
        this.tempFilePath = null;
        this.tempFileUri = null;
        this.player = null;
        this.playing = false;
        this.layoutDone = false;
        if (getIntent() != null && getIntent().getData() != null) {
            this.inputPath = getIntent().getData().toString();
            soundFile = null;
            this.markerAdjusting = false;
            this.editMode = TRIMMING_MODE;

            // Request code 1 routes the recorder's result to onActivityResult, which loads the
            // file; the load below is skipped for this path.
            if (this.inputPath.equals("record")) {
                try {
                    startActivityForResult(new Intent(MediaStore.Audio.Media.RECORD_SOUND_ACTION), 1);
                } catch (Exception e) {
                    showErrorResource(e, R.string.record_error);
                }
            }
            // The handler has to exist before the label task is posted and before the load threads
            // post their results to it.
            this.handler = new Handler();
            this.playbackState = new PlaybackState();
            this.initViews();
            this.handler.postDelayed(this.timeLabelTask, 200L);
            if (!this.inputPath.equals("record")) {
                this.loadSoundFile();
            }
            this.updateTimeLabels();
            // The guide opens by itself on the first launches, while the launch count is below 3
            // and the user has not dismissed it.
            if (!LaunchCounter.isDismissed(this) && LaunchCounter.getCount(this) < 3) {
                new GuideDialog(this, false).show();
            }

            if (FeatureFlags.adsEnabled) {
                this.loadAds();
            }
            return;
        }
        onBackPressed();
    }

    /**
     * Stops, but does not release, the player; release happens in onDestroy.
     */
    @Override
    public void onBackPressed() {
        if (player != null && player.isPlaying()) {
            player.stop();
        }
        finish();
    }

    @Override
    public void onPause() {
        if (adView != null) {
            adView.pause();
        }
        super.onPause();
    }

    @Override
    protected void onResume() {
        if (adView != null) {
            adView.resume();
        }
        super.onResume();
    }

    /**
     * Every self-reposting task is removed first so none runs against a destroyed activity, then
     * the player is released and set to null.
     */
    @Override
    public void onDestroy() {
        if (handler != null) {
            handler.removeCallbacks(timeLabelTask);
        }
        progressHandler.removeCallbacks(progressTask);
        progressHandler.removeCallbacks(previewProgressTask);
        hideHandler.removeCallbacks(hideControlsTask);
        if (player != null && player.isPlaying()) {
            player.stop();
        }
        if (player != null) {
            player.release();
        }
        player = null;
        if (progressDialog != null) {
            progressDialog.dismiss();
        }
        // A recording made for this session is deleted from disk and from the media store.
        if (tempFilePath != null) {
            try {
                File tempFile = new File(tempFilePath);
                if (!tempFile.delete()) {
                    showErrorResource(new Exception(), R.string.delete_tmp_error);
                }
                getContentResolver().delete(tempFileUri, null, null);
            } catch (Exception e) {
                showErrorResource(e, R.string.delete_tmp_error);
            }
        }
        if (adView != null) {
            adView.destroy();
        }
        super.onDestroy();
    }

    @Override
    protected void attachBaseContext(Context newBase) {
        super.attachBaseContext(RecorderApp.localeHelper.localizedContext(newBase));
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Code 2 just closes the editor. Code 1 is the recorder: a canceled or empty result closes
        // it; otherwise the recording's content URI is resolved to a file path, kept as the temp
        // file and loaded.
        if (requestCode == 2) {
            finishEditing();
        } else if (requestCode == 1) {
            if (resultCode != RESULT_OK) {
                onBackPressed();
            } else if (data == null) {
                onBackPressed();
            } else {
                this.tempFileUri = data.getData();
                this.tempFilePath = getPathFromUri(this.tempFileUri);
                this.inputPath = this.tempFilePath;
                loadSoundFile();
            }
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        // The zoom level is read before the views are rebuilt, then restored 500 ms later, after
        // the new waveform has been laid out and measured.
        int zoomLevel = this.waveform.getZoomLevel();
        super.onConfigurationChanged(newConfig);
        this.layoutDone = false;
        this.initViews();
        this.updateZoomButtons();
        this.handler.postDelayed(new RestoreZoomTask(zoomLevel), 500L);
    }

    /**
     * Space plays from the start marker, or pauses if full playback is running; other keys keep
     * their default handling.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode != KeyEvent.KEYCODE_SPACE) {
            return super.onKeyDown(keyCode, event);
        }
        this.playbackState.setShifted(false);
        scheduleControlsHide(1);
        startPlayback(this.startPos);
        return true;
    }

    /**
     * Size of the navigation bar from the gap between the app window and the real display. A side
     * gap returns the gap width and the window height; a bottom gap returns the window width and
     * the gap height. Example: display 1080x2340 with window 1080x2200 gives (1080, 140). No gap,
     * or an API below 13, gives (0, 0).
     */
    public static Point getNavigationBarInset(Context context) {
        if (Build.VERSION.SDK_INT < 13) {
            return new Point();
        }
        Point windowSize = getWindowSize(context);
        Point displaySize = getRealDisplaySize(context);
        if (windowSize.x < displaySize.x) {
            return new Point(displaySize.x - windowSize.x, windowSize.y);
        }
        if (windowSize.y < displaySize.y) {
            return new Point(windowSize.x, displaySize.y - windowSize.y);
        }
        return new Point();
    }

    @SuppressLint({"NewApi"})
    public static Point getWindowSize(Context context) {
        Display display = ((WindowManager) context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        Point point = new Point();
        display.getSize(point);
        return point;
    }

    /**
     * API 17 and later read the full display size directly; API 14 to 16 call the raw size methods
     * by reflection. On older versions, or if reflection fails, the point stays (0, 0).
     */
    @SuppressLint({"NewApi"})
    public static Point getRealDisplaySize(Context context) {
        Display display = ((WindowManager) context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        Point point = new Point();
        if (Build.VERSION.SDK_INT >= 17) {
            display.getRealSize(point);
        } else if (Build.VERSION.SDK_INT >= 14) {
            try {
                point.x = ((Integer) Display.class.getMethod("getRawWidth", new Class[0]).invoke(display, new Object[0])).intValue();
                point.y = ((Integer) Display.class.getMethod("getRawHeight", new Class[0]).invoke(display, new Object[0])).intValue();
            } catch (IllegalAccessException illegal) {
            } catch (InvocationTargetException invocation) {
            } catch (NoSuchMethodException noSuchMethod) {
            }
        }
        return point;
    }

    @Override
    public void onWaveformTouchStart() {
    }

    @Override
    public void onMarkerDraw(MarkerView marker) {
    }

    /**
     * Stores the measured width, then redraws only while something is still moving: a scroll goal
     * not yet reached (unless a marker is being nudged), playback, or a fling. Each updateDisplay
     * call advances these by one step.
     */
    @Override
    public void onWaveformLaidOut() {
        this.viewWidth = this.waveform.getMeasuredWidth();
        if (this.scrollOffsetGoal != this.scrollOffset && !this.markerAdjusting) {
            updateDisplay();
        } else if (this.playing) {
            updateDisplay();
        } else if (this.flingVelocity != 0) {
            updateDisplay();
        }
    }

    /**
     * A new touch stops any fling and records where and when it started, for the drag delta and
     * the tap test in onScrollEnd.
     */
    @Override
    public void onWaveformTouchStart(float x) {
        this.touchDragging = true;
        this.dragStartX = x;
        this.offsetAtDragStart = this.scrollOffset;
        this.flingVelocity = 0;
        this.dragStartTime = System.currentTimeMillis();
    }

    /**
     * Dragging left raises the offset. The result is clamped to 0 through totalPixels.
     */
    @Override
    public void onScrollMove(float x) {
        this.scrollOffset = clampPosition((int) (this.offsetAtDragStart + (this.dragStartX - x)));
        updateDisplay();
    }

    @Override
    public void onScrollEnd() {
        this.touchDragging = false;
        this.scrollOffsetGoal = this.scrollOffset;
        // A short touch is a tap: seek or start playback at the tapped position.
        if (System.currentTimeMillis() - this.dragStartTime < 300L) {
            if (this.playing) {
                // The tap's millisecond time in the file. Outside the range being played it stops
                // playback. Inside, it seeks, minus playOffsetMsec, because a subset player counts
                // from its own start.
                int seekMsec = this.waveform.pixelToMillis((int) (this.dragStartX + this.scrollOffset));
                if (seekMsec < this.playStartMsec || seekMsec >= this.playEndMsec) {
                    stopPlayback();
                    return;
                } else {
                    this.player.seekTo(seekMsec - this.playOffsetMsec);
                    return;
                }
            }
            this.playbackState.setShifted(false);
            scheduleControlsHide(1);
            // The tapped file pixel is the touch x plus the scroll offset; playback starts there
            // and runs to the end of the file.
            startPlayback((int) (this.dragStartX + this.scrollOffset));
        }
    }

    /**
     * The velocity is negated because a leftward fling reports a negative value but must move the
     * view toward later audio, raising the offset.
     */
    @Override
    public void onScrollFling(float x) {
        this.touchDragging = false;
        this.scrollOffsetGoal = this.scrollOffset;
        this.flingVelocity = (int) (-x);
        updateDisplay();
    }

    /**
     * Records the anchors for the drag and hides the soft keyboard, since a time field may have
     * had focus.
     */
    @Override
    public void onMarkerTouchStart(MarkerView marker, float x) {
        this.touchDragging = true;
        this.dragStartX = x;
        this.startPosAtDragStart = this.startPos;
        this.endPosAtDragStart = this.endPos;
        ((InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(marker.getWindowToken(), 0);
    }

    @Override
    public void onMarkerDrag(MarkerView marker, float x) {
        // Dragging the start moves both markers by the same delta, keeping the selection length
        // unless a clamp hits an edge. Example: start 100, end 300, drag +50 gives 150 and 350.
        float delta = x - this.dragStartX;
        if (marker == this.startMarker) {
            this.startPos = clampPosition((int) (this.startPosAtDragStart + delta));
            this.endPos = clampPosition((int) (this.endPosAtDragStart + delta));
        } else {
            // Dragging the end moves only the end, which cannot go below the start.
            this.endPos = clampPosition((int) (this.endPosAtDragStart + delta));
            if (this.endPos < this.startPos) {
                this.endPos = this.startPos;
            }
        }
        updateDisplay();
    }

    /**
     * After a drag, the view is scrolled to center the marker that was dragged.
     */
    @Override
    public void onMarkerDragEnd(MarkerView marker) {
        this.touchDragging = false;
        if (marker == this.startMarker) {
            scrollToStartMarker();
        } else {
            scrollToEndMarker();
        }
    }

    /**
     * Backward nudge. Moving the start also moves the end by the distance the start actually
     * moved, so at pixel 0 neither moves.
     */
    @Override
    public void onMarkerNudgeBack(MarkerView marker, int pixels) {
        this.markerAdjusting = true;
        if (marker == this.startMarker) {
            int previousStart = this.startPos;
            this.startPos = clampPosition(this.startPos - pixels);
            this.endPos = clampPosition(this.endPos - (previousStart - this.startPos));
            scrollToStartMarker();
        }
        if (marker == this.endMarker) {
            // When the markers coincide, a backward nudge of the end moves both, so the end never
            // passes the start.
            if (this.endPos == this.startPos) {
                this.startPos = clampPosition(this.startPos - pixels);
                this.endPos = this.startPos;
            } else {
                this.endPos = clampPosition(this.endPos - pixels);
            }
            scrollToEndMarker();
        }
        updateDisplay();
    }

    /**
     * Forward nudges are capped at totalPixels. The end follows the start by the distance the
     * start actually moved.
     */
    @Override
    public void onMarkerNudgeForward(MarkerView marker, int pixels) {
        this.markerAdjusting = true;
        if (marker == this.startMarker) {
            int previousStart = this.startPos;
            this.startPos += pixels;
            if (this.startPos > this.totalPixels) {
                this.startPos = this.totalPixels;
            }
            this.endPos += this.startPos - previousStart;
            if (this.endPos > this.totalPixels) {
                this.endPos = this.totalPixels;
            }
            scrollToStartMarker();
        }
        if (marker == this.endMarker) {
            this.endPos += pixels;
            if (this.endPos > this.totalPixels) {
                this.endPos = this.totalPixels;
            }
            scrollToEndMarker();
        }
        updateDisplay();
    }

    @Override
    public void onMarkerReleased() {
        this.markerAdjusting = false;
        updateDisplay();
    }

    /**
     * Focus only sets a scroll goal centered on the marker; the update posted 100 ms later starts
     * the animation toward it.
     */
    @Override
    public void markerFocus(MarkerView marker) {
        this.markerAdjusting = false;
        if (marker == this.startMarker) {
            jumpToStartMarker();
        } else {
            jumpToEndMarker();
        }
        this.handler.postDelayed(new UpdateDisplayTask(), 100L);
    }

    /**
     * Converts dp to pixels with the display metrics; 45 dp at density 2.0 gives 90 px.
     */
    public static float dpToPx(Context context, float dp) {
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, context.getResources().getDisplayMetrics());
    }

    /**
     * Inflates the layout and binds every view to the listener fields. It runs again after a
     * configuration change, so it rebuilds the state tied to the views and re-reads sizes from the
     * new metrics.
     */
    private void initViews() {
        setContentView(R.layout.activity_editor);
        DisplayMetrics metrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(metrics);
        this.density = metrics.density;
        this.screenWidth = metrics.widthPixels;
        this.screenHeight = metrics.heightPixels;
        // Screens at most 800 px high use level 6 instead of 5.
        if (this.screenHeight <= 800) {
            this.defaultZoomLevel = 6;
        }
        this.handleSmallPx = (int) (46.0f * this.density);
        this.handleLargePx = (int) (48.0f * this.density);
        this.markerTopPx = (int) (20.0f * this.density);
        this.bottomInset = (int) (20.0f * this.density);
        this.markerSizePx = (int) dpToPx(this, 45.0f);
        this.startTimeText = (TextView) findViewById(R.id.starttext);
        this.startTimeText.addTextChangedListener(this.timeTextWatcher);
        this.endTimeText = (TextView) findViewById(R.id.endtext);
        this.endTimeText.addTextChangedListener(this.timeTextWatcher);
        this.playButton = (ImageButton) findViewById(R.id.play);
        this.playButton.setOnClickListener(this.playClickListener);

        this.playLayout = (RelativeLayout) findViewById(R.id.rl_play);
        this.playLayout.setOnClickListener(this.playClickListener);

        this.stopButton = (ImageButton) findViewById(R.id.stop);
        this.stopButton.setOnClickListener(this.stopClickListener);
        this.previewPlayButton = (ImageView) findViewById(R.id.play_preview);
        this.previewPlayButton.setOnClickListener(this.previewPlayClickListener);
        // Only the height part of the navigation bar inset is kept.
        this.displayHeight = getNavigationBarInset(this).y;
        this.previewSizeText = (TextView) findViewById(R.id.time_size_preview);
        this.previewTimerText = (TextView) findViewById(R.id.timer_current_preview);
        this.rewindButton = (ImageButton) findViewById(R.id.rew);
        this.rewindButton.setOnClickListener(this.rewindClickListener);
        this.fastForwardButton = (ImageButton) findViewById(R.id.ffwd);
        this.fastForwardButton.setOnClickListener(this.ffwdClickListener);
        this.zoomInButton = (ImageView) findViewById(R.id.zoom_in);
        this.zoomInButton.setOnClickListener(this.zoomInClickListener);
        this.zoomInButton.bringToFront();
        this.zoomOutButton = (ImageView) findViewById(R.id.zoom_out);
        this.zoomOutButton.setOnClickListener(this.zoomOutClickListener);
        this.zoomOutButton.bringToFront();
        this.backButton = (ImageView) findViewById(R.id.btn_back);
        this.backButton.setOnClickListener(this.backClickListener);
        this.trimModeLayout = (RelativeLayout) findViewById(R.id.btn_trim);
        this.trimModeLayout.setOnClickListener(this.trimClickListener);

        previewSeekBar = (SeekBar) findViewById(R.id.seekbar_preview);
        previewSeekBar.setOnTouchListener(previewSeekTouchListener);
        previewSeekBar.setOnSeekBarChangeListener(previewSeekListener);
        this.middleModeLayout = (RelativeLayout) findViewById(R.id.btn_middle);
        this.middleModeLayout.setOnClickListener(this.middleClickListener);
        this.duplicateModeLayout = (RelativeLayout) findViewById(R.id.btn_duplicate);
        this.duplicateModeLayout.setOnClickListener(this.duplicateClickListener);
        this.guideButton = (ImageView) findViewById(R.id.btn_guide);
        this.guideButton.setOnClickListener(this.guideClickListener);
        this.saveButton = (ImageView) findViewById(R.id.btn_save_preview);
        this.saveButton.setOnClickListener(this.saveClickListener);
        startTimeBackButton = (ImageButton) findViewById(R.id.start_time_back);
        startTimeBackButton.setOnClickListener(startTimeBackListener);
        startTimeAheadButton = (ImageButton) findViewById(R.id.start_time_ahead);
        startTimeAheadButton.setOnClickListener(startTimeAheadListener);
        endTimeBackButton = (ImageButton) findViewById(R.id.end_time_back);
        endTimeBackButton.setOnClickListener(endTimeBackListener);
        endTimeAheadButton = (ImageButton) findViewById(R.id.end_time_ahead);
        endTimeAheadButton.setOnClickListener(endTimeAheadListener);
        this.waveBackground = (ImageView) findViewById(R.id.wave_background);
        this.updatePlayIcons();

        this.waveform = (WaveformView) findViewById(R.id.waveform);
        this.waveform.setListener(this);
        this.infoText = (TextView) findViewById(R.id.info);
        this.infoText.setText(fileInfo);
        // Width and label caches start empty; -1 makes the label task rewrite both fields.
        this.totalPixels = 0;
        this.lastStartPos = -1;
        this.lastEndPos = -1;
        // On a rebuild after a configuration change the decoded file is already present and is
        // attached to the new waveform right away.
        if (this.soundFile != null) {
            this.waveform.setSoundFile(this.soundFile);
            this.waveform.computeZoomLevels(this.density);
            this.totalPixels = this.waveform.getTotalPixels();
        }
        this.startMarker = (MarkerView) findViewById(R.id.startmarker);
        this.startMarker.setListener(this);
        this.startMarker.setAlpha(255.0f);
        this.startMarker.setFocusable(true);
        this.startMarker.setFocusableInTouchMode(true);
        this.startMarkerVisible = true;
        this.endMarker = (MarkerView) findViewById(R.id.endmarker);
        this.endMarker.setListener(this);
        this.endMarker.setAlpha(255.0f);
        this.endMarker.setFocusable(true);
        this.endMarker.setFocusableInTouchMode(true);
        this.endMarkerVisible = true;

        this.audioNameText = (TextView) findViewById(R.id.audio_name);
        this.audioNameText.setText(getInputFileName());
        updateDisplay();
    }

    /**
     * Returns only the file name when the path exists on disk, otherwise the whole input string as
     * given.
     */
    private String getInputFileName() {
        String name = inputPath;
        File f = new File(inputPath);
        if (f.exists()) {
            name = f.getName();
        }
        return name;
    }

    /**
     * The length label shows the output length for the mode. For a 10 s file with markers at 4 s
     * and 6 s: trim shows 2.00, middle 8.00, and mode 2 shows 12.00. It is not refreshed while
     * playing, and it shows an empty string before the waveform is ready.
     */
    private void updateTimeLabels() {
        String timeData = "00:00";
        switch (this.editMode) {
            case TRIMMING_MODE:
                timeData = formatTime(this.endPos - this.startPos);
                break;
            case MIDDLE_MODE:
                timeData = formatTime(this.totalPixels - (this.endPos - this.startPos));
                break;
            case ALL_YOU_WANT_MODE:
                timeData = formatTime(this.totalPixels + (this.endPos - this.startPos));
                break;
            default:
                break;
        }
        if (!this.playing) {
            previewSizeText.setText(timeData);
        }
    }

    /**
     * Reads tags, shows a cancelable progress dialog, then starts two threads: one runs the seek
     * check and prepares the MediaPlayer, the other decodes the file and reports progress.
     * seekSupported is reset first so a range player is not tried before the check finishes.
     */
    private void loadSoundFile() {
        this.inputFile = new File(this.inputPath);
        this.fileExtension = getFileExtension(this.inputFile);
        FileMetadata metadata = new FileMetadata(this, this.inputPath);
        this.songTitle = metadata.title;
        this.artist = metadata.artist;
        this.album = metadata.album;
        this.fileSampleRate = metadata.sampleRate;
        this.fileMimeType = metadata.mimeType;
        // The window title is the song title, with the artist appended after a dash when present.
        String title = this.songTitle;
        if (this.artist != null && this.artist.length() > 0) {
            title = title + " - " + this.artist;
        }
        setTitle(title);
        this.loadStartTime = System.currentTimeMillis();
        this.lastProgressTime = System.currentTimeMillis();
        this.loadActive = true;
        this.progressDialog = new ProgressDialog(this);
        this.progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        this.progressDialog.setTitle(R.string.progress_dialog_loading);
        this.progressDialog.setCancelable(true);
        this.progressDialog.setOnCancelListener(new LoadCancelListener());
        this.progressDialog.show();
        LoadProgressListener progressListener = new LoadProgressListener();
        this.seekSupported = false;
        new PlayerInitThread().start();
        new SoundFileLoader(progressListener).start();
    }

    /**
     * Runs on the main thread once decoding is done. The scroll and fling state resets, and
     * positions are measured against the new total width.
     */
    private void onSoundFileLoaded() {
        this.waveform.setSoundFile(this.soundFile);
        this.waveform.computeZoomLevels(this.density);
        this.totalPixels = this.waveform.getTotalPixels();
        this.lastEndPos = -1;
        this.lastStartPos = -1;
        this.touchDragging = false;
        this.scrollOffset = 0;
        this.scrollOffsetGoal = 0;
        this.flingVelocity = 0;
        // The default selection is the first 15 s; for a shorter file the end is capped at the
        // last pixel.
        setDefaultRange();
        if (this.endPos > this.totalPixels) {
            this.endPos = this.totalPixels;
        }
        // Info line: channels, sample rate, bit rate and total length in seconds.
        this.fileInfo = this.soundFile.getChannelsText() + ", " + this.soundFile.getSampleRate() + " Hz, " + this.soundFile.getBitRate() + " kbps" + ", " + formatTime(this.totalPixels) + " " + getResources().getString(R.string.time_seconds);
        this.infoText.setText(fileInfo);
        updateDisplay();
    }

    /**
     * Central redraw, called from almost every callback. It updates the play cursor, advances the
     * scroll by one animation step, hands positions to the waveform and places the markers.
     */
    private synchronized void updateDisplay() {
        // During playback the cursor follows the player in file time, and the scroll goal keeps it
        // centered. Reaching playEndMsec stops playback, except while pending is set; then the
        // completion handler of the first half chains to the second.
        if (this.player != null && this.playing) {
            int now = this.player.getCurrentPosition() + this.playOffsetMsec;
            int frames = this.waveform.millisToPixel(now);
            this.waveform.setPlayback(frames);
            setScrollGoal(frames - (this.viewWidth / 2));
            if (now >= this.playEndMsec && !this.playbackState.isPending()) {
                stopPlayback();
            }
        }

        int offsetDelta;
        if (!this.touchDragging) {
            // Fling step: the offset moves by a thirtieth of the velocity, which then loses 80 per
            // call. Example: 900 moves 30 px and leaves 820; the next call moves 27 px and leaves
            // 740. Hitting either edge ends the fling, and the goal follows the offset.
            if (this.flingVelocity != 0) {
                offsetDelta = this.flingVelocity / 30;
                if (this.flingVelocity > 80) {
                    this.flingVelocity -= 80;
                } else if (this.flingVelocity < -80) {
                    this.flingVelocity += 80;
                } else {
                    this.flingVelocity = 0;
                }
                this.scrollOffset += offsetDelta;
                if (this.scrollOffset + (this.viewWidth / 2) > this.totalPixels) {
                    this.scrollOffset = this.totalPixels - (this.viewWidth / 2);
                    this.flingVelocity = 0;
                }
                if (this.scrollOffset < 0) {
                    this.scrollOffset = 0;
                    this.flingVelocity = 0;
                }
                this.scrollOffsetGoal = this.scrollOffset;
            } else {
                // Ease step: a tenth of the remaining distance when over 10 px, otherwise a single
                // pixel. Example: goal 200 from offset 0 moves 20, then 18, then 16, with the last
                // 10 px taken one at a time.
                offsetDelta = this.scrollOffsetGoal - this.scrollOffset;
                if (offsetDelta > 10) {
                    offsetDelta /= 10;
                } else if (offsetDelta > 0) {
                    offsetDelta = 1;
                } else if (offsetDelta < -10) {
                    offsetDelta /= 10;
                } else if (offsetDelta < 0) {
                    offsetDelta = -1;
                } else {
                    offsetDelta = 0;
                }
                this.scrollOffset += offsetDelta;
            }
        }
        this.waveform.setParameters(this.startPos, this.endPos, this.scrollOffset);
        this.waveform.invalidate();

        // Marker x is its file pixel minus the scroll offset, shifted left by half its width so
        // the marker is centered on the position. A marker wholly left of the view is made
        // transparent and parked at x 0.
        int startX = (this.startPos - this.scrollOffset) - (this.startMarker.getWidth() / 2);
        if (this.startMarker.getWidth() + startX < 0) {
            if (this.startMarkerVisible) {
                this.startMarker.setAlpha(0.0f);
                this.startMarkerVisible = false;
            }
            startX = 0;
        } else if (!this.startMarkerVisible) {
            // Showing is posted, so the marker reappears on the next pass of the message loop.
            this.handler.postDelayed(new StartMarkerShower(), 0L);
        }
        int endX = (this.endPos - this.scrollOffset) - (this.endMarker.getWidth() / 2);
        if (this.endMarker.getWidth() + endX < 0) {
            if (this.endMarkerVisible) {
                this.endMarker.setAlpha(0.0f);
                this.endMarkerVisible = false;
            }
            endX = 0;
        } else if (!this.endMarkerVisible) {
            this.handler.postDelayed(new EndMarkerShower(), 0L);
        }

        // The background and waveform get their absolute layout only once per set of views.
        if (!this.layoutDone) {
            this.waveBackground.setLayoutParams(new AbsoluteLayout.LayoutParams(this.screenWidth, ViewGroup.LayoutParams.WRAP_CONTENT, 0, 0));
            this.waveform.setLayoutParams(new AbsoluteLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, 0, 0));
            this.layoutDone = true;
        }
        this.startMarker.setLayoutParams(new AbsoluteLayout.LayoutParams(this.markerSizePx, this.markerSizePx, startX, this.markerTopPx));
        // The end marker sits at the bottom of the waveform, bottomInset above its edge; the start
        // marker sits markerTopPx from the top.
        this.endMarker.setLayoutParams(new AbsoluteLayout.LayoutParams(this.markerSizePx, this.markerSizePx, endX, (this.waveform.getMeasuredHeight() - this.endMarker.getHeight()) - this.bottomInset));
    }

    /**
     * While playing, only the icon of the active button switches to pause; when stopped, both
     * buttons show play.
     */
    private void updatePlayIcons() {
        if (this.playing) {
            if (this.previewPlaying) {
                TypedArray array = obtainStyledAttributes(new int[]{R.attr.IconPausePreview});
                previewPlayButton.setImageResource(array.getResourceId(0, 0));
                return;
            }
            TypedArray pauseIcon = obtainStyledAttributes(new int[]{R.attr.IconPauseEdit});
            playButton.setImageResource(pauseIcon.getResourceId(0, 0));
            return;
        }
        TypedArray previewIcon = obtainStyledAttributes(new int[]{R.attr.IconPlayPreview});
        previewPlayButton.setImageResource(previewIcon.getResourceId(0, 0));
        TypedArray playIcon = obtainStyledAttributes(new int[]{R.attr.IconPlayEdit});
        playButton.setImageResource(playIcon.getResourceId(0, 0));
    }

    /**
     * Initial selection from 0 s to 15 s.
     */
    private void setDefaultRange() {
        this.startPos = waveform.secondsToPixel(0.0);
        this.endPos = waveform.secondsToPixel(15.0);
    }

    /**
     * Keeps a pixel position within 0 through totalPixels.
     */
    private int clampPosition(int position) {
        if (position < 0) {
            position = 0;
        } else if (position > this.totalPixels) {
            position = this.totalPixels;
        }
        return position;
    }

    /**
     * The scrollTo variants set the goal and redraw at once; the jumpTo variants only set the goal
     * and wait for the next redraw.
     */
    private void scrollToStartMarker() {
        scrollTo(this.startPos - (this.viewWidth / 2));
    }

    private void jumpToStartMarker() {
        setScrollGoal(this.startPos - (this.viewWidth / 2));
    }

    private void scrollToEndMarker() {
        scrollTo(this.endPos - (this.viewWidth / 2));
    }

    private void jumpToEndMarker() {
        setScrollGoal(this.endPos - (this.viewWidth / 2));
    }

    private void scrollTo(int pos) {
        setScrollGoal(pos);
        updateDisplay();
    }

    /**
     * Ignored while a finger is down, so touch scrolling is not overridden. The goal is limited to
     * 0 through totalPixels - viewWidth/2. The zero check comes last, so a file shorter than half
     * the view gives a goal of 0.
     */
    private void setScrollGoal(int pos) {
        if (!this.touchDragging) {
            this.scrollOffsetGoal = pos;
            if (this.scrollOffsetGoal + (this.viewWidth / 2) > this.totalPixels) {
                this.scrollOffsetGoal = this.totalPixels - (this.viewWidth / 2);
            }
            if (this.scrollOffsetGoal < 0) {
                this.scrollOffsetGoal = 0;
            }
        }
    }

    /**
     * Formats a pixel position as seconds with two decimals, or as an empty string before the
     * waveform has data.
     */
    private String formatTime(int pixels) {
        if (this.waveform != null && this.waveform.isReady()) {
            return formatSeconds(this.waveform.pixelToSeconds(pixels));
        }
        return "";
    }

    /**
     * Rounds to hundredths. Example: 3.456 gives 45.6 + 0.5, truncated to 46, so 3.46; 3.999
     * rounds to 100, which carries into the seconds and gives 4.00. Values under 10 hundredths get
     * a leading zero, so 2.05 stays 2.05.
     */
    private String formatSeconds(double time) {
        int wholeSeconds = (int) time;
        int hundredths = (int) (100.0d * (time - wholeSeconds) + 0.5d);
        if (hundredths >= 100) {
            wholeSeconds++;
            hundredths -= 100;
            if (hundredths < 10) {
                hundredths *= 10;
            }
        }
        if (hundredths < 10) {
            return wholeSeconds + ".0" + hundredths;
        }
        return wholeSeconds + "." + hundredths;
    }

    /**
     * Pauses rather than stops, so the player stays prepared and a later seekTo and start work
     * without preparing again. It resets the preview display and state, passes -1 as the
     * waveform's playback position and ends the blinking.
     */
    private synchronized void stopPlayback() {
        if (this.player != null && this.player.isPlaying()) {
            this.player.pause();
        }
        previewSeekBar.setProgress(0);
        previewTimerText.setText("0.00");
        this.playbackState.setOffset(0);
        this.playbackState.setSecondHalf(false);
        this.playbackState.setShifted(false);
        this.waveform.setPlayback(-1);
        this.playing = false;
        this.previewPlaying = false;
        this.playPaused = false;
        updatePlayIcons();
        updateDisplay();
        scheduleControlsHide(1);
    }

    /**
     * Keeps the player's position and marks it paused so the next startPlayback resumes; the play
     * button starts blinking.
     */
    private synchronized void pausePlayback(boolean srcPreview) {
        if (this.player != null && this.player.isPlaying()) {
            this.player.pause();
        }
        this.playPaused = true;
        this.playing = false;
        scheduleControlsHide(0);
    }

    /**
     * Toggle for the main play action. While playing it pauses; when paused it resumes from the
     * kept position and ignores startPixel; otherwise it plays from startPixel to the end of the
     * file. Example: a startPixel at 3 s in a 10 s file plays 3000 to 10000 ms.
     */
    private synchronized void startPlayback(int startPixel) {
        if (this.playing) {
            pausePlayback(true);
        } else if (this.player != null) {
            if (this.playPaused) {
                this.player.start();
                this.playing = true;
                updateDisplay();
                updatePlayIcons();
                scheduleControlsHide(1);
                return;
            }
            try {
                // The player is on the whole file here, so the offset is 0 and the seek always
                // happens.
                this.playStartMsec = this.waveform.pixelToMillis(startPixel);
                this.playEndMsec = this.waveform.pixelToMillis(this.totalPixels);
                this.playOffsetMsec = 0;
                this.playing = true;
                if (this.playOffsetMsec == 0) {
                    this.player.seekTo(this.playStartMsec);
                }
                this.player.start();
                this.player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                    @Override
                    public synchronized void onCompletion(MediaPlayer arg0) {
                        RingtoneEditActivity.this.stopPlayback();
                    }
                });
                updateDisplay();
                updatePlayIcons();
            } catch (Exception e) {
                showErrorResource(e, R.string.play_error);
            }
        }
    }

    /**
     * Preview toggle for the current mode; a call while anything is playing only stops it. Mode 2
     * has no case here, so the preview button starts nothing in that mode.
     */
    private synchronized void playPreview() {
        if (this.playing) {
            stopPlayback();
        } else if (this.player != null) {
            try {
                switch (this.editMode) {
                    case TRIMMING_MODE:
                        this.playStartMsec = this.waveform.pixelToMillis(this.startPos);
                        this.playEndMsec = this.waveform.pixelToMillis(this.endPos);
                        this.playerLength = this.playEndMsec - this.playStartMsec;
                        // An empty or inverted selection gives a length of 0 or less, and nothing
                        // plays. The seek bar's maximum is the selection length in milliseconds.
                        if (this.playerLength > 0) {
                            this.playing = true;
                            this.player.seekTo(this.playStartMsec);
                            this.player.start();
                            this.player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                                @Override
                                public synchronized void onCompletion(MediaPlayer arg0) {
                                    RingtoneEditActivity.this.stopPlayback();
                                }
                            });
                            if (this.previewPlaying) {
                                this.playbackState.setShifted(true);
                            }
                            previewSeekBar.setMax(playerLength);
                            updatePreviewProgress();
                            updateDisplay();
                            updatePlayIcons();
                        }
                        break;
                    case MIDDLE_MODE:
                        // Without anything before the cut only the part after it plays; otherwise the part before it plays first.
                        if (this.startPos <= 0) {
                            this.playStartMsec = this.waveform.pixelToMillis(this.endPos);
                            this.playEndMsec = this.waveform.pixelToMillis(this.totalPixels);
                            this.loopWrapped = true;
                            this.wrapOffset = 0;
                        } else {
                            this.loopWrapped = false;
                            this.playStartMsec = 0;
                            this.playEndMsec = this.waveform.pixelToMillis(this.startPos);
                            this.wrapOffset = this.playEndMsec;
                        }
                        if (this.playEndMsec - this.playStartMsec > 0) {
                            this.playOffsetMsec = 0;
                            this.playing = true;
                            if (this.playOffsetMsec == 0) {
                                this.player.seekTo(this.playStartMsec);
                            }
                            this.player.start();
                            this.player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                                @Override
                                public synchronized void onCompletion(MediaPlayer arg0) {
                                    RingtoneEditActivity.this.stopPlayback();
                                }
                            });
                            if (this.previewPlaying) {
                                this.playbackState.setShifted(true);
                            }
                            // The seek bar length is the whole file minus the cut. Example: a 10 s
                            // file cut from 4 s to 6 s gives 10000 - 2000 = 8000 ms, with the
                            // first part 0 to 4000 and wrapOffset 4000.
                            this.playerLength = this.waveform.pixelToMillis(this.totalPixels) - (this.waveform.pixelToMillis(this.endPos) - this.waveform.pixelToMillis(this.startPos));
                            previewSeekBar.setMax(playerLength);
                            updatePreviewProgress();
                            updateDisplay();
                            updatePlayIcons();
                        }
                        break;
                    default:
                        break;
                }
            } catch (Exception e) {
                showErrorResource(e, R.string.play_error);
            }
        }
    }

    /**
     * Plays one stretch of the file, from pixel playStartPx to pixel playEndPx. The parameters are
     * pixels; the fields playStartMsec and playEndMsec are set to milliseconds. When doApplyOffset is
     * true, this is the first half of the all-you-want preview, and finishing it chains into the
     * second half. A call made while playing only stops playback.
     */
    private synchronized void playSegment(final boolean doApplyOffset, int maxSeekValue, int playStartPx, int playEndPx) {
        if (this.playing) {
            stopPlayback();
        } else if (this.player != null) {
            try {
                // An empty selection in a first-half call plays the whole file as a single segment
                // with no chaining.
                if (doApplyOffset && this.endPos == this.startPos) {
                    this.playing = false;
                    playSegment(false, maxSeekValue, 0, this.totalPixels);
                    return;
                }
                this.playStartMsec = this.waveform.pixelToMillis(playStartPx);
                this.playEndMsec = this.waveform.pixelToMillis(playEndPx);
                this.playOffsetMsec = 0;
                // Milliseconds go to seconds, then to frames, then to byte offsets in the file; a
                // negative byte offset means the range cannot be mapped, and the whole-file player
                // is kept.
                int startFrame = this.waveform.secondsToFrames(this.playStartMsec * 0.001d);
                int endFrame = this.waveform.secondsToFrames(this.playEndMsec * 0.001d);
                int startByte = this.soundFile.frameToByteOffset(startFrame);
                int endByte = this.soundFile.frameToByteOffset(endFrame);
                if (this.seekSupported && startByte >= 0 && endByte >= 0) {
                    try {
                        this.player.release();
                        this.player = null;
                        this.player = new MediaPlayer();
                        this.player.setAudioStreamType(AudioManager.STREAM_MUSIC);
                        this.player.setLooping(false);
                        // The range player takes a file descriptor with the byte offset and
                        // length; the stream is closed once setDataSource has taken the
                        // descriptor.
                        FileInputStream subsetStream = new FileInputStream(this.inputFile.getAbsolutePath());
                        this.player.setDataSource(subsetStream.getFD(), startByte, endByte - startByte);
                        subsetStream.close();
                        this.player.prepare();
                        if (this.previewPlaying) {
                            this.playbackState.setShifted(true);
                        }
                        // The subset player reports positions from the start of the byte range.
                        // Adding playOffsetMsec turns them back into file time. For example, a range
                        // that starts at 6000 ms and plays at position 500 is at 6500 ms in the
                        // file.
                        this.playOffsetMsec = this.playStartMsec;
                        if (maxSeekValue > 0) {
                            previewSeekBar.setMax(maxSeekValue);
                        }
                        updatePlaybackProgress();
                    } catch (Exception e) {
                        // If the range player fails, it is reset onto the whole file, and with
                        // offset 0 the seek below positions it.
                        e.printStackTrace();
                        System.out.println("Exception trying to play file subset");
                        this.player.reset();
                        this.player.setAudioStreamType(AudioManager.STREAM_MUSIC);
                        this.player.setDataSource(this.inputFile.getAbsolutePath());
                        this.player.prepare();
                        this.playOffsetMsec = 0;
                    }
                }
                // A whole-file player is seeked to the start; a range player already begins there.
                this.playing = true;
                if (this.playOffsetMsec == 0) {
                    this.player.seekTo(this.playStartMsec);
                }
                this.player.start();
                this.player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                    @Override
                    public synchronized void onCompletion(MediaPlayer arg0) {
                        // First half done: clear playing and pending, mark the second half, and
                        // play from the start marker to the end of the file, so the selection is
                        // heard twice, matching what mode 2 saves.
                        if (doApplyOffset) {
                            RingtoneEditActivity.this.playbackState.setSecondHalf(true);
                            RingtoneEditActivity.this.playing = false;
                            RingtoneEditActivity.this.playbackState.setPending(false);
                            RingtoneEditActivity.this.playSegment(RingtoneEditActivity.this.playbackState.isPending(), 0, RingtoneEditActivity.this.startPos, RingtoneEditActivity.this.totalPixels);
                            return;
                        }
                        RingtoneEditActivity.this.stopPlayback();
                    }
                });
                updateDisplay();
                updatePlayIcons();
            } catch (Exception e) {
                showErrorResource(e, R.string.play_error);
            }
        }
    }

    /**
     * Shows a blocking failure dialog whose button closes the screen. If the dialog cannot be
     * shown, a long toast with the message appears and the screen closes anyway.
     */
    private void showLoadFailure(CharSequence title, CharSequence errorMessage, Exception exception) {
        try {
            new AlertDialog.Builder(this).setTitle(R.string.alert_title_failure).setMessage(errorMessage).setPositiveButton(R.string.alert_ok_button, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int whichButton) {
                    RingtoneEditActivity.this.onBackPressed();
                }
            }).setCancelable(false).show();
        } catch (Exception ex) {
            String message = getResources().getString(R.string.alert_title_failure);
            Toast.makeText(this, message + ": " + errorMessage, Toast.LENGTH_LONG).show();
            onBackPressed();
        }
    }

    /**
     * With an error it sets a canceled result and uses the failure title; with null it uses the
     * success title. Either way the OK button closes the screen.
     */
    private void showErrorDialog(Exception error, CharSequence additionalMessage) {
        CharSequence title;
        if (error != null) {
            title = getResources().getText(R.string.alert_title_failure);
            setResult(RESULT_CANCELED, new Intent());
        } else {
            title = getResources().getText(R.string.alert_title_success);
        }
        new AlertDialog.Builder(this).setTitle(title).setMessage(additionalMessage).setPositiveButton(R.string.alert_ok_button, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int whichButton) {
                RingtoneEditActivity.this.onBackPressed();
            }
        }).setCancelable(false).show();
    }

    private void showErrorResource(Exception error, int resourceId) {
        showErrorDialog(error, getResources().getText(resourceId));
    }

    /**
     * Returns the first free name in the save folder: the base name, then base_1 through base_99.
     * A name counts as taken if it can be opened for reading. After 100 taken names, or when
     * isOnlySpaces rejects the name, it returns null.
     */
    private String makeUniqueFilename(CharSequence rawFilename, String extension) {
        String savePath = RecorderPreference.getPathDefault(this);
        File path = new File(savePath);
        // The save folder is created if missing; mkdirs does nothing when it already exists.
        path.mkdirs();
        String baseName = UtilsFun.cutSpaceCharFirst(rawFilename.toString());
        if (UtilsFun.isOnlySpaces(baseName)) {
            return null;
        }
        for (int i = 0; i < 100; i++) {
            String filename = i > 0 ? savePath + "/" + baseName + "_" + i + extension : savePath + "/" + baseName + extension;
            try {
                // Opening for reading succeeds only if the file exists, which moves on to the next
                // suffix; any failure means the name is free. Example: with song.mp3 and
                // song_1.mp3 present, song_2.mp3 is returned.
                new RandomAccessFile(new File(filename), "r").close();
            } catch (Exception e) {
                return filename;
            }
        }
        return null;
    }

    /**
     * Works out the frame ranges and the duration in milliseconds for the chosen mode. A worker
     * thread writes the file. The output keeps the input's extension.
     */
    private void saveRingtone(CharSequence title) {
        String outPath = makeUniqueFilename(title, this.fileExtension);
        if (outPath == null) {
            showErrorResource(new Exception(), R.string.no_unique_filename);
            return;
        }
        this.outputPath = outPath;
        double startTime = this.waveform.pixelToSeconds(this.startPos);
        double endTime = this.waveform.pixelToSeconds(this.endPos);
        // A start after the end is pulled back to the end, so the selection length is never
        // negative.
        if (startTime > endTime) {
            startTime = endTime;
        }
        int startFrame;
        int endFrame;
        int secondStartFrame;
        int duration;
        int secondEndFrame;
        switch (this.editMode) {
            case TRIMMING_MODE:
                startFrame = this.waveform.secondsToFrames(startTime);
                endFrame = this.waveform.secondsToFrames(endTime);
                // The trim duration is rounded to milliseconds. For example, 4.6 s gives 4600.
                duration = (int) ((endTime - startTime) * 1000 + 0.5d);
                secondStartFrame = 0;
                secondEndFrame = 0;
                break;
            // Middle mode keeps 0 to start and end to total. For a 10 s file with markers at 4 s
            // and 6 s, the duration is 10 - 2 = 8 s, 8000 ms, truncated.
            case MIDDLE_MODE: {
                double totalTime = this.waveform.pixelToSeconds(this.totalPixels);
                startFrame = this.waveform.secondsToFrames(0.0d);
                endFrame = this.waveform.secondsToFrames(startTime);
                secondStartFrame = this.waveform.secondsToFrames(endTime);
                secondEndFrame = this.waveform.secondsToFrames(totalTime);
                duration = (int) ((totalTime - (endTime - startTime)) * 1000);
                break;
            }
            // Mode 2 keeps 0 to end and start to total, so the selection appears twice. For a 10 s
            // file with markers at 4 s and 6 s the parts are 0 to 6 s and 4 to 10 s, 12000 ms in
            // all.
            case ALL_YOU_WANT_MODE: {
                double totalTime = this.waveform.pixelToSeconds(this.totalPixels);
                startFrame = this.waveform.secondsToFrames(0.0d);
                endFrame = this.waveform.secondsToFrames(endTime);
                secondStartFrame = this.waveform.secondsToFrames(startTime);
                secondEndFrame = this.waveform.secondsToFrames(totalTime);
                duration = (int) ((totalTime + (endTime - startTime)) * 1000);
                break;
            }
            default:
                startFrame = 0;
                endFrame = 0;
                secondStartFrame = 0;
                duration = 0;
                secondEndFrame = 0;
                break;
        }
        // A non-cancelable spinner stays up until the writer thread dismisses it.
        this.progressDialog = new ProgressDialog(this);
        this.progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        this.progressDialog.setTitle(R.string.progress_dialog_saving);
        this.progressDialog.setIndeterminate(true);
        this.progressDialog.setCancelable(false);
        this.progressDialog.show();
        new SoundSaver(this.editMode, outPath, startFrame, endFrame, secondStartFrame, secondEndFrame, title, duration).start();
    }

    private void finishSave(CharSequence title, String outPath, File file, int duration) {
        // A file of 512 bytes or less counts as a failed write; it is deleted and a message is
        // shown, and the editor stays open.
        if (file.length() <= 512L) {
            file.delete();
            new AlertDialog.Builder(this).setTitle(R.string.alert_title_failure).setMessage(R.string.too_small_error).setPositiveButton(R.string.alert_ok_button, null).setCancelable(false).show();
            return;
        }
        RecordItem record = new RecordItem(file);
        UtilsFun.sendBroadcastFile(context, file.getPath());
        long fileSize = file.length();
        ContentValues values = new ContentValues();
        values.put("_data", outPath);
        values.put("title", title.toString());
        values.put("_size", Long.valueOf(fileSize));
        values.put("mime_type", this.fileMimeType != null ? this.fileMimeType : "audio/mpeg");
        values.put("artist", "Recorders");
        values.put("duration", Integer.valueOf(duration));
        // Exactly one of the four category flags is true for save types 0 to 3.
        values.put("is_ringtone", Boolean.valueOf(this.saveType == 3));
        values.put("is_notification", Boolean.valueOf(this.saveType == 2));
        values.put("is_alarm", Boolean.valueOf(this.saveType == 1));
        values.put("is_music", Boolean.valueOf(this.saveType == 0));
        Uri insertedUri = null;
        try {
            insertedUri = getContentResolver().insert(MediaStore.Audio.Media.getContentUriForPath(outPath), values);
        } catch (IllegalArgumentException e) {
            // Android 11 and later refuse a row naming its file (_data); the scan broadcast above
            // adds the file instead.
        }
        // This result carries the inserted URI, but the result set further down replaces it with
        // the intent holding the saved record.
        setResult(RESULT_OK, new Intent().setData(insertedUri));
        // Counts successful saves in this activity's private preferences.
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        int successCount = prefs.getInt("success_count", 0);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putInt("success_count", successCount + 1);
        editor.commit();
        Intent data = new Intent();
        Bundle bundle = new Bundle();
        bundle.putSerializable("key_play_from_edit", record);
        data.putExtras(bundle);

        setResult(RESULT_OK, data);

        Toast.makeText(this, R.string.save_success_message, Toast.LENGTH_SHORT).show();
        finishEditing();
    }

    /**
     * Stops playback, forces the soft keyboard up and offers the input name without its extension.
     * The dialog answers through a message: obj is the title and arg1 the save type, and the
     * handler then starts the save.
     */
    private void showSaveDialog() {
        if (playing) {
            stopPlayback();
        }
        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);
        RenameDialog dialog = new RenameDialog(this, getResources(), inputFile.getName().substring(0, inputFile.getName().lastIndexOf(".")), Message.obtain(new Handler() {
            @Override
            public void handleMessage(Message response) {
                CharSequence title = (CharSequence) response.obj;
                saveType = response.arg1;
                saveRingtone(title);
            }
        }));
        dialog.show();
    }

    private void updateZoomButtons() {
        boolean isZoomInEnabled = this.waveform.canZoomIn();
        boolean isZoomOutEnabled = this.waveform.canZoomOut();

        // Enable the zoom buttons according to what the waveform can still do.
        this.zoomInButton.setEnabled(isZoomInEnabled);
        this.zoomOutButton.setEnabled(isZoomOutEnabled);
    }

    /**
     * The returned extension includes the dot; a name without a dot gives "". A missing file gives
     * ".null".
     */
    private String getFileExtension(File file) {
        if (file.exists()) {
            String filename = file.getName();
            return filename.lastIndexOf(".") < 0 ? "" : filename.substring(filename.lastIndexOf("."));
        }
        return ".null";
    }

    /**
     * Reads the _data column of the first row for the content URI; a query with no rows gives
     * null.
     */
    private String getPathFromUri(Uri contentUri) {
        Cursor cursor = getContentResolver().query(contentUri, null, "", null, null);
        if (cursor.getCount() == 0) {
            cursor.close();
            return null;
        }
        cursor.moveToFirst();
        String path = cursor.getString(cursor.getColumnIndexOrThrow("_data"));
        cursor.close();
        return path;
    }

    private void finishEditing() {
        onBackPressed();
    }

    /**
     * Progress loop for segment playback. It reposts every 100 ms and, while the player is playing
     * and the state is active, shows the position, plus the offset value when shifted, with two
     * decimals and a dot.
     */
    private void updatePlaybackProgress() {
        int current;
        if (this.player != null && this.player.isPlaying() && this.playbackState.isActive()) {
            if (this.playbackState.isShifted()) {
                current = this.player.getCurrentPosition() + this.playbackState.getOffsetValue();
                previewSeekBar.setProgress(current);
            } else {
                current = this.player.getCurrentPosition();
                previewSeekBar.setProgress(current);
            }
            String currentTime = String.format("%.2f", new Object[]{Double.valueOf(current / 1000.0)});
            try {
                currentTime = currentTime.replace(",", ".");
            } catch (NullPointerException e) {
            }
            previewTimerText.setText(currentTime);
        }
        this.progressHandler.postDelayed(this.progressTask, 100L);
    }

    /**
     * Progress loop for the preview. It normally ticks every 100 ms; within 100 to 200 ms of the
     * end, the next tick waits exactly the remaining time so the end is caught on time. Returning
     * after stopPlayback ends the loop; otherwise it reposts.
     */
    private void updatePreviewProgress() {
        int delay = 100;
        if (this.player != null && this.player.isPlaying() && this.playbackState.isActive()) {
            int current;
            int remaining;
            String currentTime;
            float ticksLeft;
            switch (this.editMode) {
                case TRIMMING_MODE:
                    current = this.player.getCurrentPosition();
                    remaining = this.playEndMsec - current;
                    // Past the end: the bar is filled to the full length and playback stops.
                    if (remaining <= 0) {
                        current = this.playerLength;
                        previewSeekBar.setProgress(current);
                        currentTime = String.format("%.2f", new Object[]{Double.valueOf(current / 1000.0)});
                        try {
                            currentTime = currentTime.replace(",", ".");
                        } catch (NullPointerException e) {
                        }
                        previewTimerText.setText(currentTime);
                        stopPlayback();
                        return;
                    }
                    // Example: 150 ms left gives 1.5 ticks, so the next check is scheduled in 150
                    // ms.
                    ticksLeft = remaining / 100f;
                    if (ticksLeft > 1.0f && ticksLeft < 2.0f) {
                        delay = remaining;
                    }
                    // Progress is the position within the selection.
                    current -= this.playStartMsec;
                    previewSeekBar.setProgress(current);
                    currentTime = String.format("%.2f", new Object[]{Double.valueOf(current / 1000.0)});
                    try {
                        currentTime = currentTime.replace(",", ".");
                    } catch (NullPointerException e) {
                    }
                    previewTimerText.setText(currentTime);
                    break;
                case MIDDLE_MODE:
                    // Second part of the middle preview: progress is the position past the cut's
                    // end plus the first part's length. Example: with a cut from 4000 to 6000 ms,
                    // a player at 7000 ms gives 7000 - 6000 + 4000 = 5000.
                    if (this.loopWrapped) {
                        current = this.player.getCurrentPosition();
                        remaining = this.playEndMsec - current;
                        if (remaining <= 0) {
                            current = this.playerLength;
                            previewSeekBar.setProgress(current);
                            currentTime = String.format("%.2f", new Object[]{Double.valueOf(current / 1000.0)});
                            try {
                                currentTime = currentTime.replace(",", ".");
                            } catch (NullPointerException e) {
                            }
                            previewTimerText.setText(currentTime);
                            stopPlayback();
                            return;
                        }
                        ticksLeft = remaining / 100f;
                        if (ticksLeft > 1.0f && ticksLeft < 2.0f) {
                            delay = remaining;
                        }
                        current = (current - this.playStartMsec) + this.wrapOffset;
                        previewSeekBar.setProgress(current);
                        currentTime = String.format("%.2f", new Object[]{Double.valueOf(current / 1000.0)});
                        try {
                            currentTime = currentTime.replace(",", ".");
                        } catch (NullPointerException e) {
                        }
                        previewTimerText.setText(currentTime);
                        break;
                    }
                    // The first part starts at file time 0, so the player position is the progress
                    // itself.
                    current = this.player.getCurrentPosition();
                    remaining = this.playEndMsec - current;
                    if (remaining <= 0) {
                        // First part done: jump over the cut to the rest of the file.
                        this.loopWrapped = true;
                        this.playStartMsec = this.waveform.pixelToMillis(this.endPos);
                        this.playEndMsec = this.waveform.pixelToMillis(this.totalPixels);
                        // Nothing after the cut: the preview ends here.
                        if (this.playEndMsec - this.playStartMsec > 0) {
                            this.player.seekTo(this.playStartMsec);
                            current = this.wrapOffset;
                            previewSeekBar.setProgress(current);
                            currentTime = String.format("%.2f", new Object[]{Double.valueOf(current / 1000.0)});
                            try {
                                currentTime = currentTime.replace(",", ".");
                            } catch (NullPointerException e) {
                            }
                            previewTimerText.setText(currentTime);
                            break;
                        }
                        this.player.seekTo(this.playEndMsec);
                        current = this.playerLength;
                        previewSeekBar.setProgress(current);
                        currentTime = String.format("%.2f", new Object[]{Double.valueOf(current / 1000.0)});
                        try {
                            currentTime = currentTime.replace(",", ".");
                        } catch (NullPointerException e) {
                        }
                        previewTimerText.setText(currentTime);
                        stopPlayback();
                        return;
                    }
                    ticksLeft = remaining / 100f;
                    if (ticksLeft > 1.0f && ticksLeft < 2.0f) {
                        delay = remaining;
                    }
                    previewSeekBar.setProgress(current);
                    currentTime = String.format("%.2f", new Object[]{Double.valueOf(current / 1000.0)});
                    try {
                        currentTime = currentTime.replace(",", ".");
                    } catch (NullPointerException e) {
                    }
                    previewTimerText.setText(currentTime);
                    break;
                default:
                    break;
            }
        }
        this.progressHandler.postDelayed(this.previewProgressTask, delay);
    }

    /**
     * Highlights the chosen mode's button with the theme background and clears the other two; an
     * unknown mode highlights trim.
     */
    private void updateModeHighlight() {
        TypedArray btnColorTypedArray;
        switch (this.editMode) {
            case TRIMMING_MODE:
                btnColorTypedArray = obtainStyledAttributes(new int[]{R.attr.BgKindEdit});
                this.trimModeLayout.setBackgroundResource(btnColorTypedArray.getResourceId(0, 0));
                this.middleModeLayout.setBackgroundResource(android.R.color.transparent);
                this.duplicateModeLayout.setBackgroundResource(android.R.color.transparent);
                return;
            case MIDDLE_MODE:
                this.trimModeLayout.setBackgroundResource(android.R.color.transparent);
                btnColorTypedArray = obtainStyledAttributes(new int[]{R.attr.BgKindEdit});
                this.middleModeLayout.setBackgroundResource(btnColorTypedArray.getResourceId(0, 0));
                this.duplicateModeLayout.setBackgroundResource(android.R.color.transparent);
                return;
            case ALL_YOU_WANT_MODE:
                this.trimModeLayout.setBackgroundResource(android.R.color.transparent);
                this.middleModeLayout.setBackgroundResource(android.R.color.transparent);
                btnColorTypedArray = obtainStyledAttributes(new int[]{R.attr.BgKindEdit});
                this.duplicateModeLayout.setBackgroundResource(btnColorTypedArray.getResourceId(0, 0));
                return;
            default:
                btnColorTypedArray = obtainStyledAttributes(new int[]{R.attr.BgKindEdit});
                this.trimModeLayout.setBackgroundResource(btnColorTypedArray.getResourceId(0, 0));
                this.middleModeLayout.setBackgroundResource(android.R.color.transparent);
                this.duplicateModeLayout.setBackgroundResource(android.R.color.transparent);
                return;
        }
    }

    /**
     * The banner is kept hidden until an ad loads; if loadBannerAd returns false, it is never
     * added to the layout.
     */
    private void loadAds() {
        LinearLayout llAds = (LinearLayout) findViewById(R.id.ll_ads);
        this.adView = new AdView(context);
        this.adView.setVisibility(View.GONE);

        if (!RecordingUtils.loadBannerAd(this, adView)) {
            return;
        }
        adView.setAdListener(new AdListener() {
            @Override
            public void onAdLoaded() {
                RingtoneEditActivity.this.adView.setVisibility(View.VISIBLE);
                super.onAdLoaded();
            }
        });
        llAds.addView(this.adView);
        adView.loadAd(new AdRequest.Builder().build());
    }

    /**
     * A value of 1 cancels the blink and leaves the play button visible and enabled; any other
     * value starts the blink after hideDelayMs.
     */
    private void scheduleControlsHide(int keepOnTop) {
        if (keepOnTop == 1) {
            this.hideHandler.removeCallbacks(this.hideControlsTask);
            this.playButton.setVisibility(View.VISIBLE);
            this.playButton.setEnabled(true);
            return;
        }
        this.hideHandler.postDelayed(this.hideControlsTask, this.hideDelayMs);
    }

    /**
     * Updates the load dialog at most every 100 ms, scaling the fraction to the dialog's maximum.
     * Its return value, loadActive, turns false once the dialog is canceled.
     */
    class LoadProgressListener implements SoundFile.SoundFileProgressListener {
        LoadProgressListener() {
        }

        @Override
        public boolean onLoadProgress(double fractionComplete) {
            long now = System.currentTimeMillis();
            if (now - RingtoneEditActivity.this.lastProgressTime > 100L) {
                RingtoneEditActivity.this.progressDialog.setProgress((int) (RingtoneEditActivity.this.progressDialog.getMax() * fractionComplete));
                RingtoneEditActivity.this.lastProgressTime = now;
            }
            return RingtoneEditActivity.this.loadActive;
        }
    }

    /**
     * Rewrites a time field only when its marker moved since the last write and the field is not
     * being edited, then reposts itself after 200 ms.
     */
    class TimeLabelUpdater implements Runnable {
        @Override
        public void run() {
            if (RingtoneEditActivity.this.startPos != RingtoneEditActivity.this.lastStartPos && !RingtoneEditActivity.this.startTimeText.hasFocus()) {
                RingtoneEditActivity.this.startTimeText.setText(RingtoneEditActivity.this.formatTime(RingtoneEditActivity.this.startPos));
                RingtoneEditActivity.this.lastStartPos = RingtoneEditActivity.this.startPos;
            }
            if (RingtoneEditActivity.this.endPos != RingtoneEditActivity.this.lastEndPos && !RingtoneEditActivity.this.endTimeText.hasFocus()) {
                RingtoneEditActivity.this.endTimeText.setText(RingtoneEditActivity.this.formatTime(RingtoneEditActivity.this.endPos));
                RingtoneEditActivity.this.lastEndPos = RingtoneEditActivity.this.endPos;
            }
            RingtoneEditActivity.this.handler.postDelayed(RingtoneEditActivity.this.timeLabelTask, 200L);
        }
    }

    /**
     * Posted by updateDisplay to make a hidden marker opaque again and mark it visible.
     */
    class EndMarkerShower implements Runnable {
        @Override
        public void run() {
            RingtoneEditActivity.this.endMarkerVisible = true;
            RingtoneEditActivity.this.endMarker.setAlpha(255.0f);
        }
    }

    class StartMarkerShower implements Runnable {
        @Override
        public void run() {
            RingtoneEditActivity.this.startMarkerVisible = true;
            RingtoneEditActivity.this.startMarker.setAlpha(255.0f);
        }
    }

    /**
     * Decodes the input on its own thread and reports back to the main thread through handler
     * posts.
     */
    class SoundFileLoader extends Thread {
        final SoundFile.SoundFileProgressListener progressListener;

        SoundFileLoader(SoundFile.SoundFileProgressListener listener) {
            this.progressListener = listener;
        }

        @Override
        public void run() {
            try {
                RingtoneEditActivity.this.soundFile = SoundFile.create(RingtoneEditActivity.this.inputFile.getAbsolutePath(), this.progressListener);
                if (RingtoneEditActivity.this.soundFile == null) {
                    RingtoneEditActivity.this.progressDialog.dismiss();
                    // A null result means the format was not recognized. The message names the
                    // extension: no dot gives the no-extension text; otherwise the last
                    // dot-separated part is appended, so clip.xyz gives xyz.
                    String[] components = RingtoneEditActivity.this.inputFile.getName().toLowerCase(Locale.getDefault()).split("\\.");
                    String errorMessage = components.length < 2 ? RingtoneEditActivity.this.getResources().getString(R.string.no_extension_error) : RingtoneEditActivity.this.getResources().getString(R.string.bad_extension_error) + " " + components[components.length - 1];
                    RingtoneEditActivity.this.handler.post(new UnsupportedExtensionTask(errorMessage));
                    return;
                }
                RingtoneEditActivity.this.progressDialog.dismiss();
                // The decoded file is shown only if loading was not canceled; a canceled load
                // closes the screen.
                if (RingtoneEditActivity.this.loadActive) {
                    RingtoneEditActivity.this.handler.post(new LoadFinishedTask());
                    return;
                }
                RingtoneEditActivity.this.onBackPressed();
            } catch (Exception e) {
                // Any decoding exception closes the progress dialog and shows a read error on the
                // main thread.
                RingtoneEditActivity.this.progressDialog.dismiss();
                e.printStackTrace();
                RingtoneEditActivity.this.handler.post(new LoadErrorTask(e));
            }
        }

        class LoadFinishedTask implements Runnable {
            @Override
            public void run() {
                RingtoneEditActivity.this.onSoundFileLoaded();
            }
        }

        class LoadErrorTask implements Runnable {
            final Exception error;

            LoadErrorTask(Exception exception) {
                this.error = exception;
            }

            @Override
            public void run() {
                RingtoneEditActivity.this.showLoadFailure("ReadError", RingtoneEditActivity.this.getResources().getText(R.string.read_error), this.error);
            }
        }

        class UnsupportedExtensionTask implements Runnable {
            final String message;

            UnsupportedExtensionTask(String message) {
                this.message = message;
            }

            @Override
            public void run() {
                RingtoneEditActivity.this.showLoadFailure("UnsupportedExtension", this.message, new Exception());
            }
        }
    }

    /**
     * Runs the seek check, then prepares a player on the whole file. The field is assigned only
     * after prepare succeeds, so until then startPlayback, playPreview and playSegment find it
     * null and do nothing.
     */
    class PlayerInitThread extends Thread {
        @Override
        public void run() {
            RingtoneEditActivity.this.seekSupported = SeekSupportChecker.check(RingtoneEditActivity.this.getPreferences(MODE_PRIVATE));
            System.out.println("Seek test done, creating media player.");
            try {
                MediaPlayer player = new MediaPlayer();
                player.setDataSource(RingtoneEditActivity.this.inputFile.getAbsolutePath());
                player.setAudioStreamType(AudioManager.STREAM_MUSIC);
                player.prepare();
                RingtoneEditActivity.this.player = player;
            } catch (IOException e) {
                RingtoneEditActivity.this.handler.post(new PlayerInitErrorTask(e));
            }
        }

        class PlayerInitErrorTask implements Runnable {
            final IOException error;

            PlayerInitErrorTask(IOException exception) {
                this.error = exception;
            }

            @Override
            public void run() {
                RingtoneEditActivity.this.showLoadFailure("ReadError", RingtoneEditActivity.this.getResources().getText(R.string.read_error), this.error);
            }
        }
    }

    /**
     * Cancel only clears the flag; the loader sees it through the progress listener and again when
     * decoding finishes.
     */
    class LoadCancelListener implements DialogInterface.OnCancelListener {
        @Override
        public void onCancel(DialogInterface dialog) {
            RingtoneEditActivity.this.loadActive = false;
        }
    }

    /**
     * Posted by markerFocus to start the scroll animation after focus has settled.
     */
    class UpdateDisplayTask implements Runnable {
        @Override
        public void run() {
            RingtoneEditActivity.this.updateDisplay();
        }
    }

    /**
     * Runs after a configuration change, once the new views are laid out. Focusing the start
     * marker sets a scroll goal centered on it.
     */
    class RestoreZoomTask implements Runnable {
        final int zoomLevel;

        RestoreZoomTask(int zoomLevel) {
            this.zoomLevel = zoomLevel;
        }

        @Override
        public void run() {
            RingtoneEditActivity.this.startMarker.requestFocus();
            RingtoneEditActivity.this.markerFocus(RingtoneEditActivity.this.startMarker);
            RingtoneEditActivity.this.waveform.setZoomLevel(zoomLevel);
            RingtoneEditActivity.this.waveform.computeZoomLevels(RingtoneEditActivity.this.density);
            // The rebuilt waveform measured the file at its own level; the width and the labels
            // are read again at the restored one.
            RingtoneEditActivity.this.totalPixels = RingtoneEditActivity.this.waveform.getTotalPixels();
            RingtoneEditActivity.this.lastStartPos = -1;
            RingtoneEditActivity.this.lastEndPos = -1;
            RingtoneEditActivity.this.updateDisplay();
        }
    }

    /**
     * Writes the output on a worker thread. Frame bounds are stored, and each writer gets a start
     * frame and a length, end minus start.
     */
    class SoundSaver extends Thread {
        final String outputPath;
        final int startFrame;
        final int endFrame;
        final CharSequence title;
        final int durationMs;
        final int secondStartFrame;
        final int secondEndFrame;
        final int saveMode;

        SoundSaver(int saveMode, String outputPath, int startFrame, int endFrame, int secondStartFrame, int secondEndFrame, CharSequence title, int duration) {
            this.outputPath = outputPath;
            this.startFrame = startFrame;
            this.endFrame = endFrame;
            this.title = title;
            this.durationMs = duration;
            this.secondStartFrame = secondStartFrame;
            this.secondEndFrame = secondEndFrame;
            this.saveMode = saveMode;
        }

        @Override
        public void run() {
            File outFile = new File(this.outputPath);
            try {
                // Trim writes one segment; middle and mode 2 pass two segments to their writers.
                switch (this.saveMode) {
                    case RingtoneEditActivity.TRIMMING_MODE:
                        RingtoneEditActivity.this.soundFile.writeSegment(outFile, this.startFrame, this.endFrame - this.startFrame);
                        break;
                    case RingtoneEditActivity.MIDDLE_MODE:
                        RingtoneEditActivity.this.soundFile.writeSplicedSegments(outFile, this.startFrame, this.endFrame - this.startFrame, this.secondStartFrame, this.secondEndFrame - this.secondStartFrame);
                        break;
                    case RingtoneEditActivity.ALL_YOU_WANT_MODE:
                        RingtoneEditActivity.this.soundFile.writeMixedSegments(outFile, this.startFrame, this.endFrame - this.startFrame, this.secondStartFrame, this.secondEndFrame - this.secondStartFrame);
                        break;
                    default:
                        break;
                }
                // Reads the written file back; the result is not used.
                SoundFile.create(this.outputPath, new SaveProgressListener());
                RingtoneEditActivity.this.progressDialog.dismiss();
                RingtoneEditActivity.this.handler.post(new SaveFinishTask(outFile));
            } catch (Exception e) {
                RingtoneEditActivity.this.progressDialog.dismiss();
                CharSequence errorMessage;
                Exception exception;
                // A no-space failure is recognized by its exact message and gets its own text; any
                // other failure shows the write error.
                if ("No space left on device".equals(e.getMessage())) {
                    errorMessage = RingtoneEditActivity.this.getResources().getText(R.string.no_space_error);
                    exception = null;
                } else {
                    errorMessage = RingtoneEditActivity.this.getResources().getText(R.string.write_error);
                    exception = e;
                }
                RingtoneEditActivity.this.handler.post(new SaveErrorTask(errorMessage, exception));
            }
        }

        /**
         * Always returns true, so the read-back after saving is never asked to stop.
         */
        class SaveProgressListener implements SoundFile.SoundFileProgressListener {
            @Override
            public boolean onLoadProgress(double fractionComplete) {
                return true;
            }
        }

        class SaveFinishTask implements Runnable {
            final File file;

            SaveFinishTask(File file) {
                this.file = file;
            }

            @Override
            public void run() {
                // Any failure in finishSave is shown as a write error. The saving dialog has already
                // been dismissed.
                try {
                    RingtoneEditActivity.this.finishSave(SoundSaver.this.title, SoundSaver.this.outputPath, this.file, SoundSaver.this.durationMs);
                } catch (Throwable thr) {
                    thr.printStackTrace();
                    RingtoneEditActivity.this.showLoadFailure("WriteError", RingtoneEditActivity.this.getResources().getText(R.string.write_error), null);
                }
            }
        }

        /**
         * Shows the save failure; its button closes the screen.
         */
        class SaveErrorTask implements Runnable {
            final CharSequence text;
            final Exception error;

            SaveErrorTask(CharSequence message, Exception e) {
                this.text = message;
                this.error = e;
            }

            @Override
            public void run() {
                RingtoneEditActivity.this.showLoadFailure("WriteError", this.text, this.error);
            }
        }
    }
}
