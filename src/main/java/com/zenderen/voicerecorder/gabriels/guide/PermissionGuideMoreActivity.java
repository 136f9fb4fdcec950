/*
 * Shows a static help screen that lists, for several kinds of devices, the settings menu path that
 * keeps the app from being stopped by power management. onCreate applies the theme, wires the back
 * arrow to close the screen, then fills each instruction TextView with a path assembled from
 * localized string resources. PermissionGuideActivity opens it when neither system battery
 * settings screen can be started. Unlike the guide pages, the text here is plain, not HTML.
 */
package com.zenderen.voicerecorder.gabriels.guide;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.TextView;

import com.android.misoundrecorder.RecorderPreference;
import com.zenderen.voicerecorder.gabriels.R;
import com.zenderen.voicerecorder.gabriels.RecorderApp;

public class PermissionGuideMoreActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The platform requires this request before setContentView.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        // Same theme choice as the guide: the style has to be set before the layout inflates, and
        // the three known values all pick one style.
        int theme = RecorderPreference.getThemeApplication(this);
        switch (theme) {
            case 0:
                setTheme(R.style.My_Theme_Light);
                break;
            case 1:
                setTheme(R.style.My_Theme_Light);
                break;
            case 2:
                setTheme(R.style.My_Theme_Light);
                break;
        }
        setContentView(R.layout.activity_permission_guide_more);
        findViewById(R.id.iv_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                PermissionGuideMoreActivity.this.finish();
            }
        });
        TextView tvGuideHtc =(TextView) findViewById(R.id.tv_guide_htc);
        // Steps are joined with " > " in menu order, and the app name is wrapped in quotes so it
        // stands out as the entry to pick.
        tvGuideHtc.setText(getString(R.string.action_settings)
                +" > " + getString(R.string.bo_battery) + " > "
                + getString(R.string.gd_power) + " > "
                +getString(R.string.bo_battery_optimization)
                + " > " + getString(R.string.gd_choose) + " \""
                + getString(R.string.app_name)+"\" > "+getString(R.string.bo_not_optimized)
                +" > "+getString(R.string.save_button));
        TextView tvGuideSony = (TextView) findViewById(R.id.tv_guide_sony);
        // Resource texts placed mid-sentence are lower-cased, and one menu label elsewhere is
        // upper-cased, to match how those words read inline; toLowerCase and toUpperCase use the
        // default locale.
        tvGuideSony.setText(getString(R.string.action_settings)
                +" > "+getString(R.string.bo_battery)
                +" > "+getString(R.string.bo_battery_optimization)+"("
                + getString(R.string.gd_find_by).toLowerCase()+")" + " > " + getString(R.string.gd_apps) + " > "
                + getString(R.string.gd_click) + " \"" + getString(R.string.app_name)+"\"");
        TextView tvGuideSamsung = (TextView) findViewById(R.id.tv_guide_samsung);
        tvGuideSamsung.setText(getString(R.string.action_settings) + " > " + getString(R.string.bo_battery )
                + " > " + getString(R.string.gd_app_power) + " > " + getString(R.string.gd_detail).toUpperCase()
                + " > " + getString(R.string.gd_find) + " \"" + getString(R.string.app_name) + "\" "
                + getString(R.string.gd_and_turn_off).toLowerCase());
        TextView tvGuideMi = (TextView) findViewById(R.id.tv_guide_mi);
        // Where a device needs more than one change, each is numbered "[1]", "[2]", and blank
        // lines separate them within the single TextView.
        String origin = "[1] " + getString(R.string.action_settings) + " > " + getString(R.string.bo_battery_perform)
                + " > " + getString(R.string.gd_manage)
                + " > " + getString(R.string.gd_choose_app) + " > " + getString(R.string.gd_find)
                + " \"" + getString(R.string.app_name) + "\" > " + getString(R.string.gd_no_restric);
        String subOrigin = "\n\n[2] " + getString(R.string.action_settings) + " > " + getString(R.string.gd_permission)
                + " > " + getString(R.string.gd_auto) + " > " + getString(R.string.gd_find)
                + " " + "\"" + getString(R.string.app_name) + "\" " + getString(R.string.gd_and_turn_on).toLowerCase();
        tvGuideMi.setText(origin + subOrigin);
        TextView tvGuideHuawei = (TextView) findViewById(R.id.tv_guide_huawei);
        // origin and subOrigin are reused from the previous block, so each is reassigned before
        // its setText; all three numbered steps here start from the phone manager entry.
        origin = "[1] " + getString(R.string.gd_phone_manager) + " > " + getString(R.string.gd_app_auto) + " > "
                + getString(R.string.gd_find) +
                " \"" + getString(R.string.app_name) + "\" " + getString(R.string.gd_and_turn_on).toLowerCase();
        subOrigin = "\n\n[2] " + getString(R.string.gd_phone_manager) + " > " + getString(R.string.gd_protected) + " > " +
                getString(R.string.gd_find) + " " +
                "\"" + getString(R.string.app_name) + "\" " + getString(R.string.gd_and_turn_on).toLowerCase();
        String subOrigin1 = "\n\n[3] " + getString(R.string.gd_phone_manager) + " > " + getString(R.string.gd_notification_center)
                + " > " + getString(R.string.gd_find) + " " +
                "\"" + getString(R.string.app_name) + "\" " + getString(R.string.gd_and_turn_all).toLowerCase();
        tvGuideHuawei.setText(origin + subOrigin + subOrigin1);
        TextView tvGuideMore = (TextView) findViewById(R.id.tv_guide_more);
        // The last block is general advice: a check line, a method line and three numbered
        // actions, each separated by a blank line.
        origin = getString(R.string.gd_check) + "\n\n" +
                getString(R.string.gd_method) +
                "\n\n[1]" + getString(R.string.gd_click_the) +
                "\n\n[2]" + getString(R.string.gd_pull) + "\n\n[3]" + getString(R.string.gd_pull_down);
        tvGuideMore.setText(origin);
    }

    @Override
    protected void attachBaseContext(Context newBase) {
        // Wraps the base context so every getString above returns text in the app's chosen
        // language.
        super.attachBaseContext(RecorderApp.localeHelper.localizedContext(newBase));
    }
}
