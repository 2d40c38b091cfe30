/*
 * TextView that sets a bold monospace face after the XML attributes are applied, so a typeface
 * given in the layout is replaced.
 */
package com.dallarex.fireplace.widget;

import android.content.Context;
import android.graphics.Typeface;
import android.support.v7.widget.AppCompatTextView;
import android.util.AttributeSet;

/**
 * One digit of the temperature display, in a fixed-width face.
 */
public class LedTextView extends AppCompatTextView {
    public LedTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setTypeface(Typeface.MONOSPACE, Typeface.BOLD);
    }
}
