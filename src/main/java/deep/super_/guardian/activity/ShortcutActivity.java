/*
 * Runs a one-screen memory boost with a radar scan, flying app icons and a result panel. On
 * creation it either shows the result at once, when the last boost was under 30 minutes ago, or
 * scans for cleanable items on a background task. It keeps the radar turning for at least 2 s,
 * starts the clean a second later, then swaps the radar for the boost layout. When that zoom-in
 * ends, four icon slots are refilled each second and fly to the radar centre while a ring and
 * counter run. showResult proceeds only once both the progress timer and the last fly animation
 * have set their flags.
 */
package deep.super_.guardian.activity;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.content.pm.PackageInfo;
import android.os.Bundle;
import android.text.Html;
import android.util.SparseArray;
import android.view.View;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.AnimationUtils;
import android.view.animation.LinearInterpolator;
import android.view.animation.ScaleAnimation;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.nigcksi.adservice.R;

import deep.super_.guardian.ad.AdManager;
import deep.super_.guardian.ad.AdViewConfig;
import deep.super_.guardian.log.Logger;
import deep.super_.guardian.model.event.ResultEvent;
import deep.antivirus.guardian.settings.PackageInfoProvider;
import deep.antivirus.guardian.settings.Prefs;
import deep.antivirus.guardian.settings.CleanManager;
import deep.super_.guardian.task.TaskScheduler;
import deep.super_.guardian.util.ScreenUtils;
import deep.super_.guardian.util.NumberFormatUtils;
import deep.super_.guardian.util.AppConfig;
import deep.super_.guardian.util.PackageUtils;
import deep.super_.guardian.util.ResourceUtils;
import deep.super_.guardian.model.pojo.RecordState;
import deep.super_.guardian.view.CircleProgressBar;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Random;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Implements the clean callbacks with empty bodies, so the on-screen progress is driven by timers
 * and animators rather than by clean events.
 */
public class ShortcutActivity extends LocalizedActivity implements CleanManager.CleanCallback {

    RelativeLayout scanLayout;
    RelativeLayout boostLayout;
    ImageView radarImage;
    CircleProgressBar progressBar;
    TextView percentText;
    Animation rotateAnimation;

    /**
     * Set when the radar starts turning and read by the scan task to keep the radar visible for at
     * least 2000 ms.
     */
    private long scanStartTime;

    private AdManager adLoader;


    /**
     * Deduplicates the names taken from the clean list; iconPackages then holds them as an
     * indexable list that startBoost pads with other installed packages.
     */
    HashSet<String> packageNames = new HashSet<String>();
    ArrayList<String> iconPackages = new ArrayList<String>();
    /**
     * Its size picks the range in randomBoostPercent, and a copy of it is handed to doMemoryClean.
     */
    ArrayList<RecordState> cleanableItems = new ArrayList<RecordState>();

    /**
     * Keys 0 to 3 are filled by createIconHolders after the radar zoom-in, so the key of each
     * holder equals its index.
     */
    SparseArray<IconHolder> iconViews = new SparseArray<IconHolder>();

    /**
     * Cursor into iconPackages, advanced once for each icon assigned to a slot.
     */
    int nextIconIndex = 0;
    /**
     * Set once every package has been assigned to a slot; until then fly-animation ends cannot
     * mark the result as showable.
     */
    AtomicBoolean iconsFilled = new AtomicBoolean(false);

    /**
     * Set by the ad view when an ad shows, which cancels the automatic finish after the result.
     */
    private boolean adShown = false;

    /**
     * One of the four icon slots together with its reusable fly animator and a flag saying a new
     * icon is waiting to be played.
     */
    class IconHolder {
        ImageView icon; //动画的主角：图标
        AnimatorSet flyAnimator;//图标的移动渐隐动画
        boolean iconReady; //当前图标是否准备好（已获取到图标内容），可以播放动画了
    }


