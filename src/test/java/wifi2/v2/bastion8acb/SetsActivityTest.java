/*
 * Tests the settings screen SetsActivity and the screens it leads to, using an AcbTester and
 * Robolectric's Wi-Fi shadow. It covers pausing the Wi-Fi watchdog, blanking the device line away
 * from the device, the device list and joining a chosen tester, renaming the device, and the about
 * dialog. Each screen opened through open is kept in controllers in order, so tests reach screens
 * by index and tearDown destroys them all before closing the tester. Scan results are set on the
 * WifiManager shadow and triggered with startScan. The last device is checked both through WiFi
 * and through the SprinklePref preferences.
 */
package wifi2.v2.bastion8acb;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;
import android.view.View;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowScanResult;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.ExecutorService;

import acbtester.AcbTester;
import acbtester.AppStart;

@RunWith(RobolectricTestRunner.class)
public class SetsActivityTest {

    private AcbTester tester;
    /**
     * Controllers in the order their screens were opened; index 0 is the first screen built in the
     * test.
     */
    private final List<ActivityController<?>> controllers = new ArrayList<>();
    private WifiManager wifiManager;

    @Before
    public void setUp() throws Exception {
        Singletons.reset();
        tester = new AcbTester();
        wifiManager = (WifiManager) RuntimeEnvironment.getApplication().getSystemService(Context.WIFI_SERVICE);
    }

    @After
    public void tearDown() throws Exception {
        for (ActivityController<?> controller : controllers) {
            controller.pause().stop().destroy();
        }
        tester.close();
    }

    private <T extends android.app.Activity> T open(Class<T> type, Intent intent) {
        ActivityController<T> controller = Robolectric.buildActivity(type, intent).setup();
        controllers.add(controller);
        return controller.get();
    }

    private SetsActivity openSets() {
        return open(SetsActivity.class, null);
    }

    private static boolean watchdogStopped(Object activity) throws Exception {
        // Reads the private wifiWatchDog executor by reflection. isShutdown tells whether the
        // screen has stopped it; false after a resume means the field holds a running executor
        // again.
        Field field = activity.getClass().getDeclaredField("wifiWatchDog");
        field.setAccessible(true);
        return ((ExecutorService) field.get(activity)).isShutdown();
    }

    private static void assertHasSettingsItem(android.app.Activity activity) {
        // The PopupMenu only supplies an empty Menu to pass to onCreateOptionsMenu, which must
        // return true and add action_settings.
        android.view.Menu menu = new android.widget.PopupMenu(activity, activity.getWindow().getDecorView()).getMenu();
        assertTrue(activity.onCreateOptionsMenu(menu));
        assertNotNull(menu.findItem(R.id.action_settings));
    }

    private static String text(View view) {
        return ((TextView) view).getText().toString();
    }

    private void saveLastDevice(String ssid) {
        // commit writes synchronously, so the value is in place before any screen reads it.
        RuntimeEnvironment.getApplication().getSharedPreferences("SprinklePref", Context.MODE_PRIVATE)
                .edit().putString("LAST_DEVICE_SSID", ssid).commit();
    }

    private String lastDeviceSaved() {
        // Returns null when nothing was saved.
        return RuntimeEnvironment.getApplication().getSharedPreferences("SprinklePref", Context.MODE_PRIVATE)
                .getString("LAST_DEVICE_SSID", null);
    }

