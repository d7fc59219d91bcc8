package com.solrovel.gps.helpers;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

/**
 * Layout that measures itself as a square, using one measure spec for both width and height.
 */
public class SquareRelativeLayout extends RelativeLayout {
    public SquareRelativeLayout(Context context) {
        super(context);
    }

    public SquareRelativeLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public SquareRelativeLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Compare the width to the height measure spec.
        if (widthMeasureSpec < heightMeasureSpec) {
            // Call super onMeasure with same width measure spec to create a square.
            super.onMeasure(widthMeasureSpec, widthMeasureSpec);
        } else {
            // Call super onMeasure with same height measure spec to create a square.
            super.onMeasure(heightMeasureSpec, heightMeasureSpec);
        }
    }
}
