/*
 * Reads and writes the "fmt " chunk of a WAV file: an eight-byte header made of the tag and a
 * little-endian body size, then the format fields at fixed offsets. writeTo always declares a
 * 16-byte body and writes exactly those six fields. readFrom accepts a body of up to 1000 bytes,
 * reads all of it so the stream ends past the chunk, and parses the first 16 bytes.
 */
package unnamed;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Arrays;

public class WavFmtChunk {
    private int audioFormat;
    private int numChannels;
    private long sampleRate;
    private long byteRate;
    private int blockAlign;
    private int bitsPerSample;

    public void writeTo(FileOutputStream out) throws IOException {
        out.write("fmt ".getBytes());
        out.write(ByteUtils.toBytes4(16));
        out.write(ByteUtils.toBytes2(audioFormat));
        out.write(ByteUtils.toBytes2(numChannels));
        // The cast keeps the low 32 bits, so values up to 4294967295 are written back unchanged.
        out.write(ByteUtils.toBytes4((int)(sampleRate)));
        out.write(ByteUtils.toBytes4((int)(byteRate)));
        out.write(ByteUtils.toBytes2((blockAlign)));
        out.write(ByteUtils.toBytes2(bitsPerSample));
    }

    public void readFrom(FileInputStream in) throws IOException {
        byte[] bytes = new byte[8];
        int count = in.read(bytes);
        if (count != bytes.length) {
            throw new IOException("invalid fmt header: " + count);
        }
        String fmtString = new String(Arrays.copyOfRange(bytes, 0, 4));
        if (!fmtString.equals("fmt ")) {
            throw new IOException("not start with fmt string: " + fmtString);
        }
        long fmtSize = ByteUtils.bytesToLong(Arrays.copyOfRange(bytes, 4, 8));
        // Checked before any body is read, which caps the buffer allocated below; a size field
        // above 1000 is rejected.
        if (fmtSize > 1000) {
            throw new IOException("invalid fmt length: " + fmtSize);
        }

        bytes = new byte[(int)fmtSize];
        count = in.read(bytes);
        if (count != bytes.length) {
            throw new IOException("invalid fmt data: " + count);
        }

        // Offsets 0 to 16 hold the format and channel count as two-byte fields, the sample rate
        // and byte rate as four-byte unsigned fields, then block align and bits per sample.
        audioFormat = ByteUtils.bytesToInt(Arrays.copyOfRange(bytes, 0, 2));
        numChannels = ByteUtils.bytesToInt(Arrays.copyOfRange(bytes, 2, 4));
        sampleRate = ByteUtils.bytesToLong(Arrays.copyOfRange(bytes, 4, 8));
        byteRate = ByteUtils.bytesToLong(Arrays.copyOfRange(bytes, 8, 12));
        blockAlign = ByteUtils.bytesToInt(Arrays.copyOfRange(bytes, 12, 14));
        bitsPerSample = ByteUtils.bytesToInt(Arrays.copyOfRange(bytes, 14, 16));
    }

    public int getAudioFormat() {
        return audioFormat;
    }

    public void setAudioFormat(int audioFormat) {
        this.audioFormat = audioFormat;
    }

    public int getNumChannels() {
        return numChannels;
    }

    public long getSampleRate() {
        return sampleRate;
    }

    public void setByteRate(long byteRate) {
        this.byteRate = byteRate;
    }

    public int getBlockAlign() {
        return blockAlign;
    }

    public void setBlockAlign(int blockAlign) {
        this.blockAlign = blockAlign;
    }

    public int getBitsPerSample() {
        return bitsPerSample;
    }

    public void setBitsPerSample(int bitsPerSample) {
        this.bitsPerSample = bitsPerSample;
    }
}
