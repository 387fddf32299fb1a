/*
 * Builds the home-screen security card inside a custom scroll view and keeps its status, app-lock
 * suggestions and an embedded ad up to date. doInit builds the views, sets up the ad loader, binds
 * clicks and fills in the state; pageOnResume re-reads the unhandled problems and redraws only
 * after that first init. Clicks either open a tool screen at once or, for scan and lock entries,
 * start an activity 200 ms later on the UI thread. Scroll callbacks and visibility changes share
 * the scrolledToAd and adShown flags. These flags decide whether the shield icon pulses and when
 * the ad is reloaded.
 */
package deep.super_.guardian.config;

import android.app.Activity;
import android.content.Intent;
import android.text.Html;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.nigcksi.adservice.R;

import deep.super_.guardian.activity.BatterySaveActivity;
import deep.super_.guardian.activity.BoostResultActivity;
import deep.super_.guardian.activity.ChildLockerActivity;
import deep.super_.guardian.activity.JunkCleanActivity;
import deep.super_.guardian.activity.SecurityScanActivity;
import deep.super_.guardian.activity.SecurityScanResultActivity;
import deep.super_.guardian.ad.AdManager;
import deep.super_.guardian.ad.AdViewConfig;
import deep.super_.guardian.app.ApplicationEx;
import deep.super_.guardian.page.base.BasePage;
import deep.super_.guardian.settings.AdConfig;
import deep.antivirus.guardian.settings.FontUtils;
import deep.antivirus.guardian.settings.LockerAppManager;
import deep.antivirus.guardian.settings.Prefs;
import deep.super_.guardian.util.IntentHelper;
import deep.super_.guardian.util.LayoutSizes;
import deep.super_.guardian.util.NetworkUtils;
import deep.super_.guardian.util.NumberFormatUtils;
import deep.super_.guardian.util.PackageUtils;
import deep.super_.guardian.util.ResourceUtils;
import deep.super_.guardian.util.ScreenUtils;
import deep.super_.guardian.util.StatisticsLogger;
import deep.super_.guardian.util.ToastUtils;
import deep.super_.guardian.task.TaskScheduler;
import deep.super_.guardian.model.store.LockerAppStore;
import deep.super_.guardian.model.manager.ProblemInfoManager;
import deep.super_.guardian.model.pojo.SecurityProblemInfo;
import deep.super_.guardian.view.MainPageScrollView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Random;

/**
 * 首页的安全扫描card
 */
public class SecurityScanCard extends BasePage implements View.OnClickListener, MainPageScrollView.ScrollListener {

    /**
     * Snapshot of unhandled problems, refilled in initViews and on each resume; its size picks the
     * green or red state and which screen the status click opens.
     */
    private ArrayList<SecurityProblemInfo> unhandledProblems = new ArrayList<SecurityProblemInfo>();// 所有未处理的问题
    /**
     * Filled only by the refreshLockerCard callback, so it stays empty until that callback has
     * run; it is passed to the app-lock screen.
     */
    private ArrayList<String> lockerAppPackages = new ArrayList<>();//需要加锁的app列表
    private AdManager adLoader; // fb的广告dataload
    /**
     * Set when the scroll view reports orientation 4 with isStub true, and cleared for orientation
     * 3 with isStub true; while set, the pulse stays stopped and becoming visible reloads the ad.
     */
    private boolean scrolledToAd; // 是否已经滑过了广告
    /**
     * Set only by CardAdView.onAdShow; once true, scrolling no longer asks the loader to refresh.
     */
    private boolean adShown; // 广告是否已经显示

    private MainPageScrollView scrollView;
    private ImageView shieldIcon; // 罩子图标
    private Animation pulseAnimation; // 罩子图标的动画
    private ViewGroup cardView; // 主页的card, 存放Card内所有view的容器
    private View footerView;

    public SecurityScanCard(Activity activity, int tabIndex, boolean isFirstTab) {
        super(activity, tabIndex, isFirstTab);
    }


    /**
     * Must run before refreshState, which reads scrollView and its stub views, and before
     * startPulse, which looks up the shield icon.
     */
    private void initViews() {
        scrollView = findViewById(MainPageScrollView.class, R.id.mainscreen_scrollview);
        scrollView.setListener(this);

        // 填充和scrollview相同的layout作为card
        cardView = (ViewGroup) LayoutInflater.from(ApplicationEx.getInstance()).inflate(R.layout.layout_scan_card, null);

        // Overrides the protected image's height with a value from LayoutSizes, so the height set
        // in the layout file is replaced.
        LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) cardView.findViewById(R.id.iv_security_protected).getLayoutParams();
        params.height = LayoutSizes.securityProtectedHeight;
        cardView.findViewById(R.id.iv_security_protected).setLayoutParams(params);
        footerView = cardView.findViewById(R.id.ll_card_footer);

