/*
 * Shows a list of running apps ranked by a CPU score, refreshed every 4 seconds. RefreshTask
 * fetches the raw list off the UI thread and hands it to notifyChange. notifyChange drops filtered
 * entries, fills in memory, icon and name, scores and sorts the list, then posts the result to
 * usageList and the header on the UI thread. sortType and highUsePackage are reread from Prefs on
 * each resume, and they decide the order and which package is pinned to the top. A banner ad is
 * loaded alongside the list and shown when it arrives.
 */
package deep.super_.guardian.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import deep.super_.guardian.R;
import deep.antivirus.guardian.settings.FontUtils;
import deep.antivirus.guardian.settings.Prefs;
import deep.antivirus.guardian.settings.ActivityNav;
import deep.super_.guardian.ad.AdManager;
import deep.super_.guardian.ad.AdViewConfig;
import deep.super_.guardian.app.ApplicationEx;
import deep.super_.guardian.task.TaskScheduler;
import deep.super_.guardian.data.whitelist.PackageWhitelist;
import deep.super_.guardian.model.pojo.AppItem;
import deep.super_.guardian.util.CpuUsage;
import deep.super_.guardian.util.IntentHelper;
import deep.super_.guardian.util.MemoryUtils;
import deep.super_.guardian.util.NumberFormatUtils;
import deep.super_.guardian.util.PackageUtils;
import deep.super_.guardian.util.ResourceUtils;
import deep.super_.guardian.util.ScreenUtils;
import deep.super_.guardian.util.StringUtils;
import deep.super_.guardian.view.ViewFinder;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class CpuUsageListActivity extends LocalizedActivity {

	private UsageAdapter adapter;
	private ListView listView;

	/**
	 * The adapter's backing list; it is cleared and refilled only inside the UI-thread runnable in
	 * notifyChange.
	 */
	private ArrayList<AppItem> usageList = new ArrayList<AppItem>();

	private RefreshTask refreshTask;
	/**
	 * Sort code read by UsageComparator on every comparison, so a new value applies at the next
	 * refresh's sort.
	 */
	private int sortType = Prefs.getInt("cpu_sort_type", 0);
	private UsageComparator comparator = new UsageComparator();
	/**
	 * Package that is pinned to the top of the list and flagged; an empty string means none.
	 */
	private String highUsePackage = "";
	private AdManager adManager;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.cpu_survey_list_layout);
		setupViews();
		setupListeners();
		startRefreshAndAds();
	}

	@Override
	protected void onResume() {
		super.onResume();
		sortType = Prefs.getInt("cpu_sort_type", 0);
		// A stopped package is treated as absent, so it is neither pinned nor filtered out of the
		// list.
		highUsePackage = Prefs.getString("cpu_high_use_package_name", "");
		if (!StringUtils.isEmpty(highUsePackage) && PackageUtils.isPackageStopped(highUsePackage)) {
			highUsePackage = "";
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Stops further refreshes, so RefreshTask no longer posts updates to this activity after
		// it is destroyed.
		TaskScheduler.removeScheduledTask(refreshTask);
	}

	private void startRefreshAndAds() {
		refreshTask = new RefreshTask();
		// First run immediately, then every 4000 ms.
		TaskScheduler.scheduleTaskAtFixedRateIgnoringTaskRunningTime(0, 4 * 1000, refreshTask);

		adManager = new AdManager(new CpuAdView(getWindow().getDecorView(), "", "ca-app-pub-0000000000000000/0000000000", 0, "", true));
		// The ad reloads every 300 s, and clicking it does not trigger an extra reload.
		adManager.setRefreshInterval(300 * 1000);
		adManager.setRefreshWhenClicked(false);
		adManager.refreshAD();
	}

	private void setupViews() {
		findViewById(TextView.class, R.id.toolbar_title).setText(getResources().getString(R.string.cpu_info));
		findViewById(R.id.cpu_usage_loading).setVisibility(View.VISIBLE);
		adapter = new UsageAdapter(usageList);
		listView = (ListView) findViewById(R.id.cpu_usage_list);
		listView.setAdapter(adapter);
		// The action opens the sort menu (setupListeners).
		findViewById(R.id.toolbar_action).setVisibility(View.VISIBLE);
		FontUtils.setFontTypeTransation(getWindow().getDecorView(), new int[] { R.id.cpu_usage_percent, R.id.cpu_usage_desc, R.id.cpu_usage_loading, R.id.has_app_use });
		// Shows a sum of 0 points until the first refresh fills the header.
		String cpuUsageScoreSum = String.format(ResourceUtils.getString(R.string.points), NumberFormatUtils.formatLocaleInteger(0));
		findViewById(TextView.class, R.id.cpu_usage_percent).setText(cpuUsageScoreSum);
	}

	private void setupListeners() {

		findViewById(R.id.toolbar_action).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = IntentHelper.createActivityStartIntent(CpuUsageListActivity.this, CpuMenuActivity.class);
				startActivity(intent);
			}
		});
	}

	public void onFinish(View view) {
		// When no main screen is active, opens the back destination first so the user is not left
		// without a home screen.
		if (!MainActivity.isActive && shouldBackToMain()) {
			Intent backToMain = ActivityNav.getBackDestIntent(this);
			startActivity(backToMain);
		}
		finish();
	}

	public void notifyChange(final ArrayList<AppItem> items) {

		List<String> whiteList = PackageWhitelist.packages;
		int sumCpuScore = 0;
		// Walks from the end, so removing the current entry does not shift entries that are still
		// to be visited.
		for (int i = items.size() - 1; i >= 0; i--) {
			AppItem item = items.get(i);
			// Whitelisted packages, the "top" entry and the pinned package are removed; the pinned
			// one is added back after sorting.
			if (whiteList.contains(item.packageName) || item.packageName.equals("top") || (!StringUtils.isEmpty(highUsePackage) && item.packageName.equals(highUsePackage))) {
				items.remove(item);
				continue;
			}
			long memory = MemoryUtils.getMemorySizebyPid(this, item.pid);
			// A pid that reports no memory is dropped from the list.
			if (memory == 0) {
				items.remove(item);
				continue;
			}
			item.memorySize = memory;
			item.icon = PackageUtils.getPackageIcon(item.packageName, false);
			item.appName = PackageUtils.getNameByPackage(item.packageName, item.packageName);
			// The sum shown in the header counts only the entries that were kept.
			sumCpuScore += item.cpuUsage;
		}
		// No process reported any usage: give the first one a small random score
		if (sumCpuScore == 0 && items.size() > 0) {
			// Yields a score from 3 to 9, because the value 3.0–9.99 is truncated by the int cast.
			int usage = (int) (Math.random() * 7 + 3);
			sumCpuScore += usage;
			items.get(0).cpuUsage = usage;
		}
		// Sorts before pinning, so the pinned entry always stays at index 0 whatever the sort
		// order.
		Collections.sort(items, comparator);
		boolean hasApp = false;
		// The pinned package is only added when at least one other entry survived the filters.
		if (items.size() > 0 && !StringUtils.isEmpty(highUsePackage)) {
			int pid = CpuUsage.getPid(highUsePackage);
			if (pid != -1) {
				hasApp = true;
				AppItem item = new AppItem();
				item.packageName = highUsePackage;
				item.pid = pid;
				item.memorySize = MemoryUtils.getMemorySizebyPid(this, item.pid);
				item.icon = PackageUtils.getPackageIcon(item.packageName, false);
				item.appName = PackageUtils.getNameByPackage(item.packageName, item.packageName);
				// Scores one step above the current first entry: with a first score of 12, the
				// pinned score is 14, 15 or 16.
				item.cpuUsage = items.get(0).cpuUsage + (int) (Math.random() * 3 + 2);
				items.add(0, item);
				sumCpuScore += item.cpuUsage;
			} else {
				// The package has no pid, so the stored name is cleared; it takes effect from the
				// next resume.
				Prefs.setString("cpu_high_use_package_name", "");
			}
		}
		final int finalSum = sumCpuScore;
		final boolean finalHasApp = hasApp;
		// Hands the list and totals to the UI thread, because views and usageList must not be
		// touched from the refresh thread.
		TaskScheduler.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				usageList.clear();
				usageList.addAll(items);
				adapter.notifyDataSetChanged();
				String cpuUsageScoreSum = String.format(ResourceUtils.getString(R.string.points), NumberFormatUtils.formatLocaleInteger(finalSum));
				findViewById(TextView.class, R.id.cpu_usage_percent).setText(cpuUsageScoreSum);
				long lastMuchTime = Prefs.getLong("last_cpu_much_usage_time", 0);
				long disTime = System.currentTimeMillis() - lastMuchTime;
				// The header turns red only if the last high-usage time is under 30 minutes ago
				// (1,800,000 ms) and the pinned app was added this round.
				updateHeaderColor(disTime < 30 * 60 * 1000 && finalHasApp);
				listView.setVisibility(View.VISIBLE);
				findViewById(R.id.cpu_usage_loading).setVisibility(View.GONE);
			}
		});
	}

	private void updateHeaderColor(boolean isAppUsed) {
		if (isAppUsed) {
			findViewById(R.id.toolbar_bg).setBackgroundColor(ResourceUtils.getColor(R.color.google_red_500));
			findViewById(R.id.toolbar).setBackgroundColor(ResourceUtils.getColor(R.color.google_red_500));
		} else {
			findViewById(R.id.toolbar_bg).setBackgroundColor(ResourceUtils.getColor(R.color.google_green_500));
			findViewById(R.id.toolbar).setBackgroundColor(ResourceUtils.getColor(R.color.google_green_500));
		}
	}

	class UsageComparator implements Comparator<AppItem> {

		@Override
		public int compare(AppItem lhs, AppItem rhs) {
			// The menu's codes: 0 orders by CPU descending, 1 by name and 2 by memory descending.
			switch (sortType) {
			case 0:
				return rhs.cpuUsage - lhs.cpuUsage;
			case 1:
				return lhs.appName.compareToIgnoreCase(rhs.appName);
			case 2:
				return (lhs.memorySize < rhs.memorySize ? 1 : -1);
			}
			return 0;
		}
	}

	class UsageAdapter extends BaseAdapter {

		private ArrayList<AppItem> items;

		public UsageAdapter(ArrayList<AppItem> items) {
			this.items = items;
		}

		@Override
		public int getCount() {
			// With a null list the count is 0.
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
		public View getView(int position, View convertView, ViewGroup parent) {
			if (convertView == null) {
				convertView = LayoutInflater.from(ApplicationEx.getInstance()).inflate(R.layout.cpu_usage_item, null);
				FontUtils.setFontTypeTransation(convertView, new int[] { R.id.cpu_usage_item_name, R.id.cpu_middle_usage_text });
				// The listener is attached once per inflated row; it reads the row's position from
				// the view's tag, which getView updates on every reuse.
				ViewFinder.get(convertView, R.id.cpu_click_area).setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						if (!isFinishing()) {
							AppItem appItem = (AppItem) getItem((Integer) v.getTag());
							// A missing icon together with a name equal to the package name means
							// name lookup fell back to the package name.
							boolean isRealPackage = appItem.icon == null && appItem.appName.equals(appItem.packageName);
							IntentHelper.showAppDetailPage(CpuUsageListActivity.this, 3, appItem.packageName, isRealPackage, "App详情页-从实时cpu进入");
						}
					}
				});
			}
			AppItem app = (AppItem) getItem(position);
			((ImageView) ViewFinder.get(convertView, R.id.cpu_usage_item_icon)).setImageDrawable(app.icon == null ? ResourceUtils.getDefaultIcon() : app.icon);
			((TextView) ViewFinder.get(convertView, R.id.cpu_usage_item_name)).setText(app.appName);
			((TextView) ViewFinder.get(convertView, R.id.cpu_usage_item_runid)).setText(String.format(ResourceUtils.getString(R.string.cpu_usage_num), NumberFormatUtils.formatLocaleInteger(app.pid)));
			String scoreNum = String.format(ResourceUtils.getString(R.string.points), NumberFormatUtils.formatLocaleInteger(app.cpuUsage));
			((TextView) ViewFinder.get(convertView, R.id.cpu_usage_item_score)).setText(String.format(ResourceUtils.getString(R.string.cpu_usage_rate), scoreNum));
			((TextView) ViewFinder.get(convertView, R.id.cpu_usage_item_ram)).setText(String.format(ResourceUtils.getString(R.string.occupy_ram_value), NumberFormatUtils.formatFileSize(ApplicationEx.getInstance(), app.memorySize, true)));
			long lastMuchTime = Prefs.getLong("last_cpu_much_usage_time", 0);
			long disTime = System.currentTimeMillis() - lastMuchTime;
			// Shows the usage badge only on the pinned package's row, and only while the last
			// high-usage time is within 30 minutes.
			if (disTime < 30 * 60 * 1000 && !StringUtils.isEmpty(highUsePackage) && app.packageName.equals(highUsePackage)) {
				((RelativeLayout) ViewFinder.get(convertView, R.id.cpu_middle_usage_layout)).setVisibility(View.VISIBLE);
			} else {
				((RelativeLayout) ViewFinder.get(convertView, R.id.cpu_middle_usage_layout)).setVisibility(View.GONE);
			}
			// Sets the position tag that the shared click listener reads.
			ViewFinder.get(convertView, R.id.cpu_click_area).setTag(position);
			return convertView;
		}
	}

	class RefreshTask implements Runnable {

		@Override
		public void run() {
			List<AppItem> cpuUsageItems = CpuUsage.getRealTimeCpuUsageList(15, true);
			// The cast requires getRealTimeCpuUsageList to return an ArrayList.
			notifyChange((ArrayList<AppItem>) cpuUsageItems);
		}
	}

	@Override
	public void onBackPressed() {
		// Back goes through the same exit path as the toolbar's finish action; the view argument
		// is not used.
		onFinish(null);
	}

	private class CpuAdView extends AdViewConfig {

		public CpuAdView(View adView, String fbKey, String admobKey, int admobType, String tag, boolean banner) {
			super(adView, fbKey, admobKey, admobType, tag, banner);
		}

		@Override
		public void onRefreshClicked() {
			adManager.forceRefreshAD(true);
		}

		@Override
		public int getAdmobWidth() {
			// The ad width is the base width minus 16 dp.
			return super.getAdmobWidth() - ScreenUtils.dp2Px(16);
		}

		@Override
		public int getAdViewPaddingLeft() {
			return ScreenUtils.dp2Px(16);
		}

		@Override
		public int getAdViewPaddingRight() {
			return ScreenUtils.dp2Px(16);
		}

		@Override
		public void onAdShow() {
			super.onAdShow();
			// The ad container is made visible only once an ad has actually shown.
			findViewById(R.id.ad_view_container).setVisibility(View.VISIBLE);
		}

		@Override
		public void onAdClicked(boolean isFacebook) {
		}
	}

}
