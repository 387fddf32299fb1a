package deep.super_.guardian.view.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.updater.client.core.UpdateManager;
import deep.super_.guardian.app.ApplicationEx;
import deep.antivirus.guardian.settings.FontUtils;

/**
 * Update prompt showing the title and description from the UpdateManager. Ok starts the update and
 * Cancel only closes.
 */
public class LoadingDialog extends Dialog implements View.OnClickListener {
    private UpdateManager updateManager;
    private Context context;

    /**
     * updateManager must already hold update info when the dialog is first shown, because onCreate
     * reads it without a null check.
     */
    public LoadingDialog(Context context, UpdateManager updateManager) {
        super(context, 2131492866);
        this.context = context;
        this.updateManager = updateManager;
        this.getWindow().setBackgroundDrawableResource(android.R.color.transparent);

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(2130903079);
        TextView cancel = (TextView) findViewById(2131558699);
        TextView ok = (TextView) findViewById(2131558700);
        cancel.setOnClickListener(this);
        ok.setOnClickListener(this);

        // The context must be an Activity, or this cast throws ClassCastException.
        ApplicationEx application = (ApplicationEx) ((Activity) context).getApplication();
        // A null description or title leaves the text from the layout in place.
        if (updateManager.getUpdateInfo().getDescription() != null) {
            ((TextView) this.findViewById(2131558698)).setText(updateManager.getUpdateInfo().getDescription());
        }
        if (updateManager.getUpdateInfo().getTitle() != null) {
            ((TextView) this.findViewById(2131558697)).setText(updateManager.getUpdateInfo().getTitle());
        }
        FontUtils.setFontTypeTransation(this.getWindow().getDecorView(), new int[]{2131558696, 2131558697, 2131558699, 2131558700, 2131558698});
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case 2131558699:
                dismiss();
                break;
            case 2131558700:
                updateManager.update();
                dismiss();
                break;
            default:
                break;
        }

    }
}
