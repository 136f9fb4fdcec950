/*
 * Records the microphone to an MP3 file and keeps the app in the foreground while it does.
 * startRecording opens the microphone and the output file, then hands both to an Mp3Thread. That
 * thread reads 16-bit PCM, applies the manual gain, posts the peak level, encodes with LAME and
 * writes frames until stopRecording clears its running flag and joins it. The static fields
 * (mThread, mRecording, recordingState and the path fields) are shared between the calling thread,
 * the encoder thread and other classes. The service part only shows the ongoing notification, and
 * state, conflict and error codes go out as package-local broadcasts.
 */
package com.android.misoundrecorder;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.os.Build;
import android.os.IBinder;
import android.util.Log;

import com.zenderen.voicerecorder.gabriels.MainActivity;
import com.zenderen.voicerecorder.gabriels.R;

import java.io.BufferedOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

import de.sciss.jump3r.mp3.BitStream;
import de.sciss.jump3r.mp3.GainAnalysis;
import de.sciss.jump3r.mp3.ID3Tag;
import de.sciss.jump3r.mp3.Lame;
import de.sciss.jump3r.mp3.LameGlobalFlags;
import de.sciss.jump3r.mp3.MPEGMode;
import de.sciss.jump3r.mp3.Presets;
import de.sciss.jump3r.mp3.Quantize;
import de.sciss.jump3r.mp3.QuantizePVT;
import de.sciss.jump3r.mp3.Reservoir;
import de.sciss.jump3r.mp3.Takehiro;
import de.sciss.jump3r.mp3.VBRTag;
import de.sciss.jump3r.mp3.VbrMode;
import de.sciss.jump3r.mp3.Version;
import de.sciss.jump3r.mpg.Common;
import de.sciss.jump3r.mpg.Interface;
import de.sciss.jump3r.mpg.MPGLib;
import unnamed.RecordingController;
import unnamed.RecordingUtils;

/**
 * MP3 recorder. The static calls run the recording (microphone on its own thread, LAME encoding
 * into the file); the service itself only keeps the process in the foreground with the recording
 * notification while a recording (MP3 or WAV) runs.
 */
public class RecorderService extends Service {
	/**
	 * recordingState takes one of these three values; Mp3Thread reads it on every buffer and drops
	 * audio while it is STATE_PAUSE, so a pause keeps the microphone open.
	 */
	public static final int STATE_STOP = 0;
	public static final int STATE_START = 1;
	public static final int STATE_PAUSE = 2;
	public static int recordingState = STATE_STOP;

	/** Elapsed recording seconds, advanced by RecordingController's timer. */
	public static int elapsedSeconds = 0;

	public static String pathExtSDCard = null;
	/**
	 * RemainingTimeCalculator measures free space from this folder; a null or empty value makes it
	 * fall back to the storage root it was given.
	 */
	public static String pathLocationTemp = "";
	public static String storageMemory = "";
	public static String storageTime = "";
	public static String storageMemorySDCard = "";
	public static String storageTimeSDCard = "";
	public static boolean isCantCalFreeSpace = false;
	public static boolean isStartCut = false;

	public static final String ACTION_STATE = "com.android.misoundrecorder.broadcast";
	public static final String ACTION_CONFLICT = "com.zenderen.voicerecorder.gabriels.broadcast.conflict";
	private static final int NOTIFICATION_ID = 978250066;
	private static final String CHANNEL_ID = "recorder_channel";

	private static volatile boolean mRecording = false;
	private static String mFilePath = null;
	private static long mStartTime = 0;
	private static boolean mKeepNotification = false;
	/**
	 * Only one encoder thread exists at a time: startRecording stops a running one before
	 * replacing it, and stopRecording clears it before joining.
	 */
	private static Mp3Thread mThread = null;

	public static boolean isRecording() {
		return mRecording;
	}

	public static void setRecording(boolean recording) {
		mRecording = recording;
	}

	public static String getFilePath() {
		return mFilePath;
	}

