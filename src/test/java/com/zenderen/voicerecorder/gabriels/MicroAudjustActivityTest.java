/*
 * Opens the microphone-gain screen from the intent the settings screen starts. It then checks the
 * manual and automatic radio buttons and the slider against what RecorderPreference stores.
 */
package com.zenderen.voicerecorder.gabriels;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.SeekBar;

import com.android.misoundrecorder.RecorderPreference;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MicroAudjustActivityTest {
    @Test
    public void manualGainFollowsTheSliderAndAutoResetsIt() {
        SettingActivity settings = Robolectric.buildActivity(SettingActivity.class).setup().get();
        settings.findViewById(R.id.layout_micro_audjust).performClick();
        Intent open = shadowOf(settings).getNextStartedActivity();
        // Built from the intent the settings tap started, so the screen gets the same extras.
        MicroAudjustActivity mic = Robolectric.buildActivity(MicroAudjustActivity.class, open).setup().get();
        SeekBar gain = mic.findViewById(R.id.progress_seekbar_micro_audjust);
        assertFalse(gain.isEnabled());

        mic.findViewById(R.id.rad_button_handle).performClick();
        assertTrue(RecorderPreference.isHandler(mic));
        assertTrue(gain.isEnabled());
        gain.setProgress(7);
        assertEquals(7, RecorderPreference.getDbGain(mic));
        // setProgress clamps to the bar's maximum before the listener stores the value.
        gain.setProgress(30);
        assertEquals("the slider stops at 10", 10, RecorderPreference.getDbGain(mic));

        mic.findViewById(R.id.rad_button_auto).performClick();
        assertFalse(RecorderPreference.isHandler(mic));
        // Auto stores 0 and locks the slider, while the slider itself keeps showing 10.
        assertEquals(0, RecorderPreference.getDbGain(mic));
        assertFalse(gain.isEnabled());
        mic.findViewById(R.id.rad_button_handle).performClick();
        assertEquals("back in manual, the gain shown is stored", 10, RecorderPreference.getDbGain(mic));

        mic.findViewById(R.id.layout_back_micro_audjust).performClick();
        assertTrue(mic.isFinishing());
    }
}
