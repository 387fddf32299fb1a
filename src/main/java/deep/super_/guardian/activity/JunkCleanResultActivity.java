/*
 * Shows the result of a junk clean and then slides up a bottom panel that holds either feature
 * suggestions or an ad. Whichever comes first decides which one is shown: the 1.5 s timer in
 * scheduleResultReveal or the ad's onAdShow. adShown keeps the second caller from running
 * showFeatureCard again. When an ad is clicked, showPending makes onResume slide the panel out and
 * back in with the feature cards. Choosing a feature, or a FeatureEvent that matches the chosen
 * one, finishes the page.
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
import deep.antivirus.guardian.settings.FontUtils;
import deep.antivirus.guardian.settings.ActivityNav;
import deep.super_.guardian.ad.AdManager;
import deep.super_.guardian.ad.AdViewConfig;
import deep.super_.guardian.model.event.FeatureEvent;
import deep.super_.guardian.task.TaskScheduler;
import deep.super_.guardian.util.NumberFormatUtils;
import deep.super_.guardian.util.ScreenUtils;
import deep.super_.guardian.util.StatisticsLogger;
import deep.super_.guardian.view.FeatureFillView;

import de.greenrobot.event.EventBus;

import java.util.concurrent.atomic.AtomicBoolean;

public class JunkCleanResultActivity extends LocalizedActivity {

	/**
	 * Set by an ad click when features exist, and consumed once in onResume.
	 */
	private boolean showPending;
	/**
	 * Marks that the panel has been revealed, either by the timer or by the ad.
	 */
	private AtomicBoolean adShown = new AtomicBoolean(false);
	private Context context;
	private AdManager adManager;
	private long junkSize;
	/**
	 * Id of the feature the user picked; 0 until a pick is made, which matches no event because
	 * onEventMainThread ignores id 0.
	 */
	private int featureId;
	/**
	 * Number of feature cards prepared; 0 means the panel can only show the ad.
	 */
	private int featureCount;

	@Override
	protected final void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.junk_clean_result);

		initViews();
		ActivityNav.resetHotDotInfo(1);

		// Must run after initViews, because the reveal reads featureCount and the views laid out
		// there.
		scheduleResultReveal();
	}

	@Override
	protected void onResume() {
		super.onResume();
		if (showPending) {
			slideOutPanel(true);
			showPending = false;
		}
	}

	@Override
	public void onBackPressed() {
		finishWithReport();
	}

	@Override
	protected void logActivity() {
		// Starts a timed statistics event; finishWithReport and the feature-selection callback end
		// it.
		StatisticsLogger.logEvent("结果页停留时间", true);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (EventBus.getDefault().isRegistered(this)) {
			// Unregisters only if registered, which matches the guarded register in initViews.
			EventBus.getDefault().unregister(this);
		}
		adManager = null;
	}

	private void initViews() {
		context = this;
		junkSize = getIntent().getLongExtra("intent_data", 0);
		setPageTitle(R.string.intelligent_boost);
		// A missing extra defaults to 0, which shows the nice-speed text instead of a size.
		if (junkSize <= 0) {
			findViewById(TextView.class, R.id.use_title).setText(getResources().getString(R.string.nice_speed));
		} else {
			findViewById(TextView.class, R.id.use_title)
					.setText(getResources().getString(R.string.available_ram) + ": " + NumberFormatUtils.formatFileSize(this, junkSize, true, "0B"));
		}

		adManager = new AdManager(new JunkAdView(getWindow().getDecorView(), "", "ca-app-pub-0000000000000000/0000000000", 2, "", false));
		adManager.setRefreshWhenClicked(false);
		adManager.refreshAD();
		FontUtils.setFontTypeTransation(getWindow().getDecorView(), new int[] { R.id.interstital_ad_subtitle });
		featureCount = findViewById(FeatureFillView.class, R.id.used_feature_fill_container).prepareContent(this,
				1, shouldBackToMain(), new FeatureFillView.FeatureSelectListener() {
					@Override
					public void onFeatureSelected(int featureId, Intent intent) {
						// Saved so that onEventMainThread can recognise events for this feature.
						JunkCleanResultActivity.this.featureId = featureId;
						intent.putExtra(FeatureFillView.EXTRA_FEATURE_ID, featureId);
						startActivity(intent);
						// Finishes right after starting the feature and ends the timed event.
						finish();
						StatisticsLogger.endTimedEvent("结果页停留时间");
					}
				});
		if (!EventBus.getDefault().isRegistered(this)) {
			EventBus.getDefault().register(this);
		}
	}

	private void finishWithReport() {
		if (!MainActivity.isActive && shouldBackToMain()) {
			Intent backToMain = ActivityNav.getBackDestIntent(this);
			startActivity(backToMain);
		}
		finish();
		StatisticsLogger.endTimedEvent("结果页停留时间");
	}

	private void scheduleResultReveal() {
		TaskScheduler.scheduleTaskOnUiThread(1500, new Runnable() {
			@Override
			public void run() {
				// Runs only if the ad has not already revealed the panel.
				if (!adShown.get()) {
					adShown.set(true);
					showFeatureCard(false);
					findViewById(FeatureFillView.class, R.id.used_feature_fill_container).prepareAdView();
				}
			}
		});
	}

	private void slideOutPanel(final boolean showAfter) {
		// Moves the panel down from 0 to the distance between the shortcut container's bottom plus
		// 16 dp and the screen bottom, which takes it off screen.
		ValueAnimator va = ValueAnimator.ofInt(0, ScreenUtils.getScreenHeight() - findViewById(R.id.charging_shortcut_container).getBottom() - ScreenUtils.dp2Px(16));
		va.setDuration(1000);
		va.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
			@Override
			public void onAnimationUpdate(ValueAnimator animation) {
				findViewById(R.id.used_feature_fill_rl).setVisibility(View.VISIBLE);
				int value = (int) animation.getAnimatedValue();
				findViewById(R.id.used_feature_fill_rl).animate().translationY(value).setDuration(0).start();
			}
		});
		va.addListener(new Animator.AnimatorListener() {
			@Override
			public void onAnimationStart(Animator animation) {

			}

			@Override
			public void onAnimationRepeat(Animator animation) {

			}

			@Override
			public void onAnimationEnd(Animator animation) {
				if (showAfter)
					showFeatureCard(false);
			}

			@Override
			public void onAnimationCancel(Animator animation) {

			}
		});
		va.setStartDelay(100);
		va.start();
	}

	private void showFeatureCard(final boolean fromAd) {

		final RelativeLayout usedFeatureFillRl = (RelativeLayout) findViewById(R.id.used_feature_fill_rl);
		RelativeLayout.LayoutParams flp = (RelativeLayout.LayoutParams) usedFeatureFillRl.getLayoutParams();
		// Places the panel 16 dp below the shortcut container.
		flp.topMargin = findViewById(R.id.charging_shortcut_container).getBottom() + ScreenUtils.dp2Px(16);
		usedFeatureFillRl.setLayoutParams(flp);

		ValueAnimator va = ValueAnimator.ofInt(ScreenUtils.getScreenHeight(), 0);
		va.setDuration(1000);
		// Gives the ad area the screen height minus 112 dp minus the shortcut container's height.
		findViewById(R.id.ad_view_wrapper).getLayoutParams().height = ScreenUtils.getScreenHeight() - ScreenUtils.dp2Px(112)
				- findViewById(R.id.charging_shortcut_container).getHeight();

		va.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
			@Override
			public void onAnimationUpdate(ValueAnimator animation) {
				findViewById(R.id.used_feature_fill_rl).setVisibility(View.VISIBLE);
				final int value = (int) animation.getAnimatedValue();
				findViewById(R.id.used_feature_fill_rl).animate().translationY(value).setDuration(0).start();
			}
		});
		va.addListener(new Animator.AnimatorListener() {
			@Override
			public void onAnimationStart(Animator animation) {
				// Feature cards win only on the timer path and only when some exist; otherwise the
				// ad wrapper is shown.
				if (!fromAd && featureCount != 0) {
					findViewById(FeatureFillView.class, R.id.used_feature_fill_container).setVisibility(View.VISIBLE);
					findViewById(R.id.ad_view_wrapper).setVisibility(View.GONE);
					StatisticsLogger.logEvent("导量-垃圾清理结果页显示");
					if (findViewById(FeatureFillView.class, R.id.used_feature_fill_container).hasShowSmartLock()) {
						StatisticsLogger.logEvent("显示SmartLock开启卡片");
					}
				} else {
					findViewById(R.id.ad_view_wrapper).setVisibility(View.VISIBLE);
					findViewById(FeatureFillView.class, R.id.used_feature_fill_container).setVisibility(View.GONE);
				}
			}

			@Override
			public void onAnimationRepeat(Animator animation) {

			}

			@Override
			public void onAnimationEnd(Animator animation) {

			}

			@Override
			public void onAnimationCancel(Animator animation) {

			}
		});
		va.setStartDelay(100);
		va.start();
	}

	public void onEventMainThread(FeatureEvent event) {
		if (event.featureId != 0) {
			// Finishes only for the feature this page launched, and only if no other receiver has
			// already handled the event.
			if (featureId == event.featureId && !isFinishing() && !event.handled) {
				finish();
			}
		}
	}

	private class JunkAdView extends AdViewConfig {

		public JunkAdView(View adView, String fbKey, String admobKey, int admobType, String tag, boolean banner) {
			super(adView, fbKey, admobKey, admobType, tag, banner);
		}

		@Override
		public void onRefreshClicked() {
			adManager.forceRefreshAD(true);
		}

		@Override
		public void onAdShow() {
			super.onAdShow();
			// Reveals the panel with the ad only if the 1.5 s timer has not already revealed it.
			if (!adShown.get()) {
				adShown.set(true);
				showFeatureCard(true);
			}
		}

		@Override
		public int getAdmobHeight() {
			// The ad is half the screen height.
			return ScreenUtils.getScreenHeight() / 2;
		}

		@Override
		public void onAdClicked(boolean isFacebook) {
			// With features present, onResume will slide the panel out and back in with feature
			// cards; without them, the page closes 1 s after the click.
			if (featureCount > 0) {
				showPending = true;
				findViewById(FeatureFillView.class, R.id.used_feature_fill_container).prepareAdView();
			} else {
				TaskScheduler.scheduleTaskOnUiThread(1000, new Runnable() {
					@Override
					public void run() {
						finishWithReport();
					}
				});
			}

		}

		@Override
		public int getFbViewRes() {
			return R.layout.fb_ad_container;
		}
	}
}
