/*
 * Reads and writes the app's settings in the default shared preferences. Each getter fetches the
 * preferences anew, so a value written by a setter or a preference screen shows on the next call.
 * Setters use apply, which writes in the background and returns at once. List values are stored as
 * strings and parsed to int on read, so a stored value that is not a number makes the getter throw
 * NumberFormatException. The stereo switch backs both the channel count and the input channel
 * mask, with the same key and default, so the two always agree.
 */
package com.galridor.util;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.content.SharedPreferences;
import android.media.AudioFormat;

import androidx.core.app.NotificationCompat;
import androidx.preference.PreferenceManager;

import com.galridor.audiorecorder.R;

/**
 * The app's settings in the default shared preferences, under the keys that the preference
 * screens use. Format codes: 1 M4A, 4 MP3, 5 WAV. Tokens are "0" while no account is linked.
 */
public final class Settings {

    /**
     * Every getter and setter below goes through this one lookup, so all of them read and write
     * the same preferences.
     */
    private static SharedPreferences prefs(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context);
    }

    /**
     * The format list stores its value as a string, for example "1".
     */
    public static int getAudioFormat(Context context) {
        return Integer.parseInt(prefs(context).getString(context.getString(R.string.audio_format_key),
                context.getString(R.string.audio_format_default_m4a)));
    }

    /**
     * Stored as the string the format list uses, so pass "4" for MP3, not a number.
     */
    public static void setAudioFormat(Context context, String format) {
        prefs(context).edit().putString(context.getString(R.string.audio_format_key), format).apply();
    }

    /**
     * The extension of the file that the recorder for the stored format writes.
     */
    public static String getAudioFormatExtension(Context context) {
        // Any code other than 4 or 5 falls through to ".m4a", including 1 and any unknown code;
        // for example a stored "5" gives ".wav".
        int format = getAudioFormat(context);
        if (format == 4) {
            return ".mp3";
        } else if (format == 5) {
            return ".wav";
        }
        return ".m4a";
    }

    /**
     * In bits per second; the bitrate lists store it as a string, for example "128000".
     */
    public static int getAudioBitrate(Context context) {
        // RecordingUtils divides the free space in bits by this value to estimate the remaining
        // recording time.
        return Integer.parseInt(prefs(context).getString(context.getString(R.string.audio_bitrate_key),
                context.getString(R.string.audio_bitrate_default)));
    }

    public static void setAudioBitrate(Context context, String bitrate) {
        prefs(context).edit().putString(context.getString(R.string.audio_bitrate_key), bitrate).apply();
    }

    /**
     * True means two channels for getChannelCount and stereo input for getChannelConfig.
     */
    public static void setStereoEnabled(Context context, boolean stereo) {
        prefs(context).edit().putBoolean(context.getString(R.string.audio_channel_key), stereo).apply();
    }

    public static int getChannelCount(Context context) {
        // When the switch is unset, the result is 1, mono.
        return prefs(context).getBoolean(context.getString(R.string.audio_channel_key), false) ? 2 : 1;
    }

    public static int getChannelConfig(Context context) {
        return prefs(context).getBoolean(context.getString(R.string.audio_channel_key), false)
                ? AudioFormat.CHANNEL_IN_STEREO : AudioFormat.CHANNEL_IN_MONO;
    }

    /**
     * The gain seek bar's position, 0..6; 3 leaves the signal as it is.
     */
    public static int getGain(Context context) {
        // This key is a literal rather than a string resource; when it is unset, 3 is the unity
        // position, so the level stays unchanged.
        return prefs(context).getInt("PREF_GAIN_KEY", 3);
    }

    public static boolean isNoiseCancelEnabled(Context context) {
        return prefs(context).getBoolean(context.getString(R.string.noise_cancel_key), false);
    }

    public static boolean isEchoCancelEnabled(Context context) {
        return prefs(context).getBoolean(context.getString(R.string.echo_cancel_key), false);
    }

    public static String getSaveAudioPath(Context context) {
        // When nothing is stored, the result is the AudioRecorder folder on external storage from
        // RecordingUtils.
        return prefs(context).getString(context.getString(R.string.preferred_location_key), RecordingUtils.RECORDINGS_DIR);
    }

    public static void setSaveAudioPath(Context context, String path) {
        prefs(context).edit().putString(context.getString(R.string.preferred_location_key), path).apply();
    }

    public static boolean isQuickStart(Context context) {
        return prefs(context).getBoolean(context.getString(R.string.quick_start_key), false);
    }

    public static boolean isFreeSpaceBytesEnabled(Context context) {
        return prefs(context).getBoolean(context.getString(R.string.free_space_bytes_key), false);
    }

    public static boolean isFreeSpaceDurationEnabled(Context context) {
        return prefs(context).getBoolean(context.getString(R.string.free_space_duration_key), false);
    }

    /**
     * The priority that the notification builders are given.
     */
    public static int getNotifyHideOffset(Context context) {
        // The context and the stored preferences are not read; the result is always the default
        // priority.
        return NotificationCompat.PRIORITY_DEFAULT;
    }

    public static boolean isPremiumSubscription(Context context) {
        // This stays false until setPremiumSubscription writes true.
        return prefs(context).getBoolean("premium_subscription", false);
    }

    public static void setPremiumSubscription(Context context, boolean premium) {
        prefs(context).edit().putBoolean("premium_subscription", premium).apply();
    }

    public static String getAccessToken(Context context) {
        // The "0" default is also the not-linked marker that isDropboxLinked tests.
        return prefs(context).getString("access_token", "0");
    }

    public static void setAccessToken(Context context, String token) {
        prefs(context).edit().putString("access_token", token).apply();
    }

    public static boolean isDropboxLinked(Context context) {
        // For example, a fresh install returns "0" from getAccessToken, so this gives false.
        return !getAccessToken(context).equals("0");
    }

    public static boolean isDropboxUploadNewRecordings(Context context) {
        return prefs(context).getBoolean(context.getString(R.string.dropbox_upload_new_recordings_key), false);
    }

    /**
     * GoogleDriveAuth writes both Drive tokens from its own thread after the code exchange.
     */
    public static void setGdriveAccessToken(Context context, String token) {
        prefs(context).edit().putString("gdrive_access_token", token).apply();
    }

    public static void setGdriveRefreshToken(Context context, String token) {
        prefs(context).edit().putString("gdrive_refresh_token", token).apply();
    }

    public static boolean isGdriveLinked(Context context) {
        // Only the access token decides; the stored refresh token is not read.
        return !prefs(context).getString("gdrive_access_token", "0").equals("0");
    }

    public static boolean isBtDefaultHeadset(Context context) {
        return prefs(context).getBoolean(context.getString(R.string.bt_default_headset_key), false);
    }

    public static boolean isBtHeadsetDisconnect(Context context) {
        return prefs(context).getBoolean(context.getString(R.string.bt_headset_disconnect_key), false);
    }

    /**
     * Whether a headset is connected over the Bluetooth headset profile.
     */
    public static boolean isBluetoothHeadsetConnected() {
        // This is null on a device without Bluetooth, which counts as no headset connected.
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        return adapter != null
                && adapter.getProfileConnectionState(BluetoothProfile.HEADSET) == BluetoothProfile.STATE_CONNECTED;
    }
}
