/*
 * Turns drags and pinches into one accumulated image matrix. Until the first touch, the picture is
 * drawn with FIT_CENTER. The first touch copies that fitted matrix, and every later move
 * post-multiplies it, so each gesture builds on where the last one left off. Between events, the
 * view keeps the panning finger's last position and the last distance between two fingers.
 */
package com.melvifen.zoomdp;

import android.content.Context;
import android.graphics.Matrix;
import android.graphics.PointF;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.ImageView;

/**
 * ImageView that zooms by pinch and pans by drag. Each new picture is shown fitted to the view;
 * the first touch takes over that fit as the starting matrix.
 */
public class TouchImageView extends ImageView {

    /**
     * Holds every scale and translation applied so far. It is overwritten only when a touch
     * arrives while the scale type is not MATRIX.
     */
    private final Matrix matrix = new Matrix();
    /**
     * Position of the panning finger at the previous event. Each one-finger move translates by its
     * difference from this point.
     */
    private final PointF last = new PointF();
    /**
     * Distance between pointers 0 and 1 at the previous pinch event. It stays 0 until a second
     * finger has gone down, and the check before scaling skips that case.
     */
    private float lastSpan;

    public TouchImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public void setImageDrawable(Drawable drawable) {
        super.setImageDrawable(drawable);
        // Going back to FIT_CENTER makes the scale-type check in onTouchEvent fire again, so the
        // next touch starts from the new picture's fit rather than the old zoom.
        setScaleType(ScaleType.FIT_CENTER);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (getScaleType() != ScaleType.MATRIX) {
            // The fitted matrix has to be read while FIT_CENTER still applies. Switching to MATRIX
            // first would leave nothing fitted to copy.
            matrix.set(getImageMatrix());
            setScaleType(ScaleType.MATRIX);
        }
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                last.set(event.getX(), event.getY());
                break;
            case MotionEvent.ACTION_POINTER_DOWN:
                lastSpan = span(event);
                break;
            case MotionEvent.ACTION_POINTER_UP:
                // The finger left on the screen goes on panning from where it is.
                int stays = event.getActionIndex() == 0 ? 1 : 0;
                last.set(event.getX(stays), event.getY(stays));
                break;
            case MotionEvent.ACTION_MOVE:
                if (event.getPointerCount() > 1) {
                    float span = span(event);
                    // Guards against dividing by zero. Example: fingers 100 px apart, then 200 px
                    // apart, give a factor of 200/100 = 2 about their midpoint.
                    if (lastSpan > 0) {
                        matrix.postScale(span / lastSpan, span / lastSpan,
                                (event.getX(0) + event.getX(1)) / 2, (event.getY(0) + event.getY(1)) / 2);
                    }
                    // Keeping the new span makes each move scale relative to the previous one, so
                    // the factors multiply: 1.5 then 1.2 give 1.8.
                    lastSpan = span;
                } else {
                    matrix.postTranslate(event.getX() - last.x, event.getY() - last.y);
                    last.set(event.getX(), event.getY());
                }
                // Each move hands the matrix back to the view.
                setImageMatrix(matrix);
                break;
        }
        // Returning true on every event keeps the view receiving the rest of the gesture.
        return true;
    }

    private static float span(MotionEvent event) {
        return (float) Math.hypot(event.getX(0) - event.getX(1), event.getY(0) - event.getY(1));
    }
}
