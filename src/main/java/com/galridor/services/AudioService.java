/*
 * Runs the recorder as an Android service driven by broadcasts. One receiver handles the app's
 * start, pause, resume, stop and delete actions along with system Bluetooth and SCO events, and a
 * second receiver pauses or resumes on phone call state. onStartCommand passes its intent's action
 * to that same receiver, so a start request and a broadcast follow one path. Starting fixes a
 * timestamp-based file name, starts the recorders chosen by the audio format setting and posts a
 * once-a-second timer that reports elapsed time to the UI, the notification and the widget, and
 * stops recording when free space runs low. The timer fields are shared by the timer and both
 * receivers on the main thread, and every foreground notification uses id 1, so each
 * startForeground call replaces the previous one.
 */
package com.galridor.services;

import android.Manifest;
import android.app.Service;
import android.appwidget.AppWidgetManager;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothHeadset;
import android.bluetooth.BluetoothProfile;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.SystemClock;
import android.telephony.TelephonyManager;
import android.widget.Toast;

import androidx.annotation.Nullable;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.preference.PreferenceManager;

import com.galridor.audiorecorder.ContentSelectionLogger;
import com.galridor.audiorecorder.MyAppWidgetProvider;
import com.galridor.audiorecorder.R;
import com.galridor.audio.AudioRecorder;
import com.galridor.audio.RecordingState;
import com.galridor.recorder.RecorderController;
import com.galridor.util.Logger;
import com.galridor.util.NotificationHelper;
import com.galridor.util.RecordingUtils;
import com.galridor.util.Settings;
import com.galridor.util.TimestampHelper;

import java.io.File;

/**
 * Declared as a Bluetooth profile listener, but both of its callbacks are empty; headset and SCO
 * state reach the service only through the broadcasts registered in onCreate.
 */
public class AudioService extends Service implements BluetoothProfile.ServiceListener {

    /**
     * Tag for the Bluetooth and SCO log lines written by the main receiver.
     */
    final String logTag = "Bluetooth Actions";

    /**
     * Uptime in milliseconds at which the current run of the timer began; set on start and on each
     * resume, and only meaningful against SystemClock.uptimeMillis.
     */
    private long startTime = 0;
    /**
     * Created with the service on the main thread, so the timer runnable runs on the same thread
     * as both receivers and they share the timer fields without locking.
     */
    private Handler handler = new Handler();
    /**
     * elapsedMillis is the time since startTime in the current run, pausedMillis the total carried
     * over from runs before the last pause, and totalMillis their sum, which stays frozen while
     * paused.
     */
    long elapsedMillis = 0L;
    long pausedMillis = 0L;
    long totalMillis = 0L;

    // Obtained lazily through getAudioManager()
    AudioManager audioManager = null;

    /**
     * The first call fetches the AudioManager from the application context and caches it; later
     * calls return the cached instance.
     */
    final AudioManager getAudioManager() {

        if (audioManager == null) {

            audioManager = (AudioManager) getApplicationContext().getSystemService(Context.AUDIO_SERVICE);
        }

        return audioManager;
    }

    /**
     * Timer tick: recomputes the running total, publishes it, checks free space and posts itself
     * again one second later. The start and resume paths post it, and only removeCallbacks in
     * pause, stop, delete and onDestroy ends it.
     */
    private Runnable timerRunnable = new Runnable() {
        @Override
        public void run() {

            // Example: pausedMillis 30,000, startTime 100,000 and now 105,000 give elapsed 5,000
            // and total 35,000.
            elapsedMillis = SystemClock.uptimeMillis() - startTime;
            totalMillis = pausedMillis + elapsedMillis;

            // Splits the total into fields: 3,725,000 ms gives 1 h, remainder 125,000 gives 2 min,
            // remainder 5,000 gives 5 s. The int casts for minutes and seconds apply to remainders
            // below 3,600,000.
            int hours = (int) (totalMillis / (3600 * 1000));
            int minutes = (int) (totalMillis % (3600 * 1000)) / (60 * 1000);
            int seconds = (int) ((totalMillis % (3600 * 1000)) % (60 * 1000) / 1000);

            String timerValue;
            // The UI and notification drop the hour field below one hour, so 125,000 ms shows as
            // 02:05 and 3,725,000 ms as 01:02:05.
            if (hours > 0) {
                timerValue = String.format("%02d", hours) + ":" + String.format("%02d", minutes) + ":" + String.format("%02d", seconds);
            } else {
                timerValue = String.format("%02d", minutes) + ":" + String.format("%02d", seconds);
            }

            // The widget always gets all three fields, so 125,000 ms is sent to it as 00:02:05.
            String timerValueForWidget = String.format("%02d", hours) + ":" + String.format("%02d", minutes) + ":" + String.format("%02d", seconds);

            // Local broadcast carrying the display string, delivered only inside this app to
            // whatever UI listens for this action.
            Intent intent = new Intent("update_timer_on_notification_and_mainUI");
            intent.putExtra("timer_value_key", timerValue);
            LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(intent);

            NotificationHelper.updateNotificationText(timerValue);
            sendWidgetUpdate("recording", timerValueForWidget);

            long freeSpaceBytes = RecordingUtils.getFreeSpaceBytes(getApplicationContext());
            // 25 * 1024 * 1024 = 26,214,400 bytes; the product fits in int before it is widened to
            // long.
            long minSpaceBytes = 25 * 1024 * 1024;
            if (freeSpaceBytes < minSpaceBytes) {

                // Stops through the same broadcast the user controls send, so naming, upload and
                // cleanup run as for a manual stop. Delivery happens later, so the repost below
                // still occurs and the stop branch's removeCallbacks cancels it when that branch
                // runs.
                Intent widgetIntent = new Intent("SEND_BROADCAST_STOP_RECORDING");
                sendBroadcast(widgetIntent);

                Toast.makeText(getApplicationContext(), "Recording stopped due to insufficient space", Toast.LENGTH_LONG).show();

            }

            // Posting from inside run keeps one pending callback per tick; since start and resume
            // post the first tick after one second, the display first updates at 00:01.
            handler.postDelayed(this, 1000);
        }
    };



