/*
 * Checks that choices made on the settings and microphone screens reach the next recording. Before
 * each test, external storage is marked as mounted with free blocks, and the static recorder is
 * cleared. microphone installs a fake AudioRecord source that produces a tone for ten reads and
 * then returns nothing. record switches recording on, waits until the source has been read past
 * that limit, switches it off, and returns the file. The tests check the output path and WAV
 * header, the controls that are locked while recording, and that manual mic gain makes MP3 and WAV
 * output louder.
 */
package com.zenderen.voicerecorder.gabriels;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Environment;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.SeekBar;

import com.android.misoundrecorder.RecorderPreference;
import com.android.misoundrecorder.RecorderService;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowStatFs;

import java.io.File;
import java.io.RandomAccessFile;
import java.util.concurrent.atomic.AtomicInteger;

import unnamed.RecordingController;
import unnamed.SoundFile;

/** Settings chosen on the screens are what the next recording uses. */
@RunWith(RobolectricTestRunner.class)
public class RecordingWithSettingsTest {
    private final Context app = RuntimeEnvironment.getApplication();
    /**
     * JUnit makes a new instance for each test, so every test gets its own settings screen and
     * read counter. These initialisers run before mountStorage.
     */
    private final SettingActivity settings = Robolectric.buildActivity(SettingActivity.class).setup().get();
    /**
     * Shared between the fake source, which counts every read, and record, which polls it to learn
     * when the tone has ended.
     */
    private final AtomicInteger reads = new AtomicInteger();

    @Before
    public void mountStorage() {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // The stats registered for "/" are 100000 blocks in total, with 50000 free and 50000
        // available, so the recorder sees free space.
        ShadowStatFs.registerStats("/", 100000, 50000, 50000);
        // The recorder keeps the context it was made with; each test has a new application.
        RecordingController.recorder = null;
    }

    @After
    public void stop() {
        // Only a recording that is still running is stopped; the lock test leaves one running.
        if (RecorderService.isRecording()) RecordingController.stopRecording(app);
    }

    private void choose(int row, int button) {
        settings.findViewById(row).performClick();
        // The row click opens a dialog, and the button is then clicked inside the newest dialog.
        ShadowDialog.getLatestDialog().findViewById(button).performClick();
    }

    /** One second of a 440 Hz tone at the given level, then silence. */
    private void microphone(final int level) {
        // The counter is reset so that each recording gets its own ten reads.
        reads.set(0);
        ShadowAudioRecord.setSourceProvider(record -> new ShadowAudioRecord.AudioRecordSource() {
            int t;
            @Override
            public int readInShortArray(short[] data, int offset, int size, boolean blocking) {
                // Reads after the tenth return 0 samples.
                if (reads.incrementAndGet() > 10) return 0;
                // Sample t is level times sin(2π·440·t/44100). At level 3000 the values swing
                // between about −3000 and 3000, which fits in a short. Because t is a field, it
                // carries on across reads and the wave stays continuous.
                for (int i = 0; i < size; i++) data[offset + i] = (short) (level * Math.sin(2 * Math.PI * 440 * t++ / 44100.0));
                return size;
            }
        });
    }

    private File record() throws InterruptedException {
        RecordingController.toggleRecording(app);
        assertTrue(RecorderService.isRecording());
        // Polls every 10 ms, up to 500 times (about 5 s), until the eleventh read shows the tone
        // is used up.
        for (int i = 0; i < 500 && reads.get() <= 10; i++) Thread.sleep(10);
        RecordingController.toggleRecording(app);
        return new File(RecorderService.getFilePath());
    }

