/*
 * Shows the settings guide layout in a transparent window with the shared dialog animation.
 */
package deep.super_.guardian.view.dialog;

import android.app.AlertDialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;

import deep.super_.guardian.R;

/**
 * Settings guide dialog. It closes only through its close view or the back key, and both just
 * dismiss it.
 */
public class AppDialog extends AlertDialog implements View.OnClickListener {

    public AppDialog(Context context) {
        super(context, R.style.CloseableDialogTheme);
        // A transparent window background lets the layout draw its own shape instead of the
        // theme's frame.
        this.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
        this.getWindow().setWindowAnimations(R.style.DialogAnimation);

    }

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setContentView(R.layout.dialog_settings_guide);
        this.findViewById(R.id.closeable_close).setOnClickListener(this);

    }


    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.closeable_close:
                // The qualified this is the same dialog; clicks from any other view fall to the
                // default branch and do nothing.
                AppDialog.this.dismiss();
                break;
            default:
                break;
        }

    }

    @Override
    public void onBackPressed() {
        this.dismiss();

    }
}
