/*
 * Shows a two-button rating prompt whose layout, views and animation are referenced by numeric
 * ids. Either button, or a cancel by back key or outside touch, reports through
 * RateDialogCallbacks and then hides the dialog. Hiding drops the listener, so each dialog reports
 * at most one answer.
 */
package deep.super_.guardian.view.dialog;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import deep.antivirus.guardian.settings.FontUtils;

public class RateDialog extends RateDialogCallbacks implements DialogInterface.OnCancelListener, View.OnClickListener {

    public RateDialog(Context context, RateDialogListener listener) {
        super(context, listener);
        this.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
        this.getWindow().setWindowAnimations(2131492875);
        // Outside touches and the back key count as cancels and reach onCancel below.
        this.setCanceledOnTouchOutside(true);
        this.setCancelable(true);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setContentView(2130903071);

        Button cancel = (Button) this.findViewById(2131558676);
        Button ok = (Button) this.findViewById(2131558677);

        cancel.setOnClickListener(this);
        ok.setOnClickListener(this);
        this.setOnCancelListener(this);
        FontUtils.setFontTypeTransation(this.getWindow().getDecorView(), new int[]{2131558668, 2131558669});

    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            // The answer is reported before hideDialog, because hideDialog nulls the listener that
            // responseCancel and responseOk call.
            case 2131558676:
                responseCancel();
                hideDialog();
                break;
            case 2131558677:
                responseOk();
                hideDialog();
                break;
            default:
                break;
        }

    }

    @Override
    public void onCancel(DialogInterface dialog) {
        responseCancel();
        hideDialog();
    }


}
