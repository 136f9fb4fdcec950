/*
 * Robolectric tests for two boundaries. First, four-byte little-endian sizes are read as unsigned
 * longs, and a fmt chunk whose size has the top bit set is refused with an IOException. Second,
 * duration text switches to hours at exactly 3600000 ms, and a path with no metadata gives
 * "00:00".
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.media.MediaMetadataRetriever;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;

@RunWith(RobolectricTestRunner.class)
public class RecordingSlipsTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private File write(byte[] bytes) throws IOException {
        File file = folder.newFile();
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(bytes);
        }
        return file;
    }

    @Test
    public void fourByteSizesReadUnsignedAndAHugeFmtSizeIsRejected() throws IOException {
        // Little-endian: F0 FF FF FF gives 0xFFFFFFF0, and a top byte of 0x80 gives 2147483648 as
        // a positive long rather than a negative int.
        assertEquals(0xFFFFFFF0L, ByteUtils.bytesToLong(new byte[]{(byte) 0xF0, -1, -1, -1}));
        assertEquals(0x80000000L, ByteUtils.bytesToLong(new byte[]{0, 0, 0, (byte) 0x80}));

        // "fmt " with a size of 2^31: refused as too long, not read into a negative-sized buffer.
        File corrupt = write(new byte[]{'f', 'm', 't', ' ', 0, 0, 0, (byte) 0x80});
        // The file holds only the 8-byte header, so the refusal has to come from the size field
        // alone.
        try (FileInputStream in = new FileInputStream(corrupt)) {
            new WavFmtChunk().readFrom(in);
            fail();
        } catch (IOException e) {
            assertTrue(e.getMessage(), e.getMessage().startsWith("invalid fmt length"));
        }
    }

    @Test
    public void durationTextSwitchesToHoursAtExactlyOneHour() {
        // The shadow hands these duration strings, in milliseconds, to any retriever that is set
        // to these paths.
        ShadowMediaMetadataRetriever.addMetadata("/rec/hour.mp3", MediaMetadataRetriever.METADATA_KEY_DURATION, "3600000");
        ShadowMediaMetadataRetriever.addMetadata("/rec/short.mp3", MediaMetadataRetriever.METADATA_KEY_DURATION, "3599000");
        assertEquals("01:00:00", RecordingController.getDurationText("/rec/hour.mp3"));
        assertEquals("59:59", RecordingController.getDurationText("/rec/short.mp3"));
        assertEquals("00:00", RecordingController.getDurationText("/rec/missing.mp3"));
    }
}
