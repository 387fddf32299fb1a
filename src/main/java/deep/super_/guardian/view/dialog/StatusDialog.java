package deep.super_.guardian.view.dialog;

import android.app.AlertDialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import deep.antivirus.guardian.settings.FontUtils;

/**
 * Shows one of three status panels. STATE_1, STATE_2 and STATE_3 select which panel is shown.
 */
public class StatusDialog extends AlertDialog implements View.OnClickListener {

    public static int STATE_1 = 1;
    public static int STATE_2 = 2;
    public static int STATE_3 = 3;

    public StatusDialog(Context context) {
        super(context, 2131492867);
        this.getWindow().setWindowAnimations(2131492874);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(2130903074);
        findViewById(2131558920).setOnClickListener(this);
        FontUtils.setFontTypeTransation(this.getWindow().getDecorView(), new int[]{2131558689, 2131558686, 2131558684, 2131558687});
        showStust(STATE_1);
    }


    /**
     * super.show() runs first so that onCreate has set the content view before the panels are
     * looked up. Every show starts again at the first panel.
     */
    @Override
    public void show() {
        super.show();
        findViewById(2131558685).setVisibility(View.GONE);
        findViewById(2131558682).setVisibility(View.GONE);
        findViewById(2131558688).setVisibility(View.GONE);
        showStust(STATE_1);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case 2131558920:
                dismiss();
                break;
        }
    }

    /**
     * Call only after the first show(), once the content view exists.
     */
    public void setDialogEmail(String email) {
        ((TextView) this.findViewById(2131558690)).setText(email);
    }

    /**
     * Hides all three panels, then shows the one for the given state. Any other value leaves all
     * three hidden.
     */
    public void showStust(int stust) {
        findViewById(2131558685).setVisibility(View.GONE);
        findViewById(2131558682).setVisibility(View.GONE);
        findViewById(2131558688).setVisibility(View.GONE);

        if (stust == STATE_2) {
            findViewById(2131558685).setVisibility(View.VISIBLE);
        } else if (stust == STATE_1) {
            findViewById(2131558682).setVisibility(View.VISIBLE);
        } else if (stust == STATE_3) {
            findViewById(2131558688).setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onBackPressed() {


        this.dismiss();
    }


}
