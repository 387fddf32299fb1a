/*
 * Draws a percent ring: a full background circle and, on top, an arc whose sweep is progress
 * percent of 360 degrees. Both are fitted into the largest square centred in the view and inset by
 * half the stroke width. Progress is either set directly with setProgress or moved by
 * startCustomAnimation, which animates from animFrom to animTo. setProgressAnim sets those two
 * ends before the start. Since setProgress also writes animTo, the next setProgressAnim starts its
 * run from the value set last. The animator writes progress on every frame and invalidates, and
 * onDraw reads it.
 */
package deep.super_.guardian.view;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.Animation;

import deep.super_.guardian.util.ScreenUtils;

/**
 * A ring that shows a percent: a background ring and, over it, an arc of progress percent that
 * starts at the start angle. It draws from its laid-out bounds, so a ring laid out by hand off
 * screen draws too.
 */
public class CircleProgressBar extends View {
    /**
     * Kept in 0..100: both setters clamp, and the animator runs between clamped ends (animFrom
     * starts at 0).
     */
    private int progress;
    /**
     * Canvas angles start at 3 o'clock and grow clockwise, so -90 puts the start of the arc at 12
     * o'clock.
     */
    private int startAngle = -90;
    private boolean clockwise = true;
    private final Paint circlePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint bgPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    /**
     * Reused on every draw, so onDraw creates no new RectF.
     */
    private final RectF oval = new RectF();

    /**
     * The two ends of the next custom animation, shifted along by setProgressAnim.
     */
    private int animFrom;
    private int animTo;
    private long animDuration = 1000;
    private Animation.AnimationListener animationListener;
    private ValueAnimator animator;

    public CircleProgressBar(Context context) {
        this(context, null);
    }

    public CircleProgressBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        circlePaint.setStyle(Paint.Style.STROKE);
        circlePaint.setStrokeCap(Paint.Cap.ROUND);
        circlePaint.setColor(Color.parseColor("#FF43A047"));
        bgPaint.setStyle(Paint.Style.STROKE);
        bgPaint.setColor(Color.parseColor("#FFE0E0E0"));
        // Both paints get the same width so that the arc lies exactly over the background ring.
        setCircleWidth(ScreenUtils.dp2Px(4));
    }

    public void setProgress(int progress) {
        // Out-of-range input is clamped, e.g. 150 becomes 100 and -5 becomes 0.
        this.progress = Math.max(0, Math.min(100, progress));
        // The next setProgressAnim then starts from the value shown now.
        animTo = this.progress;
        invalidate();
    }

    public void setCirclePaintColor(int color) {
        circlePaint.setColor(color);
        invalidate();
    }

    public void setCircleProgressBgColor(int color) {
        bgPaint.setColor(color);
        invalidate();
    }

    public void setCircleWidth(int px) {
        circlePaint.setStrokeWidth(px);
        bgPaint.setStrokeWidth(px);
        invalidate();
    }

    public void setStartAngle(int degrees) {
        startAngle = degrees;
        invalidate();
    }

    public void setClockwise(boolean clockwise) {
        this.clockwise = clockwise;
        invalidate();
    }

    /** The next custom animation runs from the previous target to this one. */
    public void setProgressAnim(int target) {
        // For example, setProgress(30) then setProgressAnim(80) gives a run from 30 to 80, and a
        // further setProgressAnim(50) gives 80 to 50.
        animFrom = animTo;
        animTo = Math.max(0, Math.min(100, target));
    }

    public void setAnimationDuration(long ms) {
        animDuration = ms;
    }

    public void setAnimationListener(Animation.AnimationListener listener) {
        animationListener = listener;
    }

    /** Moves the ring from the previous target to the one set last, telling the listener. */
    public void startCustomAnimation() {
        // Listeners are removed before cancel, since cancelling a running ValueAnimator calls
        // onAnimationEnd, which would report the end of the old run to the listener.
        if (animator != null) {
            animator.removeAllListeners();
            animator.cancel();
        }
        // Captured now, so a later setAnimationListener affects only the next run.
        final Animation.AnimationListener listener = animationListener;
        animator = ValueAnimator.ofInt(animFrom, animTo);
        animator.setDuration(animDuration);
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                // ofInt yields Integer values, and every frame lands within the run's two ends.
                progress = (Integer) animation.getAnimatedValue();
                invalidate();
            }
        });
        animator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationStart(Animator animation) {
                if (listener != null) {
                    // The listener type belongs to the Animation API, but no Animation exists
                    // here, so null is passed; listeners must not use the argument.
                    listener.onAnimationStart(null);
                }
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                if (listener != null) {
                    listener.onAnimationEnd(null);
                }
            }
        });
        animator.start();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // The stroke is centred on the oval, so half its width is taken off each side to keep it
        // inside the view. Example: a 200x100 view with an 8 px stroke gives size 100, inset 4 and
        // the oval (54, 4, 146, 96).
        float inset = circlePaint.getStrokeWidth() / 2;
        float size = Math.min(getWidth(), getHeight());
        float left = (getWidth() - size) / 2 + inset;
        float top = (getHeight() - size) / 2 + inset;
        oval.set(left, top, left + size - 2 * inset, top + size - 2 * inset);
        canvas.drawArc(oval, 0, 360, false, bgPaint);
        // For example, progress 25 gives a 90-degree sweep; a negative sweep draws
        // counter-clockwise.
        float sweep = 360f * progress / 100;
        canvas.drawArc(oval, startAngle, clockwise ? sweep : -sweep, false, circlePaint);
    }
}
