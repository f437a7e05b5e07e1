package acbtester;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.DhcpInfo;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.util.concurrent.Callable;

import wifi2.v2.bastion8acb.R;
import wifi2.v2.bastion8acb.TestAcbActivity;

/**
 * The app's start on this machine, a stand-in for the phone: the launcher, TestAcbActivity, runs
 * on Robolectric against the tester stand-in, with Robolectric's Wi-Fi state pointing the app at
 * 127.0.0.1. Start it with `mvn -B test -Dtest=AppStart`: it prints the main screen every poll,
 * for -Dstart.seconds (6 by default).
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {

    /** 127.0.0.1 as DhcpInfo holds it. */
    public static final int LOOPBACK = 0x0100007f;

    /**
     * Puts the phone on the network of the device named ssid: its DHCP server is this machine,
     * and Wi-Fi is connected.
     */
    public static void connectTo(String ssid) {
        Context context = RuntimeEnvironment.getApplication();
        WifiManager wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
        DhcpInfo dhcpInfo = new DhcpInfo();
        dhcpInfo.serverAddress = LOOPBACK;
        shadowOf(wifiManager).setDhcpInfo(dhcpInfo);
        shadowOf(wifiManager.getConnectionInfo()).setSSID(ssid);
        ConnectivityManager connectivity =
                (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(connectivity).setNetworkInfo(ConnectivityManager.TYPE_WIFI,
                ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                        ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
    }

    /** Runs the main thread's queue until condition holds; fails after 10 s. */
    public static void waitUntil(Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 10000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.call()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
            Thread.sleep(20);
        }
    }

    @Test
    public void start() throws Exception {
        try (AcbTester tester = new AcbTester()) {
            // state, voltage, current, time, capacity, result
            tester.setSlot(0, 1, 125, 150, 65, 0, 0);
            tester.setSlot(1, 2, 118, 75, 600, 0, 0);
            tester.setSlot(2, 3, 131, 10, 3600, 35, 2);
            tester.setSlot(3, 4, 0, 0, 7200, 12, 1);
            tester.setSlot(4, 0, 0, 0, 0, 0, 0);
            tester.setSlot(5, 1, 127, 200, 5, 0, 0);
            tester.setSlot(6, 3, 129, 5, 4000, 41, 1);
            tester.setSlot(7, 4, 0, 0, 5000, 38, 2);
            Application app = RuntimeEnvironment.getApplication();
            app.getSharedPreferences("SprinklePref", Context.MODE_PRIVATE).edit()
                    .putString("LAST_DEVICE_SSID", tester.name).commit();
            shadowOf(app).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION,
                    Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_NETWORK_STATE,
                    Manifest.permission.INTERNET, Manifest.permission.CHANGE_WIFI_STATE,
                    Manifest.permission.ACCESS_WIFI_STATE);
            shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE))
                    .setProviderEnabled(LocationManager.GPS_PROVIDER, true);
            connectTo(tester.name);

            ActivityController<TestAcbActivity> controller =
                    Robolectric.buildActivity(TestAcbActivity.class).setup();
            TestAcbActivity activity = controller.get();
            int polls = 0;
            long end = System.currentTimeMillis() + 1000L * Integer.getInteger("start.seconds", 6);
            while (System.currentTimeMillis() < end) {
                final int seen = polls;
                waitUntil(() -> tester.commands.size() > seen);
                polls = tester.commands.size();
                Thread.sleep(100);
                shadowOf(Looper.getMainLooper()).idle();
                System.out.println(screen(activity));
            }
            controller.pause().stop().destroy();
        }
    }

    /** The main screen as text: the title, then each cell's shown values. */
    private static String screen(TestAcbActivity activity) {
        StringBuilder text = new StringBuilder("[" + ((TextView) activity.getActionBar()
                .getCustomView().findViewById(R.id.title_text)).getText() + "]\n");
        int[] cells = {R.id.ll_I1, R.id.ll_I2, R.id.ll_I3, R.id.ll_I4, R.id.ll_I5, R.id.ll_I6,
                R.id.ll_I7, R.id.ll_I8};
        for (int i = 0; i < cells.length; i++) {
            text.append("cell ").append(i + 1).append(':');
            ViewGroup texts = activity.findViewById(cells[i]);
            for (int j = 0; j < texts.getChildCount(); j++) {
                TextView view = (TextView) texts.getChildAt(j);
                if (view.getVisibility() == View.VISIBLE) {
                    text.append("  ").append(view.getText());
                }
            }
            text.append('\n');
        }
        return text.toString();
    }
}
