package unnamed;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.Locale;

import de.sciss.jump3r.mp3.MP3Data;
import de.sciss.jump3r.mp3.VBRTag;
import de.sciss.jump3r.mpg.Common;
import de.sciss.jump3r.mpg.Interface;
import de.sciss.jump3r.mpg.MPGLib;

/**
 * A recording opened for the cutter: the frames of an MP3 file (Layer III, frames kept whole) or
 * of a 16-bit PCM WAV file (pseudo-frames of WAV_SAMPLES_PER_FRAME samples), with one gain value
 * per frame for the waveform. Cuts are written in the input's own format.
 */
public class SoundFile {

    public interface SoundFileProgressListener {
        /** fractionComplete runs from 0 to 1; returning false cancels the load. */
        boolean onLoadProgress(double fractionComplete);
    }

    private static final int WAV_SAMPLES_PER_FRAME = 1024;

    /** Mp3Splitter's sample rates for a header's MPEG version bits (3 MPEG 1, 2 MPEG 2, 0 MPEG 2.5). */
    private static int[] sampleRates(int version) {
        // mp3FrameLength rejects version 1 before any rate is looked up, so it never reaches this
        // table.
        return version == 3 ? Mp3Splitter.sampleRatesV1
                : version == 2 ? Mp3Splitter.sampleRatesV2 : Mp3Splitter.sampleRatesV25;
    }

    private final File file;
    private final boolean mp3;
    private int numFrames;
    /**
     * The arrays start at 256 entries and are doubled in addFrame.
     */
    private int[] frameOffsets = new int[256];
    private int[] frameLengths = new int[256];
    private int[] frameGains = new int[256];
    private int sampleRate;
    private int channels;
    private int samplesPerFrame;
    private long totalBytes;
    // WAV only
    private WavFmtChunk wavFormat;
    private long dataOffset;
    private long numSamples;

    private SoundFile(File file, boolean mp3) {
        this.file = file;
        this.mp3 = mp3;
    }

    /**
     * Opens an .mp3 or .wav file. Gives null for a name without an extension or with another one.
     * A cancelled load gives the frames read so far.
     */
    public static SoundFile create(String path, SoundFileProgressListener listener) throws IOException {
        File f = new File(path);
        // The name is lower-cased, so ".MP3" is accepted. Only the last dot part counts, and
        // "song." has no extension because split drops the trailing empty part.
        String[] components = f.getName().toLowerCase(Locale.getDefault()).split("\\.");
        if (components.length < 2) {
            return null;
        }
        String ext = components[components.length - 1];
        if (!ext.equals("mp3") && !ext.equals("wav")) {
            return null;
        }
        // Checked only after the extension, so an unknown extension gives null even for a missing
        // file.
        if (!f.exists()) {
            throw new FileNotFoundException(path);
        }
        SoundFile soundFile = new SoundFile(f, ext.equals("mp3"));
        if (soundFile.mp3) {
            soundFile.readMp3(listener);
        } else {
            soundFile.readWav(listener);
        }
        return soundFile;
    }

    public int getNumFrames() {
        return numFrames;
    }

    public int getSamplesPerFrame() {
        return samplesPerFrame;
    }

    public int[] getFrameGains() {
        return frameGains;
    }

    public int getSampleRate() {
        return sampleRate;
    }

    public String getChannelsText() {
        switch (channels) {
            case 1:
                return "Mono";
            case 2:
                return "Stereo";
            default:
                return channels + " channels";
        }
    }

    /** Average bitrate in kbps. */
    public int getBitRate() {
        if (numFrames == 0 || sampleRate == 0) {
            return 0;
        }
        // For WAV the exact sample count is used, because the last pseudo-frame may be short. 1000
        // MP3 frames of 1152 samples at 44100 Hz make 26.12 s; 417000 bytes then give 127.7,
        // rounded to 128 kbps.
        double seconds = (double) (mp3 ? (long) numFrames * samplesPerFrame : numSamples) / sampleRate;
        return (int) (totalBytes * 8 / seconds / 1000 + 0.5);
    }

    /**
     * Byte offset of a frame in the file, so a range of whole MP3 frames can be played alone.
     * A frame at or past the end gives the end of the last frame; WAV data gives -1.
     */
    public int frameToByteOffset(int frame) {
        if (!mp3 || frame < 0 || numFrames == 0) {
            return -1;
        }
        if (frame >= numFrames) {
            // A range that reaches the end still gets an end offset.
            return frameOffsets[numFrames - 1] + frameLengths[numFrames - 1];
        }
        return frameOffsets[frame];
    }

    public void writeSegment(File outputFile, int startFrame, int numFrames) throws IOException {
        writeSegments(outputFile, new int[]{startFrame, numFrames});
    }

