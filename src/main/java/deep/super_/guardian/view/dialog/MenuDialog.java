/*
 * Asks the user to confirm turning off quick charging. Confirming calls the listener's onOK, sets
 * the quick_charging_enable preference to false, logs a statistics event inside its own session
 * and closes. The cancel button calls onCancel and closes. Both buttons drop the listener
 * afterwards. A cancel by back key reaches onCancel through the cancel listener and does not clear
 * it.
 */
package deep.super_.guardian.view.dialog;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;

import deep.super_.guardian.R;
import deep.super_.guardian.app.ApplicationEx;
import deep.antivirus.guardian.settings.Prefs;
import deep.super_.guardian.util.StatisticsLogger;

public class MenuDialog extends Dialog implements DialogInterface.OnCancelListener, View.OnClickListener {
    private MenuDialogListener listener;
    Context context;

    public MenuDialog(Context context) {
        super(context, R.style.DialogTheme);
        this.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
        this.getWindow().setWindowAnimations(R.style.DialogAnimation);
        this.context = context;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setContentView(R.layout.dialog_charging_menu);
        this.findViewById(R.id.menu_dialog_cancel).setOnClickListener(this);
        this.findViewById(R.id.menu_dialog_ok).setOnClickListener(this);
        this.setOnCancelListener(this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.menu_dialog_cancel:
                if (listener != null) {
                    listener.onCancel();
                }
                this.dismiss();
                // dismiss does not trigger the cancel listener, so onCancel is reported only once
                // for this button.
                listener = null;
                break;
            case R.id.menu_dialog_ok:
                if (listener != null) {
                    listener.onOK();
                }

                // Written after the listener runs, so a listener that reads this preference in
                // onOK still sees the old value.
                Prefs.setBoolean("quick_charging_enable", false);

                StatisticsLogger.onStartSession(ApplicationEx.getInstance());
                StatisticsLogger.logEvent("SmartLock关闭-充电界面");
                StatisticsLogger.onEndSession(ApplicationEx.getInstance());
                this.dismiss();
                listener = null;
                break;
        }

    }

    public void setListener(MenuDialogListener listener) {
        this.listener = listener;
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        if (listener != null) {
            listener.onCancel();
        }
    }

    public interface MenuDialogListener {
        public void onCancel();

        public void onOK();
    }

}
