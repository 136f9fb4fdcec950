package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/** Builds recordings for the cutter's tests. */
public class CutterAudio {

    /** MPEG-1 Layer III, 128 kbps, 44100 Hz, mono, no CRC: 417 bytes and 1152 samples a frame. */
    public static final int MP3_FRAME = 417;

    /** One frame of silence (empty side info); index goes into every other byte. */
    public static byte[] mp3Frame(int index) {
        // 128000 bit/s * 1152 / 8 / 44100 = 417.96, floored to 417 bytes because no padding bit is
        // set.
        byte[] f = new byte[MP3_FRAME];
        f[0] = (byte) 0xFF;
        f[1] = (byte) 0xFB;
        f[2] = (byte) 0x90;
        f[3] = (byte) 0xC0;
        // Bytes 4 to 20 are the 17-byte mono side info and stay zero. The index, cut to its low
        // byte, fills the rest, so frames 256 apart are identical.
        for (int i = 21; i < MP3_FRAME; i++) {
            f[i] = (byte) index;
        }
        return f;
    }

    /** An MP3 of n frames, after an ID3v2 tag and a LAME "Info" frame. */
    public static byte[] mp3(int frames) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // ID3v2.3 header whose syncsafe size is 20, followed by 20 zero bytes. The tag is 30
        // bytes, the Info frame follows it, and audio frames start at 30 + 417 = 447.
        byte[] id3 = {'I', 'D', '3', 3, 0, 0, 0, 0, 0, 20};
        out.write(id3, 0, 10);
        out.write(new byte[20], 0, 20);
        byte[] info = mp3Frame(0);
        // Offset 21, right after the side info, is where the Info tag sits in a mono MPEG-1 frame.
        System.arraycopy("Info".getBytes(), 0, info, 21, 4);
        out.write(info, 0, MP3_FRAME);
        for (int i = 0; i < frames; i++) {
            out.write(mp3Frame(i), 0, MP3_FRAME);
        }
        return out.toByteArray();
    }

    /** 16-bit PCM; every sample of the 1024-sample frame k has the value k * 10. */
    public static byte[] wav(int rate, int channels, int samples) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        int data = samples * channels * 2;
        // RIFF size is the file length minus 8: 4 (WAVE) + 24 (fmt) + 12 (LIST) + 8 (data header)
        // = 48 = 36 + 12, plus the data.
        write(out, "RIFF", 36 + 12 + data);
        out.write('W'); out.write('A'); out.write('V'); out.write('E');
        write(out, "fmt ", 16);
        short2(out, 1); short2(out, channels);
        int4(out, rate); int4(out, rate * channels * 2);
        short2(out, channels * 2); short2(out, 16);
        // An empty-bodied LIST chunk between fmt and data, so a reader must skip chunks it does
        // not know.
        write(out, "LIST", 4);
        int4(out, 0);
        write(out, "data", data);
        for (int n = 0; n < samples; n++) {
            for (int c = 0; c < channels; c++) {
                // Each sample takes the value of its frame n / 1024: samples 0 to 1023 are 0, and
                // 1024 to 2047 are 10.
                short2(out, (n / 1024) * 10);
            }
        }
        return out.toByteArray();
    }

    public static File file(File dir, String name, byte[] bytes) throws IOException {
        File f = new File(dir, name);
        dir.mkdirs();
        FileOutputStream out = new FileOutputStream(f);
        out.write(bytes);
        out.close();
        return f;
    }

    private static void write(ByteArrayOutputStream out, String id, int size) {
        byte[] b = id.getBytes();
        out.write(b, 0, 4);
        int4(out, size);
    }

    /**
     * Little-endian, so 0x12345678 is written as 78 56 34 12.
     */
    private static void int4(ByteArrayOutputStream out, int v) {
        short2(out, v & 0xffff);
        short2(out, (v >> 16) & 0xffff);
    }

    private static void short2(ByteArrayOutputStream out, int v) {
        out.write(v & 0xff);
        out.write((v >> 8) & 0xff);
    }
}
