/*
 * Lists the audio recordings found in the save folder, newest first, and lets the user play,
 * rename, delete, upload or share them. onCreateView starts FileLoadTask, which fills four
 * parallel lists of names, dates, sizes and durations in the background. When it finishes, it
 * binds SessionAdapter and starts DurationLoadTask, which replaces each "--" duration with the
 * real one. Playback uses one MediaPlayer at a time, held in player, with a Timer that moves the
 * seek bar every second; stopPlayback runs before each new player so the old one is released. In
 * multi-choice mode the checked names collect in selectedFiles, which the action bar items, the
 * dialogs and the previous/next buttons all read.
 */
package com.galridor.fragments;

import android.app.Activity;
import android.app.Dialog;
import android.app.Fragment;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.media.MediaMetadataRetriever;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.method.ScrollingMovementMethod;
import android.view.ActionMode;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.FileProvider;

import com.galridor.audiorecorder.MainActivity;
import com.galridor.audiorecorder.R;
import com.galridor.util.Logger;
import com.galridor.util.RecordingUtils;
import com.galridor.util.Settings;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Comparator;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

/**
 * The fragment is its own listener for the transport buttons, the seek bar, row clicks and the
 * list's multi-choice mode, so each callback below branches on view ids or on state fields the
 * callbacks share.
 */
public final class PlaySessionFragment extends Fragment implements MediaPlayer.OnCompletionListener, View.OnClickListener, AbsListView.MultiChoiceModeListener, AdapterView.OnItemClickListener, AdapterView.OnItemLongClickListener, SeekBar.OnSeekBarChangeListener {

    SeekBar seekBar;

    ListView sessionsList;
    TextView fileNameText;

    /**
     * Drives the seek-bar updates for the current track; a new one is made on each play and
     * stopPlayback cancels it.
     */
    Timer timer;

    /**
     * previousButton and nextButton step through selectedFiles or, when nothing is checked,
     * through fileNames; backwardButton and forwardButton jump five seconds within the track.
     */
    ImageButton previousButton, backwardButton, playButton, forwardButton, nextButton;

    /**
     * Null whenever nothing is loaded, which the seek bar, skip buttons and timer task check
     * before touching it.
     */
    MediaPlayer player;

    SessionAdapter adapter;

    /**
     * Index of the current track: into selectedFiles while any rows are checked, otherwise into
     * fileNames; onItemClick sets it from fileNames, and opening or closing the action mode resets
     * it to 0.
     */
    int position = 0;

    /**
     * Parallel lists: entry i of each holds the name, date text, size text and duration text of
     * the same recording, so any insert or removal must hit all four at the same index.
     */
    ArrayList fileNames, fileDates, fileSizes, fileDurations;
    /**
     * File objects in load order, walked by DurationLoadTask, which matches each result back to a
     * row by file name.
     */
    List files;

    /**
     * Names of the checked rows in the order they were checked, one entry per checked row; emptied
     * when the action mode ends.
     */
    ArrayList<String> selectedFiles;

    /**
     * This is the list position of the one item left checked whenever exactly one is checked. It
     * stays -1 until that happens, and EditNameDialog uses it as an index into fileNames.
     */
    private int checkedPosition = -1;

    /**
     * The open action mode, kept so the rename and delete dialogs can finish it once they have
     * changed the list.
     */
    private ActionMode actionMode;
    /**
     * Kept so onStop can cancel the background duration reads.
     */
    private DurationLoadTask durationTask;

    public PlaySessionFragment() {
        // Required empty public constructor
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View viewPlaySessions = inflater.inflate(R.layout.fragment_play_session, container, false);

        sessionsList = viewPlaySessions.findViewById(R.id.playlist_sessions);
        seekBar = viewPlaySessions.findViewById(R.id.sessions_seekbar);
        // The previous and next buttons use the lend_ and fend_ ids, which onClick switches on.
        previousButton = viewPlaySessions.findViewById(R.id.lend_session_fragment);
        backwardButton = viewPlaySessions.findViewById(R.id.backward_session_fragment);
        playButton = viewPlaySessions.findViewById(R.id.play_session_fragment);
        forwardButton = viewPlaySessions.findViewById(R.id.forward_session_fragment);
        nextButton = viewPlaySessions.findViewById(R.id.fend_session_fragment);
        fileNameText = viewPlaySessions.findViewById(R.id.file_name_session_fragment);

        //Setting Choice Mode to MultiChoice Modal
        sessionsList.setChoiceMode(AbsListView.CHOICE_MODE_MULTIPLE_MODAL);

        //Setting TextView Empty
        fileNameText.setText("");

        //Creating Lists for Storing Files related items
        fileNames = new ArrayList();
        fileDates = new ArrayList();
        fileSizes = new ArrayList();
        fileDurations = new ArrayList();
        files = new ArrayList();
        selectedFiles = new ArrayList();

        // Runs on the thread pool executor instead of the default serial one, so it does not wait
        // behind other AsyncTasks; doInBackground ignores the empty string argument.
        new FileLoadTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, "");

