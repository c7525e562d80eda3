/*
 * Drives the recording screen. It reads the stored format, channel, bitrate and gain from Settings
 * to label the option buttons, and opens list dialogs that write new choices back. Record, pause
 * and stop taps become a start call on MainActivity or broadcasts with SEND_BROADCAST_*_RECORDING
 * actions. The recording state is read from AudioRecorder on each tap and in onResume, where
 * updateButtons and updateStatus match the icons, clickability, status text and level graph to it.
 * Options can't change while recording, and bitrate and Bluetooth need a premium subscription,
 * else MainActivity shows an upgrade dialog.
 */
package com.galridor.fragments;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.app.Fragment;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.media.AudioFormat;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.preference.PreferenceManager;

import com.galridor.audiorecorder.ContentSelectionLogger;
import com.galridor.audiorecorder.MainActivity;
import com.galridor.audiorecorder.R;
import com.galridor.graph.GraphView;
import com.galridor.rating.RatingDialog;
import com.galridor.rating.RatingPrompt;
import com.galridor.audio.AudioRecorder;
import com.galridor.services.AudioService;
import com.galridor.util.Logger;
import com.galridor.util.RecordingUtils;
import com.galridor.util.Settings;
import com.galridor.util.TimestampHelper;

import java.util.Arrays;
import java.util.List;

/**
 * Main recording screen: format, channel, bitrate and gain options, the record, pause and stop
 * controls, a level graph and a Bluetooth toggle. Most reads and writes go through Settings and
 * AudioRecorder with the host activity, so a view or handler here assumes getActivity() is
 * attached.
 */
