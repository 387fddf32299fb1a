/*
 * Lets the user choose apps to clean for battery saving, runs the clean through CleanManager,
 * slides the cleaned rows away, and then opens BatterySaveResultActivity. If no apps are left over
 * from an earlier save and the last save was under 30 minutes ago, onCreate goes straight to the
 * result page. Otherwise the list comes from BatterySaveManager.batteryList, or is loaded on a
 * worker thread from the "app_list" extra or the manager's clean list; each app gets its usage
 * percent from the collector snapshot, and the list is sorted from highest to lowest. After the
 * clean button is tapped, the result page opens only when both onCleanFinish and the slide
 * animation have set their flags, in either order. Apps left unchecked are stored in batteryList
 * so they are offered again next time.
 */
package deep.super_.guardian.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.Transformation;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.usage.stats.AppUsageCollector;
import com.usage.model.AppUsageItem;
import com.usage.model.UsageStatsSnapshot;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;

import deep.super_.guardian.R;
import deep.super_.guardian.task.TaskScheduler;
import deep.super_.guardian.log.Logger;
import deep.antivirus.guardian.settings.ActivityNav;
import deep.antivirus.guardian.settings.BatteryMonitor;
import deep.antivirus.guardian.settings.BatterySaveManager;
import deep.antivirus.guardian.settings.CleanManager;
import deep.antivirus.guardian.settings.Prefs;
import deep.super_.guardian.model.event.FeatureEvent;
import deep.super_.guardian.model.pojo.RecordState;
import deep.super_.guardian.util.FormatUtils;
import deep.super_.guardian.util.IntentHelper;
import deep.super_.guardian.util.NumberFormatUtils;
import deep.super_.guardian.util.PackageUtils;
import deep.super_.guardian.util.ResourceUtils;
import deep.super_.guardian.util.ScreenUtils;
import deep.super_.guardian.util.StatisticsLogger;
import deep.super_.guardian.view.FeatureFillView;
import deep.super_.guardian.view.ViewFinder;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Random;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;

public class BatterySaveActivity extends LocalizedActivity implements CleanManager.CleanCallback {

    /**
     * 30 × 60 × 1000 = 1,800,000 ms: a save recorded within this window sends the user straight to
     * the result page when there is nothing left to clean.
     */
    private static final long CHOOSE_INTERVAL_30_MIN = 30 * 60 * 1000;
    /**
     * Length in ms of each row's slide-out animation.
     */
    private static final int APPITEM_ANIM_DURATION = 600;

    /**
     * Chosen by pickBonusCount when the clean starts and passed as "intent_data"; on the early
     * path in onCreate it is still 0.
     */
    private long bonusCount;

    private UsageStatsSnapshot statsData;

    /**
     * Checked records gathered at click time; CleanManager receives a shallow clone, so clearing
     * this list in showAnimResult does not change the list it was given.
     */
    private ArrayList<RecordState> selectedList = new ArrayList<RecordState>();

    /**
     * Set once the result page is opened, so that onFinish does not also open the back
     * destination.
     */
    private boolean launchedResult;

    private Button cleanButton;

    private TextView percentText;

    private ListView listView;

    private SaveAdapter adapter;

    private int screenWidth;

    /**
     * True from the clean tap until showResult; while it is true, onFinish does nothing, so back
     * presses are ignored during a clean.
     */
    private boolean cleaning;

    private ArrayList<SaveItem> items = new ArrayList<SaveItem>();

    /**
     * Suffixes cycled by dotsTicker, from none up to three dots.
     */
    String[] dotsArray = {"", " .", " ..", " ..."};
    private int dotIndex = 0;

