/*
 * Robolectric tests of splitting an audio file into size-limited parts. They build small synthetic
 * MP3 and WAV files in a temporary folder, open the split screen on them or call FileSplitter and
 * AudioSplitter directly, and check the part files byte for byte. FileSplitter keeps its limit,
 * cancel flag, progress flag and result list in static fields, so setUp and tearDown reset them
 * around every test. The size limit is lowered to 20000 bytes so a file of a few tens of kilobytes
 * yields several parts. The split screen works off the main thread, so split() polls the status
 * text while idling the main looper.
 */
package com.zenderen.voicerecorder.gabriels;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.widget.ListView;
import android.widget.TextView;

import com.zenderen.voicerecorder.gabriels.mediaplayer.ServiceMedia;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;

import unnamed.AudioSplitter;
import unnamed.FileSplitter;

@RunWith(RobolectricTestRunner.class)
public class SplitActivityTest {
    static final int FRAME = 417; // MPEG-1 Layer III, 128 kbit/s, 44.1 kHz, no padding

    @Rule public TemporaryFolder tmp = new TemporaryFolder();
    /**
     * Read when JUnit builds the test instance, before setUp lowers the limit, so tearDown can put
     * the value back.
     */
    private final long savedLimit = FileSplitter.splitSizeLimit;
    private ServiceController<ServiceMedia> media;

    @Before
    public void setUp() {
        FileSplitter.splitSizeLimit = 20000;
        FileSplitter.splitCancelled = false;
        FileSplitter.splitInProgress = false;
        // A created ServiceMedia backs the preview test's player state; tearDown destroys it after
        // every test.
        media = Robolectric.buildService(ServiceMedia.class).create();
    }

    @After
    public void tearDown() {
        FileSplitter.splitSizeLimit = savedLimit;
        FileSplitter.splitCancelled = false;
        media.destroy();
    }

    static byte[] mp3(int frames) {
        return mp3(frames, 20, false);
    }

