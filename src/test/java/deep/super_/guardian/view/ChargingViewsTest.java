package deep.super_.guardian.view;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ChargingViewsTest {
    private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

    @Test
    public void upwardSwipeIsReportedOnReleaseWithOrientation4() {
        ObservableScrollView scroll = new ObservableScrollView(activity);
        View content = new View(activity);
        content.setMinimumHeight(3000);
        scroll.addView(content);
        scroll.measure(View.MeasureSpec.makeMeasureSpec(400, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        scroll.layout(0, 0, 400, 800);
        final List<int[]> reports = new ArrayList<int[]>();
        scroll.setScrollViewListener(new ObservableScrollView.ScrollViewListener() {
            public void onScrollChanged(ObservableScrollView v, int x, int y, int oldx, int oldy, MotionEvent event, int orientation) {
                reports.add(new int[]{event == null ? -1 : event.getActionMasked(), y, orientation});
            }
        });
        long t = SystemClock.uptimeMillis();
        scroll.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 200, 700, 0));
        for (int y = 650; y >= 300; y -= 50) {
            scroll.dispatchTouchEvent(MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_MOVE, 200, y, 0));
        }
        scroll.dispatchTouchEvent(MotionEvent.obtain(t, t + 2000, MotionEvent.ACTION_UP, 200, 300, 0));

        int[] release = reports.get(reports.size() - 1);
        assertEquals(MotionEvent.ACTION_UP, release[0]);
        assertTrue(release[1] > 300);
        assertEquals(4, release[2]);
        assertEquals(MotionEvent.ACTION_MOVE, reports.get(0)[0]);
    }

    @Test
    public void batteryBarFillsToItsProgress() {
        PowerBoostProgressBar bar = new PowerBoostProgressBar(activity);
        bar.setMaxProgress(100);
        bar.setProgressColor(Color.RED);
        bar.setProgress(50);
        bar.measure(View.MeasureSpec.makeMeasureSpec(200, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(60, View.MeasureSpec.EXACTLY));
        bar.layout(0, 0, 200, 60);
        Bitmap bitmap = Bitmap.createBitmap(200, 60, Bitmap.Config.ARGB_8888);
        bar.draw(new Canvas(bitmap));
        assertEquals(Color.RED, bitmap.getPixel(40, 30));
        assertNotEquals(Color.RED, bitmap.getPixel(140, 30));
    }
}
