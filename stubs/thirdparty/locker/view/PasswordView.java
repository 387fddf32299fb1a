/*
 * Stand-in for the app-locker library thirdparty.locker, which no registry serves: written for
 * this project from its callers. See README.md.
 */
package thirdparty.locker.view;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.util.AttributeSet;
import android.view.HapticFeedbackConstants;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;

import java.util.ArrayList;
import java.util.List;

/**
 * A numeric keypad: 1 to 9 in three rows, then back, 0 and OK (OK, 0 and back when the buttons
 * are switched). Each digit is appended to the password, which is reported to the listener.
 */
public class PasswordView extends LinearLayout implements View.OnClickListener, View.OnLongClickListener {

    public interface OnNumberListener {
        void onStart();

        /** The whole password typed so far. */
        void onNumberButton(String password);

        void onOkButton();

        void onOkButtonLong();

        void onBackButton();

        void onBackButtonLong();
    }

    private final List<Button> buttons = new ArrayList<Button>();
    private final LinearLayout lastRow;
    private final Button backButton;
    private final Button zeroButton;
    private final Button okButton;
    private OnNumberListener listener;
    private String password = "";
    private boolean tactileFeedbackEnabled = true;
    private boolean switchButtons = false;

    public PasswordView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
        for (int row = 0; row < 3; row++) {
            LinearLayout line = addRow();
            for (int col = 1; col <= 3; col++) {
                line.addView(addButton(String.valueOf(row * 3 + col)), new LayoutParams(0, LayoutParams.MATCH_PARENT, 1f));
            }
        }
        lastRow = addRow();
        backButton = addButton("DEL");
        zeroButton = addButton("0");
        okButton = addButton("OK");
        layoutLastRow();
    }

    private LinearLayout addRow() {
        LinearLayout row = new LinearLayout(getContext());
        addView(row, new LayoutParams(LayoutParams.MATCH_PARENT, 0, 1f));
        return row;
    }

    private Button addButton(String text) {
        Button button = new Button(getContext());
        button.setText(text);
        button.setOnClickListener(this);
        button.setOnLongClickListener(this);
        buttons.add(button);
        return button;
    }

    private void layoutLastRow() {
        lastRow.removeAllViews();
        Button[] order = switchButtons ? new Button[]{okButton, zeroButton, backButton}
                : new Button[]{backButton, zeroButton, okButton};
        for (Button button : order) {
            lastRow.addView(button, new LayoutParams(0, LayoutParams.MATCH_PARENT, 1f));
        }
    }

    public void setListener(OnNumberListener listener) {
        this.listener = listener;
    }

    public void setTactileFeedbackEnabled(boolean enabled) {
        this.tactileFeedbackEnabled = enabled;
    }

    /** Swaps the back and OK buttons. */
    public void setSwitchButtons(boolean switchButtons) {
        this.switchButtons = switchButtons;
        layoutLastRow();
    }

    /** A colour or colour state list resource for the text of every button. */
    public void setButtonTextColors(int colorResId) {
        for (Button button : buttons) {
            button.setTextColor(getResources().getColorStateList(colorResId));
        }
    }

    /** A colour, colour state list or drawable resource behind every button. */
    public void setButtonBackgrounds(int resId) {
        for (Button button : buttons) {
            button.setBackground(background(resId));
        }
    }

    public void setBackSpaceButtonBackground(int drawableResId) {
        backButton.setBackground(background(drawableResId));
    }

    private Drawable background(int resId) {
        Resources resources = getResources();
        if ("color".equals(resources.getResourceTypeName(resId))) {
            GradientDrawable drawable = new GradientDrawable();
            drawable.setColor(resources.getColorStateList(resId));
            return drawable;
        }
        return resources.getDrawable(resId);
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password == null ? "" : password;
    }

    public void clearPassword() {
        password = "";
    }

    @Override
    public void onClick(View view) {
        if (tactileFeedbackEnabled) {
            view.performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY);
        }
        if (view == backButton) {
            if (password.length() > 0) {
                password = password.substring(0, password.length() - 1);
            }
            if (listener != null) {
                listener.onBackButton();
            }
        } else if (view == okButton) {
            if (listener != null) {
                listener.onOkButton();
            }
        } else {
            boolean start = password.length() == 0;
            password += ((Button) view).getText();
            if (listener != null) {
                if (start) {
                    listener.onStart();
                }
                listener.onNumberButton(password);
            }
        }
    }

    /** A long press on back clears the password. On a digit it is left to the click. */
    @Override
    public boolean onLongClick(View view) {
        if (view == backButton) {
            password = "";
            if (listener != null) {
                listener.onBackButtonLong();
            }
        } else if (view == okButton) {
            if (listener != null) {
                listener.onOkButtonLong();
            }
        } else {
            return false;
        }
        return true;
    }
}
