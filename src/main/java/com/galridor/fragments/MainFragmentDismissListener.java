/*
 * On dismissal of the dialog it listens to, logs the event and, if the fragment still has an
 * activity, may show a rating dialog.
 */
package com.galridor.fragments;

import android.content.DialogInterface;

import com.galridor.rating.RatingDialog;
import com.galridor.rating.RatingPrompt;
import com.galridor.util.Logger;

public final class MainFragmentDismissListener implements DialogInterface.OnDismissListener{

    final FragmentMain fragment;

    public MainFragmentDismissListener(final FragmentMain fragment){
        this.fragment = fragment;
    }

    @Override
    public final void onDismiss(DialogInterface dialog) {
        Logger.logInfo("setRecordingName","dismissed");
        /***Show Rating Prompt***/
        // A fragment no longer attached to its activity has nowhere to show it.
        if(this.fragment.getActivity() != null && RatingPrompt.shouldShowRatingPrompt(this.fragment.getActivity())){
            RatingDialog rateDialog = new RatingDialog(this.fragment.getActivity());
            // Showing a dialog on a finishing activity may fail, so it is skipped then.
            if(fragment.getActivity().isFinishing() == false) {
                rateDialog.show();
            }
        }
    }
}
