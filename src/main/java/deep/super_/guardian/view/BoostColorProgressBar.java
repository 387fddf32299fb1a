/*
 * Paints its own progress instead of the style's drawable: a track across the full width, then the
 * fill up to the current progress, split in two colours at firstLevel. Each setter calls
 * invalidate so that the new value is drawn.
 */
package deep.super_.guardian.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.widget.ProgressBar;

/**
 * A flat bar with two levels: up to the first level the fill has the first colour, above it the
 * second colour. Progress runs from 0 to 100.
 */
public class BoostColorProgressBar extends ProgressBar {
    private int firstLevel;
    private final Paint trackPaint = new Paint();
    private final Paint firstPaint = new Paint();
    private final Paint secondPaint = new Paint();

    public BoostColorProgressBar(Context context) {
        this(context, null);
    }

    public BoostColorProgressBar(Context context, AttributeSet attrs) {
        super(context, attrs, android.R.attr.progressBarStyleHorizontal);
        // The defaults are light grey, green and red until the setters replace the two fill
        // colours.
        trackPaint.setColor(Color.parseColor("#FFE0E0E0"));
        firstPaint.setColor(Color.parseColor("#FF43A047"));
        secondPaint.setColor(Color.parseColor("#FFF44336"));
    }

    public void setFirstLevel(int level) {
        firstLevel = level;
        invalidate();
    }

    public void setFirstProgressColor(int color) {
        firstPaint.setColor(color);
        invalidate();
    }

    public void setSecondProgressColor(int color) {
        secondPaint.setColor(color);
        invalidate();
    }

    @Override
    protected synchronized void onDraw(Canvas canvas) {
        float w = getWidth();
        float h = getHeight();
        int progress = getProgress();
        // The first colour covers progress only up to firstLevel: progress 80 with level 60 fills
        // 0 to 60 in the first colour and 60 to 80 in the second.
        int first = Math.min(progress, firstLevel);
        canvas.drawRect(0, 0, w, h, trackPaint);
        // Positions are fractions of 100, so progress 50 on a 200px bar ends at x = 100.
        canvas.drawRect(0, 0, w * first / 100f, h, firstPaint);
        if (progress > first) {
            canvas.drawRect(w * first / 100f, 0, w * progress / 100f, h, secondPaint);
        }
    }
}
