package deep.super_.guardian.view.dialog;

import android.app.Activity;
import android.content.Intent;
import android.widget.TextView;

import com.updater.client.core.UpdateManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class UpdateDialogTest {

    /** An update address on this machine that answers one GET with the given JSON. */
    private static String serve(final String json) throws Exception {
        final ServerSocket server = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
        new Thread(new Runnable() {
            @Override
            public void run() {
                try (ServerSocket s = server; Socket socket = s.accept()) {
                    BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream()));
                    while (!in.readLine().isEmpty()) {
                    }
                    byte[] body = json.getBytes(StandardCharsets.UTF_8);
                    OutputStream out = socket.getOutputStream();
                    out.write(("HTTP/1.1 200 OK\r\nContent-Type: application/json\r\nContent-Length: " + body.length
                            + "\r\nConnection: close\r\n\r\n").getBytes(StandardCharsets.UTF_8));
                    out.write(body);
                    out.flush();
                } catch (Exception ignored) {
                }
            }
        }).start();
        return "http://127.0.0.1:" + server.getLocalPort() + "/update.json";
    }

    @Test
    public void newerVersionIsPromptedAndItsOkOpensTheUpdate() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        UpdateManager client = new UpdateManager(activity, serve("{\"versionCode\": 2, \"title\": \"Version 2.0\","
                + " \"description\": \"Faster boost\", \"url\": \"https://example.com/app.apk\", \"googlePlay\": false}"));
        assertEquals("https://example.com/app.apk", client.checkUpdate().getUrl());

        LoadingDialog dialog = new LoadingDialog(activity, client);
        dialog.show();
        assertEquals("Version 2.0", ((TextView) dialog.findViewById(2131558697)).getText().toString());
        assertEquals("Faster boost", ((TextView) dialog.findViewById(2131558698)).getText().toString());
        dialog.findViewById(2131558700).performClick();

        Intent opened = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, opened.getAction());
        assertEquals("https://example.com/app.apk", opened.getDataString());
    }

    @Test
    public void sameOrOlderVersionReportsNoUpdate() throws Exception {
        UpdateManager client = new UpdateManager(RuntimeEnvironment.getApplication(), serve("{\"versionCode\": 1,"
                + " \"title\": \"Version 1.0\", \"url\": \"https://example.com/app.apk\"}"));
        assertNull(client.checkUpdate());
        assertNull(client.getUpdateInfo());
    }
}