    @Test
    public void theSettingsButtonPausesTheMainWatchdogWhileSetsIsOpen() throws Exception {
        saveLastDevice(tester.name);
        AppStart.connectTo(tester.name);
        // The main screen is built directly, so it sits at index 0 and the settings screen opened
        // later is index 1.
        ActivityController<TestAcbActivity> main = Robolectric.buildActivity(TestAcbActivity.class).setup();
        controllers.add(main);
        // The settings button is in the action bar's custom view. Clicking it stops the main
        // watchdog and starts SetsActivity.
        main.get().getActionBar().getCustomView().findViewById(R.id.imageButton).performClick();
        assertTrue(watchdogStopped(main.get()));
        Intent next = shadowOf(main.get()).getNextStartedActivity();
        assertEquals(SetsActivity.class.getName(), next.getComponent().getClassName());
        // Resuming the main screen starts a watchdog again.
        main.pause().resume();
        assertFalse(watchdogStopped(main.get()));

        SetsActivity sets = open(SetsActivity.class, next);
        AppStart.waitUntil(() -> "127.0.0.1".equals(text(sets.findViewById(R.id.tvIP))));
        assertEquals(tester.name, text(sets.findViewById(R.id.tvSSID_schedule_list)));
        assertHasSettingsItem(sets);
        ActivityController<?> setsController = controllers.get(1);
        // Pausing the settings screen stops its watchdog, and resuming starts it again, as on the
        // main screen.
        setsController.pause();
        assertTrue(watchdogStopped(sets));
        setsController.resume();
        assertFalse(watchdogStopped(sets));
    }

    @Test
    public void awayFromTheDeviceSetsBlanksTheLineAndScans() throws Exception {
        WiFi.getInstance(RuntimeEnvironment.getApplication()).setLastConnected(tester.name);
        AppStart.connectTo(tester.name);
        // A tester is in the scan results, yet while the phone is still on the device the screen
        // keeps no scan list.
        shadowOf(wifiManager).setScanResults(Arrays.asList(scan("AKB_TEST_01", -40)));
        SetsActivity sets = openSets();
        AppStart.waitUntil(() -> "127.0.0.1".equals(text(sets.findViewById(R.id.tvIP))));
        assertNull(WiFi.getInstance(sets).getScanDevices());

        // Switching the connection to another SSID makes the screen scan and blank both the IP and
        // SSID lines.
        shadowOf(wifiManager.getConnectionInfo()).setSSID("HomeNet");
        AppStart.waitUntil(() -> WiFi.getInstance(sets).getScanDevices() != null);
        AppStart.waitUntil(() -> text(sets.findViewById(R.id.tvIP)).isEmpty());
        assertEquals("", text(sets.findViewById(R.id.tvSSID_schedule_list)));
    }

    private static ScanResult scan(String ssid, int level) {
        // The BSSID is built from the level, so each test network gets its own: -40 gives ...:140
        // and -60 gives ...:160.
        return ShadowScanResult.newInstance(ssid, "02:00:00:00:00:" + (100 - level), "[WPA2-PSK]", level, 2412);
    }

    private ListView openDeviceList() {
        openSets().findViewById(R.id.btnChoiceDevice).performClick();
        // The settings screen is at index 0, so the started intent is read from it; the device
        // list becomes index 1.
        Intent next = shadowOf(controllers.get(0).get()).getNextStartedActivity();
        DeviceListActivity list = open(DeviceListActivity.class, next);
        assertHasSettingsItem(list);
        return list.findViewById(R.id.lvDevices);
    }

