/*
 * Fills the view with water up to progress percent and draws two sine surfaces, shifted a quarter
 * cycle apart. A Runnable moves them by adding 0.15 rad to phase and reposting itself every 30 ms.
 * The rolling flag, set through onVisibleChanged, gates the loop together with attachment:
 * onAttachedToWindow restarts the loop when rolling is set, and onDetachedFromWindow stops it.
 * progress is clamped to 0..100.
 */
package deep.super_.guardian.view.wave;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.view.View;

/**
 * A water level that fills the view from the bottom to progress percent, with two sine waves on
 * its surface (the lighter one behind) that roll while the view is shown.
 */
public class WaveView extends View {
    private static final long FRAME_MS = 30;

    private int progress;
    private float phase;
    private boolean rolling;
    private final Paint abovePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint blowPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Path path = new Path();

    /**
     * Each run schedules the next one, so the loop continues until removeCallbacks is called.
     */
    private final Runnable roll = new Runnable() {
        @Override
        public void run() {
            phase += 0.15f;
            invalidate();
            postDelayed(this, FRAME_MS);
        }
    };

    public WaveView(Context context) {
        this(context, null);
    }

    public WaveView(Context context, AttributeSet attrs) {
        super(context, attrs);
        abovePaint.setColor(Color.parseColor("#FF4FD2D5"));
        blowPaint.setColor(Color.parseColor("#804FD2D5"));
    }

    /** VISIBLE starts the waves rolling; any other value stops them. */
    public void onVisibleChanged(int visibility) {
        // Removing any pending run first means repeated VISIBLE calls never queue a second loop,
        // which would double the wave speed.
        removeCallbacks(roll);
        rolling = visibility == View.VISIBLE;
        // If the view is not attached yet, onAttachedToWindow starts the loop instead, because
        // rolling is already set.
        if (rolling && isAttachedToWindow()) {
            post(roll);
        }
    }

    public void setProgress(int progress) {
        this.progress = Math.max(0, Math.min(100, progress));
        invalidate();
    }

    public int getProgress() {
        return progress;
    }

    public void setmAboveWaveColor(int color) {
        abovePaint.setColor(color);
        invalidate();
    }

    public void setmBlowWaveColor(int color) {
        blowPaint.setColor(color);
        invalidate();
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        if (rolling) {
            post(roll);
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        removeCallbacks(roll);
        super.onDetachedFromWindow();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        int w = getWidth();
        int h = getHeight();
        // At progress 0 nothing is drawn at all, although the wave crests would otherwise show
        // above the bottom edge.
        if (w == 0 || h == 0 || progress == 0) {
            return;
        }
        // Example: h = 300 and progress 40 give level 180 and amplitude 10, so the surface moves
        // between 170 and 190.
        float level = h * (100 - progress) / 100f;
        float amplitude = h / 30f;
        // The lighter wave is drawn first so that the other one covers it.
        drawWave(canvas, blowPaint, w, h, level, amplitude, phase + (float) Math.PI / 2);
        drawWave(canvas, abovePaint, w, h, level, amplitude, phase);
    }

    private void drawWave(Canvas canvas, Paint paint, int w, int h, float level, float amplitude, float shift) {
        path.reset();
        path.moveTo(0, h);
        // Samples every 4 px. When w is not a multiple of 4, the last sample falls short of w, and
        // the lineTo(w, h) below still closes the shape at the right edge.
        for (int x = 0; x <= w; x += 4) {
            // One full sine period spans the width.
            double angle = 2 * Math.PI * x / w + shift;
            path.lineTo(x, level + amplitude * (float) Math.sin(angle));
        }
        path.lineTo(w, h);
        path.close();
        canvas.drawPath(path, paint);
    }
}