    @Override protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        int layoutResId = R.layout.activity_boost;
        // Any other language keeps the default boost layout.
        if (AppConfig.get().getLanguage().equals("tr")) {
            layoutResId = R.layout.activity_boost_tr;
        }
        setContentView(layoutResId);
        bindViews();
        initAds();
        long lastTime = Prefs.getLong("last_boost_time", 0);
        // 30 * 60 * 1000 = 1,800,000 ms; a tap 10 minutes after a boost shows the result without
        // saving the time, so the window is not pushed back.
        if (System.currentTimeMillis() - lastTime < 30 * 60 * 1000) {
            //30分钟内重复点击不做任何颠簸
            showResult(false);
        } else {
            startScan();
        }

        // Registered after the first screen is chosen so failure events can close the activity.
        EventBus.getDefault().register(this);
    }

    @Override protected void onDestroy() {
        super.onDestroy();
        // Stops the repeating icon task so it no longer posts work to a destroyed activity.
        TaskScheduler.removeScheduledTask(iconUpdateTask);
        EventBus.getDefault().unregister(this);
        adLoader = null;
    }

    public void onEventMainThread(ResultEvent event) {
        if (!event.success) {
            finish();
        }
    }

    private void initAds() {
        // Loads the ad into the decor view with empty Facebook key and tag, type 2 and non-banner
        // layout.
        adLoader = new AdManager(new ShortcutAdView(getWindow().getDecorView(), "" , "ca-app-pub-0000000000000000/0000000000", 2, "", false));
        adLoader.refreshAD();
    }

    private void bindViews() {
        scanLayout = (RelativeLayout) findViewById(R.id.scan_layout);
        boostLayout = (RelativeLayout) findViewById(R.id.boost_layout);
        radarImage = (ImageView) findViewById(R.id.radar_image);
        progressBar = (CircleProgressBar) findViewById(R.id.progress);
        percentText = (TextView) findViewById(R.id.percent);
        percentText.setText(NumberFormatUtils.formatLocaleInteger(0));
        findViewById(TextView.class, R.id.percent_symble).setText("%");
        // Puts the result panel one screen height down so it starts off screen; animateResultIcon
        // later slides it up.
        RelativeLayout.LayoutParams rlp = (RelativeLayout.LayoutParams) findViewById(R.id.result_layout).getLayoutParams();
        rlp.topMargin = ScreenUtils.getScreenHeight();
        findViewById(R.id.result_layout).setLayoutParams(rlp);
    }

    private void startScan() {
        Logger.d("ShortcutActivity", "startScan");
        scanLayout.setVisibility(View.VISIBLE);
        boostLayout.setVisibility(View.INVISIBLE);
        startRotation();

        TaskScheduler.run(new Runnable() {
            @Override public void run() {

                // Runs on the background task, so the list query does not block the UI thread.
                final List<? extends RecordState> cleanList = CleanManager.getInstance().getCanCleanList(true, true);

                // For example, a 700 ms query leaves 1300 ms of scanning; a 2500 ms query gives a
                // negative value that is clamped to 0.
                long keepScanTime = 2000 - (System.currentTimeMillis() - scanStartTime);
                TaskScheduler.scheduleTaskOnUiThread(Math.max(0, keepScanTime), new Runnable() {
                    @Override public void run() {
                        if (isFinishing()) {
                            return;
                        }

                        // Runs on the UI thread, so the fields read later by the UI-thread stages
                        // are filled here.
                        cleanableItems.addAll(cleanList);
                        for (RecordState info : cleanList) {
                            packageNames.add(info.name);
                        }
                        // Order follows the HashSet iteration, not the clean list.
                        iconPackages.addAll(packageNames);

                        TaskScheduler.scheduleTaskOnUiThread(1000, new Runnable() {
                            @Override public void run() {
                                // Passes a shallow copy so the clean pass and randomBoostPercent
                                // use separate lists.
                                CleanManager.getInstance().doMemoryClean(ShortcutActivity.this, (ArrayList<RecordState>)cleanableItems.clone(), 50);
                            }
                        });
                        hideRadar();

                    }
                });
            }
        });

    }

    private void startRotation() {
        // Rotation is loaded from a resource and forced linear so the sweep speed stays constant.
        rotateAnimation = AnimationUtils.loadAnimation(this, R.anim.shortcut_radar_rotate);
        rotateAnimation.setInterpolator(new LinearInterpolator());
        radarImage.startAnimation(rotateAnimation);
        scanStartTime = System.currentTimeMillis();
    }

    private void hideRadar() {
        findViewById(R.id.pass_layout).setVisibility(View.GONE);
        animateRadarOut();
    }

    /**
     * Shrinks and fades the radar image over 800 ms while the radar layout grows in over 1000 ms;
     * the end of that growth starts every boost stage.
     */
    private void animateRadarOut() {
        AlphaAnimation alphaAnimation = new AlphaAnimation(1.0f, 0.0f);
        ScaleAnimation scaleAnimation = new ScaleAnimation(1.0f, 0.0f, 1.0f, 0.0f, Animation.RELATIVE_TO_SELF,
                0.5f, Animation.RELATIVE_TO_SELF, 0.5f);

        AnimationSet animationSet = new AnimationSet(true);
        animationSet.addAnimation(alphaAnimation);
        animationSet.addAnimation(scaleAnimation);
        // Keeps the radar image at scale 0 after the animation instead of snapping back.
        animationSet.setFillAfter(true);
        animationSet.setDuration(800);

        // A zero-delay post runs after this method returns, so the radar image starts shrinking
        // before the layout zoom begins.
        TaskScheduler.scheduleTaskOnUiThread(0, new Runnable() {
            @Override public void run() {
                AlphaAnimation alphaAnimation = new AlphaAnimation(0.0f, 1.0f);
                ScaleAnimation scaleAnimation = new ScaleAnimation(0.0f, 1.0f, 0.0f, 1.0f, Animation.RELATIVE_TO_SELF,
                    0.5f, Animation.RELATIVE_TO_SELF, 0.5f);

                AnimationSet animationSet = new AnimationSet(true);
                animationSet.addAnimation(alphaAnimation);
                animationSet.addAnimation(scaleAnimation);


                animationSet.setDuration(1000);
                animationSet.setFillAfter(true);
                animationSet.setAnimationListener(new Animation.AnimationListener() {
                    @Override public void onAnimationStart(Animation animation) {

                    }

                    @Override public void onAnimationEnd(Animation animation) {
                        // Holders must exist before startBoost's repeating task and the progress
                        // timer rely on iconViews.
                        createIconHolders();
                        startBoost();
                        startProgressAnim();
                        startCounter();
                    }

                    @Override public void onAnimationRepeat(Animation animation) {

                    }
                });
                boostLayout.setVisibility(View.VISIBLE);
                findViewById(R.id.radar_layout).startAnimation(animationSet);
            }
        });
        // Clears the endless rotation so the shrink animation replaces it.
        radarImage.clearAnimation();
        radarImage.startAnimation(animationSet);
    }


    /**
     * 返回雷达布局的中心点坐标（整数除法）
     * @return x，y的值列表
     */
    private float[] getRadarCenter() {
        // Edges are in the parent's coordinates; for left 100 and right 301 the integer division
        // gives x 200.
        RelativeLayout radarLayout = (RelativeLayout) findViewById(R.id.radar_layout);
        int left = radarLayout.getLeft();
        int right = radarLayout.getRight();
        int top = radarLayout.getTop();
        int bottom = radarLayout.getBottom();

        return new float[] {
            (left + right) / 2,
            (top + bottom) / 2
        };
    }

    /**
     * 返回目标动画的值，对于x，y分别是图标左上角的x，y坐标
     * @param v
     * @return x，y的值列表
     */
    private float[] computeTargetOffset(View v) {
        if (v == null) {
            //如果view不存在，返回0，0
            return new float[] {
                0,0 };
        }
        // For a centre of (200, 300) and a 48 by 48 icon the target is (176, 276), the top-left
        // that centres the icon on the radar.
        float[] centerXY = getRadarCenter();
        return new float[] {
            centerXY[0] - (v.getWidth() / 2),
            centerXY[1] - (v.getHeight() / 2),
        };
    }

    private boolean allAnimationsFinished() {
        // Counts the fly animators that report running, the one that is ending no longer among
        // them. It returns true when at most one is counted, so the last one's end counts.
        synchronized (iconViews) {
            int unfinishedCount = 0;
            for (int i = 0; i < iconViews.size(); i ++) {
                AnimatorSet flyAnimator = iconViews.get(i).flyAnimator;
                if (flyAnimator.isRunning()) {
                    unfinishedCount ++;
                }
            }
            return unfinishedCount <= 1;
        }
    }

    /**
     * Shared by all four fly animators, so the result check runs whenever any of them ends.
     */
    private Animator.AnimatorListener animatorListener = new Animator.AnimatorListener() {
        @Override public void onAnimationStart(Animator animator) {

        }

        @Override public void onAnimationEnd(Animator animator) {
            // If the progress timer has not yet set animationsDone, showResult still returns and
            // the timer's own call shows the result later.
            if (iconsFilled.get() && allAnimationsFinished()) {
                Logger.d("shortcut", "all played ....");
                canShowResult = true;
                showResult(true);
            }
        }

        @Override public void onAnimationCancel(Animator animator) {

        }

        @Override public void onAnimationRepeat(Animator animator) {

        }
    };

    /**
     * Start positions are captured now, so each restart flies from the icon's laid-out place
     * toward the centre, fading and shrinking to 0.2 over 500 ms.
     */
    private AnimatorSet createFlyAnimator(View v) {
        float[] offset = computeTargetOffset(v);
        ObjectAnimator tranX = ObjectAnimator.ofFloat(v, "x", v.getX(), offset[0]);
        ObjectAnimator tranY = ObjectAnimator.ofFloat(v, "y", v.getY(), offset[1]);
        ObjectAnimator tranAlpha = ObjectAnimator.ofFloat(v, "alpha", 1, 0);
        ObjectAnimator tranScaleX = ObjectAnimator.ofFloat(v, "scaleX", 1, 0.2f);
        ObjectAnimator tranScaleY = ObjectAnimator.ofFloat(v, "scaleY", 1, 0.2f);

        AnimatorSet flyAnimator = new AnimatorSet();
        flyAnimator.setInterpolator(new AccelerateInterpolator());
        flyAnimator.play(tranX).with(tranY).with(tranAlpha).with(tranScaleX).with(tranScaleY);
        flyAnimator.setDuration(500);
        flyAnimator.addListener(animatorListener);

        return flyAnimator;
    }

    private IconHolder createIconHolder(int pos) {
        IconHolder holder = new IconHolder();
        // Only positions 0 to 3 map to views.
        switch(pos) {
            case 0:
                holder.icon = (ImageView) findViewById(R.id.app_icon1);
                break;
            case 1:
                holder.icon = (ImageView) findViewById(R.id.app_icon2);
                break;
            case 2:
                holder.icon = (ImageView) findViewById(R.id.app_icon3);
                break;
            case 3:
                holder.icon = (ImageView) findViewById(R.id.app_icon4);
                break;
        }
        holder.flyAnimator = createFlyAnimator(holder.icon);
        holder.iconReady = false;
        return holder;
    }

    private void createIconHolders() {
        for (int i = 0; i < 4; i ++) {
            iconViews.put(i, createIconHolder(i));
        }
    }

    private void startBoost() {
        Logger.d("ShortcutActivity", "startBoostAnim");

        // For example, 5 cleanable packages get 7 installed packages not already listed; a list
        // already at 12 or more is left unchanged.
        if (iconPackages.size() < 12) {
            //1.补满12个图标
            List<PackageInfo> pkgs = PackageInfoProvider.getInstance().getPackageInfoList(false);

            for (PackageInfo info : pkgs) {
                if (!iconPackages.contains(info.packageName)) {
                    iconPackages.add(info.packageName);
                    if (iconPackages.size() >= 12) {
                        break;
                    }
                }
            }
        }

        scanLayout.setVisibility(View.INVISIBLE);
        boostLayout.setVisibility(View.VISIBLE);

        // Both gates go false here so the result waits for the progress timer and the last fly
        // animation.
        animationsDone = false;
        canShowResult = false;
        //2.每隔1秒更新图标内容，并在就绪后立即开始播放动画
        TaskScheduler.scheduleTaskAtFixedRateIncludingTaskRunningTime(0, 1000, iconUpdateTask);
    }

    private Runnable iconUpdateTask = new Runnable() {
        @Override public void run() {
            // Hops to the UI thread because it changes image views and then starts animators.
            TaskScheduler.runOnUiThread(new Runnable() {
                @Override public void run() {
                    if (isFinishing()) {
                        return;
                    }
                    //3.并在就绪后立即开始播放动画
                    synchronized (iconPackages) {
                        // Each tick fills up to four slots; 12 packages take ticks at 0, 1 and 2
                        // s, while 10 packages leave two slots empty on the third tick so they do
                        // not fly.
                        for (int i = 0; i < iconViews.size() && nextIconIndex < iconPackages.size(); i ++) {
                            String pkgname = iconPackages.get(nextIconIndex);
                            IconHolder holder = iconViews.get(i);
                            holder.icon.setImageDrawable(PackageUtils.getPackageIcon(pkgname));
                            holder.iconReady = true;
                            nextIconIndex ++;
                        }
                    }
                    if (nextIconIndex >= iconPackages.size()) {
                        iconsFilled.set(true);
                    }

                    // Called on every tick, even after all icons are used; slots without a new
                    // icon are skipped.
                    startIconAnimations();
                }
            });
        }
    };

    private void startIconAnimations() {
        for (int i = 0; i < iconViews.size(); i ++) {
            final IconHolder holder = iconViews.get(i);
            //4.错前开始每个图标的动画
            TaskScheduler.scheduleTaskOnUiThread(i * 200, new Runnable() {
                @Override public void run() {
                    if (isFinishing()) {
                        return;
                    }
                    if (holder.iconReady) {
                        holder.icon.setVisibility(View.VISIBLE);
                        holder.flyAnimator.start();
                        // Cleared so each assigned icon flies only once.
                        holder.iconReady = false;
                    }
                }
            });
        }
    }

    private long getBoostDuration() {
        // Integer division: 12 packages give 3 * 1000 + 500 = 3500 ms, and 14 packages give the
        // same.
        long duration = (iconPackages.size() / 4) * 1000L + 500L;
        Logger.d("shortcut", "duration: " + duration);
        return duration;
    }

    /**
     * Both start true so the recent-boost path from onCreate passes straight through showResult.
     */
    private boolean animationsDone = true;
    private boolean canShowResult = true;
    private void startProgressAnim() {
        progressBar.setProgressAnim(100);
        progressBar.setAnimationDuration(getBoostDuration());
        progressBar.startCustomAnimation();

        // Uses the same duration as the ring, so animationsDone is set as the ring reaches 100.
        TaskScheduler.scheduleTaskOnUiThread(getBoostDuration(), new Runnable() {
            @Override public void run() {
                if (isFinishing()) {
                    return;
                }
                animationsDone = true;
                showResult(true);
            }
        });
    }

    private void startCounter() {
        // Counts 0 to 100 over the boost duration in step with the ring.
        ValueAnimator valueAnimator = ValueAnimator.ofInt(0, 100);
        valueAnimator.setDuration(getBoostDuration());
        valueAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                int val = (Integer) animation.getAnimatedValue();
                percentText.setText(NumberFormatUtils.formatLocaleInteger(val));
            }
        });
        valueAnimator.start();
    }

    private void showResult(boolean saveLastTime) {
        Logger.d("ShortcutActivity", "showResult");

        // Returns early on whichever of the two completions arrives first; the second call gets
        // through.
        if (!canShowResult || !animationsDone) {
            return;
        }

        if (saveLastTime) {
            // Only the boost path stores the time that starts the 30-minute window.
            Prefs.setLong("last_boost_time", System.currentTimeMillis());
        }

        // Stops further icon refills once the result is shown.
        TaskScheduler.removeScheduledTask(iconUpdateTask);

        //3.并在就绪后完全暂开加速清理完成界面
        findViewById(R.id.result_layout).setVisibility(View.VISIBLE);

        boostLayout.setVisibility(View.INVISIBLE);
        int percentage = randomBoostPercent();
        // Zero is returned only when nothing was cleanable, which shows the plain title instead of
        // a percentage.
        if (percentage > 0) {
            findViewById(TextView.class, R.id.boost_info).setText(Html.fromHtml(String.format(ResourceUtils.getString(R.string.boost_done_info), percentage + "%")));
        } else {
            findViewById(TextView.class, R.id.boost_info).setText(R.string.boost_done_titile);
        }

        animateResultIcon();

        // Finishes after 3000 ms; the flag is checked again because an ad may show during the
        // wait.
        if (!adShown ) {
            TaskScheduler.scheduleTaskOnUiThread(3000, new Runnable() {
                @Override
                public void run() {
                    if (!adShown) {
                        finish();
                    }
                }
            });
        }
    }

    private int randomBoostPercent() {
        int itemCount = cleanableItems.size();
        Random rand = new Random();
        if (itemCount == 0) return 0;
        // nextInt(5) gives 0 to 4, so 1 to 3 items give 2 to 6, 4 to 8 items give 7 to 11, and 9
        // or more give 12 to 16.
        if (itemCount < 4) {
            return rand.nextInt(5) + 2; //2 - (2 + 4)
        }
        if (itemCount < 9) {
            return rand.nextInt(5) + 7; //7 - (7 + 4)
        }
        return rand.nextInt(5) + 12;
    }

    private void animateResultIcon() {
        int screenHeight = ScreenUtils.getScreenHeight();
        // With a 1920 px screen and 300 dp = 900 px, the shift is -1410, so the panel that started
        // 1920 px down ends with its top at 510 px.
        ObjectAnimator slideUp = ObjectAnimator.ofFloat(findViewById(R.id.result_layout), "translationY", 0,
            -(screenHeight +
                ScreenUtils.dp2Px(300))/2);
        slideUp.setDuration(1000);
        slideUp.start();
    }

    @Override public void onCleanStart() {

    }

    @Override public void onClean(String cleanName, long cleanSize) {

    }

    @Override public void onCleanFinish() {

    }


    /**
     * Supplies the layouts and media padding that AdViewConfig needs, and reports showing and
     * clicks back to the activity.
     */
    private class ShortcutAdView extends AdViewConfig {

        public ShortcutAdView(View adView, String fbKey, String admobKey, int admobType, String tag, boolean banner) {
            super(adView, fbKey, admobKey, admobType, tag, banner);
        }

        @Override
        public int getFbViewRes() {
            return R.layout.ad_fb;
        }

        @Override
        public int getAdmobViewRes(int listSize, boolean isSmallAd) {
            // The small layout is used when the base class asks for a small ad.
            return isSmallAd ? R.layout.ad_admob_web_gid : R.layout.ad_admob_web;
        }

        @Override
        public int getMediaViewPaddingLeft() {
            return ScreenUtils.dp2Px(8);
        }

        @Override
        public int getMediaViewPaddingRight() {
            return ScreenUtils.dp2Px(8);
        }

        @Override
        public void onAdShow() {
            super.onAdShow();
            // Stops the three-second auto finish scheduled by showResult.
            adShown = true;
        }

        @Override
        public void onAdClicked(boolean isFacebook) {
            super.onAdClicked(isFacebook);
            // A click closes the boost screen.
            finish();
        }
    }
}
