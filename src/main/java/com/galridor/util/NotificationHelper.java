/*
 * Builds the recording-related notifications and posts progress notifications for Dropbox and
 * Google Drive uploads. State is static and shared. On API 26 and up the recording builders create
 * channels through notificationManager, so it must already be set by initRemoteViews or by any
 * progress or cancel call. Each recording builder stores its builder in the shared field, and
 * updateNotificationText later reuses it to change only the text. Ids keep the work apart: 1 for
 * text updates, 2 for Dropbox progress and 3 for Google Drive progress, so all three can be shown
 * together.
 */
package com.galridor.util;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Build;
import android.widget.RemoteViews;

import androidx.core.app.NotificationCompat;

import com.galridor.audiorecorder.ContentSelectionLogger;
import com.galridor.audiorecorder.MainActivity;
import com.galridor.audiorecorder.R;

public final class NotificationHelper {

    /**
     * Custom layout view that initRemoteViews fills with the title and summary strings.
     */
    static RemoteViews remoteViews;
    /**
     * Holds the builder from the latest ready, paused, recording or widget call.
     * updateNotificationText edits it and posts it again, keeping its actions and intents.
     */
    static NotificationCompat.Builder builder;
    /**
     * The progress and cancel methods reassign this field from their own context on each call.
     */
    static NotificationManager notificationManager;

    /**
     * Call this before any recording builder, because it is where those builders get
     * notificationManager.
     */
    public static void initRemoteViews(Context context) {
        remoteViews = new RemoteViews(context.getPackageName(), R.layout.audio_recording_notification);
        remoteViews.setTextViewText(R.id.notification_title, context.getString(R.string.notification_title_text));
        remoteViews.setTextViewText(R.id.notification_time, context.getString(R.string.notification_summary_text));
        notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
    }

    /**
     * Idle notification whose tap starts recording. On API 26 and up the channel is created with
     * sound off on each call, and creating an existing channel id again does not add a second
     * channel.
     */
    public static Notification readyNotification(int priority, Context context) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel notificationChannel = new NotificationChannel("RECORDING_NOTIFICATION", "True Voice Recorder", NotificationManager.IMPORTANCE_DEFAULT);
            notificationChannel.setDescription("");
            notificationChannel.setSound(null, null);
            notificationChannel.setLightColor(Color.BLUE);
            notificationChannel.setLockscreenVisibility(Notification.VISIBILITY_PRIVATE);
            notificationManager.createNotificationChannel(notificationChannel);

