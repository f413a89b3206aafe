/*
 * Draws a round-capped 270-degree arc in the primary color and spins it. A one-second linear
 * animator repeats forever and feeds an angle from 0 to 360 into startAngle. Each update
 * invalidates the view, so onDraw redraws the arc from that angle. Attaching to a window starts
 * the animator, and detaching or calling stop() cancels it.
 */
package com.oblafen.base.view;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.LinearInterpolator;

import com.oblafen.base.R;

/**
 * 加载中：一段旋转的圆弧。显示到窗口上时开始转动，stop()或离开窗口时停止
 */
public class LoadingView extends View {
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF arcRect = new RectF();
    private final ValueAnimator animator = ValueAnimator.ofFloat(0f, 360f);
    /**
     * Angle in degrees, from 0 to 360, where the arc begins; the animator writes it on each frame
     * and onDraw reads it.
     */
    private float startAngle;

    public LoadingView(Context context, AttributeSet attrs) {
        super(context, attrs);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeCap(Paint.Cap.ROUND);
        paint.setStrokeWidth(getResources().getDimension(R.dimen.dp_4));
        paint.setColor(getResources().getColor(R.color.colorPrimary));
        animator.setDuration(1000);
        animator.setRepeatCount(ValueAnimator.INFINITE);
        animator.setInterpolator(new LinearInterpolator());
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                startAngle = (float) animation.getAnimatedValue();
                invalidate();
            }
        });
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        animator.start();
    }

    @Override
    protected void onDetachedFromWindow() {
        // Cancels before the base detach so that no later animation update invalidates a view that
        // has left the window.
        stop();
        super.onDetachedFromWindow();
    }

    /**
     * 停止转动
     */
    public void stop() {
        animator.cancel();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // The stroke is centred on the path, so insetting by the full stroke width keeps the
        // stroke and its round caps inside the view. For example, a 48-px view with a 4-px stroke
        // draws in the rectangle from 4 to 44.
        float inset = paint.getStrokeWidth();
        arcRect.set(inset, inset, getWidth() - inset, getHeight() - inset);
        canvas.drawArc(arcRect, startAngle, 270f, false, paint);
    }
}
