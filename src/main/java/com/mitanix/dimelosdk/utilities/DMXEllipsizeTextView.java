/*
 * The ellipsis appears only where the text is limited, for example by maxLines or a single line.
 */
package com.mitanix.dimelosdk.utilities;

import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatTextView;

/**
 * A text view that ends text which does not fit with an ellipsis.
 */
public class DMXEllipsizeTextView extends AppCompatTextView {

    public DMXEllipsizeTextView(Context context) {
        // Delegating to the two-argument constructor sets the ellipsis whichever constructor
        // creates the view.
        this(context, null);
    }

    public DMXEllipsizeTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setEllipsize(TextUtils.TruncateAt.END);
    }
}
