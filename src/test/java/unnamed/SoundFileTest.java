/*
 * Tests SoundFile against small MP3 and WAV files written into a per-test temporary folder, most
 * built by the CutterAudio helper and one produced by the jump3r LAME encoder. Each test writes
 * bytes to disk, opens them with SoundFile.create, and checks the parsed format fields, frame
 * counts, frame byte offsets, per-frame gains, or the bytes that the segment writers produce.
 * Expected MP3 byte ranges come from fixed-size frames, so those checks hold only while every
 * fixture frame is MP3_FRAME bytes long.
 */
package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class SoundFileTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * Byte offset where the tests expect a CutterAudio.mp3 fixture's first counted frame;
     * frameToByteOffset(0) equals it, so the bytes before it are not counted as frames.
     */
    private static final int AUDIO_START = 30 + CutterAudio.MP3_FRAME;

    /**
     * Slices frames from..to-1 out of a fixture, assuming each frame is MP3_FRAME bytes;
     * frames(mp3, 10, 30) spans 20 frames starting 10 frames past AUDIO_START.
     */
    private byte[] frames(byte[] mp3, int from, int to) {
        return Arrays.copyOfRange(mp3, AUDIO_START + from * CutterAudio.MP3_FRAME, AUDIO_START + to * CutterAudio.MP3_FRAME);
    }

    @Test
    public void onlyMp3AndWavNamesAreRead() throws IOException {
        // Both files hold valid MP3 data, so the null results show that the name's extension, not
        // the content, decides whether a file is read.
        File ogg = CutterAudio.file(tmp.getRoot(), "a.ogg", CutterAudio.mp3(10));
        File none = CutterAudio.file(tmp.getRoot(), "record", CutterAudio.mp3(10));
        assertNull(SoundFile.create(ogg.getPath(), null));
        assertNull(SoundFile.create(none.getPath(), null));
        try {
            // The upper-case extension passes the name check, since the missing file then throws
            // instead of giving null.
            SoundFile.create(new File(tmp.getRoot(), "gone.MP3").getPath(), null);
            fail();
        } catch (FileNotFoundException expected) {
        }
        // 4000 zero bytes hold no 0xFF sync byte; an .mp3 without any frame fails with an
        // IOException, not null.
        File junk = CutterAudio.file(tmp.getRoot(), "junk.mp3", new byte[4000]);
        try {
            SoundFile.create(junk.getPath(), null);
            fail();
        } catch (IOException expected) {
        }
    }

    @Test
    public void mp3FramesSkipTagsAndResyncOverJunk() throws IOException {
        byte[] mp3 = CutterAudio.mp3(300);
        ByteArrayOutputStream withJunk = new ByteArrayOutputStream();
        withJunk.write(mp3, 0, AUDIO_START + 5 * CutterAudio.MP3_FRAME);
        // 0xFF looks like a frame sync, but the following 0x00 lacks the set high bits an MPEG
        // header needs, so the parser must skip these 3 bytes and find frame 5 again.
        withJunk.write(new byte[]{(byte) 0xFF, 0x00, 0x12}, 0, 3);
        withJunk.write(mp3, AUDIO_START + 5 * CutterAudio.MP3_FRAME, mp3.length - AUDIO_START - 5 * CutterAudio.MP3_FRAME);
        withJunk.write("TAG".getBytes(), 0, 3);
        SoundFile sf = SoundFile.create(CutterAudio.file(tmp.getRoot(), "rec.mp3", withJunk.toByteArray()).getPath(), null);

        assertEquals(300, sf.getNumFrames());
        assertEquals(44100, sf.getSampleRate());
        assertEquals(1152, sf.getSamplesPerFrame());
        assertEquals("Mono", sf.getChannelsText());
        assertEquals(128, sf.getBitRate());
        assertEquals(AUDIO_START, sf.frameToByteOffset(0));
        // Frames from 5 on sit 3 bytes later because of the inserted junk.
        assertEquals(AUDIO_START + 6 * CutterAudio.MP3_FRAME + 3, sf.frameToByteOffset(6));
        // Index 300 is one past the last frame: its offset is the end of the audio, just before
        // TAG, and larger indices give the same value.
        assertEquals(withJunk.size() - 3, sf.frameToByteOffset(300));
        assertEquals(withJunk.size() - 3, sf.frameToByteOffset(1000));
    }

    @Test
    public void mp3CutsCopyWholeFramesInOrder() throws IOException {
        byte[] mp3 = CutterAudio.mp3(100);
        SoundFile sf = SoundFile.create(CutterAudio.file(tmp.getRoot(), "rec.mp3", mp3).getPath(), null);
        File trim = tmp.newFile("t.mp3");
        // The third argument is a count, not an end: 20 frames from frame 10 give frames 10 to 29,
        // with no bytes before them.
        sf.writeSegment(trim, 10, 20);
        assertArrayEquals(frames(mp3, 10, 30), Files.readAllBytes(trim.toPath()));

        File spliced = tmp.newFile("s.mp3");
        // The second range asks for 50 frames from 90, but the file ends at frame 100, so only 10
        // are written.
        sf.writeSplicedSegments(spliced, 0, 10, 90, 50);
        ByteArrayOutputStream expected = new ByteArrayOutputStream();
        expected.write(frames(mp3, 0, 10));
        expected.write(frames(mp3, 90, 100));
        assertArrayEquals(expected.toByteArray(), Files.readAllBytes(spliced.toPath()));

        File mixed = tmp.newFile("m.mp3");
        // Overlap is allowed: frames 20 to 29 appear twice, giving 30 + 80 = 110 frames, and the
        // output re-parses as 110.
        sf.writeMixedSegments(mixed, 0, 30, 20, 80);
        expected.reset();
        expected.write(frames(mp3, 0, 30));
        expected.write(frames(mp3, 20, 100));
        assertArrayEquals(expected.toByteArray(), Files.readAllBytes(mixed.toPath()));
        assertEquals(110, SoundFile.create(mixed.getPath(), null).getNumFrames());
    }

    @Test
    public void wavReadsPcmAndWritesHeaderAndRange() throws IOException {
        byte[] wav = CutterAudio.wav(8000, 2, 10000);
        SoundFile sf = SoundFile.create(CutterAudio.file(tmp.getRoot(), "rec.wav", wav).getPath(), null);
        // A WAV frame holds 1024 samples: 10000 / 1024 rounds up to 10, the last holding 784.
        assertEquals(10, sf.getNumFrames());
        assertEquals(8000, sf.getSampleRate());
        assertEquals("Stereo", sf.getChannelsText());
        // 8000 Hz × 2 channels × 16 bits = 256000 bit/s, so 4 bytes per sample.
        assertEquals(256, sf.getBitRate());
        assertEquals(0, sf.getFrameGains()[0]);
        assertEquals(90 / 128, sf.getFrameGains()[9]);
        assertEquals(-1, sf.frameToByteOffset(3));

        File out = tmp.newFile("cut.wav");
        // Frame 0 (1024 samples, 4096 bytes) plus frame 9 onward; 5 frames from 9 would pass frame
        // 10, so the copy stops at sample 10000.
        sf.writeSplicedSegments(out, 0, 1, 9, 5);
        byte[] written = Files.readAllBytes(out.toPath());
        int pcm = 4096 + (10000 - 9216) * 4;
        assertEquals(44 + pcm, written.length);
        assertEquals("RIFF", new String(written, 0, 4));
        // The RIFF size counts everything after its own 8 bytes: 44 - 8 + pcm.
        assertEquals(36 + pcm, ByteUtils.bytesToLong(Arrays.copyOfRange(written, 4, 8)));
        assertArrayEquals(Arrays.copyOfRange(wav, 20, 36), Arrays.copyOfRange(written, 20, 36));
        assertEquals("data", new String(written, 36, 4));
        // The source PCM is its last 40000 bytes (10000 × 4), so this does not depend on the
        // source header length.
        int dataStart = wav.length - 40000;
        assertArrayEquals(Arrays.copyOfRange(wav, dataStart, dataStart + 4096), Arrays.copyOfRange(written, 44, 44 + 4096));
        assertArrayEquals(Arrays.copyOfRange(wav, dataStart + 9216 * 4, wav.length), Arrays.copyOfRange(written, 44 + 4096, written.length));
        SoundFile back = SoundFile.create(out.getPath(), null);
        // pcm is 4096 + 784 × 4 = 7232 bytes, or 1808 samples: one full frame and part of a
        // second.
        assertEquals(2, back.getNumFrames());
        assertEquals(90 / 128, back.getFrameGains()[1]);
    }

    @Test
    public void encoderOutputGivesLengthRateAndLouderGainsForLouderFrames() throws IOException {
        // One second of silence, then one second of a loud 440 Hz tone, through the recorder's encoder.
        javax.sound.sampled.AudioFormat pcm = new javax.sound.sampled.AudioFormat(44100, 16, 1, true, false);
        de.sciss.jump3r.lowlevel.LameEncoder encoder = new de.sciss.jump3r.lowlevel.LameEncoder(pcm, 64,
                de.sciss.jump3r.lowlevel.LameEncoder.CHANNEL_MODE_MONO, de.sciss.jump3r.lowlevel.LameEncoder.QUALITY_MIDDLE, false);
        byte[] in = new byte[2 * 88200];
        for (int n = 44100; n < 88200; n++) {
            short v = (short) (20000 * Math.sin(2 * Math.PI * 440 * n / 44100));
            in[2 * n] = (byte) v;
            in[2 * n + 1] = (byte) (v >> 8);
        }
        ByteArrayOutputStream mp3 = new ByteArrayOutputStream();
        byte[] out = new byte[encoder.getMP3BufferSize()];
        for (int off = 0; off < in.length; off += encoder.getPCMBufferSize()) {
            int n = encoder.encodeBuffer(in, off, Math.min(encoder.getPCMBufferSize(), in.length - off), out);
            mp3.write(out, 0, n);
        }
        // encodeFinish flushes samples still held in the encoder; without it the tail of the tone
        // would be missing.
        mp3.write(out, 0, encoder.encodeFinish(out));
        SoundFile sf = SoundFile.create(CutterAudio.file(tmp.getRoot(), "rec.mp3", mp3.toByteArray()).getPath(), null);

        assertEquals(44100, sf.getSampleRate());
        assertEquals("Mono", sf.getChannelsText());
        assertEquals(64, sf.getBitRate());
        assertEquals(2.0, sf.getNumFrames() * 1152.0 / 44100, 0.1);
        int[] gains = sf.getFrameGains();
        // Frame 20 starts at sample 23040, about 0.52 s, inside the silence; frame 50 starts at
        // 57600, about 1.31 s, inside the tone.
        assertEquals(0, gains[20]);
        assertEquals(13430 / 128, gains[50], 2);
    }

    @Test
    public void cancelledLoadKeepsFramesReadSoFar() throws IOException {
        File f = CutterAudio.file(tmp.getRoot(), "long.mp3", CutterAudio.mp3(1000));
        final double[] last = {0};
        SoundFile sf = SoundFile.create(f.getPath(), new SoundFile.SoundFileProgressListener() {
            @Override
            public boolean onLoadProgress(double fraction) {
                assertTrue(fraction > last[0] && fraction <= 1);
                last[0] = fraction;
                // Returning false once 0.3 is reached asks create to stop loading.
                return fraction < 0.3;
            }
        });
        // create still returns a SoundFile holding the frames parsed before the stop; the window
        // does not require it to land exactly at 300.
        assertTrue(sf.getNumFrames() > 250 && sf.getNumFrames() < 500);
    }
}
