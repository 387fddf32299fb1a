/*
 * Drives the storage, junk and CPU card on the main cleaning page: it builds the card views, shows
 * either a "junk found" or "already clean" look, and opens the junk-clean or CPU-list screens on
 * tap. refreshState decides the look from isOptimal and a stored flag, and plays the red-to-green
 * clean animation only when the state has just flipped to clean. A repeating background task
 * gathers CPU usage and posts the top entries to the UI thread. Scroll callbacks, visibility
 * changes and ad callbacks share the userScrolled, adShown and cpuRefreshScheduled fields that
 * turn the ad and the CPU refresh on and off.
 */
package deep.super_.guardian.config;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ArgbEvaluator;
import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.TransitionDrawable;
import android.os.Build;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextPaint;
import android.text.style.ClickableSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.nigcksi.decodeadservice.R;

import deep.super_.guardian.activity.CpuUsageListActivity;
import deep.super_.guardian.activity.JunkCleanActivity;
import deep.super_.guardian.ad.AdManager;
import deep.super_.guardian.ad.AdViewConfig;
import deep.super_.guardian.app.ApplicationEx;
import deep.super_.guardian.data.whitelist.PackageWhitelist;
import deep.super_.guardian.log.Logger;
import deep.super_.guardian.model.event.JunkScanEvent;
import deep.super_.guardian.model.pojo.AppItem;
import deep.super_.guardian.page.base.BasePage;
import deep.super_.guardian.settings.AdConfig;
import deep.antivirus.guardian.settings.FontUtils;
import deep.antivirus.guardian.settings.JunkCache;
import deep.antivirus.guardian.settings.Prefs;
import deep.super_.guardian.task.TaskScheduler;
import deep.super_.guardian.util.CpuUsage;
import deep.super_.guardian.util.DateUtils;
import deep.super_.guardian.util.IntentHelper;
import deep.super_.guardian.util.LayoutSizes;
import deep.super_.guardian.util.NumberFormatUtils;
import deep.super_.guardian.util.PackageUtils;
import deep.super_.guardian.util.ResourceUtils;
import deep.super_.guardian.util.ScreenUtils;
import deep.super_.guardian.util.StatisticsLogger;
import deep.super_.guardian.view.CircleProgressBar;
import deep.super_.guardian.view.MainPageScrollView;

import java.util.HashMap;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * The page calls doInit once; resume, visibility and scan events then re-render through
 * refreshState, which needs the view fields set in initViews.
 */
public class MainPageCard extends BasePage implements View.OnClickListener, MainPageScrollView.ScrollListener {

    private ViewGroup cardView;
    private MainPageScrollView scrollView;

    private AdManager adManager;
    /**
     * Set when the finger lifts after an upward scroll and cleared after a downward one;
     * becomeVisible uses it to resume the ad and CPU refresh.
     */
    private boolean userScrolled;

    /**
     * Set by AdCard.onAdShow; once true, onScroll stops asking for another ad.
     */
    private boolean adShown;

    /**
     * Guards startCpuRefresh and stopCpuRefresh so the CPU task is scheduled at most once and
     * removed only when scheduled.
     */
    private AtomicBoolean cpuRefreshScheduled = new AtomicBoolean(false);

    /**
     * Static, so it stays true across page instances for the life of the process; shouldAnimate
     * also reads it.
     */
    static boolean hasAnimated = false;

    TextView cleanButton;

    /**
     * The card's junk stub, cast to TextView; it always shows the same text as cleanButton.
     */
    TextView junkSizeCardText;

    TextView storagePercentText;

    TextView storageSizeText;

    CircleProgressBar storageCircle;

    TextView romSizeText;
    ProgressBar romProgress;

    TextView sdcardSizeText;
    ProgressBar sdcardProgress;

    public MainPageCard(Activity activity, int menuId, boolean isMasterPage) {
        super(activity, menuId, isMasterPage);
    }

    /**
     * Order matters: initViews sets every view field and renders once, and bindClickListeners
     * needs cardView from initViews.
     */
    @Override
    protected void doInit() {
        initViews();
        initAd();
        bindClickListeners();

        // 在visible的页面才初始化
        if (pageVisible) {
            if (shouldAnimate()) {
                animateStorage();
            }
            startCpuRefresh();
        }
    }

