package com.dravelin.ivs.easy.view;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

/**
 * The tick shown when an action passes, drawn stroke by stroke.
 */
public class HookAnimationView extends View {
    public final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    public float progress;

    public HookAnimationView(Context context, AttributeSet attrs) {
        super(context, attrs);
        paint.setColor(Color.parseColor("#1FB643"));
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeCap(Paint.Cap.ROUND);
    }

    /** Draws the tick from nothing to whole over duration milliseconds. */
    public void startTickAnim(int duration) {
        ValueAnimator animator = ValueAnimator.ofFloat(0f, 1f);
        animator.setDuration(duration);
        animator.addUpdateListener(a -> {
            progress = (Float) a.getAnimatedValue();
            invalidate();
        });
        animator.start();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float w = getWidth();
        float h = getHeight();
        paint.setStrokeWidth(w / 12);
        // the short stroke takes the first third of the animation, the long one the rest
        float first = Math.min(1f, progress * 3);
        canvas.drawLine(w * 0.25f, h * 0.5f, w * (0.25f + 0.17f * first), h * (0.5f + 0.17f * first), paint);
        if (progress > 1f / 3) {
            float second = (progress - 1f / 3) * 1.5f;
            canvas.drawLine(w * 0.42f, h * 0.67f, w * (0.42f + 0.36f * second), h * (0.67f - 0.36f * second), paint);
        }
    }
}
