/*
 * Shows a full-screen window over apps the user has chosen to lock, and removes it once the stored
 * passcode or pattern is entered. One instance listens on the event bus, where LockEvent names the
 * app now in front. On first use it inflates the lock layout and builds a passcode or pattern pad
 * for the configured lock type. It then adds or removes the overlay by checking that package
 * against the lock list and against lockedPackage. Wrong entries raise failCount and, past three,
 * show a countdown dialog, while an email path sends the stored secret to the saved address.
 */
package deep.antivirus.guardian.settings;

import android.content.Context;
import android.graphics.PixelFormat;
import android.graphics.drawable.Drawable;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;

import deep.super_.guardian.R;
import deep.super_.guardian.ad.AdManager;
import deep.super_.guardian.ad.AdViewConfig;
import deep.super_.guardian.app.ApplicationEx;
import deep.super_.guardian.model.store.IllegalAccessStore;
import deep.super_.guardian.model.store.LockerAppStore;
import deep.super_.guardian.model.event.ChargeStoppedEvent;
import deep.super_.guardian.model.event.EmailRequestEvent;
import deep.super_.guardian.model.event.EmailStatusEvent;
import deep.super_.guardian.model.event.LockEvent;
import deep.super_.guardian.model.event.LockerChangedEvent;
import deep.super_.guardian.model.event.PasswordChangedEvent;
import deep.super_.guardian.util.PackageUtils;
import deep.super_.guardian.util.MemoryUtils;
import deep.super_.guardian.util.ResourceUtils;
import deep.super_.guardian.util.ScreenUtils;
import deep.super_.guardian.util.StringUtils;
import deep.super_.guardian.view.ViewFinder;
import deep.super_.guardian.view.dialog.AppActionDialog;
import deep.super_.guardian.view.dialog.CountdownDialog;
import deep.super_.guardian.view.dialog.EmailDialog;
import deep.super_.guardian.task.TaskScheduler;
import de.greenrobot.event.EventBus;

import thirdparty.locker.util.LockOptions;
import thirdparty.locker.util.LockerImages;
import thirdparty.locker.util.LockerResources;
import thirdparty.locker.util.EmailSender;
import thirdparty.locker.view.PasswordDotText;
import thirdparty.locker.view.PasswordView;
import thirdparty.locker.view.PatternView;

import java.io.File;
import java.util.Arrays;
import java.util.List;

public class LockerOverlay implements View.OnKeyListener {
	private static LockerOverlay instance = null;
	/**
	 * Packages that should be covered. loadLockList replaces the whole list under lock, because
	 * the reload runs on a bus worker thread while LockEvent reads the list on the main thread.
	 */
	private List<String> lockedApps;
	private ApplicationEx app;
	/**
	 * Wrong entries since the overlay was last hidden; hideLockView resets it to zero.
	 */
	private int failCount;
	private Object lock = new Object();
	private WindowManager windowManager;
	private WindowManager.LayoutParams lockLayoutParams;
	private LinearLayout adPlaceholder, contentLayout, innerLayout;
	private LockerResources preferences;
	private LockOptions settings;
	private PasswordDotText passwordDotText;
	private ViewGroup container;
	private RelativeLayout lockView;
	private EmailDialog emailDialog;
	/**
	 * Time in milliseconds when hideLockView last removed the overlay.
	 */
	public long lastUnlockTime;
	/**
	 * Package the overlay currently covers, or empty while it is not attached. Empty versus
	 * non-empty decides whether hideLockView must run before the view is added again.
	 */
	private String lockedPackage = "";
	private AdManager adManager;
	private PasswordView passwordView;
	private PasswordListener passwordListener;
	private PatternView patternView;
	/**
	 * Wrong entries allowed before the countdown dialog appears, so the fourth wrong entry is the
	 * first to trigger it.
	 */
	private static final int MAX_FAILED = 3;

	/**
	 * Screen sides in pixels, taken once at construction; the landscape layout sizes the pad from
	 * them.
	 */
	private int shortSide;
	private int longSide;
	/**
	 * False until the first LockEvent builds the view and pad. PasswordChangedEvent sets it back
	 * to false, so the next LockEvent rebuilds the pad with the new settings.
	 */
	private boolean initialized = false;