    @Test
    public void theDeviceListShowsTheTestersAndJoinsTheOneChosen() throws Exception {
        WiFi.getInstance(RuntimeEnvironment.getApplication()).setLastConnected("AKB_TEST_01");
        AppStart.connectTo("AKB_TEST_01");
        // Wi-Fi starts off so the test can check that opening the list turns it on.
        wifiManager.setWifiEnabled(false);
        // Of these four networks only the two AKB_TEST_ ones are listed, so the adapter count
        // settles at 2.
        shadowOf(wifiManager).setScanResults(new ArrayList<>(Arrays.asList(scan("AKB_TEST_01", -40),
                scan("HomeNet", -30), scan("AKB_TEST_02", -60), scan("Cafe", -70))));
        ListView listView = openDeviceList();
        AppStart.waitUntil(() -> listView.getAdapter() != null && listView.getAdapter().getCount() == 2);
        assertTrue(wifiManager.isWifiEnabled());

        ListAdapter adapter = listView.getAdapter();
        View first = adapter.getView(0, null, listView);
        View second = adapter.getView(1, null, listView);
        assertEquals("AKB_TEST_01", text(first.findViewById(R.id.tvDeviceSSID)));
        assertEquals("-40dbm", text(first.findViewById(R.id.tvDeviceRSSI)));
        // The first row, the device last connected, has its SSID text in #7FFF00, while the second
        // row's RSSI text is white.
        assertEquals(Color.parseColor("#7FFF00"), ((TextView) first.findViewById(R.id.tvDeviceSSID)).getCurrentTextColor());
        assertEquals("AKB_TEST_02", text(second.findViewById(R.id.tvDeviceSSID)));
        assertEquals("-60dbm", text(second.findViewById(R.id.tvDeviceRSSI)));
        assertEquals(Color.WHITE, ((TextView) second.findViewById(R.id.tvDeviceRSSI)).getCurrentTextColor());
        // Nothing is configured before a row is chosen.
        assertTrue(wifiManager.getConfiguredNetworks().isEmpty());

        // Choosing the second row records AKB_TEST_02 as the last device in WiFi and in the
        // preferences, before any network is joined.
        listView.performItemClick(second, 1, 1);
        assertEquals("AKB_TEST_02", WiFi.getInstance(listView.getContext()).getLastConnected());
        assertEquals("AKB_TEST_02", lastDeviceSaved());
        controllers.get(1).pause(); // back to the settings screen, which scans while away from it
        // This scan lets the settings screen join the chosen device. The joined configuration
        // carries the quoted SSID and the scanned BSSID, and its id is the one enabled.
        wifiManager.startScan();
        AppStart.waitUntil(() -> shadowOf(wifiManager).getLastEnabledNetwork() != null);
        WifiConfiguration joined = wifiManager.getConfiguredNetworks().get(0);
        assertEquals("\"AKB_TEST_02\"", joined.SSID);
        assertEquals(scan("AKB_TEST_02", -60).BSSID, joined.BSSID);
        assertEquals(joined.networkId, (int) shadowOf(wifiManager).getLastEnabledNetwork().first);

        // the chosen device is now out of range, so it is not joined again
        shadowOf(wifiManager).setScanResults(new ArrayList<>(Arrays.asList(scan("AKB_TEST_01", -40),
                scan("AKB_TEST_03", -50))));
        wifiManager.startScan();
        AppStart.waitUntil(() -> WiFi.getInstance(listView.getContext()).getScanDevices().size() == 2);
        // The chosen device is out of range, so the configured list still holds only the network
        // from the earlier join.
        assertEquals(1, wifiManager.getConfiguredNetworks().size());

        controllers.get(1).resume(); // back on the list, which scans again
        // Rows hold ScanResult items, and the new scan must put AKB_TEST_03 in the second row.
        AppStart.waitUntil(() -> "AKB_TEST_03".equals(((ScanResult) listView.getAdapter().getItem(1)).SSID));
    }

    @Test
    public void aScanWithoutTestersChangesNothing() throws Exception {
        WiFi.getInstance(RuntimeEnvironment.getApplication()).setLastConnected("AKB_TEST_01");
        wifiManager.setWifiEnabled(false);
        shadowOf(wifiManager).setWifiModifiable(false); // turning Wi-Fi on is refused
        shadowOf(wifiManager).setScanResults(new ArrayList<>(Arrays.asList(scan("HomeNet", -30), scan("Cafe", -70))));
        ListView listView = openDeviceList();
        AppStart.waitUntil(() -> listView.getAdapter() != null);
        // With no tester in range the list is empty, nothing is joined and the last device is
        // unchanged, even though Wi-Fi could not be turned on.
        assertEquals(0, listView.getAdapter().getCount());
        assertTrue(wifiManager.getConfiguredNetworks().isEmpty());
        assertEquals("AKB_TEST_01", WiFi.getInstance(listView.getContext()).getLastConnected());
    }

