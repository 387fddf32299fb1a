/*
 * Shows a title, content text and an optional button that counts seconds down, then closes itself
 * once the count passes zero. The setters must run before the first show, because onCreate reads
 * title, content and countdownTime only once. A fixed-rate TaskScheduler task decrements the
 * shared counter each second and posts either the button update or the dismissal to the UI thread.
 * The back key is swallowed while cancelable is false, and this class never changes it.
 */
package deep.super_.guardian.view.dialog;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import deep.super_.guardian.R;
import deep.super_.guardian.task.TaskScheduler;
import deep.super_.guardian.view.ViewFinder;

public class CountdownDialog extends Dialog implements View.OnKeyListener {
    private String title;
    private String content;
    private boolean cancelable = false;
    private Runnable countdownTask;
    private int countdownTime;

    public CountdownDialog(Context context) {
        super(context, R.style.DialogTheme);
        this.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public void setCountdownTime(int second) {
        this.countdownTime = second;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setContentView(R.layout.dialog_countdown);
        ((TextView) ViewFinder.get(this.getWindow().getDecorView(), R.id.countdown_title)).setText(title);
        ((TextView) ViewFinder.get(this.getWindow().getDecorView(), R.id.countdown_content)).setText(content);

        // A count of zero or less hides the button and starts no timer, so the dialog stays open
        // until something else dismisses it.
        if (countdownTime > 0) {
            ((Button) ViewFinder.get(this.getWindow().getDecorView(), R.id.countdown_button)).setText(countdownTime + "");
        } else {
            ((Button) ViewFinder.get(this.getWindow().getDecorView(), R.id.countdown_button)).setVisibility(View.GONE);
        }

        this.setCancelable(cancelable);
        this.getWindow().getDecorView().setFocusableInTouchMode(true);
        this.getWindow().getDecorView().setOnKeyListener(this);


        if (countdownTime > 0) {
            countdownTask = new Runnable() {
                @Override
                public void run() {
                    // Decremented on the scheduler's thread, while the posted runnable below reads
                    // it on the UI thread.
                    countdownTime--;
                    TaskScheduler.runOnUiThread(new Runnable() {

                        @Override
                        public void run() {
                            // Example: a start of 3 shows 3, then 2, 1 and 0 on the next ticks,
                            // and the fourth tick reaches -1, which cancels the task and closes
                            // the dialog after about four seconds.
                            if (countdownTime < 0) {
                                TaskScheduler.removeScheduledTask(countdownTask);
                                CountdownDialog.this.dismiss();
                            } else {
                                ((Button) ViewFinder.get(CountdownDialog.this.getWindow().getDecorView(), R.id.countdown_button)).setText(countdownTime + "");
                            }
                        }
                    });
                }
            };
            // The first tick comes one second after onCreate, then one every second.
            TaskScheduler.scheduleTaskAtFixedRateIgnoringTaskRunningTime(1000L, 1000L, countdownTask);
        }

    }


    @Override
    public boolean onKey(View v, int keyCode, KeyEvent event) {
        if (!cancelable) {
            //返回true到时候就会屏蔽掉物理返回键的事件
            return true;
        }
        // When cancelable, the key event is left to the dialog's normal handling.
        return false;
    }
}
