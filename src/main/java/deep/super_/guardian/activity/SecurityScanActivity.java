/*
 * Runs a scan screen that starts a ScanController for the scan type given in the intent, half a
 * second after creation. The scanner's listener stores each action's result in a SparseArray keyed
 * by action type and refreshes the list adapter. It also restarts a timer that counts the
 * displayed percentage toward the scanner's own percentage. When the last action reports,
 * showResult records timestamps and collects the results. It then either animates a no-problem
 * result before opening the ad result screen, or opens the full result screen at once. Looping
 * background audio and an interstitial ad go with the scan, and onFinish is the shared exit for
 * back presses and navigation.
 */
package deep.super_.guardian.activity;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;
import com.nigcksi.adservice.R;

import deep.super_.guardian.task.TaskScheduler;
import deep.super_.guardian.task.scan.ScanCallbacks;
import deep.super_.guardian.task.scan.ScanController;
import deep.super_.guardian.log.Logger;
import deep.super_.guardian.model.event.FeatureEvent;
import deep.super_.guardian.model.pojo.ScanActionResult;
import deep.super_.guardian.model.pojo.SecurityProblemInfo;
import deep.antivirus.guardian.settings.ActivityNav;
import deep.antivirus.guardian.settings.FontUtils;
import deep.antivirus.guardian.settings.Prefs;
import deep.super_.guardian.util.AppConfig;
import deep.super_.guardian.util.IntentHelper;
import deep.super_.guardian.util.NumberFormatUtils;
import deep.super_.guardian.util.ResourceUtils;
import deep.super_.guardian.view.FeatureFillView;
import deep.super_.guardian.view.ViewFinder;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;
import java.util.List;

/**
 * 安全扫描
 */
public class SecurityScanActivity extends LocalizedActivity {

	/** 扫描结果 列表 */
	private SparseArray<ScanActionResult> scanResults = new SparseArray<ScanActionResult>();
	/** 扫描控制器 */
	private ScanController scanner;
	private ListView resultList;
	/** 结果列表项适配器 */
	private ScanResultAdapter adapter;
	/** 扫描类型 */
	private int scanType;
	/** 百分比文本 */
	private TextView percentText, 
	percentSign;
	/**
	 * Spins the centre icon from initViews onward; fadeOutIcon cancels it before fading the icon
	 * out.
	 */
	private Animation rotateAnimation;
	/** 显示出的百分比 */
	private int displayedPercent = 0;
	/** 目标百分比 */
	private int targetPercent = 0;
	/** 安全扫描显示结果所用的颜色 */
	private int colorSafe = ResourceUtils.getColor(R.color.black_256),
			colorWarn = ResourceUtils.getColor(R.color.orange);
	/**
	 * Set when the result screen is scheduled or showResult runs, so onFinish no longer opens the
	 * back destination.
	 */
	private boolean navigatedToResult;

	/** 百分比值之间的距离 */
	private int pendingSteps;
	/**
	 * Sticky: once any finished or failed action is judged unsafe, later actions are not evaluated
	 * and the value stays true for this activity.
	 */
	private boolean hasProblemFound;
	/**
	 * Cleared by showNoProblemResult and set again when the result animation ends. A back press
	 * during that animation still shows the ad and stops audio, but does not cancel the scanner or
	 * finish the activity.
	 */
	private boolean canFinish = true;
	public InterstitialAd mInterstitialAd;
	
	/**
	 * Called once from onCreate; the ad is shown later by showInterstitialAd only if loading has
	 * completed by then.
	 */
	public void initInterstitialAd() {
		mInterstitialAd = new InterstitialAd(this);
		mInterstitialAd.setAdUnitId("ca-app-pub-XXXXXXXXXXXXXXXX/XXXXXXXXXX");
		mInterstitialAd.loadAd(new AdRequest.Builder().build());
	}
	
