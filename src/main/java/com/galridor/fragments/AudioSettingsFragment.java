/*
 * Presents the recording format, bitrate and channel settings from an XML preference resource and
 * keeps the bitrate choices in step with the chosen format. onCreate loads the preferences and
 * drops the noise/echo category when the device lacks either effect. It then calls applyFormat
 * with the stored format so the bitrate list and summaries match it. Format and bitrate changes
 * pass through onPreferenceChange, which rejects premium-only choices for non-subscribers and
 * shows MainActivity's upgrade dialog; channel clicks are only logged.
 */
package com.galridor.fragments;

import android.media.audiofx.AcousticEchoCanceler;
import android.media.audiofx.NoiseSuppressor;
import android.os.Bundle;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;
import android.preference.SwitchPreference;

import com.galridor.audiorecorder.ContentSelectionLogger;
import com.galridor.audiorecorder.MainActivity;
import com.galridor.audiorecorder.R;
import com.galridor.util.Logger;
import com.galridor.util.Settings;

public final class AudioSettingsFragment extends PreferenceFragment implements  Preference.OnPreferenceChangeListener,Preference.OnPreferenceClickListener {

    SwitchPreference channelPref;
    ListPreference bitratePref, formatPref;

    public AudioSettingsFragment() {

    }


    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // With readAgain false, the XML defaults are written to shared preferences only if they
        // have not been applied before, so values the user already chose are kept.
        PreferenceManager.setDefaultValues(getActivity(),R.xml.fragment_audio_settings_preference, false);
        addPreferencesFromResource(R.xml.fragment_audio_settings_preference);
        getActivity().setTheme(R.style.FragmentStyle);
        // Both NoiseSuppressor and AcousticEchoCanceler must be available for the noise/echo
        // category to stay; missing either one removes it.
        if(!NoiseSuppressor.isAvailable() || !AcousticEchoCanceler.isAvailable()) {
            Preference noiseEchoPref = findPreference(getString(R.string.pref_category_noise_echo_key));
            getPreferenceScreen().removePreference(noiseEchoPref);
        }
        bitratePref = (ListPreference) findPreference(getString(R.string.audio_bitrate_key));
        formatPref = (ListPreference) findPreference(getString(R.string.audio_format_key));
        channelPref = (SwitchPreference) findPreference(getString(R.string.audio_channel_key));

        // Must run after the three preferences are looked up, because applyFormat changes both
        // bitratePref and formatPref.
        applyFormat(formatPref.getValue());
        Logger.log("Recording Format",formatPref.getValue());

        bitratePref.setOnPreferenceChangeListener(this);
        bitratePref.setOnPreferenceChangeListener(this);
        formatPref.setOnPreferenceChangeListener(this);
        channelPref.setOnPreferenceClickListener(this);

    }

    @Override
    public final void onResume() {
        super.onResume();
        getActivity().setTitle(getResources().getString(R.string.audio_settings).toUpperCase());
        ((MainActivity)getActivity()).trackScreen("com.galridor.fragments.FragmentAdvancedSettings");
        // Runs after onCreate's applyFormat, so for non-subscribers this text replaces the bitrate
        // summary set there.
        if (!Settings.isPremiumSubscription(getActivity())){
            bitratePref.setSummary("Available In Pro Version");
        }
    }

    @Override
    public final boolean onPreferenceChange(Preference preference, Object newValue) {
        if (preference.getKey().equals(getString(R.string.audio_format_key))) {
            ContentSelectionLogger.logContentSelected(getActivity(), "11", "Change Audio Format", "Advance Settings");
            String key = newValue.toString();
            Logger.log("New Format Value",key);

            // Format value "4" is premium-only: a non-subscriber is put back on the default M4A
            // value and its bitrate list, and returning false keeps "4" from being stored.
            if (key.equals("4")) {
                if (!Settings.isPremiumSubscription(getActivity()))
                {
                    Logger.log("Get format String", getActivity().getString(R.string.audio_format_default_m4a));
                    formatPref.setValue(getActivity().getString(R.string.audio_format_default_m4a));
                    applyFormat(getActivity().getString(R.string.audio_format_default_m4a));
                    ((MainActivity) getActivity()).showUpgradeDialog();
                    return false;
                }
            }
            applyFormat(key);
            // Any accepted format change resets the bitrate to the default value, so it starts
            // from the default whenever applyFormat swaps the list of choices.
            bitratePref.setValue(getActivity().getString(R.string.audio_bitrate_default));
        } else if (preference.getKey().equals(getString(R.string.audio_bitrate_key))) {
            ContentSelectionLogger.logContentSelected(getActivity(), "12", "Change Bitrate", "Advance Settings");
            // Every bitrate change from a non-subscriber is rejected, leaving the stored value as
            // it was.
            if (!Settings.isPremiumSubscription(getActivity())){
                ((MainActivity)getActivity()).showUpgradeDialog();
                return false;
            }
            else {
                String key = (String) newValue;
                // Values are divided by 1000 and shown as whole kilobits, e.g. "128000" gives 128
                // and the summary "128 kbps"; a non-numeric value would throw
                // NumberFormatException.
                bitratePref.setSummary(Integer.parseInt(key) / 1000 + " kbps");
            }

        }

        return true;
    }

    /**
     * Compares key with the first three format values in order, for M4A, MP3 and WAV. The first
     * two get their own bitrate entries, the default bitrate and the default summary; WAV disables
     * the bitrate choice and shows "--". A key matching none of them leaves both preferences as
     * they are.
     */
    private void applyFormat(String key) {
        Logger.log("Format value",key);
        String arrayValues[] = getActivity().getResources().getStringArray(R.array.array_audio_format_values);
        for(int i =0; i< arrayValues.length; i++){
           Logger.log("Format Array values " + i, "" + arrayValues[i]);
        }
        if (key.equals(arrayValues[0])) {
            bitratePref.setEnabled(true);
            bitratePref.setEntries(R.array.m4a_bitrate_entries);
            bitratePref.setEntryValues(R.array.m4a_bitrate_values);
            bitratePref.setDefaultValue(getActivity().getString(R.string.audio_bitrate_default));
            formatPref.setSummary("M4A");
            bitratePref.setSummary(getActivity().getString(R.string.audio_bitrate_default_kbps));
        } else if (key.equals(arrayValues[1])) {
            bitratePref.setEnabled(true);
            bitratePref.setEntries(R.array.mp3_bitrate_entries);
            bitratePref.setEntryValues(R.array.mp3_bitrate_values);
            bitratePref.setDefaultValue(getActivity().getString(R.string.audio_bitrate_default));
            formatPref.setSummary("MP3");
            bitratePref.setSummary(getActivity().getString(R.string.audio_bitrate_default_kbps));
        } else if (key.equals(arrayValues[2])) {
            bitratePref.setEnabled(false);
            formatPref.setSummary("WAV");
            bitratePref.setSummary("--");
        }
    }

    @Override
    public final boolean onPreferenceClick(Preference preference) {

        if(preference.getKey().equals(getString(R.string.audio_channel_key))){
            ContentSelectionLogger.logContentSelected(getActivity(),"13","Change Channel","Advance Settings");
        }
        // Returning false reports the click as not consumed by this listener.
        return false;
    }

}