    /** An ID3v2 tag of tag bytes, then frames whose ancillary bytes count them; vbr makes every
     *  other frame 160 kbit/s (522 bytes). */
    static byte[] mp3(int frames, int tag, boolean vbr) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // ID3v2 header: the last two size bytes hold tag in 7-bit groups, as the syncsafe size
        // field requires, so tag 20 gives 0 and 20 and tag 4000 gives 31 and 32; the whole tag
        // then takes 10 + tag bytes.
        out.write(new byte[]{'I', 'D', '3', 3, 0, 0, 0, 0, (byte) (tag >> 7), (byte) (tag & 0x7F)}, 0, 10);
        out.write(new byte[tag], 0, tag);
        for (int i = 0; i < frames; i++) {
            // Only odd-numbered frames take the faster bitrate, so frame 0, the one the splitter
            // leaves out, is FRAME bytes long in both modes.
            boolean fast = vbr && i % 2 == 1;
            byte[] frame = new byte[fast ? 522 : FRAME];
            // Every frame starts with the 0xFF 0xFB pair the tests look for at each part's frame
            // boundaries; the third byte differs between the 417-byte and 522-byte frames.
            frame[0] = (byte) 0xFF; frame[1] = (byte) 0xFB; frame[2] = (byte) (fast ? 0xA0 : 0x90); frame[3] = 0x44;
            // The last byte numbers the frame modulo 128, so a lost, doubled or reordered frame
            // changes the bytes the tests compare.
            frame[frame.length - 1] = (byte) (i & 0x7F);
            out.write(frame, 0, frame.length);
        }
        return out.toByteArray();
    }

    /** 16-bit stereo PCM at 8 kHz with a LIST chunk of odd length before the data. */
    static byte[] wav(byte[] pcm) {
        // 12 bytes of RIFF header, 24 of fmt chunk, 14 of LIST chunk (8 of header, 5 of data and 1
        // pad byte keeping the odd chunk on an even boundary) and 8 of data header come before the
        // samples.
        ByteBuffer b = ByteBuffer.allocate(12 + 24 + 14 + 8 + pcm.length).order(ByteOrder.LITTLE_ENDIAN);
        b.put("RIFF".getBytes()).putInt(b.capacity() - 8).put("WAVE".getBytes());
        // Byte rate 32000 is 8000 samples a second times 2 channels times 2 bytes, and block align
        // 4 is one stereo sample frame.
        b.put("fmt ".getBytes()).putInt(16).putShort((short) 1).putShort((short) 2).putInt(8000)
                .putInt(32000).putShort((short) 4).putShort((short) 16);
        // The declared LIST length is 5 while 6 bytes follow, so a reader must skip the pad byte
        // to find the data chunk.
        b.put("LIST".getBytes()).putInt(5).put(new byte[]{'I', 'N', 'F', 'O', 0, 0});
        b.put("data".getBytes()).putInt(pcm.length).put(pcm);
        return b.array();
    }

    private File write(String name, byte[] data) throws IOException {
        File file = new File(tmp.getRoot(), name);
        FileOutputStream out = new FileOutputStream(file);
        out.write(data);
        out.close();
        return file;
    }

    private ActivityController<SplitActivity> open(File file) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), SplitActivity.class)
                .putExtra("path_split_extra", file.getAbsolutePath());
        return Robolectric.buildActivity(SplitActivity.class, intent).setup();
    }

    /** Taps Split and waits until the worker has reported back to the screen. */
    private SplitActivity split(File file) throws Exception {
        SplitActivity activity = open(file).get();
        activity.findViewById(R.id.btn_split_start).performClick();
        TextView status = activity.findViewById(R.id.tv_split_status);
        String splitting = activity.getString(R.string.split_in_progress);
        // Waits at most 500 rounds of 10 ms, about 5 seconds, for the status to leave the
        // in-progress text, idling the main looper each round so the worker's posted updates reach
        // the views.
        for (int i = 0; i < 500 && status.getText().toString().equals(splitting); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        return activity;
    }

    /**
     * Joins the parts' bytes in list order, dropping the first skip bytes of each, such as a
     * 44-byte WAV header.
     */
    private static byte[] concat(ArrayList<File> parts, int skip) throws IOException {
        ByteArrayOutputStream all = new ByteArrayOutputStream();
        for (File part : parts) {
            byte[] data = Files.readAllBytes(part.toPath());
            all.write(data, skip, data.length - skip);
        }
        return all.toByteArray();
    }

    @Test
    public void splitsAnMp3IntoPartsOfWholeFramesThatTogetherHoldTheAudio() throws Exception {
        byte[] source = mp3(100);
        File file = write("talk.mp3", source);
        SplitActivity activity = split(file);

        ArrayList<File> parts = FileSplitter.splitFiles;
        // 30 + 100 * 417 = 41730 source bytes against a 20000-byte limit; four parts are expected,
        // both in FileSplitter.splitFiles and in the screen's list adapter.
        assertEquals(4, parts.size());
        assertEquals(4, ((ListView) activity.findViewById(R.id.lv_split_parts)).getAdapter().getCount());
        for (int k = 0; k < parts.size(); k++) {
            File part = parts.get(k);
            assertEquals("talk_p_" + (k + 1) + ".mp3", part.getName());
            assertTrue(part.length() < FileSplitter.splitSizeLimit);
            // A length that is a multiple of 417 plus a sync pair at every 417-byte step shows
            // each part holds whole frames only.
            assertEquals(0, part.length() % FRAME);
            byte[] data = Files.readAllBytes(part.toPath());
            for (int off = 0; off < data.length; off += FRAME) {
                assertEquals((byte) 0xFF, data[off]);
                assertEquals((byte) 0xFB, data[off + 1]);
            }
        }
        // The tag and the first (info) frame are left out; every other frame is kept, in order.
        assertArrayEquals(Arrays.copyOfRange(source, 30 + FRAME, source.length), concat(parts, 0));
        // The media scanner hears of every part.
        int scans = 0;
        for (Intent sent : shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents()) {
            if (Intent.ACTION_MEDIA_SCANNER_SCAN_FILE.equals(sent.getAction())) {
                scans++;
            }
        }
        assertEquals(4, scans);
        assertEquals("100%", ((TextView) activity.findViewById(R.id.tv_split_percent)).getText().toString());
    }

    @Test
    public void mp3sOfConstantOrVariableBitrateWithCoverArtSplitIntoWholeFrames() throws Exception {
        for (boolean vbr : new boolean[]{false, true}) {
            // A tag of 4000 bytes is over 5% of the file, as embedded artwork is.
            byte[] source = mp3(100, 4000, vbr);
            File file = write(vbr + ".mp3", source);
            // Called without the screen: splitFile returns the list of part files for three parts,
            // which the splitter then writes.
            ArrayList<File> parts = FileSplitter.splitFile(file.getPath(), 3);
            AudioSplitter.createSplitter(file.getPath(), null).split(parts);
            // 4010 + FRAME skips the 10-byte header, the 4000-byte tag and frame 0, which is 417
            // bytes in both runs.
            assertArrayEquals(Arrays.copyOfRange(source, 4010 + FRAME, source.length), concat(parts, 0));
        }
    }

    @Test
    public void splitsAWavIntoValidWavPartsOfWholeSampleFrames() throws Exception {
        // 13001 stereo 16-bit sample frames of 4 bytes each, 52004 bytes in all, filled with a
        // repeating pattern so misplaced bytes show.
        byte[] pcm = new byte[4 * 13001];
        for (int i = 0; i < pcm.length; i++) {
            pcm[i] = (byte) (i * 7);
        }
        split(write("memo.wav", wav(pcm)));

        ArrayList<File> parts = FileSplitter.splitFiles;
        // Each part carries the plain 44-byte header without the LIST chunk, so the offsets read
        // below are fixed.
        assertEquals(5, parts.size());
        for (File part : parts) {
            ByteBuffer b = ByteBuffer.wrap(Files.readAllBytes(part.toPath())).order(ByteOrder.LITTLE_ENDIAN);
            assertTrue(part.length() < FileSplitter.splitSizeLimit);
            assertEquals("RIFF", new String(b.array(), 0, 4));
            // RIFF size is the file length minus 8, fmt keeps PCM, 2 channels, 8000 Hz and block
            // align 4, and the data size is the file length minus 44.
            assertEquals(part.length() - 8, b.getInt(4));
            assertEquals("WAVEfmt ", new String(b.array(), 8, 8));
            assertEquals(16, b.getInt(16));
            assertEquals(1, b.getShort(20));
            assertEquals(2, b.getShort(22));
            assertEquals(8000, b.getInt(24));
            assertEquals(4, b.getShort(32));
            assertEquals("data", new String(b.array(), 36, 4));
            assertEquals(part.length() - 44, b.getInt(40));
            // A data size divisible by 4 means no stereo sample frame is cut in half.
            assertEquals(0, b.getInt(40) % 4);
        }
        // Skipping the 44 header bytes of each part and joining the rest must give back every
        // sample in order.
        assertArrayEquals(pcm, concat(parts, 44));
    }

    @Test
    public void cancelStopsTheSplittersAndBackCancelsARunningSplit() throws Exception {
        File mp3 = write("a.mp3", mp3(100));
        File wav = write("b.wav", wav(new byte[40000]));
        ArrayList<File> mp3Parts = FileSplitter.splitFile(mp3.getPath(), 3);
        ArrayList<File> wavParts = FileSplitter.splitFile(wav.getPath(), 3);
        AudioSplitter mp3Splitter = AudioSplitter.createSplitter(mp3.getPath(), null);
        AudioSplitter wavSplitter = AudioSplitter.createSplitter(wav.getPath(), null);

        // With the cancel flag set before splitting, the MP3 splitter writes at most one frame and
        // never creates the second part, and the WAV splitter creates no part at all.
        FileSplitter.splitCancelled = true;
        mp3Splitter.split(mp3Parts);
        wavSplitter.split(wavParts);
        assertTrue(mp3Parts.get(0).length() <= FRAME);
        assertFalse(mp3Parts.get(1).exists());
        assertFalse(wavParts.get(0).exists());

        FileSplitter.splitCancelled = false;
        SplitActivity activity = open(mp3).get();
        // With a split marked as running, back sets the cancel flag; the running mark is cleared
        // again by hand afterwards.
        FileSplitter.splitInProgress = true;
        activity.onBackPressed();
        assertTrue(FileSplitter.splitCancelled);
        FileSplitter.splitInProgress = false;
    }

    @Test
    public void unsupportedOrTooSmallFilesAreNotSplit() throws Exception {
        // An unsupported extension gives no splitter at all.
        assertNull(AudioSplitter.createSplitter(write("x.ogg", new byte[100]).getPath(), null));
        File tiny = write("tiny.mp3", mp3(3));
        try {
            // Three frames cannot be shared between two parts, and the splitter reports this as an
            // IOException with exactly this message.
            AudioSplitter.createSplitter(tiny.getPath(), null).split(FileSplitter.splitFile(tiny.getPath(), 2));
            throw new AssertionError("a file of three frames was split");
        } catch (IOException expected) {
            assertEquals("File small exception", expected.getMessage());
        }
        // Zero bytes under an .aac name: the screen shows the error status and writes no first
        // part.
        SplitActivity activity = split(write("c.aac", new byte[50000]));
        assertEquals(activity.getString(R.string.split_error),
                ((TextView) activity.findViewById(R.id.tv_split_status)).getText().toString());
        assertFalse(new File(tmp.getRoot(), "c_p_1.aac").exists());
    }

    @Test
    public void previewPlaysAPartThroughServiceMedia() throws Exception {
        // Every data source reports 65000 ms, which the screen shows as 01:05.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(65000, 0));
        SplitActivity activity = split(write("talk.mp3", mp3(100)));
        ListView list = activity.findViewById(R.id.lv_split_parts);
        // Position 1 is the second part, talk_p_2.mp3.
        list.performItemClick(null, 1, 1);
        shadowOf(Looper.getMainLooper()).idle();

        // playState reads 1 after the tap on the part, 2 after play/pause and 0 after stop.
        assertEquals(1, ServiceMedia.playState);
        assertEquals("talk_p_2.mp3", ((TextView) activity.findViewById(R.id.tv_name_song)).getText().toString());
        assertEquals("01:05", ((TextView) activity.findViewById(R.id.duration_time)).getText().toString());

        activity.findViewById(R.id.iv_control_play_pause).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(2, ServiceMedia.playState);
        activity.findViewById(R.id.iv_control_stop).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(0, ServiceMedia.playState);
    }
}