    @Test
    public void wavStereo16kWithPrefixLandsInTheChosenFolder() throws Exception {
        choose(R.id.layout_file_type, R.id.rad_button_file_type_wav);
        ImageView type = settings.findViewById(R.id.image_type);
        assertEquals(R.drawable.ic_recording_file_type_wav, shadowOf(type.getDrawable()).getCreatedFromResId());
        choose(R.id.layout_rec_quality, R.id.rad_button_chanel_stereo);
        Dialog quality = ShadowDialog.getLatestDialog();
        // Choosing a channel leaves the quality dialog open; choosing a rate closes it.
        assertTrue("a channel choice keeps the dialog open", quality.isShowing());
        quality.findViewById(R.id.rad_button_frame_rate_16kHz).performClick();
        assertFalse(quality.isShowing());
        assertEquals(RecorderPreference.showQuality(app), ((TextView) settings.findViewById(R.id.tv_show_quality)).getText().toString());
        settings.findViewById(R.id.location_recording).performClick();
        Intent tree = shadowOf(settings).getNextStartedActivity();
        File music = new File(Environment.getExternalStorageDirectory(), "Music");
        // Stands in for the folder picker returning the Music folder in the "location path" extra.
        shadowOf(settings).receiveResult(tree, Activity.RESULT_OK, new Intent().putExtra("location path", music.getPath()));
        RecorderPreference.setPrefixFile(app, "Meeting"); // as the prefix screen stores it

        microphone(3000);
        File wav = record();
        // The first file with a prefix is named prefix_1, inside the app's subfolder under the
        // chosen folder.
        assertEquals(new File(music, app.getString(R.string.file_path) + "/Meeting_1.wav"), wav);
        try (RandomAccessFile f = new RandomAccessFile(wav, "r")) {
            // In the standard 44-byte WAV header, offset 22 holds the 2-byte channel count and
            // offset 24 the 4-byte sample rate. Both are little-endian, but RandomAccessFile reads
            // big-endian, hence reverseBytes.
            f.seek(22);
            assertEquals(2, Short.reverseBytes(f.readShort()));
            assertEquals(16000, Integer.reverseBytes(f.readInt()));
        }
    }

    @Test
    public void formatLocationPrefixAndQualityAreLockedWhileRecording() throws Exception {
        microphone(0);
        RecordingController.toggleRecording(app);
        SettingActivity during = Robolectric.buildActivity(SettingActivity.class).setup().get();
        Dialog before = ShadowDialog.getLatestDialog();
        during.findViewById(R.id.layout_file_type).performClick();
        // The same dialog object is still the latest one, so the file type row opened nothing
        // while recording.
        assertTrue(before == ShadowDialog.getLatestDialog());
        assertFalse(during.findViewById(R.id.layout_rec_quality).isEnabled());
        assertFalse(during.findViewById(R.id.location_recording).isEnabled());
        assertFalse(during.findViewById(R.id.layout_prefix_file).isEnabled());
    }

    /**
     * Decodes the MP3 and averages the frame gains over the second quarter of the frames, which
     * leaves out the opening frames. With 100 frames, frames 25 to 49 are summed and divided by
     * 25.
     */
    private double meanGain(File mp3) throws Exception {
        SoundFile sound = SoundFile.create(mp3.getPath(), null);
        int[] gains = sound.getFrameGains();
        int frames = sound.getNumFrames(), sum = 0;
        for (int i = frames / 4; i < frames / 2; i++) sum += gains[i];
        return sum / (double) (frames / 2 - frames / 4);
    }

    @Test
    public void manualMicGainMakesTheMp3Louder() throws Exception {
        microphone(3000);
        // The first recording is made before the mic screen has been touched.
        double auto = meanGain(record());
        MicroAudjustActivity mic = Robolectric.buildActivity(MicroAudjustActivity.class).setup().get();
        // The manual option is selected first, then the level is set to 10.
        mic.findViewById(R.id.rad_button_handle).performClick();
        ((SeekBar) mic.findViewById(R.id.progress_seekbar_micro_audjust)).setProgress(10);
        microphone(3000);
        double manual = meanGain(record());
        // The manual recording must average more than 4 gain units above the first; the message
        // shows both values.
        assertTrue(auto + " -> " + manual, manual > auto + 4);
    }

    @Test
    public void manualMicGainMakesTheWavLouder() throws Exception {
        RecorderPreference.setExtension(app, RecorderPreference.EXTENSION_WAV);
        MicroAudjustActivity mic = Robolectric.buildActivity(MicroAudjustActivity.class).setup().get();
        mic.findViewById(R.id.rad_button_handle).performClick();
        ((SeekBar) mic.findViewById(R.id.progress_seekbar_micro_audjust)).setProgress(10);
        microphone(3000);
        File wav = record();
        int peak = 0;
        try (RandomAccessFile f = new RandomAccessFile(wav, "r")) {
            // Samples start right after the 44-byte header; the loop scans the first 4410 16-bit
            // values.
            f.seek(44);
            for (int i = 0; i < 4410; i++) peak = Math.max(peak, Math.abs(Short.reverseBytes(f.readShort())));
        }
        // The peak must be more than twice the source amplitude of 3000.
        assertTrue("peak " + peak, peak > 3000 * 2);
    }
}
