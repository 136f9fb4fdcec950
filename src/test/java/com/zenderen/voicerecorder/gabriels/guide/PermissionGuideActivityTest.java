/*
 * Tests for the permission guide, built under Robolectric, reached the way a user reaches it:
 * through the settings screen's how-to row and the OK button of its dialog. The guide is then
 * launched with the intent that settings tried to start. The first test pages back and forth
 * through the two-page pager and checks the page number and button labels. It then checks that the
 * last button starts the battery-optimization settings and finishes the guide. The second test
 * makes unresolvable intents fail, so the guide falls back to the text guide, whose Huawei steps
 * are checked.
 */
package com.zenderen.voicerecorder.gabriels.guide;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import com.zenderen.voicerecorder.gabriels.R;
import com.zenderen.voicerecorder.gabriels.SettingActivity;
import com.zenderen.voicerecorder.gabriels.utils.ViewPagerPlayer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class PermissionGuideActivityTest {

    /**
     * Robolectric records the intent passed to startActivity instead of launching it, so the guide
     * is built by hand from that recorded intent and keeps whatever extras settings put on it.
     */
    private PermissionGuideActivity openFromSettings() {
        SettingActivity settings = Robolectric.buildActivity(SettingActivity.class).setup().get();
        settings.findViewById(R.id.layout_how_to).performClick();
        // getLatestDialog returns the most recently shown dialog, so this relies on the how-to
        // click being the last thing that showed one.
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_ok).performClick();
        Intent open = shadowOf(settings).getNextStartedActivity();
        return Robolectric.buildActivity(PermissionGuideActivity.class, open).setup().get();
    }

    private static String text(android.app.Activity root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    @Test
    public void twoPagesThenTheBatterySettings() {
        PermissionGuideActivity guide = openFromSettings();
        ViewPagerPlayer pager = guide.findViewById(R.id.pager);
        assertEquals(0, pager.getCurrentItem());
        // The pager index is zero-based, while number_page shows the page one-based.
        assertEquals("1", text(guide, R.id.number_page));
        assertEquals(guide.getString(R.string.next), text(guide, R.id.tv_go_to));

        guide.findViewById(R.id.tv_go_to).performClick();
        assertEquals(1, pager.getCurrentItem());
        assertEquals(View.VISIBLE, guide.findViewById(R.id.back_guide).getVisibility());
        // On the last page the same button is relabelled, and its next click leaves the guide
        // instead of paging.
        assertEquals(guide.getString(R.string.bo_goto_set), text(guide, R.id.tv_go_to));
        guide.findViewById(R.id.back_guide).performClick();
        assertEquals(0, pager.getCurrentItem());

        // Back on page index 0, the first click moves to the last page and the second click starts
        // the settings intent.
        guide.findViewById(R.id.tv_go_to).performClick();
        guide.findViewById(R.id.tv_go_to).performClick();
        assertEquals("android.settings.IGNORE_BATTERY_OPTIMIZATION_SETTINGS", shadowOf(guide).getNextStartedActivity().getAction());
        assertTrue(guide.isFinishing());
    }

    @Test
    public void withoutBatterySettingsTheTextGuideOpens() {
        // With activity checking on, startActivity throws for an intent that no registered
        // activity resolves. The battery settings action is such an intent here, so the guide has
        // to take its fallback path.
        shadowOf((Application) RuntimeEnvironment.getApplication()).checkActivities(true);
        PermissionGuideActivity guide = openFromSettings();
        guide.findViewById(R.id.tv_go_to).performClick();
        guide.findViewById(R.id.tv_go_to).performClick();
        Intent more = shadowOf(guide).getNextStartedActivity();
        assertEquals(PermissionGuideMoreActivity.class.getName(), more.getComponent().getClassName());
        assertTrue(guide.isFinishing());

        PermissionGuideMoreActivity steps = Robolectric.buildActivity(PermissionGuideMoreActivity.class, more).setup().get();
        String huawei = text(steps, R.id.tv_guide_huawei);
        // Checks how the steps are joined: each step separated by " > ", no empty step leaving ">
        // >", and the lowercased "and turn on" phrase not directly after a quote but at the end of
        // its line.
        assertTrue(huawei.contains(steps.getString(R.string.gd_protected) + " > " + steps.getString(R.string.gd_find)));
        assertFalse(huawei, huawei.contains(">  >"));
        assertFalse(huawei, huawei.contains("\"" + steps.getString(R.string.gd_and_turn_on).toLowerCase()));
        assertTrue(huawei.contains(steps.getString(R.string.gd_and_turn_on).toLowerCase() + "\n"));
        steps.findViewById(R.id.iv_back).performClick();
        assertTrue(steps.isFinishing());
    }
}
