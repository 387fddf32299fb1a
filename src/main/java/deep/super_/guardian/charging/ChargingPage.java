/*
 * Runs a lock-screen charging page: doInit reads the battery percent, binds views, adds window
 * flags that let it show over the keyguard in fullscreen, creates the ad controller once and fills
 * the clock, date, level and remaining-time texts. Battery and charge events delivered on the main
 * thread update the shared batteryPercent and charging fields, then refresh those texts and start
 * or stop two wave views and three rising bubble animations. The bubbleShowing flag is read by
 * delayed runnables and animation listeners, so stopping the bubbles also cancels starts still
 * pending. Tapping the menu button reveals a menu view, and tapping that view opens a MenuDialog
 * whose OK hides the button.
 */
package deep.super_.guardian.charging;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import deep.super_.guardian.R;
import deep.super_.guardian.ad.AdManager;
import deep.super_.guardian.ad.AdViewConfig;
import deep.antivirus.guardian.settings.BatteryMonitor;
import deep.antivirus.guardian.settings.FontUtils;
import deep.super_.guardian.model.event.BatteryChangedEvent;
import deep.super_.guardian.model.event.ChargeStartedEvent;
import deep.super_.guardian.model.event.ChargeStoppedEvent;
import deep.super_.guardian.page.base.BasePage;
import deep.super_.guardian.task.TaskScheduler;
import deep.super_.guardian.util.BatteryUtils;
import deep.super_.guardian.util.DateUtils;
import deep.super_.guardian.util.ResourceUtils;
import deep.super_.guardian.util.ScreenUtils;
import deep.super_.guardian.view.dialog.MenuDialog;
import deep.super_.guardian.view.wave.WaveView;

import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Registers itself as the MenuDialog listener in setupClickListeners, so the dialog's onOK and
 * onCancel land back here.
 */
public class ChargingPage extends BasePage implements MenuDialog.MenuDialogListener {
    private TextView dateText;
    private RelativeLayout menuButtonLayout;

    /**
     * 波浪
     */
    private WaveView topWave, bottomWave;

    private TextView timeText;

    private TextView levelText;

    private TextView remainingText;

    /**
     * 电池剩余百分比
     */
    private int batteryPercent;

    /**
     * 是否在充电
     */
    private boolean charging = true;
    /**
     * Set true only by showBubble(true) while charging and false by showBubble(false); the
     * scheduled bubble starts and each animation's end listener check it before running again.
     */
    private AtomicBoolean bubbleShowing = new AtomicBoolean(false);
    /**
     * Percent at which a battery event last restarted the bubbles; because it starts at 0, the
     * first charging event with a non-zero level restarts them so the rise height matches that
     * level.
     */
    private int lastBubblePercent;
    /**
     * Created in doInit only while null, so repeated init keeps one controller; pageOnResume
     * reloads its ad.
     */
    private AdManager adController;

    public ChargingPage(Activity activity, int layoutId, boolean mainPage) {
        super(activity, layoutId, mainPage);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }


    /**
     * Fades the clock, date and battery texts as currentY grows, with alpha = (H/3 - y) / (H/3);
     * with H = 1920, y = 0 gives 1, y = 320 gives 0.5 and y = 640 gives 0.
     */
    public void doUnlockAnimation(int currentY) {
        float alpha = (ScreenUtils.getScreenHeight() / 3 - currentY) * 1.0f
                / (ScreenUtils.getScreenHeight() / 3);
        timeText.setAlpha(alpha);
        dateText.setAlpha(alpha);
        levelText.setAlpha(alpha);
        findViewById(R.id.level_percent_text).setAlpha(alpha);
        remainingText.setAlpha(alpha);
        findViewById(R.id.remaining_time_label).setAlpha(alpha);
        findViewById(R.id.loading_text).setAlpha(alpha);
    }

