/*
 * Memory boost screen: it measures RAM use, cleans the chosen records, then plays a result
 * animation followed by an ad or feature cards. onCreate either jumps straight to the result, when
 * the last boost was under 30 minutes ago, or calls initData. initData reads memory and filters
 * the records off the UI thread, then hands a copy to CleanManager with this activity as the
 * callback. Each onClean call shrinks the wave and the byte count, and the last one calls
 * showResult. That starts a chain of flip, fade, scale and slide animations that ends in
 * slideInAdLayout. The cleanStarted and resultReady flags decide whether back may leave the
 * screen.
 */
package deep.super_.guardian.activity;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.content.Intent;
import android.os.Bundle;
import android.text.Html;
import android.view.View;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.widget.RelativeLayout;
import android.widget.TextView;

import deep.super_.guardian.R;
import deep.super_.guardian.ad.AdManager;
import deep.super_.guardian.ad.AdViewConfig;
import deep.super_.guardian.app.ApplicationEx;
import deep.super_.guardian.config.HomeBoostPage;
import deep.super_.guardian.log.Logger;
import deep.super_.guardian.model.event.FeatureEvent;
import deep.super_.guardian.model.pojo.RecordState;
import deep.antivirus.guardian.settings.ActivityNav;
import deep.antivirus.guardian.settings.CleanManager;
import deep.antivirus.guardian.settings.FontUtils;
import deep.antivirus.guardian.settings.Prefs;
import deep.super_.guardian.task.TaskScheduler;
import deep.super_.guardian.util.MemoryUtils;
import deep.super_.guardian.util.NumberFormatUtils;
import deep.super_.guardian.util.ResourceUtils;
import deep.super_.guardian.util.ScreenUtils;
import deep.super_.guardian.util.StatisticsLogger;
import deep.super_.guardian.view.FeatureFillView;
import deep.super_.guardian.view.RotateFlipAnimation;
import deep.super_.guardian.view.wave.WaveView;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

public class BoostResultActivity extends LocalizedActivity implements CleanManager.CleanCallback {

    public static long DEFAULT_DELAY = 1000;

    private View adLayout;
    private TextView titleText;
    private TextView sizeText;
    /**
     * Records still waiting for a clean callback; filled once in initData and emptied one name at
     * a time by onClean, whose empty check ends the clean.
     */
    private ArrayList<RecordState> junkItems = new ArrayList<>();
    /**
     * Used RAM as 0..100; written on the worker thread and read by the UI runnables that follow
     * it.
     */
    private int progress;
    private long totalBytes;
    private long usedBytes;

    /**
     * Sum of the byte sizes (held in RecordState.timestamp) chosen for cleaning; set by
     * computeJunkSize and used for every freed-size text and percentage.
     */
    private long junkBytes;
    /**
     * Counts down from junkBytes by each size onClean reports; drives the number and wave level
     * during the clean.
     */
    private long remainingBytes;

    private ValueAnimator rotateAnimator;
    private AnimatorSet scaleAnimator;
    /**
     * leaveIfAllowed finishes only while this is true. It starts true so back works during the
     * scan, turns false in showResult, and turns true again when the ad or feature panel finishes
     * sliding in.
     */
    private boolean resultReady = true;
    /**
     * True from the start of doMemoryClean until showResult; blocks back navigation meanwhile and
     * stops a second clean from starting.
     */
    private boolean cleanStarted;
    private AdManager adManager;
    /**
     * Count returned by FeatureFillView.prepareContent; zero means no cards, so an ad click leaves
     * the screen and the panel shows animation content instead.
     */
    private int featureCount;
    /**
     * Set when the ad is clicked while cards exist, so the next onResume slides the ad away and
     * brings the cards in.
     */
    private boolean returnFromAd = false;
    /**
     * Feature id picked in the card listener; onEventMainThread reacts only to an event carrying
     * the same id.
     */
    private int selectedFeature;

    /**
     * Set by the ad callback and read by the scheduled check in scheduleAdCheck.
     */
    private AtomicBoolean adShown = new AtomicBoolean(false);

