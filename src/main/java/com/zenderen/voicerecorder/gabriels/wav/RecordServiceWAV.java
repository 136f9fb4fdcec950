/*
 * A single static instance holds the current recording; initRecording must run first, and the
 * static start, pause and stop calls do nothing while it is null. WavRecorder moves from READY to
 * RECORDING, may switch between RECORDING and PAUSED, and ends in STOPPED, with no way back to
 * READY. The volatile state is shared between the caller and the "wav-recorder" thread. That
 * thread reads the microphone and appends little-endian samples until it sees STOPPED. stop waits
 * for the thread to close the file and release the microphone, and only then writes the header and
 * renames the file.
 */
package com.zenderen.voicerecorder.gabriels.wav;

import android.content.Context;
import android.content.Intent;
import android.media.AudioFormat;
import android.media.AudioRecord;
import android.util.Log;

import com.android.misoundrecorder.MicOccupiedException;
import com.android.misoundrecorder.RecorderService;
import com.zenderen.voicerecorder.gabriels.MainActivity;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.RandomAccessFile;

import unnamed.ByteUtils;
import unnamed.RiffHeader;
import unnamed.RecordingUtils;

/**
 * WAV recorder: 16-bit PCM from the microphone goes to "base.temp" behind a 44-byte gap; on stop
 * the RIFF/fmt/data header is written into the gap and the file is renamed to "base.wav".
 * RecorderService keeps the app in the foreground meanwhile.
 */
public class RecordServiceWAV {
    /**
     * Replaced by each initRecording call; a stopped instance stays until then.
     */
    private static RecordServiceWAV instance;
    /**
     * Set to the .wav path by initRecording, but setFileName can change it without touching the
     * recorder's paths.
     */
    private static String fileName;

    private final OutputFile outputFile;
    private final WavRecorder recorder;

    /**
     * base is the path without extension; the recorder writes to base.temp and finishes as
     * base.wav.
     */
    private RecordServiceWAV(String base, int channelConfig, int sampleRate) {
        outputFile = new OutputFile(base + ".wav");
        recorder = new WavRecorder(base + ".temp", outputFile, channelConfig, sampleRate);
    }

    public static void initRecording(Context context, String base, int channelConfig, int sampleRate) {
        // A recorder that is not yet stopped is stopped first, so its thread and microphone end
        // and its file is finalised before the instance is replaced.
        if (instance != null && instance.recorder.getState() != WavRecorder.STATE_STOPPED) {
            instance.recorder.stop(context);
        }
        instance = new RecordServiceWAV(base, channelConfig, sampleRate);
        fileName = instance.outputFile.getFilePath();
    }

    public static RecordServiceWAV getInstance() {
        return instance;
    }

    /** Starts the recording, or resumes it when paused. */
    public static void startRecording(Context context) {
        if (instance != null) {
            instance.recorder.start(context);
        }
    }

    public static void pauseRecording(Context context) {
        if (instance != null) {
            instance.recorder.pause();
        }
    }

    /** Ends the recording; the .wav is complete when this returns. */
    public static void stopRecording(Context context) {
        if (instance != null) {
            instance.recorder.stop(context);
        }
    }

    public static String getOutputPath() {
        // Null before the first initRecording.
        return instance == null ? null : instance.outputFile.getFilePath();
    }

    public static String getFileName() {
        return fileName;
    }

    public static void setFileName(String name) {
        fileName = name;
    }

    public OutputFile getOutputFile() {
        return outputFile;
    }

    public WavRecorder getRecorder() {
        return recorder;
    }

    public static class OutputFile {
        private final String filePath;

        OutputFile(String filePath) {
            this.filePath = filePath;
        }

        public String getFilePath() {
            return filePath;
        }
    }

    public static class WavRecorder {
        public static final int STATE_READY = 1;
        public static final int STATE_RECORDING = 2;
        public static final int STATE_PAUSED = 3;
        public static final int STATE_STOPPED = 4;
        /**
         * The gap holds RiffHeader's bytes, the 24-byte fmt chunk and the 8-byte data chunk header
         * that finish writes.
         */
        private static final int HEADER_SIZE = 44;

