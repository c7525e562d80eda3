/*
 * Shows four Bluetooth-related switches from an XML preference resource and gates every one of
 * them behind the premium subscription. Each switch sends its changes to the same
 * onPreferenceChange. A non-subscriber sees the upgrade dialog and the switch keeps its stored
 * value, while a subscriber's change is accepted and saved as usual.
 */
package com.galridor.fragments;

import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.preference.SwitchPreference;

import com.galridor.audiorecorder.MainActivity;
import com.galridor.audiorecorder.R;
import com.galridor.util.Settings;

public final class BluetoothSettingsFragment extends PreferenceFragment implements Preference.OnPreferenceChangeListener{

    SwitchPreference enablePref,disablePref,defaultHeadsetPref,headsetDisconnectPref;
    public BluetoothSettingsFragment() {

    }



    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(R.xml.fragment_bluetooth_settings);
        getActivity().setTheme(R.style.FragmentStyle);

        // Each key must match a SwitchPreference in the XML, or the cast or the listener call
        // below fails.
        enablePref = (SwitchPreference) findPreference(getActivity().getString(R.string.bt_enable_key));
        disablePref = (SwitchPreference) findPreference(getActivity().getString(R.string.bt_disable_key));
        defaultHeadsetPref = (SwitchPreference) findPreference(getActivity().getString(R.string.bt_default_headset_key));
        headsetDisconnectPref = (SwitchPreference) findPreference(getActivity().getString(R.string.bt_headset_disconnect_key));

        enablePref.setOnPreferenceChangeListener(this);
        disablePref.setOnPreferenceChangeListener(this);
        defaultHeadsetPref.setOnPreferenceChangeListener(this);
        headsetDisconnectPref.setOnPreferenceChangeListener(this);
    }

    @Override
    public final void onResume() {
        super.onResume();
        getActivity().setTitle(getResources().getString(R.string.bt_settings).toUpperCase());
        ((MainActivity)getActivity()).trackScreen("com.galridor.fragments.FragmentBluetoothSettings");
    }

    @Override
    public final boolean onPreferenceChange(Preference preference, Object newValue) {
        // Returning false rejects the new value so nothing is persisted; no check is made of which
        // switch changed.
        if(!Settings.isPremiumSubscription(getActivity()))
        {
            ((MainActivity)getActivity()).showUpgradeDialog();
            return  false;
        }
        return true;
    }
}
