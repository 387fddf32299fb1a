/*
 * Runs SecurityScanActivity with different scan_type values and checks which page it opens next
 * and what that intent carries. install writes an APK file with given bytes and points the
 * installed package's sourceDir at it, so scans that hash APK files see known content. scan builds
 * the screen and polls the main looper, with real sleeps, until the screen starts an activity,
 * then returns that intent. The Wi-Fi test fakes the connection, the scan results, the DHCP DNS
 * server and an HTTPS proxy, then restores the proxy properties in a finally block.
 */
package deep.super_.guardian.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.net.DhcpInfo;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.widget.ListView;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowWifiInfo;

import deep.super_.guardian.R;
import deep.super_.guardian.model.pojo.ScanActionResult;
import deep.super_.guardian.model.pojo.SecurityProblemInfo;
import deep.super_.guardian.task.scan.item.ScanItem;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.time.Duration;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class SecurityScanActivityTest {
    /** The EICAR anti-virus test file, whose MD5 is in the shipped signature list. */
    private static final String EICAR = "X5O!P%@AP[4\\PZX54(P^)7CC)7}$EICAR-STANDARD-ANTIVIRUS-TEST-FILE!$H+H*";
    /** The risky-app test content that README.md names, in the signature list with a score below 5. */
    private static final String RISKY = "PHONE-CARE-RISKY-APP-TEST-FILE";

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Before
    public void playNoMedia() {
        // Robolectric decodes no media: the background sound counts as a one-second clip.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo());
    }

    @Test
    public void virusAndMaliciousAppScansListOnlyTheAppsWhoseApkMd5IsInTheSignatureList() throws Exception {
        // Infected and risky match the signature list; clean is the same text plus one space, so
        // its hash differs and it must not be listed.
        install("com.example.infected", EICAR);
        install("com.example.risky", RISKY);
        install("com.example.clean", EICAR + " ");

        // Scan type 4 is expected to open SecurityScanResultActivity with the virus findings.
        Intent result = scan(4);

        assertEquals(SecurityScanResultActivity.class.getName(), result.getComponent().getClassName());
        Activity page = Robolectric.buildActivity(SecurityScanResultActivity.class, result).setup().get();
        ListView viruses = page.findViewById(R.id.virus_list);
        assertEquals(1, viruses.getAdapter().getCount());
        SecurityProblemInfo problem = (SecurityProblemInfo) viruses.getAdapter().getItem(0);
        assertEquals("com.example.infected", problem.packageName);
        // The stored hash is the MD5 of the APK bytes that install wrote for this package.
        assertEquals("44d88612fea8a8f36de82e1278abb02f", problem.md5);
        // The risky app does not show in this scan type.
        assertEquals(0, ((ListView) page.findViewById(R.id.normal_list)).getAdapter().getCount());

        // The malicious-app scan of the security page's card lists the risky app only.
        page = Robolectric.buildActivity(SecurityScanResultActivity.class, scan(32)).setup().get();
        ListView risky = page.findViewById(R.id.normal_list);
        assertEquals(1, risky.getAdapter().getCount());
        assertEquals("com.example.risky", ((SecurityProblemInfo) risky.getAdapter().getItem(0)).packageName);
    }

    @Test
    public void wifiScanReportsEachCheck() throws Exception {
        WifiManager wifi = (WifiManager) RuntimeEnvironment.getApplication().getSystemService(Context.WIFI_SERVICE);
        WifiInfo info = ShadowWifiInfo.newInstance();
        // The connection's BSSID matches the scan result below, so the screen can find the current
        // network's capabilities.
        shadowOf(info).setBSSID("00:11:22:33:44:55");
        shadowOf(wifi).setConnectionInfo(info);
        ScanResult network = new ScanResult();
        network.BSSID = "00:11:22:33:44:55";
        // A WEP network, so the encryption check is expected to fail.
        network.capabilities = "[WEP]";
        shadowOf(wifi).setScanResults(Arrays.asList(network));
        DhcpInfo dhcp = new DhcpInfo();
        dhcp.dns1 = 0x0171FF55; // 85.255.113.1, first octet in the low byte
        shadowOf(wifi).setDhcpInfo(dhcp);
        // A proxy that answers the TLS handshake with plain text stands for an intercepting network.
        final ServerSocket proxy = new ServerSocket(0);
        Thread server = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    while (true) {
                        // For each connection: reads the request, answers 200 to open the tunnel,
                        // reads the client's first TLS bytes and replies with plain text. The loop
                        // ends when proxy.close() in the finally block makes accept throw.
                        Socket socket = proxy.accept();
                        InputStream in = socket.getInputStream();
                        in.read(new byte[4096]);
                        OutputStream out = socket.getOutputStream();
                        out.write("HTTP/1.1 200 OK\r\n\r\n".getBytes("US-ASCII"));
                        in.read(new byte[4096]);
                        out.write("not a TLS record, just text from the middle\r\n".getBytes("US-ASCII"));
                        out.flush();
                    }
                } catch (Exception ignored) {
                }
            }
        });
        server.start();
        // These standard JVM properties send HTTPS connections through the local proxy above.
        System.setProperty("https.proxyHost", "127.0.0.1");
        System.setProperty("https.proxyPort", String.valueOf(proxy.getLocalPort()));
        try {
            Intent result = scan(1);

            // The Wi-Fi findings show on the scan screen's rows; the next page is the "safe" one.
            assertEquals(SecurityResultAdActivity.class.getName(), result.getComponent().getClassName());
            // The next page carries feature id 32.
            assertEquals(32, result.getIntExtra("extra_feature_id", 0));
            List<?> results = (List<?>) result.getSerializableExtra("scan_result");
            assertEquals(4, results.size());
            boolean[] safe = new boolean[4];
            for (Object r : results) {
                ScanActionResult check = (ScanActionResult) r;
                // Indexes each check by its enum ordinal, so the four actions checked below must
                // have ordinals 0 to 3.
                safe[check.action.ordinal()] = check.safe;
            }
            assertFalse(safe[ScanItem.ACTION_WIFI_ENCRYPT.ordinal()]);
            assertFalse(safe[ScanItem.ACTION_DNS_SAFE.ordinal()]);
            // Nothing here fakes the ARP table, so that check is expected to pass.
            assertTrue(safe[ScanItem.ACTION_ARP_SAFE.ordinal()]);
            assertFalse(safe[ScanItem.ACTION_SSL_SAFE.ordinal()]);
        } finally {
            System.clearProperty("https.proxyHost");
            System.clearProperty("https.proxyPort");
            proxy.close();
        }
    }

    /** As on a rotation: the system destroys the screen without its onFinish. */
    @Test
    public void aDestroyedScreenReleasesItsSoundAndOpensNoResult() throws Exception {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), SecurityScanActivity.class);
        intent.putExtra("scan_type", 32);
        ActivityController<SecurityScanActivity> screen = Robolectric.buildActivity(SecurityScanActivity.class, intent).setup();
        // Destroys the screen straight after setup, without the scan finishing.
        screen.pause().stop().destroy();

        // END is the MediaPlayer state after release.
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(screen.get().backgroundSound).getState());
        // About 6 s of looper time plus real sleeps, enough for any delayed step that would open a
        // result page to run.
        for (int i = 0; i < 300; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            Thread.sleep(5);
        }
        assertNull(shadowOf(screen.get()).getNextStartedActivity());
    }

    private void install(String packageName, String apkContent) throws Exception {
        // Created in the rule's temporary folder, so each test starts with fresh APK files.
        File apk = folder.newFile(packageName + ".apk");
        OutputStream out = new FileOutputStream(apk);
        out.write(apkContent.getBytes("US-ASCII"));
        out.close();
        PackageInfo packageInfo = new PackageInfo();
        packageInfo.packageName = packageName;
        packageInfo.applicationInfo = new ApplicationInfo();
        packageInfo.applicationInfo.packageName = packageName;
        packageInfo.applicationInfo.sourceDir = apk.getPath();
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(packageInfo);
    }

    /** Runs the scan screen as its callers start it and returns the result page it opens. */
    private Intent scan(int scanType) throws InterruptedException {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), SecurityScanActivity.class);
        intent.putExtra("scan_type", scanType);
        Activity activity = Robolectric.buildActivity(SecurityScanActivity.class, intent).setup().get();
        // Polls up to 1000 rounds of 10 ms looper time and 10 ms sleep. peek leaves the intent
        // queued for the get below, which returns null if nothing was started.
        for (int i = 0; i < 1000 && shadowOf(activity).peekNextStartedActivity() == null; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            Thread.sleep(10);
        }
        return shadowOf(activity).getNextStartedActivity();
    }
}
