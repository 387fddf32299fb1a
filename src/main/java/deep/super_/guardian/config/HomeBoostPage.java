/*
 * Runs the home boost page. It inflates a scrolling menu of battery, temperature, network-speed
 * and app-usage cards beneath a wave gauge of memory use. UpdateDataTask runs every 2 seconds on
 * the scheduler: it stores memory and temperature figures in atomic fields, then posts view
 * updates to the UI thread. Background lookups fill canCleanList and batterySaveList under their
 * own locks, and click handlers launch screens with copies of them. Handlers named
 * onEventMainThread refresh the battery, network and drain cards. Several cards switch between two
 * layouts depending on whether a Prefs timestamp is older than 30 minutes.
 */
package deep.super_.guardian.config;

import android.animation.ArgbEvaluator;
import android.animation.FloatEvaluator;
import android.animation.ValueAnimator;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.graphics.drawable.TransitionDrawable;
import android.os.Build;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.usage.stats.AppUsageCollector;
import com.usage.model.AppUsageItem;
import com.nigcksi.decodeadservice.R;

import deep.super_.guardian.settings.AdConfig;
import deep.antivirus.guardian.settings.BatteryMonitor;
import deep.antivirus.guardian.settings.BatterySaveManager;
import deep.antivirus.guardian.settings.CleanManager;
import deep.antivirus.guardian.settings.DrainMonitor;
import deep.antivirus.guardian.settings.FontUtils;
import deep.antivirus.guardian.settings.NetworkSpeedMonitor;
import deep.antivirus.guardian.settings.Prefs;
import deep.super_.guardian.ad.AdManager;
import deep.super_.guardian.ad.AdViewConfig;
import deep.super_.guardian.activity.BatteryInstantActivity;
import deep.super_.guardian.activity.BatteryRankActivity;
import deep.super_.guardian.activity.BatterySaveActivity;
import deep.super_.guardian.activity.BoostResultActivity;
import deep.super_.guardian.activity.CoolerActivity;
import deep.super_.guardian.activity.NetworkStatusActivity;
import deep.super_.guardian.app.ApplicationEx;
import deep.super_.guardian.task.TaskScheduler;
import deep.super_.guardian.broadcast.ConnectivityReceiver;
import deep.super_.guardian.log.Logger;
import deep.super_.guardian.page.base.BasePage;
import deep.super_.guardian.model.event.BatteryChangedEvent;
import deep.super_.guardian.model.event.BatteryDrainEvent;
import deep.super_.guardian.model.event.NetworkConnectEvent;
import deep.super_.guardian.model.event.NetworkSpeedEvent;
import deep.super_.guardian.model.pojo.AppRecord;
import deep.super_.guardian.model.pojo.RecordState;
import deep.super_.guardian.util.BatteryUtils;
import deep.super_.guardian.util.FormatUtils;
import deep.super_.guardian.util.IntentHelper;
import deep.super_.guardian.util.LayoutSizes;
import deep.super_.guardian.util.MemoryUtils;
import deep.super_.guardian.util.NetworkTypeNames;
import deep.super_.guardian.util.NetworkUtils;
import deep.super_.guardian.util.NumberFormatUtils;
import deep.super_.guardian.util.PackageUtils;
import deep.super_.guardian.util.ResourceUtils;
import deep.super_.guardian.util.ScreenUtils;
import deep.super_.guardian.util.SpeedFormatter;
import deep.super_.guardian.util.StatisticsLogger;
import deep.super_.guardian.util.StringUtils;
import deep.super_.guardian.util.ToastUtils;
import deep.super_.guardian.view.BoostColorProgressBar;
import deep.super_.guardian.view.CircleProgressBar;
import deep.super_.guardian.view.MainPageScrollView;
import deep.super_.guardian.view.wave.WaveView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;

/**
 * 功能：主页加速Page
 */
public class HomeBoostPage extends BasePage implements View.OnClickListener, MainPageScrollView.ScrollListener {
    /**
     * Also reports swipes back to this page through onScroll, which sets boostScrolled.
     */
    private MainPageScrollView scrollView;
    /**
     * One instance is scheduled and removed repeatedly, so removeScheduledTask must be given this
     * same object that was scheduled.
     */
    private UpdateDataTask updateTask;
    private ViewGroup contentView;
    /**
     * Refilled on a background thread in pageOnResume and copied in startBoostActivity. Both
     * happen inside synchronized blocks on this list.
     */
    private ArrayList<RecordState> canCleanList = new ArrayList();
    /**
     * Refilled by getBatterySaveCount off the UI thread and cloned by the battery click under the
     * same lock.
     */
    private ArrayList<RecordState> batterySaveList = new ArrayList();
    /**
     * Written by updateData on the scheduler thread and read on the UI thread, so it is kept
     * atomic.
     */
    private AtomicInteger temperature = new AtomicInteger(0);
    /**
     * True after an upward swipe ends and false after a downward one. It decides whether the wave
     * runs, whether the ad reloads on return, and whether speed and drain events are applied.
     */
    private boolean boostScrolled = false;
    /**
     * Set when showAllAnim starts its animations. Only the flagged branch of pageOnResume clears
     * it, so showAllAnim runs again only then.
     */
    private AtomicBoolean animating = new AtomicBoolean(Boolean.valueOf(false));
    /**
     * Becomes true with the first showAllAnim. After that, updateBoostView writes the live percent
     * straight into the text and into boostProgressValue.
     */
    private AtomicBoolean showBoostText = new AtomicBoolean(Boolean.valueOf(false));
    /**
     * Start value for the next text and wave animation. pageOnResume forces it to 100 when the
     * main-animation flag is set, so the gauge sweeps down from full.
     */
    private AtomicInteger boostProgressValue = new AtomicInteger(0);
    private AtomicLong totalMemory = new AtomicLong(0);
    private AtomicLong usedMemory = new AtomicLong(0);
    /**
     * Upper cap for the shown percent, read from Prefs. Zero means no cap.
     */
    private AtomicInteger keepBoostPromotion = new AtomicInteger(0);
    /**
     * Percent of memory in use, derived in updateBoostView and used as the end value of the
     * animations.
     */
    private AtomicInteger boostPercent = new AtomicInteger(0);
    /**
     * Set by HomeAdView.onAdShow. While it is true and the page is not scrolled up, becomeVisible
     * skips reloading the ad.
     */
    private boolean adShown;
    private AdManager boostAd;
    private BoostColorProgressBar batteryProgress;
    private BoostColorProgressBar batteryProgressSecond;
    private TextView downloadSpeedView;
    private ArrayList networkSpeedList;
    private TextView networkStatusView;
    private BroadcastReceiver networkReceiver;
    private BoostColorProgressBar temperatureProgress;
    private BoostColorProgressBar temperatureProgressSecond;
    private TextView temperatureValueView;
    /**
     * Zero until the temperature text is first measured wider than 24dp. After that it pins that
     * view's layout width.
     */
    private int temperatureValueWidth;
    private long uploadSpeed;
    private long downloadSpeed;
    private TextView uploadSpeedView;
    private WaveView waveView;
    /**
     * Memory-use percent at or above which the wave and status button take the alert look, unless
     * a boost ran in the last 30 minutes.
     */
    public static int boostThreshold = 60;

