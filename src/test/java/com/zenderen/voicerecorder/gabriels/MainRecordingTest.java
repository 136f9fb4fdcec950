/*
 * Drives the recorder's main screen end to end under Robolectric. Each test opens MainActivity,
 * taps its views and feeds the Mic source a counted number of samples. It then checks the file
 * written, the database row, the dialogs, the toasts and the started intents. The microphone and
 * the background recorder meet only through Mic's two counters, so give and waitFor are how a test
 * knows the recorder thread has caught up. setUp clears static state in the recorder classes
 * before each test, and tearDown stops any recording left running, because those statics outlive a
 * test's application. Main-thread work runs only when idle is called.
 */
package com.zenderen.voicerecorder.gabriels;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.android.misoundrecorder.RecorderPreference;
import com.android.misoundrecorder.RecorderService;
import com.zenderen.voicerecorder.gabriels.soundvisualizer.RecorderVisualizerView;
import com.zenderen.voicerecorder.gabriels.wav.RecordServiceWAV;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileInputStream;
import java.io.RandomAccessFile;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import unnamed.RecordItem;
import unnamed.RecordingController;
import unnamed.RiffHeader;
import unnamed.VoiceDatabaseHelper;
import unnamed.WavFmtChunk;

/** The main screen's jobs, driven through its views with Robolectric as the device. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class MainRecordingTest {

    /** The microphone: a square wave of +-4000, as many samples as the test gives it. */
    static class Mic implements ShadowAudioRecord.AudioRecordSource {
        /**
         * Samples the mic may still hand out; each read takes from it, and at zero the mic returns
         * empty reads.
         */
        final AtomicInteger budget = new AtomicInteger();
        /**
         * Counts reads that found nothing left; a rise after the budget reaches zero shows the
         * recorder finished the last batch and asked again.
         */
        final AtomicInteger idleReads = new AtomicInteger();
        /**
         * Sample index across all reads, so the wave keeps its phase from one batch to the next.
         */
        int t;

        @Override
        public int readInShortArray(short[] buffer, int offset, int size, boolean blocking) {
            // A read gets at most what is left: asking for 2048 with 1000 left returns 1000
            // samples, and the next read returns 0.
            int n = Math.min(size, budget.get());
            if (n <= 0) {
                idleReads.incrementAndGet();
                return 0;
            }
            for (int i = 0; i < n; i++, t++) {
                // 50 samples at +4000 then 50 at -4000 make a period of 100 samples, which is 441
                // Hz at 44100 samples per second.
                buffer[offset + i] = (short) ((t / 50) % 2 == 0 ? 4000 : -4000);
            }
            budget.addAndGet(-n);
            return n;
        }

        /** Gives n samples and waits until the recorder has taken and handled them. */
        void give(int n) throws InterruptedException {
            // set, not add, so any unused rest of an earlier budget is replaced.
            budget.set(n);
            waitFor(() -> budget.get() == 0);
            // A zero budget only proves the samples were read; the next empty read proves the
            // recorder looped back after handling them.
            int idle = idleReads.get();
            waitFor(() -> idleReads.get() > idle);
        }
    }

    interface Condition {
        boolean holds();
    }

    static void waitFor(Condition condition) throws InterruptedException {
        // At most 2000 checks 10 ms apart, about 20 seconds, before the assertion fails.
        for (int i = 0; i < 2000 && !condition.holds(); i++) {
            Thread.sleep(10);
        }
        assertTrue("timed out", condition.holds());
    }

    private Application app;
    private Mic mic;
    private ActivityController<MainActivity> controller;
    private MainActivity activity;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO, Manifest.permission.POST_NOTIFICATIONS,
                Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // Arguments are the path and the total, free and available block counts; 1 << 20 available
        // blocks at Robolectric's 4096-byte block size is 4 GiB, the figure the storage label
        // shows.
        ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 2 << 20, 1 << 20, 1 << 20);
        mic = new Mic();
        // Every AudioRecord the recorder creates reads from this test's Mic.
        ShadowAudioRecord.setSourceProvider(record -> mic);
        // Static state left by an earlier test's application.
        setStatic(VoiceDatabaseHelper.class, "instance", null);
        setStatic(RecordServiceWAV.class, "instance", null);
        setStatic(RecordServiceWAV.class, "fileName", null);
        RecordingController.recorder = null;
        RecordingController.currentFile = null;
        RecordingController.bookmarks = null;
        // RecorderService goes back to stopped, with no file and zero elapsed seconds.
        RecorderService.setRecording(false);
        RecorderService.setFilePath(null);
        RecorderService.recordingState = RecorderService.STATE_STOP;
        RecorderService.elapsedSeconds = 0;
        RecorderService.isCantCalFreeSpace = false;
    }

    @After
    public void tearDown() {
        // The timer is cancelled so no tick runs into the next test, and a recording still running
        // is stopped so its thread ends.
        RecordingController.cancelTimer();
        if (RecorderService.isRecording()) {
            RecordingController.stopRecording(app);
        }
    }

    static void setStatic(Class<?> type, String name, Object value) throws Exception {
        // getDeclaredField finds only fields declared on that class, not inherited ones;
        // setAccessible lets private fields be written.
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        field.set(null, value);
    }

    private void open() {
        // setup() runs create, start, postCreate, resume and visible, so the screen is laid out
        // before any click.
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        idle();
    }

    private void click(int id) {
        // performClick calls the listener directly; idle then runs whatever the listener posted to
        // the main looper.
        activity.findViewById(id).performClick();
        idle();
    }

    private static void idle() {
        // Runs every task due now on the paused main looper without moving its clock.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Records one second, pauses while one more second comes in, resumes for one second, stops. */
    private String recordWithPause() throws Exception {
        click(R.id.btn_record_start);
        assertTrue(RecorderService.isRecording());
        String path = RecorderService.getFilePath();
        mic.give(44100);
        click(R.id.btn_pause_record);
        assertEquals(RecorderService.STATE_PAUSE, RecorderService.recordingState);
        // This second arrives while paused and must not reach the file, so the tests expect two
        // seconds, not three.
        mic.give(44100);
        click(R.id.btn_pause_record);
        assertEquals(RecorderService.STATE_START, RecorderService.recordingState);
        mic.give(44100);
        // The same button stops the recording; the returned path is the one read while recording.
        click(R.id.btn_record_start);
        assertFalse(RecorderService.isRecording());
        return path;
    }

    private List<String[]> rows() {
        // Reads the app's database file directly and read-only. Tests use the first row, since
        // each makes one recording.
        SQLiteDatabase db = SQLiteDatabase.openDatabase(app.getDatabasePath("voice_recorder_v5").getPath(), null,
                SQLiteDatabase.OPEN_READONLY);
        List<String[]> rows = new ArrayList<>();
        try (Cursor c = db.rawQuery("SELECT file_path, bookmark FROM voice_table", null)) {
            while (c.moveToNext()) {
                rows.add(new String[]{c.getString(0), c.getString(1)});
            }
        }
        db.close();
        return rows;
    }

    /** Seconds of audio in an MPEG-1 Layer III file, walking its frame headers. */
    private static double mp3Seconds(byte[] data) {
        // Bitrates in kbit/s by the header's 4-bit index, and sample rates by its 2-bit index, as
        // MPEG-1 Layer III defines them.
        int[] kbps = {0, 32, 40, 48, 56, 64, 80, 96, 112, 128, 160, 192, 224, 256, 320};
        int[] rates = {44100, 48000, 32000};
        int pos = 0;
        int frames = 0;
        int rate = 0;
        while (pos + 4 <= data.length) {
            int b1 = data[pos + 1] & 0xff;
            int b2 = data[pos + 2] & 0xff;
            // A first byte of all ones and a second byte of 1111101x mean frame sync, MPEG-1 and
            // Layer III; the low bit, the CRC flag, is ignored.
            assertTrue("no MPEG-1 Layer III frame at " + pos, (data[pos] & 0xff) == 0xff && (b1 & 0xfe) == 0xfa);
            rate = rates[(b2 >> 2) & 3];
            // Frame length is 144000 × kbps / rate bytes, plus one byte when padded: at 128 kbit/s
            // and 44100 Hz, 18432000 / 44100 = 417, or 418 with padding.
            pos += 144000 * kbps[b2 >> 4] / rate + ((b2 >> 1) & 1);
            frames++;
        }
        // The last frame must end exactly at the end of the file, so a cut frame or trailing bytes
        // fail the check.
        assertEquals(data.length, pos);
        // Each Layer III frame holds 1152 samples: 77 frames at 44100 Hz give 88704 / 44100 ≈ 2.01
        // seconds.
        return frames * 1152.0 / rate;
    }

    @Test
    public void mp3RecordingKeepsWhatTheMicGaveOutsideThePause() throws Exception {
        RecorderPreference.setAskForNewName(app, false);
        open();
        String path = recordWithPause();

        assertTrue(path.endsWith(".mp3"));
        // The recording ran in the foreground service with the notification the screen cancels.
        Intent service = shadowOf(app).getNextStartedService();
        // Robolectric only records the start intent, so the service is built from it and its start
        // command is run to read the foreground notification it posts.
        RecorderService started = Robolectric.buildService(RecorderService.class, service).create().startCommand(0, 1).get();
        assertEquals(978250066, shadowOf(started).getLastForegroundNotificationId());
        byte[] data = java.nio.file.Files.readAllBytes(new File(path).toPath());
        // At 1152 / 44100 ≈ 0.026 s per frame, 0.15 s allows about five frames of slack.
        assertEquals(2.0, mp3Seconds(data), 0.15);
        // Lets posted main-thread work run before the database is read.
        idle();
        assertEquals(path, rows().get(0)[0]);
    }

    @Test
    public void wavRecordingIsRenamedWithItsHeader() throws Exception {
        RecorderPreference.setAskForNewName(app, false);
        RecorderPreference.setExtension(app, RecorderPreference.EXTENSION_WAV);
        open();
        String path = recordWithPause();

        assertTrue(path.endsWith(".wav"));
        // The .temp file of the same name is gone once stopping renames it to .wav.
        assertFalse(new File(path.replace(".wav", ".temp")).exists());
        try (FileInputStream in = new FileInputStream(path)) {
            new RiffHeader().readFrom(in);
            WavFmtChunk fmt = new WavFmtChunk();
            fmt.readFrom(in);
            // Format 1 is PCM; the recording is mono, 16-bit, 44100 Hz.
            assertEquals(1, fmt.getAudioFormat());
            assertEquals(1, fmt.getNumChannels());
            assertEquals(44100, fmt.getSampleRate());
            assertEquals(16, fmt.getBitsPerSample());
        }
        RandomAccessFile file = new RandomAccessFile(path, "r");
        // In a 44-byte header, bytes 40 to 43 hold the data chunk's size in little-endian order;
        // readInt is big-endian, so the bytes are reversed.
        file.seek(40);
        int dataSize = Integer.reverseBytes(file.readInt());
        // 2 seconds × 44100 samples × 2 bytes = 176400 bytes; the paused second is absent.
        assertEquals(2 * 44100 * 2, dataSize);
        // Nothing follows the audio data in the file.
        assertEquals(44 + dataSize, file.length());
        file.close();
        idle();
        assertEquals(path, rows().get(0)[0]);
    }

    @Test
    public void bookmarkWhileRecordingIsShownOncePerSecondAndStored() throws Exception {
        RecorderPreference.setAskForNewName(app, false);
        open();
        click(R.id.btn_record_start);
        String path = RecorderService.getFilePath();
        // 4410 samples, a tenth of a second, so the recorder is running before the bookmarks are
        // tapped.
        mic.give(4410);
        // The clock held at second 7, so both taps fall in the same second.
        RecordingController.cancelTimer();
        RecorderService.elapsedSeconds = 7;
        click(R.id.tv_add_bookmark);
        click(R.id.tv_add_bookmark);

        LinearLayout bookmarks = activity.findViewById(R.id.ln_bookmark);
        // The second tap in the same second adds no view.
        assertEquals(1, bookmarks.getChildCount());
        assertEquals("00:07", ((TextView) bookmarks.getChildAt(0)).getText().toString());
        click(R.id.btn_record_start);
        idle();
        assertEquals(path, rows().get(0)[0]);
        // Stored as whole seconds, each followed by a comma.
        assertEquals("7,", rows().get(0)[1]);
    }

    @Test
    public void mp3BookmarkStoresTheSecondRecorded() throws Exception {
        RecorderPreference.setAskForNewName(app, false);
        open();
        click(R.id.btn_record_start);
        // Real time passes here, and 1.3 s puts the elapsed clock at second 1 with some margin.
        Thread.sleep(1300);
        click(R.id.tv_add_bookmark);

        LinearLayout bookmarks = activity.findViewById(R.id.ln_bookmark);
        assertEquals("00:01", ((TextView) bookmarks.getChildAt(0)).getText().toString());
        click(R.id.btn_record_start);
        idle();
        assertEquals("1,", rows().get(0)[1]);
    }

    @Test
    public void renameAfterStopRefusesABlankNameAndRenamesTheFile() throws Exception {
        // askForNewName is left unset here, and stopping opens the name dialog.
        open();
        click(R.id.btn_record_start);
        String path = RecorderService.getFilePath();
        mic.give(4410);
        click(R.id.btn_record_start);

        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        EditText name = dialog.findViewById(R.id.edt_file_name);
        // A name of only spaces counts as blank.
        name.setText("   ");
        dialog.findViewById(R.id.btn_ok).performClick();
        assertEquals(app.getString(R.string.can_not_rename), ShadowToast.getTextOfLatestToast());
        assertTrue(dialog.isShowing());

        name.setText("meeting");
        dialog.findViewById(R.id.btn_ok).performClick();
        idle();
        // The new name keeps the folder and the .mp3 extension.
        String renamed = new File(new File(path).getParent(), "meeting.mp3").getPath();
        assertFalse(dialog.isShowing());
        assertFalse(new File(path).exists());
        assertTrue(new File(renamed).length() > 0);
        // The database row follows the rename.
        assertEquals(renamed, rows().get(0)[0]);
    }

    @Test
    public void storageLabelAndStorageErrors() throws Exception {
        open();
        TextView label = activity.findViewById(R.id.recoder_remain);
        // The assertion message shows the actual label if the prefix check fails.
        assertTrue(label.getText().toString(), label.getText().toString()
                .startsWith(app.getString(R.string.storage_infomation) + " 4 GB"));

        // A full volume: nothing is recorded, the storage-full warning shows.
        ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 100, 1, 1);
        // With one block free, the start is refused before any recording begins.
        click(R.id.btn_record_start);
        assertFalse(RecorderService.isRecording());
        AlertDialog full = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(app.getString(R.string.storage_is_full), shadowOf(full).getMessage().toString());
        full.dismiss();

        // A folder that cannot be made: the storage choice dialog, which goes back to phone storage.
        ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 2 << 20, 1 << 20, 1 << 20);
        // A plain file sits where the recording folder should be, so the folder cannot be created
        // there.
        File blocker = new File(Environment.getExternalStorageDirectory(), "blocker");
        blocker.createNewFile();
        RecorderPreference.setPathCurrent(app, blocker.getPath());
        click(R.id.btn_record_start);
        assertFalse(RecorderService.isRecording());
        Dialog sd = ShadowDialog.getLatestDialog();
        // Choosing phone storage closes the dialog and resets the current path to the default.
        sd.findViewById(R.id.btn_phone_storage).performClick();
        assertFalse(sd.isShowing());
        assertEquals(RecorderPreference.getPathDefault(app), RecorderPreference.getPathCurrent(app));
    }

    @Test
    public void wavRecordingStopsWithAWarningWhenStorageRunsOut() throws Exception {
        RecorderPreference.setExtension(app, RecorderPreference.EXTENSION_WAV);
        open();
        click(R.id.btn_record_start);
        mic.give(4410);
        // Free space drops to one block mid-recording, and the recorder notices on its own thread.
        ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 100, 1, 1);
        waitFor(() -> !RecorderService.isRecording());
        // Gives the stopping thread time to post its toast before the looper runs it.
        Thread.sleep(100);
        idle();
        assertEquals(app.getString(R.string.notification_full_memory), ShadowToast.getTextOfLatestToast());
        // The file is longer than its 44-byte header, so audio read before the stop is kept.
        assertTrue(new File(RecordServiceWAV.getOutputPath()).length() > 44);
    }

    @Test
    public void visualizerDrawsTheAmplitudesTheRecorderPosts() throws Exception {
        RecorderPreference.setAskForNewName(app, false);
        open();
        click(R.id.btn_record_start);
        mic.give(44100);
        // Runs the amplitude updates posted to the main thread so the view has data to draw.
        idle();
        RecorderVisualizerView view = activity.findViewById(R.id.visualizer);
        // The bitmap has the view's laid-out size; NATIVE graphics mode makes the drawn pixels
        // real.
        Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        int bars = 0;
        int tallest = 0;
        for (int x = 0; x < bitmap.getWidth(); x++) {
            int height = 0;
            for (int y = 0; y < bitmap.getHeight(); y++) {
                // Only pixels of exactly this red count as bar, and a column's height is its
                // count.
                if (bitmap.getPixel(x, y) == Color.parseColor("#c00000")) {
                    height++;
                }
            }
            bars += height > 0 ? 1 : 0;
            tallest = Math.max(tallest, height);
        }
        assertTrue("bars: " + bars, bars >= 5);
        // The peak 4000 is drawn 4000 / 40 = 100 px tall.
        assertEquals(100, tallest, 2);
    }

    @Test
    public void exitDialogAfterTheMailWasOfferedOnceAndItsNeverShowAgainBox() {
        // The package manager is told a mail app handles this intent, so the first back press
        // offers mail.
        Intent mail = new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:feedback@recorder.example"));
        ResolveInfo mailApp = new ResolveInfo();
        mailApp.activityInfo = new ActivityInfo();
        mailApp.activityInfo.packageName = "com.example.mail";
        mailApp.activityInfo.name = "Compose";
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(mail, mailApp);
        open();
        activity.onBackPressed();
        Intent offered = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_SENDTO, offered.getAction());
        assertEquals(app.getString(R.string.title_mail), offered.getStringExtra(Intent.EXTRA_SUBJECT));
        // Returning from the mail app finishes the screen.
        controller.pause().resume();
        assertTrue(activity.isFinishing());

        // A new screen now shows the exit dialog on back instead, since mail was offered once.
        open();
        activity.onBackPressed();
        AlertDialog exit = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(exit.isShowing());
        assertEquals(app.getString(R.string.msg_exit_app), shadowOf(exit).getTitle().toString());
        ((CheckBox) exit.findViewById(R.id.cb_never_show_again)).setChecked(true);
        // The negative button closes the dialog and keeps the screen open.
        exit.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        idle();
        assertFalse(exit.isShowing());
        assertFalse(activity.isFinishing());

        // With never-show-again ticked, back finishes at once, and no new dialog appears, so the
        // latest is still the old one.
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
        assertEquals(exit, ShadowAlertDialog.getLatestAlertDialog());
    }

    @Test
    public void playOpensTheRecordingJustMadeWithoutBookmarks() throws Exception {
        RecorderPreference.setAskForNewName(app, false);
        open();
        click(R.id.btn_record_start);
        String path = RecorderService.getFilePath();
        mic.give(4410);
        click(R.id.btn_record_start);
        // Tapped after stopping, play opens the recording just made.
        click(R.id.btn_play_current_record);
        Intent play = shadowOf(app).getNextStartedActivity();
        assertEquals(PlayerActivity.class.getName(), play.getComponent().getClassName());
        // The intent carries the RecordItem itself, not just its path.
        assertEquals(path, ((RecordItem) play.getSerializableExtra("EXTRACT_FILE_INFO")).getPath());
    }

    @Test
    public void pausedBlinkEndsWithTheScreen() throws Exception {
        open();
        click(R.id.btn_record_start);
        mic.give(4410);
        click(R.id.btn_pause_record);
        // The screen is torn down while the recording is paused.
        controller.pause().stop().destroy();
        // One simulated second would run any pending blink step; after destroy none should be
        // queued.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        // Zero means no task is left on the main looper.
        assertEquals(Duration.ZERO, shadowOf(Looper.getMainLooper()).getNextScheduledTaskTime());
    }

    @Test
    public void testTabLoopsOffTheUiThread() throws Exception {
        open();
        // The test tab starts a loop on a thread of its own.
        click(R.id.tab_test);
        Thread[] loop = new Thread[1];
        waitFor(() -> {
            // A thread is taken as the loop when any frame of its stack belongs to an inner class
            // of MainActivity.
            Thread.getAllStackTraces().forEach((thread, frames) -> {
                for (StackTraceElement frame : frames) {
                    if (frame.getClassName().startsWith(MainActivity.class.getName() + "$")) loop[0] = thread;
                }
            });
            return loop[0] != null;
        });
        // Blocks with no timeout until that thread ends, so the loop must finish by itself.
        loop[0].join();
    }

    @Test
    public void tabsOpenTheirScreens() {
        open();
        // The two arrays are paired by index.
        int[] tabs = {R.id.tab_file_list, R.id.tab_setting, R.id.tab_info_app, R.id.tab_list_trash};
        Class<?>[] screens = {ListFileActivity.class, SettingActivity.class, InfoActivity.class, RecycleBinActivity.class};
        for (int i = 0; i < tabs.length; i++) {
            click(tabs[i]);
            // Each tap must start exactly the screen at the same index, in order.
            assertEquals(screens[i].getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        }
    }

    @Test
    public void launcherOpensTheMainScreenInANewTaskEveryTime() {
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        // The launcher entry is ActivityFake, which starts MainActivity.
        assertEquals(ActivityFake.class.getName(), launch.getComponent().getClassName());
        for (int i = 0; i < 2; i++) {
            Robolectric.buildActivity(ActivityFake.class, launch).setup();
            Intent next = shadowOf(app).getNextStartedActivity();
            assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
            // Only these two flags are masked in, so other flags may also be set.
            assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK,
                    next.getFlags() & (Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK));
            // The forwarded intent must open a working main screen; the loop runs twice, so a
            // second launch must do the same.
            MainActivity main = Robolectric.buildActivity(MainActivity.class, next).setup().get();
            assertEquals(View.VISIBLE, main.findViewById(R.id.btn_record_start).getVisibility());
        }
    }

    @Test
    public void microphoneThatCannotBeOpenedStopsWithTheConflictWarning() {
        // No microphone opens at a sample rate of 1, so the start fails.
        RecorderPreference.setSampleRate(app, 1);
        open();
        click(R.id.btn_record_start);
        assertFalse(RecorderService.isRecording());
        AlertDialog warning = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(app.getString(R.string.noti_conflict_recorder), shadowOf(warning).getMessage().toString());
        // No file is left behind, and the stored recording status stays 0.
        assertFalse(new File(RecorderService.getFilePath()).exists());
        assertEquals(0, RecorderPreference.getRecordingStatus(app));

        // A WAV start that cannot record is not taken as started either.
        warning.dismiss();
        // The warning is dismissed first so the next click reaches the screen.
        RecorderPreference.setExtension(app, RecorderPreference.EXTENSION_WAV);
        click(R.id.btn_record_start);
        assertFalse(RecorderService.isRecording());
        assertEquals(0, RecorderPreference.getRecordingStatus(app));
    }

    /** The user answers the permission request open on the activity. */
    private void answer(int requestCode, int result) {
        // Builds the result the platform returns for a permission request, with names and results
        // in matching arrays.
        Intent data = new Intent()
                .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES", new String[]{Manifest.permission.RECORD_AUDIO})
                .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS", new int[]{result});
        // Delivers it under the key the platform uses for permission requests, which routes it to
        // the activity's permission result handler.
        shadowOf(activity).internalCallDispatchActivityResult("@android:requestPermissions:", requestCode, Activity.RESULT_OK, data);
        idle();
    }

    @Test
    public void deniedMicrophoneAsksAndThenExplains() {
        shadowOf(app).denyPermissions(Manifest.permission.RECORD_AUDIO);
        open();
        // Opening the screen asks for the microphone at once, with request code 1122.
        assertEquals(1122, shadowOf(activity).getLastRequestedPermission().requestCode);
        answer(1122, PackageManager.PERMISSION_DENIED);

        // Tapping record after the refusal asks again, with a different code.
        click(R.id.btn_record_start);
        assertEquals(1199, shadowOf(activity).getLastRequestedPermission().requestCode);
        answer(1199, PackageManager.PERMISSION_DENIED);
        assertFalse(RecorderService.isRecording());
        AlertDialog denied = ShadowAlertDialog.getLatestAlertDialog();
        // A second refusal leaves no recording and shows the permission-denied message.
        assertEquals(app.getString(R.string.permission_denied), shadowOf(denied).getMessage().toString());
    }
}
