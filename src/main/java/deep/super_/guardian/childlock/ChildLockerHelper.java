/*
 * Runs a lock screen drawn into the activity's own layout, where the user logs in with, sets, or
 * changes either a 4-digit code or a drawn pattern. showPasswordView decides whether the screen
 * may appear, builds the digit pad or the pattern grid, and shows it. Input callbacks and the left
 * and right buttons then go through onClick and doRightBtnAction to either verifyCurrent or a
 * two-step flow: onFirstEntry stores the first input, and confirmPassword or confirmPattern checks
 * it against a second input. The button tags hold the current step, and LockerResources keeps the
 * saved secret and the last unlock time. A match or a save hides the screen and notifies the hide
 * listener.
 */
package deep.super_.guardian.childlock;

import android.app.Activity;
import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import deep.super_.guardian.R;
import deep.super_.guardian.app.ApplicationEx;
import deep.super_.guardian.task.TaskScheduler;
import deep.super_.guardian.log.Logger;
import deep.super_.guardian.model.event.PasswordChangedEvent;
import deep.super_.guardian.util.StatisticsLogger;
import deep.super_.guardian.util.StringUtils;

import de.greenrobot.event.EventBus;

import thirdparty.locker.util.LockOptions;
import thirdparty.locker.util.LockerResources;
import thirdparty.locker.view.PasswordDotText;
import thirdparty.locker.view.PasswordView;
import thirdparty.locker.view.PatternView;

public class ChildLockerHelper implements View.OnClickListener {

	/**
	 * Picks which flow the buttons and input callbacks follow; LOG_IN is the default and the value
	 * mode returns to whenever the screen is hidden.
	 */
	public enum LockMode {SET_PASSWORD, LOG_IN, CHANGE_PASSWORD}

	/**
	 * Shared by all instances. The constructor resets it so the next initViews rebuilds the views,
	 * and initViews sets it so later calls keep the views already built.
	 */
	public static boolean viewsLoaded = false;

	public static enum InputType {DIGITS4, DIGITS6, PATTERN}

	/**
	 * Shared by all instances and read by showPasswordView to set digitMode. DIGITS6 also selects
	 * the number pad, but the entered code is still cut to four digits everywhere.
	 */
	public static InputType inputMode = InputType.PATTERN;

	public static interface PasswordHideListener {
		public void onPasswordViewHide();
	}

	private Activity activity;
	private PasswordHideListener hideListener;
	private LockMode mode = LockMode.LOG_IN;
	/**
	 * True shows the number pad; false shows the pattern grid.
	 */
	private boolean digitMode = false;


	// views
	private ViewGroup lockContainer;

	private RelativeLayout rootView;

	private Button rightButton;
	private Button leftButton;
	/**
	 * Hold the first entry of a new code or pattern until it is confirmed. A mismatch in
	 * confirmPassword or confirmPattern clears the matching field to "".
	 */
	private String savedDigits, savedPattern;
	private ViewGroup dotPanel;
	private PasswordDotText digitDotText;


	private PasswordView passwordView;
	private PatternView patternView;

	private PasswordView.OnNumberListener digitListener;
	private LockOptions lockOptions;

	/**
	 * Switches to 4-digit input when the stored lock type is 1; otherwise inputMode keeps its
	 * current shared value.
	 */
	public ChildLockerHelper(Activity activity, PasswordHideListener hideListener) {
		super();
		this.activity = activity;
		this.hideListener = hideListener;

		if (new LockOptions(activity).lockType == 1) {
			digitMode = true;
			inputMode = InputType.DIGITS4;
		}

		viewsLoaded = false;
		Log.d("pwd", "ChildLockerActivityHelper created. isPwdInputNumPanel = " + digitMode);
	}

	/**
	 * Storing 0 makes the elapsed time in canShowPassword very large, so the next login check
	 * shows the screen whenever a secret is stored.
	 */
	public static void resetUnLockTime() {
		LockerResources lockerResources = new LockerResources(ApplicationEx.getInstance());
		lockerResources.put(R.string.locker_unlockTime, 0L);
		lockerResources.apply();
	}

	public static boolean isPasswordStored(Context context) {
		LockerResources resources = new LockerResources(context);
		return !resources.isCurrentPasswordEmpty();
	}

	public LockMode currentMode() {
		return this.mode;
	}

