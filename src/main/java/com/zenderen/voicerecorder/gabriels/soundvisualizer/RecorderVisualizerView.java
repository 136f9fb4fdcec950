/*
 * Draws a live recording level meter: a themed rounded panel, a fixed grid, and one vertical bar
 * per stored amplitude. A recorder pushes levels through addAmplitude, which drops the oldest
 * value once the bars would no longer fit the width recorded by onSizeChanged. onDraw then
 * repaints the frame, the grid and the bars from left to right. The amplitude list is static, so
 * every instance of this view reads and writes the same history, and clearAmplitudes empties it
 * for all of them.
 */
package com.zenderen.voicerecorder.gabriels.soundvisualizer;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import com.android.misoundrecorder.RecorderPreference;

import java.util.ArrayList;
import java.util.List;

public class RecorderVisualizerView extends View {

    private Paint waveformPaint;
    private Paint gridPaint;
    private Paint backgroundPaint;
    private Paint framePaint;
    private Paint innerPaint;
    private int viewWidth;
    private int viewHeight;
    /**
     * Bar pitch is this width plus one pixel, so each sample takes 6 px horizontally in both
     * addAmplitude and onDraw.
     */
    private int amplitudeWidth = 5;
    private Context context;

    /**
     * Static: it outlives any single view and is shared by all of them.
     */
    private static List<Float> amplitudes = new ArrayList<Float>();

    public RecorderVisualizerView(Context context, AttributeSet attrs) {
        super(context,attrs);

        this.context = context;
        waveformPaint = new Paint();
        // The theme value picks the bar colour; any value other than 0, 1 or 2 leaves the paint's
        // default colour.
        switch (RecorderPreference.getThemeApplication(context)) {
            case 1:
                waveformPaint.setColor(Color.parseColor("#167aff"));
                break;
            case 2:
                waveformPaint.setColor(Color.parseColor("#c00000"));
                break;
            case 0:
                waveformPaint.setColor(Color.parseColor("#167aff"));
                break;
            default:
                break;
        }
        waveformPaint.setStrokeWidth(3f);

        gridPaint = new Paint();
        gridPaint.setAntiAlias(true);
        backgroundPaint = new Paint();
        backgroundPaint.setAntiAlias(true);
        backgroundPaint.setStrokeWidth(3f);
        framePaint = new Paint();
        framePaint.setAntiAlias(true);
        innerPaint = new Paint();
        innerPaint.setAntiAlias(true);

        switch (RecorderPreference.getThemeApplication(context)) {
            case 1:
                gridPaint.setARGB(255, 217, 217, 217);
                backgroundPaint.setARGB(255, 255, 255, 255);
                framePaint.setARGB(255, 217, 217, 217);
                innerPaint.setARGB(255, 244, 244, 244);
                break;
            case 2:
                backgroundPaint.setARGB(255, 224, 224, 224);
                gridPaint.setARGB(255, 217, 217, 217);
                framePaint.setARGB(255, 224, 224, 224);
                innerPaint.setARGB(255, 244, 244, 244);
                break;
            case 0:
                backgroundPaint.setARGB(255, 39, 37, 59);
                gridPaint.setARGB(255, 217, 217, 217);
                framePaint.setARGB(255, 0, 0, 0);
                innerPaint.setARGB(255, 244, 244, 244);
                break;
            default:
                break;
        }
    }

    @Override
    protected void onSizeChanged(int width, int height, int oldWidth, int oldHeight) {
        // These stay 0 until the first layout, and addAmplitude and onDraw both depend on them.
        viewWidth = width;
        viewHeight = height;
    }

    public void clearAmplitudes() {
        amplitudes.clear();
    }

    public void addAmplitude(float amplitude) {
        amplitudes.add(amplitude);
        // The limit is the view width minus height/100 (integer division). With width 600 and
        // height 200 it is 598, so the 100th sample (100*6=600) removes the oldest. Only one value
        // is removed per call. Before layout the limit is 0, so each value is removed as soon as
        // it is added.
        if (amplitudes.size()*(amplitudeWidth+1) >= (viewWidth-(getHeight()/20/5))) {
            amplitudes.remove(0);
        }
    }

