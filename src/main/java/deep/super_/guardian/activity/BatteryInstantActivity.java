/*
 * Lists apps by battery usage, with total average power and drain in the header. onCreate runs
 * loadData first, which expires the fast-draining flag after 30 minutes, takes a snapshot from
 * AppUsageCollector and starts the ad. initViews then binds that snapshot to a ListView through
 * DrainListAdapter. Each later non-empty BatteryDrainEvent replaces the snapshot, puts the
 * fast-draining package (or a made-up entry for it) first, and refreshes the list and header. The
 * header colour and status follow whether the pref still holds a package name, and tapping a row
 * opens the app detail page in mode 1.
 */
package deep.super_.guardian.activity;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.nigcksi.decodeadservice.R;

import com.usage.stats.AppUsageCollector;
import com.usage.model.AppUsageItem;
import com.usage.model.UsageStatsSnapshot;

import deep.antivirus.guardian.settings.DrainMonitor;
import deep.antivirus.guardian.settings.FontUtils;
import deep.antivirus.guardian.settings.Prefs;
import deep.super_.guardian.ad.AdManager;
import deep.super_.guardian.ad.AdViewConfig;
import deep.super_.guardian.app.ApplicationEx;
import deep.super_.guardian.model.event.BatteryDrainEvent;
import deep.super_.guardian.util.FormatUtils;
import deep.super_.guardian.util.IntentHelper;
import deep.super_.guardian.util.PackageUtils;
import deep.super_.guardian.util.ResourceUtils;
import deep.super_.guardian.util.ScreenUtils;
import deep.super_.guardian.util.StringUtils;
import deep.super_.guardian.view.ViewFinder;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;

public class BatteryInstantActivity extends LocalizedActivity {

