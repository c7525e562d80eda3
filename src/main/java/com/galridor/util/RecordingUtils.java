package com.galridor.util;

import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.Fragment;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Environment;
import android.os.StatFs;

import androidx.preference.PreferenceManager;
import androidx.work.Constraints;
import androidx.work.Data;
import androidx.work.NetworkType;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkManager;

import com.galridor.audiorecorder.R;
import com.galridor.dropbox.DropboxUploadWorker;

/**
 * Helpers for recording: the default folder, free space and the time it leaves, permission
 * requests, and the Dropbox upload queue.
 */
public final class RecordingUtils {

    /**
     * The default save folder, on external storage.
     */
    public static final String RECORDINGS_DIR = Environment.getExternalStorageDirectory().getPath() + "/AudioRecorder";

    /**
     * Every upload carries this tag, so that cancelDropboxUpload finds all pending ones.
     */
    private static final String DROPBOX_UPLOAD_TAG = "DropboxUpload";

    public static String buildLocationMessage(String path) {
        return "Recordings will be saved in " + path;
    }

    /**
     * Queues the file for DropboxUploadWorker under the upload settings: Wi-Fi only needs an
     * unmetered network, the battery option waits while the battery is low, and device idle is
     * only known from API 23.
     */
    public static void startDropboxUpload(Context context, String path) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        Constraints.Builder constraints = new Constraints.Builder()
                .setRequiredNetworkType(prefs.getBoolean(context.getString(R.string.dropbox_upload_wifi_key), false)
                        ? NetworkType.UNMETERED : NetworkType.CONNECTED)
                .setRequiresCharging(prefs.getBoolean(context.getString(R.string.dropbox_upload_requires_charging_key), false))
                .setRequiresBatteryNotLow(prefs.getBoolean(context.getString(R.string.dropbox_upload_doze_mode_key), false));
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            constraints.setRequiresDeviceIdle(prefs.getBoolean(context.getString(R.string.dropbox_upload_requires_device_idle_key), false));
        }
        OneTimeWorkRequest request = new OneTimeWorkRequest.Builder(DropboxUploadWorker.class)
                .setConstraints(constraints.build())
                .setInputData(new Data.Builder().putString("UploadFileName", path).build())
                .addTag(DROPBOX_UPLOAD_TAG)
                .build();
        WorkManager.getInstance(context).enqueue(request);
    }

    public static void cancelDropboxUpload(Context context) {
        WorkManager.getInstance(context).cancelAllWorkByTag(DROPBOX_UPLOAD_TAG);
    }

    /**
     * Explains why the permissions are needed; Next asks for them through the fragment, so its own
     * onRequestPermissionsResult gets the answer under requestCode.
     */
    public static void showPermissionDialog(final Fragment fragment, final String[] permissions, String message, final int requestCode) {
        AlertDialog.Builder builder = new AlertDialog.Builder(fragment.getActivity());
        builder.setTitle("Permission Required");
        builder.setMessage(message);
        builder.setPositiveButton("Next", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    fragment.requestPermissions(permissions, requestCode);
                }
            }
        });
        builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        if (!fragment.getActivity().isFinishing()) {
            builder.show();
        }
    }

    /**
     * Free bytes on external storage, which holds the default folder and every folder the picker
     * offers.
     */
    public static long getFreeSpaceBytes(Context context) {
        return new StatFs(Environment.getExternalStorageDirectory().getPath()).getAvailableBytes();
    }

    /**
     * The free space in GB, MB or KB, for example "1.5GB".
     */
    public static String formatFreeSpace(Context context) {
        long bytes = getFreeSpaceBytes(context);
        if (bytes >= 1024L * 1024 * 1024) {
            return String.format("%.1fGB", bytes / (1024.0 * 1024 * 1024));
        } else if (bytes >= 1024L * 1024) {
            return bytes / (1024 * 1024) + "MB";
        }
        return bytes / 1024 + "KB";
    }

    /**
     * Recording time that the free space holds at the stored bitrate (M4A and MP3).
     */
    public static String getRemainingTimeByBitrate(Context context) {
        long seconds = getFreeSpaceBytes(context) * 8 / Settings.getAudioBitrate(context);
        return formatDuration(seconds * 1000);
    }

    /**
     * Recording time that the free space holds as WAV: 44.1 kHz, 16 bit, stored channel count.
     */
    public static String getRemainingTimeByChannels(Context context) {
        long seconds = getFreeSpaceBytes(context) / (44100 * 2 * Settings.getChannelCount(context));
        return formatDuration(seconds * 1000);
    }

    /**
     * Shows milliseconds as the recording timer does: "02:03" under an hour, "01:02:03" from one
     * hour.
     */
    public static String formatDuration(long millis) {
        long hours = millis / (3600 * 1000);
        long minutes = millis % (3600 * 1000) / (60 * 1000);
        long seconds = millis % (60 * 1000) / 1000;
        if (hours > 0) {
            return String.format("%02d", hours) + ":" + String.format("%02d", minutes) + ":" + String.format("%02d", seconds);
        }
        return String.format("%02d", minutes) + ":" + String.format("%02d", seconds);
    }

    /**
     * Whether to record through the Bluetooth headset: it is the preferred microphone and a
     * headset is connected.
     */
    public static boolean isReadyToRecord(Context context) {
        return Settings.isBtDefaultHeadset(context) && Settings.isBluetoothHeadsetConnected();
    }

    public static boolean isServiceRunning(Context context, Class<?> serviceClass) {
        ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
            if (serviceClass.getName().equals(service.service.getClassName())) {
                return true;
            }
        }
        return false;
    }
}
