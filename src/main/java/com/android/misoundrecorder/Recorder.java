/*
 * Tracks one recording session on the app side, while RecorderService does the capture.
 * startRecording first stops any running session, then builds the output file in the folder from
 * RecorderPreference.getPathCurrent and asks the service to start. The start time and file kept
 * here let stopRecording or stopTimerWav turn elapsed time into whole seconds.
 * syncStateWithService adopts a session the service is already running, and state changes and
 * error codes reach an optional OnStateChangedListener.
 */
package com.android.misoundrecorder;

import android.content.Context;
import android.util.Log;

import com.zenderen.voicerecorder.gabriels.R;
import com.zenderen.voicerecorder.gabriels.wav.RecordServiceWAV;

import java.io.File;

import unnamed.RecordingUtils;

public class Recorder {
	public static final int IDLE_STATE = 0;
	public static final int RECORDING_STATE = 1;
	public static final int PLAYING_STATE = 2;
	public static final int PLAYING_PAUSED_STATE = 3;

	public static final int NO_ERROR = 0;
	public static final int STORAGE_ACCESS_ERROR = 1;
	public static final int INTERNAL_ERROR = 2;
	public static final int IN_CALL_RECORD_ERROR = 3;
	private static final String SAMPLE_PREFIX = "recording";

	public static long mDuration;

	private int mState = IDLE_STATE;

	public static interface OnStateChangedListener {
		public void onError(int error);

		public void onStateChanged(int state);
	}

	private OnStateChangedListener mOnStateChangedListener = null;

	private long mSampleStart = 0;
	private int mSampleLength = 0;
	private File mSampleFile = null;

	private Context mContext;

	public Recorder(Context context) {
		mContext = context;
		syncStateWithService();
	}

	/**
	 * Adopts a running service session by taking its path, or the WAV service's file name when the
	 * service reports none, and its start time. It sets RECORDING_STATE directly, so no listener
	 * is told. It returns false when this object still holds RECORDING_STATE but the service has
	 * stopped, or when it holds a file whose length is 0 seconds.
	 */
	public boolean syncStateWithService() {
		if (RecorderService.isRecording()) {
			String path = RecorderService.getFilePath();
			if (path == null) {
				path = RecordServiceWAV.getFileName();
			}
			mState = Recorder.RECORDING_STATE;
			mSampleStart = RecorderService.getStartTime();
			mSampleFile = new File(path);
		} else if (mState == Recorder.RECORDING_STATE) {
			return false;
		} else if (mSampleFile != null) {
			if (mSampleLength == 0) {
				return false;
			}
		}
		return true;
	}

	public boolean startRecording(String outputfilename, String extension,
			long maxLen, int channelConfig, int sampleRate, int bitrate, int quality, float scale,
			boolean keepNotification) {
		// Ends any running session first, so that session's length is measured before mSampleStart
		// is overwritten below.
		stopRecording();
		try {
			mSampleFile = new File(
					RecorderPreference.getPathCurrent(mContext), outputfilename
							+ extension);
			RecorderService.startRecording(mContext,
					mSampleFile.getAbsolutePath(), maxLen, channelConfig, sampleRate, bitrate, quality,
					scale, keepNotification);
			mSampleStart = System.currentTimeMillis();
			// A busy microphone returns without recording; the conflict broadcast reports it.
			return RecorderService.isRecording();
		} catch (Exception e) {
			// Any exception from building the file or starting the service is reported as
			// STORAGE_ACCESS_ERROR and shown to the user as an alert.
			Log.e("Recorder",
					"Alex: " + e.getMessage());
			setError(Recorder.STORAGE_ACCESS_ERROR);
			String dialogTitle = mContext.getString(R.string.title_warning);
			String err = mContext.getString(R.string.cannot_save_file);
			RecordingUtils.showAlert(mContext, dialogTitle, err);
			return false;
		}
	}

	/**
	 * Measures the length without stopping the service. Seconds are truncated and anything under
	 * one second is raised to 1, so 2500 ms gives 2 and 400 ms gives 1.
	 */
	public void stopTimerWav() {
		try {
			mSampleLength = (int) ((System.currentTimeMillis() - mSampleStart) / 1000);
			if (mSampleLength == 0) {
				mSampleLength = 1;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	public void stopRecording() {
		if (RecorderService.isRecording()) {
			RecorderService.stopRecording(mContext);
			mSampleLength = (int) ((System.currentTimeMillis() - mSampleStart) / 1000);
			if (mSampleLength == 0) {
				mSampleLength = 1;
			}
		}
	}

	/**
	 * Skips unchanged states, so the listener hears only real transitions.
	 */
	public void setState(int state) {
		if (state == mState)
			return;

		mState = state;
		signalStateChanged(mState);
	}

	private void signalStateChanged(int state) {
		if (mOnStateChangedListener != null)
			mOnStateChangedListener.onStateChanged(state);
	}

	public void setError(int error) {
		if (mOnStateChangedListener != null)
			mOnStateChangedListener.onError(error);
	}
}
