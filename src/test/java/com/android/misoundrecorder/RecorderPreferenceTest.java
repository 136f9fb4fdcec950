/*
 * Checks under Robolectric that the recording folder getter ends in the app folder name taken from
 * the string resources, both when nothing is stored and when a stored path does or does not
 * already end in that name. It also checks that the file type stored by setIsOgg is what
 * getExtension returns.
 */
package com.android.misoundrecorder;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.os.Environment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import com.zenderen.voicerecorder.gabriels.R;

@RunWith(RobolectricTestRunner.class)
public class RecorderPreferenceTest {

    @Test
    public void recordingFolderEndsInTheAppFolderFromTheResources() {
        Context context = RuntimeEnvironment.getApplication();
        String appFolder = context.getString(R.string.file_path);
        String root = Environment.getExternalStorageDirectory().toString();
        // With no path stored, the expected default is the external storage root, a slash, then
        // the app folder name.
        assertEquals(root + "/" + appFolder, RecorderPreference.getPathCurrent(context));

        RecorderPreference.setPathCurrent(context, "/sdcard/Music");
        assertEquals("/sdcard/Music/" + appFolder, RecorderPreference.getPathCurrent(context));
        // A stored path that already ends in the app folder keeps a single copy of it:
        // "/sdcard/Music/" plus the folder is expected back, not the folder twice.
        RecorderPreference.setPathCurrent(context, "/sdcard/Music/" + appFolder);
        assertEquals("/sdcard/Music/" + appFolder, RecorderPreference.getPathCurrent(context));
    }

    @Test
    public void setIsOggStoresTheTypeGetExtensionReads() {
        Context context = RuntimeEnvironment.getApplication();
        // setIsOgg takes one of the extension constants rather than a boolean.
        RecorderPreference.setIsOgg(context, RecorderPreference.EXTENSION_WAV);
        assertEquals(RecorderPreference.EXTENSION_WAV, RecorderPreference.getExtension(context));
    }
}
