/*
 * Shows the about screen: onCreateView puts the fixed version text into the about_paragraph view,
 * and each resume sets the activity title to the upper-cased about label and reports the screen to
 * MainActivity.trackScreen.
 */
package com.galridor.fragments;

import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.galridor.audiorecorder.MainActivity;
import com.galridor.audiorecorder.R;

public final class AboutFragment extends Fragment {

    /**
     * Text written into the about paragraph view in onCreateView.
     */
    String version = "1.12.14";
    TextView versionView;

    public AboutFragment() {
    }

    @Override
    public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_about, container, false);
        versionView = rootView.findViewById(R.id.about_paragraph);
        versionView.setText(version);
        return rootView;
    }

    @Override
    public final void onResume() {
        super.onResume();
        getActivity().setTitle(getResources().getString(R.string.about).toUpperCase());
        ((MainActivity)getActivity()).trackScreen("com.galridor.fragments.FragmentAbout");
    }
}
