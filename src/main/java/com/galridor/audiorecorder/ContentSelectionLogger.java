package com.galridor.audiorecorder;

import android.content.Context;
import android.os.Bundle;

import com.google.firebase.analytics.FirebaseAnalytics;

/**
 * Logs select_content events to Firebase Analytics.
 */
public final class ContentSelectionLogger {

    private static FirebaseAnalytics firebaseAnalytics;

    public static void logContentSelected(
            Context context, String itemId, String itemName, String contentType) {

        // Cached in a static field, so only the first caller's context is used.
        if (firebaseAnalytics == null) {
            firebaseAnalytics = FirebaseAnalytics.getInstance(context);
        }
        if (firebaseAnalytics != null) {
            Bundle bundle = new Bundle();
            bundle.putString(FirebaseAnalytics.Param.ITEM_ID, itemId);   //“ITEM_ID” to specify a prod-specific identifier for the selected content.
            bundle.putString(FirebaseAnalytics.Param.ITEM_NAME, itemName);
            bundle.putString(FirebaseAnalytics.Param.CONTENT_TYPE, contentType);

            // log the select_content event
            firebaseAnalytics.logEvent(FirebaseAnalytics.Event.SELECT_CONTENT, bundle);
        }
    }
}