	public static void setFilePath(String path) {
		mFilePath = path;
	}

	public static long getStartTime() {
		return mStartTime;
	}

	/**
	 * Starts an MP3 recording into path. channelConfig is an AudioFormat.CHANNEL_IN_* value,
	 * bitrate in kbps, quality the LAME quality (0 best .. 9 fastest), scale the input scale.
	 * maxLen above 0 ends the recording once the file holds that many bytes. A busy microphone is
	 * reported with the conflict broadcast.
	 */
	public static void startRecording(Context context, String path, long maxLen, int channelConfig,
			int sampleRate, int bitrate, int quality, float scale, boolean keepNotification) throws IOException {
		// A second start without a stop first finishes and closes the earlier file, so two threads
		// never share the microphone.
		if (mThread != null) {
			stopRecording(context);
		}
		mFilePath = path;
		int channels = channelConfig == AudioFormat.CHANNEL_IN_STEREO ? 2 : 1;
		AudioRecord audioRecord;
		try {
			// The microphone is opened before the FileOutputStream, so a busy microphone returns
			// here without creating or truncating the file at path; the caller gets no exception,
			// only ACTION_CONFLICT.
			audioRecord = openMicrophone(sampleRate, channelConfig);
		} catch (MicOccupiedException e) {
			Log.e("RecorderService", "mic: " + e.getMessage());
			sendConflict(context);
			return;
		}
		OutputStream out;
		try {
			out = new BufferedOutputStream(new FileOutputStream(path));
		} catch (IOException e) {
			// If the file cannot be opened, the microphone, which is already recording, is stopped
			// and released before the IOException goes on to the caller.
			audioRecord.stop();
			audioRecord.release();
			throw e;
		}
		float gain = micGain(context);
		// The application context is kept because the thread outlives this call and sends
		// broadcasts after it.
		mThread = new Mp3Thread(context.getApplicationContext(), audioRecord, out, channels, sampleRate, bitrate, quality, scale, gain, maxLen);
		mStartTime = System.currentTimeMillis();
		mKeepNotification = keepNotification;
		// mRecording turns true before the thread and the service start, so isRecording already
		// reports true when the notification appears.
		mRecording = true;
		mThread.start();
		RecordingUtils.startServiceCompat(context, new Intent(context, RecorderService.class));
		sendState(context, true);
	}

	/** Ends the recording; the MP3 file is complete and closed when this returns. */
	public static void stopRecording(Context context) {
		// mThread is cleared before the join, so a call made while this one waits finds no thread
		// to stop.
		Mp3Thread thread = mThread;
		mThread = null;
		if (thread != null) {
			// The thread sees running false on its next pass, leaves the loop, flushes LAME's last
			// frames and closes the file; join waits for all of that.
			thread.running = false;
			try {
				thread.join();
			} catch (InterruptedException e) {
				// If the wait is interrupted, the flag is restored and this returns before the
				// thread has finished writing the file.
				Thread.currentThread().interrupt();
			}
		}
		mRecording = false;
		context.stopService(new Intent(context, RecorderService.class));
		sendState(context, false);
	}

