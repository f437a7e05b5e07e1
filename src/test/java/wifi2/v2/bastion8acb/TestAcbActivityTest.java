/*
 * Robolectric tests that run TestAcbActivity against an AcbTester listening on the loopback port,
 * and check the activity's eight cells, title, dialogs, toasts and preferences. Each test sets the
 * tester's slots and, where it needs the tester's network, calls AppStart.connectTo. Then start()
 * builds the activity, and AppStart.waitUntil runs the main looper until a view shows the expected
 * poll result. setUp and tearDown bracket every test: before it, singletons are cleared and a
 * fresh tester is bound; after it, the activity is destroyed and the tester closed, so port 3333
 * is free again.
 */
package wifi2.v2.bastion8acb;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.location.LocationManager;
import android.provider.Settings;
import android.view.View;
import android.widget.ImageView;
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
import org.robolectric.shadows.ShadowToast;

import acbtester.AcbTester;
import acbtester.AppStart;

@RunWith(RobolectricTestRunner.class)
public class TestAcbActivityTest {

    /**
     * The order matters, because the permission test compares this array with the requested one as
     * a list.
     */
    private static final String[] PERMISSIONS = {Manifest.permission.ACCESS_COARSE_LOCATION,
            Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_NETWORK_STATE,
            Manifest.permission.INTERNET, Manifest.permission.CHANGE_WIFI_STATE,
            Manifest.permission.ACCESS_WIFI_STATE};

    private AcbTester tester;
    /**
     * Null until start() runs; tearDown uses that to tell whether there is an activity to destroy.
     */
    private ActivityController<TestAcbActivity> controller;
    private TestAcbActivity activity;

    @Before
    public void setUp() throws Exception {
        // Clears the app singletons left by an earlier test, including its socket, before a new
        // tester takes the port.
        Singletons.reset();
        tester = new AcbTester();
        // The stored SSID is the tester's name, "AKB_TEST_01" by default, which is the same name
        // that connectTo reports as the current Wi-Fi.
        RuntimeEnvironment.getApplication().getSharedPreferences("SprinklePref", Context.MODE_PRIVATE)
                .edit().putString("LAST_DEVICE_SSID", tester.name).commit();
    }

    @After
    public void tearDown() throws Exception {
        if (controller != null) {
            // The activity ends before the tester closes, and close() joins the accept thread, so
            // the port is released before the next setUp binds it.
            controller.pause().stop().destroy();
        }
        tester.close();
    }

    private void start() {
        // setup() drives create, start, resume and visible, so the views exist as soon as it
        // returns.
        controller = Robolectric.buildActivity(TestAcbActivity.class).setup();
        activity = controller.get();
    }

    private TextView text(String name, int cell) {
        // Views are looked up by name plus cell number; for example, "tv_U_value" and 4 give the
        // id tv_U_value4.
        return activity.findViewById(activity.getResources()
                .getIdentifier(name + cell, "id", activity.getPackageName()));
    }

    /** The text of a view, or null when it is hidden. */
    private String shown(String name, int cell) {
        TextView view = text(name, cell);
        // Null means the view is invisible or gone, while an empty string means it is visible but
        // blank; the tests tell these two apart.
        return view.getVisibility() == View.VISIBLE ? view.getText().toString() : null;
    }

    private int icon(int cell) {
        ImageView view = activity.findViewById(activity.getResources()
                .getIdentifier("ivACB" + cell, "id", activity.getPackageName()));
        // Gives 0 when the view is hidden or has no drawable, and otherwise the drawable resource
        // it was loaded from, as Robolectric's shadow records it.
        return view.getVisibility() != View.VISIBLE || view.getDrawable() == null ? 0
                : shadowOf(view.getDrawable()).getCreatedFromResId();
    }

    private int background(int cell) {
        View view = activity.findViewById(activity.getResources()
                .getIdentifier("rlACB_cell" + cell, "id", activity.getPackageName()));
        return shadowOf(view.getBackground()).getCreatedFromResId();
    }

    /**
     * A null for u, i, time or cap expects that view hidden; the cell number goes into every
     * failure message.
     */
    private void assertCell(int cell, int background, int icon, String u, String i, String time, String cap) {
        String at = "cell " + cell;
        assertEquals(at, background, background(cell));
        assertEquals(at, icon, icon(cell));
        assertEquals(at, u, shown("tv_U_value", cell));
        assertEquals(at, i, shown("tv_I_value", cell));
        assertEquals(at, time, shown("tvACB_time", cell));
        assertEquals(at, cap, shown("tvCap", cell));
    }

