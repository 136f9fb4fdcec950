/*
 * Robolectric tests drive the settings screen by clicking its rows and the radio buttons in the
 * dialogs those rows open. They then check the stored preferences, the labels and views the screen
 * updates, and the intents it starts. Each test gets a freshly set-up activity from the controller
 * field. Theme and language choices recreate the activity, so those tests read the current
 * instance back from the controller instead of keeping the first one.
 */
package com.zenderen.voicerecorder.gabriels;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.android.misoundrecorder.RecorderPreference;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class SettingActivityTest {
    /**
     * Built and taken through create, start, resume and visible once per test instance;
     * controller.get() returns whichever activity is current, which after a recreate is a new
     * object.
     */
    private final ActivityController<SettingActivity> controller = Robolectric.buildActivity(SettingActivity.class).setup();

    /**
     * Returns the latest dialog Robolectric has seen shown, which is the one this click opened
     * only when the row opens a dialog; callers that ignore the result use this as a plain click.
     */
    private Dialog tap(int id) {
        controller.get().findViewById(id).performClick();
        return ShadowDialog.getLatestDialog();
    }

    /**
     * Idling the main looper runs what the click posted, such as a recreate, before the caller
     * asserts.
     */
    private static void choose(Dialog d, int button) {
        d.findViewById(button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private String text(int id) {
        return ((TextView) controller.get().findViewById(id)).getText().toString();
    }

    /**
     * Resource id the drawable was inflated from, so icons are compared without comparing bitmaps.
     */
    private static int drawableRes(ImageView v) {
        return shadowOf(v.getDrawable()).getCreatedFromResId();
    }

    @Test
    public void recycleBinToggleAndSize() {
        SettingActivity a = controller.get();
        View sizeRow = a.findViewById(R.id.layout_trash_file);
        // The first tap turning the recycle bin off shows it starts on; switching it off also
        // hides the size row.
        tap(R.id.ln_toggle_trash);
        assertFalse(RecorderPreference.getToggleTrash(a));
        assertEquals(View.GONE, sizeRow.getVisibility());
        tap(R.id.ln_toggle_trash);
        assertTrue(RecorderPreference.getToggleTrash(a));
        assertEquals(View.VISIBLE, sizeRow.getVisibility());

        // Opens the size dialog from its row and picks 30; the preference and the row label both
        // follow.
        choose(tap(R.id.layout_trash_file), R.id.rad_button_30_file);
        assertEquals(30, RecorderPreference.getSizeFileTrash(a));
        assertEquals("30 " + a.getString(R.string.st_files), text(R.id.tv_size_trash));
    }

    @Test
    public void themeChoiceReloadsTheScreenWithIt() {
        SettingActivity before = controller.get();
        choose(tap(R.id.layout_change_interface), R.id.rad_button_light);
        SettingActivity a = controller.get();
        // A new instance means the choice recreated the screen rather than restyling views in
        // place.
        assertTrue(a != before);
        assertEquals(1, RecorderPreference.getThemeApplication(a));
        assertEquals(a.getString(R.string.st_light_color), text(R.id.tv_show_interface));
        // The light theme is stored as 1 and shows the dark variant of the change-color icon.
        assertEquals(R.drawable.ic_change_color_dark, drawableRes((ImageView) a.findViewById(R.id.iv_interface)));
    }

    @Test
    public void languageChoiceReloadsTheScreenWithIt() {
        SettingActivity before = controller.get();
        choose(tap(R.id.layout_change_language), R.id.rad_button_english);
        assertFalse(RecorderApp.localeHelper.isUseSystemLanguage());
        assertTrue(controller.get() != before);
        assertEquals(before.getString(R.string.txt_english), text(R.id.tv_show_language));
        // Picking the default entry afterwards switches back to following the system language.
        choose(tap(R.id.layout_change_language), R.id.rad_button_default);
        assertTrue(RecorderApp.localeHelper.isUseSystemLanguage());
    }

    @Test
    public void keepScreenOnAndKeepNotificationRows() {
        SettingActivity a = controller.get();
        tap(R.id.layout_keep_screen_on);
        assertTrue(((ToggleButton) a.findViewById(R.id.toggle_keep_screen_on)).isChecked());
        assertTrue(RecorderPreference.getKeepScreenOn(a));
        // The notification row and its toggle button both flip the same preference: the row sets
        // it to true, and a click on the toggle itself sets it back to false.
        tap(R.id.layout_keep_notificaction);
        assertTrue(RecorderPreference.getKeepNotification(a));
        ((ToggleButton) a.findViewById(R.id.toggle_keep_notification)).performClick();
        assertFalse(RecorderPreference.getKeepNotification(a));

        // After a pause and resume cycle the keep-screen-on choice still shows as a window flag.
        controller.pause().resume();
        assertTrue((a.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0);
    }

    @Test
    public void storeRowsOpenTheirPages() {
        SettingActivity a = controller.get();
        assertEquals(View.VISIBLE, a.findViewById(R.id.ln_remove_ads).getVisibility());
        tap(R.id.ln_remove_ads);
        Intent pro = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, pro.getAction());
        // Only the ending of the store link is compared, so the pro package must be its id
        // parameter while host and path are free.
        assertTrue(pro.getDataString().endsWith("id=com.zenderen.voicerecorder.gabrielspro"));
        tap(R.id.layout_call_recorder);
        Intent call = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, call.getAction());
        // %20 is the URL encoding of a space, so the call recorder search term sits in the opened
        // link.
        assertTrue(call.getDataString().contains("call%20recorder"));
    }

    @Test
    public void mailRowsOpenAChooserForAMailWithTheVersion() {
        SettingActivity a = controller.get();
        int[] rows = {R.id.ln_feed_back, R.id.ln_report_problem, R.id.ln_report_translate};
        int[] subjects = {R.string.feedback_and_suggestion, R.string.report_problem, R.string.report_translte};
        for (int i = 0; i < rows.length; i++) {
            tap(rows[i]);
            // Each row starts a chooser; the mail intent itself travels inside it as EXTRA_INTENT.
            Intent chooser = shadowOf(a).getNextStartedActivity();
            Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
            assertEquals(Intent.ACTION_SENDTO, mail.getAction());
            assertEquals("mailto", mail.getData().getScheme());
            // The subject is the row's own subject text, the fixed app tag and the version name,
            // joined by single spaces.
            assertEquals(a.getString(subjects[i]) + " voicerecorder5 " + a.getString(R.string.name_version_code),
                    mail.getStringExtra(Intent.EXTRA_SUBJECT));
        }
    }

    @Test
    public void backStartsAFreshMainScreen() {
        SettingActivity a = controller.get();
        tap(R.id.btn_back_settings);
        Intent main = shadowOf(a).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), main.getComponent().getClassName());
        // Masking with the two flags checks that both are set while letting the intent carry any
        // others.
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK,
                main.getFlags() & (Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK));
    }
}
