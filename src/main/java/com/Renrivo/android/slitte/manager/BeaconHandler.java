/*
 * Connects stored beacon definitions to the app's beacon scanner and turns sightings into
 * notifications. Creating the singleton registers it as the scanner's listener and calls
 * start(null). start hands the stored beacons to the scanner only when the checks on app type, API
 * level, the Bluetooth preference, Bluetooth state and BluetoothManager pass, and it asks for
 * location permission first on API 23 and higher. inRange and outRange match a sighting to a
 * stored beacon by UUID (ignoring case), major and minor and record it in the history on a
 * background task; inRange may then set up a beacon notification and start QRCodeUpdateService.
 */
package com.Renrivo.android.slitte.manager;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Build;

import com.Renrivo.android.beacon.IBeaconListener;
import com.Renrivo.android.beacon.models.SlitteBeacon;
import com.Renrivo.android.database.manager.DBBeaconHistoryManager;
import com.Renrivo.android.database.manager.DBBeaconManager;
import com.Renrivo.android.slitte.R;
import com.Renrivo.android.slitte.SlitteApp;
import com.Renrivo.android.slitte.data.model.BeaconModel;
import com.Renrivo.android.slitte.service.QRCodeUpdateService;
import com.Renrivo.android.slitte.service.SingletonServiceManager;
import com.Renrivo.android.slitte.utils.Preferences;
import com.Renrivo.android.slitte.utils.callbacks.IValueCallback;
import com.Renrivo.android.utils.thread.TaskExecutor;

import java.util.ArrayList;

public class BeaconHandler implements IBeaconListener {

    private static BeaconHandler INSTANCE;



    private BeaconHandler() {
        SlitteApp.Companion.getBeaconManager().registerListener(this);
        // Called without an Activity, so on API 23 or higher without location permission no dialog
        // appears and scanning does not start.
        start(null);
    }

    public static BeaconHandler getInstance() {
        if (INSTANCE == null)
            INSTANCE = new BeaconHandler();

        return INSTANCE;
    }

