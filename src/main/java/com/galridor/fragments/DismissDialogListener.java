/*
 * Dismisses the dialog whose neutral button was pressed; the feedback fragment attaches it to the
 * buttons of both of its info dialogs.
 */
package com.galridor.fragments;

import android.content.DialogInterface;

final class DismissDialogListener implements DialogInterface.OnClickListener {
    final FeedbackFragment fragment;

    DismissDialogListener(FeedbackFragment feedbackFragment) {
        fragment = feedbackFragment;
    }

    @Override
    public void onClick(DialogInterface dialogInterface, int which) {
        dialogInterface.dismiss();
    }
}
