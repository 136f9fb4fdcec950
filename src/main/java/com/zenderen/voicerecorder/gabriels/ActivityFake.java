/*
 * Launches MainActivity as the root of a fresh task with a pop-up enter animation. When the stored
 * fake-activity flag is set, it first clears that flag and calls finish() on itself.
 */
package com.zenderen.voicerecorder.gabriels;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.Window;

import com.android.misoundrecorder.RecorderPreference;

public class ActivityFake extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        // Both branches start MainActivity the same way. Only the flag-set branch resets the flag
        // to false, so the next launch takes the else branch, and only that branch finishes this
        // activity explicitly.
        if (RecorderPreference.getFakeActivity(this)){
            RecorderPreference.setFakeActivity(this,false);
            finish();
            Intent intent = new Intent(this, MainActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK |
                    Intent.FLAG_ACTIVITY_CLEAR_TASK);
            startActivity(intent);
            overridePendingTransition(R.anim.abc_popup_enter, 0);
        }else {
            Intent intent = new Intent(this, MainActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK |
                    Intent.FLAG_ACTIVITY_CLEAR_TASK);
            startActivity(intent);
            overridePendingTransition(R.anim.abc_popup_enter, 0);
        }


    }
}
