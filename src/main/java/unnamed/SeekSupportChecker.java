package unnamed;

import android.content.SharedPreferences;
import android.media.MediaPlayer;
import android.os.Build;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;

/**
 * Finds out once per device build whether MediaPlayer plays a byte range of an MP3 file as a
 * stream of its own: a file of silent MPEG-1 Layer III frames is written, its second half is
 * opened as a range, and the player's duration must match that half. Any failure means no.
 */
public class SeekSupportChecker {

    private static final String KEY_BUILD = "seek_test_build";
    private static final String KEY_RESULT = "seek_test_result";
    private static final int FRAMES = 100;
    // 128 kbps, 44100 Hz, no padding, mono: 417 bytes per frame of 1152 samples.
    private static final int FRAME_LENGTH = 417;

    public static boolean check(SharedPreferences prefs) {
        String build = Build.FINGERPRINT;
        // The result is cached per Build.FINGERPRINT, so a system update runs the test again. A
        // null fingerprint never matches and runs it every time.
        if (build != null && build.equals(prefs.getString(KEY_BUILD, null))) {
            return prefs.getBoolean(KEY_RESULT, false);
        }
        boolean result = runTest();
        // A false result is stored too, so a failing device is not tested again on the same build.
        prefs.edit().putString(KEY_BUILD, build).putBoolean(KEY_RESULT, result).apply();
        return result;
    }

    private static boolean runTest() {
        File file = null;
        MediaPlayer player = null;
        FileInputStream in = null;
        try {
            file = File.createTempFile("seektest", ".mp3");
            byte[] frame = new byte[FRAME_LENGTH];
            // Only the four header bytes are set. The rest of each frame stays zero.
            frame[0] = (byte) 0xFF;
            frame[1] = (byte) 0xFB;
            frame[2] = (byte) 0x90;
            frame[3] = (byte) 0xC0;
            FileOutputStream out = new FileOutputStream(file);
            for (int i = 0; i < FRAMES; i++) {
                out.write(frame);
            }
            out.close();
            in = new FileInputStream(file);
            player = new MediaPlayer();
            // The range starts and runs 417 * 100 / 2 = 20850 bytes, which is the last 50 frames.
            player.setDataSource(in.getFD(), (long) FRAME_LENGTH * FRAMES / 2, (long) FRAME_LENGTH * FRAMES / 2);
            player.prepare();
            // 1000 * 1152 * 100 / 2 / 44100 = 1306 ms in integer math; the product 115200000 still
            // fits in an int.
            int expectedMs = 1000 * 1152 * FRAMES / 2 / 44100;
            // A player that ignored the range would report about 2612 ms for the whole file and
            // fail.
            return Math.abs(player.getDuration() - expectedMs) < 200;
        } catch (Exception e) {
            return false;
        } finally {
            if (player != null) {
                player.release();
            }
            try {
                if (in != null) {
                    in.close();
                }
            } catch (Exception ignored) {
            }
            if (file != null) {
                file.delete();
            }
        }
    }
}
