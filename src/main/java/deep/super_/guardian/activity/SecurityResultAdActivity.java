/*
 * Security scan result page that slides a card up from the bottom holding either an ad or a
 * FeatureFillView of suggested features. onCreate requests the ad and arms a 1.5 second fallback.
 * Whichever of onAdShow or the fallback runs first wins the adShown flag and calls slideCardOut:
 * the ad path shows the ad view, and the fallback shows the feature view when features exist.
 * After an ad click with features available, the next onResume plays slideCardIn, then slides the
 * card back up showing the features; with no features the page exits a second later. Picking a
 * feature opens it and finishes this page.
 */
package deep.super_.guardian.activity;

import android.animation.Animator;
import android.animation.ValueAnimator;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.RelativeLayout;

import deep.super_.guardian.R;
import deep.super_.guardian.model.event.FeatureEvent;
import deep.super_.guardian.ad.AdManager;
import deep.super_.guardian.ad.AdViewConfig;
import deep.super_.guardian.task.TaskScheduler;
import deep.super_.guardian.util.ScreenUtils;
import deep.super_.guardian.util.StatisticsLogger;
import deep.antivirus.guardian.settings.ActivityNav;
import deep.antivirus.guardian.settings.FontUtils;
import deep.super_.guardian.view.FeatureFillView;

import de.greenrobot.event.EventBus;

import java.util.concurrent.atomic.AtomicBoolean;

