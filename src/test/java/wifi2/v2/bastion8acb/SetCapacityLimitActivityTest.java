/*
 * Tests SetCapacityLimitActivity, opened the way the settings screen's button opens it. With the
 * device connected, the screen reads the limit from an AcbTester into the seek bar and label, and
 * after confirmation it sends a new limit and finishes. Away from the device it sends nothing and
 * closes on cancel or back. open builds SetsActivity, clicks its button and starts the intent that
 * click produced; tearDown destroys both screens and then closes the tester.
 */
package wifi2.v2.bastion8acb;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.text.Editable;
import android.text.TextWatcher;
import android.widget.SeekBar;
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

import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import acbtester.AcbTester;
import acbtester.AppStart;

@RunWith(RobolectricTestRunner.class)
public class SetCapacityLimitActivityTest {

    private AcbTester tester;
    private ActivityController<SetsActivity> sets;
    private ActivityController<SetCapacityLimitActivity> controller;
    private SetCapacityLimitActivity activity;

    @Before
    public void setUp() throws Exception {
        Singletons.reset();
        tester = new AcbTester();
        WiFi.getInstance(RuntimeEnvironment.getApplication()).setLastConnected(tester.name);
    }

    @After
    public void tearDown() throws Exception {
        controller.pause().stop().destroy();
        sets.pause().stop().destroy();
        tester.close();
    }

    /** Opens the screen as the settings screen's button does. */
    private void open() {
        sets = Robolectric.buildActivity(SetsActivity.class).setup();
        sets.get().findViewById(R.id.btnSetCap).performClick();
        Intent intent = shadowOf(sets.get()).getNextStartedActivity();
        controller = Robolectric.buildActivity(SetCapacityLimitActivity.class, intent).setup();
        activity = controller.get();
    }

    private String label() {
        return ((TextView) activity.findViewById(R.id.txtAch)).getText().toString();
    }

    private AlertDialog confirm() {
        activity.findViewById(R.id.btnOk).performClick();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Изменение порога ёмкости", shadowOf(dialog).getTitle().toString());
        return dialog;
    }

    @Test
    public void readsTheLimitAndSetsTheOneChosen() throws Exception {
        // The label shows the limit in tenths: 35 reads 3.5Ач and 52 reads 5.2Ач.
        tester.capacityLimit = 35;
        AppStart.connectTo(tester.name);
        // The listener may add to this list from another thread while the test thread reads it; a
        // copy-on-write list keeps those accesses consistent.
        List<Thread> writers = new CopyOnWriteArrayList<>();
        synchronized (Transceiver.getInstance()) { // the read waits until the label is watched
            open();
            ((TextView) activity.findViewById(R.id.txtAch)).addTextChangedListener(new TextWatcher() {
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
                public void onTextChanged(CharSequence s, int start, int before, int count) {}
                // Records the thread behind each change to the label, so the test can check where
                // the view was updated.
                public void afterTextChanged(Editable s) {
                    writers.add(Thread.currentThread());
                }
            });
        }
        SeekBar seekBar = activity.findViewById(R.id.seekBar);
        AppStart.waitUntil(() -> "3.5Ач".equals(label()));
        assertEquals(35, seekBar.getProgress());
        // views may only be changed on the main thread
        assertEquals(Collections.singleton(Looper.getMainLooper().getThread()), new HashSet<>(writers));

        seekBar.setProgress(52);
        assertEquals("5.2Ач", label());

        // Cancelling the confirmation keeps the screen open.
        confirm().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertFalse(activity.isFinishing());

        confirm().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals("Запрос на изменение порога отправлен", ShadowToast.getTextOfLatestToast());
        assertTrue(activity.isFinishing());
        // The write reaches the tester after the screen finishes, so the test waits for it.
        AppStart.waitUntil(() -> tester.capacityLimit == 52);
        // Only two commands reach the tester in the whole run, 0x7B before 0x7A; the cancelled
        // confirmation added none.
        assertEquals(Arrays.asList(0x7B, 0x7A), tester.commands);
    }

    @Test
    public void awayFromTheDeviceNothingIsSentAndCancelOrBackClose() throws Exception {
        // connectTo is not called, so the screen opens away from the device.
        tester.capacityLimit = 35;
        open();
        // The pause and idle give any read a chance to run and post its result before the seek bar
        // is checked.
        Thread.sleep(300);
        ShadowLooper.idleMainLooper();
        assertEquals(0, ((SeekBar) activity.findViewById(R.id.seekBar)).getProgress());
        assertTrue(tester.commands.isEmpty());
        activity.findViewById(R.id.btnCancel).performClick();
        assertTrue(activity.isFinishing());

        // The first pair of screens is torn down by hand so a fresh pair can test the back key;
        // the @After tearDown then closes the second pair.
        tearDown();
        tester = new AcbTester();
        open();
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }
}
