/*
 * Tests UpdateChecker against a one-shot local HTTP server whose address goes into the update_url
 * pref, so each check reads its JSON from this machine. A newer versionCode has two outcomes.
 * Found while LionWorkService sees charging, it must produce notification 256, whose tap opens the
 * download URL. Found on MainActivity, it must produce a once-a-day LoadingDialog whose button
 * opens that URL. An older versionCode must produce neither. waitFor polls and idles the main
 * looper between tries, so work posted there can run.
 */
package deep.super_.guardian.util;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.Callable;

import de.greenrobot.event.EventBus;
import deep.antivirus.guardian.settings.Prefs;
import deep.super_.guardian.activity.MainActivity;
import deep.super_.guardian.manager.NotificationsTest;
import deep.super_.guardian.model.event.ChargeStartedEvent;
import deep.super_.guardian.model.event.ChargeStoppedEvent;
import deep.super_.guardian.service.LionWorkService;
import deep.super_.guardian.view.dialog.LoadingDialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class UpdateCheckerTest {
    /**
     * These tests expect versionCode 2 to count as newer; its url is what the opened view intent
     * must carry.
     */
    private static final String NEWER = "{\"versionCode\": 2, \"title\": \"Version 2.0\", \"description\": \"Faster boost\","
            + " \"url\": \"https://example.com/app.apk\", \"googlePlay\": false}";
    private final Application app = RuntimeEnvironment.getApplication();
    private final NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);

    @Before
    public void setUp() throws Exception {
        NotificationsTest.freshSingletons();
    }

    /** Points the update address at a server on this machine that answers one GET with the JSON. */
    private static void serve(final String json) throws Exception {
        // Port 0 lets the system choose a free port, and the backlog of 1 is enough for the single
        // request; binding to loopback keeps the server local.
        final ServerSocket server = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
        new Thread(new Runnable() {
            @Override
            public void run() {
                // Both sockets close after one exchange, so every further check needs another
                // serve call, as the once-a-day test makes.
                try (ServerSocket s = server; Socket socket = s.accept()) {
                    BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream()));
                    // Reads and discards the request headers up to the blank line that ends them.
                    while (!in.readLine().isEmpty()) {
                    }
                    byte[] body = json.getBytes(StandardCharsets.UTF_8);
                    OutputStream out = socket.getOutputStream();
                    // Content-Length and Connection: close tell the client where the body ends.
                    out.write(("HTTP/1.1 200 OK\r\nContent-Type: application/json\r\nContent-Length: " + body.length
                            + "\r\nConnection: close\r\n\r\n").getBytes(StandardCharsets.UTF_8));
                    out.write(body);
                    out.flush();
                } catch (Exception ignored) {
                }
            }
        }).start();
        // The server is already bound when the pref is written, so a check that starts right after
        // this finds it listening.
        Prefs.setString("update_url", "http://127.0.0.1:" + server.getLocalPort() + "/update.json");
    }

    private static boolean waitFor(Callable<Boolean> done) throws Exception {
        // Up to 150 tries, 20 ms apart, which is about 3 s. It returns the condition's last value,
        // so false means the condition never came true in time.
        for (int i = 0; i < 150 && !done.call(); i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        return done.call();
    }

    private void assertOpensTheUpdate() {
        // The next started activity must be an ACTION_VIEW on the update URL.
        Intent opened = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, opened.getAction());
        assertEquals("https://example.com/app.apk", opened.getDataString());
    }

    @Test
    public void aNewerVersionFoundOnChargingIsNotifiedAndItsTapOpensIt() throws Exception {
        serve(NEWER);
        LionWorkService service = Robolectric.setupService(LionWorkService.class);
        EventBus.getDefault().post(new ChargeStartedEvent());
        assertTrue(waitFor(() -> shadowOf(notifications).getNotification(256) != null));
        // Charging stops and the service leaves the bus before the tap, so only the notification
        // itself leads to the opened update.
        EventBus.getDefault().post(new ChargeStoppedEvent());
        EventBus.getDefault().unregister(service);

        // Sending the notification's content intent acts as the user's tap; idling the looper lets
        // the resulting activity start.
        shadowOf(notifications).getNotification(256).contentIntent.send();
        shadowOf(Looper.getMainLooper()).idle();
        assertOpensTheUpdate();
        // The tap must also store last_check_notify_time with today's date.
        assertTrue(DateUtils.isToday(Prefs.getLong("last_check_notify_time", 0L)));
    }

    @Test
    public void aNewerVersionIsPromptedOverTheMainScreenOnceADayAndOkOpensIt() throws Exception {
        serve(NEWER);
        Robolectric.buildActivity(MainActivity.class).setup();
        // Setting up MainActivity must run a check on its own, and the prompt must appear as a
        // LoadingDialog.
        assertTrue(waitFor(() -> ShadowDialog.getLatestDialog() instanceof LoadingDialog));
        final LoadingDialog dialog = (LoadingDialog) ShadowDialog.getLatestDialog();
        // The dialog's text views must show the title and description from the JSON.
        assertEquals("Version 2.0", ((TextView) dialog.findViewById(2131558697)).getText().toString());
        assertEquals("Faster boost", ((TextView) dialog.findViewById(2131558698)).getText().toString());
        // Clicking this view must open the update.
        dialog.findViewById(2131558700).performClick();
        assertOpensTheUpdate();
        assertTrue(DateUtils.isToday(Prefs.getLong("last_check_dialog_time", 0L)));

        // A new server is needed because the first one closed after its single answer. With the
        // prompt already shown today, no other dialog may appear during the whole 3 s wait.
        serve(NEWER);
        Robolectric.buildActivity(MainActivity.class).setup();
        assertTrue(!waitFor(() -> ShadowDialog.getLatestDialog() != dialog));
    }

    @Test
    public void anOlderVersionLeadsToNothing() throws Exception {
        serve("{\"versionCode\": 1, \"title\": \"Version 1.0\", \"url\": \"https://example.com/app.apk\"}");
        // Calls the checker directly, without any service or activity.
        UpdateChecker.getInstance().checkUpdate(app);
        // The whole 3 s wait must pass with no notification, and afterwards no dialog may exist
        // either.
        assertTrue(!waitFor(() -> shadowOf(notifications).getNotification(256) != null));
        assertNull(ShadowDialog.getLatestDialog());
    }
}
