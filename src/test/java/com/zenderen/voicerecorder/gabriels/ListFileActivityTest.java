/*
 * Exercises the recordings list screen under Robolectric through its views: listing, sorting,
 * search, inline playback and auto-next, rename, delete to the trash or for good, multi-select
 * delete, share and split, the detail dialog, and opening the player and the cutter. Setup clears
 * the database helper singleton, the trash folder and static playback flags, and makes AsyncTask
 * work run inline. Each test writes files into the default recording folder, opens the activity,
 * clicks views and reads rows built straight from the list adapter. Player commands are handed by
 * the test to a service it creates when first needed.
 */
package com.zenderen.voicerecorder.gabriels;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.database.DatabaseUtils;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.android.misoundrecorder.RecorderPreference;
import com.android.misoundrecorder.UtilsFun;
import com.zenderen.voicerecorder.gabriels.mediaplayer.ServiceMediaPlayer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

import unnamed.Counter;
import unnamed.FileListAdapter;
import unnamed.FileSplitter;
import unnamed.GlobalFlags;
import unnamed.RecordItem;
import unnamed.RecordingListAdapter;
import unnamed.RecordingUtils;
import unnamed.VoiceDatabaseHelper;

/** Jobs of the recordings list, driven through its views. */
@RunWith(RobolectricTestRunner.class)
public class ListFileActivityTest {
    private Application app;
    private File dir;
    private ActivityController<ListFileActivity> controller;
    private ServiceController<ServiceMediaPlayer> player;
    /**
     * The split threshold is a static field that one test lowers, so its value is saved here and
     * put back in tearDown.
     */
    private final long sizeLimit = FileSplitter.splitSizeLimit;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // Runs before anything touches the database, so getInstance later in the test builds a new
        // helper.
        resetHelper();
        dir = new File(RecorderPreference.getPathDefault(app));
        dir.mkdirs();
        // doInBackground now runs at once on the calling thread; results posted to the main looper
        // still need idle().
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        // Every source the shadow player opens reports a length of 3600000 ms (one hour) and no
        // preparation delay, which the control bar and seek assertions rely on.
        ShadowMediaPlayer.setMediaInfoProvider(ds -> new ShadowMediaPlayer.MediaInfo(3600000, 0));
        // These statics outlive a single test, so they are reset to the idle values the assertions
        // expect; playState 0 is what stop leaves.
        GlobalFlags.setPlayingFromList(false);
        Counter.playState = 0;
        UtilsFun.isCutFile = false;
    }

    @After
    public void tearDown() {
        FileSplitter.splitSizeLimit = sizeLimit;
        // Only tears down an activity the test opened, walking the lifecycle in order pause, stop,
        // destroy.
        if (controller != null) controller.pause().stop().destroy();
        if (player != null) player.destroy();
    }

    /** A fresh database helper and an empty trash folder (its path is fixed once per run). */
    static void resetHelper() throws Exception {
        // Clears the private static singleton field by reflection so the next getInstance call
        // constructs a new helper instead of returning the previous test's one.
        Field f = VoiceDatabaseHelper.class.getDeclaredField("instance");
        f.setAccessible(true);
        f.set(null, null);
        // listFiles gives null when the folder does not exist yet, which the check covers; only
        // entries directly inside are deleted.
        File[] trashed = new File(RecordingUtils.trashDirPath).listFiles();
        if (trashed != null) for (File t : trashed) t.delete();
    }

    /**
     * Writes size zero bytes and sets the modification time in milliseconds, which feeds the date
     * column and the date sort.
     */
    static File rec(File dir, String name, int size, long modified) throws IOException {
        File f = new File(dir, name);
        try (FileOutputStream out = new FileOutputStream(f)) {
            out.write(new byte[size]);
        }
        f.setLastModified(modified);
        return f;
    }

    static void idle() {
        // Runs every task posted to the paused main looper so posted UI updates land before the
        // next assertion.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private ListFileActivity open() {
        // setup() takes the activity through create, start, resume and visible; idling afterwards
        // drains work it posted.
        controller = Robolectric.buildActivity(ListFileActivity.class).setup();
        idle();
        return controller.get();
    }

    /** File names of the rows, in order; the list screens use R.id.listview_file / R.id.listview. */
    static List<String> names(Activity a, int list) {
        ListView lv = a.findViewById(list);
        List<String> out = new ArrayList<>();
        // Reads the adapter, not child views, so every row counts even when it is off screen.
        for (int i = 0; i < lv.getAdapter().getCount(); i++) {
            out.add(((RecordItem) lv.getAdapter().getItem(i)).getFile().getName());
        }
        return out;
    }

    static View row(Activity a, int list, int i) {
        ListView lv = a.findViewById(list);
        // Passing no recycled view builds a fresh row, so its texts and listeners match the
        // adapter right now.
        return lv.getAdapter().getView(i, null, lv);
    }

    private List<String> names(Activity a) {
        return names(a, R.id.listview_file);
    }

    private View row(Activity a, int i) {
        return row(a, R.id.listview_file, i);
    }

    /**
     * Opens the row's menu, clicks the given entry in the newest dialog, idles, and returns
     * whatever dialog is newest afterwards.
     */
    private Dialog itemDialog(Activity a, int i, int entry) {
        row(a, i).findViewById(R.id.image_row_menu).performClick();
        ShadowDialog.getLatestDialog().findViewById(entry).performClick();
        idle();
        return ShadowDialog.getLatestDialog();
    }

    /** Feeds the player commands the screen started to the service, as the system would. */
    private void runPlayer() {
        // The service is created once per test and reused; queued ServiceMediaPlayer intents are
        // fed to onStartCommand in the order sent, and intents for other services are dequeued and
        // dropped.
        if (player == null) player = Robolectric.buildService(ServiceMediaPlayer.class).create();
        Intent i;
        while ((i = shadowOf(app).getNextStartedService()) != null) {
            if (ServiceMediaPlayer.class.getName().equals(i.getComponent().getClassName())) {
                player.get().onStartCommand(i, 0, 1);
            }
        }
        idle();
    }

    static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    @Test
    public void listsRecordingsWithNameDateSizeAndDuration() throws Exception {
        File a = rec(dir, "a.mp3", 2048, 3000000000000L);
        rec(dir, "b.wav", 10, 2000000000000L);
        rec(dir, "notes.txt", 10, 1000);
        rec(dir, "c.temp", 10, 1000);
        ShadowMediaMetadataRetriever.addMetadata(a.getPath(),
                MediaMetadataRetriever.METADATA_KEY_DURATION, "3600000");
        ListFileActivity act = open();

        // notes.txt and c.temp are expected to be left out; the two audio files stay, newest
        // first.
        assertEquals(Arrays.asList("a.mp3", "b.wav"), names(act));
        // The file count is shown in square brackets.
        assertEquals("[2]", text(act, R.id.total_files));
        assertEquals(View.GONE, act.findViewById(R.id.tv_no_file).getVisibility());
        View r = row(act, 0);
        // The duration text arrives through a posted task result, so the looper is idled before
        // reading the row.
        idle();
        assertEquals("a.mp3", ((TextView) r.findViewById(R.id.tv_file_name)).getText().toString());
        assertEquals(MainActivity.formatFileSize(2048),
                ((TextView) r.findViewById(R.id.tv_kb)).getText().toString());
        assertEquals(new java.text.SimpleDateFormat("yyyy-MM-dd  HH:mm").format(a.lastModified()),
                ((TextView) r.findViewById(R.id.tv_time)).getText().toString());
        // The duration task gets a File through the raw AsyncTask; exactly one hour shows hours.
        assertEquals("01:00:00s", ((TextView) r.findViewById(R.id.tv_total_time)).getText().toString());
    }

    @Test
    public void sortsByNameSizeAndDateAndFlipsTheDirection() throws Exception {
        rec(dir, "a.mp3", 300, 2000000000000L);
        rec(dir, "B.mp3", 100, 3000000000000L);
        rec(dir, "c.wav", 200, 1000000000000L);
        ListFileActivity act = open();
        // Default order is by date, newest first: B (3000000000000), a (2000000000000), c
        // (1000000000000).
        assertEquals(Arrays.asList("B.mp3", "a.mp3", "c.wav"), names(act)); // newest first

        act.findViewById(R.id.layout_sort_by_name).performClick();
        // Name order compares raw characters, so 'B' (66) sorts before 'a' (97) before 'c' (99);
        // the first click gives descending c, a, B and the second click on the same key flips to
        // ascending.
        assertEquals(Arrays.asList("c.wav", "a.mp3", "B.mp3"), names(act));
        act.findViewById(R.id.layout_sort_by_name).performClick();
        assertEquals(Arrays.asList("B.mp3", "a.mp3", "c.wav"), names(act));
        assertEquals(View.VISIBLE, act.findViewById(R.id.image_sort_ascending).getVisibility());

        // Switching key keeps the current direction: ascending by size gives B 100, c 200, a 300,
        // then the descending button reverses it.
        act.findViewById(R.id.layout_sort_by_size).performClick();
        assertEquals(Arrays.asList("B.mp3", "c.wav", "a.mp3"), names(act));
        act.findViewById(R.id.layout_sort_descending).performClick();
        assertEquals(Arrays.asList("a.mp3", "c.wav", "B.mp3"), names(act));
        act.findViewById(R.id.layout_sort_by_date).performClick();
        assertEquals(Arrays.asList("B.mp3", "a.mp3", "c.wav"), names(act));
        // The date sort is stored as sort type 1.
        assertEquals(1, RecorderPreference.getSortType(app));
    }

    @Test
    public void sortsByDurationAndFlipsTheDirection() throws Exception {
        // Durations are one minute, one hour and five seconds, while modification times 3000, 2999
        // and 2998 ms keep a, b, c as the starting order.
        String[] ms = {"60000", "3600000", "5000"};
        for (int i = 0; i < 3; i++) {
            File f = rec(dir, "abc".charAt(i) + ".mp3", 10, 3000 - i);
            ShadowMediaMetadataRetriever.addMetadata(f.getPath(),
                    MediaMetadataRetriever.METADATA_KEY_DURATION, ms[i]);
        }
        ListFileActivity act = open();
        act.findViewById(R.id.layout_sort_by_duration).performClick();
        // Longest first: b one hour, a one minute, c five seconds; clicking duration again
        // reverses it.
        assertEquals(Arrays.asList("b.mp3", "a.mp3", "c.mp3"), names(act)); // longest first
        act.findViewById(R.id.layout_sort_by_duration).performClick();
        assertEquals(Arrays.asList("c.mp3", "a.mp3", "b.mp3"), names(act));
    }

    @Test
    public void searchFiltersByNameIgnoringCaseAndLeadingSpaces() throws Exception {
        rec(dir, "Meeting one.mp3", 10, 1000);
        rec(dir, "lecture.mp3", 10, 2000);
        ListFileActivity act = open();
        act.findViewById(R.id.btn_search_top_bar).performClick();
        assertEquals(View.VISIBLE, act.findViewById(R.id.layout_search).getVisibility());

        ((EditText) act.findViewById(R.id.edt_seach)).setText("  meeting O");
        // "  meeting O" still matches "Meeting one.mp3": leading spaces are dropped and case is
        // ignored.
        assertEquals(Arrays.asList("Meeting one.mp3"), names(act));
        act.findViewById(R.id.image_delete_search).performClick();
        // Clearing the search brings both rows back.
        assertEquals(2, names(act).size());
    }

    @Test
    public void playsInlineWithPauseSkipAndStop() throws Exception {
        rec(dir, "a.mp3", 10, 1000);
        ListFileActivity act = open();
        row(act, 0).findViewById(R.id.row_of_list_file).performClick();
        // The row tap only queues a start command, so runPlayer delivers it before the control bar
        // is checked.
        runPlayer();

        assertEquals(View.VISIBLE, act.findViewById(R.id.layout_control).getVisibility());
        assertEquals("a.mp3", text(act, R.id.tv_name_song));
        assertEquals("01:00:00", text(act, R.id.duration_time));
        // playState reads 1 while playing, 2 after pause, 1 again on resume and 0 after stop.
        assertEquals(1, Counter.playState);
        assertTrue(GlobalFlags.isPlayingFromList());

        act.findViewById(R.id.iv_control_play_pause).performClick();
        runPlayer();
        assertEquals(2, Counter.playState);
        act.findViewById(R.id.iv_control_next).performClick();
        runPlayer();
        // From 00:00, next skips ahead ten seconds; times under an hour show as mm:ss.
        assertEquals("00:10", text(act, R.id.elapse_time));
        SeekBar bar = act.findViewById(R.id.progress_seekbar);
        bar.setProgress(1830000);
        // setProgress alone does not seek, so the stop-tracking callback is called by hand;
        // 1830000 ms is 30 min 30 s, shown as 30:30.
        shadowOf(bar).getOnSeekBarChangeListener().onStopTrackingTouch(bar);
        runPlayer();
        assertEquals("30:30", text(act, R.id.elapse_time));
        act.findViewById(R.id.iv_control_play_pause).performClick();
        runPlayer();
        assertEquals(1, Counter.playState);
        // Stop resets the state and the elapsed time without a command reaching the service.
        act.findViewById(R.id.iv_control_stop).performClick();
        assertEquals(0, Counter.playState);
        assertEquals("00:00", text(act, R.id.elapse_time));
    }

    @Test
    public void autoNextPlaysTheFollowingFileAndRepeatAllWraps() throws Exception {
        rec(dir, "a.mp3", 10, 2000);
        rec(dir, "b.mp3", 10, 1000);
        // a is newer and so row 0; with auto-next on, its end should start b.
        RecorderPreference.setAutoNext(app, true);
        ListFileActivity act = open();
        row(act, 0).findViewById(R.id.row_of_list_file).performClick();
        runPlayer();

        // Calling onCompletion directly marks the end of the current file.
        player.get().onCompletion(null);
        idle();
        // peek leaves the intent queued so runPlayer can still deliver it.
        Intent next = shadowOf(app).peekNextStartedService();
        assertEquals(new File(dir, "b.mp3").getPath(), next.getStringExtra("key_action_path_file"));
        runPlayer();
        assertEquals(1, FileListAdapter.getSelectedPosition());

        player.get().onCompletion(null); // last file, auto-next only: stops
        idle();
        assertNull(shadowOf(app).peekNextStartedService());

        // With repeat all on, finishing the last row wraps to the first.
        RecorderPreference.setRepeatAll(app, true);
        player.get().onCompletion(null);
        idle();
        assertEquals(new File(dir, "a.mp3").getPath(),
                shadowOf(app).peekNextStartedService().getStringExtra("key_action_path_file"));
    }

    @Test
    public void renamesAFileAndRefusesAnExistingName() throws Exception {
        // Twenty files r10 to r29; sort type 2 ascending is expected to put r10 at row 0.
        for (int i = 0; i < 20; i++) rec(dir, "r" + (10 + i) + ".mp3", 10, 1000 + i);
        RecorderPreference.setSortType(app, 2);
        RecorderPreference.setSortAscending(app, true);
        ListFileActivity act = open();
        // The list must be laid out for the scroll check, hence visible() and a short idle for
        // delayed posts.
        controller.visible();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));

        // Renames r10 to zz; the extension is kept, and in ascending order zz.mp3 sorts after r29,
        // at index 19.
        Dialog d = itemDialog(act, 0, R.id.dialog_rename);
        ((EditText) d.findViewById(R.id.edt_file_name)).setText("zz");
        d.findViewById(R.id.btn_ok).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        assertTrue(new File(dir, "zz.mp3").exists());
        assertFalse(new File(dir, "r10.mp3").exists());
        assertEquals("zz.mp3", names(act).get(19));
        // The list scrolls to the renamed file, now last.
        assertTrue(((ListView) act.findViewById(R.id.listview_file)).getLastVisiblePosition() == 19);

        // Row 0 is now r11; renaming it to zz collides with zz.mp3, so the file stays and the
        // rename error alert appears.
        d = itemDialog(act, 0, R.id.dialog_rename);
        ((EditText) d.findViewById(R.id.edt_file_name)).setText("zz");
        d.findViewById(R.id.btn_ok).performClick();
        assertTrue(new File(dir, "r11.mp3").exists());
        assertEquals(act.getString(R.string.error_file_was_not_be_rename),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
    }

    @Test
    public void deletesOneToTheTrashOrForGood() throws Exception {
        File a = rec(dir, "a.mp3", 10, 2000);
        File b = rec(dir, "b.mp3", 10, 1000);
        File gone = rec(dir, "gone.mp3", 10, 500);
        ListFileActivity act = open();
        // Removed from disk after listing; as the oldest it is row 2, and deleting it is expected
        // to show the delete error.
        gone.delete();
        itemDialog(act, 2, R.id.dialog_delete);
        assertEquals(act.getString(R.string.error_to_delete_file),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());

        // The trash toggle is left at its default here, and the confirmed delete moves a.mp3 into
        // the trash folder.
        itemDialog(act, 0, R.id.dialog_delete).findViewById(R.id.btn_ok).performClick();
        assertFalse(a.exists());
        assertTrue(new File(RecordingUtils.trashDirPath, "a.mp3").exists());
        // The trashed record's description holds the original folder, so it plus "/a.mp3" rebuilds
        // the old path.
        assertEquals(a.getPath(), VoiceDatabaseHelper.getInstance(app).getTrashedRecordings().get(0)
                .getDescription() + "/a.mp3");
        assertEquals(Arrays.asList("b.mp3"), names(act));

        // With the trash off, the file is deleted without a trash copy; the empty list shows the
        // no-file label.
        RecorderPreference.setToggleTrash(app, false);
        itemDialog(act, 0, R.id.dialog_delete).findViewById(R.id.btn_ok).performClick();
        assertFalse(b.exists());
        assertFalse(new File(RecordingUtils.trashDirPath, "b.mp3").exists());
        assertEquals(View.VISIBLE, act.findViewById(R.id.tv_no_file).getVisibility());
    }

    @Test
    public void multiSelectDeletesTheCheckedFiles() throws Exception {
        rec(dir, "a.mp3", 10, 3000);
        rec(dir, "b.mp3", 10, 2000);
        rec(dir, "c.mp3", 10, 1000);
        ListFileActivity act = open();
        // Menu delete enters selection mode, which shows the bottom bar.
        act.findViewById(R.id.image_menu).performClick();
        act.findViewById(R.id.layout_menu_delete).performClick();
        assertEquals(View.VISIBLE, act.findViewById(R.id.layout_bottom_list).getVisibility());
        // In selection mode both the checkbox and a tap on the row body mark the row: rows 0 and 2
        // are a and c.
        row(act, 0).findViewById(R.id.checkbox).performClick();
        row(act, 2).findViewById(R.id.row_of_list_file).performClick();

        act.findViewById(R.id.btn_ok_list).performClick();
        Dialog d = ShadowDialog.getLatestDialog();
        // The confirm dialog shows the count with a leading space.
        assertEquals(" 2", ((TextView) d.findViewById(R.id.tv_number_file)).getText().toString());
        d.findViewById(R.id.tv_ok).performClick();
        assertEquals(Arrays.asList("b.mp3"), names(act));
        assertTrue(new File(RecordingUtils.trashDirPath, "a.mp3").exists());
        assertTrue(new File(RecordingUtils.trashDirPath, "c.mp3").exists());
    }

    @Test
    public void multiSelectDeleteWithTrashOffDropsTheStoredRecord() throws Exception {
        // A record is stored in the helper's database first, so the test can check it is removed
        // along with the file.
        File a = rec(dir, "a.mp3", 10, 1000);
        VoiceDatabaseHelper db = VoiceDatabaseHelper.getInstance(app);
        db.insertRecordWithoutRefresh(new RecordItem(a));
        db.loadRecordings();
        RecorderPreference.setToggleTrash(app, false);
        ListFileActivity act = open();
        act.findViewById(R.id.layout_menu_delete).performClick();
        row(act, 0).findViewById(R.id.checkbox).performClick();
        act.findViewById(R.id.btn_ok_list).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.tv_ok).performClick();
        assertFalse(a.exists());
        // With the trash off, the multi-select delete is expected to leave voice_table empty.
        assertEquals(0, DatabaseUtils.queryNumEntries(db.getReadableDatabase(), "voice_table"));
    }

    @Test
    public void sharesThroughTheProviderAndOffersSplitOverTheLimit() throws Exception {
        File a = rec(dir, "a.mp3", 100, 1000);
        ListFileActivity act = open();
        itemDialog(act, 0, R.id.dialog_share);
        Intent chooser = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("audio/*", send.getType());
        Uri uri = send.getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals("content", uri.getScheme());
        // The stream is a content URI from the app's file provider, not a file path.
        assertEquals("com.example.voicerecorder.provider", uri.getAuthority());

        // Lowering the limit to 50 bytes puts the 100-byte file over it, so share offers split,
        // which opens SplitActivity with the absolute path.
        FileSplitter.splitSizeLimit = 50;
        Dialog d = itemDialog(act, 0, R.id.dialog_share);
        d.findViewById(R.id.btn_split).performClick();
        Intent split = shadowOf(app).getNextStartedActivity();
        assertEquals("com.zenderen.voicerecorder.gabriels.SplitActivity", split.getComponent().getClassName());
        assertEquals(a.getAbsolutePath(), split.getStringExtra("path_split_extra"));
    }

    @Test
    public void detailShowsNameSizeLocationAndDuration() throws Exception {
        File a = rec(dir, "a.mp3", 4096, 1000);
        ShadowMediaMetadataRetriever.addMetadata(a.getPath(),
                MediaMetadataRetriever.METADATA_KEY_DURATION, "3600000");
        ListFileActivity act = open();
        Dialog d = itemDialog(act, 0, R.id.dialog_view_detail);
        assertEquals("a.mp3", ((TextView) d.findViewById(R.id.dialog_detail_name)).getText().toString());
        assertEquals(MainActivity.formatFileSize(4096),
                ((TextView) d.findViewById(R.id.dialog_detail_size)).getText().toString());
        // The location is the internal storage label in brackets, a space, then the full path.
        assertEquals("[" + act.getString(R.string.internal_storage) + "] " + a.getPath(),
                ((TextView) d.findViewById(R.id.dialog_detail_location)).getText().toString());
        assertEquals("01:00:00", ((TextView) d.findViewById(R.id.dialog_detail_duration)).getText().toString());
    }

    @Test
    public void opensTheFullPlayerAndTheCutter() throws Exception {
        File a = rec(dir, "a.mp3", 10, 1000);
        ListFileActivity act = open();
        row(act, 0).findViewById(R.id.row_of_list_file).performClick();
        runPlayer();
        // Tapping the control bar opens the full player with the path but no start index.
        act.findViewById(R.id.layout_control).performClick();
        Intent full = shadowOf(app).getNextStartedActivity();
        assertEquals(PlayerActivity.class.getName(), full.getComponent().getClassName());
        assertEquals(a.getPath(), full.getStringExtra("EXTRACT_PATH_FILE_INFO"));
        assertFalse(full.hasExtra("EXTRACT_START_FILE"));

        // The menu's play entry opens the player with start index 0.
        itemDialog(act, 0, R.id.dialog_play);
        assertEquals(0, shadowOf(app).getNextStartedActivity().getIntExtra("EXTRACT_START_FILE", -1));

        // The cutter is started with ACTION_EDIT and the raw path as data.
        itemDialog(act, 0, R.id.dialog_cut);
        Intent cut = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_EDIT, cut.getAction());
        assertEquals(a.getPath(), cut.getData().toString());
        assertEquals("com.zenderen.voicerecorder.gabriels.cutter.RingtoneEditActivity",
                cut.getComponent().getClassName());

        RecordItem edited = new RecordItem(a);
        // An OK result from the cutter carrying an item makes the screen open the player with that
        // same item.
        shadowOf(act).receiveResult(cut, Activity.RESULT_OK, new Intent().putExtra("key_play_from_edit", edited));
        Intent fromEdit = shadowOf(app).getNextStartedActivity();
        assertEquals(PlayerActivity.class.getName(), fromEdit.getComponent().getClassName());
        assertEquals(edited, fromEdit.getSerializableExtra("EXTRACT_FILE_INFO"));
    }

    @Test
    public void recordItemsHashByPathAndOneWithoutAPathMatchesNone() {
        // Items equal and hash by path, so two built from the same file collapse to one set entry.
        RecordItem a = new RecordItem(new File(dir, "a.mp3"));
        assertEquals(1, new HashSet<>(Arrays.asList(a, new RecordItem(new File(dir, "a.mp3")))).size());
        // An item built without a file matches none in the list.
        assertFalse(Arrays.asList(a).contains(new RecordItem()));
    }

    @Test
    public void thePlayerPageListGivesTheRowItems() throws Exception {
        rec(dir, "a.mp3", 10, 1000);
        ListFileActivity act = open();
        // files is a static list on the activity, read by the player page adapter as well.
        assertEquals(ListFileActivity.files.get(0), new RecordingListAdapter(act).getItem(0));
    }
}
