/*
 * Shows installed apps that have a launch screen in three collapsible groups and lets the user
 * lock or unlock each one, behind a password and, on Lollipop and later, the usage-stats
 * permission. onCreate builds the views and adapters, then either opens the password panel through
 * checkAccess or loads the apps at once. loadApps starts a background scan that posts one
 * AppScannedEvent per package and then a ScanCompleteEvent; the main-thread handlers batch these
 * into the lists and redraw through updateUI. Lock toggles go through AppListAdapter.toggleLock,
 * which updates lockerAppList at once and saves to LockerAppStore on a background task.
 * fromLockerCard, pendingPackage and importAppList keep a requested lock or import alive across
 * the permission screen and the password panel.
 */
package deep.super_.guardian.activity;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.os.Build;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.nigcksi.adservice.R;

import deep.antivirus.guardian.settings.FontUtils;
import deep.antivirus.guardian.settings.PackageInfoProvider;
import deep.antivirus.guardian.settings.PermissionUtils;
import deep.super_.guardian.app.ApplicationEx;
import deep.super_.guardian.childlock.ChildLockerHelper;
import deep.super_.guardian.childlock.ChildLockerHelper.InputType;
import deep.super_.guardian.childlock.ChildLockerHelper.LockMode;
import deep.super_.guardian.model.store.IllegalAccessStore;
import deep.super_.guardian.model.store.LockerAppStore;
import deep.super_.guardian.model.event.AppScannedEvent;
import deep.super_.guardian.model.event.AppScannedEvent.AppType;
import deep.super_.guardian.model.event.IllegalAccessUpdateEvent;
import deep.super_.guardian.model.event.LockerChangedEvent;
import deep.super_.guardian.model.event.ScanCompleteEvent;
import deep.super_.guardian.model.event.ShowSettingsEvent;
import deep.super_.guardian.model.pojo.IllegalAccessInfo;
import deep.super_.guardian.util.LayoutSizes;
import deep.super_.guardian.util.NumberFormatUtils;
import deep.super_.guardian.util.PackageUtils;
import deep.super_.guardian.util.ScreenUtils;
import deep.super_.guardian.util.StatisticsLogger;
import deep.super_.guardian.util.StringUtils;
import deep.super_.guardian.view.ListViewForScrollView;
import deep.super_.guardian.view.ViewFinder;
import deep.super_.guardian.view.dialog.AppActionDialog;
import deep.super_.guardian.task.TaskScheduler;
import deep.super_.guardian.log.Logger;

import de.greenrobot.event.EventBus;

import thirdparty.locker.util.LockerResources;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * 锁定应用界面
 */
public class ChildLockerActivity extends LocalizedActivity implements View.OnClickListener, ChildLockerHelper.PasswordHideListener, AppActionDialog.EmailSetListener{
	/**
	 * Formats the newest illegal-access timestamp that bindView shows under an app row.
	 */
	private static final DateFormat dateFormat = new SimpleDateFormat(
			"yyyy-MM-dd HH:mm:ss");

	/**
	 * Filled by flushPending with scanned packages that appear in LayoutSizes.systemPackages.
	 */
	private List<String> userApps;
	/**
	 * Buffer of scanned package names not yet sorted into a group; emptied by flushPending.
	 */
	private List<String> pendingPackages;
	/**
	 * Gets only the four package names matched in the AppScannedEvent handler.
	 */
	private List<String> systemApps;
	/**
	 * Gets every scanned package that is neither in systemApps nor in LayoutSizes.systemPackages.
	 */
	private List<String> otherApps;
	/**
	 * Counts packages added to pendingPackages since the last flush; flushPending resets it to
	 * zero.
	 */
	private int pendingCount;
	/**
	 * Replaced in scanApps by max(count / 30, 5), so 240 packages give 8 and a scan causes about
	 * 30 redraws.
	 */
	private int batchSize = 5;
	/**
	 * Dedups AppScannedEvent by package name; names are added at flush time and cleared when
	 * loadApps rescans.
	 */
	Set<String> scannedPackages = new HashSet<String>();
	private ChildLockerHelper helper;

	private EditText searchInput;

	private ListViewForScrollView userListView;
	private ListViewForScrollView systemListView;
	private ListViewForScrollView otherListView;

	private AppListAdapter userAdapter;
	private AppListAdapter systemAdapter;
	private AppListAdapter otherAdapter;

	private AppComparator appComparator;

	/**
	 * Guards illegalAccessInfos and updateLastAccess, which run both from loadApps on the UI
	 * thread and from the async event handler.
	 */
	private Object illegalLock = new Object();
	private List<IllegalAccessInfo> illegalAccessInfos;
	/**
	 * Maps each package to its newest illegal-access timestamp; it is a concurrent map because the
	 * async handler writes it while bindView reads it.
	 */
	private ConcurrentHashMap<String, Long> lastAccessTimes = new ConcurrentHashMap<String, Long>();
	private int updateCount = 0;
	/**
	 * Current filter text, already lowercased; the empty string means no filter.
	 */
	private String searchText = "";
	/**
	 * Once true, loadApps skips rescanning, and typing in the search box redraws the groups.
	 */
	private boolean dataLoaded = false;
	/**
	 * For these three flags, true means the matching list is hidden, because changeViewVisable
	 * hides the list when the flag is false and then sets it.
	 */
	private AtomicBoolean userExpanded = new AtomicBoolean(false);
	private AtomicBoolean systemExpanded = new AtomicBoolean(false);
	private AtomicBoolean otherExpanded = new AtomicBoolean(false);
	/**
	 * Package whose lock toggle waits for the permission or for a password to be set; null means
	 * nothing is waiting.
	 */
	private String pendingPackage;
	/**
	 * In-memory set of locked packages; bindView and AppComparator read it and toggleLock changes
	 * it before anything is saved.
	 */
	private List<String> lockerAppList;
	private Dialog guideDialog;

