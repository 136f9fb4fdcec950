/*
 * Shows the about screen: the app info text with the version name, plus rows that open the privacy
 * policy page, a Play Store listing, pre-addressed email drafts for problems, translations and
 * feedback, and a share sheet with this package's store link. onCreate applies the stored theme,
 * inflates the layout and wires one click listener per row. When FeatureFlags.adsEnabled is set,
 * it also shows the remove-ads row and builds a banner. The lifecycle overrides then forward
 * pause, resume and destroy to that banner. attachBaseContext wraps the context with the locale
 * helper that RecorderApp creates.
 */
package com.zenderen.voicerecorder.gabriels;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.android.misoundrecorder.RecorderPreference;
import com.google.android.gms.ads.AdView;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import unnamed.FeatureFlags;
import unnamed.RecordingUtils;

public class InfoActivity extends Activity {

    /**
     * Holds this activity so the anonymous listeners and loadAds can pass it as a Context.
     */
    Context appContext;
    LinearLayout layoutShareApp;
    ImageView backButton;
    LinearLayout layoutFeedback;
    LinearLayout layoutPrivacyPolicy;
    LinearLayout layoutReportProblem;
    LinearLayout layoutReportTranslate;
    RelativeLayout layoutRemoveAds;
    /**
     * Stays null unless loadAds ran, which is why every lifecycle override checks it before use.
     */
    private AdView adView;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        int theme = RecorderPreference.getThemeApplication(this);
        // All three known theme values pick the same light style, and any other value leaves the
        // activity's default theme. setTheme has to run before setContentView for the style to
        // apply.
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
        setContentView(R.layout.activity_info);
        appContext = this;
        TextView infoText = (TextView) findViewById(R.id.app_info_content);
        // Produces text of the form "<app_info> (<name_version_code>)", with both parts taken from
        // string resources.
        infoText.setText(getResources().getString(R.string.app_info) + " (" + getResources().getString(R.string.name_version_code) + ")");

        layoutFeedback = (LinearLayout) findViewById(R.id.tv_feedback);
        layoutShareApp = (LinearLayout) findViewById(R.id.layout_share_app);
        layoutPrivacyPolicy = (LinearLayout) findViewById(R.id.layout_privacy_policy);
        layoutReportProblem = (LinearLayout) findViewById(R.id.layout_report_problem);
        layoutReportTranslate = (LinearLayout) findViewById(R.id.layout_report_translate);
        backButton = (ImageView) findViewById(R.id.btn_back_information);
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
        layoutPrivacyPolicy.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Uri uri = Uri.parse("https://privacy-policy.example/");
                Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                // The page opens only when some installed activity can handle the view intent.
                // Otherwise the tap does nothing instead of startActivity throwing
                // ActivityNotFoundException.
                if (intent.resolveActivity(getPackageManager()) != null) {
                    startActivity(intent);
                }
            }
        });
        layoutRemoveAds = (RelativeLayout) findViewById(R.id.layout_remove_ads);
        layoutRemoveAds.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Any exception from starting the store intent is caught and only printed, so the
                // tap cannot crash the screen.
                try {
                    Intent appstore = new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=com.zenderen.voicerecorder.gabrielspro"));
                    startActivity(appstore);

                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
        layoutReportProblem.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                Intent Email = new Intent(Intent.ACTION_SENDTO);
                Email.setData(Uri.parse("mailto:support@recorder-app.example")); // only email apps should handle this

                String versionCodePro = getResources().getString(R.string.name_version_code);
                // The subject joins the report-problem string, a fixed app tag and the version
                // name with single spaces, so every report names the build it came from.
                Email.putExtra(Intent.EXTRA_SUBJECT, getResources().getString(R.string.report_problem) + " " + "voicerecorder5" + " " + versionCodePro);

                // With no email app installed the exception is swallowed and nothing visible
                // happens.
                try {
                    startActivity(Intent.createChooser(Email, getResources().getString(R.string.text_mail_problem)));
                } catch (ActivityNotFoundException ex) {
                }
            }
        });
        layoutReportTranslate.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent Email = new Intent(Intent.ACTION_SENDTO);
                Email.setData(Uri.parse("mailto:support@recorder-app.example")); // only email apps should handle this

                String versionCodePro = getResources().getString(R.string.name_version_code);
                // Same draft as the problem report; only the subject prefix and the chooser title
                // switch to the translation strings.
                Email.putExtra(Intent.EXTRA_SUBJECT, getResources().getString(R.string.report_translte) + " " + "voicerecorder5" + " " + versionCodePro);

                try {
                    startActivity(Intent.createChooser(Email, getResources().getString(R.string.text_mail_translate)));
                } catch (ActivityNotFoundException ex) {
                }
            }
        });

        layoutShareApp.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                Intent sharingIntent = new Intent(Intent.ACTION_SEND);
                sharingIntent.setType("text/plain");
                // The link is built from getPackageName(), so it always points at the installed
                // package's own store page.
                sharingIntent.putExtra(Intent.EXTRA_TEXT, "https://play.google.com/store/apps/details?id=" + getPackageName());
                startActivity(Intent.createChooser(sharingIntent, getResources().getString(R.string.common_share_with)));

            }
        });

        layoutFeedback.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                Intent Email = new Intent(Intent.ACTION_SENDTO);
                Email.setData(Uri.parse("mailto:support@recorder-app.example")); // only email apps should handle this

                String versionCodePro = getResources().getString(R.string.name_version_code);
                // Same draft again, with the feedback string as subject prefix and the settings
                // feedback string as chooser title.
                Email.putExtra(Intent.EXTRA_SUBJECT, getResources().getString(R.string.feedback_and_suggestion) + " " + "voicerecorder5" + " " + versionCodePro);

                try {
                    startActivity(Intent.createChooser(Email, getResources().getString(R.string.settings_feed_back)));
                } catch (ActivityNotFoundException ex) {
                }
            }
        });

        // The remove-ads row is made visible only here, and the banner is created only under this
        // flag.
        if (FeatureFlags.adsEnabled) {
            layoutRemoveAds.setVisibility(View.VISIBLE);
            loadAds();
        }
    }

    private void loadAds() {
        LinearLayout adViewContainer = findViewById(R.id.ll_ads);
        adView = new AdView(appContext);
        // The banner starts as GONE and becomes visible only in onAdLoaded, so it takes no space
        // until an ad has loaded.
        adView.setVisibility(View.GONE);
        // When RecordingUtils.loadBannerAd returns false the method stops here. adView is already
        // assigned but never attached or loaded, and the lifecycle overrides still pause, resume
        // and destroy it.
        if (!RecordingUtils.loadBannerAd(this, adView)) {
            return;
        }
        // The listener is registered before loadAd is called, so it is in place for the first
        // load's callbacks.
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
        // Pauses the banner before the activity's own pause work; the null check covers runs where
        // ads were disabled.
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
        // Destroys the banner together with the activity so it is released when the screen goes
        // away.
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

        // Resumes after super.onResume(), mirroring onPause, which pauses before calling super.
        if (adView != null) {
            adView.resume();
        }
    }

    @Override
    protected void attachBaseContext(Context base) {
        // RecorderApp.localeHelper is set in the application's attachBaseContext, which runs
        // before any activity is created, so it is available here.
        super.attachBaseContext(RecorderApp.localeHelper.localizedContext(base));
    }


}
