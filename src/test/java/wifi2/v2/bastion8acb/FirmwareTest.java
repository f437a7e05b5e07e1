/*
 * Drives SetsActivity's firmware flow against an AcbTester. The firmware button asks for a file,
 * and FileDialogActivity or a faked result answers with RESULT_PATH. A confirmation dialog then
 * leads to a start dialog, and starting it opens a status view that the tests poll. The record and
 * file helpers write Intel HEX input into a temporary folder, click moves from one dialog to the
 * next, and program waits for the status line that ends a run. The tests check the image and
 * command numbers the tester got, which files are refused, and that a failed erase stops the run.
 */
package wifi2.v2.bastion8acb;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Collections;

import acbtester.AcbTester;
import acbtester.AppStart;

@RunWith(RobolectricTestRunner.class)
public class FirmwareTest {

    private static final String BAD_FILE = "Файл bad.hex содержит ошибки или не является файлом формата Intel HEX. Прошивка устройства невозможна!";

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private AcbTester tester;
    private ActivityController<SetsActivity> controller;
    private SetsActivity sets;

    @Before
    public void setUp() throws Exception {
        Singletons.reset();
        tester = new AcbTester();
        // The tester's name is stored as the last connected device and joined before SetsActivity
        // is built, so the screen opens already on the device.
        WiFi.getInstance(RuntimeEnvironment.getApplication()).setLastConnected(tester.name);
        AppStart.connectTo(tester.name);
        controller = Robolectric.buildActivity(SetsActivity.class).setup();
        sets = controller.get();
    }

    @After
    public void tearDown() throws Exception {
        controller.pause().stop().destroy();
        tester.close();
    }

    /** An Intel HEX data record, with its checksum. */
    private static String record(int address, int... data) {
        // Starts with the byte count, the 16-bit address and record type 00. The checksum is the
        // two's complement of the low byte of the sum of the count, both address bytes and the
        // data. For record(0x0010, 0x55): sum = 1 + 0x00 + 0x10 + 0x55 = 0x66, giving
        // ":01001000559A".
        StringBuilder line = new StringBuilder(String.format(":%02X%04X00", data.length, address));
        // Adding the whole address instead of its low byte only adds multiples of 256, which the
        // final & 0xFF drops.
        int sum = data.length + (address >> 8) + address;
        for (int b : data) {
            line.append(String.format("%02X", b));
            sum += b;
        }
        return line.append(String.format("%02X", -sum & 0xFF)).toString();
    }

    private File file(String name, String... lines) throws Exception {
        File file = new File(folder.getRoot(), name);
        // An existing file of the same name is overwritten, so the rejection test can write every
        // case to bad.hex.
        Files.write(file.toPath(), String.join("\n", lines).getBytes(StandardCharsets.US_ASCII));
        return file;
    }

    private static AlertDialog click(AlertDialog dialog, int button) {
        dialog.getButton(button).performClick();
        // Idling the main looper lets work posted by the click run. The dialog returned is the
        // latest one shown, which is still the clicked one if the click opened nothing new.
        ShadowLooper.idleMainLooper();
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    /** Hands the chosen file to SetsActivity and confirms; returns the dialog that follows. */
    private AlertDialog choose(Intent request, Intent result) {
        // SetsActivity must answer the result with the confirmation dialog checked by its title;
        // that dialog's positive button is then pressed.
        shadowOf(sets).receiveResult(request, Activity.RESULT_OK, result);
        AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Перепрошивка устройства", shadowOf(confirm).getTitle().toString());
        return click(confirm, AlertDialog.BUTTON_POSITIVE);
    }

    private AlertDialog choose(File file) {
        sets.findViewById(R.id.btnFirmware).performClick();
        // Takes the request the firmware button started and answers it with RESULT_PATH, without
        // running FileDialogActivity.
        Intent request = shadowOf(sets).getNextStartedActivityForResult().intent;
        return choose(request, new Intent().putExtra("RESULT_PATH", file.getAbsolutePath()));
    }

    private static String message(AlertDialog dialog) {
        return shadowOf(dialog).getMessage().toString();
    }

    /** Starts the programming and waits until its status has a line that ends it. */
    private static String program(AlertDialog start, String lastLine) throws Exception {
        AlertDialog programming = click(start, AlertDialog.BUTTON_POSITIVE);
        TextView status = programming.findViewById(R.id.tvStatus);
        // The whole status text is returned so callers can also check the steps before the closing
        // line.
        AppStart.waitUntil(() -> status.getText().toString().contains(lastLine));
        return status.getText().toString();
    }

    private static void tap(ListView list, String label) {
        // Labels must match exactly, so folders are given with their trailing slash.
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (label.equals(list.getAdapter().getItem(i))) {
                list.performItemClick(null, i, i);
                return;
            }
        }
        throw new AssertionError(label + " is not listed");
    }