        ((LinearLayout) cardView.findViewById(R.id.layout_first_card_bottom)).setMinimumHeight(LayoutSizes.firstCardBottomMinHeight);

        // Hands the card to the scroll view; the activity comes from a reference that this method
        // does not check for null.
        scrollView.prepareContent(activityRef.get(), cardView);
        scrollView.setShadowBrotherView(findViewById(R.id.tabcontent));
        // Maps both stub ids to the problem layout view; refreshState later reads the status stub
        // through getStubView.
        scrollView.bindStubAction(new HashMap<Integer, View>() {
            {
                put(R.id.security_content_stub_status, findViewById(R.id.ll_card_problem_layout));
                put(R.id.security_content_stub_text, findViewById(R.id.ll_card_problem_layout));
            }
        });

        // addAll without a clear is fine here only because initViews runs once per init;
        // pageOnResume clears the list first.
        unhandledProblems.addAll(ProblemInfoManager.getUnHandleProblem());
        FontUtils.setFontTypeTransation(getView(), new int[]{R.id.tv_security_scan_result});


        startPulse();
        initCooler();
        initClickCooler();
    }

    /**
     * Shows a random figure from 5 to 14: nextInt(10) gives 0 to 9, plus 5. For example, a draw of
     * 3 is shown as 8. It is formatted into an HTML string resource, so the string's markup is
     * rendered.
     */
    public void initCooler() {
        int temper = new Random(System.currentTimeMillis()).nextInt(10) + 5;
        TextView tvCoolerTemper = (TextView) cardView.findViewById(R.id.tv_card_cooler_temperature);
        tvCoolerTemper.setText(Html.fromHtml(String.format(ResourceUtils.getString(R.string.home_cooler_description), temper + "")));
    }

    /**
     * The click is handled by ApplicationEx, not by this class's onClick, so it is not in the id
     * list of initClicks.
     */
    public void initClickCooler() {
        cardView.findViewById(R.id.card_cooler_entry).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ApplicationEx.getInstance().onClickCooler(activityRef.get());
            }
        });
    }

    /**
     * Receives every id bound in initClicks. The three tool ids go to onClickExtraButton first,
     * and its true return ends the switch before it is reached.
     */
    @Override
    public void onClick(View v) {
        if (onClickExtraButton(v))
            return;

        switch (v.getId()) {
            case R.id.ll_card_wifi_security_layout:
                // With no connection, a toast is shown and no screen opens; the other scan entries
                // do not check the network.
                if (!NetworkUtils.isConnected(activityRef.get())) {
                    ToastUtils.showToast(R.string.network_seems_not_connected, Toast.LENGTH_LONG);
                } else {
                    // Each scan entry tags the intent with a source label and a distinct scan_type
                    // extra (1, 4 or 32) for the scan screen.
                    final Intent intent = IntentHelper.createActivityStartIntentWithFrom(activityRef.get(), SecurityScanActivity.class,
                            "安全扫描-WIFI");
                    intent.putExtra("scan_type", 1);
                    // Starts the activity 200 ms later on the UI thread; the final local intent is
                    // captured by the Runnable.
                    TaskScheduler.scheduleTaskOnUiThread(200L, new Runnable() {
                        @Override
                        public void run() {
                            activityRef.get().startActivity(intent);
                        }
                    });
                }
                break;
            case R.id.ll_card_virus_security_layout:
                final Intent virusIntent = IntentHelper.createActivityStartIntentWithFrom(activityRef.get(), SecurityScanActivity.class,
                        "安全扫描-病毒");
                virusIntent.putExtra("scan_type", 4);
                TaskScheduler.scheduleTaskOnUiThread(200L, new Runnable() {
                    @Override
                    public void run() {
                        activityRef.get().startActivity(virusIntent);
                    }
                });
                break;
            case R.id.ll_card_porn_security_layout:
                final Intent pornIntent = IntentHelper.createActivityStartIntentWithFrom(activityRef.get(), SecurityScanActivity.class,
                        "安全扫描-恶意");
                pornIntent.putExtra("scan_type", 32);
                TaskScheduler.scheduleTaskOnUiThread(200L, new Runnable() {
                    @Override
                    public void run() {
                        activityRef.get().startActivity(pornIntent);
                    }
                });
                break;
            case R.id.ll_applock:
                final Intent appLockerIntent = IntentHelper.createActivityStartIntentWithFrom(activityRef.get(), ChildLockerActivity.class,
                        "应用锁-从主页卡片进入");
                // When no app is locked yet, both boolean extras are true so the lock screen can
                // show its guide; once any app is locked they are false.
                boolean isShowGuideDialog = LockerAppStore.getLockerAppList().size() == 0;
                appLockerIntent.putExtra("comeFromlockerCard", isShowGuideDialog);
                appLockerIntent.putExtra("main_cardview_open_guide_dialog", isShowGuideDialog);
                // May be an empty list if refreshLockerCard's callback has not delivered a result
                // yet.
                appLockerIntent.putStringArrayListExtra("showImportAppList", lockerAppPackages);
                TaskScheduler.scheduleTaskOnUiThread(200L, new Runnable() {
                    @Override
                    public void run() {
                        activityRef.get().startActivity(appLockerIntent);
                    }
                });
                break;

            case R.id.ll_card_problem_layout:
            case R.id.tv_security_scan_result:
                // With no unhandled problems a full scan starts; otherwise the result screen opens
                // with the current problem list and a parent_type label instead of a from tag.
                if (unhandledProblems.size() == 0) {
                    final Intent intent = IntentHelper.createActivityStartIntentWithFrom(activityRef.get(), SecurityScanActivity.class,
                            "安全扫描-全盘");
                    TaskScheduler.scheduleTaskOnUiThread(200L, new Runnable() {
                        @Override
                        public void run() {
                            activityRef.get().startActivity(intent);
                        }
                    });
                } else {
                    final Intent intent = IntentHelper.createActivityStartIntent(activityRef.get(), SecurityScanResultActivity.class);
                    intent.putExtra("unHandle_problem", unhandledProblems);
                    intent.putExtra("parent_type", "安全扫描-全盘");
                    TaskScheduler.scheduleTaskOnUiThread(200L, new Runnable() {
                        @Override
                        public void run() {
                            activityRef.get().startActivity(intent);
                        }
                    });
                }
                break;
            default:
                break;
        }
    }

    /**
     * Opens the battery, boost or junk screen at once, with no delay or source tag, and returns
     * true only for those three ids. It returns false for all other ids so onClick falls through
     * to its switch.
     */
    public boolean onClickExtraButton(View v) {
        Log.d("lol", "onClickExtraButton " + v.getId());
        Intent intent;
        boolean isOnClick = false;
        switch (v.getId()) {
            case R.id.ll_card_battery_save_layout:
                intent = new Intent(activityRef.get(), BatterySaveActivity.class);
                activityRef.get().startActivity(intent);
                isOnClick = true;
                break;
            case R.id.ll_card_memory_clear_layout:
                intent = new Intent(activityRef.get(), BoostResultActivity.class);
                activityRef.get().startActivity(intent);
                isOnClick = true;
                break;
            case R.id.ll_card_junk_clear_layout:
                intent = new Intent(activityRef.get(), JunkCleanActivity.class);
                activityRef.get().startActivity(intent);
                isOnClick = true;
                break;
            default:
                isOnClick = false;
        }
        return isOnClick;
    }

    /**
     * The order matters: initAd needs getView from the built views, and refreshState needs
     * scrollView and the problem list from initViews.
     */
    @Override
    protected void doInit() {
        // 初始化ui
        initViews();
        // 初始化广告
        initAd();

        initClicks();
        refreshState();
    }

    /**
     * Both the second and the fifth constructor arguments are empty strings, and the integer 2 is
     * passed as the type for the other key.
     */
    private void initAd() {
        // 初始化adloader
        adLoader = new AdManager(new CardAdView(getView(), "",
                "ca-app-pub-0000000000000000/0000000000", 2, "", false));
        // Asks the loader to refresh the ad after it is clicked.
        adLoader.setRefreshWhenClicked(true);
    }

    private void initClicks() {
        // Registers this class as listener for the scan, lock, problem, status-text and tool ids;
        // the cooler entry is wired separately in initClickCooler.
        bindClicks(new int[]{R.id.ll_card_wifi_security_layout, R.id.ll_card_virus_security_layout, R.id.ll_card_porn_security_layout, R.id.ll_card_problem_layout, R.id.ll_applock,
                R.id.tv_security_scan_result, R.id.ll_card_battery_save_layout, R.id.ll_card_memory_clear_layout, R.id.ll_card_junk_clear_layout}, this);
    }

    /**
     * 刷新各项状态
     */
    private void refreshState() {
        // 更新顶部状态文字和警告级别
        if (unhandledProblems.size() <= 0) {
            // Zero problems gives the solved text, green background and green shield images. Any
            // count above zero formats the unsolved string with that count and switches every
            // image to red; for example, 3 problems fill 3 into the string.
            findViewById(TextView.class, R.id.tv_security_scan_result).setText(R.string.home_security_solved);
            findViewById(TextView.class, R.id.tv_security_scan_result).setBackgroundResource(R.drawable.security_scan_result_green);
            findViewById(ImageView.class, R.id.iv_shield_icon).setImageDrawable(ResourceUtils.getDrawable(R.drawable.scan_icon_green));
            findViewById(ImageView.class, R.id.iv_shield_pic).setImageDrawable(ResourceUtils.getDrawable(R.drawable.scan_icon_pic_green));
        } else {
            findViewById(TextView.class, R.id.tv_security_scan_result).setText(String.format(ResourceUtils.getString(R.string.home_security_unsolved), unhandledProblems.size()));
            findViewById(TextView.class, R.id.tv_security_scan_result).setBackgroundResource(R.drawable.security_scan_result_red);
            findViewById(ImageView.class, R.id.iv_shield_icon).setImageDrawable(ResourceUtils.getDrawable(R.drawable.scan_icon_red));
            findViewById(ImageView.class, R.id.iv_shield_pic).setImageDrawable(ResourceUtils.getDrawable(R.drawable.scan_icon_pic_red));
        }
        // 更新stub里的顶部状态文字
        ((TextView) scrollView.getStubView(R.id.security_content_stub_status)).setText(findViewById(TextView.class, R.id.tv_security_scan_result).getText());

        // 新功能提示点, 目前最后有新功能更新的是应用锁
        int lastHotDotFeature = Prefs.getInt("last_hot_dot_feature", 0);
        // The dot next to app lock is visible only when the stored value equals 16; the default of
        // 0 hides it.
        findViewById(R.id.view_new_features_dot_applock).setVisibility(lastHotDotFeature == 16 ? View.VISIBLE : View.GONE);
        refreshLockerCard();
    }

    /**
     * Looks up the icon and loads the animation lazily on the first call. Later calls reuse them,
     * and the null check skips the pulse if the lookup found nothing.
     */
    private void startPulse() {
        if (shieldIcon == null) {
            shieldIcon = findViewById(ImageView.class, R.id.iv_shield_icon);
            pulseAnimation = AnimationUtils.loadAnimation(activityRef.get(), R.anim.security_shield_pulse);
        }
        if (shieldIcon != null && pulseAnimation != null) {
            shieldIcon.startAnimation(pulseAnimation);
        }
    }

    /**
     * Cancelling is skipped when startPulse has never loaded the animation.
     */
    private void stopPulse() {
        if (pulseAnimation != null) {
            pulseAnimation.cancel();
        }
    }

    @Override
    public void becomeVisible() {
        super.becomeVisible();

        // The two ifs are complementary: when the ad area has been scrolled past, the ad is
        // reloaded; otherwise the shield resumes pulsing.
        if (scrolledToAd) {
            adLoader.refreshAD();
        }

        if (!scrolledToAd) {
            startPulse();
        }
    }

    @Override
    public void becomeInVisible() {
        super.becomeInVisible();
        stopPulse();
    }

    @Override
    public void pageOnResume() {
        super.pageOnResume();
        // Skipped until doInit has run, because refreshState touches views and the scroll view
        // that only exist after initViews.
        if (didInit()) {
            // Clears before refilling so repeated resumes do not duplicate entries; the list
            // object stays the same.
            unhandledProblems.clear();
            unhandledProblems.addAll(ProblemInfoManager.getUnHandleProblem());
            refreshState();
        }
    }

    // 每次onResume 需要重新更新app lock card 上面对应的显示
    private void refreshLockerCard() {
        // Runs in a callback, so lockerAppPackages and the icon row update only when the result
        // arrives. The row is emptied first, so repeated refreshes do not stack icons.
        LockerAppManager.getInstance().getShouldAppLockerList(true, new LockerAppManager.LockerListCallback() {
            @Override
            public void onResult(Object object) {
                final List<String> lockerList = (List<String>) object;
                final List<String> lockedList = LockerAppStore.getLockerAppList();
                LinearLayout lockerLayout = (LinearLayout) scrollView.findViewById(R.id.ll_locker_recommend_icon_area);
                lockerLayout.removeAllViews();
                lockerAppPackages.clear();
                lockerAppPackages.addAll(lockerList);
                // If any app is already locked, the icon area is hidden and the text shows the
                // locked count formatted for the locale. Otherwise the area is shown with a
                // recommendation.
                if (lockedList.size() != 0) {
                    scrollView.findViewById(R.id.ll_lock_area).setVisibility(View.GONE);
                    String message = ResourceUtils.getString(R.string.whether_to_add_recommend_applock);
                    scrollView.findViewById(TextView.class, R.id.tv_locker_recommend).setText(Html.fromHtml(String.format(message, NumberFormatUtils.formatLocaleInteger(lockedList.size()))));
                } else {
                    scrollView.findViewById(R.id.ll_lock_area).setVisibility(View.VISIBLE);
                    // An empty recommendation list shows a keyword prompt instead of the text that
                    // goes with the icons.
                    scrollView.findViewById(TextView.class, R.id.tv_locker_recommend).setText(lockerList.size() == 0 ?
                            ResourceUtils.getString(R.string.whether_to_add_recommend_applock_lockerkeyword) : ResourceUtils.getString(R.string.recom_text_withapplock));
                    //显示3个图标
                    for (int i = 0; i < (lockerList.size() > 4 ? 3 : lockerList.size()); i++) {
                        // Each icon is 40 dp square with a 16 dp right margin and is aligned to
                        // the bottom of the row.
                        final ImageView imageView = new ImageView(ApplicationEx.getInstance());
                        imageView.setImageBitmap(PackageUtils.getPackageBitmapIcon(lockerList.get(i)));
                        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ScreenUtils.dp2Px(40), ScreenUtils.dp2Px(40));
                        params.rightMargin = ScreenUtils.dp2Px(16);
                        params.gravity = Gravity.BOTTOM;
                        imageView.setLayoutParams(params);
                        lockerLayout.addView(imageView);
                    }
                    //显示“更多”图标
                    if (lockerList.size() > 4) {
                        ImageView imageView = new ImageView(ApplicationEx.getInstance());
                        imageView.setBackgroundResource(R.drawable.main_lock_icon);
                        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ScreenUtils.dp2Px(40), ScreenUtils.dp2Px(40));
                        params.rightMargin = ScreenUtils.dp2Px(16);
                        params.gravity = Gravity.BOTTOM;
                        imageView.setLayoutParams(params);
                        lockerLayout.addView(imageView);
                    }
                }
            }
        });
    }

    @Override
    public void onScroll(int scrollY, int orientation, boolean isStub) {
        // With orientation 4 and an offset above 5 dp, the ad is requested on every such callback
        // until onAdShow sets adShown, or not at all if the remote config disables it.
        if (4 == orientation && scrollY > ScreenUtils.dp2Px(5) && !adShown && AdConfig.getInstance().isMainSecurityAdEnable()) {
            adLoader.refreshAD();
        }

        // 广告区域被滑过的log
        if (4 == orientation && isStub) {
            // 广告区域被滑没有完过的log
            if (!scrolledToAd) {
                StatisticsLogger.logEvent("安全主页上滑");
            }
            scrolledToAd = true;
            stopPulse();
        } else if (3 == orientation && isStub) {
            scrolledToAd = false;
            startPulse();
        }
    }

    /**
     * Supplies the layout, margins and paddings the ad loader uses to lay out this card's ad. It
     * reports display back to the outer card.
     */
    private class CardAdView extends AdViewConfig {

        public CardAdView(View adView, String fbKey, String admobKey, int admobType, String tag, boolean banner) {
            super(adView, fbKey, admobKey, admobType, tag, banner);
        }

        @Override
        public int getFbViewRes() {
            return R.layout.fb_mainpage_card_ad_view;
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

        @Override
        public void onAdShow() {
            super.onAdShow();
            // Stops onScroll from requesting more ads once one has been displayed.
            SecurityScanCard.this.adShown = true;
        }
    }
}
