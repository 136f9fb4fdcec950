/*
 * Keeps the recorder's settings in one private SharedPreferences file named by
 * Preference_Recorder. They are exposed as static getter and setter pairs that open the file on
 * each call, so callers share no instance or cached state. Each getter supplies its own default
 * when its key is absent, and each setter writes with commit, which saves synchronously before
 * returning. Channel mode, sample rate and quality are kept as text and parsed back to int, while
 * the other numbers and flags use typed entries. The class also implements the preference change
 * listener, with an empty callback.
 */
package com.android.misoundrecorder;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.content.SharedPreferences.OnSharedPreferenceChangeListener;
import android.os.Environment;
import android.preference.PreferenceActivity;

import com.zenderen.voicerecorder.gabriels.R;
import com.zenderen.voicerecorder.gabriels.RecorderApp;

public class RecorderPreference extends PreferenceActivity implements
		OnSharedPreferenceChangeListener {

	/**
	 * Sort orders stored under SORT_TYPE; getSortType falls back to SORT_TYPE_DATE when nothing
	 * was saved.
	 */
	public static final int SORT_TYPE_DATE = 1;
	public static final int SORT_TYPE_NAME = 2;
	public static final int SORT_TYPE_DURATION = 3;
	public static final int SORT_TYPE_SIZE = 4;

	/**
	 * Name of the single preferences file that the helpers below open in private mode.
	 */
	public static final String Preference_Recorder = "recorder_preference";
	public static final String PATH_LOCATION_RECORDER = "location_recorder";
	/**
	 * Three slots for earlier save folders, picked by setPathRecorderOld's turn of 1, 2 or 3,
	 * while KEY_TURN_PATH_OLD records the turn last used.
	 */
	public static final String KEY_SAVE_PATH_OLD_1 = "path_recorder_old_1";
	public static final String KEY_SAVE_PATH_OLD_2 = "path_recorder_old_2";
	public static final String KEY_SAVE_PATH_OLD_3 = "path_recorder_old_3";
	public static final String KEY_TURN_PATH_OLD = "int_turn_path_old";
	/**
	 * Counter that setCountRecoder advances and holds at a ceiling of 4.
	 */
	public static final String KEY_COUNT_RECORDER = "pref_count_recorder";
	public static final String KEY_COUNT_SPLIT = "pref_count_split";

	private static final String KEY_COUNT_SHOW_ADS_LISTVIEW = "pref_key_show_ads_listview";

	// For record page
	public static final String KEY_LOCATION_RECORDER = "location_recoder";
	/**
	 * Int entry holding EXTENSION_MP3 or EXTENSION_WAV, written by both setExtension and setIsOgg.
	 */
	private static final String RECORD_TYPE = "pref_key_record_type";
	/**
	 * getExtension returns EXTENSION_MP3 when no record type was saved, since its default is 0.
	 */
	public static final int EXTENSION_MP3 = 0;
	public static final int EXTENSION_WAV = 1;
	private static final String PREFIX_FILE_RECORDER = "pref_key_prefix_file";
	private static final String COUNT_PREFIX_FILE = "pref_key_count_prefix_file";
	/**
	 * Holds text that getBitrate parses into a bitrate choice.
	 */
	private static final String QUALITY = "pref_key_quality";
	public static final String KEY_ASK_FOR_NEW_NAME = "pref_key_ask_new_name";

	private static final String KEY_IS_PREFIX = "pref_key_is_prefix_file";
	private static final String KEY_IS_HANDLER_DBGAIN = "pref_key_is_handler_dbgain";
	private static final String KEY_DBGAIN = "pref_key_dbgain";
	private static final String KEY_REPEAT_ONE = "pref_key_repeat_one";
	private static final String KEY_REPEAT_ALL = "pref_key_repeat_all";
	private static final String KEY_AUTO_NEXT = "pref_key_auto_next";

	/**
	 * Channel config, stored as text by setChanelConfig and parsed by getMode.
	 */
	private static final String MODE = "pref_key_mode";
	private static final String KEY_IS_FAKE_ACTIVITY = "pref_key_is_fake_activity";
	/**
	 * Sample rate, stored as text by setSampleRate and parsed by getSampleRate.
	 */
	private static final String SAMPLE_RATE = "pref_key_sample_rate";

	public static final String LAST_RECORDING_FILE = "pref_key_is_last_recording_file";
	public static final String RECORDING_STATUS = "pref_key_recording_status";

	public static final String SORT_TYPE = "pref_soft_type";
	public static final String PREF_KEY_SORT_DIRECTION = "pref_key_sort_direction";
	public static final String SORT_ASCENDING = "sort_ascending";
	public static final String PREF_KEEP_SCREEN_ALWAY_ON = "pref_keep_screen_alway_on";
	public static final String PREF_KEEP_NOTIFICATION = "pref_keep_notification";

	// for trash feature
	public static final String KEY_TOGGLE_TRASH_FUNCTION = "pref_toggle_trash_function";
	public static final String KEY_SIZE_FILE_TRASH = "pref_size_file_trash";
	public static final String KEY_THEME_APPLICATION = "pref_theme_color";

	/**
	 * Returns the constant 5 without reading the preferences file; the context argument is not
	 * used.
	 */
	public static int getQuality(Context context) {
		return 5;
	}

	/**
	 * Returns a scale of 1.0 and does not read the stored settings.
	 */
	public static float getScale(Context context) {
		return 1.0f;
	}

	/**
	 * Maps the stored quality text to a bitrate: 9 gives 16, 7 gives 32, 5 gives 64, 0 gives 160
	 * and 2 gives 128. An unset key reads as "2", so the default is 128, and any other number,
	 * such as "3", falls to the default branch and keeps the starting 128. Text that is not an
	 * integer makes parseInt throw NumberFormatException.
	 */
	public static int getBitrate(Context context) {
		SharedPreferences recorderPrefs = context.getSharedPreferences(
				Preference_Recorder, Context.MODE_PRIVATE);
		int value = Integer.parseInt(recorderPrefs.getString(QUALITY, "2"));
		int bitRate = 128;
		switch (value) {
		case 9:
			bitRate = 16;
			break;
		case 7:
			bitRate = 32;
			break;
		case 5:
			bitRate = 64;
			break;
		case 0:
			bitRate = 160;
			break;
		case 2:
			bitRate = 128;
			break;
		default:
			break;
		}
		return bitRate;
	}

	/**
	 * Parses the channel config saved as text; when nothing was saved the text default "16" is
	 * parsed instead. Non-numeric text throws NumberFormatException.
	 */
	public static int getMode(Context context) {
		SharedPreferences recorderPrefs = context.getSharedPreferences(
				Preference_Recorder, Context.MODE_PRIVATE);
		return Integer.parseInt(recorderPrefs.getString(MODE, "16"));
	}

	/**
	 * Saves the recording folder, making sure its last path segment is the app folder name from
	 * the file_path resource. For example, with that name as Rec, "/sdcard/Music" is stored as
	 * "/sdcard/Music/Rec", while "/sdcard/Music/Rec" is stored unchanged.
	 */
	public static void setPathCurrent(Context context, String path) {
		String appName = context.getResources().getString(R.string.file_path);

		// append the app folder unless the path already ends with it
		if (!path.substring(path.lastIndexOf("/") + 1).equals(appName)) {
			path = path + "/" + appName;
		}

		SharedPreferences recorderPrefs = context.getSharedPreferences(
				Preference_Recorder, Context.MODE_PRIVATE);
		Editor editor = recorderPrefs.edit();
		editor.putString(KEY_LOCATION_RECORDER, path).commit();

	}

	/**
	 * Returns the saved recording folder. When none was saved, it returns the external storage
	 * root joined with the file_path resource, the same value getPathDefault builds.
	 * Recorder.startRecording creates each new file inside this folder.
	 */
	public static String getPathCurrent(Context context) {
		String exStore = Environment.getExternalStorageDirectory().toString();
		String appName = context.getResources().getString(R.string.file_path);
		SharedPreferences recorderPrefs = context.getSharedPreferences(
				Preference_Recorder, Context.MODE_PRIVATE);
		return recorderPrefs.getString(KEY_LOCATION_RECORDER, exStore + "/"
				+ appName);

	}

	/**
	 * Builds the default folder without consulting the saved one, so it does not change after
	 * setPathCurrent.
	 */
	public static String getPathDefault(Context context) {
		String exStore = Environment.getExternalStorageDirectory().toString();
		String appName = context.getResources().getString(R.string.file_path);
		return exStore + "/" + appName;
	}

	/**
	 * The value must stay text, because getMode reads MODE with getString and parses it.
	 */
	public static void setChanelConfig(Context context, int config) {
		SharedPreferences recorderPrefs = context.getSharedPreferences(
				Preference_Recorder, Context.MODE_PRIVATE);
		Editor editor = recorderPrefs.edit();
		editor.putString(MODE, "" + config).commit();

	}

	/**
	 * Writes the rate as text, so 22050 becomes "22050", which matches the getString read in
	 * getSampleRate.
	 */
	public static void setSampleRate(Context context, int sampleRate) {
		SharedPreferences recorderPrefs = context.getSharedPreferences(
				Preference_Recorder, Context.MODE_PRIVATE);
		Editor editor = recorderPrefs.edit();
		editor.putString(SAMPLE_RATE, "" + sampleRate).commit();
	}

	/**
	 * Parses the stored text, returning 44100 when nothing was saved; non-numeric text throws
	 * NumberFormatException.
	 */
	public static int getSampleRate(Context context) {
		SharedPreferences recorderPrefs = context.getSharedPreferences(
				Preference_Recorder, Context.MODE_PRIVATE);
		return Integer.parseInt(recorderPrefs.getString(SAMPLE_RATE,
				"44100"));
	}

	/**
	 * Returns the stored sort type, defaulting to SORT_TYPE_DATE; setSortType stores whatever int
	 * it is given.
	 */
	public static int getSortType(Context context) {
		return context
				.getSharedPreferences(Preference_Recorder, Context.MODE_PRIVATE)
				.getInt(SORT_TYPE, SORT_TYPE_DATE);
	}

	public static void setSortType(Context context, int value) {
		context.getSharedPreferences(Preference_Recorder, Context.MODE_PRIVATE)
				.edit().putInt(SORT_TYPE, value).commit();
	}

	/**
	 * Defaults to false, so keeping the screen on stays off until setKeepScreenOn writes true.
	 */
	public static boolean getKeepScreenOn(Context context) {
		return context
				.getSharedPreferences(Preference_Recorder, Context.MODE_PRIVATE)
				.getBoolean(PREF_KEEP_SCREEN_ALWAY_ON, false);
	}

	public static void setKeepScreenOn(Context context, boolean isKeep) {
		context.getSharedPreferences(Preference_Recorder, Context.MODE_PRIVATE)
				.edit().putBoolean(PREF_KEEP_SCREEN_ALWAY_ON, isKeep).commit();
	}

	/**
	 * Defaults to false until setKeepNotification writes true.
	 */
	public static boolean getKeepNotification(Context context) {
		return context
				.getSharedPreferences(Preference_Recorder, Context.MODE_PRIVATE)
				.getBoolean(PREF_KEEP_NOTIFICATION, false);
	}

	public static void setKeepNotification(Context context, boolean isKeep) {
		context.getSharedPreferences(Preference_Recorder, Context.MODE_PRIVATE)
				.edit().putBoolean(PREF_KEEP_NOTIFICATION, isKeep).commit();
	}

	/**
	 * Writes the raw int to the same RECORD_TYPE entry as setExtension, without mapping it to
	 * EXTENSION_MP3 or EXTENSION_WAV, so a later getExtension returns that int as given.
	 */
	public static void setIsOgg(Context context, int isogg) {
		SharedPreferences recorderPrefs = context.getSharedPreferences(
				Preference_Recorder, Context.MODE_PRIVATE);
		Editor editor = recorderPrefs.edit();
		editor.putInt(RECORD_TYPE, isogg).commit();
	}

	/**
	 * Sort direction and SORT_ASCENDING are separate entries; writing one leaves the other
	 * unchanged.
	 */
	public static void setSortDirection(Context context, boolean isDirection) {
		SharedPreferences recorderPrefs = context.getSharedPreferences(
				Preference_Recorder, Context.MODE_PRIVATE);
		Editor editor = recorderPrefs.edit();
		editor.putBoolean(PREF_KEY_SORT_DIRECTION, isDirection)
				.commit();
	}

	/**
	 * Defaults to false when no direction was saved.
	 */
	public static boolean getSortDirection(Context context) {
		SharedPreferences recorderPrefs = context.getSharedPreferences(
				Preference_Recorder, Context.MODE_PRIVATE);
		return recorderPrefs.getBoolean(PREF_KEY_SORT_DIRECTION, false);
	}

	public static void setSortAscending(Context context, boolean isAscending) {
		SharedPreferences recorderPrefs = context.getSharedPreferences(
				Preference_Recorder, Context.MODE_PRIVATE);
		Editor editor = recorderPrefs.edit();
		editor.putBoolean(SORT_ASCENDING, isAscending).commit();
	}

	/**
	 * Defaults to false when no ascending flag was saved.
	 */
	public static boolean getSortAscending(Context context) {
		SharedPreferences recorderPrefs = context.getSharedPreferences(
				Preference_Recorder, Context.MODE_PRIVATE);
		return recorderPrefs.getBoolean(SORT_ASCENDING, false);
	}

	/**
	 * Turns the stored sample rate into a label: 11025, 16000, 22050 and 44100 give "11 kHz", "16
	 * kHz", "22 kHz" and "44 kHz". Any other rate, such as 8000, returns the empty label the
	 * method started with. With nothing stored the rate is 44100, so the label is "44 kHz".
	 */
	public static String showQuality(Context context) {
		String quality = "";
		getMode(context);
		int samplerate = getSampleRate(context);
		if (samplerate == 11025) {
			quality = "11 kHz";
		} else if (samplerate == 16000) {
			quality = "16 kHz";
		} else if (samplerate == 22050) {
			quality = "22 kHz";
		} else if (samplerate == 44100) {
			quality = "44 kHz";
		}
		return quality;
	}

	/**
	 * Only EXTENSION_WAV is stored as given; every other value, including unknown ones such as 7,
	 * is saved as EXTENSION_MP3.
	 */
	public static void setExtension(Context context, int extension) {
		if (extension == EXTENSION_WAV) {
			SharedPreferences recorderPrefs = context.getSharedPreferences(
					Preference_Recorder, Context.MODE_PRIVATE);
			Editor editor = recorderPrefs.edit();
			editor.putInt(RECORD_TYPE, EXTENSION_WAV).commit();
		} else {
			SharedPreferences recorderPrefs = context.getSharedPreferences(
					Preference_Recorder, Context.MODE_PRIVATE);
			Editor editor = recorderPrefs.edit();
			editor.putInt(RECORD_TYPE, EXTENSION_MP3).commit();
		}
	}

	/**
	 * Reads the int last written by setExtension or setIsOgg, whichever ran later.
	 */
	public static int getExtension(Context context) {
		SharedPreferences recorderPrefs = context.getSharedPreferences(
				Preference_Recorder, Context.MODE_PRIVATE);
		return recorderPrefs.getInt(RECORD_TYPE, 0);
	}

	public static void setPrefixFile(Context context, String prefix) {
		SharedPreferences recorderPrefs = context.getSharedPreferences(
				Preference_Recorder, Context.MODE_PRIVATE);
		Editor editor = recorderPrefs.edit();
		editor.putString(PREFIX_FILE_RECORDER, prefix).commit();
	}

	/**
	 * When no prefix has been saved, falls back to the app name, localized for the given context
	 * through RecorderApp.localeHelper.
	 */
	public static String getPrefixFile(Context context) {
		SharedPreferences recorderPrefs = context.getSharedPreferences(
				Preference_Recorder, Context.MODE_PRIVATE);
		return recorderPrefs.getString(PREFIX_FILE_RECORDER,
				RecorderApp.localeHelper.getLocalizedString(context, R.string.app_name));
	}

	public static void setCountPrefixFile(Context context, int count) {
		SharedPreferences recorderPrefs = context.getSharedPreferences(
				Preference_Recorder, Context.MODE_PRIVATE);
		Editor editor = recorderPrefs.edit();
		editor.putInt(COUNT_PREFIX_FILE, count).commit();
	}

	/**
	 * Defaults to 1 when no count has been saved.
	 */
	public static int getCountPrefixFile(Context context) {
		SharedPreferences recorderPrefs = context.getSharedPreferences(
				Preference_Recorder, Context.MODE_PRIVATE);
		return recorderPrefs.getInt(COUNT_PREFIX_FILE, 1);
	}

	public static void setIsPrefix(Context context, boolean isPrefix) {
		SharedPreferences recorderPrefs = context.getSharedPreferences(
				Preference_Recorder, Context.MODE_PRIVATE);
		Editor editor = recorderPrefs.edit();
		editor.putBoolean(KEY_IS_PREFIX, isPrefix).commit();
	}

	/**
	 * Defaults to true, so the prefix is used until setIsPrefix writes false.
	 */
	public static boolean getIsPrefix(Context context) {
		SharedPreferences recorderPrefs = context.getSharedPreferences(
				Preference_Recorder, Context.MODE_PRIVATE);
		return recorderPrefs.getBoolean(KEY_IS_PREFIX, true);
	}

	public static void setIsHandler(Context context, boolean isHandler) {
		SharedPreferences recorderPrefs = context.getSharedPreferences(
				Preference_Recorder, Context.MODE_PRIVATE);
		Editor editor = recorderPrefs.edit();
		editor.putBoolean(KEY_IS_HANDLER_DBGAIN, isHandler).commit();
	}

	/**
	 * Defaults to false until setIsHandler writes true.
	 */
	public static boolean isHandler(Context context) {
		SharedPreferences recorderPrefs = context.getSharedPreferences(
				Preference_Recorder, Context.MODE_PRIVATE);
		return recorderPrefs.getBoolean(KEY_IS_HANDLER_DBGAIN, false);
	}

	public static void setDbGain(Context context, int dbGain) {
		SharedPreferences recorderPrefs = context.getSharedPreferences(
				Preference_Recorder, Context.MODE_PRIVATE);
		Editor editor = recorderPrefs.edit();
		editor.putInt(KEY_DBGAIN, dbGain).commit();
	}

	/**
	 * Defaults to a gain of 0 when none was saved.
	 */
	public static int getDbGain(Context context) {
		SharedPreferences recorderPrefs = context.getSharedPreferences(
				Preference_Recorder, Context.MODE_PRIVATE);
		return recorderPrefs.getInt(KEY_DBGAIN, 0);
	}

	public static void setAutoNext(Context context, boolean isAutoNext) {
		SharedPreferences recorderPrefs = context.getSharedPreferences(
				Preference_Recorder, Context.MODE_PRIVATE);
		Editor editor = recorderPrefs.edit();
		editor.putBoolean(KEY_AUTO_NEXT, isAutoNext).commit();
	}

	/**
	 * Auto-next, repeat-one and repeat-all each have their own key and default to false; setting
	 * one does not clear the others.
	 */
	public static boolean isAutoNext(Context context) {
		SharedPreferences recorderPrefs = context.getSharedPreferences(
				Preference_Recorder, Context.MODE_PRIVATE);
		return recorderPrefs.getBoolean(KEY_AUTO_NEXT, false);
	}

	public static void setRepeatOne(Context context, boolean isRepeatOne) {
		SharedPreferences recorderPrefs = context.getSharedPreferences(
				Preference_Recorder, Context.MODE_PRIVATE);
		Editor editor = recorderPrefs.edit();
		editor.putBoolean(KEY_REPEAT_ONE, isRepeatOne).commit();
	}

	public static boolean isRepeatOne(Context context) {
		SharedPreferences recorderPrefs = context.getSharedPreferences(
				Preference_Recorder, Context.MODE_PRIVATE);
		return recorderPrefs.getBoolean(KEY_REPEAT_ONE, false);
	}

	public static void setRepeatAll(Context context, boolean isRepeatAll) {
		SharedPreferences recorderPrefs = context.getSharedPreferences(
				Preference_Recorder, Context.MODE_PRIVATE);
		Editor editor = recorderPrefs.edit();
		editor.putBoolean(KEY_REPEAT_ALL, isRepeatAll).commit();
	}

	public static boolean isRepeatAll(Context context) {
		SharedPreferences recorderPrefs = context.getSharedPreferences(
				Preference_Recorder, Context.MODE_PRIVATE);
		return recorderPrefs.getBoolean(KEY_REPEAT_ALL, false);
	}

	public static void setCountShowAdsListView(Context context,
			int countAdsToShow) {
		SharedPreferences recorderPrefs = context.getSharedPreferences(
				Preference_Recorder, Context.MODE_PRIVATE);
		Editor editor = recorderPrefs.edit();
		editor.putInt(KEY_COUNT_SHOW_ADS_LISTVIEW, countAdsToShow)
				.commit();

	}

	/**
	 * Defaults to 0 when no count has been saved.
	 */
	public static int getCountShowAdsListView(Context context) {
		SharedPreferences recorderPrefs = context.getSharedPreferences(
				Preference_Recorder, Context.MODE_PRIVATE);
		return recorderPrefs.getInt(KEY_COUNT_SHOW_ADS_LISTVIEW, 0);
	}

	/**
	 * Each of the three slot getters returns an empty string until setPathRecorderOld fills that
	 * slot.
	 */
	public static String getPathOld_1(Context context) {
		SharedPreferences recorderPrefs = context.getSharedPreferences(
				Preference_Recorder, Context.MODE_PRIVATE);
		return recorderPrefs.getString(KEY_SAVE_PATH_OLD_1, "");
	}

	public static String getPathOld_2(Context context) {
		SharedPreferences recorderPrefs = context.getSharedPreferences(
				Preference_Recorder, Context.MODE_PRIVATE);
		return recorderPrefs.getString(KEY_SAVE_PATH_OLD_2, "");
	}

	public static String getPathOld_3(Context context) {
		SharedPreferences recorderPrefs = context.getSharedPreferences(
				Preference_Recorder, Context.MODE_PRIVATE);
		return recorderPrefs.getString(KEY_SAVE_PATH_OLD_3, "");
	}

	public static void setTurnPathOld(Context context, int posTurn) {
		SharedPreferences recorderPrefs = context.getSharedPreferences(
				Preference_Recorder, Context.MODE_PRIVATE);
		Editor editor = recorderPrefs.edit();
		editor.putInt(KEY_TURN_PATH_OLD, posTurn).commit();
	}

	/**
	 * Defaults to turn 1 when none has been saved.
	 */
	public static int getTurnPathOld(Context context) {
		SharedPreferences recorderPrefs = context.getSharedPreferences(
				Preference_Recorder, Context.MODE_PRIVATE);
		return recorderPrefs.getInt(KEY_TURN_PATH_OLD, 1);
	}

	/**
	 * First saves turn through setTurnPathOld, then stores pathOld in the slot for that turn: 1, 2
	 * and 3 map to KEY_SAVE_PATH_OLD_1, _2 and _3. For example, turn 2 with "/sdcard/A" saves the
	 * turn 2 and sets KEY_SAVE_PATH_OLD_2 to "/sdcard/A", leaving slots 1 and 3 untouched. The
	 * turn and the path are written in two separate commits.
	 */
	public static void setPathRecorderOld(Context context, String pathOld,
			int turn) {
		setTurnPathOld(context, turn);
		String selectedKey = "";
		if (turn == 1) {
			selectedKey = KEY_SAVE_PATH_OLD_1;
		} else if (turn == 2) {
			selectedKey = KEY_SAVE_PATH_OLD_2;
		} else if (turn == 3) {
			selectedKey = KEY_SAVE_PATH_OLD_3;
		}
		SharedPreferences recorderPrefs = context.getSharedPreferences(
				Preference_Recorder, Context.MODE_PRIVATE);
		Editor editor = recorderPrefs.edit();
		editor.putString(selectedKey, pathOld).commit();
	}

	public static void setFakeActivity(Context context, boolean isFakeActivity) {
		SharedPreferences recorderPrefs = context.getSharedPreferences(
				Preference_Recorder, Context.MODE_PRIVATE);
		Editor editor = recorderPrefs.edit();
		editor.putBoolean(KEY_IS_FAKE_ACTIVITY, isFakeActivity)
				.commit();
	}

	/**
	 * Defaults to true until setFakeActivity writes false.
	 */
	public static boolean getFakeActivity(Context context) {
		SharedPreferences recorderPrefs = context.getSharedPreferences(
				Preference_Recorder, Context.MODE_PRIVATE);
		return recorderPrefs.getBoolean(KEY_IS_FAKE_ACTIVITY, true);
	}

	public static void setLastRecording(Context ctx, String lastPart) {
		SharedPreferences recorderPrefs = ctx.getSharedPreferences(
				Preference_Recorder, Context.MODE_PRIVATE);
		Editor editor = recorderPrefs.edit();
		editor.putString(LAST_RECORDING_FILE, lastPart).commit();
	}

	/**
	 * Returns an empty string when no last recording has been saved.
	 */
	public static String getLastRecording(Context ctx) {
		SharedPreferences recorderPrefs = ctx.getSharedPreferences(
				Preference_Recorder, Context.MODE_PRIVATE);
		return recorderPrefs.getString(LAST_RECORDING_FILE, "");
	}

	public static void setRecordingStatus(Context ctx, int status) {
		SharedPreferences recorderPrefs = ctx.getSharedPreferences(
				Preference_Recorder, Context.MODE_PRIVATE);
		Editor editor = recorderPrefs.edit();
		editor.putInt(RECORDING_STATUS, status).commit();
	}

	/**
	 * Defaults to status 0 when nothing was saved.
	 */
	public static int getRecordingStatus(Context ctx) {
		SharedPreferences recorderPrefs = ctx.getSharedPreferences(
				Preference_Recorder, Context.MODE_PRIVATE);
		return recorderPrefs.getInt(RECORDING_STATUS, 0);
	}

	/**
	 * Returns the same preferences file the helpers use, so callers can read or edit its keys
	 * directly, such as the public KEY_ constants.
	 */
	public static SharedPreferences getSharedPreference(Context context) {
		return context.getSharedPreferences(Preference_Recorder,
				Context.MODE_PRIVATE);
	}

	/**
	 * Defaults to true, so asking for a new name stays on until setAskForNewName writes false.
	 */
	public static boolean getAskForNewName(Context context) {
		SharedPreferences recorderPrefs = context.getSharedPreferences(
				Preference_Recorder, Context.MODE_PRIVATE);
		return recorderPrefs.getBoolean(KEY_ASK_FOR_NEW_NAME, true);
	}

	public static void setAskForNewName(Context context, boolean isAsk) {
		SharedPreferences recorderPrefs = context.getSharedPreferences(
				Preference_Recorder, Context.MODE_PRIVATE);
		Editor editor = recorderPrefs.edit();
		editor.putBoolean(KEY_ASK_FOR_NEW_NAME, isAsk).commit();
	}

	public static void setSizeFileTrash(Context context, int sizeFile) {
		SharedPreferences recorderPrefs = context.getSharedPreferences(
				Preference_Recorder, Context.MODE_PRIVATE);
		Editor editor = recorderPrefs.edit();
		editor.putInt(KEY_SIZE_FILE_TRASH, sizeFile).commit();
	}

	/**
	 * Defaults to 20 when no trash size has been saved.
	 */
	public static int getSizeFileTrash(Context context) {
		SharedPreferences recorderPrefs = context.getSharedPreferences(
				Preference_Recorder, Context.MODE_PRIVATE);
		return recorderPrefs.getInt(KEY_SIZE_FILE_TRASH, 20);
	}

	public static void setToggleTrash(Context context, boolean isToggleTrash) {
		SharedPreferences recorderPrefs = context.getSharedPreferences(
				Preference_Recorder, Context.MODE_PRIVATE);
		Editor editor = recorderPrefs.edit();
		editor
				.putBoolean(KEY_TOGGLE_TRASH_FUNCTION, isToggleTrash).commit();
	}

	/**
	 * Defaults to true, so the trash feature stays on until setToggleTrash writes false.
	 */
	public static boolean getToggleTrash(Context context) {
		SharedPreferences recorderPrefs = context.getSharedPreferences(
				Preference_Recorder, Context.MODE_PRIVATE);
		return recorderPrefs.getBoolean(KEY_TOGGLE_TRASH_FUNCTION, true);
	}

	public static void setThemeApplication(Context context, int theme) {
		SharedPreferences recorderPrefs = context.getSharedPreferences(
				Preference_Recorder, Context.MODE_PRIVATE);
		Editor editor = recorderPrefs.edit();
		editor.putInt(KEY_THEME_APPLICATION, theme).commit();
	}

	/**
	 * Defaults to theme value 2 when none was saved.
	 */
	public static int getThemeApplication(Context context) {
		SharedPreferences recorderPrefs = context.getSharedPreferences(
				Preference_Recorder, Context.MODE_PRIVATE);
		return recorderPrefs.getInt(KEY_THEME_APPLICATION, 2);
	}

	/**
	 * Advances the saved counter up to a ceiling of 4. An unset counter reads as -1 and becomes 0,
	 * values 0 to 3 go up by one, and anything else, such as 4 or -5, is written back unchanged.
	 * Five calls on an empty file therefore store 0, 1, 2, 3 and 4, and a sixth call keeps 4.
	 */
	public static void setCountRecoder(Context context) {
		int count = getCountRecoder(context);
		if (count == -1) {
			count = 0;
		} else if (count >= 0 && count < 4) {
			count += 1;
		}

		SharedPreferences recorderPrefs = context.getSharedPreferences(
				Preference_Recorder, Context.MODE_PRIVATE);
		Editor editor = recorderPrefs.edit();
		editor.putInt(KEY_COUNT_RECORDER, count).commit();
	}

	/**
	 * Returns -1 when the counter has never been written, which setCountRecoder treats as its
	 * starting point.
	 */
	public static int getCountRecoder(Context context) {
		SharedPreferences recorderPrefs = context.getSharedPreferences(
				Preference_Recorder, Context.MODE_PRIVATE);
		return recorderPrefs.getInt(KEY_COUNT_RECORDER, -1);
	}

	public static void setCountSplit(Context context, int count) {
		SharedPreferences recorderPrefs = context.getSharedPreferences(
				Preference_Recorder, Context.MODE_PRIVATE);
		Editor editor = recorderPrefs.edit();
		editor.putInt(KEY_COUNT_SPLIT, count).commit();
	}

	/**
	 * Defaults to 2 when no split count has been saved.
	 */
	public static int getCountSplit(Context context) {
		SharedPreferences recorderPrefs = context.getSharedPreferences(
				Preference_Recorder, Context.MODE_PRIVATE);
		return recorderPrefs.getInt(KEY_COUNT_SPLIT, 2);
	}

	/**
	 * Ignores every change; no key triggers any work here.
	 */
	@Override
	public void onSharedPreferenceChanged(SharedPreferences sharedPreferences,
			String key) {
	}
}
