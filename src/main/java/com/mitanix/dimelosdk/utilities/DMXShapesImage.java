/*
 * Gives an image rounded or other shaped corners by using a shape drawable as both the background
 * and the clip outline. The view's default outline comes from its background, which is why the
 * background is set before clipping is turned on.
 */
package com.mitanix.dimelosdk.utilities;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatImageView;

/**
 * An image view clipped to the outline of a shape drawable, e.g. a rounded rectangle.
 */
public class DMXShapesImage extends AppCompatImageView {

    public DMXShapesImage(Context context) {
        super(context);
    }

    public DMXShapesImage(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public DMXShapesImage(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /**
     * The shape becomes the background, and its outline clips the image.
     */
    public void setShapeDrawable(Drawable shape) {
        setBackground(shape);
        // Only the outline is clipped, so a shape that supplies no outline leaves the image
        // unclipped.
        setClipToOutline(true);
    }
}
