/*
 * Widget provider that draws record, stop and delete buttons plus a timer on each placed widget,
 * and wires each button to a broadcast action. Incoming broadcasts first pass through onReceive,
 * which copies the time and state extras into the instance fields before the base class dispatches
 * to onUpdate, onEnabled or the other callbacks. onUpdate then reads those fields to pick the
 * start button's icon, click action and text. Placing the first widget starts AudioService when
 * audio and storage permissions are held, and removing the last one broadcasts a request to leave
 * the foreground.
 */
package com.galridor.audiorecorder;

import android.Manifest;
import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.widget.RemoteViews;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;

import com.galridor.audio.AudioRecorder;
import com.galridor.services.AudioService;
import com.galridor.util.Logger;

/**
 * Widget provider class, handles the updates on the widget.
 * // 小部件提供程序类，处理小部件上的更新。
 */
public class MyAppWidgetProvider extends AppWidgetProvider {

    /**
     * Holds one of "initial", "recording" or "paused"; onUpdate matches no branch for any other
     * non-empty value and leaves the start button's click action unset.
     */
    String state = "initial";
    private String timer = "00:00:00";
    RemoteViews remoteViews;


    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        Logger.debug("Widget onUpdate","state: " + state);


        for (int appWidgetId : appWidgetIds) {
            Logger.debug("Widget","onUpdate2");
            remoteViews = new RemoteViews(context.getPackageName(), R.layout.widget_layout);


            Logger.debug("id", String.valueOf(appWidgetId));

            //REC
            Intent startRecIntent = new Intent("SEND_BROADCAST_START_RECORDING");
            // All five pending intents share request code 0 but differ in action, so the system
            // keeps them as separate PendingIntents rather than reusing one.
            PendingIntent startRecPendingIntent = PendingIntent.getBroadcast(context, 0, startRecIntent, 0);
            //STOP
            Intent stopRecIntent = new Intent("SEND_BROADCAST_STOP_RECORDING");
            PendingIntent stopRecPendingIntent = PendingIntent.getBroadcast(context, 0, stopRecIntent, 0);
            //PAUSE
            Intent pauseRecIntent = new Intent("SEND_BROADCAST_PAUSE_RECORDING");
            PendingIntent pauseRecPendingIntent = PendingIntent.getBroadcast(context, 0, pauseRecIntent, 0);
            //RESUME
            Intent resumeRecIntent = new Intent("SEND_BROADCAST_RESUME_RECORDING");
            PendingIntent resumeRecPendingIntent = PendingIntent.getBroadcast(context, 0, resumeRecIntent, 0);


            //DELETING
            Intent deleteIntent = new Intent("DELETE_RECORDING_BROADCAST");
            PendingIntent deletePendingIntent = PendingIntent.getBroadcast(context, 0, deleteIntent, 0);

            //initial stop icon
            if (AudioRecorder.isRecording(context)) {
                remoteViews.setImageViewResource(R.id.stop_rec_widget, R.mipmap.stop);
            }else{
                remoteViews.setImageViewResource(R.id.stop_rec_widget, R.mipmap.stop_disable);
                remoteViews.setImageViewResource(R.id.start_rec_widget, R.mipmap.record);
            }

            if (state == null || state.isEmpty() || state.equals("null")){
                state = "initial";//default is initial
                Logger.warn("widget onUpdate", "state null set to initial");
            }

            // The state decides what the start button does: initial starts recording, recording
            // pauses, and paused resumes and shows "Paused" in place of the time.
            if (state.equals("initial")){
                remoteViews.setImageViewResource(R.id.start_rec_widget, R.mipmap.record);
                remoteViews.setOnClickPendingIntent(R.id.start_rec_widget, startRecPendingIntent);
                remoteViews.setTextViewText(R.id.timer_widget, timer);
            }
            else if (state.equals("recording")){
                remoteViews.setImageViewResource(R.id.start_rec_widget, R.mipmap.pause);
                remoteViews.setOnClickPendingIntent(R.id.start_rec_widget, pauseRecPendingIntent);
                remoteViews.setTextViewText(R.id.timer_widget, timer);

            }else if (state.equals("paused")){
                remoteViews.setImageViewResource(R.id.start_rec_widget, R.mipmap.record);
                remoteViews.setOnClickPendingIntent(R.id.start_rec_widget, resumeRecPendingIntent);
                remoteViews.setTextViewText(R.id.timer_widget, "Paused");

            }

            remoteViews.setOnClickPendingIntent(R.id.stop_rec_widget, stopRecPendingIntent);
            remoteViews.setOnClickPendingIntent(R.id.delete_rec_widget, deletePendingIntent);


            // Pushes a fully rebuilt view each time, so nothing from an earlier update survives.
            appWidgetManager.updateAppWidget(appWidgetId, remoteViews);

        }
    }


    @Override
    public void onReceive(Context context, Intent intent){
        Logger.debug("Widget onReceive", " this.timer: " + this.timer);



        // Each broadcast gets a new provider, so a missing state is taken from the recorder.
        String timer = intent.getStringExtra("EXTRA_STRING_TIME");
        // Missing extras leave the field defaults in place, so a broadcast with no time shows
        // 00:00:00.
        if (timer != null){this.timer = timer;}
        String state = intent.getStringExtra("EXTRA_STRING_STATE");
        // Example: with no state extra while the recorder is paused the state becomes "paused";
        // with no extra while idle it stays "initial".
        if (state != null){this.state = state;}
        else if (AudioRecorder.isRecording(context)){this.state = AudioRecorder.isPaused(context) ? "paused" : "recording";}


        Logger.debug("Widget onReceive", "timer: " + timer +
                " state: " + state +
                " this.timer: " + this.timer);


        // This must come after the fields are set, because the base class calls onUpdate from here
        // for update broadcasts.
        super.onReceive(context, intent);
    }


    @Override
    public void onDisabled(Context context) {
        super.onDisabled(context);

        // Runs when the last widget of this provider is removed.
        context.sendBroadcast(new Intent("SEND_NOTIFICATION_TO_STOP_SERVICE_FOREGROUND"));
        Logger.info("Widget disabled", "stop foreground");
    }

    @Override
    public void onDeleted(Context context, int[] appWidgetIds) {
        super.onDeleted(context, appWidgetIds);

        Logger.info("Widget deleted", "stop foreground");
    }

    @Override
    public void onRestored(Context context, int[] oldWidgetIds, int[] newWidgetIds) {
        super.onRestored(context, oldWidgetIds, newWidgetIds);
        Logger.info("Widget onRestored", "start foreground");
    }

    @Override
    public void onEnabled(Context context) {
        super.onEnabled(context);

        // Without both permissions the service is not started and the user only sees a toast.
        if (ActivityCompat.checkSelfPermission(context, Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED
                && ActivityCompat.checkSelfPermission(context, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED){

            Intent intent = new Intent(context, AudioService.class);

            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O){
                context.startForegroundService(intent);
            } else {
                context.startService(intent);
            }

        } else {
            Toast.makeText(context, "Grant App permissions for widget to work", Toast.LENGTH_LONG).show();
        }
    }
}
