/*
 * Runs a ScanController whose callbacks store each action's result and drive a percentage counter
 * on the UI thread. Meanwhile a looping pair of runnables cycles installed-app icons through a
 * five-slot grid. When the last action finishes or fails, the scanning layout is hidden and one
 * card slides up. The hasThreat flag, set from virus results, decides which card. The card without
 * threats closes the page after about 3.5 seconds unless the ad config reported a shown ad. An ad
 * click or a failed ResultEvent also closes it.
 */
package deep.super_.guardian.activity;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.util.SparseArray;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.LinearInterpolator;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.nigcksi.adservice.R;

import deep.antivirus.guardian.settings.FontUtils;
import deep.antivirus.guardian.settings.PackageInfoProvider;
import deep.super_.guardian.ad.AdManager;
import deep.super_.guardian.ad.AdViewConfig;
import deep.super_.guardian.task.TaskScheduler;
import deep.super_.guardian.task.scan.ScanCallbacks;
import deep.super_.guardian.task.scan.ScanController;
import deep.super_.guardian.data.whitelist.PackageWhitelist;
import de.greenrobot.event.EventBus;
import deep.super_.guardian.log.Logger;
import deep.super_.guardian.model.event.ResultEvent;
import deep.super_.guardian.model.pojo.ScanActionResult;
import deep.super_.guardian.model.pojo.SecurityProblemInfo;
import deep.super_.guardian.util.IntentHelper;
import deep.super_.guardian.util.NumberFormatUtils;
import deep.super_.guardian.util.PackageUtils;
import deep.super_.guardian.util.ScreenUtils;
import deep.super_.guardian.view.FeatureFillView;
import deep.super_.guardian.view.MyGridView;
import deep.super_.guardian.view.ViewFinder;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Scan screen that shows a progress percentage and a grid of installed app icons while a
 * ScanController runs, then slides in one of two cards depending on whether any threat was found.
 * The check_detail button opens the result page with every collected ScanActionResult.
 */
public class ShortcutSecurityActivity extends LocalizedActivity {


    LinearLayout scanningLayout;
    LinearLayout firstCardLayout;
    ImageView scanIcon;
    TextView percentText;
    LinearLayout secondCardLayout;

