/*
 * Drives a recording session through static shared state. startRecordingIfIdle and toggleRecording
 * lead to startNewRecording, which checks storage, picks a free file name, and starts either the
 * WAV writer or the MP3 Recorder according to the extension preference. It then starts a
 * one-second Timer whose ticks post UI messages, refresh the remaining storage time and count
 * elapsedSeconds. On the WAV path a tick can also end the session when free space runs low.
 * stopRecording cancels that timer and stops the matching encoder. Per-file history strings are
 * kept in SharedPreferences, keyed by file path.
 */
package unnamed;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaMetadataRetriever;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.widget.Toast;

import com.android.misoundrecorder.Recorder;
import com.android.misoundrecorder.RecorderPreference;
import com.android.misoundrecorder.RecorderService;
import com.android.misoundrecorder.RemainingTimeCalculator;
import com.android.misoundrecorder.UtilsFun;
import com.zenderen.voicerecorder.gabriels.MainActivity;
import com.zenderen.voicerecorder.gabriels.R;
import com.zenderen.voicerecorder.gabriels.wav.RecordServiceWAV;

import java.io.File;
import java.io.RandomAccessFile;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.TimeUnit;

public class RecordingController {
    /**
     * MP3 encoder, created lazily by startRecordingIfIdle and toggleRecording. startMp3Recording
     * uses it without a null check, so a null here ends in that method's catch block and a start
     * that reports false.
     */
    public static Recorder recorder = null;
    /**
     * Replaced by a fresh RecordItem each time a recording actually starts.
     */
    public static RecordItem currentFile;

    /**
     * Resolved once at class load. It is the root for the free-space check and for re-creating the
     * storage folders.
     */
    private static final String externalStorageRoot = Environment.getExternalStorageDirectory().toString();
    /**
     * Reset and given the bitrate and sample rate at each start, then asked for disk space at
     * start and for free bytes on every tick.
     */
    private static RemainingTimeCalculator timeCalculator = new RemainingTimeCalculator();

    public static Boolean showDebugDetails = false;

    /**
     * Null until the first successful start; each start replaces it with a new empty list.
     */
    public static List<Integer> bookmarks;

    /**
     * Starts only when nothing is recording and the saved status is 1, the value written after a
     * successful start. stopRecording writes 2, so after a normal stop this returns without
     * recording.
     */
    public static void startRecordingIfIdle(Context c) {
        Log.d("Utils", "Linh: startRecorderSpecal " + RecorderService.isRecording());
        if (RecorderService.isRecording()) {
            // already recording
            return;
        }

        if (RecorderPreference.getRecordingStatus(c) != 1) {
            return;
        }

        if (recorder == null) {
            recorder = new Recorder(c);
        }

        Log.d("Utils", "Linh: startRecorderSpecal");

        startNewRecording(c);

    }

    public static void startNewRecording(Context c) {
        // Cleared first so that a start which fails at any later step leaves no path from an
        // earlier session.
        RecorderService.setFilePath("");

        // To Check there is available space to record
        if (!checkStorageAvailable(c)) {
            return;
        }

        // Generate file name
        String fileName = generateFileName(c);

        // Cant create new file -> no record
        if (fileName == null) {
            return;
        }

        // Stays false on every early path, so session setup below runs only after an encoder
        // confirmed it is running.
        boolean isStarted = false;

        // Start recording

        if (RecorderPreference.getExtension(c) == RecorderPreference.EXTENSION_WAV) {
            // WAV encode
            startWavRecording(c, fileName);
            // The WAV writer creates its file and takes the microphone when it starts, and is not
            // recording when either failed.
            RecordServiceWAV.startRecording(c);
            isStarted = RecorderService.isRecording();
        } else {
            // MP3 encode
            isStarted = startMp3Recording(c, fileName);
        }

        // Setup order is fresh currentFile and bookmarks, then the timer, then status 1, which is
        // the value startRecordingIfIdle requires.
        if (isStarted == true) {
            currentFile = new RecordItem();

            bookmarks = new ArrayList<>();

            onRecordingStarted(c);

            // Set xac nhan dang record
            RecorderPreference.setRecordingStatus(c, 1);

            onRecorderIdle(c);

        }

    }

