package deep.super_.guardian.view.dialog;

import android.content.Context;

/**
 * The status of the password-recovery e-mail: StatusDialog, whose first panel says that the
 * e-mail is on its way and whose third shows the address it went to.
 */
public class EmailDialog extends StatusDialog {
    public static final int STATUS_PENDING = STATE_SENDING;
    public static final int STATUS_SUCCESS = STATE_SENT;

    public EmailDialog(Context context) {
        super(context);
    }
}
