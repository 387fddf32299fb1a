package deep.super_.guardian.task.scan;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.net.DhcpInfo;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowWifiInfo;

import deep.super_.guardian.model.pojo.ScanResult2;
import deep.super_.guardian.model.pojo.SecurityProblemInfo;
import deep.super_.guardian.task.scan.item.ScanItem;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ScanControllerTest {
    /** The EICAR anti-virus test file, whose MD5 is in the shipped signature list. */
    private static final String EICAR = "X5O!P%@AP[4\\PZX54(P^)7CC)7}$EICAR-STANDARD-ANTIVIRUS-TEST-FILE!$H+H*";

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void virusScanFlagsOnlyTheApkWhoseMd5IsListed() throws Exception {
        install("com.example.infected", EICAR);
        install("com.example.clean", EICAR + " ");

        List<ScanResult2> results = scan(4);

        ScanResult2 virus = results.get(results.size() - 1);
        assertEquals(ScanItem.ACTION_VIRUS, virus.result);
        assertFalse(virus.safe);
        List<?> problems = (List<?>) virus.extra;
        assertEquals(1, problems.size());
        SecurityProblemInfo problem = (SecurityProblemInfo) problems.get(0);
        assertEquals("com.example.infected", problem.packageName);
        assertEquals("44d88612fea8a8f36de82e1278abb02f", problem.md5);
        assertEquals("EICAR-Test-File", problem.virusName);
        assertEquals(5, problem.subType);
    }

    @Test
    public void wifiScanReportsEachCheck() throws Exception {
        WifiManager wifi = (WifiManager) RuntimeEnvironment.getApplication().getSystemService(Context.WIFI_SERVICE);
        WifiInfo info = ShadowWifiInfo.newInstance();
        shadowOf(info).setBSSID("00:11:22:33:44:55");
        shadowOf(wifi).setConnectionInfo(info);
        ScanResult network = new ScanResult();
        network.BSSID = "00:11:22:33:44:55";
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
        System.setProperty("https.proxyHost", "127.0.0.1");
        System.setProperty("https.proxyPort", String.valueOf(proxy.getLocalPort()));
        try {
            List<ScanResult2> results = scan(1);
            assertEquals(4, results.size());
            assertEquals(ScanItem.ACTION_WIFI_ENCRYPT, results.get(0).result);
            assertFalse(results.get(0).safe);
            assertEquals(ScanItem.ACTION_DNS_SAFE, results.get(1).result);
            assertFalse(results.get(1).safe);
            assertEquals(ScanItem.ACTION_ARP_SAFE, results.get(2).result);
            assertTrue(results.get(2).safe);
            assertEquals(ScanItem.ACTION_SSL_SAFE, results.get(3).result);
            assertFalse(results.get(3).safe);
        } finally {
            System.clearProperty("https.proxyHost");
            System.clearProperty("https.proxyPort");
            proxy.close();
        }
    }

    private void install(String packageName, String apkContent) throws Exception {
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

    /** Drives a scan as SecurityScanActivity does and returns each action's final result. */
    private List<ScanResult2> scan(int scanType) throws InterruptedException {
        final List<ScanResult2> results = new ArrayList<ScanResult2>();
        final ScanController[] controller = new ScanController[1];
        final boolean[] done = new boolean[1];
        controller[0] = new ScanController(new ScanCallbacks.ScanListener() {
            @Override
            public void onScanActionStart(ScanResult2 result) {
            }

            @Override
            public void onScanActionUpdated(ScanResult2 result) {
            }

            @Override
            public void onScanActionFinish(ScanResult2 result) {
                results.add(result);
                done[0] = controller[0].isLastAction();
                controller[0].runNextAction();
            }

            @Override
            public void onError(ScanResult2 result) {
                results.add(result);
                done[0] = controller[0].isLastAction();
                controller[0].runNextAction();
            }
        }, scanType);
        controller[0].init();
        controller[0].start();
        for (int i = 0; i < 3000 && !done[0]; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        return results;
    }
}
