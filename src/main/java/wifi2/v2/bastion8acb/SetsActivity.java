/*
 * Settings screen for one Wi-Fi device that sends it commands over the network and keeps the
 * connection labels current. Buttons open the device list and capacity screens, send a
 * two-character rename command, ask for the firmware version, and flash a 64 KB Intel HEX image in
 * 256 pages after erasing the old one. A watchdog runs every 5 seconds to enable Wi-Fi, scan when
 * disconnected and refresh the SSID and IP labels. The watchdog is stopped around a rename and on
 * pause, and started again afterwards or on resume. Network calls run on worker threads, which
 * reach the UI through the main-looper handler or RefreshHandler messages.
 */
package wifi2.v2.bastion8acb;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.FragmentActivity;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.regex.Pattern;

public class SetsActivity extends FragmentActivity {
    private static String DEVICE_FILTER = "AKB_TEST_";

    private static final Pattern PARTIAl_IP_ADDRESS = Pattern.compile("^((25[0-5]|2[0-4][0-9]|[0-1][0-9]{2}|[1-9][0-9]|[0-9])\\.){0,3}((25[0-5]|2[0-4][0-9]|[0-1][0-9]{2}|[1-9][0-9]|[0-9])){0,1}$");

    /**
     * A new single-thread executor is made on each start, so this field always holds the latest
     * one, and the stop method works on it.
     */
    private ScheduledExecutorService wifiWatchDog;
    /**
     * Kept so the stop method can cancel the periodic task itself before shutting the executor
     * down.
     */
    private ScheduledFuture wifiWatchDogFuture;

    private Transceiver transceiver;
    private WiFi wifi;
    /**
     * The watchdog writes the connected SSID into this shared singleton, and the about dialog
     * reads it back.
     */
    private Device ACBDevice;

    private TextView ssid;
    private TextView ip;

    /**
     * Written by the version query thread and read by the about dialog on the UI thread. If a
     * query fails, the earlier value stays; before any successful query it is null and prints as
     * "null".
     */
    private String deviceVERSION;

    /**
     * Created in onCreate on the UI thread, so it is bound to the main looper. Worker threads post
     * view updates and dialogs through it.
     */
    private Handler handler;

    /**
     * Receives what codes from sendMsgToHandler. Only SHOW_ERR_TOAST is handled; other codes do
     * nothing.
     */
    private Handler SetsActivityHandler;
    public static final int SHOW_ERR_TOAST = 1;

    /**
     * A firmware packet is PAGE_SIZE + 2 = 258 bytes, so 512 holds it with room to spare.
     */
    private final static int TX_BUF_SIZE = 512;
    /**
     * The rename and about commands reuse this buffer. Each one fills only the leading bytes it
     * sends. The firmware update has its own, as it may still be running when they are sent.
     */
    private byte[] tx_buf = new byte[TX_BUF_SIZE];

    /**
     * Replaced on every About click. A second click starts another thread while the first may
     * still be running.
     */
    public Thread AboutThread;

    /**
     * Request code for the file picker. onActivityResult matches on it.
     */
    public static final int REQUEST_FILE = 1;

    /**
     * Equals PAGE_SIZE × FIRMWARE_PACKET_AMOUNT = 256 × 256. The HEX parser rejects any record
     * that would reach past it.
     */
    public static final int FIRMWARE_SIZE = 65536;
    public static final int PAGE_SIZE = 256;
    /**
     * 256 pages, so the page index goes 0..255 and fits in the single byte sent after the write
     * header.
     */
    public static final int FIRMWARE_PACKET_AMOUNT = 256;

