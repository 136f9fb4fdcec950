/*
 * Exercises the playback screen without a real player. The screen asks ServiceMediaPlayer for work
 * through service intents. pump plays the device's part by running those intents on one service
 * controller and draining the main looper until nothing is left. ShadowMediaPlayer gives every
 * file a fixed duration, and three small files, a.mp3, b.mp3 and c.mp3, fill
 * ListFileActivity.files. lastPlayed keeps the last path a start intent carried. Static flags in
 * Counter, UtilsFun, ServiceMediaPlayer and FileSplitter are set in setUp or restored in tearDown
 * because they outlive a test.
 */
package com.zenderen.voicerecorder.gabriels;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.android.misoundrecorder.RecorderPreference;
import com.android.misoundrecorder.UtilsFun;
import com.zenderen.voicerecorder.gabriels.cutter.RingtoneEditActivity;
import com.zenderen.voicerecorder.gabriels.mediaplayer.ServiceMediaPlayer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;

import unnamed.Counter;
import unnamed.FileSplitter;
import unnamed.RecordItem;

@RunWith(RobolectricTestRunner.class)
public class PlayerActivityTest {
    private Application app;
    private File dir;
    private ServiceController<ServiceMediaPlayer> service;
    private String lastPlayed;
    /**
     * Read when the test instance is made, before any test lowers it, so tearDown can restore it.
     */
    private final long savedLimit = FileSplitter.splitSizeLimit;

    @Before
    public void setUp() throws IOException {
        app = RuntimeEnvironment.getApplication();
        dir = new File(Environment.getExternalStorageDirectory(), "VoiceRecorder");
        // Emptied each time so files from an earlier test do not appear.
        dir.mkdirs();
        for (File old : dir.listFiles()) {
            old.delete();
        }
        // Every source reports 120000 ms, two minutes, unless a test swaps the provider.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(120000, 0));
        // The static list is the playlist the tests index into, in this order.
        ListFileActivity.files = new ArrayList<RecordItem>();
        for (String name : new String[]{"a.mp3", "b.mp3", "c.mp3"}) {
            ListFileActivity.files.add(new RecordItem(file(name)));
        }
        // The tests read playState 0 as stopped, 1 as playing and 2 as paused.
        Counter.playState = 0;
        UtilsFun.isCutFile = false;
        ServiceMediaPlayer.fromFileList = false;
    }

    @After
    public void tearDown() {
        FileSplitter.splitSizeLimit = savedLimit;
        for (File left : dir.listFiles()) {
            left.delete();
        }
        if (service != null) {
            service.destroy();
        }
    }

    private File file(String name) throws IOException {
        File file = new File(dir, name);
        // Registered before writing, so any duration lookup on the path gets 120000 ms.
        ShadowMediaMetadataRetriever.addMetadata(file.getPath(), MediaMetadataRetriever.METADATA_KEY_DURATION, "120000");
        FileOutputStream out = new FileOutputStream(file);
        // 1000 bytes, over the 500-byte split limit one test sets.
        out.write(new byte[1000]);
        out.close();
        return file;
    }

    /** The device's part: runs what the screen asked of ServiceMediaPlayer, and the main looper. */
    private void pump() {
        ShadowApplication shadow = shadowOf(app);
        // Loops until a whole pass finds no stopped or started service intent, since each step can
        // post more work.
        boolean busy = true;
        while (busy) {
            shadowOf(Looper.getMainLooper()).idle();
            busy = false;
            // A stop destroys the controller, so the next start builds a new service.
            while (shadow.getNextStoppedService() != null) {
                busy = true;
                if (service != null) {
                    service.destroy();
                    service = null;
                }
            }
            Intent intent;
            while ((intent = shadow.getNextStartedService()) != null) {
                busy = true;
                if (service == null) {
                    // Built on the first start and reused for later intents.
                    service = Robolectric.buildService(ServiceMediaPlayer.class).create();
                }
                if (intent.hasExtra("key_action_path_file")) {
                    lastPlayed = intent.getStringExtra("key_action_path_file");
                }
                // onStartCommand is called directly, with zero flags and start id.
                service.get().onStartCommand(intent, 0, 0);
            }
        }
    }

