/*
 * Runs the junk scan-and-clean screen. On create it either jumps straight to the result screen
 * after a recent clean, or shows five section lists filled by the scan manager, from its cache or
 * from a fresh scan. Scan callbacks, filtered by scan version, copy each section's items and size
 * into the sections map and refresh headers and totals. Users tick whole sections or single rows,
 * and updateTotalSize turns the selection into the button label and remainingSize. The button
 * stops a running scan or, once scanning is over, queues the selection and cleans it one item at a
 * time until the empty queue opens the result page.
 */
package deep.super_.guardian.activity;

import android.content.Intent;
import android.os.Bundle;
import android.util.SparseArray;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.HeaderViewListAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.garbage.api.JunkCleanApi;
import com.garbage.api.JunkCleanListener;
import com.garbage.api.JunkCleanManager;
import com.garbage.api.JunkScanManager;
import com.garbage.api.JunkScanManagerListener;
import com.garbage.pojo.ItemNode;
import com.garbage.pojo.JunkListModel;
import com.garbage.pojo.JunkRunningAppInfo;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;

import deep.super_.guardian.R;
import deep.antivirus.guardian.settings.FontUtils;
import deep.antivirus.guardian.settings.JunkCache;
import deep.antivirus.guardian.settings.Prefs;
import deep.antivirus.guardian.settings.ActivityNav;
import deep.super_.guardian.util.StatisticsLogger;
import deep.super_.guardian.util.NumberFormatUtils;
import deep.super_.guardian.util.IntentHelper;
import deep.super_.guardian.util.PackageUtils;
import deep.super_.guardian.task.TaskScheduler;
import deep.super_.guardian.log.Logger;
import deep.super_.guardian.model.event.FeatureEvent;
import deep.super_.guardian.view.FeatureFillView;
import deep.super_.guardian.view.TriCheckBox;
import deep.super_.guardian.view.ViewFinder;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;