    @Test
    public void pollShowsEachSlotInItsCellByState() throws Exception {
        // The arguments are state, tenths of a volt, hundredths of an ampere, seconds, tenths of
        // Ah and result (1 bad, 2 good). The expected cells place slots 0 to 3 in cells 4 to 1,
        // and slots 4 to 7 in cells 8 to 5.
        tester.setSlot(0, 1, 125, 150, 65, 0, 0);
        tester.setSlot(1, 2, 118, 75, 754, 0, 0);
        tester.setSlot(2, 3, 131, 10, 3600, 35, 1);
        tester.setSlot(3, 3, 129, 20, 4000, 41, 2);
        tester.setSlot(4, 4, 127, 30, 5000, 38, 1);
        tester.setSlot(5, 4, 126, 40, 6000, 44, 2);
        tester.setSlot(6, 0, 124, 50, 7000, 47, 2);
        tester.setSlot(7, 3, 123, 60, 7100, 52, 0);
        AppStart.connectTo(tester.name);
        start();
        // Cell 4 shows slot 0, so once its voltage appears, a poll answer has been drawn.
        AppStart.waitUntil(() -> "12.5 V".equals(shown("tv_U_value", 4)));

        assertEquals(tester.name, ((TextView) activity.getActionBar().getCustomView()
                .findViewById(R.id.title_text)).getText().toString());
        int border = R.drawable.params_border;
        int border2 = R.drawable.params_border2;
        assertCell(1, border2, R.drawable.acb_green_smile, "12.9 V", "+0.2 A", null, null);
        assertCell(2, border2, R.drawable.acb_red_smile, "13.1 V", "+0.1 A", null, null);
        // Slot 1 is in state 2 and shows a negative current: 75 hundredths gives -0.8 A, and 754 s
        // gives 012:34. Slot 0 is in state 1 and shows 150 as +1.5 A and 65 s as 01:05.
        assertCell(3, border, R.drawable.acb, "11.8 V", "-0.8 A", "012:34", null);
        assertCell(4, border, R.drawable.acb, "12.5 V", "+1.5 A", "01:05", null);
        // state 3 with no result yet: only the background changes
        assertCell(5, border2, 0, "", "", "", "");
        // State 0 hides every value. State 4 (cells 7 and 8) hides them too but keeps the result
        // icon, green for result 2 and red for result 1.
        assertCell(6, border, 0, null, null, null, null);
        assertCell(7, border2, R.drawable.acb_green_smile, null, null, null, null);
        assertCell(8, border2, R.drawable.acb_red_smile, null, null, null, null);

        // a state outside 0 to 4 leaves the cell as it was
        tester.setSlot(0, 9, 99, 99, 99, 0, 0);
        tester.setSlot(1, 1, 111, 222, 59, 0, 0);
        // Both changes arrive in the same answer, so once cell 3 shows 11.1 V, cell 4 keeping its
        // old text proves that state 9 was ignored.
        AppStart.waitUntil(() -> "11.1 V".equals(shown("tv_U_value", 3)));
        assertCell(3, border, R.drawable.acb, "11.1 V", "+2.2 A", "00:59", null);
        assertCell(4, border, R.drawable.acb, "12.5 V", "+1.5 A", "01:05", null);
    }

    @Test
    public void withoutTheDevicesWifiTheTitleSaysSoAndNothingIsPolled() throws Exception {
        tester.setSlot(0, 1, 125, 150, 65, 0, 0);
        start();
        TextView title = activity.getActionBar().getCustomView().findViewById(R.id.title_text);
        // connectTo was not called, so the Wi-Fi SSID is not the tester's name.
        AppStart.waitUntil(() -> "Нет подключения к wifi".equals(title.getText().toString()));
        // The pause gives any poll time to reach the tester before the command list is checked for
        // emptiness.
        Thread.sleep(300);
        assertTrue(tester.commands.isEmpty());
        // The voltage view stays visible with its empty starting text, because no answer was
        // drawn.
        assertEquals("", shown("tv_U_value", 4));
    }

