/*
 * Chooses how new recordings are named: either the default timer-based name passed in by the
 * caller, or a user-set prefix that RecorderPreference stores with a running counter. The radio
 * group, the rename dialog and the back handler each write the choice to preferences and return it
 * to the caller as a "prefix_name" extra with RESULT_OK. Picking the default finishes at once.
 * Picking the prefix opens the rename dialog, and only its OK button finishes. A separate check
 * box toggles the stored ask-for-new-name setting, and the banner and locale context follow the
 * same pattern as the info screen.
 */
package com.zenderen.voicerecorder.gabriels;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.text.InputType;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.android.misoundrecorder.RecorderPreference;
import com.android.misoundrecorder.UtilsFun;
import com.google.android.gms.ads.AdView;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import unnamed.FeatureFlags;
import unnamed.RecordingUtils;

public class PrefixNameActivity extends Activity {

    ImageView backButton;
    Context appContext;
    TextView defaultLabel;
    TextView prefixLabel;
    RadioButton defaultRadioButton;
    RadioButton prefixRadioButton;
    LinearLayout editLayout;
    TextView askForNameView;
    TextView exampleText;
    /**
     * Holds the caller's value_timer extra prefixed with the pre_example string. It is returned as
     * the result whenever default naming is chosen.
     */
    String timerValue;
    private AdView adView;
    /**
     * Routes the back icon through the overridden onBackPressed, so it also sets a result.
     */
    View.OnClickListener backClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            onBackPressed();
        }
    };
    View.OnClickListener editClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            showRenameDialog();
        }
    };
    /**
     * Attached only after onCreate has checked the initial button, so it reacts to user changes
     * alone.
     */
    RadioGroup.OnCheckedChangeListener checkedChangeListener = new RadioGroup.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(RadioGroup group, int checkedId) {
            if (checkedId == R.id.rad_button_default) {
                editLayout.setEnabled(false);
                exampleText.setAlpha(0.5f);
                defaultLabel.setAlpha(1f);
                prefixLabel.setAlpha(0.5f);
                defaultRadioButton.setAlpha(1f);
                prefixRadioButton.setAlpha(0.5f);

                // Stores the default choice, returns timerValue and finishes immediately, leaving
                // the stored prefix untouched.
                RecorderPreference.setIsPrefix(appContext, false);
                Intent intent = new Intent();
                intent.putExtra("prefix_name", timerValue);
                setResult(Activity.RESULT_OK, intent);
                finish();
            }
            if (checkedId == R.id.rad_button_prefix) {
                editLayout.setEnabled(true);
                exampleText.setAlpha(1f);
                defaultRadioButton.setAlpha(0.5f);
                prefixRadioButton.setAlpha(1f);
                defaultLabel.setAlpha(0.5f);
                prefixLabel.setAlpha(1f);
                // isPrefix is stored as true before the dialog opens, so cancelling the dialog
                // leaves prefix mode selected while the activity stays open.
                RecorderPreference.setIsPrefix(appContext, true);
                showRenameDialog();

            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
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
        setContentView(R.layout.activity_prefix_name);
        appContext = this;
        timerValue = getIntent().getStringExtra("value_timer");
        timerValue = getString(R.string.pre_example) + " " + timerValue;
        boolean isPrefix = RecorderPreference.getIsPrefix(appContext);
        // Read once for the example text; prefixLabel re-reads the preference further down.
        String prefixValue = RecorderPreference.getPrefixFile(appContext);

        backButton = (ImageView) findViewById(R.id.iv_back);
        defaultLabel = (TextView) findViewById(R.id.tv_default);
        prefixLabel = (TextView) findViewById(R.id.tv_prefix);
        RadioGroup radioGroupPredix = (RadioGroup) findViewById(R.id.rad_group_prefix_name);
        defaultRadioButton = (RadioButton) findViewById(R.id.rad_button_default);
        prefixRadioButton = (RadioButton) findViewById(R.id.rad_button_prefix);
        editLayout = (LinearLayout) findViewById(R.id.ln_edit);
        editLayout.setOnClickListener(editClickListener);

        askForNameView = (TextView) findViewById(R.id.check_box_ask);
        exampleText = (TextView) findViewById(R.id.tv_example_prefix);
        // For a stored prefix of "Rec" this gives "<pre_example> Rec_1, Rec_2, Rec_3,...".
        String textExample = getString(R.string.pre_example) + " " + prefixValue + "_1, " + prefixValue + "_2, " + prefixValue + "_3,...";
        exampleText.setText(textExample);
        // A stored true shows the unchecked-box icon and false the checked-box icon; the click
        // handler below uses the same mapping.
        if (RecorderPreference.getAskForNewName(appContext)) {
            askForNameView.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_uncheck_box, 0, 0, 0);
        } else {
            askForNameView.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_check_box, 0, 0, 0);
        }
        askForNameView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Inverts the stored flag, then reads it back to choose the icon, so the icon
                // follows the saved value.
                RecorderPreference.setAskForNewName(appContext, !RecorderPreference.getAskForNewName(appContext));
                if (RecorderPreference.getAskForNewName(appContext)) {
                    askForNameView.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_uncheck_box, 0, 0, 0);
                } else {
                    askForNameView.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_check_box, 0, 0, 0);
                }
            }
        });

        prefixLabel.setText(RecorderPreference.getPrefixFile(appContext));
        defaultLabel.setText(timerValue);
        // Restores opacity, edit-row enablement and the checked button from the saved mode before
        // the listener is attached at the end of onCreate. This way the restore neither finishes
        // the activity nor opens the dialog.
        if (isPrefix) {
            exampleText.setAlpha(1f);
            editLayout.setEnabled(true);
            defaultLabel.setAlpha(0.5f);
            prefixLabel.setAlpha(1f);
            defaultRadioButton.setAlpha(0.5f);
            prefixRadioButton.setAlpha(1f);
            radioGroupPredix.check(R.id.rad_button_prefix);
        } else {
            exampleText.setAlpha(0.5f);
            editLayout.setEnabled(false);
            defaultLabel.setAlpha(1f);
            prefixLabel.setAlpha(0.5f);
            defaultRadioButton.setAlpha(1f);
            prefixRadioButton.setAlpha(0.5f);
            radioGroupPredix.check(R.id.rad_button_default);
        }
        radioGroupPredix.setOnCheckedChangeListener(checkedChangeListener);
        backButton.setOnClickListener(backClickListener);
        if (FeatureFlags.adsEnabled) {
            loadAds();
        }
    }

    private void loadAds() {
        LinearLayout adViewContainer = findViewById(R.id.ll_ads);
        adView = new AdView(appContext);
        adView.setVisibility(View.GONE);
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

    /**
     * Called when the activity is about to be destroyed.
     */
    @Override
    public void onDestroy() {
        if (adView != null) {
            adView.destroy();
        }
        super.onDestroy();
    }

    /**
     * Called when the activity is becoming visible to the user.
     */
    @Override
    public void onResume() {
        super.onResume();
        if (adView != null) {
            adView.resume();
        }
    }

    /**
     * Creates a new dialog on each call. OK dismisses it before finish() closes the activity.
     */
    private Dialog showRenameDialog() {
        // Uses Theme_Dialog with no title and a transparent window background; touches outside the
        // dialog do not cancel it.
        Dialog enterName = new Dialog(PrefixNameActivity.this, R.style.Theme_Dialog);
        enterName.requestWindowFeature(Window.FEATURE_NO_TITLE);
        enterName.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        enterName.setContentView(R.layout.dialog_prefix_name);
        enterName.setCanceledOnTouchOutside(false);
        final EditText editText = (EditText) enterName.findViewById(R.id.edt_prefix_name);
        if (editText != null) {
            editText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
        }
        // Prefills the field with the stored prefix, so pressing OK without edits keeps the
        // counter.
        editText.setText(RecorderPreference.getPrefixFile(appContext));
        TextView ok = (TextView) enterName.findViewById(R.id.btn_ok);
        TextView cancel = (TextView) enterName.findViewById(R.id.btn_cancel);
        ok.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // When UtilsFun.isOnlySpaces returns true, the name is refused with a toast
                // and the dialog stays open.
                if (UtilsFun.isOnlySpaces(editText.getText().toString())) {
                    Toast.makeText(appContext, getResources().getString(R.string.can_not_rename), Toast.LENGTH_SHORT).show();
                } else {
                    InputMethodManager imm = (InputMethodManager) getSystemService(Activity.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(editText.getWindowToken(), 0);
                    // The file counter restarts at 1 only when the name actually changes. Going
                    // from "Rec" to "Memo" resets it, while confirming "Rec" again keeps the
                    // current count.
                    if (!RecorderPreference.getPrefixFile(appContext).equals(editText.getText().toString())) {
                        RecorderPreference.setCountPrefixFile(appContext, 1);
                    }
                    RecorderPreference.setPrefixFile(appContext, editText.getText().toString());
                    Intent intent = new Intent();
                    // The result is read back from preferences after saving, so it equals the
                    // stored prefix.
                    intent.putExtra("prefix_name", RecorderPreference.getPrefixFile(appContext));
                    setResult(Activity.RESULT_OK, intent);
                    enterName.dismiss();
                    finish();
                }
            }
        });
        cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Cancel only hides the keyboard and closes the dialog. No preference or result
                // changes, and the activity stays open.
                InputMethodManager imm = (InputMethodManager) getSystemService(Activity.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(editText.getWindowToken(), 0);
                enterName.dismiss();
            }
        });
        enterName.show();
        InputMethodManager imm = (InputMethodManager) getSystemService(Activity.INPUT_METHOD_SERVICE);
        // SHOW_FORCED toggles the keyboard open right after the dialog appears, so typing can
        // start at once.
        imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);
        return enterName;
    }

    /**
     * Every exit through back returns RESULT_OK: the stored prefix in prefix mode, otherwise
     * timerValue, which includes the pre_example text.
     */
    @Override
    public void onBackPressed() {
        Intent intent = new Intent();
        if (RecorderPreference.getIsPrefix(appContext)) {
            intent.putExtra("prefix_name", RecorderPreference.getPrefixFile(appContext));
        } else {
            intent.putExtra("prefix_name", timerValue);
        }
        setResult(Activity.RESULT_OK, intent);
        finish();
    }

    @Override
    protected void attachBaseContext(Context base) {
        // localeHelper comes from RecorderApp, which sets it during application startup.
        super.attachBaseContext(RecorderApp.localeHelper.localizedContext(base));
    }
}
