package deep.super_.guardian.model.event;

import android.view.View;

/**
 * Asks for the password to be sent to the recovery e-mail. The view may be null.
 */
public class EmailRequestEvent {
    public final View view;

    public EmailRequestEvent(View view) {
        this.view = view;
    }
}
