/*
 * Shows the FAQ page by loading the bundled faqs.html into a WebView with JavaScript on, and on
 * each resume sets the upper-cased FAQ title and reports the screen to MainActivity.trackScreen.
 */
package com.galridor.fragments;

import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.galridor.audiorecorder.MainActivity;
import com.galridor.audiorecorder.R;

public final class FaqFragment extends Fragment {

    WebView webView;
    public FaqFragment() {
    }

    @Override
    public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_faqs, container, false);
        webView = rootView.findViewById(R.id.faq_webView);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.loadUrl("file:///android_res/raw/faqs.html");
        return rootView;
    }

    @Override
    public final void onResume() {
        super.onResume();
        getActivity().setTitle(getResources().getString(R.string.faq).toUpperCase());
        ((MainActivity)getActivity()).trackScreen("com.galridor.fragments.FragmentFAQ");
    }
}