            builder = new NotificationCompat.Builder(context, "RECORDING_NOTIFICATION")
                    .setSmallIcon(R.mipmap.noti_icon)
                    .setContentTitle("True Voice Recorder")
                    .setContentText("Tap to start recording");
        } else {
            builder = new NotificationCompat.Builder(context)
                    .setSmallIcon(R.mipmap.noti_icon)
                    .setContentTitle("True Voice Recorder")
                    .setContentText("Tap to start recording");
        }

        // Tapping fires a broadcast with the start-recording action rather than opening an
        // activity.
        Intent intent = new Intent("SEND_BROADCAST_START_RECORDING");
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);

        PendingIntent resultPendingIntent = PendingIntent.getBroadcast(context, 1, intent, 0);
        builder.setContentIntent(resultPendingIntent);
        builder.setLargeIcon(BitmapFactory.decodeResource(context.getResources(), R.mipmap.noti_icon));
        // Only the first post alerts, so later posts under the same id stay silent. Ongoing keeps
        // the user from swiping it away.
        builder.setOnlyAlertOnce(true);
        builder.setPriority(priority);
        builder.setOngoing(true);

        // An analytics selection event is logged every time this notification is built, not when
        // it is tapped.
        ContentSelectionLogger.logContentSelected(context, "10", "Start Recording", "Notification");
        return builder.build();
    }

    /**
     * Re-posts under id 1. The visible notification is only updated if it was posted as id 1.
     * When builder is null, nothing is posted.
     */
    public static void updateNotificationText(String text) {
        if (builder != null) {
            builder.setContentText(text);
            notificationManager.notify(1, builder.build());
        } else {
            Logger.error("Notification", "Throws Null");
        }

    }

    /**
     * Paused state with Resume and Stop buttons, each firing a broadcast. Tapping the body opens
     * MainActivity.
     */
    public static Notification pausedNotification(int priority, Context context) {
        Intent resumeIntent = new Intent("SEND_BROADCAST_RESUME_RECORDING");
        // Both action intents use request code 0 and flags 0. They stay separate PendingIntents
        // because their actions differ, and with flags 0 an existing matching one is returned as
        // is.
        PendingIntent resumePendingIntent = PendingIntent.getBroadcast(context,
                0, resumeIntent, 0);

        Intent stopIntent = new Intent("SEND_BROADCAST_STOP_RECORDING");
        PendingIntent stopPendingIntent = PendingIntent.getBroadcast(context,
                0, stopIntent, 0);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel notificationChannel = new NotificationChannel("RECORDING_NOTIFICATION", "True Voice Recorder", NotificationManager.IMPORTANCE_DEFAULT);
            notificationChannel.setDescription("");
            notificationChannel.setSound(null, null);
            notificationChannel.setLightColor(Color.BLUE);
            notificationChannel.setLockscreenVisibility(Notification.VISIBILITY_PRIVATE);
            notificationManager.createNotificationChannel(notificationChannel);

            builder = new NotificationCompat.Builder(context, "RECORDING_NOTIFICATION")
                    .setSmallIcon(R.mipmap.noti_icon)
                    .setContentTitle("True Voice Recorder")
                    .setContentText("Recording Paused");
            builder.setOnlyAlertOnce(true);
        } else {
            builder = new NotificationCompat.Builder(context)
                    .setSmallIcon(R.mipmap.noti_icon)
                    .setContentTitle("True Voice Recorder")
                    .setContentText("Recording Pause");
            builder.setOnlyAlertOnce(true);
        }

        builder.addAction(R.drawable.pause48,
                "Resume", resumePendingIntent);
        builder.addAction(R.drawable.stop48,
                "Stop", stopPendingIntent);

        // Creates an explicit intent for an Activity in your app
        Intent resultIntent = new Intent(context, MainActivity.class);

        // CLEAR_TOP together with SINGLE_TOP brings an existing MainActivity forward instead of
        // stacking a new copy.
        resultIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);

        PendingIntent resultPendingIntent = PendingIntent.getActivity(context, 1, resultIntent, 0);
        builder.setContentIntent(resultPendingIntent);
        builder.setLargeIcon(BitmapFactory.decodeResource(context.getResources(), R.mipmap.noti_icon));
        builder.setPriority(priority);
        builder.setOngoing(true);
        return builder.build();
    }

    /**
     * Active-recording notification with caller-supplied text plus Pause and Stop buttons, built
     * the same way as the paused variant.
     */
    public static Notification recordingNotification(int priority, Context context, String contentText) {
        Intent pauseIntent = new Intent("SEND_BROADCAST_PAUSE_RECORDING");
        PendingIntent pausePendingIntent = PendingIntent.getBroadcast(context,
                0, pauseIntent, 0);

        Intent stopIntent = new Intent("SEND_BROADCAST_STOP_RECORDING");
        PendingIntent stopPendingIntent = PendingIntent.getBroadcast(context,
                0, stopIntent, 0);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {

            NotificationChannel notificationChannel = new NotificationChannel("RECORDING_NOTIFICATION", "True Voice Recorder", NotificationManager.IMPORTANCE_DEFAULT);
            notificationChannel.setDescription("");
            notificationChannel.setSound(null, null);
            notificationChannel.setLightColor(Color.BLUE);
            notificationChannel.setLockscreenVisibility(Notification.VISIBILITY_PRIVATE);
            notificationManager.createNotificationChannel(notificationChannel);

            builder = new NotificationCompat.Builder(context, "RECORDING_NOTIFICATION")
                    .setSmallIcon(R.mipmap.noti_icon)
                    .setContentTitle("True Voice Recorder")
                    .setContentText(contentText);
            builder.setOnlyAlertOnce(true);
        } else {
            builder = new NotificationCompat.Builder(context)
                    .setSmallIcon(R.mipmap.noti_icon)
                    .setContentTitle("True Voice Recorder")
                    .setContentText(contentText);
            builder.setOnlyAlertOnce(true);
        }
        // Stop uses the same action string as in the paused notification, so both Stop buttons
        // resolve to one PendingIntent.
        builder.addAction(R.drawable.pause48,
                "Pause", pausePendingIntent);
        builder.addAction(R.drawable.stop48,
                "Stop", stopPendingIntent);
        Intent resultIntent = new Intent(context, MainActivity.class);
        resultIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);

        PendingIntent resultPendingIntent = PendingIntent.getActivity(context, 1, resultIntent, 0);
        builder.setContentIntent(resultPendingIntent);
        builder.setLargeIcon(BitmapFactory.decodeResource(context.getResources(), R.mipmap.noti_icon));
        builder.setPriority(priority);
        builder.setOngoing(true);
        return builder.build();
    }

    /**
     * Content intent for upload progress: an intent limited to this package with no component. It
     * is made immutable on API 23 and up, where that flag exists.
     */
    private static PendingIntent progressContentIntent(Context context) {
        Intent intent = new Intent().setPackage(context.getPackageName());
        int flags = Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? PendingIntent.FLAG_IMMUTABLE : 0;
        return PendingIntent.getActivity(context, 0, intent, flags);
    }

    /**
     * The Dropbox worker calls this once at 0 and again on each progress callback. Each call
     * rebuilds the notification and posts it under id 2, replacing the last one, so the bar moves
     * in place.
     */
    public static void showDropboxProgress(Context context, int progress, String fileName) {
        notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        PendingIntent resultPendingIntent = progressContentIntent(context);
        NotificationCompat.Builder dropboxNotification;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Low importance keeps the channel silent. Its description is set to the file name on
            // every call, so it follows the latest upload.
            NotificationChannel notificationChannel = new NotificationChannel("DROPBOX_NOTIFICATION", "Uploading to DropBox", NotificationManager.IMPORTANCE_LOW);
            notificationChannel.setDescription(fileName);
            notificationChannel.setLightColor(Color.BLUE);
            notificationChannel.setLockscreenVisibility(Notification.VISIBILITY_PRIVATE);
            notificationManager.createNotificationChannel(notificationChannel);
            dropboxNotification = new NotificationCompat.Builder(context, "DROPBOX_NOTIFICATION")
                    .setSmallIcon(android.R.drawable.ic_menu_upload)
                    .setContentTitle("Uploading to DropBox")
                    .setContentText(fileName);
        } else {
            dropboxNotification = new NotificationCompat.Builder(context)
                    .setSmallIcon(android.R.drawable.ic_menu_upload)
                    .setContentTitle("Uploading to DropBox")
                    .setContentText(fileName);
        }
        dropboxNotification.setContentIntent(resultPendingIntent);
        // Determinate bar out of 100, matching the percent the caller computes.
        dropboxNotification.setProgress(100, progress, false);
        // Ongoing, so it stays until cancelDropboxProgress removes id 2.
        dropboxNotification.setOngoing(true);
        notificationManager.notify(2, dropboxNotification.build());
    }

    /**
     * Removes only id 2 and leaves the recording and Drive notifications untouched.
     */
    public static void cancelDropboxProgress(Context context) {
        notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        notificationManager.cancel(2);
    }

    /**
     * Same flow as the Dropbox variant on its own channel and id 3, so both uploads can show at
     * once.
     */
    public static void showGDriveProgress(Context context, int progress, String fileName) {
        notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        PendingIntent resultPendingIntent = progressContentIntent(context);
        NotificationCompat.Builder GDriveNotification;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel notificationChannel = new NotificationChannel("GDRIVE_NOTIFICATION", "Uploading to Google Drive", NotificationManager.IMPORTANCE_LOW);
            notificationChannel.setDescription(fileName);
            notificationChannel.setLightColor(Color.BLUE);
            notificationChannel.setLockscreenVisibility(Notification.VISIBILITY_PRIVATE);
            notificationManager.createNotificationChannel(notificationChannel);
            GDriveNotification = new NotificationCompat.Builder(context, "GDRIVE_NOTIFICATION")
                    .setSmallIcon(android.R.drawable.ic_menu_upload)
                    .setContentTitle("Uploading to Google Drive")
                    .setContentText(fileName);
        } else {
            GDriveNotification = new NotificationCompat.Builder(context)
                    .setSmallIcon(android.R.drawable.ic_menu_upload)
                    .setContentTitle("Uploading to Google Drive")
                    .setContentText(fileName);
        }
        GDriveNotification.setContentIntent(resultPendingIntent);
        GDriveNotification.setProgress(100, progress, false);
        GDriveNotification.setOngoing(true);
        notificationManager.notify(3, GDriveNotification.build());
    }

    /**
     * Removes only the Drive progress under id 3.
     */
    public static void cancelGDriveProgress(Context context) {
        notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        notificationManager.cancel(3);
    }

    /**
     * Shown while the widget is active: a low-importance channel, no action buttons, and a tap
     * that opens MainActivity. It also becomes the builder that updateNotificationText edits.
     */
    public static Notification widgetNotification(int priority, Context context) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel notificationChannel = new NotificationChannel("RECORDING_NOTIFICATION", "True Voice Recorder", NotificationManager.IMPORTANCE_LOW);
            notificationChannel.setDescription("");
            notificationChannel.setSound(null, null);
            notificationChannel.setLightColor(Color.BLUE);
            notificationChannel.setLockscreenVisibility(Notification.VISIBILITY_PRIVATE);
            notificationManager.createNotificationChannel(notificationChannel);

            builder = new NotificationCompat.Builder(context, "RECORDING_NOTIFICATION")
                    .setSmallIcon(R.mipmap.noti_icon)
                    .setContentTitle("True Voice Recorder")
                    .setContentText("Widget is active");
        } else {
            builder = new NotificationCompat.Builder(context)
                    .setSmallIcon(R.mipmap.noti_icon)
                    .setContentTitle("True Voice Recorder")
                    .setContentText("Widget is active");
        }

        Intent resultIntent = new Intent(context, MainActivity.class);
        resultIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        PendingIntent resultPendingIntent = PendingIntent.getActivity(context, 1, resultIntent, 0);
        builder.setContentIntent(resultPendingIntent);
        builder.setLargeIcon(BitmapFactory.decodeResource(context.getResources(), R.mipmap.noti_icon));
        builder.setOnlyAlertOnce(true);
        builder.setPriority(priority);
        builder.setOngoing(true);
        return builder.build();
    }

}