    public static void onRecorderIdle(Context c) {

    }

    /**
     * STATE_START is what the timer task tests on each tick before posting message 6. One update
     * is posted at once so the UI does not wait for the first tick.
     */
    public static void onRecordingStarted(Context c) {
        RecorderService.recordingState = RecorderService.STATE_START;
        if (RecorderPreference.getExtension(c) == RecorderPreference.EXTENSION_WAV)
            RecordServiceWAV.startRecording(c);

        startTimer(c);

        MainActivity.postMessage(0, -1);
    }

    public static Timer timer;
    public static TimerTask timerTask;

    /**
     * Cancels any earlier timer and task before creating new ones, so a restart leaves a single
     * ticker counting elapsedSeconds. The task runs on the Timer's own thread, not the main
     * thread.
     */
    public static void startTimer(final Context c) {
        if (timer != null) {
            timer.cancel();
        }
        timer = null;
        if (timerTask != null) {
            timerTask.cancel();
            timerTask = null;
        }
        timer = new Timer();

        timerTask = new TimerTask() {
            @Override
            public void run() {

                MainActivity.postMessage(0, -1);

                if (RecorderService.recordingState == RecorderService.STATE_START) {
                    MainActivity.postMessage(6, -1);
                }

                if (RecorderService.isRecording()) {
                    UtilsFun.folderIsExists();
                }

                updateRemainingTime(c);

                // Incremented last, so the messages posted on a tick see the count from before
                // that tick.
                RecorderService.elapsedSeconds++;

            }
        };
        // Delay 0 and period 1000 ms at a fixed rate, so ticks that run late are executed in quick
        // succession to catch up instead of drifting.
        timer.scheduleAtFixedRate(timerTask, 0, 1000);
    }

    public static void checkMinBufferSizes(int channelCount) {
        int sampleRates[] = {8000, 11025, 16000, 22050, 44100};
        for (int sampleRate : sampleRates) {
            int minBufferSize = 0;
            if (channelCount == 1)
                minBufferSize = AudioRecord.getMinBufferSize(sampleRate,
                        AudioFormat.CHANNEL_IN_MONO,
                        AudioFormat.ENCODING_PCM_16BIT);
            else
                minBufferSize = AudioRecord.getMinBufferSize(sampleRate,
                        AudioFormat.CHANNEL_IN_STEREO,
                        AudioFormat.ENCODING_PCM_16BIT);
        }
    }

    /**
     * Prepares, but does not start, the WAV writer at the current folder plus the base name from
     * generateFileName. The shared path comes from the writer's output file; when init produced
     * none, it keeps the empty string set by startNewRecording.
     */
    public static void startWavRecording(Context c, String fileName) {
        String filePath = RecorderPreference.getPathCurrent(c) + "/" + fileName;

        int bitRate = RecorderPreference.getBitrate(c);
        int channelConfig = RecorderPreference.getMode(c);
        int sampleRate = RecorderPreference.getSampleRate(c);

        RecordServiceWAV.initRecording(c, filePath, channelConfig, sampleRate);
        if (RecordServiceWAV.getInstance() == null || RecordServiceWAV.getInstance().getOutputFile() == null) {
        } else {
            RecorderService.setFilePath(RecordServiceWAV.getInstance().getOutputFile().getFilePath());
        }

        // Both formats start the counter at -1; the timer's first tick, which runs at once, makes it 0.
        RecorderService.elapsedSeconds = -1;

        // Gives the estimate the format of this session, so remaining time is computed from the
        // chosen bitrate and sample rate.
        timeCalculator.reset();
        timeCalculator.setBitRate(bitRate, sampleRate);
    }