    /**
     * adShown is written only by ShortcutAdView.onAdShow and read by the auto-close timer in
     * showFirstCard.
     */
    private Animation scanAnimation;
    private AdManager adManager;
    private boolean adShown = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // setContentView must come before initViews, which binds views from this layout.
        // isScanSkipped always returns false, so the scan always starts.
        setContentView(R.layout.shortcut_security_activity);
        initViews();
        initAd();
        if (isScanSkipped()) {
            showResultCards(false);
        } else {
            startScanTask();
        }
        // Registration lets onEventMainThread receive ResultEvent. onDestroy unregisters it.
        EventBus.getDefault().register(this);
    }

    @Override
    protected void onDestroy() {
        // Cancels the controller and clears the scanning flag, so the icon loop schedules no more
        // rounds.
        super.onDestroy();
        if (scanTask != null) {
            scanTask.cancel();
        }
        stopAllAnimations();
        EventBus.getDefault().unregister(this);
        adManager = null;
    }

    public void onEventMainThread(ResultEvent event) {
        if (!event.success) {
            finish();
        }
    }

    private MyGridView scanGrid;
    private ScanIconAdapter scanIconAdapter;
    private ThreatIconAdapter threatAdapter;
    private MyGridView threatGrid;

    private void initAd() {

        // The ad config is bound to the decor view, and refreshAD asks the manager to load into
        // it.
        adManager = new AdManager(new ShortcutAdView(getWindow().getDecorView(), "", "ca-app-pub-XXXXXXXXXXXXXXXX/XXXXXXXXXX", 2, "", false));
        adManager.refreshAD();

    }

    private void initViews() {
        scanningLayout = (LinearLayout) findViewById(R.id.main_scanning_layout);
        scanIcon = (ImageView) findViewById(R.id.scan_icon);
        percentText = (TextView) findViewById(R.id.percent_text);

        firstCardLayout = (LinearLayout) findViewById(R.id.shortcut_card_first);
        secondCardLayout = (LinearLayout) findViewById(R.id.shortcut_card_second);
        // Emptied before the adapter is attached, so the grid starts with no icons.
        iconDrawables.clear();
        scanGrid = (MyGridView) findViewById(R.id.scan_grid);
        scanIconAdapter = new ScanIconAdapter();
        scanGrid.setAdapter(scanIconAdapter);

        threatGrid = (MyGridView) findViewById(R.id.threat_grid);
        threatAdapter = new ThreatIconAdapter();
        threatGrid.setAdapter(threatAdapter);
        // Collects every stored result in SparseArray key order. It recomputes threats from the
        // results: any result whose extra is a non-empty List counts. This differs from the
        // hasThreat field, which only looks at virus actions.
        findViewById(R.id.check_detail).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ArrayList<ScanActionResult> result = new ArrayList<>();
                boolean hasThreat = false;
                for (int i = 0; i < scanActions.size(); i++) {
                    ScanActionResult scanResult = scanActions.valueAt(i);
                    result.add(scanResult);
                    if (scanResult.extra instanceof List && ((List<SecurityProblemInfo>) scanResult.extra).size() > 0) {
                        hasThreat = true;
                    }
                }
                openResultPage(hasThreat, result);
            }
        });

        FontUtils.setFontTypeTransation(getWindow().getDecorView(), new int[]{
                R.id.title1,
                R.id.des1, R.id.check_detail,
                R.id.des2, R.id.percent_text,
                R.id.des_text
        });
    }

    private boolean isScanSkipped() {
        return false;
    }

    /**
     * Threats open SecurityScanResultActivity and a clean scan opens SecurityResultAdActivity. The
     * intent carries parent_type and back_to_main through, plus feature id 64. It is started 500
     * ms later, and this page finishes, unless the activity is already finishing.
     */
    private void openResultPage(boolean hasThreat, ArrayList<ScanActionResult> result) {
        Intent intent = IntentHelper.createActivityStartIntent(this, hasThreat ? SecurityScanResultActivity.class : SecurityResultAdActivity.class);
        String parentType = getIntent().getStringExtra("parent_type");
        intent.putExtra("scan_result", result);
        intent.putExtra("parent_type", parentType);
        intent.putExtra(FeatureFillView.EXTRA_FEATURE_ID, 64);
        intent.putExtra("back_to_main", shouldBackToMain());
        resultOpened = true;
        TaskScheduler.scheduleTaskOnUiThread(500, new Runnable() {
            @Override
            public void run() {
                if (!isFinishing()) {
                    startActivity(intent);
                    finish();
                }
            }
        });

    }

    /**
     * The card is made VISIBLE at alpha 0 so it gets laid out and getHeight returns its real
     * height before animateFirstCard runs 500 ms later. The inner timer finishes the page 3
     * seconds after that if no ad has been shown by then.
     */
    private void showFirstCard() {
        firstCardLayout.setVisibility(View.VISIBLE);
        firstCardLayout.setAlpha(0f);
        TaskScheduler.scheduleTaskOnUiThread(500, new Runnable() {
            @Override
            public void run() {
                firstCardLayout.setAlpha(1f);
                animateFirstCard();
                // Close the page if no ad has been shown shortly after the card appears
                if (!adShown) {
                    TaskScheduler.scheduleTaskOnUiThread(3000, new Runnable() {
                        @Override
                        public void run() {
                            if (!adShown)
                                finish();
                        }
                    });
                }
            }
        });
    }

    private void showSecondCard() {

        secondCardLayout.setVisibility(View.VISIBLE);
        secondCardLayout.setAlpha(0f);

        TaskScheduler.scheduleTaskOnUiThread(500, new Runnable() {
            @Override
            public void run() {
                secondCardLayout.setAlpha(1f);
                animateSecondCard();
            }
        });
    }

    private void showResultCards(boolean animation) {
        // Stops the icon rotation and the icon loop before hiding the scanning layout. The
        // animation argument is not read.
        stopAllAnimations();
        scanningLayout.setVisibility(View.GONE);
        if (hasThreat) {
            showSecondCard();
        } else {
            showFirstCard();
        }
    }

    private void startIconAnimation() {
        scanAnimation = AnimationUtils.loadAnimation(this, R.anim.security_scan_rotate);
        scanAnimation.setInterpolator(new LinearInterpolator());
        scanIcon.startAnimation(scanAnimation);
    }

    private void stopIconAnimation() {
        scanIcon.clearAnimation();
    }

    /**
     * Keeps only non-system packages that are not on PackageWhitelist. iconAdder indexes this list
     * modulo its size, so it relies on at least one package passing the filter. The first icon is
     * added one second after scanning is set.
     */
    private void startPackageScan() {
        List<PackageInfo> allPackages = PackageInfoProvider.getInstance().getPackageInfoList(false);
        List<String> list = PackageWhitelist.packages;
        for (PackageInfo packageInfo : allPackages) {
            if (!PackageUtils.isSystemApp(packageInfo.packageName) && !list.contains(packageInfo.packageName)) {
                packageInfos.add(packageInfo);
            }

        }
        scanning.set(true);
        TaskScheduler.schedule(1000, iconAdder);
    }

    private void stopPackageScan() {
        // Clearing the flag stops iconAdder and flyOutRunnable from scheduling new rounds. A
        // runnable that is already queued still runs once.
        scanning.set(false);
    }

    private void startScanAnimation() {
        startIconAnimation();
        startPackageScan();
    }

    private void animateFirstCard() {
        float screenHeight = ScreenUtils.getScreenHeight();
        float cardViewHeight = firstCardLayout.getHeight();
        // Centres the card vertically and uses 300 dp when layout has not measured it yet.
        // Example: a 1920 px screen and a 600 px card give 960 − 300 = 660, so y animates from
        // 1920 (off-screen) to 660 over one second.
        float middle = screenHeight / 2 - (cardViewHeight == 0?ScreenUtils.dp2Px(300):cardViewHeight) / 2;
        ObjectAnimator objectAnimator = ObjectAnimator.ofFloat(firstCardLayout, "y", screenHeight, middle);
        objectAnimator.setDuration(1000);
        objectAnimator.start();
    }

    private void animateSecondCard() {
        float screenHeight = ScreenUtils.getScreenHeight();

        float cardViewHeight = secondCardLayout.getHeight();
        // The same centring as animateFirstCard, with a 176 dp fallback height.
        float middle = screenHeight / 2 - (cardViewHeight == 0?ScreenUtils.dp2Px(176):cardViewHeight) / 2;
        ObjectAnimator objectAnimator = ObjectAnimator.ofFloat(secondCardLayout, "y", screenHeight, middle);
        objectAnimator.setDuration(1000);
        objectAnimator.start();
    }

    private void stopAllAnimations() {
        stopIconAnimation();
        stopPackageScan();
    }

    /**
     * pendingUpdates is the number of percent ticks still allowed. It is decremented on the
     * scheduler thread and checked on the UI thread.
     */
    private int pendingUpdates;
    private ScanController scanTask;
    /**
     * Each tick either removes itself once pendingUpdates drops below zero, or adds one to
     * scannedPercent and shows it. Example: scanned 40 and controller 60 give 20 pending. Ticks
     * 1–20 bring it to 60, and tick 21 sees −1 and stops. During the last action it also stops as
     * soon as scannedPercent reaches targetPercent.
     */
    Runnable percentUpdater = new Runnable() {
        @Override
        public void run() {
            pendingUpdates--;
            TaskScheduler.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (pendingUpdates < 0) {
                        TaskScheduler.removeScheduledTask(percentUpdater);
                        return;
                    }
                    scannedPercent++;
                    boolean lastAction = scanTask.isLastAction();
                    if (scannedPercent == targetPercent & lastAction) {
                        scannedPercent = targetPercent;
                        TaskScheduler.removeScheduledTask(percentUpdater);
                    }
                    String text = String.format(getString(R.string.cpu_running_task_num), NumberFormatUtils.formatLocaleInteger(scannedPercent));
                    percentText.setText(text);
                }
            });
        }
    };

    /**
     * Removing the old schedule first means only one updater runs at a time. The new one starts
     * immediately and repeats every duration ms.
     */
    public void updatePercentage(long duration) {
        try {
            TaskScheduler.removeScheduledTask(percentUpdater);
            TaskScheduler.scheduleTaskAtFixedRateIgnoringTaskRunningTime(0, duration, percentUpdater);

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Keyed by action type. Later callbacks for the same action overwrite earlier ones, so each
     * action keeps only its latest result.
     */
    private SparseArray<ScanActionResult> scanActions = new SparseArray<ScanActionResult>();

    private int scannedPercent = 0;
    private int targetPercent = 0;

    private void startScanTask() {
        // The int cast of 90 + [0, 9) gives 90–98. This is where the counter halts during the last
        // action if it reaches this value on the way to 100.
        targetPercent = (int) (90 + Math.random() * 9);

        if (scanTask != null) {
            scanTask.cancel();
        }
        scanTask = new ScanController(new ScanCallbacks.ScanListener() {
            @Override
            public void onScanActionStart(ScanActionResult result) {
                // Spreads result.timestamp, used here as a duration in ms, over the ticks needed
                // to reach the controller's percentage. Example: a timestamp of 2000 with 20
                // pending ticks gives one tick every 100 ms. Zero pending returns early and avoids
                // dividing by zero.
                scanActions.put(result.action.getType(), result);
                pendingUpdates = scanTask.getPercentage() - scannedPercent;
                if (pendingUpdates == 0) {
                    return;
                }
                updatePercentage(result.timestamp / pendingUpdates);
            }

            @Override
            public void onScanActionUpdated(ScanActionResult updateResult) {
                scanActions.put(updateResult.action.getType(), updateResult);
            }

            @Override
            public void onScanActionFinish(final ScanActionResult result) {
                scanActions.put(result.action.getType(), result);
                TaskScheduler.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {

                        // Results are inspected only until the first threat; after that hasThreat
                        // stays true. On the last action the counter runs toward 100 within about
                        // one second. Example: at 80, 20 ticks come every 50 ms, stopping early at
                        // targetPercent if it lies above 80. The cards appear 1200 ms later.
                        // runNextAction is called in every case.
                        if (!hasThreat) {
                            if (!handleScanResult(result)) {
                                hasThreat = true;
                            }
                        }
                        if (scanTask.isLastAction()) {
                            pendingUpdates = 100 - scannedPercent;
                            if (pendingUpdates == 0) {
                                pendingUpdates = 1;
                            }
                            updatePercentage(1000 / pendingUpdates);
                            TaskScheduler.scheduleTaskOnUiThread(1200, new Runnable() {
                                @Override
                                public void run() {
                                    showResultCards(true);
                                }
                            });
                        }
                        scanTask.runNextAction();
                    }
                });
            }

            @Override
            public void onError(final ScanActionResult result) {
                scanActions.put(result.action.getType(), result);
                // Handled like a finish, except that on the last action the cards are shown at
                // once, without the 1200 ms delay.
                TaskScheduler.scheduleTaskOnUiThread(0, new Runnable() {
                    @Override
                    public void run() {
                        if (!hasThreat) {
                            if (!handleScanResult(result)) {
                                hasThreat = true;
                            }
                        }
                        if (scanTask.isLastAction()) {
                            pendingUpdates = 100 - scannedPercent;
                            if (pendingUpdates == 0) {
                                pendingUpdates = 1;
                            }
                            updatePercentage(1000 / pendingUpdates);
                            showResultCards(true);
                        }
                        scanTask.runNextAction();
                    }
                });
            }
        }, 4);
        // The controller is initialised and started before the icon rotation and the package list
        // are set up.
        scanTask.init();
        scanTask.start();
        startScanAnimation();
    }

    /**
     * threatPackages feeds ThreatIconAdapter. Package names are appended as reported, including
     * duplicates.
     */
    private List<String> threatPackages = new ArrayList<>();
    private boolean hasThreat;
    private boolean resultOpened = false;

    // Returns false when the result reports threats, true otherwise
    private boolean handleScanResult(ScanActionResult result) {
        // Only ACTION_VIRUS is inspected, and its extra is cast to a List of SecurityProblemInfo.
        // A virus result with a null or empty list breaks out and counts as clean. Every other
        // action is logged as an error and also returns true.
        switch (result.action) {
            case ACTION_VIRUS: {
                if (result.extra != null && ((List<SecurityProblemInfo>) result.extra).size() > 0) {
                    List<SecurityProblemInfo> problems = (List<SecurityProblemInfo>) result.extra;
                    for (SecurityProblemInfo info : problems) {
                        threatPackages.add(info.packageName);
                    }
                    threatAdapter.notifyDataSetChanged();
                    return false;
                }
            }
            break;
            default:
                Logger.error(new Exception("unhandled Action Result" + result.action));
                break;
        }
        return true;
    }

    /**
     * packageInfos is the pool of icons to show, and iconDrawables is the current grid row of at
     * most five.
     */
    private List<PackageInfo> packageInfos = new ArrayList<>();
    private List<Drawable> iconDrawables = new ArrayList<>();
    // Slides a full row of icons up out of the grid, then clears it and keeps adding icons
    Runnable flyOutRunnable = new Runnable() {
        @Override
        public void run() {
            // Runs only when the row holds exactly five icons. Each laid-out child moves up by its
            // height plus 50 px over 300 ms, after a 300 ms start delay. Children that getChildAt
            // cannot return are skipped.
            if (iconDrawables.size() == 5) {
                Collection<Animator> objectAnimators = new ArrayList<Animator>();
                AnimatorSet animatorSet = new AnimatorSet();

                for (int i = 0; i < scanIconAdapter.getCount(); i++) {
                    View view = scanGrid.getChildAt(i);
                    if (view != null) {
                        ObjectAnimator objectAnimator = ObjectAnimator.ofFloat(view, "y", view.getY(), view.getY() - view.getHeight() - 50);
                        objectAnimator.setDuration(300);
                        objectAnimators.add(objectAnimator);
                    }
                }
                animatorSet.playTogether(objectAnimators);
                animatorSet.addListener(new Animator.AnimatorListener() {
                    @Override
                    public void onAnimationStart(Animator animation) {

                    }

                    @Override
                    public void onAnimationEnd(Animator animation) {
                        // Emptying the row and rescheduling iconAdder 300 ms later restarts the
                        // cycle, but only while scanning is still true.
                        iconDrawables.clear();
                        scanIconAdapter.notifyDataSetChanged();
                        if (scanning.get()) {
                            TaskScheduler.schedule(300, iconAdder);
                        }
                    }

                    @Override
                    public void onAnimationCancel(Animator animation) {

                    }

                    @Override
                    public void onAnimationRepeat(Animator animation) {

                    }
                });
                animatorSet.setStartDelay(300);
                animatorSet.start();
            }
        }
    };

    private int iconIndex=0;

    Runnable iconAdder = new Runnable() {
        @Override
        public void run() {
            TaskScheduler.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // iconIndex wraps around the pool. Example: with 3 packages the indices run 0,
                    // 1, 2, 0, 1 to fill a row of five. Icons are added every 200 ms until the row
                    // is full, and then flyOutRunnable takes over.
                    PackageInfo info=packageInfos.get(iconIndex%packageInfos.size());
                    iconDrawables.add(PackageUtils.getPackageIcon(info.packageName));
                    scanIconAdapter.notifyDataSetChanged();
                    iconIndex=(iconIndex+1)%packageInfos.size();
                    if(iconDrawables.size()<5) {
                        if(scanning.get()) {
                            TaskScheduler.schedule(200, iconAdder);
                        }
                    }else if(iconDrawables.size()==5){
                        TaskScheduler.runOnUiThread(flyOutRunnable);
                    }
                }
            });
        }
    };
    /**
     * An AtomicBoolean because it is read by scheduled runnables as well as set on the UI thread.
     */
    private AtomicBoolean scanning=new AtomicBoolean(false);

    private class ScanIconAdapter extends BaseAdapter {
        @Override
        public int getCount() {
            return iconDrawables.size();
        }

        @Override
        public Object getItem(int position) {
            return iconDrawables.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            if (convertView == null) {
                convertView = getLayoutInflater().inflate(R.layout.grid_item, null);
            }
            Drawable icon=iconDrawables.get(position);
            ImageView imageView = (ImageView) ViewFinder.get(convertView, R.id.package_icon);
            imageView.setImageDrawable(icon);
            // The last cell scales in from 0 to 1 over 500 ms each time the grid binds that
            // position, so the newest icon pops in.
            if(position==getCount()-1){
                ObjectAnimator scaleXAnimator=ObjectAnimator.ofFloat(convertView,"scaleX",0,1);
                ObjectAnimator scaleYAnimator=ObjectAnimator.ofFloat(convertView,"scaleY",0,1);
                AnimatorSet animatorSet=new AnimatorSet();
                animatorSet.setDuration(500);
                animatorSet.play(scaleXAnimator).with(scaleYAnimator);
                animatorSet.start();
            }
            return convertView;
        }
    }

    private class ThreatIconAdapter extends BaseAdapter {
        @Override
        public int getCount() {
            return threatPackages.size();
        }

        @Override
        public Object getItem(int position) {
            return threatPackages.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            if (convertView == null) {
                convertView = getLayoutInflater().inflate(R.layout.grid_item, null);
            }
            // The icon is loaded from the package name on every bind instead of being cached.
            Drawable icon = PackageUtils.getPackageIcon(threatPackages.get(position));
            ImageView imageView = (ImageView) ViewFinder.get(convertView, R.id.package_icon);
            imageView.setImageDrawable(icon);
            return convertView;
        }
    }

    private class ShortcutAdView extends AdViewConfig {


        public ShortcutAdView(View adView, String fbKey, String admobKey, int admobType, String tag, boolean banner) {
            super(adView, fbKey, admobKey, admobType, tag, banner);
        }

        @Override
        public int getFbViewRes() {
            return R.layout.shortcutapp_fullscreen_fb_ad_layout;
        }

        @Override
        public int getAdmobViewRes(int adType, boolean isBigPic) {
            if (isBigPic) {
                return R.layout.shortcutapp_fullscreen_ad_admob_layout;
            } else {
                return R.layout.shortcutapp_listview_item_ad_admob_small;
            }
        }

        @Override
        public int getMediaViewPaddingLeft() {
            return ScreenUtils.dp2Px(8);
        }

        @Override
        public int getMediaViewPaddingRight() {
            return ScreenUtils.dp2Px(8);
        }

        /**
         * Setting adShown cancels the auto-close that showFirstCard schedules for the card without
         * threats.
         */
        @Override
        public void onAdShow() {
            super.onAdShow();
            adShown = true;
        }

        @Override
        public void onAdClicked(boolean isInstallBtnClicked) {
            super.onAdClicked(isInstallBtnClicked);
            // Any ad click, including the install button, closes this screen.
            finish();
        }
    }
}
