/*
 * Runs the app's two background services under Robolectric and covers four cases: MainActivity
 * starting them, a tap on the toolbar notification's battery button, the toolbar refresh stopping
 * once the service is destroyed, and the settings guide that LionWorkService shows on a
 * ShowSettingsEvent. Each test begins from fresh singletons. Tests that register a service on the
 * default EventBus unregister it at the end, so no service stays registered for the next test.
 * Some steps poll with 20 ms sleeps because the notification and the bus registration appear only
 * after a delay.
 */
package deep.super_.guardian.service;

import android.app.Application;
import android.app.Notification;
import android.content.Intent;
import android.os.Looper;
import android.widget.FrameLayout;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;

import de.greenrobot.event.EventBus;
import deep.antivirus.guardian.settings.Prefs;
import deep.super_.guardian.R;
import deep.super_.guardian.activity.BatterySaveActivity;
import deep.super_.guardian.activity.MainActivity;
import deep.super_.guardian.manager.NotificationsTest;
import deep.super_.guardian.model.event.ChargeStoppedEvent;
import deep.super_.guardian.model.event.ShowSettingsEvent;
import deep.super_.guardian.util.DateUtils;
import deep.super_.guardian.view.dialog.AppDialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ServicesTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() throws Exception {
        NotificationsTest.freshSingletons();
    }

    @Test
    public void theAppsStartStartsBothServices() {
        Robolectric.buildActivity(MainActivity.class).setup();
        // Started services are read in order, so LionWorkService must be started before
        // ForegroundToolBarService.
        assertEquals(LionWorkService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
        assertEquals(ForegroundToolBarService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
    }

    @Test
    public void aToolbarButtonOpensItsScreen() throws Exception {
        ForegroundToolBarService service = Robolectric.setupService(ForegroundToolBarService.class);
        Notification toolbar = null;
        // Polls up to 750 times, 20 ms apart, which is about 15 s, for the foreground
        // notification; if none appears, toolbar stays null and the next line throws.
        for (int i = 0; i < 750 && toolbar == null; i++) {
            Thread.sleep(20);
            toolbar = shadowOf(service).getLastForegroundNotification();
        }
        // The notification's RemoteViews are inflated into a throwaway FrameLayout so the battery
        // button can be clicked like an ordinary view.
        toolbar.contentView.apply(app, new FrameLayout(app)).findViewById(R.id.layout_battery).performClick();
        // Running the main looper lets the click's posted work start the activity before it is
        // read.
        shadowOf(Looper.getMainLooper()).idle();
        Intent opened = shadowOf(app).getNextStartedActivity();
        assertEquals(BatterySaveActivity.class.getName(), opened.getComponent().getClassName());
        // The click must also store the toolbar_battery_action_time pref with today's date.
        assertTrue(DateUtils.isToday(Prefs.getLong("toolbar_battery_action_time", 0L)));
        // Waits with no upper bound for the service's bus registration, so that the
        // ChargeStoppedEvent reaches it and the unregister call has something to remove.
        while (!EventBus.getDefault().isRegistered(service)) {
            Thread.sleep(20);
        }
        EventBus.getDefault().post(new ChargeStoppedEvent());
        EventBus.getDefault().unregister(service);
    }

    @Test
    public void aDestroyedToolbarStopsItsRefresh() throws Exception {
        ServiceController<ForegroundToolBarService> controller = Robolectric.buildService(ForegroundToolBarService.class).create();
        ForegroundToolBarService service = controller.get();
        // Up to 750 tries of 20 ms, about 15 s, for the service to register on the bus.
        for (int i = 0; i < 750 && !EventBus.getDefault().isRegistered(service); i++) {
            Thread.sleep(20);
        }
        // Waits for the refresh's first run, at most 3 s; the next is due 8 s after it.
        Notification shown = shadowOf(service).getLastForegroundNotification();
        for (int i = 0; i < 150 && shown == shadowOf(service).getLastForegroundNotification(); i++) {
            Thread.sleep(20);
        }
        // The service is destroyed right after a refresh, and the notification shown at that
        // moment becomes the baseline.
        controller.destroy();
        shown = shadowOf(service).getLastForegroundNotification();
        // Nine seconds is past the 8 s gap before the next refresh, so a refresh still running
        // would replace the notification and fail assertSame.
        Thread.sleep(9000);
        assertSame(shown, shadowOf(service).getLastForegroundNotification());
        // Destroying the service is expected to start ForegroundToolBarService again.
        assertEquals(ForegroundToolBarService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
    }

    @Test
    public void theSettingsGuideShowsOverTheSettingsAndClosesByItsCloseView() {
        LionWorkService service = Robolectric.setupService(LionWorkService.class);
        EventBus.getDefault().post(new ShowSettingsEvent());
        shadowOf(Looper.getMainLooper()).idle();
        // Idling the looper lets the guide that the event triggers be shown, and it must be the
        // latest dialog.
        AppDialog guide = (AppDialog) ShadowDialog.getLatestDialog();
        // Clicking this view must dismiss the guide.
        guide.findViewById(2131558694).performClick();
        assertFalse(guide.isShowing());
        EventBus.getDefault().unregister(service);
    }
}
