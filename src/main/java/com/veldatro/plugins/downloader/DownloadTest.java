/*
 * Sends one ranged HTTP request on a background thread and logs the status code the server
 * returns. The response body is never read.
 */
package com.veldatro.plugins.downloader;

import com.veldatro.plugins.utilities.RGPluginsLog;

import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Test helper that requests a byte range of the given url
 * and logs the response code.
 */
public class DownloadTest {

    public static void Start(String urlString, String destPath) {
        final ThreadJsonData data = new ThreadJsonData();

        data.fileName = destPath;
        data.url = urlString;
        // HTTP ranges are inclusive, so bytes 0 to 8000 ask for up to 8001 bytes.
        data.startByte = 0;
        data.endByte = 8000;

        // The request runs on its own thread, so Start returns before any network work happens.
        Thread downloadThread = new Thread(new Runnable() {

            @Override
            public void run() {
                try {
                    URL url = new URL(data.url);
                    HttpURLConnection conn = (HttpURLConnection) url.openConnection();
                    conn.setRequestProperty("Range", "bytes=" + data.startByte + "-" + data.endByte);
                    conn.setRequestProperty("Connection", "keep-alive");
                    conn.setRequestProperty("Content-Type", "multipart/form-data");
                    // Connecting and reading each fail after 10 * 1000 = 10000 ms.
                    conn.setConnectTimeout(10 * 1000);
                    conn.setReadTimeout(10 * 1000);

                    conn.connect();

                    // A server that honours the Range header answers 206; one that ignores it
                    // sends 200.
                    RGPluginsLog.d("RG_AssetBundle_Nat: ", "Response, " + conn.getResponseCode());
                    conn.disconnect();
                } catch (Exception e) {
                    // A bad url, a timeout or any other failure is only printed, and the thread
                    // then ends.
                    e.printStackTrace();
                }
            }
        });

        downloadThread.start();
    }
}
