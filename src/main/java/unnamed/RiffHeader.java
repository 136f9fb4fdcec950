/*
 * Reads and writes the 12-byte RIFF header of a WAV file: the tag "RIFF", a four-byte
 * little-endian size and the tag "WAVE". readFrom checks both tags before it stores the size, and
 * writeTo writes whatever size was last set or read.
 */
package unnamed;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Arrays;

public class RiffHeader {

    private long riffSize;

    public void writeTo(FileOutputStream out) throws IOException {
        out.write("RIFF".getBytes());
        // The cast keeps the low 32 bits, which is all the size field holds.
        out.write(ByteUtils.toBytes4((int)(riffSize)));
        out.write("WAVE".getBytes());
    }

    public void readFrom(FileInputStream in) throws IOException {
        byte[] bytes = new byte[12];
        int count = in.read(bytes);
        if (count != 12) {
            throw new IOException("invalid RIFF header: " + count);
        }
        String riffString = new String(Arrays.copyOfRange(bytes, 0, 4));
        if (!riffString.equals("RIFF")) {
            throw new IOException("not start with RIFF string: " + riffString);
        }
        String waveString = new String(Arrays.copyOfRange(bytes, 8, 12));
        if (!waveString.equals("WAVE")) {
            throw new IOException("not end with WAVE string: " + waveString);
        }
        // The size is read as unsigned, so values above 2147483647 stay positive.
        riffSize = ByteUtils.bytesToLong(Arrays.copyOfRange(bytes, 4, 8));
    }

    public void setRiffSize(long riffSize) {
        this.riffSize = riffSize;
    }
}
