/*
 * Carries a Typeface inside a Binder, so it can go wherever an IBinder is accepted.
 */
package com.mitanix.dimelosdk.utilities;

import android.graphics.Typeface;
import android.os.Binder;

public class TypefaceBinder extends Binder {

    private final Typeface typeface;

    public TypefaceBinder(Typeface typeface) {
        this.typeface = typeface;
    }


    public Typeface getTypeface() {
        return typeface;
    }
}
