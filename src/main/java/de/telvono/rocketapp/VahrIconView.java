/*
 * Draws an animated loading icon: a background thread updates a pulsing scale and a fill level,
 * then requests a redraw, and onDraw paints a base bitmap with a coloured overlay. The thread
 * reads MainActivity's shared static progress state: when indeterminate is set, a thin yellow band
 * slides upward and restarts; otherwise the green bitmap fills from the bottom in proportion to
 * progressv over max. The loop runs while running is set and its thread is still the worker;
 * hiding or detaching the view stops it, and becoming visible again starts a new worker.
 */
package de.telvono.rocketapp;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.View;

public class VahrIconView extends View implements Runnable {

    Context context;
    Bitmap vahrbitmap;
    Bitmap vahrbitmapgelb;
    Bitmap vahrfrontgrun;

    int contentWidth;
    int contentHeight;

    float currentrot = 0;
    float currentspeed = 1;
    /**
     * Pulse direction: 0 while the scale grows, 1 while it shrinks.
     */
    int state = 0;
    float sizeplus = 0;
    float cursize = 1;
    int count = 0;
    /**
     * Fill level as a fraction of the height measured from the bottom, kept between 0.2 and 0.8 in
     * the looping mode.
     */
    float curfadepos = 0;
    /**
     * Last frame time divided by 33 ms, used to scale each step; a 50 ms frame gives about 1.5, so
     * the scale step becomes about 0.03 instead of 0.02.
     */
    float delta = 1;
    Rect todraw1;
    Rect srctodraw1;
    Rect todraw2;
    /**
     * Stays null until the worker's first pass, and onDraw skips the overlay until then.
     */
    Rect srctodraw2 = null;

    Matrix zero = new Matrix();
    Paint empty = new Paint();

    /**
     * Volatile because the UI thread writes these and the worker thread reads them.
     */
    volatile boolean running = false;
    volatile Thread worker;
    Rect drawrect;
    Rect zerorect;
    long lastframe;

    public VahrIconView(Context context) {
        super(context);
        this.context = context;
        init(null,0);
    }

    public VahrIconView(Context context, AttributeSet attrs) {
        super(context,attrs);
        this.context = context;
        init(attrs,0);
    }

    public VahrIconView(Context context, AttributeSet attrs, int defStyle) {
        super(context,attrs,defStyle);
        this.context = context;
        init(attrs,defStyle);
    }

    private void init(AttributeSet attrs, int defStyle) {

        // Width and height are still 0 before layout; onDraw refreshes them, and the worker uses
        // those refreshed values.
        contentWidth = this.getWidth();
        contentHeight = this.getHeight();

        if (isInEditMode()) {

            // In the layout editor preview, the shared progress state is set to indeterminate so
            // the looping band is what gets shown.
            MainActivity.indeterminate = true;
            MainActivity.progressv = 0;
            MainActivity.max = 0;
            MainActivity.running = true;

            new Thread(this).start();

        }

        // The app name picks which drawable set is used: the rocket images for "RocketApp", the
        // vahr images otherwise.
        if (getResources().getString(R.string.app_name).equals("RocketApp"))
        {
            vahrbitmap = BitmapFactory.decodeResource(context.getResources(), R.drawable.rocketred);
            vahrbitmapgelb = BitmapFactory.decodeResource(context.getResources(), R.drawable.rocketyellow);
            vahrfrontgrun = BitmapFactory.decodeResource(context.getResources(), R.drawable.rocketgreen);
        }
        else {
            vahrbitmap = BitmapFactory.decodeResource(context.getResources(), R.drawable.vahrfront);
            vahrbitmapgelb = BitmapFactory.decodeResource(context.getResources(), R.drawable.vahrfrontgelb);
            vahrfrontgrun = BitmapFactory.decodeResource(context.getResources(), R.drawable.vahrfrontgrun);
        }
        // The overlay source rectangles are computed from vahrbitmap's size, so the yellow and
        // green bitmaps are expected to have the same dimensions.
        zerorect = new Rect(0,0,vahrbitmap.getWidth(), vahrbitmap.getHeight());
        drawrect = new Rect(0,0,getWidth(),getHeight());




        running =  true;
        worker = new Thread(this);
        worker.start();
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // The loop notices this at its next check and ends.
        running = false;
    }