    /** Writes the first range and then the second one. */
    public void writeSplicedSegments(File outputFile, int startFrame1, int numFrames1, int startFrame2, int numFrames2) throws IOException {
        writeSegments(outputFile, new int[]{startFrame1, numFrames1, startFrame2, numFrames2});
    }

    /** Writes the first range and then the second one; the ranges may overlap. */
    public void writeMixedSegments(File outputFile, int startFrame1, int numFrames1, int startFrame2, int numFrames2) throws IOException {
        // Writes exactly the same bytes as writeSplicedSegments. An overlapping part is copied
        // twice.
        writeSegments(outputFile, new int[]{startFrame1, numFrames1, startFrame2, numFrames2});
    }

    private void addFrame(int offset, int length, int gain) {
        // When full, the capacity doubles: 256, 512, 1024 and so on.
        if (numFrames == frameOffsets.length) {
            int size = numFrames * 2;
            frameOffsets = java.util.Arrays.copyOf(frameOffsets, size);
            frameLengths = java.util.Arrays.copyOf(frameLengths, size);
            frameGains = java.util.Arrays.copyOf(frameGains, size);
        }
        frameOffsets[numFrames] = offset;
        frameLengths[numFrames] = length;
        frameGains[numFrames] = gain;
        numFrames++;
        // Only frame bytes are counted, so tags and skipped bytes do not raise the bitrate.
        totalBytes += length;
    }

    /**
     * Walks the Layer III frame headers after any ID3v2 tag. A Xing/Info/VBRI tag frame is skipped.
     * Each frame is decoded (jump3r's mpglib) and its gain is the RMS of its samples; the decoder
     * hands out a frame's samples when it is given the next frame.
     */
    private void readMp3(SoundFileProgressListener listener) throws IOException {
        long fileSize = file.length();
        Common common = new Common();
        Interface decoderInterface = new Interface();
        decoderInterface.setModules(new VBRTag(), common);
        MPGLib decoder = new MPGLib();
        decoder.setModules(decoderInterface, common);
        MPGLib.mpstr_tag decoderState = decoder.hip_decode_init();
        short[] left = new short[1152];
        short[] right = new short[1152];
        MP3Data mp3Data = new MP3Data();
        DataInputStream in = new DataInputStream(new BufferedInputStream(new FileInputStream(file), 65536));
        try {
            long pos = 0;
            byte[] head = new byte[10];
            in.readFully(head, 0, 4);
            if (head[0] == 'I' && head[1] == 'D' && head[2] == '3') {
                in.readFully(head, 4, 6);
                // The ID3v2 size keeps 7 bits per byte. For example, bytes 00 00 02 01 give 2 << 7
                // | 1 = 257.
                int tagSize = ((head[6] & 0x7f) << 21) | ((head[7] & 0x7f) << 14)
                        | ((head[8] & 0x7f) << 7) | (head[9] & 0x7f);
                // This flag marks a 10-byte footer after the tag.
                if ((head[5] & 0x10) != 0) {
                    tagSize += 10;
                }
                in.skipBytes(tagSize);
                // The 10-byte tag header is added to pos, so frame offsets stay file offsets.
                pos = 10 + tagSize;
                in.readFully(head, 0, 4);
            }
            byte[] frame = new byte[2048];
            int version = -1;
            boolean first = true;
            while (true) {
                int length = mp3FrameLength(head, version);
                // If no header is found, one byte is slid in at a time. EOFException from readByte
                // ends the walk.
                if (length <= 0) {
                    // Not a header: slide one byte.
                    System.arraycopy(head, 1, head, 0, 3);
                    head[3] = in.readByte();
                    pos++;
                    continue;
                }
                System.arraycopy(head, 0, frame, 0, 4);
                // The longest Layer III frame is 1441 bytes (320 kbps at 32000 Hz), so 2048 holds
                // any frame. A frame cut short by the end of the file throws here before it is
                // added, so it is dropped.
                in.readFully(frame, 4, length - 4);
                // After the first frame, mp3FrameLength only accepts this version and this sample
                // rate.
                version = (head[1] >> 3) & 3;
                boolean mono = ((head[3] >> 6) & 3) == 3;
                // A protection bit of 0 means a 2-byte CRC follows the header.
                int sideInfo = 4 + ((head[1] & 1) == 0 ? 2 : 0);
                int sideInfoLength = version == 3 ? (mono ? 17 : 32) : (mono ? 9 : 17);
                if (first) {
                    first = false;
                    sampleRate = sampleRates(version)[(head[2] >> 2) & 3];
                    channels = mono ? 1 : 2;
                    samplesPerFrame = version == 3 ? 1152 : 576;
                    // A Xing or Info tag sits right after the side info; VBRI sits at byte 36.
                    // Such a frame is not added, so it is never cut or counted.
                    String tag = new String(frame, sideInfo + sideInfoLength, 4, "ISO-8859-1");
                    String vbri = new String(frame, 36, 4, "ISO-8859-1");
                    if (!tag.equals("Xing") && !tag.equals("Info") && !vbri.equals("VBRI")) {
                        addFrame((int) pos, length, 0);
                    }
                } else {
                    addFrame((int) pos, length, 0);
                }
                // True only when this frame was just added, so a tag frame is never decoded.
                if (numFrames > 0 && frameOffsets[numFrames - 1] == pos) {
                    int samples = 0;
                    try {
                        samples = decoder.hip_decode1_headers(decoderState, frame, length, left, right, mp3Data);
                    } catch (RuntimeException badFrame) {
                        // The frame keeps gain 0.
                    }
                    // The decoder returns the previous frame's samples, so the gain goes to
                    // numFrames - 2. RMS / 128 takes full scale (32767) to 255.
                    if (samples > 0 && numFrames > 1) {
                        double sum = 0;
                        for (int i = 0; i < samples; i++) {
                            sum += (double) left[i] * left[i] + (mono ? 0 : (double) right[i] * right[i]);
                        }
                        // RMS of the frame, scaled to 0..256 as for WAV.
                        frameGains[numFrames - 2] = (int) (Math.sqrt(sum / (mono ? samples : 2 * samples)) / 128);
                    }
                }
                pos += length;
                // Progress is reported every 100 frames. A false answer keeps the frames read so
                // far.
                if (listener != null && numFrames % 100 == 0 && !listener.onLoadProgress((double) pos / fileSize)) {
                    break;
                }
                in.readFully(head, 0, 4);
            }
        } catch (EOFException end) {
            // The last whole frame has been read.
        } finally {
            in.close();
            decoder.hip_decode_exit(decoderState);
        }
        if (numFrames > 1) {
            // No next frame ever pushes out the last frame's samples, so it copies the gain before
            // it.
            frameGains[numFrames - 1] = frameGains[numFrames - 2];
        }
        // An empty file gives zero frames without an error.
        if (numFrames == 0 && fileSize > 0) {
            throw new IOException("No MP3 frames found in " + file.getName());
        }
    }