    /**
     * Starts empty and is replaced by the collector snapshot in loadData, then by each non-empty
     * event.
     */
    private UsageStatsSnapshot stats = new UsageStatsSnapshot();
    /**
     * Is the snapshot's own appUsages list, so the reordering in the event handler changes the
     * snapshot's list in place.
     */
    private ArrayList<AppUsageItem> drainList = new ArrayList<AppUsageItem>();
    /**
     * Read again by loadData after its 30-minute check. Later pref changes do not update
     * this field.
     */
    private String drainingPackage = Prefs.getString("draining_fast_package_name", "");
    /**
     * Created in initViews; its list is swapped through setList on each event.
     */
    private DrainListAdapter adapter;
    private ListView listView;
    private AdManager adManager;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_battery_instant);
        loadData();
        initViews();
        setupBackButton();
        DrainMonitor.getInstance().startRealTimeStats(this);
        // Marks the notification click time only when the activity was opened with this caller
        // type.
        if (callerTypeEquals("实时耗电-快速耗电通知点击")) {
          AppUsageCollector.getInstance(ApplicationEx.getInstance().getApplicationContext()).markClickNotifyTime();
        }
        // The guard keeps a second register call from being made.
        if (!EventBus.getDefault().isRegistered(BatteryInstantActivity.this)) {
          EventBus.getDefault().register(this);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (EventBus.getDefault().isRegistered(BatteryInstantActivity.this)) {
            EventBus.getDefault().unregister(this);
        }
        DrainMonitor.getInstance().stopRealTimeStats(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    public void onBackPressed() {
        // Back press and the back button share onFinish.
        onFinish();
    }

    private void loadData() {
        // Forget the fast-draining package once it was flagged more than 30 minutes ago
        if (System.currentTimeMillis() - Prefs.getLong("last_drain_fast_time", 0L) >= 1800000L) {
            Prefs.setString("draining_fast_package_name", "");
        }
        // Read after the possible reset, so an expired flag yields an empty name.
        drainingPackage = Prefs.getString("draining_fast_package_name", "");
        stats = AppUsageCollector.getInstance(ApplicationEx.getInstance().getApplicationContext()).getRealTimeStatsData();
        drainList = stats.appUsages;
        adManager = new AdManager(new BatteryAdConfig(getWindow().getDecorView(), "", "YOUR_BATTERY_AD_UNIT_ID", 0, "", true));
        // 5 * 60 * 1000 = 300000 ms between refreshes.
        adManager.setRefreshInterval(5 * 60 * 1000);
        adManager.setRefreshWhenClicked(false);
        adManager.refreshAD();
    }

    private void initViews() {
        ((TextView) findViewById(R.id.title_text)).setText(R.string.battery_instant_title);
        updateHeader();
        adapter = new DrainListAdapter(this, drainList);
        listView = (ListView) findViewById(R.id.list_view);
        listView.setAdapter(adapter);
        findViewById(TextView.class, R.id.avg_power).setText(FormatUtils.powerFormat(stats.totalPower));
        findViewById(TextView.class, R.id.battery_drain).setText(FormatUtils.drainFormat(stats.totalDrain));
        // The loading text is hidden only when the first snapshot has entries; otherwise it stays
        // until the first non-empty event.
        if (drainList.size() > 0) {
          findViewById(TextView.class, R.id.loading).setVisibility(View.GONE);
        }
        FontUtils.setFontTypeTransation(getWindow().getDecorView(), new int[]{R.id.title_text, R.id.tv_status, R.id.list_title});
    }

    private void updateHeader() {
        findViewById(R.id.title_bar).setBackgroundColor(headerColor());
        findViewById(R.id.header).setBackgroundColor(headerColor());
        ((TextView) findViewById(R.id.tv_status)).setText(hasDrainingPackage() ? ResourceUtils.getString(R.string.high_usage_package) : ResourceUtils.getString(R.string.battery_status_normal));
    }

    /**
     * Reads the pref on each call, not the cached drainingPackage field.
     */
    private boolean hasDrainingPackage() {
        return !TextUtils.isEmpty(Prefs.getString("draining_fast_package_name", ""));
    }

    private int headerColor() {
      return ResourceUtils.getColor(hasDrainingPackage() ? R.color.high_use : R.color.normal_use);
    }

    public void onFinish() {
        finish();
    }
    private void setupBackButton() {
        findViewById(R.id.back_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onFinish();
            }
        });
    }

    /**
     * setList is needed because each event replaces the drainList reference.
     */
    public void onListDataChanged() {
        findViewById(TextView.class, R.id.loading).setVisibility(View.GONE);
        adapter.setList(drainList);
        adapter.notifyDataSetChanged();
    }

    @SuppressWarnings("unused")
    public void onEventMainThread(BatteryDrainEvent event){
        // Empty events are dropped, so the list, totals and loading text keep their last state.
        if (event.usage.appUsages.size() == 0) {
            return;
        }
        stats = event.usage;
        drainList = stats.appUsages;
        // Uses the name cached at load time; flags set later are not moved to the top.
        if (!StringUtils.isEmpty(drainingPackage)) {
            // Move the fast-draining package to the top, adding a placeholder entry if it is missing
            AppUsageItem drainingItem = null;
            for (AppUsageItem usage : drainList) {
                if (usage.packageName.equals(drainingPackage)) {
                    drainingItem = usage;
                    break;
                }
            }
            if (drainingItem != null) {
                // Removing before re-adding at index 0 keeps the package from appearing twice.
                drainList.remove(drainingItem);
            }else {
                drainingItem = new AppUsageItem();
                drainingItem.packageName = drainingPackage;
                // Made-up figures in the same ranges as the detail page: power in [50, 250) and
                // drain in [0, 1).
                drainingItem.power = 50 + (Math.random() * 200);
                drainingItem.drain = Math.random();
            }
            drainList.add(0, drainingItem);
        }
        onListDataChanged();
        // The totals come from the event as is and do not include a made-up entry.
        findViewById(TextView.class, R.id.avg_power).setText(FormatUtils.powerFormat(stats.totalPower));
        findViewById(TextView.class, R.id.battery_drain).setText(FormatUtils.drainFormat(stats.totalDrain));
        updateHeader();
    }

    public class DrainListAdapter extends BaseAdapter {
        private ArrayList<AppUsageItem> items;

        public DrainListAdapter(Context context, ArrayList<AppUsageItem> items) {
            this.items = items;
        }

        public void setList(ArrayList<AppUsageItem> list) {
            this.items = list;
        }

        @Override
        public int getCount() {
            // A null list shows no rows.
            return items != null ? items.size() : 0;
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
        public View getView(final int position, View v, ViewGroup parent) {
            // The click listener is attached once per inflated row. It reads the position from the
            // tag set on each bind, so a recycled row opens the app it shows now.
            if (v == null) {
                v = LayoutInflater.from(BatteryInstantActivity.this).inflate(R.layout.item_fast_drain_view, null);
                ViewFinder.get(v, R.id.battery_drain_view).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        AppUsageItem item = items.get((int) v.getTag());
                        // No detail page is opened while the activity is finishing.
                        if (!isFinishing()) {
                            IntentHelper.showAppDetailPage(BatteryInstantActivity.this, 1, item.packageName, false, "App详情页-从实时耗电进入");
                        }
                    }
                });
                FontUtils.setFontTypeTransation(v, new int[]{R.id.app_title});
            }
            AppUsageItem item = ((AppUsageItem) getItem(position));
            ((ImageView) ViewFinder.get(v, R.id.app_icon)).setImageDrawable(PackageUtils.getPackageIcon(item.packageName));
            ((TextView) ViewFinder.get(v, R.id.app_title)).setText(PackageUtils.getNameByPackage(item.packageName));
            ((TextView) ViewFinder.get(v, R.id.power_usage)).setText(FormatUtils.powerFormat(item.power));
            ((TextView) ViewFinder.get(v, R.id.battery_drain_percent)).setText(FormatUtils.drainFormat(item.drain));
            // The high-usage badge checks the pref on each bind, so it clears as soon as the pref
            // does.
            if (item.packageName.equals(Prefs.getString("draining_fast_package_name", ""))) {
                ViewFinder.get(v, R.id.high_usage).setVisibility(View.VISIBLE);
            }else {
                ViewFinder.get(v, R.id.high_usage).setVisibility(View.GONE);
            }
            // Rebinding updates the tag read by the click listener.
            ViewFinder.get(v, R.id.battery_drain_view).setTag(position);
            ViewFinder.get(v, R.id.high_usage).setTag(position);
            return v;
        }
    }

    /**
     * Banner ad inset by 16 dp on each side. Its AdMob width is the base width minus 16 dp, and
     * the list container becomes visible only once an ad is shown.
     */
    private class BatteryAdConfig extends AdViewConfig {

        public BatteryAdConfig(View adView, String fbKey, String admobKey, int admobType, String tag, boolean banner) {
            super(adView, fbKey, admobKey, admobType, tag, banner);
        }

        @Override
        public void onRefreshClicked() {
            // Forces a reload when the refresh control is clicked.
            adManager.forceRefreshAD(true);
        }

        @Override
        public int getAdmobWidth() {
            return super.getAdmobWidth() - ScreenUtils.dp2Px(16);
        }

        @Override
        public void onAdShow() {
            super.onAdShow();
            findViewById(R.id.ad_list_container).setVisibility(View.VISIBLE);
        }

        @Override
        public void onAdClicked(boolean isFacebook) {
        }

        @Override
        public int getAdViewPaddingLeft() {
            return ScreenUtils.dp2Px(16);
        }

        @Override
        public int getAdViewPaddingRight() {
            return ScreenUtils.dp2Px(16);
        }
    }
}