    /**
     * Hands the five format preferences and the ".mp3" extension to Recorder. Any exception,
     * including a null recorder, posts (3, 1) and returns false, so startNewRecording skips
     * session setup.
     */
    private static boolean startMp3Recording(Context c, String fileName) {
        boolean isStarted;

        int channelConfig = RecorderPreference.getMode(c);
        int sampleRate = RecorderPreference.getSampleRate(c);
        int bitRate = RecorderPreference.getBitrate(c);
        int quality = RecorderPreference.getQuality(c);
        float scale = RecorderPreference.getScale(c);

        try {
            checkMinBufferSizes(1);
            checkMinBufferSizes(2);
            RecorderService.elapsedSeconds = -1;
            timeCalculator.reset();
            timeCalculator.setBitRate(bitRate, sampleRate);
            isStarted = recorder.startRecording(fileName, ".mp3", -1, channelConfig, sampleRate, bitRate, quality, scale, false);

        } catch (Exception e) {
            MainActivity.postMessage(3, 1);
            isStarted = false;
            e.printStackTrace();
            Log.e("UtilsRecorder", "Linh: " + e.getMessage());
        }

        return isStarted;
    }

    /**
     * Writes status 2 before stopping, so startRecordingIfIdle, which needs 1, will not restart
     * this session. The stop path is chosen from the current extension preference, not from how
     * the recording was started, so that preference must not change while recording.
     */
    public static void stopRecording(Context c) {

        // set recording status
        RecorderPreference.setRecordingStatus(c, 2);

        // stop recording
        if (RecorderPreference.getExtension(c) == RecorderPreference.EXTENSION_WAV) {
            stopWavRecording(c);
        } else {
            stopMp3Recording(c);
        }

        onRecorderReset(c);
        RecorderService.recordingState = RecorderService.STATE_STOP;

        MainActivity.postMessage(2, -1);
    }

    public static void onRecorderReset(Context c) {

    }

    /**
     * Stops the writer first and only then reads its output path, so the shared path names the
     * finished file. Exceptions from cancelling the timers are only printed.
     */
    public static void stopWavRecording(Context c) {
        RecordServiceWAV.stopRecording(c);
        String filePath = RecordServiceWAV.getOutputPath();
        RecorderService.setFilePath(filePath);
        try {
            cancelTimer();
            if (recorder != null) {
                recorder.stopTimerWav();
            }

        } catch (Exception ex) {
            ex.printStackTrace();
        }

    }

