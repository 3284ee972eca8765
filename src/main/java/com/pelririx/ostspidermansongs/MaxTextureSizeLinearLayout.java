/*
 * A LinearLayout that measures the texture limit of the rendering canvas. The constructors turn
 * drawing on, and the first onDraw on a hardware-accelerated canvas (API 14 or later) copies its
 * maximum bitmap width and height into the static TextureLimits fields. After that first draw,
 * drawing is switched off again.
 */
package com.pelririx.ostspidermansongs;

import android.content.Context;
import android.graphics.Canvas;
import android.os.Build;
import android.util.AttributeSet;
import android.widget.LinearLayout;

public class MaxTextureSizeLinearLayout extends LinearLayout {

    public MaxTextureSizeLinearLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        setWillNotDraw(false);
    }

    public MaxTextureSizeLinearLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        setWillNotDraw(false);
    }

    // Records the canvas's maximum bitmap size once, then stops drawing
    @Override
    public void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        if ((Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) && canvas.isHardwareAccelerated()) {
            TextureLimits.maxWidth = canvas.getMaximumBitmapWidth();
            TextureLimits.maxHeight = canvas.getMaximumBitmapHeight();
        }

        setWillNotDraw(true);
    }

}