    /**
     * The clean and the animation each set their own flag; whichever finishes second sees both
     * flags true, clears them, and shows the result exactly once.
     */
    private AtomicBoolean cleanDone = new AtomicBoolean(false);
    private AtomicBoolean animDone = new AtomicBoolean(false);

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Taken only when no apps are left over from a previous save and the last recorded save is
        // under 30 minutes old; a missing preference defaults to 0, so a first run never takes
        // this path.
        if (BatterySaveManager.batteryList.size() == 0 &&
                System.currentTimeMillis() - Prefs.getLong("last_battery_save", 0) < CHOOSE_INTERVAL_30_MIN) {
            Intent intent = IntentHelper.createActivityStartIntent(this, BatterySaveResultActivity.class);
            intent.putExtra("intent_data", bonusCount);
            intent.putExtra("back_to_main", shouldBackToMain());
            startActivity(intent);
            launchedResult = true;
            // Returns before setContentView, so none of the views or the adapter are set up on
            // this path.
            onFinish();
            return;
        }

        setContentView(R.layout.activity_battery_save);

        // initViews must run before loadCleanList, because loading uses the adapter and
        // cleanButton that initViews creates.
        iniAdsBanner();
        initViews();
        loadCleanList();
        bindCleanButton();

    }

    private void bindCleanButton() {

        findViewById(R.id.clean).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                // Guards against a second tap while a clean is running; the button is also
                // disabled.
                if (!cleaning) {
                    findViewById(R.id.clean).setEnabled(false);
                    cleaning = true;
                    for (SaveItem item : items) {
                        if (item.appItem.enabled) {
                            selectedList.add(item.appItem);
                        }
                    }

                    // The bonus depends on how many apps are checked at this moment.
                    pickBonusCount(selectedList);
                    CleanManager.getInstance().doMemoryClean(BatterySaveActivity.this,
                            (ArrayList<RecordState>) selectedList.clone(), 0);
                }
            }
        });
    }

    public void iniAdsBanner() {
        AdView mAdView = (AdView) findViewById(R.id.adView);
        AdRequest adRequest = new AdRequest.Builder().build();
        mAdView.loadAd(adRequest);
    }

    private void initViews() {

        setPageTitle(R.string.battery_save);

        percentText = ((TextView) findViewById(R.id.percent));
        cleanButton = (Button) findViewById(R.id.clean);
        // Stays disabled until the list has loaded and at least one app is checked.
        cleanButton.setEnabled(false);
        listView = ((ListView) findViewById(R.id.save_list));

        adapter = new SaveAdapter();
        listView.setAdapter(adapter);

        String format = ResourceUtils.getString(R.string.percent_tip);

        BatteryMonitor.getInstance();
        int percent = BatteryMonitor.availBatteryPercent();
        String percentValue = NumberFormatUtils.formatLocaleInteger(percent);
        // The battery percent is formatted as a localized integer and inserted into the
        // percent_tip string.
        String tip = String.format(format, percentValue);
        percentText.setText(tip);

        screenWidth = ScreenUtils.getScreenWidth();

    }

    private void loadCleanList() {
        // Read on the UI thread before any items are built, because getUsagePercent searches this
        // snapshot.
        statsData = AppUsageCollector.getInstance(this).getStatsData();

        if (BatterySaveManager.batteryList.size() == 0) {

            // Shows the animated "checking" text while the list loads in the background.
            setDotsAnimating(true);

            TaskScheduler.run(new Runnable() {

                @Override
                public void run() {
                    @SuppressWarnings("unchecked")
                    List<RecordState> cleanList = (List<RecordState>) getIntent().getSerializableExtra("app_list");
                    if (cleanList == null || cleanList.size() == 0) {
                        cleanList = BatterySaveManager.getInstance().getCleanList();
                    }

                    final List<RecordState> finalList = cleanList;
                    TaskScheduler.runOnUiThread(new Runnable() {

                        @Override
                        public void run() {
                            // Skips the update if the page is closing; onDestroy stops the dots
                            // ticker in that case.
                            if (isFinishing()) {
                                return;
                            }

                            for (RecordState state : finalList) {
                                // Every app starts checked.
                                state.enabled = true;

                                SaveItem item = new SaveItem();
                                item.packageName = state.name;
                                item.percent = getUsagePercent(state.name);
                                item.appItem = state;
                                items.add(item);
                            }

                            sortByPercent();
                            adapter.notifyDataSetChanged();
                            cleanButton.setEnabled(true);

                            setDotsAnimating(false);
                            findViewById(TextView.class, R.id.save_app_list_tip).setText(R.string.battery_save_all_apps);

                        }
                    });

                }
            });
        } else {
            // Apps left unchecked in the last save are offered again here, and all of them are
            // checked.
            findViewById(TextView.class, R.id.save_app_list_tip).setText(R.string.battery_save_all_apps);
            for (RecordState state : BatterySaveManager.batteryList) {
                state.enabled = true;
                SaveItem item = new SaveItem();
                item.packageName = state.name;
                item.percent = getUsagePercent(state.name);
                item.appItem = state;
                items.add(item);
            }
            cleanButton.setEnabled(true);
            sortByPercent();
            adapter.notifyDataSetChanged();
        }

    }

    @Override
    public void onCleanStart() {
        // batteryList is rebuilt from only the unchecked apps, which are the ones not being
        // cleaned, so the next visit shows them without a new scan.
        BatterySaveManager.batteryList.clear();
        for (SaveItem item : items) {
            if (!item.appItem.enabled) {
                BatterySaveManager.batteryList.add(item.appItem);
            }
        }

        boolean needRefresh = false;
        // Removes items from the end backwards so the remaining indices stay valid during removal.
        for (int i = items.size() - 1; i >= 0; i--) {
            if (!items.get(i).appItem.enabled) {
                needRefresh = true;
                items.remove(i);
            }
        }
        if (needRefresh) {
            adapter.notifyDataSetChanged();
        }

        // animate items
        TaskScheduler.scheduleTaskOnUiThread(needRefresh ? 500 : 0, new Runnable() {

            @Override
            public void run() {

                // The last checked row on screen is found first, because its animation is the one
                // that signals completion. When rows were removed, the list got a 500 ms delay to
                // lay out again before this runs.
                int index = -1;
                for (int i = listView.getLastVisiblePosition(); i >= listView.getFirstVisiblePosition(); i--) {
                    if (items.get(i).appItem.enabled) {
                        index = i;
                        break;
                    }
                }

                // No checked row is on screen, so there is nothing to animate and the animation
                // side counts as done right away.
                if (index == -1) {
                    animDone.set(true);
                    if (animDone.get() && cleanDone.get()) {
                        animDone.set(false);
                        cleanDone.set(false);
                        showAnimResult();
                    }
                } else {
                    for (int i = listView.getFirstVisiblePosition(); i <= index; i++) {

                        if (items.get(i).appItem.enabled) {
                            final int finalI = i;
                            final int finalIndex = index;
                            // Row starts are staggered by 100 ms each from the first row on
                            // screen, so the row three below it begins at 300 ms.
                            TaskScheduler.scheduleTaskOnUiThread((i - listView.getFirstVisiblePosition()) * 100, new Runnable() {

                                @Override
                                public void run() {
                                    // Child views are indexed from the first visible row, so the
                                    // list position is converted into a child index.
                                    View childAt = listView.getChildAt(finalI - listView.getFirstVisiblePosition());

                                    childAt.clearAnimation();
                                    // Only the last checked visible row reports the end of its
                                    // animation; the other rows just slide away.
                                    animateRemove(childAt, finalI == finalIndex);
                                }
                            });
                        }
                    }
                }
            }
        });

    }

    @Override
    public void onClean(String pkg, long duration) {
    }

    @Override
    public void onCleanFinish() {
        Logger.d("devtag", "clean finish");
        cleanDone.set(true);
        if (animDone.get() && cleanDone.get()) {
            animDone.set(false);
            cleanDone.set(false);
            showAnimResult();
        }

    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The dots ticker is stopped here too, as the scan's end returns early once the page is
        // finishing.
        setDotsAnimating(false);
    }

    /**
     * showAnimResult passes true, which stores the time of the save and enables the 30-minute
     * shortcut in onCreate.
     */
    private void showResult(boolean shouldRecord) {
        Logger.d("devtag", "show result");
        if (isFinishing()) {
            return;
        }

        if (shouldRecord) {
            Prefs.setLong("last_battery_save", System.currentTimeMillis());
        }

        cleaning = false;
        Intent intent = IntentHelper.createActivityStartIntent(this, BatterySaveResultActivity.class);
        intent.putExtra("intent_data", bonusCount);
        intent.putExtra("back_to_main", shouldBackToMain());
        startActivity(intent);
        launchedResult = true;
        // Posts a FeatureEvent with false here and true on a back press, using the feature id from
        // the intent or 0 if there is none.
        EventBus.getDefault().post(new FeatureEvent(false, getIntent().getIntExtra(FeatureFillView.EXTRA_FEATURE_ID, 0)));
        onFinish();
    }

    @Override
    public void onBackPressed() {

        StatisticsLogger.logEvent("省电页面-点击返回的次数");
        EventBus.getDefault().post(new FeatureEvent(true, getIntent().getIntExtra(FeatureFillView.EXTRA_FEATURE_ID, 0)));
        onFinish();
    }

    public void onFinish() {
        if (!cleaning) {
            // Opens the back destination only if the result page was not opened, MainActivity is
            // not active, and shouldBackToMain allows it.
            if (!launchedResult && !MainActivity.isActive && shouldBackToMain()) {
                startActivity(ActivityNav.getBackDestIntent(this));
            }
            finish();
        }
    }

    /**
     * Linear search through the snapshot; an app that is not listed gets 0, which places it at the
     * bottom after sorting.
     */
    private double getUsagePercent(String packageName) {
        for (AppUsageItem item : statsData.appUsages) {
            if (item.packageName.equals(packageName)) {
                return item.percent;
            }
        }

        return 0;
    }

    /**
     * nextInt(2) yields 0 or 1, so for example 5 checked apps (4 ≤ 5 < 9) give a bonus of 3 or 4,
     * and 0 checked apps give 0.
     */
    private void pickBonusCount(ArrayList<RecordState> selectedList) {
        int count = selectedList.size();
        Random random = new Random();
        if (count == 0) {
            bonusCount = 0;
        } else if (count < 4) {
            // 1 - 2
            bonusCount = random.nextInt(2) + 1;
        } else if (count < 9) {
            // 3 - 4
            bonusCount = random.nextInt(2) + 3;
        } else {
            // 5 - 6
            bonusCount = random.nextInt(2) + 5;
        }
    }

    class SaveItem {

        public String packageName;

        public double percent;

        public RecordState appItem;
    }

    /**
     * Orders by percent in ascending order; sortByPercent reverses the result to get descending
     * order, which also reverses the original order of apps with equal percents.
     */
    class PercentComparator implements Comparator<SaveItem> {

        /*
         * @parm first,second
         * 待比较的两个参数
         * @see java.util.Comparator#compare(java.lang.Object, java.lang.Object)
         */
        @Override
        public int compare(SaveItem first, SaveItem second) {
            double firstPercent = first.percent;
            double secondPercent = second.percent;

            if (firstPercent == secondPercent) {
                return 0;
            } else if (firstPercent > secondPercent) {
                return 1;
            } else {
                return -1;
            }

        }

    }

    private class SaveAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            return items.size();
        }

        @Override
        public Object getItem(int position) {
            return items.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            if (convertView == null) {
                convertView = getLayoutInflater().inflate(R.layout.complete_item, null);
            }


            SaveItem saveItem = items.get(position);
            ((TextView) ViewFinder.get(convertView, R.id.percent)).setText(' ' + FormatUtils.percentFormat(saveItem.percent));

            ((TextView) ViewFinder.get(convertView, R.id.name)).setText(PackageUtils.getNameByPackage(saveItem.packageName));
            ((CheckBox) ViewFinder.get(convertView, R.id.checkbox)).setTag(position);
            ((CheckBox) ViewFinder.get(convertView, R.id.checkbox)).setChecked(saveItem.appItem.enabled);

            ImageView img = (ImageView) ViewFinder.get(convertView, R.id.list_item_icon);
            img.setImageDrawable(PackageUtils.getPackageIcon(saveItem.packageName));

            LinearLayout checkLayout = (LinearLayout) ViewFinder.get(convertView, R.id.check_layout);
            checkLayout.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {

                    CheckBox checkbox = (CheckBox) v.findViewById(R.id.checkbox);
                    boolean checked = !checkbox.isChecked();

                    // v is the check layout, whose tag is set to this row's position below, so the
                    // tap updates the item the row currently shows.
                    int pos = (Integer) v.getTag();
                    items.get(pos).appItem.enabled = checked;

                    checkbox.setChecked(checked);
                    // The button is enabled only while at least one app is checked.
                    Set<SaveItem> set = new HashSet<SaveItem>();
                    for (SaveItem item : items) {
                        if (item.appItem.enabled) {
                            set.add(item);
                        }
                    }
                    if (set.size() == 0) {
                        cleanButton.setEnabled(false);
                    } else {
                        cleanButton.setEnabled(true);
                    }

                    adapter.notifyDataSetChanged();

                }
            });
            checkLayout.setTag(position);

            return convertView;
        }
    }

    private void sortByPercent() {
        synchronized (items) {
            Comparator<SaveItem> comparator = new PercentComparator();
            Collections.sort(items, comparator);
            Collections.reverse(items);
        }
    }

    /**
     * Runs on the scheduler's thread every 400 ms and posts the text change to the UI thread.
     */
    Runnable dotsTicker = new Runnable() {

        @Override
        public void run() {
            TaskScheduler.runOnUiThread(new Runnable() {

                @Override
                public void run() {

                    // Keeps the index within 0–3, so after four ticks the text returns to no dots.
                    dotIndex = dotIndex % 4;

                    String final_word = getText(R.string.checking_by) + dotsArray[dotIndex];

                    findViewById(TextView.class, R.id.save_app_list_tip).setText(final_word);

                    dotIndex++;
                }
            });
        }
    };

    private void setDotsAnimating(boolean enable) {
        if (enable) {
            // The first tick runs immediately, then every 400 ms regardless of how long each tick
            // takes.
            TaskScheduler.scheduleTaskAtFixedRateIgnoringTaskRunningTime(0, 400, dotsTicker);
        } else {
            TaskScheduler.removeScheduledTask(dotsTicker);
        }
    }

    public void showAnimResult() {
        // Empties the list and the selection before the result page opens.
        items.clear();
        selectedList.clear();
        adapter.notifyDataSetChanged();
        showResult(true);

    }

    private void animateRemove(final View target, boolean notifyFinish) {
        Animation anim = new Animation() {

            @Override
            protected void applyTransformation(float interpolatedTime, Transformation t) {
                // At the final frame the row is set to GONE; before that it moves left by a
                // fraction of the screen width, so halfway through it sits at minus half the
                // screen width.
                if (interpolatedTime == 1) {
                    target.setVisibility(View.GONE);
                } else {
                    int dx = -(int) (screenWidth * interpolatedTime);
                    target.setTranslationX(dx);
                    target.requestLayout();
                }
            }

            @Override
            public boolean willChangeBounds() {
                return true;
            }
        };

        if (notifyFinish) {
            anim.setAnimationListener(new Animation.AnimationListener() {

                @Override
                public void onAnimationStart(Animation animation) {
                }

                @Override
                public void onAnimationRepeat(Animation animation) {
                }

                @Override
                public void onAnimationEnd(Animation animation) {

                    Logger.d("devtag", "anim finish");
                    animDone.set(true);
                    if (animDone.get() && cleanDone.get()) {
                        animDone.set(false);
                        cleanDone.set(false);
                        showAnimResult();
                    }
                }
            });
        }

        anim.setDuration(APPITEM_ANIM_DURATION);
        anim.setRepeatCount(0);

        // Keeps the final transformed state after the animation ends instead of snapping the row
        // back.
        anim.setFillAfter(true);
        anim.setFillBefore(false);

        target.startAnimation(anim);
    }

}
