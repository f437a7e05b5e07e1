/*
 * A singleton wrapper over WifiManager that keeps all its state in static fields shared by every
 * caller. The first getInstance call stores the context and registers WiFiReceiver for scan-result
 * broadcasts. Each broadcast trims the scan list to SSIDs containing DEVICE_FILTER and keeps it
 * for getScanDevices. If the phone is not on LastDevice but that SSID was just seen, the receiver
 * adds a WPA-PSK network for it and polls briefly for the join. isConnected compares the current
 * SSID with LastDevice, and getDeviceIP gives the DHCP server address, which callers use as the
 * device address.
 */
package wifi2.v2.bastion8acb;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.ScanResult;
import android.net.wifi.SupplicantState;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.text.format.Formatter;

import java.util.List;
import java.util.ListIterator;

public class WiFi {
	private static WiFi INSTANCE = null;
	private static Context wifiContext;
	private static WifiManager wifiManager;
	private static List<ScanResult> wifiScanList;
	private static WifiConfiguration wifiConfig;
	private static WifiInfo wifiInfo;
	private static final String TAG = "myWifi";
	public static String DEVICE_FILTER = "AKB_TEST_";
	public static String LastDevice = "";
	public static String PASSWORD = "";
	private static WiFiReceiver wifiReciever;
	private static boolean registered = false;

	/**
	 * Only the first call's context is kept, and later arguments are ignored. The static
	 * wifiManager stays null until this first call, so isConnected and the receiver depend on
	 * getInstance having run.
	 */
	public static WiFi getInstance(Context c) {
		if (INSTANCE == null) {
			INSTANCE = new WiFi();
			wifiConfig = new WifiConfiguration();
			wifiManager = (WifiManager) c.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
			wifiContext = c;
			wifiReciever = new WiFiReceiver();
			wifiContext.registerReceiver(wifiReciever, new IntentFilter(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION));
			registered = true;
		}
		return INSTANCE;
	}

	/**
	 * The registered flag makes repeat calls harmless. Since INSTANCE stays set, getInstance does
	 * not register the receiver again afterwards.
	 */
	public void unregister() {
		if (registered) {
			wifiContext.unregisterReceiver(wifiReciever);
			registered = false;
		}
	}
	/**
	 * The filter takes effect at the next scan broadcast as a substring test on the trimmed SSID,
	 * so "AKB_TEST_" matches "AKB_TEST_12".
	 */
	synchronized public void setDeviceFilter(String SSID_Filter) {
		DEVICE_FILTER = SSID_Filter;
	}
	public String getDeviceFilter() {
		return DEVICE_FILTER;
	}
	/**
	 * Results are not returned here; they arrive later through WiFiReceiver.onReceive.
	 */
	public void scan() {
		wifiManager.startScan();
	}
	public boolean isEnabled() {
		return wifiManager.isWifiEnabled();
	}
	public void enable() {
		// Returns at once if the request is refused. Otherwise it blocks the caller, checking every
		// 100 ms, until Wi-Fi reports enabled or the caller is interrupted.
		if (!wifiManager.setWifiEnabled(true)) return;
		while (!wifiManager.isWifiEnabled()) {
			try {
				Thread.sleep(100);
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
				return;
			}
		}
	}
	public WifiInfo getConnectionInfo() {
		return wifiManager.getConnectionInfo();
	}
	/**
	 * A join still in progress (CONNECTING) already counts as connected here.
	 */
	public boolean checkNetWork() {
		ConnectivityManager cm =
				(ConnectivityManager)wifiContext.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo.State wifi =
				cm.getNetworkInfo(ConnectivityManager.TYPE_WIFI).getState();
		return wifi == NetworkInfo.State.CONNECTED || wifi == NetworkInfo.State.CONNECTING;
	}
	/**
	 * Android may report the SSID with or without quotes, so it is quoted when needed before
	 * comparing. With LastDevice AKB_TEST_5, both "\"AKB_TEST_5\"" and AKB_TEST_5 give true. A
	 * null SSID also returns true.
	 */
	static public boolean isConnected() {


		wifiInfo = wifiManager.getConnectionInfo();

		String currSSID = wifiInfo.getSSID();
		if (currSSID == null) {
			return true;
		}
		if (currSSID.charAt(0) != '"') {
			currSSID = "\"" + currSSID + "\"";
		}
		if (currSSID.equals("\"" + LastDevice + "\"")) {
			return true;
		} else {
			return false;
		}
	}
	/**
	 * serverAddress is the DHCP server as an int, which formatIpAddress turns into dotted form; on
	 * the device's access point this is the device itself.
	 */
	public String getDeviceIP() {
		return Formatter.formatIpAddress(wifiManager.getDhcpInfo().serverAddress);
	}
	public String getDeviceMac() {
		wifiInfo = wifiManager.getConnectionInfo();
		return wifiInfo.getBSSID();
	}
	synchronized public void setLastConnected(String Last_SSID) {
		LastDevice = Last_SSID;
	}
	synchronized public String getLastConnected() {
		return LastDevice;
	}
	/**
	 * Null until the first scan broadcast arrives, after which each broadcast replaces it with the
	 * filtered list.
	 */
	public List<ScanResult> getScanDevices() {
		return wifiScanList;
	}


