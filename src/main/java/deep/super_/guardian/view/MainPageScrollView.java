package deep.super_.guardian.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ScrollView;

import java.util.HashMap;
import java.util.Map;

/**
 * The vertical scroller of a home page. It holds the page's card, whose transparent stubs lie over
 * the header views and pass their clicks on to them. It reports each scroll with its direction,
 * 4 up into the card and 3 back down, and whether the finger has just been lifted.
 */
public class MainPageScrollView extends ScrollView {
    public static final int SCROLL_UP = 4;
    public static final int SCROLL_DOWN = 3;

    public interface ScrollListener {
        void onScroll(int y, int state, boolean fingerUp);
    }

    private ScrollListener listener;
    private ViewGroup card;
    private View shadowBrotherView;
    private int direction = SCROLL_DOWN;

    public MainPageScrollView(Context context) {
        super(context);
    }

    public MainPageScrollView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setListener(ScrollListener listener) {
        this.listener = listener;
    }

    public void prepareContent(Context context, ViewGroup card) {
        this.card = card;
        removeAllViews();
        addView(card, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
    }

    /** A view behind the card that darkens as the card covers it. */
    public void setShadowBrotherView(View view) {
        this.shadowBrotherView = view;
    }

    /** Maps each stub id in the card to the view whose click the stub stands for. */
    public void bindStubAction(HashMap<Integer, View> actions) {
        for (Map.Entry<Integer, View> entry : actions.entrySet()) {
            View stub = card.findViewById(entry.getKey());
            final View target = entry.getValue();
            if (stub != null && target != null) {
                stub.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        target.performClick();
                    }
                });
            }
        }
    }

    public View getStubView(int id) {
        return card.findViewById(id);
    }

    public <T extends View> T findViewById(Class<T> clazz, int id) {
        return (T) findViewById(id);
    }

    @Override
    protected void onScrollChanged(int l, int t, int oldl, int oldt) {
        super.onScrollChanged(l, t, oldl, oldt);
        if (t != oldt) {
            direction = t > oldt ? SCROLL_UP : SCROLL_DOWN;
        }
        if (shadowBrotherView != null && getHeight() > 0) {
            shadowBrotherView.setAlpha(Math.max(0f, 1f - (float) t / getHeight()));
        }
        if (listener != null) {
            listener.onScroll(t, direction, false);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        boolean handled = super.onTouchEvent(ev);
        int action = ev.getActionMasked();
        if ((action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) && listener != null) {
            listener.onScroll(getScrollY(), direction, true);
        }
        return handled;
    }
}
