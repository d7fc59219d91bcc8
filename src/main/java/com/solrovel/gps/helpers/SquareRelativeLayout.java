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
        // Compare the sizes of the width and height measure specs; an unspecified one has no limit.
        int width = MeasureSpec.getMode(widthMeasureSpec) == MeasureSpec.UNSPECIFIED ? Integer.MAX_VALUE : MeasureSpec.getSize(widthMeasureSpec);
        int height = MeasureSpec.getMode(heightMeasureSpec) == MeasureSpec.UNSPECIFIED ? Integer.MAX_VALUE : MeasureSpec.getSize(heightMeasureSpec);
        if (width < height) {
            // Call super onMeasure with same width measure spec to create a square.
            super.onMeasure(widthMeasureSpec, widthMeasureSpec);
        } else {
            // Call super onMeasure with same height measure spec to create a square.
            super.onMeasure(heightMeasureSpec, heightMeasureSpec);
        }
    }
}