    public HomeBoostPage(Activity context, int pageID, boolean useTopStatusBar) {
        super(context, pageID, useTopStatusBar);
    }

    /**
     * init runs first so every view exists before clicks are bound and the receiver starts
     * delivering. onDestroy undoes the registration.
     */
    protected void doInit() {
        init();
        bindClickListeners();
        registerNetWorkStateChangeReceiver();
    }

    /**
     * Registered on the context held in activityRef. onDestroy unregisters it and nulls the field,
     * so a second destroy does not unregister it twice.
     */
    public void registerNetWorkStateChangeReceiver() {
        networkReceiver = new ConnectivityReceiver();
        IntentFilter iFilter = new IntentFilter();
        // Only the platform's connectivity-change broadcast is delivered to the receiver.
        iFilter.addAction("android.net.conn.CONNECTIVITY_CHANGE");
        activityRef.get().registerReceiver(networkReceiver, iFilter);
    }

    private void bindClickListeners() {
        // All seven ids are routed to onClick, which has a case for each.
        bindClicks(new int[]{R.id.menu_cooler, R.id.title_menu_battery, R.id.menu_network_speed, R.id.wave_view, R.id.boost_status, R.id.menu_battery_instant, R.id.menu_battery_rank}, this);
    }

    /**
     * Builds every view reference that the refresh methods use. Those methods dereference
     * contentView and the progress bars, so they must not run before this.
     */
    public void init() {
        //绑定上滑状态键
        scrollView = findViewById(MainPageScrollView.class, R.id.main_scroll);
        scrollView.setListener(this);

        // Inflated with no parent, so the page's own code sizes children afterwards. The cast
        // below requires battery_layout to sit inside a LinearLayout.
        contentView = (ViewGroup) LayoutInflater.from(ApplicationEx.getInstance()).inflate(R.layout.home_boost_menu, null);

        LinearLayout.LayoutParams batteryLayout = (LinearLayout.LayoutParams) contentView.findViewById(R.id.battery_layout).getLayoutParams();
        batteryLayout.height = LayoutSizes.batteryLayoutHeight;
        contentView.findViewById(R.id.battery_layout).setLayoutParams(batteryLayout);
        contentView.findViewById(R.id.battery_layout_second).setMinimumHeight(LayoutSizes.batteryLayoutMinHeight);

        // The scroll view takes over the inflated menu. The title layout is handed over as its
        // shadow companion.
        scrollView.prepareContent(activityRef.get(), contentView);
        scrollView.setShadowBrotherView(findViewById(R.id.boost_title_layout));

        // Double-brace init creates an anonymous HashMap subclass that keeps a reference to this
        // page. It maps the stub ids to the wave and the status button.
        scrollView.bindStubAction(new HashMap<Integer, View>() {
            {
                put(R.id.stub_wave, findViewById(R.id.wave_view));
                put(R.id.recommend_text, findViewById(R.id.boost_status));
            }
        });

        scrollView.setVerticalScrollBarEnabled(false);

        waveView = findViewById(WaveView.class, R.id.wave_view);
        waveView.onVisibleChanged(View.VISIBLE);
        // The gauge text starts at 0% until the first showAllAnim animates it to the live value.
        findViewById(TextView.class, R.id.boost_status_text).setText(formatBoostText(0));

        temperatureProgress = (BoostColorProgressBar) this.contentView.findViewById(R.id.temperature_progress);
        // 60 is the same temperature above which updateTemperatureView switches the card to its
        // alert colors.
        temperatureProgress.setFirstLevel(60);
        temperatureProgress.setFirstProgressColor(ResourceUtils.getColor(R.color.fff44336));
        temperatureProgress.setSecondProgressColor(ResourceUtils.getColor(R.color.fff44336));

        this.temperatureProgressSecond = (BoostColorProgressBar) this.contentView.findViewById(R.id.temperature_progress_second);
        temperatureProgressSecond.setSecondProgressColor(ResourceUtils.getColor(R.color.fff44303));

        this.temperatureValueView = (TextView) this.contentView.findViewById(R.id.temperature_value);

        batteryProgress = (BoostColorProgressBar) contentView.findViewById(R.id.battery_progress);
        batteryProgress.setSecondProgressColor(ResourceUtils.getColor(R.color.fff44336));
        // Seeds both battery bars from BatteryMonitor so they are filled before the first
        // BatteryChangedEvent arrives.
        this.batteryProgress.setProgress(BatteryMonitor.getInstance().availBatteryPercent());

        batteryProgressSecond = (BoostColorProgressBar) contentView.findViewById(R.id.battery_progress_second);
        batteryProgressSecond.setSecondProgressColor(ResourceUtils.getColor(R.color.fff44303));
        this.batteryProgressSecond.setProgress(BatteryMonitor.getInstance().availBatteryPercent());

        this.uploadSpeedView = (TextView) this.contentView.findViewById(R.id.first_speed_val);
        this.downloadSpeedView = (TextView) this.contentView.findViewById(R.id.second_speed_val);
        this.networkStatusView = (TextView) this.contentView.findViewById(R.id.network_status);

        // Fills the battery-save, network-speed and app-usage cards once. Their slow lookups run
        // off the UI thread where the methods post them.
        refreshBatterySave();
        loadNetworkSpeed();
        refreshAppList();

        // Schedules the 2-second refresh at most once here, starting with no delay. becomeVisible
        // and becomeInVisible add and remove the same task afterwards.
        if (this.updateTask == null) {
            this.updateTask = new UpdateDataTask();
            TaskScheduler.scheduleTaskAtFixedRateIncludingTaskRunningTime(0L, 2000L, this.updateTask);
        }

        // Has no effect unless the page is already visible. becomeVisible calls it again later.
        loadAd();
        // Applies the page font to each listed id found under getView().
        FontUtils.setFontTypeTransation(
                this.getView(),
                new int[]{
                        R.id.battery_save_number,
                        R.id.temperature_text_med,
                        R.id.boost_status_text,
                        R.id.boost_status,
                        R.id.battery_percent_text,
                        R.id.battery_percent_text_second,
                        R.id.temperature_value,
                        R.id.first_speed_val,
                        R.id.second_speed_val,
                        R.id.network_status,

                        R.id.process_hasing_draining_fast,
                        R.id.boost_font_text1,
                        R.id.boost_font_text2,
                        R.id.boost_font_text3,
                        R.id.power_drain_fast_one,
                        R.id.power_drain_fast_two,
                        R.id.boost_font_text4,
                        R.id.app_name_draing_fast_one,
                        R.id.app_name_draing_fast_two,
                        R.id.app_name_draing_fast_three,
                        R.id.app_percent_one,
                        R.id.app_percent_two,
                        R.id.app_percent_three,
                        R.id.more_app_layout,
                        R.id.boost_font_text5,
                        R.id.boost_font_text7,
                        R.id.boost_font_text6,
                }
        );
    }

