/*
 * Receiver that, on any broadcast it is sent, starts AudioService when at least one widget of
 * MyAppWidgetProvider is placed or the quick-start setting is on, and otherwise only logs.
 */
package com.galridor.audiorecorder;

import android.appwidget.AppWidgetManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import com.galridor.services.AudioService;
import com.galridor.util.Logger;
import com.galridor.util.Settings;

/**
 * BootUp receiver.
 * Checks if the app widget is active or quick start is set, if yes then launches the {@link AudioService} on
 * reboot.
 */
public class BootUp extends BroadcastReceiver  {

    @Override
    public void onReceive(Context context, Intent intent) {
        Logger.info("BootUp","onReceive");

        AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
        ComponentName name = new ComponentName(context,MyAppWidgetProvider.class);
        int[] appWidgetIds = appWidgetManager.getAppWidgetIds(name);
        // Ids are counted for this provider only, so an empty array means no such widget is on any
        // home screen.
        boolean isActive = appWidgetIds.length > 0;

        if(isActive || Settings.isQuickStart(context)){
            Logger.info("BootUp","widget active starting service");

            Intent i = new Intent(context, AudioService.class);   //音频服务类

            // From API 26 a background app must use startForegroundService, and the service then
            // has to call startForeground promptly or the system stops it.
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O){
                context.startForegroundService(i);
            } else {
                context.startService(i);
            }
        } else {
            Logger.info("BootUp","widget not active");
        }
    }

}