    /**
     * Each target opens its screen through the 200 ms delayed starters, passing a different label
     * as the "parent_type" extra.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.stub_cpu:
            case R.id.cpu_list_view:
                startCpuUsageList("实时cpu-从主页卡片进入");
                break;

            case R.id.stub_card_view_junk:
                startJunkClean("垃圾清理-首页-柱状进度条");
                break;

            case R.id.junk_circle_progress:
                startJunkClean("垃圾清理-首页-圆形进度条");
                break;

            case R.id.btn_clean:
                startJunkClean("垃圾清理-首页-清理按钮");
                break;

            default:
                break;
        }
    }

    /**
     * didInit guards against resume arriving before doInit has created the views.
     */
    @Override
    public void pageOnResume() {
        super.pageOnResume();
        if (didInit()) {
            refreshState();
        }
    }

    /**
     * Restarts the ad and CPU refresh only if the user had scrolled the card up before the page
     * was hidden.
     */
    @Override
    public void becomeVisible() {
        super.becomeVisible();
        if (didInit()) {
            if (userScrolled) {
                adManager.refreshAD();

                startCpuRefresh();
            }

            if (shouldAnimate()) {
                animateStorage();
            }
        }
    }

    /**
     * Runs without a didInit check; stopCpuRefresh does nothing unless the flag shows a scheduled
     * task.
     */
    @Override
    public void becomeInVisible() {
        super.becomeInVisible();
        stopCpuRefresh();
    }

    /**
     * Removes the CPU task directly; the cpuRefreshScheduled flag is left as it is.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        TaskScheduler.removeScheduledTask(cpuRefreshTask);
    }

    /**
     * Re-renders the card each time a junk scan event arrives, so a new pre-scan size or a
     * finished clean shows at once.
     */
    public void onEventMainThread(JunkScanEvent ev) {
        refreshState();
    }

    /**
     * Page-level ids are looked up on the page view; the junk and CPU stubs are looked up inside
     * cardView, which can hold views that are not yet in the page tree.
     */
    private void applyFontTypes() {
        FontUtils.setFontTypeTransation(
                getView(),
                new int[]{R.id.text_storage_percent, R.id.text_storage_title, R.id.text_storage_size, R.id.btn_clean});

        if (cardView != null) {
            View circleViewCard = cardView.findViewById(R.id.stub_card_view_junk);
            FontUtils.setFontTypeTransation(circleViewCard, new int[]{
                    R.id.junk_size,
                    R.id.total_size,
                    R.id.sdcard_path,
                    R.id.card_junk_handing_info,
            });

            circleViewCard = cardView.findViewById(R.id.stub_cpu);
            FontUtils.setFontTypeTransation(circleViewCard, new int[]{
                    R.id.junk_size,
                    R.id.usage_label_one,
                    R.id.usage_label_two,
                    R.id.cpu_task_one_percent,
                    R.id.cpu_task_two_percent,
                    R.id.cpu_task_three_percent,
                    R.id.label_cpu,
                    R.id.cpu_list_view
            });
        }
    }

    /**
     * The card layout is inflated with no parent and handed to the scroll view; the views the page
     * later finds with findViewById (the clean button, the circle) are looked up only after
     * prepareContent.
     */
    private void initViews() {
        scrollView = findViewById(MainPageScrollView.class, R.id.junk_clean_scroll_view);
        scrollView.setListener(this);

        cardView = (ViewGroup) LayoutInflater.from(ApplicationEx.getInstance()).inflate(R.layout.view_storage_card, null);

        // The cast assumes stub_top_space sits inside a LinearLayout in view_storage_card; a
        // different parent would throw ClassCastException here.
        LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) cardView.findViewById(R.id.stub_top_space).getLayoutParams();
        params.height = LayoutSizes.topSpaceHeight;
        cardView.findViewById(R.id.stub_top_space).setLayoutParams(params);

        // 卡片背景高度设为最小高度
        LinearLayout backView = ((LinearLayout) cardView.findViewById(R.id.card_container));
        backView.setMinimumHeight(LayoutSizes.cardMinHeight);

        // 准备内容
        scrollView.prepareContent(activityRef.get(), cardView);

        // 设置阴影的兄弟view
        scrollView.setShadowBrotherView(findViewById(R.id.junk_clean_shadow_bg));

        // 其余存根事件绑定
        scrollView.bindStubAction(new HashMap<Integer, View>() {
            {
                // Maps each stub id in the card to the page view that bindStubAction links it to,
                // so a tap on the stub reaches the real button or circle.
                put(R.id.stub_circle_junk, findViewById(R.id.junk_circle_progress));
                put(R.id.stub_junk_card_clean, findViewById(R.id.btn_clean));
            }
        });