	/**
	 * Opens the microphone with 16-bit PCM; throws when it cannot be had, for example while
	 * another app records.
	 */
	public static AudioRecord openMicrophone(int sampleRate, int channelConfig) throws MicOccupiedException {
		// getMinBufferSize gives bytes, or a negative error code for an unsupported rate or
		// layout; Math.max then takes the tenth-of-a-second size instead, e.g. 44100 Hz mono gives
		// 44100 × 1 × 2 / 10 = 8820 bytes.
		int minSize = AudioRecord.getMinBufferSize(sampleRate, channelConfig, AudioFormat.ENCODING_PCM_16BIT);
		int channels = channelConfig == AudioFormat.CHANNEL_IN_STEREO ? 2 : 1;
		// At least a tenth of a second, so the reading thread keeps up.
		int size = Math.max(minSize, sampleRate * channels * 2 / 10);
		AudioRecord audioRecord;
		try {
			audioRecord = new AudioRecord(MediaRecorder.AudioSource.MIC, sampleRate, channelConfig,
					AudioFormat.ENCODING_PCM_16BIT, size);
		} catch (RuntimeException e) {
			throw new MicOccupiedException("cannot open microphone: " + e.getMessage());
		}
		// Each failure after construction releases the AudioRecord before throwing, so the caller
		// has nothing to clean up.
		if (audioRecord.getState() != AudioRecord.STATE_INITIALIZED) {
			audioRecord.release();
			throw new MicOccupiedException("microphone not initialized");
		}
		try {
			audioRecord.startRecording();
		} catch (IllegalStateException e) {
			audioRecord.release();
			throw new MicOccupiedException("cannot start microphone");
		}
		// startRecording can return without an exception while the recorder is not recording, so
		// the recording state is checked as well.
		if (audioRecord.getRecordingState() != AudioRecord.RECORDSTATE_RECORDING) {
			audioRecord.release();
			throw new MicOccupiedException("microphone is busy");
		}
		return audioRecord;
	}

	/** The manual mic gain as a factor when the mic-gain preference is on, else 1. */
	public static float micGain(Context context) {
		if (RecorderPreference.isHandler(context)) {
			// Turns decibels into an amplitude factor: 20 dB gives 10^(20/20) = 10, 6 dB about 2,
			// and a negative value a factor below 1; dividing by 20.0 keeps the maths in floating
			// point.
			return (float) Math.pow(10, RecorderPreference.getDbGain(context) / 20.0);
		}
		return 1.0f;
	}

	/** Largest absolute sample of the first n samples; applies gain first when it is not 1. */
	public static int applyGainAndPeak(short[] buffer, int n, float gain) {
		int peak = 0;
		for (int i = 0; i < n; i++) {
			int v = buffer[i];
			if (gain != 1.0f) {
				// Each sample is scaled, rounded and clamped to the 16-bit range before it is
				// written back: 20000 × 2 = 40000 is stored as 32767.
				v = Math.round(v * gain);
				v = Math.max(Short.MIN_VALUE, Math.min(Short.MAX_VALUE, v));
				buffer[i] = (short) v;
			}
			// The absolute value of -32768 is 32768, so the peak is capped at 32767; with a gain
			// of 1 the buffer is left untouched and only the peak is measured.
			peak = Math.max(peak, Math.min(Math.abs(v), Short.MAX_VALUE));
		}
		return peak;
	}

	public static void sendConflict(Context context) {
		Intent intent = new Intent(ACTION_CONFLICT);
		intent.setPackage(context.getPackageName());
		context.sendBroadcast(intent);
	}

	private static void sendState(Context context, boolean recording) {
		Intent intent = new Intent(ACTION_STATE);
		intent.setPackage(context.getPackageName());
		intent.putExtra("is_recording", recording);
		context.sendBroadcast(intent);
	}

	private static void sendError(Context context, int error) {
		Intent intent = new Intent(ACTION_STATE);
		intent.setPackage(context.getPackageName());
		// Errors go out on the same action as state changes and are told apart by the error_code
		// extra instead of is_recording.
		intent.putExtra("error_code", error);
		context.sendBroadcast(intent);
	}

	/** Reads the microphone and writes LAME-encoded MP3 frames until stopped. */
	private static class Mp3Thread extends Thread {
		/**
		 * stopRecording writes this on another thread and the loop reads it at the top of each
		 * pass, hence volatile.
		 */
		volatile boolean running = true;
		private final Context context;
		private final AudioRecord audioRecord;
		private final OutputStream out;
		private final int channels;
		private final float gain;
		private final long maxLen;
		private final Lame lame = new Lame();
		private final LameGlobalFlags gfp;

		Mp3Thread(Context context, AudioRecord audioRecord, OutputStream out, int channels, int sampleRate, int bitrate,
				int quality, float scale, float gain, long maxLen) {
			super("mp3-recorder");
			this.context = context;
			this.audioRecord = audioRecord;
			this.out = out;
			this.channels = channels;
			this.gain = gain;
			this.maxLen = maxLen;
			gfp = initEncoder(sampleRate, bitrate, quality, scale);
		}

