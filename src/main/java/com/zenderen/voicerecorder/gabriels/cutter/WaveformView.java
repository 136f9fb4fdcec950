/*
 * Call setSoundFile, then computeZoomLevels, before anything is drawn: the first drops both height
 * caches, and the second rebuilds the 0..1 frame heights and picks a zoom level. Until then
 * isReady is false and onDraw paints only the centre line. Column heights are cached per zoom
 * level in pixelHeights and rebuilt on the next draw after the file or zoom changes. Changing the
 * zoom through setZoomLevel rescales start, end, offset and playback, so they stay over the same
 * audio. Touch input goes first through a GestureDetector that only reports flings, and then
 * through onTouchEvent's switch.
 */
package com.zenderen.voicerecorder.gabriels.cutter;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

import unnamed.SoundFile;

/**
 * Draws the gains of a SoundFile, one vertical line per pixel, from the scroll offset on. The
 * selection (start..end) and the playback position are in pixels at the current zoom level.
 * Touches and flings go to the listener; each draw ends with onWaveformLaidOut.
 */
public class WaveformView extends View {

    public interface WaveformListener {
        void onWaveformTouchStart();

        /**
         * x is MotionEvent.getX of the down event, in view pixels.
         */
        void onWaveformTouchStart(float x);

        void onScrollMove(float x);

        void onScrollEnd();

        /**
         * x is the horizontal fling velocity from GestureDetector, in pixels per second.
         */
        void onScrollFling(float x);

        void onWaveformLaidOut();
    }

    // Pixels per SoundFile frame at each zoom level.
    private static final double[] ZOOM_FACTORS = {1 / 16.0, 1 / 8.0, 1 / 4.0, 1 / 2.0, 1, 2, 4, 8, 16, 32};

    private final Paint gridPaint = new Paint();
    private final Paint selectedPaint = new Paint();
    private final Paint unselectedPaint = new Paint();
    private final Paint removedPaint = new Paint();
    private final Paint playbackPaint = new Paint();

    private SoundFile soundFile;
    /**
     * Each frame's gain scaled to 0..1 by computeZoomLevels; null until then, and non-null is what
     * isReady tests.
     */
    private double[] frameHeights;
    /**
     * Column heights for the current zoom, built lazily by heightsAtThisZoom; null means rebuild
     * on the next draw.
     */
    private int[] pixelHeights;
    /**
     * Index into ZOOM_FACTORS; -1 means no level chosen yet, which makes computeZoomLevels pick
     * one and makes setZoomLevel skip rescaling.
     */
    private int zoomLevel = -1;
    private int start;
    private int end;
    /**
     * File pixel shown at the left edge of the view.
     */
    private int offset;
    private int playback = -1;
    /**
     * 1 selects the removed/selected paints; any other value uses the selected/unselected pair.
     */
    private int colorMode;
    /**
     * Kept for the playback line's stroke width, which is 2 * density.
     */
    private float density = 1;
    private WaveformListener listener;
    private final GestureDetector gestureDetector;

