/*
 * Redraws the QR code on every home-screen widget of WidgetProvider. Current UTC time is fetched
 * in the background, then on the main thread the QR content is chosen, rendered as a 400x400
 * bitmap, and set on each widget together with a tap intent that opens the splash screen. With a
 * saved user name the account values are encoded and the tap intent carries the name and image;
 * otherwise a fixed site code is used. The welcome notification may be refreshed with the same
 * image.
 */
package com.Renrivo.android.slitte.service;

import android.app.PendingIntent;
import android.app.Service;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Build;
import android.os.IBinder;
import android.widget.RemoteViews;

import com.Renrivo.android.barcode.core.BarcodeUtils;
import com.Renrivo.android.helpers.QRCodeValueGenerator;
import com.Renrivo.android.slitte.R;
import com.Renrivo.android.slitte.SlitteApp;
import com.Renrivo.android.slitte.SlitteSplashScreenActivity;
import com.Renrivo.android.slitte.manager.NotificationManager;
import com.Renrivo.android.slitte.manager.TimeManager;
import com.Renrivo.android.slitte.utils.Preferences;
import com.Renrivo.android.slitte.widget.WidgetProvider;
import com.Renrivo.android.utils.thread.TaskExecutor;
import com.renrivo.utilities.logger.Log;

import java.io.ByteArrayOutputStream;

/**
 * Hintergrundthread, der den QR-Code aktualisiert
 * 
 * 
 */
public class QRCodeUpdateService extends Service {

    public static String TAG = QRCodeUpdateService.class.getName();

    public static String INTENT_BEACON_MESSAGE = "INTENT_BEACON_MESSAGE";

    public QRCodeUpdateService() {

    }

    @Override
    public IBinder onBind(Intent intent) {
        // Binding is not supported; the service is only started.
        return null;
    }

    // OnStartCommand des Service
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Log.v(TAG, "onStartCommand");

        if (Build.VERSION.SDK_INT >= 9) {

            final android.appwidget.AppWidgetManager appWidget = AppWidgetManager.getInstance(this);
            // Widget ids are read before the task runs, so widgets added meanwhile are not updated
            // in this pass.
            final int widgetIds[] = appWidget.getAppWidgetIds(new ComponentName(this, WidgetProvider.class));

            TaskExecutor.executeAsyncTask(new AsyncTask<String, Void, Long>() {

                @Override
                protected Long doInBackground(String... params) {

                    // Runs off the main thread because the time lookup may block.
                    return TimeManager.getInstance().getUTCTime();
                }


                @Override
                protected void onPostExecute(Long time) {

                    // Daten für den Qr-Code laden
                    QRCodeValueGenerator qrValues = new QRCodeValueGenerator();

                    // Location id from resources, person id from preferences and the fetched time
                    // feed the account encoding used below.
                    qrValues.LocationID = getResources().getInteger(R.integer.locationid);
                    qrValues.PersonID = Preferences.getPreference(SlitteApp.Companion.getAppContext(), "PREF_ACCOUNT_PRIVATE_PERSONID", null);
                    qrValues.Timestamp = time;
                    String QRCodeContentValue = "http://qrcode.example/qr/?q=" + getResources().getString(R.string.site_id1) + "-"
                            + getResources().getString(R.string.site_id2);

                    Intent intent = new Intent(QRCodeUpdateService.this, SlitteSplashScreenActivity.class);
                    String userName = Preferences.getPreference(SlitteApp.Companion.getAppContext(), "PREF_SAVED_USER_NAME", null);
                    // Only a saved user name switches the content to the account encoding and sets
                    // the QR action on the tap intent.
                    if (userName != null) {
                        QRCodeContentValue = qrValues.encodeForAccount();
                        intent.setAction("com.Renrivo.android.slitte.SPLASH_INTENT_QR_CODE");
                        intent.putExtra("INTENT_USERNAME_DATA", userName);
                    }

                    Bitmap qrCodeImage = BarcodeUtils.createQRCode(QRCodeContentValue, 400, 400);

                    ByteArrayOutputStream stream = new ByteArrayOutputStream();
                    // The PNG bytes travel with the tap intent so the splash screen can show the
                    // same code.
                    qrCodeImage.compress(Bitmap.CompressFormat.PNG, 100, stream);
                    byte[] byteArray = stream.toByteArray();
                    intent.putExtra("INTENT_QR_CODE_DATA", byteArray);

                    // FLAG_UPDATE_CURRENT replaces the extras of an existing pending intent with
                    // request code 0, so taps deliver the newest image and name.
                    PendingIntent p = PendingIntent.getActivity(QRCodeUpdateService.this, 0, intent,
                            PendingIntent.FLAG_UPDATE_CURRENT);

                    for (int widgetId : widgetIds) {

                        RemoteViews remoteViews = new RemoteViews(getPackageName(), R.layout.widget_layout);

                        remoteViews.setImageViewBitmap(R.id.ivQRCodeWidget, qrCodeImage);

                        remoteViews.setOnClickPendingIntent(R.id.llWidgetContainer, p);

                        remoteViews.setTextViewText(R.id.tvQRCodeUserName, userName != null ? userName : "");
                        remoteViews.setTextColor(R.id.tvQRCodeUserName, Color.DKGRAY);

                        appWidget.updateAppWidget(widgetId, remoteViews);
                    }

                    // The welcome notification is refreshed only while it is shown and has not
                    // been deleted.
                    if(SlitteApp.Companion.isShownBeaconNoti()  && !SlitteApp.Companion.isDeleteBeaconNoti()){
                        NotificationManager.getInstace().showWelcomeNoti(qrCodeImage);
                    }
                }
            }, "");

        }

        super.onStartCommand(intent, flags, startId);
        stopSelf();
        // START_NOT_STICKY keeps the system from recreating the service after it is killed; the
        // next update needs a new start.
        return START_NOT_STICKY;
    }

}
