/*
 * Shows the result page after a battery-saving run, with either an estimated battery time card or
 * a list of suggested features that slides up from the bottom of the screen. onCreate fills the
 * views, starts an ad load and schedules a 1.5-second fallback. Whichever runs first, the ad's
 * onAdShow or that fallback, sets resultShown and calls showResultCard, and its fromAd argument
 * picks the time card or the features. An ad click either closes the page after a second or, when
 * features exist, sets pendingAnimate so that onResume slides the card out and back in. The page
 * listens for FeatureEvent posts through EventBus from initViews until onDestroy.
 */
package deep.super_.guardian.activity;

import android.animation.Animator;
import android.animation.ValueAnimator;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.base.battery.BatteryUtil;

import deep.super_.guardian.R;
import deep.super_.guardian.ad.AdManager;
import deep.super_.guardian.ad.AdViewConfig;
import deep.super_.guardian.model.event.FeatureEvent;
import deep.antivirus.guardian.settings.ActivityNav;
import deep.super_.guardian.task.TaskScheduler;
import deep.super_.guardian.util.NumberFormatUtils;
import deep.super_.guardian.util.ResourceUtils;
import deep.super_.guardian.util.ScreenUtils;
import deep.super_.guardian.util.StatisticsLogger;
import deep.super_.guardian.view.FeatureFillView;

import de.greenrobot.event.EventBus;

import java.util.concurrent.atomic.AtomicBoolean;

public class BatterySaveResultActivity extends LocalizedActivity {

    private AdManager adLoader;
    private long batteryTime;
    /**
     * Count returned by FeatureFillView.prepareContent. When it is zero, the time card is shown
     * instead of the features and an ad click closes the page.
     */
    private int featureCount;
    /**
     * Set by an ad click and consumed by the next onResume, so the card animation runs once the
     * user is back on this page.
     */
    private boolean pendingAnimate;
    /**
     * Id of the feature the user opened here, compared with the ids of incoming FeatureEvent
     * posts.
     */
    private int selectedFeature;
    private TextView timeText;
    private TextView tipText;
    // Set once the result card has been shown, either by the ad or by the timeout
    private AtomicBoolean resultShown = new AtomicBoolean(false);

    /**
     * Ad settings bound to this activity's decor view, whose callbacks drive the result card and
     * the exit path.
     */
    private class ResultAdView extends AdViewConfig {
        public ResultAdView(View adView, String fbKey, String admobKey, int admobType, String tag, boolean banner) {
            super(adView, fbKey, admobKey, admobType, tag, banner);
        }

        @Override
        public void onRefreshClicked() {
            adLoader.forceRefreshAD(true);
        }

        @Override
        public void onAdShow() {
            super.onAdShow();
            // If the fallback timer has already shown the card, a later ad show leaves it alone.
            // Otherwise the ad path shows the card with fromAd true, which means the time card.
            if (!resultShown.get()) {
                resultShown.set(true);
                showResultCard(true);
            }
        }

        @Override
        public int getAdmobHeight() {
            // Half the screen height, for example 960 px on a 1920 px tall screen.
            return ScreenUtils.getScreenHeight() / 2;
        }

        @Override
        public int getFbViewRes() {
            return R.layout.card_ad_fb_2;
        }

        @Override
        public void onAdClicked(boolean isFbAd) {
            if (featureCount > 0) {
                // The card is animated out when the user comes back from the ad
                pendingAnimate = true;
                BatterySaveResultActivity.this.findViewById(FeatureFillView.class, R.id.features).prepareAdView();
                return;
            }
            // With no features to show, the page closes one second after the click through
            // onFinish, so the back-destination check still runs.
            TaskScheduler.scheduleTaskOnUiThread(1000, new Runnable() {
                @Override
                public void run() {
                    BatterySaveResultActivity.this.onFinish();
                }
            });
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_battery_save_result);
        initViews();
        loadAd();
        scheduleDelayedShow();
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (pendingAnimate) {
            // Sliding the card out with delayShow true brings it back through
            // showResultCard(false), so features replace the time card after the user returns from
            // the ad.
            animateCardOut(true);
            pendingAnimate = false;
        }
    }

