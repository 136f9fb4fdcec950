/*
 * Robolectric tests of the recycle bin screen, with files trashed the same way the list screen
 * trashes them. setUp resets the shared database helper, creates the default recording folder,
 * runs AsyncTask work inline, gives every media file a one-hour duration and clears the bin's
 * static selection. trash creates and stores a recording, moves it to the trash through
 * RecordingUtils, and reloads the lists. open builds the screen and idles so loading completes.
 * The tests cover ordering, the trash size limit (including across a helper restart), playback
 * controls, play errors, restoring, deleting one file, emptying the bin and the detail dialog.
 */
package com.zenderen.voicerecorder.gabriels;

import static com.zenderen.voicerecorder.gabriels.ListFileActivityTest.idle;
import static com.zenderen.voicerecorder.gabriels.ListFileActivityTest.rec;
import static com.zenderen.voicerecorder.gabriels.ListFileActivityTest.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.android.misoundrecorder.RecorderPreference;
import com.zenderen.voicerecorder.gabriels.mediaplayer.ServiceMedia;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import unnamed.RecordItem;
import unnamed.RecordingUtils;
import unnamed.TrashAdapter;
import unnamed.VoiceDatabaseHelper;

/** Jobs of the recycle bin, with recordings trashed the way the list screen trashes them. */
@RunWith(RobolectricTestRunner.class)
public class RecycleBinActivityTest {
    private Application app;
    private File dir;
    private VoiceDatabaseHelper db;
    private ActivityController<RecycleBinActivity> controller;
    private ServiceController<ServiceMedia> media;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // The helper is reset before db is fetched, so every test works on the helper obtained
        // after the reset.
        ListFileActivityTest.resetHelper();
        db = VoiceDatabaseHelper.getInstance(app);
        dir = new File(RecorderPreference.getPathDefault(app));
        dir.mkdirs();
        // AsyncTask work runs on the calling thread, so its results are in place once a click or
        // idle returns.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        // Every source reports 3600000 ms, which is one hour, with no preparation delay; this is
        // why durations show 01:00:00.
        ShadowMediaPlayer.setMediaInfoProvider(ds -> new ShadowMediaPlayer.MediaInfo(3600000, 0));
        // The selection is static, so it is cleared to -1 (nothing highlighted) to keep earlier
        // tests from leaking into this one.
        TrashAdapter.setSelectedPosition(-1);
    }

    @After
    public void tearDown() {
        // The restore test sets controller to null after closing the screen itself, so it is not
        // destroyed twice.
        if (controller != null) controller.pause().stop().destroy();
        if (media != null) media.destroy();
    }

    /** A stored recording moved to the trash, then the lists reloaded as at the next start. */
    private File trash(String name) throws Exception {
        File f = rec(dir, name, 10, 1000);
        RecordItem item = new RecordItem(f);
        db.insertRecordWithoutRefresh(item);
        // The insert does not refresh the lists, so they are loaded first. indexOf then finds the
        // loaded item that equals this one, and that item is what gets trashed.
        db.loadRecordings();
        RecordingUtils.moveToTrash(app, null, db.getRecordings().get(db.getRecordings().indexOf(item)));
        // A second load puts the item into the trashed list that the bin screen reads.
        db.loadRecordings();
        return new File(RecordingUtils.trashDirPath, name);
    }

    private RecycleBinActivity open() {
        controller = Robolectric.buildActivity(RecycleBinActivity.class).setup();
        idle();
        return controller.get();
    }

    private List<String> names(Activity a) {
        return ListFileActivityTest.names(a, R.id.listview);
    }

    private View row(Activity a, int i) {
        return ListFileActivityTest.row(a, R.id.listview, i);
    }

    private Dialog menu(Activity a, int i, int entry) {
        row(a, i).findViewById(R.id.image_row_menu).performClick();
        ShadowDialog.getLatestDialog().findViewById(entry).performClick();
        return ShadowDialog.getLatestDialog();
    }

    @Test
    public void listsTrashedFilesNewestFirst() throws Exception {
        trash("a.mp3");
        trash("b.mp3");
        RecycleBinActivity act = open();
        // b was trashed last, so it comes first.
        assertEquals(Arrays.asList("b.mp3", "a.mp3"), names(act));
        // The header shows the trash caption followed by the count in brackets.
        assertEquals(act.getString(R.string.tr_trash) + " [2]", text(act, R.id.total_files));
        assertEquals(View.GONE, act.findViewById(R.id.tv_note_off).getVisibility());
    }

    @Test
    public void trashLimitTrimsTheOldestAndReloadsKeepTheOrder() throws Exception {
        File a = trash("a.mp3");
        trash("b.mp3");
        trash("c.mp3");
        // The limit is set only after three files are in the trash. Opening the bin removes the
        // oldest, a, from disk.
        RecorderPreference.setSizeFileTrash(app, 2);
        RecycleBinActivity act = open();
        assertFalse(a.exists());
        assertEquals(Arrays.asList("c.mp3", "b.mp3"), names(act));

        // After the activity receives message 30 and the queue is idled, and again after a fresh
        // open, the order must not change.
        RecycleBinActivity.sendMessage(30);
        idle();
        assertEquals(Arrays.asList("c.mp3", "b.mp3"), names(act));
        controller.pause().stop().destroy();
        act = open();
        assertEquals(Arrays.asList("c.mp3", "b.mp3"), names(act));
    }

    @Test
    public void afterARestartTheLimitStillTrimsTheOldest() throws Exception {
        File a = trash("a.mp3");
        trash("b.mp3");
        // Clearing the singleton stands in for a new process. The new helper reloads from the
        // database before c is trashed through it.
        MainRecordingTest.setStatic(VoiceDatabaseHelper.class, "instance", null); // the process ends
        db = VoiceDatabaseHelper.getInstance(app);
        db.loadRecordings();
        trash("c.mp3");
        RecorderPreference.setSizeFileTrash(app, 2);
        RecycleBinActivity act = open();
        assertFalse(a.exists());
        assertEquals(Arrays.asList("c.mp3", "b.mp3"), names(act));
    }

    @Test
    public void playsWithPauseSkipAndStop() throws Exception {
        trash("a.mp3");
        RecycleBinActivity act = open();
        // A media service is created so that clicking a row has a player to use.
        media = Robolectric.buildService(ServiceMedia.class).create();
        row(act, 0).findViewById(R.id.row_of_list_file).performClick();
        idle();
        assertEquals(View.VISIBLE, act.findViewById(R.id.layout_control).getVisibility());
        assertEquals("a.mp3", text(act, R.id.tv_name_song));
        // This is the one-hour duration set in setUp.
        assertEquals("01:00:00", text(act, R.id.duration_time));
        assertEquals(0, TrashAdapter.getSelectedPosition());

        act.findViewById(R.id.iv_control_play_pause).performClick();
        idle();
        // The play/pause button gives state 2, a second press gives 1, and stop gives 0.
        assertEquals(2, ServiceMedia.playState);
        act.findViewById(R.id.iv_control_next).performClick();
        // Skipping forward moves the elapsed time to 00:05.
        assertEquals("00:05", text(act, R.id.elapse_time));
        act.findViewById(R.id.iv_control_play_pause).performClick();
        assertEquals(1, ServiceMedia.playState);
        act.findViewById(R.id.iv_control_stop).performClick();
        assertEquals(0, ServiceMedia.playState);
    }

    @Test
    public void aPlayErrorShowsTheMessageAndClearsTheHighlight() throws Exception {
        trash("a.mp3");
        Robolectric.buildService(ServiceMedia.class).create().destroy(); // no player left
        RecycleBinActivity act = open();
        row(act, 0).findViewById(R.id.row_of_list_file).performClick();
        idle();
        assertEquals(act.getString(R.string.play_error), ShadowToast.getTextOfLatestToast());
        assertEquals(View.GONE, act.findViewById(R.id.layout_control).getVisibility());
        // After a play error the highlight returns to -1.
        assertEquals(-1, TrashAdapter.getSelectedPosition());
    }

    @Test
    public void restoresToTheOriginalFolderAndTheListShowsIt() throws Exception {
        File t = trash("a.mp3");
        RecycleBinActivity act = open();
        // Older broadcasts are cleared so that only the restore's scans are collected below.
        shadowOf(app).clearBroadcastIntents();
        menu(act, 0, R.id.ln_restore).findViewById(R.id.btn_ok).performClick();

        File back = new File(dir, "a.mp3");
        assertTrue(back.exists());
        assertFalse(t.exists());
        assertEquals(0, names(act).size());
        List<String> scanned = new ArrayList<>();
        for (Intent i : shadowOf(app).getBroadcastIntents()) {
            if (Intent.ACTION_MEDIA_SCANNER_SCAN_FILE.equals(i.getAction())) scanned.add(i.getData().getPath());
        }
        assertTrue(scanned.contains(back.getPath()));
        // Both the restored path and the emptied trash path are sent to the media scanner.
        assertTrue(scanned.contains(t.getPath()));
        // The restored path is stored in the recording's row.
        db.loadRecordings();
        assertTrue(db.getRecordings().contains(new RecordItem(back)));

        controller.pause().stop().destroy();
        // The bin is closed and its controller set to null before the list screen opens, so
        // tearDown does not destroy it again.
        controller = null;
        ActivityController<ListFileActivity> list = Robolectric.buildActivity(ListFileActivity.class).setup();
        ListView lv = list.get().findViewById(R.id.listview_file);
        assertEquals(1, lv.getAdapter().getCount());
        // The list screen shows one recording, at the restored path.
        assertEquals(back.getPath(), ((RecordItem) lv.getAdapter().getItem(0)).getPath());
        list.pause().stop().destroy();
    }

    @Test
    public void deletesOneForGood() throws Exception {
        File a = trash("a.mp3");
        File b = trash("b.mp3");
        RecycleBinActivity act = open();
        // Row 1 is a, the older file, so only b remains in the list.
        menu(act, 1, R.id.ln_delete).findViewById(R.id.btn_ok).performClick();
        assertFalse(a.exists());
        assertTrue(b.exists());
        assertEquals(Arrays.asList("b.mp3"), names(act));
        RecycleBinActivity.sendMessage(30);
        idle();
        assertEquals(Arrays.asList("b.mp3"), names(act));
    }

    @Test
    public void emptiesTheBin() throws Exception {
        File a = trash("a.mp3");
        File b = trash("b.mp3");
        RecycleBinActivity act = open();
        act.findViewById(R.id.btn_clear_all).performClick();
        Dialog d = ShadowDialog.getLatestDialog();
        // The confirm title is the caption, a space and the number of files to delete.
        assertEquals(act.getString(R.string.confirm_delete_multi_file_title) + " 2",
                ((TextView) d.findViewById(R.id.dialog_multi_title)).getText().toString());
        d.findViewById(R.id.tv_ok).performClick();
        assertFalse(a.exists());
        assertFalse(b.exists());
        assertEquals(0, names(act).size());
        // Emptying the bin also clears the trashed list held by the helper.
        assertTrue(db.getTrashedRecordings().isEmpty());
        // Broadcasts were not cleared in this test, so any intent that carries a's file URI
        // counts.
        assertTrue(shadowOf(app).getBroadcastIntents().stream()
                .anyMatch(i -> Uri.fromFile(a).equals(i.getData())));
    }

    @Test
    public void detailShowsTheDeleteTimeAndDuration() throws Exception {
        File a = trash("a.mp3");
        // The duration is registered for the trashed file's path, which the detail dialog shows as
        // 01:00:00.
        ShadowMediaMetadataRetriever.addMetadata(a.getPath(),
                MediaMetadataRetriever.METADATA_KEY_DURATION, "3600000");
        RecycleBinActivity act = open();
        Dialog d = menu(act, 0, R.id.ln_detail);
        assertEquals("a.mp3", ((TextView) d.findViewById(R.id.dialog_detail_name)).getText().toString());
        assertEquals(View.VISIBLE, d.findViewById(R.id.title_delete_time).getVisibility());
        // The delete time shown is the created date stored on the trashed record.
        assertEquals(db.getTrashedRecordings().get(0).getCreatedDate(),
                ((TextView) d.findViewById(R.id.dialog_detail_time_delete)).getText().toString());
        assertEquals("01:00:00", ((TextView) d.findViewById(R.id.dialog_detail_duration)).getText().toString());
    }
}