	/**
	 * The broadcast is delivered to the thread that registered the receiver, and the polling loop
	 * below blocks that thread for up to five 300 ms sleeps.
	 */
	public static class WiFiReceiver extends BroadcastReceiver {

		private boolean found = false, connected = false;
		private String DeviceSSID = "", DeviceBSSID = "";
		private boolean wrong = false;
		private SupplicantState supState;
		private int count, ip;

		@Override
		public void onReceive(Context c, Intent intent) {

			wifiInfo = wifiManager.getConnectionInfo();
			List<ScanResult> scanResults = wifiManager.getScanResults();
			ListIterator<ScanResult> regularIterator = scanResults.listIterator();
			while(regularIterator.hasNext()){
				// The iterator removes non-matching entries in place, so the list kept below holds
				// only filtered networks.
				if(!regularIterator.next().SSID.trim().contains(DEVICE_FILTER)){
					regularIterator.remove();
				}
			}
			wifiScanList = scanResults;
			DeviceSSID = wifiInfo.getSSID();

			// Nothing to join when no matching network was seen or the phone is already on
			// LastDevice, compared in quoted form.
			if (scanResults.isEmpty() || DeviceSSID.equals("\"" + LastDevice + "\"")) {
				return;
			}

			// Only this scan counts, so a device seen before but out of range now is not joined.
			found = false;
			// Requires an exact match on the trimmed SSID. If several entries match, the last
			// one's BSSID is used.
			for (ScanResult result : scanResults) {
				if (result.SSID.trim().equals(LastDevice)) {
					found = true;
					DeviceBSSID = result.BSSID;
				}
			}
			if (!found) {
				return;
			}

			// An empty PASSWORD is replaced by a built-in default, which stays in the static field
			// for later joins.
			PASSWORD = PASSWORD.equals("")? "WIFI_PASSWORD_PLACEHOLDER" : PASSWORD;
			// WifiConfiguration expects the SSID and key in quotes. The BSSID pins the join to the
			// access point found in this scan.
			wifiConfig.SSID = "\"" + LastDevice + "\"";
			wifiConfig.BSSID = DeviceBSSID;
			wifiConfig.preSharedKey = "\"" + PASSWORD + "\"";
			wifiConfig.priority = 1;
			wifiConfig.status = WifiConfiguration.Status.ENABLED;
			wifiConfig.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.TKIP);
			wifiConfig.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.CCMP);
			wifiConfig.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.WPA_PSK);
			wifiConfig.allowedPairwiseCiphers.set(WifiConfiguration.PairwiseCipher.TKIP);
			wifiConfig.allowedPairwiseCiphers.set(WifiConfiguration.PairwiseCipher.CCMP);
			// enableNetwork with true disables the other saved networks so the phone moves to this
			// one.
			int netID = wifiManager.addNetwork(wifiConfig);
			wifiManager.enableNetwork(netID, true);

			// ждём подключения к устройству, не более 5 попыток
			count = 5;
			// count starts at 5 and the test predecrements it, so the body runs at most five
			// times, about 1.5 s in all. The loop stops early once the SSID matches, the
			// supplicant reports COMPLETED and an IP is assigned.
			do {
				try {
					Thread.sleep(300);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
				wifiInfo = wifiManager.getConnectionInfo();
				DeviceSSID = wifiInfo.getSSID();
				supState = wifiInfo.getSupplicantState();
				ip = wifiInfo.getIpAddress();
			} while ((--count != 0) && !(DeviceSSID.equals("\"" + LastDevice + "\"") &&
					supState == SupplicantState.COMPLETED && ip != 0));
		}
	}

}