	/**
	 * Registers on the bus before anything else so lock and email events arrive. The lock view
	 * itself is built later, on the first LockEvent.
	 */
	private LockerOverlay() {
		EventBus.getDefault().register(this);

		app = ApplicationEx.getInstance();
		windowManager = (WindowManager) app.getSystemService(Context.WINDOW_SERVICE);

		DisplayMetrics m = app.getResources().getDisplayMetrics();
		shortSide = Math.min(m.widthPixels, m.heightPixels);
		longSide = Math.max(m.widthPixels, m.heightPixels);

		settings = new LockOptions(app);
		preferences = new LockerResources(ApplicationEx.getInstance());
	}

	/**
	 * Double-checked creation: the outer check skips the monitor once an instance exists, and the
	 * inner check stops two threads that both saw null from constructing twice.
	 */
	public static LockerOverlay getInstance() {
		if (instance == null) {
			synchronized (LockerOverlay.class) {
				if (instance == null)
					instance = new LockerOverlay();
			}
		}
		return instance;
	}

	/**
	 * Swaps in a fresh list under the same monitor the LockEvent handler holds for its contains
	 * check.
	 */
	private void loadLockList() {
		synchronized (lock) {
			lockedApps = LockerAppStore.getLockerAppList();
		}
	}

	/**
	 * Runs on a bus worker thread, so reloading the list from the store after a change does not
	 * block the main thread.
	 */
	@SuppressWarnings("unused")
	public void onEventAsync(final LockerChangedEvent event) {
		loadLockList();
	}

	@SuppressWarnings("unused")
	public void onEventMainThread(PasswordChangedEvent event) {
		// Re-reads the lock type, secret and pad options. The visible pad stays as it was until
		// the next LockEvent rebuilds it.
		settings = new LockOptions(app);
		initialized = false;
	}

	private boolean unusedFlag = false;

	@SuppressWarnings("unused")
	public void onEventMainThread(ChargeStoppedEvent event) {
	}

