/*
 * Builds the cloud upload settings screen and handles linking and unlinking Dropbox and Google
 * Drive accounts, as well as cancelling pending uploads. onCreate resolves each preference by key
 * and attaches listeners. onPreferenceClick either starts a sign-in flow or shows a confirmation
 * dialog, and onResume stores the Dropbox token the SDK returns after sign-in. refreshPreferences
 * is the step that onResume and each disconnect end in: it enables the upload options only while
 * at least one account is linked and updates the Dropbox summary. Tokens are kept through
 * Settings, with the string "0" standing for no token.
 */
package com.galridor.fragments;

import android.content.DialogInterface;
import android.os.Build;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.preference.SwitchPreference;

import androidx.appcompat.app.AlertDialog;
import androidx.preference.PreferenceManager;

import com.dropbox.core.android.Auth;
import com.dropbox.core.android.AuthActivity;
import com.galridor.audiorecorder.ContentSelectionLogger;
import com.galridor.audiorecorder.MainActivity;
import com.galridor.audiorecorder.R;
import com.galridor.util.Logger;
import com.galridor.util.RecordingUtils;
import com.galridor.util.Settings;

/**
 * Listens to its own preferences: the sign-in and cancel-all entries are handled on click, the
 * new-recordings switch on change, and the remaining switches are only enabled or disabled here.
 */
public final class UploadSettingsFragment extends PreferenceFragment implements Preference.OnPreferenceChangeListener, Preference.OnPreferenceClickListener {
    Preference dropboxSignInPreference;
    Preference cancelAllPreference;
    SwitchPreference uploadNewRecordingsPreference;
    SwitchPreference uploadWifiPreference;

    SwitchPreference dozeModePreference;
    SwitchPreference requiresChargingPreference;
    SwitchPreference requiresIdlePreference;

    /**
     * Keys read once in onCreate and compared against in onPreferenceClick.
     */
    String dropboxSignInKey;
    String dropboxUploadNewRecordingsKey;
    String dropboxUploadWifiKey;

    /**
     * Holds the most recently built confirmation dialog; each click that needs one replaces it.
     */
    AlertDialog dialog;

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(R.xml.fragment_upload_settings);
        getActivity().setTheme(R.style.FragmentStyle);

        dropboxSignInKey = getActivity().getString(R.string.dropbox_signin_key);
        dropboxUploadNewRecordingsKey = getActivity().getString(R.string.dropbox_upload_new_recordings_key);
        dropboxUploadWifiKey = getActivity().getString(R.string.dropbox_upload_wifi_key);

        // Initializing preferences from their key
        dropboxSignInPreference = findPreference(dropboxSignInKey);
        uploadNewRecordingsPreference = (SwitchPreference) findPreference(dropboxUploadNewRecordingsKey);
        uploadWifiPreference = (SwitchPreference) findPreference(dropboxUploadWifiKey);
        dozeModePreference = (SwitchPreference) findPreference(getActivity().getString(R.string.dropbox_upload_doze_mode_key));
        requiresChargingPreference = (SwitchPreference) findPreference(getActivity().getString(R.string.dropbox_upload_requires_charging_key));
        requiresIdlePreference = (SwitchPreference) findPreference(getActivity().getString(R.string.dropbox_upload_requires_device_idle_key));
        cancelAllPreference = findPreference(getActivity().getString(R.string.dropbox_upload_cancel_all_key));

