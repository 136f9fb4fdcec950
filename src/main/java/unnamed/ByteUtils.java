/*
 * Converts between ints and little-endian byte arrays and reads fixed four-byte fields from a
 * stream, throwing IOException on a short read.
 */
package unnamed;

import java.io.FileInputStream;
import java.io.IOException;

public class ByteUtils {
    /**
     * Least significant byte first: 0x12345678 becomes {0x78, 0x56, 0x34, 0x12}.
     */
    public static byte[] toBytes4(int num) {
        byte[] bytes = new byte[4];
        bytes[3] = (byte)(num >> 24);
        bytes[2] = (byte)(num >> 16);
        bytes[1] = (byte)(num >> 8);
        bytes[0] = (byte)(num);
        return bytes;
    }

    /**
     * Keeps only the low 16 bits, low byte first, so 0x12345 yields {0x45, 0x23}.
     */
    public static byte[] toBytes2(int num) {
        byte[] bytes = new byte[2];
        bytes[1] = (byte)(num >> 8);
        bytes[0] = (byte)(num);
        return bytes;
    }

    public static long bytesToLong(byte[] bytes) {
        int value =
                (bytes[0] & 0xff) |
                        (bytes[1] & 0xff) << 8 |
                        (bytes[2] & 0xff) << 16 |
                        (bytes[3] & 0xff) << 24;
        // Unsigned: the sign-extended int is masked to its low 32 bits.
        return value & 0xFFFFFFFFL;
    }

    /**
     * Reads two bytes as an unsigned little-endian value from 0 to 65535, so {0x34, 0x12} gives
     * 4660.
     */
    public static int bytesToInt(byte[] bytes) {
        int value =
                (bytes[0] & 0xff) |
                        (bytes[1] & 0xff) << 8;
        return value;
    }

    public static String readFourCc(FileInputStream in) throws IOException {
        byte[] bytes = new byte[4];
        // A single read may return fewer bytes near the end of the stream, and any count other
        // than four is treated as a malformed file.
        if (in.read(bytes) != bytes.length) {
            throw new IOException("file format invalid");
        }
        return new String(bytes);
    }

    public static long readUnsignedInt32(FileInputStream in) throws IOException {
        byte[] bytes = new byte[4];
        if (in.read(bytes) != bytes.length) {
            throw new IOException("file format invalid");
        }
        return bytesToLong(bytes);
    }

    /**
     * b2 is sign-extended here, so the result is a signed 16-bit value: b1 0x00 with b2 0xFF gives
     * -256.
     */
    public static int makeShort(byte b1, byte b2) {
        return (b1&0xff) | b2 <<8;

    }

}