    /**
     * Starts real-time drain stats for this page every time it appears. The view work is guarded
     * by didInit because the page can become visible before init has run.
     */
    public void becomeVisible() {
        super.becomeVisible();
        DrainMonitor.getInstance().startRealTimeStats(this);

        if (didInit()) {
            // The ad is reloaded if none has shown yet or if the user had scrolled up. In the
            // second case the ad is refreshed even when one has already shown.
            if (!this.adShown || this.boostScrolled) {
                loadAd();
                if (this.boostAd != null) {
                    this.boostAd.refreshAD();
                }
            }
            if (!this.boostScrolled) {
                this.waveView.onVisibleChanged(View.VISIBLE);
            }
            refreshBatterySave();
            updateTemperatureView();
            // Re-adds the periodic task removed in becomeInVisible, with an immediate first run so
            // figures update at once.
            TaskScheduler.scheduleTaskAtFixedRateIncludingTaskRunningTime(0L, 2000L, this.updateTask);
        }
    }

    /**
     * Stops drain stats and the periodic task while hidden, so updateData does not keep polling
     * memory and temperature.
     */
    public void becomeInVisible() {
        super.becomeInVisible();
        DrainMonitor.getInstance().stopRealTimeStats(this);

        if (didInit()) {
            this.waveView.onVisibleChanged(View.GONE);
            TaskScheduler.removeScheduledTask(this.updateTask);
        }
    }

    public void pageOnResume() {
        super.pageOnResume();
        if (didInit()) {
            // The clean-list query runs off the UI thread. The copy into the field is done under
            // the field's lock so startBoostActivity never clones a half-filled list.
            TaskScheduler.run(new Runnable() {
                public void run() {
                    ArrayList<RecordState> canCleanList = CleanManager.getInstance().getCanCleanList(true, true);
                    synchronized (HomeBoostPage.this.canCleanList) {
                        HomeBoostPage.this.canCleanList.clear();
                        HomeBoostPage.this.canCleanList.addAll(canCleanList);
                    }
                }
            });
            if (didInit()) {
                // When the flag is set, the gauge is forced to 100 in the alert look and both
                // animation flags are reset. showAllAnim below then sweeps down, for example from
                // 100 to a live 45 over one second, and it clears the flag and runs the color
                // transitions.
                if (Prefs.getBoolean("boost_show_main_anim", false)) {
                    boostProgressValue.set(100);
                    waveView.setProgress(boostProgressValue.get());
                    waveView.setmAboveWaveColor(ResourceUtils.getColor(R.color.fffbb34b));
                    waveView.setmBlowWaveColor(ResourceUtils.getColor(R.color.fffaa91b));
                    findViewById(TextView.class, R.id.boost_status).setBackgroundResource(R.drawable.xq);
                    animating.set(false);
                    showBoostText.set(false);
                    findViewById(TextView.class, R.id.boost_status_text).setText(formatBoostText(boostProgressValue.get()));
                }
                refreshBatterySave();
                updateTemperatureView();
                refreshAppList();
                showAllAnim();
            }
        }
    }

    /**
     * Removes the periodic task before the receiver so no update is posted after teardown.
     */
    public void onDestroy() {
        super.onDestroy();
        TaskScheduler.removeScheduledTask(this.updateTask);
        if (this.networkReceiver != null) {
            activityRef.get().unregisterReceiver(this.networkReceiver);
            this.networkReceiver = null;
        }
    }

    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.title_menu_battery:
                // The list is cloned under its lock, so a background refill cannot change what the
                // launched screen receives. The break inside the block still exits the switch.
                synchronized (this.batterySaveList) {
                    final Intent intent = IntentHelper.createActivityStartIntent(this.activityRef.get(), BatterySaveActivity.class);
                    intent.putExtra("parent_type", "省电页面-首页按钮");
                    intent.putExtra("app_list", (ArrayList) batterySaveList.clone());

                    // Each launch is posted with a short delay (150 ms here, 200 ms elsewhere) on
                    // the UI thread rather than started inline. Each one carries a fixed
                    // parent_type string for its entry point.
                    TaskScheduler.scheduleTaskOnUiThread(150L, new Runnable() {
                        public void run() {
                            activityRef.get().startActivity(intent);
                        }
                    });
                    break;
                }
            case R.id.boost_status:
                // The status button and the wave both lead to the same boost screen.
                startBoostActivity();
                break;
            case R.id.wave_view:
                startBoostActivity();
                break;
            case R.id.menu_cooler:
                startCoolerActivity();
                break;
            case R.id.menu_network_speed:
                startNetworkStatus();
                break;
            case R.id.menu_battery_instant:
                final Intent instantIntent = IntentHelper.createActivityStartIntent(this.activityRef.get(), BatteryInstantActivity.class);
                instantIntent.putExtra("parent_type", "实时耗电-主页");
                TaskScheduler.scheduleTaskOnUiThread(200L, new Runnable() {
                    public void run() {
                        activityRef.get().startActivity(instantIntent);
                    }
                });
                break;

