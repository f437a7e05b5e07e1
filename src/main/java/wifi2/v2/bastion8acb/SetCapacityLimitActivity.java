/*
 * Reads and writes a device's capacity threshold, in tenths of an Ah, over the shared Transceiver
 * link. When the screen is created, a background thread sends a one-byte get query. If the reply
 * starts with the same header, it moves the seek bar to the returned value on the UI thread. Every
 * seek bar change rewrites the label as progress × 0.1 followed by the Ач suffix. Confirming OK in
 * a dialog sends the chosen value with the set header from a new thread, shows a toast and closes
 * the screen without waiting for the answer.
 */
package wifi2.v2.bastion8acb;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

public class SetCapacityLimitActivity extends Activity  implements SeekBar.OnSeekBarChangeListener{

    final String Ach = "Ач";
    private TextView txtAch;
    public Button btnOk, btnclose;
    /**
     * Only CapLimitThread uses this 512-byte buffer, and it fills just the first byte. The set
     * request builds its own 2-byte local buffer instead.
     */
    final static private int TX_BUF_SIZE = 0x200;
    private byte[] tx_buf = new byte[TX_BUF_SIZE];
    private WiFi wifi;
    private Transceiver transceiver;
    private Thread CapLimitThread;



    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_set_capacity_limit);

        wifi = WiFi.getInstance(this);
        transceiver = Transceiver.getInstance();

        String rlc = wifi.getLastConnected(); // загружаем последний запомненный девайс
        wifi = WiFi.getInstance(this);  // получаем статический экземпляр класса WiFi
        wifi.setLastConnected(rlc);

        SeekBar seekbar = findViewById(R.id.seekBar);
        seekbar.setOnSeekBarChangeListener(this);
        txtAch = findViewById(R.id.txtAch);
        btnOk = findViewById(R.id.btnOk);
        btnclose = findViewById(R.id.btnCancel);
        // One step is 0.1 Ач, so progress 25 shows 2.5Ач and 70 shows 7.0Ач. The value travels as
        // one byte, and 70 stays below the signed byte limit of 127.
        seekbar.setMax(70); // Ограничения: 0.1 Ач = 1 , 0.5Ач = 5, 1Ач = 10+..., 7 Ач - 70


        // Cancel closes the screen without sending anything.
        btnclose.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                finish();
            }

        });


        btnOk.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(final View view) {

                AlertDialog.Builder builder = new AlertDialog.Builder(SetCapacityLimitActivity.this);
                // Because the dialog cannot be cancelled, only Да or Отмена close it.
                builder.setCancelable(false);
                builder.setMessage("ВНИМАНИЕ!!! Вы хотите изменить порог ёмкости? Продолжить?");
                builder.setTitle("Изменение порога ёмкости");
                builder.setPositiveButton("Да", new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int whichButton) {

                        new Thread(new Runnable() {
                            // get_rx_buf copies RX_BUF_SIZE entries, so this array must be at
                            // least that long. Each thread has its own copy.
                            private int[] rx_buf = new int[Transceiver.RX_BUF_SIZE];

                            public void run() {
                                byte[] tx_buf = new byte[2];
                                int progress_new;
                                int bytes_count = 0;

                                progress_new = seekbar.getProgress();

                                tx_buf[0] = Transceiver.HDR_SET_CAPACITY_LIMIT;
                                // The cast leaves the value unchanged because progress never
                                // exceeds 70.
                                tx_buf[1] = (byte) progress_new;

                                // Sends header plus value and reads at most one reply byte.
                                // send_query returns 0 on no connection, write failure or timeout,
                                // and -1 when the stream is closed, so only a positive count means
                                // an answer.
                                bytes_count = transceiver.send_query(wifi.getDeviceIP(), tx_buf, 2, 1);
                                if(bytes_count > 0) {
                                    transceiver.get_rx_buf(rx_buf);
                                    // get_rx_buf masks each byte to 0..255, so the comparison with
                                    // the positive header 0x7A works. An echoed header is taken as
                                    // the device's acknowledgement.
                                    if(rx_buf[0] == Transceiver.HDR_SET_CAPACITY_LIMIT) {
                                        seekbar.setProgress(progress_new); // если есть нормальный ответ на запрос, то установить новый сейкбар и посчитать новое значение
                                    }
                                }


                            }
                        }).start();

                        // The toast only reports that the request was sent, and the screen
                        // finishes while the worker thread may still be waiting for the reply.
                        Toast.makeText(SetCapacityLimitActivity.this, "Запрос на изменение порога отправлен", Toast.LENGTH_LONG).show();


                        finish();
                        dialog.cancel();
                    }
                });

                builder.setNegativeButton("Отмена", new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int whichButton) {
                        dialog.cancel();
                    }
                });

                AlertDialog alert = builder.create();
                alert.show();

            }
        });


        // A one-shot query of the current threshold, started once at the end of onCreate.
        CapLimitThread = new Thread(new Runnable() {

            private int[] rx_buf = new int[Transceiver.RX_BUF_SIZE];

            public void run() {

                int read_bytes;

                // Queries only while WiFi.isConnected() holds, meaning the phone is on
                // LastDevice's network. Otherwise the bar keeps its initial progress.
                if (WiFi.isConnected()) {

                    tx_buf[0] = Transceiver.HDR_GET_CAPACITY_LIMIT;

                    // Sends one header byte and expects up to two bytes back: the echoed header
                    // and the threshold in tenths of an Ah.
                    read_bytes = transceiver.send_query(wifi.getDeviceIP(), tx_buf, 1, 2);

                    if (read_bytes > 0) {
                        transceiver.get_rx_buf(rx_buf);
                        if (rx_buf[0] == Transceiver.HDR_GET_CAPACITY_LIMIT) {
                            // Views may only be changed on the UI thread.
                            runOnUiThread(new Runnable() {
                                public void run() {
                                    // rx_buf[1] is 0..255 after masking, and setProgress clamps it
                                    // to the bar's maximum of 70. This programmatic change also
                                    // fires onProgressChanged.
                                    seekbar.setProgress(rx_buf[1]); // если есть нормальный ответ на запрос, то установить текущего значение порога емкости из прибора
                                    float progress2 = (float) (0.1 * (seekbar.getProgress()));
                                    String str = String.valueOf(progress2);
                                    txtAch.setText(str + Ach);
                                }
                            });
                        }
                    }
                }
            }
        });
        CapLimitThread.start();

    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progresValue, boolean fromUser)
    {
        // Runs for programmatic changes as well as user moves. Example: progress 3 gives the
        // double 0.30000000000000004, the float cast makes it 0.3, and the label reads "0.3Ач".
        float progress2 = (float) (0.1 * (seekBar.getProgress()));
        String str = String.valueOf(progress2);
        txtAch.setText(str+ Ach);

    }


    @Override
    public void onStartTrackingTouch(SeekBar seekBar)
    {

    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar)
    {
        // Recomputes the label with the same formula when the user releases the thumb.
        float progress2 = (float) (0.1 * (seekBar.getProgress()));
        String str = String.valueOf(progress2);
        txtAch.setText(str+ Ach);

    }


   ///////////////////////////////////////////////////////////////////////// переопределение методов Activity

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onRestart() {
        super.onRestart();

    }

    @Override
    public void onBackPressed() {
        // Back behaves like the cancel button and sends nothing.
        finish();
    }

    ///////////////////////////////////////////////////////////////////////// загрузка и сохранение последнего подключенного SSID

    private void saveLastDeviceSSID(String sData)
    {
        // Stores the SSID in the app-private "SprinklePref" file. commit writes synchronously, and
        // its boolean result is ignored.
        SharedPreferences sPref = getSharedPreferences("SprinklePref",MODE_PRIVATE);
        SharedPreferences.Editor ed = sPref.edit();
        ed.putString("LAST_DEVICE_SSID",sData);
        ed.commit();
    }

    private String loadLastDeviceSSID()
    {
        SharedPreferences sPref = getSharedPreferences("SprinklePref",MODE_PRIVATE);
        // Returns an empty string when no SSID has been saved.
        return sPref.getString("LAST_DEVICE_SSID","");
    }
}
