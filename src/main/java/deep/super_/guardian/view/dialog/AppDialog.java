package deep.super_.guardian.view.dialog;

import android.app.AlertDialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;

/**
 * Settings guide dialog. It closes only through its close view or the back key, and both just
 * dismiss it.
 */
public class AppDialog extends AlertDialog implements View.OnClickListener {

    public AppDialog(Context context) {
        super(context, 2131492869);
        this.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
        this.getWindow().setWindowAnimations(2131492874);

    }

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setContentView(2130903077);
        this.findViewById(2131558694).setOnClickListener(this);

    }


    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case 2131558694:
                AppDialog.this.dismiss();
                break;
            default:
                break;
        }

    }

    /**
     * Dismisses directly instead of the default cancel, so no cancel listener fires.
     */
    @Override
    public void onBackPressed() {
        this.dismiss();

    }
}
