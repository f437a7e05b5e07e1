package wifi2.v2.bastion8acb;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.LocationManager;
import android.provider.Settings;
import android.widget.Toast;

/** Этот класс предназначен для контроля включенной геолокации на устройстве.
 * Если геолокация выключена, показывается соответствующее сообщение */

public class LocationChecker {

    private AlertDialog alertDialog;
    private Context appContext;
    private Context activityContext;
    private Activity activity;
    private static LocationChecker INSTANCE = null;

    /**
     * The instance is kept while calls come from the same activity. A new activity, such as one
     * recreated after a rotation, gets a new instance with its own contexts.
     */
    public static LocationChecker getInstance(Context appContext, Context activityContext, Activity activity) {
        if(INSTANCE == null || INSTANCE.activity != activity) {
            INSTANCE = new LocationChecker(appContext,activityContext, activity);
        }
        return INSTANCE;
    }

    private LocationChecker(Context appContext, Context activityContext, Activity activity) {
        this.appContext = appContext;
        this.activityContext = activityContext;
        this.activity = activity;
    }


    public void showIfLocationIsOf() {
        LocationManager locationManager = (LocationManager)appContext.getSystemService(Context.LOCATION_SERVICE);

        // Stays false if the provider check throws, so an error is treated as location being off
        // and the dialog is shown.
        boolean gps_enabled = false;

        try {
            gps_enabled = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
        } catch(Exception ex) {
            Toast.makeText(activityContext, "GPS Provider error", Toast.LENGTH_LONG).show();
        }

        if(!gps_enabled)
        {
            final Intent locationIntent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);

            // Only one dialog at a time. The field is cleared when the dialog closes, by either
            // button, Back or a tap outside, so a later call can show it again.
            if (alertDialog!=null)
                return;
            alertDialog = new AlertDialog.Builder(activityContext)
                    .setMessage("Необходимо включить геолокацию для корректной работы приложения")
                    .setPositiveButton("Включить", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface paramDialogInterface, int paramInt) {
                            // Opens the system location settings screen.
                            activityContext.startActivity(locationIntent);
                            alertDialog = null;
                        }
                    })
                    .setNegativeButton("Выйти", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface paramDialogInterface, int paramInt) {
                            // Closes the activity given to getInstance.
                            activity.finish();
                            alertDialog = null;
                        }

                    })
                    .setOnDismissListener(new DialogInterface.OnDismissListener() {
                        public void onDismiss(DialogInterface paramDialogInterface) {
                            alertDialog = null;
                        }
                    })
                    .show();
        }

    }

}
