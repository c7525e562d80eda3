/*
 * Builds the general settings screen from an XML preference resource and reacts to its switches
 * for keeping the screen on, the preferred save location, auto start, quick start and pausing on
 * an incoming call. Each tap goes through onPreferenceClick, which checks the subscription and
 * runtime permissions. It then either forwards the action to MainActivity, opens a permission
 * dialog under a request code, or turns the switch back off. The quick-start switch also has a
 * change listener; the framework runs it before the click listener for the same tap, and it starts
 * or stops the foreground service. onRequestPermissionsResult finishes each request by its code,
 * 102 to 105, and re-reads the live permission state before switching anything back on.
 */
package com.galridor.fragments;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.preference.SwitchPreference;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;

import com.galridor.audio.AudioRecorder;
import com.galridor.audiorecorder.MainActivity;
import com.galridor.audiorecorder.R;
import com.galridor.util.Logger;
import com.galridor.util.RecordingUtils;
import com.galridor.util.Settings;

/**
 * Acts as both the click listener and the change listener for its own preferences, so the handlers
 * tell preferences apart by comparing each key with the string resource it was registered under.
 */
public final class GeneralSettingsFragment extends PreferenceFragment implements Preference.OnPreferenceChangeListener, Preference.OnPreferenceClickListener {
    /**
     * Last state read from the keep-screen switch; it is written only in onPreferenceClick and
     * passed straight on to MainActivity.
     */
    boolean keepScreenOn;
    SwitchPreference keepScreenPreference;
    Preference preferredLocationPreference;
    SwitchPreference autoStartPreference;
    SwitchPreference quickStartPreference;
    SwitchPreference pauseOnCallPreference;
    /**
     * Save path read from Settings on each resume and shown as the location preference's summary.
     */
    String currentLocation;


    /**
     * Events and operations when the fragment is created
     */
    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must run before the findPreference calls below, which return null for keys that have not
        // been added yet, and the listener setup would then throw.
        addPreferencesFromResource(R.xml.fragment_gensettings_preference);
        getActivity().setTheme(R.style.FragmentStyle);

