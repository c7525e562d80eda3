/*
 * Builds a feedback screen that composes an email from the user's text plus optional HTML reports
 * of device details and stored app preferences. onCreateView wires three buttons: one assembles
 * and sends the mail, and the other two show the same reports in dialogs closed by
 * DismissDialogListener. getSystemInfo and getAppSettingsSummary produce both reports and read
 * their data anew on each call, so a preview and the sent mail reflect the moment they are made.
 * onStart checks both inclusion boxes, so the reports are opted in again each time the fragment
 * starts.
 */
package com.galridor.fragments;

import android.app.AlertDialog;
import android.app.Fragment;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.Html;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;

import androidx.preference.PreferenceManager;

import com.galridor.audiorecorder.R;
import com.galridor.util.Settings;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

public final class FeedbackFragment extends Fragment {

    @SuppressWarnings("FieldCanBeLocal")
    Button emailButton, systemLogsButton, appSettingsButton;
    CheckBox appSettingsCheckBox, systemLogsCheckBox;
    EditText feedbackEditText;
    /**
     * Device facts are captured once, when the fragment object is created, and each ends in a
     * newline; Html.fromHtml treats that newline as whitespace, so adjacent values such as
     * manufacturer and product appear on one visible line separated by a space.
     */
    String
            manufacturer = Build.MANUFACTURER + "\n", brand = Build.BRAND + "\n",
            product = Build.PRODUCT + "\n", language = Locale.getDefault().getDisplayLanguage() + "\n",
            fingerprint = Build.FINGERPRINT + "\n", sdkVersion = Build.VERSION.SDK_INT + "\n";

