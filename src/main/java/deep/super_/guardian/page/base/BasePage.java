package deep.super_.guardian.page.base;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;

import java.lang.ref.WeakReference;

import de.greenrobot.event.EventBus;
import de.greenrobot.event.EventBusException;
import deep.super_.guardian.task.TaskScheduler;

/**
 * A page of a screen: it inflates its layout at once, runs doInit once on the UI thread after
 * construction (so the subclass fields exist), tracks whether it is shown, and receives the
 * EventBus events that its onEvent methods name.
 */
public abstract class BasePage {
    protected WeakReference<Activity> activityRef;
    protected boolean pageVisible;
    protected boolean mainPage;
    private View view;
    private boolean inited;

    private final Runnable initTask = new Runnable() {
        @Override
        public void run() {
            if (!inited && activityRef.get() != null) {
                doInit();
                inited = true;
            }
        }
    };

    public BasePage(Activity activity, int layoutId, boolean mainPage) {
        this.activityRef = new WeakReference<Activity>(activity);
        this.mainPage = mainPage;
        this.view = LayoutInflater.from(activity).inflate(layoutId, null);
        try {
            EventBus.getDefault().register(this);
        } catch (EventBusException e) {
            // a page without onEvent methods has nothing to receive
        }
        TaskScheduler.scheduleTaskOnUiThread(0, initTask);
    }

    protected abstract void doInit();

    public boolean didInit() {
        return inited;
    }

    public View getView() {
        return view;
    }

    public void becomeVisible() {
        pageVisible = true;
    }

    public void becomeInVisible() {
        pageVisible = false;
    }

    public void pageOnResume() {
    }

    public void onDestroy() {
        TaskScheduler.removeScheduledTask(initTask);
        if (EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().unregister(this);
        }
    }

    public boolean onBackPressed() {
        return false;
    }

    public View findViewById(int id) {
        return view.findViewById(id);
    }

    public <T extends View> T findViewById(Class<T> clazz, int id) {
        return (T) view.findViewById(id);
    }

    public void bindClicks(int[] ids, View.OnClickListener listener) {
        for (int id : ids) {
            findViewById(id).setOnClickListener(listener);
        }
    }
}