    public void start(Activity activity) {

        // When isChaynsApp() is true, start neither starts nor stops the scanner.
        if (!SlitteApp.Companion.isChaynsApp()) {
            // JELLY_BEAN_MR2 is API 18; the Bluetooth preference counts as enabled when it has
            // never been set.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2 && Preferences.getPreference(SlitteApp.Companion.getAppContext(), "PREF_ENABLE_BLUETOOTH", true)&& SlitteApp.Companion.isBluetoothOn()) {
                // While BluetoothManager reports itself active, the scanner is neither started nor
                // stopped here.
                if (!BluetoothManager.getInstance().isActive()) {
                    ArrayList<BeaconModel> beaconList = DBBeaconManager.getInstance().getBeacons();
                    if (beaconList != null && beaconList.size() > 0) {
                        ArrayList<SlitteBeacon> tempBeaconSlitte = new ArrayList<>();

                        for (int i = 0; i < beaconList.size(); i++) {

                            tempBeaconSlitte.add(new SlitteBeacon(null, beaconList.get(i).getUUID(), beaconList.get(i).getMajor(), beaconList.get(i).getMinor()));
                        }

                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && !PermissionManager.PERMISSIONS.LOCATION.hasPermission()) {
                            // The explanation dialog is shown only if it has not been turned off
                            // and an Activity was passed; otherwise, without permission, nothing
                            // is started.
                            if (Preferences.getPreference(SlitteApp.Companion.getAppContext(), "PREF_PERMISSION_LOCATION_BEACON_DIALOG", true) && activity != null)
                                DialogManager.showPermissionReasonDialog(activity, R.string.STR_PERMISSION_DIALOG_LOCATION_BEACON, new IValueCallback<Integer>() {
                                    @Override
                                    public void callback(Integer value) {
                                        // A result of 1 goes on to the system permission request,
                                        // -1 turns off the dialog for later calls, and any other
                                        // value leaves things unchanged.
                                        switch (value) {
                                            case 1:
                                                PermissionManager.checkPermission(activity, PermissionManager.PERMISSIONS.LOCATION, new IValueCallback<Boolean>() {
                                                    @Override
                                                    public void callback(Boolean value) {
                                                        // The scanner starts only when the permission was
                                                        // granted.
                                                        if (value) {
                                                            SlitteApp.Companion.getBeaconManager().start(tempBeaconSlitte);
                                                        }
                                                    }
                                                });
                                                break;

                                            case -1:
                                                Preferences.setPreference(SlitteApp.Companion.getAppContext(), "PREF_PERMISSION_LOCATION_BEACON_DIALOG", false);
                                                break;
                                        }
                                    }
                                });
                        } else {
                            SlitteApp.Companion.getBeaconManager().start(tempBeaconSlitte);
                        }

                    } else {
                        stop();
                    }
                }

            } else {
                // Any failed device or preference check stops the scanner.
                stop();
            }

        }


    }

    public void stop() {
        SlitteApp.Companion.getBeaconManager().stop();

    }

    @Override
    public void inRange(SlitteBeacon beacon) {
        // The stored beacon list is read again on every sighting, and only the first stored match
        // is used because of the break below.
        ArrayList<BeaconModel> beaconList = DBBeaconManager.getInstance().getBeacons();
        if (beaconList != null && beaconList.size() > 0) {
            for (final BeaconModel originalBeacon : beaconList) {
                if (originalBeacon.getUUID().equalsIgnoreCase(beacon.getUUID()) && originalBeacon.getMajor() == beacon.getMajor() && originalBeacon.getMinor() == beacon.getMinor()) {
                    TaskExecutor.executeAsyncTask(new AsyncTask<Object, Object, BeaconModel>() {

                        @Override
                        protected BeaconModel doInBackground(Object... params) {
                            // The model returned by addBeacon is handed to onPostExecute and
                            // treated there as the earlier sighting.
                            return DBBeaconHistoryManager.getInstance().addBeacon(originalBeacon);

                        }

                        @Override
                        protected void onPostExecute(BeaconModel oldBeacon) {
                            if (originalBeacon.getPushMessage() != null && originalBeacon.getPushMessage().length() > 0) {
                                // The sighting's lastFound is divided by 1000 before being
                                // compared with the stored value; e.g. 1,000,000 becomes 1000, and
                                // with a stored 300 the gap of 700 exceeds 600.
                                long time = beacon.getLastFound() / 1000;
                                // A notification is set up when there is no earlier record or the
                                // gap is over 600, and only if the stored beacon has a non-empty
                                // push message.
                                if ((oldBeacon != null && time - oldBeacon.getLastFound() > 600) || oldBeacon == null) {
                                    SlitteApp.Companion.setShowBeaconNoti(true);
                                    NotificationManager.getInstace().setBeaconNotiMessage(originalBeacon.getPushMessage());
                                    NotificationManager.getInstace().setBeaconNotiAction(originalBeacon.getAction());
                                    NotificationManager.getInstace().setBeaconNotiParam(originalBeacon.getActionParameter());
                                    try {
                                        // Any exception from starting the service is caught and
                                        // printed; the notification fields set above stay in
                                        // place.
                                        SlitteApp.Companion.getAppContext().startService(new Intent(SlitteApp.Companion.getAppContext(), QRCodeUpdateService.class));
                                        // Marked as running only when startService returned
                                        // without throwing.
                                        SingletonServiceManager.INSTANCE.setQrCodeUpdateService(true);
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                }
                            }
                        }
                    });
                    break;
                }
            }
        }
    }

    @Override
    public void outRange(SlitteBeacon beacon) {
        ArrayList<BeaconModel> beaconList = DBBeaconManager.getInstance().getBeacons();
        if (beaconList != null && beaconList.size() > 0) {
            for (final BeaconModel originalBeacon : beaconList) {
                if (originalBeacon.getUUID().equalsIgnoreCase(beacon.getUUID()) && originalBeacon.getMajor() == beacon.getMajor() && originalBeacon.getMinor() == beacon.getMinor()) {
                    // Going out of range records the beacon in the history but sets up no
                    // notification.
                    TaskExecutor.executeAsyncTask(new AsyncTask<Object, Object, Void>() {
                        @Override
                        protected Void doInBackground(Object... params) {
                            DBBeaconHistoryManager.getInstance().addBeacon(originalBeacon);
                            return null;
                        }
                    });
                    break;
                }
            }
        }
    }


}
