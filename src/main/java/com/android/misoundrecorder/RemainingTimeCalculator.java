package com.android.misoundrecorder;

import android.content.Context;
import android.os.StatFs;

import java.io.File;

/**
 * Free space of the volume that holds the recording folder (RecorderService.pathLocationTemp).
 * freeBytes gives bytes; the callers turn them into a size and a time estimate.
 */
public class RemainingTimeCalculator {
	private int mBitRate;
	private int mSampleRate;
	private String mRoot;

	public void reset() {
		mBitRate = 0;
		mSampleRate = 0;
	}

	public void setBitRate(int bitRate, int sampleRate) {
		mBitRate = bitRate;
		mSampleRate = sampleRate;
	}

	/** True while the recording volume has more than one free block. */
	public boolean diskSpaceAvailable(Context context, String extStorageRoot, String pathExtSDCard) {
		// mRoot is set only here. volumePath falls back to it when no recording folder is set, so
		// this call has to come first in that case.
		mRoot = extStorageRoot;
		StatFs fs = new StatFs(volumePath());
		return fs.getAvailableBlocksLong() > 1;
	}

	/** Free bytes on the recording volume. */
	public long freeBytes() {
		StatFs fs = new StatFs(volumePath());
		return fs.getAvailableBytes();
	}

	/** The recording folder, or its nearest existing parent; the storage root when none is set. */
	private String volumePath() {
		String path = RecorderService.pathLocationTemp;
		if (path == null || path.isEmpty()) {
			path = mRoot;
		}
		File dir = new File(path);
		// StatFs needs an existing path, so a folder not made yet is measured on its nearest
		// existing parent.
		while (!dir.exists() && dir.getParentFile() != null) {
			dir = dir.getParentFile();
		}
		return dir.getPath();
	}
}
