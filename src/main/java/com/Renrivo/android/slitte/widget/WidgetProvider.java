package com.Renrivo.android.slitte.widget;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;

import com.Renrivo.android.slitte.service.QRCodeUpdateService;

/**
 * Home screen widget with the user's personal QR code; QRCodeUpdateService draws it and
 * renews it every QR_CODE_UPDATE_INTERVAL while a widget exists.
 */
public class WidgetProvider extends AppWidgetProvider {

    /**
     * One minute in milliseconds.
     */
    public static final long QR_CODE_UPDATE_INTERVAL = 60 * 1000L;

    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        // Every widget update redraws through the service; the widget ids are not passed on.
        context.startService(new Intent(context, QRCodeUpdateService.class));
    }

    @Override
    public void onEnabled(Context context) {
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        // ELAPSED_REALTIME does not wake the device; the first run comes one interval from now.
        alarmManager.setRepeating(AlarmManager.ELAPSED_REALTIME, SystemClock.elapsedRealtime() + QR_CODE_UPDATE_INTERVAL,
                QR_CODE_UPDATE_INTERVAL, getUpdateIntent(context));
    }

    @Override
    public void onDisabled(Context context) {
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        // Cancel matches because getUpdateIntent builds an equal intent with the same request code
        // 1.
        alarmManager.cancel(getUpdateIntent(context));
    }

    private static PendingIntent getUpdateIntent(Context context) {
        // FLAG_UPDATE_CURRENT keeps one PendingIntent, so a second enable replaces the alarm
        // instead of adding one.
        return PendingIntent.getService(context, 1, new Intent(context, QRCodeUpdateService.class), PendingIntent.FLAG_UPDATE_CURRENT);
    }
}
