/*
 * Lets the user browse folders under external storage and pick one as the save location for
 * recordings. The shared entries list backs DirectoryAdapter. onCreateView, row clicks, the back
 * key and the new-folder dialog each move or reread currentDir, refill entries with the non-file
 * children and set the adapter again so the list redraws. OK saves currentDir's path, Default
 * saves RecordingUtils.RECORDINGS_DIR, and OK, Default, Cancel and back at the root each return to
 * GeneralSettingsFragment.
 */
package com.galridor.fragments;

import android.app.Activity;
import android.app.Dialog;
import android.app.Fragment;
import android.content.Context;
import android.os.Bundle;
import android.os.Environment;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.galridor.audiorecorder.MainActivity;
import com.galridor.audiorecorder.R;
import com.galridor.util.Logger;
import com.galridor.util.RecordingUtils;
import com.galridor.util.Settings;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;

/**
 * The suppression covers the raw ArrayAdapter and Comparator types used below.
 */
@SuppressWarnings("unchecked")
public final class DirectoryFragment extends Fragment implements View.OnClickListener,AdapterView.OnItemClickListener {

    ListView listView;
    Button defaultButton,okButton,newFolderButton,cancelButton;
    /**
     * Folder names currently shown, in row order; onItemClick uses the row position as an index
     * into it.
     */
    ArrayList<String> entries;
    DirectoryAdapter adapter;
    /**
     * Folder being browsed; starts at the external storage root and is changed by row clicks and
     * the back key.
     */
    File currentDir;
    CreateDirectoryDialog createDialog;

    public DirectoryFragment() {

    }

    @Override
    public final View onCreateView(LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {

        View rootView = inflater.inflate(R.layout.fragment_directory, container, false);
        entries = new ArrayList<>();
        adapter = new DirectoryAdapter(entries);
        // Created once per view and reused each time New Folder is tapped.
        createDialog = new CreateDirectoryDialog(getActivity(), "Create Directory");
        listView = rootView.findViewById(R.id.fragment_directory_listview);
        defaultButton = rootView.findViewById(R.id.fragment_directory_btn_default);
        okButton = rootView.findViewById(R.id.fragment_directory_btn_ok);
        newFolderButton = rootView.findViewById(R.id.fragment_directory_btn_new_folder);
        cancelButton = rootView.findViewById(R.id.fragment_directory_btn_cancel);
        String filePath = Environment.getExternalStorageDirectory().toString();

        currentDir = new File(filePath);
        File file[] = currentDir.listFiles();
        // A folder that cannot be listed shows no entries.
        if (file == null) file = new File[0];

        //sorting via date modified
        try{
            // Sorts newest first by last-modified time: with times 200 and 100, compare returns -1
            // and the 200 entry comes first; equal times return 0. Only this first listing is
            // sorted; later refills keep listFiles order.
            Arrays.sort(file, new Comparator() {
                @Override
                public final int compare(Object o1, Object o2) {
                    if (((File)o1).lastModified() > ((File)o2).lastModified()) {
                        return -1;
                    } else if (((File)o1).lastModified() < ((File)o2).lastModified()) {
                        return +1;
                    } else {
                        return 0;
                    }
                }
            });
        }catch(NullPointerException e){
            // A NullPointerException thrown while sorting is only logged; the listing below still
            // runs on the array as it stands.
            Logger.logError("Exception", e.getMessage());
        }

        // Only entries that are not regular files are listed, which keeps the directories.
        for (File aFile : file) {
            if (!aFile.isFile()) {
                entries.add(aFile.getName());
            }
        }

        listView.setAdapter(adapter);
        listView.setOnItemClickListener(this);
        okButton.setOnClickListener(this);
        defaultButton.setOnClickListener(this);
        newFolderButton.setOnClickListener(this);
        cancelButton.setOnClickListener(this);

        return rootView;
    }

    @Override
    public final void onResume() {
        super.onResume();
        getActivity().setTitle(getResources().getString(R.string.directory).toUpperCase());
        ((MainActivity)getActivity()).trackScreen("com.galridor.fragments.FragmentDirectory");
        // The root view is made focusable and given focus so that its key listener receives the
        // back key.
        getView().setFocusableInTouchMode(true);
        getView().requestFocus();
        getView().setOnKeyListener(new View.OnKeyListener() {
            @Override
            public final boolean onKey(View v, int keyCode, KeyEvent event) {
                // Acting only on ACTION_UP handles each back press once, since the view also
                // receives the ACTION_DOWN event.
                if( event.getAction() == KeyEvent.ACTION_UP && keyCode == KeyEvent.KEYCODE_BACK ) {
                    String path =  currentDir.getPath();
                    String pathPrv = currentDir.getParent().toString();
                    // Below the storage root, back moves up one level and relists; at the root it
                    // goes to the general settings screen. Returning true in both cases keeps the
                    // activity from also handling the press.
                    if (!path.equals(Environment.getExternalStorageDirectory().toString ())) {
                        currentDir = new File (pathPrv);
                        File [] file = currentDir.listFiles ();
                        if (file == null) file = new File[0];
                        entries.clear();
                        for (File aFile : file) {
                            if (!aFile.isFile ()) {
                                entries.add (aFile.getName ());
                            }
                        }
                        // Setting the same adapter again makes the ListView redraw from the
                        // refilled entries list.
                        listView.setAdapter(adapter);
                    } else
                    ((MainActivity)getActivity()).showFragment(new GeneralSettingsFragment(),"com.galridor.fragments.FragmentSettings");
                    return true;
                }
                return false;
            }
        });
    }

    @Override
    public final void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // The row's name is resolved against the folder being shown; a row that is not a regular
        // file becomes the new currentDir and its subfolders replace the list.
        File selected = new File(currentDir,entries.get(position));
        if (!selected.isFile()) {
            currentDir = new File(currentDir, entries.get(position));
            File[] files = currentDir.listFiles();
            if (files == null) files = new File[0];
            entries.clear();
            for (File file : files) {
                if (!file.isFile()) {
                    entries.add(file.getName());
                }
            }
            listView.setAdapter(adapter);
        }
    }