    /**
     * Length of the Layer III frame whose header is in head, or 0 if head is no such header (or is
     * of another MPEG version than the frames before it).
     */
    private int mp3FrameLength(byte[] head, int expectedVersion) {
        // A header starts with 11 set sync bits.
        if ((head[0] & 0xff) != 0xff || (head[1] & 0xe0) != 0xe0) {
            return 0;
        }
        int version = (head[1] >> 3) & 3;
        int layer = (head[1] >> 1) & 3;
        int bitrateIndex = (head[2] >> 4) & 0xf;
        int rateIndex = (head[2] >> 2) & 3;
        // Version 1 is reserved and layer bits 01 mean Layer III. Rate index 3 is reserved, and
        // bitrate 0 (free format) and 15 are refused.
        if (version == 1 || layer != 1 || rateIndex == 3 || bitrateIndex == 0 || bitrateIndex == 15) {
            return 0;
        }
        // Locking onto the first frame's version and rate skips false sync bytes inside audio
        // data.
        if (expectedVersion >= 0 && (version != expectedVersion || sampleRates(version)[rateIndex] != sampleRate)) {
            return 0;
        }
        int rate = sampleRates(version)[rateIndex];
        int padding = (head[2] >> 1) & 1;
        if (version == 3) {
            // A table value of 128 at 44100 Hz gives 144000 * 128 / 44100 = 417 bytes, plus
            // padding.
            return 144000 * Mp3Splitter.bitratesV1Layer3[bitrateIndex] / rate + padding;
        }
        // MPEG 2 and 2.5 frames hold 576 samples, so the factor is half.
        return 72000 * Mp3Splitter.bitratesV2Layer3[bitrateIndex] / rate + padding;
    }

