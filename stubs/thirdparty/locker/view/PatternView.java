/*
 * Stand-in for the app-locker library thirdparty.locker, which no registry serves: written for
 * this project from its callers. See README.md.
 */
package thirdparty.locker.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

/**
 * A square grid of dots (3x3 here) to draw a pattern on with one finger. The pattern is the list
 * of cells in the order they were touched, row by row from 0; as a string each cell is one
 * character from '1'. A line over a cell that lies exactly between two others takes it too.
 */
public class PatternView extends View {

    public enum DisplayMode { Correct, Wrong }

    public interface OnPatternListener {
        void onPatternStart();

        void onPatternCleared();

        void onPatternCellAdded();

        /** The finger was lifted with at least one cell in the pattern. */
        void onPatternDetected();
    }

    private final List<Integer> pattern = new ArrayList<Integer>();
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private OnPatternListener listener;
    private DisplayMode displayMode = DisplayMode.Correct;
    private int size = 3;
    private boolean inputEnabled = true;
    private boolean inProgress = false;
    private float touchX, touchY;

    public PatternView(Context context, AttributeSet attrs) {
        super(context, attrs);
        paint.setStrokeCap(Paint.Cap.ROUND);
    }

    public void setSize(int size) {
        this.size = size;
        pattern.clear();
        invalidate();
    }

    public void setOnPatternListener(OnPatternListener listener) {
        this.listener = listener;
    }

    public List<Integer> getPattern() {
        return new ArrayList<Integer>(pattern);
    }

    public String getPatternString() {
        StringBuilder text = new StringBuilder();
        for (int cell : pattern) {
            text.append((char) ('1' + cell));
        }
        return text.toString();
    }

    public void clearPattern() {
        pattern.clear();
        inProgress = false;
        displayMode = DisplayMode.Correct;
        invalidate();
        if (listener != null) {
            listener.onPatternCleared();
        }
    }

    public void disableInput() {
        inputEnabled = false;
    }

    public void enableInput() {
        inputEnabled = true;
    }

    public void setDisplayMode(DisplayMode mode) {
        displayMode = mode;
        invalidate();
    }

    private float cellSide() {
        return Math.min(getWidth() - getPaddingLeft() - getPaddingRight(),
                getHeight() - getPaddingTop() - getPaddingBottom()) / (float) size;
    }

    private float centerX(int cell) {
        return (getWidth() - cellSide() * size) / 2 + cellSide() * (cell % size + 0.5f);
    }

    private float centerY(int cell) {
        return (getHeight() - cellSide() * size) / 2 + cellSide() * (cell / size + 0.5f);
    }

    /** The cell whose dot area (a circle of 0.35 cell side) holds the point, or -1. */
    private int cellAt(float x, float y) {
        float radius = cellSide() * 0.35f;
        for (int cell = 0; cell < size * size; cell++) {
            float dx = x - centerX(cell), dy = y - centerY(cell);
            if (dx * dx + dy * dy <= radius * radius) {
                return cell;
            }
        }
        return -1;
    }

    private void addCellAt(float x, float y) {
        int cell = cellAt(x, y);
        if (cell < 0 || pattern.contains(cell)) {
            return;
        }
        if (!pattern.isEmpty()) {
            int last = pattern.get(pattern.size() - 1);
            int rows = last / size + cell / size, cols = last % size + cell % size;
            int middle = rows / 2 * size + cols / 2;
            if (rows % 2 == 0 && cols % 2 == 0 && !pattern.contains(middle)) {
                addCell(middle);
            }
        }
        addCell(cell);
    }

    private void addCell(int cell) {
        pattern.add(cell);
        if (listener != null) {
            listener.onPatternCellAdded();
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!inputEnabled || !isEnabled()) {
            return false;
        }
        touchX = event.getX();
        touchY = event.getY();
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                pattern.clear();
                displayMode = DisplayMode.Correct;
                inProgress = true;
                if (listener != null) {
                    listener.onPatternStart();
                }
                addCellAt(touchX, touchY);
                break;
            case MotionEvent.ACTION_MOVE:
                for (int i = 0; i < event.getHistorySize(); i++) {
                    addCellAt(event.getHistoricalX(i), event.getHistoricalY(i));
                }
                addCellAt(touchX, touchY);
                break;
            case MotionEvent.ACTION_UP:
                addCellAt(touchX, touchY);
                inProgress = false;
                if (listener != null) {
                    if (pattern.isEmpty()) {
                        listener.onPatternCleared();
                    } else {
                        listener.onPatternDetected();
                    }
                }
                break;
            case MotionEvent.ACTION_CANCEL:
                clearPattern();
                break;
        }
        invalidate();
        return true;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float cell = cellSide();
        if (cell <= 0) {
            return;
        }
        int color = displayMode == DisplayMode.Wrong ? 0xFFE53935 : 0xFF1E88E5;
        paint.setColor(color);
        paint.setStrokeWidth(cell / 12);
        for (int i = 1; i < pattern.size(); i++) {
            canvas.drawLine(centerX(pattern.get(i - 1)), centerY(pattern.get(i - 1)),
                    centerX(pattern.get(i)), centerY(pattern.get(i)), paint);
        }
        if (inProgress && !pattern.isEmpty()) {
            int last = pattern.get(pattern.size() - 1);
            canvas.drawLine(centerX(last), centerY(last), touchX, touchY, paint);
        }
        for (int i = 0; i < size * size; i++) {
            boolean on = pattern.contains(i);
            paint.setColor(on ? color : 0xFFBDBDBD);
            canvas.drawCircle(centerX(i), centerY(i), cell * (on ? 0.15f : 0.1f), paint);
        }
    }
}
