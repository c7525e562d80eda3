/*
 * Shows a dialog that lets the user rename a just-saved recording file inside its directory, then
 * passes the final path to the Dropbox upload when Settings enables uploading new recordings. The
 * caller supplies the directory, the file's current base name, its extension and a title. onCreate
 * fills the name field with the base name and records the file as originalFile. onClick then
 * either renames the file, refuses a name that is already taken, or keeps the file as it is.
 */
package com.galridor.fragments;

import android.app.Activity;
import android.app.Dialog;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.galridor.audiorecorder.R;
import com.galridor.util.RecordingUtils;
import com.galridor.util.Settings;

import java.io.File;

public final class SaveRecordingDialog extends Dialog implements
        android.view.View.OnClickListener {

    public Activity activity;
    Button saveButton, discardButton;
    EditText nameEditText;
    TextView titleView;
    String title;

    File directory;
    String defaultName;
    String extension;

    /**
     * The file as it exists on disk before any rename; it is built in onCreate, so onClick depends
     * on onCreate having run.
     */
    File originalFile;

    /**
     * Only stores its arguments; the views and originalFile are set up in onCreate when the dialog
     * is first shown.
     */
    public SaveRecordingDialog(Activity a, File directory, String defaultName, String extension, String title) {
        super(a);
        this.activity = a;
        this.directory = directory;
        this.defaultName = defaultName;
        this.extension = extension;
        this.title = title;
    }

    @Override
    protected final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.save);
        getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        saveButton = findViewById(R.id.btn_save);
        discardButton = findViewById(R.id.btn_discard);
        nameEditText = findViewById(R.id.paragraph_textview);
        titleView = findViewById(R.id.dialog_title);

        // Setting texts
        titleView.setText(title);
        nameEditText.setHint("Recording Name");
        nameEditText.setText(defaultName);
        // Example: directory recs, defaultName rec1 and extension .m4a give recs/rec1.m4a.
        originalFile = new File(directory, defaultName + extension);
        discardButton.setText("Cancel");

        saveButton.setOnClickListener(this);
        discardButton.setOnClickListener(this);
    }

    @Override
    public final void onClick(View view) {
        switch (view.getId()) {
            case R.id.btn_save:
                String fileName = nameEditText.getText().toString();

                // The extension is always appended, so the user edits only the base name; an empty
                // field gives a name made of the extension alone.
                File saveFile = new File(directory.getPath(), fileName + extension);
                if (saveFile.exists()) {
                    // An existing file with the original name means the user kept the default
                    // name, so nothing is renamed and the original path is uploaded. Any other
                    // existing name is rejected, and the dialog stays open for another choice.
                    if (originalFile.getName().equals(saveFile.getName())) {
                        dismiss();

                        if (Settings.isDropboxUploadNewRecordings(activity.getApplicationContext())) {
                            RecordingUtils.startDropboxUpload(activity.getApplicationContext(), originalFile.toString());
                        }
                    } else {
                        Toast.makeText(getContext(), "File Already Exist", Toast.LENGTH_SHORT).show();
                    }
                } else {
                    // The file is renamed before the upload so that the upload gets the new path.
                    // A refused name keeps the dialog open.
                    if (!originalFile.renameTo(saveFile)) {
                        Toast.makeText(getContext(), "File could not be renamed", Toast.LENGTH_SHORT).show();
                        break;
                    }
                    // Dismissed only after a successful rename. Example: typing meeting turns
                    // rec1.m4a into meeting.m4a, and the upload gets that new path.
                    dismiss();

                    if (Settings.isDropboxUploadNewRecordings(activity.getApplicationContext())) {
                        RecordingUtils.startDropboxUpload(activity.getApplicationContext(), saveFile.toString());
                    }
                }

                break;
            case R.id.btn_discard:
                // Cancel closes the dialog without renaming and does not delete the file.
                dismiss();

                // The recording is kept under its default name and uploaded if enabled
                if (Settings.isDropboxUploadNewRecordings(activity.getApplicationContext())) {
                    RecordingUtils.startDropboxUpload(activity.getApplicationContext(), originalFile.toString());
                }
            default:
                break;
        }
    }
}