    /**
     * Builds both receivers and registers the main one for system Bluetooth and SCO actions and
     * for the app's own control actions; the phone state receiver is registered later, when a
     * recording starts or resumes.
     */
    @Override
    public void onCreate() {
        super.onCreate();

        // System Bluetooth and audio actions, registered below with the plain registerReceiver.
        IntentFilter bluetoothStateChanged = new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED);
        IntentFilter discoveryFinished = new IntentFilter(BluetoothAdapter.ACTION_DISCOVERY_FINISHED);
        IntentFilter discoveryStarted = new IntentFilter(BluetoothAdapter.ACTION_DISCOVERY_STARTED);
        IntentFilter scanModeChanged = new IntentFilter(BluetoothAdapter.ACTION_SCAN_MODE_CHANGED);
        IntentFilter connectionStateChanged = new IntentFilter(BluetoothAdapter.ACTION_CONNECTION_STATE_CHANGED);
        IntentFilter headsetConnectionStateChanged = new IntentFilter(BluetoothHeadset.ACTION_CONNECTION_STATE_CHANGED);
        IntentFilter headsetAudioStateChanged = new IntentFilter(BluetoothHeadset.ACTION_AUDIO_STATE_CHANGED);
        IntentFilter scoAudioStateChanged = new IntentFilter(AudioManager.EXTRA_SCO_AUDIO_STATE);
        IntentFilter scoAudioStateUpdated = new IntentFilter(AudioManager.ACTION_SCO_AUDIO_STATE_UPDATED);

        // App-defined actions, registered through registerAppReceiver so that they are not
        // exported to other apps.
        IntentFilter stopRecordingFromBTFilter = new IntentFilter("SEND_BROADCAST_STOP_RECORDING");
        IntentFilter filenameUpdatedFromBTFilter = new IntentFilter("filename_update");
        IntentFilter pauseRecordingFilter = new IntentFilter("SEND_BROADCAST_PAUSE_RECORDING");
        IntentFilter resumeRecordingFilter = new IntentFilter("SEND_BROADCAST_RESUME_RECORDING");
        IntentFilter startRecordingFilter = new IntentFilter("SEND_BROADCAST_START_RECORDING");

        IntentFilter deleteRecordingFilter = new IntentFilter("DELETE_RECORDING_BROADCAST");

        IntentFilter startFgFromAppFilter = new IntentFilter("SEND_NOTIFICATION_TO_START_SERVICE_FOREGROUND");
        IntentFilter stopFgFromAppFilter = new IntentFilter("SEND_NOTIFICATION_TO_STOP_SERVICE_FOREGROUND");



