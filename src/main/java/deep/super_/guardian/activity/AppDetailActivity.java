/*
 * Shows one app's usage detail page in one of three modes chosen by the "detail_type" extra: 1
 * battery, 2 network traffic, 3 CPU and memory. onCreate reads the extras, builds the views for
 * the mode, starts the ad and the live stats, and registers with EventBus. Battery and traffic
 * figures then arrive as BatteryDrainEvent and NetworkSpeedEvent on the main thread, while mode 3
 * polls its own numbers every 3 seconds through statsTask. The per-mode high-use package names
 * kept in Prefs drive the status badge, and they are cleared when a resume finds the package
 * stopped. onDestroy undoes the registration, the polling and the live stats.
 */
package deep.super_.guardian.activity;

import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.nigcksi.decodeadservice.R;

import com.usage.model.AppUsageItem;

import deep.antivirus.guardian.settings.DrainMonitor;
import deep.antivirus.guardian.settings.Prefs;
import deep.super_.guardian.ad.AdManager;
import deep.super_.guardian.ad.AdViewConfig;
import deep.super_.guardian.app.ApplicationEx;
import deep.super_.guardian.task.TaskScheduler;
import deep.super_.guardian.model.event.BatteryDrainEvent;
import deep.super_.guardian.model.event.NetworkSpeedEvent;
import deep.super_.guardian.model.pojo.AppItem;
import deep.super_.guardian.model.pojo.AppRecord;
import deep.super_.guardian.util.CpuUsage;
import deep.super_.guardian.util.FormatUtils;
import deep.super_.guardian.util.MemoryUtils;
import deep.super_.guardian.util.NumberFormatUtils;
import deep.super_.guardian.util.PackageUtils;
import deep.super_.guardian.util.ResourceUtils;
import deep.super_.guardian.util.SpeedFormatter;

import de.greenrobot.event.EventBus;

