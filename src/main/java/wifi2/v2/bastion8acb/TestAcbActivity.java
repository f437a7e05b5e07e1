/*
 * Shows a live panel of eight battery test slots fed by a Wi-Fi device. A background thread sends
 * a one-byte ping every two seconds, unpacks the 65-byte reply into the shared acb[] array, and
 * posts setResult for each slot to the main thread through handler. A scheduled watchdog checks
 * every five seconds that Wi-Fi is on and connected, starts a scan when it is not, and keeps the
 * action-bar title current. acb[] is indexed by slot number as the reply orders it, and lay[] is
 * indexed by on-screen cell; init ties the two together in reverse order within each group of
 * four. onCreate must run init before starting the watchdog and ping thread, and onDestroy stops
 * both before it releases the Wi-Fi and transceiver objects.
 */
package wifi2.v2.bastion8acb;

import android.Manifest;
import android.app.ActionBar;
import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

/**
 * Screen for the eight slots. Every acb[] field is written by the ping thread and read later by
 * setResult on the main thread, so a cell always shows whatever the latest reply left in its
 * entry.
 */
public class TestAcbActivity extends Activity {
    private static final String TAG = "myLogs";

    private static final int TX_BUF_SIZE = 150;

    /**
     * Text appended to each capacity value in setResult, so a capacity of 52.0 is shown as 52.0
     * followed by this suffix.
     */
    private final String ACH = "Ач";

    /**
     * One entry per slot, numbered 0 to 7 as in the device reply, not as on screen. init creates
     * every entry, so the ping thread and setResult must not run before init.
     */
    private final ACB[] acb = new ACB[8];
    /**
     * Cell containers for rlACB_cell1 to rlACB_cell8 at indexes 0 to 7. setResult turns a slot
     * number into an index here to recolour that slot's cell.
     */
    private final RelativeLayout[] lay = new RelativeLayout[8];

    private ScheduledFuture wifiWatchDogFuture; //wifiWatch dog
    private ScheduledExecutorService wifiWatchDog;

    /**
     * The polling thread built by startPing. Its own interrupt flag is the loop's only stop
     * condition, and onDestroy sets it.
     */
    private Thread pingThread;
    /**
     * Created in onCreate on the main thread, so runnables the ping thread posts through it run on
     * the main thread and may update views.
     */
    private Handler handler;

    /**
     * Custom action-bar title. init sets it to the saved SSID, and the watchdog then replaces it
     * with either the no-connection text or the last connected SSID.
     */
    private TextView ssidView;
    private EditText inputssid;

    private Device ACBDevice;
    private WiFi wifi;
    private Transceiver transceiver;

