/*
 * Full-screen charging page that hosts a ChargingPage view inside an ObservableScrollView and is
 * dismissed by an upward swipe from the bottom edge. The touch listener lets a drag reach the
 * scroll view only if it starts in the bottom 72dp. The scroll listener turns the offset into the
 * unlock animation, then either animates the page away and finishes or snaps it back. Lifecycle
 * calls are forwarded to ChargingPage, and the page also closes on the
 * action_finish_quick_charging broadcast or a failed ResultEvent; the receiver and EventBus
 * registrations made in onCreate are released in onDestroy.
 */
package deep.super_.guardian.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.LinearLayout;

import deep.super_.guardian.R;
import deep.super_.guardian.charging.ChargingPage;
import deep.super_.guardian.task.TaskScheduler;
import deep.super_.guardian.log.DebugInfo;
import deep.super_.guardian.log.Logger;
import deep.super_.guardian.model.event.ChargeStartedEvent;
import deep.super_.guardian.model.event.ResultEvent;
import deep.super_.guardian.util.AppConfig;
import deep.super_.guardian.util.ScreenUtils;
import deep.super_.guardian.view.ObservableScrollView;

import de.greenrobot.event.EventBus;

public class QuickChargingActivity extends LocalizedActivity {
    private ChargingPage contentView;
    private ObservableScrollView scrollView;
    private LinearLayout container;
    /**
     * True from an ACTION_DOWN in the bottom strip until the next ACTION_UP; it marks a gesture
     * that is allowed to scroll.
     */
    private boolean touchDown;
    private ExitOnScreenOffReceiver exitReceiver = new ExitOnScreenOffReceiver();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_quick_charging);
        initViews();

        IntentFilter filter = new IntentFilter();
        filter.addAction("action_finish_quick_charging");
        registerReceiver(exitReceiver, filter);
        EventBus.getDefault().register(this);
    }


    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);

        Logger.d("memory_detect", getClass().getName() + "-" + DebugInfo._FUNC_());
    }

    @Override
    protected void onResume() {
        super.onResume();
        try {
            hideSystemUiBarFromView(getWindow().getDecorView());
        } catch (Exception e) {
        }
        contentView.becomeVisible();
        contentView.pageOnResume();
    }

    private void initViews() {
        // A Turkish language setting selects a separate charging layout.
        int layout_res = AppConfig.get().getLanguage().equals("tr") ? R.layout.content_charging_tr : R.layout.content_charging;
        contentView = new ChargingPage(this, layout_res, false);
        container = findViewById(LinearLayout.class, R.id.container);
        container.addView(contentView.getView(), new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));

        scrollView = findViewById(ObservableScrollView.class, R.id.scroll_view);
        scrollView.setSmoothScrollingEnabled(true);
        scrollView.setScrollViewListener(new ObservableScrollView.ScrollViewListener() {
            @Override
            public void onScrollChanged(ObservableScrollView scrollView, int x, int y, int oldx, int oldy, MotionEvent event, int orientation) {
                // Without a MotionEvent the change cannot be told apart as a drag or a release, so
                // it is ignored.
                if (null == event) {
                    return;
                }
                switch (event.getAction()) {
                    case MotionEvent.ACTION_UP:
                    case MotionEvent.ACTION_CANCEL:
                        // A release after at least 100dp of scroll, in an upward swipe,
                        // dismisses the page. Anything else snaps the content back to the top.
                        if (y >= ScreenUtils.dp2Px(100) && ObservableScrollView.SCROLL_UP == orientation) {
                            // Moves the view up by its remaining height: with a height of 1800px
                            // and y of 400px it travels -1400px in 300ms. fillAfter keeps it in
                            // the moved position, and finish runs when the animation ends.
                            final TranslateAnimation anim = new TranslateAnimation(0, 0, 0,
                                    -(QuickChargingActivity.this.scrollView.getHeight() - y));
                            anim.setDuration(300);
                            anim.setFillAfter(true);
                            anim.setAnimationListener(new Animation.AnimationListener() {

                                @Override
                                public void onAnimationStart(Animation animation) {
                                }

                                @Override
                                public void onAnimationRepeat(Animation animation) {
                                }

                                @Override
                                public void onAnimationEnd(Animation animation) {
                                    QuickChargingActivity.this.finish();
                                }
                            });
                            QuickChargingActivity.this.scrollView.clearAnimation();
                            QuickChargingActivity.this.scrollView.startAnimation(anim);
                            contentView.enableWaveView(false);

                        } else {
                            // Scrolls back to the top and resets the unlock animation to offset 0.
                            TaskScheduler.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    QuickChargingActivity.this.scrollView.smoothScrollTo(0, 0);
                                    contentView.doUnlockAnimation(0);
                                }
                            });
                        }
                        break;
                    case MotionEvent.ACTION_MOVE:
                        // During a drag, the unlock animation follows the scroll offset.
                        contentView.doUnlockAnimation(y);
                        break;
                    default:
                        break;
                }
            }
        });

        scrollView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // If menu is showed, we should hide it first without intercept
                // touch event.
                if (contentView.isMenuShowed()) {
                    contentView.hideMenu();
                }

                boolean retVal = false;
                // Returning false passes the event on to the scroll view; returning true consumes
                // it. On a 1920px screen at density 3, the strip starts at 1920 - 216 = 1704px. A
                // down at y 1800 sets touchDown and returns false, moves return false, and the up
                // clears touchDown and returns false, so the scroll listener sees the release. A
                // down at y 500 leaves touchDown false, so every event of that gesture returns
                // true and is swallowed.
                switch (event.getAction()) {
                    default:
                        retVal = touchDown;
                        break;
                    case MotionEvent.ACTION_DOWN:
                        if (!touchDown && event.getY() >= (ScreenUtils.getScreenHeight() - ScreenUtils.dp2Px(72))) {
                            touchDown = true;
                            retVal = false;
                        }
                        break;
                    case MotionEvent.ACTION_UP:
                        retVal = touchDown;
                        touchDown = false;
                        break;
                }

                if (MotionEvent.ACTION_UP == event.getAction()) {
                    return !retVal;
                } else {
                    return !touchDown;
                }
            }
        });
    }

    /**
     * 隐藏系统状态栏
     */
    public void hideSystemUiBarFromView(View view) {
        try {
            int currentVisibility = view.getSystemUiVisibility();
            // The sticky-immersive bit serves as the marker: if it is already set, the bars are
            // taken as hidden and nothing is changed.
            boolean visible = (currentVisibility | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY) != currentVisibility;
            if (visible) {
                int newVis = currentVisibility | View.SYSTEM_UI_FLAG_LOW_PROFILE | View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                        | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                        | View.SYSTEM_UI_FLAG_IMMERSIVE;
                // Each newer flag is added only on the API level that defines it.
                if (Build.VERSION.SDK_INT >= 14) { // SDK 14 or later
                    newVis |= View.SYSTEM_UI_FLAG_HIDE_NAVIGATION;
                }
                if (Build.VERSION.SDK_INT >= 16) { // SDK 16 or later
                    newVis |= View.SYSTEM_UI_FLAG_FULLSCREEN;
                }
                if (Build.VERSION.SDK_INT >= 18) { // SDK 18 or later
                    newVis |= View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY;
                }
                view.setSystemUiVisibility(newVis);
            }
        } catch (Exception e) {
        }

    }

    public void onEventMainThread(ChargeStartedEvent e) {

    }

    /**
     * A failed result closes the page; successful results are ignored.
     */
    public void onEventMainThread(ResultEvent e) {
        if (!e.success) {
            finish();
        }
    }

    @Override
    protected void onDestroy() {
        // These must pair with the registerReceiver and register calls in onCreate, since
        // unregisterReceiver throws for a receiver that is not registered.
        unregisterReceiver(exitReceiver);
        EventBus.getDefault().unregister(this);
        contentView.onDestroy();
        super.onDestroy();
    }

    @Override
    protected void onPause() {
        super.onPause();
        contentView.becomeInVisible();
    }

    @Override
    public void onBackPressed() {
        // super.onBackPressed is not called, so the back key does only what
        // ChargingPage.onBackPressed does.
        if (null != contentView) {
            contentView.onBackPressed();
        }
    }

    /**
     * Registered only for the action_finish_quick_charging action, so any broadcast it receives
     * ends the activity.
     */
    class ExitOnScreenOffReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            QuickChargingActivity.this.finish();
        }
    }
}
