/*
 * Builds the recorder's settings screen: onCreate reads each stored value through
 * RecorderPreference, shows it in a row, and attaches a handler that flips the value, opens a
 * radio-button dialog or starts another activity. Each dialog writes the choice back to
 * RecorderPreference as soon as a button is checked and refreshes the row's summary text. The
 * folder picker (request 1234) and the prefix editor (request 9999) return through
 * onActivityResult, which stores the new recording path and moves the old one into a three-slot
 * history. Theme and language changes call recreate so that onCreate and attachBaseContext apply
 * them again. Pressing back restarts MainActivity in a cleared task, and the banner ad view
 * follows the activity's pause, resume and destroy calls.
 */
package com.zenderen.voicerecorder.gabriels;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.media.AudioFormat;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.android.misoundrecorder.RecorderPreference;
import com.android.misoundrecorder.RecorderService;
import com.android.misoundrecorder.UtilsFun;
import com.zenderen.voicerecorder.gabriels.treeview.TreeViewActivity;
import com.google.android.gms.ads.AdView;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Timer;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import unnamed.BatteryOptimizationDialog;
import unnamed.CallRecorderHelper;
import unnamed.FeatureFlags;
import unnamed.RecordingUtils;

public class SettingActivity extends Activity {
    /**
     * Root of primary external storage, read once in onCreate. It is passed to UtilsFun on
     * creation and on back, and onActivityResult uses it to pick which storage note to show.
     */
    String externalStorageDir;
    Context context;
    LinearLayout recordingLocationLayout, removeAdsLayout, howToLayout, recQualityLayout, microAdjustLayout, callRecorderLayout;
    LinearLayout changeInterfaceLayout, trashFileLayout, prefixFileLayout;
    TextView locationPathText, noteText, trashSizeText, trashToggleText, interfaceText, prefixText, languageText;
    /**
     * defaultFileName is a 19-character timestamp in year_month_day_hour_minute_second form with
     * underscores, taken once in onCreate. It is shown as the prefix summary when the prefix is
     * off and is sent to PrefixNameActivity as "value_timer".
     */
    String defaultFileName, currentPath;
    ToggleButton keepScreenOnToggle, keepNotificationToggle;
    ImageView backImage, locationImage, interfaceImage, fileTypeImage;
    Timer timer;
    TextView qualityText;
    /**
     * Hands off to CallRecorderHelper.show. Any exception is printed and swallowed, so a failure
     * there leaves the settings screen open and usable.
     */
    View.OnClickListener callRecorderClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            try {
                CallRecorderHelper.show(context);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    };
    /**
     * Row-level click for the notification setting: it inverts the toggle, then stores the new
     * value. setChecked also fires the toggle's own listener registered in onCreate, which stores
     * the same value again.
     */
    View.OnClickListener keepNotificationClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            boolean isKeepNotificationOn = !keepNotificationToggle.isChecked();
            keepNotificationToggle.setChecked(isKeepNotificationOn);
            RecorderPreference.setKeepNotification(SettingActivity.this, isKeepNotificationOn);
        }
    };
    int retryCount = 0;
    /**
     * Opens a fixed store address with ACTION_VIEW. Any exception, such as no app able to handle
     * the intent, is printed and ignored.
     */
    View.OnClickListener removeAdsClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            try {
                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=com.zenderen.voicerecorder.gabrielspro")));
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    };
    /**
     * Stays null unless loadAd runs, and loadAd runs only when FeatureFlags.adsEnabled is set.
     * This is why every lifecycle method tests it for null first.
     */
    private AdView adView;
    /**
     * Starts PrefixNameActivity with the current timestamp under "value_timer". The result comes
     * back as request code 9999, and onActivityResult reads its "prefix_name" extra.
     */
    View.OnClickListener prefixClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            Intent prefixIntent = new Intent(SettingActivity.this, PrefixNameActivity.class);
            prefixIntent.putExtra("value_timer", defaultFileName);
            startActivityForResult(prefixIntent, 9999);
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // requestWindowFeature and setTheme must both run before setContentView. Window features
        // requested after the content is set are rejected, and a theme set later does not style
        // views that are already inflated.
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        switch (RecorderPreference.getThemeApplication(this)) {
            case 0:
                setTheme(R.style.My_Theme_Light);
                break;
            case 1:
                setTheme(R.style.My_Theme_Light);
                break;
            case 2:
                setTheme(R.style.My_Theme_Light);
                break;
            default:
                break;
        }
        setContentView(R.layout.activity_setting);

        // Kept in a field so the anonymous listeners and dialogs below can reach the activity
        // without qualifying this.
        context = this;
        keepScreenOnToggle = (ToggleButton) findViewById(R.id.toggle_keep_screen_on);

        LinearLayout file_type_layout = (LinearLayout) findViewById(R.id.layout_file_type);
        fileTypeImage = (ImageView) findViewById(R.id.image_type);
        // Only a stored WAV extension changes the icon here. For any other value the layout's
        // default icon stays until showFileTypeDialog sets one.
        if (RecorderPreference.getExtension(context) == RecorderPreference.EXTENSION_WAV) {
            fileTypeImage.setImageResource(R.drawable.ic_recording_file_type_wav);
        }

        prefixFileLayout = (LinearLayout)findViewById(R.id.layout_prefix_file);
        prefixFileLayout.setOnClickListener(prefixClickListener);
        prefixText = (TextView) findViewById(R.id.tv_prefix_settings);
        defaultFileName = new SimpleDateFormat("yyyy_MM_dd_HH_mm_ss", Locale.US).format(new Date());
        // With the prefix enabled, the summary is the localized label followed by the stored
        // prefix. Otherwise it shows the timestamp computed just above.
        if (RecorderPreference.getIsPrefix(context)){
            prefixText.setText(getString(R.string.s_tv_prefix) + " " + RecorderPreference.getPrefixFile(context));
        } else {
            prefixText.setText(defaultFileName);
        }

        trashFileLayout = (LinearLayout)findViewById(R.id.layout_trash_file);
        trashFileLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showTrashSizeDialog();
            }
        });
        trashSizeText = (TextView) findViewById(R.id.tv_size_trash);
        // Shows the stored trash file count followed by the localized word for files, for example
        // "20" plus that word.
        trashSizeText.setText(RecorderPreference.getSizeFileTrash(context) + " " + getString(R.string.st_files));
        trashToggleText = (TextView) findViewById(R.id.ln_toggle_trash);
        // The on/off drawable and the visibility of the size row always follow the stored trash
        // flag. The size row is hidden while trash is off.
        if (RecorderPreference.getToggleTrash(context)) {
            trashToggleText.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.btn_on_trash, 0);
            trashFileLayout.setVisibility(View.VISIBLE);
        } else {
            trashToggleText.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.btn_off_trash, 0);
            trashFileLayout.setVisibility(View.GONE);
        }
        trashToggleText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Reads the stored flag rather than the drawable, then writes its negation. The
                // icon, the row visibility and the preference therefore flip together on each tap.
                boolean isDeleteTrash = RecorderPreference.getToggleTrash(context);
                if (isDeleteTrash) {
                    trashToggleText.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.btn_off_trash, 0);
                    trashFileLayout.setVisibility(View.GONE);
                } else {
                    trashToggleText.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.btn_on_trash, 0);
                    trashFileLayout.setVisibility(View.VISIBLE);
                }
                RecorderPreference.setToggleTrash(context, !isDeleteTrash);
            }
        });

        changeInterfaceLayout = (LinearLayout) findViewById(R.id.layout_change_interface);
        changeInterfaceLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showInterfaceDialog();
            }
        });
        findViewById(R.id.layout_change_language).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showLanguageDialog();
            }
        });
        languageText = (TextView)findViewById(R.id.tv_show_language);
        // Shows the default label while the helper follows the system language, and the English
        // label otherwise. showLanguageDialog uses the same rule.
        languageText.setText(getString(RecorderApp.localeHelper.isUseSystemLanguage() ? R.string.txt_default : R.string.txt_english));
        interfaceText = (TextView) findViewById(R.id.tv_show_interface);
        interfaceImage = (ImageView) findViewById(R.id.iv_interface);
        // Theme codes 0 and 2 both show the dark label with ic_change_color. Code 1 shows the
        // light label with ic_change_color_dark. Any other code leaves the layout's defaults.
        switch (RecorderPreference.getThemeApplication(context)) {
            case 0:
                interfaceText.setText(R.string.st_dark_color);
                interfaceImage.setImageResource(R.drawable.ic_change_color);
                break;
            case 1:
                interfaceText.setText(R.string.st_light_color);
                interfaceImage.setImageResource(R.drawable.ic_change_color_dark);
                break;
            case 2:
                interfaceText.setText(R.string.st_dark_color);
                interfaceImage.setImageResource(R.drawable.ic_change_color);
                break;
            default:
                break;
        }
        howToLayout = (LinearLayout) findViewById(R.id.layout_how_to);
        howToLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                BatteryOptimizationDialog.show(context);
            }
        });
        removeAdsLayout = (LinearLayout) findViewById(R.id.ln_remove_ads);
        removeAdsLayout.setOnClickListener(removeAdsClickListener);
        recordingLocationLayout = (LinearLayout) findViewById(R.id.location_recording);
        locationPathText = (TextView) findViewById(R.id.location_path);
        // The saved state is set before the listener is attached further down, so restoring it
        // does not trigger a write back to preferences.
        keepScreenOnToggle.setChecked(RecorderPreference.getKeepScreenOn(SettingActivity.this));
        externalStorageDir = Environment.getExternalStorageDirectory().toString();
        // Folder creation and the free-space check run each time the screen opens. onBackPressed
        // repeats the space check when leaving.
        UtilsFun.creatFolderExtSDCard(context, externalStorageDir);
        UtilsFun.checkSpaceAndSaveValue(context, externalStorageDir);
        noteText = (TextView) findViewById(R.id.text_note);
        TextView notificationSdCard = (TextView) findViewById(R.id.notification_sdcard);
        // A non-null pathExtSDCard means a card path is known, so the location heading gets an SD
        // card availability suffix. Otherwise the layout text stays.
        if (RecorderService.pathExtSDCard != null) {
            notificationSdCard.setText(getResources().getString(R.string.location_of_recording) + "(SD Card " + getResources().getString(R.string.avaliable_infomation) + ")");
        }
        locationImage = (ImageView) findViewById(R.id.image_location);
        backImage = (ImageView) findViewById(R.id.btn_back_settings);
        backImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
        callRecorderLayout = (LinearLayout) findViewById(R.id.layout_call_recorder);
        callRecorderLayout.setOnClickListener(callRecorderClickListener);
        keepNotificationToggle = (ToggleButton) findViewById(R.id.toggle_keep_notification);
        findViewById(R.id.layout_keep_notificaction).setOnClickListener(keepNotificationClickListener);
        microAdjustLayout = (LinearLayout) findViewById(R.id.layout_micro_audjust);
        recQualityLayout = (LinearLayout) findViewById(R.id.layout_rec_quality);
        qualityText = (TextView) findViewById(R.id.tv_show_quality);
        // Checked only once, at creation: while recording, the file type, location, prefix and
        // quality rows are disabled. The file type click handler repeats the check at click time.
        if (RecorderService.isRecording()) {
            file_type_layout.setEnabled(false);
            recordingLocationLayout.setEnabled(false);
            prefixFileLayout.setEnabled(false);
            recQualityLayout.setEnabled(false);
        }
        // The saved value is applied before the change listener is attached, so this initial
        // setChecked does not write anything.
        keepNotificationToggle.setChecked(RecorderPreference.getKeepNotification(this));
        keepNotificationToggle.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                RecorderPreference.setKeepNotification(SettingActivity.this, isChecked);
            }
        });
        qualityText.setText(RecorderPreference.showQuality(this));
        microAdjustLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(SettingActivity.this, MicroAudjustActivity.class);
                startActivity(intent);
            }
        });
        recQualityLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showQualityDialog();
            }
        });
        currentPath = RecorderPreference.getPathCurrent(this);
        // Shows the stored current recording path as it is. Only paths returned by the picker get
        // the app folder appended.
        locationPathText.setText(currentPath);
        // The null test must come first, because the SD card path may be absent. The SD card
        // folder and any folder under it count as external here.
        if (RecorderService.pathExtSDCard != null && currentPath.startsWith(RecorderService.pathExtSDCard)) {
            noteText.setText(UtilsFun.noteStorage(this, true));
        } else {
            noteText.setText(UtilsFun.noteStorage(this, false));
        }
        keepScreenOnToggle.setOnCheckedChangeListener(new ToggleButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                RecorderPreference.setKeepScreenOn(SettingActivity.this, isChecked);
            }
        });
        // The whole row acts as the toggle. Flipping the toggle here lets the toggle's own
        // listener above store the value.
        findViewById(R.id.layout_keep_screen_on).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                keepScreenOnToggle.setChecked(!keepScreenOnToggle.isChecked());
            }
        });
        file_type_layout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The recording state is checked again when tapped, so the dialog stays closed
                // even if recording started after this screen was built.
                if (!RecorderService.isRecording()) {
                    showFileTypeDialog();
                }
            }
        });
        // ACTION_SENDTO with a mailto URI limits the chooser to mail apps. The subject is the
        // localized feedback label, an app tag and the version string. An
        // ActivityNotFoundException is caught and nothing else happens.
        findViewById(R.id.ln_feed_back).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Intent emailIntent = new Intent(Intent.ACTION_SENDTO);
                emailIntent.setData(Uri.parse("mailto:support@mail.example"));
                String versionApp = getResources().getString(R.string.name_version_code);
                emailIntent.putExtra(Intent.EXTRA_SUBJECT, getResources().getString(R.string.feedback_and_suggestion) + " voicerecorder5 " + versionApp);
                try {
                    startActivity(Intent.createChooser(emailIntent, getResources().getString(R.string.settings_feed_back)));
                } catch (android.content.ActivityNotFoundException ex) {

                }
            }
        });
        // Same mail flow as feedback, with a problem-report subject and an empty body placed in
        // EXTRA_TEXT.
        findViewById(R.id.ln_report_problem).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent emailIntent = new Intent(Intent.ACTION_SENDTO);
                emailIntent.setData(Uri.parse("mailto:support@mail.example"));
                String versionApp = getResources().getString(R.string.name_version_code);
                emailIntent.putExtra(Intent.EXTRA_SUBJECT, getResources().getString(R.string.report_problem) + " voicerecorder5 " + versionApp);
                String contentProblem = "";
                emailIntent.putExtra(Intent.EXTRA_TEXT, contentProblem);
                try {
                    startActivity(Intent.createChooser(emailIntent, getResources().getString(R.string.text_mail_problem)));
                } catch (android.content.ActivityNotFoundException ex) {

                }
            }
        });
        // Same mail flow again, with a translation-report subject and an empty body.
        findViewById(R.id.ln_report_translate).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Intent emailIntent = new Intent(Intent.ACTION_SENDTO);
                emailIntent.setData(Uri.parse("mailto:support@mail.example"));
                String versionApp = getResources().getString(R.string.name_version_code);
                emailIntent.putExtra(Intent.EXTRA_SUBJECT, getResources().getString(R.string.report_translte) + " voicerecorder5 " + versionApp);
                String contentTranslate = "";
                emailIntent.putExtra(Intent.EXTRA_TEXT, contentTranslate);
                try {
                    startActivity(Intent.createChooser(emailIntent, getResources().getString(R.string.text_mail_translate)));
                } catch (android.content.ActivityNotFoundException ex) {

                }
            }
        });
        // Opens the folder tree picker. The chosen path returns under request code 1234 in the
        // "location path" extra.
        recordingLocationLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(SettingActivity.this, TreeViewActivity.class);
                startActivityForResult(intent, 1234);
            }
        });

        // Section titles are uppercased with the default locale's rules, applied to the already
        // localized strings.
        String titleBasicSetting = getString(R.string.smart_app).toUpperCase();
        ((TextView) findViewById(R.id.basic_setting_section)).setText(titleBasicSetting);
        String titleAdvanceSetting = getString(R.string.settings_advanced).toUpperCase();
        ((TextView) findViewById(R.id.advance_setting_section)).setText(titleAdvanceSetting);

        // Show the remove-ads entry and the banner only when ads are enabled
        if (FeatureFlags.adsEnabled) {
            removeAdsLayout.setVisibility(View.VISIBLE);
            loadAd();
        }
    }

    /**
     * Creates the banner hidden and makes it visible only in onAdLoaded, so a failed load leaves
     * the ll_ads container empty. If RecordingUtils.loadBannerAd returns false, the method returns
     * before the view is added or a request is sent, but adView is already non-null, so pause,
     * resume and destroy still reach it.
     */
    private void loadAd() {
        LinearLayout adLayout = (LinearLayout) findViewById(R.id.ll_ads);
        
        adView = new AdView(context);
        adView.setVisibility(View.GONE);
        if (!RecordingUtils.loadBannerAd(this, adView)) return;
        adView.setAdListener(new AdListener() {
            @Override
            public void onAdLoaded() {
                adView.setVisibility(View.VISIBLE);
                super.onAdLoaded();
            }
        });
        adLayout.addView(adView);

        AdRequest adRequest = new AdRequest.Builder().build();
        adView.loadAd(adRequest);
    }

    @Override
    public void onPause() {
        if (adView != null) {
            adView.pause();
        }
        super.onPause();
    }

    @Override
    protected void onResume() {
        if (!RecorderService.isRecording()) {
            try {
                timer.cancel();
            } catch (Exception ex) {

            }
        }
        // FLAG_KEEP_SCREEN_ON is only added here, never cleared. Turning the preference off
        // therefore takes effect once the window is built again.
        if (RecorderPreference.getKeepScreenOn(this)) {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }
        super.onResume();
        if (adView != null) {
            adView.resume();
        }
    }

    @Override
    protected void onDestroy() {
        if (adView != null) {
            adView.destroy();
        }
        super.onDestroy();
    }

    /**
     * A stored extension of 1 pre-selects WAV and any other value pre-selects MP3. The listener
     * stores the choice, swaps the row icon and closes the dialog on the first change. Tapping the
     * button that is already checked fires no change, so the dialog stays open.
     */
    private void showFileTypeDialog() {
        final Dialog dialog = new Dialog(this, R.style.Theme_Dialog);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        // ColorDrawable(0) is fully transparent, so only the dialog layout's own background shows.
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(0));
        dialog.setContentView(R.layout.dialog_choose_file_type);
        int extension = RecorderPreference.getExtension(context) != 1 ? 0 : 1;
        final RadioGroup radioGroup = (RadioGroup) dialog.findViewById(R.id.rad_group_file_type);
        if (extension == 0) {
            radioGroup.check(R.id.rad_button_file_type_mp3);
        } else radioGroup.check(R.id.rad_button_file_type_wav);
        radioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(final RadioGroup group, final int checkedId) {
                if (checkedId == R.id.rad_button_file_type_mp3) {
                    RecorderPreference.setExtension(context, RecorderPreference.EXTENSION_MP3);
                    fileTypeImage.setImageResource(R.drawable.ic_recording_file_type);
                }
                if (checkedId == R.id.rad_button_file_type_wav) {
                    RecorderPreference.setExtension(context, RecorderPreference.EXTENSION_WAV);
                    fileTypeImage.setImageResource(R.drawable.ic_recording_file_type_wav);
                }
                dialog.dismiss();
            }
        });
        dialog.show();
    }

    /**
     * The channel group does not dismiss the dialog, so the user can pick a channel and then a
     * sample rate. Only a sample rate choice closes it. Both groups refresh the quality summary
     * after storing their value.
     */
    private void showQualityDialog() {
        final Dialog dialog = new Dialog(this, R.style.Theme_Dialog);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(0));
        dialog.setContentView(R.layout.dialog_choose_quality);
        final RadioGroup chanelConfigGroup = (RadioGroup) dialog.findViewById(R.id.rad_group_chanel);
        int chanelConfig = RecorderPreference.getMode(this);
        // Only mono and stereo map to buttons. Any other stored channel mode leaves the channel
        // group unchecked.
        if (chanelConfig == AudioFormat.CHANNEL_IN_MONO) {
            chanelConfigGroup.check(R.id.rad_button_chanel_mono);
        } else if (chanelConfig == AudioFormat.CHANNEL_IN_STEREO) {
            chanelConfigGroup.check(R.id.rad_button_chanel_stereo);
        }
        chanelConfigGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(final RadioGroup group, final int checkedId) {
                if (checkedId == R.id.rad_button_chanel_mono) {
                    RecorderPreference.setChanelConfig(SettingActivity.this, AudioFormat.CHANNEL_IN_MONO);
                }
                if (checkedId == R.id.rad_button_chanel_stereo) {
                    RecorderPreference.setChanelConfig(SettingActivity.this, AudioFormat.CHANNEL_IN_STEREO);
                }
                qualityText.setText(RecorderPreference.showQuality(SettingActivity.this));
            }
        });
        final RadioGroup frameRateGroup = (RadioGroup) dialog.findViewById(R.id.rad_group_frame_rate);
        int sampleRate = RecorderPreference.getSampleRate(this);
        // A sample rate outside 11025, 16000, 22050 and 44100 pre-selects 44.1 kHz on screen.
        // Nothing is stored until the user picks a rate.
        if (sampleRate == 11025) {
            frameRateGroup.check(R.id.rad_button_frame_rate_11kHz);
        } else if (sampleRate == 16000) {
            frameRateGroup.check(R.id.rad_button_frame_rate_16kHz);
        } else if (sampleRate == 22050) {
            frameRateGroup.check(R.id.rad_button_frame_rate_22kHz);
        } else if (sampleRate == 44100) {
            frameRateGroup.check(R.id.rad_button_frame_rate_44kHz);
        } else {
            frameRateGroup.check(R.id.rad_button_frame_rate_44kHz);
        }
        frameRateGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(final RadioGroup group, final int checkedId) {
                if (checkedId == R.id.rad_button_frame_rate_11kHz) {
                    RecorderPreference.setSampleRate(SettingActivity.this, 11025);
                }
                if (checkedId == R.id.rad_button_frame_rate_16kHz) {
                    RecorderPreference.setSampleRate(SettingActivity.this, 16000);
                }
                if (checkedId == R.id.rad_button_frame_rate_22kHz) {
                    RecorderPreference.setSampleRate(SettingActivity.this, 22050);
                }
                if (checkedId == R.id.rad_button_frame_rate_44kHz) {
                    RecorderPreference.setSampleRate(SettingActivity.this, 44100);
                }
                qualityText.setText(RecorderPreference.showQuality(SettingActivity.this));
                dialog.dismiss();
            }
        });
        dialog.show();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 1234) {
            if (resultCode == RESULT_OK) {
                String pathDataSelected = data.getStringExtra("location path");
                String filePath = getResources().getString(R.string.file_path);
                // Makes the chosen path end in the app folder name from the file_path resource.
                // With folder name F, /a/b becomes /a/b/F, while /a/F is left unchanged because
                // its last segment already equals F.
                int lastSlash = pathDataSelected.lastIndexOf("/");
                String lastFolder = pathDataSelected.substring(lastSlash + 1);
                if (!lastFolder.equals(filePath)) {
                    pathDataSelected = pathDataSelected + "/" + filePath;
                }
                // The adjusted path is also published on RecorderService before anything is saved
                // to preferences.
                RecorderService.pathLocationTemp = pathDataSelected;
                String pathOld_Selected_1 = RecorderPreference.getPathOld_1(context), pathOld_Selected_2 = RecorderPreference.getPathOld_2(context),
                        pathOld_Selected_3 = RecorderPreference.getPathOld_3(context), pathExternalSDCard = RecorderService.pathExtSDCard, pathDefault = RecorderPreference.getPathDefault(context);
                // Lists the paths the history already knows: the new choice, the three old slots,
                // the SD card path and the default path. Null entries, such as an absent SD path,
                // never equal previousPath.
                List<String> listPathDatarecord = Arrays.asList(pathDataSelected, pathOld_Selected_1, pathOld_Selected_2, pathOld_Selected_3, pathExternalSDCard, pathDefault);
                ArrayList<String> arrayListRecord = new ArrayList<>(listPathDatarecord);
                locationPathText.setText(pathDataSelected);
                // The storage note is chosen by whether the new path contains the external storage
                // root string.
                if (pathDataSelected.contains(externalStorageDir)) {
                    noteText.setText(UtilsFun.noteStorage(SettingActivity.this, false));
                } else {
                    noteText.setText(UtilsFun.noteStorage(SettingActivity.this, true));
                }
                //set path old
                String previousPath = RecorderPreference.getPathCurrent(this);
                // Stays 1 only when the previous current path matches none of the listed paths.
                // Only such a new path is saved into the history, which keeps duplicates out of
                // the three slots.
                int invalid = 1;
                for (int i = 0; i < arrayListRecord.size(); i++) {
                    if (previousPath.equals(arrayListRecord.get(i))) invalid = 0;
                }
                if (invalid != 0) {
                    // Rotates the history slot 1→2→3→1. For example, a last turn of 3 stores the
                    // previous path in slot 1. Stored values other than 1–3 are passed through
                    // unchanged.
                    int lastTurn = RecorderPreference.getTurnPathOld(context);
                    int turn;
                    switch (lastTurn) {
                        case 1:
                            turn = 2;
                            break;
                        case 2:
                            turn = 3;
                            break;
                        case 3:
                            turn = 1;
                            break;
                        default:
                            turn = lastTurn;
                            break;
                    }
                    RecorderPreference.setPathRecorderOld(SettingActivity.this, previousPath, turn);
                }
                // The new path is saved last so that previousPath above still held the old value
                // when it was compared and archived.
                RecorderPreference.setPathCurrent(SettingActivity.this, pathDataSelected);
            }
        } else {
            if (requestCode == 9999 && resultCode == RESULT_OK){
                String prefixName = data.getStringExtra("prefix_name");
                // The stored prefix flag decides the text. When the prefix is on, the returned
                // name is shown after the label; otherwise the creation-time timestamp is shown.
                if (RecorderPreference.getIsPrefix(context)){
                    prefixText.setText(getString(R.string.s_tv_prefix) + " " + prefixName);
                } else {
                    prefixText.setText(defaultFileName);
                }
            }
        }
    }

    @Override
    public void onBackPressed() {
        UtilsFun.checkSpaceAndSaveValue(context, externalStorageDir);
        Intent intent = new Intent(context, MainActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(intent);
    }

    /**
     * Radio labels are built at runtime from the count and the localized word. A stored size other
     * than 10, 20 or 30 pre-selects 20 on screen without storing it.
     */
    private void showTrashSizeDialog() {
        final Dialog dialog = new Dialog(this, R.style.Theme_Dialog);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(0));
        dialog.setContentView(R.layout.dialog_size_trash_file);
        final RadioGroup radioGroup = (RadioGroup) dialog.findViewById(R.id.rad_group_size_trash);
        int sizeValue = RecorderPreference.getSizeFileTrash(context);
        ((RadioButton)dialog.findViewById(R.id.rad_button_10_file)).setText("10 " + getString(R.string.st_files));
        ((RadioButton)dialog.findViewById(R.id.rad_button_20_file)).setText("20 " + getString(R.string.st_files));
        ((RadioButton)dialog.findViewById(R.id.rad_button_30_file)).setText("30 " + getString(R.string.st_files));
        if (sizeValue == 10){
            radioGroup.check(R.id.rad_button_10_file);
        } else if (sizeValue == 20){
            radioGroup.check(R.id.rad_button_20_file);
        }  else if (sizeValue == 30){
            radioGroup.check(R.id.rad_button_30_file);
        }  else {
            radioGroup.check(R.id.rad_button_20_file);
        }
        radioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(final RadioGroup group, final int checkedId) {
                if (checkedId == R.id.rad_button_10_file) {
                    RecorderPreference.setSizeFileTrash(context, 10);
                }
                if (checkedId == R.id.rad_button_20_file) {
                    RecorderPreference.setSizeFileTrash(context, 20);
                }
                if (checkedId == R.id.rad_button_30_file) {
                    RecorderPreference.setSizeFileTrash(context, 30);
                }
                if (checkedId == R.id.rad_button_20_file) {
                    RecorderPreference.setSizeFileTrash(context, 20);
                }
                // The summary reads the count back from preferences instead of using the checked
                // id, so it shows what was actually stored.
                trashSizeText.setText(RecorderPreference.getSizeFileTrash(context)  + " " + getString(R.string.st_files));
                dialog.dismiss();
            }
        });
        dialog.show();
    }

    /**
     * Theme codes are 0 dark, 1 light and 2 blue. After storing the code and updating the row,
     * recreate rebuilds the activity so onCreate applies the theme again.
     */
    private void showInterfaceDialog() {
        final Dialog dialog = new Dialog(this, R.style.Theme_Dialog);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(0));
        dialog.setContentView(R.layout.dialog_interface);
        final RadioGroup radioGroup = (RadioGroup) dialog.findViewById(R.id.rad_group_interface);
        switch (RecorderPreference.getThemeApplication(context)) {
            case 0:
                radioGroup.check(R.id.rad_button_dark);
                break;
            case 1:
                radioGroup.check(R.id.rad_button_light);
                break;
            case 2:
                radioGroup.check(R.id.rad_button_blue);
                break;
            default:
                break;
        }
        radioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(final RadioGroup group, final int checkedId) {
                switch (checkedId) {
                    case R.id.rad_button_dark:
                        RecorderPreference.setThemeApplication(context, 0);
                        interfaceText.setText(R.string.st_dark_color);
                        interfaceImage.setImageResource(R.drawable.ic_change_color);
                        break;
                    case R.id.rad_button_light:
                        RecorderPreference.setThemeApplication(context, 1);
                        interfaceText.setText(R.string.st_light_color);
                        interfaceImage.setImageResource(R.drawable.ic_change_color_dark);
                        break;
                    case R.id.rad_button_blue:
                        RecorderPreference.setThemeApplication(context, 2);
                        interfaceText.setText(R.string.st_dark_color);
                        interfaceImage.setImageResource(R.drawable.ic_change_color);
                        break;
                    default:
                        break;
                }
                dialog.dismiss();
                // dismiss runs before recreate so the dialog is closed before the activity is
                // rebuilt.
                recreate();
            }
        });
        dialog.show();
    }

    /**
     * The choice is written to the shared RecorderApp.localeHelper. recreate then makes
     * attachBaseContext wrap a new base context, so every string on the screen is reloaded in the
     * chosen language.
     */
    private void showLanguageDialog() {
        final Dialog dialog = new Dialog(this, R.style.Theme_Dialog);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(0));
        dialog.setContentView(R.layout.dialog_language);
        final RadioGroup radioGroup = (RadioGroup) dialog.findViewById(R.id.rad_group_language);
        if (RecorderApp.localeHelper.isUseSystemLanguage()) {
            radioGroup.check(R.id.rad_button_default);
        } else {
            radioGroup.check(R.id.rad_button_english);
        }
        radioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(final RadioGroup group, final int checkedId) {
                switch (checkedId) {
                    case R.id.rad_button_english:
                        RecorderApp.localeHelper.setUseSystemLanguage(false);
                        break;
                    case R.id.rad_button_default:
                        RecorderApp.localeHelper.setUseSystemLanguage(true);
                        break;
                }

                languageText.setText(getString(RecorderApp.localeHelper.isUseSystemLanguage() ? R.string.txt_default : R.string.txt_english));

                dialog.dismiss();
                recreate();
            }
        });
        dialog.show();
    }

    @Override
    protected void attachBaseContext(Context newBase) {
        super.attachBaseContext(RecorderApp.localeHelper.localizedContext(newBase));
    }
}