    /**
     * Wires every button, builds RefreshHandler, and finally starts the watchdog. The watchdog
     * must exist before onPause and onResume run, since both read wifiWatchDog without a null
     * check.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The device, Wi-Fi and transceiver objects come from getInstance calls, so other screens
        // of the program see the same objects.
        ACBDevice = Device.getInstance();
        setContentView(R.layout.activity_sets);

        this.wifi = WiFi.getInstance(this);
        this.transceiver = Transceiver.getInstance();

        this.ssid = findViewById(R.id.tvSSID_schedule_list);
        this.ip   = findViewById(R.id.tvIP);

        handler = new Handler();

        Button btnChoiceDevice = findViewById(R.id.btnChoiceDevice);
        Button btnSetPass = findViewById(R.id.btnSetPass);
        Button btnSetCap = findViewById(R.id.btnSetCap);
        Button btnNameEdit = findViewById(R.id.btnNameEdit);
        Button btnFirmware = findViewById(R.id.btnFirmware);
        Button btnAbout  = findViewById(R.id.btnAbout);

        // Created on the UI thread, so its messages are handled there and can show toasts.
        SetsActivityHandler = new RefreshHandler();

        btnChoiceDevice.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent goIntent = new Intent(SetsActivity.this, DeviceListActivity.class);
                startActivity(goIntent);
            }
        });


        btnSetCap.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent goIntent = new Intent(SetsActivity.this, SetCapacityLimitActivity.class);
                startActivity(goIntent);
            }
        });


        // Opens a non-cancelable dialog. OK sends the rename command and records the new name as
        // the last connected device; Отмена only closes it.
        btnNameEdit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // формируем диалог
                LayoutInflater li = LayoutInflater.from(SetsActivity.this);
                final View dialogView = li.inflate(R.layout.change_name_dialog, null);

                AlertDialog.Builder mDialogBuilder = new AlertDialog.Builder(SetsActivity.this);
                mDialogBuilder.setView(dialogView);

                // The text typed here is read again at each step below, not stored once.
                final EditText inputssid = dialogView.findViewById(R.id.edtSSIDinput);

                mDialogBuilder.setTitle("Изменение SSID устройства!");
                // With setCancelable(false), back or an outside tap cannot close the dialog, so it
                // ends only through one of its two buttons.
                mDialogBuilder
                        .setCancelable(false)
                        .setPositiveButton("ОК",
                                new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int id) {
                                       // стопаем wifiWatchDog
                                        wifiWatchDog_stop();
                                        // Command byte 125 is always followed by exactly two
                                        // characters. Two typed characters are sent as they are.
                                        // Any other length sends '0' and then the first character,
                                        // so "7" goes out as "07" and "123" as "01". Empty input
                                        // makes charAt throw; that is caught, a toast is shown,
                                        // the watchdog starts again and nothing is sent or saved.
                                        tx_buf[0] = Transceiver.HDR_SET_SSID_NUMBER;
                                        // Exactly two characters go out unchanged. The cast to
                                        // byte keeps only the low 8 bits of each char.
                                        if(inputssid.getText().toString().length()==2) {
                                            // посылаем первый аргумент
                                            tx_buf[1] = (byte) inputssid.getText().toString().charAt(0);
                                            tx_buf[2] = (byte) inputssid.getText().toString().charAt(1);
                                        }else{
                                            // посылаем нулевой аргумент 0
                                           try {
                                               // Sends the character '0', not the value zero.
                                               tx_buf[1] = (byte) "0".charAt(0);
                                               tx_buf[2] = (byte) inputssid.getText().toString().charAt(0);
                                           }catch (Exception e){
                                               e.printStackTrace();
                                               Toast.makeText(SetsActivity.this, "Ошибка подключения", Toast.LENGTH_LONG).show();
                                               wifiWatchDog_start();
                                               return;
                                           }
                                        }
                                            // передаем устройству команду смены имени
                                            new Thread(new Runnable() {
                                                @Override
                                                public void run() {
                                                    try{
                                                        // Sends three bytes from the shared tx_buf. The
                                                        // dialog code below does not wait for this thread,
                                                        // so the name is saved locally whether or not the
                                                        // send succeeds.
                                                        transceiver.send_query(wifi.getDeviceIP(), tx_buf, 3, 1);
                                                    }catch (Exception e){
                                                        e.printStackTrace();
                                                        // This thread has no looper, so the toast
                                                        // is shown from the UI thread.
                                                        handler.post(new Runnable() {
                                                            @Override
                                                            public void run() {
                                                                Toast.makeText(SetsActivity.this, "Ошибка подключения", Toast.LENGTH_LONG).show();
                                                            }
                                                        });
                                                    }
                                                }
                                            }).start();

                                           try{
                                              // прописываем данное устройство в качестве последнего
                                              // The name is the one the device was sent, so "7"
                                              // gives "AKB_TEST_07".
                                              String name = inputssid.getText().toString();
                                              // The local ssid hides the ssid TextView field
                                              // inside this block. The same one-character rule as
                                              // the send builds the name, so the saved name
                                              // matches what the device was told.
                                              String ssid = (wifi.getDeviceFilter() + (name.length()==2 ? name : "0" + name.charAt(0)));
                                              // Sets the name on the Wi-Fi object and in
                                              // preferences before the socket is closed and the
                                              // watchdog runs again. The first watchdog run then
                                              // shows the new name.
                                              wifi.setLastConnected(ssid);
                                              saveLastDeviceSSID(ssid);
                                              transceiver.kill_socket();
                                              // снова запускаем wifiWatchDog
                                              wifiWatchDog_start();
                                           }catch (Exception e){
                                               e.printStackTrace();
                                               Toast.makeText(SetsActivity.this, "Ошибка подключения", Toast.LENGTH_LONG).show();
                                           }
                                        // Closes the dialog on every path except the empty-input
                                        // case, which returns early.
                                        dialog.cancel();
                                    }
                                })
                        .setNegativeButton("Отмена",
                                new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog,int id) {
                                        dialog.cancel();
                                    }
                                })
                ;

                // создаем alert диалог
                AlertDialog alertDialog = mDialogBuilder.create();

                // показываем его
                alertDialog.show();
            }
        });


        // Opens the file picker, limited to files ending in "hex" and not allowing a directory to
        // be picked. The chosen path comes back to onActivityResult under REQUEST_FILE.
        btnFirmware.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getBaseContext(), FileDialogActivity.class);
                intent.putExtra("START_PATH", "/download");

                // выбирать можно только файлы с расширением hex
                intent.putExtra("CAN_SELECT_DIR", false);
                intent.putExtra("FORMAT_FILTER", new String[] {"hex"});
                startActivityForResult(intent, REQUEST_FILE);
            }
        });


        // Builds the about dialog in two steps. A worker thread asks the device for its version,
        // then posts showAbout to the UI thread to display it.
        btnAbout.setOnClickListener(new View.OnClickListener(){

            @Override
            public void onClick(View v) {
                // запрашиваем версию прошивки устройства
                tx_buf[0] = Transceiver.HDR_GET_VERSION;
                // tx_buf[0] is set on the UI thread before the thread starts. Only that one byte
                // is sent, so the rest of the shared buffer does not matter here.
                AboutThread = new Thread(new Runnable() {

                    // Each query thread has its own receive buffer, so two quick clicks do not
                    // share replies.
                    private int[] rx_buf = new int[TX_BUF_SIZE];

                    @Override
                    public void run() {
                        // A positive return counts as a reply. Anything else shows the error toast
                        // through RefreshHandler, because this worker thread has no looper.
                        if (transceiver.send_query(wifi.getDeviceIP(), tx_buf, 1, 11)>0){
                            transceiver.get_rx_buf(rx_buf);
                            // The reply must repeat the version header in its first slot. For
                            // example {HDR_GET_VERSION, '1', '.', '2', 0} gives "1.2".
                            if (rx_buf[0] == Transceiver.HDR_GET_VERSION){
                                deviceVERSION = "";
                                int i = 1;
                                // Characters are read from index 1 until the first zero value.
                                // Each int is cast to a char.
                                while(rx_buf[i]!=0){
                                    deviceVERSION+=(char)rx_buf[i];
                                    i++;
                                }
                            }else {
                                sendMsgToHandler(SHOW_ERR_TOAST, 0, 0);
                            }
                        }else{
                            sendMsgToHandler(SHOW_ERR_TOAST,0,0);
                        }
                        // Posted on every path, so the dialog also appears after a failed query,
                        // showing whatever deviceVERSION held before.
                        handler.post(showAbout);
                    }
                });
                AboutThread.start();
            }

            // AboutThread posts this once the query is over, so the click does not wait for
            // the device.
            private final Runnable showAbout = new Runnable() {
                @Override
                public void run() {
                    // The screen may have gone while the device answered.
                    if (isDestroyed()) return;
                    AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(SetsActivity.this);
                    alertDialogBuilder.setCancelable(true);
                    // The SSID comes from ACBDevice, which the watchdog updates only while
                    // connected. IP and MAC are read fresh from the Wi-Fi object.
                    alertDialogBuilder.setMessage("Устройство " + ACBDevice.getDeviceSSID() + "\n" +
                                                    "\tВерсия прошивки: " + deviceVERSION + "\n" +
                                                    "\tIP: " + wifi.getDeviceIP() + "\n" +
                                                    "\tMAC: " + wifi.getDeviceMac() + "\n\n" +
                                                    "Версия приложения: " + ACBDevice.getApplicationVersion() + "\n\n");

                    // создаем позитивную кнопку
                    alertDialogBuilder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.cancel();
                        }
                    });

                    // инициализируем диалог
                    AlertDialog alertDialog = alertDialogBuilder.create();

                    alertDialog.show();
                }
            };
        });

        // запускаем wifiWatchDog
        wifiWatchDog_start();
    }


    /**
     * Handles only REQUEST_FILE with RESULT_OK. It asks for confirmation, parses the HEX file into
     * a 64 KB image and checks it, then on СТАРТ flashes it from a worker thread. The flash goes
     * erase, write every page, then the end command.
     */
    @Override
   public synchronized void onActivityResult(final int requestCode, int resultCode, final Intent data) {
        if (requestCode == REQUEST_FILE) {
            if (resultCode == RESULT_OK) {

                // The chosen path is read from the RESULT_PATH extra.
                final String filePath = data.getStringExtra("RESULT_PATH");
                final File file = new File(filePath);

                AlertDialog.Builder  alertDialogBuilder = new AlertDialog.Builder(this);
                alertDialogBuilder.setCancelable(false);
                alertDialogBuilder.setMessage("ВНИМАНИЕ!!! Вы хотите обновить прошивку устройства на " + file.getName() + "? Продолжать?");
                alertDialogBuilder.setTitle("Перепрошивка устройства");
                alertDialogBuilder.setPositiveButton("Да", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // If the file cannot be opened, reader stays null. No error dialog is
                        // shown, and only this confirmation dialog closes.
                        BufferedReader reader=null;
                        // чтение файла построчно
                        try {
                             reader = new BufferedReader(new FileReader(filePath));
                        } catch (FileNotFoundException e) {
                            e.printStackTrace();
                        }
                        if (reader!=null) {
                            // читаем построчно все содержимое файла прошивки
                            List<String> lines = new ArrayList<String>();
                            String line;
                            try {
                                // Reads the whole file into memory first. If an IOException
                                // happens partway, the lines read so far are still parsed.
                                while ((line = reader.readLine()) != null){
                                    lines.add(line);
                                }
                            } catch (IOException e) {
                                e.printStackTrace();
                            }
                            try {
                                reader.close();
                            } catch (IOException e) {
                                e.printStackTrace();
                            }

                            // разбираем файл, проверяем его валидность и заполняем буфер прошивки
                            // firmwareBuffer под прошивку
                            final byte[] firmwareBuffer = new byte[FIRMWARE_SIZE];
                            // Addresses that no data record covers stay 0xFF, and are sent that
                            // way in their pages.
                            for (int i = 0 ; i<firmwareBuffer.length ; i++) firmwareBuffer[i] = (byte)0xFF;
                            // Cleared by the first bad record. It decides whether the next dialog
                            // reports an error or offers СТАРТ.
                            boolean VALID_FIRMWARE_FILE = true;
                            // Every line must be an Intel HEX record starting with ':'. Parsing
                            // stops at the first bad line, an empty line included, or at the end
                            // record. Lines after the end record are never read.
                            // Record types 2 and 4 set the base that later addresses are added to.
                            long base = 0;
                            // Records are handled in file order. A type 2 or 4 record changes the
                            // base only for the data records after it.
                            for(String l : lines){
                                // проверяем формат строки первый символ всегда ':'
                                int data = 0;
                                int len = 0;
                                long addr = 0;
                                // A line that is empty, or that does not start with ':', ends
                                // parsing and marks the file invalid.
                                if (l.length() > 0 && l.charAt(0)==':'){
                                     // Only this exact text counts as the end. A lowercase
                                     // ":00000001ff" parses as a type 1 record, is skipped by the
                                     // type check, and parsing goes on.
                                     if(l.equals(":00000001FF")) break; //поймали строку конца файла
                                    // Nine characters is the least that holds ':', length, 4-digit
                                    // address and type.
                                    if (l.length() < 9) {
                                        VALID_FIRMWARE_FILE = false;
                                        break;
                                    }
                                    // Worked example: ":10010000..." gives len 0x10 = 16 and addr
                                    // 0x0100 = 256, so its data fills firmwareBuffer[256..271].
                                    // Characters 7 and 8 are the record type. Only type 0 holds
                                    // firmware data; 2 and 4 set the base in 16-byte and 64 KB
                                    // steps, and the others, such as a start address, are skipped.
                                    len  = Integer.parseInt(l.substring(1,3),16);
                                    // The 16-bit address from the line is added to the current
                                    // base. Digits that are not hex make parseInt throw a
                                    // NumberFormatException.
                                    addr = base + Integer.parseInt(l.substring(3,7),16);
                                    int type = Integer.parseInt(l.substring(7,9),16);
                                    // данные записи должны целиком помещаться в строке и в буфере прошивки
                                    if (l.length() < 9 + 2*len || addr + len > firmwareBuffer.length) {
                                        VALID_FIRMWARE_FILE = false;
                                        break;
                                    }
                                    // The base changes only when the record carries exactly two
                                    // data bytes. Type 4 with "0001" gives 1 << 16 = 65536, and
                                    // type 2 with "1000" gives 0x1000 << 4 = 65536. Either way,
                                    // every later data record fails the size check.
                                    if ((type == 2 || type == 4) && len == 2) base = (long) Integer.parseInt(l.substring(9,13),16) << (type == 2 ? 4 : 16);
                                    // Type 1 records in other spellings and type 3 or 5 records
                                    // are skipped here after passing the length checks.
                                    if (type != 0) continue;
                                    for(int i = 0 ; i<len ; i++) {
                                        data = Integer.parseInt(l.substring(9+2*i,11+2*i),16);
                                        // A later record for the same address overwrites the
                                        // earlier byte.
                                        firmwareBuffer[(int) addr+i] = (byte)data;
                                    }
                                }else{
                                    VALID_FIRMWARE_FILE = false;
                                    break;
                                }
                            }

                            // Shown after parsing on both outcomes. Only the valid branch gets a
                            // СТАРТ button.
                            AlertDialog.Builder  alertDialogBuilder = new AlertDialog.Builder(SetsActivity.this);
                            alertDialogBuilder.setTitle("Перепрошивка устройства");
                            alertDialogBuilder.setCancelable(false);
                            if (VALID_FIRMWARE_FILE == false){
                                alertDialogBuilder.setMessage("Файл " + file.getName() + " содержит ошибки или не является файлом формата Intel HEX. Прошивка устройства невозможна!");
                                alertDialogBuilder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        dialog.cancel();
                                    }
                                });
                            }else{
                                alertDialogBuilder.setMessage("Прежде чем нажать кнопку СТАРТ и начать процесс перепрошивки устройства, убедитесь, что горит " +
                                                              "синий светодиод и быстро мигает!");
                                // СТАРТ opens a progress dialog and starts the flashing thread.
                                // The flashing thread uses the firmwareBuffer captured from this
                                // parse.
                                alertDialogBuilder.setPositiveButton("СТАРТ", new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        dialog.cancel();
                                        // начинаем работу по прошивке
                                        LayoutInflater li = LayoutInflater.from(SetsActivity.this);
                                        // Progress bar, status log and warning all live in this
                                        // dialog. The worker thread updates them through handler
                                        // posts.
                                        final View dialogView = li.inflate(R.layout.programming_dialog, null);

                                        AlertDialog.Builder mDialogBuilder = new AlertDialog.Builder(SetsActivity.this);
                                        mDialogBuilder.setView(dialogView);
                                        mDialogBuilder.setCancelable(false);

                                        final ProgressBar progressBar = dialogView.findViewById(R.id.progressBar);
                                        final TextView tvStatus = dialogView.findViewById(R.id.tvStatus);
                                        final TextView tvMsg= dialogView.findViewById(R.id.tvMsg);

                                        mDialogBuilder.setTitle("Перепрошивка устройства");
                                        // ЗАКРЫТЬ only closes the dialog. Nothing stops the
                                        // flashing thread, which keeps posting to these views.
                                        mDialogBuilder
                                                .setNegativeButton("ЗАКРЫТЬ",
                                                        new DialogInterface.OnClickListener() {
                                                            public void onClick(DialogInterface dialog, int id) {
                                                                dialog.cancel();
                                                            }
                                                        });
                                        // создаем alert диалог
                                        AlertDialog alertDialog = mDialogBuilder.create();

                                        // показываем его
                                        alertDialog.show();
                                        tvMsg.setText("ВНИМАНИЕ!!! Начался процесс перепрошивки устройства! Не отключайте питание устройства до окончания процесса!!!");


                                        // Runs the three stages in order, and each stage allows up
                                        // to five tries. A stage runs only if the one before it
                                        // succeeded. Every try and result adds a line to tvStatus.
                                        new Thread(new Runnable() {

                                              // This buffer shadows the activity's tx_buf, so a
                                              // rename or about click during flashing cannot
                                              // change a page being sent.
                                              private byte[] tx_buf = new byte[TX_BUF_SIZE];
                                              private int[] rx_buf = new int[TX_BUF_SIZE];
                                              // Java starts these fields as false. If the erase
                                              // fails, BootWriteOk is never set, so the
                                              // write-failed message is shown and the end command
                                              // is skipped.
                                              private boolean BootEraseDone;
                                              private boolean BootPacketWriteDone;
                                              private boolean BootWriteOk;
                                              private boolean BootEndDone;

                                            @Override
                                            public void run() {
                                                // команда стирания старой прошивки
                                                 handler.post(new Runnable() {
                                                     @Override
                                                     public void run() {
                                                         tvStatus.setText("Стирается старая прошивка...");
                                                     }
                                                 });
                                                 BootEraseDone = false;
                                                 int tx_tries = 0;
                                                 // Stops after the first OK reply or after five
                                                 // tries. Each failed try, whether there was no reply
                                                 // or a reply other than OK, adds a failure line.
                                                 while ((tx_tries<5)&&(BootEraseDone==false)){
                                                     tx_buf[0] = Transceiver.HDR_ERASE_FIRMWARE;
                                                     if (transceiver.send_query(wifi.getDeviceIP(), tx_buf, 1, 1)>0){
                                                         transceiver.get_rx_buf(rx_buf);
                                                         if (rx_buf[0] == Transceiver.ANSW_OK) {
                                                             handler.post(new Runnable() {
                                                                 @Override
                                                                 public void run() {
                                                                     tvStatus.setText(tvStatus.getText().toString() + "\r\nСтарая прошивка стерта!");
                                                                 }
                                                             });
                                                             BootEraseDone = true;
                                                         }else{
                                                             handler.post(new Runnable() {
                                                                 @Override
                                                                 public void run() {
                                                                     tvStatus.setText(tvStatus.getText().toString() + "\r\nНе удалось завершить процесс стирания прошивки!!!");
                                                                 }
                                                             });
                                                         }
                                                     }else{
                                                         handler.post(new Runnable() {
                                                             @Override
                                                             public void run() {
                                                                 tvStatus.setText(tvStatus.getText().toString() + "\r\nНе удалось завершить процесс стирания прошивки!!!");
                                                             }
                                                         });
                                                     }
                                                     tx_tries++;
                                                 }

                                                 // Pages are written only after a confirmed erase.
                                                 if (BootEraseDone) {
                                                     // команда записи нового fw
                                                     handler.post(new Runnable() {
                                                         @Override
                                                         public void run() {
                                                             tvStatus.setText(tvStatus.getText().toString() + "\r\nЗапись новой прошивки...");
                                                         }
                                                     });

                                                     // The bar counts pages, so its maximum is 256 and
                                                     // each acknowledged page moves it up by one.
                                                     progressBar.setMax(FIRMWARE_PACKET_AMOUNT);
                                                     progressBar.setProgress(0);

                                                     BootWriteOk = true;
                                                     // Stops at the first page that gets no OK in five
                                                     // tries. Later pages are not sent.
                                                     for(int page = 0 ; (page<FIRMWARE_PACKET_AMOUNT)&&(BootWriteOk) ; page++) {
                                                         tx_buf[0] = Transceiver.HDR_WRITE_FIRMWARE;
                                                         // The page index 0..255 is sent as one byte, so page
                                                         // 255 goes out as 0xFF.
                                                         tx_buf[1] = (byte) page;
                                                         // Page 3, for example, copies
                                                         // firmwareBuffer[768..1023] into tx_buf[2..257].
                                                         for (int i = 0; i < PAGE_SIZE; i++) {
                                                             tx_buf[2 + i] = firmwareBuffer[page * PAGE_SIZE + i];
                                                         }

                                                         BootPacketWriteDone = false;
                                                         tx_tries = 0;
                                                         while ((tx_tries < 5) && !BootPacketWriteDone) {
                                                             // Sends header, page byte and 256 data bytes, 258 in
                                                             // all.
                                                             if (transceiver.send_query(wifi.getDeviceIP(), tx_buf, PAGE_SIZE + 2, 1) > 0) {
                                                                 transceiver.get_rx_buf(rx_buf);
                                                                 if (rx_buf[0] == Transceiver.ANSW_OK) {
                                                                     BootPacketWriteDone = true;
                                                                     // A final copy is needed because the posted Runnable
                                                                     // runs later, after page has moved on.
                                                                     final int finalPage = page;
                                                                     handler.post(new Runnable() {
                                                                         @Override
                                                                         public void run() {
                                                                             progressBar.setProgress(finalPage + 1);
                                                                         }
                                                                     });
                                                                 }
                                                             }
                                                             tx_tries++;
                                                         }
                                                         // One failed page clears BootWriteOk, which ends the
                                                         // page loop and skips the end command.
                                                         BootWriteOk = BootPacketWriteDone;
                                                     }
                                                 }

                                                // True only when the erase succeeded and all 256
                                                // pages got an OK.
                                                if (BootWriteOk){
                                                     handler.post(new Runnable() {
                                                         @Override
                                                         public void run() {
                                                             tvStatus.setText(tvStatus.getText().toString() + "\r\nНовая прошивка записана!!!");
                                                         }
                                                     });
                                                 }else{
                                                     handler.post(new Runnable() {
                                                         @Override
                                                         public void run() {
                                                             tvStatus.setText(tvStatus.getText().toString() + "\r\nПроцесс записи новой прошивки завершился неудачно!!!");
                                                         }
                                                     });
                                                 }

                                                  // Both flags must hold before the end command is
                                                  // sent.
                                                  if ((BootEraseDone)&&(BootWriteOk)) {
                                                      // запрашиваем перезагрузку устройства
                                                      BootEndDone = false;
                                                      handler.post(new Runnable() {
                                                          @Override
                                                          public void run() {
                                                                  tvStatus.setText(tvStatus.getText().toString() + "\r\nПерезагрузка устройства...");
                                                          }
                                                      });
                                                      // Set once before the loop, because tx_buf[0] does
                                                      // not change between tries.
                                                      tx_buf[0] = Transceiver.HDR_END;
                                                      tx_tries = 0;
                                                      // Up to five tries. The loop ends at the first OK
                                                      // reply, and each failed try logs a line.
                                                      while ((tx_tries < 5) && !BootEndDone) {
                                                          if (transceiver.send_query(wifi.getDeviceIP(), tx_buf, 1, 1) > 0) {
                                                              transceiver.get_rx_buf(rx_buf);
                                                              if (rx_buf[0] == Transceiver.ANSW_OK) {
                                                                  handler.post(new Runnable() {
                                                                      @Override
                                                                      public void run() {
                                                                          tvStatus.setText(tvStatus.getText().toString() + "\r\nУстройство перезагружено!");
                                                                      }
                                                                  });
                                                                  BootEndDone = true;
                                                              }else{
                                                                  handler.post(new Runnable() {
                                                                      @Override
                                                                      public void run() {
                                                                          tvStatus.setText(tvStatus.getText().toString() + "\r\nНе удалсось перезагрузить устройство!");
                                                                      }
                                                                  });
                                                              }
                                                          }else{
                                                              handler.post(new Runnable() {
                                                                  @Override
                                                                  public void run() {
                                                                      tvStatus.setText(tvStatus.getText().toString() + "\r\nНе удалсось перезагрузить устройство!");
                                                                  }
                                                              });
                                                          }
                                                          tx_tries++;
                                                      }
                                                 }


                                            }
                                        }).start();
                                    }
                                });
                                alertDialogBuilder.setNegativeButton("ОТМЕНА", new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        dialog.cancel();
                                    }
                                });
                            }
                            // создаем alert диалог
                            AlertDialog alertDialog = alertDialogBuilder.create();
                            // показываем его
                            alertDialog.show();

                        }

                        dialog.cancel();
                    }
                });
                alertDialogBuilder.setNegativeButton("Отмена", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.cancel();
                    }
                });
                // создаем alert диалог
                AlertDialog alertDialog = alertDialogBuilder.create();

                // показываем его
                alertDialog.show();

            }
        }
    }


    /**
     * commit writes synchronously before returning, to the "SprinklePref" key that
     * TestAcbActivity reads its last device from.
     */
    private void saveLastDeviceSSID(String ssid){
        // commit returns whether the write succeeded. That boolean is not checked here.
        SharedPreferences settings = getSharedPreferences("SprinklePref", MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();

        editor.putString("LAST_DEVICE_SSID", ssid);
        editor.commit();
    }

    /**
     * Saves to the "TestACBPref" preferences, under the key LAST_DEVICE_PASS.
     */
    private void saveLastDevicePASS(String pass){
        SharedPreferences settings = getSharedPreferences("TestACBPref", MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();

        editor.putString("LAST_DEVICE_PASS", pass);
        editor.commit();
    }


    // запускает сервис, который каждые 5 секунд опрашивает wifi и если нет
    // подключения, то запускает wifi.scan() для поиска устройств
    private void wifiWatchDog_start(){
        // Always makes a fresh executor and does not stop an old one. Callers stop it first, as
        // the rename flow does, or start only once it is shut down, as onResume does.
        wifiWatchDog = Executors.newSingleThreadScheduledExecutor();
        // Runs at once and then every 5 seconds at a fixed rate. If one run throws, the executor
        // suppresses all later runs.
        wifiWatchDogFuture = wifiWatchDog.scheduleAtFixedRate(new Runnable() {
            @Override
            public void run() {
                // Turns Wi-Fi back on whenever it is found off.
                if(!wifi.isEnabled()) wifi.enable();
                // When disconnected, it starts a scan and clears both labels. When connected, it
                // copies the last connected SSID into ACBDevice and shows it with the device IP.
                if(!WiFi.isConnected()) {
                    wifi.scan();
                    // The labels are views, so changes are handed to the UI thread. The executor
                    // thread cannot touch them.
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            ssid.setText("");
                            ip.setText("");
                        }
                    });
                }else{
                    // Done on the executor thread, before the UI update.
                    ACBDevice.setDeviceSSID(wifi.getLastConnected());
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            ssid.setText(wifi.getLastConnected());
                            ip.setText(wifi.getDeviceIP());
                        }
                    });
                }
            }
        }, 0L, 5L, TimeUnit.SECONDS);
    }


    // стопает службу сторожа опроса WiFi
    private void wifiWatchDog_stop(){
        // cancel(true) interrupts a run in progress. shutdownNow then drops anything left in the
        // queue, and isShutdown becomes true, which onResume checks.
        if(wifiWatchDogFuture!=null)  wifiWatchDogFuture.cancel(true);
        if(wifiWatchDog!=null) {
            wifiWatchDog.shutdown();
            wifiWatchDog.shutdownNow();
        }
    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_sets, menu);
        return true;
    }

    /**
     * action_settings is consumed with no action. Any other item goes to the superclass.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle action bar item clicks here.
        int id = item.getItemId();

        //noinspection SimplifiableIfStatement
        if (id == R.id.action_settings) {
            return true;
        }

        return super.onOptionsItemSelected(item);
    }


    /**
     * wifiWatchDog was already created in onCreate, so it is never null here.
     */
    @Override
    protected void onPause() {
        if (!wifiWatchDog.isShutdown()) wifiWatchDog_stop();
        super.onPause();
    }

    @Override
    protected void onResume() {
        // перезапускаем службу сторожа опроса WiFi, если она остановлена
        super.onResume();
        // On the first resume after onCreate the watchdog is still running, so nothing restarts.
        // After a pause it is shut down and a new one starts.
        if (wifiWatchDog.isShutdown()) wifiWatchDog_start();
    }



    /**
     * A null handler drops the message without error. The message reaches RefreshHandler on the UI
     * thread, so worker threads can show toasts.
     */
    private void sendMsgToHandler(int what, int arg1, int arg2){
         if(SetsActivityHandler!=null){
            Message msg = new Message();
            msg.what = what;
            msg.arg1 = arg1;
            msg.arg2 = arg2;
            SetsActivityHandler.sendMessage(msg);
        }
    }


    private void showToast(String txt){
        Toast.makeText(SetsActivity.this, txt, Toast.LENGTH_LONG).show();
    }

    /**
     * Made with the no-argument Handler constructor in onCreate, so it is bound to the main
     * looper. The only message it acts on is SHOW_ERR_TOAST.
     */
    private class RefreshHandler extends Handler{
        @Override
        public void handleMessage(Message msg) {
            // Every what value goes to the superclass before the switch.
            super.handleMessage(msg);
            switch (msg.what){
                case SHOW_ERR_TOAST:
                    // Shows a fixed long toast. The message's arg1 and arg2 are not read.
                    showToast("неудачная передача");
                    break;
            }
        }
    }
}