		private LameGlobalFlags initEncoder(int sampleRate, int bitrate, int quality, float scale) {
			// The same wiring of encoder modules that jump3r's LameEncoder makes, without its
			// javax.sound types, which Android lacks.
			GainAnalysis ga = new GainAnalysis();
			BitStream bs = new BitStream();
			Presets p = new Presets();
			QuantizePVT qupvt = new QuantizePVT();
			Quantize qu = new Quantize();
			VBRTag vbr = new VBRTag();
			Version ver = new Version();
			ID3Tag id3 = new ID3Tag();
			Reservoir rv = new Reservoir();
			Takehiro tak = new Takehiro();
			MPGLib mpg = new MPGLib();
			Interface intf = new Interface();
			Common common = new Common();
			// Every module gets its collaborators before lame_init runs; qupvt takes lame.enc.psy,
			// an object the Lame instance already holds.
			lame.setModules(ga, bs, p, qupvt, qu, vbr, ver, id3, mpg);
			bs.setModules(ga, mpg, ver, vbr);
			id3.setModules(bs, ver);
			p.setModules(lame);
			qu.setModules(bs, rv, qupvt, tak);
			qupvt.setModules(tak, rv, lame.enc.psy);
			rv.setModules(bs);
			tak.setModules(qupvt);
			vbr.setModules(lame, bs, ver);
			mpg.setModules(intf, common);
			intf.setModules(vbr, common);

			// lame_init returns default flags; the fields set here only take effect through
			// lame_init_params below.
			LameGlobalFlags flags = lame.lame_init();
			flags.num_channels = channels;
			flags.in_samplerate = sampleRate;
			flags.out_samplerate = sampleRate;
			flags.mode = channels == 2 ? MPEGMode.JOINT_STEREO : MPEGMode.MONO;
			flags.VBR = VbrMode.vbr_off;
			flags.brate = bitrate;
			flags.quality = quality;
			flags.scale = scale;
			// id3tag_init prepares the tag state, and turning the automatic flag off keeps LAME
			// from writing an ID3 tag into the stream.
			id3.id3tag_init(flags);
			flags.write_id3tag_automatic = false;
			// A stream cannot be rewound to fill in a VBR/Info tag frame.
			flags.bWriteVbrTag = false;
			lame.lame_init_params(flags);
			return flags;
		}