        cleanButton = (TextView) findViewById(R.id.btn_clean);
        junkSizeCardText = (TextView) cardView.findViewById(R.id.stub_junk_card_clean);

        storagePercentText = (TextView) findViewById(R.id.text_storage_percent);
        storageSizeText = (TextView) findViewById(R.id.text_storage_size);

        storageCircle = (CircleProgressBar) findViewById(R.id.circle_junk_pieces);
        // Starts the ring at the top (-90 degrees) and fills it clockwise.
        storageCircle.setStartAngle(-90);
        storageCircle.setClockwise(true);

        romSizeText = (TextView) cardView.findViewById(R.id.total_size);
        romProgress = (ProgressBar) cardView.findViewById(R.id.storage_progress_bar);

        sdcardSizeText = (TextView) cardView.findViewById(R.id.sdcard_total_size);
        sdcardProgress = (ProgressBar) cardView.findViewById(R.id.sdcard_storage_progress_bar);

        // The SD card row appears only when an external card reports a total size above 0.
        if (ScreenUtils.getExternalSDCardTotalSize() > 0) {
            cardView.findViewById(R.id.stub_sdcard).setVisibility(View.VISIBLE);
        } else {
            cardView.findViewById(R.id.stub_sdcard).setVisibility(View.GONE);
        }

        initLabels();

        applyFontTypes();

