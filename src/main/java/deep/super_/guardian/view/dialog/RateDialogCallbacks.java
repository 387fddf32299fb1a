/*
 * Base dialog that holds a nullable RateDialogListener. Subclasses report answers through
 * responseCancel and responseOk and close through hideDialog.
 */
package deep.super_.guardian.view.dialog;

import android.app.Dialog;
import android.content.Context;

public class RateDialogCallbacks extends Dialog {
    protected RateDialogListener listener;

    public RateDialogCallbacks(Context context, RateDialogListener listener) {
        super(context);
        this.listener = listener;
    }


    protected final void responseCancel() {
        if (listener != null)
            listener.onCancel();
    }

    protected final void responseOk() {
        if (listener != null)
            listener.onOk();
    }

    protected final void hideDialog() {
        dismiss();
        // With the listener cleared after dismiss, any later response call does nothing.
        listener = null;
    }

    public interface RateDialogListener {
        public void onCancel();

        public void onOk();
    }


}
