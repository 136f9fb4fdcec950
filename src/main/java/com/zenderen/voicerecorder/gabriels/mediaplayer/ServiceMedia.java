/*
 * Plays one recording at a time for the recycle bin and split screens through a single static
 * MediaPlayer. launch starts the service, whose onCreate creates and configures that player. The
 * static methods then act on the player directly, without intents or binding. Each playback event
 * sets the shared playState and sends the same numeric code to both RecycleBinActivity and
 * SplitActivity. playFile prepares asynchronously, and playback only begins when onPrepared calls
 * startPlayback.
 */
package com.zenderen.voicerecorder.gabriels.mediaplayer;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.IBinder;
import android.os.PowerManager;

import com.zenderen.voicerecorder.gabriels.RecycleBinActivity;
import com.zenderen.voicerecorder.gabriels.SplitActivity;

import unnamed.RecordItem;

/**
 * Codes sent to the screens: 0 on completion, 1 on start, 2 on failure to open or start, 3 on
 * resume, 4 on stop, 5 on pause, and 6 after each start or resume attempt.
 */
public class ServiceMedia extends Service implements MediaPlayer.OnCompletionListener,
        MediaPlayer.OnErrorListener,
        MediaPlayer.OnPreparedListener {

    public static int playState = 0; // 0:stopped; 1:playing; 2:paused;

    /**
     * Static so the static control methods can reach it. It exists only between onCreate and
     * onDestroy, and most methods check for null to cover calls outside that window.
     */
    private static MediaPlayer player;
    /**
     * False from a new data source until onPrepared. seekTo does nothing while it is false, since
     * an unprepared player cannot seek.
     */
    private static boolean prepared;

    @Override
    public IBinder onBind(Intent arg0) {
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        if (player == null) {
            player = new MediaPlayer();
            player.setOnCompletionListener(this);
            player.setOnErrorListener(this);
            player.setOnPreparedListener(this);
            // Partial wake lock mode keeps the CPU running during playback with the screen off.
            player.setWakeMode(getApplicationContext(), PowerManager.PARTIAL_WAKE_LOCK);
            player.setAudioStreamType(AudioManager.STREAM_MUSIC);
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // The intent is not read. START_STICKY asks the system to recreate the service if it is
        // killed, and onCreate then builds a new player.
        if (intent == null)
            return START_STICKY;
        return START_STICKY;
    }

    @Override
    public void onDestroy() {
        try {
            if (player != null) {
                // stop throws IllegalStateException in states such as idle; the catch lets
                // onDestroy still reach super.onDestroy.
                player.stop();
                player.release();
                player = null;
            }
        } catch (IllegalStateException e) {
            e.printStackTrace();
        }
        super.onDestroy();
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        // Returning false makes MediaPlayer call onCompletion next, so an error reaches the
        // screens as code 0.
        return false;
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
        playState = 0;
        RecycleBinActivity.sendMessage(0);
        SplitActivity.postMessage(0);
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        prepared = true;
        startPlayback();
    }

    public static void playFile(final Context context, final RecordItem recordItem) {
        if (recordItem == null || recordItem.getFile() == null) return;
        // stop and reset bring the player back to idle, where setDataSource is allowed; playState
        // stays 0 until the prepared player starts.
        if (player != null) {
            player.stop();
            player.reset();
        }
        playState = 0;
        try {
            Uri uri = Uri.fromFile(recordItem.getFile());
            player.setDataSource(context, uri);
            prepared = false;
            // Returns at once, and onPrepared later sets prepared and starts playback. Any
            // exception before this point, including one from a missing player, is reported as
            // code 2.
            player.prepareAsync();
        } catch (Exception e) {
            RecycleBinActivity.sendMessage(2);
            SplitActivity.postMessage(2);
            e.printStackTrace();
        }
    }

    public void startPlayback() {
        try {
            if (player != null) {
                player.start();
                playState = 1;
                RecycleBinActivity.sendMessage(1);
                SplitActivity.postMessage(1);
            }
        } catch (IllegalStateException e) {
            RecycleBinActivity.sendMessage(2);
            SplitActivity.postMessage(2);
            e.printStackTrace();
        } finally {
            RecycleBinActivity.sendMessage(6);
            SplitActivity.postMessage(6);
        }
    }

    public static void pause() {
        if (player != null) {
            player.pause();
            // Code 5 goes out only on the change into paused: pausing while playing sends 5 and
            // sets state 2, and a second pause sends nothing.
            if (playState != 2) {
                RecycleBinActivity.sendMessage(5);
                SplitActivity.postMessage(5);
            }
            playState = 2;
        }
    }

    public static void resume() {
        try {
            if (player != null) {
                player.start();
                playState = 1;
                RecycleBinActivity.sendMessage(3);
                SplitActivity.postMessage(3);
            }
        } catch (IllegalStateException e) {
            e.printStackTrace();
        } finally {
            RecycleBinActivity.sendMessage(6);
            SplitActivity.postMessage(6);
        }

    }

    public static void stop() {
        try {
            if (player != null) {
                player.stop();
                playState = 0;
            }
        } catch (IllegalStateException e) {
            e.printStackTrace();
        }
        // Code 4 is sent even when there is no player or stop threw, so the screens always hear of
        // the stop request.
        RecycleBinActivity.sendMessage(4);
        SplitActivity.postMessage(4);
    }

    public static boolean isPlaying() {
        try {
            if (player != null) {
                return player.isPlaying();
            }
        } catch (IllegalStateException e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * This getter and getCurrentPosition return 0 when no player exists.
     */
    public static int getDuration() {
        if (player != null) {
            return player.getDuration();
        }
        return 0;
    }

    public static void seekTo(int milliseconds) {
        // Calls before onPrepared are dropped.
        if (!prepared) return;
        try {
            if (player != null) {
                player.seekTo(milliseconds);
            }
        } catch (IllegalStateException e) {
            e.printStackTrace();
        }
    }

    public static int getCurrentPosition() {
        if (player != null) {
            return player.getCurrentPosition();
        }
        return 0;
    }

    public static void launch(Context context) {
        context.startService(new Intent(context, ServiceMedia.class));
    }
}