        //OnClickListener for Music Control Buttons
        previousButton.setOnClickListener(PlaySessionFragment.this);
        backwardButton.setOnClickListener(PlaySessionFragment.this);
        playButton.setOnClickListener(PlaySessionFragment.this);
        forwardButton.setOnClickListener(PlaySessionFragment.this);
        nextButton.setOnClickListener(PlaySessionFragment.this);

        //MultiChoiceModeListener for MultiSelection in ListView
        sessionsList.setMultiChoiceModeListener(PlaySessionFragment.this);
        // The fragment handles the long click itself, but onItemLongClick only logs the position.
        sessionsList.setOnItemLongClickListener(PlaySessionFragment.this);
        sessionsList.setOnItemClickListener(PlaySessionFragment.this);

        //SeekbarListener for seekbar
        seekBar.setOnSeekBarChangeListener(this);

        return viewPlaySessions;
    }

    //Reads the duration of an audio file and formats it
    public static String readDuration(File audioFile) {
        // Reads the duration from the file's metadata without preparing a player.
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(audioFile.getAbsolutePath());
            // The duration comes back as a string of milliseconds. If the file cannot be read,
            // setDataSource throws; if the value is null, parseLong throws. Either exception
            // reaches the caller, and DurationLoadTask catches it as a RuntimeException.
            long millSecond = Long.parseLong(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION));
            return RecordingUtils.formatDuration(millSecond);
        } finally {
            // release runs whether reading succeeded or threw; its checked IOException is only
            // printed, so any exception from the read still propagates.
            try {
                retriever.release();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    //Seekbar Listener for Moving forward or back music
    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        // Checking fromUser stops the timer's own setProgress calls from seeking the player.
        // Progress is in milliseconds, because setMax is given the track duration.
        if(player != null && fromUser) {
            player.seekTo(progress);
        }
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {

    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {

    }

    //Setting Listener for ListView Items to be clicked
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // The name is read from the clicked row's text view and resolved inside the save folder.
        String name = ((TextView)view.findViewById(R.id.listview_session_name)).getText().toString();
        File audioFile = new File(Settings.getSaveAudioPath(getActivity()), name);
        Activity activity = getActivity();
        String path = audioFile.getAbsolutePath();
        try {
            // Releases any earlier player and cancels its timer first, so two tracks never play at
            // once.
            stopPlayback();

            // MediaPlayer.create returns null when the file cannot be prepared; the next call then
            // throws NullPointerException, which the catch below turns into a toast.
            player = MediaPlayer.create(activity, Uri.parse(path));
            // Unlike the listener in playFile, this one only stops, so a track started by tapping
            // a row does not advance to another.
            player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                @Override
                public void onCompletion(MediaPlayer mediaPlayer) {
                    stopPlayback();
                }
            });

            player.start();

            setPlayTag("pause");
            playButton.setImageResource(R.mipmap.inner_pause);

            fileNameText.setText(name);

            seekBar.setProgress(0);
            // The seek bar range is the track length in milliseconds, so progress values pass
            // straight to seekTo.
            seekBar.setMax(player.getDuration());

            timer = new Timer();
            // Fires at once and then every 1000 ms on the timer's own thread. Once the position
            // reaches the duration, or player is null, it resets the bar and cancels itself.
            timer.scheduleAtFixedRate(new TimerTask() {
                @Override
                public void run() {
                    try {
                        if (player != null && player.getCurrentPosition() < player.getDuration()) {
                            seekBar.setProgress(player.getCurrentPosition());
                        } else {
                            seekBar.setProgress(0);
                            timer.cancel();
                        }
                    } catch (IllegalStateException | NullPointerException e) {
                        Logger.log("Exception", "Illegal State Exception");
                    }
                }
            }, 0, 1000);
        } catch (NullPointerException nullPtrEx) {
            Logger.logError("Play media files", "Null pointer exception");
            Toast.makeText(getActivity(), "Unable to play audio of " + name, Toast.LENGTH_SHORT).show();
        }

        // Runs even if playback failed, so previous/next with nothing checked step from the tapped
        // row; tapping the third row sets position to 2.
        this.position = fileNames.indexOf(name.toString());
    }

    /**
     * Only logs; returning true reports the long click as handled.
     */
    @Override
    public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
        Logger.log("Position", String.valueOf(position));
        return true;
    }

    //Updating the selection when ListView items are checked or unchecked
    @Override
    public void onItemCheckedStateChanged(ActionMode mode, int position, long id, boolean checked) {
        Logger.log("Position and id", position + " " + id);
        // A fresh row view is built here and used only to read the row's name text.
        View convertView = adapter.getView(position, null, sessionsList);
        TextView nameTextView = convertView.findViewById(R.id.listview_session_name);

        convertView.setSelected(true);

        //Checking number of items selected in ListView
        int checkCount = sessionsList.getCheckedItemCount();

        //Setting the items Selected text
        mode.setTitle(checkCount + " Selected");

        //Enabling and Disabling Options according to the number of Selected Items in Listview
        if(checkCount > 1) {
            // With more than one row checked the edit item is hidden, since a rename works on a
            // single file.
            mode.getMenu().findItem(R.id.edit_menu_actionbar).setVisible(false);
        }
        else if(checkCount == 1) {
            mode.getMenu().findItem(R.id.edit_menu_actionbar).setVisible(true);
            // An unchecked row can stay in the checked array as false, so the first true value is
            // found and its key taken. For example, rows 1 and 4 checked, then 1 unchecked, gives
            // entries {1:false, 4:true} and checkedPosition 4.
            checkedPosition = sessionsList.getCheckedItemPositions().keyAt(sessionsList.getCheckedItemPositions().indexOfValue(true));
        }
        else if(checkCount == 0) {
            // Unchecking the last row ends the mode, which runs onDestroyActionMode and empties
            // selectedFiles.
            mode.finish();
        }

        //Highlighting Items Checked and Adding and Removing in ArrayList accordingly
        if(checked == false) {
            // remove(Object) drops one matching name, keeping one entry per checked row.
            selectedFiles.remove(nameTextView.getText().toString());
        }
        else {
            selectedFiles.add(nameTextView.getText().toString());
            convertView.setSelected(true);
        }

        //notifying the adapter for UI update
        adapter.notifyDataSetChanged();

        Logger.log("Check Files", selectedFiles.toString());

        Logger.log("CheckedItems", "" + sessionsList.getCheckedItemCount());
    }

    @Override
    public boolean onCreateActionMode(ActionMode mode, Menu menu) {
        // Stored so EditNameDialog and DeleteFilesDialog can finish the mode after they change the
        // list.
        this.actionMode = mode;

        // Restarts the track index so previous, next and auto-advance use selectedFiles from its
        // first entry while the mode is open.
        position = 0;

        MenuInflater inflater = mode.getMenuInflater();
        inflater.inflate(R.menu.actionbar_menu, menu);

        return true;
    }

    @Override
    public boolean onPrepareActionMode(ActionMode mode, Menu menu) {

        // Runs when the mode is shown or invalidated; it only sets how each item appears, and
        // returning true reports the menu as updated.
        menu.findItem(R.id.play_menu_actionbar).setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        menu.findItem(R.id.edit_menu_actionbar).setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        menu.findItem(R.id.delete_menu_actionbar).setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        menu.findItem(R.id.dropbox_menu_actionbar).setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        menu.findItem(R.id.share_menu_actionbar).setShowAsAction(MenuItem.SHOW_AS_ACTION_COLLAPSE_ACTION_VIEW);

        return true;
    }

    @Override
    public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
        // Every branch falls through to return false. The mode stays open after any item, and only
        // the rename and delete dialogs finish it.
        int itemId = item.getItemId();
        if (itemId == R.id.play_menu_actionbar) {
            Logger.log("Actionbar", "Play");
            // Plays the first checked file; playFile's completion listener then advances through
            // the rest of selectedFiles.
            File audioFile = new File(Settings.getSaveAudioPath(getActivity()), selectedFiles.get(0).toString());
            playFile(getActivity(), audioFile.getAbsolutePath(), selectedFiles.get(0).toString());
        } else if (itemId == R.id.edit_menu_actionbar) {
            Logger.log("Actionbar", "Edit");
            // The name is split four characters from the end, which fits the ".m4a", ".wav" and
            // ".mp3" names that loadFileInfo admits: "talk.m4a" becomes "talk" and ".m4a".
            // checkedPosition tells the dialog which fileNames entry to replace.
            EditNameDialog editNameDialog = new EditNameDialog(getActivity(), new File(Settings.getSaveAudioPath(getActivity())), selectedFiles.get(0).toString().substring(0, selectedFiles.get(0).toString().length() - 4), selectedFiles.get(0).toString().substring(selectedFiles.get(0).toString().length() - 4), "Edit Name", checkedPosition);
            editNameDialog.show();
        } else if (itemId == R.id.delete_menu_actionbar) {
            Logger.log("Actionbar", "Delete");
            // The dialog gets the selectedFiles list itself and deletes by the names in it.
            DeleteFilesDialog deleteFiles = new DeleteFilesDialog(getActivity(), selectedFiles, "Delete Recording", "selected files");
            deleteFiles.show();
        } else if (itemId == R.id.dropbox_menu_actionbar) {
            Logger.log("Actionbar", "Upload to Dropbox");
            // An upload needs both a premium subscription and a linked account; otherwise the user
            // is sent to the upgrade dialog or to the upload settings screen.
            if (Settings.isPremiumSubscription(getActivity())) {
                if(Settings.isDropboxLinked(getActivity())) {
                    for(String name : selectedFiles) {
                        // One upload is started for each checked name, using its path in the save
                        // folder.
                        RecordingUtils.startDropboxUpload(getActivity(), Settings.getSaveAudioPath(getActivity()) + "/" + name);
                    }
                } else {
                    Toast.makeText(getActivity(), "Your account is not connected with Dropbox", Toast.LENGTH_SHORT).show();
                    ((MainActivity) getActivity()).showFragment(new UploadSettingsFragment(), "com.galridor.fragments.FragmentUploadSettings");
                }
            } else {
                ((MainActivity) getActivity()).showUpgradeDialog();
            }
        } else if (itemId == R.id.share_menu_actionbar) {
            Logger.log("Actionbar", "Share");
            Intent shareIntent = new Intent();
            // ACTION_SEND_MULTIPLE with EXTRA_STREAM carries every checked file, each as a
            // FileProvider content URI under the given authority rather than a raw file path.
            shareIntent.setAction(Intent.ACTION_SEND_MULTIPLE);
            shareIntent.putExtra(Intent.EXTRA_SUBJECT, "Here are some files.");
            shareIntent.setType("audio/*");
            // This local list hides the files field inside this branch.
            ArrayList<Uri> files = new ArrayList<>();

            for (String path : selectedFiles) {
                File file = new File(Settings.getSaveAudioPath(getActivity()), path);
                Uri uri = FileProvider.getUriForFile(getActivity(), "com.galridor.audiorecorder.provider", file);
                files.add(uri);
            }
            shareIntent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, files);
            startActivity(shareIntent);
        }
        return false;
    }

    @Override
    public void onDestroyActionMode(ActionMode mode) {
        // Once the mode ends with nothing checked, play does nothing and previous/next fall back
        // to fileNames; position restarts at 0.
        selectedFiles.clear();
        position = 0;
    }

    //Adapter for showing files in a particular format inside the ListView
    public final class SessionAdapter extends ArrayAdapter {

        /**
         * These point at the views of the row built most recently and are reassigned on every
         * getView.
         */
        TextView nameText, timeText, dateText, sizeText;
        ImageView formatIcon;
        boolean highlighted = false;

        /**
         * Backed by the fragment's fileNames list, so changes to that list show after
         * notifyDataSetChanged; the other three lists are read at the same position.
         */
        public SessionAdapter(ArrayList fileNames) {
            super(getActivity().getApplicationContext(), R.layout.listview_sessions, fileNames);
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            LayoutInflater inflater = (LayoutInflater)
                    getActivity().getApplicationContext()
                            .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            // A new row is inflated on every call and the recycled convertView is not reused, so
            // each row's background and texts are set fresh.
            convertView = inflater.inflate(R.layout.listview_sessions, parent, false);

            convertView.setBackground(getResources().getDrawable(R.drawable.row_bg_sessions));

            // Checked rows get the bg_color drawable. This is the visible selection, redrawn
            // whenever onItemCheckedStateChanged calls notifyDataSetChanged.
            if(sessionsList.isItemChecked(position)) {
                convertView.setBackground(getResources().getDrawable(R.drawable.bg_color));
            } else {
                convertView.setBackgroundColor(Color.TRANSPARENT);
            }

            nameText = convertView.findViewById(R.id.listview_session_name);
            timeText = convertView.findViewById(R.id.listview_session_time);
            dateText = convertView.findViewById(R.id.listview_session_date);
            sizeText = convertView.findViewById(R.id.listview_session_size);
            formatIcon = convertView.findViewById(R.id.listview_session_format_icon);

            // All four lists are read at the same index, so they must be equal in length for every
            // row the adapter shows.
            nameText.setText(fileNames.get(position).toString());
            dateText.setText(fileDates.get(position).toString());
            sizeText.setText(fileSizes.get(position).toString());
            timeText.setText(fileDurations.get(position).toString());

            int recNameLength  = nameText.getText().toString().length();
            // The last four characters choose the icon: "note.wav" gives ".wav". Any other ending
            // sets no icon.
            String nameExtension = nameText.getText().toString().substring(recNameLength - 4, nameText.getText().toString().length());

            if (nameExtension.equals(".mp3")){
                formatIcon.setImageResource(R.mipmap.mp3_icon);
            } else if (nameExtension.equals(".m4a")) {
                formatIcon.setImageResource(R.mipmap.m4a_icon);
            } else if (nameExtension.equals(".wav")) {
                formatIcon.setImageResource(R.mipmap.wav_icon);
            }

            return convertView;
        }
    }

    //Listener for completion of Audio Playback
    @Override
    public void onCompletion(MediaPlayer mp) {
        // Releases the player and resets the controls, the same as the completion listener in
        // onItemClick.
        stopPlayback();
    }

    //Dialog to edit name of the recording
    public final class EditNameDialog extends Dialog implements android.view.View.OnClickListener {
        public Activity activity;
        Button saveButton, cancelButton;
        EditText nameEditText;
        TextView titleText;
        File directory, targetFile;
        String originalName, extension;
        String title;
        /**
         * Index in fileNames to overwrite, taken from checkedPosition.
         */
        int position;

        /**
         * name is the base name without the extension; the caller splits the two.
         */
        public EditNameDialog(Activity activity, File directory, String name, String extension, String title, int position) {
            super(activity);
            this.activity = activity;
            this.directory = directory;
            this.originalName = name;
            this.extension = extension;
            this.title = title;
            this.position = position;
        }

        @Override
        protected void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            // Must come before setContentView, since a window feature can only be requested before
            // content is set.
            requestWindowFeature(Window.FEATURE_NO_TITLE);
            setContentView(R.layout.save);

            // Fills the screen width, with the height fitting the content.
            getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);

            saveButton = findViewById(R.id.btn_save);
            cancelButton = findViewById(R.id.btn_discard);
            nameEditText = findViewById(R.id.paragraph_textview);
            titleText = findViewById(R.id.dialog_title);

            titleText.setText(title);

            nameEditText.setHint("Recording Name");
            // Prefilled with the current base name, so only that part is edited and the extension
            // cannot change.
            nameEditText.setText(originalName);

            // The current file, rebuilt from the base name plus the extension.
            targetFile = new File(directory, originalName + extension);

            cancelButton.setText("Cancel");

            //OnClickListener for the Dialog Buttons
            saveButton.setOnClickListener(this);
            cancelButton.setOnClickListener(this);
        }

        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.btn_save:

                    String renametext = nameEditText.getText().toString();

                    // The extension is kept: editing "talk" to "talk2" with ".m4a" targets
                    // "talk2.m4a".
                    File replaceTargetFile = new File(directory.getPath(), renametext + extension);

                    // An existing file blocks the rename and the dialog stays open. Saving the
                    // name unchanged also lands here, because the file itself exists.
                    if (replaceTargetFile.exists()) {
                        Toast.makeText(getContext(), "File Already Exist", Toast.LENGTH_SHORT).show();
                    } else {
                        // Releases the player before the file on disk is renamed.
                        stopPlayback();
                        targetFile.renameTo(replaceTargetFile);
                        // Only the name at position changes; the date, size and duration entries
                        // still describe the same recording.
                        fileNames.remove(position);
                        fileNames.add(position, renametext.toString() + extension);
                        adapter.notifyDataSetChanged();
                        dismiss();
                        // Clearing the choices and finishing the mode empty selectedFiles through
                        // onDestroyActionMode.
                        sessionsList.clearChoices();
                        if (actionMode != null) {
                            actionMode.finish();
                        }
                    }
                    break;
                case R.id.btn_discard:
                    dismiss();
                    break;
            }
        }
    }

    //Background Task to Load audiofiles
    final class FileLoadTask extends AsyncTask {
        /**
         * Built when the task is constructed in onCreateView, using the fragment's activity.
         */
        ProgressDialog progressDialog = new ProgressDialog(getActivity());
        @Override
        protected Object doInBackground(Object[] params) {
            // Fills the shared lists off the UI thread. The adapter is not attached until
            // onPostExecute, so the list never reads them while they grow.
            return loadFileInfo();
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            progressDialog.setMessage("Loading Recordings...");
            progressDialog.setIndeterminate(false);
            progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            progressDialog.setCancelable(false);

            // The dialog is not shown if the activity is already finishing.
            if (!getActivity().isFinishing()) {
                progressDialog.show();
            }
        }

        @Override
        protected void onPostExecute(Object o) {
            progressDialog.dismiss();

            //Creating Adapter and Setting to ListView
            adapter = new SessionAdapter(fileNames);
            sessionsList.setAdapter(adapter);
            adapter.notifyDataSetChanged();

            // Durations load only after the rows exist, since DurationLoadTask writes them into
            // fileDurations by row.
            durationTask = new DurationLoadTask();
            durationTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, "");
        }

        private String loadFileInfo() {
            // listFiles returns null when the folder is missing or unreadable; Arrays.sort then
            // throws NullPointerException, and the load ends with empty lists.
            File[] fileList = new File(Settings.getSaveAudioPath(getActivity())).listFiles();

            try {
                Arrays.sort(fileList, new Comparator() {
                    @Override
                    public int compare(Object file1, Object file2) {
                        // A larger lastModified returns -1, so newer files sort first: files
                        // modified at 200 and 100 ms come out as 200, then 100.
                        if (((File) file1).lastModified() > ((File) file2).lastModified())
                            return -1;
                        else if (((File) file1).lastModified() < ((File) file2).lastModified())
                            return 1;
                        else
                            return 0;
                    }
                });
            } catch (final NullPointerException exc) {
                Logger.logError("Exception", exc.getMessage());
                return null;
            }

            for (File file : fileList) {
                // The test uses contains, not endsWith, so a name holding one of these strings
                // anywhere is listed. Each match adds one entry to all four lists and to files,
                // keeping indices aligned.
                if (file.getName().contains(".m4a") || file.getName().contains(".wav") || file.getName().contains(".mp3")) {
                    files.add(file);
                    // "--" is the placeholder that DurationLoadTask later replaces.
                    fileDurations.add("--");
                    fileNames.add(file.getName());

                    long fileDate = file.lastModified();

                    Calendar cal = Calendar.getInstance();
                    cal.setTimeInMillis(fileDate);
                    // Uses a 12-hour clock with AM/PM, in the default locale and time zone.
                    String dateString = new SimpleDateFormat("dd/MM/yyyy hh:mm a").format(cal.getTime());

                    fileDates.add(dateString);

                    long fileSizeInBytes = file.length();
                    String fileSize;

                    if (fileSizeInBytes < 1000) {
                        fileSize = fileSizeInBytes + " B";
                    } else {
                        // exp is the power of 1000 the size reaches. For 2,500,000 bytes the log
                        // ratio is about 2.13, so exp is 2, the prefix is 'M', and 2500000/1000^2
                        // prints "2.5 MB". Sizes under 1000 skip this branch, where exp would be 0
                        // and charAt(-1) would throw.
                        int exp = (int) (Math.log(fileSizeInBytes) / Math.log(1000));
                        String pre = (String.valueOf("") + "kMGTPE".charAt(exp - 1));
                        fileSize = String.format("%.1f %sB", (fileSizeInBytes / Math.pow(1000, exp)), pre);
                    }

                    fileSizes.add(fileSize);
                }
            }
            return null;
        }
    }

    //Background Task to read the durations of the loaded audiofiles
    final class DurationLoadTask extends AsyncTask {

        @Override
        protected Object doInBackground(Object[] params) {
            return loadDurations();
        }

        @Override
        protected void onPostExecute(Object o) {
            super.onPostExecute(o);
            // One final redraw after every duration has been published.
            adapter.notifyDataSetChanged();
        }

        @Override
        protected void onProgressUpdate(Object[] values) {
            super.onProgressUpdate(values);
            // The rows may have been renamed or deleted meanwhile, so the file's row is found by
            // its name on the UI thread.
            int row = fileNames.indexOf(((File) values[0]).getName());
            if (row >= 0) {
                fileDurations.set(row, values[1]);
            }
            // Redraws so the new duration shows in its row straight away.
            adapter.notifyDataSetChanged();
        }

        private String loadDurations() {
            Logger.log("Media File Size", "" + files.size());
            // The loop locks the task itself while it reads the durations on the background
            // thread.
            synchronized (this) {
                // Works through files in load order, newest first, so the top rows fill in first.
                for (int i = 0; i < files.size(); i++) {
                    try {
                        // Each duration is handed to the UI thread, which puts it in place of its
                        // row's "--" placeholder. A failed read leaves the placeholder.
                        publishProgress(files.get(i), readDuration((File) files.get(i)));
                    } catch (final RuntimeException runtimeException) {
                        runtimeException.printStackTrace();
                        publishProgress(files.get(i), "--");
                    }
                }
            }
            return null;
        }
    }

    //Dialog to confirm deleting the selected recordings
    final class DeleteFilesDialog extends Dialog implements android.view.View.OnClickListener {
        public Context context;
        Button deleteButton, cancelButton;
        TextView titleText;
        TextView namesText;
        /**
         * Holds the fragment's selectedFiles list itself. It hides the fragment's fileNames, which
         * is reached below as PlaySessionFragment.this.fileNames.
         */
        ArrayList<String> fileNames;
        String title, message;

        public DeleteFilesDialog(Context context, ArrayList<String> fileNames, String title, String message) {
            super(context);
            this.context = context;
            this.fileNames = fileNames;
            this.title = title;
            this.message = message;
        }

        @Override
        protected void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            requestWindowFeature(Window.FEATURE_NO_TITLE);
            setContentView(R.layout.delete_file_dialog_layout);

            getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);

            deleteButton = findViewById(R.id.btn_delete_dialog);
            cancelButton = findViewById(R.id.btn_cancel_delete_dialog);
            titleText = findViewById(R.id.dialog_delete_file_title);
            namesText = findViewById(R.id.dialog_delete_recording_name);

            // Lets the names text scroll when many files are listed.
            namesText.setMovementMethod(new ScrollingMovementMethod());

            titleText.setText(title);
            // Appends the names in List.toString form, such as "[a.m4a, b.wav]".
            namesText.append("\n" + selectedFiles);

            deleteButton.setOnClickListener(this);
            cancelButton.setOnClickListener(this);
        }

        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.btn_cancel_delete_dialog:
                    dismiss();
                    break;
                case R.id.btn_delete_dialog:
                    for (int i = 0; i < fileNames.size(); i++) {
                        File file = new File(Settings.getSaveAudioPath(getContext()), fileNames.get(i));
                        // Each name is looked up by value and removed at that index from all four
                        // of the fragment's lists, so the rows stay aligned; files keeps its
                        // entries.
                        int pos = PlaySessionFragment.this.fileNames.indexOf(fileNames.get(i));
                        PlaySessionFragment.this.fileNames.remove(pos);
                        PlaySessionFragment.this.fileDates.remove(pos);
                        PlaySessionFragment.this.fileSizes.remove(pos);
                        PlaySessionFragment.this.fileDurations.remove(pos);
                        // The row is dropped first, so a file already gone from disk still loses
                        // its row.
                        if (file.exists()) {
                            file.delete();
                        }
                    }
                    dismiss();
                    adapter.notifyDataSetChanged();
                    // Finishing the mode runs onDestroyActionMode, which empties selectedFiles.
                    // That is the same list the loop above walked, so this has to come after the
                    // loop.
                    if (actionMode != null) {
                        actionMode.finish();
                    }
                    break;
            }
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.play_session_fragment:
                // The tag holds the button's state: "start" when nothing is loaded, "pause" while
                // playing and "resume" while paused.
                if (playButton.getTag().equals("start")) {

                    // From "start", only checked files can be played; with none checked the button
                    // does nothing.
                    if (selectedFiles.size() > 0) {
                        String name = selectedFiles.get(0).toString();
                        File audioFile = new File(Settings.getSaveAudioPath(getActivity()), name);
                        playFile(getActivity(), audioFile.getAbsolutePath(), name);
                    }

                } else if (playButton.getTag().equals("pause")) {
                    if (player != null) {
                        player.pause();
                        playButton.setImageResource(R.mipmap.inner_play);
                        setPlayTag("resume");
                    }
                } else if (playButton.getTag().equals("resume")) {
                    if (player != null) {
                        player.start();
                        playButton.setImageResource(R.mipmap.inner_pause);
                        setPlayTag("pause");
                    }
                }
                break;
            case R.id.lend_session_fragment:
                if (selectedFiles.size() > 0) {
                    // Previous on the first entry replays it instead of wrapping round, so at
                    // position 0 selectedFiles.get(0) restarts.
                    if (position == 0) {
                        position = 0;
                        String name = selectedFiles.get(position).toString();
                        File audioFile = new File(Settings.getSaveAudioPath(getActivity()), name);
                        playFile(getActivity(), audioFile.getAbsolutePath(), name);
                    } else {
                        position--;
                        String name = selectedFiles.get(position).toString();
                        File audioFile = new File(Settings.getSaveAudioPath(getActivity()), name);
                        playFile(getActivity(), audioFile.getAbsolutePath(), name);
                    }
                } else {
                    // With nothing checked, previous and next act only once something is loaded,
                    // then step through fileNames from the position onItemClick stored.
                    if (!playButton.getTag().equals("start")) {
                        if (position == 0) {
                            position = 0;
                            String name = fileNames.get(position).toString();
                            File audioFile = new File(Settings.getSaveAudioPath(getActivity()), name);
                            playFile(getActivity(), audioFile.getAbsolutePath(), name);
                        } else {
                            position--;
                            String name = fileNames.get(position).toString();
                            File audioFile = new File(Settings.getSaveAudioPath(getActivity()), name);
                            playFile(getActivity(), audioFile.getAbsolutePath(), name);
                        }
                    }
                }
                break;
            case R.id.backward_session_fragment:
                if (player != null) {
                    // Backward jumps 5000 ms only when at least that much has played; nearer the
                    // start it does nothing.
                    if (player.getCurrentPosition() >= 5000) {
                        player.seekTo(player.getCurrentPosition() - 5000);
                    }
                }
                break;
            case R.id.forward_session_fragment:
                if (player != null) {
                    // Forward needs at least 5000 ms left, so at 58 s into a 60 s track it does
                    // nothing.
                    if (player.getDuration() - player.getCurrentPosition() >= 5000) {
                        player.seekTo(player.getCurrentPosition() + 5000);
                    }
                }
                break;
            case R.id.fend_session_fragment:
                if (selectedFiles.size() > 0) {
                    // Next wraps from the last entry to the first: with three checked files,
                    // position 2 goes to 0.
                    if (position < selectedFiles.size() - 1) {
                        position++;
                        String name = selectedFiles.get(position).toString();
                        File audioFile = new File(Settings.getSaveAudioPath(getActivity()), name);
                        playFile(getActivity(), audioFile.getAbsolutePath(), name);
                    } else {
                        position = 0;
                        String name = selectedFiles.get(position).toString();
                        File audioFile = new File(Settings.getSaveAudioPath(getActivity()), name);
                        playFile(getActivity(), audioFile.getAbsolutePath(), name);
                    }
                } else {
                    if (!playButton.getTag().equals("start")) {
                        if (position < fileNames.size() - 1) {
                            position++;
                            String name = fileNames.get(position).toString();
                            File audioFile = new File(Settings.getSaveAudioPath(getActivity()), name);
                            playFile(getActivity(), audioFile.getAbsolutePath(), name);
                        } else {
                            position = 0;
                            String name = fileNames.get(position).toString();
                            File audioFile = new File(Settings.getSaveAudioPath(getActivity()), name);
                            playFile(getActivity(), audioFile.getAbsolutePath(), name);
                        }
                    }
                }
                break;
        }
    }

    public void playFile(Context context, String uri, String name) {
        try {
            stopPlayback();

            player = MediaPlayer.create(context, Uri.parse(uri));
            player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                @Override
                public void onCompletion(MediaPlayer mediaPlayer) {
                    // The old player is released before the next one is created.
                    stopPlayback();
                    // After a track ends, the next checked file plays; after the last one,
                    // position returns to 0 and playback stops. With nothing checked, size minus 1
                    // is -1, no branch matches, and playback just stops.
                    if (position == selectedFiles.size() - 1) {
                        position = 0;
                    } else if (position < selectedFiles.size() - 1) {
                        position = position + 1;
                        File file = new File(Settings.getSaveAudioPath(getActivity()), selectedFiles.get(position).toString());
                        playFile(getActivity(), file.getAbsolutePath(), selectedFiles.get(position).toString());
                    }
                }
            });

            player.start();

            setPlayTag("pause");
            playButton.setImageResource(R.mipmap.inner_pause);

            fileNameText.setText(name);

            seekBar.setProgress(0);
            seekBar.setMax(player.getDuration());

            // A new timer for each track; stopPlayback cancelled the previous one.
            timer = new Timer();
            timer.scheduleAtFixedRate(new TimerTask() {
                @Override
                public void run() {
                    try {
                        if (player != null && player.getCurrentPosition() < player.getDuration()) {
                            seekBar.setProgress(player.getCurrentPosition());
                        } else {
                            seekBar.setProgress(0);
                            timer.cancel();
                        }
                    } catch (IllegalStateException | NullPointerException e) {
                        Logger.log("Exception", "Illegal State Exception");
                    }
                }
            }, 0, 1000);
        } catch (NullPointerException nullPtrEx) {
            Logger.logError("Play media files", "Null pointer exception");
            Toast.makeText(getActivity(), "Unable to play audio of " + name, Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    public void onPause() {
        // Playback stops whenever the fragment leaves the foreground.
        stopPlayback();
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        getActivity().setTitle(getResources().getString(R.string.recordings).toUpperCase());
        ((MainActivity) getActivity()).trackScreen("com.galridor.fragments.FragmentPlaySession");
    }

    @Override
    public void onStop() {
        // cancel(true) interrupts the duration reads; once cancelled, later publishProgress calls
        // are not delivered and onPostExecute does not run.
        if (null != durationTask)
            durationTask.cancel(true);
        super.onStop();
    }

    /**
     * Returns the controls to the "start" state, which onClick checks before previous/next will
     * step through fileNames.
     */
    public void stopPlayback() {
        // The timer of the file played before ends with it.
        if (timer != null) {
            timer.cancel();
        }
        if (player != null) {
            player.release();
            player = null;
        }
        setPlayTag("start");
        playButton.setImageResource(R.mipmap.inner_play);
        fileNameText.setText("");
    }

    private void setPlayTag(String tag) {
        // The tag string is the play button's state, which onClick compares against.
        playButton.setTag(tag);
    }
}
