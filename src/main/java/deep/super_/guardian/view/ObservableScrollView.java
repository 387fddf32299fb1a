package deep.super_.guardian.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.ScrollView;

/**
 * A ScrollView that reports each scroll with the touch event that caused it (null for a fling or a
 * programmatic scroll) and its direction, 4 for an upward swipe and 3 for a downward one. Lifting
 * the finger is reported too, at the current offset.
 */
public class ObservableScrollView extends ScrollView {
    public static final int SCROLL_UP = 4;
    public static final int SCROLL_DOWN = 3;

    public interface ScrollViewListener {
        void onScrollChanged(ObservableScrollView scrollView, int x, int y, int oldx, int oldy, MotionEvent event, int orientation);
    }

    private ScrollViewListener scrollViewListener;
    private MotionEvent currentEvent;
    private int orientation = SCROLL_DOWN;

    public ObservableScrollView(Context context) {
        super(context);
    }

    public ObservableScrollView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setScrollViewListener(ScrollViewListener scrollViewListener) {
        this.scrollViewListener = scrollViewListener;
    }

    @Override
    protected void onScrollChanged(int x, int y, int oldx, int oldy) {
        super.onScrollChanged(x, y, oldx, oldy);
        if (y != oldy) {
            orientation = y > oldy ? SCROLL_UP : SCROLL_DOWN;
        }
        if (scrollViewListener != null) {
            scrollViewListener.onScrollChanged(this, x, y, oldx, oldy, currentEvent, orientation);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        currentEvent = ev;
        try {
            boolean handled = super.onTouchEvent(ev);
            int action = ev.getActionMasked();
            if ((action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) && scrollViewListener != null) {
                scrollViewListener.onScrollChanged(this, getScrollX(), getScrollY(), getScrollX(), getScrollY(), ev, orientation);
            }
            return handled;
        } finally {
            currentEvent = null;
        }
    }
}
