package deep.super_.guardian.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

/**
 * A battery-shaped bar: an outlined body with a cap on its right, filled from the left in the
 * progress colour to progress / maxProgress. The toolbar service draws it into a bitmap.
 */
public class PowerBoostProgressBar extends View {
    private final Paint outlinePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint progressPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private int maxProgress = 100;
    private int progress;

    public PowerBoostProgressBar(Context context) {
        this(context, null);
    }

    public PowerBoostProgressBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        outlinePaint.setStyle(Paint.Style.STROKE);
        outlinePaint.setColor(Color.GRAY);
        outlinePaint.setStrokeWidth(dp(1.5f));
        progressPaint.setColor(Color.GREEN);
    }

    public void setMaxProgress(int maxProgress) {
        this.maxProgress = maxProgress;
        invalidate();
    }

    public void setProgressColor(int color) {
        progressPaint.setColor(color);
        invalidate();
    }

    public void setProgress(int progress) {
        this.progress = progress;
        invalidate();
    }

    /** 40 x 18 dp unless the parent gives a size; the detached toolbar layout measures unspecified. */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        setMeasuredDimension(resolveSize((int) dp(40), widthMeasureSpec), resolveSize((int) dp(18), heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float stroke = outlinePaint.getStrokeWidth();
        float capWidth = getHeight() / 6f;
        float right = getWidth() - capWidth;
        canvas.drawRect(stroke / 2, stroke / 2, right - stroke / 2, getHeight() - stroke / 2, outlinePaint);
        canvas.drawRect(right, getHeight() / 3f, getWidth(), getHeight() * 2 / 3f, outlinePaint);
        float share = maxProgress > 0 ? Math.max(0, Math.min(progress, maxProgress)) / (float) maxProgress : 0;
        float inset = stroke * 2;
        canvas.drawRect(inset, inset, inset + (right - 2 * inset) * share, getHeight() - inset, progressPaint);
    }

    private float dp(float dp) {
        return dp * getResources().getDisplayMetrics().density;
    }
}