    //region Override Methods
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Kept in a local so the anonymous listeners can pass the fragment to
        // DismissDialogListener, because inside them this refers to the listener itself.
        FeedbackFragment feedbackFragment = this;
        // Inflated with attachToRoot false because the fragment framework adds the returned view
        // to the container itself.
        View feedbackFragmentView = inflater.inflate(R.layout.fragment_feedback, container, false);
        final String[] recipients = new String[] {"developer@mail.example"};
        // Views are stored in fields rather than locals so that onStart can reset the checkboxes
        // after this method returns.
        emailButton = feedbackFragmentView.findViewById(R.id.sendFeedBackViaEmailButton);
        systemLogsButton = feedbackFragmentView.findViewById(R.id.show_system_logs_button);
        appSettingsButton = feedbackFragmentView.findViewById(R.id.show_app_settings_button);
        appSettingsCheckBox = feedbackFragmentView.findViewById(R.id.app_settings_checkbox);
        systemLogsCheckBox = feedbackFragmentView.findViewById(R.id.system_logs_checkbox);
        feedbackEditText = feedbackFragmentView.findViewById(R.id.feedback_edittext);
        emailButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // ACTION_SENDTO with a bare mailto URI limits the handlers to email apps; the
                // recipient, subject and body travel as extras.
                Intent intentEmail = new Intent(Intent.ACTION_SENDTO);
                intentEmail.setData(Uri.parse("mailto:"));
                intentEmail.putExtra(Intent.EXTRA_EMAIL, recipients);
                intentEmail.putExtra(Intent.EXTRA_SUBJECT, "True Voice Recorder inApp user feedback");
                final List<String> drawableLines = new ArrayList<>();
                final String
                        feedback = feedbackEditText.getText().toString(),
                        systemLogsHeader = "</br>" + "</br>" + "</br>" + "</br>"
                                + "<h1 style=\"background-color:0x0000FF;\">---- SYSTEM LOGS ----</h1>";
                String systemInfo = "";
                // Checkbox state is read at click time, so toggling a box just before pressing
                // send changes what is included.
                if (systemLogsCheckBox.isChecked()) {
                    systemInfo = systemLogsHeader + getSystemInfo();
                }
                String appSettings = "";
                if (appSettingsCheckBox.isChecked()) {
                    // The app settings section gets the same blank spacing and h1 title as the log
                    // section, built inline instead of from a constant.
                    appSettings = appSettings + "</br>" + "</br>" + "</br>"
                            + "</br>" + "<h1 style=\"background-color:0x0000FF;\">"
                            + "---- APP SETTINGS ----</h1>" + getAppSettingsSummary();
                }
                // The mail body is the user's text followed by the selected report sections
                String message;
                    // An empty text box adds nothing, so the body can consist of report sections
                    // alone.
                    if (feedback.isEmpty()) {
                        message = "";
                    } else {
                        // The user's text is HTML-escaped so characters such as < or & survive the
                        // later fromHtml parse as typed, and its newlines become <br/> because raw
                        // newlines would collapse to spaces; for example "a<b\nc" becomes
                        // "a&lt;b<br/>c".
                        message = TextUtils.htmlEncode(feedback).replace("\n", "<br/>");
                    }
                    if (!systemInfo.isEmpty()) {
                        message = message + systemInfo;
                    }
                    if (!appSettings.isEmpty()) {
                        message = message + appSettings;
                    }
                // With no text and both boxes unchecked, the body extra is left out entirely
                // rather than sent as an empty string.
                if (!message.isEmpty()) {
                    // fromHtml turns the markup into styled text, so the mail app receives
                    // formatted content rather than raw tags.
                    intentEmail.putExtra(Intent.EXTRA_TEXT, Html.fromHtml(message));
                }
                // If no installed app handles mailto, the click does nothing; calling
                // startActivity without this check would throw ActivityNotFoundException.
                if (intentEmail.resolveActivity(getActivity().getPackageManager()) != null) {
                    startActivity(intentEmail);
                }
            }
        });

        systemLogsButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Previews the same HTML that the send path appends when the logs box is checked,
                // without the section header.
                AlertDialog alertDialog = new AlertDialog.Builder(getActivity()).create();
                alertDialog.setTitle("System Logs");
                alertDialog.setMessage(Html.fromHtml(getSystemInfo()));
                alertDialog.setButton(DialogInterface.BUTTON_NEUTRAL, "OK",
                        new DismissDialogListener(feedbackFragment));
                // Showing a dialog on a finishing activity can fail for lack of a valid window, so
                // the dialog is skipped in that case.
                if (!getActivity().isFinishing()) {
                    alertDialog.show();
                }
            }
        });

        appSettingsButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Same pattern as the logs dialog, previewing the settings section exactly as it
                // would be mailed.
                AlertDialog alertDialog = new AlertDialog.Builder(getActivity()).create();
                alertDialog.setTitle("App Settings");
                alertDialog.setMessage(Html.fromHtml(getAppSettingsSummary()));
                alertDialog.setButton(DialogInterface.BUTTON_NEUTRAL, "OK",
                        new DismissDialogListener(feedbackFragment));
                if (!getActivity().isFinishing()) {
                    alertDialog.show();
                }
            }
        });
        return feedbackFragmentView;
    }

    @Override
    public void onStart() {
        // The framework requires the super call; without it the fragment throws when it starts.
        super.onStart();
        // Both boxes are forced on at every start, including after returning from the mail app, so
        // an earlier uncheck does not carry over.
        appSettingsCheckBox.setChecked(true);
        systemLogsCheckBox.setChecked(true);
    }
    //endregion

    //region Helper Methods
    private static String getPairedDevices() {
        // Bonded devices are read on every call, so the list reflects pairing at the moment of the
        // report.
        // A device without Bluetooth has no adapter and so no paired devices.
        Set<BluetoothDevice> pairedDevices = BluetoothAdapter.getDefaultAdapter() == null ? new HashSet<BluetoothDevice>()
                : BluetoothAdapter.getDefaultAdapter().getBondedDevices();
        final List<String > deviceNames = new ArrayList<>();
        for (BluetoothDevice pairedDevice : pairedDevices) {
            // A device whose getName returns null is listed as the text null, since
            // StringBuilder.append writes that for a null string.
            deviceNames.add(new StringBuilder().append(pairedDevice.getName()).append("\n").toString());
        }
        // List.toString wraps the entries in brackets and separates them with commas, so two
        // devices named A and B give "[A\n, B\n]".
        String result = deviceNames.toString();
        // An empty list would otherwise print "[]"; "None" replaces it so the report reads
        // plainly.
        if (deviceNames.isEmpty()) {
            result = "None";
        }
        return result;
    }

    /**
     * Returns an HTML block with one heading per preference group and one bold label with its
     * value per key, each followed by two line breaks. Unset string preferences show "None" and
     * unset booleans show false, so a missing key looks the same as a switch turned off. Keys are
     * resolved with getString and the store is obtained through getActivity, so the call needs the
     * fragment to be attached. One upload entry comes from Settings instead of the preference
     * store.
     */
    String getAppSettingsSummary() {
        SharedPreferences sharedPreferences =
                PreferenceManager.getDefaultSharedPreferences(getActivity());
        return new StringBuilder().append("<h2> Audio Settings</h2>")

                .append("<b> Audio format: </b>")
                .append(sharedPreferences.getString(getString(R.string.audio_format_key), "None"))
                .append("<br/><br/>")

                .append("<b> Bit rate: </b>")
                .append(sharedPreferences.getString(getString(R.string.audio_bitrate_key), "None"))
                .append("<br/><br/>")

                .append("<b> Prefer bluetooth mic: </b>")
                .append(sharedPreferences.getBoolean(getString(R.string.audio_channel_key), false))
                .append("<br/><br/>")

                .append("<b> Noise cancel: </b>")
                .append(sharedPreferences.getBoolean(getString(R.string.noise_cancel_key), false))
                .append("<br/><br/>")

                .append("<b> Echo cancel: </b>")
                .append(sharedPreferences.getBoolean(getString(R.string.echo_cancel_key), false))
                .append("<br/><br/>")

                .append(" <h2>General Settings</h2>")


                .append("<b> Stay Awake: </b>")
                .append(sharedPreferences.getBoolean(getString(R.string.keep_screen_key), false))
                .append("<br/><br/>")

                .append("<b> Sticky Notification: </b>")
                .append(sharedPreferences.getBoolean(getString(R.string.quick_start_key), false))
                .append("<br/><br/>")

                .append("<b> Record on App Start: </b>")
                .append(sharedPreferences.getBoolean(getString(R.string.auto_start_key), false))
                .append("<br/><br/>")

                .append("<b> Ask for Recording name: </b>")
                .append(sharedPreferences.getBoolean(getString(R.string.name_recording_stop_key), false))
                .append("<br/><br/>")

                .append("<b> Pause Recording on Call: </b>")
                .append(sharedPreferences.getBoolean(getString(R.string.pause_recording_on_incoming_call_key), false))
                .append("<br/><br/>")

                .append("<b> Recording Folder: </b>")
                .append(sharedPreferences.getString(getString(R.string.preferred_location_key), "None"))
                .append("<br/><br/>")

                .append("<b> Show Time Remaining: </b>")
                .append(sharedPreferences.getBoolean(getString(R.string.free_space_duration_key), false))
                .append("<br/><br/>")

                .append("<b> Show storage space: </b>")
                .append(sharedPreferences.getBoolean(getString(R.string.free_space_bytes_key), false))
                .append("<br/><br/>")

                .append("<h2> Upload Settings </h2>")

                .append("<b> Dropbox SignIn: </b>")
                .append(Settings.isDropboxLinked(getActivity()))
                .append("<br/><br/>")

                .append("<b> Upload new recordings: </b>")
                .append(sharedPreferences.getBoolean(getString(R.string.dropbox_upload_new_recordings_key), false))
                .append("<br/><br/>")

                .append("<b> Wifi upload only: </b>")
                .append(sharedPreferences.getBoolean(getString(R.string.dropbox_upload_wifi_key), false))
                .append("<br/><br/>")

                .append("<b> Don't upload on low battery: </b>")
                .append(sharedPreferences.getBoolean(getString(R.string.dropbox_upload_doze_mode_key), false))
                .append("<br/><br/>")

                .append("<b> Upload on plugged in: </b>")
                .append(sharedPreferences.getBoolean(getString(R.string.dropbox_upload_requires_charging_key), false))
                .append("<br/><br/>")

                .append("<b> Upload on phone idle: </b>")
                .append(sharedPreferences.getBoolean(getString(R.string.dropbox_upload_requires_device_idle_key), false))
                .append("<br/><br/>")

                .append("<h2> Bluetooth Settings </h2>")

                .append("<b> Auto enable bluetooth: </b>")
                .append(sharedPreferences.getBoolean(getString(R.string.bt_enable_key), false))
                .append("<br/><br/>")

                .append("<b> Auto diable bluetooth: </b>")
                .append(sharedPreferences.getBoolean(getString(R.string.bt_disable_key), false))
                .append("<br/><br/>")

                .append("<b> Prefer bluetooth mic: </b>")
                .append(sharedPreferences.getBoolean(getString(R.string.bt_default_headset_key), false))
                .append("<br/><br/>")

                .append("<b> Stop Recording on BT disconnect: </b>")
                .append(sharedPreferences.getBoolean(getString(R.string.bt_headset_disconnect_key), false))
                .append("<br/><br/>")
                .toString();
    }

    /**
     * Joins the device fields captured at construction with the paired-device list, which is read
     * fresh on each call. Within a section, values are separated only by newline characters, which
     * render as spaces, while <br/><br/> separates the sections into visible blocks.
     */
    String getSystemInfo() {
        return "<b> Phone Model: </b>" + manufacturer + product + "<br/><br/>" +
                " <b> Phone Language: </b>" + language + "<br/><br/>"
                + "<b>Build Details:</b> \n" + fingerprint + sdkVersion
                + "<br/><br/>" + "<b>Bluetooth Paired devices:</b> \n" + getPairedDevices();
    }
    //endregion
}