    @Test
    public void aTapOnAFinishedCellTogglesTheCapacityView() throws Exception {
        tester.setSlot(0, 1, 125, 150, 65, 0, 0);
        // Capacities 123 and 1234 are tenths of Ah, and are expected to show as 12.3Ач and
        // 123.4Ач.
        tester.setSlot(3, 3, 129, 20, 4000, 123, 2);
        tester.setSlot(4, 4, 127, 30, 5000, 1234, 1);
        AppStart.connectTo(tester.name);
        start();
        AppStart.waitUntil(() -> icon(1) == R.drawable.acb_green_smile);
        android.content.SharedPreferences push =
                activity.getSharedPreferences("PushPref", Context.MODE_PRIVATE);

        // Cell 4 holds slot 0, which is in state 1 and not finished, so the tap stores nothing.
        activity.findViewById(R.id.rlACB_cell4).performClick();
        assertFalse(push.contains("LA"));

        activity.findViewById(R.id.rlACB_cell1).performClick();
        // The tap on cell 1 (slot 3, result 2) stores "0". After the next poll, both finished
        // cells show their capacity in green or red, with plain battery icons in place of the
        // smiles.
        assertEquals("0", push.getString("LA", null));
        AppStart.waitUntil(() -> "12.3Ач".equals(shown("tvCap", 1)));
        assertEquals(R.drawable.acb_green, icon(1));
        assertEquals(Color.parseColor("#16E500"), text("tvCap", 1).getCurrentTextColor());
        assertEquals("123.4Ач", shown("tvCap", 8));
        assertEquals(R.drawable.acb_red, icon(8));
        assertEquals(Color.parseColor("#F00800"), text("tvCap", 8).getCurrentTextColor());

        // A tap on cell 8 stores "1" and returns both cells to their smiles, with the capacity
        // hidden.
        activity.findViewById(R.id.rlACB_cell8).performClick();
        assertEquals("1", push.getString("LA", null));
        // slot 3 (cell 1) comes after slot 4 (cell 8) in the poll answer
        AppStart.waitUntil(() -> icon(1) == R.drawable.acb_green_smile);
        assertNull(shown("tvCap", 1));
        assertEquals(R.drawable.acb_red_smile, icon(8));
        assertNull(shown("tvCap", 8));
    }

    @Test
    public void permissionsAreAskedWhileMissingAndARefusalIsTold() {
        start();
        org.robolectric.shadows.ShadowActivity.PermissionsRequest request =
                shadowOf(activity).getLastRequestedPermission();
        // The result callback below must be given back this same code, 123.
        assertEquals(123, request.requestCode);
        assertEquals(java.util.Arrays.asList(PERMISSIONS), java.util.Arrays.asList(request.requestedPermissions));

        // Only the first permission is refused, and that single refusal is enough for the toast.
        activity.onRequestPermissionsResult(123, PERMISSIONS, new int[] {PackageManager.PERMISSION_DENIED,
                0, 0, 0, 0, 0});
        assertEquals("Подтвердите разрешения", ShadowToast.getTextOfLatestToast());

        controller.pause().stop().destroy();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(PERMISSIONS);
        start();
        // A new activity gets a new shadow, so a null last request shows that the granted
        // permissions were not asked for again.
        assertNull(shadowOf(activity).getLastRequestedPermission());
    }

    private void gps(boolean enabled) {
        shadowOf((LocationManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.LOCATION_SERVICE))
                .setProviderEnabled(LocationManager.GPS_PROVIDER, enabled);
    }

    @Test
    public void withGpsOffTheLocationDialogOpensSettingsOrExits() {
        gps(false);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(PERMISSIONS);
        start();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // The button's listener runs through a message posted to the main looper, and idling runs
        // it before the started intent is read.
        ShadowLooper.idleMainLooper();
        assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS,
                shadowOf(activity).getNextStartedActivity().getAction());

        // Coming back from settings with GPS still off shows the dialog again.
        controller.pause().resume();
        dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        dialog.cancel(); // Back
        ShadowLooper.idleMainLooper();
        // Dismissing the dialog with Back does not end the activity, and the next resume shows it
        // once more.
        controller.pause().resume();
        assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing());

        controller.pause().stop().destroy(); // the screen is made anew, as after a rotation
        start();
        dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        // Only the negative button is expected to finish the activity.
        dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void withGpsOnNoLocationDialogShows() {
        gps(true);
        start();
        // With the provider enabled, no alert dialog is created at all, so the latest one stays
        // null.
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
    }
}
