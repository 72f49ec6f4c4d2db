/*
 * Draws a view-sized mask in bgColor and leaves hollowRect unpainted. Both setters store their
 * value and invalidate, so the next onDraw uses it.
 */
package com.dravelin.ivs.easy.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

/**
 * The mask over the camera preview: filled with the background colour (the flash colour during
 * flash detection) except for a clear face square.
 */
public class FaceLayerView extends View {
    public final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    public final RectF hollowRect = new RectF();
    public int bgColor = Color.WHITE;

    public FaceLayerView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void drawHollowRect(RectF rect) {
        // Copies the coordinates, so the caller may reuse its own RectF.
        hollowRect.set(rect);
        invalidate();
    }

    public void updateBgColor(int color) {
        bgColor = color;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        Path mask = new Path();
        // Even-odd filling leaves the area covered by both rectangles unpainted. While hollowRect
        // is still empty, the whole view is filled.
        mask.setFillType(Path.FillType.EVEN_ODD);
        mask.addRect(0, 0, getWidth(), getHeight(), Path.Direction.CW);
        mask.addRect(hollowRect, Path.Direction.CW);
        paint.setColor(bgColor);
        canvas.drawPath(mask, paint);
    }
}