    private void rename(SetsActivity sets, String input) {
        // Opens the name dialog, types the input, confirms, then idles so the posted work runs.
        sets.findViewById(R.id.btnNameEdit).performClick();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) dialog.findViewById(R.id.edtSSIDinput)).setText(input);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void renameSendsTheNameAndTheAppStartsWithItNextTime() throws Exception {
        WiFi.getInstance(RuntimeEnvironment.getApplication()).setLastConnected(tester.name);
        AppStart.connectTo(tester.name);
        SetsActivity sets = openSets();

        // Input 7 renames the device to AKB_TEST_07, padded to two digits. The new name is saved
        // in WiFi and in the preferences, and the watchdog keeps running.
        rename(sets, "7");
        AppStart.waitUntil(() -> tester.name.equals("AKB_TEST_07"));
        assertEquals("AKB_TEST_07", WiFi.getInstance(sets).getLastConnected());
        assertEquals("AKB_TEST_07", lastDeviceSaved());
        assertFalse(watchdogStopped(sets));

        // An empty input shows the connection error toast and changes neither stored name.
        rename(sets, "");
        assertEquals("Ошибка подключения", ShadowToast.getTextOfLatestToast());
        assertEquals("AKB_TEST_07", WiFi.getInstance(sets).getLastConnected());
        assertEquals("AKB_TEST_07", lastDeviceSaved());
        assertFalse(watchdogStopped(sets));

        ShadowToast.reset();
        // Without DHCP info the send fails on its background thread, so the toast comes later and
        // is waited for; connectTo then restores the connection.
        shadowOf(wifiManager).setDhcpInfo(null); // the send fails on its thread
        rename(sets, "5");
        AppStart.waitUntil(() -> "Ошибка подключения".equals(ShadowToast.getTextOfLatestToast()));
        AppStart.connectTo(tester.name);

        rename(sets, "42");
        AppStart.waitUntil(() -> tester.name.equals("AKB_TEST_42"));
        // Command 125 was sent twice, for 7 and 42, so the empty input and the failed send reached
        // the tester with none.
        assertEquals(2, java.util.Collections.frequency(tester.commands, 125));
        assertEquals("AKB_TEST_42", lastDeviceSaved());

        // The settings screen is destroyed and the shared instances are reset, so the new main
        // screen must find AKB_TEST_42 from what the rename saved.
        controllers.get(0).pause().stop().destroy();
        controllers.clear();
        Singletons.reset();
        AppStart.connectTo("AKB_TEST_42");
        ActivityController<TestAcbActivity> main = Robolectric.buildActivity(TestAcbActivity.class).setup();
        controllers.add(main);
        ShadowLooper.idleMainLooper();
        assertEquals("AKB_TEST_42", WiFi.getInstance(main.get()).getLastConnected());
    }

    @Test
    public void aboutShowsTheDeviceAndTheVersionsOrTellsOfAFailure() throws Exception {
        tester.version = "2.17";
        WiFi.getInstance(RuntimeEnvironment.getApplication()).setLastConnected(tester.name);
        AppStart.connectTo(tester.name);
        shadowOf(wifiManager.getConnectionInfo()).setBSSID("02:00:00:00:00:aa");
        SetsActivity sets = openSets();
        AppStart.waitUntil(() -> "127.0.0.1".equals(text(sets.findViewById(R.id.tvIP))));

        tester.silent = true; // the device takes the query and never answers
        sets.findViewById(R.id.btnAbout).performClick();
        assertNull(ShadowAlertDialog.getLatestAlertDialog()); // the click does not wait for it
        // The failed query ends in a toast that appears later, on its own.
        AppStart.waitUntil(() -> "неудачная передача".equals(ShadowToast.getTextOfLatestToast()));

        tester.silent = false;
        sets.findViewById(R.id.btnAbout).performClick();
        AppStart.waitUntil(() -> aboutText().contains("2.17"));
        // The about text holds the device name, firmware version and IP, the connection's BSSID
        // set above as the MAC, and the app version 1.05.
        assertEquals("Устройство AKB_TEST_01\n\tВерсия прошивки: 2.17\n\tIP: 127.0.0.1\n"
                + "\tMAC: 02:00:00:00:00:aa\n\nВерсия приложения: 1.05\n\n", aboutText());
    }

    private static String aboutText() {
        return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
    }
}