	/**
	 * Created and set looping in loadAudio; stopAudio stops and releases it, and onDestroy
	 * releases it again.
	 */
	public MediaPlayer backgroundSound;
	public ImageView mMuteAudio;
	/**
	 * The "audio_virus" preference (default true), not the player, is taken as the current state.
	 * The method flips that preference and swaps the icon: audion while playing, audio while
	 * muted.
	 */
	public void onClickAudio(final View view){
		
		if(Prefs.getBoolean("audio_virus",true)){
			backgroundSound.pause();
			Prefs.setBoolean("audio_virus", false);
			mMuteAudio.setImageResource(R.drawable.audio);
		}else{
			backgroundSound.start();
			Prefs.setBoolean("audio_virus", true);
			mMuteAudio.setImageResource(R.drawable.audion);
		}
		
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// A "tr" language setting selects the Turkish layout; every other language uses the
		// default one.
		setContentView( AppConfig.get().getLanguage().equals("tr") ? R.layout.activity_security_scan_tr : R.layout.activity_security_scan);
		initInterstitialAd();
		// loadAudio and initViews look up views, so they must follow setContentView.
		loadAudio();
		initViews();

		/** 0.5秒 后开始扫 */
		TaskScheduler.scheduleTaskOnUiThread(500, new Runnable() {
			@Override
			public void run() {
				// Skips the scan if the activity began finishing during the 500 ms delay.
				if (!isFinishing()) {
					startScan();
				}
			}
		});
	}
	/**
	 * Exceptions are printed and swallowed, so calling this when the player is already stopped or
	 * released does not end onFinish.
	 */
	public void stopAudio() {
		try {

			backgroundSound.stop();
			backgroundSound.release();
		} catch (Exception e) {
			e.printStackTrace();
		}

	}	
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Also when the screen goes without onFinish (rotation, system finish). A second release
		// does nothing.
		backgroundSound.release();
	}

	/**
	 * The ad and audio steps always run; the rest runs only when canFinish is set. In that case
	 * the scanner is cancelled, and if no result screen was opened and MainActivity is not active,
	 * the back destination is started when shouldBackToMain allows. The activity then finishes.
	 */
	public void onFinish(){
		showInterstitialAd();
		stopAudio();
		if (canFinish) {
			if (scanner != null) {
				scanner.cancel();
			}
			if (!navigatedToResult && !MainActivity.isActive) {
				if (shouldBackToMain()) {
					startActivity(ActivityNav.getBackDestIntent(this));
				}
			}
			finish();
		}
	}

    /**
     * Does nothing when the ad was never created or has not finished loading.
     */
    public void showInterstitialAd() {
        if(mInterstitialAd!=null){
        if (mInterstitialAd.isLoaded()) {
        	mInterstitialAd.show();
        	
        }
        }
    }	
	
	/**
	 * Playback starts only when the preference is on; otherwise the player is created paused and
	 * the icon keeps its layout default.
	 */
	public void loadAudio() {
		findViewById(R.id.bat_layout).setVisibility(View.VISIBLE);
		mMuteAudio = (ImageView) findViewById(R.id.sound_controller_image);
		backgroundSound = MediaPlayer.create(this, R.raw.bckgrnd);
		backgroundSound.setLooping(true);	
		if(Prefs.getBoolean("audio_virus",true)){
			mMuteAudio.setImageResource(R.drawable.audion);
			backgroundSound.start();
		}
	}
	
	@Override
	public void onBackPressed() {
		// Posts a FeatureEvent with true and the intent's feature id (0 when absent) before
		// exiting; showResult posts false for the same id instead.
		EventBus.getDefault().post(
				new FeatureEvent(true, getIntent().getIntExtra(FeatureFillView.EXTRA_FEATURE_ID, 0)));
		onFinish();
	}

	/** 初始化界面 */
	private void initViews() {
		// An absent "scan_type" gives 0, which falls through to the virus_scan title below.
		scanType = getIntent().getIntExtra("scan_type", 0);
		percentText = (TextView) findViewById(R.id.percent);
		percentSign = (TextView) findViewById(R.id.percent_of);
		percentText.setText(NumberFormatUtils.formatLocaleInteger(0));
		percentSign.setText("%");
		/** 初始化扫描结果列表 */
		resultList = (ListView) findViewById(R.id.result_list);
		adapter = new ScanResultAdapter(this);
		resultList.setAdapter(adapter);
		resultList.setOnScrollListener(new AbsListView.OnScrollListener() {

			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
			}

			@Override
			public void onScroll(AbsListView view, int firstVisibleItem,
					int visibleItemCount, int totalItemCount) {
				// The mask shows while the first visible row's top is not at 0, meaning the list
				// is scrolled. It hides when the list is empty or at the top.
				if (view.getChildCount() != 0 && view.getChildAt(0).getTop() != 0)
					findViewById(R.id.result_list_mask).setVisibility(
							View.VISIBLE);
				else
					findViewById(R.id.result_list_mask).setVisibility(
							View.INVISIBLE);

			}
		});

		rotateAnimation = AnimationUtils.loadAnimation(this, R.anim.security_scan_rotate);
		findViewById(R.id.icon).startAnimation(rotateAnimation);

		// Title mapping: 1 is wifi_scan, 4 and 16 are security_scan, 32 is security_scan_long, and
		// any other value is virus_scan.
		setPageTitle(1 == scanType ? R.string.wifi_scan
				: (4 == scanType ? R.string.security_scan
						: (32 == scanType ? R.string.security_scan_long
								: (16 == scanType ? R.string.security_scan
										: R.string.virus_scan))));

		FontUtils.setFontTypeTransation( getWindow().getDecorView(), new int[] { R.id.percent, R.id.percent_of, R.id.scan_result_back_text });
	}

	/** 开始扫描 */
	public void startScan() {
		// Math.random() * 9 lies in [0, 9), so after adding 90 and truncating, the target is 90 to
		// 98. The counter stops there once the last action is running.
		targetPercent = (int) (Math.random() * 9 + 90);
		// Cancelling any previous scanner and clearing the counters and rows lets startScan run
		// again on the same screen.
		if (scanner != null) {
			scanner.cancel();
		}
		displayedPercent = 0;
		scanResults.clear();
		adapter.notifyDataSetChanged();
		scanner = new ScanController(new ScanCallbacks.ScanListener() {

			@Override
			public void onScanActionStart(final ScanActionResult scanResult) {
				// Keyed by action type, so later updates of the same action replace its row.
				// SparseArray keeps keys in ascending order, so rows follow type values, not
				// arrival order.
				scanResults.put(scanResult.action.getType(), scanResult);
				adapter.notifyDataSetChanged();
				resultList.smoothScrollToPosition(scanResults.size() - 1);
				// The remaining steps are spread over the result's timestamp value. For example,
				// scanner at 30, shown 10 and timestamp 2000 give 20 steps every 100 ms. A zero
				// gap skips the call and so avoids dividing by zero.
				pendingSteps = scanner.getPercentage() - displayedPercent;
				if (pendingSteps != 0)
					updatePercentage(scanResult.timestamp / pendingSteps);
			}

			@Override
			public void onScanActionUpdated(ScanActionResult scanResult) {
				scanResults.put(scanResult.action.getType(), scanResult);
				// Once more than three rows exist, the mask is forced visible regardless of scroll
				// position.
				if (scanResults.size() > 3) {
					findViewById(R.id.result_list_mask).setVisibility(
							View.VISIBLE);
				}
				adapter.notifyDataSetChanged();

			}

			@Override
			public void onScanActionFinish(final ScanActionResult scanResult) {
				scanResults.put(scanResult.action.getType(), scanResult);
				adapter.notifyDataSetChanged();
				// The verdict and the next action run on the UI thread. runNextAction is called
				// only after this result is handled, so actions proceed one at a time.
				TaskScheduler.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						if (!hasProblemFound) {

							hasProblemFound = !isActionSafe(scanResult);
						}
						if (scanner.isLastAction()) {
							// The rest of the way to 100 is spread over about one second: shown 60
							// gives 40 steps at 1000 / 40 = 25 ms. Zero is raised to 1 to avoid
							// dividing by zero. Because the updater stops at targetPercent during
							// the last action, the number usually ends between 90 and 98.
							pendingSteps = 100 - displayedPercent;
							if (pendingSteps == 0)
								pendingSteps = 1;
							updatePercentage(1000 / pendingSteps);
							// The 1200 ms wait lets the count run before the result screen
							// appears.
							TaskScheduler.scheduleTaskOnUiThread(1200,
									new Runnable() {
										@Override
										public void run() {
											showResult();
										}
									});
						}
						scanner.runNextAction();
					}
				});
			}

			@Override
			public void onError(final ScanActionResult result) {
				scanResults.put(result.action.getType(), result);
				adapter.notifyDataSetChanged();
				// Matches onScanActionFinish, except that an error on the last action calls
				// showResult immediately, with no 1200 ms wait.
				TaskScheduler.scheduleTaskOnUiThread(0, new Runnable() {
					@Override
					public void run() {
						if (!hasProblemFound) {

							hasProblemFound = !isActionSafe(result);
						}
						if (scanner.isLastAction()) {
							pendingSteps = 100 - displayedPercent;
							if (pendingSteps == 0)
								pendingSteps = 1;
							updatePercentage(1000 / pendingSteps);
							showResult();
						}
						scanner.runNextAction();
					}
				});
			}

		}, scanType);
		// Type 16 scans the single package named by the "package_name" extra; this must be set
		// before init.
		if (16 == scanType) {
			scanner.setSingleAppInfo(getIntent().getStringExtra("package_name"));
		}
		// init must come before start on this controller, and both come after the listener and
		// single-app setup.
		scanner.init();
		scanner.start();

	}

	/** 百分比文本定时更新 */
	public void updatePercentage(long interval) {
		// Removing the previous schedule first keeps a single timer running; each call restarts it
		// at the new interval. Scheduling errors are printed and ignored.
		try {
			TaskScheduler.removeScheduledTask(percentUpdater);
			TaskScheduler.scheduleTaskAtFixedRateIgnoringTaskRunningTime(0,
					interval, percentUpdater);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/** 百分比更新计时器 */
	Runnable percentUpdater = new Runnable() {
		@Override
		public void run() {
			// Decremented on the timer's thread and read on the UI thread. With pendingSteps = n,
			// ticks 1 to n find it at n-1 down to 0 and each adds one percent. The next tick finds
			// -1 and removes the timer.
			pendingSteps--;
			TaskScheduler.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					if (pendingSteps < 0)
						TaskScheduler.removeScheduledTask(percentUpdater);
					else {
						displayedPercent++;
						boolean lastAction = scanner.isLastAction();
						// Stops early when the count reaches targetPercent while the scanner is on
						// its last action. If the count is already past the target, it runs until
						// pendingSteps goes negative.
						if (displayedPercent == targetPercent & lastAction) {
							displayedPercent = targetPercent;
							TaskScheduler.removeScheduledTask(percentUpdater);
						}
						percentText
								.setText(""
										+ NumberFormatUtils
												.formatLocaleInteger(displayedPercent));
						percentSign.setText("%");
					}
				}
			});
		}
	};

	/** 结果列表项适配器 */
	class ScanResultAdapter extends BaseAdapter {

		/**
		 * The context is not kept; getView inflates with the enclosing activity instead.
		 */
		public ScanResultAdapter(Context context) {

		}

		@Override
		public int getCount() {
			return scanResults != null ? scanResults.size() : 0;
		}

		@Override
		public Object getItem(int position) {
			// Position maps to valueAt, so row order is ascending action type.
			return scanResults.valueAt(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// Rows are recycled, and the font is applied only when a row is freshly inflated.
			if (convertView == null) {
				convertView = LayoutInflater.from(SecurityScanActivity.this)
						.inflate(R.layout.scan_result_item, null);
				FontUtils.setFontType((TextView) convertView
						.findViewById(R.id.scan_desc));
			}

			ScanActionResult item = (ScanActionResult) getItem(position);
			((TextView) ViewFinder.get(convertView, R.id.scan_desc))
					.setText(item.message);
			// 1、2：进行中；3、4：已结束
			if (item.level == 1
					|| item.level == 2) {
				((ProgressBar) ViewFinder.get(convertView,
						R.id.result_pen_progress)).setVisibility(View.VISIBLE);
				((ImageView) ViewFinder.get(convertView, R.id.result_pen))
						.setVisibility(View.GONE);
			} else if (item.level == 3
					|| item.level == 4) {
				((ProgressBar) ViewFinder.get(convertView,
						R.id.result_pen_progress)).setVisibility(View.GONE);
				((ImageView) ViewFinder.get(convertView, R.id.result_pen))
						.setBackgroundResource(item.hasProblem() ? R.drawable.ic_cross_red
								: R.drawable.ic_tick_green);
				((ImageView) ViewFinder.get(convertView, R.id.result_pen))
						.setVisibility(View.VISIBLE);
			}
			return convertView;
		}

	}

	/**
	 * Stops the spin, fades the icon to transparent over 100 ms, and only then starts
	 * showResultViews.
	 */
	private void fadeOutIcon(final ArrayList<ScanActionResult> result) {
		ImageView icon = findViewById(ImageView.class, R.id.icon);
		rotateAnimation.cancel();
		ObjectAnimator alphaAnimator = ObjectAnimator.ofFloat(icon, "alpha",
				new float[] { 1, 0 });
		alphaAnimator.setDuration(100);
		alphaAnimator.addListener(new Animator.AnimatorListener() {
			@Override
			public void onAnimationStart(Animator animation) {

			}

			@Override
			public void onAnimationEnd(Animator animation) {
				showResultViews(result);
			}

			@Override
			public void onAnimationCancel(Animator animation) {

			}

			@Override
			public void onAnimationRepeat(Animator animation) {

			}
		});
		alphaAnimator.start();
	}

	/** 显示结果界面 */
	private void showResultViews(final ArrayList<ScanActionResult> result) {
		// All six animators run together over 1500 ms. The progress and result layouts fade out,
		// the result icon fades in while scaling from 0.1 to full size, and the result text fades
		// in.
		RelativeLayout progressLayout = findViewById(RelativeLayout.class,
				R.id.progress_layout);
		RelativeLayout resultLayout = findViewById(RelativeLayout.class,
				R.id.result_layout);
		LinearLayout resultTextLayout = findViewById(LinearLayout.class,
				R.id.result_text_layout);
		ImageView resultIcon = findViewById(ImageView.class, R.id.result_icon);
		ObjectAnimator progressAnimator = ObjectAnimator.ofFloat(progressLayout,
				"alpha", new float[] { 1, 0 });
		ObjectAnimator resultAnimator = ObjectAnimator.ofFloat(resultLayout,
				"alpha", new float[] { 1, 0 });
		ObjectAnimator resultIconAnimator = ObjectAnimator.ofFloat(resultIcon,
				"alpha", new float[] { 0, 1 });
		ObjectAnimator resultIconScaleXAnimator = ObjectAnimator.ofFloat(
				resultIcon, "scaleX", new float[] { 0.1f, 1 });
		ObjectAnimator resultIconScaleYAnimator = ObjectAnimator.ofFloat(
				resultIcon, "scaleY", new float[] { 0.1f, 1 });
		ObjectAnimator resultTextAnimator = ObjectAnimator.ofFloat(
				resultTextLayout, "alpha", new float[] { 0, 1 });
		AnimatorSet animatorSet = new AnimatorSet();
		animatorSet.setDuration(1500);
		animatorSet.addListener(new Animator.AnimatorListener() {
			public void onAnimationStart(Animator animation) {

			}

			public void onAnimationEnd(Animator animation) {
				// At the end, the ad result screen is opened (isFullResult false) and finishing is
				// allowed again.
				openResultScreen(false, result);
				canFinish = true;
			}

			public void onAnimationCancel(Animator animation) {

			}

			public void onAnimationRepeat(Animator animation) {

			}
		});
		animatorSet
				.play(progressAnimator)
				.with(resultAnimator)
				.with(resultIconAnimator)
				.with(resultIconScaleXAnimator)
				.with(resultIconScaleYAnimator)
				.with(resultTextAnimator);
		animatorSet.start();
	}

	private void showNoProblemResult(final ArrayList<ScanActionResult> result) {
		// Blocks onFinish until the fade and result animations complete.
		canFinish = false;
		fadeOutIcon(result);
	}

	/** 打开结果界面 */
	private void openResultScreen(final boolean isFullResult,
			final ArrayList<ScanActionResult> result) {
		// A full result opens SecurityScanResultActivity, otherwise SecurityResultAdActivity. The
		// intent carries the results, the parent type, the back_to_main flag and feature id 32 for
		// wifi scans or 64 for any other type.
		final Intent intent = IntentHelper.createActivityStartIntent(this,
				(isFullResult) ? SecurityScanResultActivity.class
						: SecurityResultAdActivity.class);
		String parentType = getIntent().getStringExtra("parent_type");
		intent.putExtra("scan_result", result);
		intent.putExtra("parent_type", parentType);
		intent.putExtra(FeatureFillView.EXTRA_FEATURE_ID, ((1 == scanType) ? 32 : 64));// wifi
																		// 扫描
																		// 和安全扫描
		intent.putExtra("back_to_main", shouldBackToMain());
		// Set before the 500 ms delay, so an onFinish in between does not also open the back
		// destination.
		navigatedToResult = true;
		TaskScheduler.scheduleTaskOnUiThread(500, new Runnable() {
			@Override
			public void run() {
				// If the user left during the 500 ms, neither the result screen nor onFinish runs;
				// nor from a screen destroyed (e.g. rotated) meanwhile, whose successor scans anew.
				if (!isFinishing() && !isDestroyed()) {
					startActivity(intent);
					onFinish();
				}
			}
		});

	}

	/** 显示结果 */
	public void showResult() {
		// Delayed calls can arrive after the user has left or the screen was destroyed; nothing is
		// recorded then.
		if (isFinishing() || isDestroyed()) {
			return;
		}
		// One timestamp is written to last_security_scan and to either the wifi or the virus key,
		// depending on scan type.
		long now = System.currentTimeMillis();
		Prefs.setLong("last_security_scan", now);
		if (1 == scanType) {
			Prefs.setLong("last_wifi_scan", now);
		} else {
			Prefs.setLong("last_virus_scan", now);
		}
		final ArrayList<ScanActionResult> result = new ArrayList<ScanActionResult>();
		boolean noProblemFound = true;
		for (int i = 0; i < scanResults.size(); i++) {
			ScanActionResult sr = scanResults.valueAt(i);
			result.add(sr);

			// Here "no problem" depends only on whether some result's extra is a non-empty List.
			// Extras of other types, such as the root check's info object, do not count, unlike in
			// isActionSafe.
			if (sr.extra instanceof List && ((List<?>) sr.extra).size() > 0) {
				noProblemFound = false;
			}
		}
		if (noProblemFound) {
			showNoProblemResult(result);
		} else {
			openResultScreen(true, result);
		}
		EventBus.getDefault().post(new FeatureEvent(false, getIntent().getIntExtra(FeatureFillView.EXTRA_FEATURE_ID, 0)));
		navigatedToResult = true;
	}

	/**
	 * The four wifi-related actions always count as safe. Root is unsafe when its info exists and
	 * is not checked, and virus or spite-app results are unsafe when their list is non-empty. For
	 * example, ACTION_VIRUS with two entries returns false, which sets hasProblemFound. Unknown
	 * actions are logged and treated as safe.
	 */
	private boolean isActionSafe(ScanActionResult result) {
		switch (result.action) {
		case ACTION_DNS_SAFE:
		case ACTION_ARP_SAFE:
		case ACTION_SSL_SAFE:
		case ACTION_WIFI_ENCRYPT:
			return true;
		case ACTION_ROOT_SAFE:
			if (result.extra != null
					&& !(((SecurityProblemInfo) result.extra).checked))
				return false;
			else
				return true;
		case ACTION_VIRUS:
			if (result.extra != null && ((List<?>) result.extra).size() > 0)
				return false;
			else
				return true;
		case ACTION_SPITE_APP:
			if (result.extra != null && ((List<?>) result.extra).size() > 0)
				return false;
			else
				return true;
		default:
			Logger.error(new Exception("unhandled Action Result" + result.action));
			return true;
		}
	}

}
