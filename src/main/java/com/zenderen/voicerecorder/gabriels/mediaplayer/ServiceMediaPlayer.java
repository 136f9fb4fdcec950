/*
 * Plays recordings for the player and file-list screens, driven by intents: sendCommand packs an
 * action number, and a path or seek position, into an intent. onStartCommand unpacks that intent
 * and dispatches to the private playback methods. The single MediaPlayer is static, so static
 * helpers such as startPlayback, rewind and the getters can use it from outside the service.
 * Opening a file prepares asynchronously, and onPrepared starts it. shutdown stops the service,
 * whose onDestroy stops and releases the player.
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
import android.util.Log;

import com.zenderen.voicerecorder.gabriels.ListFileActivity;
import com.zenderen.voicerecorder.gabriels.PlayerActivity;

import java.io.File;

import unnamed.Counter;

/**
 * Command-driven player: callers send intents through sendCommand, and Counter.playState records 0
 * stopped, 1 playing, 2 paused.
 */
public class ServiceMediaPlayer extends Service implements MediaPlayer.OnCompletionListener,
                                                           MediaPlayer.OnErrorListener,
                                                           MediaPlayer.OnPreparedListener{

    /**
     * Created in onCreate and released and cleared in onDestroy; the getters and static helpers
     * return defaults or do nothing while it is null.
     */
    private static MediaPlayer player;
    /**
     * Set to false whenever a new file is set and to true in onPrepared; seekTo ignores requests
     * until then.
     */
    private boolean prepared;

    /**
     * Chooses which screen receives completion and start messages: true sends them to
     * ListFileActivity.notifyHandler, false to PlayerActivity.sendMessage, each with -1 as the
     * second argument.
     */
    public static boolean fromFileList = false;

    @Override
    public void onCreate() {
        super.onCreate();
        initialize();
        if (player == null) {
            player = new MediaPlayer();
            player.setOnCompletionListener(this);
            player.setOnErrorListener(this);
            player.setOnPreparedListener(this);
            player.setWakeMode(getApplicationContext(), PowerManager.PARTIAL_WAKE_LOCK);
            player.setAudioStreamType(AudioManager.STREAM_MUSIC);
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Does nothing, since initialize has an empty body.
        initialize();
        // A null intent arrives when the system restarts the sticky service, and then there is no
        // command to run.
        if (intent == null)
            return START_STICKY;
        // 1: play file, 2: pause, 3: resume, 4: stop, 5: seek, 6: start
        switch ((Integer) intent.getExtras().get("key_action_media_player")) {
            case 1:
                openFile((String) intent.getExtras().get("key_action_path_file"));
                break;
            case 2:
                pausePlayback();
                break;
            case 3:
                resumePlayback();
                break;
            case 4:
                stopPlayback();
                break;
            case 5:
                // The position is the millisecond value that sendCommand stored under
                // key_action_seekto.
                seekTo((Integer) intent.getExtras().get("key_action_seekto"));
                break;
            case 6:
                startPlayback();
                break;
            default:
                break;
        }
        return START_STICKY;
    }

    public void initialize() {

    }

    @Override
    public IBinder onBind(Intent arg0) {
        return null;
    }

    @Override
    public void onDestroy() {
        // Stopping before release sets playState to 0, so any code reading it sees playback
        // stopped.
        stopPlayback();
        if (player != null) {
            player.release();
            player = null;
        }
        super.onDestroy();
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        // Returning false makes MediaPlayer call onCompletion afterwards, so errors reach the
        // screens as message 0.
        return false;
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
        // State drops to 0 before the screen is told, so a screen that reads playState on message
        // 0 sees it stopped.
        Counter.playState = 0;
        if(fromFileList){
            ListFileActivity.notifyHandler(0, -1);
        }else {
            PlayerActivity.sendMessage(0, -1);
        }
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        prepared = true;
        startPlayback();
    }

    private void openFile(String path) {
        Counter.playState = 0;
        // A null path leaves state at 0 and the current player untouched.
        if (path == null) {
            return;
        }
        // stop and reset return the player to idle, the only state in which setDataSource is
        // accepted.
        if (player != null) {
            player.stop();
            player.reset();
        }
        try {
            Uri uri = Uri.fromFile(new File(path));
            player.setDataSource(getApplicationContext(), uri);
            prepared = false;
            player.prepareAsync();
        } catch (Exception e) {
            e.printStackTrace();
            // The screen hears of the failure as the end of playback, as after an error in prepare.
            onCompletion(player);
        }
    }

    /**
     * Reached from onPrepared and from command 6, and sends 1 after start. With no player, it
     * tells PlayerActivity 3 unless the file list is active.
     */
    public static void startPlayback() {
        try {
            if (player != null) {
                player.start();
                Counter.playState = 1;
                if(fromFileList){
                    ListFileActivity.notifyHandler(1, -1);
                }else {
                    PlayerActivity.sendMessage(1, -1);
                }
            }else{
                if(!fromFileList){
                    PlayerActivity.sendMessage(3,-1);
                    Log.d("ServiceMediaPlayer","Sam: startPlayer fail");
                }
            }
        } catch (IllegalStateException e) {
            e.printStackTrace();
        }
    }

    /**
     * Like resume and stop below, this only updates playState and the player and sends no message,
     * unlike startPlayback.
     */
    private void pausePlayback() {
        Counter.playState = 2;
        if (player != null) {
            player.pause();
        }
    }

    private void resumePlayback() {
        Counter.playState = 1;
        if (player != null) {
            player.start();
        }
    }

    private void stopPlayback() {
        Counter.playState = 0;
        if (player != null) {
            player.stop();
        }
    }

    /**
     * Pausing and seeking to 0 keeps the file prepared, so a later resume or start plays from the
     * beginning without reopening it.
     */
    public static void rewind() {
        Counter.playState = 0;
        try {
            if (player != null) {
                player.pause();
                player.seekTo(0);
            }
        } catch (IllegalStateException e) {
            // ignored
        }
    }

    private void seekTo(int position) {
        if (!prepared) return;
        try {
            if (player != null) {
                player.seekTo(position);
            }
        } catch (IllegalStateException e) {
            // A seek that throws is reported to PlayerActivity as message 3, unless the file list
            // is the active screen.
            if(!fromFileList){
                PlayerActivity.sendMessage(3,-1);
            }
        }
    }

    public static int getCurrentPosition() {
        if (player != null) {
            return player.getCurrentPosition();
        }
        return 0;
    }

    public static int getDuration() {
        if (player != null) {
            return player.getDuration();
        }
        return 0;
    }

    public static boolean isPlaying() {
        if (player != null) {
            return player.isPlaying();
        }
        return false;
    }

    /**
     * actionId is copied into the command unchanged. Action 1 adds the path extra when the path is
     * non-null, 5 adds the seek position, and any other value, such as 6, goes through as is. For
     * example, sendCommand(ctx, null, 5, 3000) sends command 5 with key_action_seekto 3000, and
     * onStartCommand then seeks to 3000 ms if the file is prepared.
     */
    public static void sendCommand(Context context, String filePath, int actionId, int
            seekto) {
        Intent intent = new Intent(context, ServiceMediaPlayer.class);
        int command=actionId;
        if (actionId == 1) {
            if (filePath != null)
                intent.putExtra("key_action_path_file", filePath);
            command = 1;
        }else if (actionId == 2) {
            command = 2;
        } else if (actionId == 3) {
            command = 3;
        } else if (actionId == 4) {
            command = 4;
        } else if (actionId == 5) {
            intent.putExtra("key_action_seekto", seekto);
            command = 5;
        }
        intent.putExtra("key_action_media_player", command);
        context.startService(intent);
    }

    /**
     * stopService leads to onDestroy, which stops and releases the player.
     */
    public static void shutdown(Context context) {
        Intent intent = new Intent(context, ServiceMediaPlayer.class);
        context.stopService(intent);
    }

}