        // Pauses on an incoming ring and resumes when the call state returns to idle, but only
        // while READ_PHONE_STATE is granted and the pause-on-call setting is on, which defaults to
        // off.
        phoneStateReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {

                // The state extra is compared with TelephonyManager's idle and ringing values
                // only; the offhook state has no branch, so answering a call leaves the recording
                // paused until the call ends and idle arrives.
                String phoneStateExtra = intent.getExtras().getString("state");

                Context appContext = getApplicationContext();
                SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(appContext);

                // Permission and setting are read on every call state change, so turning the
                // setting off mid-recording stops any further automatic pause or resume.
                boolean pauseRecordingOnIncomingCall = ActivityCompat.checkSelfPermission(appContext, Manifest.permission.READ_PHONE_STATE) == PackageManager.PERMISSION_GRANTED
                        && prefs.getBoolean(appContext.getString(R.string.pause_recording_on_incoming_call_key), false);

                if (pauseRecordingOnIncomingCall) {

                    if (phoneStateExtra.equals(TelephonyManager.EXTRA_STATE_IDLE)) {

                        // Resumes only a recording that is both active and paused. A user pause
                        // unregisters this receiver, so only a pause made by the ringing branch
                        // below can be resumed here.
                        if (AudioRecorder.isPaused(getApplicationContext())){

                            if (AudioRecorder.isRecording(getApplicationContext())) {

                                Toast.makeText(getApplicationContext(), "Recording Resumed", Toast.LENGTH_SHORT).show();

                                // Same bookkeeping as the user resume: the frozen total becomes
                                // pausedMillis and a new run starts now. Example: frozen 30,000,
                                // resumed at 100,000, a tick at 101,000 shows 00:31.
                                startTime = SystemClock.uptimeMillis();
                                pausedMillis = totalMillis;

                                handler.postDelayed(timerRunnable, 1000);

                                if (Settings.getAudioFormat(getApplicationContext()) == 4) {

                                    RecorderController.ensureMp3Recorder();
                                    RecorderController.mp3Recorder.paused = false;
                                } else {

                                    RecordingState recorder = AudioRecorder.instance;
                                    Logger.log("Resume", "From Recorder");
                                    recorder.paused = false;
                                    Logger.log("Resume", "From Recorder 1");
                                    Logger.log("Resume", "From Manager");
                                }

                                registerReceiver(phoneStateReceiver, phoneStateFilter);
                                // Switches the id-1 notification back to the recording layout.
                                startForeground(1, NotificationHelper.recordingNotification(Settings.getNotifyHideOffset(getApplicationContext()), getApplicationContext(), ""));
                                sendWidgetUpdate("recording", null);
                                broadcastUiChange();

                            }
                        }

                    } else if (phoneStateExtra.equals(TelephonyManager.EXTRA_STATE_RINGING)) {

                        if (AudioRecorder.isRecording(getApplicationContext())) {

                            Toast.makeText(getApplicationContext(), "Recording Paused", Toast.LENGTH_SHORT).show();

                            if (!AudioRecorder.isPaused(getApplicationContext())) {
                                // Freezes the total only while running, since recomputing during a
                                // pause would add the paused gap. Example: pausedMillis 0, started
                                // at 10,000, ring at 40,000 gives total 30,000.
                                totalMillis = pausedMillis + SystemClock.uptimeMillis() - startTime;
                            }
                            if (Settings.getAudioFormat(getApplicationContext()) == 4) {

                                RecorderController.ensureMp3Recorder();
                                RecorderController.mp3Recorder.paused = true;
                            } else {
                                AudioRecorder.instance.paused = true;
                            }

                            // Replaces the id-1 notification with the paused one; unlike the user
                            // pause, this branch leaves the receiver registered so the idle state
                            // that follows can resume.
                            startForeground(1, NotificationHelper.pausedNotification(Settings.getNotifyHideOffset(getApplicationContext()), getApplicationContext()));
                            sendWidgetUpdate("paused", null);

                            // The total up to the pause is kept and becomes pausedMillis on
                            // resume.
                            handler.removeCallbacks(timerRunnable);

                            broadcastUiChange();
                        }
                    }

                }
            }
        };



        // One receiver for every registered action. The Bluetooth checks form one else-if chain,
        // the SCO check runs for every intent, and each app action is then tested with its own if.
        broadcastReceiver = new BroadcastReceiver() {
            // Set by the start branch and read by stop, for the naming dialog and the upload, and
            // by delete, to locate the file; both live in this receiver instance and are null
            // until the first start.
            File recordingFile;
            String timestamp;

            @Override
            public void onReceive(Context context, Intent intent) {
                String action = intent.getAction();

                // Bluetooth local adapter (bluetooth on/off)
                if (action.equals(BluetoothAdapter.ACTION_STATE_CHANGED)) {
                    // A missing extra yields ERROR, which falls to the default case and does
                    // nothing.
                    final int state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.ERROR);
                    switch (state) {
                        case BluetoothAdapter.STATE_OFF:
                            Logger.log(logTag, "BluetoothAdapter.STATE_OFF");
                            broadcastBluetoothState();

                            // With the headset-disconnect setting on, turning the adapter off
                            // sends the stop broadcast even when idle; the stop branch then only
                            // resets the widget.
                            if (Settings.isBtHeadsetDisconnect(getApplicationContext())) {
                                Intent widgetIntent = new Intent("SEND_BROADCAST_STOP_RECORDING");
                                sendBroadcast(widgetIntent);
                                Logger.log(logTag, "BluetoothHeadset.STOP_RECORDING");
                            }

                            break;
                        case BluetoothAdapter.STATE_TURNING_OFF:
                            Logger.log(logTag, "BluetoothAdapter.STATE_TURNING_OFF");
                            break;
                        case BluetoothAdapter.STATE_ON:
                            Logger.log(logTag, "BluetoothAdapter.STATE_ON");
                            broadcastBluetoothState();
                            break;
                        case BluetoothAdapter.STATE_TURNING_ON:
                            Logger.log(logTag, "BluetoothAdapter.STATE_TURNING_ON");
                            break;
                        default:
                            break;
                    }
                }

                // Bluetooth initial and periodic discovery (device scan)
                else if (action.equals(BluetoothAdapter.ACTION_DISCOVERY_STARTED)) {
                    Logger.log(logTag, "BluetoothAdapter.ACTION_DISCOVERY_STARTED");
                } else if (action.equals(BluetoothAdapter.ACTION_DISCOVERY_FINISHED)) {
                    Logger.log(logTag, "BluetoothAdapter.ACTION_DISCOVERY_STARTED");
                } else if (action.equals(BluetoothAdapter.ACTION_SCAN_MODE_CHANGED)) {
                    Logger.log(logTag, "BluetoothAdapter.ACTION_SCAN_MODE_CHANGED");
                }

                // Bluetooth connection state
                else if (action.equals(BluetoothAdapter.ACTION_CONNECTION_STATE_CHANGED)) {
                    final int state = intent.getIntExtra(BluetoothAdapter.EXTRA_CONNECTION_STATE, BluetoothAdapter.ERROR);
                    switch (state) {
                        case BluetoothAdapter.STATE_DISCONNECTED:
                            Logger.log(logTag, "BluetoothAdapter.STATE_DISCONNECTED");
                            break;
                        case BluetoothAdapter.STATE_CONNECTING:
                            Logger.log(logTag, "BluetoothAdapter.STATE_CONNECTING");
                            break;
                        case BluetoothAdapter.STATE_DISCONNECTING:
                            Logger.log(logTag, "BluetoothAdapter.STATE_DISCONNECTING");
                            break;
                        case BluetoothAdapter.STATE_CONNECTED:
                            Logger.log(logTag, "BluetoothAdapter.STATE_CONNECTED");
                            break;
                        default:
                            break;
                    }
                } else if (action.equals(BluetoothHeadset.ACTION_CONNECTION_STATE_CHANGED)) {
                    // A missing extra yields STATE_CONNECTING, which only logs.
                    final int state = intent.getIntExtra(BluetoothHeadset.EXTRA_STATE, BluetoothProfile.STATE_CONNECTING);
                    switch (state) {
                        case BluetoothProfile.STATE_DISCONNECTED:
                            Logger.log(logTag, "BluetoothHeadset.STATE_DISCONNECTED");
                            // Same stop-on-disconnect rule as for the adapter turning off,
                            // followed by a Bluetooth state broadcast to the UI.
                            if (Settings.isBtHeadsetDisconnect(getApplicationContext())) {
                                Intent widgetIntent = new Intent("SEND_BROADCAST_STOP_RECORDING");
                                sendBroadcast(widgetIntent);
                                Logger.log(logTag, "BluetoothHeadset.STOP_RECORDING");
                            }
                            broadcastBluetoothState();
                            break;
                        case BluetoothProfile.STATE_CONNECTING:
                            Logger.log(logTag, "BluetoothHeadset.STATE_CONNECTING");
                            break;
                        case BluetoothProfile.STATE_DISCONNECTING:
                            Logger.log(logTag, "BluetoothHeadset.STATE_DISCONNECTING");
                            break;
                        case BluetoothProfile.STATE_CONNECTED:
                            Logger.log(logTag, "BluetoothHeadset.STATE_CONNECTED");
                            broadcastBluetoothState();
                            break;
                        default:
                            break;
                    }
                } else if (action.equals(BluetoothHeadset.ACTION_AUDIO_STATE_CHANGED)) {
                    final int state = intent.getIntExtra(BluetoothHeadset.EXTRA_STATE, 2);
                    switch (state) {
                        case BluetoothHeadset.STATE_AUDIO_DISCONNECTED:
                            Logger.log(logTag, "BluetoothHeadset.STATE_AUDIO_DISCONNECTED");
                            // Losing the headset's audio link also stops recording when the
                            // disconnect setting is on.
                            if (Settings.isBtHeadsetDisconnect(getApplicationContext())) {
                                Intent widgetIntent = new Intent("SEND_BROADCAST_STOP_RECORDING");
                                sendBroadcast(widgetIntent);
                                Logger.log(logTag, "BluetoothHeadset.STOP_RECORDING");
                            }
                            break;
                        case BluetoothHeadset.STATE_AUDIO_CONNECTING:
                            Logger.log(logTag, "BluetoothHeadset.STATE_AUDIO_CONNECTING");
                            break;
                        case BluetoothHeadset.STATE_AUDIO_CONNECTED:
                            Logger.log(logTag, "BluetoothHeadset.STATE_AUDIO_CONNECTED");

                            break;
                        default:
                            break;
                    }
                }

                // Bluetooth output audio state
                int scoAudioState = intent.getIntExtra(AudioManager.EXTRA_SCO_AUDIO_STATE, -1);
                // Runs for every action, not only SCO updates; the -1 default matches neither
                // branch, so intents without the SCO state extra leave the SCO flag unchanged.
                if (AudioManager.SCO_AUDIO_STATE_CONNECTED == scoAudioState) {

                    Logger.log(logTag, "SCO Connected");
                    getAudioManager().setBluetoothScoOn(true);
                } else if (scoAudioState == AudioManager.SCO_AUDIO_STATE_DISCONNECTED) {

                    Logger.log("SCO", "SCO_AUDIO_STATE_DISCONNECTED");
                    getAudioManager().setBluetoothScoOn(false);
                }

                // STOP_RECORDING requested
                if (action.equals("SEND_BROADCAST_STOP_RECORDING")) {
                    // Only an active recording is finalized; a stop with nothing recording just
                    // resets the widget below.
                    if (AudioRecorder.isRecording(getApplicationContext())) {

                        // Both recorder front ends are stopped, whichever format started the
                        // recording.
                        AudioRecorder.stopRecording();
                        RecorderController.stopRecording();

                        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
                        // Counts saved recordings in the default shared preferences; apply writes
                        // the new value asynchronously.
                        int current_count = sharedPreferences.getInt("INCREMENT_RECORDING_COUNT_PREF_KEY", 0);
                        sharedPreferences.edit().putInt("INCREMENT_RECORDING_COUNT_PREF_KEY", current_count + 1).apply();

                        Context appContext = getApplicationContext();
                        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(appContext);
                        // When the name-on-stop setting is on, the UI is asked for a name and the
                        // upload branch is skipped; the upload runs only when no naming dialog is
                        // requested.
                        boolean shouldShowNameDialogAfterStop = prefs.getBoolean(appContext.getString(R.string.name_recording_stop_key), false);

                        if (shouldShowNameDialogAfterStop) {

                            // Pass the save folder, base name and extension so the recording can be named
                            Intent fileNameUpdate = new Intent("set_recording_name");
                            // Index 0 holds the save folder, index 1 the timestamp base name
                            // without extension, index 2 the lower-cased extension.
                            String[] saveDirAndRecordingNameToPut = new String[3];

                            saveDirAndRecordingNameToPut[0] = Settings.getSaveAudioPath(getApplicationContext());
                            saveDirAndRecordingNameToPut[1] = timestamp;
                            saveDirAndRecordingNameToPut[2] = Settings.getAudioFormatExtension(getApplicationContext()).toLowerCase();

                            fileNameUpdate.putExtra("string_array_to_put_values", saveDirAndRecordingNameToPut);
                            LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(fileNameUpdate);

                        } else if (Settings.isDropboxUploadNewRecordings(getApplicationContext())) {

                            // Uploads the path built at start from the save folder and timestamp.
                            RecordingUtils.startDropboxUpload(getApplicationContext(), recordingFile.toString());
                        }

                        // Zeroing all three timer fields lets the next start count from zero,
                        // because start sets only startTime.
                        totalMillis = 0L;
                        pausedMillis = 0L;
                        elapsedMillis = 0L;
                        handler.removeCallbacks(timerRunnable);

                        // Removes the recording notification; startForegroundIfNeeded may then put
                        // up the ready or widget notification when nothing is recording.
                        stopForeground(true);
                        startForegroundIfNeeded();

                        // After a pause the phone receiver is already unregistered, so this call
                        // can throw IllegalArgumentException, which is caught.
                        try {
                            unregisterReceiver(phoneStateReceiver);
                        } catch (IllegalArgumentException e) {
                            e.printStackTrace();
                        }

                        Toast.makeText(getApplicationContext(), "Recording saved in destination folder", Toast.LENGTH_SHORT).show();

                        broadcastUiChange();
                        // Ends the SCO link and switches the speakerphone on.
                        stopBluetoothSco();
                    }

                    sendWidgetUpdate("initial", null);
                }

                if (action.equals("SEND_BROADCAST_START_RECORDING")) {

                    // A second start while recording is ignored and only logged.
                    if (!AudioRecorder.isRecording(getApplicationContext())) {

                        long freeSpaceBytes = RecordingUtils.getFreeSpaceBytes(getApplicationContext());
                        long minSpaceBytes = 25 * 1024 * 1024;

                        // Requires strictly more than 26,214,400 bytes free, the same limit at
                        // which the timer stops a running recording.
                        if (freeSpaceBytes > minSpaceBytes) { /* should be 25 mb*/

                            // SCO starts only when the default-BT-headset setting is on, a headset
                            // is connected and isReadyToRecord holds; the same isReadyToRecord
                            // test later selects the 8000 Hz mono parameters.
                            if (Settings.isBtDefaultHeadset(getApplicationContext())
                                    && Settings.isBluetoothHeadsetConnected()) {
                                if (RecordingUtils.isReadyToRecord(getApplicationContext())) {

                                    getAudioManager().startBluetoothSco();
                                    Logger.log("BT SCO", "Start SCO");
                                }
                            }



                            // Registered for call handling only while recording; stop, pause and
                            // delete unregister it.
                            registerReceiver(phoneStateReceiver, phoneStateFilter);

                            // Remote views are initialized before the first recording notification
                            // is built.
                            NotificationHelper.initRemoteViews(getApplicationContext());
                            startForeground(1, NotificationHelper.recordingNotification(Settings.getNotifyHideOffset(getApplicationContext()), getApplicationContext(), ""));

                            int gain = Settings.getGain(getApplicationContext());
                            int bitrate = Settings.getAudioBitrate(getApplicationContext());
                            int channelCount = Settings.getChannelCount(getApplicationContext());
                            int channelConfig = Settings.getChannelConfig(getApplicationContext());
                            String SAVE_DIRECTORY_PATH = Settings.getSaveAudioPath(getApplicationContext());
                            int audioFormat = Settings.getAudioFormat(getApplicationContext());

                            // The timestamp is the base file name; stop and delete rebuild the
                            // path from it, so it must stay unchanged until the recording ends.
                            timestamp = TimestampHelper.generateTimestamp();
                            String name=timestamp+Settings.getAudioFormatExtension(getApplicationContext());

                            recordingFile = new File(SAVE_DIRECTORY_PATH, name);

                            Logger.log("Recording from BT", RecordingUtils.isReadyToRecord(getApplicationContext())+"");

                            // Analytics events recording the chosen settings, sent before any
                            // recorder starts.
                            ContentSelectionLogger.logContentSelected(getApplicationContext(), "21", "Format: " + Settings.getAudioFormatExtension(getApplicationContext()), "Before Start Recording");
                            ContentSelectionLogger.logContentSelected(getApplicationContext(), "22", "Channel: " + String.valueOf(channelCount), "Before Start Recording");
                            ContentSelectionLogger.logContentSelected(getApplicationContext(), "23", "Bitrate: " + String.valueOf(bitrate), "Before Start Recording");
                            ContentSelectionLogger.logContentSelected(getApplicationContext(), "24", "Gain: " + String.valueOf(gain), "Before Start Recording");

                            Context appContext = getApplicationContext();
                            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(appContext);
                            // The audio_channel setting picks 0 or 3 for the MP3 call's argument
                            // just before the sample rate when the user's settings are used.
                            boolean audio_channel = prefs.getBoolean(appContext.getString(R.string.audio_channel_key), false);


                            // Format value 4 goes to startMp3Recording; every other value starts
                            // both RecorderController and AudioRecorder. Pause and resume read the
                            // same setting to choose whose paused flag to set.
                            if (audioFormat == 4) {

                                // When isReadyToRecord holds, fixed values (1, mono, 3, 8000) are
                                // used in place of the settings.
                                if (RecordingUtils.isReadyToRecord(getApplicationContext())) {


                                    RecorderController.startMp3Recording(timestamp, SAVE_DIRECTORY_PATH, bitrate, getApplicationContext(),
                                            1,
                                            AudioFormat.CHANNEL_IN_MONO,
                                            3,
                                            8000);
                                } else {

                                    // Otherwise the user's channel count, channel configuration
                                    // and bitrate are used at 44100 Hz.
                                    RecorderController.startMp3Recording(timestamp, SAVE_DIRECTORY_PATH, bitrate, getApplicationContext(),
                                            channelCount,
                                            channelConfig,
                                            audio_channel ? 0 : 3,
                                            44100);

                                }

                            } else {

                                if (RecordingUtils.isReadyToRecord(getApplicationContext())) {
                                    // Both front ends receive the same rate and channel mask, 8000
                                    // Hz mono here and the user's settings at 44100 Hz below.
                                    RecorderController.startRecording(timestamp, SAVE_DIRECTORY_PATH, bitrate, getApplicationContext(),
                                            8000,
                                            1,
                                            AudioFormat.CHANNEL_IN_MONO);

                                    AudioRecorder.startRecording(getApplicationContext(), 8000, AudioFormat.CHANNEL_IN_MONO);


                                } else {
                                    RecorderController.startRecording(timestamp, SAVE_DIRECTORY_PATH, bitrate, getApplicationContext(),
                                            44100,
                                            channelCount,
                                            channelConfig);

                                    AudioRecorder.startRecording(getApplicationContext(), 44100, channelConfig);
                                }
                            }

                            // startTime is taken after the recorders start; pausedMillis is still
                            // zero from the last reset, so the total equals the elapsed time.
                            startTime = SystemClock.uptimeMillis();
                            handler.postDelayed(timerRunnable, 1000);

                            broadcastUiChange();
                            sendWidgetUpdate("recording", null);
                        } else {

                            Toast.makeText(getApplicationContext(), "Not enough space available to record audio", Toast.LENGTH_SHORT).show();
                        }
                    } else {
                        Logger.log("Recording", "Another recording is in progress");
                    }
                }

                // RESUME_RECORDING requested
                if (action.equals("SEND_BROADCAST_RESUME_RECORDING")) {

                    // Resume sets pausedMillis to the total frozen at pause and restarts the run
                    // at now, so the display continues from where it stopped.
                    if (AudioRecorder.isRecording(getApplicationContext())) {

                        Toast.makeText(getApplicationContext(), "Recording Resumed", Toast.LENGTH_SHORT).show();

                        startTime = SystemClock.uptimeMillis();
                        pausedMillis = totalMillis;

                        handler.postDelayed(timerRunnable, 1000);

                        if (Settings.getAudioFormat(getApplicationContext()) == 4) {

                            RecorderController.ensureMp3Recorder();
                            RecorderController.mp3Recorder.paused = false;
                        } else {

                            RecordingState recorder = AudioRecorder.instance;
                            Logger.log("Resume", "From Recorder");
                            recorder.paused = false;
                            Logger.log("Resume", "From Recorder 1");
                            Logger.log("Resume", "From Manager");
                        }

                        // Re-registers the phone receiver that the user pause removed.
                        registerReceiver(phoneStateReceiver, phoneStateFilter);
                        startForeground(1, NotificationHelper.recordingNotification(Settings.getNotifyHideOffset(getApplicationContext()), getApplicationContext(), ""));
                        sendWidgetUpdate("recording", null);
                        broadcastUiChange();
                    }
                }

                // PAUSE_RECORDING requested
                if (action.equals("SEND_BROADCAST_PAUSE_RECORDING")) {

                    if (AudioRecorder.isRecording(getApplicationContext())) {

                        Toast.makeText(getApplicationContext(), "Recording Paused", Toast.LENGTH_SHORT).show();

                        // Freezes only a running total; a second pause leaves the frozen value
                        // unchanged.
                        if (!AudioRecorder.isPaused(getApplicationContext())) {
                            totalMillis = pausedMillis + SystemClock.uptimeMillis() - startTime;
                        }
                        if (Settings.getAudioFormat(getApplicationContext()) == 4) {
                            RecorderController.ensureMp3Recorder();
                            RecorderController.mp3Recorder.paused = true;
                        } else {
                            AudioRecorder.instance.paused = true;
                        }

                        startForeground(1, NotificationHelper.pausedNotification(Settings.getNotifyHideOffset(getApplicationContext()), getApplicationContext()));
                        sendWidgetUpdate("paused", null);

                        // Stops the ticks while totalMillis keeps the frozen value for resume.
                        handler.removeCallbacks(timerRunnable);

                        broadcastUiChange();
                    }

                    // Unregistered even when nothing was recording, so call handling stays off
                    // until resume; the exception from a receiver that is not registered is
                    // caught.
                    try {
                        unregisterReceiver(phoneStateReceiver);
                    } catch (IllegalArgumentException e) {
                        e.printStackTrace();
                    }
                }

                if (action.equals("DELETE_RECORDING_BROADCAST")) {

                    Logger.warn("DELETE_RECORDING_BROADCAST", "stupidity");

                    // Deletes only the active recording, found by rebuilding folder, timestamp and
                    // extension; if that file does not exist nothing is stopped.
                    if (AudioRecorder.isRecording(getApplicationContext())) {

                        String name = timestamp+Settings.getAudioFormatExtension(getApplicationContext());
                        File file = new File(Settings.getSaveAudioPath(getApplicationContext()), name);

                        if (file.exists()) {

                            AudioRecorder.stopRecording();
                            RecorderController.stopRecording();

                            // Same reset as stop, but the saved count, naming dialog and upload
                            // are skipped.
                            totalMillis = 0L;
                            pausedMillis = 0L;
                            elapsedMillis = 0L;
                            handler.removeCallbacks(timerRunnable);

                            stopForeground(true);

                            // Unlike stop, this restores only the quick-start ready notification
                            // and not the widget one.
                            if (Settings.isQuickStart(getApplicationContext())) {

                                NotificationHelper.initRemoteViews(getApplicationContext());
                                startForeground(1, NotificationHelper.readyNotification(Settings.getNotifyHideOffset(getApplicationContext()), getApplicationContext()));
                            }

                            try {
                                unregisterReceiver(phoneStateReceiver);
                            } catch (IllegalArgumentException e) {
                                e.printStackTrace();
                            }

                            stopBluetoothSco();
                            sendWidgetUpdate("initial", null);

                            // The file is deleted only after both recorders have been stopped.
                            // The WAV writer's thread reopens the file for its header as it ends.
                            if (RecorderController.encoderType == 5) {
                                // join blocks this main-thread receiver until the writer thread
                                // has finished.
                                try {
                                    RecorderController.wavWriterThread.join();
                                } catch (InterruptedException e) {
                                    e.printStackTrace();
                                }
                            }
                            file.delete();
                        }
                    }
                }

                // Foreground control from the app: the start action puts up an idle notification
                // if one applies, and the stop action drops foreground only while nothing is
                // recording.
                if (action.equals("SEND_NOTIFICATION_TO_START_SERVICE_FOREGROUND")) {

                    startForegroundIfNeeded();

                } else if (action.equals("SEND_NOTIFICATION_TO_STOP_SERVICE_FOREGROUND")) {

                    // initInstance is called before AudioRecorder.instance is read below.
                    AudioRecorder.initInstance();

                    if (!AudioRecorder.instance.recording) {
                        // Following stopForeground with startForegroundIfNeeded keeps the service
                        // in the foreground when quick start or a placed widget still calls for a
                        // notification.
                        stopForeground(true);
                        startForegroundIfNeeded();
                    }
                }
            }
        };

        // Register custom BroadcastReceiver
        registerReceiver(broadcastReceiver, bluetoothStateChanged);
        registerReceiver(broadcastReceiver, discoveryFinished);
        registerReceiver(broadcastReceiver, discoveryStarted);
        registerReceiver(broadcastReceiver, scanModeChanged);

        // register headset and get all headset events using this one receiver
        registerReceiver(broadcastReceiver, connectionStateChanged);
        registerReceiver(broadcastReceiver, headsetConnectionStateChanged);
        registerReceiver(broadcastReceiver, headsetAudioStateChanged);
        registerReceiver(broadcastReceiver, scoAudioStateChanged);
        registerReceiver(broadcastReceiver, scoAudioStateUpdated);

        // App actions go through registerAppReceiver, so broadcasts from other apps do not reach
        // the receiver.
        registerAppReceiver(broadcastReceiver, stopRecordingFromBTFilter);
        registerAppReceiver(broadcastReceiver, filenameUpdatedFromBTFilter);
        registerAppReceiver(broadcastReceiver, pauseRecordingFilter);
        registerAppReceiver(broadcastReceiver, resumeRecordingFilter);
        registerAppReceiver(broadcastReceiver, startRecordingFilter);

        registerAppReceiver(broadcastReceiver, deleteRecordingFilter);

        registerAppReceiver(broadcastReceiver, startFgFromAppFilter);
        registerAppReceiver(broadcastReceiver, stopFgFromAppFilter);
    }

    /**
     * Registers through ContextCompat with RECEIVER_NOT_EXPORTED so that other apps cannot deliver
     * these actions.
     */
    private void registerAppReceiver(BroadcastReceiver receiver, IntentFilter filter) {

        ContextCompat.registerReceiver(this, receiver, filter, ContextCompat.RECEIVER_NOT_EXPORTED);
    }

    /**
     * Both receivers are created in onCreate; phoneStateFilter matches the system phone state
     * action.
     */
    BroadcastReceiver broadcastReceiver;
    BroadcastReceiver phoneStateReceiver;
    final IntentFilter phoneStateFilter = new IntentFilter("android.intent.action.PHONE_STATE");

    /**
     * Goes foreground only when RECORD_AUDIO and WRITE_EXTERNAL_STORAGE are both granted;
     * otherwise it only logs, but the intent's action is still handled below.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        boolean grantService = ActivityCompat.checkSelfPermission(getApplicationContext(), Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED
                && ActivityCompat.checkSelfPermission(getApplicationContext(), Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED;

        if (grantService) {

            startForegroundIfNeeded();
        } else {

            Logger.warn("AudioService", "App permissions not granted");
        }

        // A start request made before the service existed comes as the intent's action, for the
        // receiver registered in onCreate.
        if (intent != null && intent.getAction() != null) {
            broadcastReceiver.onReceive(this, intent);
        }

        // START_STICKY lets the system restart the service with a null intent, which the null
        // check above skips.
        return START_STICKY;
    }

    /**
     * Only logs before the default handling.
     */
    @Override
    public void onTaskRemoved(Intent rootIntent) {
        Logger.log("Audio Service", "TaskRemoved");
        super.onTaskRemoved(rootIntent);
    }

    /**
     * Returns null, so the service cannot be bound and is driven only through start requests and
     * broadcasts.
     */
    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    /**
     * Stops the timer, then unregisters both receivers; if the first call throws, the second is
     * not attempted, and the exception is caught.
     */
    @Override
    public void onDestroy() {

        Logger.log("Audio Service", "Destroyed");
        handler.removeCallbacks(timerRunnable);
        try {

            // The phone state receiver is registered only while recording.
            unregisterReceiver(broadcastReceiver);
            unregisterReceiver(phoneStateReceiver);
        } catch (IllegalArgumentException e) {

            e.printStackTrace();
        }
    }

    @Override
    public void onServiceConnected(int profile, BluetoothProfile bluetoothProfile) {

    }

    @Override
    public void onServiceDisconnected(int profile) {

    }

    /**
     * Logs whether SCO is on, stops it and switches the speakerphone on; called from stop and
     * delete.
     */
    public final void stopBluetoothSco() {

        Logger.log("BT SCO", "Stop SCO");
        Logger.log("BT SCO", getAudioManager().isBluetoothScoOn() + "");

        getAudioManager().stopBluetoothSco();
        getAudioManager().setSpeakerphoneOn(true);
    }

    /**
     * Carries no extras, so listeners must query the Bluetooth state themselves.
     */
    public final void broadcastBluetoothState() {

        Intent intent = new Intent("SENT_BT_STATE_BROADCAST");
        LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(intent);
    }

    /**
     * Tells the UI to refresh after start, pause, resume and stop; it carries no extras, so
     * listeners read the recorder state themselves.
     */
    public final void broadcastUiChange() {

        Intent intent = new Intent("send_broadcast_change_ui");
        LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(intent);
    }

    /**
     * Acts only when nothing is recording: quick start takes precedence and shows the ready
     * notification; otherwise the widget notification is shown when at least one widget is placed
     * and the API level is at least O. With neither, startForeground is not called.
     */
    private void startForegroundIfNeeded() {

        if (!AudioRecorder.isRecording(getApplicationContext())) {
            if (Settings.isQuickStart(getApplicationContext())) {
                NotificationHelper.initRemoteViews(getApplicationContext());
                startForeground(1, NotificationHelper.readyNotification(Settings.getNotifyHideOffset(getApplicationContext()), getApplicationContext()));
                Logger.info("Quick Noti", "start Foreground");
            } else {

                int[] appWidgetIds = AppWidgetManager.getInstance(getApplication()).getAppWidgetIds(new ComponentName(getApplication(), MyAppWidgetProvider.class));

                boolean atLeastOneShown = appWidgetIds.length > 0 && Build.VERSION.SDK_INT >= Build.VERSION_CODES.O;

                if (atLeastOneShown) {

                    NotificationHelper.initRemoteViews(getApplicationContext());
                    startForeground(1, NotificationHelper.widgetNotification(Settings.getNotifyHideOffset(getApplicationContext()), getApplicationContext()));
                    Logger.info("Widget Active", "start Foreground ids: " + appWidgetIds.length);
                }
            }
        }

        // Logs whether the service is running, for diagnostics only.
        Logger.info("Service", "Foreground: " + RecordingUtils.isServiceRunning(getApplicationContext(), getClass()));
    }

    /**
     * Sends an explicit APPWIDGET_UPDATE to the widget provider with every placed widget id, the
     * state string and, when given, the time; only the timer tick passes a time.
     */
    private void sendWidgetUpdate(String state, String time) {

        Intent updateIntent = new Intent(this, MyAppWidgetProvider.class);
        updateIntent.setAction(AppWidgetManager.ACTION_APPWIDGET_UPDATE);

        AppWidgetManager widgetManager = AppWidgetManager.getInstance(getApplication());
        int[] ids = widgetManager.getAppWidgetIds(new ComponentName(getApplication(), MyAppWidgetProvider.class));

        updateIntent.putExtra("EXTRA_STRING_STATE", state);
        // A null time leaves the extra out, so the provider receives only the state.
        if (time != null) updateIntent.putExtra("EXTRA_STRING_TIME", time);
        updateIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, ids);

        sendBroadcast(updateIntent);

        Logger.info("Service", "Foreground: " + RecordingUtils.isServiceRunning(getApplicationContext(), getClass()));
    }
}
