package com.tellalin.sdk.net;

import android.content.Context;
import android.os.AsyncTask;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;

/**
 * Saves a url's body as fileName in folder under the app's external files folder, reporting the
 * progress in percent and then the file's absolute path, or why it failed, on the main thread.
 */
public class FileDownloadTask extends AsyncTask<Void, Double, String> {

    public interface Listener<T> {
        void onProgress(double progress);

        void onSuccess(T result);

        void onFailure(String error);
    }

    private final Context context;
    private final String url;
    private final String fileName;
    private final String folder;
    private final Listener<String> listener;

    /** Why the download failed; set in the background before a null result. */
    private String error;

    public FileDownloadTask(Context context, String url, String fileName, String folder, Listener<String> listener) {
        this.context = context;
        this.url = url;
        this.fileName = fileName;
        this.folder = folder;
        this.listener = listener;
    }

    @Override
    protected String doInBackground(Void... params) {
        try {
            HttpURLConnection connection = HttpGet.open(url);
            try {
                File dir = new File(context.getExternalFilesDir(null), folder);
                dir.mkdirs();
                File file = new File(dir, fileName);
                save(connection.getInputStream(), file, connection.getContentLength());
                return file.getAbsolutePath();
            } finally {
                connection.disconnect();
            }
        } catch (IOException e) {
            error = "file download failed: " + e;
            return null;
        }
    }

    /**
     * Copies the body to the file, publishing the percent done when the length is known.
     */
    private void save(InputStream input, File file, long length) throws IOException {
        OutputStream output = new FileOutputStream(file);
        try {
            byte[] buffer = new byte[8192];
            long done = 0;
            int read;
            while ((read = input.read(buffer)) != -1) {
                output.write(buffer, 0, read);
                done += read;
                if (length > 0) {
                    publishProgress(done * 100.0 / length);
                }
            }
        } finally {
            output.close();
            input.close();
        }
    }

    @Override
    protected void onProgressUpdate(Double... values) {
        listener.onProgress(values[0]);
    }

    @Override
    protected void onPostExecute(String path) {
        if (path == null) {
            listener.onFailure(error);
        } else {
            listener.onSuccess(path);
        }
    }
}
