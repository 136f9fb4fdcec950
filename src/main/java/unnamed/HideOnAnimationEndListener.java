/*
 * Hides an image view once an animation set on it finishes; repeat and start events are ignored.
 */
package unnamed;

import android.content.Context;
import android.view.View;
import android.view.animation.Animation;
import android.widget.ImageView;

public class HideOnAnimationEndListener implements Animation.AnimationListener {

    Context context;
    ImageView view;

    public HideOnAnimationEndListener(Context context, ImageView view) {
        this.context = context;
        this.view = view;
    }

    public void onAnimationEnd(Animation animation) {
        // hide this box
        view.clearAnimation();
        // GONE, unlike INVISIBLE, also removes the view from layout, so the surrounding views take
        // its space.
        view.setVisibility(View.GONE);
    }

    public void onAnimationRepeat(Animation arg0) {

    }

    public void onAnimationStart(Animation arg0) {

    }
}