        // Setting onClickListener to the preferences
        dropboxSignInPreference.setOnPreferenceClickListener(this);
        cancelAllPreference.setOnPreferenceClickListener(this);
        // The Google Drive sign-in preference is looked up only to attach the listener, and no
        // field keeps it.
        findPreference(getString(R.string.gdrive_signin_key)).setOnPreferenceClickListener(this);
        uploadNewRecordingsPreference.setOnPreferenceChangeListener(this);
    }

    /**
     * Perform operations on preference click
     *
     * @param preference Reference to preference
     */
    @Override
    public final boolean onPreferenceClick(Preference preference) {
        if (preference.getKey().equals(dropboxSignInKey)) {
            if (Settings.isPremiumSubscription(getActivity())) {
                // The token is read from MainActivity's preferences with "0" as the default, so a
                // missing entry counts the same as a cleared one.
                String accessToken = ((MainActivity) getActivity()).preferences.getString("access_token", "0");
                if (accessToken.equals("0")) {
                    Logger.log("AccessToken Status", "No token found");
                } else {
                    Logger.log("AccessToken Status", "Token exists");
                }

                // With no token, the tap starts Dropbox sign-in; the token comes back later
                // through onResume, not from this call.
                if (accessToken.equals("0")) {
                    ContentSelectionLogger.logContentSelected(getActivity(), "14", "Dropbox SignIn", "Dropbox Settings");
                    // Starts the Dropbox OAuth2 authentication
                    Auth.startOAuth2Authentication(getActivity(), getString(R.string.dropbox_api_key));
                } else {
                    // With a token, a dialog offers to disconnect; its positive button clears the
                    // stored token and refreshes the screen, so the upload options turn off unless
                    // Google Drive is still linked.
                    dialog = new AlertDialog.Builder(getActivity()).create();
                    dialog.setTitle(getString(R.string.dropbox_dialog_title));
                    dialog.setMessage(getString(R.string.dropbox_dialog_summary));
                    dialog.setButton(AlertDialog.BUTTON_POSITIVE, getString(R.string.dropbox_dialog_positivebtn), new DialogInterface.OnClickListener() {
                        @Override
                        public final void onClick(DialogInterface dialog, int which) {
                            // Here we set the token requested value to 0, i.e. empty, when the user clicks disconnect button
                            Settings.setAccessToken(((MainActivity) getActivity()).getApplicationContext(), "0");
                            // The Dropbox SDK keeps its last auth result, which onResume would store again
                            AuthActivity.result = null;
                            refreshPreferences();
                        }
                    });
                    dialog.setButton(AlertDialog.BUTTON_NEGATIVE, getString(R.string.dropbox_dialog_negativebtn), new DialogInterface.OnClickListener() {
                        @Override
                        public final void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    });

                    // The dialog is shown only while the activity is not finishing, because
                    // showing a dialog on a finishing activity can fail.
                    if (!getActivity().isFinishing()) {
                        dialog.show();
                    }
                }
            } else {
                ((MainActivity) getActivity()).showUpgradeDialog();
            }
        } else if (preference.getKey().equals(getString(R.string.gdrive_signin_key))) {
            if (Settings.isPremiumSubscription(getActivity())) {
                // Google Drive sign-in is started from MainActivity with request code 200, so the
                // result arrives in MainActivity's onActivityResult, not in this fragment.
                if (!Settings.isGdriveLinked(getActivity())) {
                    ContentSelectionLogger.logContentSelected(getActivity(), "17", "GDrive SignIn", "Upload Settings");
                    // Opens the Google sign-in screen
                    MainActivity mainActivity = (MainActivity) getActivity();
                    mainActivity.startActivityForResult(mainActivity.signInClient.getSignInIntent(), 200);
                } else {
                    dialog = new AlertDialog.Builder(getActivity()).create();
                    dialog.setTitle(getString(R.string.gdrive_dialog_title));
                    dialog.setMessage(getString(R.string.gdrive_dialog_summary));
                    dialog.setButton(AlertDialog.BUTTON_POSITIVE, getString(R.string.gdrive_dialog_positivebtn), new DialogInterface.OnClickListener() {
                        @Override
                        public final void onClick(DialogInterface dialog, int which) {
                            MainActivity mainActivity = ((MainActivity) getActivity());
                            // signOut and revokeAccess are skipped when MainActivity has no
                            // sign-in client, but the stored tokens are cleared either way.
                            if (mainActivity.signInClient != null) {
                                mainActivity.signInClient.signOut();
                                mainActivity.signInClient.revokeAccess();
                            }
                            // Both the access token and the refresh token are overwritten with "0"
                            // before refreshPreferences reads the link state again from Settings.
                            Settings.setGdriveAccessToken(mainActivity.getApplicationContext(), "0");
                            Settings.setGdriveRefreshToken(mainActivity.getApplicationContext(), "0");
                            refreshPreferences();
                        }
                    });
                    dialog.setButton(AlertDialog.BUTTON_NEGATIVE, getString(R.string.gdrive_dialog_negativebtn), new DialogInterface.OnClickListener() {
                        @Override
                        public final void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    });

                    if (!getActivity().isFinishing()) {
                        dialog.show();
                    }
                }
            } else {
                ((MainActivity) getActivity()).showUpgradeDialog();
            }
        } else if (preference.getKey().equals(getString(R.string.dropbox_upload_cancel_all_key))) {
            // Cancel all has no subscription check; the dialog only asks for confirmation before
            // RecordingUtils cancels the pending uploads.
            dialog = new AlertDialog.Builder(getActivity()).create();
            dialog.setTitle("Cancel All?");
            dialog.setMessage("Are you sure, to cancel all pending uploads");
            dialog.setButton(AlertDialog.BUTTON_POSITIVE, "Yes", new DialogInterface.OnClickListener() {
                @Override
                public final void onClick(DialogInterface dialog, int which) {
                    RecordingUtils.cancelDropboxUpload(getActivity());
                }
            });
            dialog.setButton(AlertDialog.BUTTON_NEGATIVE, "No", new DialogInterface.OnClickListener() {
                @Override
                public final void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            });

            if (!getActivity().isFinishing()) {
                dialog.show();
            }
        }

        return false;
    }

    @Override
    public final void onResume() {
        super.onResume();
        getActivity().setTitle(getResources().getString(R.string.upload_settings).toUpperCase());
        ((MainActivity) getActivity()).trackScreen("com.galridor.fragments.FragmentUploadSettings");

        Logger.log("Dropbox", "Resumed");
        // Stores the Dropbox token obtained after authentication
        MainActivity activity = (MainActivity) getActivity();
        // Auth.getOAuth2Token returns the token from the last completed Dropbox sign-in, or null
        // when there is none, so a resume that does not follow a sign-in leaves the stored token
        // untouched.
        String accessToken = Auth.getOAuth2Token();
        if (accessToken != null) {
            Logger.log("Generate Access Token", "Token received");
            Settings.setAccessToken(activity.getApplicationContext(), accessToken);
        }

        // Updates Preference
        refreshPreferences();
    }

    /**
     * Enables the upload switches and cancel-all when Dropbox or Google Drive is linked, and
     * disables all of them otherwise. For example, after Dropbox is disconnected while Google
     * Drive is still linked, everything stays enabled and only the Dropbox summary changes.
     */
    private void refreshPreferences() {
        if (Settings.isDropboxLinked(getActivity()) || Settings.isGdriveLinked(getActivity())) {
            uploadNewRecordingsPreference.setEnabled(true);
            uploadWifiPreference.setEnabled(true);
            dozeModePreference.setEnabled(true);
            requiresChargingPreference.setEnabled(true);

            // The device-idle requirement is offered only from API 23; older versions keep it
            // disabled and show the alternative summary.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                requiresIdlePreference.setEnabled(true);
                requiresIdlePreference.setSummary(getActivity().getString(R.string.dropbox_upload_requires_device_idle_summary));
            } else {
                requiresIdlePreference.setEnabled(false);
                requiresIdlePreference.setSummary(getActivity().getString(R.string.dropbox_upload_requires_device_idle_summary_1));
            }

            cancelAllPreference.setEnabled(true);
        } else {
            uploadNewRecordingsPreference.setEnabled(false);
            uploadWifiPreference.setEnabled(false);
            dozeModePreference.setEnabled(false);
            requiresChargingPreference.setEnabled(false);
            requiresIdlePreference.setEnabled(false);
            cancelAllPreference.setEnabled(false);
        }

        // The Dropbox summary is updated separately from the enabled state set above.
        if (Settings.isDropboxLinked(getActivity())) {
            dropboxSignInPreference.setSummary(getString(R.string.dropbox_account_connected));
        } else {
            dropboxSignInPreference.setSummary(getString(R.string.dropbox_signin_summary));
        }
    }

    /**
     * Listener for Preference Change
     */
    @Override
    public final boolean onPreferenceChange(Preference preference, Object newValue) {
        // Turning the switch on only logs; turning it off removes the upload_dropbox_key entry
        // from the default shared preferences. Returning true lets the switch store the new value
        // in both cases.
        if (preference.getKey().equals(getString(R.string.dropbox_upload_new_recordings_key))) {
            // Checks the state of new value
            boolean isOn = Boolean.valueOf(newValue.toString());
            // If the state is toggled on
            if (isOn) {
                Logger.log("Dropbox Upload", "Will upload new recordings");
            } else {
                // uploadDropbox has to be removed
                PreferenceManager.getDefaultSharedPreferences(getActivity()).edit().remove("upload_dropbox_key").apply();
            }
        }
        return true;
    }
}