	/**
	 * Main handler. For a locked package that is not already covered, it hides any overlay shown
	 * for another package, fills the header, sizes the pad for the current orientation and
	 * attaches the window. For an unlocked package it hides a showing overlay. For example,
	 * switching from locked app A straight to locked app B detaches and re-adds the view for B,
	 * while switching from A to an unlocked app only detaches it.
	 */
	public void onEventMainThread(final LockEvent event) {
		if (!initialized) {
			// The list must be loaded before the contains check further down reads it.
			loadLockList();

			if (null == lockView) {
				try {
					LayoutInflater inflater = (LayoutInflater) app.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
					// Inflated without a parent because it is attached to the window manager as
					// its own window.
					lockView = (RelativeLayout) inflater.inflate(R.layout.locker_main, null);
					lockView.setFocusableInTouchMode(true);

					AdView adView = (AdView) lockView.findViewById(R.id.ad_banner);
					AdRequest adRequest = new AdRequest.Builder().build();
					adView.loadAd(adRequest);

					// Wraps the lock view so the ad manager can place a second ad inside it. That
					// ad refreshes every 300000 ms, which is five minutes.
					adManager = new AdManager(new AdViewHolder(lockView, "",
							"ca-app-pub-0000000000000000/0000000000", 2, "", false));
					adManager.setRefreshInterval(300000L);
					adManager.refreshAD();

					contentLayout = (LinearLayout) lockView.findViewById(R.id.content_layout);
					innerLayout = (LinearLayout) lockView.findViewById(R.id.lockview_inner_layout);

					adPlaceholder = (LinearLayout) lockView.findViewById(R.id.lockview_ads_placeholder);
					// The send-email link only reveals the alert view; the request itself starts
					// when the alert is tapped.
					lockView.findViewById(R.id.lockview_sendemail).setOnClickListener(new View.OnClickListener() {

						@Override
						public void onClick(View v) {
							findLockViewById(R.id.content_alert_view).setVisibility(View.VISIBLE);
						}
					});

					findLockViewById(R.id.content_alert_view).setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							findLockViewById(R.id.content_alert_view).setVisibility(View.GONE);
							// With no saved address, a dialog opens over the lock window, made
							// focusable and with the keyboard shown so an address can be typed.
							// Otherwise the request goes through the bus to the EmailRequestEvent
							// handler.
							if(StringUtils.isEmpty(preferences.getString(R.string.setting_email_key))){
								AppActionDialog dialog = new AppActionDialog(app);
								dialog.setMode(AppActionDialog.DialogMode.COVER_VIEW);
								dialog.getWindow().setType(WindowManager.LayoutParams.TYPE_SYSTEM_ALERT);
								dialog.setCanceledOnTouchOutside(true);
								dialog.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
										| WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM);
								dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
								dialog.show();
							}else{
								EventBus.getDefault().post(new EmailRequestEvent(v));
							}
						}
					});
					// Tapping anywhere on the lock layout closes an open alert.
					findLockViewById(R.id.lock_view_layout).setOnClickListener(new View.OnClickListener() {

						@Override
						public void onClick(View v) {
							if (findLockViewById(R.id.content_alert_view).getVisibility() == View.VISIBLE) {
								findLockViewById(R.id.content_alert_view).setVisibility(View.GONE);
							}
						}
					});
					applyFonts();
				} catch (Exception e) {
				}

			}
			// 1 = passcode lock, 2 = pattern lock
			if (1 == settings.lockType)
				showPasswordLock();
			else if (2 == settings.lockType)
				showPatternLock();

			// Created once and reused for every addView: a full-screen, translucent, phone-type
			// window drawn above other apps.
			if (null == lockLayoutParams) {
				lockLayoutParams = new WindowManager.LayoutParams(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT,
					WindowManager.LayoutParams.TYPE_PHONE,
					WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL
					| WindowManager.LayoutParams.FLAG_FULLSCREEN
					| WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM
					| WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH,
					PixelFormat.TRANSLUCENT);

			}
			// Set only after the view and pad exist. A rebuild after a password change therefore
			// reuses lockView and lockLayoutParams and replaces only the pad.
			initialized = true;
		}
			// Three facts decide the action: inLockList means the package is locked, hasLocked
			// means the overlay already covers this package, and locked means the overlay covers
			// some package.
			final boolean inLockList, hasLocked, locked;
			synchronized (lock) {
				inLockList = lockedApps.contains(event.packageName);
			}
			hasLocked = lockedPackage.equals(event.packageName);
			locked = !lockedPackage.isEmpty();

			Log.d("locker", "inLockList = " + inLockList + ". event.packageName = " + event.packageName + ". hasLocked = " + hasLocked);
			if (inLockList) {
				// Skipping when the same package is already covered keeps the view from being
				// added to the window manager a second time while it is attached.
				if (!hasLocked) {
					if (locked) {
						// Detaching first also clears the typed digits and failCount before the
						// overlay is shown for the new package.
						hideLockView();
					}
					updateAppHeader(event.packageName);
					if (ScreenUtils.isScreenLandscap()) {
						contentLayout.setOrientation(LinearLayout.HORIZONTAL);
						contentLayout.setGravity(Gravity.CENTER_VERTICAL);

						LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) innerLayout.getLayoutParams();
						// In landscape the inner column and the pad each take half the long side,
						// and the pad takes four fifths of the short side. On a 1920 by 1080
						// screen that gives 960 wide and 864 high.
						lp.width = longSide / 2;
						innerLayout.setLayoutParams(lp);

						ViewGroup.LayoutParams params = container.getLayoutParams();
						params.width = longSide / 2;
						params.height = shortSide * 4 / 5;
						container.setLayoutParams(params);

						if (passwordDotText != null) {
							// The dots field is kept 100 px narrower than the column.
							passwordDotText.setWidth(lp.width - 100);
						}
					} else {
						try {
							contentLayout.setOrientation(LinearLayout.VERTICAL);
							contentLayout.setGravity(Gravity.CENTER_HORIZONTAL);

							LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) innerLayout.getLayoutParams();
							lp.width = LinearLayout.LayoutParams.MATCH_PARENT;
							lp.topMargin = 0;
							innerLayout.setLayoutParams(lp);
							ViewGroup.LayoutParams params = container.getLayoutParams();
							params.width = RelativeLayout.LayoutParams.MATCH_PARENT;
							// In portrait the pad fills the width and is 272 dp high, and the dots
							// field is 200 dp wide.
							params.height = ScreenUtils.dp2Px(272);
							container.setLayoutParams(params);

							if (passwordDotText != null) {
								passwordDotText.setWidth(ScreenUtils.dp2Px(200));
							}
						} catch (Exception e) {
						}
					}

					((TextView) findLockViewById(R.id.lockview_message)).setText(ResourceUtils.getString(R.string.lockerview_default_message));

					// The view is attached only after sizing. lockedPackage is recorded so that a
					// later LockEvent for the same package does nothing.
					windowManager.addView(lockView, lockLayoutParams);
					lockedPackage = event.packageName;
				}
			} else {
				if (locked) {
					hideLockView();
				}
			}
	}

	/**
	 * Puts the locked app's icon and label into both header slots. If either the icon or the label
	 * is missing, both slots fall back to this app's logo and name, so the header is never half
	 * filled.
	 */
	private void updateAppHeader(String lockedPackage) {
		Drawable icon = PackageUtils.getPackageIcon(lockedPackage);
		String label = PackageUtils.getNameByPackage(lockedPackage);
		if (null != icon && !StringUtils.isEmpty(label)) {
			((ImageView) ViewFinder.get(lockView, R.id.headLable)).setImageDrawable(icon);
			((ImageView) ViewFinder.get(lockView, R.id.realHeadLable)).setImageDrawable(icon);
			((TextView) ViewFinder.get(lockView, R.id.appNameLabel)).setText(label);
			((TextView) ViewFinder.get(lockView, R.id.realAppNameLabel)).setText(label);
		} else {
			((ImageView) ViewFinder.get(lockView, R.id.headLable)).setImageResource(R.drawable.lock_logo);
			((ImageView) ViewFinder.get(lockView, R.id.realHeadLable)).setImageResource(R.drawable.lock_logo);

			((TextView) ViewFinder.get(lockView, R.id.appNameLabel)).setText(R.string.app_name);
			((TextView) ViewFinder.get(lockView, R.id.realAppNameLabel)).setText(R.string.app_name);
		}
	}

	/**
	 * Called after a correct entry. The guard means removeViewImmediate runs only while the
	 * overlay is attached.
	 */
	private void unlockIfLocked() {
		if (!lockedPackage.isEmpty())
			hideLockView();
	}

	/**
	 * Detaches the overlay and resets per-lock state: the unlock time, the typed digits, the
	 * covered package and the failure count, so the next lock starts counting from zero.
	 */
	private void hideLockView() {
		windowManager.removeViewImmediate(lockView);
		if (failCount > MAX_FAILED) {
		}
		lastUnlockTime = System.currentTimeMillis();
		if (passwordView != null)
			passwordView.clearPassword();
		lockedPackage = "";
		failCount = 0;
	}

	private View findLockViewById(int id) {
		return lockView.findViewById(id);
	}

	/**
	 * Fills the cleared unlock container with a pattern grid of size 3, and hides any dots and pad
	 * left from an earlier passcode setup.
	 */
	private void showPatternLock() {
		container = (ViewGroup) findLockViewById(R.id.lockview_unlock_container);
		if (null == container) {
		}
		container.removeAllViews();
		if (null != passwordDotText) {
			passwordDotText.setText("");
			passwordDotText.clearAnimation();
			passwordDotText.setVisibility(View.GONE);
		}
		if (null != passwordView) {
			passwordView.setVisibility(View.GONE);
		}
		// attachToRoot is true, so the inflated grid becomes a child of container and can be found
		// there next.
		LayoutInflater.from(app).inflate(R.layout.locker_pattern, container, true);

		patternView = (PatternView) container.findViewById(R.id.lockview);
		patternView.setSize(3);
		patternView.setVisibility(View.VISIBLE);
		patternView.setOnPatternListener(new PatternListener());
		patternView.clearPattern();

		// The key listener is set on each rebuild so that Back reaches onKey.
		lockView.setOnKeyListener(this);
	}

	/**
	 * Builds the numeric pad: hides any pattern view, inflates the pad into the cleared container,
	 * and applies colours, tactile feedback and the button arrangement from settings. The typed
	 * text and the dots start empty.
	 */
	private void showPasswordLock() {
		if (null != patternView) {
			patternView.setVisibility(View.GONE);
		}
		container = (ViewGroup) findLockViewById(R.id.lockview_unlock_container);
		container.removeAllViews();
		LayoutInflater.from(app).inflate(R.layout.locker_psw, container, true);

		passwordView = (PasswordView) container.findViewById(R.id.lockview_passwordview);
		passwordView.setButtonTextColors(R.color.selector_white_lightgray);
		passwordView.setButtonBackgrounds(R.color.selector_password_button);

		passwordDotText = (PasswordDotText) findLockViewById(R.id.locker_passwd_text);
		passwordDotText.setTextColor(app.getResources().getColor(R.color.selector_lightgray_blue));

		passwordView.setTactileFeedbackEnabled(settings.tactileFeedbackEnabled);
		passwordView.setSwitchButtons(settings.switchButtons);
		passwordView.setBackSpaceButtonBackground(R.drawable.backpassword);
		passwordView.setVisibility(View.VISIBLE);
		passwordListener = new PasswordListener();
		passwordView.setListener(passwordListener);
		passwordView.setPassword("");

		passwordDotText.setText("");

		passwordDotText.setVisibility(View.VISIBLE);

		passwordView.clearPassword();
		lockView.setOnKeyListener(this);
	}

	/**
	 * Receives the whole typed string on each key. The fourth digit triggers checkPassword, so
	 * passcodes are always compared at exactly four digits.
	 */
	private class PasswordListener implements PasswordView.OnNumberListener {

		@Override
		public void onStart() {

		}

		@Override
		public void onNumberButton(String password) {
			if (password.length() > 0) {
				updateDots(password);
				passwordDotText.setTextColor(app.getResources().getColor(R.color.selector_blue_lightgray));
			}
			if (password.length() == 4) {
				checkPassword();
			}
			// Redraws the dots from the pad's current text through the task scheduler. After
			// checkPassword clears the pad, the dots then show the cleared state rather than the
			// four typed digits.
			TaskScheduler.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					updateDots(passwordView.getPassword());
				}
			});
		}

		@Override
		public void onOkButton() {
		}

		@Override
		public void onOkButtonLong() {
		}

		@Override
		public void onBackButton() {
			updateDots(passwordView.getPassword());
		}

		@Override
		public void onBackButtonLong() {
			updateDots(passwordView.getPassword());
		}
	}

	/**
	 * Only a completed pattern matters, and it is checked at once.
	 */
	private class PatternListener implements PatternView.OnPatternListener {

		@Override
		public void onPatternStart() {

		}

		@Override
		public void onPatternCleared() {

		}

		@Override
		public void onPatternCellAdded() {

		}

		@Override
		public void onPatternDetected() {
			checkPattern();
		}
	}

	/**
	 * Counts a wrong entry. From the fourth one on, it shows a system-alert countdown dialog with
	 * the count and the delay, and empties the pad.
	 */
	private void onWrongAttempt() {
		failCount++;
		if (failCount > MAX_FAILED) {
			int delay = computeLockDelay();
			CountdownDialog dialog = new CountdownDialog(app);
			dialog.setTitle(app.getResources().getString(R.string.lockerview_mistakeslock_title));
			dialog.setContent(String.format(app.getResources().getString(R.string.lockerview_mistakeslock_content), failCount,
					delay));
			dialog.setCountdownTime(delay);
			dialog.getWindow().setType(WindowManager.LayoutParams.TYPE_SYSTEM_ALERT);
			dialog.show();
			if (null != this.passwordView)
				this.passwordView.setPassword("");
		}
	}

	/**
	 * The delay starts at 5, grows by 2 for each further failure and is capped at 15. A failCount
	 * of 4 gives 5, 6 gives 9, and 9 gives 15; any higher count stays at 15.
	 */
	private int computeLockDelay() {
		return Math.min(15, (failCount - MAX_FAILED) * 2 + 3);
	}

	/**
	 * A match stores the unlock time under passwd_show_pre_time and hides the overlay. A miss
	 * shows the Wrong state and blocks input for 1000 ms before re-enabling and clearing the grid.
	 * It also records the attempt against the covered package and counts it.
	 */
	private void checkPattern() {
		if (patternView.getPatternString().equals(settings.pattern)) {
			long current = System.currentTimeMillis();
			LockerResources lockerResource = new LockerResources(app);
			lockerResource.put(R.string.passwd_show_pre_time, current);
			lockerResource.apply();
			patternView.clearPattern();
			unlockIfLocked();
		} else {
			patternView.disableInput();
			patternView.setDisplayMode(PatternView.DisplayMode.Wrong);
			patternView.invalidate();
			TaskScheduler.scheduleTaskOnUiThread(1000, new Runnable() {
				@Override
				public void run() {
					patternView.enableInput();
					patternView.clearPattern();
				}
			});
			Toast.makeText(app, R.string.passwd_mismatch, Toast.LENGTH_SHORT).show();
			IllegalAccessStore.addIllegalAccessInfo(lockedPackage);
			onWrongAttempt();
		}
	}

	/**
	 * Compares the four typed digits with the stored passcode. A match behaves like a matching
	 * pattern. A miss recolours the dots, clears the pad, records the attempt for lockedPackage
	 * and counts it.
	 */
	private void checkPassword() {
		if (passwordView.getPassword().equals(settings.password)) {
			long current = System.currentTimeMillis();
			LockerResources lockerResource = new LockerResources(app);
			lockerResource.put(R.string.passwd_show_pre_time, current);
			lockerResource.apply();
			passwordView.clearPassword();
			unlockIfLocked();
		} else {
			passwordDotText.setTextColor(app.getResources().getColor(R.color.selector_darkred_blue));
			Toast.makeText(app, R.string.passwd_mismatch, Toast.LENGTH_SHORT).show();
			passwordView.clearPassword();
			IllegalAccessStore.addIllegalAccessInfo(lockedPackage);
			onWrongAttempt();
		}
	}

	private void goHome() {
		MemoryUtils.goHomeLauncher();
	}

	/**
	 * Every key is reported as consumed, except a Back release that closes an open alert. Any
	 * other Back release sends the user to the home launcher rather than past the lock.
	 */
	@Override
	public boolean onKey(View v, int keyCode, KeyEvent event) {
		boolean consumed = true;
		switch (keyCode) {
		case KeyEvent.KEYCODE_BACK:
			if (event.getAction() == KeyEvent.ACTION_UP) {
				if (findLockViewById(R.id.content_alert_view).getVisibility() == View.VISIBLE) {
					findLockViewById(R.id.content_alert_view).setVisibility(View.GONE);
					consumed = false;
				} else {
					goHome();
				}
			}
			break;
		}
		return consumed;
	}

	/**
	 * Masks the saved address, shows the send result in the email dialog and closes the dialog
	 * 3000 ms later. Only SUCCCESS shows success; every other state shows pending.
	 */
	@SuppressWarnings("unused")
	public void onEventMainThread(EmailStatusEvent event) {
		if (null != emailDialog) {
			String emailAddress = preferences.getString(R.string.setting_email_key);
			// mask the local part of the address
			String[] tmp = emailAddress.split("@");
			// A local part longer than three characters keeps all but its last two and gains three
			// asterisks, so six characters become their first four plus three asterisks. A local
			// part of three or fewer becomes that many asterisks.
			if (tmp[0].length() > 3) {
				emailAddress = tmp[0].substring(0, tmp[0].length() - 2) + "***" + "@" + tmp[1];
			} else {
				char[] stars = new char[tmp[0].length()];
				Arrays.fill(stars, '*');
				emailAddress = String.valueOf(stars) + "@" + tmp[1];
			}
			emailDialog.setDialogEmail(String.format(ResourceUtils.getString(R.string.settings_setpw_send_success_text), emailAddress));
			if (EmailStatusEvent.State.SUCCCESS == event.state) {
				emailDialog.showStatus(EmailDialog.STATUS_SUCCESS);
			} else if (EmailStatusEvent.State.HANGON == event.state) {
				emailDialog.showStatus(EmailDialog.STATUS_PENDING);
			} else if (EmailStatusEvent.State.UNCONNECTED == event.state) {
				emailDialog.showStatus(EmailDialog.STATUS_PENDING);
			} else {
				emailDialog.showStatus(EmailDialog.STATUS_PENDING);
			}
			TaskScheduler.scheduleTaskOnUiThread(3000, new Runnable() {

				@Override
				public void run() {
					if (emailDialog != null) {
						emailDialog.dismiss();
					}
				}
			});
		}
	}

	/**
	 * Starts the send through EmailClickListener, then opens the dialog that the EmailStatusEvent
	 * handler fills. A status arriving while emailDialog is still null is not shown.
	 */
	@SuppressWarnings("unused")
	public void onEventMainThread(EmailRequestEvent event) {
		EmailClickListener listener = new EmailClickListener();
		listener.onClick(event.view);
		emailDialog = new EmailDialog(app);
		emailDialog.getWindow().setType(WindowManager.LayoutParams.TYPE_SYSTEM_ALERT);
		emailDialog.setCanceledOnTouchOutside(true);
		emailDialog.show();
	}

	/**
	 * Sends the current secret to the saved address. For a pattern lock, the pattern is drawn into
	 * an image file, and that file is sent only if it exists as a regular file. Otherwise the
	 * passcode text is sent.
	 */
	private class EmailClickListener implements View.OnClickListener {

		@Override
		public void onClick(View v) {
			String emailAddress;

			emailAddress = preferences.getString(R.string.setting_email_key);
			if (settings.lockType == 2) {
				String filePath = LockerImages.createImageForEmail(ApplicationEx.getInstance(), settings.pattern.toCharArray(), 360);

				File inFile = new File(filePath);
				if (inFile.exists()) {
					if (inFile.isFile()) {
						EmailSender.sendEmail(emailAddress, inFile);
					}
				}
			} else {
				EmailSender.sendEmail(emailAddress, settings.password);
			}

		}
	}

	@Override
	protected void finalize() throws Throwable {
		EventBus.getDefault().unregister(this);
		super.finalize();
	}

	/**
	 * Applies the custom typeface to the title, the alert label and both app name labels.
	 */
	private void applyFonts() {
		int[] ids = new int[] { R.id.overview_title, R.id.alerter_label_right, R.id.realAppNameLabel,
				R.id.appNameLabel };

		FontUtils.setFontTypeTransation(lockView, ids);
	}

	/**
	 * Limits the dots to four characters, the length that triggers a check, so a five-character
	 * string shows only its first four.
	 */
	private String filterPassword(final String password) {
		String result = password;
		int maxCount = 4;
		if (password.length() > maxCount) {
			result = password.substring(0, maxCount);
		}
		return result;
	}

	private void updateDots(final String password) {
		passwordDotText.setText(filterPassword(password));
	}

	/**
	 * Ad layout settings for the lock view: zero padding and margins, and its own layout resource
	 * for one ad type. When an ad shows, the placeholder is swapped for the ad container. A
	 * refresh click forces a reload through adManager, which is assigned right after this holder
	 * is built.
	 */
	private class AdViewHolder extends AdViewConfig {

		public AdViewHolder(View parentView, String parentFBTitle, String parentFBKey, int admobType, String parentAdmobKey, boolean forceNoPlacement) {
			super(parentView, parentFBTitle, parentFBKey, admobType, parentAdmobKey, forceNoPlacement);
		}

		@Override
		public int getAdViewPaddingLeft() {
			return 0;
		}

		@Override
		public int getAdViewPaddingRight() {
			return 0;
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

		@Override
		public int getFbViewRes() {
			return R.layout.locker_ad_fb;
		}

		@Override
		public void onAdShow() {
			super.onAdShow();
			findLockViewById(R.id.lockview_ads_placeholder).setVisibility(View.GONE);
			findLockViewById(R.id.lockview_ads_container).setVisibility(View.VISIBLE);
		}

		@Override
		public void onRefreshClicked() {
			adManager.forceRefreshAD(true);
		}
	}
}