		@Override
		public void run() {
			// The buffer holds at least 1152 samples per channel, one MPEG-1 Layer III frame, or a
			// tenth of a second if that is larger: 44100 Hz stereo gives max(1152, 4410) × 2 =
			// 8820 shorts.
			short[] buffer = new short[Math.max(1152, gfp.in_samplerate / 10) * channels];
			int frames = buffer.length / channels;
			int[] left = new int[frames];
			// In mono, right is the same array as left, so one fill serves both encoder arguments.
			int[] right = channels == 2 ? new int[frames] : left;
			// This is the worst-case room for one encode call, 1.25 bytes per sample frame plus
			// 7200: 4410 frames give 5512 + 7200 = 12712 bytes.
			byte[] mp3 = new byte[(int) (1.25 * frames) + 7200];
			long written = 0;
			try {
				while (running) {
					int n = audioRecord.read(buffer, 0, buffer.length);
					// A negative read is an AudioRecord error code; it is broadcast and the loop
					// ends, so the file is still flushed and closed.
					if (n < 0) {
						sendError(context, Recorder.INTERNAL_ERROR);
						break;
					}
					if (n == 0) {
						// When nothing is ready, the short sleep keeps the loop from spinning; an
						// interrupt here ends the recording through the catch below.
						Thread.sleep(10);
						continue;
					}
					// Paused: what the microphone gives is dropped.
					if (recordingState == STATE_PAUSE) {
						// Reading goes on while paused, so on resume the buffer holds fresh audio
						// rather than audio captured during the pause.
						continue;
					}
					// Gain is applied in place before encoding, and the peak of the amplified
					// samples goes to MainActivity with code 31.
					MainActivity.postMessage(31, applyGainAndPeak(buffer, n, gain));
					int count = n / channels;
					for (int i = 0; i < count; i++) {
						// Stereo samples are interleaved left, right; shifting by 16 moves each
						// 16-bit value to the top of the 32-bit range, e.g. 1000 becomes
						// 65,536,000.
						left[i] = buffer[i * channels] << 16;
						if (channels == 2) {
							right[i] = buffer[i * 2 + 1] << 16;
						}
					}
					// count is samples per channel; bytes can be 0 while LAME gathers input toward
					// a full frame, and then nothing is written.
					int bytes = lame.lame_encode_buffer_int(gfp, left, right, count, mp3, 0, mp3.length);
					if (bytes > 0) {
						out.write(mp3, 0, bytes);
						written += bytes;
					}
					// The limit is checked after each write, so the file can pass maxLen by up to
					// one chunk, plus whatever the final flush adds.
					if (maxLen > 0 && written >= maxLen) {
						break;
					}
				}
				// The flush writes the frames LAME still holds; it runs after a stop, a read error
				// or the size limit, but an IOException skips it.
				int bytes = lame.lame_encode_flush(gfp, mp3, 0, mp3.length);
				if (bytes > 0) {
					out.write(mp3, 0, bytes);
				}
			} catch (IOException e) {
				sendError(context, Recorder.STORAGE_ACCESS_ERROR);
			} catch (InterruptedException e) {
				// ends the recording
			} finally {
				// The file is closed first, then the encoder and the microphone are released, so
				// stopRecording's join returns only after all of them.
				try {
					out.close();
				} catch (IOException ignored) {
				}
				lame.lame_close(gfp);
				try {
					audioRecord.stop();
				} catch (IllegalStateException ignored) {
				}
				audioRecord.release();
			}
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		startForeground(NOTIFICATION_ID, buildNotification());
		// Restarted by the system after the process died: resume if a recording was running.
		if (intent == null) {
			// With START_STICKY the system restarts the service with a null intent, and
			// RecordingController decides whether to start a recording.
			RecordingController.startRecordingIfIdle(getApplicationContext());
		}
		return START_STICKY;
	}

	@Override
	public void onDestroy() {
		if (Build.VERSION.SDK_INT >= 24) {
			// DETACH leaves the notification showing after the service ends when keepNotification
			// was set, and REMOVE takes it away; before API 24 the boolean form does the same.
			stopForeground(mKeepNotification ? STOP_FOREGROUND_DETACH : STOP_FOREGROUND_REMOVE);
		} else {
			stopForeground(!mKeepNotification);
		}
		super.onDestroy();
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	private Notification buildNotification() {
		Intent open = new Intent(this, MainActivity.class);
		open.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
		// Newer Android requires a mutability flag on a PendingIntent; SINGLE_TOP reuses the
		// activity already on top rather than stacking a new one.
		PendingIntent pending = PendingIntent.getActivity(this, 0, open,
				PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
		Notification.Builder builder;
		if (Build.VERSION.SDK_INT >= 26) {
			NotificationManager manager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
			// Creating a channel that already exists changes nothing, so this is safe to repeat on
			// every build; low importance makes the notification silent.
			manager.createNotificationChannel(new NotificationChannel(CHANNEL_ID,
					getString(R.string.app_name), NotificationManager.IMPORTANCE_LOW));
			builder = new Notification.Builder(this, CHANNEL_ID);
		} else {
			builder = new Notification.Builder(this);
		}
		return builder.setSmallIcon(android.R.drawable.ic_btn_speak_now)
				.setContentTitle(getString(R.string.app_name))
				.setContentText(getString(R.string.notification_recording))
				.setContentIntent(pending)
				.setOngoing(true)
				.build();
	}
}