public class JunkCleanActivity extends LocalizedActivity implements View.OnClickListener, JunkCleanListener, JunkScanManagerListener {
	/**
	 * Static flag that is true from onCreate until onDestroy, so other screens can tell whether
	 * this one is alive.
	 */
	public static boolean isActive = false;
	private ListView junkListView;
	private boolean cleanStarted;
	/**
	 * Set once a result page has been started; finishIfIdle then skips navigating back to the main
	 * screen.
	 */
	private boolean resultShown;
	private boolean hasPartialJunk;
	private long cleanStartTime;
	private long scanStartTime;
	/**
	 * Queue of items to clean; the head is the item currently being cleaned and is only removed in
	 * onJunkCleanItemEnd. finishIfIdle does nothing while it is non-empty.
	 */
	private List<ItemNode<JunkListModel>> pendingCleanItems = new ArrayList<ItemNode<JunkListModel>>();
	private AtomicBoolean isScanning = new AtomicBoolean(false);
	/**
	 * Set only when stopScan interrupts a running scan and never cleared, so any later clean is
	 * recorded as not full.
	 */
	private AtomicBoolean wasStopped = new AtomicBoolean(false);
	/**
	 * Set by stopScan and cleared by onScanFinished; while true, the button is ignored.
	 */
	private boolean scanStopped;
	private AtomicLong totalJunkSize = new AtomicLong(0);
	/**
	 * Stays -1 until updateTotalSize first runs, so the early result intent in onCreate carries
	 * -1.
	 */
	private long selectedSize = -1;
	private long sizeBeforeClean;
	private SparseArray<ListView> sectionViews = new SparseArray<ListView>();
	/**
	 * Keys 1 to 5 match sectionViews; SparseArray keeps keys sorted, so index i refers to the same
	 * section in both maps, which onScanFinished relies on when it mixes them in one loop.
	 */
	private SparseArray<SectionData> sections = new SparseArray<SectionData>() {
		{
			put(1, new SectionData());
			put(2, new SectionData());
			put(3, new SectionData());
			put(4, new SectionData());
			put(5, new SectionData());
		}
	};
	private SparseArray<Integer> sectionTitleIds = new SparseArray<Integer>() {
		{
			put(1, R.string.big_file);
			put(2, R.string.ad_junk);
			put(3, R.string.useless_apk);
			put(4, R.string.cache_junk);
			put(5, R.string.memory_cleaner);
		}
	};
	/**
	 * Progress starts at 50 and onSucScanOnePath raises it one step at a time, never past 95.
	 */
	private AtomicInteger scanProgress = new AtomicInteger(50);
	/**
	 * Zero means no scanned path has been seen yet.
	 */
	private AtomicLong lastProgressTime = new AtomicLong(0);
	private int cleanItemCount = 0;
	private long remainingSize = 0;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		isActive = true;
		// 7200000 ms is two hours; for example, a full clean 30 minutes ago skips scanning and
		// opens the result page directly.
		boolean isRecentlyCleaned = System.currentTimeMillis() - Prefs.getLong("last_junk_clean", 0L) < 7200000;
		boolean isRecentlyHalfCleaned = System.currentTimeMillis() - Prefs.getLong("last_half_junk_clean", 0L) < 7200000;
		// A recent partial clean only counts when the cached pre-scan junk size is zero.
		if (isRecentlyCleaned || (isRecentlyHalfCleaned && JunkCache.getInstance().getLastPreScanJunkSize() == 0)) {
			Intent intent = IntentHelper.createActivityStartIntent(this, JunkCleanResultActivity.class);
			intent.putExtra("intent_data", this.selectedSize);
			intent.putExtra("back_to_main", shouldBackToMain());
			startActivity(intent);
			resultShown = true;
			// Nothing is queued or scanning here, so this finishes the activity, and resultShown
			// stops it from also opening the main screen.
			finishIfIdle();
			return;
		} else {
			// initViews must run before loadOrStartScan, because the cached path calls
			// updateSectionCheckStatus, which reads the section views.
			setContentView(R.layout.activity_junk_clean);
			iniAdsBanner();
			initViews();
			loadOrStartScan();
		}
	}

	public void iniAdsBanner(){
		((AdView) findViewById(R.id.adsView)).loadAd(new AdRequest.Builder().build());
	}
	
	/**
	 * Back never calls super, so leaving depends on finishIfIdle. While a scan is running and
	 * junk has been found, the first press only stops the scan and a second press leaves. While
	 * items are still queued for cleaning, a press does nothing beyond posting the event.
	 */
	@Override
	public void onBackPressed() {
		// Counts back presses only while a scan is running.
		if (this.isScanning.get()) {
			StatisticsLogger.logEvent("\u5783\u573e\u6e05\u7406\u70b9\u51fbback\u952e\u6b21\u6570");
		}
		// The true flag marks leaving by back; openResultPage posts the same event with false.
		EventBus.getDefault().post(new FeatureEvent(true, getIntent().getIntExtra(FeatureFillView.EXTRA_FEATURE_ID, 0)));
		finishIfIdle();
	}

	@Override
	protected void onDestroy() {
		// A non-zero start time means the timed statistics event is still open and must be closed
		// here.
		if (this.scanStartTime != 0) {
			StatisticsLogger.endTimedEvent("\u5783\u573e\u6e05\u7406\u626b\u63cf\u65f6\u95f4");
			this.scanStartTime = 0;
		}
		if (this.cleanStartTime != 0) {
			StatisticsLogger.endTimedEvent("\u5783\u573e\u6e05\u7406\u6e05\u7406\u65f6\u95f4");
			this.cleanStartTime = 0;
		}
		// Cancels the scan path ticker so it stops after the activity is gone.
		TaskScheduler.removeScheduledTask(this.scanPathTask);
		JunkCleanApi.getInstance(this).close();
		isActive = false;
		super.onDestroy();
	}

	@Override
	public void onClick(View view) {
		switch (view.getId()) {
		case R.id.btn_lay_junk_resume:
			// After a stop and before the scan finishes, the button does nothing; during a scan it
			// acts as stop, afterwards as start clean.
			if (!this.scanStopped) {
				if (this.isScanning.get()) {
					StatisticsLogger.logEvent("\u5783\u573e\u6e05\u7406\u70b9\u51fbstop\u952e\u6b21\u6570");
					stopScan();
					return;
				}
				startClean();
				return;
			}
			return;
		case R.id.lay_junk_title:
			// The header's tag holds its section id, set in initViews.
			toggleSectionExpanded(((Integer) view.getTag()).intValue());
			return;
		default:
			return;
		}
	}

	private void finishIfIdle() {
		// Closing waits until the clean queue has drained; the last item's end callback reaches
		// here again through openResultPage.
		if (this.pendingCleanItems.size() <= 0) {
			boolean cleanComplete = false;
			// Also treated as complete when a scan is still running but the manager reports no
			// junk at all.
			if (!this.isScanning.get() || JunkScanManager.getInstance(this).getTotalJunkSize() <= 0) {
				cleanComplete = true;
			}
			stopScan();
			if (cleanComplete) {
				if (!this.resultShown && !MainActivity.isActive && shouldBackToMain()) {
					startActivity(ActivityNav.getBackDestIntent(this));
				}
				// After an interrupted scan or a started clean, the cache is rewritten with only
				// the unselected junk, so it reflects what is left.
				if (this.wasStopped.get() || this.cleanStarted) {
					saveUnselectedJunk();
				}
				finish();
				// Remaining junk is the total minus the selection snapshot, clamped at zero; for
				// example, 500 MB found and 300 MB cleaned leaves 200 MB.
				JunkCache.getInstance().setPreScanDataSize(Math.max(0L, this.totalJunkSize.get() - this.sizeBeforeClean));
			}
		}
	}

	private void loadOrStartScan() {
		JunkScanManager jsm = JunkScanManager.getInstance(this);
		// Starts the scan timer, which onScanFinished or onDestroy ends.
		this.scanStartTime = System.currentTimeMillis();
		StatisticsLogger.logEvent("\u5783\u573e\u6e05\u7406\u626b\u63cf\u65f6\u95f4", true);
		// With a valid cache, each section's stored items and size are copied in and replayed
		// instead of running a new scan.
		if (jsm.hasValidCache()) {
			for (int i = 0; i < sections.size(); i++) {
				this.sections.valueAt(i).items = jsm.getSectionJunkData(this.sections.keyAt(i));
				this.sections.valueAt(i).size = jsm.getSectionJunkSize(this.sections.keyAt(i));
			}
			loadCachedSections();
		} else {
			startScan();
		}
	}
	
	private void applyFontTypeface() {
		FontUtils.setFontTypeTransation(getWindow().getDecorView(), new int[]{
			R.id.tv_junk_size_unit,
			R.id.btn_lay_junk_resume
        });
	}

	private void initViews() {
		setPageTitle(R.string.junk_clean);
		// Section ids 1 to 5 map to their list views; these ids key every other section map and
		// callback.
		sectionViews.append(1, findViewById(ListView.class, R.id.lv_junk_file));
		sectionViews.append(2, findViewById(ListView.class, R.id.lv_ad_file));
		sectionViews.append(3, findViewById(ListView.class, R.id.lv_junk_apk));
		sectionViews.append(4, findViewById(ListView.class, R.id.lv_junk_system));
		sectionViews.append(5, findViewById(ListView.class, R.id.lv_mem_file));
		junkListView = findViewById(ListView.class, R.id.lv_junk_list);
		junkListView.setAdapter(new JunkListAdapter());
		LayoutInflater inflater = LayoutInflater.from(this);
		for (int i = 0; i < sectionViews.size(); i++) {
			View view = inflater.inflate(R.layout.item_section_head, sectionViews.valueAt(i), false);
			// The section id is stored as the tag on both the header and its checkbox, so shared
			// click and status listeners can tell sections apart.
			view.setTag(sectionViews.keyAt(i));
			view.setOnClickListener(this);
			final View arrow = view.findViewById(R.id.iv_section_arrow);
			// The arrow stays hidden until refreshSection finds data for the section.
			arrow.setVisibility(View.INVISIBLE);
			final TriCheckBox checkBox = (TriCheckBox) view.findViewById(R.id.tc_section_check);
			checkBox.setTag(sectionViews.keyAt(i));
			checkBox.setListener(new TriCheckBox.OnStatusChangedListener() {
				@Override
				public void onStatusChanged(TriCheckBox checkBox,
						int fromStatus, int toStatus) {
					int sectionId = (Integer)checkBox.getTag();
					// Status 1 means checked; any other target status is treated as unchecked.
					boolean checked = toStatus == 1;
					onSectionCheckChanged(sectionId, checked);
				}
			});
			// Headers stay unclickable until refreshSection enables them for sections that have
			// data.
			view.setClickable(false);
			((TextView)view.findViewById(R.id.list_view_title)).setText(sectionTitleIds.get(sectionViews.keyAt(i)));
			((TextView)view.findViewById(R.id.list_view_title)).setGravity(Gravity.LEFT);
			// Adding a header makes ListView wrap the adapter in a HeaderViewListAdapter, which
			// getSectionAdapter unwraps.
			sectionViews.valueAt(i).addHeaderView(view);
			sectionViews.valueAt(i).setAdapter(new SectionAdapter(sectionViews.keyAt(i)));
			FontUtils.setFontTypeTransation(view, new int[]{
	           R.id.list_view_title,
	           R.id.tv_section_size
	        });
		}
		findViewById(R.id.btn_lay_junk_resume).setOnClickListener(this);
		applyFontTypeface();
	}

	private void loadCachedSections() {
		this.displayedItems.clear();
		for (int i = 0; i < this.sections.size(); i++) {
			// Adds each cached section size to the total; onJunkDataUpdate later replaces it with
			// the manager's own total.
			this.totalJunkSize.set(this.totalJunkSize.get() + this.sections.valueAt(i).size);
			// Final copy of the index so the posted runnable can read it.
			final int index = i;
			 TaskScheduler.runOnUiThread(new Runnable() {
				public void run() {
					 // Replays the update with the current scan version so its version check
					 // passes.
					 JunkCleanActivity.this.onJunkDataUpdate(JunkScanManager.getInstance(JunkCleanActivity.this).getScanVersion(), JunkCleanActivity.this.sections.keyAt(index));
				}
			 });
			
			// Feeds the scan path ticker with the cached items.
			this.displayedItems.addAll(JunkScanManager.getInstance(this).getSectionJunkData(this.sections.keyAt(i)));
			updateSectionCheckStatus(this.sections.keyAt(i));
			updateTotalSize();
		}
		showScanPath(true);
		// Ends the cached "scan" after one second so the screen behaves as it does after a real
		// scan.
		TaskScheduler.scheduleTaskOnUiThread(1000L, new Runnable() {
			public void run() {
				JunkCleanActivity.this.onScanFinished();
			}
		});
	}

	private void startScan() {
		// Scanning is flagged before the scan starts so callbacks and back presses see it as
		// running.
		this.isScanning.set(true);
		JunkScanManager.getInstance(this).startScan(29, this);
		// If a stop was requested earlier, the new scan's jobs are stopped on the UI thread.
		if (this.scanStopped) {
			TaskScheduler.runOnUiThread(new Runnable() {
				public void run() {
					JunkScanManager.getInstance(JunkCleanActivity.this).stopAllJob();
					Logger.d("JunkCleanActivity", "stop allJob");
				}
			});
		}
	}

	private void stopScan() {
		// Marks the stop even when no scan is running, which keeps the button inert until
		// onScanFinished clears it.
		this.scanStopped = true;
		if (this.isScanning.get()) {
			JunkScanManager.getInstance(this).stopAllJob();
			this.wasStopped.set(true);
		}
		this.isScanning.set(false);
	}

	/**
	 * sizeBeforeClean snapshots the selected total so finishIfIdle can work out what is left
	 * afterwards.
	 */
	private void startClean() {
		this.cleanStarted = true;
		this.sizeBeforeClean = this.remainingSize;
		findViewById(R.id.btn_lay_junk_resume).setEnabled(false);
		(findViewById(R.id.pb_junk_scan)).setVisibility(View.GONE);
		(findViewById(R.id.lv_junk_list)).setVisibility(View.VISIBLE);
		// Fills the queue before counting it and before the list adapter redraws it.
		collectSelectedItems();
		((JunkListAdapter) junkListView.getAdapter()).notifyDataSetChanged();
		this.cleanItemCount = this.pendingCleanItems.size();
		this.cleanStartTime = System.currentTimeMillis();
		StatisticsLogger.logEvent("\u5783\u573e\u6e05\u7406\u6e05\u7406\u65f6\u95f4", true);
		cleanNextItem();
	}

	private void collectSelectedItems() {
		this.pendingCleanItems.clear();
		for (int i = 0; i < this.sections.size(); i++) {
			// Section 5 is queued whole regardless of status; fully checked sections are queued
			// whole; partly checked ones add only checked items; unchecked ones add nothing.
			if (this.sections.keyAt(i) == 5 || this.sections.valueAt(i).status == 1) {
				this.pendingCleanItems.addAll(this.sections.valueAt(i).items);
			} else if (this.sections.valueAt(i).status == 2) {
				for (ItemNode<JunkListModel> item : this.sections.valueAt(i).items) {
					if (item.checkStatus) {
						this.pendingCleanItems.add(item);
					}
				}
			}
		}
	}

	private void saveUnselectedJunk() {
		// Clears the cache, then writes back per section what was not selected: everything for
		// section 5 or unchecked sections, the unchecked rows for partly checked ones, and an
		// empty list for fully checked ones.
		JunkScanManager.getInstance(this).clearJunkCacheInfo();
		for (int i = 0; i < this.sections.size(); i++) {
			List<ItemNode<JunkListModel>> items = new ArrayList<ItemNode<JunkListModel>>();
			int sectionId = this.sections.keyAt(i);
			if (sectionId == 5 || this.sections.valueAt(i).status == 3) {
				items.addAll(this.sections.valueAt(i).items);
			} else if (this.sections.valueAt(i).status == 2) {
				for (ItemNode<JunkListModel> item : this.sections.valueAt(i).items) {
					if (!item.checkStatus) {
						items.add(item);
					}
				}
			}
			JunkScanManager.getInstance(this).setSectionData(sectionId, items);
		}
	}

	private void cleanNextItem() {
		// An empty queue means every item has reported its end, so the result page opens; it
		// counts as a full clean only if no scan was stopped and every section was fully selected.
		if (this.pendingCleanItems.size() == 0) {
			 TaskScheduler.runOnUiThread(new Runnable() {
				public void run() {
					JunkCleanActivity.this.hasPartialJunk = JunkCleanActivity.this.hasPartialSection();
					JunkCleanActivity.this.openResultPage(!JunkCleanActivity.this.wasStopped.get() && !JunkCleanActivity.this.hasPartialJunk);
				}
			 });
		} else {
			ItemNode<JunkListModel> item = this.pendingCleanItems.get(0);
			// Starts cleaning the head item; the head stays queued until onJunkCleanItemEnd
			// removes it and calls back here.
			JunkCleanManager.getInstance(this).doJunkClean(item, JunkScanManager.getInstance(this).getScanVersion(), true, this);
			// The shown size drops when an item starts cleaning and is clamped at zero; for
			// example, 10 MB left minus a 12 MB item shows 0.
			this.remainingSize -= item.getContent().size;
			if (this.remainingSize < 0) {
				this.remainingSize = 0;
			}
		String[] arrSize = NumberFormatUtils.formatSizeByteToArray(this, remainingSize, true);
		findViewById(TextView.class, R.id.tv_junk_size).setText(arrSize[0] );
		findViewById(TextView.class, R.id.tv_junk_size_unit).setText(  arrSize[1]);
		}
		((JunkListAdapter) junkListView.getAdapter()).notifyDataSetChanged();
	}

	/**
	 * True if any section is not fully checked.
	 */
	private boolean hasPartialSection() {
		boolean result = false;
		for (int i = 0; i < this.sections.size(); i++) {
			if (this.sections.valueAt(i).status != 1) {
				result = true;
			}
		}
		return result;
	}

	private void openResultPage(boolean full) {
		// A full clean records the full timestamp; otherwise the half timestamp is recorded only
		// when hasPartialJunk is set, so an empty-scan call records neither.
		if (full) {
			Prefs.setLong("last_junk_clean",
					System.currentTimeMillis());
		} else if (this.hasPartialJunk) {
			Prefs.setLong(
					"last_half_junk_clean",
					System.currentTimeMillis());
		}
		Intent intent = IntentHelper.createActivityStartIntent(this,
				JunkCleanResultActivity.class);
		intent.putExtra("intent_data", this.selectedSize);
		intent.putExtra("back_to_main",
				shouldBackToMain());
		startActivity(intent);
		// Must be set before finishIfIdle, which checks it to avoid also opening the main screen.
		this.resultShown = true;
		EventBus.getDefault().post(new FeatureEvent(false, getIntent().getIntExtra(FeatureFillView.EXTRA_FEATURE_ID, 0)));
		finishIfIdle();
	}

	private void onScanFinished() {
		int firstSectionId = -1;
		if (this.scanStartTime != 0) {
			StatisticsLogger.endTimedEvent("\u5783\u573e\u6e05\u7406\u626b\u63cf\u65f6\u95f4");
			this.scanStartTime = 0;
		}
		// Clearing both flags re-enables the button as a start clean action.
		this.isScanning.set(false);
		this.scanStopped = false;
		long delayBetweenUpdates = 2000 / (100 - this.scanProgress.get());
		for (int i = 0; i < this.sectionViews.size(); i++) {
			// Finds the first non-empty section in key order while refreshing every section.
			if (firstSectionId == -1 && this.sections.valueAt(i).items.size() > 0) {
				firstSectionId = this.sections.keyAt(i);
			}
			refreshSection(this.sectionViews.keyAt(i));
		}
		findViewById(R.id.btn_lay_junk_resume).setEnabled(true);
		if (firstSectionId != -1) {
			// Toggling the first section with items flips its adapter so its rows are listed.
			toggleSectionExpanded(firstSectionId);
		}

		// With nothing found and no manual stop, the result page opens at once.
		if (this.totalJunkSize.get() == 0 && !this.wasStopped.get()) {
			openResultPage(false);
		}
		showScanPath(false);
		updateTotalSize();
	}

	private void refreshSection(int sectionId) {
		// Hides the section's progress spinner, then reloads its data from the manager.
		sectionViews.get(sectionId).findViewById(R.id.pb_section_scan).setVisibility(View.INVISIBLE);
		sections.get(sectionId).items = JunkScanManager.getInstance(this).getSectionJunkData(sectionId);
		sections.get(sectionId).size = JunkScanManager.getInstance(this).getSectionJunkSize(sectionId);
		// Empty sections keep an unclickable header and hidden checkbox; non-empty ones show the
		// checkbox and the arrow at rotation 0.
		if (sections.get(sectionId).size <= 0) {
			sectionViews.get(sectionId).findViewById(R.id.lay_junk_title).setClickable(false);
			sectionViews.get(sectionId).findViewById(R.id.tc_section_check).setVisibility(View.INVISIBLE);
		} else {
			sectionViews.get(sectionId).findViewById(R.id.lay_junk_title).
					setClickable(true);
			sectionViews.get(sectionId).findViewById(R.id.tc_section_check).
					setVisibility(View.VISIBLE);
			sectionViews.get(sectionId).findViewById(R.id.iv_section_arrow).
					setVisibility(View.VISIBLE);
			sectionViews.get(sectionId).findViewById(R.id.iv_section_arrow)
					.setRotation(0);
		}
	}

	private SectionAdapter getSectionAdapter(int sectionId) {
		// Relies on the header added in initViews, which makes the list's adapter a
		// HeaderViewListAdapter.
		return (SectionAdapter) ((HeaderViewListAdapter)sectionViews.get(sectionId).getAdapter()).getWrappedAdapter();
	}

	private void toggleSectionExpanded(int sectionId) {
		SectionAdapter adapter = getSectionAdapter(sectionId);
		// getCount lists rows only while expanded is false; the arrow is at 0 when expanded is
		// true and at 180 otherwise.
		adapter.expanded = !adapter.expanded;
		adapter.notifyDataSetChanged();
		sectionViews.get(sectionId).findViewById(R.id.iv_section_arrow).
				setRotation(adapter.expanded ? 0 : 180);
	}

	private void setSectionSelected(int sectionId, boolean selected) {
		// Section status changes are ignored while a scan runs, though item checks still apply.
		if (!this.isScanning.get()) {
			this.sections.get(sectionId).status = selected ? 1 : 3;
			updateTotalSize();
		}
	}

	private void onSectionCheckChanged(int sectionId, boolean selected) {
		// Items are updated before the status, so the section adapter redraws with the new checks.
		setSectionItemsChecked(sectionId, selected);
		setSectionSelected(sectionId, selected);
	}

	private void onItemChecked(int sectionId) {
		// Recomputes the section's tri-state from its items, then the selected total.
		updateSectionCheckStatus(sectionId);
		updateTotalSize();
	}

	private long getSelectedSize(int sectionId) {
		long size = 0;
		// section 5 keeps its running apps inside the first item
		if (sectionId == 5) {
			// Sums memorySize over selected running apps; the section needs at least one item.
			for (JunkRunningAppInfo item : sections.get(sectionId).items.get(0).getContent().memoryJunkList) {
				size = item.hasSelect 
						? item.memorySize + size 
								: size;
			}
		} else {
			for (ItemNode<JunkListModel> item : sections.get(sectionId).items) {
				if (item.checkStatus) {
					size += item.getContent().size;
				}
			}
		}
		return size;
	}

	private void updateTotalSize() {
		long selectedSize = 0;
		// Fully checked sections add their whole size, partly checked ones add only checked items,
		// and unchecked ones add nothing; for example, a full 100 MB section plus 20 MB checked in
		// a partial one gives 120 MB.
		for (int i = 0; i < this.sections.size(); i++) {
			SectionData sectionData = this.sections.valueAt(i);
			int key = this.sections.keyAt(i);
			if (sectionData.status == 1) {
				selectedSize = selectedSize + this.sections.valueAt(i).size;
			} else if (sectionData.status == 2) {
				selectedSize = selectedSize + getSelectedSize(key);
			}
		}
		String size = NumberFormatUtils.formatFileSize(this, selectedSize, true, "0B");
		String s1 = String.format(getString(R.string.clean_start), size);
		findViewById(Button.class, R.id.btn_lay_junk_resume).setText(s1);
		this.selectedSize = selectedSize;
		// Resets the size the clean countdown starts from; the button is enabled only when
		// something is selected.
		this.remainingSize = selectedSize;
		findViewById(Button.class, R.id.btn_lay_junk_resume).setEnabled( remainingSize > 0);
	}

	private void setSectionItemsChecked(int sectionId, boolean checked) {
		List<ItemNode<JunkListModel>> data = this.sections.get(sectionId).items;
		if (sectionId == 5) {
			List<JunkRunningAppInfo> memData = data.get(0).getContent().memoryJunkList;
			// Without a running app list, it returns without redrawing the adapter.
			if (memData == null) {
				return;
			}
			for (JunkRunningAppInfo memItem : memData) {
				memItem.hasSelect = checked;
			}
		} else {
			for (ItemNode<JunkListModel> item : data) {
				item.setCheckStatus(checked);
			}
		}
		getSectionAdapter(sectionId).notifyDataSetChanged();
	}

	private void updateSectionCheckStatus(int sectionId) {
		// Zero checked gives 3, some checked gives 2, all checked gives 1; for example, 2 of 5
		// gives 2, and an empty section stays at 3.
		int status = 3;
		int checkedCount = 0;
		List<ItemNode<JunkListModel>> data = this.sections.get(sectionId).items;
		if (sectionId == 5) {
			List<JunkRunningAppInfo> memData = data.get(0).getContent().memoryJunkList;
			if (memData == null) {
				// Without a running app list, the stored status and the checkbox are left
				// unchanged.
				return;
			}
			for (JunkRunningAppInfo memItem : memData) {
				checkedCount = memItem.hasSelect ? checkedCount + 1 : checkedCount;
			}
			if (checkedCount <= 0) {
				status = 3;
			} else if (checkedCount < memData.size()) {
				status = 2;
			} else {
				status = 1;
			}
		} else {
			for (ItemNode<JunkListModel> item : data) {
				if (item.checkStatus) {
					checkedCount++;
				}
			}
			if (checkedCount > 0) {
				if (checkedCount < data.size()) {
					status = 2;
				} else {
					status = 1;
				}
			}
		}
		this.sections.get(sectionId).status = status;
		// The section checkbox is found inside the header view added in initViews.
		TriCheckBox checkBox = (TriCheckBox)sectionViews.get(sectionId).findViewById(R.id.lay_junk_title).
				findViewById(R.id.tc_section_check);
		checkBox.setCheckStatus(status);
	}

	@Override
	public void onJunkDeletePath(int opId, String path) {
		if (JunkScanManager.getInstance(this).getScanVersion() != opId) {

		}
	}

	@Override
	public void onJunkCleanItemEnd(int opId) {
		// Callbacks from an older scan version are ignored, so they cannot pop the current queue.
		if (JunkScanManager.getInstance(this).getScanVersion() == opId) {
			if (this.pendingCleanItems.size() > 0) {
				this.pendingCleanItems.remove(0);
			}
			Logger.d("JunkCleanActivity", "clean item finish");
			cleanNextItem();
		}
	}

	@Override
	public void onScanStart(int opId) {

	}

	@Override
	public void onSucScanOnePath(int opId, String path) {
		if (JunkScanManager.getInstance(this).getScanVersion() == opId) {
			long curTime = System.currentTimeMillis();
			// The first path only stamps the time; later paths raise progress by one when more
			// than 111 ms have passed and progress is below 95.
			if (this.lastProgressTime.get() == 0) {
				this.lastProgressTime.set(curTime);
			} else if (curTime - this.lastProgressTime.get() > 111
					&& this.scanProgress.get() < 95) {
				this.scanProgress.getAndIncrement();
				this.lastProgressTime.set(curTime);
			}
			Logger.d("JunkCleanActivity", "scan path finish");
		}
	}

	@Override
	public void onJunkDataUpdate(int opId, int junkType) {
		// Only updates for the current scan version are applied.
		if (JunkScanManager.getInstance(this).getScanVersion() == opId) {
			((TextView)this.sectionViews.get(junkType).
					findViewById(R.id.tv_section_size)).
					setText(NumberFormatUtils.formatFileSize(this,
							JunkScanManager.getInstance(this).getSectionJunkSize(junkType),
							true, "0B"));
			// Copies the section's items and size so selection and cleaning work on the latest
			// scan results.
			this.sections.get(junkType).items = JunkScanManager.getInstance(this)
				.getSectionJunkData(junkType);
			this.sections.get(junkType).size = JunkScanManager.getInstance(this)
				.getSectionJunkSize(junkType);
			getSectionAdapter(junkType).notifyDataSetChanged();
			// The header total comes from the manager rather than from summing sections here.
			this.totalJunkSize.set(JunkScanManager.getInstance(this).getTotalJunkSize());
			String[] arrSize1 = NumberFormatUtils.formatSizeByteToArray(this, totalJunkSize.get() , true);
			findViewById(TextView.class, R.id.tv_junk_size).setText(arrSize1[0] );
			findViewById(TextView.class, R.id.tv_junk_size_unit).setText(  arrSize1[1]);
			Logger.d("JunkCleanActivity", "section data change");
		}
	}

	@Override
	public void onScanSectionEnd(int opId, int junkType) {
		if (JunkScanManager.getInstance(this).getScanVersion() == opId) {
			// Hides this section's spinner and enables its header as soon as that section
			// finishes.
			refreshSection(junkType);
			Logger.d("JunkCleanActivity", "scan section finish");
		}
	}

	@Override
	public void onScanEnd(int opId) {
		if (JunkScanManager.getInstance(this).getScanVersion() == opId) {
			Logger.d("JunkCleanActivity", "scan end");
			// Only the current scan's end runs the finishing steps.
			onScanFinished();
		}
	}

	@Override
	public void onScanInterrupted(int opId) {

	}

	/**
	 * Per-section selection state; status starts at 1, so every section begins fully selected, and
	 * items is never null.
	 */
	private class SectionData {
		// 1 = all checked, 2 = partly checked, 3 = none checked
		public int status = 1;
		public long size;
		public List<ItemNode<JunkListModel>> items;

		SectionData() {
			this.items = new ArrayList<ItemNode<JunkListModel>>();
		}
	}

	/**
	 * Reads rows live from the sections map, so notifyDataSetChanged picks up data replaced by
	 * scan callbacks.
	 */
	private class SectionAdapter extends BaseAdapter {
		protected int sectionId;
		/**
		 * Starts true, which makes getCount return zero until the section is toggled.
		 */
		protected boolean expanded = true;

		public SectionAdapter(int sectionId) {
			this.sectionId = sectionId;
		}

		@Override
		public int getCount() {
			int count = 0;
			// Section 5 counts the running apps inside its first item, or zero if it has no items.
			if (this.sectionId == 5) {
				List<ItemNode<JunkListModel>> memData = JunkCleanActivity.this.sections.get(this.sectionId).items;
				return this.expanded ? 0 : memData.size() == 0 ? 0 : memData.get(0).getContent()
						.memoryJunkList.size();
			} 
			return !this.expanded ? JunkCleanActivity.this.sections.get(this.sectionId).items.size()
					: count;
		}

		@Override
		public Object getItem(int position) {
			// For section 5, positions index the first item's running app list; otherwise they
			// index the items themselves.
			return this.sectionId == 5 
					? JunkCleanActivity.this.sections.get(
							this.sectionId).items.get(0).getContent().memoryJunkList.get(position)
						: JunkCleanActivity.this.sections.get(this.sectionId).items.get(position);
		}

		@Override
		public long getItemId(int position) {
			return (long) position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			if (convertView == null) {
				// The check listener is attached once per inflated view; the row position is read
				// from the checkbox tag, which is reset on every bind.
				convertView = LayoutInflater.from(JunkCleanActivity.this).inflate(R.layout.item_junk, null);
				FontUtils.setFontTypeTransation(convertView, new int[]{R.id.list_view_title});
				((TriCheckBox) ViewFinder.get( convertView, R.id.tc_item_check)).
				setListener(new TriCheckBox.OnStatusChangedListener() {
					@Override
					public void onStatusChanged(TriCheckBox checkBox,int fromStatus, int toStatus) {
						int pos = (Integer) checkBox.getTag();
						if (SectionAdapter.this.sectionId == 5) {
							((JunkRunningAppInfo) SectionAdapter.this.
									getItem(pos)).hasSelect = toStatus == 1;
						} else {
							((ItemNode<JunkListModel>) SectionAdapter.this.
									getItem(pos)).setCheckStatus(toStatus == 1);
						}
						// Recomputes the section state and total after the row's own flag changes.
						JunkCleanActivity.this.onItemChecked( SectionAdapter.this.sectionId);
					}
				});
			}
			if (this.sectionId == 5) {
				JunkRunningAppInfo memItem = (JunkRunningAppInfo) getItem(position);
				((TextView)ViewFinder.get(convertView, R.id.list_view_title)).
						setText(PackageUtils.getNameByPackage(memItem.packageName, true));
				((ImageView)ViewFinder.get(convertView, R.id.item_list_view_icon)).
						setImageDrawable(PackageUtils.getPackageIcon(memItem.packageName, true));
				((TextView)ViewFinder.get(convertView, R.id.tv_section_size)).
						setText(NumberFormatUtils.formatFileSize(
								JunkCleanActivity.this, memItem.memorySize, true, "0B"));
				((TriCheckBox)ViewFinder.get(convertView, R.id.tc_item_check)).
						setCheckStatus(memItem.hasSelect ? 1 : 3);
			} else {
				ItemNode<JunkListModel> item = (ItemNode<JunkListModel>) getItem(position);
				JunkListModel data = item.getContent();
				((TextView)ViewFinder.get(convertView, R.id.list_view_title)).
						setText(data.appName);
				((TextView)ViewFinder.get(convertView, R.id.tv_section_size)).
						setText(NumberFormatUtils.formatFileSize(
								JunkCleanActivity.this, data.size, true, "0B"));
				// Cache rows use the cache icon, APK rows the APK icon, and other sections the
				// package icon.
				if (this.sectionId == 4) {
					((ImageView)ViewFinder.get(convertView, R.id.item_list_view_icon)).
					setImageResource(R.drawable.cache_file);
				} else if (this.sectionId == 3) {
					((ImageView)ViewFinder.get(convertView, R.id.item_list_view_icon)).
					setImageResource(R.drawable.apk_file);
				} else {
					((ImageView)ViewFinder.get(convertView, R.id.item_list_view_icon)).
						setImageDrawable(PackageUtils.getPackageIcon(data.packageName, true));
				}
				((TriCheckBox)ViewFinder.get(convertView, R.id.tc_item_check)).
						setCheckStatus(item.checkStatus ? 1 : 3);
			}
			((TriCheckBox)ViewFinder.get(convertView, R.id.tc_item_check)).setTag(position);
			return convertView;
		}
	}

	/**
	 * Shows the clean queue, shrinking as each finished item is removed.
	 */
	private class JunkListAdapter extends BaseAdapter {
		@Override
		public int getCount() {
			return JunkCleanActivity.this.pendingCleanItems.size();
		}

		@Override
		public Object getItem(int position) {
			return JunkCleanActivity.this.pendingCleanItems.get(position);
		}

		@Override
		public long getItemId(int position) {
			return (long) position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			if (convertView == null) {
				convertView = LayoutInflater.from(JunkCleanActivity.this).inflate(R.layout.item_junk, null);
				FontUtils.setFontTypeTransation(convertView, new int[]{R.id.list_view_title});
			}
			JunkListModel data = ((ItemNode<JunkListModel>) getItem(position)).getContent();
			// Cache entries use their stored name; others resolve name and icon from the package.
			if (data.mJunkType == JunkScanManager.TYPE_CACHE) {
				((ImageView)ViewFinder.get(convertView, R.id.item_list_view_icon)).
						setImageResource(R.drawable.cache_file);
				((TextView)ViewFinder.get(convertView, R.id.list_view_title)).
						setText(data.appName);
			} else {
				((ImageView)ViewFinder.get(convertView, R.id.item_list_view_icon)).
						setImageDrawable(PackageUtils.getPackageIcon(data.packageName));
				((TextView)ViewFinder.get(convertView, R.id.list_view_title)).
						setText(PackageUtils.getNameByPackage(data.packageName));
			}
			((TextView)ViewFinder.get(convertView, R.id.tv_section_size)).setText(
					NumberFormatUtils.formatFileSize(JunkCleanActivity.this, data.size, true, "0B"));
			return convertView;
		}
	}

	/**
	 * Items consumed one per tick by scanPathTask while the scan path display runs.
	 */
	public List<ItemNode<JunkListModel>> displayedItems = new ArrayList<ItemNode<JunkListModel>>();
	Runnable scanPathTask = new Runnable() {
		// Each tick drops the head on the UI thread and cancels its own schedule once the list is
		// empty.
		public void run() {
			 TaskScheduler.runOnUiThread(new  Runnable() {
				public void run() {
					if (JunkCleanActivity.this.displayedItems.size() == 0) {
						TaskScheduler.removeScheduledTask(scanPathTask);
					} else {
						JunkCleanActivity.this.displayedItems.remove(0);
					}
				}
			 });
		}
	};

	/**
	 * True schedules the ticker with no delay at a 100 ms rate; false cancels it and empties the
	 * list; any exception is only printed.
	 */
	public void showScanPath(boolean bShow) {
		try {
			if (bShow) {
				TaskScheduler
						.scheduleTaskAtFixedRateIgnoringTaskRunningTime(
								0, 100, scanPathTask);
			} else {
				TaskScheduler.removeScheduledTask(this.scanPathTask);
				displayedItems.clear();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

	}
}
