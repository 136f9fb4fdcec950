/*
 * Static helpers for a recorder app that report storage, name and rename recording files, and
 * estimate recording time. checkSpaceAndSaveValue measures free bytes with the StatFs helpers. It
 * formats them with readableFileSize and turns them into remaining time through calculateRemain or
 * calculateRemainWAV, which both end in getTimeHour. The results go into static fields of
 * RecorderService. creatFolderExtSDCard uses getStorageDirectories to choose a second volume and
 * stores the folder it creates in RecorderService.pathExtSDCard, which noteStorage and
 * checkSpaceAndSaveValue read later. renameFileUtils cleans the name with cutSpaceCharFirst and
 * isOnlySpaces and reports conflicts through dialogWarning.
 */
package com.android.misoundrecorder;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.AudioFormat;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.StatFs;
import android.text.TextUtils;
import android.widget.Toast;

import com.zenderen.voicerecorder.gabriels.R;
import com.zenderen.voicerecorder.gabriels.wav.RecordServiceWAV;

import java.io.File;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;
import java.util.regex.Pattern;

import unnamed.RecordingUtils;
import unnamed.TrashFolder;

public class UtilsFun {

	public static boolean isCutFile = false;
	public static final String EXTRACT_FILE_INFO = "EXTRACT_FILE_INFO";
	public static final String EXTRACT_PATH_FILE_INFO = "EXTRACT_PATH_FILE_INFO";
	public static final String EXTRACT_START_FILE = "EXTRACT_START_FILE";
    public static final String EXTRACT_KIND_PLAYER = "EXTRACT_KIND_PLAYER";
	
