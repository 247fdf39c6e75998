/*
 * Reads the typeface attribute once, at inflation, and outside the layout editor sets the font
 * loaded from that asset path.
 */
package com.bradalia.ui;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.widget.TextView;

import com.bradalia.app.R;
import com.bradalia.util.LogUtil;

/**
 * A TextView whose font comes from the assets: its attribute {@code typeface} names the font file.
 */
public class TypefaceTextView extends TextView {
    private static final LogUtil LOG = LogUtil.getLogger(TypefaceTextView.class);

    public TypefaceTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.TypefaceTextView);
        String typeface = a.getString(R.styleable.TypefaceTextView_typeface);
        // The string is already read; the TypedArray may not be used after recycle.
        a.recycle();
        if (typeface != null && !isInEditMode()) {
            try {
                setTypeface(Typeface.createFromAsset(context.getAssets(), typeface));
            } catch (RuntimeException e) {
                LOG.error("Could not load typeface {}", typeface);
            }
        }
    }
}