        // Must come last: refreshState uses every view field assigned above.
        refreshState();
    }

    /**
     * Fills the labels once with fixed values (70 and 30 for the two legend labels, 0 for each
     * task slot and the CPU total) until the first CPU refresh replaces them.
     */
    private void initLabels() {
        // 正常数值和文字提前填充
        ((TextView) cardView.findViewById(R.id.usage_label_one)).setText(
                String.format(ResourceUtils.getString(R.string.universal_percent_desc), NumberFormatUtils.formatLocaleInteger(70)));
        ((TextView) cardView.findViewById(R.id.usage_label_two)).setText(
                String.format(ResourceUtils.getString(R.string.universal_percent_desc), NumberFormatUtils.formatLocaleInteger(30)));
        ((TextView) cardView.findViewById(R.id.cpu_task_one_percent)).setText(
                String.format(ResourceUtils.getString(R.string.universal_percent_desc), NumberFormatUtils.formatLocaleInteger(0)));
        ((TextView) cardView.findViewById(R.id.cpu_task_two_percent)).setText(
                String.format(ResourceUtils.getString(R.string.universal_percent_desc), NumberFormatUtils.formatLocaleInteger(0)));
        ((TextView) cardView.findViewById(R.id.cpu_task_three_percent)).setText(
                String.format(ResourceUtils.getString(R.string.universal_percent_desc), NumberFormatUtils.formatLocaleInteger(0)));
        ((TextView) cardView.findViewById(R.id.label_cpu)).setText(buildCpuSpan(0));
    }

    /**
     * Fills at most three slots from the front of the list; a slot with no entry keeps what it
     * last showed. For a list of 9 and 4 the first two slots update and the third keeps its old
     * icon and percent.
     */
    private void updateCpuCard(List<AppItem> appList) {
        Logger.d("cpu-card", "update card view!");
        // The total sums every remaining entry's cpuUsage, not just the three shown. With 12,
        // 5, 3 and 1 the label reads 21 while the slots show 12, 5 and 3.
        int cpuSum = 0;
        for (int i = 0; i < appList.size(); i++) {
            AppItem itemInfo = appList.get(i);
            cpuSum += itemInfo.cpuUsage;
        }

        ((TextView) cardView.findViewById(R.id.label_cpu)).setText(buildCpuSpan(cpuSum));
        // Each slot shows the app icon, stretched with FIT_XY, and its cpuUsage formatted through
        // universal_percent_desc.
        if (appList.size() > 0) {
            AppItem itemInfo = appList.get(0);
            ImageView imageView = (ImageView) cardView.findViewById(R.id.cpu_task_one_icon);
            imageView.setScaleType(ImageView.ScaleType.FIT_XY);
            imageView.setImageBitmap(PackageUtils.getPackageBitmapIcon(itemInfo.packageName));
            ((TextView) cardView.findViewById(R.id.cpu_task_one_percent)).setText(
                    String.format(ResourceUtils.getString(R.string.universal_percent_desc), NumberFormatUtils.formatLocaleInteger(itemInfo.cpuUsage)));
        }
        if (appList.size() > 1) {
            AppItem itemInfo = appList.get(1);
            ImageView imageView = (ImageView) cardView.findViewById(R.id.cpu_task_two_icon);
            imageView.setScaleType(ImageView.ScaleType.FIT_XY);
            imageView.setImageBitmap(PackageUtils.getPackageBitmapIcon(itemInfo.packageName));
            ((TextView) cardView.findViewById(R.id.cpu_task_two_percent)).setText(
                    String.format(ResourceUtils.getString(R.string.universal_percent_desc), NumberFormatUtils.formatLocaleInteger(itemInfo.cpuUsage)));
        }
        if (appList.size() > 2) {
            AppItem itemInfo = appList.get(2);
            ImageView imageView = (ImageView) cardView.findViewById(R.id.cpu_task_three_icon);
            imageView.setImageBitmap(PackageUtils.getPackageBitmapIcon(itemInfo.packageName));
            imageView.setScaleType(ImageView.ScaleType.FIT_XY);
            ((TextView) cardView.findViewById(R.id.cpu_task_three_percent)).setText(
                    String.format(ResourceUtils.getString(R.string.universal_percent_desc), NumberFormatUtils.formatLocaleInteger(itemInfo.cpuUsage)));
        }
    }

    /**
     * Bars get the percent truncated by the int cast while the text rounds: at 63.8 the ring sits
     * at 63 and the label reads 64.
     */
    private void refreshStorageTexts() {
        storagePercentText.setText(getStoragePercentText());
        storageSizeText.setText(getStorageSizeText());
        storageCircle.setProgress((int) ScreenUtils.storagePercent());

        romSizeText.setText(buildRomSizeSpan());
        romProgress.setProgress((int) ScreenUtils.romPercent());

        sdcardSizeText.setText(buildSdcardSizeSpan());
        sdcardProgress.setProgress((int) ScreenUtils.sdcardPercent());
    }

    /**
     * Red look: warning bar drawables, alert_red ring and the optimize button background.
     */
    private void showJunkFoundState() {
        romProgress.setProgressDrawable(activityRef.get().getResources().getDrawable(R.drawable.storage_progress_bar_warning));
        sdcardProgress.setProgressDrawable(activityRef.get().getResources().getDrawable(R.drawable.storage_progress_bar_warning));
        storageCircle.setCirclePaintColor(ResourceUtils.getColor(R.color.alert_red));
        cleanButton.setBackgroundResource(R.drawable.btn_optimze_normal);
        // With a pre-scan size above 0 the button reads junk_clean_ready with the formatted size
        // and a "+" suffix; with 0 or less it falls back to the plain junk_clean text.
        if (JunkCache.getInstance().getLastPreScanJunkSize() > 0) {
            String size = NumberFormatUtils.formatFileSize(activityRef.get(),
                    JunkCache.getInstance().getLastPreScanJunkSize(), true) + "+";
            cleanButton.setText(String.format(ResourceUtils.getString(R.string.junk_clean_ready), size));
            junkSizeCardText.setText(String.format(ResourceUtils.getString(R.string.junk_clean_ready), size));
        } else {
            cleanButton.setText(R.string.junk_clean);
            junkSizeCardText.setText(R.string.junk_clean);
        }
        refreshStorageTexts();
    }

    /**
     * Static green look with already_clean text, used when the card was already clean at the last
     * refresh.
     */
    private void showCleanState() {
        romProgress.setProgressDrawable(ResourceUtils.getDrawable(R.drawable.storage_progress_bar_normal));
        sdcardProgress.setProgressDrawable(ResourceUtils.getDrawable(R.drawable.storage_progress_bar_normal));
        storageCircle.setCirclePaintColor(ResourceUtils.getColor(R.color.safe_green));
        cleanButton.setBackgroundResource(R.drawable.btn_normal);
        cleanButton.setText(R.string.already_clean);
        junkSizeCardText.setText(R.string.already_clean);
        refreshStorageTexts();
    }

    /**
     * The hot dot shows only when the stored feature int equals 1 (default 0).
     */
    private void refreshState() {
        findViewById(R.id.storage_hot_dot).setVisibility(1 == Prefs.getInt("last_hot_dot_feature", 0) ? View.VISIBLE : View.GONE);
        if (isOptimal()) {
            // A false stored status means the previous refresh saw junk, so going to clean is
            // animated instead of switched at once.
            if (!Prefs.getBoolean("last_junk_clean_status", false)) {
                playCleanAnimation();
            } else {
                showCleanState();
            }
        } else {
            showJunkFoundState();
        }
        // 更新最新状态
        Prefs.setBoolean("last_junk_clean_status", isOptimal());
    }

    /**
     * The ad is laid out by AdCard over the whole page view; setRefreshWhenClicked(true) is passed
     * on to AdManager.
     */
    private void initAd() {
        adManager = new AdManager(new AdCard(getView(), "", "ca-app-pub-0000000000000000/0000000000", 2, "", false));
        adManager.setRefreshWhenClicked(true);
    }

    private void bindClickListeners() {
        findViewById(R.id.btn_clean).setOnClickListener(this);
        findViewById(R.id.junk_circle_progress).setOnClickListener(this);
        cardView.findViewById(R.id.stub_card_view_junk).setOnClickListener(this);
        cardView.findViewById(R.id.stub_cpu).setOnClickListener(this);
        cardView.findViewById(R.id.cpu_list_view).setOnClickListener(this);
    }

    /**
     * The Runnable reads activityRef when it runs, 200 ms later, not when the tap happens.
     */
    private void startJunkClean(final String parentType) {
        TaskScheduler.scheduleTaskOnUiThread(200, new Runnable() {
            @Override
            public void run() {
                Intent intent = IntentHelper.createActivityStartIntent(activityRef.get(), JunkCleanActivity.class);
                intent.putExtra("parent_type", parentType);
                activityRef.get().startActivity(intent);
            }
        });
    }

    /**
     * Same delayed start as startJunkClean, but also sets "back_to_main" to true on the intent.
     */
    private void startCpuUsageList(final String parentType) {
        TaskScheduler.scheduleTaskOnUiThread(200, new Runnable() {
            @Override
            public void run() {
                Intent intent = IntentHelper.createActivityStartIntent(activityRef.get(), CpuUsageListActivity.class);
                intent.putExtra("parent_type", parentType);
                intent.putExtra("back_to_main", true);
                activityRef.get().startActivity(intent);
            }
        });
    }

    /**
     * "%.0f" rounds to a whole number, e.g. 42.6 becomes "43", before it fills the percent
     * template.
     */
    private String getStoragePercentText() {
        double percent = ScreenUtils.storagePercent();
        String percentStr = String.format("%.0f", percent);

        return String.format(ResourceUtils.getString(R.string.universal_percent_desc), percentStr);
    }

    /**
     * Adds the SD card used and total bytes to the internal ones. With 20 GB used of 32 GB and 5
     * GB used of 16 GB on the card, the text reads about 25 GB / 48 GB.
     */
    private String getStorageSizeText() {
        long total = ScreenUtils.getTotalRomSize();
        long available = ScreenUtils.getAvailableRomSize();
        long romUsedSize = total - available;

        long sdcardTotal = ScreenUtils.getExternalSDCardTotalSize();
        long sdcardAvailable = ScreenUtils.getExternalSDCardFressSize();
        long sdcardUsed = sdcardTotal - sdcardAvailable;

        return NumberFormatUtils.formatFileSize(activityRef.get(), romUsedSize + sdcardUsed, true, "0B")
                + " / "
                + NumberFormatUtils.formatFileSize(activityRef.get(), total + sdcardTotal, true, "0B");
    }

    /**
     * The ClickableSpan only colors the used-size part and removes the underline; its onClick is
     * empty. The span runs from 0 to the length of the used-size text, so " / total" keeps the
     * normal color.
     */
    private SpannableString buildRomSizeSpan() {
        long total = ScreenUtils.getTotalRomSize();
        long available = ScreenUtils.getAvailableRomSize();
        long romUsedSize = total - available;
        String romUsedSizeStr = NumberFormatUtils.formatFileSize(activityRef.get(), romUsedSize, true, "0B");
        String fullString = romUsedSizeStr + " / " + NumberFormatUtils.formatFileSize(activityRef.get(), total, true, "0B");
        // The color comes from isOptimal (green when clean, red otherwise), not from how full the
        // storage is.
        final int color = getStorageColor(ScreenUtils.storagePercent());
        SpannableString ret = new SpannableString(fullString);
        ret.setSpan(new ClickableSpan() {
            @Override
            public void onClick(View widget) {
            }

            @Override
            public void updateDrawState(TextPaint ds) {
                ds.setColor(color);
                ds.setUnderlineText(false);
            }
        }, 0, romUsedSizeStr.length(), Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
        return ret;
    }

    /**
     * Same layout as buildRomSizeSpan for the external card; with no card both sizes are 0 and
     * format with "0B" as the default.
     */
    private SpannableString buildSdcardSizeSpan() {
        long total = ScreenUtils.getExternalSDCardTotalSize();
        long available = ScreenUtils.getExternalSDCardFressSize();
        long sdcardUsedSize = total - available;
        String sdcardUsedSizeStr = NumberFormatUtils.formatFileSize(activityRef.get(), sdcardUsedSize, true, "0B");
        String fullString = sdcardUsedSizeStr + " / " + NumberFormatUtils.formatFileSize(activityRef.get(), total, true, "0B");
        final int color = getStorageColor(ScreenUtils.storagePercent());
        SpannableString ret = new SpannableString(fullString);
        ret.setSpan(new ClickableSpan() {

            @Override
            public void onClick(View widget) {
            }

            @Override
            public void updateDrawState(TextPaint ds) {
                ds.setColor(color);
                ds.setUnderlineText(false);
            }

        }, 0, sdcardUsedSizeStr.length(), Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
        return ret;
    }

    /**
     * Colors only the text after "CPU: ". For 21 the string is "CPU: " followed by the formatted
     * 21 percent, and the span starts at index 5.
     */
    private SpannableString buildCpuSpan(int cpuUsed) {
        String prefix = "CPU: ";
        String percentStr = String.format(ResourceUtils.getString(R.string.universal_percent_desc), NumberFormatUtils.formatLocaleInteger(cpuUsed));
        String cpuUseStr = prefix + percentStr;
        final int color = ResourceUtils.getColor(R.color.material_blue);
        SpannableString ret = new SpannableString(cpuUseStr);
        ret.setSpan(new ClickableSpan() {

            @Override
            public void onClick(View widget) {
            }

            @Override
            public void updateDrawState(TextPaint ds) {
                ds.setColor(color);
                ds.setUnderlineText(false);
            }

        }, prefix.length(), cpuUseStr.length(), Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
        return ret;
    }

    /**
     * Green only while isOptimal holds; otherwise red, so the colored size text matches the ring
     * color from refreshState.
     */
    private int getStorageColor(double percent) {
        if (isOptimal()) {
            return activityRef.get().getResources().getColor(R.color.safe_green);
        }

        return activityRef.get().getResources().getColor(R.color.alert_red);
    }

    // 无预扫描垃圾且两小时内做过清理即为最佳状态
    public static boolean isOptimal() {
        // 7200000 ms is two hours. Example: a pre-scan size of 0 and a full clean 90 minutes ago
        // (5,400,000 ms) gives true; any pre-scan size above 0 gives false no matter how recent
        // the clean was.
        return JunkCache.getInstance().getLastPreScanJunkSize() <= 0
                && (System.currentTimeMillis() - Prefs.getLong("last_junk_clean", 0L) < 7200000L
                || System.currentTimeMillis() - Prefs.getLong("last_half_junk_clean", 0L) < 7200000L);
    }

    /**
     * True when the last run was not today, or when this process has not animated yet; after
     * animateStorage both are cleared until the date changes.
     */
    private boolean shouldAnimate() {
        long lastStorageAnimationTime = Prefs.getLong("last_junk_clean_page_animation_time", 0);
        return !DateUtils.isToday(lastStorageAnimationTime) || !hasAnimated;
    }

    /**
     * 播放磁盘和垃圾的进度条动画
     */
    private void animateStorage() {

        // The ring, the internal bar and the SD bar each grow from 0 to their current percent over
        // 1000 ms at the same time.
        int storagePercent = (int) ScreenUtils.storagePercent();
        storageCircle.setProgressAnim(0);
        storageCircle.setProgressAnim(storagePercent);
        storageCircle.setAnimationDuration(1000);
        storageCircle.startCustomAnimation();

        int romPercent = (int) ScreenUtils.romPercent();
        ObjectAnimator anim = ObjectAnimator.ofInt(
                romProgress, "progress", 0, romPercent);
        anim.setDuration(1000);
        anim.start();

        int sdcardPercent = (int) ScreenUtils.sdcardPercent();
        ObjectAnimator sdcardAnim = ObjectAnimator.ofInt(
                sdcardProgress, "progress", 0, sdcardPercent);
        sdcardAnim.setDuration(1000);
        sdcardAnim.start();

        // Saving the time here and setting hasAnimated makes shouldAnimate return false for the
        // rest of the day in this process.
        Prefs.setLong("last_junk_clean_page_animation_time", System.currentTimeMillis());

        hasAnimated = true;
    }

    /**
     * The three parts run side by side and each lasts about 3000 ms, so color, ring, bars and
     * button finish together.
     */
    private void playCleanAnimation() {
        animateCircle();
        animateJunkText();
        animateProgressBars();
    }

    private void animateJunkText() {
        TransitionDrawable td = (TransitionDrawable) ResourceUtils.getDrawable(R.drawable.btn_clean_transition);
        // 背景渐变
        if (Build.VERSION.SDK_INT < 16) {
            cleanButton.setBackgroundDrawable(td);
        } else {
            cleanButton.setBackground(td);
        }
        td.startTransition(3000);
        // 文字渐变
        ObjectAnimator anim = ObjectAnimator.ofFloat(cleanButton, "alpha", 1f, 1f);
        anim.setDuration(3000);
        anim.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {
                cleanButton.setText(R.string.already_clean);
                junkSizeCardText.setText(R.string.already_clean);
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
        anim.start();

    }

    private void animateCircle() {
        final int fromColor = ResourceUtils.getColor(R.color.alert_red);
        final int toColor = ResourceUtils.getColor(R.color.safe_green);
        // 颜色渐变
        ValueAnimator valueAnimator = ValueAnimator.ofObject(new ArgbEvaluator(), fromColor, toColor);
        valueAnimator.setDuration(3000);
        valueAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                int currentColor = (int) animation.getAnimatedValue();
                storageCircle.setCirclePaintColor(currentColor);
            }
        });

        // 进度条回零
        storageCircle.setProgressAnim(0);
        storageCircle.setAnimationDuration(1000);

        storageCircle.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                storageCircle.setProgressAnim((int) ScreenUtils.storagePercent());
                storageCircle.setAnimationDuration(2000);
                // The listener is replaced before the second run starts, so the end of the climb
                // updates the percent and size texts and does not restart the climb.
                storageCircle.setAnimationListener(new Animation.AnimationListener() {
                    @Override
                    public void onAnimationStart(Animation animation) {

                    }

                    @Override
                    public void onAnimationEnd(Animation animation) {
                        storagePercentText.setText(getStoragePercentText());
                        storageSizeText.setText(getStorageSizeText());
                    }

                    @Override
                    public void onAnimationRepeat(Animation animation) {

                    }
                });
                // 回零结束后开始进度条动画
                storageCircle.startCustomAnimation();
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });

        // The color animator and the ring's drop to zero start together.
        valueAnimator.start();
        storageCircle.startCustomAnimation();
    }

    /**
     * The text, the target percent and the bar are captured when the set is built, so the size
     * text set at the end shows values read before the 3000 ms run.
     */
    private AnimatorSet buildProgressAnimation(final boolean isRom) {

        final ProgressBar progressBar = isRom ? romProgress : sdcardProgress;
        final SpannableString text = isRom ? buildRomSizeSpan() : buildSdcardSizeSpan();
        final int progress = isRom ? (int) ScreenUtils.romPercent() : (int) ScreenUtils.sdcardPercent();

        // 进度条回零
        ObjectAnimator zeroAnim = ObjectAnimator.ofInt(
                progressBar, "progress", progressBar.getProgress(), 0);
        zeroAnim.setDuration(1000);

        //rebound progress
        ObjectAnimator backAnim = ObjectAnimator.ofInt(
                progressBar, "progress", 0, progress);
        backAnim.setDuration(2000);

        // 顺序播放
        AnimatorSet progressAnim = new AnimatorSet();
        // zeroAnim goes from the bar's current progress down to 0 in 1000 ms; backAnim then rises
        // to the target in 2000 ms.
        progressAnim.play(zeroAnim).before(backAnim);

        progressAnim.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animator) {

            }

            @Override
            public void onAnimationEnd(Animator animator) {
                if (isRom) {
                    romSizeText.setText(text);
                } else {
                    sdcardSizeText.setText(text);
                }
            }

            @Override
            public void onAnimationCancel(Animator animator) {

            }

            @Override
            public void onAnimationRepeat(Animator animator) {

            }
        });

        return progressAnim;
    }

    private void animateProgressBars() {

        // Each bar gets its own fetch of the transition drawable and its own 3000 ms transition,
        // matching the length of the progress sets.
        TransitionDrawable td = (TransitionDrawable) ResourceUtils.getDrawable(R.drawable.storage_progress_bar_transition);
        romProgress.setProgressDrawable(td);
        td.startTransition(3000);

        td = (TransitionDrawable) ResourceUtils.getDrawable(R.drawable.storage_progress_bar_transition);
        sdcardProgress.setProgressDrawable(td);
        td.startTransition(3000);

        // Both sets are built before either starts, so both read their sizes at the same moment.
        AnimatorSet romAnim = buildProgressAnimation(true);
        AnimatorSet sdcardAnim = buildProgressAnimation(false);

        romAnim.start();
        sdcardAnim.start();
    }

    // 每5s自动刷新cpu列表
    Runnable cpuRefreshTask = new Runnable() {
        @Override
        public void run() {
            // The list is gathered on the thread the scheduler runs the task on; only
            // updateCpuCard is posted to the UI thread.
            final List<AppItem> newcpuList = CpuUsage.getRealTimeCpuUsageList(15, true);
            List<String> whiteList = PackageWhitelist.packages;
            // Walking from the end means removing an entry never shifts an index that is still to
            // be visited.
            for (int i = newcpuList.size() - 1; i >= 0; --i) {
                AppItem app = newcpuList.get(i);
                // 删除白名单
                if (whiteList.contains(app.packageName) || app.packageName.equals("top")) {
                    newcpuList.remove(app);
                }
            }

            TaskScheduler.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    updateCpuCard(newcpuList);
                }
            });
        }
    };

    /**
     * Check and set happen under one lock, so two quick calls cannot schedule the task twice; the
     * first run has no delay.
     */
    private void startCpuRefresh() {
        synchronized (cpuRefreshTask) {
            if (!cpuRefreshScheduled.get()) {
                cpuRefreshScheduled.set(true);
                TaskScheduler.scheduleTaskAtFixedRateIgnoringTaskRunningTime(0, 5000, cpuRefreshTask);
            }
        }
    }

    /**
     * The flag is cleared before removal, so a later startCpuRefresh schedules afresh.
     */
    private void stopCpuRefresh() {
        synchronized (cpuRefreshTask) {
            if (cpuRefreshScheduled.get()) {
                cpuRefreshScheduled.set(false);
                TaskScheduler.removeScheduledTask(cpuRefreshTask);
            }
        }
    }

    /**
     * Called by the scroll view with the scroll offset y, its state and whether the finger has
     * lifted.
     */
    @Override
    public void onScroll(int y, int state, boolean fingerUp) {
        // scroll超过5dp展示广告
        if (state == MainPageScrollView.SCROLL_UP
                && y > ScreenUtils.dp2Px(5)
                && !adShown
                && AdConfig.getInstance().isMainCleanAdEnable()) {
            adManager.refreshAD();
        }
        // Lifting the finger in state 4 turns CPU refresh on, and lifting it in state 3 turns it
        // off. The statistics event is logged only on the first state 4 lift after a reset to
        // state 3.
        if (state == MainPageScrollView.SCROLL_UP && fingerUp) {
            if (!userScrolled) {
                StatisticsLogger.logEvent("清理主页上滑");
            }
            userScrolled = true;

            startCpuRefresh();
        } else if (state == MainPageScrollView.SCROLL_DOWN && fingerUp) {
            userScrolled = false;

            stopCpuRefresh();
        }
    }

    /**
     * Supplies AdViewConfig with the banner layout, 8 dp side margins and 24 dp media padding.
     */
    private class AdCard extends AdViewConfig {

        public AdCard(View adView,
                      String fbKey,
                      String admobKey,
                      int admobType,
                      String tag,
                      boolean banner) {
            super(adView,
                    fbKey,
                    admobKey,
                    admobType,
                    tag,
                    banner);
        }

        @Override
        public int getFbViewRes() {
            return R.layout.pref_banner_fb_ad_view;
        }

        @Override
        public int getAdViewMarginLeft() {
            return ScreenUtils.dp2Px(8);
        }

        @Override
        public int getAdViewMarginRight() {
            return ScreenUtils.dp2Px(8);
        }

        @Override
        public int getMediaViewPaddingLeft() {
            return ScreenUtils.dp2Px(24);
        }

        @Override
        public int getMediaViewPaddingRight() {
            return ScreenUtils.dp2Px(24);
        }

        /**
         * Setting adShown stops onScroll from asking for more ads after one has been shown.
         */
        @Override
        public void onAdShow() {
            super.onAdShow();
            adShown = true;
        }
    }
}
