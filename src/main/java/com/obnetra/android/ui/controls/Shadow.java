/*
 * Draws a white anti-aliased rectangle inset from the view edges by a white glow of the same
 * width, read from the first XML attribute.
 */
package com.obnetra.android.ui.controls;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

public class Shadow extends View {
    private static final int DEFAULT_SHADOW_SIZE = 0;
    Paint paint = new Paint();
    private int shadowSize;

    public Shadow(Context context, AttributeSet attrs) {
        super(context, attrs);

        paint.setColor(Color.WHITE);
        paint.setAntiAlias(true);
        // Reads attribute index 0 as an int; the default 0 means no blur and a rectangle filling
        // the view.
        shadowSize = attrs.getAttributeIntValue(0, DEFAULT_SHADOW_SIZE);
        paint.setShadowLayer(shadowSize, 0, 0, Color.WHITE);
        invalidate();
    }

    public void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        // Each edge is inset by shadowSize to leave room for the blur; a 100x40 view with size 4
        // draws from 4,4 to 96,36.
        float w = getWidth() - shadowSize;
        float h = getHeight() - shadowSize;
        RectF rect = new RectF(shadowSize, shadowSize, w, h);

        canvas.drawRect(rect, paint);
    }
}
