/*
 * Uploads one local file to the root of the Dropbox account as a WorkManager task and shows its
 * progress in notification 2. doWork reads the path from input data and the token from Settings,
 * streams the file, and maps the outcome to Success, Retry or Failure. The stream is kept in a
 * field so that onStopped can close it if the work is stopped mid-upload.
 */
package com.galridor.dropbox;

import android.content.Context;

import androidx.work.ListenableWorker;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import com.dropbox.core.DbxException;
import com.dropbox.core.DbxRequestConfig;
import com.dropbox.core.InvalidAccessTokenException;
import com.dropbox.core.NetworkIOException;
import com.dropbox.core.http.StandardHttpRequestor;
import com.dropbox.core.util.IOUtil;
import com.dropbox.core.v2.DbxClientV2;
import com.dropbox.core.v2.files.WriteMode;
import com.galridor.util.Logger;
import com.galridor.util.NotificationHelper;
import com.galridor.util.Settings;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

public class DropboxUploadWorker extends Worker {

    private DbxClientV2 dbxClient;
    private Context context;

    FileInputStream inputStream = null;

    public DropboxUploadWorker(Context context, WorkerParameters workerParams) {
        super(context, workerParams);
        this.context = context;
    }

    @Override
    public final ListenableWorker.Result doWork() {
        // The path comes from the UploadFileName key of the input data that was set when the work
        // was enqueued.
        String initialFile = getInputData().getString("UploadFileName");
        final File file = new File(initialFile);
        String accessToken = Settings.getAccessToken(context);
        DbxRequestConfig config = new DbxRequestConfig("Dropbox/Apps/True Voice Recorder");
        new StandardHttpRequestor(StandardHttpRequestor.Config.DEFAULT_INSTANCE);
        dbxClient = new DbxClientV2(config, accessToken);
        NotificationHelper.showDropboxProgress(context, 0, file.getName());
        ListenableWorker.Result result;
        try {
            inputStream = new FileInputStream(file);
            // The file goes to the account root under its own name. ADD mode does not overwrite a
            // file already there.
            dbxClient.files().uploadBuilder("/" + file.getName())
                    .withMode(WriteMode.ADD)
                    .uploadAndFinish(inputStream, new IOUtil.ProgressListener() {
                        @Override
                        public void onProgress(long bytesWritten) {
                            // Percent of the file sent: 2,500,000 of 10,000,000 bytes gives 25.
                            // The product is computed as a long before dividing, so large files do
                            // not overflow it.
                            int progress = (int) (bytesWritten * 100 / file.length());
                            NotificationHelper.showDropboxProgress(context, progress, file.getName());
                        }
                    });
            Logger.debug("Upload Status, Dropbox", "Success");
            result = new ListenableWorker.Result.Success();
        } catch (DbxException e) {
            e.printStackTrace();
            // Classes are matched by simple name. Only a network error returns Retry, which lets
            // WorkManager run the upload again later. A rejected token and every other Dropbox
            // error end as Failure.
            if (e.getClass().getSimpleName().equals(NetworkIOException.class.getSimpleName())) {
                Logger.error("Dropbox Upload", "Waiting for network");
                result = new ListenableWorker.Result.Retry();
            } else if (e.getClass().getSimpleName().equals(InvalidAccessTokenException.class.getSimpleName())) {
                result = new ListenableWorker.Result.Failure();
            } else {
                result = new ListenableWorker.Result.Failure();
            }
        } catch (IOException e) {
            // Any IOException, including a file that cannot be opened, ends as Failure with no
            // retry.
            Logger.error("IO Error", "Invalid filename");
            result = new ListenableWorker.Result.Failure();
        } finally {
            // This runs on every outcome, so the stream is closed and the progress notification
            // removed whether the upload succeeded, will retry or failed.
            if (inputStream != null) {
                try {
                    inputStream.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            NotificationHelper.cancelDropboxProgress(context);
        }

        return result;
    }

    @Override
    public final void onStopped() {
        super.onStopped();
        // Closing the stream under a running upload makes any further reads from it fail.
        if (inputStream != null) {
            try {
                inputStream.close();
            } catch (IOException e) {
                Logger.error("IO Exception", "Input Stream Closed");
            }
        }
    }

}
