/*
 * Robolectric tests of the audio cutter screen, driven as a user would drive it. They open a
 * synthetic MP3 or WAV with an edit intent, move the start and end markers by touch, keys, buttons
 * or typed times, play or preview, and save, then compare the saved bytes with the source's
 * frames. The activity loads audio in the background, so open() and save() poll with waitFor,
 * idling the main looper between short sleeps. Polling stops once the waveform and player are
 * ready, an error dialog shows or the activity finishes. Private state such as the player and
 * scroll offset is read by reflection. setUp marks the cutter guide dismissed, so it only appears
 * in its own test.
 */
package com.zenderen.voicerecorder.gabriels.cutter;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.zenderen.voicerecorder.gabriels.PlayerActivity;
import com.zenderen.voicerecorder.gabriels.R;
import com.zenderen.voicerecorder.gabriels.mediaplayer.ServiceMediaPlayer;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import unnamed.CutterAudio;
import unnamed.GuideDialog;
import unnamed.LaunchCounter;
import unnamed.RecordItem;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class RingtoneEditActivityTest {

    private static final int FRAME = CutterAudio.MP3_FRAME;
    /**
     * Bytes before the first frame the editor cuts: 30 bytes of tag at the front of CutterAudio's
     * MP3 plus one leading frame, which frames() and the saved-file assertions depend on.
     */
    private static final int AUDIO_START = 30 + FRAME;
    private File dir;
    private ActivityController<RingtoneEditActivity> controller;
    private RingtoneEditActivity activity;
    private WaveformView waveform;

    @Before
    public void setUp() {
        // Sources are written to a VoiceRecorder folder on shared storage, and saved cuts are
        // looked for in the same folder.
        dir = new File(Environment.getExternalStorageDirectory(), "VoiceRecorder");
        dir.mkdirs();
        // The guide has been dismissed, so it does not cover the screen in most tests.
        LaunchCounter.dismiss(RuntimeEnvironment.getApplication());
    }

    /** Opens path the way the list and the player do, and waits for the load to finish. */
    private void open(File file, int durationMs) {
        playable(file, durationMs);
        open(new Intent(Intent.ACTION_EDIT, Uri.parse(file.getAbsolutePath())));
    }

    /**
     * ShadowMediaPlayer only prepares data sources it has media info for, so each file gets its
     * duration registered before the screen opens it.
     */
    private static void playable(File file, int durationMs) {
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(file.getAbsolutePath()),
                new ShadowMediaPlayer.MediaInfo(durationMs, 0));
    }

    private void open(Intent intent) {
        controller = Robolectric.buildActivity(RingtoneEditActivity.class, intent).setup();
        activity = controller.get();
        waveform = activity.findViewById(R.id.waveform);
        // Done when the waveform is ready and the player field is set, or when an error dialog
        // shows; the second case lets error tests finish without waiting out the timeout.
        waitFor(() -> (waveform.isReady() && player() != null) || failure());
    }

    private boolean failure() {
        Dialog d = ShadowDialog.getLatestDialog();
        // ProgressDialog is itself an AlertDialog, so it is ruled out to keep a loading dialog
        // from counting as an error.
        return d instanceof AlertDialog && !(d instanceof ProgressDialog) && d.isShowing();
    }

    private File mp3(String name, int frames) throws IOException {
        return CutterAudio.file(dir, name, CutterAudio.mp3(frames));
    }

    private interface Condition {
        boolean met();
    }

    private void waitFor(Condition condition) {
        // At most 1500 rounds of 10 ms, about 15 seconds; each round idles the main looper so
        // results posted by background work are delivered, and a final idle runs anything left
        // once the condition holds.
        for (int i = 0; i < 1500 && !condition.met(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    private Object field(String name) {
        try {
            Field f = RingtoneEditActivity.class.getDeclaredField(name);
            f.setAccessible(true);
            return f.get(activity);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    private MediaPlayer player() {
        // Null before any activity exists.
        return activity == null ? null : (MediaPlayer) field("player");
    }

    private String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private void click(int id) {
        activity.findViewById(id).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void labels() {
        // Advances the main looper clock by 250 ms so delayed label updates run before the time
        // fields are read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(250));
    }

    private String dialogMessage() {
        return shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getMessage().toString();
    }

    private void touch(View view, int action, float x) {
        long t = SystemClock.uptimeMillis();
        // y is fixed at 10; the assertions depend only on x.
        MotionEvent e = MotionEvent.obtain(t, t, action, x, 10, 0);
        view.dispatchTouchEvent(e);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** A 10 s MP3 of 383 frames; at its zoom one pixel is one frame. */
    private void openTalk() throws IOException {
        open(mp3("talk.mp3", 383), 10004);
    }

    private void select(String start, String end) {
        type(R.id.starttext, start);
        type(R.id.endtext, end);
    }

    private void type(int id, String value) {
        EditText field = activity.findViewById(id);
        field.requestFocus();
        // Focus reaches the field before its text changes and then moves to the start marker, so
        // the field has lost focus by the time the looper idles.
        field.setText(value);
        activity.findViewById(R.id.startmarker).requestFocus();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Saves under name in the chosen category and waits for the editor to close. */
    private File save(String name, int category) {
        click(R.id.btn_save_preview);
        Dialog d = ShadowDialog.getLatestDialog();
        ((EditText) d.findViewById(R.id.et_cut_name)).setText(name);
        d.findViewById(category).performClick();
        d.findViewById(R.id.btn_cut_save).performClick();
        waitFor(activity::isFinishing);
        Intent result = shadowOf(activity).getResultIntent();
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        return ((RecordItem) result.getSerializableExtra("key_play_from_edit")).getFile();
    }

    private byte[] frames(byte[] mp3, int from, int to) {
        // Audio frames from up to to, end exclusive, of a CutterAudio MP3, by byte offset from
        // AUDIO_START.
        return Arrays.copyOfRange(mp3, AUDIO_START + from * FRAME, AUDIO_START + to * FRAME);
    }

    @Test
    public void opensMp3AndShowsWaveformAndInfo() throws IOException {
        openTalk();
        assertTrue(waveform.isReady());
        assertEquals("talk.mp3", text(R.id.audio_name));
        // The info line gives channels, sample rate, bitrate and length with two decimals.
        assertEquals("Mono, 44100 Hz, 128 kbps, 10.00 seconds", text(R.id.info));
        labels();
        assertEquals("0.00", text(R.id.starttext));
        assertEquals("10.00", text(R.id.endtext));
        assertEquals("10.00", text(R.id.time_size_preview));
    }

    @Test
    public void opensWavAndShowsInfo() throws IOException {
        // 1024 * 160 = 163840 samples, which at 8000 Hz mono is the 20.48 seconds the info line
        // shows.
        open(CutterAudio.file(dir, "memo.wav", CutterAudio.wav(8000, 1, 1024 * 160)), 20480);
        assertEquals("Mono, 8000 Hz, 128 kbps, 20.48 seconds", text(R.id.info));
        labels();
        // The end label opens within 0.13 s of 15 seconds, not at the file's 20.48.
        assertEquals(15.0, Double.parseDouble(text(R.id.endtext)), 0.13);
    }

    @Test
    public void otherExtensionsAndUnreadableFilesGiveTheirErrors() throws IOException {
        open(mp3("song.ogg", 50), 1000);
        // The .ogg extension is named in the error, and the dialog's OK button closes the screen;
        // each later case opens a fresh editor.
        assertEquals(activity.getString(R.string.bad_extension_error) + " ogg", dialogMessage());
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(activity.isFinishing());

        // 3000 zero bytes under an .mp3 name give the read error, and a name with no extension
        // gives its own error.
        open(CutterAudio.file(dir, "broken.mp3", new byte[3000]), 1000);
        assertEquals(activity.getString(R.string.read_error), dialogMessage());

        open(mp3("memo", 50), 1000);
        assertEquals(activity.getString(R.string.no_extension_error), dialogMessage());
    }

    @Test
    public void zoomButtonsRescaleTheSelection() throws IOException {
        openTalk();
        // The end is set to 4 s so the selection has a width to rescale.
        type(R.id.endtext, "4");
        int level = waveform.getZoomLevel();
        int end = waveform.getEnd();
        click(R.id.zoom_in);
        assertEquals(level + 1, waveform.getZoomLevel());
        // One zoom-in step doubles the end marker's pixel position, within one pixel of rounding.
        assertEquals(2 * end, waveform.getEnd(), 1);
        click(R.id.zoom_out);
        click(R.id.zoom_out);
        assertEquals(level - 1, waveform.getZoomLevel());

        // A rotation is handled in place: the views are rebuilt and the zoom comes back.
        android.content.res.Configuration landscape = new android.content.res.Configuration(activity.getResources().getConfiguration());
        landscape.orientation = android.content.res.Configuration.ORIENTATION_LANDSCAPE;
        // The same activity instance comes back from the controller after the change.
        controller.configurationChange(landscape);
        assertTrue(activity == controller.get());
        waveform = activity.findViewById(R.id.waveform);
        // 600 ms of clock time lets the delayed tasks scheduled by the change run before the zoom
        // is read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
        assertEquals(level - 1, waveform.getZoomLevel());
        // The activity's own totalPixels must match what the rebuilt waveform reports.
        assertEquals(waveform.getTotalPixels(), field("totalPixels"));
        labels();
        assertEquals(4.0, Double.parseDouble(text(R.id.endtext)), 0.03);
    }

    @Test
    public void markersMoveByTouchKeysButtonsAndTypedTimes() throws IOException {
        openTalk();
        int end = waveform.getEnd();
        View start = activity.findViewById(R.id.startmarker);
        // The pixel of 2 s at the current zoom; the start marker is dragged right by exactly this
        // distance.
        int px = waveform.secondsToPixel(2.0);
        touch(start, MotionEvent.ACTION_DOWN, 100);
        touch(start, MotionEvent.ACTION_MOVE, 100 + px);
        touch(start, MotionEvent.ACTION_UP, 100 + px);
        // Dragging the start shifts the whole selection, each end clamped to the file.
        assertEquals(px, waveform.getStart());
        assertEquals(end, waveform.getEnd());

        View endMarker = activity.findViewById(R.id.endmarker);
        touch(endMarker, MotionEvent.ACTION_DOWN, 300);
        // Dragging far past the left edge shows the end is held at the start marker, not at zero.
        touch(endMarker, MotionEvent.ACTION_MOVE, -1000);
        assertEquals("the end never passes the start", px, waveform.getEnd());
        touch(endMarker, MotionEvent.ACTION_UP, -1000);

        endMarker.requestFocus();
        // A right-arrow press and release on the focused end marker moves it one pixel.
        endMarker.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_RIGHT));
        endMarker.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_DPAD_RIGHT));
        assertEquals(px + 1, waveform.getEnd());

        // 99 s lies past the 10 s file, so the end lands on the last pixel.
        select("1.5", "99");
        labels();
        assertEquals(waveform.secondsToPixel(1.5), waveform.getStart());
        assertEquals(waveform.getTotalPixels(), waveform.getEnd());
        double before = Double.parseDouble(text(R.id.starttext));
        click(R.id.start_time_ahead);
        click(R.id.end_time_back);
        // start_time_ahead adds 0.01 s to the start and end_time_back takes 0.01 s off the end,
        // 10.00 becoming 9.99, and both markers move to the matching pixels.
        assertEquals(String.format(java.util.Locale.US, "%.2f", before + 0.01), text(R.id.starttext));
        assertEquals(waveform.secondsToPixel(before + 0.01), waveform.getStart());
        assertEquals("9.99", text(R.id.endtext));
        assertEquals(waveform.secondsToPixel(9.99), waveform.getEnd());
    }

    @Test
    public void playsTheWholeFileAndSeeksByTappingTheWaveform() throws IOException {
        openTalk();
        click(R.id.play);
        MediaPlayer player = player();
        assertTrue(player.isPlaying());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
        // After one second of clock time, playback has advanced at least 900 ms.
        assertTrue(player.getCurrentPosition() >= 900);

        // Converts the 6-second pixel to a view x by subtracting the current scroll offset.
        int x = waveform.secondsToPixel(6.0) - (Integer) field("scrollOffset");
        touch(waveform, MotionEvent.ACTION_DOWN, x);
        touch(waveform, MotionEvent.ACTION_UP, x);
        assertEquals(6000, player.getCurrentPosition(), 60);
        // rew goes back 5 s, from 6000 to 1000, and ffwd then goes forward 5 s again.
        click(R.id.rew);
        assertEquals(1000, player.getCurrentPosition(), 60);
        click(R.id.ffwd);
        assertEquals(6000, player.getCurrentPosition(), 60);

        click(R.id.stop);
        assertFalse(player.isPlaying());
        // A tap on the waveform while stopped starts playback from the tapped time.
        int x2 = waveform.secondsToPixel(3.0) - (Integer) field("scrollOffset");
        touch(waveform, MotionEvent.ACTION_DOWN, x2);
        touch(waveform, MotionEvent.ACTION_UP, x2);
        assertTrue(player.isPlaying());
        assertEquals(3000, player.getCurrentPosition(), 60);
    }

    @Test
    public void previewsPlayTheTrimAndTheMiddleCutResults() throws IOException {
        openTalk();
        select("2", "4");
        click(R.id.play_preview);
        MediaPlayer player = player();
        assertTrue(player.isPlaying());
        // The trim preview starts at the start marker, 2000 ms, and has stopped 2200 ms later,
        // past the 4 s end.
        assertEquals(2000, player.getCurrentPosition(), 30);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2200));
        assertFalse("the trim preview stops at the end marker", player.isPlaying());

        // A fresh editor: the player starts before the start marker.
        openTalk();
        select("2", "4");
        // With btn_middle chosen, the preview starts at 0 and after 2100 ms is still playing at or
        // beyond 4000 ms, so the span from 2 to 4 s was skipped.
        click(R.id.btn_middle);
        click(R.id.play_preview);
        player = player();
        assertTrue(player.isPlaying());
        assertEquals(0, player.getCurrentPosition(), 30);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2100));
        assertTrue("the middle preview jumps over the cut", player.isPlaying());
        assertTrue(player.getCurrentPosition() >= 4000);
    }

    @Test
    public void savesTheTrimmedPartAsANewFileAndReturnsIt() throws IOException {
        byte[] mp3 = CutterAudio.mp3(383);
        open(CutterAudio.file(dir, "talk.mp3", mp3), 10004);
        select("2", "4");
        File out = save("clip", R.id.rb_cut_ringtone);
        assertEquals(new File(dir, "clip.mp3").getPath(), out.getPath());
        int from = waveform.secondsToFrames(2);
        int to = waveform.secondsToFrames(4);
        // The trimmed file holds exactly the source's audio frames from the 2 s frame up to the 4
        // s frame, with no tag or leading frame.
        assertArrayEquals(frames(mp3, from, to), Files.readAllBytes(out.toPath()));
    }

    @Test
    public void savesTheMiddleCutAndTheRepeatedSelection() throws IOException {
        byte[] mp3 = CutterAudio.mp3(383);
        open(CutterAudio.file(dir, "talk.mp3", mp3), 10004);
        select("2", "4");
        click(R.id.btn_middle);
        File middle = save("middle", R.id.rb_cut_music);
        int s = waveform.secondsToFrames(2);
        int e = waveform.secondsToFrames(4);
        byte[] kept = Files.readAllBytes(middle.toPath());
        // The middle cut keeps the frames before s and those from e on, so it is e - s frames
        // shorter than the source's 383.
        assertEquals((383 - (e - s)) * FRAME, kept.length);
        assertArrayEquals(frames(mp3, 0, s), Arrays.copyOfRange(kept, 0, s * FRAME));
        assertArrayEquals(frames(mp3, e, 383), Arrays.copyOfRange(kept, s * FRAME, kept.length));

        open(CutterAudio.file(dir, "talk.mp3", mp3), 10004);
        select("2", "4");
        // btn_duplicate repeats the selection: frames up to e, then again from s, making the file
        // e - s frames longer than the source.
        click(R.id.btn_duplicate);
        byte[] twice = Files.readAllBytes(save("twice", R.id.rb_cut_alarm).toPath());
        assertEquals((383 + (e - s)) * FRAME, twice.length);
        assertArrayEquals(frames(mp3, 0, e), Arrays.copyOfRange(twice, 0, e * FRAME));
        assertArrayEquals(frames(mp3, s, 383), Arrays.copyOfRange(twice, e * FRAME, twice.length));
    }

    @Test
    public void theCutReturnsToThePlayerAndPlaysThere() throws IOException {
        File talk = mp3("talk.mp3", 383);
        playable(talk, 10004);
        // Registers 2000 ms of media info for the Uri form of clip.mp3 before the cut file exists.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(RuntimeEnvironment.getApplication(),
                Uri.fromFile(new File(dir, "clip.mp3"))), new ShadowMediaPlayer.MediaInfo(2000, 0));
        Intent show = new Intent(RuntimeEnvironment.getApplication(), PlayerActivity.class)
                .putExtra("EXTRACT_FILE_INFO", new RecordItem(talk));
        PlayerActivity playerScreen = Robolectric.buildActivity(PlayerActivity.class, show).setup().get();
        // The split button on the player screen starts the editor for a result, and that same
        // intent then opens the editor.
        playerScreen.findViewById(R.id.image_split).performClick();
        ShadowActivity.IntentForResult edit = shadowOf(playerScreen).getNextStartedActivityForResult();
        assertEquals(RingtoneEditActivity.class.getName(), edit.intent.getComponent().getClassName());

        open(edit.intent);
        select("2", "4");
        File cut = save("clip", R.id.rb_cut_music);
        // The editor's result intent is handed back to the player screen, as if the editor had
        // returned.
        shadowOf(playerScreen).receiveResult(edit.intent, Activity.RESULT_OK, shadowOf(activity).getResultIntent());
        Intent play = null;
        // Drains every service start the application recorded, keeping the last one.
        for (Intent i; (i = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null; ) {
            play = i;
        }
        assertEquals(cut.getPath(), play.getStringExtra("key_action_path_file"));
        org.robolectric.android.controller.ServiceController<ServiceMediaPlayer> service =
                Robolectric.buildService(ServiceMediaPlayer.class, play).create().startCommand(0, 1);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(ServiceMediaPlayer.isPlaying());
        // Leaving the player clears its cut-file state.
        playerScreen.onBackPressed();
        service.destroy();
    }

    @Test
    public void aTakenNameGetsANumberAndAWavCutStaysWav() throws IOException {
        byte[] wav = CutterAudio.wav(8000, 1, 8000 * 10);
        open(CutterAudio.file(dir, "memo.wav", wav), 10000);
        // memo_1.wav already exists, so saving under memo gives memo_2.wav.
        CutterAudio.file(dir, "memo_1.wav", new byte[1]);
        type(R.id.endtext, "5");
        File out = save("memo", R.id.rb_cut_music);
        assertEquals("memo_2.wav", out.getName());
        byte[] cut = Files.readAllBytes(out.toPath());
        // The waveform counts 1024 samples per frame for this WAV; each 16-bit mono sample takes 2
        // bytes, after a 44-byte header.
        int samples = waveform.secondsToFrames(5) * 1024;
        assertEquals(44 + samples * 2, cut.length);
        // The 80000 samples fill the last 160000 bytes of the source, so wav.length - 160000 is
        // where its sample data begins; the cut holds the first samples from there.
        assertArrayEquals(Arrays.copyOfRange(wav, wav.length - 160000, wav.length - 160000 + samples * 2),
                Arrays.copyOfRange(cut, 44, cut.length));
    }

    @Test
    public void aTooShortCutIsDeletedAndTheEditorStays() throws IOException {
        openTalk();
        // Start and end both at 2 s give an empty selection.
        select("2", "2");
        click(R.id.btn_save_preview);
        Dialog d = ShadowDialog.getLatestDialog();
        ((EditText) d.findViewById(R.id.et_cut_name)).setText("empty");
        d.findViewById(R.id.btn_cut_save).performClick();
        // Waits for the error dialog rather than for the activity to finish, since the editor
        // stays open.
        waitFor(this::failure);
        assertEquals(activity.getString(R.string.too_small_error), dialogMessage());
        assertFalse(new File(dir, "empty.mp3").exists());
        assertFalse(activity.isFinishing());
    }

    private Dialog guide() {
        // Scans every dialog shown since the last reset for a GuideDialog that is still showing.
        for (Dialog d : ShadowDialog.getShownDialogs()) {
            if (d instanceof GuideDialog && d.isShowing()) {
                return d;
            }
        }
        return null;
    }

    @Test
    public void theGuideShowsItselfUntilDismissedAndFromItsButton() throws IOException {
        android.content.SharedPreferences prefs = RuntimeEnvironment.getApplication()
                .getSharedPreferences("cutter_guide", 0);
        // Clearing the cutter_guide preferences undoes the dismissal made in setUp; the guide then
        // shows on the first three opens only.
        prefs.edit().clear().commit();
        for (int i = 0; i < 4; i++) {
            // Forgetting earlier dialogs lets guide() see only the ones from this open.
            ShadowDialog.reset();
            open(mp3("talk.mp3", 40), 1044);
            assertEquals(i < 3, guide() != null);
        }
        assertEquals(3, LaunchCounter.getCount(activity));

        prefs.edit().clear().commit();
        ShadowDialog.reset();
        open(mp3("talk.mp3", 40), 1044);
        Dialog guide = guide();
        ((android.widget.CheckBox) guide.findViewById(R.id.cb_guide_dont_show)).setChecked(true);
        guide.findViewById(R.id.btn_guide_ok).performClick();
        assertTrue(LaunchCounter.isDismissed(activity));

        ShadowDialog.reset();
        // When opened from its button, the guide hides the don't-show box.
        click(R.id.btn_guide);
        Dialog byUser = guide();
        assertTrue(byUser.isShowing());
        assertEquals(View.GONE, byUser.findViewById(R.id.cb_guide_dont_show).getVisibility());
    }

    @Test
    public void backLeavesWithoutSavingAndStopsTheRepeatingTasks() throws IOException {
        openTalk();
        // The preview starts the seek-bar updates, pausing it the blinking play button.
        click(R.id.play_preview);
        click(R.id.play);
        click(R.id.btn_back);
        assertTrue(activity.isFinishing());
        assertFalse(player().isPlaying());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(activity).getResultCode());
        // Only the opened talk.mp3 is in the folder, so nothing was written.
        assertEquals(1, dir.list().length);
        controller.pause().stop().destroy();
        shadowOf(Looper.getMainLooper()).idle();
        // A zero next task time means no delayed task is left on the main looper after destroy, so
        // the repeating updates stopped.
        assertEquals(Duration.ZERO, shadowOf(Looper.getMainLooper()).getNextScheduledTaskTime());
    }
}
