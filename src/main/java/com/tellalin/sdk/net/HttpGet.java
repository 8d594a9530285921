/*
 * Opens a GET connection with 10-second connect and read timeouts and returns it only for status
 * 200–299. For any other status it disconnects and throws an IOException naming the code and url.
 */
package com.tellalin.sdk.net;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Opens a GET request and fails with an IOException on a non-2xx answer.
 */
final class HttpGet {
    private HttpGet() {}

    static HttpURLConnection open(String url) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        connection.setConnectTimeout(10000);
        connection.setReadTimeout(10000);

        int code = connection.getResponseCode();
        if (code < 200 || code >= 300) {
            connection.disconnect();
            throw new IOException("HTTP " + code + " for " + url);
        }
        return connection;
    }
}
