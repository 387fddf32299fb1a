/*
 * Shows apps ranked by their share of battery use, taken from the usage collector's snapshot when
 * the screen is created, along with a banner ad and the snapshot's update time. initViews copies
 * the snapshot's app list into rankList in the order the snapshot gives, and RankAdapter draws
 * each row from that list, using the row position as the displayed rank. Rows are recycled, so
 * every row's colours are reset before the first and second rows get their own highlight colours.
 * onResume only redraws the existing rows and does not read the collector again.
 */
package deep.super_.guardian.activity;

import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.usage.stats.AppUsageCollector;
import com.usage.model.AppUsageItem;
import com.usage.model.UsageStatsSnapshot;

import deep.super_.guardian.R;
import deep.super_.guardian.ad.AdManager;
import deep.super_.guardian.ad.AdViewConfig;
import deep.super_.guardian.app.ApplicationEx;
import deep.antivirus.guardian.settings.FontUtils;
import deep.super_.guardian.util.FormatUtils;
import deep.super_.guardian.util.PackageUtils;
import deep.super_.guardian.util.ResourceUtils;
import deep.super_.guardian.util.ScreenUtils;
import deep.super_.guardian.view.CircleProgressBar;
import deep.super_.guardian.view.ViewFinder;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

public class BatteryRankActivity extends LocalizedActivity {

    /**
     * Month/day/year with 24-hour time in the default locale, shared by every instance and used to
     * show the snapshot's update time.
     */
    private static final DateFormat dateFormat = new SimpleDateFormat("MM/dd/yyyy HH:mm");

    private ListView listView;

    private RankAdapter adapter;

    /**
     * Backs RankAdapter; its order is exactly the snapshot's order, so index 0 is shown as rank 1.
     */
    private ArrayList<AppUsageItem> rankList = new ArrayList<AppUsageItem>();

