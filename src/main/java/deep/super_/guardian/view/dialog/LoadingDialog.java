/*
 * Presents an available update, using the title and description from the UpdateManager's update
 * info, with cancel and confirm actions. Confirming calls updateManager.update() and then closes,
 * while cancelling only closes. The constructor's context must be an Activity, because onCreate
 * casts it to reach the application.
 */
package deep.super_.guardian.view.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.updater.client.core.UpdateManager;
import deep.super_.guardian.R;
import deep.super_.guardian.app.ApplicationEx;
import deep.antivirus.guardian.settings.FontUtils;

public class LoadingDialog extends Dialog implements View.OnClickListener {
    private UpdateManager updateManager;
    private Context context;

    public LoadingDialog(Context context, UpdateManager updateManager) {
        super(context, R.style.DialogTheme);
        this.context = context;
        this.updateManager = updateManager;
        this.getWindow().setBackgroundDrawableResource(android.R.color.transparent);

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_update);
        TextView cancel = (TextView) findViewById(R.id.loading_cancel);
        TextView ok = (TextView) findViewById(R.id.loading_ok);
        cancel.setOnClickListener(this);
        ok.setOnClickListener(this);

        // Throws ClassCastException if the dialog was built with a context that is not an
        // Activity.
        ApplicationEx application = (ApplicationEx) ((Activity) context).getApplication();
        // A null description or title leaves the layout's default text in place.
        if (updateManager.getUpdateInfo().getDescription() != null) {
            ((TextView) this.findViewById(R.id.loading_description)).setText(updateManager.getUpdateInfo().getDescription());
        }
        if (updateManager.getUpdateInfo().getTitle() != null) {
            ((TextView) this.findViewById(R.id.loading_title)).setText(updateManager.getUpdateInfo().getTitle());
        }
        FontUtils.setFontTypeTransation(this.getWindow().getDecorView(), new int[]{R.id.loading_label, R.id.loading_title, R.id.loading_cancel, R.id.loading_ok, R.id.loading_description});
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.loading_cancel:
                dismiss();
                break;
            case R.id.loading_ok:
                // The dialog closes only after update() has returned.
                updateManager.update();
                dismiss();
                break;
            default:
                break;
        }

    }
}