	/**
	 * Shared flag read through folderIsExists; getFileSize sets it on each call that has a
	 * non-empty path.
	 */
	static boolean isExists = true;
	/**
	 * Splits an absolute path into its segments so getStorageDirectories can test the last one.
	 */
	private static final Pattern DIR_SEPORATOR = Pattern.compile("/");
	/**
	 * sendBroadcastFile
	 */
	public static void sendBroadcastFile (Context context, String mFilePath) {
		context.sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, 
                Uri.fromFile(new File(mFilePath))));
	}
	
	/**
	 * sendBroadcastFile
	 */
	public static void sendBroadcastFile (Context context, File mFile) {
		// Same broadcast as the String overload, built straight from the File.
		context.sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, 
                Uri.fromFile(mFile)));
	}

    @SuppressLint("UseValueOf")
	public static boolean isOnlySpaces (String mInputText) {
		// Only the plain ' ' character counts as blank; a tab or other whitespace makes the result
		// false, and an empty string returns true because the loop never runs.
		boolean issEmpty = true;
		for (int count = 0; count < mInputText.length(); count++) {
			Character mTmp =  new Character(mInputText.charAt(count));
			String s = Character.toString (mTmp.charValue());			
			if (!s.equals(" ")) {
				issEmpty = false;
				break;
			}
		}
		return issEmpty;
	}
	
	public static String noteStorage (Context context, boolean isSDCard) {
		String mPackageName = context.getPackageName();
		String storageRoot = Environment.getExternalStorageDirectory().toString();
		String mReturnVal = "";
		if(isSDCard) {
			
			String sdCardRoot;
			
			// The external path may end inside the app's own folder, for example
			// ".../Android/data/<package>/files/..."; cutting at the package name keeps only the
			// part before it. This expects pathExtSDCard to be non-null whenever isSDCard is true.
			if(RecorderService.pathExtSDCard.contains(mPackageName)) {
				sdCardRoot = RecorderService.pathExtSDCard.substring(0, 
						RecorderService.pathExtSDCard
						.indexOf(mPackageName));
			} else {
				sdCardRoot = RecorderService.pathExtSDCard;
			}
			// The result is "[" plus the root plus a string resource; any closing text comes from
			// that resource.
			mReturnVal = "["
					+ sdCardRoot
					+ context.getResources().getString(
							R.string.note_location_sdcard);
		} else {
			mReturnVal = "[" + storageRoot
					+ context.getResources().getString(R.string.note_location);
		}
		return mReturnVal;
	}
	
	/**
     * parse size a human-readable string.
     * 
     */
	public static String readableFileSize(long size) {
		// Zero or negative sizes stop here, because log10 of them is not a usable group count.
		if(size <= 0) return "0";
		final String[] units = new String[] { "B", "kB", "MB", "GB", "TB" };
		// digitGroups is the power of 1024 to divide by. For example, 1536 gives
		// log10(1536)/log10(1024) ≈ 1.06, which truncates to 1; 1536/1024 = 1.5 is formatted as
		// "1.5 kB".
		int digitGroups = (int) (Math.log10(size)/Math.log10(1024));
		return new DecimalFormat("#,##0.#").format(size/Math.pow(1024, digitGroups)) + " " + units[digitGroups];
	}

    /**
     * parse time a human-readable string.
     * 
     */
	public static String getTime (long seconds) {
        String timeStringBuilder = "";
		// Hours
		int hours = (int) (seconds / 3600);
		// Minutes
		int minutes = (int) (seconds / 60);
		// Total minutes wrap into the hour. For example, 3725 s gives hours 1, minutes 62 → 2 and
		// secs 5, printed as "1:02:05". Under an hour, 125 s prints "02:05" with no hour field.
		if (minutes >= 60) {
			minutes = minutes % 60; 
		}
		// Seconds
		int secs = (int) (seconds % 60);
		// Return readable time something like 02:14:05
		
		if(hours > 0) { 
			timeStringBuilder = timeStringBuilder + hours;
			timeStringBuilder = timeStringBuilder + ":";
			timeStringBuilder = timeStringBuilder + String.format("%02d", minutes); 
			timeStringBuilder = timeStringBuilder + ":";
			timeStringBuilder = timeStringBuilder + String.format("%02d", secs); 
		} else {
			timeStringBuilder = timeStringBuilder + String.format("%02d", minutes); 
			timeStringBuilder = timeStringBuilder + ":";
			timeStringBuilder = timeStringBuilder + String.format("%02d", secs); 
		}
	    return timeStringBuilder;
	}
	
	/**
     * parse time to hour,minute,second.
     * 
     */
	public static String getTimeHour (Context context, long seconds) {
        String timeStringBuilder = "";
        
        // The value is floating, so the hour, minute or second unit is chosen by magnitude. For
        // example, 90 s gives 0.025 h and then 1.5 minutes, which prints " (~ 1 " plus the minutes
        // resource and ")". The output always starts with a space.
        double hours = (double) seconds / 3600;
		if (hours < 1) {
			double minuteTime  = hours * 60;
			if (minuteTime < 1) {
				timeStringBuilder = timeStringBuilder + " (~ "
						+ (int) (minuteTime * 60) + " "
						+ context.getResources().getString(R.string.seconds_infomation) + ")";
			} else {
				timeStringBuilder = timeStringBuilder + " (~ "
						+ (int) minuteTime  + " "
						+ context.getResources().getString(R.string.minutes_infomation) + ")";
			}
		} else {
			// An hour or more uses whole hours from integer division, so 7199 s still shows 1.
			timeStringBuilder = timeStringBuilder + " (~ "
							+ seconds / 3600 + " "
							+ context.getResources().getString(R.string.hour_infomation) + ")";
		}
	    return timeStringBuilder;
	}
	
	/**
     * get time remain to record with the given bitrate.
     * 
     */
	public static String calculateRemain(Context context, long bytes, int bitrate) {
    double kb;
    long secs;
    // The division happens on longs before widening, so the remainder under 1 kB is dropped.
    kb = bytes / 1024;
    
    // The divisor is the bitrate in kbit/s divided by 8, which is kB per second; for example, 128
    // gives 16. An unlisted bitrate uses the 128 divisor. A 10 MiB volume gives 10240 kB at 128 →
    // 640 s → " (~ 10 " plus the minutes resource.
    switch (bitrate) {
        case 16:
                secs = (long) kb / 2;
                break;
        case 32:
                secs = (long) kb / 4;
                break;
        case 64:
                secs = (long) kb / 8;
                break;
        case 128:
                secs = (long) kb / 16;
                break;
        case 160:
                secs = (long) kb / 20;
                break;
        default:
                secs = (long) kb / 16;
                break;
        }

    return getTimeHour (context, secs);
}
	
	/**
	 * Formats an epoch-millisecond value as a time of day in the default time zone and locale.
	 */
	private String getDateFromMillis(long d) {
		SimpleDateFormat format;
		format = new SimpleDateFormat("HH:mm:ss", Locale.getDefault());
		return format.format(new Date(d));
		}
	
	/**
     * available bytes at the given path.
     * 
     */
	public static long getAvailableInternalMemorySize(String pathStorage) {
		// The block size is held as a long before multiplying, so the byte count for large volumes
		// does not overflow int.
		StatFs stat = new StatFs(pathStorage);
		long blockSize = stat.getBlockSize();
		long availableBlocks = stat.getAvailableBlocks();
		return availableBlocks * blockSize;
	}
	
	/**
     * total bytes at the given path.
     * 
     */
	public static long getTotalInternalMemorySize (String pathStorage) {
		StatFs stat = new StatFs(pathStorage);
		long blockSize = stat.getBlockSize();
		long totalBlocks = stat.getBlockCount();
		return totalBlocks * blockSize;
	}
	
	/**
     * get memory useable to record.
     * 
     */
	public static long getAvailableExternalMemorySize(String pathStorage) {
			// Same product as getAvailableInternalMemorySize; wrapping in File only passes the
			// path through File.getPath.
			File path = new File (pathStorage);
			StatFs stat = new StatFs(path.getPath());
			long blockSize = stat.getBlockSize();
			long availableBlocks = stat.getAvailableBlocks();
			return availableBlocks * blockSize;
	}
	
	/**
     * remove space char at begin first.
     * 
     */
	public static String cutSpaceCharFirst (String title) {
		StringBuilder newTitle = new StringBuilder();
		boolean isContainChar = false;
		// Leading characters that Character.isSpaceChar accepts are dropped until the first other
		// character; spaces after it are kept. For example, "  a/b: c" becomes "a/b: c" here and
		// "ab c" after cutForwardSlashChar.
		for(int i = 0; i < title.length(); i++) {
			if (Character.isSpaceChar(title.charAt(i))) {
				if (isContainChar) {
					newTitle.append(title.charAt(i));
				}
			} else {
				newTitle.append(title.charAt(i));
				isContainChar = true;
			}
		}

        return UtilsFun.cutForwardSlashChar(newTitle.toString());
	}
	/**
     * remove separator char or ':'
     * 
     */
	public static String cutForwardSlashChar (String title) {
        StringBuilder newTitle = new StringBuilder();
		for(int i = 0; i < title.length(); i++) {
            // Removes every path separator and colon anywhere in the name, so the result cannot
            // point into another directory.
            if (title.charAt(i) != File.separatorChar && !String.valueOf(title.charAt(i)).equals(":"))
                newTitle.append(title.charAt(i));
		}
        return newTitle.toString();
	}
	
	/**
     * rename file.
     * 
     */
	public static boolean renameFileUtils (Context context, Dialog mDialog, String mLocation, 
			String mOldName, String mNewName, String mExtension) {
		boolean reload = false;
		// An all-space name cleans down to "", which isOnlySpaces accepts, so it gets the
		// cannot-rename toast.
		mNewName = cutSpaceCharFirst(mNewName);
		if(isOnlySpaces(mNewName)) {
			Toast.makeText(context, context.getResources().getString(R.string.can_not_rename), Toast.LENGTH_SHORT).show();
		} else {
			// mOldName is compared with this slash-prefixed form, so callers are expected to pass
			// the old name as "/" + name + extension.
			String newFileName = "/" + mNewName + mExtension;
			if(mDialog != null) {
				// With a dialog open, keeping the same name counts as a save: the user sees a
				// toast and the dialog closes. In the other branches the dialog stays open for the
				// caller to handle.
				if(newFileName.equals(mOldName)) {
					Toast.makeText(context, context.getString(R.string.file) + " " + 
							mOldName + " " + context.getString(R.string.file_was_saved), Toast.LENGTH_SHORT).show();
					mDialog.dismiss();
				} else { 
				    File mFile = new File(mLocation + newFileName);
				    // A name that is empty apart from the extension is rejected
				    // case-insensitively, and false is returned without a message.
				    if (newFileName.equalsIgnoreCase("/.mp3") || newFileName.equalsIgnoreCase("/.ogg")) 
				        return false;
	                        // An existing target is never overwritten: the user gets a warning
	                        // dialog and the result stays false.
	                        if (mFile.exists()) { 
	                            dialogWarning (context, 
	                                context.getString(R.string.title_warning), context.getString(R.string.title_warning_file_exist));
	                        } 
	                        else {
	                            reload = RecordingUtils.renameFile(mLocation, mOldName, newFileName);
				        }
				}
			} else { 
				File mFile = new File(mLocation + newFileName);
				if (newFileName.equalsIgnoreCase("/.mp3") || newFileName.equalsIgnoreCase("/.ogg")) 
				    return false;
	            if (mFile.exists()) {
	                dialogWarning (context,
	                        context.getString(R.string.title_warning),
	                        context.getString(R.string.title_warning_file_exist));
	            } else {
	                reload = RecordingUtils.renameFile(mLocation, mOldName, newFileName);
				}
			}
		}
		return reload;
	}
	/**
     * showDialog warning.
     * 
     */
	public static AlertDialog dialogWarning (Context mContext, String mTitle, String mMessage) {
		// Builds and shows the alert at once; the OK button only dismisses it. The dialog is
		// returned so callers can hold or close it.
		AlertDialog mDialogWarning = new AlertDialog.Builder(mContext)
			.setTitle(mTitle)
			.setMessage(mMessage)
			.setIcon(android.R.drawable.ic_dialog_alert)
			.setPositiveButton(mContext.getString(android.R.string.ok),
	                new DialogInterface.OnClickListener() {
	                    public void onClick(DialogInterface dialog, int which) {
	                    	dialog.dismiss();
	                    }
	                }).create();
		mDialogWarning.show();
		return mDialogWarning;
	}
	@SuppressLint("NewApi")
	public static void creatFolderExtSDCard (Context mContext, String mSDCardPath) {
        String[] mStorageDir = getStorageDirectories(mContext);
        String mFilePathName = mContext.getResources().getString(R.string.file_path);
        File mFolderFileName = null; 
        // From KitKat on, the outer index is used only to compare mStorageDir[mCount] with
        // mSDCardPath. The folder itself is made inside the app-specific external dirs.
        for (int mCount = 0; mCount < mStorageDir.length; mCount++) {
    		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) { 
    		    for (File mFile : mContext.getExternalFilesDirs(null)) {
    		        if (mFile != null) {
    		            String mPathExt = mFile.getAbsolutePath();
    		            // An app dir qualifies only if the current storage root differs from
    		            // mSDCardPath and the dir does not contain mSDCardPath. The first one
    		            // whose folder exists after mkdirs is stored and ends the search.
    		            if(!mSDCardPath.equals(mStorageDir[mCount]) && !mPathExt.contains(mSDCardPath)) {
    		                String pathSave = mFile.getAbsolutePath() + "/" + mFilePathName;
        					mFolderFileName = new File(pathSave);
        					if (!mFolderFileName.exists()) {
        						mFolderFileName.mkdirs();
        					}	
        					// The trash folder is set up under the app files dir, not under the
        					// recording folder.
        					TrashFolder.initFolder(mFile.getAbsolutePath());
        					if (mFolderFileName.exists()) {
        						RecorderService.pathExtSDCard = pathSave;
        						return;
        					} 		
    		            }
    		            // Each non-null app dir that fails the test clears the stored path. If no
    		            // dir passes, pathExtSDCard ends null; with no entries at all, it stays
    		            // unchanged.
    		            RecorderService.pathExtSDCard = null;
    		        }
    		    }
    		} else if (!mStorageDir[mCount].equals(mSDCardPath) && !mStorageDir[mCount].equals("")) {
                String pathSave = mStorageDir[mCount] + "/" + mFilePathName;
				mFolderFileName = new File(pathSave);
				if (!mFolderFileName.exists()) {
					mFolderFileName.mkdirs();
				}	
				TrashFolder.initFolder(mStorageDir[mCount]);
    			if (mFolderFileName.exists()) {
    				RecorderService.pathExtSDCard = pathSave;
    				return;
    			}
    			RecorderService.pathExtSDCard = null;
            }
    	}
    }
	
	/**
     * get list path sdcard.
     * 
     */
	@SuppressLint("NewApi")
	public static String[] getStorageDirectories(Context context) {
		final Set<String> availableDirectoriesSet = new HashSet<>();
		String rawExternalStorage = System.getenv("EXTERNAL_STORAGE");
		String rawSecondaryStoragesStr = System.getenv("SECONDARY_STORAGE");
		final String rawEmulatedStorageTarget = System.getenv("EMULATED_STORAGE_TARGET");
		if(TextUtils.isEmpty(rawEmulatedStorageTarget)){
		    if (Build.VERSION.SDK_INT > Build.VERSION_CODES.M) {
                File[] dirs = context.getExternalFilesDirs(null);
                for (File file : dirs) {
                    if (file != null) {
                        String filesDirPath = file.getAbsolutePath();
                        // Keeps the text before "Android/data", trailing slash included; for
                        // example, "/storage/emulated/0/Android/data/x/files" gives
                        // "/storage/emulated/0/".
                        availableDirectoriesSet.add(filesDirPath.substring(0, filesDirPath.indexOf("Android/data")));
                    }
                }
		    }else{
				//If rawExternalStorage is null or empty then it will call getPhysicalPaths() method else it will directly add in availableDirectoriesSet
				if(TextUtils.isEmpty(rawExternalStorage)) {
				    // The fixed candidate list is added as-is, with no check that any of these
				    // paths exist.
				    availableDirectoriesSet.addAll(Arrays.asList(getPhysicalPaths()));
				} else {
				    availableDirectoriesSet.add(rawExternalStorage);
				}
			}
		} else {
		    String path = "";
			//Rest of the devices will hit this else part with a logic to get external storage.
		    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR1) {
			    path = "";
			} else {
				final String properPath = Environment.getExternalStorageDirectory().getAbsolutePath();
				final String[] folders = DIR_SEPORATOR.split(properPath);
				// On multi-user devices the external dir ends in a numeric user id. For example,
				// "/storage/emulated/0" gives "0", which is appended to EMULATED_STORAGE_TARGET.
				final String lastFolder = folders[folders.length-1];
				boolean isDigit = false;
				try {
				    Integer.valueOf(lastFolder);
				    isDigit = true;
				} catch(NumberFormatException ignored){}
				if (isDigit) {
					path = lastFolder;
				} else {
					path = "";
				}
			}
			//Just Adding "/storage/emulated/0/" in the list.
			if (TextUtils.isEmpty(path)) {
			    availableDirectoriesSet.add(rawEmulatedStorageTarget);
			} else {
			    availableDirectoriesSet.add(rawEmulatedStorageTarget + File.separator + path);
			}
		}
		//If rawSecondaryStoragesStr is not null and is not empty then it will add in the list.
		if(!TextUtils.isEmpty(rawSecondaryStoragesStr)) {
			// The variable can hold several paths joined by File.pathSeparator (':').
			final String[] rawSecondaryStorages = rawSecondaryStoragesStr.split(File.pathSeparator);
			Collections.addAll(availableDirectoriesSet, rawSecondaryStorages);
		}
		// A HashSet removes duplicates, so the order of the returned array is not defined.
		String[] results = new String[availableDirectoriesSet.size()];
		return availableDirectoriesSet.toArray(results);
	}
	
	/**
     * get list path sdcard.
     * 
     */
	@SuppressLint ("SdCardPath")
	private static String[] getPhysicalPaths() {
		// Fallback mount-point candidates, used only when no storage environment variables are set
		// and the API level is M or lower.
		return new String[] {
			"/storage/sdcard0",
			"/storage/sdcard1",
			"/storage/extsdcard",
	        "/storage/sdcard0/external_sdcard",
	        "/mnt/extsdcard",
	        "/mnt/sdcard/external_sd",
	        "/mnt/external_sd",
	        "/mnt/media_rw/sdcard1",
	        "/removable/microsd",
	        "/mnt/emmc",
	        "/storage/external_SD",
	        "/storage/ext_sd",
	        "/storage/removable/sdcard1",
	        "/data/sdext",
	        "/data/sdext2",
	        "/data/sdext3",
	        "/data/sdext4",
	        "/sdcard1",
	        "/sdcard2",
	        "/storage/microsd"
		};
	}
	
	/**
     * calculate free space and remaining record time and save them in RecorderService.
     * 
     */
	public static void checkSpaceAndSaveValue (Context mContext, String pathFilesFolder) {
		try {
			int mBitrate = RecorderPreference.getBitrate(mContext);
			long internalMemory = getAvailableInternalMemorySize(pathFilesFolder);
			RecorderService.storageMemory = readableFileSize(internalMemory);
			
			// WAV space depends on sample rate and channel mode; other formats use the bitrate.
			if(RecorderPreference.getExtension(mContext) == RecorderPreference.EXTENSION_WAV) {
                RecorderService.storageTime = calculateRemainWAV (mContext, internalMemory);
            } else {
                RecorderService.storageTime = calculateRemain(mContext, internalMemory, mBitrate);
            }
									
			if (RecorderService.pathExtSDCard != null) {
			    // The stored SD path ends in the recording folder, so removing the last segment
			    // measures the folder it sits in.
			    String sdCardVolume = RecorderService.pathExtSDCard.substring(0, RecorderService.pathExtSDCard.lastIndexOf("/"));
			    long extnalMemory = getAvailableExternalMemorySize(sdCardVolume);
				RecorderService.storageMemorySDCard = readableFileSize(extnalMemory);
				if(RecorderPreference.getExtension(mContext) == RecorderPreference.EXTENSION_WAV) {
                    RecorderService.storageTimeSDCard = calculateRemainWAV (mContext, extnalMemory);
                } else {
                    RecorderService.storageTimeSDCard = calculateRemain(mContext, extnalMemory, mBitrate);
                }
			} 
			// The flag is cleared only after every step succeeds. On an exception, fields already
			// written keep their new values and the flag turns true.
			RecorderService.isCantCalFreeSpace = false;
	    } catch (Exception ignored) {
	    	RecorderService.isCantCalFreeSpace = true;
	    }
	}
	/**
     * filesize recording.
     * 
     */
	public static long getFileSize (Context mContext, int reCountSize) {
		long mReturn = 0;
		String mPathFile = RecorderService.getFilePath();
		if(RecorderPreference.getExtension(mContext) == RecorderPreference.EXTENSION_WAV) {
			// While a WAV recording is running, its recorder's path replaces the one from
			// RecorderService.
			RecordServiceWAV wavService = RecordServiceWAV.getInstance();
			if(wavService != null && wavService.getRecorder() != null) {
                mPathFile = RecordServiceWAV.getInstance().getRecorder().getFilePath();
            }
		}
	    if (mPathFile != null && !mPathFile.isEmpty()) {
	        File mFileRecord = new File (mPathFile);
	        if (mFileRecord.exists()){
	        	
	        }
	        // From the second count on, a missing file marks the folder as gone and returns 0. On
	        // the first count a missing file still sets the flag true and yields File.length(),
	        // which is 0.
	        if (reCountSize > 1 && !mFileRecord.exists()) {
	              setFolderIsExists (false);
	              return 0;
	        } 
	        setFolderIsExists (true);
	        mReturn = mFileRecord.length();
	    }
	    return mReturn;
	}
	
	public static boolean folderIsExists () {
		return isExists;
	}
	
	public static void setFolderIsExists (boolean folderIsExists) {
		isExists = folderIsExists;
	}
	
	/**
     * get time remain to record wav.
     * 
     */
	public static String calculateRemainWAV (Context mContext, long internalMemory) {
		// Whole kilobytes are divided by an approximate kB-per-second rate. For example, 1 MiB at
		// 44100 Hz mono gives 1024/86 ≈ 11.9, truncated to 11 s. A rate or mode not listed leaves
		// kb undivided.
		double kb = (double) (internalMemory / 1024);
		int mSampleRate = RecorderPreference.getSampleRate(mContext);
		int mChannelMode = RecorderPreference.getMode(mContext);
		// divisor is about kB per second for each sample rate and channel mode
		switch (mSampleRate) {
			case 11025:
				switch (mChannelMode) {
				case AudioFormat.CHANNEL_IN_MONO:
					kb = kb / 22;
					break;
				case AudioFormat.CHANNEL_IN_STEREO:
					kb = kb / 43;
					break;
				}
				break;
			case 16000:
				switch (mChannelMode) {
				case AudioFormat.CHANNEL_IN_MONO:
					kb = kb / 31;
					break;
				case AudioFormat.CHANNEL_IN_STEREO:
					kb = kb / 62;
					break;
				}
				break;
			case 22050:
				switch (mChannelMode) {
				case AudioFormat.CHANNEL_IN_MONO:
					kb = kb / 43;
					break;
				case AudioFormat.CHANNEL_IN_STEREO:
					kb = kb / 86;
					break;
				}
				break;
			case 44100:
				switch (mChannelMode) {
				case AudioFormat.CHANNEL_IN_MONO:
					kb = kb / 86;
					break;
				case AudioFormat.CHANNEL_IN_STEREO:
					kb = kb / 172;
					break;
				}
				break;
		}
		return getTimeHour(mContext, (long) kb);
	}
}
