/*
 * Robolectric tests of the prefix-name screen when it is opened from settings. The setup clicks
 * the prefix row in settings, keeps the intent that click started, and builds PrefixNameActivity
 * from that intent, so the screen's result can later be handed back to the same settings instance.
 * nameDialog opens the name dialog, types a name and confirms it. settingsLabel feeds the result
 * back and reads the label that settings shows. The tests cover storing a prefix, refusing a blank
 * one, switching to the date default, and the ask-for-name check box.
 */
package com.zenderen.voicerecorder.gabriels;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.text.InputType;
import android.widget.EditText;
import android.widget.TextView;

import com.android.misoundrecorder.RecorderPreference;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class PrefixNameActivityTest {
    private SettingActivity settings;
    /**
     * The intent settings started. It is the start intent for every PrefixNameActivity built here
     * and the request intent when a result is passed back.
     */
    private Intent open;
    private PrefixNameActivity prefix;

    @Before
    public void openFromSettings() {
        settings = Robolectric.buildActivity(SettingActivity.class).setup().get();
        settings.findViewById(R.id.layout_prefix_file).performClick();
        // Only the click records this intent, so the prefix screen has to be built from it rather
        // than from a new Intent.
        open = shadowOf(settings).getNextStartedActivity();
        prefix = Robolectric.buildActivity(PrefixNameActivity.class, open).setup().get();
    }

    private Dialog nameDialog(String name) {
        // By default the dialog opens from the edit row; callers can pass another view, such as
        // the prefix radio button.
        return nameDialog(name, R.id.ln_edit);
    }

    private Dialog nameDialog(String name, int opener) {
        prefix.findViewById(opener).performClick();
        Dialog d = ShadowDialog.getLatestDialog();
        EditText field = d.findViewById(R.id.edt_prefix_name);
        // Only the input class is compared, so flags such as capitalisation can change without
        // failing the test.
        assertEquals(InputType.TYPE_CLASS_TEXT, field.getInputType() & InputType.TYPE_MASK_CLASS);
        field.setText(name);
        d.findViewById(R.id.btn_ok).performClick();
        return d;
    }

    private String settingsLabel() {
        // Passes the prefix screen's current result code and intent to settings as if that screen
        // had just returned, so the label shows whatever settings does with them.
        shadowOf(settings).receiveResult(open, shadowOf(prefix).getResultCode(), shadowOf(prefix).getResultIntent());
        return ((TextView) settings.findViewById(R.id.tv_prefix_settings)).getText().toString();
    }

    @Test
    public void aPrefixIsStoredAndShownInSettings() {
        // The count and flag are stored before the activity is rebuilt, so the new instance starts
        // from count 7 with the prefix off.
        RecorderPreference.setCountPrefixFile(prefix, 7);
        RecorderPreference.setIsPrefix(prefix, false);
        prefix = Robolectric.buildActivity(PrefixNameActivity.class, open).setup().get();
        nameDialog("Meeting", R.id.rad_button_prefix);
        assertTrue(prefix.isFinishing());
        assertTrue(RecorderPreference.getIsPrefix(prefix));
        assertEquals("Meeting", RecorderPreference.getPrefixFile(prefix));
        assertEquals("a new name restarts the count", 1, RecorderPreference.getCountPrefixFile(prefix));
        // The label is the prefix caption, a space, then the name.
        assertEquals(settings.getString(R.string.s_tv_prefix) + " Meeting", settingsLabel());
    }

    @Test
    public void aBlankPrefixIsRefused() {
        String before = RecorderPreference.getPrefixFile(prefix);
        // Three spaces count as blank, just like an empty field.
        Dialog d = nameDialog("   ");
        assertEquals(prefix.getString(R.string.can_not_rename), ShadowToast.getTextOfLatestToast());
        // A refused name leaves the dialog open, keeps the screen running and leaves the stored
        // prefix as it was.
        assertTrue(d.isShowing());
        assertFalse(prefix.isFinishing());
        assertEquals(before, RecorderPreference.getPrefixFile(prefix));
    }

    @Test
    public void theDateDefaultSwitchesThePrefixOff() {
        prefix.findViewById(R.id.rad_button_default).performClick();
        assertFalse(RecorderPreference.getIsPrefix(prefix));
        assertEquals(Activity.RESULT_OK, shadowOf(prefix).getResultCode());
        String stamp = open.getStringExtra("value_timer");
        // Four digits, then five groups of two digits, all joined by underscores.
        assertTrue(stamp.matches("\\d{4}_\\d\\d_\\d\\d_\\d\\d_\\d\\d_\\d\\d"));
        assertEquals(prefix.getString(R.string.pre_example) + " " + stamp, shadowOf(prefix).getResultIntent().getStringExtra("prefix_name"));
        // Settings shows only the stamp, without the example caption that the result extra
        // carries.
        assertEquals(stamp, settingsLabel());
    }

    @Test
    public void askForNameBoxFlipsTheSetting() {
        TextView box = prefix.findViewById(R.id.check_box_ask);
        // A fresh preference store starts with asking switched on.
        assertTrue(RecorderPreference.getAskForNewName(prefix));
        box.performClick();
        assertFalse(RecorderPreference.getAskForNewName(prefix));
        // Index 0 of the compound drawables is the left or start drawable, where the box icon
        // sits.
        assertEquals(R.drawable.ic_check_box, shadowOf(box.getCompoundDrawables()[0]).getCreatedFromResId());
        box.performClick();
        assertTrue(RecorderPreference.getAskForNewName(prefix));
    }
}