    /** Reads the RIFF and fmt headers, finds the data chunk and measures each pseudo-frame. */
    private void readWav(SoundFileProgressListener listener) throws IOException {
        FileInputStream in = new FileInputStream(file);
        try {
            new RiffHeader().readFrom(in);
            wavFormat = new WavFmtChunk();
            wavFormat.readFrom(in);
            // Only audio format 1 (PCM) at 16 bits is read.
            if (wavFormat.getAudioFormat() != 1 || wavFormat.getBitsPerSample() != 16 || wavFormat.getNumChannels() < 1) {
                throw new IOException("Only 16-bit PCM WAV is supported");
            }
            long dataSize;
            while (true) {
                String id = ByteUtils.readFourCc(in);
                // Chunk sizes are unsigned 32-bit values.
                dataSize = ByteUtils.readUnsignedInt32(in) & 0xffffffffL;
                if (id.equals("data")) {
                    break;
                }
                // Chunks other than "data" are skipped. An odd size is followed by one pad byte.
                in.getChannel().position(in.getChannel().position() + dataSize + (dataSize & 1));
            }
            dataOffset = in.getChannel().position();
            // A size header that claims more than the file holds is clamped to the bytes actually
            // there.
            dataSize = Math.min(dataSize, file.length() - dataOffset);
            channels = wavFormat.getNumChannels();
            sampleRate = (int) wavFormat.getSampleRate();
            samplesPerFrame = WAV_SAMPLES_PER_FRAME;
            // Each sample takes 2 bytes per channel. In stereo a pseudo-frame is 1024 * 4 = 4096
            // bytes.
            int blockAlign = 2 * channels;
            numSamples = dataSize / blockAlign;

            DataInputStream data = new DataInputStream(new BufferedInputStream(in, 65536));
            byte[] buffer = new byte[samplesPerFrame * blockAlign];
            for (long done = 0; done < numSamples; ) {
                // The last pseudo-frame may hold fewer than 1024 samples.
                int samples = (int) Math.min(samplesPerFrame, numSamples - done);
                int bytes = samples * blockAlign;
                data.readFully(buffer, 0, bytes);
                double sum = 0;
                for (int i = 0; i < bytes; i += 2) {
                    // Little-endian order. The cast to short restores the sign. The gain below
                    // averages over all channels.
                    int v = (short) ((buffer[i] & 0xff) | (buffer[i + 1] << 8));
                    sum += (double) v * v;
                }
                // RMS of the frame, scaled to 0..256.
                addFrame((int) (dataOffset + done * blockAlign), bytes, (int) (Math.sqrt(sum / (bytes / 2)) / 128));
                done += samples;
                if (listener != null && numFrames % 100 == 0 && !listener.onLoadProgress((double) done / numSamples)) {
                    break;
                }
            }
        } finally {
            in.close();
        }
    }

    /** ranges holds (start frame, frame count) pairs, written one after the other. */
    private void writeSegments(File outputFile, int[] ranges) throws IOException {
        long length = 0;
        for (int i = 0; i < ranges.length; i += 2) {
            // Clamps each pair and rewrites it as (start, end). With 100 frames, (-5, 20) becomes
            // (0, 15).
            int start = Math.max(0, Math.min(ranges[i], numFrames));
            int end = Math.max(start, Math.min(ranges[i] + ranges[i + 1], numFrames));
            ranges[i] = start;
            ranges[i + 1] = end;
            if (end > start) {
                // This is the sum of the ranges' byte spans. For WAV it becomes the data chunk
                // size.
                length += (long) frameOffsets[end - 1] + frameLengths[end - 1] - frameOffsets[start];
            }
        }
        RandomAccessFile in = new RandomAccessFile(file, "r");
        FileOutputStream out = new FileOutputStream(outputFile);
        try {
            // MP3 output is the raw frames only, with no ID3 or Xing tag.
            if (!mp3) {
                RiffHeader riff = new RiffHeader();
                // 36 plus the data bytes is the RIFF size for a header whose fmt chunk body is 16
                // bytes.
                riff.setRiffSize(36 + length);
                riff.writeTo(out);
                wavFormat.writeTo(out);
                out.write("data".getBytes());
                out.write(ByteUtils.toBytes4((int) length));
            }
            byte[] buffer = new byte[65536];
            for (int i = 0; i < ranges.length; i += 2) {
                if (ranges[i + 1] <= ranges[i]) {
                    continue;
                }
                long from = frameOffsets[ranges[i]];
                // Copies the whole span from the first frame's start to the last frame's end,
                // including any non-frame bytes between them.
                long left = (long) frameOffsets[ranges[i + 1] - 1] + frameLengths[ranges[i + 1] - 1] - from;
                in.seek(from);
                while (left > 0) {
                    int n = in.read(buffer, 0, (int) Math.min(buffer.length, left));
                    if (n < 0) {
                        throw new EOFException(file.getName());
                    }
                    out.write(buffer, 0, n);
                    left -= n;
                }
            }
            // The data is synced to disk before close, so a full disk shows up here.
            out.getFD().sync();
        } catch (IOException e) {
            // valueOf turns a null message into "null" rather than throwing.
            String message = String.valueOf(e.getMessage());
            if (message.contains("ENOSPC") || message.contains("No space left on device")) {
                throw new IOException("No space left on device", e);
            }
            throw e;
        } finally {
            in.close();
            out.close();
        }
    }
}