    @Override
    protected final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.boost_result_layout);
        init();
        //未超过半小时，则直接展示结果页面
        if (System.currentTimeMillis() - Prefs.getLong("last_boost_time", 0) < 1800000L) {
            TaskScheduler.scheduleTaskOnUiThread(100, new Runnable() {
                @Override
                public void run() {
                    showResult(false);
                }
            });
        } else {
            initData();
        }
        ActivityNav.resetHotDotInfo(2);
        // Timed event; closed in leaveIfAllowed or when a feature card is chosen.
        StatisticsLogger.logEvent("结果页停留时间", true);
    }

    @Override
    public void onBackPressed() {
        // Back does nothing while a clean runs or the result animation has not finished.
        leaveIfAllowed();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Set by onAdClicked; sliding out with showAfter true brings the panel back in card mode.
        if (returnFromAd) {
            slideOutAdLayout(true);
            returnFromAd = false;
        }
    }

    /**
     * Starts the endless rotation, then does the blocking memory reads and list work on a worker
     * thread, posting each view update back to the UI thread.
     */
    public void initData() {
        startRotation();
        findViewById(WaveView.class, R.id.graph_view).onVisibleChanged(View.VISIBLE);
        TaskScheduler.run(new Runnable() {
            @Override
            public void run() {
                totalBytes = MemoryUtils.total();
                final long availRam = MemoryUtils.available();
                usedBytes = totalBytes - availRam;
                //计算内存占比
                if (totalBytes != 0L) {
                    progress = (int) (usedBytes * 100 / totalBytes);
                }
                TaskScheduler.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        findViewById(WaveView.class, R.id.graph_view).setProgress(progress);
                        // Normal colours below HomeBoostPage.boostThreshold, red at or above it.
                        setWidgetColor(progress < HomeBoostPage.boostThreshold);
                    }
                });

                // Records passed by the caller win; a missing or empty extra falls back to
                // CleanManager's cleanable list.
                List list = (List) getIntent().getSerializableExtra("intent_data");
                if (list == null || list.size() == 0)
                    list = CleanManager.getInstance().
                            getCanCleanList(true, true);

                // Walks backwards so a removal never shifts an index still to be visited. A record
                // is dropped when Prefs.recordStates holds the same name with an equal count, i.e.
                // it was stored unchanged by an earlier clean.
                for (int i = list.size() - 1; i >= 0; i--) {
                    RecordState state = (RecordState) list.get(i);
                    if (Prefs.recordStates.containsKey(state.name)) {
                        RecordState oldState = Prefs.recordStates.get(state.name);
                        if (oldState.count == state.count) {
                            list.remove(state);
                        }
                    }
                }

                // Final alias so the UI runnable below can read the filtered list.
                final List items = list;

                //结束扫描动画，进行清理
                TaskScheduler.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // The activity may have been closed while the worker thread ran; no views
                        // are touched then.
                        if (isFinishing()) {
                            return;
                        }
                        // Nothing left to clean: stop the spin, empty the wave and show the result
                        // with update true, which stores the time; junkBytes stays 0, so the title
                        // says it was already boosted.
                        if (items.size() == 0) {
                            if (rotateAnimator != null)
                                rotateAnimator.cancel();
                            findViewById(WaveView.class, R.id.graph_view).setProgress(0);
                            showResult(true);
                        } else {
                            //开始清理垃圾数据
                            junkItems.addAll(items);
                            computeJunkSize();
                            //开始清理
                            if (!cleanStarted) {
                                cleanStarted = true;
                                // Replaces the percent readout with the total size about to be
                                // freed, split into number and unit.
                                String[] sizeStr = NumberFormatUtils.formatSizeByteToArray(ApplicationEx
                                        .getInstance(), junkBytes, true);
                                findViewById(TextView.class, R.id.memory_number)
                                        .setText(sizeStr[0]);
                                findViewById(TextView.class, R.id.memory_unit)
                                        .setText(sizeStr[1]);
                                // Stores each record by name so the filter above skips it next
                                // time while its count is unchanged; the sizes filled in by
                                // computeJunkSize are stored too.
                                for (RecordState info : junkItems) {
                                    Prefs.recordStates.put(info.name, info);
                                }
                                findViewById(WaveView.class, R.id.graph_view).setProgress(progress);
                                // A clone is passed because onClean removes entries from
                                // junkItems. The third argument is min(100, 3000 / n), where n
                                // cannot be zero here: 10 items give 100 and 60 items give 50.
                                CleanManager.getInstance().doMemoryClean(BoostResultActivity.this, (ArrayList) junkItems.clone(), Math.min(100, 3000 / junkItems.size()));
                            }
                        }
                    }
                });
            }
        });
    }

    /**
     * One-time view setup called from onCreate before any data: labels, fonts, ad manager, feature
     * cards and event bus registration.
     */
    public void init() {
        findViewById(TextView.class, R.id.title_text)
                .setText(ResourceUtils.getString(R.string.notification_boost_status_go));
        adLayout = findViewById(R.id.ad_layout);
        titleText = (TextView) findViewById(R.id.title_status);
        sizeText = (TextView) findViewById(R.id.clean_size_info);

        // The screen shows "0 %" until the scan posts the real usage.
        findViewById(TextView.class, R.id.memory_number).setText(NumberFormatUtils.formatLocaleInteger(0));
        findViewById(TextView.class, R.id.memory_unit).setText("%");

        FontUtils.setFontTypeTransation(getWindow().getDecorView(),
                new int[]{R.id.memory_number, R.id.memory_unit,
                        R.id.clean_dismiss_btn, R.id.clean_icon_status, R.id.title_subtitle, R.id.result_header_text});

        BoostAdView adViewConfig = new BoostAdView(getWindow().getDecorView(),
                "", "YOUR_ADMOB_AD_UNIT_ID", 2, "", false);
        // The manager refreshes every 300000 ms (5 minutes) but not on click; the refresh button
        // goes through onRefreshClicked instead.
        adManager = new AdManager(adViewConfig);
        adManager.setRefreshInterval(300000);
        adManager.setRefreshWhenClicked(false);
        adManager.refreshAD();

        findViewById(R.id.ad_layout).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (adManager.performClick()) {
                }
            }
        });

        // Fills up to 4 cards and keeps the count. Picking a card stores its id, launches its
        // intent with the id attached and closes this screen.
        featureCount = findViewById(FeatureFillView.class, R.id.feature_fill_view).prepareContent(this, 4,
                shouldBackToMain(), new FeatureFillView.FeatureSelectListener() {
                    @Override
                    public void onFeatureSelected(int feature, Intent intent) {
                        selectedFeature = feature;
                        intent.putExtra(FeatureFillView.EXTRA_FEATURE_ID, feature);
                        startActivity(intent);
                        finish();
                        StatisticsLogger.endTimedEvent("结果页停留时间");
                    }
                });

        // Registers for FeatureEvent delivery to onEventMainThread; the check avoids registering
        // twice, and onDestroy unregisters.
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this);
        }
    }

    @Override
    public void onCleanStart() {

    }

    /**
     * Matches the reported name against junkItems and removes only the first match.
     */
    @Override
    public void onClean(String name, long size) {
        boolean found = false;
        for (RecordState info : junkItems) {
            if (info.name.equals(name)) {
                junkItems.remove(info);
                found = true;
                break;
            }
        }

        // The junkBytes check guards the divisions. Example: with 200 MB total, after 120 MB are
        // freed remainingBytes is 80 MB, the ratio 0.4 picks normal colours, and the wave shows
        // 40.
        if (found && junkBytes != 0L) {
            remainingBytes -= size;
            setWidgetColor((double) remainingBytes / junkBytes < 0.5);
            String[] sizeStr = NumberFormatUtils.formatSizeByteToArray(ApplicationEx.
                    getInstance(), remainingBytes, true);
            findViewById(TextView.class, R.id.memory_number).setText(sizeStr[0]);
            findViewById(TextView.class, R.id.memory_unit).setText(sizeStr[1]);
            findViewById(WaveView.class, R.id.graph_view).setProgress((int) (remainingBytes * 100 / junkBytes));
        } else {
            // An unknown name or a zero total is logged, but the empty-list check below still
            // runs.
            Logger.error(new Exception("not found app info"));
        }

        // The callback for the last remaining name is what ends the clean and starts the result
        // sequence.
        if (junkItems.size() == 0) {
            if (rotateAnimator != null)
                rotateAnimator.cancel();
            showResult(true);
        }
    }

    @Override
    public void onCleanFinish() {
    }

    /**
     * Leaves only when no clean is running and the result sequence has finished. When the main
     * screen is not active and shouldBackToMain allows it, the back destination is opened first.
     */
    private void leaveIfAllowed() {
        if (!cleanStarted && resultReady) {
            if (!MainActivity.isActive && shouldBackToMain())
                startActivity(ActivityNav.getBackDestIntent(this));
            finish();
            StatisticsLogger.endTimedEvent("结果页停留时间");
        }
    }

    /**
     * update is true after a real scan or clean: it saves the boost time and the post-clean
     * percentage. It is false for the 30-minute shortcut, which only zeroes the wave.
     */
    private void showResult(boolean update) {
        // Keeps back disabled until slideInAdLayout's animation ends.
        resultReady = false;
        findViewById(TextView.class, R.id.title_text)
                .setText(ResourceUtils.getString(R.string.boost_complete_subtitle));
        findViewById(WaveView.class, R.id.graph_view).onVisibleChanged(View.GONE);
        if (update) {
            Prefs.setLong("last_boost_time", System.currentTimeMillis());
            // Memory use after cleaning as a percent, clamped at 0. For example, 4096 MB total,
            // 3072 MB used and 512 MB freed give 62. A total that reads 0 gives 0.
            int percent = totalBytes == 0L ? 0 : (int) ((usedBytes - junkBytes) * 100 / totalBytes);
            Prefs.setKeepBoostPromotion(percent > 0 ? percent : 0);
        } else {
            findViewById(WaveView.class, R.id.graph_view).setProgress(0);
        }

        // Clears the clean flag so back works again once resultReady returns to true.
        cleanStarted = false;
        float cx = findViewById(RelativeLayout.class, R.id.content_layout).getWidth() / 2f;
        float cy = findViewById(RelativeLayout.class, R.id.content_layout).getHeight() / 2f;
        // First half of the flip, 0 to 90 degrees around the layout centre;
        // ResultAnimationListener then runs the second half from 270 to 360.
        RotateFlipAnimation rotate = new RotateFlipAnimation(0, 90, cx, cy, 310, true);
        rotate.setDuration(500);
        rotate.setFillAfter(true);
        rotate.setInterpolator(new AccelerateInterpolator());
        rotate.setAnimationListener(new ResultAnimationListener());
        findViewById(RelativeLayout.class, R.id.content_layout).startAnimation(rotate);
        // The size text is filled only when something was freed; otherwise it is hidden and the
        // title changes.
        sizeText.setText(junkBytes > 0L ? NumberFormatUtils.formatFileSize(ApplicationEx.getInstance(), junkBytes, true, "0B") : "");
        if (junkBytes == 0L) {
            titleText.setText(ResourceUtils.getString(R.string.boost_active_already));
            sizeText.setVisibility(View.GONE);
        } else {
            sizeText.setVisibility(View.VISIBLE);
            titleText.setText(ResourceUtils.getString(R.string.boost_result_dialog_title));
        }
        // Boolean preference written every time the result is shown, on both paths.
        Prefs.setBoolean("boost_show_main_anim", true);
    }

    /**
     * Adds up the sizes of all pending records into junkBytes and restarts remainingBytes from
     * that sum. A zero size is replaced in the record itself, so the stored copy keeps it.
     * Example: 30 MB plus a zero entry drawn as 42 MB gives 72 MB.
     */
    private void computeJunkSize() {
        junkBytes = 0;
        int size = junkItems.size();
        for (int i = 0; i < size; i++) {
            RecordState info = junkItems.get(i);
            if (info.timestamp == 0) {
                // unknown size: use a random value of up to 100 MB
                info.timestamp = Math.round(100 * 1024 * 1024 * Math.random());
            }
            junkBytes += info.timestamp;
        }
        remainingBytes = junkBytes;
    }

    //设置扫描环颜色
    public void setWidgetColor(boolean normal) {
        if (normal) {
            findViewById(WaveView.class, R.id.graph_view).
                    setmAboveWaveColor(ResourceUtils.getColor(R.color.boost_main_graph_view));
            findViewById(WaveView.class, R.id.graph_view).
                    setmBlowWaveColor(ResourceUtils.getColor(R.color.boost_main_graph_view_bg));
        } else {
            findViewById(WaveView.class, R.id.graph_view).
                    setmAboveWaveColor(ResourceUtils.getColor(R.color.graph_view_used_red));
            findViewById(WaveView.class, R.id.graph_view).
                    setmBlowWaveColor(ResourceUtils.getColor(R.color.graph_view_used_red_bg));
        }
    }

    /**
     * Turns wave_view through 0..359 degrees every 4 s, linearly and without end. It is cancelled
     * when the list is empty, when the last clean arrives or in onDestroy; the 30-minute shortcut
     * never starts it.
     */
    private void startRotation() {
        rotateAnimator = ValueAnimator.ofInt(0, 359);
        rotateAnimator.setDuration(4000);
        rotateAnimator.setInterpolator(new LinearInterpolator());
        rotateAnimator.setRepeatCount(ValueAnimator.INFINITE);
        rotateAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                int value = (Integer) animation.getAnimatedValue();
                findViewById(RelativeLayout.class, R.id.wave_view).setRotation(value);
            }
        });
        rotateAnimator.start();
    }

    /**
     * Builds, but does not start, a 1 s set shrinking the icon to zero in both axes; the caller
     * starts it.
     */
    private void scaleOutViews(View icon, View infoLayout) {
        scaleAnimator = new AnimatorSet();
        Animator[] animators = new Animator[]{
                ObjectAnimator.ofFloat(icon, "scaleX", 1, 0),
                ObjectAnimator.ofFloat(icon, "scaleY", 1, 0)
        };
        scaleAnimator.playTogether(animators);
        scaleAnimator.setDuration(1000);
    }

    /**
     * One AlphaAnimation drives both texts; fill-after keeps them invisible when it ends.
     */
    private void fadeOutTexts() {
        AlphaAnimation fadeOut = new AlphaAnimation(1f, 0f);
        fadeOut.setDuration(1000);
        fadeOut.setFillAfter(true);
        findViewById(TextView.class, R.id.clean_icon_status).startAnimation(fadeOut);
        findViewById(TextView.class, R.id.clean_icon_msg).startAnimation(fadeOut);
    }

    /**
     * Moves clean_result_layout up from bottom_panel's bottom edge to its place over 1 s, after a
     * 100 ms delay. Each frame applies the value through a zero-duration view animation.
     */
    private void slideInResultPanel() {
        ValueAnimator animator = ValueAnimator.ofInt(findViewById(R.id.bottom_panel).getBottom(), 0);
        animator.setDuration(1000);
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                findViewById(R.id.clean_result_layout).setVisibility(View.VISIBLE);
                final int val = (Integer) animation.getAnimatedValue();
                findViewById(R.id.clean_result_layout).animate().translationY(val).setDuration(0).start();
            }
        });
        animator.addListener(new Animator.AnimatorListener() {

            @Override
            public void onAnimationStart(Animator animation) {
                // Share of total RAM freed, at least 1 when anything was freed and 0 when the
                // total or the freed size is 0. Example: 200 MB of 4096 MB gives 4, while 10 MB
                // computes 0 and is raised to 1.
                int boostedPercent = totalBytes == 0L ? 0 : (int) (junkBytes != 0L ? Math.max(junkBytes * 100L / totalBytes, 1L) : 0L);
                findViewById(TextView.class, R.id.title_subtitle).
                        setText(Html.fromHtml(String.format(ResourceUtils.getString(
                                R.string.memory_clean_boost_notification), boostedPercent + "%")));
                findViewById(R.id.clean_result_layout).setVisibility(View.VISIBLE);
            }

            @Override
            public void onAnimationRepeat(Animator animation) {
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                findViewById(R.id.clean_result_layout).setVisibility(View.VISIBLE);
                // Once the panel is in place the bottom panel is hidden and the ad-or-cards
                // decision is scheduled.
                findViewById(R.id.bottom_panel).setVisibility(View.INVISIBLE);
                scheduleAdCheck();
            }

            @Override
            public void onAnimationCancel(Animator animation) {
            }

        });
        animator.setStartDelay(100);
        animator.start();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The scan's endless turn, when back left before the clean started.
        if (rotateAnimator != null)
            rotateAnimator.cancel();
        // Pairs with the registration made in init.
        if (EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().unregister(this);
        }
    }

    /**
     * Waits 1.5 s, then slides in the ad layout. If an ad has been shown, fromAd true keeps the
     * animation content and hides the cards. Otherwise the cards are shown when any exist, and
     * FeatureFillView prepares its own ad view.
     */
    private void scheduleAdCheck() {
        TaskScheduler.scheduleTaskOnUiThread(1500, new Runnable() {
            @Override
            public void run() {
                if (adShown.get()) {
                    slideInAdLayout(true);
                } else {
                    slideInAdLayout(false);
                    findViewById(FeatureFillView.class, R.id.feature_fill_view).prepareAdView();
                }
            }
        });
    }

    /**
     * Pushes ad_layout down from its slot, the title bottom plus 16 dp, by the screen height minus
     * that offset. With showAfter true it then slides back in card mode; onResume is the caller.
     */
    private void slideOutAdLayout(final boolean showAfter) {
        int start = findViewById(R.id.title_layout).getBottom() + ScreenUtils.dp2Px(16);
        ValueAnimator animator = ValueAnimator.ofInt(0, ScreenUtils.getScreenHeight() - start);
        animator.setDuration(1000);
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                findViewById(R.id.ad_layout).setVisibility(View.VISIBLE);
                final int val = (Integer) animation.getAnimatedValue();
                findViewById(R.id.ad_layout).animate().translationY(val).setDuration(0).start();
            }
        });
        animator.addListener(new Animator.AnimatorListener() {

            @Override
            public void onAnimationStart(Animator animation) {

            }

            @Override
            public void onAnimationRepeat(Animator animation) {
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                if (showAfter) {
                    slideInAdLayout(false);
                }
            }

            @Override
            public void onAnimationCancel(Animator animation) {
            }

        });
        animator.setStartDelay(100);
        animator.start();
    }

    /**
     * Places the ad 16 dp below the title and sizes the animation area to the screen height minus
     * 112 dp and the title height. It then slides the ad up from one screen height to 0; the end
     * of the slide sets resultReady, which re-enables back.
     */
    private void slideInAdLayout(final boolean fromAd) {
        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) adLayout.getLayoutParams();
        params.topMargin = findViewById(R.id.title_layout).getBottom() + ScreenUtils.dp2Px(16);
        adLayout.setLayoutParams(params);
        findViewById(R.id.animation_content_layout).getLayoutParams().height =
                ScreenUtils.getScreenHeight() - ScreenUtils.dp2Px(112) - findViewById(R.id.title_layout).getHeight();

        ValueAnimator animator = ValueAnimator.ofInt(ScreenUtils.getScreenHeight(), 0);
        animator.setDuration(1000);
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                findViewById(R.id.ad_layout).setVisibility(View.VISIBLE);
                final int val = (Integer) animation.getAnimatedValue();
                findViewById(R.id.ad_layout).animate().translationY(val).setDuration(0).start();
            }
        });
        animator.addListener(new Animator.AnimatorListener() {

            @Override
            public void onAnimationStart(Animator animation) {
                // Cards are shown only when the slide is not for a loaded ad and at least one card
                // exists; otherwise the animation content stays visible.
                if (!fromAd && featureCount != 0) {
                    findViewById(FeatureFillView.class, R.id.feature_fill_view).setVisibility(View.VISIBLE);
                    findViewById(R.id.animation_content_layout).setVisibility(View.GONE);
                    StatisticsLogger.logEvent("导量-加速页面结果页显示");
                    if (findViewById(FeatureFillView.class, R.id.feature_fill_view).hasShowSmartLock()) {
                        StatisticsLogger.logEvent("显示SmartLock开启卡片");
                    }
                } else {
                    findViewById(R.id.animation_content_layout).setVisibility(View.VISIBLE);
                    findViewById(FeatureFillView.class, R.id.feature_fill_view).setVisibility(View.GONE);
                }
            }

            @Override
            public void onAnimationRepeat(Animator animation) {
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                resultReady = true;
            }

            @Override
            public void onAnimationCancel(Animator animation) {
            }

        });
        animator.setStartDelay(100);
        animator.start();
    }

    /**
     * Second half of the result flip: it swaps the progress circle and wave for the cleaning icon,
     * turns it from 270 to 360 degrees and shows the status text. After 1 s it fades the texts and
     * scales the icon away, and when the scale ends the result panel slides in.
     */
    class ResultAnimationListener implements Animation.AnimationListener {

        @Override
        public void onAnimationStart(Animation animation) {
        }

        @Override
        public void onAnimationEnd(Animation animation) {
            float cx = findViewById(RelativeLayout.class, R.id.content_layout).getWidth() / 2f;
            float cy = findViewById(RelativeLayout.class, R.id.content_layout).getHeight() / 2f;
            findViewById(R.id.clean_progress_circle).setVisibility(View.GONE);
            findViewById(R.id.wave_view).setVisibility(View.GONE);
            findViewById(R.id.cleaning_icon).setVisibility(View.VISIBLE);
            RotateFlipAnimation rotate = new RotateFlipAnimation(270, 360, cx, cy, 310, false);
            rotate.setDuration(500);
            rotate.setFillAfter(true);
            rotate.setInterpolator(new AccelerateInterpolator());
            findViewById(R.id.content_layout).startAnimation(rotate);
            findViewById(TextView.class, R.id.clean_icon_status).setVisibility(View.VISIBLE);
            findViewById(TextView.class, R.id.clean_icon_msg).setVisibility(View.VISIBLE);
            // With nothing freed the message says so; otherwise the title string is followed by
            // the formatted size.
            if (junkBytes == 0L) {
                findViewById(TextView.class, R.id.clean_icon_msg).setText(ResourceUtils.getString(R.string.boost_result_nothing_freed));
            } else {
                findViewById(TextView.class, R.id.clean_icon_msg).setText(ResourceUtils.getString
                                (R.string.boost_result_dialog_title) + " " + (junkBytes > 0L ?
                                NumberFormatUtils.formatFileSize(ApplicationEx.getInstance(), junkBytes, true, "0B") : ""
                        )

                );
            }
            TaskScheduler.scheduleTaskOnUiThread(1000, new Runnable() {
                @Override
                public void run() {
                    fadeOutTexts();
                    scaleOutViews(findViewById(R.id.cleaning_icon), findViewById(R.id.page_info_layout));
                    scaleAnimator.start();
                    scaleAnimator.addListener(new Animator.AnimatorListener() {
                        @Override
                        public void onAnimationStart(Animator animation) {

                        }

                        @Override
                        public void onAnimationEnd(Animator animation) {
                            slideInResultPanel();
                        }

                        @Override
                        public void onAnimationCancel(Animator animation) {
                        }

                        @Override
                        public void onAnimationRepeat(Animator animation) {
                        }
                    });
                }
            });
        }

        @Override
        public void onAnimationRepeat(Animation animation) {
        }

    }

    /**
     * Closes this screen for a FeatureEvent only when its id is nonzero, equals selectedFeature,
     * is not yet handled and the activity is not already finishing.
     */
    public void onEventMainThread(FeatureEvent event) {
        if (event.featureId == 0 || selectedFeature != event.featureId || isFinishing() || event.handled)
            return;
        finish();
    }

    /**
     * Ad settings bound to this window's views; its callbacks reach back into adManager and the
     * activity's flags.
     */
    private class BoostAdView extends AdViewConfig {

        public BoostAdView(View adView, String fbKey, String admobKey, int admobType, String tag, boolean banner) {
            super(adView, fbKey, admobKey, admobType, tag, banner);
        }

        @Override
        public void onRefreshClicked() {
            // The refresh button forces a reload even though click refresh is off.
            adManager.forceRefreshAD(true);
        }

        @Override
        public void onAdShow() {
            super.onAdShow();
            // Records that an ad was displayed, so scheduleAdCheck keeps it in view.
            adShown.set(true);
        }

        @Override
        public int getFbViewRes() {
            return R.layout.boost_fb_native_ad_result;
        }

        @Override
        public int getAdmobHeight() {
            // The AdMob view takes half the screen height.
            return ScreenUtils.getScreenHeight()/2;
        }

        @Override
        public void onAdClicked(boolean isFacebook) {
            // With cards, the click marks returnFromAd so onResume swaps to the cards. Without
            // cards, leaving is tried after 1 s, and it succeeds only if leaveIfAllowed's
            // conditions hold by then.
            if (featureCount > 0) {
                returnFromAd = true;
                findViewById(FeatureFillView.class, R.id.feature_fill_view).prepareAdView();
            } else {
                TaskScheduler.scheduleTaskOnUiThread(1000, new Runnable() {
                    @Override
                    public void run() {
                        leaveIfAllowed();
                    }
                });
            }
        }
    }
}
