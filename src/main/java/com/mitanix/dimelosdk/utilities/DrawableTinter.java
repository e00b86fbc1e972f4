/*
 * Tints drawable resources for use as backgrounds. tintDrawableWithColorRes resolves a colour
 * resource and hands it to tintDrawable, which wraps the drawable with DrawableCompat and applies
 * the tint. getTintedBackground picks the colour and then calls one of them.
 */
package com.mitanix.dimelosdk.utilities;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.TypedValue;

import androidx.core.content.ContextCompat;
import androidx.core.graphics.drawable.DrawableCompat;

import com.obbera.dsi.orangemobile.R;

public class DrawableTinter {
    /**
     * Tint colour precedence: an app-defined mitanix_toolbar_background_color resource, then the
     * theme's colorPrimary, then blue_500.
     */
    public static Drawable getTintedBackground(Context context, int drawableResId) {
        // getIdentifier returns 0 when the app defines no colour of that name, which is what the
        // test below checks.
        int id = context.getResources().getIdentifier("mitanix_toolbar_background_color", "color", context.getPackageName());
        if (id != 0) {
            return DrawableTinter.tintDrawableWithColorRes(context, drawableResId, id);
        } else {
            TypedValue value = new TypedValue();
            // With resolveRefs true, value.data holds the resolved colour integer rather than a
            // resource id, so tintDrawable is called directly.
            if (context.getTheme().resolveAttribute(R.attr.colorPrimary, value, true)) {
                return DrawableTinter.tintDrawable(context, drawableResId, value.data);
            }
        }
        return DrawableTinter.tintDrawableWithColorRes(context, drawableResId, R.color.blue_500);
    }

    public static Drawable tintDrawable(Context context, int drawableResId, int color) {
        Drawable drawable = DrawableCompat.wrap(ContextCompat.getDrawable(context, drawableResId));
        DrawableCompat.setTint(drawable, color);
        return drawable;
    }

    public static Drawable tintDrawableWithColorRes(Context context, int drawableResId, int colorResId) {
        return tintDrawable(context, drawableResId, ContextCompat.getColor(context, colorResId));
    }
}
