/*
 * Reads the current Wi-Fi connection and checks it: whether the DHCP first DNS server falls in
 * fixed address ranges, the access point's encryption from scan results, and whether HTTPS
 * requests fail with TLS errors or answer slowly. ipToBytes and bytesToInt turn dotted addresses
 * into ints for checkDns's range test. The constructor captures connection info once for getBSSID;
 * the other methods query WifiManager afresh.
 */
package deep.super_.guardian.util;

import android.content.Context;
import android.net.DhcpInfo;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.SystemClock;
import android.text.TextUtils;

import java.util.List;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.SSLException;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

public class WifiHelper {
	private WifiManager wifiManager;
	private Context context;
	private WifiInfo connectionInfo;

	public WifiHelper(Context context) {
		this.wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
		this.connectionInfo = wifiManager.getConnectionInfo();
		this.context = context;
	}

	public String getBSSID() {
		// Returns the literal NULL when there was no connection info at construction.
		return connectionInfo == null ? "NULL" : connectionInfo.getBSSID();
	}

	public String getSSID() {
		return ((WifiManager) this.context.getSystemService(Context.WIFI_SERVICE)).getConnectionInfo().getSSID();
	}

	public static byte[] ipToBytes(final String ip) {
		final byte[] b = new byte[4];
		try {
			final String[] parts = ip.split("\\.");

			b[0] = (byte) (Integer.parseInt(parts[0]) & 0xff);
			b[1] = (byte) (Integer.parseInt(parts[1]) & 0xff);
			b[2] = (byte) (Integer.parseInt(parts[2]) & 0xff);
			b[3] = (byte) (Integer.parseInt(parts[3]) & 0xff);
		} catch (final Exception e) {
			throw new IllegalArgumentException(ip + " is invalid IP");
		}

		return b;
	}

	/**
	 * Packs the bytes big-endian, so {10, 0, 0, 1} becomes 0x0A000001 = 167772161; first octets of
	 * 128 and above give negative ints.
	 */
	public static int bytesToInt(final byte[] bytes) {
		return bytes[3] & 0xff | (bytes[2] << 8) & 0xff00 | (bytes[1] << 16) & 0xff0000 | (bytes[0] << 24) & 0xff000000;
	}

	public boolean checkArp() {
		SystemClock.sleep(500);
		return false;
	}

	public boolean checkDns() {
		DhcpInfo di = wifiManager.getDhcpInfo();
		if (di != null) {
			// dns1 holds the first octet in its low byte; bytesToInt puts it in the high byte.
			int dns1 = Integer.reverseBytes(di.dns1);
			String[][] ranges = new String[][] { { "85.255.112.0", "85.255.127.255" },{ "67.210.0.0", "67.210.15.255" }, { "93.188.160.0", "93.188.167.255" },
					{ "77.67.83.0", "77.67.83.255" }, { "213.109.64.0", "213.109.79.255" }, { "64.28.176.0", "64.28.191.255" } };
			for (int i = 0; i < ranges.length; i++) {
				int begin = bytesToInt(ipToBytes(ranges[i][0]));
				int end = bytesToInt(ipToBytes(ranges[i][1]));
				if (begin < dns1 && dns1 < end) {
					return false;
				}
			}
			return true;
		}
		return true;
	}

	public int getEncryptionType() {
		WifiInfo wi = wifiManager.getConnectionInfo();
		if (null != wi) {
			List<ScanResult> sl = null;
			String bssid = wi.getBSSID();
			// Polls scan results up to 10 times, sleeping 500 ms whenever the connected BSSID
			// isn't listed, so it can block about 5 s before returning -1.
			for (int i = 0; i < 10; i++) {
				try {
					sl = wifiManager.getScanResults();
				} catch (Exception e) {
					return -1;
				}
				if (sl == null) {
					return -1;
				}
				String capabilities = null;
				for (int j = 0; j < sl.size(); ++j) {
					ScanResult s = sl.get(j);
					if (s.BSSID.equals(bssid)) {
						capabilities = s.capabilities;
						break;
					}
				}
				if (capabilities != null) {
					// WPA2 is tested before WPA because a WPA2 capability string also contains
					// WPA; codes are 3, 2, 1 and 0 for WPA2, WPA, WEP and anything else.
					if (capabilities.contains("WPA2")) {
						return 3;
					} else if (capabilities.contains("WPA")) {
						return 2;
					} else if (capabilities.contains("WEP")) {
						return 1;
					} else {
						return 0;
					}

				} else {
					SystemClock.sleep(500);
				}
			}
		}
		return -1;
	}

	/**
	 * Requests three HTTPS URLs in turn with a synchronous client (2 s connect, 3 s read and write
	 * timeouts). A response slower than 3 s gives false at once, an SSLException on any URL gives
	 * true, other exceptions move on but yield false on the last URL, and all quick responses give
	 * false.
	 */
	public boolean checkHttpsHook() {

		String[] httpsUrls = new String[] { "https://www.yahoo.com", "https://www.wikipedia.org/", "https://www.amazon.com" };

		OkHttpClient.Builder b = new OkHttpClient.Builder();
		b.readTimeout(3, TimeUnit.SECONDS);
		b.connectTimeout(2, TimeUnit.SECONDS);
		b.writeTimeout(3, TimeUnit.SECONDS);
		OkHttpClient client = b.build();

		for (int i = 0; i < httpsUrls.length; i++) {
			String url = httpsUrls[i];
			Request req = new Request.Builder().url(url).build();
			long begin = System.currentTimeMillis();
			try {
				Response resp = client.newCall(req).execute();
				resp.body().close();
				long offset = System.currentTimeMillis() - begin;
				if (offset > 3 * 1000) {
					return false;
				}
			} catch (Exception e) {
				if (i == httpsUrls.length - 1) {
					return e instanceof SSLException;
				} else {
					if (e instanceof SSLException) {
						return true;
					}
				}
			}
		}
		return false;
	}

	/**
	 * Drops every double quote, since Android reports SSIDs wrapped in quotes, and maps empty
	 * input and the placeholder names below to an empty string.
	 */
	public static String convertValidString(String ssid) {
		if (TextUtils.isEmpty(ssid)) {
			return "";
		}
		String name = ssid.replace("\"", "");
		if (name.equals("<unknown ssid>") || name.equals("0x") || name.equals("0x16")) {
			return "";
		} else {
			return name;
		}
	}
}
