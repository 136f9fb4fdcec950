package unnamed;

import android.content.Context;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.BitmapDrawable;
import android.widget.ImageView;

import com.android.misoundrecorder.RecorderPreference;
import com.zenderen.voicerecorder.gabriels.R;

/**
 * Drives a separate looping AnimationDrawable set as the view background; this object's own frame
 * list stays empty.
 */
public class WaveAnimationDrawable extends AnimationDrawable {

    private AnimationDrawable frames;

    public WaveAnimationDrawable(Context ctx, ImageView mWaveImageView) {
        super();
        frames = new AnimationDrawable();
        BitmapDrawable xbd1 = null;
        BitmapDrawable xbd2 = null;
        BitmapDrawable xbd3 = null;
        BitmapDrawable xbd4 = null;
        BitmapDrawable xbd5 = null;
        BitmapDrawable xbd6 = null;

        // Only themes 0, 1 and 2 load bitmaps. Any other value leaves every frame null, and
        // addFrame is then given null drawables.
        switch (RecorderPreference.getThemeApplication(ctx)) {
            case 2:
                // The cast requires each resource to be a plain bitmap; a vector or XML drawable
                // would throw ClassCastException.
                xbd1 = (BitmapDrawable) ctx.getResources().getDrawable(R.drawable.sound_wave_1_blue);
                xbd2 = (BitmapDrawable) ctx.getResources().getDrawable(R.drawable.sound_wave_2_blue);
                xbd3 = (BitmapDrawable) ctx.getResources().getDrawable(R.drawable.sound_wave_3_blue);
                xbd4 = (BitmapDrawable) ctx.getResources().getDrawable(R.drawable.sound_wave_4_blue);
                xbd5 = (BitmapDrawable) ctx.getResources().getDrawable(R.drawable.sound_wave_5_blue);
                xbd6 = (BitmapDrawable) ctx.getResources().getDrawable(R.drawable.sound_wave_6_blue);
                break;

            case 0:
            case 1:
                xbd1 = (BitmapDrawable) ctx.getResources().getDrawable(R.drawable.ic_sound_wave_1);
                xbd2 = (BitmapDrawable) ctx.getResources().getDrawable(R.drawable.ic_sound_wave_2);
                xbd3 = (BitmapDrawable) ctx.getResources().getDrawable(R.drawable.ic_sound_wave_3);
                xbd4 = (BitmapDrawable) ctx.getResources().getDrawable(R.drawable.ic_sound_wave_4);
                xbd5 = (BitmapDrawable) ctx.getResources().getDrawable(R.drawable.ic_sound_wave_5);
                xbd6 = (BitmapDrawable) ctx.getResources().getDrawable(R.drawable.ic_sound_wave_6);
                break;
        }
        // Six frames at 100 ms each make a 600 ms cycle, repeated because one-shot is turned off.
        frames.addFrame(xbd1, 100);
        frames.addFrame(xbd2, 100);
        frames.addFrame(xbd3, 100);
        frames.addFrame(xbd4, 100);
        frames.addFrame(xbd5, 100);
        frames.addFrame(xbd6, 100);
        frames.setOneShot(false);

        mWaveImageView.setBackgroundDrawable(frames);

    }

    /**
     * Forwarded so that callers starting or stopping this wrapper control the animation actually
     * shown in the view.
     */
    @Override
    public void start() {
        frames.start();
    }

    @Override
    public void stop() {
        frames.stop();
    }
}
