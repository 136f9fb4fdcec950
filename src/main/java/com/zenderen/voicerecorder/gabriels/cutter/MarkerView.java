/*
 * Forwards touch, focus and arrow-key input from a focusable image view to a MarkerListener, and
 * draws a frame around the view while it has focus. Touch positions go out as raw screen x, so
 * they stay consistent while the listener moves the view. Held arrow keys nudge the marker further
 * with each repeat, and every draw is reported back to the listener.
 */
package com.zenderen.voicerecorder.gabriels.cutter;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.widget.ImageView;

/**
 * A focusable marker handle. Touches report screen x (the view itself moves under the finger),
 * focus and the left/right keys go to the listener. Held keys move further with each repeat.
 */
public class MarkerView extends ImageView {

    public interface MarkerListener {
        void onMarkerDraw(MarkerView marker);

        void onMarkerTouchStart(MarkerView marker, float x);

        void onMarkerDrag(MarkerView marker, float x);

        void onMarkerDragEnd(MarkerView marker);

        void onMarkerNudgeBack(MarkerView marker, int pixels);

        void onMarkerNudgeForward(MarkerView marker, int pixels);

        void onMarkerReleased();

        void markerFocus(MarkerView marker);
    }

    private final Paint focusPaint = new Paint();
    private MarkerListener listener;

    public MarkerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setFocusable(true);
        focusPaint.setStyle(Paint.Style.STROKE);
        // The 3 dp stroke is scaled by display density, so the frame has the same physical width
        // on every screen.
        focusPaint.setStrokeWidth(3 * context.getResources().getDisplayMetrics().density);
        focusPaint.setColor(Color.rgb(0xFF, 0xA0, 0x00));
    }

    public void setListener(MarkerListener listener) {
        this.listener = listener;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (listener == null) {
            return super.onTouchEvent(event);
        }
        // With a listener, every touch is consumed, so the view keeps receiving MOVE and UP after
        // DOWN; without one, the ImageView default applies.
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                // Taking focus on touch draws the frame and, through onFocusChanged, calls
                // markerFocus.
                requestFocus();
                listener.onMarkerTouchStart(this, event.getRawX());
                break;
            case MotionEvent.ACTION_MOVE:
                listener.onMarkerDrag(this, event.getRawX());
                break;
            case MotionEvent.ACTION_UP:
                listener.onMarkerDragEnd(this);
                break;
            default:
                break;
        }
        return true;
    }

    @Override
    protected void onFocusChanged(boolean gainFocus, int direction, Rect previouslyFocusedRect) {
        if (gainFocus && listener != null) {
            listener.markerFocus(this);
        }
        super.onFocusChanged(gainFocus, direction, previouslyFocusedRect);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (listener != null && (keyCode == KeyEvent.KEYCODE_DPAD_LEFT || keyCode == KeyEvent.KEYCODE_DPAD_RIGHT)) {
            // The nudge grows with key repeats: the first press moves 1 pixel, the tenth repeat
            // 11, and from the twentieth repeat on it stays at 21.
            int pixels = 1 + Math.min(event.getRepeatCount(), 20);
            if (keyCode == KeyEvent.KEYCODE_DPAD_LEFT) {
                listener.onMarkerNudgeBack(this, pixels);
            } else {
                listener.onMarkerNudgeForward(this, pixels);
            }
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        if (listener != null && (keyCode == KeyEvent.KEYCODE_DPAD_LEFT || keyCode == KeyEvent.KEYCODE_DPAD_RIGHT)) {
            // Releasing either arrow key tells the listener that the nudging has ended.
            listener.onMarkerReleased();
            return true;
        }
        return super.onKeyUp(keyCode, event);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (isFocused()) {
            // The frame is inset by half the stroke so the whole line lies inside the view's
            // bounds rather than being clipped at the edges.
            float inset = focusPaint.getStrokeWidth() / 2;
            canvas.drawRect(inset, inset, getWidth() - inset, getHeight() - inset, focusPaint);
        }
        if (listener != null) {
            // The listener is told after every draw, focus frame included.
            listener.onMarkerDraw(this);
        }
    }
}