    @Override
    public final void onClick(View v) {
        if(v.getId() == R.id.fragment_directory_btn_ok){
            String path = currentDir.getPath();
            Logger.log("Path", path);
            // The chosen folder is saved before navigating away, and the toast text comes from
            // RecordingUtils.buildLocationMessage for that path.
            Settings.setSaveAudioPath(getActivity(), path);
            String toastMessage = RecordingUtils.buildLocationMessage(path);
            Toast.makeText(getActivity(), toastMessage, Toast.LENGTH_SHORT).show();
            ((MainActivity)getActivity()).showFragment(new GeneralSettingsFragment(), "com.galridor.fragments.FragmentSettings");
        }
        else if(v.getId() == R.id.fragment_directory_btn_default){
            // Default stores the RecordingUtils.RECORDINGS_DIR constant instead of any browsed
            // folder and shows no toast.
            Settings.setSaveAudioPath(getActivity(), RecordingUtils.RECORDINGS_DIR);
            ((MainActivity)getActivity()).showFragment(new GeneralSettingsFragment(), "com.galridor.fragments.FragmentSettings");
        }
        else if(v.getId() == R.id.fragment_directory_btn_cancel){
            ((MainActivity)getActivity()).showFragment(new GeneralSettingsFragment(), "com.galridor.fragments.FragmentSettings");
        }
        else if (v.getId() == R.id.fragment_directory_btn_new_folder){
            // No dialog is shown while the activity is finishing, since its window would no longer
            // be available to attach to.
            if (!getActivity().isFinishing()){
                createDialog.show();
            }
        }
    }

    /**
     * Each row shows a folder icon and the entry name; getView inflates a fresh row from
     * fragment_directory_listview on every call instead of using convertView.
     */
    public final class DirectoryAdapter extends ArrayAdapter {

        ImageView folderIcon,tickIcon;
        TextView nameView;

        public DirectoryAdapter(ArrayList<String> list) {
            // The adapter holds the fragment's entries list itself, so clearing and refilling
            // entries changes what the adapter returns.
            super(DirectoryFragment.this.getActivity().getApplicationContext(), R.layout.fragment_directory_listview, list);
        }

        @Override
        public final View getView(int position, View convertView, ViewGroup parent) {
            LayoutInflater inflater = (LayoutInflater) DirectoryFragment.this.getActivity().getApplicationContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            View v = inflater.inflate(R.layout.fragment_directory_listview, parent, false);
            folderIcon = v.findViewById(R.id.listview_folder_icon);
            nameView = v.findViewById(R.id.listview_text_folder);
            tickIcon  = v.findViewById(R.id.listview_tick_icon);
            nameView.setText(entries.get(position));
            folderIcon.setImageResource(R.drawable.folder);
            return v;
        }
    }

    /**
     * Asks for a folder name, creates that folder inside currentDir, then refreshes the enclosing
     * fragment's entries list and adapter. The title passed in fills the dialog_title view.
     */
    final class CreateDirectoryDialog extends Dialog implements View.OnClickListener {

        Button saveButton, discardButton;
        EditText nameEdit;
        TextView titleView;
        String title;
        public Activity activity;

        public CreateDirectoryDialog(Activity context, String title) {
            super(context);
            this.activity = context;
            this.title = title;
        }

        @Override
        protected final void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            // The window feature must be requested before setContentView; the layout supplies its
            // own title view.
            requestWindowFeature(Window.FEATURE_NO_TITLE);
            setContentView(R.layout.save);
            getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            saveButton =  findViewById(R.id.btn_save);
            discardButton = findViewById(R.id.btn_discard);
            nameEdit = findViewById(R.id.paragraph_textview);
            titleView = findViewById(R.id.dialog_title);
            titleView.setText(title);
            nameEdit.setHint("Folder Name");
            nameEdit.setText("New Folder");
            saveButton.setOnClickListener(this);
            discardButton.setOnClickListener(this);
        }

        @Override
        public final void onClick(View v) {
            int id = v.getId();
            switch (id) {
                case R.id.btn_save:
                    // The typed name is appended to currentDir's path after "/" as entered; an
                    // existing path only produces a toast.
                    File file = new File(currentDir.getPath()+"/"+nameEdit.getText().toString());
                    if(file.exists()){
                        Toast.makeText(getActivity(),"Folder Already Exist",Toast.LENGTH_SHORT).show();
                    }else{
                        // mkdir creates a single level; on failure a toast is shown, and the
                        // listing is still reread so it matches what is on disk.
                        if (!file.mkdir()) {
                            Toast.makeText(getActivity(), "Folder could not be created", Toast.LENGTH_SHORT).show();
                        }
                        File[] files = currentDir.listFiles();
                        if (files == null) files = new File[0];
                        entries.clear();
                        for (File aFile : files) {
                            if (!aFile.isFile()) {
                                entries.add(aFile.getName());
                            }
                        }
                        listView.setAdapter(adapter);

                    }
                    // The next opening starts from the default name again.
                    nameEdit.setText("New Folder");
                    break;
                case R.id.btn_discard:
                    dismiss();
                    break;
            }
            // Every click, save or discard, ends with the dialog closed.
            dismiss();
        }
    }
}