        private final String tempPath;
        private final OutputFile outputFile;
        private final int channelConfig;
        private final int channels;
        private final int sampleRate;
        /**
         * Volatile because the caller's thread writes it and the recording thread polls it in its
         * loop.
         */
        private volatile int state = STATE_READY;
        /**
         * Non-null only from a successful start until stop.
         */
        private Thread thread;

        WavRecorder(String tempPath, OutputFile outputFile, int channelConfig, int sampleRate) {
            this.tempPath = tempPath;
            this.outputFile = outputFile;
            this.channelConfig = channelConfig;
            // Any configuration other than CHANNEL_IN_STEREO is counted as one channel.
            this.channels = channelConfig == AudioFormat.CHANNEL_IN_STEREO ? 2 : 1;
            this.sampleRate = sampleRate;
        }

        public int getState() {
            return state;
        }

        /** The file being written: the .temp while recording, the .wav once stopped. */
        public String getFilePath() {
            return state == STATE_STOPPED ? outputFile.getFilePath() : tempPath;
        }

        void start(Context context) {
            // Resuming only flips the state; the thread kept running through the pause.
            if (state == STATE_PAUSED) {
                state = STATE_RECORDING;
                return;
            }
            // A RECORDING or STOPPED recorder ignores start; a new recording needs a new
            // initRecording.
            if (state != STATE_READY) {
                return;
            }
            final AudioRecord audioRecord;
            final OutputStream out;
            try {
                audioRecord = RecorderService.openMicrophone(sampleRate, channelConfig);
            } catch (MicOccupiedException e) {
                Log.e("RecordServiceWAV", "mic: " + e.getMessage());
                // The thread stays null, so a later stop only clears the recording flag.
                state = STATE_STOPPED;
                RecorderService.sendConflict(context);
                return;
            }
            try {
                out = new BufferedOutputStream(new FileOutputStream(tempPath));
                // Zero placeholder bytes that finish overwrites with the header.
                out.write(new byte[HEADER_SIZE]);
            } catch (IOException e) {
                Log.e("RecordServiceWAV", "file: " + e.getMessage());
                // The thread never takes ownership here, so the microphone is released at once.
                audioRecord.stop();
                audioRecord.release();
                state = STATE_STOPPED;
                // The same warning an MP3 start shows when it cannot make its file.
                MainActivity.postMessage(3, 1);
                return;
            }
            // The state is set before the thread starts, so its loop does not see READY and exit
            // immediately.
            state = STATE_RECORDING;
            RecorderService.setRecording(true);
            // The gain is read once per start; later setting changes do not reach a running
            // recording.
            final float gain = RecorderService.micGain(context);
            thread = new Thread("wav-recorder") {
                @Override
                public void run() {
                    record(audioRecord, out, gain);
                }
            };
            thread.start();
            // The foreground service starts only after the thread is running; stop stops it only
            // if a thread existed.
            RecordingUtils.startServiceCompat(context, new Intent(context, RecorderService.class));
        }

        void pause() {
            if (state == STATE_RECORDING) {
                state = STATE_PAUSED;
            }
        }

        void stop(Context context) {
            if (state == STATE_STOPPED) {
                return;
            }
            // With no thread, start never got to create the file, so there is nothing to finish or
            // stop.
            boolean started = thread != null;
            // The state is set before join so the loop exits after its current read. join then
            // waits until the stream is closed and the microphone released, so finish sees the
            // complete file.
            state = STATE_STOPPED;
            if (started) {
                try {
                    thread.join();
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                }
                thread = null;
                finish();
                context.stopService(new Intent(context, RecorderService.class));
            }
            // Cleared even for a recorder that never started.
            RecorderService.setRecording(false);
        }