public final class FragmentMain extends Fragment implements View.OnClickListener,
        View.OnTouchListener, SeekBar.OnSeekBarChangeListener {
    /**
     * Option buttons whose labels mirror the stored settings; onCreateView sets them at start and
     * MenuDialog rewrites them after each choice.
     */
    Button bitrateButton;
    Button channelButton;
    Button formatButton;
    Button gainButton;
    /**
     * Public, holding the elapsed time text; updateStatus resets it to 00:00 when idle, and the
     * stop handler logs its text as the recording length.
     */
    public TextView timerText;
    /**
     * Hidden until the gain button is tapped, then hidden again by any other click or by a touch
     * on the parent layout.
     */
    SeekBar gainSeekBar;
    ImageButton stopButton;
    ImageButton recordButton;
    ImageButton pauseButton;
    ImageButton bluetoothButton;
    LinearLayout parentLayout;
    /**
     * Configured and started by initGraph in onResume, and its plotView is stopped in onPause.
     */
    public GraphView graphView;
    /**
     * Labels at both ends of the gain scale, shown and hidden together with the seek bar.
     */
    TextView negativeGainText,positiveGainText;
    /**
     * Follows the seek bar thumb while dragging; onProgressChanged moves it and sets its text.
     */
    TextView gainValueText;
    TextView availableDurationText;
    TextView micText;

    /**
     * Android re-creates fragments through a public no-argument constructor, so this must stay.
     */
    public FragmentMain() {
        // EMPTY CONSTRUCTOR
    }
    
    //Binds the views, sets listeners and shows the current recording options
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState ) {
        // Inflate the layout for this fragment
        View fragmentView = inflater.inflate( R.layout.fragment_main, container, false);

        //Obtain elements
        recordButton = fragmentView.findViewById(R.id.record_btn);
        pauseButton = fragmentView.findViewById(R.id.pause_btn);
        graphView = fragmentView.findViewById(R.id.graph_view);
        parentLayout = fragmentView.findViewById(R.id.parent_layout_fragmentmain);

        // Getting Screen Density
        DisplayMetrics metrics = new DisplayMetrics();
        Activity mainActivity = getActivity();
        mainActivity.getWindowManager().getDefaultDisplay().getMetrics(metrics);
        
        //Formatting buttons
        bitrateButton = fragmentView.findViewById(R.id.bitrate);
        channelButton = fragmentView.findViewById(R.id.channel);
        formatButton = fragmentView.findViewById(R.id.format);
        gainButton = fragmentView.findViewById(R.id.gain_btn);
        gainSeekBar = fragmentView.findViewById(R.id.gain_seekbar);
        stopButton = fragmentView.findViewById(R.id.fragment_main_stop);
        availableDurationText = fragmentView.findViewById(R.id.available_duration_textview);
        negativeGainText = fragmentView.findViewById(R.id.negativeGainText);
        positiveGainText = fragmentView.findViewById(R.id.positiveGainText);
        gainValueText = fragmentView.findViewById(R.id.gain_seekbar_current_value);
        micText = fragmentView.findViewById(R.id.bt_mic_textview);
        bluetoothButton = fragmentView.findViewById(R.id.bt_button);

        // The stored gain is a 0..6 progress value shown offset by 3: progress 0 is -3x, 3 is 0x,
        // 6 is +3x. Setting progress before the max works because the default max of 100 is above
        // 6.
        gainSeekBar.setProgress(Settings.getGain(getActivity()));
        gainSeekBar.setMax(6);//range from -3 to +3

        bitrateButton.setOnClickListener(this);
        channelButton.setOnClickListener(this);
        formatButton.setOnClickListener(this);
        gainButton.setOnClickListener(this);
      
        // Attached after the progress is restored, so restoring it doesn't rewrite the preference
        // or move the value label.
        gainSeekBar.setOnSeekBarChangeListener(this);
        // Touches on empty screen space hide the gain controls; see onTouch.
        parentLayout.setOnTouchListener(this);
        
        stopButton.setOnClickListener(this);

        // Obtain Format only from Preference
        int format = Settings.getAudioFormat(getActivity());
        // The setting is in bits per second, so integer division gives kbps: 128000 becomes 128.
        int bitrate = (Settings.getAudioBitrate(getActivity()) / 1000);
        // Format codes: 1 M4A, 2 AMR, 3 Base64, 4 MP3, 5 WAV; any other value leaves the layout's
        // default text.
        if (format == 1){
        	formatButton.setText("M4A");
        } else if(format == 2){
        	formatButton.setText("AMR");
        } else if(format == 3){
        	formatButton.setText("Base64");
        } else if(format == 4){
        	formatButton.setText("MP3");
        } else if(format == 5) {
        	formatButton.setText("WAV");
        }
        // Only the two AudioFormat input constants get a label; any other config keeps the default
        // text.
        if(Settings.getChannelConfig(getActivity()) == AudioFormat.CHANNEL_IN_STEREO){
        	channelButton.setText("Stereo");
        }else if(Settings.getChannelConfig(getActivity()) == AudioFormat.CHANNEL_IN_MONO){
        	 channelButton.setText("Mono");
        }
        // WAV is stored without a bitrate, so the button shows "--" instead of a kbps value.
        if(format == 5){
        	 bitrateButton.setText("--");
        } else {
        	 bitrateButton.setText(bitrate + " kbps");
        }
        // Obtain timer view
        timerText = fragmentView.findViewById(R.id.timer);
        
        // Runs after the format is read, since the duration text depends on the current format.
        updateAvailableDuration();

        recordButton.setOnClickListener(this);
        pauseButton.setOnClickListener(this);
        bluetoothButton.setOnClickListener(this);

        Logger.log("Fragment Main", "Created");

        InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        // Dismisses any soft keyboard still open, using the format button's window token.
        imm.hideSoftInputFromWindow(formatButton.getWindowToken(), 0);

        return fragmentView;

    }

    @Override
    public void onDetach() {
        super.onDetach();
    }

    /**
     * Single handler for every button registered in onCreateView; each case re-reads recorder
     * state instead of caching it.
     */
    @Override
    public void onClick(View view) {
    	//Hide the gain controls on any click outside the seek bar
        if(view.getId() != R.id.gain_seekbar){
            gainSeekBar.setVisibility(View.INVISIBLE);
            negativeGainText.setVisibility(View.INVISIBLE);
            positiveGainText.setVisibility(View.INVISIBLE);
        }

        // Option cases refuse changes while AudioRecorder reports recording; the break inside the
        // if ends the case early.
        switch (view.getId()) {
            case R.id.bitrate:
                //Option is unavailable while recording
                if(AudioRecorder.isRecording(getActivity()) == true){
                    Toast.makeText(getActivity(), "You cannot change the options while recordings", Toast.LENGTH_SHORT).show();
                    break;
                } else {
                    // Bitrate is premium only; the format picks which entries array and key
                    // MenuDialog uses. For formats other than 1, 4 and 5 no dialog opens.
                    if(Settings.isPremiumSubscription(getActivity()) == true) {
                        ContentSelectionLogger.logContentSelected(getActivity(), "2", "Bitrate", "Bitrate Button");
                        int format = Settings.getAudioFormat(getActivity());

                        if (format == 1) { //m4a Bitrate
                            String[] mBitrateEntries = getResources().getStringArray(R.array.m4a_bitrate_entries);
                            MenuDialog dialog = new MenuDialog(getActivity(), "Select Bitrate", mBitrateEntries, "m4aBitrate");

                            // A dialog shown over a finishing activity may fail to attach its
                            // window, so it is skipped then.
                            if (getActivity().isFinishing() == false) {
                                dialog.show();
                            }
                        } else if (format == 4) { //MP3 Bitrate
                            String[] mBitrateEntries = getResources().getStringArray(R.array.mp3_bitrate_entries);
                            MenuDialog dialog = new MenuDialog(getActivity(), "Select Bitrate", mBitrateEntries, "mp3Bitrate");

                            if (getActivity().isFinishing() == false) {
                                dialog.show();
                            }
                        } else if (format == 5) { //WAV
                            bitrateButton.setText("--");
                            Toast.makeText(getActivity(), "You cannot change bitrate in WAV", Toast.LENGTH_SHORT).show();
                        }
                    } else {
                        ((MainActivity)getActivity()).showUpgradeDialog();
                    }
                }
                break;
            // Premium only. Flips the adapter's enabled state; a null default adapter means the
            // device has no Bluetooth. The icon is refreshed later by updateButtons, not here.
            case R.id.bt_button:
                if(Settings.isPremiumSubscription(getActivity()) == true){
                    BluetoothAdapter mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();

                    if(mBluetoothAdapter == null) {
                        // Device does not support Bluetooth
                        Toast.makeText(getActivity(), "Bluetooth not supported on your phone", Toast.LENGTH_SHORT).show();
                    } else {
                        if(mBluetoothAdapter.isEnabled()) {
                            mBluetoothAdapter.disable();
                        } else {
                            mBluetoothAdapter.enable();
                        }
                        ContentSelectionLogger.logContentSelected(getActivity(), "1", "Bluetooth Event", "BT Button");

                    }
                } else {
                    ((MainActivity)getActivity()).showUpgradeDialog();
                }
                break;
            case R.id.channel:
                //Option is unavailable while recording
                if(AudioRecorder.isRecording(getActivity()) == true){
                    Toast.makeText(getActivity(), "You cannot change the options while recordings", Toast.LENGTH_SHORT).show();
                    break;
                } else {
                    ContentSelectionLogger.logContentSelected(getActivity(), "3", "Audio Channel", "Channel Button");

                    // Order matters: MenuDialog maps position 0 to mono and 1 to stereo.
                    String[] channelEntries = {"Mono", "Stereo"};
                    MenuDialog dialog = new MenuDialog(getActivity(), "Select Recording Channel", channelEntries, "channel");

                    if(getActivity().isFinishing() == false) {
                        dialog.show();
                    }
                }
                break;
            case R.id.format:
                //Option is unavailable while recording
                if(AudioRecorder.isRecording(getActivity()) == true){
                    Toast.makeText(getActivity(), "You cannot change the options while recordings", Toast.LENGTH_SHORT).show();
                    break;
                } else {
                    ContentSelectionLogger.logContentSelected(getActivity(), "4", "Audio Format", "Audio Format Button");

                    // The array order must match selectFormat: position 0 M4A, 1 MP3, 2 WAV.
                    String[] mFormatEntries = getResources().getStringArray(R.array.array_audio_format);
                    MenuDialog dialog = new MenuDialog(getActivity(), "Select Format", mFormatEntries, "format");

                    if(getActivity().isFinishing() == false) {
                        dialog.show();
                    }
                }
                break;
            case R.id.gain_btn:
                ContentSelectionLogger.logContentSelected(getActivity(), "5", "Gain", "Gain Button");

                gainSeekBar.setVisibility(View.VISIBLE);
                negativeGainText.setVisibility(View.VISIBLE);
                positiveGainText.setVisibility(View.VISIBLE);

                //Now obtain gain value
                int gainValue = Settings.getGain(getActivity());
                // Same offset as the seek bar: stored 1 shows "-2x".
                String gainStringValue = (gainValue-3) + "x";
                gainValueText.setText(gainStringValue);
                break;
            case R.id.record_btn:
                // Only start if we are not recording
                if (AudioRecorder.isRecording(getActivity()) == false) {
                    // Ask for the permissions first if they are missing
                    if ((ActivityCompat.checkSelfPermission(getActivity(), Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) || (ActivityCompat.checkSelfPermission(getActivity(), Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)) {
                        // Request code 101 is answered in onRequestPermissionsResult, which starts
                        // recording once both permissions are held; the break skips starting now.
                        RecordingUtils.showPermissionDialog(FragmentMain.this, new String[]{Manifest.permission.RECORD_AUDIO, Manifest.permission.WRITE_EXTERNAL_STORAGE}, "Recording and saving Audio requires the microphone and internal storage access. Click Next to proceed.",
                                101);
                        break;
                    }

                    ContentSelectionLogger.logContentSelected(getActivity(), "6", "Start Recording", "Record Button");

                    ((MainActivity) getActivity()).sendStartRecording();

                    // Logs the button flags right after the start request; the icons only change
                    // when updateButtons is called.
                    logButtonStates();
                }
                break;
            // One button toggles: while recording, a paused recorder gets a resume broadcast and a
            // running one gets a pause broadcast; taps while idle do nothing.
            case R.id.pause_btn:
                // Only execute if we ARE recording
                if (AudioRecorder.isRecording(getActivity())) {
                    logButtonStates();

                    if (AudioRecorder.isPaused(getActivity())) {
                        ContentSelectionLogger.logContentSelected(getActivity(), "7", "Resume Recording", "Resume Button");
                        // If currently paused, try to resume
                        Intent updateServiceIntent = new Intent("SEND_BROADCAST_RESUME_RECORDING");

                        ((MainActivity)getActivity()).sendBroadcast(updateServiceIntent);

                    } else {
                        ContentSelectionLogger.logContentSelected(getActivity(), "8", "Pause Recording", "Pause Button");
                        Intent updateServiceIntent = new Intent("SEND_BROADCAST_PAUSE_RECORDING");

                        ((MainActivity)getActivity()).sendBroadcast(updateServiceIntent);

                    }

                }
                break;
            // Stop is ignored when not recording. After the stop broadcast, the timer text is
            // logged as the recording time and a rating dialog may follow.
            case R.id.fragment_main_stop:
                if (AudioRecorder.isRecording(getActivity()) == true) {
                    ContentSelectionLogger.logContentSelected(getActivity(), "9", "Stop Recording", "Stop Button");

                    Intent updateServiceIntent = new Intent("SEND_BROADCAST_STOP_RECORDING");

                    ((MainActivity)getActivity()).sendBroadcast(updateServiceIntent);

                    logButtonStates();

                    ContentSelectionLogger.logContentSelected(getActivity(), "16", timerText.getText().toString(), "Recording Time");

                    if (RatingPrompt.shouldShowRatingPrompt(getActivity())) {
                        RatingDialog rateDialog = new RatingDialog(getActivity());
                        if(getActivity().isFinishing() == false) {
                            rateDialog.show();
                        }
                    }

                }
                break;
            default:
                Logger.log("FragmentMain", "Default Case Structure");
                break;
        }
    }

    /**
     * Logs the clickable flags set by updateButtons together with recorder and service state, so a
     * log shows whether the UI matched the recorder.
     */
    private void logButtonStates(){
        //GUI Buttons
        Logger.log("Button State, Record Button Enabled:", String.valueOf(recordButton.isClickable()));
        Logger.log("Button State, Pause Button Enabled", String.valueOf(pauseButton.isClickable()));
        Logger.log("Button State, Stop Button Enabled:", String.valueOf(stopButton.isClickable()));
        Logger.log("Button State, isRecording", String.valueOf(AudioRecorder.isRecording(getActivity())));
        Logger.log("Button State, Audio Service: ", String.valueOf(((MainActivity)getActivity()).isServiceRunning(AudioService.class)));

    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }

    // Initializes the GraphView instance
    private void initGraph() {
        Logger.log("Graph", "Initialized");
        graphView.plotView.setBackgroundColor(Color.TRANSPARENT);
        graphView.setMaxAmplitude(1100);
        graphView.setCanvasColor(getResources().getColor(R.color.title_slice));
        graphView.setWaveLengthPX(15);
        graphView.setGraphColor(getResources().getColor(R.color.graph_color));
        graphView.plotView.start();
    }
    
    @Override
    public void onRequestPermissionsResult( final int requestCode,final String[] permissions,final int[] grantResults) {
        // Re-checks both permissions instead of reading grantResults, so recording starts only
        // when both are held now.
        switch (requestCode){
            case 101:
            if ((ActivityCompat.checkSelfPermission(getActivity(), Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED) && (ActivityCompat.checkSelfPermission(getActivity(), Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED)) {
                ((MainActivity) getActivity()).sendStartRecording();
            }
                break;
        }
    }

    @Override
    public void onResume(){
        super.onResume();

        Logger.log("Fragment", "resumed");

        Activity mainActivity = getActivity();
        // The title is the full app name in upper case, set on each resume.
        mainActivity.setTitle(getResources().getString(R.string.app_name_full).toUpperCase());

        // Track the screen
        MainActivity analyticsMainActivity = (MainActivity) getActivity();
        analyticsMainActivity.trackScreen(this.getClass().getCanonicalName());


        boolean isRecording = AudioRecorder.isRecording(getActivity());

        // Brings icons, graph, status and gain label in line with the recorder, since it may have
        // changed while the fragment was paused.
        updateButtons(isRecording);
        initGraph();//call once in onResume
        updateStatus();//call once in onResume
        
        gainButton.setText("Gain: " + (Settings.getGain(getActivity()) - 3));
    }

    /**
     * Sets the icon and the clickable flag together for each control: recording disables record
     * and enables pause and stop, idle does the reverse. logButtonStates reads these flags.
     */
    public void updateButtons(boolean isRecording) {
        if (isRecording == true) {
            recordButton.setImageResource(R.mipmap.record_disable);
            pauseButton.setImageResource(R.mipmap.pause);
            stopButton.setImageResource(R.mipmap.stop);

            // Setup Record Button behavior
            recordButton.setClickable(false);
            // Enable Pause && Resume, if recording takes place
            pauseButton.setClickable(true);
            stopButton.setClickable(true);

        } else { // When recording has stopped
            recordButton.setImageResource(R.mipmap.record);
            pauseButton.setImageResource(R.mipmap.pause_disable);
            stopButton.setImageResource(R.mipmap.stop_disable);

            recordButton.setClickable(true);
            pauseButton.setClickable(false);
            stopButton.setClickable(false);

        }

        // The Bluetooth icon is refreshed on every button update too.
        updateBluetoothIcon();

    }

    /**
     * The status line shows Paused or Recording with a timestamp and the format's extension; when
     * idle it shows ready, resets the timer to 00:00 and re-initializes the graph.
     */
    public void updateStatus(){
        if(AudioRecorder.isRecording(getActivity()) == true){
            if(AudioRecorder.isPaused(getActivity()) == true) {
                micText.setText("Paused: " + TimestampHelper.getTimestamp() + Settings.getAudioFormatExtension(getActivity()));
            } else {
                micText.setText("Recording: " + TimestampHelper.getTimestamp() + Settings.getAudioFormatExtension(getActivity()));
            }
        } else {
            micText.setText("Ready to Start");
            timerText.setText("00:00");
            initGraph();
        }
    }

    /**
     * Combines two settings flags: both on gives "time/space Available", bytes only gives "space
     * Available", duration only gives "time Available", both off gives an empty line. Time comes
     * from the bitrate for M4A and MP3 and from the channels for WAV; other formats show "0KB".
     */
    public void updateAvailableDuration(){
        String availableDurationTextContent = "";
        int currentFormat = Settings.getAudioFormat(getActivity());

        if(Settings.isFreeSpaceBytesEnabled(getActivity()) == true && Settings.isFreeSpaceDurationEnabled(getActivity()) == true){
            if(currentFormat == 1 || currentFormat == 4){
                availableDurationTextContent = RecordingUtils.getRemainingTimeByBitrate(getActivity())
                        + "/" + RecordingUtils.formatFreeSpace(getActivity()) + " Available";
            } else if(currentFormat == 5){
                availableDurationTextContent = RecordingUtils.getRemainingTimeByChannels(getActivity())
                        + "/" + RecordingUtils.formatFreeSpace(getActivity()) + " Available";
            } else {
                availableDurationTextContent = "0KB";
            }
        } else if(Settings.isFreeSpaceDurationEnabled(getActivity()) == false){
            if(Settings.isFreeSpaceBytesEnabled(getActivity()) == true){
                availableDurationTextContent = RecordingUtils.formatFreeSpace(getActivity())
                        + " Available";
            }

        } else {
            if(currentFormat==1 || currentFormat==4){
                availableDurationTextContent = RecordingUtils.getRemainingTimeByBitrate(getActivity())
                        + " Available";
            } else if(currentFormat == 5){
                availableDurationTextContent = RecordingUtils.getRemainingTimeByChannels(getActivity())
                        + " Available";
            } else {
                availableDurationTextContent = "0KB";
            }
        }

        availableDurationText.setText(availableDurationTextContent);
    }

    /**
     * Returns true, so the parent layout consumes every touch it receives, not just those that
     * hide the gain controls.
     */
    @Override
    public boolean onTouch(View v, MotionEvent event) {
        if(v.getId() == R.id.parent_layout_fragmentmain) {
            gainSeekBar.setVisibility(View.INVISIBLE);
            negativeGainText.setVisibility(View.INVISIBLE);
            positiveGainText.setVisibility(View.INVISIBLE);
        }
        return true;
    }

    /**
     * Inner (non-static) so it can relabel the fragment's buttons after a choice. The key chooses
     * which setting it shows and writes: channel, mp3Bitrate, m4aBitrate or format.
     */
    final class MenuDialog extends Dialog implements View.OnClickListener, AdapterView.OnItemClickListener{
        String title;
        String[] items;
        String key;
        TextView titleText;
        ListView listView;
        Button cancelButton;
        ArrayAdapter<String> adapter;
        Context context;

        /**
         * The context must be the MainActivity when MP3 can be picked, since selectFormat casts it
         * to show the upgrade dialog.
         */
        public MenuDialog(Context context,String title,String[] items,String key){
            super(context);
            this.context = context;
            this.title = title;
            this.items = items;
            this.key = key;

        }

        @Override
        protected void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            setContentView(R.layout.dialog_menu_layout);
            // Makes the dialog span the screen width, with height fitting the list.
            getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);

            titleText = findViewById(R.id.dialog_menu_title);
            listView = findViewById(R.id.dialog_menu_listview);
            cancelButton = findViewById(R.id.dialog_menu_cancel_button);

            titleText.setText(title);

            adapter = new ArrayAdapter<>(context,R.layout.menu_layout_listview,items);

            listView.setAdapter(adapter);

            // Check current setting and display radio selected
            if(key == "channel"){
                // Marks the current choice: two channels checks row 1 (Stereo), anything else row
                // 0 (Mono).
                listView.setItemChecked((Settings.getChannelCount(context) == 2 ? 1 : 0), true);

            } else if (key == "mp3Bitrate") {
                // Check for String value in array.xml and get matched item index
                String bitrateValue = Settings.getAudioBitrate(context) + "";

                // The stored bitrate is turned into a string and looked up in the values array;
                // its index is the row to check, with the entries array giving the label at that
                // same index.
                String[] bitrateStringArray = getResources().getStringArray(R.array.mp3_bitrate_values);

                List<String> bitrateListOfStrings = Arrays.asList(bitrateStringArray);

                int selectedItem = bitrateListOfStrings.indexOf(bitrateValue);

                listView.setItemChecked(selectedItem, true);

            } else if (key == "m4aBitrate") {
                // Check for String value in array.xml and get matched item index
                String bitrateValue = Settings.getAudioBitrate(context) + "";

                String[] bitrateStringArray = getResources().getStringArray(R.array.m4a_bitrate_values);

                List<String> bitrateListOfStrings = Arrays.asList(bitrateStringArray);

                int selectedItem = bitrateListOfStrings.indexOf(bitrateValue);

                listView.setItemChecked(selectedItem, true);

            } else if (key == "format"){
                int format = Settings.getAudioFormat(context);
                // Format values outside 1, 4 and 5 check the MP3 row.
                int itemIndex = 1;//MP3 as default
                switch(format){
                    case 1:
                        itemIndex = 0;//M4A
                        break;
                    case 4:
                        itemIndex = 1;//MP3
                        break;
                    case 5:
                        itemIndex = 2;//WAV
                        break;
                }
                listView.setItemChecked(itemIndex, true);
            }

            cancelButton.setOnClickListener(this);
            listView.setOnItemClickListener(this);

        }

        @Override
        public void onClick(View v) {
            // Cancel closes without changing any setting.
            if(v.getId() == R.id.dialog_menu_cancel_button){
                dismiss();
            }
        }
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            // Position indexes the arrays that built the list: channel rows are Mono then Stereo,
            // and each bitrate values array runs parallel to its entries array.
            if(key == "channel"){
                if(position == 0){
                    Settings.setStereoEnabled(context, false);
                    channelButton.setText("Mono");

                } else {
                    Settings.setStereoEnabled(context, true);
                    channelButton.setText("Stereo");
                }
            } else if (key == "mp3Bitrate") {

                String[] stringBitrateValuesArray = getResources().getStringArray(R.array.mp3_bitrate_values);
                String[] stringBitrateEntriesArray = getResources().getStringArray(R.array.mp3_bitrate_entries);

                // Store the selected bitrate value into preference
                Settings.setAudioBitrate(context, stringBitrateValuesArray[position]);

                // The entries array holds the label for the value just stored, e.g. a stored value
                // and its kbps text share one position.
                bitrateButton.setText(stringBitrateEntriesArray[position]);

            } else if (key == "m4aBitrate") {

                String[] stringBitrateValuesArray = getResources().getStringArray(R.array.m4a_bitrate_values);
                String[] stringBitrateEntriesArray = getResources().getStringArray(R.array.m4a_bitrate_entries);

                // Store the selected bitrate value into preference
                Settings.setAudioBitrate(context, stringBitrateValuesArray[position]);

                bitrateButton.setText(stringBitrateEntriesArray[position]);

            } else if(key == "format"){
                selectFormat(position);
            }

            // Format, bitrate and channels all change the remaining time, so the line is rebuilt
            // before closing.
            updateAvailableDuration();

            dismiss();
        }

        /**
         * Writes the format code as a string (1, 4 or 5) and relabels both buttons. M4A and MP3
         * reset the bitrate to the default; WAV shows "--".
         */
        private void selectFormat(int position){
            switch(position){
                case 0://M4A
                    Settings.setAudioFormat(context, "1");

                    formatButton.setText("M4A");
                    //Reset to Default for M4A
                    Settings.setAudioBitrate(context, getResources().getString(R.string.audio_bitrate_default));

                    bitrateButton.setText(getResources().getString(R.string.audio_bitrate_default_kbps));

                    ContentSelectionLogger.logContentSelected(context, "18", "M4A", "Audio Format");

                    break;
                case 1: //MP3
                    // Non-premium users picking MP3 get WAV instead: the dialog closes, case 2
                    // runs, then the upgrade dialog opens.
                    if(Settings.isPremiumSubscription(context) == true) {

                        Settings.setAudioFormat(context, "4");

                        formatButton.setText("MP3");
                        //Reset to Default for MP3
                        Settings.setAudioBitrate(context, getResources().getString(R.string.audio_bitrate_default));

                        bitrateButton.setText(getResources().getString(R.string.audio_bitrate_default_kbps));

                        ContentSelectionLogger.logContentSelected(context, "19", "MP3", "Audio Format");
                    } else {
                        //fall back to WAV
                        dismiss();
                        // Case 2 doesn't recurse, so this call returns after one step.
                        selectFormat(2);
                        ((MainActivity)context).showUpgradeDialog();
                    }


                    break;
                case 2: //WAV
                    Settings.setAudioFormat(context, "5");

                    formatButton.setText("WAV");
                    //WAV has no quality parameters
                    bitrateButton.setText("--");

                    ContentSelectionLogger.logContentSelected(context, "20", "WAV", "Audio Format");

                    break;
            }
        }
    }


    /**
     * Three icons: off when the adapter is missing or disabled, connected when a headset profile
     * is connected, otherwise on.
     */
    public void updateBluetoothIcon(){
        BluetoothAdapter mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();

        if(mBluetoothAdapter == null) {
            // Device does not support Bluetooth
            bluetoothButton.setImageResource(R.mipmap.bt_btn_off);

        } else {
            if(mBluetoothAdapter.isEnabled()){
                if(mBluetoothAdapter != null){
                    // Only the headset profile is checked; other connected Bluetooth devices still
                    // show the plain on icon.
                    int state = mBluetoothAdapter.getProfileConnectionState(BluetoothProfile.HEADSET);
                    if (BluetoothProfile.STATE_CONNECTED == state) {
                        bluetoothButton.setImageResource(R.mipmap.bt_headset_connected);
                    } else {
                        bluetoothButton.setImageResource(R.mipmap.bt_btn_on);
                    }
                }
            } else {
                bluetoothButton.setImageResource(R.mipmap.bt_btn_off);
            }
        }

    }

    @Override
    public void onPause() {
        // Stops plotting while the screen is hidden; onResume starts it again through initGraph.
        graphView.plotView.stop();
        super.onPause();
    }

    //******************** Gain SeekBar ***************************
    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        // Store value in SharedPreference
        android.content.SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(getActivity());
        // Saves every progress change, so the stored gain follows the thumb as the user drags.
        settings.edit().putInt("PREF_GAIN_KEY", progress).apply();

        // Maps progress onto the track width: width 400, thumb offset 20, progress 3 of max 6
        // gives (400 - 40) * 3 / 6 = 180 px.
        double length = (double) (seekBar.getWidth()-2*seekBar.getThumbOffset()) * progress / seekBar.getMax();
        int scrubberLeftPosition = (int)length;
        int paddingRight = seekBar.getThumbOffset() / 2;

        //Setting scrubbing value to follow Seek Bar
        float positionX = scrubberLeftPosition + seekBar.getX();
        // Adds the seek bar's own x and half the thumb offset: with x 16 the label sits at 180 +
        // 16 + 10 = 206.
        gainValueText.setX(positionX + paddingRight);

        //Setting String Value to show as we scrub
        String sentGainValue = "" + (progress-3);

        // Progress 5 shows "2x"; the gain button gets the same number below.
        gainValueText.setText(sentGainValue + "x");

        // Show current gain on button
        gainButton.setText("Gain: " + sentGainValue);
        // Logs the raw progress with a literal "-3", e.g. "5-3".
        Logger.log("gain", progress + "-3");

    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
        // The value label is visible only while the thumb is being dragged.
        gainValueText.setVisibility(View.VISIBLE);
    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
        gainValueText.setVisibility(View.INVISIBLE);

    }
}