    private void initViews() {
        setPageTitle(R.string.activity_title_save_battery);
        timeText = (TextView) findViewById(R.id.time_text);
        tipText = (TextView) findViewById(R.id.time_desc);
        batteryTime = getIntent().getLongExtra("intent_data", 0);
        // Zero is the default when the extra is absent and means there is no estimate, so the hint
        // text is shown and the description is hidden.
        if (batteryTime == 0) {
            tipText.setVisibility(View.GONE);
            timeText.setText(R.string.analyzing_hint);
        } else {
            // The shown hours are availBatteryTime divided by 10 in integer math, plus a random 2
            // to 4. For example, a result of 85 gives 8, plus 3, so the text reads 11 followed by
            // the hour unit.
            timeText.setText(NumberFormatUtils.formatLocaleInteger((BatteryUtil.availBatteryTime(this, (int) batteryTime) / 10) + ((int) ((Math.random() * 3.0d) + 2.0d)))
                + ResourceUtils.getString(R.string.unit_time_hour));
        }
        // The listener records the chosen id, passes it on in the intent and closes this page
        // after starting the target.
        featureCount = findViewById(FeatureFillView.class, R.id.features).prepareContent(this, 8, shouldBackToMain(), new FeatureFillView.FeatureSelectListener() {
            @Override
            public void onFeatureSelected(int featID, Intent intent) {
                selectedFeature = featID;
                intent.putExtra(FeatureFillView.EXTRA_FEATURE_ID, featID);
                startActivity(intent);
                finish();
            }
        });
        // The check keeps a repeated call from registering this subscriber a second time.
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this);
        }
    }

    private void loadAd() {
        // The whole decor view is handed over as the ad container. Clicks do not refresh the ad
        // automatically; only onRefreshClicked forces a refresh.
        adLoader = new AdManager(new ResultAdView(getWindow().getDecorView(), "", "ca-app-pub-XXXXXXXXXXXXXXXX/XXXXXXXXXX", 2, "", false));
        adLoader.setRefreshWhenClicked(false);
        adLoader.refreshAD();
    }

    @Override
    public void onBackPressed() {
        onFinish();
    }

    public void onFinish() {
        // The back destination is opened only when the main screen is not already active and
        // shouldBackToMain allows it. Otherwise finishing simply returns to whatever lies below.
        if (!MainActivity.isActive && shouldBackToMain()) {
            startActivity(ActivityNav.getBackDestIntent(this));
        }
        finish();
        // Ends the timed event that logActivity started, so the logged duration covers the stay on
        // this page.
        StatisticsLogger.endTimedEvent("结果页停留时间");
    }

    @Override
    protected void logActivity() {
        StatisticsLogger.logEvent("结果页停留时间", true);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().unregister(this);
        }
        adLoader = null;
    }

    private void scheduleDelayedShow() {
        // This fallback shows the card after 1.5 seconds if no ad has appeared, with fromAd false,
        // and lets the feature view prepare its ad slot.
        TaskScheduler.scheduleTaskOnUiThread(1500, new Runnable() {
            @Override
            public void run() {
                if (!resultShown.get()) {
                    resultShown.set(true);
                    showResultCard(false);
                    findViewById(FeatureFillView.class, R.id.features).prepareAdView();
                }
            }
        });
    }

    private void animateCardOut(final boolean delayShow) {
        // Slides the card from where it rests, just under the header at its top margin
        // (translation 0), down by the screen height, off screen.
        ValueAnimator va = ValueAnimator.ofInt(new int[]{0, ScreenUtils.getScreenHeight()});
        va.setDuration(1000);
        va.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                findViewById(R.id.card).setVisibility(View.VISIBLE);
                // Each frame makes the card visible and sets its translation with a zero-duration
                // animation, so the card follows the animator value directly.
                findViewById(R.id.card).animate().translationY(((Integer) animation.getAnimatedValue()).intValue()).setDuration(0).start();
            }
        });
        va.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationEnd(Animator animation) {
                if (delayShow) {
                    // Only the onResume path passes true, which makes the card slide back up after
                    // it has left the screen.
                    showResultCard(false);
                }
            }

            @Override
            public void onAnimationStart(Animator animation) {
            }

            @Override
            public void onAnimationCancel(Animator animation) {
            }

            @Override
            public void onAnimationRepeat(Animator animation) {
            }
        });
        va.setStartDelay(100);
        va.start();
    }

    private void showResultCard(final boolean fromAd) {
        RelativeLayout card = (RelativeLayout) findViewById(R.id.card);
        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) card.getLayoutParams();
        // The card rests at this top margin, where animateCardOut starts.
        params.topMargin = findViewById(R.id.head).getBottom() + ScreenUtils.dp2Px(16);
        card.setLayoutParams(params);
        // The time card fills the space below the header minus 112 dp. For example, a 1920 px
        // screen at 3x density with a 200 px header gives 1920 - 336 - 200 = 1384 px.
        findViewById(R.id.time_card).getLayoutParams().height = (ScreenUtils.getScreenHeight() - ScreenUtils.dp2Px(112)) - findViewById(R.id.head).getHeight();
        // The translation runs from a full screen height below its resting place up to 0 over one
        // second, after a 100 ms delay.
        ValueAnimator va = ValueAnimator.ofInt(new int[]{ScreenUtils.getScreenHeight(), 0});
        va.setDuration(1000);
        va.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                findViewById(R.id.card).setVisibility(View.VISIBLE);
                findViewById(R.id.card).animate().translationY(((Integer) animation.getAnimatedValue()).intValue()).setDuration(0).start();
            }
        });
        va.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationEnd(Animator animation) {
            }

            @Override
            public void onAnimationStart(Animator animation) {
                // The content is chosen when the slide starts. The time card is shown for
                // ad-driven shows or when there are no features. Otherwise the features are shown
                // and their display is logged.
                if (fromAd || featureCount == 0) {
                    findViewById(R.id.time_card).setVisibility(View.VISIBLE);
                    findViewById(FeatureFillView.class, R.id.features).setVisibility(View.GONE);
                    return;
                }
                findViewById(FeatureFillView.class, R.id.features).setVisibility(View.VISIBLE);
                findViewById(R.id.time_card).setVisibility(View.GONE);
                StatisticsLogger.logEvent("导量-省电结果页显示");
                if (findViewById(FeatureFillView.class, R.id.features).hasShowSmartLock()) {
                    StatisticsLogger.logEvent("显示SmartLock开启卡片");
                }
            }

            @Override
            public void onAnimationCancel(Animator animation) {
            }

            @Override
            public void onAnimationRepeat(Animator animation) {
            }
        });
        va.setStartDelay(100);
        va.start();
    }

    public void onEventMainThread(FeatureEvent fe) {
        // Closes the page only for a nonzero id that matches the feature chosen here, when the
        // event is not yet handled and the page is not already finishing.
        if (fe.featureId != 0 && selectedFeature == fe.featureId && !isFinishing() && !fe.handled) {
            finish();
        }
    }
}