    @Override
    protected void finalize() throws Throwable {
        super.finalize();
        running = false;
    }


    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);


        if (getVisibility() == View.VISIBLE) {
            // The pulse is applied as view scale rather than by changing the drawn rectangles.
            setScaleX(cursize);
            setScaleY(cursize);
            contentWidth = this.getWidth();
            contentHeight = this.getHeight();

            drawrect.set(0,0,getWidth(),getHeight());
            canvas.drawBitmap(vahrbitmap, zerorect, drawrect, empty);

            if (srctodraw2 != null) {

                if (MainActivity.indeterminate) {
                    canvas.drawBitmap(vahrbitmapgelb, srctodraw1, todraw1, empty);
                } else {
                    canvas.drawBitmap(vahrfrontgrun, srctodraw2, todraw2, empty);
                }
            }
        }
    }

    @Override
    protected void onVisibilityChanged(View changedView, int visibility) {
        super.onVisibilityChanged(changedView, visibility);
        if (visibility == View.GONE || visibility == View.INVISIBLE ) {
            running = false;
            O.print("Stopping Rocket Loading View...");
        }

        // A thread starts only when none is running, and a loop whose thread is no longer the
        // worker ends, which avoids two loops.
        if (visibility == View.VISIBLE && !running) {
            running = true;
            O.print("Starting Rocket Loading View...");
            worker = new Thread(this);
            worker.start();
        }
    }

    @Override
    public void run() {
        lastframe = System.currentTimeMillis();

            int srcwidth = vahrbitmap.getWidth();
            int srcheight = vahrbitmap.getHeight();
            O.print("Startedrefrecher");
            // Checking the worker identity makes an older thread exit once a newer one has
            // replaced it.
            while (running && worker == Thread.currentThread()) {


                // The yellow band runs from (1 - curfadepos) to (1.1 - curfadepos) of the height,
                // measured from the top; with a height of 100 and curfadepos 0.5 it covers rows 50
                // to 60.
                srctodraw1 = new Rect(0,
                        (int)(srcheight - srcheight * curfadepos),
                        srcwidth,
                        (int) (Math.max((float)srcheight - ((float)srcheight * (curfadepos - 0.1f)), 0)));

                todraw1 = new Rect(0,
                        (int)(contentHeight - contentHeight * curfadepos),
                        contentWidth,
                        (int) (Math.max((float)contentHeight - (contentHeight * (curfadepos - 0.1f)), 0)));

                // The green fill runs from the same top edge down to the bottom; with a height of
                // 100 and curfadepos 0.5 it covers rows 50 to 100.
                srctodraw2 =
                        new Rect(
                                0,
                                (int)(srcheight - srcheight * curfadepos)
                                ,srcwidth,srcheight);

                todraw2 =
                        new Rect(
                                0,(int)(contentHeight-contentHeight*curfadepos),
                                contentWidth,contentHeight
                        );

                // The scale swings between 1 and about 1.3; at delta 1 each half takes about 15
                // frames, roughly half a second.
                if (state ==0) {
                    if (cursize < 1.3f) {
                        cursize += 0.02f * delta;
                    } else {
                        state = 1;
                    }
                } else if (state == 1) {
                    if (cursize > 1) {
                        cursize -= 0.02f * delta;
                    } else {
                        state = 0;
                    }
                }
                // postInvalidate is used because this runs off the UI thread.
                postInvalidate();


                if (MainActivity.indeterminate) {
                    // The band climbs from 0.2 to just past 0.8 in about 30 frames at delta 1,
                    // then jumps back to 0.2.
                    curfadepos += 0.02f*delta;
                    if (curfadepos > 0.8f) {
                        curfadepos = 0.2f;
                    }
                } else {
                    // Progress is mapped into 0.2 to 0.7 of the height; progressv 50 of max 100
                    // gives 0.5 * 0.5 + 0.2 = 0.45.
                    curfadepos = (float)MainActivity.progressv/(float)MainActivity.max;
                    curfadepos *= 0.5f;
                    curfadepos += 0.2f;

                }


                try {
                    // 1000 / 30 is integer division, so each sleep is 33 ms; delta is measured
                    // after the sleep, so it also includes the time the loop body took.
                    Thread.sleep(1000 / 30);
                    delta = (float) (System.currentTimeMillis() - lastframe) / 33f;
                    lastframe = System.currentTimeMillis();
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
    }
}
