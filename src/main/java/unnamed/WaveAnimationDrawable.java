/*
 * Plays a looping six-frame sound-wave animation as an ImageView's background, picking the frame
 * set from the saved theme setting. The constructor builds a separate inner AnimationDrawable and
 * installs it on the view. Calling start and stop on this object acts on that inner drawable, not
 * on this one, which itself holds no frames.
 */
package unnamed;

import android.content.Context;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.BitmapDrawable;
import android.widget.ImageView;

import com.android.misoundrecorder.RecorderPreference;
import com.zenderen.voicerecorder.gabriels.R;

public class WaveAnimationDrawable extends AnimationDrawable {

    private AnimationDrawable frames;

    public WaveAnimationDrawable(Context ctx, ImageView waveImageView) {
        super();
        frames = new AnimationDrawable();
        BitmapDrawable frame1 = null;
        BitmapDrawable frame2 = null;
        BitmapDrawable frame3 = null;
        BitmapDrawable frame4 = null;
        BitmapDrawable frame5 = null;
        BitmapDrawable frame6 = null;

        // Theme value 2 loads the blue frames and 0 or 1 the default ones; any other value leaves
        // all six frames null.
        switch (RecorderPreference.getThemeApplication(ctx)) {
            case 2:
                frame1 = (BitmapDrawable) ctx.getResources().getDrawable(R.drawable.sound_wave_1_blue);
                frame2 = (BitmapDrawable) ctx.getResources().getDrawable(R.drawable.sound_wave_2_blue);
                frame3 = (BitmapDrawable) ctx.getResources().getDrawable(R.drawable.sound_wave_3_blue);
                frame4 = (BitmapDrawable) ctx.getResources().getDrawable(R.drawable.sound_wave_4_blue);
                frame5 = (BitmapDrawable) ctx.getResources().getDrawable(R.drawable.sound_wave_5_blue);
                frame6 = (BitmapDrawable) ctx.getResources().getDrawable(R.drawable.sound_wave_6_blue);
                break;

            case 0:
            case 1:
                frame1 = (BitmapDrawable) ctx.getResources().getDrawable(R.drawable.ic_sound_wave_1);
                frame2 = (BitmapDrawable) ctx.getResources().getDrawable(R.drawable.ic_sound_wave_2);
                frame3 = (BitmapDrawable) ctx.getResources().getDrawable(R.drawable.ic_sound_wave_3);
                frame4 = (BitmapDrawable) ctx.getResources().getDrawable(R.drawable.ic_sound_wave_4);
                frame5 = (BitmapDrawable) ctx.getResources().getDrawable(R.drawable.ic_sound_wave_5);
                frame6 = (BitmapDrawable) ctx.getResources().getDrawable(R.drawable.ic_sound_wave_6);
                break;
        }
        // Each frame lasts 100 ms, so one full cycle of the six frames takes 600 ms.
        frames.addFrame(frame1, 100);
        frames.addFrame(frame2, 100);
        frames.addFrame(frame3, 100);
        frames.addFrame(frame4, 100);
        frames.addFrame(frame5, 100);
        frames.addFrame(frame6, 100);
        // Not one-shot: after the sixth frame the animation restarts at the first until stop is
        // called.
        frames.setOneShot(false);

        waveImageView.setBackgroundDrawable(frames);

    }

    @Override
    public void start() {
        // Starting the inner drawable is what animates the view, because that is the drawable set
        // as its background.
        frames.start();
    }

    @Override
    public void stop() {
        frames.stop();
    }
}