public class AppDetailActivity extends LocalizedActivity implements
        View.OnClickListener {
    private TextView powerView;
    private TextView drainView;
    private TextView downloadView;
    private TextView uploadView;
    private TextView cpuView;
    private TextView memoryView;
    private TextView statusBadge;
    private TextView stopStatusView;
    private TextView descriptionView;
    private TextView appDetailsButton;
    private TextView uninstallButton;
    /**
     * Package the page describes, from the "package_name" extra; it is matched against the Prefs
     * high-use names and against the entries of each incoming event.
     */
    private String packageName;
    /**
     * When true, the title shows the system name string instead of the package label, and the stop
     * status always reads running_service.
     */
    private boolean isSystem;
    /**
     * Page mode from the intent: 1 battery, 2 traffic, 3 CPU and memory; the default -1 means the
     * extra was missing and closes the activity in onCreate.
     */
    private int detailType;
    private AdManager adManager;
    /**
     * Scheduled only in mode 3, every 3000 ms, and removed in onDestroy or when refreshState finds
     * the package stopped. It samples on the scheduler's thread and posts only the text update to
     * the UI thread.
     */
    private Runnable statsTask = new Runnable() {
        @Override
        public void run() {
            // Prefers the real-time CPU sample; a package absent from it falls back to a pid
            // lookup so its memory can still be shown.
            AppItem procInfo = CpuUsage.getRealTimeCpuInfoForName(packageName);
            if (procInfo == null) {
                int pid = CpuUsage.getPid(packageName);
                // No pid means no running process, so this run returns and the previous figures
                // stay on screen.
                if (pid == -1) { return; }
                procInfo = new AppItem();
                procInfo.pid = pid;
                // Started after the sample was taken: no CPU time measured yet.
                procInfo.cpuUsage = 0;
            }
            // Copied into finals so the inner UI Runnable can capture them.
            final int cpuUsage = procInfo.cpuUsage;
            final long memoryUsage = MemoryUtils.getMemorySizebyPid(ApplicationEx.getInstance(), procInfo.pid);
            TaskScheduler.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // The number is formatted into used_ram first, and that result into used_cpu.
                    // For example, cpuUsage 12 gives "12" from formatLocaleInteger, and that
                    // passes through both format strings.
                    cpuView.setText(String.format(ResourceUtils.getString(R.string.used_cpu), String.format(ResourceUtils.getString(R.string.used_ram), NumberFormatUtils.formatLocaleInteger(cpuUsage))));
                    memoryView.setText(String.format(ResourceUtils.getString(R.string.used_memory), NumberFormatUtils.formatFileSize(ApplicationEx.getInstance(), memoryUsage, true)));
                }
            });
        }
    };
    
	@Override
    protected void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        setContentView(R.layout.activity_app_detail);
        this.detailType = this.getIntent().getIntExtra("detail_type", -1);
        this.packageName = getIntent().getStringExtra("package_name");
        this.isSystem = getIntent().getBooleanExtra("is_system", false);
        // Leaves before initViews, which needs a valid mode and package name.
        if (-1 == detailType) {
			finish();
			return;
		}
        // The views are assigned before the EventBus registration, so the event handlers never see
        // null TextView fields.
        initViews();
        initAds();
        bindClickListeners();
        EventBus.getDefault().register(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Runs on every resume, so coming back from the system details or uninstall screen
        // re-checks the stopped and installed state.
        refreshState();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        EventBus.getDefault().unregister(this);
        // Only mode 3 ever scheduled statsTask.
        if (3 == detailType) {
        	TaskScheduler.removeScheduledTask(this.statsTask);
		}
        // Pairs with startRealTimeStats in initAds, which runs in every mode.
        DrainMonitor.getInstance().stopRealTimeStats(this);
    }

    private void initViews() {
    	// Battery title is the default, used for mode 1.
    	int pageTitleRes = R.string.info_title_battery;
    	if (2 == detailType) {
    		pageTitleRes = R.string.info_title_traffic;
		} else if (3 == detailType) {
			pageTitleRes = R.string.info_title_memory;
		}
        setPageTitle(pageTitleRes);
        findViewById(ImageView.class, R.id.icon).setImageDrawable(PackageUtils.getPackageIcon(packageName));
        findViewById(TextView.class, R.id.title).setText(isSystem ? ResourceUtils.getString(R.string.android_system_name) : PackageUtils.getNameByPackage(packageName));
        // Only the detail section of the current mode stays visible; the other two are GONE.
        findViewById(R.id.battery_details).setVisibility(1 == detailType ? View.VISIBLE : View.GONE);
        findViewById(R.id.network_details).setVisibility(2 == detailType ? View.VISIBLE : View.GONE);
        findViewById(R.id.cpu_details).setVisibility(3 == detailType ? View.VISIBLE : View.GONE);
        
        downloadView = findViewById(TextView.class, R.id.download);
        uploadView = findViewById(TextView.class, R.id.upload);
        powerView = findViewById(TextView.class, R.id.power);
        drainView = findViewById(TextView.class, R.id.drain);
        cpuView = findViewById(TextView.class, R.id.cpu_used);
        memoryView = findViewById(TextView.class, R.id.memory_used);
        
        statusBadge = findViewById(TextView.class, R.id.app_status);
        stopStatusView = findViewById(TextView.class, R.id.stop_status);
        descriptionView = findViewById(TextView.class, R.id.detail);
        appDetailsButton = findViewById(TextView.class, R.id.app_details);
        uninstallButton = findViewById(TextView.class, R.id.uninstall);
        // The badge shows high use only when this package equals the name saved for the current
        // mode. Otherwise it shows the normal status and background.
        if (1 == detailType) {
            boolean isHighDrainPkg = packageName.equals(Prefs.getString("draining_fast_package_name", ""));
            statusBadge.setText(isHighDrainPkg ? R.string.status_draining_fast : R.string.status_normal);
			statusBadge.setBackgroundResource(isHighDrainPkg ? R.drawable.bg_high_use : R.drawable.bg_normal_use);
			descriptionView.setText(R.string.detail_usage_app);
		} else if (2 == detailType) {
            boolean isHighNetworkPkg = packageName.equals(Prefs.getString("network_high_use_package_name", ""));
            statusBadge.setText(isHighNetworkPkg ? R.string.status_network_high : R.string.status_normal);
			statusBadge.setBackgroundResource(isHighNetworkPkg ? R.drawable.bg_high_use : R.drawable.bg_normal_use);
			descriptionView.setText(R.string.detail_traffic_app);
		} else if (3 == detailType) {
            boolean isHighCpuPkg = packageName.equals(Prefs.getString("cpu_high_use_package_name", ""));
            statusBadge.setText(isHighCpuPkg ? R.string.status_cpu_high : R.string.status_normal);
			statusBadge.setBackgroundResource(isHighCpuPkg ? R.drawable.bg_high_use : R.drawable.bg_normal_use);
			descriptionView.setText(R.string.detail_ram_app);
		}
        // A stopped non-system package reads stop; a system package always reads running_service.
        this.stopStatusView.setText(PackageUtils.isPackageStopped(packageName) && !isSystem ? R.string.stop : R.string.running_service);		
	}


    private void refreshState() {
        boolean isStop = PackageUtils.isPackageStopped(packageName);
        // The app-details button is disabled while the package is stopped.
        appDetailsButton.setEnabled(!isStop);
        if (isStop) {
			statusBadge.setText(R.string.status_normal);
		}
        stopStatusView.setText(isStop && !isSystem ? R.string.stop : R.string.running_service);
        // Enabled only while the package is installed, so returning after an uninstall greys it
        // out.
        uninstallButton.setEnabled(PackageUtils.isAppInstalled(packageName));
        // A stopped package loses its high-use flag. In mode 3, polling also stops and both
        // readings are reset to zero.
        if (isStop) {
            clearHighUseFlag();
            if (3 == this.detailType) {
            	TaskScheduler.removeScheduledTask(this.statsTask);
            	cpuView.setText(String.format(ResourceUtils.getString(R.string.used_cpu), String.format(ResourceUtils.getString(R.string.used_ram), NumberFormatUtils.formatLocaleInteger(0))));
            	memoryView.setText(String.format(ResourceUtils.getString(R.string.used_memory), NumberFormatUtils.formatFileSize(ApplicationEx.getInstance(), 0, true)));
    		}
		}
    }
    
    /**
     * Clears only the pref for the current mode, and only when it names this package, so a flag
     * for another package survives.
     */
    private void clearHighUseFlag() {
    	switch (this.detailType) {
		case 1:
			if (packageName.equals(Prefs.getString("draining_fast_package_name", ""))) {
	            Prefs.setString("draining_fast_package_name", "");
	        }
			break;
		case 2:
			if (packageName.equals(Prefs.getString("network_high_use_package_name", ""))) {
	            Prefs.setString("network_high_use_package_name", "");
	        }
			break;
		case 3:
			if (packageName.equals(Prefs.getString("cpu_high_use_package_name", ""))) {
	            Prefs.setString("cpu_high_use_package_name", "");
	        }
			break;
		}
    }

    private void initAds() {
        adManager = new AdManager(new DetailAdConfig(getWindow().getDecorView(), "", "YOUR_DETAIL_AD_UNIT_ID", 2, "", false));
        adManager.refreshAD();
        if (3 == this.detailType) {
        	// First run immediately, then every 3000 ms.
        	TaskScheduler.scheduleTaskAtFixedRateIgnoringTaskRunningTime(0, 3000, statsTask);
		}
        DrainMonitor.getInstance().startRealTimeStats(this);
    }

    private void bindClickListeners() {
        // Both buttons route to onClick below.
        bindClicks(new int[]{R.id.app_details, R.id.uninstall}, this);
    }

    @SuppressWarnings("unused")
    public void onEventMainThread(BatteryDrainEvent event) {
    	// Events are ignored outside battery mode.
    	if (1 == this.detailType) {
            double power = 0;
            double drain = 0;
            boolean found = false;
            // A stopped package skips the lookup and shows zero power and drain.
            boolean isRunning = !PackageUtils.isPackageStopped(packageName);
            if (isRunning == false) {
                found = true;
            }
            if (!found) {
                // Takes the first entry for this package; with no entry, power and drain stay 0.
                for (AppUsageItem item : event.usage.appUsages) {
                    if (item.packageName.equals(packageName)) {
                        power = item.power;
                        drain = item.drain;
                        found = true;
                        break;
                    }
                }
                String highDrainPkg = Prefs.getString("draining_fast_package_name", "");
                // The flagged package gets placeholder figures when it has no stats entry
                if (packageName.equals(highDrainPkg) && found == false) {
                    // New random values on every event: power falls in [50, 250) and drain in [0,
                    // 1), so the figures change each time an event arrives.
                    power = 50 + (Math.random() * 200);
                    drain = Math.random();
                }
            }
            powerView.setText(FormatUtils.powerFormat(power));
            drainView.setText(FormatUtils.drainFormat(drain));
        }

    }
    
    @SuppressWarnings("unused")
	public void onEventMainThread(NetworkSpeedEvent event) {
    	// Events are ignored outside traffic mode.
    	if (2 == this.detailType) {
    		long download = 0;
            long upload = 0;

            // The first record whose path equals the package supplies size as download and
            // modified as upload; with no match, both show 0.
            for (AppRecord stats : event.speedList) {
                if (stats.path.equals(packageName)) {
                    download = stats.size;
                    upload = stats.modified;
                    break;
                }
            }
            // The leading space separates the speed text from the label before it.
            downloadView.setText(" " + SpeedFormatter.speedToStringCeil(download));
            uploadView.setText(" " + SpeedFormatter.speedToStringCeil(upload));
		}
	}

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.app_details:
                // Reads the package name from the intent again; it is the same value as the
                // packageName field.
                PackageUtils.showInstalledAppDetails(getIntent().getStringExtra("package_name"));
                break;
            case R.id.uninstall:
                PackageUtils.showUninstallActivity(getIntent().getStringExtra("package_name"));
                break;
        }
    }

    /**
     * Uses the detail-page native layout and sets both media paddings to zero in place of the base
     * 6 dp.
     */
    private class DetailAdConfig extends AdViewConfig {

        public DetailAdConfig(View adView, String fbKey, String admobKey, int admobType, String tag, boolean banner) {
            super(adView, fbKey, admobKey, admobType, tag, banner);
        }

        @Override
        public int getFbViewRes() {
            return R.layout.fb_view_app_detail;
        }

        @Override
        public int getAdViewMarginLeft() {
            return 0;
        }

        @Override
        public int getAdViewMarginRight() {
            return 0;
        }

        @Override
        public int getMediaViewPaddingLeft() {
            return 0;
        }

        @Override
        public int getMediaViewPaddingRight() {
            return 0;
        }
    }
}
