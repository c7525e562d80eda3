package com.galridor.googledrive;

import android.app.Activity;
import android.content.Context;

import com.galridor.audiorecorder.R;
import com.galridor.util.Logger;
import com.galridor.util.Settings;
import com.google.api.client.extensions.android.http.AndroidHttp;
import com.google.api.client.googleapis.auth.oauth2.GoogleAuthorizationCodeTokenRequest;
import com.google.api.client.googleapis.auth.oauth2.GoogleTokenResponse;
import com.google.api.client.json.gson.GsonFactory;

import java.io.IOException;

/**
 * Links Google Drive: exchanges the server auth code from Google sign-in for Drive tokens.
 */
public final class GoogleDriveAuth {

    /**
     * Runs the exchange on its own thread and stores the access and refresh tokens through
     * Settings. A failure is logged and leaves the stored tokens as they were.
     */
    public static void exchangeCodeForToken(Activity activity, final String authCode) {
        final Context context = activity.getApplicationContext();
        final String clientId = activity.getString(R.string.gdrive_client_id);
        final String clientSecret = activity.getString(R.string.gdrive_client_secret);
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    GoogleTokenResponse response = new GoogleAuthorizationCodeTokenRequest(
                            AndroidHttp.newCompatibleTransport(), GsonFactory.getDefaultInstance(),
                            "https://oauth2.googleapis.com/token", clientId, clientSecret, authCode, "").execute();
                    Settings.setGdriveAccessToken(context, response.getAccessToken());
                    Settings.setGdriveRefreshToken(context, response.getRefreshToken());
                } catch (IOException e) {
                    Logger.error("GDrive", "Token exchange failed: " + e.getMessage());
                }
            }
        }, "GoogleDriveAuth Thread").start();
    }
}
