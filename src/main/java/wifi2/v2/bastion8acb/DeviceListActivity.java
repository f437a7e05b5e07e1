/*
 * Shows nearby Wi-Fi networks from repeated scans and records the one the user taps. While the
 * activity is resumed, a background thread scans about once a second and posts updateDeviceList to
 * the main thread. That runnable rebuilds the list adapter from the latest results and highlights
 * the last connected SSID. Tapping a row passes its SSID to the WiFi helper as last connected and
 * saves it in shared preferences, so the next refresh colors that row. onResume starts the scan
 * thread and onPause interrupts it.
 */
package wifi2.v2.bastion8acb;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.net.wifi.ScanResult;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.FragmentActivity;

import java.util.List;

public class DeviceListActivity extends FragmentActivity {


    /**
     * Replaced on every onResume; onPause interrupts whichever thread is current.
     */
    private Thread DeviceScanThread;
    private Runnable DeviceScan;

    private Toast toast;

    private ListView listView;
    public WiFi wifi;
    /**
     * Created in onCreate on the main thread, so posted runnables run there.
     */
    private Handler handler;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        handler = new Handler();
        setContentView(R.layout.activity_device_list);

        wifi = WiFi.getInstance(this);

        listView = findViewById(R.id.lvDevices);

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Toast.makeText(DeviceListActivity.this, "Подключение установлено", Toast.LENGTH_LONG);
                // The SSID comes from the tapped row's text, which is whatever getView last wrote
                // into it.
                TextView ssid = view.findViewById(R.id.tvDeviceSSID);
                String connSSID = ssid.getText().toString();
                wifi.setLastConnected(connSSID);
                saveLastDeviceSSID(connSSID);
            }
        });
        // Background loop: turns Wi-Fi on if it is off, scans, waits 1 s, then posts a list
        // refresh. The refresh goes to the main thread through the handler created in onCreate, so
        // the handler must exist before start(). onResume runs it on a new thread each time.
        DeviceScan = new Runnable() {
            @Override
            public void run() {
                // The flag is checked once per pass. An interrupt during sleep is caught and the
                // flag set again, so the loop ends after that pass's post.
                while(!Thread.currentThread().isInterrupted()) {
                    if(!wifi.isEnabled()) {
                        wifi.enable();
                    }
                    wifi.scan();
                    try {
                        Thread.sleep(1000);
                    } catch (InterruptedException e) {
                        Thread.currentThread().interrupt();
                        e.printStackTrace();
                    }
                    // Posting rather than calling keeps the adapter swap on the main thread,
                    // because views may only be touched there.
                    handler.post(updateDeviceList);

                }
            }
        };
    }

    @Override
    public void onResume() {
        super.onResume();
        // A thread runs once, so the loop that onPause stopped gets a new one.
        DeviceScanThread = new Thread(DeviceScan);
        DeviceScanThread.start();
    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_device_list, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        //noinspection SimplifiableIfStatement
        if (id == R.id.action_settings) {
            // The settings item is consumed with no further action.
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    private Runnable updateDeviceList = new Runnable() {
        @Override
        public void run() {
            List<ScanResult> res = wifi.getScanDevices();
            String connSSID = wifi.getLastConnected();
            // A null scan result leaves the previous adapter, and so the last shown list, in
            // place.
            if(res != null) {
                listView.setAdapter(new DeviceListAdapter(getApplicationContext(), res, connSSID));
            }
        }
    };

    @Override
    public void onPause() {
        // Stops the thread that onResume started; the next onResume makes a fresh one.
        DeviceScanThread.interrupt();
        super.onPause();
    }

    private class DeviceListAdapter extends BaseAdapter {

        private LayoutInflater lInflater = (LayoutInflater) getApplicationContext().
                getSystemService(Context.LAYOUT_INFLATER_SERVICE);



        List<ScanResult> device_list;
        Context ctx;
        String connSSID;
        DeviceListAdapter(Context ctx, List<ScanResult> device_list, String connSSID) {
            this.ctx = ctx;
            this.device_list = device_list;
            this.connSSID = connSSID;


            Toast.makeText(DeviceListActivity.this, "Подключение установлено", Toast.LENGTH_LONG);

        }

        @Override
        public int getCount() {
            // Counts the list taken at construction; later scans reach the screen only through a
            // new adapter.
            return device_list.size();
        }

        @Override
        public Object getItem(int position) {
            return device_list.get(position);
        }

        @Override
        public long getItemId(int position) {
            // The position serves as the ID, so IDs do not follow a network across refreshes.
            return position;
        }

        public ScanResult getScanResult(int pos) {
            return (ScanResult) getItem(pos);
        }

        @Override
        public View getView(int pos, View convertView, ViewGroup parent) {
            // используем созданные, но не используемые view
            View view = convertView;
            // Rows are reused, so every value below, including the colors, is set on each call.
            if (view == null) {

                view = lInflater.inflate(R.layout.device_list_item_layout, parent, false);
            }

            ScanResult scanResult = getScanResult(pos);



            TextView tvDeviceSSID = view.findViewById(R.id.tvDeviceSSID);
            tvDeviceSSID.setText(scanResult.SSID);

            TextView tvDeviceRSSI = view.findViewById(R.id.tvDeviceRSSI);
            // level is signal strength in dBm, so -60 shows as "-60dbm".
            tvDeviceRSSI.setText(scanResult.level + "dbm");

            // Both branches set both colors because a recycled row may still carry another SSID's
            // highlight. A null connSSID matches no row here.
            if (scanResult.SSID.equals(connSSID)) {
                ((TextView) view.findViewById(R.id.tvDeviceSSID)).setTextColor(Color.parseColor("#7FFF00"));
                ((TextView) view.findViewById(R.id.tvDeviceRSSI)).setTextColor(Color.parseColor("#7FFF00"));
            }
            else {
                ((TextView) view.findViewById(R.id.tvDeviceSSID)).setTextColor(Color.parseColor("#FFFFFFFF"));
                ((TextView) view.findViewById(R.id.tvDeviceRSSI)).setTextColor(Color.parseColor("#FFFFFFFF"));
            }

            return view;
        }


    }
    public void saveLastDeviceSSID(String ssid){
        // Writes to the private "SprinklePref" file under LAST_DEVICE_SSID. commit writes
        // synchronously on the calling thread, here the UI thread.
        SharedPreferences sharedPreferences = getSharedPreferences("SprinklePref", MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putString("LAST_DEVICE_SSID", ssid);
        editor.commit();
    }
}
