/*
 * Drives the info screen under Robolectric by clicking its rows and checking what each one starts:
 * the about text with the version, the privacy link, the share and mail choosers, the store page
 * of the paid package and the back button. JUnit builds a new test instance for each method, so
 * every test starts from its own freshly set-up activity.
 */
package com.zenderen.voicerecorder.gabriels;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class InfoActivityTest {
    private final InfoActivity info = Robolectric.buildActivity(InfoActivity.class).setup().get();

    /**
     * Clicks the view, then returns the next activity intent the screen started, or null if the
     * click started none.
     */
    private Intent tap(int id) {
        info.findViewById(id).performClick();
        return shadowOf(info).getNextStartedActivity();
    }

    @Test
    public void aboutTextCarriesTheVersion() {
        assertEquals(info.getString(R.string.app_info) + " (" + info.getString(R.string.name_version_code) + ")",
                ((TextView) info.findViewById(R.id.app_info_content)).getText().toString());
    }

    @Test
    public void privacyLinkOpensOnlyWhenABrowserCanShowIt() {
        // With no handler registered for the link, the click is expected to start nothing.
        assertNull(tap(R.id.layout_privacy_policy));
        Intent view = new Intent(Intent.ACTION_VIEW, Uri.parse("https://privacy-policy.example/"));
        ResolveInfo browser = new ResolveInfo();
        browser.activityInfo = new android.content.pm.ActivityInfo();
        browser.activityInfo.packageName = "org.browser";
        browser.activityInfo.name = "Browser";
        // Registering a resolver for exactly this view intent lets the package manager find a
        // handler, after which the same click starts an intent carrying the same link.
        shadowOf(info.getPackageManager()).addResolveInfoForIntent(view, browser);
        assertEquals(view.getData(), tap(R.id.layout_privacy_policy).getData());
    }

    @Test
    public void shareSendsTheStoreLinkOfThisApp() {
        // Share and the mail rows start a chooser, so the intent under test is read from the
        // chooser's EXTRA_INTENT.
        Intent send = tap(R.id.layout_share_app).getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("https://play.google.com/store/apps/details?id=" + info.getPackageName(), send.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void mailsAndRemoveAds() {
        // rows and subjects are parallel arrays: row i must produce a mailto intent whose subject
        // is subject string i, a fixed tag and the version name.
        int[] rows = {R.id.tv_feedback, R.id.layout_report_problem, R.id.layout_report_translate};
        int[] subjects = {R.string.feedback_and_suggestion, R.string.report_problem, R.string.report_translte};
        for (int i = 0; i < rows.length; i++) {
            Intent mail = tap(rows[i]).getParcelableExtra(Intent.EXTRA_INTENT);
            assertEquals(Intent.ACTION_SENDTO, mail.getAction());
            assertEquals("mailto", mail.getData().getScheme());
            assertEquals(info.getString(subjects[i]) + " voicerecorder5 " + info.getString(R.string.name_version_code),
                    mail.getStringExtra(Intent.EXTRA_SUBJECT));
        }
        // Remove-ads starts the store view directly rather than through a chooser.
        Intent store = tap(R.id.layout_remove_ads);
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        assertTrue(store.getDataString().endsWith("id=com.zenderen.voicerecorder.gabrielspro"));

        info.findViewById(R.id.btn_back_information).performClick();
        assertTrue(info.isFinishing());
    }
}