    /** The list's way in (ListFileActivity.openPlayerAt). */
    private PlayerActivity openFromList(int index) {
        // The extras match what the list screen sends; EXTRACT_START_FILE is the index within
        // ListFileActivity.files.
        Intent intent = new Intent(app, PlayerActivity.class)
                .putExtra("EXTRACT_KIND_PLAYER", "")
                .putExtra("EXTRACT_PATH_FILE_INFO", ListFileActivity.files.get(index).getPath())
                .putExtra("EXTRACT_START_FILE", index);
        PlayerActivity activity = Robolectric.buildActivity(PlayerActivity.class, intent).setup().get();
        pump();
        return activity;
    }

    /** The single-file way in (a fresh recording, a cut result). */
    private PlayerActivity openSingle(RecordItem item) {
        Intent intent = new Intent(app, PlayerActivity.class).putExtra("EXTRACT_FILE_INFO", item);
        PlayerActivity activity = Robolectric.buildActivity(PlayerActivity.class, intent).setup().get();
        pump();
        return activity;
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private void click(Activity activity, int id) {
        activity.findViewById(id).performClick();
        pump();
    }

    private void finishTrack() {
        // Moves the looper clock 100 ms past the end of the track so completion fires: a 2000 ms
        // track at position 0 advances 2100 ms.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(
                ServiceMediaPlayer.getDuration() - ServiceMediaPlayer.getCurrentPosition() + 100));
        pump();
    }

    @Test
    public void playsTheFileChosenInTheListAndAnotherPickedOnTheListPage() {
        PlayerActivity activity = openFromList(1);
        assertEquals(ListFileActivity.files.get(1).getPath(), lastPlayed);
        assertEquals("b.mp3", text(activity, R.id.tv_title));
        assertTrue(ServiceMediaPlayer.isPlaying());
        assertEquals(120000, ((SeekBar) activity.findViewById(R.id.progress_seekbar)).getMax());
        assertEquals("02:00", text(activity, R.id.duration_time));
        // The detail page shows the file.
        assertEquals("b.mp3", text(activity, R.id.fragment_detail_name));
        assertEquals("02:00", text(activity, R.id.fragment_detail_duration));

        ViewPager pager = activity.findViewById(R.id.pager);
        // A list opening gets two pages: details and the file list.
        assertEquals(2, pager.getAdapter().getCount());
        pager.setCurrentItem(1);
        pump();
        ListView list = activity.findViewById(R.id.lv_fragment);
        assertEquals(3, list.getAdapter().getCount());
        // Position and id 2 pick c.mp3, and the pager stays on the list page.
        list.performItemClick(null, 2, 2);
        pump();
        assertEquals(ListFileActivity.files.get(2).getPath(), lastPlayed);
        assertEquals("c.mp3", text(activity, R.id.tv_title));
        assertEquals(1, pager.getCurrentItem());
    }

    @Test
    public void playPauseStopSeekAndSkips() {
        PlayerActivity activity = openFromList(0);
        click(activity, R.id.btn_play_pause);
        // The first tap pauses the playback that opening started.
        assertEquals(2, Counter.playState);
        assertFalse(ServiceMediaPlayer.isPlaying());
        click(activity, R.id.btn_play_pause);
        assertEquals(1, Counter.playState);
        assertTrue(ServiceMediaPlayer.isPlaying());

        SeekBar seekBar = activity.findViewById(R.id.progress_seekbar);
        seekBar.setProgress(30000);
        // setProgress alone does not seek; the seek happens when tracking stops, so that listener
        // is called by hand.
        shadowOf(seekBar).getOnSeekBarChangeListener().onStopTrackingTouch(seekBar);
        pump();
        assertEquals(30000, ServiceMediaPlayer.getCurrentPosition());
        assertEquals("00:30", text(activity, R.id.elapse_time));

        click(activity, R.id.btn_next);
        // next and prev move 10 s each way: 30000 + 10000 = 40000, and later 65000 − 10000 =
        // 55000.
        assertEquals(40000, ServiceMediaPlayer.getCurrentPosition());
        click(activity, R.id.ln_backw_30);
        assertEquals(10000, ServiceMediaPlayer.getCurrentPosition());
        click(activity, R.id.ln_backw_60);
        // 10000 − 60000 is held at 0.
        assertEquals(0, ServiceMediaPlayer.getCurrentPosition());
        click(activity, R.id.ln_forw_60);
        click(activity, R.id.ln_forw_5);
        assertEquals(65000, ServiceMediaPlayer.getCurrentPosition());
        click(activity, R.id.btn_prev);
        assertEquals(55000, ServiceMediaPlayer.getCurrentPosition());
        // Past the end: the seek stops at the duration, where the track ends.
        click(activity, R.id.ln_forw_30);
        // 55000 + 30000 = 85000, then + 60000 = 145000, past the 120000 ms end.
        click(activity, R.id.ln_forw_60);
        assertEquals(0, Counter.playState);
        assertEquals("00:00", text(activity, R.id.elapse_time));
        click(activity, R.id.btn_play_pause);
        assertEquals(1, Counter.playState);

        // Stop resets the clock to 00:00, and the next play sends a new start intent for the same
        // file.
        click(activity, R.id.btn_stop);
        assertEquals(0, Counter.playState);
        assertEquals("00:00", text(activity, R.id.elapse_time));
        lastPlayed = null;
        click(activity, R.id.btn_play_pause);
        assertEquals(ListFileActivity.files.get(0).getPath(), lastPlayed);
        assertEquals(1, Counter.playState);
    }

    @Test
    public void previousAndNextRecordingStopAtTheEnds() {
        PlayerActivity activity = openFromList(1);
        click(activity, R.id.btn_first);
        assertEquals("a.mp3", text(activity, R.id.tv_title));
        // At the first file the button is disabled, and another tap starts nothing.
        assertFalse(activity.findViewById(R.id.btn_first).isEnabled());
        lastPlayed = null;
        click(activity, R.id.btn_first);
        assertEquals(null, lastPlayed);
        click(activity, R.id.btn_last);
        // From a.mp3, two taps reach c.mp3, where the last button is disabled.
        click(activity, R.id.btn_last);
        assertEquals("c.mp3", text(activity, R.id.tv_title));
        assertEquals(ListFileActivity.files.get(2).getPath(), lastPlayed);
        assertFalse(activity.findViewById(R.id.btn_last).isEnabled());
    }

    @Test
    public void repeatAndAutoNextTogglesDecideWhatFollowsTheEndOfATrack() {
        // Two-second tracks keep each finishTrack short.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(2000, 0));
        PlayerActivity activity = openFromList(1);
        click(activity, R.id.btn_repeat);
        assertTrue(RecorderPreference.isRepeatAll(activity));
        assertEquals("Repeat on", ShadowToast.getTextOfLatestToast());
        lastPlayed = null;
        // With repeat on, the end of b.mp3 starts b.mp3 again.
        finishTrack();
        assertEquals(ListFileActivity.files.get(1).getPath(), lastPlayed);

        click(activity, R.id.btn_repeat);
        assertFalse(RecorderPreference.isRepeatAll(activity));
        assertEquals("Repeat off", ShadowToast.getTextOfLatestToast());
        click(activity, R.id.btn_auto_next);
        assertTrue(RecorderPreference.isAutoNext(activity));
        assertEquals("Auto next on", ShadowToast.getTextOfLatestToast());
        // Auto next without repeat moves on to the next file.
        finishTrack();
        assertEquals("c.mp3", text(activity, R.id.tv_title));

        click(activity, R.id.btn_repeat);
        // With both on, the end of the last file wraps to the first.
        finishTrack();
        assertEquals("a.mp3", text(activity, R.id.tv_title));

        click(activity, R.id.btn_repeat);
        click(activity, R.id.btn_auto_next);
        assertFalse(RecorderPreference.isAutoNext(activity));
        lastPlayed = null;
        // With both off, nothing new starts and the player stops.
        finishTrack();
        assertEquals(null, lastPlayed);
        assertEquals(0, Counter.playState);
    }

    @Test
    public void aSingleFileWithBookmarksPlaysAloneAndBackStopsIt() throws IOException {
        RecordItem item = new RecordItem(file("new.mp3"));
        // The display name carries the bookmarks: 5 and 90 become views, and x gives none.
        item.setDisplayName("5,90,x");
        PlayerActivity activity = openSingle(item);
        assertEquals(item.getPath(), lastPlayed);
        assertEquals("new.mp3", text(activity, R.id.tv_title));
        assertEquals(1, ((ViewPager) activity.findViewById(R.id.pager)).getAdapter().getCount());
        assertFalse(activity.findViewById(R.id.btn_first).isEnabled());
        assertFalse(activity.findViewById(R.id.btn_last).isEnabled());
        assertFalse(activity.findViewById(R.id.btn_repeat).isEnabled());
        assertTrue(UtilsFun.isCutFile);

        LinearLayout bookmarks = activity.findViewById(R.id.ln_bookmark);
        assertEquals(2, bookmarks.getChildCount());
        bookmarks.getChildAt(1).performClick();
        pump();
        // The 90-second bookmark seeks to 90000 ms.
        assertEquals(90000, ServiceMediaPlayer.getCurrentPosition());
        assertEquals("01:30", text(activity, R.id.elapse_time));

        click(activity, R.id.image_back);
        assertTrue(activity.isFinishing());
        // Back stops the service, and pump then destroys the controller, leaving it null.
        assertEquals(null, service);
        assertFalse(UtilsFun.isCutFile);

        RecordItem gone = new RecordItem(new File(dir, "gone.mp3"));
        // A file that does not exist makes the screen finish at once.
        assertTrue(openSingle(gone).isFinishing());
    }

    @Test
    public void detailOfAnHourLongFileAndRenameWhichRefusesAnExistingName() {
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(3600000, 0));
        PlayerActivity activity = openFromList(1);
        // A duration of an hour or more also shows hours.
        assertEquals("01:00:00", text(activity, R.id.duration_time));
        click(activity, R.id.image_detail);
        Dialog detail = ShadowDialog.getLatestDialog();
        assertEquals("Name: b.mp3", ((TextView) detail.findViewById(R.id.dialog_detail_name)).getText().toString());
        assertEquals("Duration: 01:00:00",
                ((TextView) detail.findViewById(R.id.dialog_detail_duration)).getText().toString());

        click(activity, R.id.image_rename);
        Dialog rename = ShadowDialog.getLatestDialog();
        EditText name = rename.findViewById(R.id.edt_file_name);
        // The dialog starts with the name without its extension.
        assertEquals("b", name.getText().toString());
        // a.mp3 already exists, so this rename changes nothing.
        name.setText("a");
        rename.findViewById(R.id.btn_ok).performClick();
        pump();
        assertTrue(new File(dir, "b.mp3").exists());
        assertEquals("b.mp3", text(activity, R.id.tv_title));

        click(activity, R.id.image_rename);
        rename = ShadowDialog.getLatestDialog();
        ((EditText) rename.findViewById(R.id.edt_file_name)).setText("talk");
        rename.findViewById(R.id.btn_ok).performClick();
        pump();
        File renamed = new File(dir, "talk.mp3");
        assertTrue(renamed.exists());
        assertFalse(new File(dir, "b.mp3").exists());
        assertEquals("talk.mp3", text(activity, R.id.tv_title));
        // The list entry takes the new path too.
        assertEquals(renamed.getPath(), ListFileActivity.files.get(1).getPath());
    }

    @Test
    public void deleteMovesToTheTrashOrDeletesForGood() {
        // Records what the trash already holds so the files this test adds can be told apart and
        // removed at the end.
        File trash = new File(unnamed.RecordingUtils.trashDirPath);
        trash.mkdirs();
        java.util.List<String> before = java.util.Arrays.asList(trash.list());
        int trashed = before.size();
        PlayerActivity activity = openFromList(0);
        click(activity, R.id.image_delete);
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_ok).performClick();
        pump();
        assertFalse(new File(dir, "a.mp3").exists());
        assertTrue(activity.isFinishing());
        // With the trash on, the deleted file is moved there and the screen closes.
        assertEquals(trashed + 1, trash.list().length);

        // With the trash off, the file is deleted for good and the trash count stays the same.
        RecorderPreference.setToggleTrash(app, false);
        activity = openFromList(1);
        click(activity, R.id.image_delete);
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_ok).performClick();
        pump();
        assertFalse(new File(dir, "b.mp3").exists());
        assertEquals(trashed + 1, trash.list().length);
        assertTrue(activity.isFinishing());
        // Removes only files this test added.
        for (File moved : trash.listFiles()) {
            if (!before.contains(moved.getName())) {
                moved.delete();
            }
        }
    }

    @Test
    public void shareSendsAProviderUriAndOverTheLimitOffersTheSplit() {
        PlayerActivity activity = openFromList(0);
        click(activity, R.id.image_upload);
        // Sharing starts a chooser wrapping an ACTION_SEND intent.
        Intent chooser = shadowOf(app).getNextStartedActivity();
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        Uri uri = send.getParcelableExtra(Intent.EXTRA_STREAM);
        // The stream is a content URI from the app's file provider, not a file path.
        assertEquals("content", uri.getScheme());
        assertEquals("com.example.voicerecorder.provider", uri.getAuthority());

        // Below the 1000-byte file size, so sharing now offers to split.
        FileSplitter.splitSizeLimit = 500;
        click(activity, R.id.image_upload);
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_split).performClick();
        pump();
        // Choosing split pauses playback and opens SplitActivity with the file's path.
        assertEquals(2, Counter.playState);
        Intent split = shadowOf(app).getNextStartedActivity();
        assertEquals(SplitActivity.class.getName(), split.getComponent().getClassName());
        assertEquals(ListFileActivity.files.get(0).getPath(), split.getStringExtra("path_split_extra"));
    }

    @Test
    public void theCutterOpensAndItsResultPlaysAsASingleFile() throws IOException {
        PlayerActivity activity = openFromList(0);
        click(activity, R.id.image_split);
        // Opening the cutter pauses playback.
        assertEquals(2, Counter.playState);
        Intent edit = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_EDIT, edit.getAction());
        assertEquals(RingtoneEditActivity.class.getName(), edit.getComponent().getClassName());
        // The file's path is passed as the intent's data.
        assertEquals(ListFileActivity.files.get(0).getPath(), edit.getData().toString());

        RecordItem cut = new RecordItem(file("a_cut.mp3"));
        // Delivered as if the edit screen returned it, the result carries the cut file as a
        // RecordItem.
        shadowOf(activity).receiveResult(edit, Activity.RESULT_OK,
                new Intent().putExtra("key_play_from_edit", cut));
        pump();
        assertEquals(cut.getPath(), lastPlayed);
        assertEquals("a_cut.mp3", text(activity, R.id.tv_title));
        assertTrue(UtilsFun.isCutFile);
        // The cut file plays as a single file, with one page and the cut flag set.
        assertEquals(1, ((ViewPager) activity.findViewById(R.id.pager)).getAdapter().getCount());
    }
}