        private void record(AudioRecord audioRecord, OutputStream out, float gain) {
            // About 0.1 s of audio per read, at least 1024 frames. At 44100 Hz stereo that is 4410
            // * 2 = 8820 shorts (17640 bytes); at 8000 Hz mono it is 1024 shorts.
            short[] buffer = new short[Math.max(1024, sampleRate / 10) * channels];
            byte[] bytes = new byte[buffer.length * 2];
            try {
                while (state != STATE_STOPPED) {
                    int n = audioRecord.read(buffer, 0, buffer.length);
                    // Negative values are AudioRecord error codes; they end recording, and the
                    // file is still finalised by stop.
                    if (n < 0) {
                        break;
                    }
                    if (n == 0) {
                        // An interrupt during this sleep ends the loop through the catch below.
                        Thread.sleep(10);
                        continue;
                    }
                    // Paused: what the microphone gives is dropped.
                    if (state == STATE_PAUSED) {
                        continue;
                    }
                    // The buffer, count and gain go to RecorderService.applyGainAndPeak before
                    // conversion, and its result is posted to MainActivity under code 31.
                    MainActivity.postMessage(31, RecorderService.applyGainAndPeak(buffer, n, gain));
                    for (int i = 0; i < n; i++) {
                        // Low byte first, as WAV expects: the sample -2 (0xFFFE) becomes FE then
                        // FF. n counts shorts, so n * 2 bytes are written.
                        bytes[i * 2] = (byte) buffer[i];
                        bytes[i * 2 + 1] = (byte) (buffer[i] >> 8);
                    }
                    out.write(bytes, 0, n * 2);
                }
            } catch (IOException e) {
                Log.e("RecordServiceWAV", "write: " + e.getMessage());
            } catch (InterruptedException e) {
                // ends the recording
            } finally {
                // Runs on every exit path, so the stream is closed and the microphone released
                // even after a write error.
                try {
                    out.close();
                } catch (IOException ignored) {
                }
                try {
                    audioRecord.stop();
                } catch (IllegalStateException ignored) {
                }
                audioRecord.release();
            }
        }

        /** Writes the header into the gap at the start of the .temp and renames it to .wav. */
        private void finish() {
            File temp = new File(tempPath);
            try {
                RandomAccessFile file = new RandomAccessFile(temp, "rw");
                // Everything after the 44-byte gap is sample data; for example, a 1,764,044-byte
                // file holds 1,764,000 data bytes.
                long dataSize = file.length() - HEADER_SIZE;
                // This stream shares the RandomAccessFile's descriptor, so after seek(0) its
                // writes land over the gap.
                FileOutputStream out = new FileOutputStream(file.getFD());
                file.seek(0);
                RiffHeader riff = new RiffHeader();
                // The RIFF size counts everything after its own 8 bytes: 4 bytes for WAVE, 24 for
                // fmt and 8 for the data header, which makes 36, plus the data.
                riff.setRiffSize(36 + dataSize);
                riff.writeTo(out);
                out.write("fmt ".getBytes());
                // The fmt body is: size 16, format 1 (PCM), channels, rate, byte rate, block align
                // and 16 bits. At 44100 Hz stereo the byte rate is 176400 and the block align is
                // 4.
                out.write(ByteUtils.toBytes4(16));
                out.write(ByteUtils.toBytes2(1));
                out.write(ByteUtils.toBytes2(channels));
                out.write(ByteUtils.toBytes4(sampleRate));
                out.write(ByteUtils.toBytes4(sampleRate * channels * 2));
                out.write(ByteUtils.toBytes2(channels * 2));
                out.write(ByteUtils.toBytes2(16));
                out.write("data".getBytes());
                out.write(ByteUtils.toBytes4((int) dataSize));
                // Closing the RandomAccessFile closes the shared descriptor that out writes
                // through.
                file.close();
            } catch (IOException e) {
                Log.e("RecordServiceWAV", "header: " + e.getMessage());
            }
            // The rename is attempted even if writing the header failed.
            if (!temp.renameTo(new File(outputFile.getFilePath()))) {
                Log.e("RecordServiceWAV", "cannot rename " + tempPath);
            }
        }
    }
}
