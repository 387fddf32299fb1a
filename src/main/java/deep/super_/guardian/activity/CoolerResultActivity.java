/*
 * Shows the cooling result: the temperature passed in the intent, then a panel that slides up from
 * the bottom holding either a loaded ad or feature cards. An AdManager starts loading on creation,
 * and a 1.5-second timer races with the ad listener's onAdShow. The shared adShown flag lets only
 * the first of them run slideIn, which receives true when an ad arrived. Clicking an ad either
 * sets pendingReveal, so onResume replays the panel through slideOut, or exits after a second when
 * there are no features. The activity registers on EventBus and finishes itself when a
 * FeatureEvent for the feature it launched comes back unhandled.
 */
package deep.super_.guardian.activity;

import android.animation.Animator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import deep.super_.guardian.R;
import deep.antivirus.guardian.settings.ActivityNav;
import deep.super_.guardian.util.StatisticsLogger;
import deep.super_.guardian.util.ScreenUtils;
import deep.super_.guardian.util.ResourceUtils;
import deep.super_.guardian.view.FeatureFillView;
import deep.super_.guardian.model.event.FeatureEvent;
import deep.super_.guardian.task.TaskScheduler;
import deep.super_.guardian.ad.AdManager;
import deep.super_.guardian.ad.AdViewConfig;

import de.greenrobot.event.EventBus;

import java.util.Locale;
import java.util.concurrent.atomic.AtomicBoolean;

public class CoolerResultActivity extends LocalizedActivity {

    private AdManager adManager;
    private View adContainer;
    private TextView temperatureText;
    private TextView hintText;
    private Context context;
    private long temperature;
    /**
     * Set when an ad is clicked while feature cards exist, and consumed on the next onResume.
     */
    private boolean pendingReveal;
    /**
     * Set by whichever comes first, the reveal timer or the first ad display, so the panel slides
     * in only once from those two paths.
     */
    private AtomicBoolean adShown = new AtomicBoolean(false);
    /**
     * Feature id last chosen from the cards, matched against incoming FeatureEvents.
     */
    private int selectedFeature;
    /**
     * Number of cards prepareContent produced; zero makes slideIn show the plain content view and
     * makes an ad click exit the screen.
     */
    private int featureCount;