    public WaveformView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setFocusable(false);
        gridPaint.setColor(Color.rgb(0x90, 0xA4, 0xAE));
        selectedPaint.setColor(Color.rgb(0x19, 0x76, 0xD2));
        unselectedPaint.setColor(Color.rgb(0x90, 0xCA, 0xF9));
        removedPaint.setColor(Color.rgb(0xE5, 0x73, 0x73));
        playbackPaint.setColor(Color.rgb(0xD3, 0x2F, 0x2F));
        gestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
                if (listener != null) {
                    listener.onScrollFling(velocityX);
                }
                return true;
            }
        });
    }

    public void setListener(WaveformListener listener) {
        this.listener = listener;
    }

    public void setSoundFile(SoundFile soundFile) {
        // zoomLevel, start, end and offset are kept, so a level chosen for an earlier file stays
        // in force.
        this.soundFile = soundFile;
        this.frameHeights = null;
        this.pixelHeights = null;
    }

    public boolean isReady() {
        return frameHeights != null;
    }

    /**
     * Scales the frame gains to 0..1 and picks the zoom level at which the whole file fits the
     * short side of the screen (the same level in both orientations), unless a level has been set
     * already.
     */
    public void computeZoomLevels(float density) {
        // Stored even when there is no file yet.
        this.density = density;
        if (soundFile == null) {
            return;
        }
        int frames = soundFile.getNumFrames();
        int[] gains = soundFile.getFrameGains();
        int min = Integer.MAX_VALUE;
        int max = 0;
        for (int i = 0; i < frames; i++) {
            min = Math.min(min, gains[i]);
            max = Math.max(max, gains[i]);
        }
        double[] heights = new double[frames];
        for (int i = 0; i < frames; i++) {
            // Min-max scaling: with gains from 10 to 90, a gain of 50 gives 0.5. If every gain is
            // equal, every height is 0.5, a flat band.
            heights[i] = max > min ? (gains[i] - min) / (double) (max - min) : 0.5;
        }
        frameHeights = heights;
        if (zoomLevel < 0) {
            android.util.DisplayMetrics metrics = getResources().getDisplayMetrics();
            // The shorter screen side is used, so rotating the device does not change the level
            // picked.
            int width = Math.min(metrics.widthPixels, metrics.heightPixels);
            zoomLevel = 0;
            // Takes the largest level at which the file still fits. Example: 4000 frames on 1080
            // pixels gives 250, 500 and 1000 pixels at 1/16, 1/8 and 1/4; 1/2 would need 2000, so
            // the level stops at index 2. With zero frames every level fits, so the last one is
            // taken.
            while (zoomLevel + 1 < ZOOM_FACTORS.length && frames * ZOOM_FACTORS[zoomLevel + 1] <= width) {
                zoomLevel++;
            }
        }
        pixelHeights = null;
    }

    /** Width of the whole file in pixels at the current zoom level. */
    public int getTotalPixels() {
        if (soundFile == null || zoomLevel < 0) {
            return 0;
        }
        // Example: 4000 frames at factor 1/4 gives 1000 pixels.
        return (int) Math.round(soundFile.getNumFrames() * ZOOM_FACTORS[zoomLevel]);
    }

    public int getZoomLevel() {
        return zoomLevel;
    }

    /**
     * Out-of-range levels are ignored. invalidate is not called here; zoomIn and zoomOut call it.
     */
    public void setZoomLevel(int level) {
        if (level < 0 || level >= ZOOM_FACTORS.length) {
            return;
        }
        if (zoomLevel >= 0) {
            // Ratio of the new to the old scale, so 1/4 to 1/2 doubles every pixel position. No
            // rescale happens before a level exists, because the positions were not measured at
            // any scale.
            rescale(ZOOM_FACTORS[level] / ZOOM_FACTORS[zoomLevel]);
        }
        zoomLevel = level;
        pixelHeights = null;
    }

    public boolean canZoomIn() {
        return zoomLevel >= 0 && zoomLevel < ZOOM_FACTORS.length - 1;
    }

    public boolean canZoomOut() {
        return zoomLevel > 0;
    }

    public void zoomIn() {
        if (canZoomIn()) {
            setZoomLevel(zoomLevel + 1);
            invalidate();
        }
    }

    public void zoomOut() {
        if (canZoomOut()) {
            setZoomLevel(zoomLevel - 1);
            invalidate();
        }
    }

    /** Keeps the centre of the view over the same point of the file. */
    private void rescale(double factor) {
        int half = getMeasuredWidth() / 2;
        start = (int) Math.round(start * factor);
        end = (int) Math.round(end * factor);
        // Example: half-width 500, offset 200, factor 2. The centre pixel 700 becomes 1400, so
        // offset = 1400 - 500 = 900. The result is clamped at 0 when zooming out near the start.
        offset = Math.max(0, (int) Math.round((offset + half) * factor) - half);
        // A hidden line (-1) stays hidden.
        if (playback >= 0) {
            playback = (int) Math.round(playback * factor);
        }
    }

    public void setParameters(int start, int end, int offset) {
        this.start = start;
        this.end = end;
        this.offset = offset;
    }

    public int getStart() {
        return start;
    }

    public int getEnd() {
        return end;
    }

    public int getOffset() {
        return offset;
    }

    /** Pixel of the playback line; -1 hides it. */
    public void setPlayback(int pos) {
        playback = pos;
    }

    /** 0 (trim) highlights the selection; 1 (middle) marks the selection as removed. */
    public void setColorMode(int mode) {
        colorMode = mode;
        invalidate();
    }

    private double framesPerSecond() {
        // Missing rate data gives 0, and every conversion below then yields 0 instead of dividing
        // by zero.
        if (soundFile == null || soundFile.getSampleRate() == 0 || soundFile.getSamplesPerFrame() == 0) {
            return 0;
        }
        // Example: 44100 Hz with 1152 samples per frame is about 38.28 frames per second.
        return soundFile.getSampleRate() / (double) soundFile.getSamplesPerFrame();
    }

    private double pixelsPerSecond() {
        // At factor 1/4, 38.28 frames per second becomes about 9.57 pixels per second.
        return zoomLevel < 0 ? 0 : framesPerSecond() * ZOOM_FACTORS[zoomLevel];
    }

    public int secondsToFrames(double seconds) {
        // The + 0.5 rounds to the nearest value for non-negative input.
        return (int) (seconds * framesPerSecond() + 0.5);
    }

    public int secondsToPixel(double seconds) {
        return (int) (seconds * pixelsPerSecond() + 0.5);
    }

    public double pixelToSeconds(int pixels) {
        double pps = pixelsPerSecond();
        return pps == 0 ? 0 : pixels / pps;
    }

    public int millisToPixel(int msecs) {
        // Example: 2000 ms at 9.57 px/s is 19.14 + 0.5, which truncates to 19.
        return (int) (msecs * pixelsPerSecond() / 1000.0 + 0.5);
    }

    public int pixelToMillis(int pixels) {
        // Inverse of millisToPixel, rounded the same way.
        return (int) (pixelToSeconds(pixels) * 1000.0 + 0.5);
    }

    /** Height in pixels (below halfHeight) of every column at this zoom: the loudest frame it covers. */
    private int[] heightsAtThisZoom(int halfHeight) {
        // Callers must have a zoom level and frameHeights; onDraw checks both before calling.
        if (pixelHeights == null) {
            double factor = ZOOM_FACTORS[zoomLevel];
            int width = getTotalPixels();
            int frames = frameHeights.length;
            int[] heights = new int[width];
            for (int x = 0; x < width; x++) {
                // Column x covers frames from x/factor up to (x+1)/factor. At factor 1/4, column 5
                // covers frames 20..23. At factor 2, columns 4 and 5 both land on frame 2, because
                // to is forced to at least from + 1. Clamping to frames - 1 keeps the last
                // rounded-up column inside the array.
                int from = Math.min(frames - 1, (int) (x / factor));
                int to = Math.min(frames, Math.max(from + 1, (int) ((x + 1) / factor)));
                double h = 0;
                for (int i = from; i < to; i++) {
                    h = Math.max(h, frameHeights[i]);
                }
                // halfHeight - 1 leaves room for the +1 added in onDraw. With height 200, a full
                // column runs from 100-99-1=0 to 100+99+1=200.
                heights[x] = (int) (h * (halfHeight - 1));
            }
            pixelHeights = heights;
        }
        return pixelHeights;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        int height = getMeasuredHeight();
        int width = getMeasuredWidth();
        int center = height / 2;
        // Drawn on every frame, even before the file is ready.
        canvas.drawLine(0, center, width, center, gridPaint);
        if (isReady() && zoomLevel >= 0 && frameHeights.length > 0) {
            int[] heights = heightsAtThisZoom(center);
            // Stops at the view's right edge or the file's end. Columns left of the file start
            // (negative offset from setParameters) are skipped.
            for (int x = 0; x < width && offset + x < heights.length; x++) {
                int i = offset + x;
                if (i < 0) {
                    continue;
                }
                // The selection is half-open: pixel end itself is outside.
                boolean inside = i >= start && i < end;
                Paint paint = colorMode == 1 ? (inside ? removedPaint : selectedPaint) : (inside ? selectedPaint : unselectedPaint);
                canvas.drawLine(x, center - heights[i] - 1, x, center + heights[i] + 1, paint);
            }
            // The line is drawn only when its pixel falls inside the visible window; x is relative
            // to the left edge.
            if (playback >= offset && playback - offset < width) {
                float x = playback - offset;
                playbackPaint.setStrokeWidth(2 * density);
                canvas.drawLine(x, 0, x, height, playbackPaint);
            }
        }
        // Called even when nothing but the centre line was drawn.
        if (listener != null) {
            listener.onWaveformLaidOut();
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // A fling ends the gesture itself; it is not also reported as the end of a scroll.
        if (gestureDetector.onTouchEvent(event)) {
            return true;
        }
        if (listener == null) {
            // Events are consumed even without a listener.
            return true;
        }
        // getAction keeps the pointer-index bits, so secondary-pointer actions never match these
        // cases and fall to default.
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                listener.onWaveformTouchStart(event.getX());
                break;
            case MotionEvent.ACTION_MOVE:
                listener.onScrollMove(event.getX());
                break;
            case MotionEvent.ACTION_UP:
                listener.onScrollEnd();
                break;
            default:
                break;
        }
        // Returning true keeps the rest of the gesture coming to this view.
        return true;
    }
}