public class SecurityResultAdActivity extends LocalizedActivity {
    private AdManager adManager;
    private View cardView;
    private int featureCount;
    /**
     * Index of the last picked feature; a FeatureEvent for the same non-zero id closes the page.
     */
    private int selectedFeature;
    /**
     * Set by an ad click so that the next onResume replays the card animation once.
     */
    private boolean pendingSlideIn;
    /**
     * One-shot gate shared by onAdShow and the fallback task, so only the first of them slides the
     * card out.
     */
    private AtomicBoolean adShown = new AtomicBoolean(false);

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_security_ad_result);
        initViews();
        ActivityNav.resetHotDotInfo(16);
        scheduleAdFallback();
    }

    @Override
    protected void logActivity() {
        StatisticsLogger.logEvent("结果页停留时间", true);
    }

    @Override
    public void onBackPressed() {
        exitScreen();
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (pendingSlideIn) {
            slideCardIn(true);
            pendingSlideIn = false;
        }
    }

    private void initViews() {
        setPageTitle(R.string.result_page_title);
        cardView = findViewById(R.id.ad_card_view);

        adManager = new AdManager(new SecurityAdListener(getWindow().getDecorView(), "",
                "YOUR_ADMOB_SECURITY_RESULT_AD_UNIT_ID", 2, "", false));
        // Clicking the ad does not trigger a refresh.
        adManager.setRefreshWhenClicked(false);
        adManager.refreshAD();
        FontUtils.setFontTypeTransation(getWindow().getDecorView(), new int[]{R.id.security_ad_result_text});

        // prepareContent returns how many feature cards it can offer; the feature id defaults to
        // 64 when the intent has none. A count of 0 makes slideCardOut show the ad view and makes
        // ad clicks exit the page.
        featureCount = findViewById(FeatureFillView.class, R.id.feature_fill_view).prepareContent(this,
                getIntent().getIntExtra(FeatureFillView.EXTRA_FEATURE_ID, 64), shouldBackToMain(), new FeatureFillView.FeatureSelectListener() {
                    @Override
                    public void onFeatureSelected(int index, Intent intent) {
                        selectedFeature = index;
                        intent.putExtra(FeatureFillView.EXTRA_FEATURE_ID, index);
                        startActivity(intent);
                        finish();
                    }
                });

        if (!EventBus.getDefault().isRegistered(this))
            EventBus.getDefault().register(this);
    }

    private void exitScreen() {
        if (!MainActivity.isActive && shouldBackToMain()) {
            startActivity(ActivityNav.getBackDestIntent(this));
        }
        finish();
        StatisticsLogger.endTimedEvent("结果页停留时间");
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().unregister(this);
        }
        adManager = null;
    }

    private class SecurityAdListener extends AdViewConfig {
        public SecurityAdListener(View adView, String fbKey, String admobKey, int admobType, String tag, boolean banner) {
            super(adView, fbKey, admobKey, admobType, tag, banner);
        }

        @Override
        public void onRefreshClicked() {
            adManager.forceRefreshAD(true);
        }

        @Override
        public void onAdShow() {
            super.onAdShow();
            if (adShown.compareAndSet(false, true)) {
                slideCardOut(true);
            }
        }


        @Override
        public int getAdmobHeight() {
            // Requests an ad half the screen height, for example 960px on a 1920px screen.
            return ScreenUtils.getScreenHeight() / 2;
        }

        @Override
        public void onAdClicked(boolean isFacebook) {
            // With features, pendingSlideIn makes onResume replay the card and the fill view is
            // made ready; without features, the page leaves after 1000 ms.
            if (featureCount > 0) {
                pendingSlideIn = true;
                findViewById(FeatureFillView.class, R.id.feature_fill_view).prepareAdView();
            } else {
                TaskScheduler.scheduleTaskOnUiThread(1000, new Runnable() {
                    @Override
                    public void run() {
                        exitScreen();
                    }
                });
            }
        }

        @Override
        public int getFbViewRes() {
            return R.layout.facebook_ad_layout_e;
        }
    }

    private void scheduleAdFallback() {
        // If no ad has shown within 1500 ms, the feature card is shown instead, and the
        // compareAndSet stops a later onAdShow from sliding the card again.
        TaskScheduler.scheduleTaskOnUiThread(1500, new Runnable() {
            @Override
            public void run() {
                if (adShown.compareAndSet(false, true)) {
                    slideCardOut(false);
                    findViewById(FeatureFillView.class, R.id.feature_fill_view).prepareAdView();
                }
            }
        });
    }

    private void slideCardIn(final boolean shouldShowFeatureView) {
        // Moves the card from just under the scan result down to the screen bottom. With the
        // result ending at 600px, 16dp = 32px at density 2 and a 1920px screen, translationY runs
        // from 632 to 1920 over 1000ms, after a 100ms delay.
        final int startPos = findViewById(R.id.scan_result_layout).getBottom() + ScreenUtils.dp2Px(16);
        final int endPos = ScreenUtils.getScreenHeight();
        final ValueAnimator animator = ValueAnimator.ofInt(startPos, endPos);
        animator.setDuration(1000);
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                findViewById(R.id.ad_card_view).setVisibility(View.VISIBLE);
                int animatedValue = (Integer) animation.getAnimatedValue();
                findViewById(R.id.ad_card_view).animate().translationY(animatedValue).setDuration(0).start();
            }
        });
        animator.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animator) {

            }

            @Override
            public void onAnimationRepeat(Animator animator) {

            }

            @Override
            public void onAnimationEnd(Animator animator) {
                // With true, as onResume passes, the card then slides back up via
                // slideCardOut(false), which shows the feature view.
                if (shouldShowFeatureView) {
                    slideCardOut(false);
                }
            }

            @Override
            public void onAnimationCancel(Animator animator) {

            }
        });
        animator.setStartDelay(100);
        animator.start();
    }

    private void slideCardOut(final boolean shouldShowFeatureView) {
        // Pins the card below the scan result and sizes the ad area to the space left: on a 1920px
        // screen at density 2 with a 500px result, the height is 1920 - 224 - 500 = 1196px.
        RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) findViewById(R.id.ad_card_view).getLayoutParams();
        lp.topMargin = findViewById(R.id.scan_result_layout).getBottom() + ScreenUtils.dp2Px(16);
        findViewById(R.id.ad_card_view).setLayoutParams(lp);
        findViewById(R.id.ad_view).getLayoutParams().height = ScreenUtils.getScreenHeight() - ScreenUtils.dp2Px(112) - findViewById(R.id.scan_result_layout).getHeight();

        final int startPos = ScreenUtils.getScreenHeight();
        final int endPos = 0;
        // Slides the card from a full screen height below its place up to translation 0.
        final ValueAnimator animator = ValueAnimator.ofInt(startPos, endPos);
        animator.setDuration(1000);
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                findViewById(R.id.ad_card_view).setVisibility(View.VISIBLE);
                int animatedValue = (Integer) animation.getAnimatedValue();
                findViewById(R.id.ad_card_view).animate().translationY(animatedValue).setDuration(0).start();
            }
        });
        animator.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animator) {
                // The content is chosen at the start of the slide: the ad view when requested or
                // when no features exist, otherwise the feature view, which is also logged as
                // shown.
                if (shouldShowFeatureView || 0 == featureCount) {
                    findViewById(R.id.ad_view).setVisibility(View.VISIBLE);
                    findViewById(R.id.feature_fill_view).setVisibility(View.GONE);
                } else {
                    findViewById(R.id.feature_fill_view).setVisibility(View.VISIBLE);
                    findViewById(R.id.ad_view).setVisibility(View.GONE);
                    StatisticsLogger.logEvent("导量-安全扫描结果页显示");
                    if (findViewById(FeatureFillView.class, R.id.feature_fill_view).hasShowSmartLock()) {
                        StatisticsLogger.logEvent("显示SmartLock开启卡片");
                    }
                }
            }

            @Override
            public void onAnimationRepeat(Animator animator) {

            }

            @Override
            public void onAnimationEnd(Animator animator) {
            }

            @Override
            public void onAnimationCancel(Animator animator) {

            }
        });
        animator.setStartDelay(100);
        animator.start();
    }

    public void onEventMainThread(FeatureEvent e) {
        // Ignores id 0 and events for other features, and leaves alone a handled event or a page
        // that is already finishing.
        if (0 != e.featureId && selectedFeature == e.featureId) {
            if (!isFinishing() && !e.handled) {
                finish();
            }
        }
    }
}
