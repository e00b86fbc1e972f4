/*
 * The image is fitted and centred through an image matrix, and pinch and drag gestures change that
 * same matrix. scale holds the zoom on top of the fitted size, and 1 means the image is fitted.
 * Touches go to the scale detector and then the gesture detector, and both change the matrix and
 * apply it. The fit depends on the view size and the image, so it is rebuilt on every new drawable
 * and every size change.
 */
package com.mitanix.dimelosdk.utilities.DMXZoomageView;

import android.content.Context;
import android.graphics.Matrix;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;

import androidx.appcompat.widget.AppCompatImageView;

/**
 * An image view that fits its image and lets the user pinch to zoom (1x to 4x), drag while
 * zoomed, and double-tap to reset.
 */
public class DMXZoomageView extends AppCompatImageView {
    private static final float MAX_SCALE = 4f;

    private final Matrix matrix = new Matrix();
    private float scale = 1f;
    private final ScaleGestureDetector scaleDetector;
    private final GestureDetector gestureDetector;

    public DMXZoomageView(Context context) {
        this(context, null);
    }

    public DMXZoomageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        scaleDetector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
            @Override
            public boolean onScale(ScaleGestureDetector detector) {
                // The step is clamped so the total zoom stays between 1 and MAX_SCALE. At scale 3,
                // a pinch factor of 2 becomes 4/3, giving exactly 4. At scale 1.5, a factor of 0.5
                // becomes 2/3, giving exactly 1.
                float factor = Math.max(1f / scale, Math.min(detector.getScaleFactor(), MAX_SCALE / scale));
                scale *= factor;
                // Zooming about the focus point keeps the part of the image under the fingers in
                // place.
                matrix.postScale(factor, factor, detector.getFocusX(), detector.getFocusY());
                applyMatrix();
                return true;
            }
        });
        gestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
                // Drags move the image only while it is zoomed in; at fit size they are used up
                // without moving anything.
                if (scale > 1f) {
                    // The detector reports the distance from the previous point to the current
                    // one, so it is negated to move the image with the finger.
                    matrix.postTranslate(-distanceX, -distanceY);
                    applyMatrix();
                }
                return true;
            }

            @Override
            public boolean onDoubleTap(MotionEvent e) {
                resetZoom();
                return true;
            }
        });
    }

    @Override
    public void setImageDrawable(Drawable drawable) {
        super.setImageDrawable(drawable);
        // The super constructor may set an image before this view's fields exist.
        if (scaleDetector != null) {
            resetZoom();
        }
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        resetZoom();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Both detectors see every event, and returning true keeps the whole gesture stream coming
        // to this view.
        scaleDetector.onTouchEvent(event);
        gestureDetector.onTouchEvent(event);
        return true;
    }

    private void resetZoom() {
        Drawable drawable = getDrawable();
        // The zoom is reset even with no drawable or no size, so the matrix never keeps an earlier
        // image's zoom.
        scale = 1f;
        matrix.reset();
        if (drawable != null && getWidth() > 0 && getHeight() > 0
                && drawable.getIntrinsicWidth() > 0 && drawable.getIntrinsicHeight() > 0) {
            // For a 1000x800 view and a 2000x1000 image, the fit is min(0.5, 0.8) = 0.5, giving
            // 1000x500, which is moved down by 150 to centre it.
            float fit = Math.min((float) getWidth() / drawable.getIntrinsicWidth(),
                    (float) getHeight() / drawable.getIntrinsicHeight());
            matrix.postScale(fit, fit);
            matrix.postTranslate((getWidth() - drawable.getIntrinsicWidth() * fit) / 2f,
                    (getHeight() - drawable.getIntrinsicHeight() * fit) / 2f);
        }
        applyMatrix();
    }

    private void applyMatrix() {
        // The image matrix is used only with the MATRIX scale type, so the scale type is set every
        // time the matrix is applied.
        setScaleType(ScaleType.MATRIX);
        setImageMatrix(matrix);
    }
}
