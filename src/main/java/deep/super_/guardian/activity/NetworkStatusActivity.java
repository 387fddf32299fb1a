/*
 * Shows live per-app network traffic and the current connection state. init binds the views,
 * starts AdManager and calls loadNetworkData, which reads NetworkSpeedMonitor's list on a
 * background task and hands it to the UI thread to fill the header totals and the list. After
 * that, EventBus delivers NetworkSpeedEvent to replace the rows and totals, and
 * NetworkConnectEvent to rewrite the status line; registration happens in onCreate and is undone
 * in onDestroy. NetworkAdapter renders each AppRecord, treating path as a package name and size
 * and modified as download and upload speed.
 */
package deep.super_.guardian.activity;

import android.content.Context;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;

import deep.super_.guardian.R;
import deep.antivirus.guardian.settings.NetworkSpeedMonitor;
import deep.antivirus.guardian.settings.Prefs;
import deep.antivirus.guardian.settings.ActivityNav;
import deep.super_.guardian.ad.AdManager;
import deep.super_.guardian.ad.AdViewConfig;
import deep.super_.guardian.task.TaskScheduler;
import deep.super_.guardian.log.Logger;
import deep.super_.guardian.model.event.NetworkConnectEvent;
import deep.super_.guardian.model.event.NetworkSpeedEvent;
import deep.super_.guardian.model.pojo.AppRecord;
import deep.super_.guardian.util.IntentHelper;
import deep.super_.guardian.util.NetworkTypeNames;
import deep.super_.guardian.util.NetworkUtils;
import deep.super_.guardian.util.NumberFormatUtils;
import deep.super_.guardian.util.PackageUtils;
import deep.super_.guardian.util.ResourceUtils;
import deep.super_.guardian.util.ScreenUtils;
import deep.super_.guardian.util.SpeedFormatter;
import deep.super_.guardian.util.StatisticsLogger;
import deep.super_.guardian.view.ViewFinder;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class NetworkStatusActivity extends LocalizedActivity {

    public TextView statusText;
    public ListView listView;
    public NetworkAdapter adapter;
    public TextView downValue;
    public TextView upValue;
    private TextView downUnit;
    private TextView upUnit;
    private AdManager adManager;
    /**
     * Current rows; the shown code only ever replaces this list as a whole (loadNetworkData,
     * NetworkSpeedEvent), and onListDataChanged then wraps the new object in a new adapter.
     */
    public ArrayList<AppRecord> appList = new ArrayList<>();
    /**
     * Header totals in bytes, shown as per-second rates; loadNetworkData sums them from the rows,
     * while NetworkSpeedEvent takes them straight from the event.
     */
    private long upTotal;
    private long downTotal;

    @Override
    public void onCreate(Bundle icicle) {
        super.onCreate(icicle);
        setContentView(R.layout.activity_network_status);
        // 初始化广告横幅
        iniAdsBanner();
        init();
        if (!EventBus.getDefault().isRegistered(this))
            EventBus.getDefault().register(this);
    }

    public void iniAdsBanner(){
        AdView mAdView = (AdView) findViewById(R.id.adView);
        AdRequest adRequest = new AdRequest.Builder()
                .build();
        mAdView.loadAd(adRequest);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().unregister(this);
        }
    }

    @Override
    public void onBackPressed() {
        leavePage();
    }

    private void leavePage() {
        // The back destination is started only when MainActivity is not running and
        // shouldBackToMain agrees; the timed event opened in logActivity is closed after finish.
        if (!MainActivity.isActive && shouldBackToMain()) {
            startActivity(ActivityNav.getBackDestIntent(this));
        }
        finish();
        StatisticsLogger.endTimedEvent("结果页停留时间");
    }

    @Override
    protected void logActivity() {
        StatisticsLogger.logEvent("结果页停留时间", true);
    }

    public void init() {
        // 距上次记录网络使用过高超过 30 分钟，则清除该应用记录
        if (System.currentTimeMillis() - Prefs.getLong("last_high_network_use_time", 0) >= 30 * 60 * 1000) {
            Prefs.setString("network_high_use_package_name", "");
            Prefs.setLong("last_high_network_use_time", 0);
        }
        this.setPageTitle(R.string.activity_real_time_network_monitor);
        statusText = (TextView) findViewById(R.id.network_status_text);

        adapter = new NetworkAdapter(this, this.appList);

        this.downValue = (TextView) findViewById(R.id.down_speed_value);
        this.upValue = (TextView) findViewById(R.id.up_speed_value);
        this.downUnit = (TextView) findViewById(R.id.down_speed_unit);
        this.upUnit = (TextView) findViewById(R.id.up_speed_unit);

        this.listView = (ListView) findViewById(R.id.list);
        this.listView.setAdapter(adapter);

        adManager = new AdManager(new NetworkAdListener(getWindow().getDecorView(), "", "YOUR_ADMOB_NETWORK_STATUS_AD_UNIT_ID", 0, "", true));
        // The ad refreshes every 5 minutes (300,000 ms) but not on click; a manual refresh goes
        // through NetworkAdListener.onRefreshClicked.
        adManager.setRefreshInterval(1000 * 60 * 5);
        adManager.setRefreshWhenClicked(false);
        adManager.refreshAD();

        loadNetworkData();
    }

    private void loadNetworkData() {
        // getShowList runs off the UI thread; only its result is passed to runOnUiThread, where
        // fields and views are touched.
        TaskScheduler.run(new Runnable() {
            @Override
            public void run() {
                final ArrayList<AppRecord> list = NetworkSpeedMonitor.instance().getShowList();
                TaskScheduler.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            appList = list;
                            // Totals are recomputed from the rows: rows with size 1000 and 500 and
                            // modified 200 and 0 give downTotal 1500 and upTotal 200.
                            downTotal = upTotal = 0;
                            for (AppRecord item : NetworkStatusActivity.this.appList) {
                                downTotal += item.size;
                                upTotal += item.modified;
                            }
                            refreshTotals();
                            onListDataChanged();
                        } catch (Exception e) {
                            Logger.error(e);
                            if (null == list || null == appList) {
                                return;
                            }
                        }
                    }
                });

            }

        });
        // 获取当前网络信息
        CharSequence text = getIntent().getCharSequenceExtra("network_currnet_status");
        // This does not wait for the background load, so the status line starts with the launching
        // intent's extra until a NetworkConnectEvent replaces it.
        statusText.setText(text);
    }

    /**
     * A fresh adapter is built instead of notifying the old one, because appList is a new object
     * each time; the list view only switches when appList is non-null.
     */
    public void onListDataChanged() {
        adapter = new NetworkAdapter(this, appList);
        if (appList != null) {
            listView.setAdapter(adapter);
        }
    }

    private void refreshTotals() {
        // formatSizeByteToArray yields the number at index 0 and its unit at index 1; appending
        // "/s" turns the unit into a rate.
        String[] downSpeed = NumberFormatUtils.formatSizeByteToArray(this, downTotal, true);
        String[] upSpeed = NumberFormatUtils.formatSizeByteToArray(this, upTotal, true);
        downValue.setText(downSpeed[0]);
        downUnit.setText(downSpeed[1] + "/s");
        upValue.setText(upSpeed[0]);
        upUnit.setText(upSpeed[1] + "/s");
    }

    public void onEventMainThread(NetworkSpeedEvent event) {
        Logger.d("Speedxx", "OnNetworkSpeedDataUpdated: " + event.uploadSpeed + " " + event.downloadSpeed);
        // The clone is a shallow copy, so later add or remove calls on event.speedList do not
        // change the rows shown, though the AppRecord objects are shared.
        appList = (ArrayList<AppRecord>) event.speedList.clone();
        downTotal = event.downloadSpeed;
        upTotal = event.uploadSpeed;
        refreshTotals();
        onListDataChanged();
    }

    public void onEventMainThread(NetworkConnectEvent event) {
        // 获取当前网络信息
        switch (event.getNetworkConnectType()) {
            case "scaning":
                statusText.setText(ResourceUtils.getString(R.string.result_page_no_data));
                break;
            case "connected":
                if (event.getInfo().isConnected()) {
                    // When connected, Wi-Fi shows the event's title and every other type shows a
                    // readable type name from NetworkUtils.
                    if (event.getNetworkType() == ConnectivityManager.TYPE_WIFI) {
                        statusText.setText(event.getTitle());
                    } else {
                        statusText.setText(NetworkUtils.getNetWorkTypeName(this, event.getNetworkType()));
                    }
                } else {
                    statusText.setText(ResourceUtils.getString(R.string.result_page_disconnected));
                }
                break;
            case "connecting":
                statusText.setText(ResourceUtils.getString(R.string.result_page_connecting));
                break;
            case "default":
                // Falls back to the no-Wi-Fi string when the type has no entry in TYPE_NAMES.
                if (NetworkTypeNames.TYPE_NAMES.containsKey(event.getNetworkType())) {
                    statusText.setText(NetworkTypeNames.TYPE_NAMES.get(event.getNetworkType()));
                } else {
                    statusText.setText(R.string.result_info_no_wifi_connection);
                }
                break;
        }
    }

    /**
     * Returns the text between the first and last double quote, since .* is greedy: a value
     * wrapped in quotes such as "Home" gives Home. Without a quoted part, group(1) throws
     * IllegalStateException and the input is returned unchanged; a null input is caught by the
     * Throwable branch and null is returned.
     */
    public static String extractSSIDString(String ssid) {
        try {
            Pattern SSID_PATTERN = Pattern.compile("\"(.*)\"");
            Matcher m = SSID_PATTERN.matcher(ssid);
            m.find();
            ssid = m.group(1);
        } catch (IllegalStateException e) {
            // No group
        } catch (Throwable e) {
            // Ignore it
        }
        return ssid;
    }

    private class NetworkAdListener extends AdViewConfig {
        public NetworkAdListener(View adView, String fbKey, String admobKey, int admobType, String tag, boolean banner) {
            super(adView, fbKey, admobKey, admobType, tag, banner);
        }

        @Override
        public void onRefreshClicked() {
            adManager.forceRefreshAD(true);
        }

        @Override
        public int getAdmobWidth() {
            // Narrows the ad by 16dp from the base width; the left and right paddings below are
            // each 16dp as well.
            return super.getAdmobWidth() - ScreenUtils.dp2Px(16);
        }

        @Override
        public void onAdShow() {
            super.onAdShow();
            // The ad tag view is revealed only once an ad has actually been shown.
            findViewById(R.id.slide_ad_tag).setVisibility(View.VISIBLE);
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

    /**
     * getCount treats a null list as empty, while getItem assumes a non-null list; the list view
     * only asks for positions below getCount.
     */
    public class NetworkAdapter extends BaseAdapter {
        private ArrayList<AppRecord> items;

        public NetworkAdapter(Context context, ArrayList<AppRecord> records) {
            items = records;
        }

        @Override
        public int getCount() {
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
        public View getView(final int position, View convertView, ViewGroup parent) {
            // Click listeners are attached only when a row is first inflated. They read the
            // position from the view tags set on every bind below, so a recycled row opens the
            // detail page of the record it currently shows.
            if (convertView == null) {
                convertView = LayoutInflater.from(NetworkStatusActivity.this).inflate(R.layout.realtime_network_item, null);
                ((LinearLayout) ViewFinder.get(convertView, R.id.item_info)).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        AppRecord item = (AppRecord) getItem((Integer) v.getTag());
                        Logger.d("speed","item: "+item.path);
                        IntentHelper.showAppDetailPage(NetworkStatusActivity.this, 2, item.path, false,"App详情页-从实时网络进入");
                    }
                });
                ((TextView) ViewFinder.get(convertView, R.id.accelerate)).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        AppRecord item = (AppRecord) getItem((Integer) v.getTag());

                        IntentHelper.showAppDetailPage(NetworkStatusActivity.this, 2, item.path, false,"App详情页-从实时网络进入");
                    }
                });
            }
            AppRecord item = (AppRecord) getItem(position);
            // apps icon
            ((ImageView) ViewFinder.get(convertView, R.id.app_icon_show)).setImageDrawable(PackageUtils.getPackageIcon(item.path));
            // apps name
            ((TextView) ViewFinder.get(convertView, R.id.item_title)).setText(PackageUtils.getNameByPackage(item.path));
            // down speed
            ((TextView) ViewFinder.get(convertView, R.id.item_down_speed)).setText(SpeedFormatter.speedToString(item.size));
            // up speed
            ((TextView) ViewFinder.get(convertView, R.id.item_up_speed)).setText(SpeedFormatter.speedToString(item.modified));

            // A row whose package matches the stored high-use package gets the stop background,
            // and every other row the normal one; init clears the stored value after 30 minutes.
            if (item.path.equals(Prefs.getString("network_high_use_package_name", ""))) {
                ((TextView) ViewFinder.get(convertView, R.id.accelerate)).setBackgroundResource(R.drawable.btn_realtime_stop);
            } else {
                ((TextView) ViewFinder.get(convertView, R.id.accelerate)).setBackgroundResource(R.drawable.btn_realtime);
            }
            ((LinearLayout) ViewFinder.get(convertView, R.id.item_info)).setTag(Integer.valueOf(position));
            ((TextView) ViewFinder.get(convertView, R.id.accelerate)).setTag(Integer.valueOf(position));
            return convertView;
        }
    }
}
