/*
 * Collects an email address typed twice, checks it with StringUtils.isEmail, and on a match stores
 * it under the setting_email_key string, shows a saved toast and closes. After saving, COVER_VIEW
 * mode also posts an EmailRequestEvent on the default EventBus. Any registered EmailSetListener
 * then receives the data string given to setData. Callers set the listener, data and mode before
 * the confirm button is clicked, and a successful save clears the listener so it is called once.
 */
package deep.super_.guardian.view.dialog;

import android.app.AlertDialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import deep.super_.guardian.R;
import deep.super_.guardian.app.ApplicationEx;
import deep.super_.guardian.model.event.EmailRequestEvent;
import deep.antivirus.guardian.settings.FontUtils;
import deep.super_.guardian.util.ResourceUtils;
import deep.super_.guardian.util.StringUtils;
import deep.super_.guardian.util.ToastUtils;
import de.greenrobot.event.EventBus;
import thirdparty.locker.util.LockerResources;

public class AppActionDialog extends AlertDialog implements View.OnClickListener {
    private EmailSetListener listener;
    private String data;
    /**
     * Defaults to NORMAL, so no event is posted unless setMode(COVER_VIEW) is called before
     * confirming.
     */
    private AppActionDialog.DialogMode mode = DialogMode.NORMAL;
    public AppActionDialog(Context context) {
        super(context, R.style.AlertDialogTheme);
        this.getWindow().setWindowAnimations(R.style.DialogAnimation);
    }

    public void setListener(EmailSetListener listener) {
        this.listener = listener;
    }

    /**
     * Handed back unchanged to onEmailSetSuc, and null there if never set.
     */
    public void setData(String data) {
        this.data = data;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_email_entry);
        findViewById(R.id.email_confirm).setOnClickListener(this);
        FontUtils.setFontTypeTransation(this.getWindow().getDecorView(), new int[]{R.id.email_confirm});

    }

    public void setMode(DialogMode mode) {
        this.mode = mode;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.email_confirm:
                EditText emailEdit = (EditText) findViewById(R.id.email_edit);
                EditText confirmEdit = (EditText) findViewById(R.id.email_edit_again);

                String email = emailEdit.getText().toString();
                String confirm = confirmEdit.getText().toString();

                // Validity is checked before equality, so an invalid address reports email_invalid
                // even when both fields match. A valid address with a different confirmation
                // reports email_mismatch and leaves the dialog open for another try.
                if (StringUtils.isEmail(email)) {
                    if (email.equals(confirm)) {
                        // Written through the application instance rather than the dialog's own
                        // context.
                        new LockerResources(ApplicationEx.getInstance()).putString(R.string.setting_email_key, email).apply();
                        ToastUtils.showToast(ResourceUtils.getString(R.string.email_saved), Toast.LENGTH_SHORT);
                        // Dismissal happens before the event and the callback, so their receivers
                        // find the dialog already closed.
                        dismiss();
                        // Only COVER_VIEW mode posts an EmailRequestEvent. NORMAL mode relies on the
                        // listener alone.
                        if (mode == DialogMode.COVER_VIEW) {
                            EventBus.getDefault().post(new EmailRequestEvent(null));
                        }


                        if (listener != null) {
                            listener.onEmailSetSuc(data);
                            // Clearing the listener means it fires at most once per setListener
                            // call, even if the dialog is confirmed again later.
                            listener = null;
                        }
                    } else {
                        ToastUtils.showToast(ResourceUtils.getString(R.string.email_mismatch), Toast.LENGTH_SHORT);
                    }
                } else {
                    ToastUtils.showToast(ResourceUtils.getString(R.string.email_invalid), Toast.LENGTH_SHORT);
                }

                break;
        }
    }

    @Override
    public void onBackPressed() {
        // Dismissing rather than cancelling closes the dialog with nothing saved, no event posted
        // and no listener called.
        this.dismiss();
    }

    public static interface EmailSetListener {
        public void onEmailSetSuc(String data);

    }

    public static enum DialogMode {
        NORMAL, COVER_VIEW
    }
}
