/*
 * Draws an arc whose sweep is progress out of maxProgress of a full turn. Each setter invalidates,
 * so the ring redraws.
 */
package com.dravelin.ivs.easy.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

/**
 * The ring around the face square that fills clockwise as an action's time runs.
 */
public class RoundProgressBarView extends View {
    public final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    public int progress;
    public int maxProgress = 100;

    public RoundProgressBarView(Context context, AttributeSet attrs) {
        super(context, attrs);
        paint.setColor(Color.parseColor("#2F7CF6"));
        paint.setStyle(Paint.Style.STROKE);
    }

    public void setProgress(int progress) {
        this.progress = progress;
        invalidate();
    }

    public void setMaxProgress(int maxProgress) {
        this.maxProgress = maxProgress;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float stroke = getWidth() / 40f;
        paint.setStrokeWidth(stroke);
        // Insets by half the stroke so the ring's outer edge stays inside the view.
        RectF oval = new RectF(stroke / 2, stroke / 2, getWidth() - stroke / 2, getHeight() - stroke / 2);
        // Starts at 12 o'clock (-90 degrees), so progress 25 of 100 sweeps 90 degrees. max(1, …)
        // keeps a maxProgress of 0 from dividing by zero, and progress is not clamped.
        canvas.drawArc(oval, -90, 360f * progress / Math.max(1, maxProgress), false, paint);
    }
}