    /**
     * Cancels the timer and zeroes elapsedSeconds before stopping the Recorder. A null shared path
     * returns quietly; a path with no file behind it posts message 29. Every exception is printed
     * and swallowed.
     */
    public static void stopMp3Recording(Context c) {
        try {
            cancelTimer();

            RecorderService.elapsedSeconds = 0;

            if (recorder != null) {
                recorder.stopRecording();
            }

            String filePath = RecorderService.getFilePath();
            if (filePath == null)
                return;

            File fileRecord = new File(filePath);
            if (!fileRecord.exists()) {
                try {
                    fileRecord.delete();
                } catch (Exception ex) {
                    ex.printStackTrace();
                }

                MainActivity.postMessage(29, -1);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Cancels the Timer but keeps both references; startTimer replaces them on the next start.
     */
    public static void cancelTimer() {
        if (timer != null) {
            timer.cancel();
        }
    }

    ////////////////////
    //Check Bộ nhớ ngoài đủ không, không thì ko record
    ////////////////////
    private static boolean checkStorageAvailable(Context context) {
        // Starts at true, so when the disk-space query throws, message 4 is posted and recording
        // can still go ahead as long as storage is mounted.
        boolean canRecord = true;
        try {
            canRecord = timeCalculator.diskSpaceAvailable(context, externalStorageRoot,
                    RecorderService.pathExtSDCard);

            MainActivity.postMessage(5, -1);

        } catch (Exception e) {
            MainActivity.postMessage(4, -1);
        }

        // The mount state is checked after the query and wins over it: unmounted storage returns
        // false with (3, 2) even when space was reported.
        if (!Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
            MainActivity.postMessage(3, 2);
            return false;
        } else if (!canRecord) {
            MainActivity.postMessage(3, 3);

            return false;
        }
        return canRecord;
    }

    /**
     * Returns only a base name, with no folder or extension, or null when the folder can't be made
     * or no free name is found. With the prefix setting on it tries prefix, prefix_1 and so on;
     * otherwise it tries the current second's timestamp, then that timestamp with _1 to _9.
     */
    public static String generateFileName(Context c) {
        String pathBase = RecorderPreference.getPathCurrent(c);

        if (ensureFolderExists(c, pathBase) == false) {
            return null;
        }

        // Default format
        String extension = ".mp3";

        // Format of record
        if (RecorderPreference.getExtension(c) == RecorderPreference.EXTENSION_WAV) {
            extension = ".wav";
        }

        String fileName = null;

        // = settings: IS_PREFIX
        RandomAccessFile r = null;
        String currentName = "";

        if (RecorderPreference.getIsPrefix(c)) {
            int count = RecorderPreference.getCountPrefixFile(c);
            // The saved counter advances by one on every call, whether or not the name at count is
            // free. The index the loop finally uses is not stored.
            RecorderPreference.setCountPrefixFile(c, count + 1);

            int maxIndex = 10000;

            String preFile = RecorderPreference.getPrefixFile(c);

            // Counter 0 tries the bare prefix first. Counter 3 with prefix "Rec" and WAV tries
            // Rec_3.wav, then Rec_4.wav, and so on up to index 10000.
            for (int i = count; i <= maxIndex; i++) {
                if (i > 0) {
                    fileName = pathBase + "/" + preFile + "_" + i + extension;
                    currentName = preFile + "_" + i;
                } else {
                    fileName = pathBase + "/" + preFile + extension;
                    currentName = preFile;
                }

                try {
                    // A name counts as taken when the file opens read-only. An open that fails for
                    // any reason is treated as a free name.
                    r = new RandomAccessFile(new File(fileName), "r");
                    r.close();
                    continue; // Name taken, try the next one
                } catch (Exception ex) { }

                return currentName;
            }

            return null;
        }

        // Ko là prefix -> generate time string
        SimpleDateFormat ftTime = new SimpleDateFormat("yyyy_MM_dd_HH_mm_ss", Locale.US);
        String time = ftTime.format(new Date());
        int maxTries = 10;

        // Two recordings named within the same second share a timestamp, hence the _1 to _9
        // suffixes. Null comes back only if all ten names exist.
        for (int i = 0; i < maxTries; i++) {
            if (i > 0) {
                fileName = pathBase + "/" + time + "_" + i + extension;
                currentName = time + "_" + i + "";
            } else {
                fileName = pathBase + "/" + time + extension;
                currentName = time + "";
            }
            try {
                r = new RandomAccessFile(new File(fileName), "r");
                r.close();
                continue;
            } catch (Exception ex) {
            }
            return currentName;
        }

        return null;
    }

    /**
     * When the first mkdirs leaves the folder missing, it retries and has UtilsFun recreate the
     * folders under the external root before a final check. A false result posts message 28 and
     * makes generateFileName return null.
     */
    public static boolean ensureFolderExists(Context c, String folderPath) {
        File file = new File(folderPath);

        file.mkdirs();
        if (!file.exists()) {
            file.mkdirs();

            // Tạo lại bộ lưu mới trên App External Storage
            UtilsFun.creatFolderExtSDCard(c, externalStorageRoot);

            if (!file.exists()) {
                MainActivity.postMessage(28, -1);
                return false;
            } else return true;
        }
        return true;
    }

    /**
     * Runs on every timer tick. It stores a readable free size and a remaining-time estimate,
     * WAV-based or bitrate-based, in RecorderService, posts (5, 1) for the card or (5, 2)
     * otherwise, and passes the bytes to checkLowMemory. It returns the free bytes, or 0 when
     * space can't be measured or any step throws.
     */
    public static long updateRemainingTime(Context context) {
        long freeBytes = 0;

        if (RecorderService.isCantCalFreeSpace) {
            MainActivity.postMessage(4, -1);
            return 0;
        }

        Resources resources = context.getResources();
        String sdCardRoot = resources.getString(R.string.file_path);
        // The card root is pathExtSDCard with the file_path string cut from its end. A
        // 20-character card path and a 6-character resource string keep the first 14 characters.
        // It is empty when no card path is set.
        sdCardRoot = RecorderService.pathExtSDCard != null ? RecorderService.pathExtSDCard.substring(0, RecorderService.pathExtSDCard.length() - sdCardRoot.length()) : "";

        // The card branch is used when the current location equals the card path or contains its
        // root; otherwise the calculator's free bytes are used.
        if (RecorderService.pathExtSDCard != null && (RecorderService.pathLocationTemp.equals(RecorderService.pathExtSDCard) ||
                RecorderService.pathLocationTemp.contains(sdCardRoot))) {
            try {
                // Free space is measured on the card path's parent, the part before its last '/'.
                freeBytes = UtilsFun.getAvailableExternalMemorySize(RecorderService.pathExtSDCard.substring(0, RecorderService.pathExtSDCard.lastIndexOf("/")));

                if (RecorderPreference.getExtension(context) == RecorderPreference.EXTENSION_WAV)
                    RecorderService.storageTimeSDCard = UtilsFun.calculateRemainWAV(context, freeBytes);
                else
                    RecorderService.storageTimeSDCard = UtilsFun.calculateRemain(context, freeBytes, RecorderPreference.getBitrate(context));

                RecorderService.storageMemorySDCard = UtilsFun.readableFileSize(freeBytes);

                MainActivity.postMessage(5, 1);
                checkLowMemory(context, freeBytes);
            } catch (Exception e) {
                MainActivity.postMessage(4, -1);
                return 0;
            }
        } else {
            try {
                freeBytes = timeCalculator.freeBytes();
                RecorderService.storageMemory = UtilsFun.readableFileSize(freeBytes);

                if (RecorderPreference.getExtension(context) == RecorderPreference.EXTENSION_WAV)
                    RecorderService.storageTime = UtilsFun.calculateRemainWAV(context, freeBytes);
                else
                    RecorderService.storageTime = UtilsFun.calculateRemain(context, freeBytes, RecorderPreference.getBitrate(context));

                MainActivity.postMessage(5, 2);
                checkLowMemory(context, freeBytes);
            } catch (Exception e) {
                MainActivity.postMessage(4, -1);
                return 0;
            }
        }

        return freeBytes;
    }

    /**
     * Only the WAV path is guarded. Below 1048576 bytes (1 MiB) while recording, it stops the
     * writer, the timer and the Recorder, publishes the output path and posts message 30. Called
     * from a tick, it cancels the timer from inside its own task, so no further ticks run.
     */
    public static void checkLowMemory(final Context c, long freeBytes) {
        if (freeBytes < 1048576L && RecorderPreference.getExtension(c) == RecorderPreference.EXTENSION_WAV) {
            if (RecorderService.isRecording()) {
                // Cleared before the stop steps, so later checks see no recording even if a step
                // below throws.
                RecorderService.setRecording(false);
                RecordServiceWAV.stopRecording(c);
                try {
                    if (timer != null) {
                        timer.cancel();
                    }
                    if (recorder != null) {
                        recorder.stopTimerWav();
                        recorder.stopRecording();
                    }
                } catch (Exception ex) {
                    ex.printStackTrace();
                }

                // Read after the writer stops, the same order as in stopWavRecording.
                final String filePath = RecordServiceWAV.getOutputPath();
                RecorderService.setFilePath(filePath);
                MainActivity.postMessage(30, -1);

                Resources resources = c.getResources();
                final String warningMemory = resources.getString(R.string.notification_full_memory);

                // This runs on the Timer thread, which has no Looper: the toast and the follow-up
                // go to the main thread.
                Handler mainHandler = new Handler(Looper.getMainLooper());
                mainHandler.post(new Runnable() {

                    @Override
                    public void run() {
                        Toast.makeText(c, warningMemory, Toast.LENGTH_LONG).show();
                    }
                });

                mainHandler.postDelayed(new Runnable() {

                    @Override
                    public void run() {
                        if (filePath != null) {
                            File fileRecord = new File(filePath);
                            if (fileRecord.exists()) {
                                long size = fileRecord.length();
                            }
                        }

                    }
                }, 300);
            }
        }
    }

    /**
     * Pauses the writer only on the WAV path; for MP3 only the state and timer change. timer must
     * have been set by an earlier startTimer, or the cancel call throws.
     */
    public static void pauseRecording(Context c) {
        if (RecorderPreference.getExtension(c) == RecorderPreference.EXTENSION_WAV) {
            RecordServiceWAV.pauseRecording(c);
        }

        RecorderService.recordingState = RecorderService.STATE_PAUSE;
        timer.cancel();
    }

    /**
     * Clears the saved function trail kept by RecordingUtils. It then starts or stops according to
     * RecorderService.isRecording, not the saved status preference.
     */
    public static void toggleRecording(Context c) {

        if (recorder == null) {
            recorder = new Recorder(c);
        }
        RecordingUtils.setLogStackTrace(c, "");

        if (RecorderService.isRecording() == false) {
            startNewRecording(c);
        } else {
            stopRecording(c);
        }
    }

    /**
     * Appends "timestamp - duration" to the history stored under the file path as key, joining
     * entries with ", ". currentTimestamp itself holds a comma, so each entry contains one comma
     * of its own.
     */
    public static void addRecordingToPreference(Context c, String filePath) {
        SharedPreferences sharedPrefs = RecorderPreference.getSharedPreference(c);
        String recorded = sharedPrefs.getString(filePath, "");

        String duration = getDurationText(filePath);

        String values = "";
        if (recorded == null || recorded.isEmpty()) {
            values = currentTimestamp(c) + " - " + duration;
        } else {
            values = recorded + ", " + currentTimestamp(c) + " - " + duration;
        }
        Log.d("Utils", "Linh: addPreference = " + values + " + " + filePath);

        // commit writes synchronously and blocks the caller until the value is stored.
        RecorderPreference.getSharedPreference(c).edit().putString(filePath, values).commit();
    }

    /**
     * The date and time to the minute, a comma, then System.currentTimeMillis().
     */
    public static String currentTimestamp(Context c) {
        Calendar calendar = Calendar.getInstance();
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd  HH:mm", Locale.getDefault());
        String stringDate = simpleDateFormat.format(calendar.getTime());

        long now = System.currentTimeMillis();

        return stringDate + "," + now;
    }

    /**
     * Reads the duration in milliseconds and truncates it to whole seconds. 65000 ms gives 65 s,
     * shown as 01:05; 3725000 ms gives 3725 s, shown as 01:02:05. Any failure, including missing
     * metadata making parseLong throw, returns "00:00".
     */
    public static String getDurationText(String filePath) {
        String stringDuration = "00:00";
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD_MR1) {
                MediaMetadataRetriever mediaMetadataRetriever = new MediaMetadataRetriever();
                mediaMetadataRetriever.setDataSource(filePath);
                String duration = mediaMetadataRetriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
                mediaMetadataRetriever.release();
                long tDuration = Long.parseLong(duration) / 1000;

                // From one hour up, as formatTime does.
                if (tDuration >= 3600) {
                    String hms = String.format(Locale.US, "%02d:%02d:%02d", TimeUnit.SECONDS.toHours(tDuration), TimeUnit.SECONDS.toMinutes(tDuration) % TimeUnit.HOURS.toMinutes(1),
                            TimeUnit.SECONDS.toSeconds(tDuration) % TimeUnit.MINUTES.toSeconds(1));
                    stringDuration = hms;
                } else {
                    String hms = String.format(Locale.US, "%02d:%02d", TimeUnit.SECONDS.toMinutes(tDuration) % TimeUnit.HOURS.toMinutes(1),
                            TimeUnit.SECONDS.toSeconds(tDuration) % TimeUnit.MINUTES.toSeconds(1));
                    stringDuration = hms;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return stringDuration;
    }

    /**
     * Returns the history written by addRecordingToPreference, or "" when the path has none.
     */
    public static String getRecordingPreference(Context c, String filePath) {
        SharedPreferences sharedPrefs = RecorderPreference.getSharedPreference(c);

        return sharedPrefs.getString(filePath, "");
    }

    /**
     * Reads a separate entry whose key is "log_" followed by the path, with "" as the default.
     */
    public static String getLogPreference(Context c, String filePath) {
        SharedPreferences sharedPrefs = RecorderPreference.getSharedPreference(c);

        return sharedPrefs.getString("log_" + filePath, "");
    }
}
