/*
 * Lets the user choose between manual and automatic microphone gain and, in manual mode, pick a
 * level from 0 to 10. The mode is stored in RecorderPreference's isHandler flag and the level in
 * its dB gain value. The seek bar writes the level on every change. The radio group flips the
 * mode, dims the unused controls and enables or disables the seek bar. Initial values are applied
 * before either listener is attached, so restoring the screen writes nothing back. An optional
 * banner follows the same create, pause, resume and destroy pattern as the info screen.
 */
package com.zenderen.voicerecorder.gabriels;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.SeekBar;

import com.android.misoundrecorder.RecorderPreference;
import com.google.android.gms.ads.AdView;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import unnamed.FeatureFlags;
import unnamed.RecordingUtils;

public class MicroAudjustActivity extends Activity {
    private SeekBar gainSeekBar;
    private LinearLayout layoutHideMicroAudjust;
    private RadioButton handleRadioButton;
    private RadioButton autoRadioButton;
    private ImageView backButton;
    /**
     * Holds this activity for use as a Context inside the anonymous listeners.
     */
    private MicroAudjustActivity activityContext;
    /**
     * Null unless ads are enabled, so each lifecycle override checks it first.
     */
    private AdView adView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        int theme = RecorderPreference.getThemeApplication(this);
        // Every known theme value maps to the same light style, and setTheme must precede
        // setContentView.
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
        setContentView(R.layout.activity_micro_audjust);
        activityContext = this;

        backButton = (ImageView) findViewById(R.id.layout_back_micro_audjust);
        gainSeekBar = (SeekBar) findViewById(R.id.progress_seekbar_micro_audjust);
        layoutHideMicroAudjust = (LinearLayout) findViewById(R.id.layout_hide_micro_audjust);
        handleRadioButton = (RadioButton) findViewById(R.id.rad_button_handle);
        autoRadioButton = (RadioButton) findViewById(R.id.rad_button_auto);
        // The stored gain is applied before setMax(10), and setMax clamps any larger progress, so
        // a stored 15 would show as 10. No listener exists yet, so neither step writes the
        // preference.
        gainSeekBar.setProgress(RecorderPreference.getDbGain(activityContext));
        // Manual mode shows the gain row and manual button at full opacity and the auto button at
        // half; auto mode does the opposite. Each branch passes the same flag to setEnabled, so
        // the seek bar is usable only in manual mode.
        if (RecorderPreference.isHandler(activityContext)) {
            layoutHideMicroAudjust.setAlpha(1);
            handleRadioButton.setAlpha(1);
            autoRadioButton.setAlpha(0.5f);
            gainSeekBar.setEnabled(RecorderPreference.isHandler(activityContext));
        } else {
            layoutHideMicroAudjust.setAlpha(0.5f);
            handleRadioButton.setAlpha(0.5f);
            autoRadioButton.setAlpha(1);
            gainSeekBar.setEnabled(RecorderPreference.isHandler(activityContext));
        }
        gainSeekBar.setMax(10);
        gainSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Every progress change is stored, whether it comes from the user or from code,
                // because fromUser is not checked.
                RecorderPreference.setDbGain(activityContext, progress);

            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }
        });
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();

            }
        });
        RadioGroup radioGroupMicro = (RadioGroup) findViewById(R.id.rad_group_micro_audjust);

        // The group is checked before its listener is attached, so this initial selection neither
        // stores gain 0 nor overwrites the saved level.
        if (RecorderPreference.isHandler(activityContext)) {
            radioGroupMicro.check(R.id.rad_button_handle);
        } else {
            radioGroupMicro.check(R.id.rad_button_auto);
        }
        radioGroupMicro.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup radioGroup, int i) {
                // Switching to auto also stores gain 0 but leaves the slider where it was.
                // Switching back to manual stores the gain the slider shows again.
                if (i == R.id.rad_button_auto) {
                    RecorderPreference.setIsHandler(activityContext, false);
                    layoutHideMicroAudjust.setAlpha(0.5f);
                    handleRadioButton.setAlpha(0.5f);
                    autoRadioButton.setAlpha(1);
                    gainSeekBar.setEnabled(false);
                    RecorderPreference.setDbGain(activityContext, 0);
                }
                if (i == R.id.rad_button_handle) {
                    RecorderPreference.setIsHandler(activityContext, true);
                    layoutHideMicroAudjust.setAlpha(1);
                    handleRadioButton.setAlpha(1);
                    autoRadioButton.setAlpha(0.5f);
                    gainSeekBar.setEnabled(true);
                    RecorderPreference.setDbGain(activityContext, gainSeekBar.getProgress());
                }

            }
        });

        if (FeatureFlags.adsEnabled) {
            loadAds();
        }
    }

    private void loadAds() {
        LinearLayout adViewContainer = findViewById(R.id.ll_ads);
        adView = new AdView(activityContext);
        adView.setVisibility(View.GONE);
        // A false result from RecordingUtils.loadBannerAd leaves adView created but unattached and
        // unloaded, and the lifecycle overrides still act on it.
        if (!RecordingUtils.loadBannerAd(this, adView)) {
            return;
        }
        adView.setAdListener(new AdListener() {
            @Override
            public void onAdLoaded() {
                adView.setVisibility(View.VISIBLE);
                super.onAdLoaded();
            }
        });
        adViewContainer.addView(adView);
        AdRequest adRequestBanner = new AdRequest.Builder()
                .build();
        adView.loadAd(adRequestBanner);
    }

    @Override
    public void onPause() {
        if (adView != null) {
            adView.pause();
        }
        super.onPause();
    }

    @Override
    public void onDestroy() {
        if (adView != null) {
            adView.destroy();
        }
        super.onDestroy();
    }

    @Override
    public void onResume() {
        super.onResume();

        if (adView != null) {
            adView.resume();
        }
    }

    @Override
    protected void attachBaseContext(Context base) {
        // Relies on RecorderApp having set localeHelper during application startup.
        super.attachBaseContext(RecorderApp.localeHelper.localizedContext(base));
    }
}