	/**
	 * Sets the mode before canShowPassword runs, because that check depends on it. Returns false
	 * and leaves the screen hidden when the check fails.
	 */
	public boolean showPasswordView(LockMode mode) {
		this.mode = mode;
		boolean canShowPassword = canShowPassword();
		if (canShowPassword) {

			if (InputType.DIGITS4 == ChildLockerHelper.inputMode || InputType.DIGITS6 == ChildLockerHelper.inputMode) {
				digitMode = true;
			} else {
				digitMode = false;
			}

			this.initViews();


			findView(R.id.passwordStatusView).setVisibility(View.GONE);
			setRootVisible(true);
		}
		return canShowPassword;
	}

	/**
	 * Also resets the indicator text and mode, so a later showPasswordView starts from the login
	 * state. The listener call is posted to the UI thread.
	 */
	public void hidePasswordView() {
		this.mode = LockMode.LOG_IN;
		findView(R.id.passwordStatusView).setVisibility(View.VISIBLE);
		((TextView) findView(R.id.txtPwdIndicator)).setText(R.string.locker_lbl_input_pwd);
		setRootVisible(false);
		TaskScheduler.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				hideListener.onPasswordViewHide();
			}
		});
	}

	private View findView(int resId) {
		return activity.findViewById(resId);
	}

	/**
	 * Login shows only when a secret is stored and more than 60 seconds have passed since the last
	 * unlock. Unlocked at t, the screen is shown at t+90s but not at t+30s. If no unlock time was
	 * ever saved, login never shows. SET_PASSWORD shows only when no secret exists, and
	 * CHANGE_PASSWORD always shows.
	 */
	private boolean canShowPassword() {
		LockerResources lockerResources = new LockerResources(this.activity);

		long currentTime = System.currentTimeMillis();

		long unLockTime;
		boolean isFirstTimeLocked = false;
		float timeDelta = 0;

		if (lockerResources.getLongOrNull(R.string.locker_unlockTime) != null) {
			unLockTime = lockerResources.getLongOrNull(R.string.locker_unlockTime);
			// Elapsed time in seconds; the 60-second threshold below is compared against it.
			timeDelta = (currentTime - unLockTime) / 1000;
		} else
			isFirstTimeLocked = true;

		boolean isPwdStored = false;
		LockOptions options = new LockOptions(this.activity);
		if (options.password != null || options.pattern != null)
			isPwdStored = true;

		if ((!isFirstTimeLocked && isPwdStored && timeDelta > 60) ||  // 第一次密码验证完成，距离锁定已经大于1分钟了
				(!isPwdStored && LockMode.SET_PASSWORD == mode) ||
				LockMode.CHANGE_PASSWORD == mode) {
			return true;
		}
		return false;
	}

	/**
	 * Builds the views only once until viewsLoaded is reset. Emptying lock_view first keeps
	 * re-inflation from stacking a second pad or grid. In login the right button is tagged 4
	 * (verify). In set or change it is tagged 3 (first entry). The left button starts with tag 1
	 * (leave) in both cases.
	 */
	private void initViews() {
		if (!viewsLoaded) {
			Log.d("pwd", "Reload the xml of mRootView and mLockView");
			rootView = (RelativeLayout) findView(R.id.child_locker_root);
			lockContainer = (ViewGroup) findView(R.id.lock_view);
			lockContainer.removeAllViews();

			leftButton = (Button) findView(R.id.left_button);
			rightButton = (Button) findView(R.id.right_button);

			dotPanel = (ViewGroup) findView(R.id.dotPanel);

			leftButton.setOnClickListener(this);

			rightButton.setOnClickListener(this);
			rightButton.setEnabled(false);

			// 修改密码，改为和Set password一样，需要输入两次。
			if (LockMode.SET_PASSWORD != mode && LockMode.CHANGE_PASSWORD != mode) {
				leftButton.setTag(1);
				rightButton.setTag(4);
				rightButton.setText(R.string.locker_btn_ok);
				findView(R.id.passwordHelperView).setVisibility(View.GONE);
			} else { // set password
				leftButton.setTag(1);
				rightButton.setTag(3);
				leftButton.setText(R.string.locker_btn_forget);
				rightButton.setText(R.string.locker_btn_next);
				findView(R.id.locker_top_button).setVisibility(View.INVISIBLE);
				findView(R.id.passwordHelperView).setVisibility(View.VISIBLE);
			}

			// Reloaded here so initPasswordView and verifyCurrent compare against the currently
			// stored secret.
			lockOptions = new LockOptions(activity);
			// show number pad if user has chosen a password
			if (digitMode) {
				if (patternView != null)
					patternView.setVisibility(View.GONE);
				initPasswordView();
			} else {
				if (passwordView != null)
					passwordView.setVisibility(View.GONE);
				initPatternView();
			}
			viewsLoaded = true;
		}
	}

	private void setRootVisible(boolean visible) {
		rootView.setVisibility(visible ? View.VISIBLE : View.GONE);
	}

	private void initPasswordView() {
		LayoutInflater inflater = LayoutInflater.from(this.activity);
		if (patternView != null)
			patternView.setVisibility(View.GONE);

		inflater.inflate(R.layout.passwordview_dialog, lockContainer, true);
		passwordView = (PasswordView) lockContainer.findViewById(R.id.lock_password);
		passwordView.setButtonTextColors(R.color.date_picker_text_normal);

		digitDotText = (PasswordDotText) findView(R.id.passwordDotsText);
		digitDotText.setTextColor(this.activity.getResources().getColor(R.color.text_white));

		passwordView.setTactileFeedbackEnabled(lockOptions.tactileFeedbackEnabled);
		passwordView.setSwitchButtons(lockOptions.switchButtons);
		passwordView.setVisibility(View.VISIBLE);
		digitListener = new PasswordViewListener();
		passwordView.setListener(digitListener);
		passwordView.setPassword("");

		digitDotText.setTextSize(4);
		digitDotText.setText("");
		((TextView) findView(R.id.txtPwdIndicator)).setText(R.string.locker_lbl_input_pwd);

		// A stored code outside change mode asks for the old code; otherwise the prompt asks for a
		// new one.
		if (lockOptions.password != null && LockMode.CHANGE_PASSWORD != mode) {
			dotPanel.setVisibility(View.VISIBLE);
			digitDotText.setVisibility(View.VISIBLE);
			((TextView) findView(R.id.txtPwdIndicator)).setText(R.string.change_password_old_pwd);
			passwordView.clearPassword();
		} else {
			digitDotText.setVisibility(View.VISIBLE);
			dotPanel.setVisibility(View.VISIBLE);
			((TextView) findView(R.id.txtPwdIndicator)).setText(R.string.locker_lbl_new_digit);
		}
	}

	private void initPatternView() {
		Logger.d("pwdtest", "mOptions.password is set: " + (lockOptions.password != null));

		// Reads storage through the application context, so the prompt reflects the stored state
		// rather than the lockOptions snapshot.
		if (isPasswordStored(ApplicationEx.getInstance()) && LockMode.LOG_IN == mode) {
			((TextView) findView(R.id.txtPwdIndicator)).setText(R.string.change_password_old_pattern);
		} else {
			((TextView) findView(R.id.txtPwdIndicator)).setText(R.string.locker_lbl_new_pattern);
		}

		LayoutInflater.from(this.activity).inflate(R.layout.patternview_dialog, lockContainer, true);
		patternView = (PatternView) lockContainer.findViewById(R.id.lock_pattern);
		patternView.setSize(3);
		patternView.setVisibility(View.VISIBLE);
		patternView.setOnPatternListener(new PatternListener());
		// Clears any pattern left from an earlier session so a stale drawing is not submitted.
		if (!StringUtils.isEmpty(patternView.getPatternString()))
			patternView.clearPattern();
		if (dotPanel != null)
			dotPanel.setVisibility(View.INVISIBLE);
	}

	/**
	 * Returns to the first-entry step. In digit mode it restores savedDigits, which is "" after a
	 * mismatch, so the pad starts empty. For patterns the right button is enabled straight away;
	 * for digits it is enabled only when savedDigits is not empty.
	 */
	private void promptSetAgain() {
		findView(R.id.passwordHelperView).setVisibility(View.VISIBLE);
		if (digitMode) {
			((TextView) findView(R.id.txtPwdIndicator)).setText(R.string.locker_lbl_new_digit);
			passwordView.setPassword(savedDigits);
			digitDotText.setText(savedDigits);
		} else if (!digitMode) {
			((TextView) findView(R.id.txtPwdIndicator)).setText(R.string.locker_lbl_new_pattern);
		}
		leftButton.setText(R.string.locker_btn_forget);
		rightButton.setText(R.string.locker_btn_next);
		leftButton.setTag(1);
		rightButton.setTag(3);
		rightButton.setEnabled(!digitMode || !StringUtils.isEmpty(savedDigits));
	}

	/**
	 * For digits, keeps the first four characters and expects at least four, which the right
	 * button's enable rule enforces. A pattern with fewer than 4 cells is rejected with a toast
	 * and the step stays unchanged. Otherwise it moves to the confirm step with tags 2 and 4.
	 */
	private void onFirstEntry() {
		if (digitMode) {
			savedDigits = passwordView.getPassword().substring(0, 4);
			passwordView.setPassword("");
			digitDotText.setText("");
		} else {
			if (patternView.getPattern().size() < 4) {
				Toast.makeText(this.activity, R.string.locker_warning_pattern_too_short, Toast.LENGTH_SHORT).show();
				patternView.clearPattern();
				return;
			} else {
				savedPattern = patternView.getPatternString();
				patternView.clearPattern();
			}
		}

		((TextView) findView(R.id.txtPwdIndicator)).setText(digitMode ? R.string.locker_lbl_reset_digit : R.string.locker_lbl_reset_pattern);

		leftButton.setText(this.activity.getResources().getString(R.string.locker_btn_cancel));
		rightButton.setText(this.activity.getResources().getString(R.string.locker_btn_ok));
		rightButton.setEnabled(false);

		leftButton.setTag(2);
		rightButton.setTag(4);

		findView(R.id.passwordHelperView).setVisibility(View.INVISIBLE);
		StatisticsLogger.logEvent("应用锁-设置密码");
	}

	/**
	 * Caps input at four digits, for example "12345" becomes "1234", and keeps the dot text and
	 * the pad in sync.
	 */
	private void setDigits(String input) {

		if (input.length() > 4) {
			input = input.substring(0, 4);
		}

		digitDotText.setText(input);
		passwordView.setPassword(input);
	}

	/**
	 * An empty grid is ignored. A mismatch discards the first pattern and goes back to the
	 * first-entry step, so the user enters both again.
	 */
	private void confirmPattern() {
		if (!StringUtils.isEmpty(patternView.getPatternString())) {
			String current = patternView.getPatternString();
			if (!current.equals(savedPattern)) {
				Toast.makeText(this.activity, R.string.locker_warning_pattern_incorrect, Toast.LENGTH_SHORT).show();
				patternView.clearPattern();
				savedPattern = "";
				rightButton.setEnabled(false);
				promptSetAgain();
			} else {
				Log.d("pwd", "current set password confirmed");
				savePassword(current);
			}
		}
	}

	/**
	 * Compares only the first four digits against savedDigits. A mismatch clears both entries and
	 * goes back to the first step.
	 */
	private void confirmPassword() {
		if (!StringUtils.isEmpty(passwordView.getPassword())) {
			String current = passwordView.getPassword().substring(0, 4);
			if (!current.equals(savedDigits)) {
				Toast.makeText(this.activity, R.string.locker_warning_password_incorrect, Toast.LENGTH_SHORT).show();
				passwordView.setPassword("");
				rightButton.setEnabled(false);
				savedDigits = "";
				promptSetAgain();
			} else {
				savePassword(current);
				StatisticsLogger.logEvent("应用锁-确认密码");
			}
		}
	}

	/**
	 * Writes the secret under the password or pattern key, chosen by digitMode, along with its
	 * type. It then records now as the unlock time, so canShowPassword will not prompt again for
	 * 60 seconds. Next it reloads lockOptions, hides the screen, and posts PasswordChangedEvent.
	 * Any exception is logged and returns false.
	 */
	private boolean savePassword(String password) {
		findView(R.id.passwordHelperView).setVisibility(View.GONE);
		try {
			LockerResources lockerResources = new LockerResources(this.activity);

			// write to settings
			lockerResources.put(digitMode ? R.string.locker_password : R.string.locker_pattern,
					password);

			lockerResources.putString(R.string.locker_passwordStat,
					digitMode ? R.string.locker_digit : R.string.locker_pattern_type);
			lockerResources.apply();

			Logger.d("app_locker", "save password");

			// 重置上次解锁时间
			lockerResources.put(R.string.locker_unlockTime, System.currentTimeMillis());
			lockerResources.apply();

			// In digit mode the confirmation toast shows the saved code in quotes.
			if (digitMode) {
				final String msg =
						this.activity.getResources().getText(
								mode == LockMode.CHANGE_PASSWORD ? R.string.locker_password_changed
										: R.string.locker_password_created) + ": " + "\""
								+ password + "\"";

				Toast.makeText(this.activity, msg,
						Toast.LENGTH_SHORT).show();
			}

			lockOptions = new LockOptions(this.activity);
			mode = LockMode.LOG_IN;
			hidePasswordView();

			EventBus.getDefault().post(new PasswordChangedEvent());

			return true;
		} catch (Exception e) {
			Log.d("pwd", e.getMessage());
		}
		return false;
	}

	/**
	 * Compares the raw input with the stored secret; if nothing is stored, equals returns false
	 * and the input counts as wrong. A match records the unlock time and hides the screen. A
	 * mismatch turns the dots red in digit mode. The input is cleared in both cases.
	 */
	private void verifyCurrent() {
		String input = digitMode ? passwordView.getPassword() : patternView.getPatternString();
		String stored = digitMode ? lockOptions.password : lockOptions.pattern;

		boolean match = input.equals(stored);
		if (match) {
			long currentTime = System.currentTimeMillis();
			LockerResources lockerResources = new LockerResources(this.activity);
			lockerResources.put(R.string.locker_unlockTime, currentTime);
			lockerResources.apply();

			if (LockMode.SET_PASSWORD == mode || LockMode.CHANGE_PASSWORD == mode) {
				mode = LockMode.LOG_IN;
			} else
				dotPanel.setVisibility(View.GONE);
			hidePasswordView();
		} else {

			if (digitMode) {
				digitDotText.setTextColor(this.activity.getResources().getColor(R.color.text_danger));
			}

			Toast.makeText(this.activity, R.string.locker_wrong_password, Toast.LENGTH_SHORT).show();
			Log.d("pwd", "current stored password does not match");
		}

		if (digitMode)
			passwordView.clearPassword();
		else
			patternView.clearPattern();
	}

	/**
	 * Tag 3 means first entry. Otherwise login mode verifies, and set or change mode confirms the
	 * code or pattern based on digitMode.
	 */
	public void doRightBtnAction() {
		// first time in, enter your new password/pattern
		if ((Integer) rightButton.getTag() == 3) {
			onFirstEntry();
		} else // set done, verify
			if (LockMode.SET_PASSWORD != mode && LockMode.CHANGE_PASSWORD != mode) {
				verifyCurrent();
			} else {
				if (digitMode) {
					confirmPassword();
				} else {
					confirmPattern();
				}
			}
	}

	/**
	 * A left tag of 1 closes the activity, or only hides the screen when changing, so the caller
	 * stays open. Tag 2 cancels the confirm step. The right button follows the same step rules as
	 * doRightBtnAction.
	 */
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.left_button:
				if ((Integer) leftButton.getTag() == 1) {
					if (LockMode.CHANGE_PASSWORD != mode) {
						activity.finish();
					} else
						hidePasswordView();
				} else { // cancel reset
					promptSetAgain();
				}
				break;

			case R.id.right_button: {
				if ((Integer) rightButton.getTag() == 3) {
					onFirstEntry();
				} else if (LockMode.SET_PASSWORD == mode || LockMode.CHANGE_PASSWORD == mode) {
					confirmPassword();
				} else {
					verifyCurrent();
				}
				break;
			}
		}
	}

	/**
	 * Feeds number pad events into the digit flow; backspace disables the right button and trims
	 * the input to four digits.
	 */
	private class PasswordViewListener implements PasswordView.OnNumberListener {

		@Override
		public void onStart() {

		}

		@Override
		public void onOkButtonLong() {

		}

		@Override
		public void onOkButton() {

		}

		@Override
		public void onBackButton() {
			rightButton.setEnabled(false);
			setDigits(passwordView.getPassword());
		}

		@Override
		public void onBackButtonLong() {
			rightButton.setEnabled(false);
			setDigits(passwordView.getPassword());
		}

		/**
		 * In login, exactly four digits verify at once. In set or change, reaching four digits
		 * advances the step automatically. The posted setDigits runs after those steps and
		 * re-syncs the dots with whatever the pad now holds, including a cleared pad.
		 */
		@Override
		public void onNumberButton(String text) {
			if (text.length() > 0) {
				setDigits(text);
				digitDotText.setTextColor(activity.getResources().getColor(R.color.text_white));
			}
			rightButton.setEnabled(text.length() >= 4);

			if (LockMode.LOG_IN == mode && text.length() == 4) // log in
				verifyCurrent();
			if ((LockMode.SET_PASSWORD == mode || LockMode.CHANGE_PASSWORD == mode) && text.length() >= 4) { // passing stage: set password
				doRightBtnAction();
			}

			TaskScheduler.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					setDigits(passwordView.getPassword());
				}
			});

		}

	}

	/**
	 * Feeds completed drawings into the same flow as the digit pad.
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

		/**
		 * Only a finished pattern triggers a step. In login it verifies; in set or change it
		 * advances to the first entry or the confirmation.
		 */
		@Override
		public void onPatternDetected() {
			Log.d("patternView", "onPatternDetected");
			if (LockMode.LOG_IN == mode) // log in
				verifyCurrent();
			else if (LockMode.SET_PASSWORD == mode || LockMode.CHANGE_PASSWORD == mode) { // passing stage: set password
				doRightBtnAction();
			}
		}

	}
}