    /**
     * Order matters: loadBatteryPercent runs first because bindViews sets the bottom wave from
     * batteryPercent, bindViews precedes setupClickListeners because the listeners attach to the
     * bound menu button, and refreshInfo comes last since it writes into the bound views.
     */
    @Override
    protected void doInit() {
        loadBatteryPercent();
        bindViews();
        setupClickListeners();
        // These flags let the activity appear over the lock screen, dismiss a non-secure keyguard
        // and hide the status bar.
        activityRef.get().getWindow().addFlags(WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD);
        activityRef.get().getWindow().addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED);
        activityRef.get().getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        if (adController == null) {
            // The page's root view serves as the ad container, and the keys, type 2, tag and
            // banner flag are passed as they stand.
            adController = new AdManager(new ChargingAdView(getView(), "", "ca-app-pub-0000000000000000/0000000000",
                    2, "", false));
        }
        refreshInfo();
    }

    private void bindViews() {
        topWave = findViewById(WaveView.class, R.id.top_wave);
        bottomWave = findViewById(WaveView.class, R.id.bottom_wave);
        timeText = findViewById(TextView.class, R.id.time_text);
        dateText = findViewById(TextView.class, R.id.date_text);
        levelText = findViewById(TextView.class, R.id.level_text);
        remainingText = findViewById(TextView.class, R.id.remaining_time_text);
        menuButtonLayout = findViewById(RelativeLayout.class, R.id.menu_button_layout);

        // Both masks take the full screen height in pixels rather than their parent's size.
        findViewById(R.id.night_mask).setLayoutParams(
                new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, ScreenUtils.getScreenHeight())
        );
        findViewById(R.id.top_mask).setLayoutParams(
                new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, ScreenUtils.getScreenHeight())
        );
        bottomWave.setLayoutParams(new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        // Progress never goes below 20, so a 5% battery still draws the wave at 20; showBubbleAnim
        // reads this progress for the bubble travel.
        bottomWave.setProgress(Math.max(20, batteryPercent));
        FontUtils.setFontTypeTransation(getView(), new int[]{R.id.time_text, R.id.date_text, R.id.level_text,
                R.id.level_percent_text, R.id.remaining_time_label, R.id.remaining_time_text,
                R.id.changing_title, R.id.changing_tip});

        // Waves and bubbles start during binding; the bubbles only run if charging, which starts
        // true until a battery event says otherwise.
        enableWaveView(true);
        showBubble(true);
    }

    private void loadBatteryPercent() {
        batteryPercent = BatteryMonitor.availBatteryPercent();
    }

    /**
     * Two-step menu: the menu button only reveals the menu_dialog view, and a tap on that view
     * hides it again and opens the real MenuDialog, skipped while the activity is finishing.
     */
    private void setupClickListeners() {
        menuButtonLayout.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                ChargingPage.this.findViewById(R.id.menu_dialog).setVisibility(View.VISIBLE);
            }
        });
        findViewById(R.id.menu_dialog).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                ChargingPage.this.findViewById(R.id.menu_dialog).setVisibility(View.GONE);
                Activity activity = ChargingPage.this.activityRef.get();
                if (!activity.isFinishing()) {
                    MenuDialog dialog = new MenuDialog(activity);
                    dialog.setCanceledOnTouchOutside(true);
                    dialog.setListener(ChargingPage.this);
                    dialog.show();
                }
            }
        });
    }

    public boolean isMenuShowed() {
        return findViewById(R.id.menu_dialog).getVisibility() == View.VISIBLE;
    }

    public void hideMenu() {
        findViewById(R.id.menu_dialog).setVisibility(View.GONE);
    }

    /**
     * 是否对WaveView做Wave动画
     *
     * @param enable
     */
    public void enableWaveView(boolean enable) {
        // Enabling staggers the waves, starting the bottom one 1000 ms after the top; disabling
        // stops both at once.
        if (enable) {
            topWave.onVisibleChanged(View.VISIBLE);
            TaskScheduler.scheduleTaskOnUiThread(1000, new Runnable() {

                @Override
                public void run() {
                    bottomWave.onVisibleChanged(View.VISIBLE);
                }
            });

        } else {
            topWave.onVisibleChanged(View.GONE);
            bottomWave.onVisibleChanged(View.GONE);
        }
    }


    /**
     * Rebuilds every text from the clock and the two state fields on each call, so repeated calls
     * just overwrite; the date reads as week, a comma, month, then day number with the day suffix.
     */
    private void refreshInfo() {
        long now = System.currentTimeMillis();
        timeText.setText(DateUtils.formatTimeWithStyle(now, "HH:mm"));
        String week = DateUtils.getWeekString();
        String month = DateUtils.getMonthString();
        String day = DateUtils.getDayInMonth(now) + ResourceUtils.getString(R.string.day);
        dateText.setText(week + " , " + month + " " + day);
        levelText.setText(batteryPercent + "");
        // Same floor of 20 as in bindViews.
        bottomWave.setProgress(Math.max(batteryPercent, 20));

        // The label text is reset on every refresh before its visibility is decided below.
        TextView endTimeText = findViewById(TextView.class, R.id.remaining_time_label);
        endTimeText.setText(R.string.charging_remaining);
        if (batteryPercent == 100) {
            remainingText.setText(R.string.full);
            findViewById(R.id.remaining_time_label).setVisibility(View.GONE);
        } else {
            // Remaining time is the time for one percent times the percent still missing; at 85%
            // the per-percent time is multiplied by 15.
            long chargeTime = BatteryUtils.getChargingTimeForOnePercent(charging) * (100 - batteryPercent);
            long[] remain = DateUtils.getHoursAndMinutes(chargeTime);
            String hourText = "", minuteText = "";
            // Each part is zero-padded to two digits, so remain {1, 5} shows as 01 and 05 with the
            // hour and minute suffixes; any other array length leaves just a space.
            if (remain.length == 2) {
                hourText = (remain[0] < 10 ? ("0" + remain[0]) : remain[0]) + ResourceUtils.getString(R.string.hour);
                minuteText = (remain[1] < 10 ? ("0" + remain[1]) : remain[1]) + ResourceUtils.getString(R.string.minute);
            }
            remainingText.setText(hourText + " " + minuteText);
            findViewById(R.id.remaining_time_label).setVisibility(View.VISIBLE);

        }
        // When not charging, all three are hidden; the label stays gone when full.
        findViewById(R.id.loading_text).setVisibility(charging ? View.VISIBLE : View.INVISIBLE);
        findViewById(R.id.remaining_time_text).setVisibility(charging ? View.VISIBLE : View.INVISIBLE);
        findViewById(R.id.remaining_time_label).setVisibility(!charging ? View.INVISIBLE : batteryPercent == 100 ? View.GONE : View.VISIBLE);
    }

    /**
     * Starts the three bubbles at 1000, 3000 and 6000 ms, only while charging; stopping clears the
     * flag and the running animations.
     */
    public void showBubble(boolean show) {
        View bubble1 = findViewById(ImageView.class, R.id.bubble_1);
        View bubble2 = findViewById(ImageView.class, R.id.bubble_2);
        View bubble3 = findViewById(ImageView.class, R.id.bubble_3);
        if (show) {
            if (charging) {
                bubbleShowing.set(true);
                showBubbleAnim(bubble1, 1000);
                showBubbleAnim(bubble2, 3000);
                showBubbleAnim(bubble3, 6000);
            }
        } else {
            bubbleShowing.set(false);
            bubble1.clearAnimation();
            bubble2.clearAnimation();
            bubble3.clearAnimation();
        }
    }

    public void showBubbleAnim(final View bubble, int start) {
        // Clearing first drops any running animation on this bubble before the new delayed start.
        bubble.clearAnimation();
        TaskScheduler.scheduleTaskOnUiThread(start, new Runnable() {

            @Override
            public void run() {
                // Bubbles stopped before their start stay stopped.
                if (!bubbleShowing.get()) {
                    return;
                }
                float startY = 0f;

                // Travel follows the wave: with a 2000 px screen and progress 60, endY is 1200 and
                // the bubble moves from 0 to -1160, rising 1160 px over 15 seconds.
                float endY = ScreenUtils.getScreenHeight() * bottomWave.getProgress() / 100;
                TranslateAnimation ta = new TranslateAnimation(0, 0, startY, -endY + 40);
                ta.setDuration(15000);
                ta.setAnimationListener(new Animation.AnimationListener() {

                    @Override
                    public void onAnimationStart(Animation animation) {
                    }

                    @Override
                    public void onAnimationRepeat(Animation animation) {
                    }

                    @Override
                    public void onAnimationEnd(Animation animation) {
                        // Replays the same animation while charging until the bubbles are
                        // stopped, so the height never follows later level changes without a new
                        // showBubble.
                        if (charging && bubbleShowing.get()) {
                            bubble.startAnimation(animation);
                        } else {
                            bubble.clearAnimation();
                        }
                    }
                });
                bubble.startAnimation(ta);
            }
        });
    }

    /**
     * Fields are updated even before init, though doInit re-reads the percent itself. While
     * charging, bubbles restart if they are off or the level moved, so after showing at 50% an
     * event at 51% restarts them with the new height; a discharge stops them.
     */
    public void onEventMainThread(BatteryChangedEvent evt) {
        batteryPercent = evt.batteryPercent();
        charging = evt.charging;
        if (didInit()) {
            refreshInfo();

            if (!charging) {
                showBubble(false);
            } else {
                if (!bubbleShowing.get() || lastBubblePercent != batteryPercent) {
                    lastBubblePercent = batteryPercent;
                    showBubble(true);
                }
            }
        }
    }

    /**
     * Only toggles waves and bubbles; the charging field is left to BatteryChangedEvent.
     */
    public void onEventMainThread(ChargeStoppedEvent evt) {
        if (didInit()) {
            enableWaveView(false);
            showBubble(false);
        }
    }

    /**
     * showBubble(true) here starts bubbles only if a BatteryChangedEvent has already set charging
     * to true; the waves start regardless.
     */
    public void onEventMainThread(ChargeStartedEvent evt) {
        if (didInit()) {
            enableWaveView(true);
            showBubble(true);
        }
    }

    @Override
    public void becomeVisible() {
        super.becomeVisible();
    }

    /**
     * Before init the refresh waits 1000 ms and re-checks didInit inside the runnable, so texts
     * and ads are refreshed only once the views and ad controller exist.
     */
    @Override
    public void pageOnResume() {
        super.pageOnResume();
        long delay = didInit() ? 0 : 1000;
        TaskScheduler.scheduleTaskOnUiThread(delay, new Runnable() {

            @Override
            public void run() {
                if (didInit()) {
                    refreshInfo();
                    adController.refreshAD();
                }
            }
        });
    }

    /**
     * Hides the menu view if it is showing and returns false in every case, including when it hid
     * the menu.
     */
    @Override
    public boolean onBackPressed() {
        if (findViewById(R.id.menu_dialog).getVisibility() == View.VISIBLE) {
            findViewById(R.id.menu_dialog).setVisibility(View.GONE);
        }
        return false;
    }

    @Override
    public void onCancel() {

    }

    /**
     * Hides the menu button; nothing in this page makes it visible again.
     */
    @Override
    public void onOK() {
        menuButtonLayout.setVisibility(View.GONE);
    }

    /**
     * Supplies this page's ad layouts and margins to AdViewConfig: both side margins are
     * dp2Px(24), and small ads use ad_high_large while others use ad_unified_high_large.
     */
    private class ChargingAdView extends AdViewConfig {


        public ChargingAdView(View adView, String fbKey, String admobKey, int admobType, String tag, boolean banner) {
            super(adView, fbKey, admobKey, admobType, tag, banner);
        }

        @Override
        public int getFbViewRes() {
            return R.layout.ad_charging_fb;
        }

        @Override
        public int getAdmobViewRes(int listSize, boolean isSmallAd) {
            return isSmallAd ? R.layout.ad_high_large : R.layout.ad_unified_high_large;
        }

        @Override
        public int getAdViewMarginLeft() {
            return ScreenUtils.dp2Px(36 - 12);
        }

        @Override
        public int getAdViewMarginRight() {
            return ScreenUtils.dp2Px(36 - 12);
        }

        @Override
        public boolean shouldLogClickTime() {
            return false;
        }

    }
}
