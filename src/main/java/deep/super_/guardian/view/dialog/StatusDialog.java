/*
 * Tracks email sending, moving from the sending panel to failed or sent through showStatus, and
 * closes on its confirm button or the back key. onCreate and every show() start on the sending
 * panel. setDialogEmail and showStatus look views up in the content view, which onCreate sets
 * during the first show(), so call them only after show().
 */
package deep.super_.guardian.view.dialog;

import android.app.AlertDialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import deep.super_.guardian.R;
import deep.antivirus.guardian.settings.FontUtils;

/**
 * Shows one of three status panels. STATE_SENDING, STATE_FAILED and STATE_SENT select which panel
 * is shown.
 */
public class StatusDialog extends AlertDialog implements View.OnClickListener {

    public static int STATE_SENDING = 1;
    public static int STATE_FAILED = 2;
    public static int STATE_SENT = 3;

    public StatusDialog(Context context) {
        super(context, R.style.AlertDialogTheme);
        this.getWindow().setWindowAnimations(R.style.DialogAnimation);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_email_status);
        findViewById(R.id.email_confirm).setOnClickListener(this);
        FontUtils.setFontTypeTransation(this.getWindow().getDecorView(), new int[]{R.id.status_text4, R.id.status_text2, R.id.status_text1, R.id.status_text3});
        // Starts on the sending panel on creation.
        showStatus(STATE_SENDING);
    }


    @Override
    public void show() {
        // super.show() must run first, because on the first call it triggers onCreate, which sets
        // the layout that holds the panels looked up below.
        super.show();
        findViewById(R.id.status_state2).setVisibility(View.GONE);
        findViewById(R.id.status_state1).setVisibility(View.GONE);
        findViewById(R.id.status_state3).setVisibility(View.GONE);
        // Resetting on every show keeps a reused dialog from reopening on an earlier failed or
        // sent panel.
        showStatus(STATE_SENDING);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.email_confirm:
                dismiss();
                break;
        }
    }

    /**
     * Replaces the email text in the status layout.
     */
    public void setDialogEmail(String email) {
        ((TextView) this.findViewById(R.id.status_email)).setText(email);
    }

    public void showStatus(int status) {
        // Hiding all three first leaves exactly one panel visible, or none for any other status
        // value. For example, showStatus(2) shows only status_state2.
        findViewById(R.id.status_state2).setVisibility(View.GONE);
        findViewById(R.id.status_state1).setVisibility(View.GONE);
        findViewById(R.id.status_state3).setVisibility(View.GONE);

        if (status == STATE_FAILED) {
            findViewById(R.id.status_state2).setVisibility(View.VISIBLE);
        } else if (status == STATE_SENDING) {
            findViewById(R.id.status_state1).setVisibility(View.VISIBLE);
        } else if (status == STATE_SENT) {
            findViewById(R.id.status_state3).setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onBackPressed() {


        this.dismiss();
    }


}