    @Override
    public void onDraw(Canvas canvas) {
        drawFrame(canvas, 0, 0, getWidth(), getHeight());
        drawGrid(canvas, 0, 0, getWidth(), getHeight());

        int middle = viewHeight / 2;
        float curX = 0;

        // With fewer than three samples only the frame and grid are drawn.
        if ((amplitudes == null || (amplitudes.size() < 3))) {
            return;
        }

        for (float power : amplitudes) {
            // Raw levels are scaled down by 40, then capped at half the measured height. With
            // height 200, a power of 2000 gives a 50 px bar and a power of 8000 is capped at 100
            // px.
            float snippetHeight = (power / 40);
            if (snippetHeight > getMeasuredHeight()/2) {
                snippetHeight = getMeasuredHeight()/2;
            }
            // The x position advances before drawing, so the first bar is at x=6 rather than 0.
            curX += amplitudeWidth + 1;
            // Each bar is centred on the vertical midpoint and extends half its height above and
            // below it.
            canvas.drawLine(curX,
                    middle + snippetHeight / 2,
                    curX,
                    middle - snippetHeight / 2,
                    waveformPaint);
        }
    }

    private void drawFrame(Canvas canvas, float x, float y, float width, float height){
        // The corner radius is height/20 in integer division, for example 10 for a 200 px view.
        float cornerRadius = (float) (getHeight()/20);
        // This fills the whole view first, so the background colour shows outside the rounded
        // corners.
        canvas.drawRect(0, 0, getWidth(), getHeight(), backgroundPaint);
        // Four corner circles plus two overlapping rectangles, one inset horizontally and one
        // vertically, make up the outer rounded rectangle.
        canvas.drawCircle(cornerRadius, cornerRadius, cornerRadius, framePaint);
        canvas.drawCircle(cornerRadius, getHeight()-cornerRadius, cornerRadius, framePaint);
        canvas.drawCircle(getWidth()-cornerRadius, getHeight()-cornerRadius, cornerRadius, framePaint);
        canvas.drawCircle(getWidth()-cornerRadius, cornerRadius, cornerRadius, framePaint);
        canvas.drawRect(x+cornerRadius, y, width-cornerRadius, height, framePaint);
        canvas.drawRect(x, y+cornerRadius, width, height-cornerRadius, framePaint);
        // The same shape is repeated in innerPaint, inset on every side by getBorder(), leaving a
        // frame-coloured border of that width.
        canvas.drawCircle(getBorder()+cornerRadius, getBorder()+cornerRadius, cornerRadius, innerPaint);
        canvas.drawCircle(getBorder()+cornerRadius, getHeight()-cornerRadius-getBorder(), cornerRadius, innerPaint);
        canvas.drawCircle(getWidth()-cornerRadius-getBorder(), getHeight()-cornerRadius-getBorder(), cornerRadius, innerPaint);
        canvas.drawCircle(getWidth()-cornerRadius-getBorder(), getBorder()+cornerRadius, cornerRadius, innerPaint);
        canvas.drawRect(x+cornerRadius+getBorder(), y+getBorder(), width-cornerRadius-getBorder(), height-getBorder(), innerPaint);
        canvas.drawRect(x+getBorder(), y+cornerRadius+getBorder(), width-getBorder(), height-cornerRadius-getBorder(), innerPaint);
    }

    private void drawGrid(Canvas canvas, float x, float y, float width, float height) {
        float shift = this.getBorder();
        // Six horizontal lines split the height into sevenths. Five vertical lines below split the
        // width into sixths. Each line stops getBorder() short of the edges.
        float notchCount = 7f;
        canvas.drawLine(x+shift, y+height/notchCount, width-shift, y+height/notchCount, gridPaint);
        canvas.drawLine(x+shift, y+2*height/notchCount, width-shift, y+2*height/notchCount, gridPaint);
        canvas.drawLine(x+shift, y+3*height/notchCount, width-shift, y+3*height/notchCount, gridPaint);
        canvas.drawLine(x+shift, y+4*height/notchCount, width-shift, y+4*height/notchCount, gridPaint);
        canvas.drawLine(x+shift, y+5*height/notchCount, width-shift, y+5*height/notchCount, gridPaint);
        canvas.drawLine(x+shift, y+6*height/notchCount, width-shift, y+6*height/notchCount, gridPaint);
        canvas.drawLine(x+width/6, y+shift, x+width/6, height-shift, gridPaint);
        canvas.drawLine(x+2*width/6, y+shift, x+2*width/6, height-shift, gridPaint);
        canvas.drawLine(x+3*width/6, y+shift, x+3*width/6, height-shift, gridPaint);
        canvas.drawLine(x+4*width/6, y+shift, x+4*width/6, height-shift, gridPaint);
        canvas.drawLine(x+5*width/6, y+shift, x+5*width/6, height-shift, gridPaint);
    }

    private float getBorder() {
        if (context !=null) {
            switch (RecorderPreference.getThemeApplication(context)) {
                case 0:
                    // Only theme 0 scales the border with the view: height/100 in integer
                    // division, so a 150 px view gives 1. Every other case uses a fixed 2 px.
                    return (float) (getHeight() / 100);
            }
        }
        return 2f;
    }
}