        // Initializing value which are obtained from preferences
        keepScreenPreference = (SwitchPreference) findPreference(getString(R.string.keep_screen_key));
        preferredLocationPreference = findPreference(getString(R.string.preferred_location_key));
        // The casts require the XML to declare these keys as SwitchPreference; any other
        // preference type fails here with a ClassCastException.
        autoStartPreference = (SwitchPreference) findPreference(getString(R.string.auto_start_key));
        quickStartPreference = (SwitchPreference) findPreference(getString(R.string.quick_start_key));
        pauseOnCallPreference = (SwitchPreference) findPreference(getString(R.string.pause_recording_on_incoming_call_key));
        // Setting on Preference Click Listener
        keepScreenPreference.setOnPreferenceClickListener(this);
        preferredLocationPreference.setOnPreferenceClickListener(this);
        autoStartPreference.setOnPreferenceClickListener(this);
        quickStartPreference.setOnPreferenceClickListener(this);
        // Only quick start also gets a change listener, because onPreferenceChange handles only
        // that key and acts on the new value as it is set.
        quickStartPreference.setOnPreferenceChangeListener(this);
        pauseOnCallPreference.setOnPreferenceClickListener(this);
    }

    /**
     * Events and operations after Activity Resumed
     */
    @Override
    public final void onResume() {
        super.onResume();
        getActivity().setTitle(getResources().getString(R.string.settings).toUpperCase());
        ((MainActivity) getActivity()).trackScreen("com.galridor.fragments.FragmentSettings");

        // Re-read on every resume, not only in onCreate, so a path changed while this fragment was
        // in the background shows up when it returns.
        currentLocation = Settings.getSaveAudioPath(getActivity());
        preferredLocationPreference.setSummary(currentLocation);
    }

    /**
     * Handling Preference click preference events
     */
    @Override
    public final boolean onPreferenceClick(Preference preference) {
        // Compare and handling preference

        if (preference.getKey().equals(getString(R.string.keep_screen_key))) {
            // If Keep Screen On SwitchPreference is Clicked
            keepScreenOn = keepScreenPreference.isChecked();
            // A SwitchPreference toggles itself before its click listener runs, so keepScreenOn
            // already holds the state the user just chose; it is logged and then applied through
            // MainActivity.
            Logger.log("Value", "" + keepScreenOn);
            ((MainActivity) getActivity()).setKeepScreenOn(keepScreenOn);
        } else if (preference.getKey().equals(getString(R.string.preferred_location_key))) {
            // When User clicks on Preferred Location Preference
            if (Settings.isPremiumSubscription(getActivity())) {
                // To View the contents of SD Card STORAGE PERMISSION is required
                int storagePermission = ActivityCompat.checkSelfPermission(getActivity(), Manifest.permission.WRITE_EXTERNAL_STORAGE);
                // Without storage permission the dialog asks for it under code 102; if it is
                // granted, onRequestPermissionsResult opens DirectoryFragment itself, so the user
                // does not have to tap again.
                if (storagePermission != PackageManager.PERMISSION_GRANTED) {
                    // Showing Permission Dialog
                    RecordingUtils.showPermissionDialog(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                            "Viewing and creating new folders requires phone storage permission. Click next to proceed.", 102);
                } else {
                    // The recording check runs only once permission is granted, so a recording in
                    // progress blocks opening DirectoryFragment but not the permission dialog.
                    if (AudioRecorder.isRecording(getActivity())) {
                        // If the recording is on-going
                        Toast.makeText(getActivity(), "You cannot change directory path while recording", Toast.LENGTH_SHORT).show();
                    } else {
                        // If permission is given by user and user clicks the list item to change the path
                        ((MainActivity) getActivity()).showFragment(new DirectoryFragment(), "com.galridor.fragments.FragmentDirectory");
                    }
                }
            } else {
                // If the user is not a paid user
                ((MainActivity) getActivity()).showUpgradeDialog();
            }
        } else if (preference.getKey().equals(getString(R.string.auto_start_key))) {
            // Requires Microphone and Storage permission
            int microphonePermission = ActivityCompat.checkSelfPermission(getActivity(), Manifest.permission.RECORD_AUDIO);
            // If either permission is missing, the dialog asks for both under code 103.
            int storagePermission = ActivityCompat.checkSelfPermission(getActivity(), Manifest.permission.WRITE_EXTERNAL_STORAGE);
            if (microphonePermission != PackageManager.PERMISSION_GRANTED || storagePermission != PackageManager.PERMISSION_GRANTED) {
                // Showing Permission Dialog
                RecordingUtils.showPermissionDialog(this, new String[]{Manifest.permission.RECORD_AUDIO, Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        "Recording and saving Audio requires the microphone and internal storage access. Click Next to proceed.", 103);
                // The switch has already toggled on by this point, so it is turned back off; case
                // 103 turns it on again only if both permissions end up granted.
                autoStartPreference.setChecked(false);
            }
        } else if (preference.getKey().equals(getString(R.string.quick_start_key))) {
            // For quick start, onPreferenceChange has already run and let the switch change, and
            // this branch undoes that when the subscription or a permission is missing. Example: a
            // non-subscriber taps the switch while it is off; the change listener does nothing
            // because isPremiumSubscription is false, the switch becomes checked, and the else
            // branch below unchecks it and shows the upgrade dialog.
            if (Settings.isPremiumSubscription(getActivity())) {
                // Requires Microphone and Storage permission
                int microphonePermission = ActivityCompat.checkSelfPermission(getActivity(), Manifest.permission.RECORD_AUDIO);
                int storagePermission = ActivityCompat.checkSelfPermission(getActivity(), Manifest.permission.WRITE_EXTERNAL_STORAGE);
                if (microphonePermission != PackageManager.PERMISSION_GRANTED || storagePermission != PackageManager.PERMISSION_GRANTED) {
                    // Showing Permission Dialog
                    RecordingUtils.showPermissionDialog(this, new String[]{Manifest.permission.RECORD_AUDIO, Manifest.permission.WRITE_EXTERNAL_STORAGE},
                            "Recording and saving Audio requires the microphone and internal storage access. Click Next to proceed.", 104);
                    // Code 104 later checks the switch again and starts the foreground service,
                    // but only once both permissions are present.
                    quickStartPreference.setChecked(false);
                }
            } else {
                quickStartPreference.setChecked(false);
                ((MainActivity) getActivity()).showUpgradeDialog();
            }
        } else if (preference.getKey().equals(getString(R.string.pause_recording_on_incoming_call_key))) {
            // Needs READ_PHONE_STATE; the switch is unchecked first, and only code 105 sets it
            // back after the permission is granted.
            if (Settings.isPremiumSubscription(getActivity())) {
                int checkSelfPermissionResult = ActivityCompat.checkSelfPermission(getActivity(), Manifest.permission.READ_PHONE_STATE);
                if (checkSelfPermissionResult != PackageManager.PERMISSION_GRANTED) {
                    pauseOnCallPreference.setChecked(false);
                    // Fragment.requestPermissions exists only from API 23, so on older versions
                    // the switch simply stays off when the permission check fails.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                        this.requestPermissions(new String[]{Manifest.permission.READ_PHONE_STATE}, 105);
                    }
                }
            } else {
                pauseOnCallPreference.setChecked(false);
                ((MainActivity) getActivity()).showUpgradeDialog();
            }
        }

        // Returning false leaves the click unconsumed; the switch has already toggled whatever
        // this method returns.
        return false;
    }


    /**
     * Runs before onPreferenceClick for the same tap on quick start and always returns true, so
     * the new value is always stored; the click handler reverts it afterwards when needed. The
     * service is started or stopped only when both permissions are granted, no recording is
     * running and the user is a subscriber; turning the switch off during a recording stores false
     * and leaves the service as it is.
     */
    @Override
    public final boolean onPreferenceChange(Preference preference, Object newValue) {
        if (preference.getKey().equals(getString(R.string.quick_start_key))) {
            int mikePermission = ActivityCompat.checkSelfPermission(getActivity(), Manifest.permission.RECORD_AUDIO);
            int storagePermission = ActivityCompat.checkSelfPermission(getActivity(), Manifest.permission.WRITE_EXTERNAL_STORAGE);
            if (mikePermission == PackageManager.PERMISSION_GRANTED && storagePermission == PackageManager.PERMISSION_GRANTED) {
                // newValue is the Boolean the switch is about to take; going through toString and
                // Boolean.valueOf turns it into a primitive, and any text other than "true" gives
                // false.
                boolean quickStartValue = Boolean.valueOf(newValue.toString());

                boolean isRecording = AudioRecorder.isRecording(getActivity());

                if (!isRecording) {
                    if (Settings.isPremiumSubscription(getActivity())) {
                        // True asks MainActivity to start the foreground service; false sends the
                        // stop-service broadcast action instead.
                        if (quickStartValue) {
                            ((MainActivity) getActivity()).sendStartForegroundService();
                        } else {
                            ((MainActivity) getActivity()).sendBroadcast(new Intent("SEND_NOTIFICATION_TO_STOP_SERVICE_FOREGROUND"));
                        }
                    }
                }
            }
        }
        return true;
    }

    /**
     * Permission Results are handled in this Method
     */
    @Override
    public final void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Switch cases for four permission requests (phone storage, microphone and phone storage, read phone state)
        switch (requestCode) {
            // Permission Request for Write External Storage
            case 102:
                Logger.log("Permission", "Case 102");
                // Only the first result is read because code 102 requests a single permission; an
                // empty array, as returned for a cancelled request, leaves the screen unchanged.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // This block of code will be executed when user accepts the permission
                    Logger.log("Permission", "External Storage Permission Given");
                    // Starts the Fragment to choose directory
                    ((MainActivity) getActivity()).showFragment(new DirectoryFragment(), "com.galridor.fragments.FragmentDirectory");
                }
                break;
            case 103:
                Logger.log("Permission", "Case 103");
                // Code 103 asks for two permissions, so the live state of both is checked instead
                // of walking grantResults; if the user granted only one, auto start stays off.
                int microphonePermission = ActivityCompat.checkSelfPermission(getActivity(), Manifest.permission.RECORD_AUDIO);
                int storagePermission = ActivityCompat.checkSelfPermission(getActivity(), Manifest.permission.WRITE_EXTERNAL_STORAGE);
                if (microphonePermission == PackageManager.PERMISSION_GRANTED && storagePermission == PackageManager.PERMISSION_GRANTED) {
                    autoStartPreference.setChecked(true);
                }
                break;
            case 104:
                Logger.log("Permission", "Case 104");
                // Reuses the locals declared in case 103, since every case shares one switch
                // scope. When both permissions are granted, quick start is turned on and the
                // foreground service starts right away, the same action onPreferenceChange takes
                // for an enabled switch.
                microphonePermission = ActivityCompat.checkSelfPermission(getActivity(), Manifest.permission.RECORD_AUDIO);
                storagePermission = ActivityCompat.checkSelfPermission(getActivity(), Manifest.permission.WRITE_EXTERNAL_STORAGE);
                if (microphonePermission == PackageManager.PERMISSION_GRANTED && storagePermission == PackageManager.PERMISSION_GRANTED) {
                    quickStartPreference.setChecked(true);
                    ((MainActivity) getActivity()).sendStartForegroundService();
                }
                break;
            case 105:
                Logger.log("Permission", "Case 105");
                // Like 103 and 104, this reads the live permission state rather than grantResults.
                int phoneStatePermission = ActivityCompat.checkSelfPermission(this.getActivity(), Manifest.permission.READ_PHONE_STATE);
                if (phoneStatePermission == PackageManager.PERMISSION_GRANTED) {
                    pauseOnCallPreference.setChecked(true);
                }
                break;
            default:
                break;
        }
    }
}
