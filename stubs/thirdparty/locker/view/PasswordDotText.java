/*
 * Stand-in for the app-locker library thirdparty.locker, which no registry serves: written for
 * this project from its callers. See README.md.
 */
package thirdparty.locker.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.widget.TextView;

/**
 * Shows each character of its text as a dot in the text colour, in a centred row.
 */
public class PasswordDotText extends TextView {
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final float radius;

    public PasswordDotText(Context context, AttributeSet attrs) {
        super(context, attrs);
        radius = 6 * getResources().getDisplayMetrics().density;
        setMinHeight((int) (radius * 4));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        int count = getText().length();
        float step = radius * 3;
        float x = (getWidth() - step * (count - 1)) / 2;
        paint.setColor(getCurrentTextColor());
        for (int i = 0; i < count; i++) {
            canvas.drawCircle(x + i * step, getHeight() / 2f, radius, paint);
        }
    }
}