            case R.id.menu_battery_rank:
                final Intent rankIntent = IntentHelper.createActivityStartIntent(this.activityRef.get(), BatteryRankActivity.class);
                rankIntent.putExtra("parent_type", "耗电排行-主页");
                TaskScheduler.scheduleTaskOnUiThread(200L, new Runnable() {
                    public void run() {
                        activityRef.get().startActivity(rankIntent);
                    }
                });
                break;
        }
    }

    private void startNetworkStatus() {
        // When offline, a toast is shown and nothing is launched. Otherwise the current status
        // text and back_to_main=true go with the intent.
        if (!NetworkUtils.isConnected(this.activityRef.get())) {
            ToastUtils.showToast(R.string.fail_network_retry, 1);
        } else {
            final Intent intent = IntentHelper.createActivityStartIntent(this.activityRef.get(), NetworkStatusActivity.class);
            intent.putExtra("network_currnet_status", networkStatusView.getText());
            intent.putExtra("parent_type", "实时网速-从主页卡片进入");
            intent.putExtra("back_to_main", true);
            TaskScheduler.scheduleTaskOnUiThread(200L, new Runnable() {
                public void run() {
                    activityRef.get().startActivity(intent);
                }
            });
        }
    }

    /**
     * Runs on the scheduler thread through UpdateDataTask. Used memory is total minus available,
     * so a reading of 4000 total and 1000 available stores 3000.
     */
    public void updateData() {
        this.totalMemory.set(MemoryUtils.total());
        this.usedMemory.set(this.totalMemory.get() - MemoryUtils.available());
        this.keepBoostPromotion.set(Prefs.getKeepBoostPromotion());
        int tempNumber = BatteryUtils.getDeviceTemperature(activityRef.get());
        int keepTemperature = Prefs.getKeepTemperature();
        // A nonzero stored temperature caps the reading and adds 0, 1 or 2 (Math.random() * 3
        // truncated). With a device reading of 48 and a stored 40, the result is 40 to 42.
        if (keepTemperature != 0) {
            tempNumber = Math.min(tempNumber, keepTemperature) + ((int) (Math.random() * 3.0D));
        }
        this.temperature.set(tempNumber);

        // Views may only be touched on the UI thread, so the rendering of the new figures is
        // posted there.
        TaskScheduler.runOnUiThread(new Runnable() {
            public void run() {
                HomeBoostPage.this.updateBoostView();
                HomeBoostPage.this.updateTemperatureView();
            }
        });
    }

    public void updateBoostView() {
        // Counts as boosted when the last boost was under 1800000 ms (30 minutes) ago. A missing
        // key reads as 0, so the page is not boosted.
        boolean boosted = System.currentTimeMillis() - Prefs.getLong("last_boost_time", 0L) < 1800000;
        // Skips the percent work until a total has been read, which also avoids dividing by zero.
        if (this.totalMemory.get() != 0L) {
            // The long arithmetic keeps used * 100 from overflowing before the division. For
            // example, 3000 used of 4000 gives 75.
            this.boostPercent.set((int) (this.usedMemory.get() * 100L / this.totalMemory.get()));
            if (this.keepBoostPromotion.get() != 0) {
                // With a cap of 50, 75 becomes 50 or 51, because Math.random() * 2 truncates to 0
                // or 1.
                this.boostPercent.set(Math.min(this.boostPercent.get(), this.keepBoostPromotion.get()) + ((int) (Math.random() * 2.0D)));
            }

            this.waveView.setProgress(this.boostPercent.get());
            // At the default threshold of 60, a reading of 75 with no recent boost gets the alert
            // colors and button background. A reading of 59, or any recent boost, gets the normal
            // look.
            if (this.boostPercent.get() >= boostThreshold && !boosted) {
                this.waveView.setmAboveWaveColor(ResourceUtils.getColor(R.color.fffbb34b));
                this.waveView.setmBlowWaveColor(ResourceUtils.getColor(R.color.fffaa91b));
                findViewById(TextView.class, R.id.boost_status).setBackgroundResource(R.drawable.xq);
            } else {
                this.waveView.setmAboveWaveColor(ResourceUtils.getColor(R.color.ff4fd2d5));
                this.waveView.setmBlowWaveColor(ResourceUtils.getColor(R.color.ff0bc4c7));
                findViewById(TextView.class, R.id.boost_status).setBackgroundResource(R.drawable.sqsy);
            }

            // Does nothing once animating is set. So after the first sweep, the text and start
            // value below track the live percent directly.
            showAllAnim();
            if (this.showBoostText.get()) {
                findViewById(TextView.class, R.id.boost_status_text).setText(this.formatBoostText(this.boostPercent.get()));
            }
            if (this.showBoostText.get()) {
                this.boostProgressValue.set(this.boostPercent.get());
            }
        }

        // Both labels switch on the 30-minute boost window even before memory totals exist.
        this.findViewById(TextView.class, R.id.boost_status).setText(boosted ? ResourceUtils.getString(R.string.optimial) : ResourceUtils.getString(R.string.result_boost_btn));
        this.findViewById(TextView.class, R.id.recommend_text).setText(boosted ? ResourceUtils.getString(R.string.optimial) : ResourceUtils.getString(R.string.result_boost_btn));
    }

    private void loadNetworkSpeed() {
        TaskScheduler.run(new Runnable() {
            public void run() {
                // The monitor's list is read off the UI thread. The totals are then summed on the
                // UI thread, where the speed fields are also written by NetworkSpeedEvent.
                final ArrayList shows = NetworkSpeedMonitor.instance().getShowList();

                TaskScheduler.runOnUiThread(new Runnable() {
                    public void run() {
                        // Totals restart from zero on the UI thread each load. Each AppRecord adds
                        // its modified to the upload total and its size to the download total.
                        uploadSpeed = downloadSpeed = 0L;
                        for (Object show : shows) {
                            AppRecord t = (AppRecord) show;
                            uploadSpeed += t.modified;
                            downloadSpeed += t.size;
                        }

                        // A leading space is prepended to the formatted, colored speed text.
                        uploadSpeedView.setText(" " + SpeedFormatter.speedToStringForColor(uploadSpeed, R.color.fff44303));
                        downloadSpeedView.setText(" " + SpeedFormatter.speedToStringForColor(downloadSpeed, R.color.fff44303));
                    }
                });
            }
        });
    }

    public void showAllAnim() {
        // Checked and then set, so a repeat call does nothing while the flag is true. The text and
        // the wave each animate from boostProgressValue to boostPercent over one second.
        if (!this.animating.get()) {
            this.animating.set(true);
            this.showBoostText.set(true);
            animateBoostText(this.boostProgressValue.get(), this.boostPercent.get());
            animateWaveProgress(this.boostProgressValue.get(), this.boostPercent.get());
            // The flag is cleared before the transitions start, so the background and wave color
            // transitions run once for each time the flag is set.
            if (Prefs.getBoolean("boost_show_main_anim", false)) {
                Prefs.setBoolean("boost_show_main_anim", false);
                animateBackgroundTransition();
                animateAboveWaveColor();
            }
        }
    }

    public void updateTemperatureView() {
        // The medium text shows the bare number and temperature_value shows the same number
        // followed by ℃.
        this.findViewById(TextView.class, R.id.temperature_text_med).setText(NumberFormatUtils.formatLocaleInteger(this.temperature.get()));
        this.findViewById(TextView.class, R.id.temperature_value).setText(NumberFormatUtils.formatLocaleInteger(this.temperature.get()) + "℃");

        TextView tv = findViewById(TextView.class, R.id.temperature_value);
        // The width is captured only once, the first time the view is laid out wider than 24dp.
        // Later updates pin that width so changing digit counts do not resize the row.
        if (this.temperatureValueWidth == 0 && tv.getWidth() > ScreenUtils.dp2Px(24)) {
            tv.measure(tv.getWidth() + View.MeasureSpec.EXACTLY, View.MeasureSpec.EXACTLY);
            this.temperatureValueWidth = tv.getWidth();
        }
        if (this.temperatureValueWidth != 0) {
            LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) this.temperatureValueView.getLayoutParams();
            layoutParams.width = this.temperatureValueWidth;
            this.temperatureValueView.setLayoutParams(layoutParams);
        }

        this.temperatureProgress.setProgress(this.temperature.get());
        this.temperatureProgressSecond.setProgress(this.temperature.get());

        // If the cooler has not run for more than 30 minutes, the first card variant is shown and
        // colored by temperature. Otherwise the second variant is shown and the colors are left as
        // they are.
        if (System.currentTimeMillis() - Prefs.getLong("last_cooler_time", 0L) > 1800000) {
            this.contentView.findViewById(R.id.app_hasing_more_second).setVisibility(View.GONE);
            this.contentView.findViewById(R.id.app_hasing_more).setVisibility(View.VISIBLE);
            // The threshold is strict: 61 takes the alert text color and drawables, while exactly
            // 60 keeps the normal ones.
            if (this.temperature.get() > 60) {
                this.findViewById(TextView.class, R.id.temperature_text_med).setTextColor(ResourceUtils.getColor(R.color.fffbb34b));
                this.findViewById(ImageView.class, R.id.temperature_deg).setBackgroundResource(R.drawable.G0);
                this.findViewById(ImageView.class, R.id.temperature_text).setBackgroundResource(R.drawable.GW);
                this.findViewById(TextView.class, R.id.temperature_hasing_more_app).setTextColor(ResourceUtils.getColor(R.color.fffbb34b));
            } else {
                this.findViewById(TextView.class, R.id.temperature_text_med).setTextColor(ResourceUtils.getColor(R.color.ff096e42));
                this.findViewById(ImageView.class, R.id.temperature_deg).setBackgroundResource(R.drawable.G1);
                this.findViewById(ImageView.class, R.id.temperature_text).setBackgroundResource(R.drawable.GX);
                this.findViewById(TextView.class, R.id.temperature_hasing_more_app).setTextColor(ResourceUtils.getColor(R.color.ff096e42));
            }
        } else {
            this.contentView.findViewById(R.id.app_hasing_more_second).setVisibility(View.VISIBLE);
            this.contentView.findViewById(R.id.app_hasing_more).setVisibility(View.GONE);
        }
    }

    private void refreshBatterySave() {
        // Same 30-minute rule on the last battery save. Only when it has passed is the count
        // recomputed, off the UI thread, and posted back to the number view.
        if (System.currentTimeMillis() - Prefs.getLong("last_battery_save", 0L) > 1800000) {
            this.contentView.findViewById(R.id.battery_save_more).setVisibility(View.GONE);
            this.contentView.findViewById(R.id.battery_save_more_second).setVisibility(View.VISIBLE);
            TaskScheduler.run(new Runnable() {
                public void run() {
                    final String count = HomeBoostPage.this.getBatterySaveCount();
                    TaskScheduler.runOnUiThread(new Runnable() {
                        public void run() {
                            HomeBoostPage.this.findViewById(TextView.class, R.id.battery_save_number).setText(count);
                        }
                    });
                }
            });
        } else {
            this.contentView.findViewById(R.id.battery_save_more).setVisibility(View.VISIBLE);
            this.contentView.findViewById(R.id.battery_save_more_second).setVisibility(View.GONE);
        }
    }

    /**
     * Runs on a background thread. Returns the localized count of apps that can be saved, and
     * refills batterySaveList when it queries the manager.
     */
    private String getBatterySaveCount() {
        int saveCount = 0;
        // When the manager's static list is empty and the last save is over 30 minutes old, a
        // fresh clean list is copied in under the lock. A non-empty static list is counted as it
        // is. An empty list inside the window gives 0.
        if (BatterySaveManager.batteryList.size() == 0 && System.currentTimeMillis() - Prefs.getLong("last_battery_save", 0L) > 1800000) {
            List cleanList = BatterySaveManager.getInstance().getCleanList();
            synchronized (this.batterySaveList) {
                this.batterySaveList.clear();
                this.batterySaveList.addAll(cleanList);
            }
            saveCount = this.batterySaveList.size();
        } else if (BatterySaveManager.batteryList.size() != 0) {
            saveCount = BatterySaveManager.batteryList.size();
        }
        // The count is never negative, so the result is just the localized count, with 0 when
        // nothing was found.
        return saveCount > 0 ? NumberFormatUtils.formatLocaleInteger(saveCount) : NumberFormatUtils.formatLocaleInteger(0);
    }

    public void startBoostActivity() {
        long boostTime = Prefs.getLong("last_boost_time", 0L);
        long interval = System.currentTimeMillis() - boostTime;
        // Past the 30-minute window the same screen opens. Afterwards Prefs.recordStates is
        // cleared only if a boost has happened before and it was more than an hour ago.
        if (interval > 1800000) {
            final Intent intent = IntentHelper.createActivityStartIntent(this.activityRef.get(), BoostResultActivity.class);
            intent.putExtra("parent_type", "加速页面-主页");
            synchronized (this.canCleanList) {
                intent.putExtra("intent_data", (ArrayList) this.canCleanList.clone());
            }
            TaskScheduler.scheduleTaskOnUiThread(200L, new Runnable() {
                public void run() {
                    activityRef.get().startActivity(intent);
                }
            });
            // For example, a first-ever boost (time 0) keeps the states, a boost 45 minutes ago
            // keeps them, and a boost 2 hours ago clears them. The clear runs right after the
            // launch is posted, before the delayed start.
            if (!(boostTime == 0L || interval <= 3600000)) {
                Prefs.recordStates.clear();
                return;
            }
            return;
        }

        // Inside the 30-minute window the same screen opens, also with a shallow copy taken under
        // the list's lock. A background refill in pageOnResume then cannot change what the intent
        // holds.
        final Intent intent2 = IntentHelper.createActivityStartIntent(this.activityRef.get(), BoostResultActivity.class);
        intent2.putExtra("parent_type", "加速页面-主页");
        synchronized (this.canCleanList) {
            intent2.putExtra("intent_data", (ArrayList) this.canCleanList.clone());
        }
        TaskScheduler.scheduleTaskOnUiThread(200L, new Runnable() {
            public void run() {
                activityRef.get().startActivity(intent2);
            }
        });
    }

    /**
     * Mirrors startBoostActivity for the cooler screen and passes the current temperature.
     * Prefs.cooledApps is cleared only when a previous cool is over an hour old.
     */
    public void startCoolerActivity() {
        long coolTime = Prefs.getLong("last_cooler_time", 0L);
        long interval = System.currentTimeMillis() - coolTime;
        if (interval > 1800000) {
            final Intent intent = IntentHelper.createActivityStartIntent(this.activityRef.get(), CoolerActivity.class);
            intent.putExtra("parent_type", "降温页面-主页");
            intent.putExtra("org_temperature", this.temperature.get());
            TaskScheduler.scheduleTaskOnUiThread(200L, new Runnable() {
                public void run() {
                    activityRef.get().startActivity(intent);
                }
            });
            if (!(coolTime == 0L || interval <= 3600000)) {
                Prefs.cooledApps.clear();
                return;
            }
            return;
        }

        final Intent coolerIntent = IntentHelper.createActivityStartIntent(this.activityRef.get(), CoolerActivity.class);
        coolerIntent.putExtra("parent_type", "降温页面-主页");
        coolerIntent.putExtra("org_temperature", this.temperature.get());
        TaskScheduler.scheduleTaskOnUiThread(200L, new Runnable() {
            public void run() {
                activityRef.get().startActivity(coolerIntent);
            }
        });
    }

    private void animateAboveWaveColor() {
        int startColor = ResourceUtils.getColor(R.color.fffbb34b);
        int endColor = ResourceUtils.getColor(R.color.ff4fd2d5);

        // ArgbEvaluator blends the two color ints channel by channel over 3 seconds. Each frame is
        // applied to the upper wave color.
        ValueAnimator colorAnim = ValueAnimator.ofObject(new ArgbEvaluator(), new Object[]{Integer.valueOf(startColor), Integer.valueOf(endColor)});
        colorAnim.setDuration(3000);
        colorAnim.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            public void onAnimationUpdate(ValueAnimator animation) {
                waveView.setmAboveWaveColor(((Integer) animation.getAnimatedValue()).intValue());
            }
        });
        colorAnim.start();
    }

    private void animateWaveProgress(int fromValue, int toValue) {
        // FloatEvaluator reads the boxed Integers as Numbers and returns a Float. That is why each
        // frame is unboxed as Float and truncated to an int progress.
        ValueAnimator va = ValueAnimator.ofObject(new FloatEvaluator(), new Object[]{Integer.valueOf(fromValue), Integer.valueOf(toValue)});
        va.setDuration(1000);
        va.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            public void onAnimationUpdate(ValueAnimator animation) {
                int progress = (int) ((Float) animation.getAnimatedValue()).floatValue();
                waveView.setProgress(progress);
            }
        });
        va.start();
    }

    private void animateBoostText(int fromValue, int toValue) {
        // ofInt yields whole numbers, so each frame re-formats the status text with an integer
        // percent.
        ValueAnimator va = ValueAnimator.ofInt(new int[]{fromValue, toValue});
        va.setDuration(1000);
        va.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            public void onAnimationUpdate(ValueAnimator animation) {
                int progress = ((Integer) animation.getAnimatedValue()).intValue();
                TextView textView = findViewById(TextView.class, R.id.boost_status_text);
                textView.setText(formatBoostText(progress));
            }
        });
        va.start();
    }

    private void animateBackgroundTransition() {
        // The drawable must be a TransitionDrawable. Below API 16 the older setBackgroundDrawable
        // is used because setBackground does not exist there.
        TransitionDrawable gradientBackground = (TransitionDrawable) ResourceUtils.getDrawable(R.drawable.boost_status_transition);
        if (Build.VERSION.SDK_INT < 16) {
            findViewById(TextView.class, R.id.boost_status).setBackgroundDrawable(gradientBackground);
        } else {
            findViewById(TextView.class, R.id.boost_status).setBackground(gradientBackground);
        }
        gradientBackground.startTransition(3000);
    }

    private String formatBoostText(int percent) {
        // Inserts the localized integer into the boost_status_text format string.
        return String.format(ResourceUtils.getString(R.string.boost_status_text), new Object[]{NumberFormatUtils.formatLocaleInteger(percent)});
    }

    /**
     * True within 30 minutes of the last battery save, inclusive, which is the exact complement of
     * the > checks used in this page. A missing key reads as 0 and gives false.
     */
    public static boolean isOptimalForBatterySave() {
        return System.currentTimeMillis() - Prefs.getLong("last_battery_save", 0L) <= 1800000;
    }

    public static boolean isOptimalForCpuCooler() {
        return System.currentTimeMillis() - Prefs.getLong("last_cooler_time", 0L) <= 1800000;
    }

    /**
     * Both battery bars take the new percent. The didInit guard covers events that arrive before
     * the bars exist.
     */
    public void onEventMainThread(BatteryChangedEvent batteryChangedEvent) {
        int percent = batteryChangedEvent.batteryPercent();
        if (didInit()) {
            this.batteryProgress.setProgress(percent);
            this.batteryProgressSecond.setProgress(percent);
        }
    }

    public void onEventMainThread(NetworkSpeedEvent event) {
        // Applied only while the page is visible and scrolled up. The event's totals then replace
        // those summed in loadNetworkSpeed.
        if (didInit() && pageVisible && this.boostScrolled) {
            Logger.d("Speedxx", "OnNetworkSpeedDataUpdated: " + event.downloadSpeed + " " + event.uploadSpeed);
            this.networkSpeedList = (ArrayList) event.speedList.clone();
            this.uploadSpeed = event.uploadSpeed;
            this.downloadSpeed = event.downloadSpeed;

            this.uploadSpeedView.setText(" " + SpeedFormatter.speedToStringForColor(this.uploadSpeed, R.color.fff44303));
            this.downloadSpeedView.setText(" " + SpeedFormatter.speedToStringForColor(this.downloadSpeed, R.color.fff44303));
        }
    }

    public void onEventMainThread(NetworkConnectEvent event) {
        if (didInit()) {
            // Switching on a String requires a non-null connect type. Types not listed leave the
            // text unchanged.
            switch (event.getNetworkConnectType()) {
                case "default":
                    // A type id found in the lookup table shows its mapped name. Any other id
                    // falls back to the normal-mode string.
                    if (NetworkTypeNames.TYPE_NAMES.containsKey(Integer.valueOf(event.getNetworkType()))) {
                        this.networkStatusView.setText(NetworkTypeNames.TYPE_NAMES.get(Integer.valueOf(event.getNetworkType())));
                        break;
                    } else {
                        this.networkStatusView.setText(R.string.mode_normal);
                        break;
                    }
                case "connecting":
                    this.networkStatusView.setText(ResourceUtils.getString(R.string.statusbar_network_connecting));
                    break;
                case "scaning":
                    this.networkStatusView.setText(ResourceUtils.getString(R.string.statusbar_network_scaning));
                    break;
                case "connected":
                    // A connected event whose info reports no connection shows the disconnected
                    // text.
                    if (!event.getInfo().isConnected()) {
                        this.networkStatusView.setText(ResourceUtils.getString(R.string.statusbar_network_disconnected));
                        break;
                    }
                    // For Wi-Fi the event title is shown. Every other connected type is shown by
                    // its type name.
                    if (event.getNetworkType() == ConnectivityManager.TYPE_WIFI) {
                        this.networkStatusView.setText(event.getTitle());
                        break;
                    } else {
                        this.networkStatusView.setText(NetworkUtils.getNetWorkTypeName(activityRef.get(), event.getNetworkType()));
                        break;
                    }
            }
        }
    }

    public void onEventMainThread(BatteryDrainEvent batteryConsumptionEvent) {
        // Same visibility and scroll gate as the speed event.
        if (didInit() && pageVisible && this.boostScrolled) {
            // A stored fast-draining package older than 30 minutes is wiped along with its
            // timestamp. The text below then falls back to the default message.
            if (System.currentTimeMillis() - Prefs.getLong("last_drain_fast_time", 0L) >= 1800000) {
                Prefs.setString("draining_fast_package_name", "");
                Prefs.setLong("last_drain_fast_time", 0L);
            }

            String fastDrainingPackage = Prefs.getString("draining_fast_package_name", "");
            // A stored name shows the HTML-formatted message with the count fixed at 1. An empty
            // name shows the default text.
            this.scrollView.findViewById(TextView.class, R.id.process_hasing_draining_fast).setText(
                    StringUtils.isEmpty(fastDrainingPackage) ? ResourceUtils.getString(R.string.process_draining_fast_default) : Html.fromHtml(String.format(ResourceUtils.getString(R.string.process_hasing_draining_fast), new Object[]{NumberFormatUtils.formatLocaleInteger(1)}))
            );

            // The event's total power and total drain fill the two drain figures.
            double percent = batteryConsumptionEvent.usage.totalPower;
            double drain = batteryConsumptionEvent.usage.totalDrain;
            this.scrollView.findViewById(TextView.class, R.id.power_drain_fast_one).setText(FormatUtils.powerFormat(percent));
            this.scrollView.findViewById(TextView.class, R.id.power_drain_fast_two).setText(FormatUtils.drainFormat(drain));
        }
    }

    /**
     * Shows up to the first three entries from the usage collector. Any row without an entry is
     * hidden, and with an empty list only the placeholder image stays visible.
     */
    private void refreshAppList() {
        ArrayList<AppUsageItem> allList = new ArrayList();
        allList.addAll(AppUsageCollector.getInstance(ApplicationEx.getInstance().getApplicationContext()).getStatsData().appUsages);
        if (allList.size() > 0) {
            this.contentView.findViewById(R.id.more_app_image).setVisibility(View.GONE);
            this.contentView.findViewById(R.id.more_app_layout).setVisibility(View.VISIBLE);
            this.contentView.findViewById(R.id.one_app_layout).setVisibility(View.VISIBLE);

            // Each row gets the app's icon and name, a pie of percent * 100 truncated (0.257 gives
            // 25), and the percent text with no decimals.
            AppUsageItem appOne = allList.get(0);
            ((ImageView) this.contentView.findViewById(R.id.app_image_draing_fast_one)).setImageDrawable(PackageUtils.getPackageIcon(appOne.packageName));
            ((TextView) this.contentView.findViewById(R.id.app_name_draing_fast_one)).setText(PackageUtils.getNameByPackage(appOne.packageName));
            ((CircleProgressBar) this.contentView.findViewById(R.id.app_pie_one)).setProgress((int) (appOne.percent * 100.0d));
            ((TextView) this.contentView.findViewById(R.id.app_percent_one)).setText(FormatUtils.percentFormatPrecise(appOne.percent, 0));
            // With two entries, rows one and two are shown and row three is hidden. Each deeper
            // branch returns early so the hiding below does not run.
            if (allList.size() > 1) {
                this.contentView.findViewById(R.id.two_app_layout).setVisibility(View.VISIBLE);

                AppUsageItem appTwo = allList.get(1);
                ((ImageView) this.contentView.findViewById(R.id.app_image_draing_fast_two)).setImageDrawable(PackageUtils.getPackageIcon(appTwo.packageName));
                ((TextView) this.contentView.findViewById(R.id.app_name_draing_fast_two)).setText(PackageUtils.getNameByPackage(appTwo.packageName));
                ((CircleProgressBar) this.contentView.findViewById(R.id.app_pie_two)).setProgress((int) (appTwo.percent * 100.0d));
                ((TextView) this.contentView.findViewById(R.id.app_percent_two)).setText(FormatUtils.percentFormatPrecise(appTwo.percent, 0));
                if (allList.size() > 2) {
                    this.contentView.findViewById(R.id.three_app_layout).setVisibility(View.VISIBLE);

                    AppUsageItem appThree = allList.get(2);
                    ((ImageView) this.contentView.findViewById(R.id.app_image_draing_fast_three)).setImageDrawable(PackageUtils.getPackageIcon(appThree.packageName));
                    ((TextView) this.contentView.findViewById(R.id.app_name_draing_fast_three)).setText(PackageUtils.getNameByPackage(appThree.packageName));
                    ((CircleProgressBar) this.contentView.findViewById(R.id.app_pie_three)).setProgress((int) (appThree.percent * 100.0d));
                    ((TextView) this.contentView.findViewById(R.id.app_percent_three)).setText(FormatUtils.percentFormatPrecise(appThree.percent, 0));
                    return;
                }
                this.contentView.findViewById(R.id.three_app_layout).setVisibility(View.GONE);
                return;
            }
            this.contentView.findViewById(R.id.two_app_layout).setVisibility(View.GONE);
            this.contentView.findViewById(R.id.three_app_layout).setVisibility(View.GONE);
            return;
        }
        this.contentView.findViewById(R.id.more_app_image).setVisibility(View.VISIBLE);
        this.contentView.findViewById(R.id.more_app_layout).setVisibility(View.GONE);
        this.contentView.findViewById(R.id.one_app_layout).setVisibility(View.GONE);
        this.contentView.findViewById(R.id.two_app_layout).setVisibility(View.GONE);
        this.contentView.findViewById(R.id.three_app_layout).setVisibility(View.GONE);
    }

    private void loadAd() {
        // Creates the ad manager at most once, and only while the main-boost ad is enabled and the
        // page is visible. becomeVisible retries when the first attempt was skipped.
        if (this.boostAd == null && AdConfig.getInstance().isMainBoostAdEnable() && pageVisible) {
            this.boostAd = new AdManager(new HomeAdView(getView(),
                    "",
                    "ca-app-pub-0000000000000000/0000000000",
                    2,
                    "",
                    false));
            // The ad refreshes after it is clicked, and its first load is requested at once.
            this.boostAd.setRefreshWhenClicked(true);
            this.boostAd.refreshAD();
        }
    }

    /**
     * Supplies this page's ad layout, 8dp side margins and 24dp media padding. It reports the
     * first display back through adShown.
     */
    private class HomeAdView extends AdViewConfig {
        public HomeAdView(View adView, String fbKey, String admobKey, int admobType, String tag, boolean banner) {
            super(adView, fbKey, admobKey, admobType, tag, banner);
        }

        public int getFbViewRes() {
            return R.layout.ad_charge_village;
        }

        public int getAdViewMarginLeft() {
            return ScreenUtils.dp2Px(8);
        }

        public int getAdViewMarginRight() {
            return ScreenUtils.dp2Px(8);
        }

        public int getMediaViewPaddingLeft() {
            return ScreenUtils.dp2Px(24);
        }

        public int getMediaViewPaddingRight() {
            return ScreenUtils.dp2Px(24);
        }

        public void onAdShow() {
            super.onAdShow();
            // Recording the display stops becomeVisible from reloading the ad on return unless the
            // page was scrolled up.
            HomeBoostPage.this.adShown = true;
        }
    }

    public void onScroll(int y, int state, boolean fingerUp) {
        // Only a swipe that ends with the finger lifted changes state. The event is logged once
        // per change from unscrolled to scrolled, and the wave is hidden while the menu is up.
        if (MainPageScrollView.SCROLL_UP == state && fingerUp) {
            if (!this.boostScrolled) {
                //加速主页上滑次数
                StatisticsLogger.logEvent("加速主页上滑");
            }
            this.boostScrolled = true;
            this.waveView.onVisibleChanged(View.GONE);
        } else if (MainPageScrollView.SCROLL_DOWN == state && fingerUp) {
            this.boostScrolled = false;
            this.waveView.onVisibleChanged(View.VISIBLE);
        }
    }

    /**
     * Thin Runnable around updateData. It lets the scheduler hold one named task that can be added
     * and removed.
     */
    public class UpdateDataTask implements Runnable {
        public void run() {
            updateData();
        }
    }
}