    @Test
    public void aHexFileChosenInTheListIsWrittenToTheDevice() throws Exception {
        int[] first = new int[16];
        for (int i = 0; i < first.length; i++) {
            first[i] = 0x80 + i;
        }
        // extended linear address 0, data, extended segment address 0x100 (base 0x1000), data,
        // start linear address, end
        file("fw.hex", ":020000040000FA", record(0x0000, first), record(0x0100, 0xDE, 0xAD, 0xBE, 0xEF),
                record(0xFFFE, 0x12, 0x34), ":020000020100FB", record(0x0010, 0x55),
                ":04000005000001C531", ":00000001FF");
        file("notes.txt", "x");
        assertTrue(new File(folder.getRoot(), "old").mkdir());

        sets.findViewById(R.id.btnFirmware).performClick();
        ShadowActivity.IntentForResult request = shadowOf(sets).getNextStartedActivityForResult();
        assertEquals(SetsActivity.REQUEST_FILE, request.requestCode);
        ActivityController<FileDialogActivity> files =
                Robolectric.buildActivity(FileDialogActivity.class, request.intent).setup();
        ListView list = files.get().findViewById(R.id.lvFiles);
        assertEquals(1, list.getAdapter().getCount()); // /download is missing: only the way up
        // From /download the way up leads to /, which lists no "../" because the root has no
        // parent.
        tap(list, "../");
        // Walks down from the root one path component at a time, with the leading slash dropped;
        // for /a/b it taps "a/" and then "b/".
        for (String folderName : folder.getRoot().getAbsolutePath().substring(1).split("/")) {
            tap(list, folderName + "/");
        }
        // Folders come before files, and notes.txt is left out by the FORMAT_FILTER carried in the
        // request.
        assertEquals(Arrays.asList("../", "old/", "fw.hex"), Arrays.asList(list.getAdapter().getItem(0),
                list.getAdapter().getItem(1), list.getAdapter().getItem(2)));
        assertEquals(3, list.getAdapter().getCount());
        tap(list, "fw.hex");
        assertTrue(files.get().isFinishing());
        Intent result = shadowOf(files.get()).getResultIntent();
        assertEquals(Activity.RESULT_OK, shadowOf(files.get()).getResultCode());
        files.pause().stop().destroy();

        // The file dialog's own result intent goes back to SetsActivity, so both screens are
        // exercised together.
        String status = program(choose(request.intent, result), "Устройство перезагружено!");
        assertTrue(status, status.contains("Старая прошивка стерта!"));
        assertTrue(status, status.contains("Новая прошивка записана!!!"));

        // Every byte not set by a record stays 0xFF. Address 0x1010 is the segment base 0x100 * 16
        // = 0x1000 plus the record address 0x10, and the record at 0xFFFE fills the last two bytes
        // exactly.
        byte[] expected = new byte[65536];
        Arrays.fill(expected, (byte) 0xFF);
        for (int i = 0; i < first.length; i++) {
            expected[i] = (byte) first[i];
        }
        expected[0x100] = (byte) 0xDE;
        expected[0x101] = (byte) 0xAD;
        expected[0x102] = (byte) 0xBE;
        expected[0x103] = (byte) 0xEF;
        expected[0xFFFE] = 0x12;
        expected[0xFFFF] = 0x34;
        expected[0x1010] = 0x55;
        assertArrayEquals(expected, tester.image);
        // The command order is checked exactly for the full 65536-byte image, although the records
        // cover only 23 bytes.
        assertEquals(258, tester.commands.size());
        assertEquals(Integer.valueOf(2), tester.commands.get(0));
        assertEquals(Collections.nCopies(256, 1), tester.commands.subList(1, 257));
        assertEquals(Integer.valueOf(3), tester.commands.get(257));
    }

    @Test
    public void onlyIntelHexRecordsUpToTheEndRecordAreAccepted() throws Exception {
        String good = record(0x0010, 0x01, 0x02);
        // Every case must be refused with BAD_FILE. ":10000000AABB" declares 16 data bytes but
        // carries two, and four bytes at 0xFFFE would reach address 0x10001.
        String[][] bad = {
                {good, "1000000001"},                   // no ':'
                {good, "", record(0x0020, 0x03)},       // an empty line
                {good, ":0200000"},                     // shorter than 9 characters
                {":10000000AABB"},                      // data beyond the line
                {record(0xFFFE, 1, 2, 3, 4)},           // data beyond the 65536-byte buffer
        };
        for (String[] lines : bad) {
            AlertDialog dialog = choose(file("bad.hex", lines));
            // The joined lines name the failing case in the assertion message. Pressing the
            // positive button closes the error before the next file is tried.
            assertEquals(String.join("|", lines), BAD_FILE, message(dialog));
            click(dialog, AlertDialog.BUTTON_POSITIVE);
        }
        // No refused file may send anything to the device.
        assertTrue(tester.commands.isEmpty());

        // Lines after the end record are ignored, even one that is not a record, so this file gets
        // the start dialog.
        AlertDialog start = choose(file("ok.hex", good, ":00000001FF", "not a record"));
        assertEquals("СТАРТ", start.getButton(AlertDialog.BUTTON_POSITIVE).getText().toString());
    }

    @Test
    public void aFailedEraseWritesNothing() throws Exception {
        // Closing the tester first leaves the device unreachable, so the erase step fails.
        tester.close();
        AlertDialog start = choose(file("fw.hex", record(0, 1), ":00000001FF"));
        String status = program(start, "Процесс записи новой прошивки завершился неудачно!!!");
        assertTrue(status, status.contains("Не удалось завершить процесс стирания прошивки!!!"));
        // The write and reboot steps must not start after a failed erase.
        assertFalse(status, status.contains("Запись новой прошивки..."));
        assertFalse(status, status.contains("Перезагрузка устройства..."));
    }
}
