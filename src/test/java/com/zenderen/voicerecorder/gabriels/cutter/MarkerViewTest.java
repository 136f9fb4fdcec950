/*
 * Robolectric test that feeds one MarkerView a touch drag and arrow keys. A listener logs each
 * call, and the test checks the order of the callbacks and the values they carry.
 */
package com.zenderen.voicerecorder.gabriels.cutter;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MarkerViewTest {

    @Test
    public void markerReportsScreenXFocusAndKeys() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        MarkerView marker = new MarkerView(activity, null);
        final List<String> calls = new ArrayList<>();
        marker.setListener(new MarkerView.MarkerListener() {
            public void onMarkerDraw(MarkerView m) { }
            public void onMarkerTouchStart(MarkerView m, float x) { calls.add("start " + (int) x); }
            public void onMarkerDrag(MarkerView m, float x) { calls.add("drag " + (int) x); }
            public void onMarkerDragEnd(MarkerView m) { calls.add("end"); }
            public void onMarkerNudgeBack(MarkerView m, int px) { calls.add("back " + px); }
            public void onMarkerNudgeForward(MarkerView m, int px) { calls.add("fwd " + px); }
            public void onMarkerReleased() { calls.add("released"); }
            public void markerFocus(MarkerView m) { calls.add("focus"); }
        });
        activity.setContentView(marker);
        long t = SystemClock.uptimeMillis();
        // Down at x 5 and move at x 40; the move's local position is then offset to -60 while its
        // raw screen position stays 40, so "drag 40" in the expected log shows the marker reports
        // screen x.
        MotionEvent down = MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 5, 5, 0);
        MotionEvent move = MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_MOVE, 40, 5, 0);
        move.offsetLocation(-100, 0);
        marker.onTouchEvent(down);
        marker.onTouchEvent(move);
        marker.onTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_UP, 40, 5, 0));
        // Left with repeat count 0 nudges back 1 and right with repeat count 4 nudges forward 5,
        // one more than the repeat count each time; releasing right then reports released.
        marker.onKeyDown(KeyEvent.KEYCODE_DPAD_LEFT, new KeyEvent(t, t, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_LEFT, 0));
        marker.onKeyDown(KeyEvent.KEYCODE_DPAD_RIGHT, new KeyEvent(t, t, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_RIGHT, 4));
        marker.onKeyUp(KeyEvent.KEYCODE_DPAD_RIGHT, new KeyEvent(t, t, KeyEvent.ACTION_UP, KeyEvent.KEYCODE_DPAD_RIGHT, 0));
        // focus is logged before the touch starts, and onMarkerDraw logs nothing, so draws during
        // layout do not alter the list.
        assertEquals("[focus, start 5, drag 40, end, back 1, fwd 5, released]", calls.toString());
    }
}