	/**
	 * Set when the card extra is present; while true, the packages in importAppList are toggled
	 * once the permission and a password are in place.
	 */
	private AtomicBoolean fromLockerCard = new AtomicBoolean(false);
	/**
	 * Set after the import loop has run, so the delayed task in the guide_button case does not
	 * turn the card flow back on.
	 */
	private AtomicBoolean importFinished = new AtomicBoolean(false);
	private Button guideButton;
	/**
	 * Replaced in onCreate by the intent extra, so it is null when that extra is absent.
	 */
	private ArrayList<String> importAppList;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.deep_childlocker);
        this.application = ApplicationEx.getInstance();
        // 初始化变量
		this.userApps = new ArrayList<String>();
		this.systemApps = new ArrayList<String>();
		this.otherApps = new ArrayList<String>();
		this.pendingPackages = new ArrayList<String>();
		this.lockerAppList = new ArrayList<String>();
		this.appComparator = new AppComparator();
		importAppList = new ArrayList<String>();

		// Loaded before initViews so that the first bind and sort already see the saved locks.
		lockerAppList = LockerAppStore.getLockerAppList();
		// Registers before the scan starts so that no scan event is missed; the check avoids a
		// second registration, which EventBus rejects.
		if (!EventBus.getDefault().isRegistered(this)) {
	     	 EventBus.getDefault().register(this);
		}
	    // Must come before checkAccess, which uses the helper created in initViews.
	    initViews();
        this.bindClickListeners();
		// 检查权限
		if (!checkAccess()) {
			this.loadApps();
		}

		Intent intent = getIntent();
		importAppList = intent.getStringArrayListExtra("showImportAppList");
		if(intent.getBooleanExtra("comeFromlockerCard", false)){
			lockerAppList = LockerAppStore.getLockerAppList();
			fromLockerCard.set(true);
			// With a password already saved, the dialog opens only when the main-card extra asks
			// for it; without one, it always opens.
			if (ChildLockerHelper.isPasswordStored(this)) {
				if (intent.getBooleanExtra("main_cardview_open_guide_dialog",false)){
					showImportDialog();
				}
			} else {
				showImportDialog();
			}
		}
	}

	/**
	 * Builds the bottom dialog that previews the apps to import; its button is handled in the
	 * guide_button case of onClick.
	 */
	private void showImportDialog() {
		View view = this.getLayoutInflater().inflate(
				R.layout.import_from_locker_dialog, null);
		FontUtils.setFontTypeTransation(view,
				new int[]{R.id.guide_title_text, R.id.guide_detail_text});
		guideButton = (Button) view.findViewById(R.id.guide_button);
		LinearLayout appLayout = (LinearLayout) view.findViewById(R.id.guide_app_layout);

		// More than four apps shows three icons plus a filler image, so 6 apps give 3 icons and 1
		// filler; four or fewer shows them all.
		for (int i = 0; i < (importAppList.size() > 4 ? 3 : importAppList.size()); i++) {
			View childView = this.getLayoutInflater().inflate(R.layout.import_dialog_item, null);
			// An inflated view with no parent is its own root, so this is the item's
			// RelativeLayout, and its first child is the icon.
			RelativeLayout relativeLayout = (RelativeLayout) childView.getRootView();
			ImageView appIcon = (ImageView) relativeLayout.getChildAt(0);
			appIcon.setImageBitmap(PackageUtils.getPackageBitmapIcon(importAppList.get(i)));
			LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(ScreenUtils.dp2Px(40), ScreenUtils.dp2Px(40));
			lp.rightMargin = ScreenUtils.dp2Px(24);
			relativeLayout.setLayoutParams(lp);
			appLayout.addView(relativeLayout);
		}
		if(importAppList.size()>4){
			ImageView appIcon = new ImageView(ApplicationEx.getInstance());
			appIcon.setBackgroundResource(R.drawable.image_and_view_vertical_space);
			LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(ScreenUtils.dp2Px(40), ScreenUtils.dp2Px(40));
			lp.rightMargin = ScreenUtils.dp2Px(24);
			appIcon.setLayoutParams(lp);
			appLayout.addView(appIcon);
		}
		guideDialog = new Dialog(this, R.style.guide_dialog);
		guideDialog.setCanceledOnTouchOutside(true);
		guideDialog.setContentView(view);
		// Dismissing clears the card flow; the guide_button case relies on this and restores the
		// flag 500 ms later.
		guideDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
			@Override
			public void onDismiss(DialogInterface dialog) {
				fromLockerCard.set(false);
			}
		});
		guideDialog.getWindow().setWindowAnimations(R.style.push_bottom_inout);
		guideDialog.show();
		guideButton.setOnClickListener(this);
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	@Override
	public void onBackPressed() {
		// In change-password mode, back closes the panel and its logo instead of leaving the
		// screen.
		if (this.helper != null) {
			if (helper.currentMode() == LockMode.CHANGE_PASSWORD) {
				// hide the password input panel
				this.helper.hidePasswordView();
				this.findViewById(R.id.logo_container).setVisibility(View.GONE);
				return;
			}
		}

		// The first back press only removes focus from the search box; the next one finishes the
		// activity.
		if (this.searchInput.isFocused()) {
			// clear the edittext's focus
			this.searchInput.clearFocus();
		} else {
			this.finish();
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (EventBus.getDefault().isRegistered(this)) {
			EventBus.getDefault().unregister(this);
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		try {
			// Treated as the return from the usage-access request: the result code is ignored and
			// the permission is read again.
			if (4096 == requestCode) {
				if (fromLockerCard.get()) {
					if (PermissionUtils.isStatAccessPermissionAllow(this, false)) {
						if (ChildLockerHelper.isPasswordStored(this)) {
							// Every imported package is toggled through userAdapter, and the list
							// is redrawn once per package.
							for (int i = 0; i < importAppList.size(); i++) {
								this.userAdapter.toggleLock(importAppList.get(i));
								this.userAdapter.notifyDataSetChanged();
							}
							fromLockerCard.set(false);
						}else {
							// With no password yet, the set panel opens; fromLockerCard stays
							// true, so onPasswordViewHide completes the import afterwards.
							StatisticsLogger.logEvent("应用锁-授权-成功");
							this.showPasswordView(LockMode.SET_PASSWORD);
						}
					}else {
						fromLockerCard.set(false);
					}
				} else {
					if (PermissionUtils.isStatAccessPermissionAllow(this, false)
							&& this.pendingPackage != null) {
						if (ChildLockerHelper.isPasswordStored(this)) {
							if (!StringUtils.isEmpty(pendingPackage)) {
								// The adapter choice only decides which row refreshItem redraws;
								// the lock state itself lives in the shared lockerAppList.
								if (this.userAdapter.packages.contains(pendingPackage)) {
									this.userAdapter.toggleLock(pendingPackage);
								} else{
									this.otherAdapter.toggleLock(pendingPackage);
								}
							}
							// Cleared only when a password exists; otherwise the package survives
							// until onPasswordViewHide handles it.
							this.pendingPackage = null;
						} else {
							StatisticsLogger.logEvent("应用锁-授权-成功");
							this.showPasswordView(LockMode.SET_PASSWORD);
							
						}
						EventBus.getDefault().post(new LockerChangedEvent());
					}			
				}
				return;
			}

			// 重设密码
			if (8192 == requestCode) {
				// 修改密码
				if (1 == resultCode) {
					showPasswordView(ChildLockerHelper.LockMode.CHANGE_PASSWORD);
				}

				return;
			}

		} catch (Exception e) {
			// Any failure here is logged and swallowed, so the activity keeps running.
			Logger.error(e);
		}
	}
	
	private void showPasswordView(LockMode mode) {
		// Resetting viewsLoaded makes the helper rebuild its input views; the lockmode icon
		// follows the current inputMode with the same mapping as the lockmode click.
		ChildLockerHelper.viewsLoaded = false;
		if (InputType.DIGITS4 == ChildLockerHelper.inputMode) {
			this.findViewById(ImageView.class, R.id.lockmode).setBackgroundResource(R.drawable.create_pattern);
		} else {
			this.findViewById(ImageView.class, R.id.lockmode).setBackgroundResource(R.drawable.click_change_number);
		}
		this.helper.showPasswordView(mode);
	}

    public void onContainerClicked(View button) {
        this.searchInput.clearFocus();
    }

    /**
     * Called by the helper after the password panel closes; loadApps does nothing further if the
     * data is already loaded.
     */
    @Override
    public void onPasswordViewHide() {
    	findViewById(R.id.menu).setVisibility(View.VISIBLE);
    	
    	// 加载应用
		this.loadApps();
		if (fromLockerCard.get()) {
			if (ChildLockerHelper.isPasswordStored(this)) {
				for (int i = 0; i < importAppList.size(); i++) {
					this.userAdapter.toggleLock(importAppList.get(i));
					this.userAdapter.notifyDataSetChanged();
				}
				importFinished.set(true);
				fromLockerCard.set(false);
			}
			// While the card flow is active, this call never changes pendingPackage; it only
			// reopens the set panel before Lollipop or checks the permission.
			this.checkStatAccess("");
		}else {
			if ( this.pendingPackage!=null
					&& ChildLockerHelper.isPasswordStored(this)) {
				// A waiting package is routed by whichever adapter currently lists it, and only
				// once a password exists.
				if (this.userAdapter.packages.contains(pendingPackage)) {
					this.userAdapter.toggleLock(pendingPackage);
				}else if(this.systemAdapter.packages.contains(pendingPackage)){
					// A system app is locked directly only when a lock email is stored. Otherwise
					// the email dialog is shown and onEmailSetSuc does the toggle.
					if (StringUtils.isEmpty(new LockerResources(ApplicationEx.getInstance()).getString(R.string.lock_email))) {
						AppActionDialog appActionDialog = new AppActionDialog(this);
						appActionDialog.setCanceledOnTouchOutside(true);
						appActionDialog.setData(this.pendingPackage);
						appActionDialog.setListener(this);
						appActionDialog.getWindow().clearFlags(
								WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
								| WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM);
						appActionDialog.getWindow().setSoftInputMode(
								WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
						appActionDialog.show();
					}else {	
						this.systemAdapter.toggleLock(pendingPackage);
					}
				} else{
					this.otherAdapter.toggleLock(pendingPackage);
				}
				// Cleared even when the dialog is shown, because the dialog carries the package
				// itself.
				this.pendingPackage = null;
			}
				// 检查权限
				this.checkStatAccess("");
		}
    }

    @Override
    public void onClick(View view) {
    	switch (view.getId()) {
		case R.id.lockmode:
			// 切换输入模式
			Log.d("pwd", "switch input panel.");
			// Flips the static input mode shared with the helper, rebuilds the views, then
			// redisplays the panel in change mode or set mode depending on whether a password is
			// saved.
			if (InputType.DIGITS4 == ChildLockerHelper.inputMode) {
				ChildLockerHelper.inputMode = InputType.PATTERN;
			} else {
				ChildLockerHelper.inputMode = InputType.DIGITS4;
			}
			ChildLockerHelper.viewsLoaded = false;
			if (InputType.DIGITS4 == ChildLockerHelper.inputMode) {
				this.findViewById(ImageView.class, R.id.lockmode).setBackgroundResource(R.drawable.create_pattern);
			} else{
				this.findViewById(ImageView.class, R.id.lockmode).setBackgroundResource(R.drawable.click_change_number);
			}
			this.helper.showPasswordView(ChildLockerHelper.isPasswordStored(this) ? LockMode.CHANGE_PASSWORD : LockMode.SET_PASSWORD);
			break;

		case R.id.container_userapps:
			// Each header toggles its own list, arrow and flag; see changeViewVisable.
			this.changeViewVisable(userListView,
					(ImageView)this.findViewById(R.id.imgarrow1), this.userExpanded);
			break;
			
		case R.id.container_system:
			Log.d("pwd", "system clicked.");
			this.changeViewVisable(systemListView,
					(ImageView)this.findViewById(R.id.imgarrow2), this.systemExpanded);
			break;

		case R.id.container_otherapps:
			Log.d("pwd", "otherapps clicked.");
			this.changeViewVisable(otherListView,
					(ImageView)this.findViewById(R.id.imgarrow3), this.otherExpanded);
			break;
			
		case R.id.menu:
			// 点击菜单按钮
			this.onMenuClicked(view);
			break;
		case R.id.guide_button:
			//检查权限
			boolean isActionUsageAccessGranted = checkStatAccess("");
			// 权限打开后，且解锁界面关闭后更新视图
			if (isActionUsageAccessGranted) {
				Intent intent = getIntent();
				// The extra on the launching intent decides whether an existing password allows
				// the import to run right away.
				if (intent.getBooleanExtra("main_cardview_open_guide_dialog",false)) {
					if (ChildLockerHelper.isPasswordStored(this)) {
						for (int i = 0; i < importAppList.size(); i++) {
							this.userAdapter.toggleLock(importAppList.get(i));
							this.userAdapter.notifyDataSetChanged();
						}
						importFinished.set(true);
						fromLockerCard.set(false);
					}else {
						// Without a password, the set panel opens first and onPasswordViewHide
						// runs the import.
						this.showPasswordView(LockMode.SET_PASSWORD);
					}
				}else {
					this.showPasswordView(LockMode.SET_PASSWORD);
				}
			} else {
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
					StatisticsLogger.logEvent("应用锁-授权");
					PermissionUtils.requestStatAccessPermission(this);
					// ShowSettingsEvent is posted 500 ms after the permission request starts.
					TaskScheduler.scheduleTaskOnUiThread(500, new Runnable() {
						@Override
						public void run() {
							EventBus.getDefault().post(new ShowSettingsEvent());
						}
					});
				}
			}
			// Dismissing fires the OnDismissListener, which clears fromLockerCard. The delayed
			// task below sets it back unless the apps were imported here, so a later
			// onActivityResult or onPasswordViewHide still takes the import path. Keep dismiss
			// before this scheduling.
			guideDialog.dismiss();
			TaskScheduler.scheduleTaskOnUiThread(
					500, new Runnable() {
						@Override
						public void run() {
							fromLockerCard.set(!importFinished.get());
						}
					});
			break;

		default:
			break;
		}
    }

    // 进入菜单
    public void onMenuClicked(View button) {
		Intent intent = new Intent(this, ChildLockerMenuActivity.class);
		// The request code 8192 is matched in onActivityResult to reopen the change-password
		// panel.
		this.startActivityForResult(intent, 8192);
    }

    private void initViews() {
        this.searchInput = (EditText)this.findViewById(R.id.searchbox);

        this.userListView = (ListViewForScrollView)this.findViewById(R.id.userapps);
        this.otherListView = (ListViewForScrollView)this.findViewById(R.id.otherapps);
        this.systemListView = (ListViewForScrollView)this.findViewById(R.id.systemapps);
        // 修改字体
        FontUtils.setFontTypeTransation(
        		this.getWindow().getDecorView(), new int[]{ R.id.condor_text, R.id.userapps_text, R.id.otherapps_text, R.id.systemapps_text});

		// With no search text, each adapter shares its source list; once a search runs,
		// filterBySearch gives it a copy, which later scan results do not reach until the text
		// changes again.
		this.userAdapter = new AppListAdapter(this, this.userListView, userApps, AppListAdapter.LIST_TYPE_USER);
        this.userListView.setAdapter(this.userAdapter);

		this.otherAdapter = new AppListAdapter(this, this.otherListView, otherApps, AppListAdapter.LIST_TYPE_OTHER);
        this.otherListView.setAdapter(this.otherAdapter);

		this.systemAdapter = new AppListAdapter(this, this.systemListView, systemApps, AppListAdapter.LIST_TYPE_SYSTEM);
        this.systemListView.setAdapter(this.systemAdapter);

		// Created here because checkAccess and showPasswordView both need it.
		this.helper = new ChildLockerHelper(this, this);

        // 设置title
        this.setPageTitle(R.string.title_childlocker);
        // 显示菜单按钮
        this.findViewById(ImageView.class, R.id.menu).setBackgroundResource(R.drawable.selector_disney_setting_btn_bg);

		this.searchInput.addTextChangedListener(new TextWatcher() {
			@Override
			public void beforeTextChanged(CharSequence sequence, int start, int before, int count) {
			}

			@Override
			public void onTextChanged(CharSequence sequence, int start, int before, int count) {
				// Concatenating with "" turns the CharSequence into a String; it is lowercased to
				// match the lowercased app names in filterBySearch.
				searchText = (sequence + "").toLowerCase();

				userAdapter.packages = filterBySearch(userApps);
				otherAdapter.packages = filterBySearch(otherApps);
				systemAdapter.packages = filterBySearch(systemApps);

				// Before loading, all lists are empty and updateUI would hide every group.
				if (dataLoaded) {
					updateUI();
				}
			}

			@Override
			public void afterTextChanged(Editable sequence) {
			}
		});
    }

    private void bindClickListeners() {
		// guide_button is not bound here; showImportDialog sets its listener.
		this.bindClicks(new int[] { R.id.menu, R.id.lockmode, R.id.container_otherapps, R.id.container_userapps, R.id.container_system }, this);
    }

    /**
     * Returns true when the password panel was shown, which tells onCreate to wait; LOG_IN passes
     * on the helper's own result, and the set-password branch keeps true.
     */
    private boolean checkAccess() {
		boolean result = true;

		// 是否输入过用户密码
		if (ChildLockerHelper.isPasswordStored(this)) {
			// 需要输入密码
			Log.d("pwd", "password isn't empty, have to log in...");
			result = this.helper.showPasswordView(ChildLockerHelper.LockMode.LOG_IN);
		} else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT
				&& PermissionUtils.isStatAccessPermissionAllow(this, true)) {
			// 设置密码
			this.helper.showPasswordView(ChildLockerHelper.LockMode.SET_PASSWORD);
		} else {
			result = false;
		}

		return result;
    }

    /**
     * Keeps packages whose cached app name contains searchText, ignoring case, so "cam" keeps
     * "Camera"; an empty search returns the same list instance, not a copy.
     */
    private List<String> filterBySearch(List<String> packageNames) {
    	if (!StringUtils.isEmpty(this.searchText)) {
    		List<String> filteredApps = new ArrayList<String>();

    		for (String packageName : packageNames) {
    			String appName = PackageInfoProvider.getInstance().getAppNameFromCache(packageName);
    			if (appName.toLowerCase().contains(this.searchText)) {
    				filteredApps.add(packageName);
    			}
    		}

    		return filteredApps;
    	}

    	return packageNames;
    }

    /**
     * Returns true when a lock toggle may go ahead. Before Lollipop only a saved password is
     * checked; from Lollipop on, only the usage permission is checked.
     */
    private boolean checkStatAccess(String newLockApp) {
    	boolean result = true;

		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
			// 校验密码
			if (!ChildLockerHelper.isPasswordStored(this)) {
				if (!fromLockerCard.get()) {
					// Outside the card flow, the clicked package is kept so onPasswordViewHide can
					// lock it after the password is set.
					this.pendingPackage = newLockApp;
				}
				this.showPasswordView(LockMode.SET_PASSWORD);
				result = false;
			}
		} else {
			// Android 5.0 以后的检查用量权限
			if (!PermissionUtils.isStatAccessPermissionAllow(this, true)) {
				if (fromLockerCard.get()) {
					// In the card flow, false is returned without opening the permission screen;
					// the caller requests the permission itself.
					result = false;
				}else {
					// The usage event is logged inside its own start and end session.
					StatisticsLogger.onStartSession(ApplicationEx.getInstance());
					StatisticsLogger.logEvent("应用锁-授权");
					StatisticsLogger.onEndSession(ApplicationEx.getInstance());
					PermissionUtils.requestStatAccessPermission(this);
					// 未获取到用量权限
					result = false;
				}
			}
		}

		return result;
    }

    private void loadApps() {
		// 显示菜单按钮
		if (ChildLockerHelper.isPasswordStored(this)) {
			// Runs on every call when a password exists, even if the data is already loaded.
			this.findViewById(R.id.menu).setVisibility(View.VISIBLE);
			EventBus.getDefault().post(new LockerChangedEvent());
		}

		// Runs once per activity instance: it clears the groups, reloads the locks and access
		// history, and starts the scan.
		if (!this.dataLoaded) {
			this.scannedPackages.clear();
			this.userApps.clear();
			this.otherApps.clear();
			this.systemApps.clear();
			this.lockerAppList = LockerAppStore.getLockerAppList();
			synchronized (this.illegalLock) {
				this.illegalAccessInfos = IllegalAccessStore
						.getIllegalAccessInfoList();

				this.updateLastAccess();
			}

			// The scan is asynchronous, so dataLoaded is already true before any result arrives.
			this.scanApps();

			this.dataLoaded = true;
		} 
	}

    private void updateUI() {
    	Logger.d("ChildLockerActivity", "updateUI start");
    	// Each group is hidden when its adapter list is empty; otherwise it is sorted in place
    	// (locked first, then by name) and its count is shown.
    	if (this.userAdapter.packages.size() == 0) {
    		this.findViewById(R.id.container_userapps).setVisibility(View.GONE);
    	} else {
    		this.findViewById(R.id.container_userapps).setVisibility(View.VISIBLE);
        	Collections.sort(this.userAdapter.packages, this.appComparator);
        	this.findViewById(TextView.class, R.id.count1).setText(NumberFormatUtils.formatLocaleInteger(this.userAdapter.packages.size()));
    	}
    	this.userAdapter.notifyDataSetChanged();

    	if (this.otherAdapter.packages.size() == 0) {
    		this.findViewById(R.id.container_otherapps).setVisibility(View.GONE);
    	} else {
    		this.findViewById(R.id.container_otherapps).setVisibility(View.VISIBLE);
    		Collections.sort(this.otherAdapter.packages, this.appComparator);
    		this.findViewById(TextView.class, R.id.count3).setText(NumberFormatUtils.formatLocaleInteger(this.otherAdapter.packages.size()));
    	}

    	if (this.systemAdapter.packages.size() == 0) {
    		this.findViewById(R.id.container_system).setVisibility(View.GONE);
    	} else {
    		this.findViewById(R.id.container_system).setVisibility(View.VISIBLE);
    		Collections.sort(this.systemAdapter.packages, this.appComparator);
    		this.findViewById(TextView.class, R.id.count2).setText(NumberFormatUtils.formatLocaleInteger(this.systemAdapter.packages.size()));
    	}

    	this.otherAdapter.notifyDataSetChanged();
    	this.systemAdapter.notifyDataSetChanged();
    	this.updateCount = 0;

    	Logger.d("ChildLockerActivity", "updateUI end");
    }

    private void updateLastAccess() {
		// Keeps the largest timestamp per package, so entries (a,100), (a,250), (a,180) leave 250;
		// packages are never removed from the map.
		for (IllegalAccessInfo illegalAccessInfo : this.illegalAccessInfos) {
			if (this.lastAccessTimes.containsKey(illegalAccessInfo.packageName)) {
				long lastAccessTime = this.lastAccessTimes
						.get(illegalAccessInfo.packageName);
				if (illegalAccessInfo.timeStamp > lastAccessTime) {
					this.lastAccessTimes.put(illegalAccessInfo.packageName,
							illegalAccessInfo.timeStamp);
				}
			} else {
				this.lastAccessTimes.put(illegalAccessInfo.packageName,
						illegalAccessInfo.timeStamp);
			}
		}
    }

	/**
	 * EventBus runs onEventAsync off the UI thread; rows are not redrawn here, so new times appear
	 * on the next bind.
	 */
	public void onEventAsync(IllegalAccessUpdateEvent event) {
		synchronized (this.illegalLock) {
			this.illegalAccessInfos = IllegalAccessStore.getIllegalAccessInfoList();
			this.updateLastAccess();
		}
	}

	public void onEventMainThread(AppScannedEvent event) {
		if (this.isFinishing()) {
			return;
		}

		if (!this.scannedPackages.contains(event.packageName)) {

			// Only these four system packages go to systemApps now; every other system package is
			// sorted with the rest in flushPending.
			if (event.type == AppType.SYS) {
				if(event.packageName.equals("com.android.systemui") || event.packageName.equals("com.android.dialer")
						|| event.packageName.equals("com.android.settings") || event.packageName.equals("com.android.packageinstaller")){
					this.systemApps.add(event.packageName);//将这四个系统应用放在系统应用列表中
				}
			}

			// 加入到缓存中
			this.pendingPackages.add(event.packageName);

			this.pendingCount ++;
			// With batchSize 5, every fifth new package flushes the buffer and redraws the lists.
			if (this.pendingCount >= this.batchSize) {
				this.flushPending();
				this.updateUI();
			}
		}
	}

	public void onEventMainThread(ScanCompleteEvent event) {
		if (this.isFinishing()) {
			return;
		}

		// Flushes the rest of the buffer, so 23 packages with batch size 5 give four flushes by
		// count and this one for the last three.
		if (this.pendingCount > 0) {
			this.flushPending();
			this.updateUI();
		}
	}

	private void flushPending() {
		for (int i = 0; i < this.pendingPackages.size(); i ++) {
			String packageName = this.pendingPackages.get(i);
			// Packages already in systemApps are only marked as scanned, so they never appear
			// twice.
			if (!this.systemApps.contains(packageName)) {
				if (LayoutSizes.systemPackages.contains(packageName)) {
					this.userApps.add(packageName);
				} else {
					this.otherApps.add(packageName);
					Log.d("app", packageName);
				}
			}
			this.scannedPackages.add(packageName);
		}
		this.pendingPackages.clear();
		this.pendingCount = 0;
	}

	/**
	 * 枚举应用列表
	 */
	private void scanApps() {
        // Runs on a TaskScheduler background task after 500 ms, and stops early once the activity
        // is finishing.
        TaskScheduler.schedule(500, new Runnable() {
            @Override
            public void run() {
	    		Logger.d("ChildLockerActivity", "start parseApps");
	            List<PackageInfo> packageInfos = PackageInfoProvider.getInstance().getPackageInfoList(false);
	            batchSize = Math.max(packageInfos.size() / 30, 5);
	        	for (int i = 0; i < packageInfos.size(); i ++) {
	        		// 如果已经关闭窗体了
					if (ChildLockerActivity.this.isFinishing()) {
						break;
					}
					final PackageInfo packageInfo = packageInfos.get(i);
					final String packageName = packageInfo.packageName;

					// 过滤掉没有启动界面的应用和自己
					if (getPackageManager().getLaunchIntentForPackage(packageInfo.packageName) == null
							|| packageInfo.packageName.equals(getPackageName())) {
						continue;
					}

		            // 插入到事件队列中
		            TaskScheduler.scheduleInQueue(new Runnable() {
		                @Override
		                public void run() {
		                    // The FLAG_SYSTEM bit of the application flags decides between the SYS
		                    // type and the NOTDECISION type.
		                    if ((packageInfo.applicationInfo.flags & (ApplicationInfo.FLAG_SYSTEM)) > 0) {
			                    EventBus.getDefault().post(new AppScannedEvent(packageName, AppType.SYS));
		                    } else {
			                    EventBus.getDefault().post(new AppScannedEvent(packageName, AppType.NOTDECISION));
		                    }
		                }
		            });
				}

	            TaskScheduler.scheduleInQueue(new Runnable() {
                    @Override
                    public void run() {
            			EventBus.getDefault().post(new ScanCompleteEvent());
                    }
                });

	    		Logger.d("ChildLockerActivity", "end parseApps");
		    }
		});
	}

	public void changeViewVisable(ListView listView, ImageView imgArrow, AtomicBoolean flag) {
		// A false flag hides the list and sets the arrow to 0 degrees; a true flag shows it at 180
		// degrees, and the flag is then inverted.
		if (!flag.get()) {
			listView.setVisibility(View.GONE);

			imgArrow.setRotation(0);
			flag.set(true);
		} else {
			imgArrow.setRotation(180);

			listView.setVisibility(View.VISIBLE);
			flag.set(false);
		}
	}

	/**
	 * One adapter per group; packages may be swapped for a filtered copy, and listType only
	 * decides whether locking needs a lock email.
	 */
	private class AppListAdapter extends BaseAdapter {
		public static final int LIST_TYPE_USER = 1;
		public static final int LIST_TYPE_OTHER = 3;
		public static final int LIST_TYPE_SYSTEM = 2;

		private ListView listView;
		private List<String> packages;
		private int listType;

		public AppListAdapter(Context context, ListView listView, List<String> packages, int listType) {
			super();

			this.listView = listView;
			this.packages = packages;
			this.listType = listType;
		}

		/**
		 * Maps the data index straight to a child index of listView; if there is no child view at
		 * that index, the row is not redrawn here.
		 */
		private void refreshItem(String packageName) {
			int index = -1;

			for (int i = 0; i < this.packages.size(); i ++) {
				if (this.packages.get(i).equals(packageName)) {
					index = i;
					break;
				}
			}

			if (index != -1) {
				View view = this.listView.getChildAt(index);
				if (view != null) {
					this.bindView(view, index);
				}
			}
		}

		/**
		 * Changes lockerAppList and redraws the row at once; saving to the store and posting
		 * LockerChangedEvent run on a TaskScheduler task. isLocked means the app was locked and is
		 * now removed.
		 */
		private void toggleLock(final String packageName) {
			boolean isLocked = false;

			if (ChildLockerActivity.this.lockerAppList.contains(packageName)) {
				ChildLockerActivity.this.lockerAppList.remove(packageName);
				isLocked = true;
			} else {
				ChildLockerActivity.this.lockerAppList.add(packageName);
				StatisticsLogger.logEvent("应用锁-加锁成功");
			}

			this.refreshItem(packageName);

			final boolean locked = isLocked;
			TaskScheduler.run(new Runnable() {
				@Override
				public void run() {
					if (locked) {
						LockerAppStore.removeLockerApp(packageName);
					} else {
						LockerAppStore.addLockerApp(packageName);
					}
					EventBus.getDefault().post(new LockerChangedEvent());
				}
			});
		}

		private void bindView(View view, int index) {
			String packageName = this.packages.get(index);

			ImageView imgIcon = (ImageView) ViewFinder.get(view, R.id.appicon);
			imgIcon.setImageDrawable(PackageUtils.getPackageIcon(packageName));

			// 标题
			String title = PackageInfoProvider.getInstance()
					.getAppNameFromCache(packageName);
			((TextView) ViewFinder.get(view, R.id.apptitle)).setText(title);

			// 图标
			if (ChildLockerActivity.this.lockerAppList.contains(packageName)) {
				((ImageView) ViewFinder.get(view, R.id.app_lock))
						.setImageResource(R.drawable.ad_icon);
			} else {
				((ImageView) ViewFinder.get(view, R.id.app_lock))
						.setImageResource(R.drawable.blacklistchecked);
			}

			// A package with recorded illegal access shows its newest time; every other package
			// shows the description_finding text.
			if (ChildLockerActivity.this.lastAccessTimes
					.containsKey(packageName)) {
				// 描述
				String format = ChildLockerActivity.this.getResources()
						.getString(R.string.format_appsfound);
				String time = dateFormat.format(new Date(
						ChildLockerActivity.this.lastAccessTimes
								.get(packageName)));
				((TextView) (ViewFinder.get(view,
						R.id.appsfound)))
						.setText(String.format(format, time));
			} else {
				((TextView) (ViewFinder.get(view,
						R.id.appsfound)))
						.setText(R.string.description_finding);
			}
			((ImageView) ViewFinder.get(view, R.id.app_lock)).setTag(index);
		}

		@Override
		public int getCount() {
			// Reports zero rows while the activity is finishing, so the list stops binding.
			return ChildLockerActivity.this.isFinishing() ? 0 : this.packages.size();
		}

		@Override
		public Object getItem(int index) {
			return this.packages.get(index);
		}

		@Override
		public long getItemId(int index) {
			return index;
		}

		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {
			// Listeners are attached only when a row is first inflated; they read the index from
			// the tag, never from position.
			if (convertView == null) {
				convertView = ChildLockerActivity.this.getLayoutInflater().inflate(R.layout.applist_item, parent, false);
				FontUtils.setFontTypeTransation(convertView, new int[]{R.id.apptitle});
				((ImageView) ViewFinder.get(convertView, R.id.app_lock))
						.setOnClickListener(new View.OnClickListener() {
							@Override
							public void onClick(View view) {
								int index = (Integer) view.getTag();

								// 点击加入或移除
								String packageName = AppListAdapter.this.packages.get(index);
								if (!ChildLockerActivity.this.lockerAppList.contains(packageName)) {
									StatisticsLogger.logEvent("应用锁-加锁");
								}

								// If access passes, a system-group app without a lock email opens
								// the email dialog, and any other app is toggled; if it fails on
								// Lollipop and later, the package waits for onActivityResult.
								if (ChildLockerActivity.this
										.checkStatAccess(packageName)) {
									String lockEmail = new LockerResources(ApplicationEx.getInstance()).getString(R.string.lock_email);
									// Locking from the system list needs a lock email. Without
									// one, the email dialog is shown and the toggle happens in
									// onEmailSetSuc.
									if (AppListAdapter.LIST_TYPE_SYSTEM == AppListAdapter.this.listType
											&& StringUtils.isEmpty(lockEmail)) {
										AppActionDialog appActionDialog = new AppActionDialog(
												ChildLockerActivity.this);
										appActionDialog
												.setCanceledOnTouchOutside(true);
										appActionDialog.setData(packageName);
										appActionDialog
												.setListener(ChildLockerActivity.this);
										appActionDialog
												.getWindow()
												.clearFlags(
														WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
																| WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM);
										appActionDialog
												.getWindow()
												.setSoftInputMode(
														WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
										appActionDialog.show();
									} else {
										AppListAdapter.this
												.toggleLock(packageName);
									}
								} else {
									// 缺少用量权限
									if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
										ChildLockerActivity.this.pendingPackage = packageName;
										TaskScheduler.scheduleTaskOnUiThread(500, new Runnable() {
											@Override
											public void run() {
												EventBus.getDefault().post(new ShowSettingsEvent());
											}
										});
									}
								}
							}
						});

				((FrameLayout) ViewFinder.get(convertView, R.id.lock_app_item)).setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						int index = (Integer) ((ImageView) ViewFinder.get(v, R.id.app_lock)).getTag();

						// 点击列表项
						String packageName = AppListAdapter.this.packages.get(index);
						if (ChildLockerActivity.this.lastAccessTimes.containsKey(packageName)) {
						}
					}
				});
			}

			this.bindView(convertView, position);

			return convertView;
		}
	}

	/**
	 * Sorts locked packages first, then by cached app name using String.compareTo, which is
	 * case-sensitive, so "Zoo" sorts before "apple"; a null name makes two packages equal.
	 */
	public class AppComparator implements Comparator<String> {

		@Override
		public int compare(String lp, String rp) {
			boolean leftLocked = ChildLockerActivity.this.lockerAppList.contains(lp);
			boolean rightLocked = ChildLockerActivity.this.lockerAppList.contains(rp);

			if (leftLocked || rightLocked) {
				if (leftLocked != rightLocked) {
					return leftLocked ? -1 : 1;
				}
			}

			String nameA = PackageInfoProvider.getInstance().getAppNameFromCache(lp);
			String nameB = PackageInfoProvider.getInstance().getAppNameFromCache(rp);

			if (lp != null && rp != null && nameA != null && nameB != null) {
				return nameA.compareTo(nameB);
			} else {
				return 0;
			}
		}
	}

	@Override
	public void onEmailSetSuc(String packageName) {
		// set email success
		this.systemAdapter.toggleLock(packageName);
	}

}