    /**
     * Sign prefix for current in the discharge branch of setResult; plus below is used by both
     * charge branches.
     */
    private String minus="-";
    private String plus="+";
    /**
     * Read from preferences in onCreate, handed to wifi as the last connected network, and shown
     * as the first title.
     */
    private String lastDevice = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_testacbactivity);

        // Loaded before init runs, because init writes this value into the title view.
        lastDevice = loadLastDeviceSSID();

        wifi = WiFi.getInstance(this);
        transceiver = Transceiver.getInstance();

        // wifi gets the saved SSID and the AKB_TEST_ filter string before the watchdog first calls
        // into it.
        wifi.setLastConnected(lastDevice);
        wifi.setDeviceFilter("AKB_TEST_");

        // Must exist before startPing, because the ping thread posts every redraw through it.
        handler = new Handler();
        
        // init fills acb[], lay[] and ssidView, and both background tasks use them. If either task
        // started first, it would read null entries.
        init();
        wifiWatchDog_start(); 
        startPing();
    }

    /**
     * Starts the polling loop. Each round it does nothing unless WiFi.isConnected() holds. It then
     * sends HDR_PING, copies the reply only on a positive result, and decodes it only when the
     * first byte echoes HDR_PING. Any failed round leaves acb[] and the screen as they were, and
     * every round ends with a two-second sleep.
     */
    private void startPing(){
        pingThread = new Thread(new Runnable() { 
            // Belongs to the runnable and is reused every round. The reads below go up to index
            // 64, so Transceiver.RX_BUF_SIZE must be at least 65.
            private int[] rx_buf  = new int[Transceiver.RX_BUF_SIZE];

            @Override
            public void run() {
                // Exits once the thread is interrupted. An interrupt that lands during sleep is
                // restored in the catch block below, so the loop still sees it.
                while(!pingThread.isInterrupted()) {
                    if (WiFi.isConnected()) {
                        byte[] str2send = new byte[1];
                        str2send[0] = Transceiver.HDR_PING;

                        // Sends the one-byte request to the device IP. The last argument, 65,
                        // equals the header byte plus eight 8-byte slot blocks, which covers
                        // indexes 0 to 64 read below.
                        int resQuery = transceiver.send_query(wifi.getDeviceIP(), str2send, 1, 65);
                        if (resQuery > 0) {
                            transceiver.get_rx_buf(rx_buf);

                            // A reply with any other first byte is dropped for this round, and
                            // nothing is updated.
                            if (rx_buf[0] == Transceiver.HDR_PING) {

                                // n = 4
                                acb[4].stateACB = rx_buf[1];
                                // Each slot takes 8 bytes: state, voltage, current, time high,
                                // time low, capacity high, capacity low, result. The blocks start
                                // at index 1 in slot order 4, 5, 6, 7, 3, 2, 1, 0. So slot 4 uses
                                // 1 to 8, and its result byte is the block's last byte, 8.
                                acb[4].result_acb = rx_buf[8];
                                // Two bytes combine high byte first. For example, rx_buf[4] = 1
                                // and rx_buf[5] = 44 give 256 + 44 = 300, which setResult shows as
                                // 05:00.
                                acb[4].AllTime = 256 * rx_buf[4] + rx_buf[5];
                                // Same two-byte form. For example, 2 and 8 give 520, which
                                // setResult scales by 0.1 to show 52.0.
                                acb[4].CapResults = 256 * rx_buf[6] + rx_buf[7];
                                // The byte holds tenths. For example, 125 becomes 12.5.
                                acb[4].U = (float) (rx_buf[2] * 0.1); //0,1 - U в float
                                // The byte holds hundredths. For example, 150 becomes 1.5, which
                                // is then passed through Tool.round2 with 1 as its second
                                // argument.
                                acb[4].I = (float) (Tool.round2(rx_buf[3] * 0.01f, 1)); //0,01 - I в float

                                // n = 5
                                acb[5].stateACB = rx_buf[9];
                                // Slot 5 uses the block at indexes 9 to 16, in the same field
                                // order as slot 4.
                                acb[5].result_acb = rx_buf[16];
                                acb[5].AllTime = 256 * rx_buf[12] + rx_buf[13];
                                acb[5].CapResults = 256 * rx_buf[14] + rx_buf[15];
                                acb[5].U = (float) (rx_buf[10] * 0.1); //0,1 - U в float
                                acb[5].I = (float) (Tool.round2(rx_buf[11] * 0.01f, 1)); //0,01 - I в float

                                // n = 6
                                acb[6].stateACB = rx_buf[17];
                                // Slot 6 uses indexes 17 to 24.
                                acb[6].result_acb = rx_buf[24];
                                acb[6].AllTime = 256 * rx_buf[20] + rx_buf[21];
                                acb[6].CapResults = 256 * rx_buf[22] + rx_buf[23];
                                acb[6].U = (float) (rx_buf[18] * 0.1); //0,1 - U в float
                                acb[6].I = (float) (Tool.round2(rx_buf[19] * 0.01f, 1)); //0,01 - I в float

                                // n = 7
                                acb[7].stateACB = rx_buf[25];
                                // Slot 7 uses indexes 25 to 32, the last of the first four blocks.
                                acb[7].result_acb = rx_buf[32];
                                acb[7].AllTime = 256 * rx_buf[28] + rx_buf[29];
                                acb[7].CapResults = 256 * rx_buf[30] + rx_buf[31];
                                acb[7].U = (float) (rx_buf[26] * 0.1); //0,1 - U в float
                                acb[7].I = (float) (Tool.round2(rx_buf[27] * 0.01f, 1)); //0,01 - I в float

                                // n = 3
                                acb[3].stateACB = rx_buf[33];
                                // Slot 3 uses indexes 33 to 40. The reply switches here to the
                                // second group, in descending slot order.
                                acb[3].result_acb = rx_buf[40];
                                acb[3].AllTime = 256 * rx_buf[36] + rx_buf[37];
                                acb[3].CapResults = 256 * rx_buf[38] + rx_buf[39];
                                acb[3].U = (float) (rx_buf[34] * 0.1); //0,1 - U в float
                                acb[3].I = (float) (Tool.round2(rx_buf[35] * 0.01f, 1)); //0,01 - I в float

                                // n = 2
                                acb[2].stateACB = rx_buf[41];
                                // Slot 2 uses indexes 41 to 48.
                                acb[2].result_acb = rx_buf[48];
                                acb[2].AllTime = 256 * rx_buf[44] + rx_buf[45];
                                acb[2].CapResults = 256 * rx_buf[46] + rx_buf[47];
                                acb[2].U = (float) (rx_buf[42] * 0.1); //0,1 - U в float
                                acb[2].I = (float) (Tool.round2(rx_buf[43] * 0.01f, 1)); //0,01 - I в float


                                // n = 1
                                acb[1].stateACB = rx_buf[49];
                                // Slot 1 uses indexes 49 to 56.
                                acb[1].result_acb = rx_buf[56];
                                acb[1].AllTime = 256 * rx_buf[52] + rx_buf[53];
                                acb[1].CapResults = 256 * rx_buf[54] + rx_buf[55];
                                acb[1].U = (float) (rx_buf[50] * 0.1); //0,1 - U в float
                                acb[1].I = (float) (Tool.round2(rx_buf[51] * 0.01f, 1)); //0,01 - I в float

                                // n = 0
                                acb[0].stateACB = rx_buf[57];
                                // Slot 0 uses the last block, indexes 57 to 64. This is why the
                                // query above asks for 65 bytes.
                                acb[0].result_acb = rx_buf[64];
                                acb[0].AllTime = 256 * rx_buf[60] + rx_buf[61];
                                acb[0].CapResults = 256 * rx_buf[62] + rx_buf[63];
                                acb[0].U = (float) (rx_buf[58] * 0.1); //0,1 - U в float
                                acb[0].I = (float) (Tool.round2(rx_buf[59] * 0.01f, 1)); //0,01 - I в float

                                // n = 4
                                switch (rx_buf[1]) {
                                    case 0:
                                        // Overrides the result byte copied above, so a slot
                                        // reporting state 0 always carries result 0.
                                        acb[4].result_acb = 0;
                                        // Posted, not called, because setResult changes views and
                                        // must run on the main thread. It reads acb[4] when it
                                        // runs, not as it was at this moment.
                                        handler.post(new Runnable() {
                                            @Override
                                            public void run() {
                                                setResult(4, 0);
                                            }
                                        } );
                                        break;
                                    case 1:
                                        acb[4].stateACB = 1;
                                        handler.post(new Runnable() {
                                            @Override
                                            public void run() {
                                                setResult(4, 0);
                                            }
                                        } );
                                        break;
                                    case 2:
                                        acb[4].stateACB = 2;
                                        handler.post(new Runnable() {
                                            @Override
                                            public void run() {
                                                setResult(4, 0);
                                            }
                                        } );
                                        break;
                                    case 3:
                                        acb[4].stateACB = 3;
                                        handler.post(new Runnable() {
                                            @Override
                                            public void run() {
                                                setResult(4, 0);
                                            }
                                        } );
                                        break;
                                    case 4:
                                        acb[4].stateACB = 4;
                                        handler.post(new Runnable() {
                                            @Override
                                            public void run() {
                                                setResult(4, 0);
                                            }
                                        } );
                                        break;
                                }

                                // n = 5
                                switch (rx_buf[9]) {
                                    case 0:
                                        acb[5].result_acb = 0;
                                        // ACB.n is static and shared by every ACB object. Only
                                        // slot 5 (setting 1) and slot 6 (setting 2) assign it, and
                                        // only in their state-0 case.
                                        ACB.n = 1;
                                        handler.post(new Runnable(){
                                            public void run() {
                                                setResult(5, 0);
                                            }
                                        } );
                                        break;
                                    case 1:
                                        acb[5].stateACB = 1;
                                        handler.post(new Runnable() {
                                            @Override
                                            public void run() {
                                                setResult(5, 0);
                                            }
                                        } );
                                        break;
                                    case 2:
                                        acb[5].stateACB = 2;
                                        handler.post(new Runnable() {
                                            @Override
                                            public void run() {
                                                setResult(5, 0);
                                            }
                                        } );
                                        break;
                                    case 3:
                                        acb[5].stateACB = 3;
                                        handler.post(new Runnable() {
                                            @Override
                                            public void run() {
                                                setResult(5, 0);
                                            }
                                        } );
                                        break;
                                    case 4:
                                        acb[5].stateACB = 4;
                                        handler.post(new Runnable() {
                                            @Override
                                            public void run() {
                                                setResult(5, 0);
                                            }
                                        } );
                                        break;
                                }

                                // n = 6
                                switch (rx_buf[17]) {
                                    case 0:
                                        acb[6].result_acb = 0;
                                        ACB.n = 2;
                                        handler.post(new Runnable(){
                                            public void run() {
                                                setResult(6, 0);
                                            }
                                        } );
                                        break;
                                    case 1:
                                        acb[6].stateACB = 1;
                                        handler.post(new Runnable() {
                                            @Override
                                            public void run() {
                                                setResult(6, 0);
                                            }
                                        } );
                                        break;
                                    case 2:
                                        acb[6].stateACB = 2;
                                        handler.post(new Runnable() {
                                            @Override
                                            public void run() {
                                                setResult(6, 0);
                                            }
                                        } );
                                        break;
                                    case 3:
                                        acb[6].stateACB = 3;
                                        handler.post(new Runnable() {
                                            @Override
                                            public void run() {
                                                setResult(6, 0);
                                            }
                                        } );
                                        break;
                                    case 4:
                                        acb[6].stateACB = 4;
                                        handler.post(new Runnable() {
                                            @Override
                                            public void run() {
                                                setResult(6, 0);
                                            }
                                        } );
                                        break;
                                }

                                // n = 7
                                switch (rx_buf[25]) {
                                    case 0:
                                        acb[7].result_acb = 0;
                                        handler.post(new Runnable() {
                                            @Override
                                            public void run() {
                                                setResult(7, 0);
                                            }
                                        } );
                                        break;
                                    case 1:
                                        acb[7].stateACB = 1;
                                        handler.post(new Runnable() {
                                            @Override
                                            public void run() {
                                                setResult(7, 0);
                                            }
                                        } );
                                        break;
                                    case 2:
                                        acb[7].stateACB = 2;
                                        handler.post(new Runnable() {
                                            @Override
                                            public void run() {
                                                setResult(7, 0);
                                            }
                                        } );
                                        break;
                                    case 3:
                                        acb[7].stateACB = 3;
                                        handler.post(new Runnable() {
                                            @Override
                                            public void run() {
                                                setResult(7, 0);
                                            }
                                        } );
                                        break;
                                    case 4:
                                        acb[7].stateACB = 4;
                                        handler.post(new Runnable() {
                                            @Override
                                            public void run() {
                                                setResult(7, 0);
                                            }
                                        } );
                                        break;
                                }

                                // n = 3
                                switch (rx_buf[33]) {
                                    case 0:
                                        acb[3].result_acb = 0;
                                        handler.post(new Runnable(){
                                            public void run() {
                                                setResult(3,0);
                                            }
                                        } );
                                        break;
                                    case 1:
                                        acb[3].stateACB = 1;
                                        handler.post(new Runnable() {
                                            @Override
                                            public void run() {
                                                setResult(3, 0);
                                            }
                                        } );
                                        break;
                                    case 2:
                                        acb[3].stateACB = 2;
                                        handler.post(new Runnable() {
                                            @Override
                                            public void run() {
                                                setResult(3, 0);
                                            }
                                        } );
                                        break;
                                    case 3:
                                        acb[3].stateACB = 3;
                                        handler.post(new Runnable() {
                                            @Override
                                            public void run() {
                                                setResult(3, 0);
                                            }
                                        } );
                                        break;
                                    case 4:
                                        acb[3].stateACB = 4;
                                        handler.post(new Runnable() {
                                            @Override
                                            public void run() {
                                                setResult(3, 0);
                                            }
                                        } );
                                        break;
                                }

                                // n = 2
                                switch (rx_buf[41]) {
                                    case 0:
                                        acb[2].result_acb = 0;
                                        handler.post(new Runnable(){
                                            public void run() {
                                                setResult(2,0);
                                            }
                                        } );
                                        break;
                                    case 1:
                                        acb[2].stateACB = 1;
                                        handler.post(new Runnable() {
                                            @Override
                                            public void run() {
                                                setResult(2, 0);
                                            }
                                        } );
                                        break;
                                    case 2:
                                        acb[2].stateACB = 2;
                                        handler.post(new Runnable() {
                                            @Override
                                            public void run() {
                                                setResult(2, 0);
                                            }
                                        } );
                                        break;
                                    case 3:
                                        acb[2].stateACB = 3;
                                        handler.post(new Runnable() {
                                            @Override
                                            public void run() {
                                                setResult(2, 0);
                                            }
                                        } );
                                        break;
                                    case 4:
                                        acb[2].stateACB = 4;
                                        handler.post(new Runnable() {
                                            @Override
                                            public void run() {
                                                setResult(2, 0);
                                            }
                                        } );
                                        break;
                                }

                                // n = 1
                                switch (rx_buf[49]) {
                                    case 0:
                                        acb[1].result_acb = 0;
                                        handler.post(new Runnable(){
                                            public void run() {
                                                setResult(1,0);
                                            }
                                        } );
                                        break;
                                    case 1:
                                        acb[1].stateACB = 1;
                                        handler.post(new Runnable() {
                                            @Override
                                            public void run() {
                                                setResult(1, 0);
                                            }
                                        } );
                                        break;
                                    case 2:
                                        acb[1].stateACB = 2;
                                        handler.post(new Runnable() {
                                            @Override
                                            public void run() {
                                                setResult(1, 0);
                                            }
                                        } );
                                        break;
                                    case 3:
                                        acb[1].stateACB = 3;
                                        handler.post(new Runnable() {
                                            @Override
                                            public void run() {
                                                setResult(1, 0);
                                            }
                                        } );
                                        break;
                                    case 4:
                                        acb[1].stateACB = 4;
                                        handler.post(new Runnable() {
                                            @Override
                                            public void run() {
                                                setResult(1, 0);
                                            }
                                        } );
                                        break;
                                }

                                // n = 0
                                switch (rx_buf[57]) {
                                    case 0:
                                        acb[0].result_acb = 0;
                                        handler.post(new Runnable(){
                                            public void run() {
                                                setResult(0, 0);
                                            }
                                        } );
                                        break;
                                    case 1:
                                        acb[0].stateACB = 1;
                                        handler.post(new Runnable() {
                                            @Override
                                            public void run() {
                                                setResult(0, 0);
                                            }
                                        } );
                                        break;
                                    case 2:
                                        acb[0].stateACB = 2;
                                        handler.post(new Runnable() {
                                            @Override
                                            public void run() {
                                                setResult(0, 0);
                                            }
                                        } );
                                        break;
                                    case 3:
                                        acb[0].stateACB = 3;
                                        handler.post(new Runnable() {
                                            @Override
                                            public void run() {
                                                setResult(0, 0);
                                            }
                                        } );
                                        break;
                                    case 4:
                                        acb[0].stateACB = 4;
                                        handler.post(new Runnable() {
                                            @Override
                                            public void run() {
                                                setResult(0, 0);
                                            }
                                        } );
                                        break;
                                }
                            }
                        }
                    }

                    // Runs every round, connected or not, so the screen refreshes at most once
                    // every two seconds plus the query time.
                    try { Thread.sleep(2000); }
                    catch (InterruptedException e) {
                        // Throwing from sleep clears the interrupt status. Setting it again lets
                        // the while test see the interrupt and end the loop; without this, an
                        // interrupt during sleep would be lost.
                        pingThread.interrupt();
                        e.printStackTrace();
                    }
                }
            }
        });
        // Started from onCreate after init and the watchdog. The field is assigned before start,
        // so the loop can read pingThread safely.
        pingThread.start();
    }

    /**
     * Looks up the views of all eight cells, wraps each cell's views in an ACB entry, binds tap
     * listeners, and puts the custom title bar with its settings button into the action bar.
     */
    private void init() {
        LinearLayout llI1 = findViewById(R.id.ll_I1);
        LinearLayout llI2 = findViewById(R.id.ll_I2);
        LinearLayout llI3 = findViewById(R.id.ll_I3);
        LinearLayout llI4 = findViewById(R.id.ll_I4);
        LinearLayout llI5 = findViewById(R.id.ll_I5);
        LinearLayout llI6 = findViewById(R.id.ll_I6);
        LinearLayout llI7 = findViewById(R.id.ll_I7);
        LinearLayout llI8 = findViewById(R.id.ll_I8);

        TextView tvCap1 = findViewById(R.id.tvCap1);
        TextView tvCap2 = findViewById(R.id.tvCap2);
        TextView tvCap3 = findViewById(R.id.tvCap3);
        TextView tvCap4 = findViewById(R.id.tvCap4);
        TextView tvCap5 = findViewById(R.id.tvCap5);
        TextView tvCap6 = findViewById(R.id.tvCap6);
        TextView tvCap7 = findViewById(R.id.tvCap7);
        TextView tvCap8 = findViewById(R.id.tvCap8);

        ImageView ivAcb1 = findViewById(R.id.ivACB1);
        ImageView ivAcb2 = findViewById(R.id.ivACB2);
        ImageView ivAcb3 = findViewById(R.id.ivACB3);
        ImageView ivAcb4 = findViewById(R.id.ivACB4);
        ImageView ivAcb5 = findViewById(R.id.ivACB5);
        ImageView ivAcb6 = findViewById(R.id.ivACB6);
        ImageView ivAcb7 = findViewById(R.id.ivACB7);
        ImageView ivAcb8 = findViewById(R.id.ivACB8);

        // lay[i] is cell i + 1 as laid out on screen, independent of slot numbering.
        lay[0] = findViewById(R.id.rlACB_cell1);
        lay[1] = findViewById(R.id.rlACB_cell2);
        lay[2] = findViewById(R.id.rlACB_cell3);
        lay[3] = findViewById(R.id.rlACB_cell4);
        lay[4] = findViewById(R.id.rlACB_cell5);
        lay[5] = findViewById(R.id.rlACB_cell6);
        lay[6] = findViewById(R.id.rlACB_cell7);
        lay[7] = findViewById(R.id.rlACB_cell8);

        TextView tvUValue1 = findViewById(R.id.tv_U_value1);
        TextView tvIValue1 = findViewById(R.id.tv_I_value1);
        TextView tvAcbTime1 = findViewById(R.id.tvACB_time1);

        TextView tvUValue2 = findViewById(R.id.tv_U_value2);
        TextView tvIValue2 = findViewById(R.id.tv_I_value2);
        TextView tvAcbTime2 = findViewById(R.id.tvACB_time2);

        TextView tvUValue3 = findViewById(R.id.tv_U_value3);
        TextView tvIValue3 = findViewById(R.id.tv_I_value3);
        TextView tvAcbTime3 = findViewById(R.id.tvACB_time3);

        TextView tvUValue4 = findViewById(R.id.tv_U_value4);
        TextView tvIValue4 = findViewById(R.id.tv_I_value4);
        TextView tvAcbTime4 = findViewById(R.id.tvACB_time4);

        TextView tvUValue5 = findViewById(R.id.tv_U_value5);
        TextView tvIValue5 = findViewById(R.id.tv_I_value5);
        TextView tvAcbTime5 = findViewById(R.id.tvACB_time5);

        TextView tvUValue6 = findViewById(R.id.tv_U_value6);
        TextView tvIValue6 = findViewById(R.id.tv_I_value6);
        TextView tvAcbTime6 = findViewById(R.id.tvACB_time6);

        TextView tvUValue7 = findViewById(R.id.tv_U_value7);
        TextView tvIValue7 = findViewById(R.id.tv_I_value7);
        TextView tvAcbTime7 = findViewById(R.id.tvACB_time7);

        TextView tvUValue8 = findViewById(R.id.tv_U_value8);
        TextView tvIValue8 = findViewById(R.id.tv_I_value8);
        TextView tvAcbTime8 = findViewById(R.id.tvACB_time8);

        // Cells 1 to 4 hold slots 3, 2, 1, 0, and cells 5 to 8 hold slots 7, 6, 5, 4. setResult's
        // index formula and the click listeners below must match this table, or a reply would
        // redraw the wrong cell.
        acb[3] = new ACB(ivAcb1, tvAcbTime1, tvCap1, tvUValue1, tvIValue1);
        acb[2] = new ACB(ivAcb2, tvAcbTime2, tvCap2, tvUValue2, tvIValue2);
        acb[1] = new ACB(ivAcb3, tvAcbTime3, tvCap3, tvUValue3, tvIValue3);
        acb[0] = new ACB(ivAcb4, tvAcbTime4, tvCap4, tvUValue4, tvIValue4);
        acb[7] = new ACB(ivAcb5, tvAcbTime5, tvCap5, tvUValue5, tvIValue5);
        acb[6] = new ACB(ivAcb6, tvAcbTime6, tvCap6, tvUValue6, tvIValue6);
        acb[5] = new ACB(ivAcb7, tvAcbTime7, tvCap7, tvUValue7, tvIValue7);
        acb[4] = new ACB(ivAcb8, tvAcbTime8, tvCap8, tvUValue8, tvIValue8);

        // Each cell reports the slot it displays, using the table above. For example, a tap on
        // cell 1 reaches onPressACBCell(3).
        lay[0].setOnClickListener(getOnClickListener(3));
        lay[1].setOnClickListener(getOnClickListener(2));
        lay[2].setOnClickListener(getOnClickListener(1));
        lay[3].setOnClickListener(getOnClickListener(0));
        lay[4].setOnClickListener(getOnClickListener(7));
        lay[5].setOnClickListener(getOnClickListener(6));
        lay[6].setOnClickListener(getOnClickListener(5));
        lay[7].setOnClickListener(getOnClickListener(4));

        ActionBar actionBar = null;
        // Below API 11, actionBar stays null, which is why each later use of it repeats this
        // version check.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) { // применять для android API 11 и выше
            actionBar = getActionBar();
            actionBar.setDisplayShowHomeEnabled(false);
            actionBar.setDisplayHomeAsUpEnabled(false);
            actionBar.setDisplayShowTitleEnabled(false);
        }

        // add the custom view to the action bar
        LayoutInflater mInflater = LayoutInflater.from(this);
        // Inflated without a parent. It is attached only through setCustomView below, so on older
        // versions the title view exists but is never shown.
        View mCustomView = mInflater.inflate(R.layout.custom_actionbar, null);
        ssidView = mCustomView.findViewById(R.id.title_text);
        // The first title is the saved SSID, until the watchdog's immediate first run replaces it.
        ssidView.setText(lastDevice);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            actionBar.setCustomView(mCustomView);
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            actionBar.setDisplayShowCustomEnabled(true);
        }

        // The settings button stops the watchdog before opening SetsActivity, so no Wi-Fi checks
        // or scans run while that screen is in front. onResume sees the shut-down scheduler and
        // starts a fresh one on return.
        ImageButton btnCustomSettings = mCustomView.findViewById(R.id.imageButton);
        btnCustomSettings.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!wifiWatchDog.isShutdown()) {
                    wifiWatchDog_stop();
                }
                Intent intent = new Intent(TestAcbActivity.this, SetsActivity.class);
                startActivity(intent);
            }
        });
    }

    /**
     * Gives each cell a listener bound to a fixed slot number, captured through the final
     * parameter.
     */
    private View.OnClickListener getOnClickListener (final int num) {
        return new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onPressACBCell(num);
            }
        };
    }

    /**
     * Builds a new single-thread scheduler on every call. A scheduler that has been shut down
     * cannot be restarted, so onResume calls this method again instead of reusing the old one.
     */
    private void wifiWatchDog_start() {
        // получаем хэндл на  ScheduledThreadPoolExecutor
        wifiWatchDog =  Executors.newSingleThreadScheduledExecutor();
        //выполняем задачу в wifiWatchDog.
        //задача повторяется каждые 5 секунд. первый запуск немедленно
        wifiWatchDogFuture = wifiWatchDog.scheduleAtFixedRate(new Runnable() {
            public void run() {
                // Checked on every tick, so Wi-Fi turned off by the user is switched back on
                // within about five seconds.
                if (!wifi.isEnabled())
                    wifi.enable();

                // On failure a scan is started and the title shows the no-connection text. On
                // success the title shows wifi.getLastConnected(), read here, as onDestroy may clear
                // wifi before the UI runnable runs.
                if(!wifi.checkNetWork()) {
                    wifi.scan();
                    runOnUiThread(new Runnable() {
                        public void run() {
                            ssidView.setText("Нет подключения к wifi");
                        }
                    });
                } else {
                    final String lastConnected = wifi.getLastConnected();
                    runOnUiThread(new Runnable() {
                        public void run() {
                            ssidView.setText(lastConnected);
                        }
                    });
                }
            }
        }, 0, 5, TimeUnit.SECONDS );
    }

    /**
     * The null checks allow a call before any start. cancel(true) interrupts a tick that is
     * running, and after shutdown isShutdown reports true, which onResume and the settings button
     * test.
     */
    private void wifiWatchDog_stop() {
        if (wifiWatchDogFuture != null) {
            wifiWatchDogFuture.cancel(true);
        }

        if (wifiWatchDog != null) {
            wifiWatchDog.shutdown();
            wifiWatchDog.shutdownNow();
        }
    }

    private void saveLastDeviceSSID(String ssid){
        // сохраняем SSID последнего устройства
        SharedPreferences.Editor editor = getSharedPreferences("SprinklePref", MODE_PRIVATE).edit();
        editor.putString("LAST_DEVICE_SSID", ssid);
        editor.commit();
    }

    /**
     * Returns an empty string when no SSID was ever stored. That value then becomes the last
     * connected network and the first title.
     */
    private String loadLastDeviceSSID(){
        SharedPreferences preferences = getSharedPreferences("SprinklePref", MODE_PRIVATE);
        return preferences.getString("LAST_DEVICE_SSID", "");
    }

    /**
     * Redraws one slot's cell from acb[n], choosing the layout by stateACB and then result_acb. In
     * this document it is only reached through runnables posted to handler. The lock on the
     * activity keeps any two calls from interleaving their view changes.
     */
    public void setResult(int n, int t) {
        synchronized (this) {

            String str_LA;
            // LA is read again on every call, so a value stored by a tap takes effect at the
            // slot's next redraw, which is at most about one ping period later.
            SharedPreferences preferences = getSharedPreferences("PushPref", MODE_PRIVATE);
            str_LA = preferences.getString("LA", "");

            // lay[] is indexed by on-screen cell, and slot n is in cell 4 - n or 12 - n (see init).
            RelativeLayout cell = lay[n < 4 ? 3 - n : 11 - n];

            // A state value matching none of the cases falls to default, and the cell keeps
            // whatever it showed before.
            switch (acb[n].stateACB) {

                // Hides the icon and all four values of the slot and resets the border, so an
                // empty slot shows a blank cell.
                case ACB.NONACB:
                    cell.setBackgroundResource(R.drawable.params_border);

                    acb[n].setAcbOFF();
                    acb[n].setUpOFF();
                    acb[n].setIpOFF();
                    acb[n].setTimeOFF();
                    acb[n].setCapOFF();

                    break;
                case ACB.CHARGE_1_MODE:

                    cell.setBackgroundResource(R.drawable.params_border);

                    // AllTime is in seconds and is split into minutes and seconds. For example,
                    // AllTime 61 gives minutes 1, shown as 01, and seconds 1, padded to 01, so the
                    // text is 01:01.
                    int charge1Minutes = Integer.parseInt("0" + acb[n].AllTime / 60);
                    String charge1MinutesText = "0" + charge1Minutes;
                    int charge1Seconds = acb[n].AllTime % 60;

                    String charge1SecondsText;
                    // Only seconds below 10 get a leading zero, so 5 becomes 05, while 15 is left
                    // as 15.
                    if (charge1Seconds < 10) {
                        charge1SecondsText = "0" + charge1Seconds;
                    } else {
                        charge1SecondsText = String.valueOf(acb[n].AllTime % 60);
                    }
                    String charge1TimeText = "" + charge1MinutesText + ":" + charge1SecondsText;

                    // Hides the capacity field and shows voltage, current, time and the plain icon
                    // while this mode runs.
                    acb[n].setCapOFF2();
                    acb[n].setUpON();
                    acb[n].setIpON();
                    acb[n].setTimeON();
                    acb[n].setAcbON();

                    // For example, a current of 1.5 is shown as +1.5.
                    String charge1CurrentText = plus + acb[n].I;

                    acb[n].setACBicon(R.drawable.acb);

                    acb[n].setUpText(Float.toString(acb[n].U));
                    acb[n].setIpText(charge1CurrentText);
                    acb[n].setTimeText(charge1TimeText);
                    break;
                case ACB.DISCHARGE_MODE:

                    cell.setBackgroundResource(R.drawable.params_border);

                    // Same minutes and seconds split as the first charge mode. For example,
                    // AllTime 300 gives 05:00.
                    int dischargeMinutes = Integer.parseInt("0" + acb[n].AllTime / 60);
                    String dischargeMinutesText = "0" + dischargeMinutes;
                    int dischargeSeconds = acb[n].AllTime % 60;

                    String dischargeSecondsText;
                    if (dischargeSeconds < 10) {
                        dischargeSecondsText = "0" + dischargeSeconds;
                    } else {
                        dischargeSecondsText = String.valueOf(acb[n].AllTime % 60);
                    }
                    String dischargeTimeText = "" + dischargeMinutesText + ":" + dischargeSecondsText;

                    // Same value as in charge mode, with a minus sign: a current of 1.5 is shown
                    // as -1.5.
                    String dischargeCurrentText = minus + Float.toString(acb[n].I);

                    acb[n].setCapOFF2();
                    acb[n].setUpON();
                    acb[n].setIpON();
                    acb[n].setTimeON();
                    acb[n].setAcbON();

                    acb[n].setACBicon(R.drawable.acb);

                    acb[n].setUpText(Float.toString(acb[n].U));
                    acb[n].setIpText(dischargeCurrentText);
                    acb[n].setTimeText(dischargeTimeText);
                    break;

                case ACB.CHARGE_2_MODE:

                    // This border marks both later states. With result 0, or a result that is
                    // neither bad nor good, only the border changes and the values keep their
                    // previous content.
                    cell.setBackgroundResource(R.drawable.params_border2);

                    String charge2CurrentText = plus + Float.toString(acb[n].I);

                    switch (acb[n].result_acb) {

                        case 0:
                            break;
                        case ACB.ACB_BAD:

                            // Capacity in tenths. For example, CapResults 520 gives 52.0, which is
                            // shown with the ACH suffix in red.
                            float badCapacity = (float) (acb[n].CapResults * 0.1);

                            acb[n].setCapON2();
                            acb[n].setTimeOFF();
                            acb[n].setAcbON();
                            // An LA value starting with 0 shows the coloured icon with the
                            // capacity text. Any other value shows the smile icon and hides the
                            // capacity. Voltage and current stay visible in both cases.
                            if (str_LA.startsWith("0")) {
                                acb[n].setACBicon(R.drawable.acb_red);
                                acb[n].setTimeOFF();
                                acb[n].setCapON(String.valueOf(badCapacity + ACH), "#F00800");

                                acb[n].setUpText(Float.toString(acb[n].U));
                                acb[n].setIpText(charge2CurrentText);
                            } else {
                                acb[n].setACBicon(R.drawable.acb_red_smile);
                                acb[n].setCapOFF();
                                acb[n].setUpText(Float.toString(acb[n].U));
                                acb[n].setIpText(charge2CurrentText);
                            }
                            break;
                        case ACB.ACB_GOOD:
                            // Same scaling as the bad case. For example, CapResults 785 gives
                            // 78.5, shown in green.
                            float goodCapacity = (float) (acb[n].CapResults * 0.1);

                            acb[n].setCapON2();
                            acb[n].setTimeOFF();
                            acb[n].setAcbON();
                            // Same LA rule as the bad result: show capacity with the plain green
                            // icon, or hide it behind the smile icon.
                            if (str_LA.startsWith("0")) {
                                acb[n].setACBicon(R.drawable.acb_green);
                                acb[n].setTimeOFF();
                                acb[n].setCapON(String.valueOf(goodCapacity + ACH), "#16E500");
                                acb[n].setUpText(Float.toString(acb[n].U));
                                acb[n].setIpText(charge2CurrentText);
                            } else {
                                acb[n].setACBicon(R.drawable.acb_green_smile);
                                acb[n].setCapOFF();
                                acb[n].setUpText(Float.toString(acb[n].U));
                                acb[n].setIpText(charge2CurrentText);
                            }
                            break;
                        default:
                            break;
                    }
                    break;
                case ACB.END_MODE:

                    cell.setBackgroundResource(R.drawable.params_border2);

                    // Unlike the state above, this state hides voltage, current and time, leaving
                    // only the icon and, depending on LA, the capacity.
                    switch (acb[n].result_acb) {

                        case 0:
                            break;

                        case ACB.ACB_BAD:

                            // For example, CapResults 410 gives 41.0, shown in red when LA starts
                            // with 0.
                            float badCapacity = (float) (acb[n].CapResults * 0.1);

                            acb[n].setCapON2();
                            acb[n].setUpOFF();
                            acb[n].setIpOFF();
                            acb[n].setTimeOFF();
                            acb[n].setAcbON();
                            if (str_LA.startsWith("0")) {
                                acb[n].setACBicon(R.drawable.acb_red);
                                acb[n].setTimeOFF();
                                acb[n].setCapON(String.valueOf(badCapacity + ACH), "#F00800");

                            } else {
                                acb[n].setACBicon(R.drawable.acb_red_smile);
                                acb[n].setCapOFF();
                                acb[n].setCapOFF();
                            }

                            break;
                        case ACB.ACB_GOOD:
                            // For example, CapResults 650 gives 65.0, shown in green when LA
                            // starts with 0.
                            float goodCapacity = (float) (acb[n].CapResults * 0.1);

                            acb[n].setCapON2();
                            acb[n].setUpOFF();
                            acb[n].setIpOFF();
                            acb[n].setTimeOFF();
                            acb[n].setAcbON();
                            if (str_LA.startsWith("0")) {
                                acb[n].setACBicon(R.drawable.acb_green);
                                acb[n].setTimeOFF();
                                acb[n].setCapON(String.valueOf(goodCapacity + ACH), "#16E500");

                            } else {
                                acb[n].setACBicon(R.drawable.acb_green_smile);
                                acb[n].setCapOFF();
                            }
                            break;
                        default:
                            break;
                    }

                    break;
                default:
                    break;
            }

        }
    }

    /**
     * Acts only when the slot's state is 3 or 4; taps in any other state are ignored. If capacity
     * is visible, it stores 1, so the next setResult hides it behind the smile icon; otherwise it
     * stores 0, so capacity is shown. The flag is global and changes every cell, not only the one
     * tapped.
     */
    private void onPressACBCell(int n) {
        if (acb[n].stateACB == 4 || acb[n].stateACB == 3) {
            if (acb[n].isCapVisible())
                savePushState("1");
            else
                savePushState("0");
        }
    }

    @Override
    public void onBackPressed() {
        // Ends the whole app process rather than only closing this screen, so the background
        // thread and the watchdog stop with it.
        android.os.Process.killProcess(android.os.Process.myPid());
        super.finish();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        // The watchdog is stopped and the ping thread interrupted before wifi and transceiver are
        // set to null, because both background tasks use those fields.
        wifiWatchDog_stop();
        pingThread.interrupt();
        transceiver.kill_socket();
        transceiver = null;
        wifi.unregister();
        wifi = null;
        super.onDestroy();
    }

    @Override
    protected void onResume() {
        super.onResume();

        // After onCreate the scheduler is running and nothing happens here. The restart only takes
        // effect after the settings button has stopped it.
        if (wifiWatchDog.isShutdown()) {
            wifiWatchDog_start();
        }

        // проверяем, дали ли разрешение. если нет, запрашиваем
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) !=
                PackageManager.PERMISSION_GRANTED || ContextCompat.checkSelfPermission(this,
                Manifest.permission.ACCESS_FINE_LOCATION) !=
                PackageManager.PERMISSION_GRANTED || ContextCompat.checkSelfPermission(this,
                Manifest.permission.ACCESS_NETWORK_STATE) !=
                PackageManager.PERMISSION_GRANTED || ContextCompat.checkSelfPermission(this,
                Manifest.permission.INTERNET) !=
                PackageManager.PERMISSION_GRANTED || ContextCompat.checkSelfPermission(this,
                Manifest.permission.CHANGE_WIFI_STATE) !=
                PackageManager.PERMISSION_GRANTED || ContextCompat.checkSelfPermission(this,
                Manifest.permission.ACCESS_WIFI_STATE) !=
                PackageManager.PERMISSION_GRANTED) {
            // Asks for all six permissions in one request, under code 123, which
            // onRequestPermissionsResult matches. The request repeats on each resume while any of
            // them is missing.
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission
                    .ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION, Manifest
                    .permission.ACCESS_NETWORK_STATE, Manifest.permission.INTERNET, Manifest
                    .permission.CHANGE_WIFI_STATE, Manifest.permission.ACCESS_WIFI_STATE, }, 123);
        }

        //проверяем включена ли геолокация
        LocationChecker lc = LocationChecker.getInstance(getApplicationContext(), this, this);
        // Runs the location check on every resume, after the permission request.
        lc.showIfLocationIsOf();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[]
            grantResults) {

        // Only code 123, used by the request in onResume, is handled here. Other codes go to the
        // superclass.
        if (requestCode == 123) {
            // при отмене запроса массив результатов пуст
            if (grantResults.length == 0 || grantResults[0] != PackageManager.PERMISSION_GRANTED) {
                // The decision uses only the first result, which is coarse location because
                // results follow the request order. A denial or an empty result shows this toast,
                // and the next onResume asks again.
                Toast.makeText(this, "Подтвердите разрешения", Toast.LENGTH_LONG).show();
                return;
            }
        } else {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    /**
     * Stores the LA flag that setResult reads on every redraw. commit writes it synchronously, so
     * the very next setResult already sees the new value.
     */
    private void savePushState(String LAsym) {
        // сохраняем режим отображения ёмкости
        SharedPreferences.Editor editor = getSharedPreferences("PushPref", MODE_PRIVATE).edit();
        editor.putString("LA", LAsym);
        editor.commit();
    }
}