    private AdManager adManager;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_battery_rank);
        initViews();
    }


    @Override
    protected void onResume() {
        super.onResume();
        // Redraws rows from the list filled in onCreate; the collector is not read again, so the
        // data stays as it was at creation.
        adapter.notifyDataSetChanged();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        adManager = null;
    }

    private void initViews() {
        findViewById(TextView.class, R.id.ab_title).setText(R.string.battery);
        listView = findViewById(ListView.class, R.id.usage_list);

        adapter = new RankAdapter();
        listView.setAdapter(adapter);
        // The ad is laid out against the window's decor view, with an empty first key and tag, ad
        // type 0, and the banner flag set.
        adManager = new AdManager(new RankBannerAd(getWindow().getDecorView(), "", "ca-app-pub-XXXXXXXXXXXXXXXX/XXXXXXXXXX", 0, "", true));
        // 300000 ms is five minutes between automatic ad refreshes; a click does not trigger a
        // refresh because of the next call.
        adManager.setRefreshInterval(300000L);
        adManager.setRefreshWhenClicked(false);
        adManager.refreshAD();

        AppUsageCollector mCollector = AppUsageCollector.getInstance(ApplicationEx.getInstance().getApplicationContext());

        UsageStatsSnapshot statsData = mCollector.getStatsData();
        // Appends in snapshot order with no sorting, so the rank shown is the collector's order.
        rankList.addAll(statsData.appUsages);
        // lastUpdateTime is read as epoch milliseconds and placed into the last_scan format
        // string.
        String dateText = dateFormat.format(new Date(statsData.lastUpdateTime));
        TextView lastUpdateText = findViewById(TextView.class, R.id.last_scan_text);
        lastUpdateText.setText(String.format(ResourceUtils.getString(R.string.last_scan), dateText));

        final int[] ids = new int[]{R.id.last_scan_text};
        FontUtils.setFontTypeTransation(getWindow().getDecorView(), ids);

    }


    /**
     * Banner settings for this screen: 16 dp of padding on each side, a width 16 dp narrower than
     * the base, and a padding view that is revealed only once an ad is shown.
     */
    private class RankBannerAd extends AdViewConfig {

        public RankBannerAd(View adView, String fbKey, String admobKey, int admobType, String tag, boolean banner) {
            super(adView, fbKey, admobKey, admobType, tag, banner);
        }

        @Override
        public void onRefreshClicked() {
            // Uses the outer adManager field, which onDestroy sets to null.
            adManager.forceRefreshAD(true);
        }


        @Override
        public int getAdmobWidth() {
            return super.getAdmobWidth() - ScreenUtils.dp2Px(16);
        }

        @Override
        public void onAdShow() {
            super.onAdShow();
            // The spacer stays hidden until an ad actually appears, so no gap shows when there is
            // no ad.
            findViewById(R.id.banner_pad).setVisibility(View.VISIBLE);
        }

        /**
         * Intentionally empty: clicks have no handling beyond the base class here.
         */
        @Override
        public void onAdClicked(boolean isBtnClicked) {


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
     * Serves rankList rows; getView relies on ViewFinder to look up child views of a recycled row.
     */
    private class RankAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            return rankList.size();
        }

        @Override
        public Object getItem(int position) {
            return rankList.get(position);
        }

        @Override
        public long getItemId(int position) {
            // The position is used as the id, so ids are not tied to a particular app.
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            if (convertView == null) {
                // Fonts are applied only when a row is first inflated; recycled rows keep the
                // fonts they already have.
                convertView = getLayoutInflater().inflate(R.layout.battery_item, null);
                final int[] ids = new int[]{
                        R.id.app_title,
                        R.id.percent
                };
                FontUtils.setFontTypeTransation(convertView, ids);
            }
            AppUsageItem item = (AppUsageItem) getItem(position);

            TextView textNum = (TextView) ViewFinder.get(convertView, R.id.rank_num_text);
            // Ranks are 1-based, so position 0 shows "1".
            textNum.setText(position + 1 + "");
            // Default colours are reapplied on every bind because a recycled row may still carry
            // the top-two highlight colours.
            textNum.setTextColor(ResourceUtils.getColor(R.color.notify_title));

            ImageView img = (ImageView) ViewFinder.get(convertView, R.id.app_icon);
            img.setImageDrawable(PackageUtils.getPackageIcon(item.packageName));

            TextView textapp = (TextView) ViewFinder.get(convertView, R.id.app_title);
            textapp.setText(PackageUtils.getNameByPackage(item.packageName));


            TextView textPercent = (TextView) ViewFinder.get(convertView, R.id.percent);
            textPercent.setText(FormatUtils.percentFormatPrecise(item.percent,0));
            textPercent.setTextColor(ResourceUtils.getColor(R.color.guarding_save_checkbox));
            // The layout's 12sp, as a recycled top row may carry the shrunken size.
            textPercent.setTextSize(12);

            CircleProgressBar progressBar = (CircleProgressBar) ViewFinder.get(convertView, R.id.list_circle_progress_bar);
            progressBar.setCirclePaintColor(ResourceUtils.getColor(R.color.guarding_save_checkbox));
            progressBar.setCircleProgressBgColor(ResourceUtils.getColor(R.color.guarding_proc_percent));

            // percent is treated as a fraction and truncated rather than rounded: 0.375 gives
            // 37.
            int percent = (int) (item.percent * 100);
            progressBar.setProgress(percent);

            // First row: if its label reads exactly "100%", the text size is set to 30 px
            // converted to dp, overriding the 12 set above. The row also gets its own colour set.
            if (position == 0) {

                if (FormatUtils.percentFormatPrecise(item.percent,0).equals("100%")) {
                    textPercent.setTextSize(ScreenUtils.px2Dp(30.0f));
                }

                textNum.setTextColor(ResourceUtils.getColor(R.color.guarding_save_list_size));
                textPercent.setTextColor(ResourceUtils.getColor(R.color.guarding_hour));
                progressBar.setCirclePaintColor(ResourceUtils.getColor(R.color.guarding_hour));
                progressBar.setCircleProgressBgColor(ResourceUtils.getColor(R.color.guarding_proc_percent));
            }
            // Second row gets a separate colour set; any row from position 2 on keeps the defaults
            // set above.
            if (position == 1) {

                textNum.setTextColor(ResourceUtils.getColor(R.color.remain_min));
                textPercent.setTextColor(ResourceUtils.getColor(R.color.guarding_min));
                progressBar.setCirclePaintColor(ResourceUtils.getColor(R.color.guarding_min));
                progressBar.setCircleProgressBgColor(ResourceUtils.getColor(R.color.guarding_proc_percent));
            }
            return convertView;
        }


    }
}
