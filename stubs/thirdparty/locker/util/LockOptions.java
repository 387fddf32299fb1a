/*
 * Stand-in for the app-locker library thirdparty.locker, which no registry serves: written for
 * this project from its callers. See README.md.
 */
package thirdparty.locker.util;

import android.content.Context;

import deep.super_.guardian.R;

/**
 * A snapshot of the lock settings that ChildLockerHelper stores through LockerResources.
 */
public class LockOptions {
    /** 1 for a digit password, 2 for a pattern, 0 while none is set. */
    public int lockType;
    public String password;
    public String pattern;
    /** Nothing in the app changes these two; they keep the keypad's defaults. */
    public boolean tactileFeedbackEnabled = true;
    public boolean switchButtons = false;

    public LockOptions(Context context) {
        LockerResources resources = new LockerResources(context);
        password = resources.getString(R.string.locker_password);
        pattern = resources.getString(R.string.locker_pattern);
        String type = resources.getString(R.string.locker_passwordStat);
        if (context.getString(R.string.locker_digit).equals(type)) {
            lockType = 1;
        } else if (context.getString(R.string.locker_pattern_type).equals(type)) {
            lockType = 2;
        }
    }
}