    @Override
    protected final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.cooler_result_layout);
        initViews();
        scheduleReveal();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // On returning from an ad click, the panel slides down off screen and then back up with
        // the feature cards; clearing the flag keeps this to one replay per click.
        if (pendingReveal) {
            slideOut(true);
            pendingReveal = false;
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Unregisters only if registered, matching the guarded register in initViews.
        if (EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().unregister(this);
        }
        adManager = null;
    }

    @Override
    public void onBackPressed() {
        // Back goes through exitResult so the back-destination screen and the timed event are
        // handled.
        exitResult();
    }

    @Override
    protected void logActivity() {
        StatisticsLogger.logEvent("结果页停留时间", true);
    }

    private void initViews() {
        context = this;
        // Temperature defaults to 0 when the extra is missing.
        temperature = getIntent().getLongExtra("intent_data", 0L);
        adContainer = findViewById(R.id.temp_ad_container);
        temperatureText = (TextView)findViewById(R.id.temperature_text);
        hintText = (TextView)findViewById(R.id.temp_hint_text);
        // A positive value shows as digits plus a degree sign, so 42 gives 42℃. Zero is then
        // replaced by the zero message with the hint hidden, while a negative value leaves the
        // text empty and the hint visible.
        temperatureText.setText(temperature > 0 ? String.format(Locale.getDefault(), "%d", temperature) + "℃" : "");
        if (temperature == 0) {
            temperatureText.setText(ResourceUtils.getString(R.string.cooler_temperature_zero));
            hintText.setVisibility(View.GONE);
        } else {
            hintText.setVisibility(View.VISIBLE);
            hintText.setText(ResourceUtils.getString(R.string.cooler_hint));
        }
        setPageTitle(R.string.cooler_title);

        adManager = new AdManager(new ResultAdListener(getWindow().getDecorView(), "", "ca-app-pub-XXXXXXXXXXXXXXXX/XXXXXXXXXX", 2, "", false));
        // 5*60*1000 ms is five minutes between ad refreshes.
        adManager.setRefreshInterval(5*60*1000L);
        adManager.setRefreshWhenClicked(false);
        adManager.refreshAD();

        findViewById(R.id.temp_ad_container).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if(adManager.performClick()) {
                }
            }
        });

        // prepareContent builds the feature cards and returns how many it made. Choosing a card
        // launches its intent tagged with the feature id and closes this screen.
        featureCount = findViewById(FeatureFillView.class, R.id.feature_fill_view).prepareContent(this, 16,
                shouldBackToMain(), new FeatureFillView.FeatureSelectListener() {
                    @Override
                    public void onFeatureSelected(int feature, Intent intent) {
                        selectedFeature = feature;
                        intent.putExtra(FeatureFillView.EXTRA_FEATURE_ID, feature);
                        startActivity(intent);
                        finish();
                    }
                });
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this);
        }
    }

    private void exitResult() {
        // The back-destination screen opens only when MainActivity is not active and
        // shouldBackToMain allows it, so the user lands somewhere once this screen finishes.
        if(!MainActivity.isActive && shouldBackToMain()) {
            startActivity(ActivityNav.getBackDestIntent(this));
        }
        finish();
        // Ends the timed event started by logActivity.
        StatisticsLogger.endTimedEvent("结果页停留时间");
    }

    private void scheduleReveal() {
        // If no ad has shown within 1500 ms, the panel slides in with feature content instead, and
        // the feature ad view is prepared.
        TaskScheduler.scheduleTaskOnUiThread(1500, new Runnable() {
            @Override
            public void run() {
                if(!adShown.get()) {
                    adShown.set(true);
                    slideIn(false);
                    findViewById(FeatureFillView.class, R.id.feature_fill_view).prepareAdView();
                }
            }
        });
    }

    /**
     * Animates the ad container's translationY from just below the temperature block (its bottom
     * plus 16dp) down to the screen height over one second, after a 100 ms delay, pushing the
     * panel off screen. When showAd is true, the end of the animation calls slideIn(false), so the
     * panel returns with the feature cards.
     */
    private void slideOut(final boolean showAd) {

        ValueAnimator animator = ValueAnimator.ofInt(findViewById(R.id.temp_temperature_layout).getBottom() + ScreenUtils.dp2Px(16), ScreenUtils.getScreenHeight());

        animator.setDuration(1000);
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                // Each frame forces the container visible and jumps it to the animated offset with
                // a zero-duration view animation.
                findViewById(R.id.temp_ad_container).setVisibility(View.VISIBLE);
                int translationY = (int) animation.getAnimatedValue();
                findViewById(R.id.temp_ad_container).animate().translationY(translationY).setDuration(0).start();
            }
        });
        animator.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                if (showAd) {
                    slideIn(false);
                }
            }

            @Override
            public void onAnimationCancel(Animator animation) {
            }

            @Override
            public void onAnimationRepeat(Animator animation) {
            }
        });
        animator.setStartDelay(100);
        animator.start();
    }

    private void slideIn(final boolean adLoaded) {
        RelativeLayout temp_ad_container = (RelativeLayout) findViewById(R.id.temp_ad_container);
        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams)temp_ad_container.getLayoutParams();
        // Pins the panel's top margin just under the temperature block before animating.
        params.topMargin = findViewById(R.id.temp_temperature_layout).getBottom() + ScreenUtils.dp2Px(16);
        temp_ad_container.setLayoutParams(params);

        // Content height fills what remains of the screen: a 1920 px screen where 112dp is 336 px
        // and the temperature block is 400 px leaves 1920 - 336 - 400 = 1184 px.
        findViewById(R.id.scroll_content_layout).getLayoutParams().height = ScreenUtils.getScreenHeight() - ScreenUtils.dp2Px(112) - findViewById(R.id.temp_temperature_layout).getHeight();

        // Translation runs from a full screen height down to 0, so the panel rises from below into
        // its margin position.
        ValueAnimator animator = ValueAnimator.ofInt(ScreenUtils.getScreenHeight(), 0);
        animator.setDuration(1000);
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                findViewById(R.id.temp_ad_container).setVisibility(View.VISIBLE);
                int translationY = (int) animation.getAnimatedValue();
                findViewById(R.id.temp_ad_container).animate().translationY(translationY).setDuration(0).start();
            }
        });
        animator.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {
                // Feature cards are shown only when no ad was loaded and there are features to offer
                if(adLoaded || featureCount == 0) {
                    findViewById(R.id.scroll_content_layout).setVisibility(View.VISIBLE);
                    findViewById(R.id.feature_fill_view).setVisibility(View.GONE);
                } else {
                    findViewById(R.id.feature_fill_view).setVisibility(View.VISIBLE);
                    findViewById(R.id.scroll_content_layout).setVisibility(View.GONE);
                    StatisticsLogger.logEvent("导量-降温页面结果页显示");
                    if (findViewById(FeatureFillView.class, R.id.feature_fill_view).hasShowSmartLock()) {
                        StatisticsLogger.logEvent("显示SmartLock开启卡片");
                    }
                }
            }

            @Override
            public void onAnimationEnd(Animator animation) {
            }

            @Override
            public void onAnimationCancel(Animator animation) {
            }

            @Override
            public void onAnimationRepeat(Animator animation) {
            }
        });
        animator.setStartDelay(100);
        animator.start();
    }

    /**
     * Ad callbacks bound to this screen; the view passed in is the whole window's decor view.
     */
    private class ResultAdListener extends AdViewConfig {

        public ResultAdListener(View adView, String fbKey, String admobKey, int admobType, String tag, boolean banner) {
            super(adView, fbKey, admobKey, admobType, tag, banner);
        }

        @Override
        public void onRefreshClicked() {
            // A refresh request forces a new ad load.
            adManager.forceRefreshAD(true);
        }

        @Override
        public void onAdShow() {
            super.onAdShow();
            // If the first ad display beats the reveal timer, it slides the panel in showing the
            // ad.
            if (!adShown.get()) {
                adShown.set(true);
                slideIn(true);
            }
        }

        @Override
        public int getAdmobHeight() {
            // AdMob ads are given half the screen height.
            return ScreenUtils.getScreenHeight() / 2;
        }

        @Override
        public void onAdClicked(boolean isFb) {
            // With feature cards available, the reveal is deferred to onResume; otherwise the
            // screen closes one second after the click.
            if (featureCount > 0) {
                pendingReveal = true;
                findViewById(FeatureFillView.class, R.id.feature_fill_view).prepareAdView();
            } else {
                TaskScheduler.scheduleTaskOnUiThread(1000, new Runnable() {
                    @Override
                    public void run() {
                        exitResult();
                    }
                });
            }
        }

        @Override
        public int getFbViewRes() {
            return R.layout.cooler_fb_ad;
        }
    }

    /**
     * EventBus delivers this on the main thread because of the method's name. It closes the screen
     * only for a nonzero feature id equal to the one this screen launched, when the event was not
     * handled and the activity is not already finishing.
     */
    public void onEventMainThread(FeatureEvent featureEvent) {
        if (featureEvent.featureId != 0 && selectedFeature == featureEvent.featureId) {
            if (!isFinishing() && !featureEvent.handled) {
                finish();
            }
        }
    }
}
