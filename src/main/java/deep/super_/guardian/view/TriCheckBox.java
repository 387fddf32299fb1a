package deep.super_.guardian.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.CheckBox;

import deep.super_.guardian.R;

/**
 * A check box with three states: 1 all checked, 2 partly checked and 3 none. It is checked, as a
 * CheckBox, in state 1 only. A tap goes from 1 to 3 and from 2 or 3 to 1, and tells the listener.
 */
public class TriCheckBox extends CheckBox {
    private int status;
    private OnStatusChangedListener listener;

    public interface OnStatusChangedListener {
        void onStatusChanged(TriCheckBox box, int fromStatus, int toStatus);
    }

    public TriCheckBox(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setListener(OnStatusChangedListener listener) {
        this.listener = listener;
    }

    /** Shows the status without telling the listener. */
    public void setCheckStatus(int status) {
        super.setChecked(status == 1);
        this.status = status;
        setButtonDrawable(status == 1 ? R.drawable.tri_check_all
                : status == 2 ? R.drawable.tri_check_part : R.drawable.tri_check_none);
    }

    @Override
    public void setChecked(boolean checked) {
        setCheckStatus(checked ? 1 : 3);
    }

    @Override
    public void toggle() {
        int from = status;
        setCheckStatus(from == 1 ? 3 : 1);
        if (listener != null) {
            listener.onStatusChanged(this, from, status);
        }
    }
}
